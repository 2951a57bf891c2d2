/*
 * Maps a video Quality to a CameraX aspect ratio: UHD, FHD and HD give 16:9, and SD gives 4:3.
 */
package app.camera;

import androidx.camera.core.AspectRatio;
import androidx.camera.video.Quality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class QualityHelper {
    public static int getAspectRatio(Quality quality) {
        List<Quality> ASPECT_RATIO_16_9 = new ArrayList<>(
                Arrays.asList(
                    Quality.UHD,
                    Quality.FHD,
                    Quality.HD
            ));

        if (ASPECT_RATIO_16_9.contains(quality)) {
            return AspectRatio.RATIO_16_9;
        } else if (quality == Quality.SD) {
            return AspectRatio.RATIO_4_3;
        } else {
            // Any other quality, null included, fails both checks and throws
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }
    }
}
