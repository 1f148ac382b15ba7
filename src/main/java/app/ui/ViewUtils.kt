/*
 * Holds view helpers: enabling or disabling whole view trees, forwarding spinner selections as a
 * position, marking required or invalid fields, checking whether an edited medicine list stays
 * within the enabled conditions, and mapping MedicinesPrescribed to Medicine. Error marking both
 * shows a message and swaps the background to the error drawable.
 */
package app.ui

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed

/**
 * Walks the tree depth first, setting each parent before its children, so every descendant ends
 * with the same enabled state.
 */
fun setEnabledRecursively(view: View, enabled: Boolean) {
    view.isEnabled = enabled
    if (view is ViewGroup) {
        for (index in 0 until view.childCount) {
            val child = view.getChildAt(index)
            setEnabledRecursively(child, enabled)
        }
    }
}

/**
 * Replaces any existing listener. Only the selected position reaches action, and clearing the
 * selection is ignored.
 */
fun Spinner.setSpinnerItemSelectedListener(action: (index: Int) -> Unit) {
    onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            action(position)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }
}

/**
 * For a longer final list, the added items are those not equal to any initial item. The change is
 * allowed only if none of them has condition exactly Diabetes while dbEnabled is false, or exactly
 * Hypertension while htEnabled is false. Example: [A] to [A, B(Diabetes)] with dbEnabled false
 * gives false.
 */
fun areMedicineChangesAllowed(
    initialList: List<Medicine>,
    finalList: List<Medicine>,
    dbEnabled: Boolean,
    htEnabled: Boolean
): Boolean {
    return when {
        finalList.size > initialList.size -> {
            val addedMedicines = finalList - initialList.toSet()
            addedMedicines.none {
                (it.conditn == "Diabetes" && !dbEnabled) || (it.conditn == "Hypertension" && !htEnabled)
            }
        }
        // Same size passes only if every position matches ignoring case on condition, name,
        // frequency, duration and instructions, so swapping two medicines gives false. A shorter
        // final list always gives false.
        finalList.size == initialList.size -> {
            (0 until initialList.size).all { index ->
                initialList[index].conditn.equals(finalList[index].conditn, ignoreCase = true)
                        && initialList[index].name.equals(finalList[index].name, ignoreCase = true)
                        && initialList[index].freq.equals(finalList[index].freq, ignoreCase = true)
                        && initialList[index].duratn.equals(finalList[index].duratn, ignoreCase = true)
                        && initialList[index].spInst.equals(finalList[index].spInst, ignoreCase = true)
            }
        }
        else -> false
    }
}

/**
 * Always appends an asterisk and colors it red only when required, so "Name" becomes "Name*".
 * Calling it twice adds a second asterisk.
 */
fun showRequiredMark(textView: TextView, required: Boolean) {
    val text = SpannableStringBuilder("${textView.text}*")
    if (required) {
        text.setSpan(
            ForegroundColorSpan(Color.RED),
            text.length - 1,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    textView.text = text
}

fun showViewError(view: View, error: String) {
    Toast.makeText(MainActivity.getInstance2(), error, Toast.LENGTH_SHORT).show()
    view.setBackgroundResource(R.drawable.textfield_selector_error)
    view.requestFocus()
}

fun View.setViewVisibility(visibility: Int) {
    setVisibility(visibility)
}

fun showFieldError(view: EditText, error: String) {
    view.setError(error)
    view.requestFocus()
    view.setBackgroundResource(R.drawable.textfield_selector_error)
}

/**
 * A null source field becomes the text "null", because toString on a nullable value gives "null".
 */
fun MedicinesPrescribed.toMedicine(): Medicine {
    return Medicine(conditn.toString(), date = date.toString(), duratn = duratn.toString(), freq = freq.toString(), name = name.toString(), spInst = spInst.toString(),
        quan = quan, medicineSourceType = medicineSourceType, lastUpdatedBy = lastUpdatedBy.toString(), lastUpdatedFacility = lastUpdatedFacility.toString()
    )
}
