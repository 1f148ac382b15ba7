/*
 * Shows past readings in a RecyclerView. setHistory replaces the rows and refreshes the list,
 * onCreateViewHolder inflates one row layout, and onBindViewHolder hands the item at that position
 * to bindHistory, which fills in date, user ID, blood pressure, pulse and RBS.
 */
package app.medicine

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.helpers.getFormattedHTML
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.model.ShowHistoryModel

class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {
    private val TAG = HistoryAdapter::class.java.simpleName
    /**
     * The adapter's own list of rows. setHistory copies the caller's elements into it, so later
     * changes to the caller's list do not reach the adapter.
     */
    private val items: java.util.ArrayList<ShowHistoryModel> = java.util.ArrayList()

    fun setHistory(historyResponse: List<ShowHistoryModel>) {
        // Clearing first makes each call a replacement rather than an append; an empty list leaves
        // no rows.
        items.clear()
        items.addAll(historyResponse)
        notifyDataSetChanged()
    }


    inner class HistoryViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bindHistory(showHistoryModel: ShowHistoryModel) {
            itemView.findViewById<TextView>(R.id.date_text).text = showHistoryModel.date
            itemView.findViewById<TextView>(R.id.user_id_text).text = showHistoryModel.userID
            // A zero in both systolic and diastolic counts as no reading and shows a dash with the
            // unit hidden. If only one is zero, both are still shown: sys1 120 and diast1 0 give
            // 120/0.
            if (showHistoryModel.sys1 == 0 && showHistoryModel.diast1 == 0) {
                itemView.findViewById<TextView>(R.id.bp_value_text).text = "-"
                itemView.findViewById<TextView>(R.id.bp_unit_text).visibility = View.GONE
            } else {
                // TextUtils.concat keeps any styling in the CharSequences that getFormattedHTML
                // returns. Each number goes in with its own pair of integers and the slash with 0,
                // 0. The trailing space separates the value from the unit text.
                itemView.findViewById<TextView>(R.id.bp_value_text).text = TextUtils.concat(
                    getFormattedHTML(showHistoryModel.sys1.toString(), 90, 140),
                    getFormattedHTML("/", 0, 0),
                    getFormattedHTML(showHistoryModel.diast1.toString(), 60, 90),
                    " "
                )
            }
            // Pulse and RBS follow the same zero-means-missing rule; the pulse placeholder keeps a
            // trailing space like its value branch.
            if (showHistoryModel.bpm == 0) {
                itemView.findViewById<TextView>(R.id.pulse_value_text).text = "- "
                itemView.findViewById<TextView>(R.id.pulse_unit_text).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.pulse_value_text).text = showHistoryModel.bpm.toString() + " "
            }
            if (showHistoryModel.rbs == 0) {
                itemView.findViewById<TextView>(R.id.rbs_value_text).text = "-"
                itemView.findViewById<TextView>(R.id.rbs_unit_text).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.rbs_value_text).text = TextUtils.concat(
                    getFormattedHTML(showHistoryModel.rbs.toString(), 0, 100),
                    " "
                )
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val postView = inflater.inflate(R.layout.show_history_item_layout_cho_edt, parent, false)
        return HistoryViewHolder(postView)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bindHistory(items[position])
    }


    override fun getItemCount(): Int {
        return items.size
    }
}
