package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import core.LanguageSelectionFragment;

import org.daldanex.ncd.anm.MainActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.LocalServer;

/** The app's start from its manifest: language pick, login, registration with the first sync, PIN login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static LocalServer server;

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

    @Test
    public void freshInstallOpensTheLanguageScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
        assertTrue(String.valueOf(shown), shown instanceof LanguageSelectionFragment);
    }
}
