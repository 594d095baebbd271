package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Null-safe reads from parsed JSON: a missing or mistyped value gives null.
 */
public class JsonUtil {

    public static JSONArray getJsonArray(JSONObject object, String key) {
        return object == null ? null : object.optJSONArray(key);
    }

    public static JSONObject getJsonObject(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }
}
