/*
 * Maps the waist-measurement spinner choice to a score in a CbacForm text view, keeps it in
 * CbacForm.mPartBScore and refreshes the early-detection section; the listener holds no fields.
 */
package app.cbac

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import app.cbac.CbacForm.mPartBScore
import app.cbac.CbacForm.mSpinnerWaistMeasurement
import app.cbac.CbacForm.mTextViewWaistMeasurementScore
import org.daldanex.ncd.anm.R

class WaistMeasurementSpinnerListener : OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Reads selectedItemPosition, not the passed position: position n from 1 to 3 gives score
        // n - 1, so 2 gives "1", and other positions clear it.
        when (mSpinnerWaistMeasurement.selectedItemPosition) {
            1 -> mTextViewWaistMeasurementScore.setText("0")
            2 -> mTextViewWaistMeasurementScore.setText("1")
            3 -> mTextViewWaistMeasurementScore.setText("2")
            else -> mTextViewWaistMeasurementScore.setText("")
        }
        mSpinnerWaistMeasurement.setBackgroundResource(R.drawable.textfield_selector)
        // Reading the text back turns a cleared score into 0 instead of a parse error.
        if (!TextUtils.isEmpty(mTextViewWaistMeasurementScore.getText())) {
            mPartBScore = mTextViewWaistMeasurementScore.getText().toString().toInt()
        } else {
            mPartBScore = 0
        }
        CbacForm.refreshEarlyDetectionForm()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
