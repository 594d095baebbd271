/*
 * Caches bitmaps by string key, first in an LruCache measured in kilobytes and then, if enabled,
 * as compressed files named from the key's hash. get reads memory, then disk, and puts a decoded
 * disk hit back into memory; put writes both levels. findOrCreateCache keeps the cache in a
 * retained fragment tagged with TAG, so a re-created activity gets the same memory cache back.
 */
package com.brinedor.comlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A bitmap cache in two levels: a memory cache sized as a share of the heap, and, when enabled,
 * files in a folder of the app's cache directory written in the chosen format. The memory level
 * is kept in a retained fragment so that it outlives a configuration change.
 */
public class ImageCache {

    public static final String DEFAULT_CACHE_DIR = "images";
    private static final String TAG = "ImageCache";

    private final ImageCacheParams params;
    private final LruCache<String, Bitmap> memCache;

    public static class ImageCacheParams {
        public File diskCacheDir;
        public boolean diskCacheEnabled = true;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        /** In kilobytes. */
        public int memCacheSize = 5 * 1024;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        public void setMemCacheSizePercent(float percent) {
            // Converts a heap share to kilobytes: 0.25 of a 256 MB heap (268435456 bytes) gives
            // 65536.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Holds the cache across activity re-creation. */
    public static class RetainFragment extends Fragment {
        ImageCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }

    public static ImageCache findOrCreateCache(FragmentManager fm, ImageCacheParams params) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        // The params are used only when no cache exists yet; a retained fragment's cache is
        // returned as it is.
        if (fragment.cache == null) {
            fragment.cache = new ImageCache(params);
        }
        return fragment.cache;
    }

    private ImageCache(ImageCacheParams params) {
        this.params = params;
        // LruCache rejects a size of zero or less, so the budget is at least 1 KB; sizeOf likewise
        // counts each bitmap as at least 1 KB, so small bitmaps still use up budget.
        memCache = new LruCache<String, Bitmap>(Math.max(1, params.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    private File diskFile(String key) {
        // The file name is the key's hash in hex; the key "a" hashes to 97 and is stored as "61".
        return new File(params.diskCacheDir, Integer.toHexString(key.hashCode()));
    }

    public Bitmap get(String key) {
        Bitmap bmp = memCache.get(key);
        if (bmp == null && params.diskCacheEnabled && diskFile(key).exists()) {
            try {
                InputStream in = new BufferedInputStream(new FileInputStream(diskFile(key)));
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                bmp = null;
            }
            if (bmp != null) {
                memCache.put(key, bmp);
            }
        }
        return bmp;
    }

    public void put(String key, Bitmap bmp) {
        memCache.put(key, bmp);
        if (params.diskCacheEnabled) {
            try {
                // The folder is created on each write, since it may not exist yet; a failed write
                // leaves the memory entry in place.
                params.diskCacheDir.mkdirs();
                FileOutputStream out = new FileOutputStream(diskFile(key));
                bmp.compress(params.compressFormat, 80, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
