/*
 * Keeps one static CountDownTimer for the whole process. onTick does nothing, so the only effect
 * is the logout in onFinish once the full period passes without a restart.
 */
package app.login;

import android.os.CountDownTimer;

import app.care.CareAreaLayout;
import org.daldanex.ncd.anm.MainActivity;

/**
 * The session's inactivity countdown: each user action restarts it, and when it runs out the
 * user is logged out to the login screen, as the menu's logout does.
 */
public class InactivityTimer {
    /**
     * 15 × 60 × 1000 = 900000 ms, which serves as both the total time and the tick interval.
     */
    public static final long TIMEOUT_MILLIS = 15 * 60 * 1000L;

    public static CountDownTimer timer = new CountDownTimer(TIMEOUT_MILLIS, TIMEOUT_MILLIS) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            MainActivity activity = MainActivity.getInstance2();
            // With a null or empty ANM id, expiry does nothing. Otherwise the care area is reset
            // to -1 before screen 0 is shown.
            if (activity != null && activity.getAnmId() != null && !activity.getAnmId().isEmpty()) {
                CareAreaLayout.setCareArea(-1);
                activity.showScreen(0, null);
            }
        }
    };
}
