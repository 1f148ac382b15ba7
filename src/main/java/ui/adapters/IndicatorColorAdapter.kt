/*
 * Shows each drawable resource id of the list as one image in a RecyclerView. Holders are bare
 * ImageViews made in code without a layout, and binding only sets the drawable at the given
 * position.
 */
package ui.adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** A row of small indicator icons, one per drawable. */
class IndicatorColorAdapter(private val drawables: ArrayList<Int>) :
    RecyclerView.Adapter<IndicatorColorAdapter.IconHolder>() {

    class IconHolder(val icon: ImageView) : RecyclerView.ViewHolder(icon)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconHolder =
        IconHolder(ImageView(parent.context))

    override fun onBindViewHolder(holder: IconHolder, position: Int) {
        holder.icon.setImageResource(drawables[position])
    }

    override fun getItemCount(): Int = drawables.size
}
