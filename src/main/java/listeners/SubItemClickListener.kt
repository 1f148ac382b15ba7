/*
 * Both callbacks may receive a null item, so implementers must check it before use.
 */
package listeners

import model.WorkplanItem

/**
 * Taps on the parts of a workplan row (adapters.WorkplanAdapter): the CBAC score and the action
 * icon, with the row's adapter position.
 */
interface SubItemClickListener {
    fun onCbacScoreClick(item: WorkplanItem?, position: Int)

    fun onActionIconClick(item: WorkplanItem?, position: Int)
}
