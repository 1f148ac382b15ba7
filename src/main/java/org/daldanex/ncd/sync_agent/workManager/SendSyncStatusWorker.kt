/*
 * Reports sync status to the server from a foreground worker, then records the outcome. A
 * successful response marks the download finished and flags an error only if an earlier step left
 * an error message. An unsuccessful response stores its body in AppSettings.errorMessage, and any
 * exception also stores this worker's code as the error code.
 */
package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.settings.AppSettings
import app.sync2.SyncStatusApi
import app.sync4.WorkerCode
import sync.SyncAgentNotifier

class SendSyncStatusWorker(
    context: Context,
    workerParams: WorkerParameters
) :
    CoroutineWorker(context, workerParams) {
    private val syncAgentNotifier = SyncAgentNotifier()
    override suspend fun doWork(): Result {
        return try {
            val foregroundInfo: ForegroundInfo? = syncAgentNotifier.getForegroundInfo()
            if (foregroundInfo != null) {
                // Runs before the network call. It is skipped when the notifier returns no
                // foreground info.
                setForeground(foregroundInfo)
            }
            val apiResponse = SyncStatusApi().sendSyncStatus()
            if (apiResponse != null && apiResponse.isSuccessful){
                // The second flag is true only when errorMessage holds text, such as an error message
                // left by an earlier step.
                syncAgentNotifier.updateDownloadState(
                    true,
                    AppSettings.errorMessage.length > 0
                )
                Result.success()
            }
            else{
                syncAgentNotifier.updateDownloadState(true, true)
                // A null apiResponse makes this cast throw, so that case ends in the catch block
                // below.
                val output = apiResponse?.response as String
                AppSettings.errorMessage = output
                Result.failure()
            }

        } catch (e: Exception) {
            syncAgentNotifier.updateDownloadState(true, true)
            // Only the exception path sets errorCode; an unsuccessful response leaves it
            // unchanged.
            AppSettings.errorCode = WorkerCode.SEND_SYNC_STATUS_WORKER.code
            AppSettings.errorMessage = e.message.toString()
            Result.failure()
        }
    }
}
