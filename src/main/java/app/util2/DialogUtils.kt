/*
 * Dialog helpers: resizeDialog sets a dialog's window width to a fraction of the display's
 * physical width, and showMessageDialog builds, fills in and shows a message dialog on the
 * activity returned by MainActivity.getInstance2().
 */
package app.util2

import android.app.Dialog
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.DisplayCompat

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R

class DialogUtils {
    companion object {
        fun resizeDialog(mContext: Context?, dialog: Dialog, weightOfWidth: Float): Dialog {
            // If mContext is null, the safe call gives null and the cast to DisplayManager throws.
            val displayManager =
                mContext?.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val metrics =
                DisplayCompat.getMode(mContext, displayManager.getDisplay(0))

            // The width comes from the current mode of display 0, so 1080 px times 0.9 gives 972;
            // the fractional part is dropped.
            val width = (metrics.getPhysicalWidth().times(weightOfWidth)).toInt()
            val layoutParams = WindowManager.LayoutParams()
            // Copying the existing attributes first keeps every other window setting, so only the
            // width is overridden.
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = width

            dialog.window?.attributes = layoutParams
            return dialog
        }

        fun showMessageDialog(message: String, popUpLayout: Int, cancelable: Boolean): Dialog {
            val builder: Dialog = Dialog(MainActivity.getInstance2())
            builder.setContentView(popUpLayout)
            builder.setCancelable(cancelable)
            // popUpLayout must contain cphm_gen_message_value; if it is missing, findViewById
            // returns null and this line throws.
            val dlg_text = builder.findViewById<TextView>(R.id.cphm_gen_message_value)!!
            dlg_text.text = message
            dlg_text.setTextColor(ContextCompat.getColor(MainActivity.getInstance2(), R.color.black))
            builder.show()
            return builder

        }
    }
}
