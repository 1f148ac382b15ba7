package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import l7.c_2

/**
 * All fields are nullable, so callers must handle any value missing from the reply; the c_2 names
 * set the keys read.
 */
@Keep
data class InitiatePreparationResponse(

    @c_2("syncRequestConfiguration")
    val syncRequestConfiguration: SyncRequestConfiguration?,
    @c_2("status")
    val status: String?,
    @c_2("metadataBucketSize")
    val metadataBucketSize: Long?,
    @c_2("incrementalBucketSize")
    val incrementalBucketSize: Long?,
    @c_2("retryNumber")
    val retryNumber: Long?,
    @c_2("websocketSessionId")
    val websocketSessionId: String?
)
