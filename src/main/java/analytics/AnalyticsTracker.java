/*
 * One shared instance logs each event at info level; String.valueOf turns a null event into the
 * text "null".
 */
package analytics;

import android.util.Log;

/**
 * The telemetry sink: each event is the JSON text that app.events.TelemetrySerializer builds,
 * written to the log under the tag "Telemetry".
 */
public class AnalyticsTracker {
    public static final AnalyticsTracker tracker = new AnalyticsTracker();

    public void track(String eventJson) {
        Log.i("Telemetry", String.valueOf(eventJson));
    }
}
