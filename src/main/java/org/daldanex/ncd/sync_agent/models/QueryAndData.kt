/*
 * Pairs a query buffer with its rows, each a value list.
 */
package org.daldanex.ncd.sync_agent.models

import androidx.annotation.Keep

@Keep
data class QueryAndData(val query: StringBuffer, val dataToInsert: List<List<Any>>)
