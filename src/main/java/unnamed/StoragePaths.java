package unnamed;

import android.os.Environment;

/**
 * Folders the app writes its pictures to.
 */
public class StoragePaths {

    /** Where finished photos are saved, in the shared pictures folder. */
    public static final String SAVE_DIR = new java.io.File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoStudio").getPath();
}
