/*
 * matches splits the condition at OR first and then each part at AND, so the condition reads as an
 * OR of AND groups. test parses one comparison with the regex, and find supplies the field's value
 * from the data as text. Only upper-case AND and OR are recognised as words; && and || work
 * regardless.
 */
package app.util2

import org.json.JSONObject

/**
 * Evaluates the condition of a rule (rule.rule_condition) on a form's data: comparisons
 * "field op value" (op one of >=, <=, !=, ==, =, >, <; the value may be quoted) joined by
 * && / AND and || / OR, && binding first. A field is looked up in the data and in its nested
 * objects; numbers compare as numbers, other values as text ignoring case. A missing field fails
 * its comparison.
 */
object RuleCondition {
    /**
     * Field names may hold letters, digits, underscores and dots. The lazy value group leaves any
     * closing quote to the trailing '?, which strips the quotes. The two-character operators come
     * first in the alternation, so ">=" is never read as ">" followed by a value "=5".
     */
    private val comparison = Regex("\\s*([A-Za-z0-9_.]+)\\s*(>=|<=|!=|==|=|>|<)\\s*'?([^']*?)'?\\s*")

    /**
     * A blank condition is false. "age >= 30 AND bp > 140 OR smoker = 'yes'" splits into "age >=
     * 30 AND bp > 140 " and " smoker = 'yes'". The first part needs both tests, and either part
     * being true makes the whole true.
     */
    @JvmStatic fun matches(condition: String, data: JSONObject): Boolean = condition.isNotBlank() &&
        condition.split(Regex("\\|\\||\\bOR\\b")).any { part ->
            part.split(Regex("&&|\\bAND\\b")).all { test(it, data) }
        }

    private fun test(term: String, data: JSONObject): Boolean {
        // A term the regex cannot match entirely, such as one with parentheses, is false.
        val (field, op, expected) = comparison.matchEntire(term)?.destructured ?: return false
        val actual = find(data, field) ?: return false
        val a = actual.toDoubleOrNull()
        val b = expected.toDoubleOrNull()
        // Numbers compare numerically only when both sides parse. "10" against "9" is then
        // greater, whereas as text "10" would sort before "9".
        val c = if (a != null && b != null) a.compareTo(b) else actual.compareTo(expected, ignoreCase = true)
        return when (op) {
            ">=" -> c >= 0
            "<=" -> c <= 0
            ">" -> c > 0
            "<" -> c < 0
            "!=" -> c != 0
            else -> c == 0
        }
    }

    private fun find(data: JSONObject, field: String): String? {
        // A non-object value at this level wins. Otherwise nested objects are searched depth-first
        // in key order, and the first hit is used. A field whose value is itself an object never
        // matches.
        data.opt(field)?.let { if (it !is JSONObject) return it.toString() }
        for (key in data.keys()) {
            (data.opt(key) as? JSONObject)?.let { nested -> find(nested, field)?.let { return it } }
        }
        return null
    }
}
