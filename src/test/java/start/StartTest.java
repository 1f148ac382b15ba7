/*
 * Runs the app's start paths through Driver, with one LocalServer for the class and a fresh
 * install before each test. Each test checks which fragment screen() holds after a step. Where
 * data is involved, it also counts rows in the app's database.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.asha.home.HomeFragment;
import app.help.SubcenterProfileFragment;
import app.login.LoginFragment;

import core.LanguageSelectionFragment;

import org.daldanex.ncd.anm.LandingFragment;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start from its manifest: language pick, login, registration with the first sync, PIN login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own Driver and activity.
     * Only the server, static in Driver, is shared.
     */
    private final Driver device = new Driver();

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Driver.stopServer();
    }

    @Before
    public void freshInstall() throws Exception {
        Driver.freshInstall();
    }

    @Test
    public void freshInstallOpensTheLanguageScreenAndTheChosenLanguageOpensLogin() {
        device.startApp();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LanguageSelectionFragment);

        device.chooseLanguage();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LoginFragment);
        // chooseLanguage() checks the list's first row, and that choice is saved as the language
        // code en.
        assertEquals("en", app.util2.SessionPrefs.getStringPreference("language"));
    }

    @Test
    public void registeringAnAnmRunsTheFirstSyncAndOpensHisScreensThenTheNextStartLogsInWithThePin() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);

        // The first visit of an ANM opens the subcenter profile (13), with the seed data downloaded.
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof SubcenterProfileFragment);
        // The user id is 10- plus the name, as register() builds it. The row must carry subcenter
        // 5001, the same subcenter whose two villages are counted next.
        assertEquals(1, device.count("select count(*) from lc_user where id = '10-anm01' and subcenter_id = '5001'"));
        assertEquals(2, device.count("select count(*) from village where subcenter_id = '5001'"));

        // The next start keeps the user: the PIN opens the landing screen (1).
        device.loginWithPin();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
    }

    @Test
    public void registeringAnAshaRunsTheFirstSyncAndOpensHome() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);

        assertTrue(String.valueOf(device.screen()), device.screen() instanceof HomeFragment);
        // Only the user row is checked for the ASHA, with no subcenter condition.
        assertEquals(1, device.count("select count(*) from lc_user where id = '10-asha01'"));
    }
}
