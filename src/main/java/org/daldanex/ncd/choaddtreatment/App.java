package org.daldanex.ncd.choaddtreatment;

import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import androidkeystore.SoftwareKeyStore;
import app.api.ApiClient;
import app.api.Api;

import java.util.regex.Matcher;

public class App extends MultiDexApplication {
    private static App instance;

    private static Api apiClient;
    private static String apiClientUrl;

    /**
     * The one setting that points the app's servers elsewhere: when the system property ncd.server
     * is set (for example http://127.0.0.1:8080, the local stand-in server), the scheme and host of
     * any of the servers' URLs are replaced with it; otherwise the URL is returned unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("ncd.server", "");
        if (server.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https://(health-sync|app-server|screening-service|videos|health-portal|media-server)\\.example",
                Matcher.quoteReplacement(server.replaceAll("/+$", "")));
    }

    public static Api getApiClient() {
        // The client is built lazily on first call, and again when the server setting has changed.
        // The check is not synchronized, so two threads calling at once could each build one.
        String url = serverUrl("https://app-server.example");
        if (apiClient == null || !url.equals(apiClientUrl)) {
            ApiClient c = new ApiClient(url);
            apiClient = c.provideApi();
            apiClientUrl = url;
        }
        return apiClient;
    }

    public String getBaseUrl() {
        return serverUrl("https://app-server.example");
    }

    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so this happens before any other
        // app setup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        // Where the device has no AndroidKeyStore (Robolectric), the software stand-in serves it.
        SoftwareKeyStore.installIfMissing();
        FirebaseApp.initializeApp(getApplicationContext());
        // Replace the VM policy with an empty one (no checks)
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

    }
}
