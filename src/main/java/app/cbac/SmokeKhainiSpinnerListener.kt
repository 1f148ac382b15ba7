/*
 * Converts the smoke or khaini spinner choice into a score in a CbacForm text view, stores it in
 * CbacForm.mPartAScore and then refreshes the early-detection section; all shared state sits in
 * CbacForm.
 */
package app.cbac

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import app.cbac.CbacForm.mPartAScore
import app.cbac.CbacForm.mSpinnerSmokeKhainiType
import app.cbac.CbacForm.mTextViewSmokeKhainiScore
import org.daldanex.ncd.anm.R

class SmokeKhainiSpinnerListener : OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Uses the spinner's current position: 1 to 3 map to scores 0 to 2, and position 0 or
        // anything else empties the score.
        when (mSpinnerSmokeKhainiType.selectedItemPosition) {
            1 -> mTextViewSmokeKhainiScore.setText("0")
            2 -> mTextViewSmokeKhainiScore.setText("1")
            3 -> mTextViewSmokeKhainiScore.setText("2")
            else -> mTextViewSmokeKhainiScore.setText("")
        }
        mSpinnerSmokeKhainiType.setBackgroundResource(R.drawable.textfield_selector)
        // An empty score text is stored as 0; position 3 stores 2.
        if (!TextUtils.isEmpty(mTextViewSmokeKhainiScore.getText())) {
            mPartAScore = mTextViewSmokeKhainiScore.getText().toString().toInt()
        } else {
            mPartAScore = 0
        }
        CbacForm.refreshEarlyDetectionForm()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
