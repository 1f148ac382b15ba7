/*
 * Runs SyncStarter end to end. A Client built on the app's database hands it a SessionConfig and
 * records every callback. The run goes through a freshly set WorkManager to the LocalServer, and
 * the test then checks the callbacks and the downloaded rows. The server is shared by the whole
 * class, so switches set on its syncAgent carry into later tests unless they are reset. Within a
 * test, each new run gets a new Client after the old one is closed and an empty WorkInformation is
 * saved.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.api.ApiClient;
import app.sync4.SyncManager;
import app.util2.SessionPrefs;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.sync_agent.models.WorkInformation;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.LocalServer;
import syncapi.SessionConfig;
import syncapi.SyncCallbacks;

/**
 * The sync agent's first-login download as LoginFragment starts it (SyncStarter with its
 * SyncCallbacks), through WorkManager and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncStarterTest {
    /**
     * Sent in the Authorization header and the SessionConfig, and matched by the lc_user counts.
     */
    private static final String USER = "10-anm01";
    private static LocalServer server;

    /** The callbacks LoginFragment.startServerSync hands in, recording what the run reports. */
    private static final class Client implements SyncCallbacks, LifecycleOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final SessionConfig config;
        final List<Integer> progress = new ArrayList<>();
        /**
         * Counts onSyncStarted calls. Each retry or restart of a run calls it again, giving the 3,
         * 4 and 2 the second test asserts.
         */
        int starts;
        /**
         * Runs on every start and lets a test change the server between attempts.
         */
        Runnable onStart = () -> { };
        /**
         * A Boolean rather than a boolean, so that null means no completion yet. sync() waits on
         * this field and on failure.
         */
        Boolean latestData;
        String syncIdentifier;
        String failure;
        int errorCode;
        boolean webSocket;

        Client(SQLiteDatabase db) {
            // Set to RESUMED up front, so observers bound to this owner are active at once.
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
            Map<String, String> metadata = new HashMap<>();
            metadata.put("stateCode", "10");
            String baseUrl = App.getInstance().getBaseUrl();
            // The subcenter list holds only 5001, the subcenter whose rows the assertions count.
            // Retrofit is built from the same base URL the app resolves.
            config = new SessionConfig.SyncRequestBuilder(App.getInstance(), this, baseUrl, metadata, USER,
                    Collections.singletonList(5001L), db, new ApiClient(baseUrl).provideRetrofit(), "3.4",
                    "production").build();
        }

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }

        @Override
        public void onSyncStarted() {
            starts++;
            onStart.run();
        }

        @Override
        public void onProgress(int percentage, String message) {
            progress.add(percentage);
        }

        @Override
        public void onSyncComplete(boolean latest, String identifier) {
            latestData = latest;
            syncIdentifier = identifier;
        }

        @Override
        public void onSyncFailed(String errorMessage, int code) {
            failure = errorMessage;
            errorCode = code;
        }

        @Override
        public void onConnectionModeChanged(boolean isWebSocketActive) {
            webSocket = isWebSocketActive;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "HMAC " + USER);
            headers.put("Date", "Mon, 14 Dec 2026 09:00:00 GMT");
            return headers;
        }

        @Override
        public SessionConfig getSessionConfig() {
            return config;
        }

        /** Starts the agent and runs the main looper until the run completes or fails. */
        Client sync() throws InterruptedException {
            // Both fields are reset, so a second sync() on the same Client waits for its own
            // outcome rather than the previous one.
            latestData = null;
            failure = null;
            new SyncStarter(this).startSync();
            long end = System.currentTimeMillis() + 60_000;
            // Gives up quietly after a minute. The test's assertions on latestData or failure then
            // report the timeout.
            while (latestData == null && failure == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }

        /** The screen that started the run is gone, and its work observers with it. */
        void close() {
            // Each test calls this before building the next Client, so only one owner is RESUMED
            // at a time.
            lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        }
    }

    /**
     * Opened anew before each test. Every Client and count() use it.
     */
    private SQLiteDatabase db;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
        System.setProperty("ncd.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("ncd.server");
        server.stop();
    }

    @Before
    public void freshInstall() {
        // SyncManager and WorkManager are process-wide; each test is a fresh install with no saved
        // work. WorkManager gets the app's (default) configuration over a fresh in-memory database.
        SyncManager.INSTANCE.setPreferences(null);
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDb();
    }

    private int count(String sql) {
        // A plain rawQuery with no arguments, so the SQL must be complete as written.
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void firstLoginDownloadsTheSeedTablesAndCurrentDataIsReportedLatestWithoutWriting() throws Exception {
        // Uses the server's default switches: websocket up and no failing reads.
        Client client = new Client(db).sync();

        assertNull(client.failure);
        // FALSE on this first run, which fills empty tables.
        assertEquals(Boolean.FALSE, client.latestData);
        assertEquals("Success", server.syncAgent.syncStatusOf(client.syncIdentifier));
        assertTrue("READY came over the STOMP websocket", client.webSocket);
        // The last progress value is 90. Completion itself is reported only through
        // onSyncComplete.
        assertEquals(90, (int) client.progress.get(client.progress.size() - 1));
        assertEquals(1, count("select count(*) from lc_user where id = '10-anm01' and subcenter_id = '5001'"));
        assertEquals(1, count("select count(*) from state where name = 'Demo State'"));
        assertEquals(2, count("select count(*) from village where subcenter_id = '5001'"));
        assertEquals(3, count("select count(*) from db_codes where type = 'gender'"));
        assertEquals(2, count("select count(*) from lc_user_village_mapping where lc_user_id = '10-anm01' and is_active = 1"));
        // These checks show that column values came through, not just rows: a village's population
        // and alias, and a null village_id on the user.
        assertEquals(1, count("select count(*) from village where population = 1300 and alias_id = 'HTV'"));
        assertEquals(1, count("select count(*) from lc_user where id = '10-anm01' and village_id is null"));

        // The same device, its first sync done, downloads again while the websocket is down:
        // the status poll finds nothing newer on the server.
        server.syncAgent.websocketDown = true;
        SessionPrefs.setBooleanPreference("syncStatusLogin", true);
        SyncManager.INSTANCE.saveWorkInformation(new WorkInformation());
        // Villages are deleted so that a count of 0 afterwards proves the second run wrote
        // nothing.
        db.execSQL("delete from village");
        String first = client.syncIdentifier;
        client.close();
        client = new Client(db).sync();

        assertNull(client.failure);
        assertEquals(Boolean.TRUE, client.latestData);
        assertFalse(client.webSocket);
        // Every run gets a new identifier, whose status the server reports separately.
        assertNotEquals(first, client.syncIdentifier);
        assertEquals("Success", server.syncAgent.syncStatusOf(client.syncIdentifier));
        assertEquals(0, count("select count(*) from village"));
        client.close();
        // Reset here, since the server and its switches outlive this test within the class.
        server.syncAgent.websocketDown = false;
    }

    @Test
    public void serverCode1010RetriesUpToTheRetryNumberAnd1008RestartsTheSync() throws Exception {
        Client client = new Client(db);
        // The first two reads fail with 1010, and each retry starts again. Two failures plus the
        // successful attempt give 3 starts.
        server.syncAgent.failingReads = 2;
        client.sync();
        assertNull(client.failure);
        assertEquals(3, client.starts);
        assertEquals("Success", server.syncAgent.syncStatusOf(client.syncIdentifier));
        assertEquals(2, count("select count(*) from village"));

        // Past the server's retryNumber (3) the run fails with the server's code.
        SyncManager.INSTANCE.saveWorkInformation(new WorkInformation());
        client.close();
        client = new Client(db);
        // Ten failing reads exhaust the retries: one start plus three retries gives 4 starts
        // before 1010 is reported.
        server.syncAgent.failingReads = 10;
        client.sync();
        assertEquals("Server didn't respond", client.failure);
        assertEquals(1010, client.errorCode);
        assertEquals(4, client.starts);
        // Reset so the restart case below can download.
        server.syncAgent.failingReads = 0;

        // The prepared folder is gone by the time it is downloaded: the sync starts over, and
        // the fresh preparation downloads.
        SyncManager.INSTANCE.saveWorkInformation(new WorkInformation());
        db.execSQL("delete from village");
        client.close();
        Client restarted = new Client(db);
        // A lifetime of 0 makes the prepared folder expire before it is fetched, so the first
        // attempt has to start over.
        server.syncAgent.preparationLifetimeMillis = 0;
        // On the second start the lifetime goes back to 600_000 ms, ten minutes, so the restarted
        // run downloads and starts stays at 2.
        restarted.onStart = () -> {
            if (restarted.starts == 2) {
                server.syncAgent.preparationLifetimeMillis = 600_000;
            }
        };
        restarted.sync();
        assertNull(restarted.failure);
        assertEquals(2, restarted.starts);
        assertEquals("Success", server.syncAgent.syncStatusOf(restarted.syncIdentifier));
        assertEquals(2, count("select count(*) from village"));
        // Closed at the end so the owner is DESTROYED before the test finishes.
        restarted.close();
    }
}
