package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Saves finished photos into the save folder and makes them known to the media store.
 */
public class BitmapSaver {

    /** The saved file, or null when it could not be written. */
    public static File saveToFile(Bitmap bmp) {
        try {
            return new File(BitmapFileWriter.writeBitmap(StoragePaths.SAVE_DIR, bmp));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void scanMedia(String path, Context context) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
