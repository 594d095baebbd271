/*
 * Holds one process-wide list of filter entries, built on the first getInstance. The list holds
 * the original entry first, with a null type and level 0, then five looks, each with the level it
 * starts at.
 */
package unnamed;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

/** The camera filters the filter panel shows, the original (no filter) first. */
public class FilterManager {
    private static FilterManager instance;

    private final List<FilterItem> filterItems = new ArrayList<FilterItem>();

    private FilterManager() {
        // Reads appContext, which must already be set when the first getInstance runs.
        filterItems.add(new FilterItem(VideoStickerCamApplication.appContext.getString(R.string.origin), null, 0f));
        filterItems.add(new FilterItem("Travel", BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_LVXING, 0.8f));
        filterItems.add(new FilterItem("Us", BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_WOMEN, 0.6f));
        filterItems.add(new FilterItem("Graduation", BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_BIYE, 1f));
        filterItems.add(new FilterItem("Small joys", BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_XIAOQUEXING, 0.7f));
        filterItems.add(new FilterItem("Everyday life", BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_SHENGHUO, 0.5f));
    }

    /**
     * Being synchronized, concurrent first calls still build only one instance.
     */
    public static synchronized FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    public List<FilterItem> getFilterItems() {
        // Returns the live list, so a caller's change is seen by every other user.
        return filterItems;
    }

    /** The filter of that name, or null. */
    public FilterItem getFilterItem(String name) {
        for (FilterItem item : filterItems) {
            // The original's name is a resource string, so it matches only in the current
            // language; a null name matches nothing.
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
