/*
 * Functional interface, so a lambda can be passed as the single onKeyValue handler.
 */
package app.callback

fun interface KeyValueCallback {
    fun onKeyValue(key: String, loadedKms: Int)
}
