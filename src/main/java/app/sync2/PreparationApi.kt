/*
 * Builds a preparation request from SyncManager's session config and stored work information. It
 * posts the request synchronously with the headers SyncStatusApi builds and wraps the outcome in
 * an APIResponse. A successful reply with a body gives APIResponse(true, body). An HTTP error
 * gives false with SyncManager's parsed error message.
 */
package app.sync2

import app.settings.AppSettings
import app.sync4.ApiCode
import app.sync4.SyncManager
import app.util2.SessionPrefs
import org.daldanex.ncd.sync_agent.models.APIResponse
import org.daldanex.ncd.sync_agent.models.InitiatePreparationRequest

/** Asks the server to prepare the data of the user's locations for this run's sync identifier. */
class PreparationApi {
    /**
     * Both are read once, when the object is constructed, so a new PreparationApi is needed to see
     * a changed session or work information.
     */
    private val config = SyncManager.syncListener.sessionConfig
    private val workInfo = SyncManager.getStoredWorkInformation()

    fun initiatePreparation(): APIResponse? {
        return try {
            // Until a first sync has completed on this device the server must prepare everything,
            // even when it already sent the same data to this user.
            val request = InitiatePreparationRequest(
                compression = workInfo.compression,
                forceSync = !SessionPrefs.getBooleanPreference("syncStatusLogin"),
                locationIds = config.locationIds,
                syncIdentifier = workInfo.syncIdentifier,
                syncType = null,
                userId = config.username
            )
            // execute() is synchronous: it blocks the calling thread until a reply arrives or the
            // call fails.
            val response = SyncManager.apiService.initiatePreparation(SyncStatusApi().buildHeaders(), request).execute()
            val body = response.body()
            if (response.isSuccessful && body != null) APIResponse(true, body)
            else APIResponse(false, SyncManager.parseErrorMessage(response.errorBody()))
        } catch (exp: Exception) {
            // Any exception, a network failure included, records the preparation error code. A
            // null exception message becomes the text "null".
            AppSettings.errorCode = ApiCode.INITIATE_PREPARATION_API.code
            APIResponse(false, exp.message.toString())
        }
    }
}
