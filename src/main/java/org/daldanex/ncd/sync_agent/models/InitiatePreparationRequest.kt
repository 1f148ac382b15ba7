package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a caller may leave any of them out; the SerializedName keys fix the wire names.
 */
@Keep
data class InitiatePreparationRequest(
    @SerializedName("compression")
    val compression: Boolean?,
    @SerializedName("forceSync")
    val forceSync: Boolean?,
    @SerializedName("locationIds")
    val locationIds: List<Long>?,
    @SerializedName("syncIdentifier")
    val syncIdentifier: String?,
    @SerializedName("syncType")
    val syncType: Long?,
    @SerializedName("userId")
    val userId: String?
)
