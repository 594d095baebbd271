package unnamed;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a named statistic with its value to the analytics agent.
 */
public class StatsReporter {

    public static void logEvent(String event, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("value", value);
        FlurryAgent.logEvent(event, params);
    }
}
