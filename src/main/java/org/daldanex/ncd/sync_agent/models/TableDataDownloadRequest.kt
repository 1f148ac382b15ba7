package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import json.JsonFieldName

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
    @JsonFieldName("userId")
    val userId: String?,
    @JsonFieldName("folderSignature")
    val folderSignature: String?,
    @JsonFieldName("syncIdentifier")
    val syncIdentifier: String?,
    @JsonFieldName("tables")
    val tables: List<String>?,
    @JsonFieldName("compression")
    val compression: Boolean?,
    @JsonFieldName("syncType")
    val syncType: Long?
)
