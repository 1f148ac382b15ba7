/*
 * Waits for the server to finish preparing data by racing a blocking status poll against a
 * websocket notification, inside a WorkManager coroutine worker. doWork suspends in
 * launchWebSocketAndPreparationApi, which starts both paths as jobs. Whichever finishes first
 * resumes one shared continuation through resumeOnce and cancels both jobs. The field
 * responseSource tells the poll that the websocket has already answered. The returned string
 * decides between failure and success, and a READY poll also saves the folder signature and
 * latest-data flag through SyncManager.
 */
package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import app.settings.AppSettings
import app.sync2.NotificationSocket
import app.sync2.PreparationApiClient
import app.sync4.PreparationStatus
import app.sync4.SyncManager
import app.sync4.WorkerCode
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.daldanex.ncd.sync_agent.models.PreparationCheckResponse
import sync.SyncAgentNotifier

class DataPreparationWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Read once at construction; supplies waitTime, retryGap and retryNumber for the poll.
     */
    private val workInformation = SyncManager.getStoredWorkInformation()
    private val workSession = SyncAgentNotifier()
    private lateinit var job1: Job
    private lateinit var job2: Job
    /**
     * Set only when the poll itself sees READY, and reported in the success output data.
     */
    private var responseReceived = false
    /**
     * Both jobs may try to resume the same continuation, and resuming it twice throws
     * IllegalStateException, so this flag lets only one of them through.
     */
    private val resumed = AtomicBoolean(false)
    /**
     * Empty until a path wins, then "websocket" or "api"; the poll checks it on each iteration to
     * stop fetching.
     */
    var responseSource = ""

    private fun log(message: String) {
        Log.d("DataPreparationWorker", message)
    }

    /**
     * compareAndSet is true only for the first caller, which alone resumes; later callers get
     * false and do nothing.
     */
    private fun resumeOnce(continuation: Continuation<String>, value: String): Boolean =
        resumed.compareAndSet(false, true).also { if (it) continuation.resume(value) }

    private fun cancelJobs() {
        job1.cancel()
        job2.cancel()
    }

    /**
     * Blocks the thread: it sleeps waitTime, then fetches up to retryNumber times. PROGRESS or
     * SUCCESS counts a check and sleeps retryGap, READY stores the result, and an unsuccessful
     * response or any other status stops the loop. A null response moves on without counting or
     * sleeping.
     */
    private fun checkPreparationStatus(callback: (String) -> Unit) {
        var response = ""
        log("checkIfDataIsPrepared: waittime ${workInformation.waitTime}")
        Thread.sleep(workInformation.waitTime)
        log("checkIfDataIsPrepared: waittime after ${workInformation.waitTime}")
        var checkTime = 0
        // For example, retryNumber 3 with PROGRESS every time gives checkTime 3, which is reported
        // as "Wait time exceeded".
        for (i in 0 until workInformation.retryNumber.toInt()) {
            if (responseSource.isEmpty()) {
                val apiResponse = PreparationApiClient().fetchPreparationStatus()
                if (apiResponse != null) {
                    if (!apiResponse.isSuccessful) break
                    val prepareResponse = apiResponse.response as PreparationCheckResponse
                    if (prepareResponse.status == PreparationStatus.PROGRESS.code ||
                        prepareResponse.status == PreparationStatus.SUCCESS.code
                    ) {
                        checkTime++
                        log("checkIfDataIsPrepared: retryGap ${workInformation.retryGap}")
                        Thread.sleep(workInformation.retryGap)
                        log("checkIfDataIsPrepared: retryGap after ${workInformation.retryGap}")
                    } else if (prepareResponse.status == PreparationStatus.READY.code) {
                        log("checkIfDataIsPrepared: data prepared ${prepareResponse.status}")
                        response = prepareResponse.status
                        val storedWorkInformation = SyncManager.getStoredWorkInformation()
                        storedWorkInformation.folderSignature =
                            prepareResponse.folderSignature.orEmpty()
                        // Falls back to SyncManager.isSyncDone when the server omits latestData.
                        storedWorkInformation.latestData =
                            prepareResponse.latestData ?: SyncManager.isSyncDone
                        SyncManager.saveWorkInformation(storedWorkInformation)
                        break
                    } else break
                }
            }
        }
        log("checkIfDataIsPrepared: response $response")
        // The websocket has answered and resumed the worker: the poll's result is not wanted.
        if (responseSource == "websocket") return
        if (response.isNotEmpty()) {
            responseReceived = true
            responseSource = "api"
            callback(response)
        } else {
            // Equal only if every iteration counted a PROGRESS or SUCCESS; any early break or null
            // response ends as "Server didn't respond".
            if (checkTime == workInformation.retryNumber.toInt()) {
                callback("Wait time exceeded")
            } else {
                callback("Server didn't respond")
                AppSettings.errorMessage = "Server didn't respond"
            }
        }
    }

    private fun launchPreparationPoll(continuation: Continuation<String>) {
        try {
            // The callback resumes first and then cancels both jobs, this one included.
            checkPreparationStatus {
                log("launchWebSocketAndPreparationAPI: job active ${job1.isActive}")
                resumeOnce(continuation, it)
                cancelJobs()
            }
        } catch (e: IllegalStateException) {
            // perform logging
            e.printStackTrace()
            // Resumes even on failure so doWork is not left suspended; resumeOnce ignores this if
            // the websocket already won.
            resumeOnce(continuation, "Server didn't respond")
        } catch (e: Exception) {
            // perform logging
            e.printStackTrace()
            resumeOnce(continuation, "Server didn't respond")
        }
    }

    /**
     * There is no timeout here: doWork stays suspended until one of the two jobs resumes the
     * continuation.
     */
    private suspend fun launchWebSocketAndPreparationApi(): String = suspendCoroutine<String> { continuation ->
        CoroutineScope(PreparationExceptionHandler()).launch {
            job1 = launch {
                launchPreparationPoll(continuation)
            }
            job2 = launch {
                listenToWebSocket(continuation)
            }
        }
    }

    private fun listenToWebSocket(continuation: Continuation<String>) {
        try {
            NotificationSocket().connectWebSocket {
                // Only the first non-empty message, arriving before the poll has claimed the
                // result, resumes the worker.
                if (it.isNotEmpty() && responseSource.isEmpty() && resumeOnce(continuation, it)) {
                    responseSource = "websocket"
                    cancelJobs()
                }
            }
        } catch (e: IllegalStateException) {
            // perform logging
            e.printStackTrace()
        } catch (e: Exception) {
            // perform logging
            e.printStackTrace()
        }
    }

    // Reports errors thrown inside the preparation coroutines
    private class PreparationExceptionHandler :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Records error code 2091 with the exception message for failures escaping the jobs.
            AppSettings.errorCode = 2091
            AppSettings.errorMessage = exception.message.toString()
        }
    }

    override suspend fun doWork(): Result {
        return try {
            SyncManager.resetError()
            // When no foreground info is returned, the work runs without a foreground
            // notification.
            workSession.getForegroundInfo()?.let {
                setForeground(it)
            }
            val response = launchWebSocketAndPreparationApi()
            log("doWork: resp $response")
            if (response == "Wait time exceeded") {
                AppSettings.errorMessage = "Wait time exceeded"
                AppSettings.errorCode = 2094
            }
            // Only these strings mean failure; any other value, whether a websocket message or the
            // READY status, counts as success.
            if (response.isEmpty() || response == "Server didn't respond" || response == "Wait time exceeded") {
                workSession.updateDownloadState(true, true)
                Result.failure()
            } else Result.success(Data.Builder().apply {
                // True when the API poll produced the result, false when the websocket did.
                put("IS_RESPONSE_RECEIVED_FROM_API", responseReceived)
            }.build())
        } catch (e: Exception) {
            //perform logging
            AppSettings.errorCode = WorkerCode.DATA_PREPARATION_WORKER.code
            AppSettings.errorMessage = e.message.toString()
            workSession.updateDownloadState(true, true)
            Result.failure()
        }
    }
}
