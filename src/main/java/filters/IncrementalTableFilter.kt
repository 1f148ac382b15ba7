/*
 * Fetches one table's incremental data for the stored sync work, using its username, folder
 * signature, sync identifier and compression flag. The data is saved with SyncDataWriter under the
 * given type. The outcome is carried in AppSettings.errorMessage: matches returns true only when
 * that message is empty at the end. A message left over from earlier makes the call return false,
 * so it must be cleared first.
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
 * Downloads one incremental table of the prepared folder (gzip text when compressed) and writes it
 * through SyncDataWriter; matches is false when the download or the write failed.
 */
class IncrementalTableFilter(private val tableName: String) {
    fun matches(type: String): Boolean {
        try {
            val workInfo = SyncManager.getStoredWorkInformation()
            val request = TableDataDownloadRequest(
                SyncManager.syncListener.sessionConfig.username, workInfo.folderSignature,
                workInfo.syncIdentifier, listOf(tableName), workInfo.compression, 2L
            )
            val response = SyncManager.apiService.downloadTableData(SyncStatusApi().buildHeaders(), request).execute()
            val body = response.body()
            // An unsuccessful response or an empty body records the parsed error body and skips
            // decoding and saving.
            if (!response.isSuccessful || body == null) {
                AppSettings.errorMessage = SyncManager.parseErrorMessage(response.errorBody())
                return false
            }
            val text = if (workInfo.compression) ZipUtils.unzipToString(CompressedPayload(body)) else body.string()
            // Any error message present after decoding, including one set earlier, stops the save.
            if (AppSettings.errorMessage.isNotEmpty()) return false
            SyncDataWriter().saveTableData(tableName, text, type)
        } catch (e: Exception) {
            // Any exception records DATA_DOWNLOAD_API. A null exception message becomes the text
            // "null", so the message is still non-empty and the call returns false.
            AppSettings.errorCode = ApiCode.DATA_DOWNLOAD_API.code
            AppSettings.errorMessage = "${e.message}"
        }
        return AppSettings.errorMessage.isEmpty()
    }
}
