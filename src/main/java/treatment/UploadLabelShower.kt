/*
 * Makes the fragment's file-upload label visible; nothing here hides it.
 */
package treatment

import android.view.View

fun showUploadLabel(fragment: AddTreatmentFragment) {
    val uploadLabel = fragment.mFileUploadTxt
    uploadLabel.setVisibility(View.VISIBLE)
}
