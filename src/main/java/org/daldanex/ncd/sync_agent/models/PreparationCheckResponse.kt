/*
 * Maps a preparation-check reply with every field nullable; locationIds arrives as one String, and
 * the latest key fills latestData.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PreparationCheckResponse(

    @SerializedName("locationIds")
    val locationIDS: String?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("folderSignature")
    val folderSignature: String?,
    @SerializedName("syncIdentifier")
    val syncIdentifier: String?,
    @SerializedName("latest")
    val latestData: Boolean?
)
