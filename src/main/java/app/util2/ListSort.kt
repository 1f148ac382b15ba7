package app.util2

/**
 * The sort compares DATE as a string, and maps without a DATE come first.
 */
fun sortByDate(listItem: ArrayList<HashMap<String, String>>): List<HashMap<String, String>> {
    return arrayListOf(listItem).flatten().sortedBy { it["DATE"] }
}
