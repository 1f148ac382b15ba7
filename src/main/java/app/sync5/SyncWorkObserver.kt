/*
 * Drives a sync as a chain of WorkManager jobs under one unique work name, and reacts to each
 * job's state through tag-based LiveData observers. startWork picks the first job from the stored
 * WorkInformation, enqueues it and then registers four observers. Each observer passes the first
 * WorkInfo of its tag to a handler, which either appends the next request to currentContinuation
 * or ends the run. Progress goes to the sync listener and, for every stage except data download,
 * into the stored WorkInformation. AppSettings.errorMessage is shared state: when it is non-empty,
 * even successful stages steer the chain to the status upload, and failures go through
 * handleWorkFailure, which branches on errorCode.
 */
package app.sync5

import androidx.lifecycle.LiveData
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.settings.AppSettings
import app.sync4.PreparationStatus
import app.sync4.SyncManager
import app.sync4.SyncMessage
import app.sync4.SyncMessage.DOWNLOADING_DATA
import app.sync4.SyncMessage.UNEXPECTED_SYNC_FAILURE
import app.sync4.SyncProgress
import app.sync4.SyncProgress.INCREMENTAL_DATA_DOWNLOAD
import app.sync4.SyncProgress.SYNC_COMPLETE_PERCENTAGE
import app.sync4.SyncTag.DATA_DOWNLOAD_TAG
import app.sync4.SyncTag.DATA_PREPARATION_TAG
import app.sync4.SyncTag.INITIATE_PREPARATION_TAG
import app.sync4.SyncTag.SEND_SYNC_STATUS_TAG
import app.sync4.SyncTag.UNIQUE_WORK_TAG
import org.daldanex.ncd.sync_agent.models.WorkInformation
import org.daldanex.ncd.sync_agent.workManager.DataDownloadWorker
import org.daldanex.ncd.sync_agent.workManager.DataPreparationWorker
import org.daldanex.ncd.sync_agent.workManager.InitiatePreparationWorker
import org.daldanex.ncd.sync_agent.workManager.SendSyncStatusWorker
import util.SyncStarter

/**
 * Manages Work info observers
 */
class SyncWorkObserver {

    /**
     * Session config supplies both the context for WorkManager and the lifecycle owner that scopes
     * every observer added in startWork; it is read once, when the instance is built.
     */
    private val dependencies = SyncManager.syncListener.sessionConfig
    private val workManager: WorkManager = WorkManager.getInstance(dependencies.context)

    private val workConstraints = Constraints.Builder()
        .setRequiresBatteryNotLow(true)
        .setRequiresStorageNotLow(true)
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Requests are built once per instance and carry the tag that the matching LiveData field
     * watches, which is how a state change reaches its handler.
     */
    private val initiatePreparationRequest =
        OneTimeWorkRequest.Builder(
            InitiatePreparationWorker::class.java
        )
            .addTag(INITIATE_PREPARATION_TAG.tag)
            .build()

    private val dataPreparationRequest =
        OneTimeWorkRequest.Builder(
            DataPreparationWorker::class.java
        )
            .addTag(DATA_PREPARATION_TAG.tag)
            .build()

    private val dataDownloadRequest =
        OneTimeWorkRequest.Builder(
            DataDownloadWorker::class.java
        )
            .addTag(DATA_DOWNLOAD_TAG.tag)
            .build()

    private val sendSyncStatusRequest =
        OneTimeWorkRequest.Builder(
            SendSyncStatusWorker::class.java
        )
            .addTag(SEND_SYNC_STATUS_TAG.tag)
            .build()

    /**
     * Snapshot taken at construction that startWork uses to decide where to resume; other methods
     * call getStoredWorkInformation again to get current values.
     */
    private val workInformation = SyncManager.getStoredWorkInformation()

    /**
     * Holds the chain begun in startWork; the handlers append to it, and the observers assume it
     * is non-null, which holds once startWork has assigned it.
     */
    var currentContinuation: WorkContinuation? = null
        private set

    /**
     * Each LiveData emits the WorkInfo of every job carrying the tag; the observers act only on
     * the first entry of the list.
     */
    private val initiatePreparationWorkInfo: LiveData<List<WorkInfo>> =
        workManager.getWorkInfosByTagLiveData(INITIATE_PREPARATION_TAG.tag)

