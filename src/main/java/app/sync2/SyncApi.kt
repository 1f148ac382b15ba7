/*
 * Retrofit description of the sync agent's endpoints: start data preparation, poll its status,
 * download table data and post the sync status. Every method takes a header map, so callers pass
 * freshly signed headers with each request. Each method returns a Call that the caller executes.
 * The preparation and its status are linked by the syncIdentifier: the preparation request carries
 * it and the status query repeats it.
 */
package app.sync2

import okhttp3.ResponseBody
import org.daldanex.ncd.sync_agent.models.InitiatePreparationRequest
import org.daldanex.ncd.sync_agent.models.InitiatePreparationResponse
import org.daldanex.ncd.sync_agent.models.PreparationCheckResponse
import org.daldanex.ncd.sync_agent.models.SendSyncStatusRequest
import org.daldanex.ncd.sync_agent.models.SendSyncStatusResponse
import org.daldanex.ncd.sync_agent.models.TableDataDownloadRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

/** The sync agent's server (App.getBaseUrl()); an error answer carries an ErrorResponse body. */
interface SyncApi {
    /**
     * Starts the server-side preparation. The request's syncIdentifier is the one
     * fetchPreparationStatus later queries.
     */
    @POST("sync-agent/v1/preparation")
    fun initiatePreparation(
        @HeaderMap headers: Map<String, String>,
        @Body request: InitiatePreparationRequest
    ): Call<InitiatePreparationResponse>

    /**
     * Sent as the syncIdentifier query parameter, so it must be the identifier the preparation
     * request carried.
     */
    @GET("sync-agent/v1/preparation/status")
    fun fetchPreparationStatus(
        @HeaderMap headers: Map<String, String>,
        @Query("syncIdentifier") syncIdentifier: String
    ): Call<PreparationCheckResponse>

    /** One table as gzip text (or plain when not compressed), or several as a zip of one entry per table. */
    @POST("sync-agent/v1/data")
    fun downloadTableData(
        @HeaderMap headers: Map<String, String>,
        @Body request: TableDataDownloadRequest
    ): Call<ResponseBody>

    /**
     * Typed as SendSyncStatusResponse. Only the table download is read as a raw ResponseBody.
     */
    @POST("sync-agent/v1/sync-status")
    fun postSyncStatus(
        @HeaderMap headers: Map<String, String>,
        @Body request: SendSyncStatusRequest
    ): Call<SendSyncStatusResponse>
}
