package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so callers must handle any value missing from the reply; the SerializedName names
 * set the keys read.
 */
@Keep
data class InitiatePreparationResponse(

    @SerializedName("syncRequestConfiguration")
    val syncRequestConfiguration: SyncRequestConfiguration?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("metadataBucketSize")
    val metadataBucketSize: Long?,
    @SerializedName("incrementalBucketSize")
    val incrementalBucketSize: Long?,
    @SerializedName("retryNumber")
    val retryNumber: Long?,
    @SerializedName("websocketSessionId")
    val websocketSessionId: String?
)
