package logging;

import android.util.Log;

/**
 * Reports an error where it is caught: constructing one writes the message, and the throwable
 * when given, to the error log.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";
    private String message;

    public ErrorLogger(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public ErrorLogger(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /** An error known by its HTTP status code; getMessage() gives the text shown for it. */
    public ErrorLogger(int code) {
        message = "Request failed with code " + code;
        Log.e(TAG, message);
    }

    public String getMessage() {
        return message;
    }
}
