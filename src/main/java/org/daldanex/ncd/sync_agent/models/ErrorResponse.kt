/*
 * Carries an error reply; all four fields are declared non-nullable.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

@Keep
data class ErrorResponse(
    val timestamp: Long, val status: Long, val error: String,
    val message: String)
