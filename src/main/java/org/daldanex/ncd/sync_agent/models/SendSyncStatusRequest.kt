package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import l7.c_2

/**
 * A plain class with mutable fields, so it is filled after construction; all default to null.
 */
@Keep
class SendSyncStatusRequest(
    @c_2("syncIdentifier")
    var syncIdentifier: String? = null,
    @c_2("syncStatus")
    var syncStatus: String? = null,
    @c_2("userId")
    var userId: String? = null
)
