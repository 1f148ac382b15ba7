package logging;

import android.util.Log;

/**
 * Reports an error where it is caught: constructing one writes the message, and the throwable
 * when given, to the error log.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public ErrorLogger(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public ErrorLogger(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
