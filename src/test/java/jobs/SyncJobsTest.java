/*
 * Runs the app's sync jobs end to end in Robolectric against the Driver's server, one scenario per
 * test: the first-login download, the manual sync from the landing and ASHA screens, the reminder,
 * the transaction-number repair, the auto-sync interval and the status screen. Each test logs in
 * through the shared device, sets state directly in preferences, the database or the server's sync
 * agent, and then triggers sync from a menu, button or lifecycle call. Static state held by
 * ScreeningUtils and AutoSyncHelper outlives a single test, so freshInstall clears it and
 * bindAutoSyncHelper rebinds it before it is used. Results are read back from dialogs,
 * preferences, local SQL counts and the rows the server received.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import app.asha.home.HomeFragment;
import app.help.SubcenterProfileFragment;
import app.login.LoginFragment;
import app.report.SyncStatusFragment;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.base.services.FCMService;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import start.Driver;
import sync.SyncInfo;
import sync.SyncManager;
import sync2.AutoSyncHelper;

/**
 * The jobs of sync, run as their users run them against the stand-in server: the first-login
 * download, the manual sync from the landing screen (ANM) and the ASHA home with its result
 * dialog, the sync reminder, the transaction-number fix, the auto-sync interval and the sync
 * status screen (14).
 */
public class SyncJobsTest extends OnDevice {
    /**
     * One day in milliseconds (86,400,000); the int product 24*60*60 is widened by the final
     * 1000L, so 4 * DAY stays exact as a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Runs before each scenario on top of the base reset, so no test inherits the database handle,
     * user or failing reads left by another.
     */
    @Override
    public void freshInstall() throws Exception {
        super.freshInstall();
        forgetDatabase();
        // Tests set this to 2 or 10, and the first test expects it back at 0 once the login has
        // consumed its failures, so it must start each test at 0 or every read would fail.
        Driver.server.syncAgent.failingReads = 0;
    }

    /** ScreeningUtils keeps the database it opened without MainActivity, and its user, for the process's life. */
    private static void forgetDatabase() throws Exception {
        set(ScreeningUtils.class, null, "ownHelper", null);
        set(ScreeningUtils.class, null, "user", null);
    }

    /**
     * Writes a field declared on exactly this class, even a private one; pass a null target for
     * static fields. A renamed field fails with NoSuchFieldException rather than being skipped.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** AutoSyncHelper reads through the DAOs of the database open when it was first used. */
    private static void bindAutoSyncHelper() throws Exception {
        // The singleton's DAOs are replaced with ones from the helper now open; otherwise it would
        // keep reading through a helper from an earlier test that was closed when that test's
        // database was deleted.
        DatabaseHelper db = ScreeningUtils.helper();
        set(AutoSyncHelper.class, AutoSyncHelper.INSTANCE, "subcenterDao", db.getSubcenterProfileDao());
        set(AutoSyncHelper.class, AutoSyncHelper.INSTANCE, "constantDao", db.getConstantDao());
    }

    /** The app installed again on this device: no database, no preferences, nothing in process memory. */
    private Driver reinstall() throws Exception {
        // Order matters: the helper is closed before its file is deleted, and both preference
        // stores are committed synchronously before freshInstall resets static state, so the new
        // Driver starts with nothing from the old install.
        Application app = RuntimeEnvironment.getApplication();
        device.activity.getDatabaseHelper().close();
        app.deleteDatabase("cphc_ncd.db");
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("Sync Status", Context.MODE_PRIVATE).edit().clear().commit();
        freshInstall();
        // Callers must assign the result to device, since the old Driver still points at the
        // closed helper.
        return new Driver();
    }

