package org.daldanex.ncd.base_asha.autosync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.FutureTask;

import app.login.InactivityTimer;
import app.sync.SyncService;
import sync2.AutoSyncHelper;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

/**
 * Background job that uploads data only once the configured cut-off time has passed since the last
 * successful sync.
 */
public class SyncDataWorker extends Worker {
    @NonNull
    @Override
    public Result doWork() {
        try {
            // Minutes since the last success, the unit the cut-off is kept in. Throws if
            // lastSyncSuccessTime is missing or not numeric; the catch below turns that into a
            // failure result.
            long difference = AutoSyncHelper.elapsedMinutes(Long.parseLong(SessionPrefs.getStringPreference("lastSyncSuccessTime")), System.currentTimeMillis());
            long stateAutoCutOffTime = SessionPrefs.getIntPreference("state_auto_sync_cut_off_time");
            // A cut-off of zero or less turns auto sync off entirely, whatever the elapsed time.
            if (difference >= stateAutoCutOffTime && stateAutoCutOffTime > 0) {
                String stateKey = SessionPrefs.getStringPreference("stateKey");
                String userName = SessionPrefs.getStringPreference("userName");
                // For example, stateKey "KA" and userName "u1" give the sync key "KA-u1".
                String syncKey = stateKey + '-' + userName;
                // Without MainActivity the signed-in user is this one, and InactivityTimer's
                // CountDownTimer, which SyncService pauses, must first load on the main thread (it
                // takes the Looper of the thread it is created on).
                ScreeningUtils.switchActiveUser(syncKey);
                FutureTask<Void> timerLoaded = new FutureTask<>(() -> InactivityTimer.timer.cancel(), null);
                new Handler(Looper.getMainLooper()).post(timerLoaded);
                timerLoaded.get();
                SyncService syncService = new SyncService(null, getApplicationContext());
                String tokenResponse = syncService.generateSyncToken(syncKey);
                boolean isUpgraded = SessionPrefs.getBooleanPreference("isUpgraded");
                if (!tokenResponse.contains("cert_error")) {
                    // A token without "Success", or any run after the isUpgraded flag is set, ends
                    // without uploading.
                    if (!tokenResponse.contains("Success") || isUpgraded) {
                        return Result.failure();
                    }
                    syncService.startUploadSync("A");
                    // Old sync records are removed only after startUploadSync returns normally.
                    ScreeningUtils.deleteOldSyncRecords();
                    return Result.success();
                } else {
                    // On a certificate error the flag is set and the stored PIN removed, so every
                    // later run fails at the check above.
                    SessionPrefs.setBooleanPreference("isUpgraded", true);
                    SessionPrefs.removePreference("userPin");
                }
            }
            return Result.failure();
        } catch (Throwable inerror) {
            return Result.failure();
        }
    }

    public SyncDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }
}
