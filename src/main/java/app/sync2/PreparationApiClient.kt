/*
 * Asks the server once, synchronously, for the preparation status of the sync identifier stored in
 * SyncManager's work information. It returns APIResponse(true, body) on a successful reply and
 * APIResponse(false, message) otherwise.
 */
package app.sync2

import app.settings.AppSettings
import app.sync4.ApiCode
import app.sync4.SyncManager
import org.daldanex.ncd.sync_agent.models.APIResponse

/** Polls the status of this run's data preparation. */
class PreparationApiClient {
    fun fetchPreparationStatus(): APIResponse? {
        return try {
            // Read on every call rather than stored, so each poll uses whatever identifier is
            // stored at that moment.
            val syncIdentifier = SyncManager.getStoredWorkInformation().syncIdentifier
            val response = SyncManager.apiService
                .fetchPreparationStatus(SyncStatusApi().buildHeaders(), syncIdentifier).execute()
            val body = response.body()
            if (response.isSuccessful && body != null) APIResponse(true, body)
            else APIResponse(false, SyncManager.parseErrorMessage(response.errorBody()))
        } catch (exp: Exception) {
            // Failures tag AppSettings with the data-preparation error code. A null exception
            // message becomes "null".
            AppSettings.errorCode = ApiCode.DATA_PREPARATION_API.code
            APIResponse(false, exp.message.toString())
        }
    }
}
