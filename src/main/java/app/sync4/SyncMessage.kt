/*
 * Status texts for each stage of a sync, from the initial request through download success or
 * failure.
 */
package app.sync4

enum class SyncMessage(val message:String) {
    REQUEST_INITIATED("Request initiated"),
    DATA_PREPARED("Data has been prepared. Download will begin shortly..."),
    DOWNLOADING_DATA("Downloading the data..."),
    DOWNLOAD_FAILURE("Data download failed"),
    DOWNLOAD_SUCCESS("Data downloaded successfully"),
    UNEXPECTED_SYNC_FAILURE("Sync failed due to an unexpected error")
}
