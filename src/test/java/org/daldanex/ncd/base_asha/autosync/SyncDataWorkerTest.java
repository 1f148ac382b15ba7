/*
 * Runs the background upload end to end against a LocalServer that is started once for the class.
 * Each test first registers the device and completes a first download sync, as LoginFragment does.
 * It then enrols families into the local database, starts sync through SyncViewModel, and polls
 * WorkManager until the new worker finishes. The server URL reaches the app through a system
 * property. Before each test, the WorkManager is replaced and ScreeningUtils' cached helper is
 * dropped. Assertions read either the rows the server stored for each record and table, or what
 * the local database holds after a reinstall.
 */
package org.daldanex.ncd.base_asha.autosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.village;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.login.LoginFragment;
import app.sync.SyncService;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import keystore.KeyStoreManager;
import keystore.OtpEncryptor;
import keystore.RequestSigner;
import standin.server.LocalServer;
import sync.SyncInfo;
import sync.SyncManager;
import sync.SyncViewModel;

/**
 * The background sync (SyncDataWorker through WorkManager, as sync.SyncViewModel enqueues it)
 * against the stand-in server, for 10-anm01 registered as LoginFragment registers a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDataWorkerTest {
    /**
     * The full user id the server knows; registerAndFirstSync saves its two parts, the state key
     * "10" and the name "anm01", as separate preferences.
     */
    private static final String USER = "10-anm01";
    /**
     * Milliseconds in a minute, used to turn runWorker's minute count into an offset for
     * lastSyncSuccessTime.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Shared by every test in the class: it is started before the first test and stopped after the
     * last.
     */
    private static LocalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
        // Points the app at this server for the whole class; stopServer clears the property again
        // so later test classes do not see it.
        System.setProperty("ncd.server", server.url());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("ncd.server");
        server.stop();
    }

    @Before
    public void freshInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder().build();
        // Replaces the process-wide WorkManager before each test, so WorkManager.getInstance, in
        // runWorker and in SyncViewModel, returns one that is built for this test's application.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // The static helper outlives the test's application, so it is cleared here to stop a
        // helper from an earlier test being reused.
        forgetDatabase();
    }

    /** ScreeningUtils keeps the helper it opened without MainActivity for the process's life. */
    private static void forgetDatabase() throws Exception {
        // getDeclaredField with setAccessible reaches a non-public field, and set(null, null)
        // works only because the field is static.
        Field helper = ScreeningUtils.class.getDeclaredField("ownHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Registers this device for the user as LoginFragment does, then runs the first sync. */
    private void registerAndFirstSync() throws Exception {
        SessionPrefs.setStringPreference("stateKey", "10");
        SessionPrefs.setStringPreference("userName", "anm01");
        SyncService service = new SyncService(null, app);
        KeyStoreManager keys = KeyStoreManager.getInstance();
        // Registration sends the server's seeded mobile number for USER, passed through
        // keys.sha256Hex; the reply text must contain "true", and it is shown as the failure
        // message if it does not.
        String registered = service.registerDevice(USER, keys.sha256Hex(server.seed.mobile(USER)));
        assertTrue(registered, registered.contains("true"));
        JSONObject verify = new JSONObject();
        verify.put("userName", USER);
        // The OTP the server last issued to USER is read back from the server and encrypted as the
        // app would send it.
        verify.put("otpStr", OtpEncryptor.getInstance().encrypt(server.login.lastOtp(USER)));
        // rc is LoginFragment.rcValue signed with the keystore's AES key and LoginFragment.ivKey;
        // the reply must echo the plain rcValue, which the next line checks.
        verify.put("rc", RequestSigner.sign(LoginFragment.rcValue, keys.getAesKey(), LoginFragment.ivKey));
        JSONObject reply = new JSONObject(service.verifyOtpDeviceReg(verify));
        assertEquals(LoginFragment.rcValue, reply.getString("rc"));
        // The public key and location from the reply are saved for later requests; the third test
        // overwrites ncdPubKey to break them.
        SessionPrefs.setStringPreference("ncdPubKey", reply.getString("publicKey"));
        SessionPrefs.setStringPreference("SCKey", reply.get("location").toString());
        assertEquals("Success", service.generateSyncToken(USER));
        // The first download sync must leave syncStatusLogin set, and that flag is how the test
        // knows the login sync completed.
        service.runDownloadSync(USER, "5001", "M-" + UUID.randomUUID(), true);
        assertTrue(SessionPrefs.getBooleanPreference("syncStatusLogin"));
        // Done last, so that later calls to ScreeningUtils.helper() in enrol and count are made
        // for USER after the first sync.
        ScreeningUtils.switchActiveUser(USER);
    }

    /** A family with one member, written as IndividualEnrolmentFragment writes them. */
    private String enrol(String name) {
        DatabaseHelper db = ScreeningUtils.helper();
        // The individual's id is created first because both getSyncInfo calls are keyed by it, the
        // family's call included; the family gets its own separate id.
        String id = UUID.randomUUID().toString();
        family home = new family();
        home.setId(UUID.randomUUID().toString());
        // The village must already be in the local database from the first sync; otherwise get(0)
        // throws and the test fails here.
        home.setVillageId(db.getVillageDao().queryForEq("id", "6001").get(0));
        home.setSubcenterId(ScreeningUtils.getSubcenter());
        home.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        home.setTxnUserId(USER);
        home.setTxnTime(new Date());
        // getSyncInfo supplies the global and per-individual transaction numbers stamped on the
        // record; the family is written before the individual that refers to it.
        SyncInfo familyTxn = SyncManager.getInstance().getSyncInfo("family", 0, id);
        home.setGlobalTxnNum(familyTxn.getGlobalTxnNum());
        home.setIndvTxnNum(familyTxn.getIndvTxnNum());
        db.getFamilyDao().createOrUpdate(home);
        individual person = new individual();
        person.setId(id);
        person.setName(name);
        person.setGenderId("1");
        person.setDateOfBirth(new Date(0));
        person.setFamilyId(home);
        person.setSubcenterId(ScreeningUtils.getSubcenter());
        person.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        person.setTxnUserId(USER);
        person.setTxnTime(new Date());
        SyncInfo personTxn = SyncManager.getInstance().getSyncInfo("individual", 0, id);
        person.setGlobalTxnNum(personTxn.getGlobalTxnNum());
        person.setIndvTxnNum(personTxn.getIndvTxnNum());
        db.getIndividualDao().createOrUpdate(person);
        // The individual id is returned because the tests look up the server's rows by it.
        return id;
    }

    /** Runs one SyncDataWorker as SyncViewModel.startSync enqueues it and returns how it ended. */
    private WorkInfo.State runWorker(long minutesSinceLastSync) throws Exception {
        // With the cut-off set to 30, a last success 31 minutes ago lies past it and one 10
        // minutes ago does not; the tests choose between the two with these values.
        SessionPrefs.setIntPreference("state_auto_sync_cut_off_time", 30);
        // The value is stored as a string of epoch milliseconds; for 31 minutes it is now minus
        // 1,860,000.
        SessionPrefs.setStringPreference("lastSyncSuccessTime",
                String.valueOf(System.currentTimeMillis() - minutesSinceLastSync * MINUTE));
        // Ids of work already under the tag are noted first, so that only the worker this call
        // starts is reported.
        Set<UUID> earlier = new HashSet<>();
        for (WorkInfo info : workInfos()) {
            earlier.add(info.getId());
        }
        new SyncViewModel(app).startSync();
        // Polls for up to 60 seconds, idling the main looper each round so that anything posted to
        // the main thread runs under Robolectric.
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (WorkInfo info : workInfos()) {
                // The first new work item in a finished state (succeeded, failed or cancelled)
                // ends the wait and returns that state.
                if (!earlier.contains(info.getId()) && info.getState().isFinished()) {
                    return info.getState();
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the worker did not finish");
    }

    private List<WorkInfo> workInfos() throws Exception {
        // get() blocks until WorkManager answers the query by tag.
        return WorkManager.getInstance(app).getWorkInfosByTag(background.SyncManager.WORK_TAG).get();
    }

    private int count(String sql, String... args) {
        // Returns the first column of the first row, so the query must return a row; a count(*)
        // query always does.
        try (Cursor c = ScreeningUtils.helper().getWritableDb().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void recordsWrittenOnTheDeviceArePushedByTheWorkerAfterTheCutOff() throws Exception {
        registerAndFirstSync();
        String first = enrol("Asha Devi");
        String second = enrol("Ravi Kumar");

        // 31 minutes is past the cut-off, so the worker must upload and end SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker(31));

        assertEquals("Asha Devi", server.sync.rows(first, "individual").get(0).get("name|3").getAsString());
        assertEquals("Ravi Kumar", server.sync.rows(second, "individual").get(0).get("name|3").getAsString());
        assertEquals(1, server.sync.rows(first, "family").size());
        assertEquals(2, server.sync.rows(second, "individual_txn_mgmt").size());
    }

    @Test
    public void aFreshInstallOfTheSameUserPullsBackWhatWasPushed() throws Exception {
        registerAndFirstSync();
        String first = enrol("Meena Kumari");
        String second = enrol("Gopal Rao");
        // Uploads through SyncService directly, without the worker, before the app is wiped.
        new SyncService(null, app).startUploadSync("M");

        // The app is installed again: no database, no preferences; the user registers again.
        ScreeningUtils.helper().close();
        app.deleteDatabase("cphc_ncd.db");
        // commit writes synchronously, so the cleared preferences are in place before the user
        // registers again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        forgetDatabase();
        registerAndFirstSync();

        // Two villages for the subcenter that was passed to runDownloadSync show that the new
        // first sync downloaded location data.
        assertEquals(2, count("select count(*) from village where subcenter_id = '5001'"));
        assertEquals(1, count("select count(*) from individual where id = ? and name = 'Meena Kumari'", first));
        assertEquals(1, count("select count(*) from individual where id = ? and name = 'Gopal Rao'", second));
        assertEquals(2, count("select count(*) from family f join individual i on i.family_id = f.id where i.id in (?, ?)",
                first, second));
        // Four transaction rows for USER: two for each of the two individuals pulled back from the
        // server.
        assertEquals(4, count("select count(*) from individual_txn_mgmt where individual_id in (?, ?) and txn_user_id = ?",
                first, second, USER));
    }

    @Test
    public void theWorkerDoesNotUploadBeforeTheCutOffAndACertErrorAsksForRegistration() throws Exception {
        registerAndFirstSync();
        String id = enrol("Sita Ram");

        // 10 minutes is inside the 30-minute cut-off, so the worker must end FAILED without
        // pushing the record.
        assertEquals(WorkInfo.State.FAILED, runWorker(10));
        assertTrue(server.sync.rows(id, "individual").isEmpty());

        // The server no longer knows the device's key: the user must register again.
        SessionPrefs.setStringPreference("userPin", "pin");
        SessionPrefs.setStringPreference("ncdPubKey", "not-the-issued-key");
        // Now past the cut-off, with a server key that does not match: the worker must still fail
        // without pushing, set isUpgraded and drop userPin.
        assertEquals(WorkInfo.State.FAILED, runWorker(31));
        assertTrue(server.sync.rows(id, "individual").isEmpty());
        assertTrue(SessionPrefs.getBooleanPreference("isUpgraded"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("userPin"));
    }
}
