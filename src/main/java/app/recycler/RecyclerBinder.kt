/*
 * Builds a one-off adapter inline. Every row is a bare ViewHolder whose itemView is handed to
 * bindRow, so callers look up their own child views. The items list is read by position on each
 * bind and is not copied.
 */
package app.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows items in recyclerView as a vertical list, one layoutId row each, filled by bindRow; a tap
 * on a row runs onItemClick on its item.
 */
fun <T> setUp(
    recyclerView: RecyclerView,
    items: List<T>,
    layoutId: Int,
    bindRow: (View, T) -> Unit,
    onItemClick: T.() -> Unit
) {
    // A layout manager the caller has already set, such as a grid, is kept; only a missing one is
    // replaced with a vertical LinearLayoutManager.
    if (recyclerView.layoutManager == null) {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }
    // Each call installs a new adapter, and no notify calls are made, so showing changed items
    // needs another setUp call.
    recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            bindRow(holder.itemView, item)
            // The listener is set again on every bind because holders are recycled, so a tap
            // always acts on the item currently bound to that row.
            holder.itemView.setOnClickListener { item.onItemClick() }
        }

        override fun getItemCount(): Int = items.size
    }
}
