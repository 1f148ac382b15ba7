/*
 * Drives the login screen of a registered user on a Robolectric device from OnDevice through its
 * later paths: the PIN lockout and its expiry, the weekly password and captcha check, resetting
 * the PIN with the password, resetting password and PIN with a server OTP, the device-id toast and
 * language switch, re-registration after the server stops knowing the signing key, and the
 * keystore's sealing of values. Each test starts with device.login and then startApp or
 * loginWithPin. Time is moved by writing SessionPrefs timestamps rather than by waiting. Private
 * LoginFragment and DebouncedClickListener fields are read or reset by reflection to fill the
 * captcha and get past the double-click guard.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import app.asha.home.HomeFragment;
import app.login.LoginFragment;
import app.util2.DebouncedClickListener;
import app.util2.InputValidator;
import app.util2.SessionPrefs;

import keystore.KeyStoreManager;

import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import start.Driver;

/** The login screen's jobs after registration: PIN lockout, password after 7 days, forgot PIN, forgot password by OTP, device id and language, re-registration. */
public class LoginJobsTest extends OnDevice {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used to backdate the password
     * timestamp.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void sixWrongPinsLockTheLoginForFiveMinutesThenTheRightPinOpensTheLanding() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.startApp();
        // Six wrong PINs in a row; clickLogin clears the debounce first, so each press counts as a
        // separate try.
        for (int i = 0; i < 6; i++) {
            device.type(R.id.pin, "999999");
            clickLogin();
        }
        // After the sixth failure even the right PIN is refused with the five-minute toast, and
        // the screen stays on LoginFragment.
        device.type(R.id.pin, "123456");
        clickLogin();
        assertEquals("Please try after 5 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof LoginFragment);

        // Five minutes later the right PIN opens the landing screen.
        SessionPrefs.setStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis() - 5 * 60_000 - 1000));
        // With lastLoginTime moved 5 × 60,000 + 1,000 = 301,000 ms back, one second past the five
        // minutes, the same PIN is now accepted.
        device.type(R.id.pin, "123456");
        clickLogin();
        Driver.await("the landing screen", () -> device.screen() instanceof LandingFragment);
    }

    @Test
    public void sevenDaysAfterThePasswordTheLoginAsksForPasswordAndCaptchaAgain() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // Backdates the last password login by 7 × 86,400,000 = 604,800,000 ms, a full seven days,
        // before the app starts, so the first screen must show the password and captcha fields.
        SessionPrefs.setStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis() - 7 * DAY));
        device.startApp();
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.text_captcha_value).getVisibility());

        // A wrong password with the right captcha and PIN is refused with the mismatch toast, and
        // the screen does not change.
        enterPassword("Wrong@123");
        assertEquals(string(R.string.login_screen_username_passowrd_not_match), ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof LoginFragment);

        // Taken before the good login, so the check below proves this login rewrote the timestamp
        // rather than leaving the backdated one.
        long before = System.currentTimeMillis();
        enterPassword("Secret@123");
        Driver.await("the landing screen", () -> device.screen() instanceof LandingFragment);
        assertTrue(SessionPrefs.getLongPreference("lastPasswordLoginTime") >= before);
    }

    @Test
    public void forgotPinSetsANewPinWithThePassword() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.startApp();
        device.click(R.id.text_forgot_pin);
        device.type(R.id.password, "Secret@123");
        device.type(R.id.enter_pin, "654321");
        // The confirmation differs from the new PIN in its last digit, so the pair is refused with
        // the common error joined to the mismatch text by a space.
        device.type(R.id.confirm_pin, "654320");
        clickLogin();
        assertTrue(ShadowToast.showedToast(string(R.string.error_common) + " " + string(R.string.pin_not_matched)));
        assertTrue(device.screen() instanceof LoginFragment);

        // The refused try also cleared the password.
        device.type(R.id.password, "Secret@123");
        device.type(R.id.enter_pin, "654321");
        device.type(R.id.confirm_pin, "654321");
        clickLogin();
        Driver.await("the landing screen", () -> device.screen() instanceof LandingFragment);
        // The new PIN is stored as its SHA-256 hex and checked under the key userPin.
        assertTrue(InputValidator.passwordMatches(KeyStoreManager.getInstance().sha256Hex("654321"), "userPin"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordAndPinWithTheOtpFromTheServer() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.startApp();
        device.click(R.id.text_forgot_pin);
        device.click(R.id.text_forgot_password);
        // Outbox size before the request, so the wait below needs a new message rather than an OTP
        // sent earlier.
        int sent = Driver.server.login.outbox().size();
        device.type(R.id.text_captcha_value, captcha());
        device.click(R.id.text_getOTP);
        Driver.await("the OTP", () -> Driver.server.login.outbox().size() > sent);
        // Typing waits until the OTP field is enabled as well as until the message has been sent.
        Driver.await("the OTP field", () -> device.activity.findViewById(R.id.enter_otp).isEnabled());

        // Types the OTP the server last issued under the key "10-" followed by Driver.ANM.
        device.type(R.id.enter_otp, Driver.server.login.lastOtp("10-" + Driver.ANM));
        device.type(R.id.enter_password, "Fresh@456");
        device.type(R.id.enter_confirm_password, "Fresh@456");
        device.type(R.id.enter_pin, "246810");
        device.type(R.id.confirm_pin, "246810");
        clickLogin();
        Driver.await("the landing screen", () -> device.screen() instanceof LandingFragment);
        // Both the new password and the new PIN are stored as SHA-256 hex, checked under
        // userPassword and userPin.
        assertTrue(InputValidator.passwordMatches(KeyStoreManager.getInstance().sha256Hex("Fresh@456"), "userPassword"));
        assertTrue(InputValidator.passwordMatches(KeyStoreManager.getInstance().sha256Hex("246810"), "userPin"));
    }

    @Test
    public void theLoginScreenShowsTheDeviceIdAndItsLanguageSpinnerSwitchesTheAppLanguage() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // The old ANM app still on the tablet: the prompt to uninstall it looks at this app's own package only, so it stays away.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.gov.ncd";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        device.startApp();
        assertFalse(device.activity.isFinishing());
        // Every dialog shown so far is checked: none may be an AlertDialog titled with the
        // uninstall header for the ANM label.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) shown).getTitle())
                    .equals(string(R.string.uninstall_old_header, string(R.string.lbl_health_worker_anm_label))));
        }
        // Sets the secure ANDROID_ID so the toast is predictable: the label followed by that same
        // value.
        Settings.Secure.putString(device.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1b2d4e6f70");
        device.click(R.id.login_dev_id);
        assertEquals("Device Id: 5f3c9a1b2d4e6f70", ShadowToast.getTextOfLatestToast());

        // Half-way through "forgot PIN", the ANM switches to Hindi: the screen is rebuilt in Hindi, back on the PIN login.
        device.click(R.id.text_forgot_pin);
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.enter_pin).getVisibility());
        ((Spinner) device.activity.findViewById(R.id.change_lang)).setSelection(1);
        // Lets the selection listener run and the activity rebuild; the language is then read from
        // three places: the saved preference, the JVM default locale and the activity's
        // configuration.
        Driver.idle();
        assertEquals("hn", SessionPrefs.getStringPreference("language"));
        assertEquals("hn", Locale.getDefault().getLanguage());
        assertEquals("hn", device.activity.getResources().getConfiguration().locale.getLanguage());
        // The spinner keeps the chosen position after the rebuild, and the forgot-PIN link is
        // visible again, so the PIN login has replaced the forgot-PIN form.
        assertEquals(1, ((Spinner) device.activity.findViewById(R.id.change_lang)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.text_forgot_pin).getVisibility());
        assertTrue(device.screen() instanceof LoginFragment);
    }

    @Test
    public void anAshaWhoseKeyTheServerNoLongerKnowsRegistersAgainAndSyncs() throws Exception {
        // An ASHA at work who has registered nobody yet: her search cache is still to be built.
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        // Logs in past the PIN so that the sync icon is on screen.
        device.loginWithPin();

        // The server no longer knows the key her device signs with.
        SessionPrefs.setStringPreference("ncdPubKey", "not-the-issued-key");
        // The sync signs with the planted key, and the app drops back to the login screen.
        device.click(R.id.image_sync_data);
        Driver.await("the login screen", () -> device.screen() instanceof LoginFragment);

        // The login screen tells her why and asks for the registration form again.
        AlertDialog upgraded = (AlertDialog) Driver.dialog();
        assertEquals(string(R.string.ncd_app_is_updated), shadowOf(upgraded).getTitle().toString());
        assertEquals(string(R.string.please_register_using_your_default_password), shadowOf(upgraded).getMessage().toString());
        // The positive button turns the login button into Register and shows the user-name field.
        upgraded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertEquals(string(R.string.register), device.text(R.id.logIn));
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.userName).getVisibility());

        // Registering again clears isUpgraded and stores a key other than the planted one.
        device.register(Driver.ASHA, Driver.ASHA_MOBILE);
        Driver.await("her home", () -> device.screen() instanceof HomeFragment);
        assertFalse(SessionPrefs.getBooleanPreference("isUpgraded"));
        assertNotEquals("not-the-issued-key", SessionPrefs.getStringPreference("ncdPubKey"));

        // The server takes her signature with the new key: the next sync goes through.
        device.click(R.id.image_sync_data);
        // The sync result is shown in the view found by button_cphm_txn_fix; its message field
        // must read the success string.
        Driver.await("the sync result", () -> Driver.showing(R.id.button_cphm_txn_fix) != null);
        assertEquals(string(R.string.sync_success),
                ((TextView) Driver.showing(R.id.button_cphm_txn_fix).findViewById(R.id.cphm_gen_message_value)).getText().toString());
    }


    @Test
    public void valuesSealedWithTheDevicesKeyEachTakeAFreshNonceAndOpenAgain() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        KeyStoreManager keys = KeyStoreManager.getInstance();
        String first = keys.encrypt("Secret@123", "aeskey", true, true);
        String second = keys.encrypt("Secret@456", "aeskey", true, true);
        // The first 12 bytes of each Base64 (NO_WRAP) result are taken as the nonce; two values
        // sealed under the same key alias must not share them.
        byte[] firstNonce = Arrays.copyOf(Base64.decode(first, Base64.NO_WRAP), 12);
        assertFalse(Arrays.equals(firstNonce, Arrays.copyOf(Base64.decode(second, Base64.NO_WRAP), 12)));
        // The leading bytes must not be the plaintext either: decoded as UTF-8, they must not
        // begin with Secret@.
        assertFalse(new String(firstNonce, StandardCharsets.UTF_8).startsWith("Secret@"));
        // Each value opens again under the same alias.
        assertEquals("Secret@123", keys.decryptWithKeyStore(first, "aeskey"));
        assertEquals("Secret@456", keys.decryptWithKeyStore(second, "aeskey"));
    }

    /**
     * Fills the password form with the given password, the captcha the screen drew and PIN 123456,
     * then presses login.
     */
    private void enterPassword(String password) throws Exception {
        device.type(R.id.password, password);
        device.type(R.id.text_captcha_value, captcha());
        device.type(R.id.pin, "123456");
        clickLogin();
    }

    /**
     * Reads LoginFragment's private captchaText from the screen on display; if that screen is not
     * a LoginFragment, Field.get throws IllegalArgumentException.
     */
    private String captcha() throws Exception {
        Field captcha = LoginFragment.class.getDeclaredField("captchaText");
        captcha.setAccessible(true);
        return (String) captcha.get(device.screen());
    }

    /** Presses the login button as a user who waits between tries (the button takes presses within 3 s as a double click). */
    private void clickLogin() throws Exception {
        View button = device.activity.findViewById(R.id.logIn);
        Object listener = shadowOf(button).getOnClickListener();
        // The button's listener must be a DebouncedClickListener. Setting its lastClickSeconds to
        // 0 makes the last press seem long past, so this click is not taken as a double click.
        Field last = DebouncedClickListener.class.getDeclaredField("lastClickSeconds");
        last.setAccessible(true);
        last.setLong(listener, 0L);
        device.click(R.id.logIn);
    }

    /**
     * Expected texts come from the app's resources, so the checks follow the resources rather than
     * literals.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Formats a resource string with one argument, as the uninstall header's title needs.
     */
    private static String string(int id, String arg) {
        return RuntimeEnvironment.getApplication().getString(id, arg);
    }
}
