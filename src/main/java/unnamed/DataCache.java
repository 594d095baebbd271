/*
 * Stores each entry as a file named by its key under the cache folder's datacache directory. The
 * first line holds the expiry in epoch milliseconds and the rest holds the JSON text.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Keeps JSON answers as files in the app's cache folder, each with a lifetime in seconds; an
 * entry past its lifetime, or one that no longer parses, reads as null.
 */
public class DataCache {

    private final Context context;

    public DataCache(Context context) {
        this.context = context;
    }

    private File fileFor(String key) {
        File dir = new File(context.getCacheDir(), "datacache");
        dir.mkdirs();
        return new File(dir, key);
    }

    public void putJson(String key, JSONObject json, int lifetimeSeconds) {
        try {
            FileOutputStream out = new FileOutputStream(fileFor(key));
            // A lifetime of 60 gives now + 60000 ms; the long factor keeps large lifetimes from
            // overflowing int.
            long expiry = System.currentTimeMillis() + lifetimeSeconds * 1000L;
            out.write((expiry + "\n" + json.toString()).getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJsonObject(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try {
            String text = JsonHttpClient.readAll(new FileInputStream(file));
            int split = text.indexOf('\n');
            // The expired file is deleted, so later reads stop at the exists check.
            if (Long.parseLong(text.substring(0, split)) < System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            return new JSONObject(text.substring(split + 1));
        } catch (Exception e) {
            return null;
        }
    }

    public void remove(String key) {
        fileFor(key).delete();
    }
}
