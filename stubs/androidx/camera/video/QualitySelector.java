// Stand-in for CameraX's QualitySelector (androidx.camera is not served): the stand-in cameras record SD
// (their grey frames are 640x480).
package androidx.camera.video;

import androidx.camera.core.CameraInfo;

import java.util.Collections;
import java.util.List;

public final class QualitySelector {
    private final Quality quality;

    private QualitySelector(Quality quality) {
        this.quality = quality;
    }

    public static QualitySelector from(Quality quality) {
        return new QualitySelector(quality);
    }

    public static List<Quality> getSupportedQualities(CameraInfo cameraInfo) {
        return Collections.singletonList(Quality.SD);
    }
}
