package org.daldanex.ncd.choaddtreatment;

import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

import androidkeystore.SoftwareKeyStore;
import app.api.ApiClient;
import app.api.Api;

public class App extends MultiDexApplication {
    private static App instance;

    private static Api apiClient;


    public static Api getApiClient() {
        // The client is built lazily on first call. The check is not synchronized, so two threads
        // calling at once could each build one.
        if (apiClient == null) {
            ApiClient c = new ApiClient("https://app-server.example");
            apiClient = c.provideApi();
        }
        return apiClient;
    }

    public String getBaseUrl() {
        return "https://app-server.example";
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
