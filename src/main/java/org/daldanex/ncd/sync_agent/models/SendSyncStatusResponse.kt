package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

/**
 * Without SerializedName names, the JSON keys must match these property names exactly.
 */
@Keep
data class SendSyncStatusResponse(
    val syncStatus: String?,
    val message: String?,
    val identifier: String?
    )
