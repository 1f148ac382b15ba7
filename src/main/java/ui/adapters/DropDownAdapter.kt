/*
 * Feeds a list of strings to a spinner, using the platform's simple item row while closed and its
 * drop-down row when open.
 */
package ui.adapters

import android.app.Activity
import android.widget.ArrayAdapter

/** Spinner adapter showing one text per item. */
class DropDownAdapter(activity: Activity, items: List<String>) :
    ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
