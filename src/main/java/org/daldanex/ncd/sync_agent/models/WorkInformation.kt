/*
 * Holds mutable state for one sync job, such as progress, retry settings and bucket sizes; every
 * property has a default, so an instance can be created empty and filled in later.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

@Keep
data class WorkInformation(
    var syncIdentifier: String = "",
    var workerName: String = "",
    var lastDownloadedTable: String = "",
    var tableType: String = "",
    var percentageProgress: Float = 0.0F,
    var compression: Boolean = true,
    var waitTime: Long = 0L,
    var retryGap: Long = 0L,
    var metadataBucketSize: Long = 0L,
    var incrementalBucketSize: Long = 0L,
    var retryNumber: Long = 0L,
    var websocketSessionId: String = "",
    var folderSignature: String = "",
    var latestData: Boolean = false,
    var retrySyncCount: Int = 0
)
