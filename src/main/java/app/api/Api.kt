/*
 * Declares two Retrofit GET calls keyed by patient id. Each takes caller-supplied headers and
 * returns an RxJava Single: one is parsed into a medicine list, the other is left as raw JSON.
 */
package app.api

import com.google.gson.JsonObject
import io.reactivex.Single
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path

interface Api {
    @GET("/tab-cphc/php/individual/{patientId}/initialAssessment/currentMedication/")
    fun fetchCurrentMedication(
        @HeaderMap headers: Map<String, String>,
        @Path("patientId") patientId: String
    ): Single<MedicineListResponse>

    @GET("/tab-cphc/php/individual/{patientId}/initialAssessment/vitalsHistory/")
    fun fetchVitalsHistory(
        @HeaderMap headers: Map<String, String>,
        @Path("patientId") patientId: String
    ): Single<JsonObject>
}
