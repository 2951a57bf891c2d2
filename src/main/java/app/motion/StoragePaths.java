/*
 * Fixed locations under the public Pictures directory: a motion-detector folder, the same path as
 * a string, and a faces subfolder. They are computed once when the class loads, and no folder is
 * created here.
 */
package app.motion;

import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {

    public static final File baseDirectory =
            new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                    ), "motion-detector");

    public static final String baseDirectoryPath =
            Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES
            ).toString() + File.separator + "motion-detector";

    public static final File facesDirectory = new File(baseDirectory, "faces");


}
