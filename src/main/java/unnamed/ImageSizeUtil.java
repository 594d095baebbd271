package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/**
 * The image-size policy (the longest side an image is kept at, by device), whether the screen
 * has room for an ad banner, and the content server's addresses.
 */
public class ImageSizeUtil {
    /** A size set by setMaxImageSize, or -1 for the device's own maximum. */
    private static int maxImageSize = -1;

    /**
     * Sets the longest side images are kept at; -1 (or any size below 1) goes back to the
     * device's maximum.
     */
    public static void setMaxImageSize(int size) {
        maxImageSize = size > 0 ? size : -1;
    }

    /**
     * The longest side an image is kept at: the size set by setMaxImageSize, else by device, 960
     * on a low-end device, 1600 under 2 GB of RAM and 2048 from there up. A limit above 0 caps
     * it further.
     */
    public static int getMaxImageSize(int limit) {
        int size = maxImageSize;
        if (size <= 0) {
            if (VideoStickerCamApplication.isLowEndDevice) {
                size = 960;
            } else if (DeviceInfo.getTotalRamMb() < 2048) {
                size = 1600;
            } else {
                size = 2048;
            }
        }
        return limit > 0 ? Math.min(size, limit) : size;
    }

    /** True when the screen's longer side is at least 640 dp, leaving room for a banner. */
    public static boolean shouldShowAd(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels) / dm.density >= 640;
    }

    /** The content server's address, the server_url setting. */
    public static String getServerUrl() {
        return VideoStickerCamApplication.appContext.getString(R.string.server_url);
    }

    /** Where the caption library's JSON is served. */
    public static String getZimuLibraryUrl() {
        return getServerUrl() + "zimu/library.json";
    }
}
