package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The editing session's images: the original, the latest saved result and the last captured
 * photo. Files are written on its worker thread, which then calls the listener.
 */
public class PhotoSaver {

    public interface ImageSessionListener {
        void onSuccess();

        void onFailure();
    }

    private static PhotoSaver instance;

    private HandlerThread worker;
    private Handler workerHandler;
    private volatile Bitmap originalBitmap;
    private volatile Bitmap currentBitmap;
    private volatile Bitmap cameraBitmap;

    public static synchronized PhotoSaver getInstance() {
        if (instance == null) {
            instance = new PhotoSaver();
        }
        instance.prepare();
        return instance;
    }

    /** True while the worker that writes the files runs. */
    public synchronized boolean isReady() {
        return worker != null && worker.isAlive();
    }

    /** Starts the worker unless it runs. */
    public synchronized void prepare() {
        if (!isReady()) {
            worker = new HandlerThread("PhotoSaver");
            worker.start();
            workerHandler = new Handler(worker.getLooper());
        }
    }

    /**
     * Makes bmp the session's original, with no result yet; with save set it is also written to
     * path (the session's output file when null).
     */
    public void setSourceBitmap(Bitmap bmp, String path, boolean save, ImageSessionListener listener) {
        originalBitmap = bmp;
        currentBitmap = null;
        if (save) {
            saveBitmap(bmp, path != null ? path : getOutputPath(), false, listener);
        }
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    /** The latest saved result, else the original. */
    public Bitmap getCurrentBitmap() {
        return currentBitmap != null ? currentBitmap : originalBitmap;
    }

    /** The last photo that savePhoto kept. */
    public Bitmap getCameraBitmap() {
        return cameraBitmap;
    }

    /** Writes bmp to the session's output file; once written it is the current result. */
    public void saveBitmap(Bitmap bmp, ImageSessionListener listener) {
        saveBitmap(bmp, getOutputPath(), true, listener);
    }

    /** Writes bmp as a JPEG to path; with setCurrent it becomes the current result once written. */
    public void saveBitmap(final Bitmap bmp, final String path, final boolean setCurrent, final ImageSessionListener listener) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try (FileOutputStream out = new FileOutputStream(path)) {
                    ok = bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    ok = false;
                }
                if (ok && setCurrent) {
                    currentBitmap = bmp;
                }
                notifyListener(listener, ok);
            }
        });
    }

    /**
     * Writes a captured JPEG to path at once; false when the bytes are no image, the write fails
     * or the worker is not ready. Then the worker decodes it, within the maximum image size, as the camera bitmap and calls
     * the listener.
     */
    public boolean savePhoto(final byte[] jpeg, String path, final ImageSessionListener listener) {
        if (jpeg == null || path == null || !isReady()) {
            return false;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth <= 0) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(jpeg);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = null;
                try {
                    int maxSize = ImageSizeUtil.getMaxImageSize(-1);
                    bmp = BitmapDecoder.decode(jpeg, jpeg, maxSize, maxSize);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    cameraBitmap = bmp;
                }
                notifyListener(listener, bmp != null);
            }
        });
        return true;
    }

    /** Decodes the picked image, upright within the maximum image size, as the new original. */
    public void importImage(Context context, final Uri uri, final ImageSessionListener listener) {
        final ContentResolver resolver = context.getContentResolver();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = ImageLoadTask.loadImage(resolver, uri, ImageSizeUtil.getMaxImageSize(-1));
                if (bmp != null) {
                    originalBitmap = bmp;
                    currentBitmap = null;
                }
                notifyListener(listener, bmp != null);
            }
        });
    }

    private String getOutputPath() {
        return new File(VideoStickerCamApplication.appContext.getFilesDir(), "session.jpg").getAbsolutePath();
    }

    private static void notifyListener(ImageSessionListener listener, boolean ok) {
        if (listener == null) {
            return;
        }
        if (ok) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
