package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.login.LoginFragment;
import app.util2.DebouncedClickListener;
import app.util2.InputValidator;
import app.util2.SessionPrefs;

import keystore.KeyStoreManager;

import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.R;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import start.Driver;

/** The login screen's jobs after registration: PIN lockout, password after 7 days, forgot PIN, forgot password by OTP. */
public class LoginJobsTest extends OnDevice {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void sixWrongPinsLockTheLoginForFiveMinutesThenTheRightPinOpensTheLanding() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.startApp();
        for (int i = 0; i < 6; i++) {
            device.type(R.id.pin, "999999");
            clickLogin();
        }
        device.type(R.id.pin, "123456");
        clickLogin();
        assertEquals("Please try after 5 minutes", ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof LoginFragment);

        // Five minutes later the right PIN opens the landing screen.
        SessionPrefs.setStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis() - 5 * 60_000 - 1000));
        device.type(R.id.pin, "123456");
        clickLogin();
        Driver.await("the landing screen", () -> device.screen() instanceof LandingFragment);
    }

    @Test
    public void sevenDaysAfterThePasswordTheLoginAsksForPasswordAndCaptchaAgain() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        SessionPrefs.setStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis() - 7 * DAY));
        device.startApp();
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.text_captcha_value).getVisibility());

        enterPassword("Wrong@123");
        assertEquals(string(R.string.login_screen_username_passowrd_not_match), ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof LoginFragment);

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
        assertTrue(InputValidator.passwordMatches(KeyStoreManager.getInstance().sha256Hex("654321"), "userPin"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordAndPinWithTheOtpFromTheServer() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.startApp();
        device.click(R.id.text_forgot_pin);
        device.click(R.id.text_forgot_password);
        int sent = Driver.server.login.outbox().size();
        device.type(R.id.text_captcha_value, captcha());
        device.click(R.id.text_getOTP);
        Driver.await("the OTP", () -> Driver.server.login.outbox().size() > sent);
        Driver.await("the OTP field", () -> device.activity.findViewById(R.id.enter_otp).isEnabled());

        device.type(R.id.enter_otp, Driver.server.login.lastOtp("10-" + Driver.ANM));
        device.type(R.id.enter_password, "Fresh@456");
        device.type(R.id.enter_confirm_password, "Fresh@456");
        device.type(R.id.enter_pin, "246810");
        device.type(R.id.confirm_pin, "246810");
        clickLogin();
        Driver.await("the landing screen", () -> device.screen() instanceof LandingFragment);
        assertTrue(InputValidator.passwordMatches(KeyStoreManager.getInstance().sha256Hex("Fresh@456"), "userPassword"));
        assertTrue(InputValidator.passwordMatches(KeyStoreManager.getInstance().sha256Hex("246810"), "userPin"));
    }

    private void enterPassword(String password) throws Exception {
        device.type(R.id.password, password);
        device.type(R.id.text_captcha_value, captcha());
        device.type(R.id.pin, "123456");
        clickLogin();
    }

    private String captcha() throws Exception {
        Field captcha = LoginFragment.class.getDeclaredField("captchaText");
        captcha.setAccessible(true);
        return (String) captcha.get(device.screen());
    }

    /** Presses the login button as a user who waits between tries (the button takes presses within 3 s as a double click). */
    private void clickLogin() throws Exception {
        View button = device.activity.findViewById(R.id.logIn);
        Object listener = shadowOf(button).getOnClickListener();
        Field last = DebouncedClickListener.class.getDeclaredField("lastClickSeconds");
        last.setAccessible(true);
        last.setLong(listener, 0L);
        device.click(R.id.logIn);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
