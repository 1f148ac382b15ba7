/*
 * Shows a simple message dialog that can only be closed through its OK button.
 */
package app.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.daldanex.ncd.anm.R

object DialogUtils {

    @JvmStatic
    fun showMessageDialog(context: Context?, message: String) {
        // A null context leaves builder null, so the whole chain and show() are skipped and
        // nothing appears.
        val builder: AlertDialog.Builder? = context?.let { AlertDialog.Builder(it) }
        builder?.setMessage(message)?.setCancelable(false)
            ?.setPositiveButton(context!!.resources.getString(R.string.ok)) { dialog: DialogInterface, which: Int ->
                cancelDialog(
                    dialog,
                    which
                )
            }
        val dialog = builder?.create()
        dialog?.show()
    }

    /**
     * Closes the dialog; the button index is ignored.
     */
    private fun cancelDialog(dialog: DialogInterface, i: Int) {
        dialog.cancel()
    }
}
