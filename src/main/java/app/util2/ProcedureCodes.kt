/*
 * Holds one fixed, shared list of numeric code strings.
 */
package app.util2

object ProcedureCodes {
    val codes: List<String> = listOf("3106", "3210", "3211", "3212", "3214", "3215", "3257", "3258", "3259", "3260", "3261", "3293", "3244", "3304", "3404", "3504")
}
