/*
 * Shows a list of work plan items in a RecyclerView and handles the adapter's sub-item clicks.
 * Tapping an item's action icon opens a CustomDialog targeted back at this fragment. Its onResult
 * records the chosen date and reason as a follow-up action, clears the cached pending counts, and
 * tells the detail fragment found under a tag to reload. Items and title are set only through
 * newInstance and are not stored in the fragment's arguments.
 */
package app.workplan3

import adapters.WorkplanAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.form.fragments.BaseFormFragment
import app.util2.SessionPrefs
import app.workplan.CustomDialog
import com.google.gson.JsonObject
import listeners.SubItemClickListener
import model.WorkplanItem
import org.daldanex.ncd.anm.R
import me.ReportQueries

class WorkPlanFragment : BaseFormFragment(), CustomDialog.DialogListener, SubItemClickListener {
    private lateinit var mRecyclerView: RecyclerView
    private var items: List<WorkplanItem>? = null
    private var title: String? = null

    companion object {
        fun newInstance(list: List<WorkplanItem>, title: String): WorkPlanFragment {
            val fragment = WorkPlanFragment()
            fragment.items = list
            fragment.title = title
            return fragment
        }
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // setupRecycler reads mRecyclerView, so bindViews has to run here before the view is
        // handed back.
        val view = inflater.inflate(R.layout.fragment_work_plan_search_item, container, false)
        bindViews(view)
        return view
    }

    private fun setupRecycler() {
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter gets a copy of the items; if items is null, the adapter receives null.
        val adapter = WorkplanAdapter(items?.toList(), title, activity)
        mRecyclerView.adapter = adapter

        // Registering this fragment routes action-icon and score clicks to onActionIconClick and
        // onCbacScoreClick.
        adapter.setSubItemClickListener(this)
        adapter.notifyDataSetChanged()
    }

    private fun bindViews(view: View) {
        mRecyclerView = view.findViewById(R.id.workplan_recycler_view)
    }

    override fun setupViews(view: View?) {
        setupRecycler()
    }

    override fun onResult(selectedDate: String, selectedText: String?, detailJObj: String?, actionType: String?) {
        var actionJsonObj = JsonObject()
        actionJsonObj.addProperty("date", selectedDate)
        actionJsonObj.addProperty("reason", selectedText)
        // A null or blank detail string means there is no follow-up to update, so only a toast is
        // shown.
        if (detailJObj != null && detailJObj.isNotBlank()) {
            // Drop the stored pending counts
            SessionPrefs.removePreference("pending_screening_count")
            SessionPrefs.removePreference("pending_monthly_controlled_count")
            SessionPrefs.removePreference("pending_monthly_uncontrolled_count")
            SessionPrefs.removePreference("pending_specialist_count")
            SessionPrefs.removePreference("pending_referred_not_reached_count")
            SessionPrefs.removePreference("pending_lost_to_followup_count")
            // The action goes in as a JSON string with date and reason properties, alongside the
            // raw detail string, the action type and the reason text.
            ReportQueries.updateFollowUpAction(
                actionJsonObj.toString(),
                detailJObj,
                actionType,
                selectedText
            )
            var fragment =
                activity?.supportFragmentManager?.findFragmentByTag("WORKPLAN_DETAIL_FRAGMENT") as? WorkPlanFragment2
            // This runs only when a WorkPlanFragment2 is registered under that tag; it is then
            // marked as date-range-changed and its tabs are refreshed.
            fragment?.takeIf { it is WorkPlanFragment2 }?.let {
                it.setDateRangeChanged(true)
                it.refreshTabs(true)
            }
        } else {
            Toast.makeText(
                activity,
                getString(R.string.no_active_followup),
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    override fun onActionIconClick(item: WorkplanItem?, position: Int) {
        val dialogFragment = CustomDialog.create(
            item?.followupId,
            item?.id,
            title
        )
        // Targeting this fragment with request code 1 lets the dialog deliver onResult back here.
        dialogFragment.setTargetFragment(this, 1)
        val ft = parentFragmentManager.beginTransaction()
        // Any dialog already shown under the same tag is removed in the same transaction, so
        // repeated taps do not stack dialogs.
        val prev = parentFragmentManager.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }

        // The back-stack entry lets the back button reverse the dialog transaction.
        ft.addToBackStack(null)
        dialogFragment.show(ft, "dialog")

    }

    override fun onCbacScoreClick(item: WorkplanItem?, position: Int) {

        // Only a missing score produces a prompt; clicks on items that already have a score do
        // nothing here.
        if (item?.score == null) {
            Toast.makeText(
                activity,
                getString(R.string.please_complete_cbac_profile),
                Toast.LENGTH_SHORT
            ).show()
        }
    }


}
