package app.util2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session settings that login's lockout and the sync reminder read back. */
@RunWith(RobolectricTestRunner.class)
public class SessionPrefsTest {

    @Test
    public void longsReadBackWhetherStoredAsTextOrNumberAndMissingOnesAreZero() {
        SessionPrefs.setStringPreference("lastSyncTime", "1700000000000");
        SessionPrefs.setIntPreference("healthWorkerRole", 9);

        assertEquals(Long.valueOf(1700000000000L), SessionPrefs.getLongPreference("lastSyncTime"));
        assertEquals(Long.valueOf(9), SessionPrefs.getLongPreference("healthWorkerRole"));
        assertEquals(Integer.valueOf(9), SessionPrefs.getIntPreference("healthWorkerRole"));
        assertEquals(Long.valueOf(0), SessionPrefs.getLongPreference("lastPasswordLoginTime"));
        assertEquals("", SessionPrefs.getStringPreference("userName"));
    }
}
