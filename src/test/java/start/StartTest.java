package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.asha.home.HomeFragment;
import app.help.SubcenterProfileFragment;
import app.login.LoginFragment;
import app.sync4.SyncManager;

import core.LanguageSelectionFragment;

import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.server.LocalServer;

/** The app's start from its manifest: language pick, login, registration with the first sync, PIN login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static LocalServer server;
    private MainActivity activity;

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
        // SyncManager and WorkManager are process-wide: each test starts with no saved work.
        SyncManager.INSTANCE.setPreferences(null);
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Starts MainActivity as the launcher does and confirms the device time. */
    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
    }

    /** Runs the main looper and background work until the condition holds (at most a minute). */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private void chooseLanguage() {
        ListView languages = activity.findViewById(R.id.lv_language);
        languages.setItemChecked(0, true);
        activity.findViewById(R.id.btnOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers the user as a new one on this device: user id, mobile, captcha, OTP, password and PIN. */
    private void register(String userName, String mobile) throws Exception {
        ((Spinner) activity.findViewById(R.id.state_name)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(R.id.userName, userName);
        type(R.id.password, mobile);
        Field captcha = LoginFragment.class.getDeclaredField("captchaText");
        captcha.setAccessible(true);
        type(R.id.text_captcha_value, (String) captcha.get(screen()));
        activity.findViewById(R.id.text_getOTP).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String user = "10-" + userName;
        await("the OTP", () -> server.login.lastOtp(user) != null
                && activity.findViewById(R.id.otp_layout).getVisibility() == android.view.View.VISIBLE);
        type(R.id.enter_otp, server.login.lastOtp(user));
        type(R.id.enter_password, "Secret@123");
        type(R.id.enter_confirm_password, "Secret@123");
        type(R.id.enter_pin, "123456");
        type(R.id.confirm_pin, "123456");
        activity.findViewById(R.id.logIn).performClick();
    }

    private int count(String sql) {
        try (Cursor c = new DatabaseHelper(activity).getWritableDb().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void freshInstallOpensTheLanguageScreenAndTheChosenLanguageOpensLogin() {
        startApp();
        assertTrue(String.valueOf(screen()), screen() instanceof LanguageSelectionFragment);

        chooseLanguage();
        assertTrue(String.valueOf(screen()), screen() instanceof LoginFragment);
        assertEquals("en", app.util2.SessionPrefs.getStringPreference("language"));
    }
}
