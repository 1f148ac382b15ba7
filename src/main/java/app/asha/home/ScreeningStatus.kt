/*
 * Immutable record pairing attribute, screening type and workflow action ids with a tablet status
 * string.
 */
package app.asha.home

data class ScreeningStatus(
    val attribute_id: Int,

    val screening_type_id: Int,

    val workflow_action_id: Int,

    val tablet_status: String
)
