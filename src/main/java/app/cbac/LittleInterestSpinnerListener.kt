/*
 * Turns the little-interest spinner choice into a score shown in a CbacForm text field, stores it
 * in CbacForm.mSystolicLevel and refreshes the risk section; the listener keeps no state of its
 * own.
 */
package app.cbac

import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import app.cbac.CbacForm.mPhqLittleInterestMentalHealthScore
import app.cbac.CbacForm.mSpinnerLittleInterestMentalHealth
import app.cbac.CbacForm.mSystolicLevel
import org.daldanex.ncd.anm.R

class LittleInterestSpinnerListener : OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Reads the spinner's selectedItemPosition rather than the position parameter; position n
        // from 1 to 4 yields score n - 1, for example 3 gives "2", and anything else blanks it.
        when (mSpinnerLittleInterestMentalHealth.selectedItemPosition) {
            1 -> mPhqLittleInterestMentalHealthScore.setText("0")
            2 -> mPhqLittleInterestMentalHealthScore.setText("1")
            3 -> mPhqLittleInterestMentalHealthScore.setText("2")
            4 -> mPhqLittleInterestMentalHealthScore.setText("3")
            else -> mPhqLittleInterestMentalHealthScore.setText("")
        }
        // A blank score becomes 0, so the level is never left unset.
        mSpinnerLittleInterestMentalHealth.setBackgroundResource(R.drawable.textfield_selector)
        if (!TextUtils.isEmpty(mPhqLittleInterestMentalHealthScore.getText())) {
            mSystolicLevel = mPhqLittleInterestMentalHealthScore.getText().toString().toInt()
        } else {
            mSystolicLevel = 0
        }
        // Called after the level is stored so the refresh sees it.
        CbacForm.refreshRiskForm()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
