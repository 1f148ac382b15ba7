package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.settings.AppSettings
import app.sync2.PreparationApi
import app.sync4.SyncManager
import app.sync4.WorkerCode
import org.daldanex.ncd.sync_agent.models.InitiatePreparationResponse
import org.daldanex.ncd.sync_agent.models.WorkInformation
import sync.SyncAgentNotifier
import java.util.UUID

/*
* This class is called in the beginning of the syncing process
* After calling init preparation call, apis will give the data that we need to store
* for further calls
* The status returned by the call is passed on as output data
*
* */
class InitiatePreparationWorker(
    context: Context,
    workerParams: WorkerParameters
) :
    CoroutineWorker(context, workerParams) {
    private val syncAgentNotifier = SyncAgentNotifier()
    private fun assignSyncIdentifier() {
        val workInformation: WorkInformation = SyncManager.getStoredWorkInformation()
        val syncTransactionIdentifier: String = UUID.randomUUID().toString()
        workInformation.syncIdentifier = syncTransactionIdentifier
        SyncManager.saveWorkInformation(workInformation)
    }
    private fun setConfigurations(initiatePreparationResponse: InitiatePreparationResponse){
        val workInformation: WorkInformation = SyncManager.getStoredWorkInformation()
        // Missing request configuration falls back to compression on and zero wait time and retry
        // gap; other absent sizes and counts become 0 and a missing session id becomes empty.
        workInformation.compression = initiatePreparationResponse.syncRequestConfiguration?.compression ?: true
        workInformation.waitTime = initiatePreparationResponse.syncRequestConfiguration?.waitTime ?: 0
        workInformation.retryGap = initiatePreparationResponse.syncRequestConfiguration?.retryGap ?: 0
        workInformation.metadataBucketSize = initiatePreparationResponse.metadataBucketSize ?: 0
        workInformation.incrementalBucketSize = initiatePreparationResponse.incrementalBucketSize ?: 0
        workInformation.retryNumber = initiatePreparationResponse.retryNumber ?: 0
        workInformation.websocketSessionId = initiatePreparationResponse.websocketSessionId ?: ""
        SyncManager.saveWorkInformation(workInformation)
    }
    override suspend fun doWork(): Result = try {
        SyncManager.resetError()
        val foregroundInfo: ForegroundInfo? = syncAgentNotifier.getForegroundInfo()
        if (foregroundInfo != null) {
            setForeground(foregroundInfo)
        }
        // A fresh random UUID is stored before the preparation call, so each run gets a new sync
        // identifier even if the call then fails.
        assignSyncIdentifier()
        val apiResponse = PreparationApi().initiatePreparation()
        if (apiResponse != null && apiResponse.isSuccessful){
            val initiatePreparationResponse: InitiatePreparationResponse = apiResponse.response as InitiatePreparationResponse
            setConfigurations(initiatePreparationResponse)
            // The response status is passed on under the key INITIATION_RESPONSE so the next
            // worker in the chain can read it.
            val output = workDataOf("INITIATION_RESPONSE" to initiatePreparationResponse.status)
            Result.success(output)
        }
        else{
            // On failure the response body is cast to String and stored in AppSettings.errorMessage; a
            // null response makes this cast throw, which lands in the catch block below.
            val output = apiResponse?.response as String
            AppSettings.errorMessage = output
            syncAgentNotifier.updateDownloadState(true, true)
            Result.failure()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // The worker's code is recorded as the error code so it is known which step of the sync failed.
        AppSettings.errorCode = WorkerCode.INITIATE_PREPARATION_WORKER.code
        // The exception message is stored in errorMessage, the same field the unsuccessful-response
        // branch uses for its error text.
        AppSettings.errorMessage = e.message.toString()
        syncAgentNotifier.updateDownloadState(true, true)
        Result.failure()
    }
}
