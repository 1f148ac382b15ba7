/*
 * Fetches an individual's vitals history through Api, signing the request with the same signed-in
 * user and HMAC header the other calls use. The headers, Date included, are built when
 * fetchHistory is called, not later.
 */
package app.repository

import app.api.Api
import app.util2.ScreeningUtils
import com.google.gson.JsonObject
import io.reactivex.Single

/**
 * Fetches an individual's vitals history from the server, signed like the sync requests.
 */
class HistoryRepository(private val api: Api) {

    fun fetchHistory(patientId: String): Single<JsonObject> =
        api.fetchVitalsHistory(authHeaders(), patientId)

    companion object {
        /**
         * The headers every Api call carries: the user, and the signature and date that
         * buildAuthHeader gives as "<authorization>@<date>".
         */
        fun authHeaders(): Map<String, String> {
            val userId = ScreeningUtils.currentUser.id
            // Splitting at "@" gives "HMAC <user>:<signature>" at index 0 and the RFC 1123 date at
            // index 1. The Date header has to carry the same date that was signed.
            val authorization = ScreeningUtils.buildAuthHeader(userId).split("@")
            return mapOf("txnUser" to userId, "Authorization" to authorization[0], "Date" to authorization[1])
        }
    }
}
