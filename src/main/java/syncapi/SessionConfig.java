/*
 * Immutable set of values for a sync run, built only through the nested SyncRequestBuilder: the
 * builder takes all ten values in its constructor and build() copies them into a new
 * SessionConfig. Both classes hold final references, so the references cannot change, but the
 * header map, id list and database are the caller's own objects, shared without copying.
 */
package syncapi;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

/** What one run of the sync agent works with, as LoginFragment builds it with SyncRequestBuilder. */
public final class SessionConfig {
    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final String baseUrl;
    private final Map<String, String> authHeaders;
    private final String username;
    private final List<Long> locationIds;
    private final SQLiteDatabase database;
    private final Retrofit retrofit;
    private final String appVersion;
    private final String buildFlavor;

    /**
     * The private constructor makes build() the only way in; no value is checked, so a null passed
     * to the builder comes back from its getter.
     */
    private SessionConfig(SyncRequestBuilder b) {
        context = b.context;
        lifecycleOwner = b.lifecycleOwner;
        baseUrl = b.baseUrl;
        authHeaders = b.metadata;
        // The builder's metadata becomes authHeaders here; both names refer to the same map.
        username = b.username;
        locationIds = b.locationIds;
        database = b.database;
        retrofit = b.retrofit;
        appVersion = b.appVersion;
        buildFlavor = b.buildFlavor;
    }

    /**
     * Whatever context the caller passed; SyncAgentNotifier, for one, takes its application
     * context.
     */
    public Context getContext() {
        return context;
    }

    /** The owner the work observers live with. */
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The metadata headers (stateCode) sent with each call beside the listener's headers. */
    public Map<String, String> getAuthHeaders() {
        return authHeaders;
    }

    /** The user id, "stateKey-userName". */
    public String getUsername() {
        return username;
    }

    /** The subcenter ids whose data is downloaded. */
    public List<Long> getLocationIds() {
        return locationIds;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The Retrofit instance is passed in ready-made; this class neither builds nor changes it.
     */
    public Retrofit getRetrofit() {
        return retrofit;
    }

    public String getAppVersion() {
        return appVersion;
    }

    /** "PROD" (any case) keeps certificate checks; any other flavour trusts every certificate. */
    public String getBuildFlavor() {
        return buildFlavor;
    }

    /**
     * Has no setters: every value is fixed in its constructor, so build() can be called again for
     * another SessionConfig with the same values.
     */
    public static final class SyncRequestBuilder {
        private final Context context;
        private final LifecycleOwner lifecycleOwner;
        private final String baseUrl;
        private final Map<String, String> metadata;
        private final String username;
        private final List<Long> locationIds;
        private final SQLiteDatabase database;
        private final Retrofit retrofit;
        private final String appVersion;
        private final String buildFlavor;

        public SyncRequestBuilder(Context context, LifecycleOwner lifecycleOwner, String baseUrl,
                                  Map<String, String> metadata, String username, List<Long> locationIds,
                                  SQLiteDatabase database, Retrofit retrofit, String appVersion,
                                  String buildFlavor) {
            this.context = context;
            this.lifecycleOwner = lifecycleOwner;
            this.baseUrl = baseUrl;
            this.metadata = metadata;
            this.username = username;
            this.locationIds = locationIds;
            this.database = database;
            this.retrofit = retrofit;
            this.appVersion = appVersion;
            this.buildFlavor = buildFlavor;
        }

        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