    private val dataPreparationWorkInfo: LiveData<List<WorkInfo>> =
        workManager.getWorkInfosByTagLiveData(DATA_PREPARATION_TAG.tag)

    private val dataDownloadWorkInfo: LiveData<List<WorkInfo>> =
        workManager.getWorkInfosByTagLiveData(DATA_DOWNLOAD_TAG.tag)

    private val sendSyncStatusWorkInfo: LiveData<List<WorkInfo>> =
        workManager.getWorkInfosByTagLiveData(SEND_SYNC_STATUS_TAG.tag)

    fun startWork() {
        // REPLACE cancels any unfinished work already queued under the unique name, so a new start
        // never runs alongside an old chain.
        currentContinuation = workManager.beginUniqueWork(
            UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, initiatePreparationRequest
        )

        // A stored data download stage skips preparation: the chain starts at the status upload
        // when lastDownloadedTable is "sync_last", and otherwise restarts the download. Any other
        // stored worker keeps the initiate preparation start.
        if (DATA_DOWNLOAD_TAG.tag == workInformation.workerName) {
            if ("sync_last" == workInformation.lastDownloadedTable) {
                currentContinuation = workManager.beginUniqueWork(
                    UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, sendSyncStatusRequest
                )
            } else {
                // Republishes the saved percentage so the client sees where the interrupted
                // download stopped; updateWorkProgress does not store it again because the tag is
                // data download.
                publishProgress(
                    DATA_DOWNLOAD_TAG.tag,
                    DOWNLOADING_DATA.message,
                    workInformation.percentageProgress
                )
                currentContinuation = workManager.beginUniqueWork(
                    UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, dataDownloadRequest
                )
            }
        }
        // Only the continuation assigned last is enqueued; any continuation built earlier above is
        // discarded without running.
        currentContinuation?.enqueue()

        // Observers stay bound to the lifecycle owner until removeObservers runs, and LiveData
        // delivers the latest list on registration as well as on each change.
        initiatePreparationWorkInfo.observe(dependencies.lifecycleOwner) { workInfoList ->
            if (workInfoList.isNotEmpty()) {
                val info = workInfoList[0]
                // Non-null here because startWork assigned currentContinuation before registering
                // any observer.
                val continuation = currentContinuation!!
                handleInitiatePreparationState(info, continuation)
            }
        }
        dataPreparationWorkInfo.observe(dependencies.lifecycleOwner) { workInfoList ->
            if (workInfoList.isNotEmpty()) {
                handleDataPreparationState(
                    workInfoList[0],
                    currentContinuation!!
                )
            }
        }

        dataDownloadWorkInfo.observe(dependencies.lifecycleOwner) { workInfoList ->
            if (workInfoList.isNotEmpty()) {
                handleDataDownloadState(
                    workInfoList[0],
                    currentContinuation!!
                )
            }
        }

        // The status upload is the last stage, so its handler takes no continuation.
        sendSyncStatusWorkInfo.observe(dependencies.lifecycleOwner) { workInfoList ->
            if (workInfoList.isNotEmpty()) {
                handleSendSyncStatusState(workInfoList[0])
            }
        }
    }

