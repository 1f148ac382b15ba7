package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The Table data download request.
 *
 * @property userId The userId.
 * @property folderSignature The folder signature.
 * @property syncIdentifier The sync identifier.
 * @property tables The tables.
 * @property compression Flag if the compression is enabled.
 * @property syncType The sync type.
 */
@Keep
data class TableDataDownloadRequest(
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("folderSignature")
    val folderSignature: String?,
    @SerializedName("syncIdentifier")
    val syncIdentifier: String?,
    @SerializedName("tables")
    val tables: List<String>?,
    @SerializedName("compression")
    val compression: Boolean?,
    @SerializedName("syncType")
    val syncType: Long?
)
