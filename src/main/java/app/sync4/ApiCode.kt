/*
 * Numeric codes 2011 to 2015, each naming one sync API call.
 */
package app.sync4

enum class ApiCode (val code:Int){
        INITIATE_PREPARATION_API(2011),
        DATA_PREPARATION_API(2012),
        BULK_DATA_DOWNLOAD_API(2013),
        DATA_DOWNLOAD_API(2014),
        SEND_SYNC_STATUS_API(2015)
}
