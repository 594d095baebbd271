package unnamed;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a successful share of a caption style to the analytics agent.
 */
public class ShareReporter {

    public static void reportShare(String styleId) {
        Map<String, String> params = new HashMap<>();
        params.put("styleId", styleId);
        FlurryAgent.logEvent("MaterialShared", params);
    }
}
