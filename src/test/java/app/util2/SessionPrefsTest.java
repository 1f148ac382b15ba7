/*
 * Checks how SessionPrefs reads values back. A long comes back whether it was stored as text or as
 * an int, and missing keys default to 0 or an empty string. nextTransactionId hands out temporary
 * ids from one running counter.
 */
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
        // The role was stored as an int but also reads back as a long.
        assertEquals(Long.valueOf(9), SessionPrefs.getLongPreference("healthWorkerRole"));
        assertEquals(Integer.valueOf(9), SessionPrefs.getIntPreference("healthWorkerRole"));
        // Nothing was stored under this key, so the long default is 0.
        assertEquals(Long.valueOf(0), SessionPrefs.getLongPreference("lastPasswordLoginTime"));
        assertEquals("", SessionPrefs.getStringPreference("userName"));
    }

    @Test
    public void temporaryEnrolmentIdsRunOnAcrossVillages() {
        assertEquals("V1-1", SessionPrefs.nextTransactionId("V1"));
        assertEquals("V1-2", SessionPrefs.nextTransactionId("V1"));
        // The counter is shared across villages, so the first V2 id is 3 instead of 1.
        assertEquals("V2-3", SessionPrefs.nextTransactionId("V2"));
    }
}
