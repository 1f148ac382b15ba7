package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import json.JsonFieldName

/**
 * The sync request configuration.
 *
 * @property compression If compression is enabled.
 * @property waitTime Time to wait.
 * @property retryGap Time between retries.
 */
@Keep
data class SyncRequestConfiguration(
    @JsonFieldName("compression")
    val compression: Boolean?,
    @JsonFieldName("waitTime")
    val waitTime: Long?,
    @JsonFieldName("retryGap")
    val retryGap: Long?
)
