/*
 * Holds one telemetry record, which Gson maps to snake_case JSON keys through each SerializedName.
 */
package app.events

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, and a default Gson instance omits null fields.
 */
data class TelemetryInfo(
    @SerializedName("date_time") val dateTime: String? = null,
    @SerializedName("feature") val feature: String? = null,
    @SerializedName("action") val action: String? = null,
    @SerializedName("content_id") val contentId: String? = null,
    @SerializedName("remarks") val remarks: String? = null,
    @SerializedName("user_id") val userId: String? = null
)
