package app.settings

/**
 * Shared process-wide settings: the message and code of the last sync error. errorCode defaults
 * to 2000 and any writer changes it for every reader.
 */
object AppSettings {
    var errorMessage = ""
    var errorCode: Int = 2000
}
