/*
 * Keeps a string's last four characters and replaces the rest with X, so "98765" becomes "X8765";
 * four or fewer characters stay as they are.
 */
package utils

/** Shows an id or phone number with all but its last four characters replaced by X. */
object MaskingUtils {
    @JvmStatic
    fun maskSensitiveId(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        val shown = minOf(4, value.length)
        return "X".repeat(value.length - shown) + value.takeLast(shown)
    }
}