    /**
     * Only terminal states act; ENQUEUED, RUNNING, BLOCKED and CANCELLED leave the chain
     * unchanged.
     */
    private fun handleInitiatePreparationState(
        workInfo: WorkInfo,
        continuation: WorkContinuation
    ) {
        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
            handleInitiationResult(
                workInfo,
                continuation
            )
        } else if (workInfo.state == WorkInfo.State.FAILED) {
            handleWorkFailure(continuation)
        }
    }

    private fun handleInitiationResult(workInfo: WorkInfo, continuation: WorkContinuation) {
        // A non-empty errorMessage here acts as an error marker set by a worker, so the chain skips
        // straight to reporting sync status.
        if (AppSettings.errorMessage.isNotEmpty()) {
            enqueueSendSyncStatus(continuation)
        } else {
            // The output string picks the next step. FAILED or ERROR go to the status upload,
            // SUCCESS or PROGRESS queue preparation and then download, and READY goes to download.
            // Any other value, including null when the key is absent, enqueues nothing.
            val status = workInfo.outputData.getString("INITIATION_RESPONSE")
            if (status == PreparationStatus.FAILED.code || status == PreparationStatus.ERROR.code) {
                enqueueSendSyncStatus(continuation)
            } else if (status == PreparationStatus.SUCCESS.code || status == PreparationStatus.PROGRESS.code) {
                publishProgress(
                    INITIATE_PREPARATION_TAG.tag,
                    SyncMessage.REQUEST_INITIATED.message,
                    SyncProgress.REQUEST_INITIATED.percentage
                )
                // then() returns a new continuation, so currentContinuation itself is not changed
                // by this append.
                continuation.then(dataPreparationRequest)
                    .then(dataDownloadRequest)
                    .enqueue()
            } else if (status == PreparationStatus.READY.code) {
                publishProgress(
                    INITIATE_PREPARATION_TAG.tag,
                    SyncMessage.DATA_PREPARED.message,
                    SyncProgress.DATA_PREPARED.percentage
                )
                // READY skips the preparation request and reports the data-prepared percentage
                // directly.
                continuation.then(dataDownloadRequest)
                    .enqueue()
            }
        }
    }

    private fun handleDataPreparationState(workInfo: WorkInfo, continuation: WorkContinuation) {
        if (workInfo.state == WorkInfo.State.SUCCEEDED) {
            if (AppSettings.errorMessage.isNotEmpty()) {
                enqueueSendSyncStatus(continuation)
            } else {
                // The flag defaults to true when the key is absent, so a missing key passes false
                // to onConnectionModeChanged and a false flag passes true.
                SyncManager.syncListener.onConnectionModeChanged(
                    !workInfo.outputData.getBoolean("IS_RESPONSE_RECEIVED_FROM_API", true)
                )
                // No request is enqueued here, because the download was already chained after
                // preparation in handleInitiationResult.
                publishProgress(
                    DATA_PREPARATION_TAG.tag,
                    SyncMessage.DATA_PREPARED.message,
                    SyncProgress.DATA_PREPARED.percentage
                )
            }

        } else if (workInfo.state == WorkInfo.State.FAILED) {
            handleWorkFailure(continuation)
        }
    }

    private fun handleDataDownloadState(workInfo: WorkInfo, continuation: WorkContinuation) {
        when (workInfo.state) {
            WorkInfo.State.SUCCEEDED -> {
                // Completion is reported as the sum of three stage shares from SyncProgress, and
                // then the status upload is appended.
                publishProgress(
                    DATA_DOWNLOAD_TAG.tag,
                    DOWNLOADING_DATA.message,
                    SyncProgress.DATA_PREPARED.percentage +
                            SyncProgress.META_DATA_DOWNLOAD.percentage +
                            INCREMENTAL_DATA_DOWNLOAD.percentage
                )
                enqueueSendSyncStatus(continuation)
            }

            WorkInfo.State.FAILED -> {
                handleWorkFailure(continuation)
            }

            WorkInfo.State.RUNNING -> {
                // A PROGRESS value of 0, either real or the default, is not published, so the
                // client never sees zero from this path.
                val progresso: Float =
                    workInfo.progress.getFloat("PROGRESS", 0f)
                if (progresso > 0) {
                    publishProgress(
                        DATA_DOWNLOAD_TAG.tag,
                        DOWNLOADING_DATA.message,
                        progresso
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Data download progress is never stored here, so the stored workerName and percentage keep
     * the last non-download stage written by this method.
     */
    private fun updateWorkProgress(tag: String, percentage: Float) {
        if (tag != DATA_DOWNLOAD_TAG.tag) {
            val information = SyncManager.getStoredWorkInformation()
            information.workerName = tag
            information.percentageProgress = percentage
            SyncManager.saveWorkInformation(information)
        }
    }

    private fun handleSendSyncStatusState(workInfo: WorkInfo) {
        if (workInfo.state == WorkInfo.State.SUCCEEDED) {

            if (AppSettings.errorMessage.isNotEmpty()) {
                // Even a successful status upload ends in onError when errorMessage holds an error
                // marker.
                SyncManager.syncListener.onSyncFailed(AppSettings.errorMessage, AppSettings.errorCode)
            } else {
                // Stores the completion percentage under the status tag, then reads latestData and
                // syncIdentifier back from storage for the completion callback.
                updateWorkProgress(SEND_SYNC_STATUS_TAG.tag, SYNC_COMPLETE_PERCENTAGE.percentage)
                SyncManager.syncListener.onSyncComplete(
                    SyncManager.getStoredWorkInformation().latestData, SyncManager.getStoredWorkInformation().syncIdentifier
                )
            }
        } else if (workInfo.state == WorkInfo.State.FAILED) {
            // A failed status upload ends the run with the current error message and code from
            // AppSettings.
            SyncManager.syncListener.onSyncFailed(AppSettings.errorMessage, AppSettings.errorCode)
        }
    }

    private fun handleWorkFailure(continuation: WorkContinuation) {
        // Falls back to a generic message so every branch below that reports failure has a
        // non-empty errorMessage.
        if (AppSettings.errorMessage.isEmpty()) {
            AppSettings.errorMessage = UNEXPECTED_SYNC_FAILURE.message
        }
        // Codes 1008 and 1010 restart the sync; every other code either requests a status upload
        // or reports failure.
        when (AppSettings.errorCode) {
            1008 -> {
                // Replaces the stored progress with a new WorkInformation, cancels the old chain
                // and removes this instance's observers before SyncStarter begins a new run.
                SyncManager.saveWorkInformation(WorkInformation())
                workManager.cancelUniqueWork(UNIQUE_WORK_TAG.tag)

                // Observers are removed before restarting, so this instance's handlers do not
                // react to the new run's work, which carries the same tags.
                removeObservers()
                SyncStarter(SyncManager.syncListener).startSync()
            }
            1010 -> {
                val information = SyncManager.getStoredWorkInformation()
                // Retries while retrySyncCount is below retryNumber: with retryNumber 3, counts of
                // 0, 1 and 2 each restart, and at 3 the run fails with a fixed message.
                val pendingSyncCount = information.retrySyncCount
                val allowedRetryNumber = information.retryNumber
                if (pendingSyncCount < allowedRetryNumber) {
                    information.retrySyncCount = pendingSyncCount + 1
                    // Saves a new WorkInformation built with only the incremented retry count
                    // passed in, so the restarted run sees the count.
                    SyncManager.saveWorkInformation(
                        WorkInformation(
                            retrySyncCount = pendingSyncCount + 1
                        )
                    )

                    SyncManager.isSyncing = true

                    workManager.cancelUniqueWork(UNIQUE_WORK_TAG.tag)

                    removeObservers()
                    SyncStarter(SyncManager.syncListener).startSync()
                } else {
                    SyncManager.syncListener.onSyncFailed(
                        "Server didn't respond",
                        AppSettings.errorCode
                    )
                }

            }
            else -> {
                // Matches on the decimal digits of the code. Any code containing a 2, such as 1200
                // or 2001, requests a status upload as a new unique chain, while others, such as
                // 1009, report failure directly.
                if (AppSettings.errorCode.toString().contains("2")) {
                    workManager.beginUniqueWork(
                        UNIQUE_WORK_TAG.tag, ExistingWorkPolicy.REPLACE, sendSyncStatusRequest
                    ).enqueue()
                } else {
                    SyncManager.syncListener.onSyncFailed(AppSettings.errorMessage, AppSettings.errorCode)
                }

            }
        }
    }

    private fun enqueueSendSyncStatus(continuation: WorkContinuation) {
        // Appends to the continuation passed in, so the upload runs after the stage that just
        // finished, inside the same unique chain.
        continuation.then(sendSyncStatusRequest)
            .enqueue()
    }

    /**
     * This is for client to be notified of progress
     */
    private fun publishProgress(tag: String, message: String, percentage: Float) {
        // Stores the percentage before notifying; toInt() truncates toward zero, so 42.9 reaches
        // the listener as 42.
        updateWorkProgress(tag, percentage)
        SyncManager.syncListener.onProgress(percentage.toInt(), message)
    }

    /**
     * Remove the work info observers added in startWork
     */
    private fun removeObservers() {
        // removeObservers(owner) drops every observer tied to that owner on each LiveData, not
        // only the ones added in startWork.
        initiatePreparationWorkInfo.removeObservers(dependencies.lifecycleOwner)
        dataPreparationWorkInfo.removeObservers(dependencies.lifecycleOwner)
        dataDownloadWorkInfo.removeObservers(dependencies.lifecycleOwner)
        sendSyncStatusWorkInfo.removeObservers(dependencies.lifecycleOwner)
    }
}
