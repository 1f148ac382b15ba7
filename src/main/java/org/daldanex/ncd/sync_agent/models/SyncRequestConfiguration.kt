package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The sync request configuration.
 *
 * @property compression If compression is enabled.
 * @property waitTime Time to wait.
 * @property retryGap Time between retries.
 */
@Keep
data class SyncRequestConfiguration(
    @SerializedName("compression")
    val compression: Boolean?,
    @SerializedName("waitTime")
    val waitTime: Long?,
    @SerializedName("retryGap")
    val retryGap: Long?
)
