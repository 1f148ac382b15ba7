/*
 * Ties an EditText and its label to a spinner: picking the entry whose text equals R.string.other
 * enables the field and shows the label in darkgrey, while any other entry disables and blanks the
 * field.
 */
package app.cbac

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.daldanex.ncd.anm.R

class OtherOptionSpinnerListenerTwo(
    private val spinner: Spinner,
    private val textView: TextView,
    private val editText: EditText
) :
    OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val selected = spinner!!.selectedItem.toString()
        // Matching ignores case and uses the string resource, so it follows the app's locale;
        // CbacForm.context must be non-null here.
        if (selected.equals(CbacForm.context!!.getString(R.string.other), true)) {
            textView!!.setTextColor(CbacForm.context!!.resources.getColor(R.color.darkgrey))
            editText.isEnabled = true
        } else {
            textView!!.setTextColor(CbacForm.context!!.resources.getColor(R.color.background))
            editText.isEnabled = false
            // Blanking the field means leftover text from the other option is discarded.
            editText.setText("")
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
