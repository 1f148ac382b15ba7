/*
 * Pairs a success flag with an untyped response callers must cast.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

@Keep
data class APIResponse(var isSuccessful: Boolean, var response: Any)
