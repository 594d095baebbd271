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
     * The file for a new photo, named by the time it was taken. jpeg picks
     * the ".jpg" extension, otherwise ".png".
     */
    public static File createPictureFile(boolean jpeg, Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, name + (jpeg ? ".jpg" : ".png"));
    }
}
