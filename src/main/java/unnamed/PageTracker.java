/*
 * A lazily created singleton; each logPageView call sends one "PageView" event to Flurry, with the
 * page name as its only parameter.
 */
package unnamed;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports which page is shown to the analytics agent.
 */
public class PageTracker {
    private static PageTracker instance;

    public static synchronized PageTracker getInstance() {
        if (instance == null) {
            instance = new PageTracker();
        }
        return instance;
    }

    public void logPageView(Context context, String pageName) {
        Map<String, String> params = new HashMap<>();
        // Every call logs a new event, so showing the same page twice counts twice.
        params.put("page", pageName);
        FlurryAgent.logEvent("PageView", params);
    }
}
