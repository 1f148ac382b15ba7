/*
 * dp values are multiplied by screen density, so 8 dp at density 2.0 gives 16f; setVisible uses
 * INVISIBLE, so the view keeps its layout space.
 */
package app.animation

import android.view.View

fun View.dpToPxInt(dp: Int): Float{
  return (dp * resources.displayMetrics.density)
}

fun View.dpToPx(dp: Float): Float{
  return (dp * resources.displayMetrics.density)
}

fun View.setVisible(visible: Boolean){
 visibility = if(visible) View.VISIBLE else View.INVISIBLE
}
