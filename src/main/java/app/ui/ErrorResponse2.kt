/*
 * Error body shape read by Gson; message has a private setter, so only Gson's reflection fills it.
 */
package app.ui

open class ErrorResponse2 {
    private var code: Int? = 0

    var message: String? = null
        private set

}
