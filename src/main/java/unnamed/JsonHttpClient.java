/*
 * Each get starts its own thread, which connects, reads the body and parses it only for a 2xx
 * code. It then posts exactly one callback to the context's main looper: onSuccess with the parsed
 * object, else onFailure with the code and body text.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a JSON object over HTTP on a worker thread and hands the answer to a
 * JsonResponseHandler on the context's main thread.
 */
public class JsonHttpClient {

    /**
     * In milliseconds; it applies separately to connecting and to each read.
     */
    private int timeout = 10 * 1000;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void get(Context context, final String url, final JsonResponseHandler handler) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String body = null;
                JSONObject json = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    code = conn.getResponseCode();
                    // For codes of 400 and above the body comes from the error stream, which can
                    // be null, leaving body null.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    body = in == null ? null : readAll(in);
                    conn.disconnect();
                    // For example, a 204 with an empty body makes JSONObject("") throw; body stays
                    // "", so onFailure receives 204 and "".
                    if (code / 100 == 2 && body != null) {
                        json = new JSONObject(body);
                    }
                } catch (Exception e) {
                    // The exception text is used only when no body was read; a body that fails to
                    // parse is passed on as the server sent it. A failed connection leaves code at
                    // 0.
                    if (body == null) {
                        body = e.toString();
                    }
                }
                final int statusCode = code;
                final String errorResponse = body;
                final JSONObject response = json;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response != null) {
                            handler.onSuccess(statusCode, response);
                        } else {
                            handler.onFailure(statusCode, errorResponse);
                        }
                    }
                });
            }
        }).start();
    }

    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
