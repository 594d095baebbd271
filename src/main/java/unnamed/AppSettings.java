/*
 * Reads and writes settings through the one private preferences file named by PREFS_NAME. A get
 * that follows a put in the same process sees the new value, because apply updates the in-memory
 * copy at once and writes to disk later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: static get/put of booleans, ints and strings over one SharedPreferences
 * file. Each KEY_* names one setting.
 */
public class AppSettings {
    /**
     * Renaming this starts the settings afresh in a new file, and values stored under the old name
     * are no longer read.
     */
    public static final String PREFS_NAME = "app_settings";

    public static final String KEY_FILTER_NAME = "filter_name";
    public static final String KEY_TAB_GROUP = "tab_group";
    public static final String KEY_DELAY_CAPTURE = "delay_capture";
    public static final String KEY_TAP_SCREEN_CAPTURE = "tap_screen_capture";
    public static final String KEY_INTELLIGENT_BEAUTY = "intelligent_beauty";
    public static final String KEY_AUTO_BLEMISH = "auto_blemish";
    public static final String KEY_AUTO_BEAUTY = "auto_beauty";
    public static final String KEY_AUTO_EYEBAG = "auto_eyebag";
    public static final String KEY_SWIPE_TIP_HIDDEN = "swipe_tip_hidden";
    public static final String KEY_SOUND_ON = "sound_on";
    public static final String KEY_FRONT_CAMERA_ROTATION = "front_camera_rotation";
    public static final String KEY_BACK_CAMERA_ROTATION = "back_camera_rotation";
    public static final String KEY_CAM_ENTER_TIME = "cam_enter_time";
    public static final String KEY_SHOW_CORRECT_FACE = "show_correct_face";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue for a key never put. A key stored with another type makes the platform
     * throw ClassCastException, so each key must keep one type across its gets and puts.
     */
    public static boolean getBoolean(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, Context context, boolean value) {
        // apply returns before the disk write finishes, so a process killed right after may lose
        // the value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, Context context, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(String key, Context context, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(String key, Context context, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(String key, Context context, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
