package jobs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Driver;

/** What every job test class stands on: the stand-in server for the class, a fresh install before each test, the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {
    Driver device = new Driver();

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
}
