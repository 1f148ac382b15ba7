package app.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.b_2
import org.daldanex.ncd.anm.R

object DialogUtils {

    @JvmStatic
    fun showMessageDialog(context: Context?, message: String) {
        // With a null context no builder is made and nothing is shown.
        val builder: b_2.a_2? = context?.let { b_2.a_2(it) }
        // Not cancelable, so only the OK button closes it.
        builder?.g(message)?.d(false)
            ?.i(context!!.resources.getString(R.string.ok)) { dialog: DialogInterface, which: Int ->
                cancelDialog(
                    dialog,
                    which
                )
            }
        val dialog = builder?.a()
        dialog?.show()
    }

    private fun cancelDialog(dialog: DialogInterface, i: Int) {
        // The button index is ignored.
        dialog.cancel()
    }
}
