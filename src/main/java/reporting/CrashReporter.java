/*
 * Non-instantiable holder of CrashReport, which only logs in its constructor under the outer TAG
 * and keeps nothing, so building the object is the whole report.
 */
package reporting;

import android.util.Log;

/** Crash reports of failures that the app catches and goes on from. */
public final class CrashReporter {
    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    /** Constructing a report writes its description and throwable to the error log. */
    public static class CrashReport {
        public CrashReport(String description, Throwable throwable) {
            Log.e(TAG, String.valueOf(description), throwable);
        }
    }
}
