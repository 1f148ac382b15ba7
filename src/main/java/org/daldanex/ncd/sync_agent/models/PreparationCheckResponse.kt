package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import l7.c_2

/**
 * The wire key locationIds maps to locationIDS, and latest maps to latestData, so renaming either
 * property breaks nothing.
 */
@Keep
data class PreparationCheckResponse(

    @c_2("locationIds")
    val locationIDS: String?,
    @c_2("status")
    val status: String?,
    @c_2("folderSignature")
    val folderSignature: String?,
    @c_2("syncIdentifier")
    val syncIdentifier: String?,
    @c_2("latest")
    val latestData: Boolean?
)
