/*
 * loadImage tags the view with its URL and returns at once when the cache holds that URL.
 * Otherwise a task on the shared pool runs decode, which gets its streams from open. The task
 * stores the bitmap in the cache and posts it to the main thread. There the tag check drops
 * results for a URL the view no longer shows.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.brinedor.comlib.util.ImageCache;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews off the main thread, scaled down to fit inside imageSize
 * pixels a side, through an ImageCache. A URL under file:///android_asset/ is read from the app's
 * assets.
 */
public class ImageWorker {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    /**
     * Static, so every ImageWorker shares these two threads: at most two decodes run at once, and
     * further requests wait in its queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final Context context;
    private final int imageSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageCache imageCache;

    public ImageWorker(Context context, int imageSize) {
        // Only the application context is kept, so queued tasks hold no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.imageSize = imageSize;
    }

    /**
     * Until init runs, imageCache stays null: loadImage skips both the lookup and the store, and
     * decodes the image on every request.
     */
    public void init(FragmentManager fm, ImageCache.ImageCacheParams cacheParams) {
        imageCache = ImageCache.findOrCreateCache(fm, cacheParams);
    }

    public void loadImage(final String url, final ImageView imageView) {
        // The tag records the view's latest URL; a view handed a new URL before an older decode
        // finishes keeps only the newer image.
        imageView.setTag(url);
        Bitmap cached = imageCache == null ? null : imageCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = decode(context, url, imageSize);
                if (bmp == null) {
                    // A failed decode shows nothing, and the view keeps whatever it displayed
                    // before.
                    return;
                }
                if (imageCache != null) {
                    // Stored even if the view has moved on, so the next request for this URL is
                    // served from the cache.
                    imageCache.put(url, bmp);
                }
                // The view is only touched on the main looper's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been handed another URL meanwhile.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bmp);
                        }
                    }
                });
            }
        });
    }

    public static InputStream open(Context context, String url) throws Exception {
        if (url.startsWith(ASSET_PREFIX)) {
            return context.getAssets().open(url.substring(ASSET_PREFIX.length()));
        }
        return new URL(url).openStream();
    }

    /** Decodes the image at url; with maxSide > 0 it is scaled down to fit inside that size. */
    public static Bitmap decode(Context context, String url, int maxSide) {
        try {
            if (maxSide > 0) {
                // The source is opened twice, and decodeScaled gets both streams; each open is a
                // separate asset read or network request.
                return BitmapDecoder.decodeScaled(open(context, url), open(context, url),
                        maxSide, maxSide);
            }
            // With maxSide 0 or below, the image is decoded at full size.
            InputStream in = open(context, url);
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            // A failed open, a bad URL or a decode exception all give null; an OutOfMemoryError is
            // not caught here.
            return null;
        }
    }
}
