package unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes image URIs off the UI thread, each with its longest side at most the maximum
 * resolution and turned upright by its EXIF orientation; a URI that does not decode gives null
 * in its place.
 */
public class ImageLoadTask extends AsyncTask<ArrayList<Uri>, Integer, ArrayList<Bitmap>> {

    public interface LoadCallback {
        /** An image starts decoding; its index in the list. */
        void StartProcessing(int index);

        /** All images are done; the results in URI order and their count. */
        void DidProcessed(ArrayList<Bitmap> bitmaps, int count);
    }

    private LoadCallback callback;
    private ArrayList<Uri> imageUris = new ArrayList<>();
    private int maxResolution = 1280;

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public void setImageUris(ArrayList<Uri> uris) {
        this.imageUris = uris;
    }

    public void setMaxResolution(int maxResolution) {
        this.maxResolution = maxResolution;
    }

    /** Degrees clockwise for an EXIF orientation value; 0 for normal or unknown ones. */
    public static float exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(ArrayList<Uri>... params) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        for (int i = 0; i < imageUris.size(); i++) {
            publishProgress(i);
            bitmaps.add(loadImage(VideoStickerCamApplication.appContext.getContentResolver(), imageUris.get(i), maxResolution));
        }
        return bitmaps;
    }

    /** Decodes uri with its longest side at most maxResolution, upright; null when it fails. */
    static Bitmap loadImage(ContentResolver resolver, Uri uri, int maxResolution) {
        try {
            float degrees = 0;
            try (InputStream in = resolver.openInputStream(uri)) {
                degrees = exifToDegrees(new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (Exception e) {
                // no readable EXIF: the image is taken as upright
            }
            Bitmap bmp = BitmapDecoder.decodeScaled(resolver.openInputStream(uri), resolver.openInputStream(uri),
                    maxResolution, maxResolution);
            if (bmp != null && degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            return bmp;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callback != null) {
            callback.StartProcessing(values[0]);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
        if (callback != null) {
            callback.DidProcessed(bitmaps, bitmaps.size());
        }
    }
}
