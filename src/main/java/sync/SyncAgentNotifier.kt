/*
 * Builds every notification on one low-importance channel with the same title and download icon;
 * in-progress ones go under WORK_ID, the id the foreground info also uses, and the end result goes
 * under RESULT_ID.
 */
package sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import app.sync4.SyncManager
import app.sync4.SyncMessage

/** The sync workers' notification: the foreground one while a worker runs, then the run's outcome. */
class SyncAgentNotifier {
    /**
     * Read at construction, so SyncManager.syncListener must already be set when this class is
     * created.
     */
    private val context = SyncManager.syncListener.sessionConfig.context.applicationContext

    fun createNotificationChannel() {
        // Channels exist only from Android O on, and this must run before posting there, or
        // notifications on this channel are not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Data sync", NotificationManager.IMPORTANCE_LOW)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    fun getForegroundInfo(): ForegroundInfo {
        val notification = build(SyncMessage.DOWNLOADING_DATA.message, true)
        // The constructor with a foreground service type exists from Q on; older versions use the
        // two-argument one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(WORK_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(WORK_ID, notification)
    }

    /** While downloading the work's notification is updated; refreshTime (the run ended) posts the outcome. */
    fun updateDownloadState(refreshTime: Boolean, isFailed: Boolean) {
        // isFailed wins over refreshTime: failed and ended posts DOWNLOAD_FAILURE under RESULT_ID,
        // while failed but not ended posts it under WORK_ID as ongoing.
        val message = when {
            isFailed -> SyncMessage.DOWNLOAD_FAILURE
            refreshTime -> SyncMessage.DOWNLOAD_SUCCESS
            else -> SyncMessage.DOWNLOADING_DATA
        }
        NotificationManagerCompat.from(context)
            .notify(if (refreshTime) RESULT_ID else WORK_ID, build(message.message, !refreshTime))
    }

    private fun build(text: String, ongoing: Boolean) = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Data sync")
        .setContentText(text)
        .setOngoing(ongoing)
        .setWhen(System.currentTimeMillis())
        .build()

    private companion object {
        const val CHANNEL_ID = "sync-agent"
        const val WORK_ID = 2001
        const val RESULT_ID = 2002
    }
}
