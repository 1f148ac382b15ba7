/*
 * Numeric codes 2001 to 2004, one for each sync worker.
 */
package app.sync4

enum class WorkerCode(val code:Int) {
    INITIATE_PREPARATION_WORKER(2001),
    DATA_PREPARATION_WORKER(2002),
    DATA_DOWNLOAD_WORKER(2003),
    SEND_SYNC_STATUS_WORKER(2004)
}
