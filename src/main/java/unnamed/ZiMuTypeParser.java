package unnamed;

import android.graphics.Color;
import android.graphics.RectF;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;

/**
 * Reads one category of the caption library:
 * {"id":1,"name":"...","items":[{"id":101,"image":"art.png","text":"...","maxLength":8,
 * "textColor":"#FFFFFF","textRect":[l,t,r,b],"font":{"displayName":"...","fileName":"x.ttf","size":"0.2M"}}]};
 * a caption's font is a remote one of the content server.
 * Image URLs are taken relative to the library's URL. A category without a name or without any
 * readable caption gives null, as does a caption without an id or an image.
 */
public class ZiMuTypeParser {

    public static ZiMuType parse(JSONObject json) {
        ZiMuType type = new ZiMuType();
        type.typeId = json.optInt("id");
        type.name = json.optString("name", null);
        JSONArray items = JsonUtil.getJsonArray(json, "items");
        for (int i = 0; items != null && i < items.length(); i++) {
            TZiMuResInfo info = parseItem(JsonUtil.getJsonObject(items, i));
            if (info != null) {
                type.items.add(info);
            }
        }
        return type.name == null || type.items.isEmpty() ? null : type;
    }

    public static TZiMuResInfo parseItem(JSONObject json) {
        try {
            TZiMuResInfo info = new TZiMuResInfo();
            info.json = json;
            info.resId = json.getInt("id");
            info.imageUrl = URI.create(ImageSizeUtil.getZimuLibraryUrl()).resolve(json.getString("image")).toString();
            info.text = json.optString("text", "");
            info.maxLength = json.optInt("maxLength", 10);
            info.textColor = Color.parseColor(json.optString("textColor", "#FFFFFF"));
            JSONArray rect = JsonUtil.getJsonArray(json, "textRect");
            info.textRect = rect == null ? new RectF(0, 0, 1, 1)
                    : new RectF((float) rect.getDouble(0), (float) rect.getDouble(1), (float) rect.getDouble(2), (float) rect.getDouble(3));
            JSONObject font = json.optJSONObject("font");
            if (font != null) {
                info.fontInfo = new FontInfo(font.getString("displayName"), font.getString("fileName"), font.optString("size"), true, false);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
