/*
 * Puts the textfield_selector_grey_bg background back on its EditText after each text change; the
 * other two TextWatcher callbacks are left empty.
 */
package app.cbac

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import org.daldanex.ncd.anm.R

class ResetBackgroundWatcher(private val editText: EditText) :
    TextWatcher {
    /**
     * Runs for programmatic setText as well as typing, so any change resets the background.
     */
    override fun afterTextChanged(s: Editable) {
        editText!!.setBackgroundResource(R.drawable.textfield_selector_grey_bg)
    }

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}