    /** A family with one member, written as the enrolment screens write them (with their transaction numbers). */
    private String enrol(String name) {
        // Needs a logged-in user and a downloaded village with id "6001"; without them
        // getCurrentUser or get(0) throws instead of enrolling.
        DatabaseHelper db = ScreeningUtils.helper();
        // The individual's id also keys the family's transaction numbers, so each enrolment draws
        // two numbers under one id; the repair test relies on this when it expects two renumbered
        // rows and a counter of serverMax + 2.
        String id = UUID.randomUUID().toString();
        family home = new family();
        home.setId(UUID.randomUUID().toString());
        home.setVillageId(db.getVillageDao().queryForEq("id", "6001").get(0));
        home.setSubcenterId(ScreeningUtils.getSubcenter());
        home.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        home.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        home.setTxnTime(new Date());
        // Numbers come from SyncManager's device counter, not from the server, which is what lets
        // a test wind that counter back and force a clash.
        SyncInfo familyTxn = SyncManager.getInstance().getSyncInfo("family", 0, id);
        home.setGlobalTxnNum(familyTxn.getGlobalTxnNum());
        home.setIndvTxnNum(familyTxn.getIndvTxnNum());
        // createOrUpdate writes the family first so the individual's family reference points at a
        // stored row.
        db.getFamilyDao().createOrUpdate(home);
        individual person = new individual();
        person.setId(id);
        person.setName(name);
        person.setGenderId("1");
        person.setDateOfBirth(new Date(0));
        person.setFamilyId(home);
        person.setSubcenterId(ScreeningUtils.getSubcenter());
        person.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        person.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        person.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        person.setTxnTime(new Date());
        SyncInfo personTxn = SyncManager.getInstance().getSyncInfo("individual", 0, id);
        person.setGlobalTxnNum(personTxn.getGlobalTxnNum());
        person.setIndvTxnNum(personTxn.getIndvTxnNum());
        db.getIndividualDao().createOrUpdate(person);
        return id;
    }

    /** Waits for the sync result dialog (popup_message_sync_status) and returns it. */
    private static Dialog syncResult() throws InterruptedException {
        // The result popup is the only dialog holding the repair button, whether that button is
        // shown or gone, so its presence marks the result of any sync, good or failed.
        Driver.await("the sync result", () -> Driver.showing(R.id.button_cphm_txn_fix) != null);
        return Driver.showing(R.id.button_cphm_txn_fix);
    }

    /**
     * Throws if the view is not a TextView or is not in this dialog, which makes a wrong layout
     * fail loudly.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String string(int id) {
        return device.activity.getString(id);
    }

    /**
     * Reads the preferences XML as plain text and returns the body of the topic_operation_queue
     * string element: "" when the file or entry is missing, null on a read error, which never
     * equals the expected queue, so the waiting caller keeps polling.
     */
    private static String topicQueue(File prefs) {
        try {
            Matcher queue = Pattern.compile("\"topic_operation_queue\">([^<]*)<")
                    .matcher(prefs.exists() ? Files.readString(prefs.toPath()) : "");
            return queue.find() ? queue.group(1) : "";
        } catch (IOException e) {
            return null;
        }
    }

    private static String pushedName(String individualId) {
        // Takes the first row the server holds for that id and reads the column key "name|3"
        // exactly as the sync payload names it.
        return Driver.server.sync.rows(individualId, "individual").get(0).get("name|3").getAsString();
    }

    @Test
    public void theFirstLoginDownloadOutlastsTheServersRetriesAndPushesTheFcmToken() throws Exception {
        // Firebase hands the app its token before the first sync.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("fcm-token-anm");
        // The server fails the first two reads; the login must retry through both, which the later
        // check of 0 confirms.
        Driver.server.syncAgent.failingReads = 2;
        // Firebase keeps its app (made with the first test's Application) for the process.
        File topics = new File(FirebaseApp.getInstance().getApplicationContext().getDataDir(),
                "shared_prefs/com.google.android.gms.appid.xml");
        // Snapshot before login: the file lives with the Firebase app for the whole process, so
        // only what this login appends is checked.
        String queued = topicQueue(topics);

        device.login(Driver.ANM, Driver.ANM_MOBILE);

        assertTrue(String.valueOf(device.screen()), device.screen() instanceof SubcenterProfileFragment);
        // Reaching the profile screen with no failures left shows the retries were spent and the
        // download still finished.
        assertEquals(0, Driver.server.syncAgent.failingReads);
        assertEquals(2, device.count("select count(*) from village where subcenter_id = '5001'"));
        // The token delivered before login reached the server with the first sync.
        assertEquals("fcm-token-anm", Driver.server.sync.fcmTokenOf("10-anm01"));
        assertTrue(SessionPrefs.getBooleanPreference("fcm_registration"));
        // The topics the server answered are subscribed through firebase-messaging: its queue (a
        // preferences file) keeps them, as its service (Google Play services) can't be reached here.
        Driver.await("the topic subscriptions", () -> (queued + "S!state_10,S!subcenter_5001,")
                .equals(topicQueue(topics)));
    }

