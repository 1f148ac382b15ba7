/*
 * Runs a data download as a foreground WorkManager job in two phases: metadata tables first, then
 * incremental data tables, resuming after the last table recorded in the stored work information.
 * Each accepted table or metadata batch goes through reportProgress, which adds its share to the
 * stored percentage and saves the table name and type back through SyncManager. It then updates
 * the notifier and publishes a rounded PROGRESS value. A failed phase or an exception marks the
 * download as failed and returns Result.failure, and an exception also stores this worker's error
 * code and message in AppSettings.
 */
package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import filters.IncrementalTableFilter
import filters.MetaTableFilter
import kotlin.math.round
import app.settings.AppSettings
import sync.SyncAgentNotifier
import app.sync3.SyncDataWriter
import app.sync4.ItemIterator
import app.sync4.SyncManager
import app.sync4.SyncProgress
import app.sync4.SyncTag
import app.sync4.WorkerCode

class DataDownloadWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    private val notifier = SyncAgentNotifier()
    /**
     * Returns false if the table list is null, or at the first table other than "sync_last" that
     * the filter rejects; tables after that one are not reported.
     */
    private suspend fun downloadIncrementalDataTables(lastDownloadedTable: String): Boolean {
        val incDataTables = SyncDataWriter().getIncrementalDataTables() ?: return false
        // Resume right after the last table that was downloaded, if it is still in the list
        val table = if (lastDownloadedTable.isNotEmpty() && incDataTables.indexOf(lastDownloadedTable) >= 0)
            ItemIterator(incDataTables, incDataTables.indexOf(lastDownloadedTable) + 1) else
            ItemIterator(incDataTables)

        while (table.hasNext()) {
            val tableName = table.next().toString()
            if ("sync_last" == tableName || IncrementalTableFilter(tableName).matches("incremental data"))
                reportProgress("incremental data", tableName, incDataTables.size)
            else
                return false
        }
        return true
    }

    private suspend fun downloadMetaDataTables(): Boolean {
        // A non-empty stored tableType is treated as metadata already done, so this phase is
        // skipped and counts as success.
        if (SyncManager.getStoredWorkInformation().tableType.isNotEmpty())
            return true
        val metadataTables = SyncDataWriter().getMetadataTables() ?: return false

        if (MetaTableFilter(metadataTables).matches("meta data")) {
            // The table count of -1 is ignored because calculateProgress uses it only for
            // incremental data.
            reportProgress("meta data", "", -1)
            return true
        }
        return false
    }

    private suspend fun downloadTables(lastDownloadedTable: String): Result {
        if (!downloadMetaDataTables()) {
            notifier.updateDownloadState(refreshTime = true, isFailed = true)
            return Result.failure()
        }
        return if (downloadIncrementalDataTables(lastDownloadedTable)) Result.success()
        else {
            notifier.updateDownloadState(refreshTime = true, isFailed = true)
            Result.failure()
        }
    }

    /**
     * Progress is cumulative: the stored percentage plus this step's share. The incremental share
     * is split evenly, so with an incremental percentage of 60 and 4 tables, each table adds 15.
     */
    private fun calculateProgress(type: String, noOfTables: Int): Float {
        val currentProgress = if (type == "meta data") SyncProgress.META_DATA_DOWNLOAD.percentage else
            SyncProgress.INCREMENTAL_DATA_DOWNLOAD.percentage / noOfTables
        return currentProgress + SyncManager.getStoredWorkInformation().percentageProgress
    }

    private suspend fun reportProgress(type: String, tableName: String, noOfTables: Int) {
        val progress = calculateProgress(type, noOfTables)
        // Saving before publishing lets a restarted worker resume after this table with its
        // progress already counted.
        updateWorkInformation(type, progress, tableName)
        notifier.updateDownloadState(refreshTime = false, isFailed = false)
        // round rounds half to even, so 12.5 is reported as 12.0.
        setProgress(workDataOf("PROGRESS" to round(progress)))
    }

    private fun updateWorkInformation(
        type: String,
        progress: Float,
        lastDownloadedTable: String,
    ) {
        SyncManager.getStoredWorkInformation().let {
            it.workerName = SyncTag.DATA_DOWNLOAD_TAG.tag
            it.percentageProgress = progress
            it.lastDownloadedTable = lastDownloadedTable
            it.tableType = type
            SyncManager.saveWorkInformation(it)
        }
    }

    override suspend fun doWork(): Result {
        try {
            SyncManager.resetError()
            notifier.getForegroundInfo().let { setForeground(it) }
            // An empty stored name starts the incremental list from the beginning, so both
            // branches effectively pass the stored value.
            val table = SyncManager.getStoredWorkInformation().lastDownloadedTable
            return if (table.isNotEmpty()) downloadTables(table)
            else downloadTables("")
        } catch (e: Exception) {
            notifier.updateDownloadState(refreshTime = true, isFailed = true)
            AppSettings.errorCode = WorkerCode.DATA_DOWNLOAD_WORKER.code
            AppSettings.errorMessage = "${e.message}"
            return Result.failure()
        }
    }
}
