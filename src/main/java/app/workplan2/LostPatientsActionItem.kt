/*
 * Same shape as FollowUpActionItem: key, optional count value and label.
 */
package app.workplan2

data class LostPatientsActionItem(
    val key: String,
    val value: String?,
    val displayLbl: String?
)
