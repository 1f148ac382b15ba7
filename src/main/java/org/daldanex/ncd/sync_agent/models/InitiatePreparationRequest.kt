package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import l7.c_2

/**
 * Every field is nullable, so a caller may leave any of them out; the c_2 keys fix the wire names.
 */
@Keep
data class InitiatePreparationRequest(
    @c_2("compression")
    val compression: Boolean?,
    @c_2("forceSync")
    val forceSync: Boolean?,
    @c_2("locationIds")
    val locationIds: List<Long>?,
    @c_2("syncIdentifier")
    val syncIdentifier: String?,
    @c_2("syncType")
    val syncType: Long?,
    @c_2("userId")
    val userId: String?
)
