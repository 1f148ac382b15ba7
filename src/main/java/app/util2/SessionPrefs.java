/*
 * Static helpers over the app's default SharedPreferences, reached through the Application
 * context. Every reader goes through getAll() and converts the raw value, so a key saved under one
 * type still reads under another instead of throwing. Writers use apply(), except the enrolment
 * counter, which commits synchronously. The class also holds two in-memory values that are never
 * persisted: the foreground Activity used by hideKeyboard and a cached key string. getDbPassword
 * recomputes its digest from the stored userName on every call.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.daldanex.ncd.choaddtreatment.App;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The session's settings, kept in the app's default SharedPreferences (which DatabaseHelper and
 * CipherHelper also read directly). Static and bound to the Application, so services and workers
 * use it without an Activity. A missing value reads as "", false or 0.
 */
public final class SessionPrefs {
    // The Activity in front, for hideKeyboard; set by MainActivity, cleared by release().
    private static Activity activity;
    // The sync token of the current session (generateSyncToken), held in memory only.
    private static String cachedKey = "";

    private SessionPrefs() {
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static String getStringPreference(String key) {
        // Reading the raw map instead of getString means a value stored as an int or boolean comes
        // back as its toString() rather than causing a ClassCastException.
        Object value = prefs().getAll().get(key);
        return value == null ? "" : value.toString();
    }

    public static void setStringPreference(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBooleanPreference(String key) {
        Object value = prefs().getAll().get(key);
        // A missing key parses the text "null", so it reads as false; stored text such as "TRUE"
        // reads as true, because parseBoolean ignores case.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static void setBooleanPreference(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static Integer getIntPreference(String key) {
        // The narrowing cast keeps only the low 32 bits, so a stored long outside the int range
        // wraps around.
        return (int) readLong(key);
    }

    public static void setIntPreference(String key, Integer value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Reads a number stored as a long or int, or as text (lastLoginTime, lastSyncTime, ...). */
    public static Long getLongPreference(String key) {
        return readLong(key);
    }

    /**
     * Any Number goes through longValue(), so a Float of 2.7 gives 2. Text is trimmed and then
     * parsed, so " 42 " gives 42. A null value or unparsable text gives 0.
     */
    private static long readLong(String key) {
        Object value = prefs().getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The next temporary enrolment id (id_mgmt type 57) made on this device: the given village,
     * "-", and a running number kept under "enrolmentIdSeq" (first "village-1").
     */
    public static synchronized String nextTransactionId(String village) {
        // The read, increment and synchronous commit all run inside this synchronized method, so
        // two calls in one process never get the same number. For example, a stored 4 becomes 5
        // and the result is "village-5".
        long next = readLong("enrolmentIdSeq") + 1;
        prefs().edit().putLong("enrolmentIdSeq", next).commit();
        return village + "-" + next;
    }

    public static void removePreference(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * The SQLCipher key of the database: a SHA-256 digest of the saved userName, so it changes
     * when registration saves the user (LoginFragment rekeys the database then).
     */
    public static String getDbPassword() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(getStringPreference("userName").getBytes(StandardCharsets.UTF_8))) {
                // Each digest byte becomes two lowercase hex digits, so the key is always 64
                // characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this branch is treated as unreachable.
            throw new IllegalStateException(e);
        }
    }

    public static String getCachedKey() {
        return cachedKey;
    }

    public static void setCachedKey(String key) {
        cachedKey = key;
    }

    public static void setActivity(Activity current) {
        activity = current;
    }

    public static void release() {
        activity = null;
    }

    /** Hides the soft keyboard of the focused view of the Activity in front, if any. */
    public static void hideKeyboard() {
        // Before setActivity, after release(), or when nothing has focus, the method does nothing.
        View focused = activity == null ? null : activity.getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
