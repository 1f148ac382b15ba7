package app.util2

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The sort compares DATE as a date, read as "dd-MM-yyyy" (follow-up rows) or "yyyy-MM-dd"
 * (rescreen rows), and maps without a DATE come first.
 */
fun sortByDate(listItem: ArrayList<HashMap<String, String>>): List<HashMap<String, String>> {
    return arrayListOf(listItem).flatten().sortedBy { it["DATE"]?.let(::parseRowDate) }
}

private fun parseRowDate(text: String) = listOf("dd-MM-yyyy", "yyyy-MM-dd").firstNotNullOfOrNull {
    SimpleDateFormat(it, Locale.ENGLISH).apply { isLenient = false }.parse(text, ParsePosition(0))
}
