/*
 * Turns the feeling-down spinner choice into a score in a CbacForm text field, copies it into
 * CbacForm.mDiabetesLevel and then refreshes the form's risk section; all state lives in CbacForm.
 */
package app.cbac

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import app.cbac.CbacForm.mDiabetesLevel
import app.cbac.CbacForm.mPhqFeelingDownDepressedScore
import app.cbac.CbacForm.mSpinnerFeelingDownDepressed
import org.daldanex.ncd.anm.R

class FeelingDownSpinnerListener : OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Uses the spinner's current position, not the argument: positions 1 to 4 give scores 0 to
        // 3, and any other position clears the score.
        when (mSpinnerFeelingDownDepressed.selectedItemPosition) {
            1 -> mPhqFeelingDownDepressedScore.setText("0")
            2 -> mPhqFeelingDownDepressedScore.setText("1")
            3 -> mPhqFeelingDownDepressedScore.setText("2")
            4 -> mPhqFeelingDownDepressedScore.setText("3")
            else -> mPhqFeelingDownDepressedScore.setText("")
        }
        mSpinnerFeelingDownDepressed.setBackgroundResource(R.drawable.textfield_selector)
        // The score is read back from the text just set, so an empty text, as after position 0,
        // gives 0.
        if (!TextUtils.isEmpty(mPhqFeelingDownDepressedScore.getText())) {
            mDiabetesLevel = mPhqFeelingDownDepressedScore.getText().toString().toInt()
        } else {
            mDiabetesLevel = 0
        }
        CbacForm.refreshRiskForm()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
