/*
 * Schedules SyncDataWorker as one named periodic WorkManager job. getInstance lazily creates a
 * single instance, and start simply delegates to scheduleSync. The period comes from
 * state_auto_sync_cut_off_time and only takes effect when the job is first enqueued. periodicSync
 * builds the request: it clamps the period to WorkManager's minimum and requires a connected
 * network.
 */
package background;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.daldanex.ncd.base_asha.autosync.SyncDataWorker;
import org.daldanex.ncd.choaddtreatment.App;

import java.util.concurrent.TimeUnit;

import app.util2.SessionPrefs;

/**
 * Keeps the background upload scheduled: SyncDataWorker runs periodically while the device is
 * online and itself uploads only once state_auto_sync_cut_off_time minutes have passed since the
 * last successful sync (never when that cut-off is 0).
 */
public final class SyncManager {
    /** The one periodic job (sync.SyncViewModel replaces it when the cut-off changes). */
    public static final String WORK_NAME = "auto_sync";
    /** The tag MainActivity follows through sync.SyncViewModel.getWorkInfos(). */
    public static final String WORK_TAG = "sync_data";

    private static SyncManager instance;

    private SyncManager() {
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public void start() {
        scheduleSync();
    }

    /** Enqueues the periodic job unless it is already scheduled. */
    public void scheduleSync() {
        // With KEEP, an existing auto_sync job stays as it is, so a changed cut-off read here does
        // not alter a job that is already scheduled.
        WorkManager.getInstance(App.getInstance()).enqueueUniquePeriodicWork(WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicSync(SessionPrefs.getIntPreference("state_auto_sync_cut_off_time")));
    }

    /** SyncDataWorker every given minutes, at least WorkManager's shortest period (15), online only. */
    public static PeriodicWorkRequest periodicSync(long minutes) {
        // The minimum interval is converted to minutes for the clamp. A cut-off of 0 gives max(0,
        // 15) = 15, so a job is still scheduled, while 30 stays 30.
        long shortest = TimeUnit.MILLISECONDS.toMinutes(PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS);
        return new PeriodicWorkRequest.Builder(SyncDataWorker.class, Math.max(minutes, shortest), TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag(WORK_TAG)
                .build();
    }
}
