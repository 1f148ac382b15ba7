/*
 * Holds one follow-up row: lookup key, count text and display label.
 */
package app.workplan2

data class FollowUpActionItem(
    val key: String,
    val value: String?,
    val displayLbl: String?
)
