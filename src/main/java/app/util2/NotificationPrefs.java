/*
 * Helpers for a boolean launch-from-notification flag carried in Intents and Bundles, and for
 * writing a login flag and user name to a preferences file. The Bundle helpers write into the
 * Bundle they receive and return it.
 */
package app.util2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class NotificationPrefs {
    public static final String KEY_LOGGED_IN = "USER_LOGGED_IN";
    public static final String KEY_USERNAME = "USER_NAME";

    private static final String NOTIFICATION_PREFERENCES = "NOTIFICATION_PREFERENCES";
    private static final String KEY_EXTRA = "IS_LAUNCH_FROM_NOTIFICATION";

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NOTIFICATION_PREFERENCES, 0);
    }

    public static boolean isLaunchedFromNotification(Intent intent) {
        return intent.getBooleanExtra(KEY_EXTRA, false);
    }

    public static boolean hasNotificationFlag(Bundle bundle) {
        return null != bundle && bundle.containsKey(KEY_EXTRA) && bundle.getBoolean(KEY_EXTRA, false);
    }

    /**
     * Writes false instead of removing the key, so hasNotificationFlag then returns false; a null
     * Bundle comes back as null.
     */
    public static Bundle clearNotificationFlag(Bundle bundle) {
        if (null != bundle) {
            bundle.putBoolean(KEY_EXTRA, false);
        }

        return bundle;
    }

    public static Bundle setNotificationFlag(Bundle bundle) {
        if (null == bundle) {
            bundle = new Bundle();
        }

        bundle.putBoolean(KEY_EXTRA, true);
        return bundle;
    }

    public static void saveLoginState(Context context, boolean isLoggedIn, String name) {
        SharedPreferences.Editor editor = prefs(context).edit();

        editor.putBoolean(KEY_LOGGED_IN, isLoggedIn);

        // On logout only the flag changes, and any stored user name is kept.
        if (isLoggedIn) {
            editor.putString(KEY_USERNAME, name);
        }

        // apply() commits the edit asynchronously.
        editor.apply();
    }
}
