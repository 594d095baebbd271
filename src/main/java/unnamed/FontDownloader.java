package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a remote font from the content server (its fonts/ folder) into the font's file and
 * reports the loaded typeface.
 */
public class FontDownloader {

    public interface DownloadCallback {
        void onDownloadSuccess(Typeface typeFace);

        void onDownloadFailed();
    }

    private static FontDownloader instance;

    private DownloadCallback callback;

    public static synchronized FontDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new FontDownloader();
        }
        return instance;
    }

    /** The callback for the downloads started from now on. */
    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    /**
     * Fetches the font on a worker thread and calls the callback set now, on the UI thread when
     * callbackOnUiThread is set, else on the worker.
     */
    public void downloadFont(final FontInfo info, boolean callbackOnUiThread) {
        final DownloadCallback cb = callback;
        final Handler handler = callbackOnUiThread ? new Handler(Looper.getMainLooper()) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Typeface typeface = download(info);
                Runnable report = new Runnable() {
                    @Override
                    public void run() {
                        if (cb == null) {
                            return;
                        }
                        if (typeface != null) {
                            cb.onDownloadSuccess(typeface);
                        } else {
                            cb.onDownloadFailed();
                        }
                    }
                };
                if (handler != null) {
                    handler.post(report);
                } else {
                    report.run();
                }
            }
        }).start();
    }

    /** Writes the served file to a temporary one, then moves it to the font's file. */
    private Typeface download(FontInfo info) {
        File file = info.getFontFile();
        File tmp = new File(file.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(ImageSizeUtil.getServerUrl() + "fonts/" + info.fileName).openConnection();
            conn.setConnectTimeout(20 * 1000);
            conn.setReadTimeout(20 * 1000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            if (!tmp.renameTo(file)) {
                return null;
            }
            return Typeface.createFromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