    @Test
    public void aFirstLoginTheServerKeepsFailingShowsItsCodeAndStaysOnLogin() throws Exception {
        // More failures than the login will retry, so the download gives up and reports the error.
        Driver.server.syncAgent.failingReads = 10;
        device.startApp();
        device.chooseLanguage();
        device.register(Driver.ANM, Driver.ANM_MOBILE);

        Driver.await("the error dialog", () -> Driver.showing(R.id.error_code) != null);
        Dialog error = Driver.showing(R.id.error_code);
        assertEquals(string(R.string.io_exception), text(error, R.id.cphm_gen_message_value));
        assertTrue(text(error, R.id.error_code), text(error, R.id.error_code).contains("1010"));
        assertTrue(device.screen() instanceof LoginFragment);
        // The flag stays false, so the next launch treats the first download as not yet done.
        assertFalse(SessionPrefs.getBooleanPreference("syncStatusLogin"));
    }

    @Test
    public void manualSyncFromTheLandingScreenPushesTheRecordsThatAFreshInstallPullsBack() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        assertTrue(device.screen() instanceof LandingFragment);
        String first = enrol("Meena Kumari");
        String second = enrol("Gopal Rao");
        // A new FCM token since the last sync is pushed with this one.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("fcm-token-2");

        // The result dialog is awaited below because the sync runs off the main thread.
        device.menu(R.id.menu_sync);

        Dialog result = syncResult();
        assertEquals(string(R.string.sync_success), text(result, R.id.cphm_gen_message_value));
        // The repair button is hidden after a good sync; it only appears on a transaction-number
        // failure.
        assertEquals(View.GONE, result.findViewById(R.id.button_cphm_txn_fix).getVisibility());
        assertEquals("Meena Kumari", pushedName(first));
        assertEquals("Gopal Rao", pushedName(second));
        assertEquals("fcm-token-2", Driver.server.sync.fcmTokenOf("10-anm01"));
        assertTrue(SessionPrefs.getBooleanPreference("syncStatus"));

        // After this the device has only what the server sends back on login, so finding both
        // records proves the push carried them.
        device = reinstall();
        device.login(Driver.ANM, Driver.ANM_MOBILE);

