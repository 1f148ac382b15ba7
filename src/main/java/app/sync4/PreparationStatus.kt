/*
 * Holds each preparation state's exact server text in code, for comparison with the status in
 * replies.
 */
package app.sync4

/** The states of a data preparation as the sync agent's server reports them. */
enum class PreparationStatus(val code: String) {
    PROGRESS("PROGRESS"),
    SUCCESS("SUCCESS"),
    READY("READY"),
    FAILED("FAILED"),
    ERROR("ERROR")
}
