package unnamed;

import com.flurry.android.FlurryAgent;

/**
 * Hands the editors' usage events to the analytics agent.
 */
public class EventLogger {

    public static void logEvent(String event) {
        FlurryAgent.logEvent(event);
    }
}
