/*
 * Wraps WorkManager: startSync enqueues a tagged one-time SyncDataWorker run on each call,
 * schedulePeriodicSync sets up one named periodic work, and getWorkInfos exposes LiveData of all
 * work carrying background.SyncManager's WORK_TAG.
 */
package sync;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.daldanex.ncd.base_asha.autosync.SyncDataWorker;

import java.util.List;

import app.util2.SessionPrefs;
import background.SyncManager;

/**
 * The background sync after login (MainActivity.onLoginSuccess): one SyncDataWorker run, or the
 * periodic one at the state's cut-off, and the state of that work for the progress dialog.
 */
public class SyncViewModel extends AndroidViewModel {
    private final WorkManager workManager;
    private final LiveData<List<WorkInfo>> workInfos;

    public SyncViewModel(@NonNull Application application) {
        super(application);
        workManager = WorkManager.getInstance(application);
        // Created once per view model, so observers keep one LiveData that follows every run with
        // that tag.
        workInfos = workManager.getWorkInfosByTagLiveData(SyncManager.WORK_TAG);
    }

    public void startSync() {
        // Not unique work: each call adds another run with the tag.
        workManager.enqueue(new OneTimeWorkRequest.Builder(SyncDataWorker.class)
                .addTag(SyncManager.WORK_TAG).build());
    }

    /** Every state_auto_sync_cut_off_time minutes; job_started holds it until the cut-off changes. */
    public void schedulePeriodicSync() {
        // UPDATE keeps an existing pending periodic work of that name and applies the new request
        // to it, so repeated calls do not add another schedule; job_started is set only after
        // enqueueing.
        workManager.enqueueUniquePeriodicWork(SyncManager.WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE,
                SyncManager.periodicSync(SessionPrefs.getIntPreference("state_auto_sync_cut_off_time")));
        SessionPrefs.setBooleanPreference("job_started", true);
    }

    public LiveData<List<WorkInfo>> getWorkInfos() {
        return workInfos;
    }
}
