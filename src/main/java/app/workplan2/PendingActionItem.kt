/*
 * Holds one action entry: a required key plus an optional value and display label.
 */
package app.workplan2

data class PendingActionItem(
        val key: String,
        val value: String?,
        val displayLbl: String?)
