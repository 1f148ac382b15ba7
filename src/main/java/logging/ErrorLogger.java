/*
 * Logs at error level under one tag as soon as it is built, and keeps the message for getMessage.
 */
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
        // String.valueOf logs a null message as the text "null".
        Log.e(TAG, String.valueOf(message), throwable);
        this.message = message;
    }

    public ErrorLogger(String message) {
        Log.e(TAG, String.valueOf(message));
        this.message = message;
    }

    /** A server request refused with this HTTP status code; getMessage() is the text shown for it. */
    public ErrorLogger(int code) {
        // 401 gets its own text; any other code, e.g. 500, yields "Request failed (500)", logged
        // through the one-argument constructor.
        this(code == 401 ? "Not authorised: please log in again" : "Request failed (" + code + ")");
    }

    public String getMessage() {
        return message;
    }
}
