package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names new picture files in the app's picture folder.
 */
public class PictureFiles {

    /**
     * Creates an empty, not yet used file for a photo, named by the time it was taken. jpeg picks
     * the ".jpg" extension, otherwise ".png". Falls back to the app's private files when no
     * external storage is mounted.
     */
    public static File createPictureFile(boolean jpeg, Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String ext = jpeg ? ".jpg" : ".png";
        File file = new File(dir, name + ext);
        for (int i = 1; !file.createNewFile(); i++) {
            file = new File(dir, name + "_" + i + ext);
        }
        return file;
    }
}
