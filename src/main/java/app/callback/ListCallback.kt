/*
 * Listener told about entries loaded for a position, or a position removed.
 */
package app.callback

import app.model.IncentiveEntry

interface ListCallback {
    fun onItemsLoaded(position: Int, infos: List<IncentiveEntry>)
    fun onItemRemoved(position: Int)
}
