/*
 * Starts a sync for a caller-supplied callback. The listener is told first, then registered on
 * SyncManager. The notification channel and the "Sync Status" preferences are prepared next.
 * Finally, either the stored result is replayed or new work is started.
 */
package util

import syncapi.SyncCallbacks
import app.sync4.SyncManager
import app.sync4.SyncTag
import app.sync4.WorkInfoPrefs
import app.sync5.SyncWorkObserver
import sync.SyncAgentNotifier

class SyncStarter (listener: SyncCallbacks) {
    private val listener: SyncCallbacks

    init {
        this.listener = listener
    }

    fun startSync() {
        listener.onSyncStarted()
        // This must run before the branch below, because that branch reports through
        // syncManager.syncListener, which is assigned here.
        initSyncState()
        val workName: String = SyncTag.SEND_SYNC_STATUS_TAG.tag
        val syncManager: SyncManager = SyncManager
        // If the stored worker name equals the send-sync-status tag, the stored data and id go
        // straight to onSyncComplete and no new work is started. Otherwise a SyncWorkObserver is
        // started.
        if (workName == syncManager.getStoredWorkInformation().workerName) {
            syncManager.syncListener.onSyncComplete(
                syncManager.getStoredWorkInformation().latestData,
                syncManager.getStoredWorkInformation().syncIdentifier
            )
        } else {
            val syncWorkObserver = SyncWorkObserver()
            syncWorkObserver.startWork()
        }
    }
    private fun initSyncState() {
        val syncManager: SyncManager = SyncManager
        syncManager.syncListener = listener
        val syncAgentNotificationChannel = SyncAgentNotifier()
        syncAgentNotificationChannel.createNotificationChannel()
        // Preferences are opened only once. The context comes from the listener set just above, so
        // that assignment has to happen first.
        if (syncManager.preferences == null) {
            syncManager.preferences = WorkInfoPrefs
                .openPreferences(
                    syncManager.syncListener.sessionConfig.context,
                    "Sync Status"
                )
        }
    }
}
