/*
 * Keeps the captions the app can offer in two groups. The first is one bundled default category,
 * parsed from assets on first use and cached for the life of the singleton. The second is a local
 * category, rebuilt from the files folder on every call. findById searches the cached defaults
 * first and then a freshly built local category. download copies a caption's art into the same
 * folder and writes its rewritten entry beside it, so the next getLocalItem lists it. download
 * also repoints the given info at the copy, which makes isAvailable true for it.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The captions the app has at hand: the default list bundled in assets/zimu/default.json, and
 * the captions downloaded from the library, kept in the app's files as zimu/ID.png with the
 * served entry beside it as zimu/ID.json; those form the local item.
 */
public class ZiMuResourceManager {

    /**
     * Type id of the category that getLocalItem builds from downloads; parsed categories take
     * theirs from the JSON.
     */
    public static final int LOCAL_TYPE_ID = -1;

    private static ZiMuResourceManager instance;
    private List<ZiMuType> defaultList;

    /**
     * Synchronized, so two threads asking for the first time cannot each create an instance.
     */
    public static synchronized ZiMuResourceManager getInstance() {
        if (instance == null) {
            instance = new ZiMuResourceManager();
        }
        return instance;
    }

    private Context context() {
        return VideoStickerCamApplication.appContext;
    }

    /**
     * mkdirs runs on every call and its result is ignored; when the folder already exists it
     * simply returns false.
     */
    private File localDir() {
        File dir = new File(context().getFilesDir(), "zimu");
        dir.mkdirs();
        return dir;
    }

    /**
     * The list is parsed only once. On any exception (missing asset, bad JSON), or when the parser
     * returns null, it stays empty. That empty list is cached too, so later calls do not retry.
     */
    public synchronized List<ZiMuType> getDefaultList() {
        if (defaultList == null) {
            defaultList = new ArrayList<ZiMuType>();
            try {
                ZiMuType type = ZiMuTypeParser.parse(readJson(context().getAssets().open("zimu/default.json")));
                if (type != null) {
                    defaultList.add(type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultList;
    }

    /** The downloaded captions, newest first. */
    public ZiMuType getLocalItem() {
        ZiMuType type = new ZiMuType();
        type.typeId = LOCAL_TYPE_ID;
        type.name = context().getString(R.string.zimu_local);
        // listFiles gives null when the folder cannot be listed; the loop's guard then yields an
        // empty category.
        File[] files = localDir().listFiles();
        List<File> jsons = new ArrayList<File>();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".json")) {
                jsons.add(files[i]);
            }
        }
        // Newest first by modification time: a file modified at 2000 comes before one modified at
        // 1000. The JSON is written just after its art, so this follows the order of downloads.
        Collections.sort(jsons, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File f : jsons) {
            try {
                // An entry that cannot be read or parsed is skipped with its trace printed, so the
                // other downloads are still listed.
                TZiMuResInfo info = ZiMuTypeParser.parseItem(readJson(new FileInputStream(f)));
                if (info != null) {
                    type.items.add(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * The defaults come before the local items and the first match wins, so an id present in both
     * returns the bundled entry. Each call reads the local folder again.
     */
    public TZiMuResInfo findById(int resId) {
        List<ZiMuType> types = new ArrayList<ZiMuType>(getDefaultList());
        types.add(getLocalItem());
        for (ZiMuType type : types) {
            for (TZiMuResInfo info : type.items) {
                if (info.resId == resId) {
                    return info;
                }
            }
        }
        return null;
    }

    /** True when the caption's art is bundled or already downloaded. */
    public boolean isAvailable(TZiMuResInfo info) {
        // Only the prefix is checked. Any URL beginning with "http", including https, counts as
        // remote; a file URI written by download counts as available.
        return !info.imageUrl.startsWith("http");
    }

    /**
     * Fetches the caption's art into the local folder and records its entry there, pointing at
     * the local copy; info then uses the local art. False when the art cannot be fetched.
     */
    public boolean download(TZiMuResInfo info) {
        try {
            // The art is named by resId, so downloading the same id again overwrites the earlier
            // copy.
            File art = new File(localDir(), info.resId + ".png");
            InputStream in = ImageWorker.open(context(), info.imageUrl);
            FileOutputStream out = new FileOutputStream(art);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
            String localUrl = Uri.fromFile(art).toString();
            // The served entry is copied through its string form and only "image" is replaced.
            // When parseItem later resolves this absolute file URI against the library URL,
            // java.net.URI returns it unchanged.
            JSONObject json = new JSONObject(info.json.toString()).put("image", localUrl);
            // The entry is written only after the art has been copied completely, so getLocalItem
            // never finds an entry from this call without its art.
            out = new FileOutputStream(new File(localDir(), info.resId + ".json"));
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            // info is changed only after both files are written. If any step fails, info keeps its
            // remote URL and isAvailable stays false.
            info.imageUrl = localUrl;
            info.json = json;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The whole stream is read into one JSON object.
     */
    private static JSONObject readJson(InputStream in) throws Exception {
        return new JSONObject(JsonHttpClient.readAll(in));
    }
}
