/*
 * String tags for the sync steps, plus one shared tag, UNIQUE_WORK_TAG.
 */
package app.sync4

enum class SyncTag(val tag:String) {
    INITIATE_PREPARATION_TAG("INITIATE_PREPARATION"),
    DATA_PREPARATION_TAG("DATA_PREPARATION"),
    DATA_DOWNLOAD_TAG("DATA_DOWNLOAD"),
    SEND_SYNC_STATUS_TAG("SEND_SYNC_STATUS"),
    UNIQUE_WORK_TAG("SYNC_AGENT")
}
