/*
 * Downloads the listed tables as one zip, unzips it into a map keyed by table name and saves each
 * table through one SyncDataWriter, in the order of tables. Results travel through AppSettings:
 * errorMessage, with errorCode where it is set here, carries the reason, and the Boolean result is
 * simply whether errorMessage is empty at the end.
 */
package filters

import app.payload.CompressedPayload
import app.settings.AppSettings
import app.sync2.SyncStatusApi
import app.sync3.SyncDataWriter
import app.sync4.ApiCode
import app.sync4.SyncManager
import org.daldanex.ncd.sync_agent.models.TableDataDownloadRequest
import util.ZipUtils

/**
 * Downloads the meta data tables of the prepared folder in one zip (an entry per table) and writes
 * each through SyncDataWriter; matches is false when the download, an entry or a write failed.
 */
class MetaTableFilter(private val tables: List<String>) {
    /**
     * Any exception from the call, the unzip or a write is caught and stored as errorMessage, so
     * it ends in a false result instead of leaving the method; an exception without a message
     * still stores the text "null", which also gives false.
     */
    fun matches(type: String): Boolean {
        try {
            val workInfo = SyncManager.getStoredWorkInformation()
            val request = TableDataDownloadRequest(
                SyncManager.syncListener.sessionConfig.username, workInfo.folderSignature,
                workInfo.syncIdentifier, tables, workInfo.compression, 1L
            )
            val response = SyncManager.apiService.downloadTableData(SyncStatusApi().buildHeaders(), request).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                AppSettings.errorMessage = SyncManager.parseErrorMessage(response.errorBody())
                return false
            }
            val entries = ZipUtils.unzipEntries(CompressedPayload(body))
            val writer = SyncDataWriter()
            for (table in tables) {
                // Checked before each table, so a message set while saving one table stops the
                // loop before the next.
                if (AppSettings.errorMessage.isNotEmpty()) return false
                val data = entries[table]
                if (data == null) {
                    AppSettings.errorCode = ApiCode.BULK_DATA_DOWNLOAD_API.code
                    AppSettings.errorMessage = "No data for $table"
                    return false
                }
                writer.saveTableData(table, data, type)
            }
        } catch (e: Exception) {
            AppSettings.errorCode = ApiCode.BULK_DATA_DOWNLOAD_API.code
            AppSettings.errorMessage = "${e.message}"
        }
        return AppSettings.errorMessage.isEmpty()
    }
}
