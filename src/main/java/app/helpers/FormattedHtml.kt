/*
 * The raw text is escaped with htmlEncode so characters such as < stay literal. It is wrapped in a
 * font tag only when the value is out of range, then parsed back with HtmlCompat into styled text.
 */
@file:JvmName("FormattedHtml")

package app.helpers

import android.text.TextUtils
import androidx.core.text.HtmlCompat

/**
 * A reading outside lo..hi (both ends allowed) is shown in red; a reading inside the range, or
 * text that is not a number such as the "/" between two BP readings, is shown as it is.
 */
fun getFormattedHTML(value: String, lo: Int, hi: Int): CharSequence {
    // Surrounding spaces are ignored only for the range check. With lo 90 and hi 140, "150" is
    // shown red and "140" is not.
    val number = value.trim().toDoubleOrNull()
    val text = TextUtils.htmlEncode(value)
    val html = if (number != null && (number < lo || number > hi)) "<font color='#D32F2F'>$text</font>" else text
    return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
