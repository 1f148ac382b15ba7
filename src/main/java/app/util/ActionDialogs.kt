/*
 * Shows two modal dialogs and reports the user's choice back as a string through ResultCallback.
 * The confirm dialog maps its Yes/No buttons to resource strings. The orientation dialog inflates
 * a custom layout and preselects a radio button from a stored preference. It hands back
 * "Portrait", "Landscape" or an empty string when OK is pressed.
 */
package app.util

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import app.listener.ResultCallback
import app.util2.SessionPrefs
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R

class ActionDialogs {

    /**
     * Yes passes the R.string.ok text and No passes the R.string.cancel text, so callers compare
     * the result against those localized strings. With a null context both strings are null and
     * the callback is never invoked.
     */
    fun showConfirmDialog(context: Context?, header: String, callback: ResultCallback?) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(header)
        builder.setPositiveButton(context?.resources?.getString(R.string.yes)) { dialog, _ ->
            dialog.dismiss()
            val okString = context?.resources?.getString(R.string.ok)
            if (okString != null) {
                callback?.onResult(okString)
            }
        }
        builder.setNegativeButton(context?.resources?.getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
            val cancelString = context?.resources?.getString(R.string.cancel)
            if (cancelString != null) {
                callback?.onResult(cancelString)
            }
        }
        builder.show()
    }

    fun showOrientationDialog(context: Context?, header: String, callback: ResultCallback?) {
        // A null context leaves actionDialog null, and the !! on the layout call below then
        // throws.
        val actionDialog = context?.let { Dialog(it) }
        actionDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        actionDialog?.setContentView(R.layout.action_orientation_dialog)
        actionDialog?.setCancelable(false)
        // The size is 80% of the screen, read from MainActivity's resources rather than from the
        // passed context.
        val width =
            (MainActivity.getInstance2().resources.displayMetrics.widthPixels * 0.80).toInt()
        val height =
            (MainActivity.getInstance2().resources.displayMetrics.heightPixels * 0.80).toInt()

        actionDialog!!.window!!.setLayout(width, height)

        val title: TextView = actionDialog?.findViewById(R.id.txt_action_title)!!
        title.text = header
        val btnOk: Button = actionDialog.findViewById<Button>(R.id.button_action_ok)!!
        val btnCancel: Button = actionDialog.findViewById<Button>(R.id.button_action_cancel)!!
        val rgChooseOrientation: RadioGroup =
            actionDialog.findViewById<RadioGroup>(R.id.rg_choose_orientation)!!

        // Only the change listener writes this value, and it is attached after the preselection
        // below. So it stays "" until the user actually changes the radio choice.
        var orientationSelected = ""

        // A true "anm_mobile" preference preselects portrait; false or unset preselects landscape.
        if (SessionPrefs.getBooleanPreference("anm_mobile")) {
            rgChooseOrientation.check(R.id.rd_action_portrait)
        } else {
            rgChooseOrientation.check(R.id.rd_action_landscape)
        }

        rgChooseOrientation.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rd_action_portrait -> {
                    orientationSelected = "Portrait"
                }

                R.id.rd_action_landscape -> {
                    orientationSelected = "Landscape"
                }

                else -> {
                    orientationSelected = ""
                }

            }
        }
        btnOk.setOnClickListener {
            actionDialog.dismiss()
            callback?.onResult(orientationSelected)
        }
        // Cancel closes the dialog without calling the callback. With setCancelable(false), this
        // button and OK are the only ways out.
        btnCancel.setOnClickListener {
            actionDialog.dismiss()
        }

        actionDialog.show()
    }
}
