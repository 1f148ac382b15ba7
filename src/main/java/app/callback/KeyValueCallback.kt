package app.callback

/**
 * Reports one loaded value under its key.
 */
interface KeyValueCallback {
    fun onKeyValue(key: String, loadedKms: Int)
}
