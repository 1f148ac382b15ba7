/*
 * Reports the sync outcome to the server. The request body carries the stored sync identifier, the
 * username, and either the recorded error message or "Success". The request headers merge the
 * config's auth headers with the listener's headers.
 */
package app.sync2

import app.settings.AppSettings
import app.sync4.ApiCode
import app.sync4.SyncManager
import org.daldanex.ncd.sync_agent.models.APIResponse
import org.daldanex.ncd.sync_agent.models.SendSyncStatusRequest

class SyncStatusApi {
  private val config = SyncManager.syncListener.sessionConfig
  private val syncApi = SyncManager.apiService
  /**
   * The work information is read once, at construction, so the identifier sent is the one stored
   * when this object was created.
   */
  private val workInfo = SyncManager.getStoredWorkInformation()

  fun sendSyncStatus(): APIResponse? {
    return try {
      // If apiService is null the response is null, and the else branch returns a failure built
      // from parseErrorMessage(null).
      val response = syncApi?.postSyncStatus(buildHeaders(), buildRequestBody() as SendSyncStatusRequest)?.execute()
      if (response != null && response.isSuccessful) {
        val credentials = response.body()
        if (credentials != null)
          return APIResponse(true, credentials)
      } else {
        return APIResponse(false, SyncManager.parseErrorMessage(response?.errorBody()))
      }
      // A successful call whose body is null returns null.
      null
    } catch (exp: Exception) {
      "connectToServer: exp ${exp.message}"
      AppSettings.errorCode = ApiCode.SEND_SYNC_STATUS_API.code
      return APIResponse(false, exp.message.toString())
    }
  }

  fun buildRequestBody(): Any {
    "getBody: error msg ${AppSettings.errorMessage}"
    return SendSyncStatusRequest(
      syncIdentifier = workInfo.syncIdentifier,
      syncStatus = AppSettings.errorMessage.ifEmpty {
        "Success"
      },
      userId = config.getUsername()
    )
  }

  fun buildHeaders(): HashMap<String, String> {
    val map = HashMap<String, String>()
    // The listener's headers are added last, so when a key appears in both maps the listener's
    // value wins.
    map.putAll(config.getAuthHeaders())
    val auth = SyncManager.syncListener.getHeaders()
    map.putAll(auth)
    "SendSyncStatusAPI getHeaderParameters: auth $auth"
    return map
  }
}
