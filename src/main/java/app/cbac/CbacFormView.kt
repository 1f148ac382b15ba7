/*
 * Inflates the CBAC form layout and fills it for the individual held by the patient landing
 * screen. Filling is posted as a coroutine on the main dispatcher, so createView returns the view
 * before it is populated.
 */
package app.cbac

import android.app.Activity
import android.content.Context
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.daldanex.ncd.anm.R

import app.help.PatientLandingFragment

class CbacFormView(private val context: Context)
{
    fun createView() : View
    {
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        val activity = context as Activity
        val view = activity.layoutInflater.inflate(R.layout.fragment_cbac_form,null)
        val individual = PatientLandingFragment.getInstance().individual


        // The launch lets populateForm run after the caller has the view, while staying on the UI
        // thread.
        CoroutineScope(Dispatchers.Main).launch {

            val cbacForm = CbacForm.instance
            cbacForm.populateForm(view,individual,context,0)
        }
        return view
    }
}