        assertEquals(1, device.count("select count(*) from individual where id = ? and name = 'Meena Kumari'", first));
        assertEquals(1, device.count("select count(*) from individual where id = ? and name = 'Gopal Rao'", second));
        // The join returns one row per individual, so 2 means each family came back and its link
        // to its member survived the round trip.
        assertEquals(2, device.count("select count(*) from family f join individual i on i.family_id = f.id where i.id in (?, ?)",
                first, second));
    }

    @Test
    public void manualSyncWithoutNetworkSaysSoAndSendsNothing() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        String id = enrol("Sita Ram");
        ConnectivityManager network = (ConnectivityManager) device.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the app stop before contacting the server and show a plain alert
        // instead of the result popup.
        shadowOf(network).setActiveNetworkInfo(null);

        device.menu(R.id.menu_sync);

        assertEquals(string(R.string.internet_connection_not_found),
                shadowOf((android.app.AlertDialog) Driver.dialog()).getMessage().toString());
        // Empty rows confirm nothing was sent for the enrolled record.
        assertTrue(Driver.server.sync.rows(id, "individual").isEmpty());
    }

    @Test
    public void manualSyncFromTheAshaHomePushesHerRecordsAndACertErrorAsksHerToRegisterAgain() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        assertTrue(device.screen() instanceof HomeFragment);
        String first = enrol("Kamla Devi");
        String second = enrol("Ramesh Lal");

        device.click(R.id.image_sync_data);

        Dialog result = syncResult();
        assertEquals(string(R.string.sync_success), text(result, R.id.cphm_gen_message_value));
        assertEquals("Kamla Devi", pushedName(first));
        assertEquals("Ramesh Lal", pushedName(second));
        // The pushed row carries the user who enrolled it, here the ASHA account.
        assertEquals("10-asha01", Driver.server.sync.rows(first, "individual").get(0).get("txn_user_id|3").getAsString());
        // Closes the first result so later waits find the new screen rather than this dialog.
        result.findViewById(R.id.button_cphm_gen_message).performClick();

        // The server no longer knows the key this device signs with: she must register again.
        SessionPrefs.setStringPreference("ncdPubKey", "not-the-issued-key");
        device.click(R.id.image_sync_data);

        Driver.await("the login screen", () -> device.screen() instanceof LoginFragment);
        // The login screen is opened in re-registration mode and the upgrade flag is set, so the
        // next login registers the device again.
        assertTrue(device.screen().getArguments().getBoolean("RE-REGN"));
        assertTrue(SessionPrefs.getBooleanPreference("isUpgraded"));
    }

    @Test
    public void theSyncReminderShowsAfterThreeDaysOrAFailedSyncAndSyncsNow() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // Stored as a millisecond string four days old, which is past the three-day limit, before
        // the PIN login that checks it.
        SessionPrefs.setStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis() - 4 * DAY));

        device.loginWithPin();

        Dialog reminder = Driver.showing(R.id.button_syncnow);
        assertNotNull("reminder after four days", reminder);
        assertTrue(text(reminder, R.id.cphm_gen_message_value).startsWith(string(R.string.sync_not_completed)));
        reminder.findViewById(R.id.button_syncnow).performClick();
        // The Sync now button starts the same sync as the menu; the second syncResult call below
        // finds the still-open dialog so it can be dismissed.
        assertEquals(string(R.string.sync_success), text(syncResult(), R.id.cphm_gen_message_value));
        syncResult().dismiss();

        // Two days after a good sync: no reminder. A sync that failed: reminder, however recent.
        SessionPrefs.setStringPreference("lastSyncTime", String.valueOf(System.currentTimeMillis() - 2 * DAY));
        // Called on a new fragment to check the reminder rule alone: two days since a good sync is
        // within the limit.
        new LandingFragment().showSyncReminder();
        assertNull(Driver.showing(R.id.button_syncnow));
        // A failed last sync shows the reminder whatever the time since.
        SessionPrefs.setBooleanPreference("syncStatus", false);
        new LandingFragment().showSyncReminder();
        assertNotNull("reminder after a failed sync", Driver.showing(R.id.button_syncnow));
    }

    @Test
    public void aTransactionNumberBehindTheServerFailsTheSyncAndTheFixFromTheMenuRenumbersAndUploads() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        enrol("Meena Kumari");
        enrol("Gopal Rao");
        device.menu(R.id.menu_sync);
        syncResult().dismiss();

        // The device's numbers are fine: the server finds nothing to recover.
        device.menu(R.id.menu_txn_fix);
        // With matching numbers the repair is refused: the general message dialog appears with the
        // transaction-error title.
        Driver.await("the not-eligible dialog", () -> Driver.showing(R.id.button_cphm_gen_message) != null
                && text(Driver.showing(R.id.button_cphm_gen_message), R.id.cphm_gen_title).equals(string(R.string.txn_error_title)));
        Driver.showing(R.id.button_cphm_gen_message).dismiss();

        // The tablet's counter falls behind (restored from an old copy): a new record takes numbers the server already has.
        int serverMax = ScreeningUtils.getMaxGlobalTxnNum("10-anm01");
        // Winding the device counter back to 0 makes the next enrolment reuse numbers the server
        // has.
        device.activity.getDatabaseHelper().getWritableDb().execSQL("update tablet_txn_mgmt set global_txn_num = 0");
        String late = enrol("Late Entry");
        device.menu(R.id.menu_sync);
        Dialog failed = syncResult();
        assertTrue(text(failed, R.id.cphm_gen_message_value), text(failed, R.id.cphm_gen_message_value)
                .contains("Possible transaction number mismatch"));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.button_cphm_txn_fix).getVisibility());
        // The failed sync left the clashing record unsent.
        assertTrue(Driver.server.sync.rows(late, "individual").isEmpty());
        failed.dismiss();

        device.menu(R.id.menu_txn_fix);

        assertEquals(string(R.string.sync_success), text(syncResult(), R.id.cphm_gen_message_value));
        assertEquals("Late Entry", pushedName(late));
        // Both rows keyed by the late id, family and individual, now have numbers above serverMax.
        assertEquals(2, device.count("select count(*) from individual_txn_mgmt where individual_id = ? and global_txn_num > ?",
                late, String.valueOf(serverMax)));
        // The counter moved two past the server's maximum, one per renumbered row; count returns
        // the single selected value here, not a row count.
        assertEquals(serverMax + 2, device.count("select global_txn_num from tablet_txn_mgmt where txn_user_id = '10-anm01'"));
        assertEquals(1, Driver.server.sync.recoveries().size());
        assertTrue(SessionPrefs.getBooleanPreference("hide_txn_fix_menu"));
        Field menu = BaseActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        // The menu is rebuilt on the main looper, so it is drained before reading the item.
        Driver.idle();
        assertFalse(((Menu) menu.get(device.activity)).findItem(R.id.menu_txn_fix).isVisible());
    }

    @Test
    public void theAutoSyncIntervalComesFromTheStatesConstantElseTheSubcenterProfileAndSchedulesTheWorker() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        // Rebound after the PIN login so AutoSyncHelper reads the profile written into this test's
        // database.
        bindAutoSyncHelper();

        // The subcenter's profile sets 45 minutes: a good sync takes it.
        subcenter_profile profile = new subcenter_profile();
        profile.setId("profile-auto-sync");
        profile.setTypeOfUpdate(8);
        profile.setTxnDate(new Date());
        profile.setSubcenterId(ScreeningUtils.getSubcenter());
        // With no state constant, a good sync reads auto_sync from this profile and stores 45.
        profile.setData("{\"auto_sync\":\"45\"}");
        ScreeningUtils.helper().getSubcenterProfileDao().create(profile);
        device.menu(R.id.menu_sync);
        syncResult().dismiss();
        assertEquals(45, (int) SessionPrefs.getIntPreference("state_auto_sync_cut_off_time"));

        // The state sets 20 minutes (constant AUTO_SYNC_MINUTE), which wins over the profile.
        JsonObject constant = new JsonObject();
        constant.addProperty("id", "c-auto-sync");
        constant.addProperty("type", "AUTO_SYNC_MINUTE");
        constant.addProperty("value", "20");
        constant.addProperty("category", "sync");
        constant.addProperty("created_user", "admin");
        constant.addProperty("created_time", "2024-04-01 00:00:00.000000");
        constant.addProperty("txn_user_id", "admin");
        constant.addProperty("txn_time", "2024-04-01 00:00:00.000000");
        constant.addProperty("indv_txn_num", 0);
        // Seeded on the server so the next sync pulls it into the device's constant table.
        Driver.server.seed.add("constant", constant);
        device.menu(R.id.menu_sync);
        syncResult().dismiss();
        assertEquals(20, (int) SessionPrefs.getIntPreference("state_auto_sync_cut_off_time"));
        // Sync only records the interval; the background job is scheduled at the next login.
        assertFalse(SessionPrefs.getBooleanPreference("job_started"));

        // The next login schedules the background sync every 20 minutes.
        device.loginWithPin();
        assertTrue(SessionPrefs.getBooleanPreference("job_started"));
        WorkManagerImpl work = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        // background.SyncManager here is the worker's class, distinct from the imported
        // sync.SyncManager; one unique periodic work item is expected.
        List<WorkInfo> periodic = work.getWorkInfosForUniqueWork(background.SyncManager.WORK_NAME).get();
        assertEquals(1, periodic.size());
        // 20 minutes is 1,200,000 ms, the interval stored in the work spec.
        assertEquals(20 * 60_000L, work.getWorkDatabase().workSpecDao()
                .getWorkSpec(periodic.get(0).getId().toString()).intervalDuration);
    }

    @Test
    public void theSyncStatusScreenShowsTheCountsTheLastSyncWrote() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        enrol("Meena Kumari");
        enrol("Gopal Rao");
        device.menu(R.id.menu_sync);
        syncResult().dismiss();

        device.menu(R.id.menu_sync_status);

        assertTrue(String.valueOf(device.screen()), device.screen() instanceof SyncStatusFragment);
        // The counts load after the screen opens, so the test waits for the first one to fill in.
        Driver.await("the counts", () -> !device.text(R.id.textview_ind_push_success).isEmpty());
        // Two individuals pushed successfully, matching the two enrolled before the sync.
        assertEquals("2", device.text(R.id.textview_ind_push_success));
        assertEquals("0", device.text(R.id.textview_ind_push_failed));
        // What the pull brought (other devices of the user pushed before) all arrived: none failed.
        assertEquals(String.valueOf(device.count("select pull_failed from sync_status where tbl_name = 'ALL_INDS'")),
                device.text(R.id.textview_ind_pull_success));
        assertEquals("0", device.text(R.id.textview_ind_pull_failed));
        // The label opens with the sync_not_completed text even after a good sync.
        assertTrue(device.text(R.id.last_sync_label).startsWith(string(R.string.sync_not_completed)));
    }
}
