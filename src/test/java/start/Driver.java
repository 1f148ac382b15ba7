package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.login.LoginFragment;
import app.sync4.SyncManager;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.LocalServer;

/**
 * Runs the app as its user does, for the job tests: MainActivity from the manifest against the
 * stand-in server (one per test class: {@link #startServer()} / {@link #stopServer()}), a fresh
 * install per test ({@link #freshInstall()} in @Before), the language, registration with the OTP
 * from the server's outbox and the first sync ({@link #login}), then the screen the role opens.
 * Each test class runs in its own JVM (surefire reuseForks=false); within a class the process-wide
 * state that would outlive a test is reset by {@link #freshInstall()}.
 */
public final class Driver {
    public static final String ANM = "anm01";
    public static final String ANM_MOBILE = "9876500001";
    public static final String ASHA = "asha01";
    public static final String ASHA_MOBILE = "9876500002";

    public static LocalServer server;
    public MainActivity activity;
    private ActivityController<MainActivity> app;

    public static void startServer() throws Exception {
        server = LocalServer.start();
        System.setProperty("ncd.server", server.url());
    }

    public static void stopServer() {
        System.clearProperty("ncd.server");
        server.stop();
    }

    /** Forgets the sync agent's saved work, its cached API (bound to an earlier server) and WorkManager's jobs. */
    public static void freshInstall() throws Exception {
        SyncManager.INSTANCE.setPreferences(null);
        SyncManager.INSTANCE.setSyncing(false);
        Field api = SyncManager.class.getDeclaredField("apiServiceCache");
        api.setAccessible(true);
        api.set(SyncManager.INSTANCE, null);
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Starts MainActivity as the launcher does and confirms the device time. */
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The user leaves the app: the screen it started pauses, as it does before the next install. */
    public void leaveApp() {
        if (app != null) {
            app.pause();
        }
    }

    /** The screen MainActivity shows (its fragments are all added under one tag). */
    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper and background work until the condition holds (at most a minute). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    public void chooseLanguage() {
        ListView languages = activity.findViewById(R.id.lv_language);
        languages.setItemChecked(0, true);
        click(R.id.btnOk);
    }

    public void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Chooses an item of the options menu, as the user does from the action bar. */
    public void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** The latest dialog on screen that holds the view, or null. */
    public static Dialog showing(int viewId) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(viewId) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The latest dialog shown, passing over the progress dialog that a background sync may show over any screen at any time. */
    public static Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!(dialogs.get(i) instanceof ProgressDialog && MainActivity.getInstance2().getString(R.string.sync_in_progress)
                    .contentEquals(shadowOf((ProgressDialog) dialogs.get(i)).getMessage()))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Presses a button of the latest AlertDialog (AlertDialog.BUTTON_POSITIVE, ...). */
    public static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        idle();
    }

    /** Registers the user as a new one on this device: user id, mobile, captcha, OTP, password and PIN. */
    public void register(String userName, String mobile) throws Exception {
        ((Spinner) activity.findViewById(R.id.state_name)).setSelection(1);
        idle();
        type(R.id.userName, userName);
        type(R.id.password, mobile);
        Field captcha = LoginFragment.class.getDeclaredField("captchaText");
        captcha.setAccessible(true);
        type(R.id.text_captcha_value, (String) captcha.get(screen()));
        click(R.id.text_getOTP);
        press(AlertDialog.BUTTON_POSITIVE);
        String user = "10-" + userName;
        await("the OTP", () -> server.login.lastOtp(user) != null
                && activity.findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE);
        type(R.id.enter_otp, server.login.lastOtp(user));
        type(R.id.enter_password, "Secret@123");
        type(R.id.enter_confirm_password, "Secret@123");
        type(R.id.enter_pin, "123456");
        type(R.id.confirm_pin, "123456");
        click(R.id.logIn);
    }

    /** A fresh install logged in as the seed user: language, registration and the first sync. */
    public void login(String userName, String mobile) throws Exception {
        startApp();
        chooseLanguage();
        register(userName, mobile);
        await("the first screen after the sync", () -> !(screen() instanceof LoginFragment));
    }

    /** The second start of the app: the saved user logs in with the PIN. */
    public void loginWithPin() throws Exception {
        startApp();
        type(R.id.pin, "123456");
        click(R.id.logIn);
        await("the screen after the PIN", () -> !(screen() instanceof LoginFragment));
    }

    public int count(String sql, String... args) {
        try (Cursor c = new DatabaseHelper(activity).getWritableDb().rawQuery(sql, args)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
