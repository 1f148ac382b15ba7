/*
 * Builds a mutable sync-status request whose fields all default to null, so callers may set them
 * later.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class SendSyncStatusRequest(
    @SerializedName("syncIdentifier")
    var syncIdentifier: String? = null,
    @SerializedName("syncStatus")
    var syncStatus: String? = null,
    @SerializedName("userId")
    var userId: String? = null
)
