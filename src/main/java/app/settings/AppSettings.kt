package app.settings

/**
 * Shared process-wide settings; timeout defaults to 2000 and any writer changes it for every
 * reader.
 */
object AppSettings {
    var baseUrl = ""
    var timeout: Int = 2000
}
