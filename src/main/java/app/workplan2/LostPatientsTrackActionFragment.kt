/*
 * Shows a two-row list of follow-up counts, referred-not-reached and lost-to-follow-up. Each count
 * is read from a session preference or, when that is missing or blank, counted from the database
 * and cached back. onActivityCreated shows the progress bar and launches one IO coroutine on
 * loadJob that fetches both counts in order. The results go to a main-thread coroutine that fills
 * the RecyclerView and hides the bar. The two fetches share startDate and endDate, so the second
 * query reuses the date window the first one computed, and widget lookups go through
 * findCachedView, whose cache is emptied when the view is destroyed.
 */
package app.workplan2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsTracker
import app.db.DatabaseQueries
import app.events.buildTelemetryJson
import me.ReportQueries
import app.recycler.setUp
import app.util2.AppConstants
import app.util2.DatePickerHelper
import app.util2.SessionPrefs
import app.workplan3.WorkPlanFragment2
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R

/**
 * Completion handler of the load job; the failure message is read but not reported
 */
private object LostErrorLogger {
    /**
     * invokeOnCompletion passes null when the job completes normally and the cause when it is
     * cancelled or fails, so message is null on success.
     */
    fun logError(throwable: Throwable?) {
        val message = throwable?.message
        message?.isBlank()
    }
}

/**
 * Helper object for row binding logic
 */
private object LostRowBinder {
    /**
     * Called by setUp for each row; the count cell gets a red background, where the pending-action
     * list uses yellow.
     */
    fun bindRow(view: View, item: LostPatientsActionItem) {
        view.findViewById<TextView>(R.id.row_title).text = item.displayLbl
        view.findViewById<TextView>(R.id.row_count).text = item.value
        view.findViewById<TextView>(R.id.row_count).setBackgroundColor(
            view.context.resources.getColor(R.color.red)
        )
    }
}

/**
 * Instance fields outlive detach and attach, so the job, the date window and the args bundle
 * persist while the view and its cache are rebuilt.
 */
class LostPatientsTrackActionFragment : ViewCacheFragment() {
    /**
     * Filled with the last-12-months range by whichever fetch first needs a query, then kept for
     * the life of the instance.
     */
    private var startDate: String? = null
    private var endDate: String? = null
    private lateinit var recyclerView: RecyclerView
    private var items: List<LostPatientsActionItem> = ArrayList()
    /**
     * One bundle is reused for every row click, so each click overwrites the previous
     * "workPlanFragment" value.
     */
    private val args = Bundle()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_workplan_row, container, false)
        AnalyticsTracker.tracker.track(
            buildTelemetryJson(
                "WorkPlan",
                "Lost Patients Action",
                "Screen Shown",
                "ASHA"
            )
        )
        bindRecyclerView(view)
        return view
    }

    private fun bindRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.workplan_recycler_view)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible) {
            // Re-attach the fragment so its view is rebuilt when it becomes visible
            val ft = fragmentManager?.beginTransaction()
            // Detaching destroys the view, which runs onDestroyView and clears the view cache
            // before attach inflates a new one.
            ft?.detach(this)?.attach(this)?.commit()
        }
    }

    /**
     * Created once per fragment instance and not cancelled in this class, so coroutines launched
     * on it keep running across view rebuilds.
     */
    private lateinit var loadJob: CompletableJob
    /**
     * Written into the bar by initJob; startJobOrCancel launches only while the bar reads zero or
     * less.
     */
    private var progress = 0
    private val maxProgress = 100

    private fun initJob() {
        loadJob = Job()
        loadJob.invokeOnCompletion(LostErrorLogger::logError)
        findCachedView(R.id.progress_bar)?.let {
            (it as ProgressBar).max = maxProgress
        }
        findCachedView(R.id.progress_bar)?.let {
            (it as ProgressBar).progress = progress
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!this::loadJob.isInitialized) {
            // Only the first call creates the job and sets the bar's max and progress; later calls
            // reuse the job with whatever the newly inflated bar holds.
            initJob()
        }
        findCachedView(R.id.progress_bar)?.visibility = View.VISIBLE
        findCachedView(R.id.progress_bar)?.let {
            startJobOrCancel(it as ProgressBar, loadJob)
        }
    }

    private fun startJobOrCancel(progressBar: ProgressBar, job: Job) {
        // When the bar already shows progress above zero, nothing is launched and the bar stays
        // visible.
        if (progressBar.progress <= 0) {
            // Counts are read off the main thread and then shown on it
            CoroutineScope(Dispatchers.IO + job).launch {
                // Arguments are evaluated left to right, so the referred count runs first and can
                // fill startDate and endDate for the lost count.
                updateJobCompleteTextView(fetchPendingReferredCount(), fetchPendingLostCount())
            }
        }
    }

    private fun populateRows(referredCount: String, lostCount: String) {
        items = listOf(
            LostPatientsActionItem("Referred not reached", referredCount, getString(R.string.lbl_referred_not_reached)),
            LostPatientsActionItem("Lost to follow up", lostCount, getString(R.string.lost_to_follow_up))
        )

        setUp(
            recyclerView = recyclerView,
            items = items,
            layoutId = R.layout.row_workplan,
            bindRow = LostRowBinder::bindRow,
            onItemClick = {
                args.putString("workPlanFragment", key)
                MainActivity.getInstance2().showScreen(63, args)
            }
        )
    }

    private fun fetchPendingReferredCount(): String {
        var referred = SessionPrefs.getStringPreference("pending_referred_not_reached_count")
        if (referred == null || referred.isBlank()) {
            // Only startDate is tested because both bounds are taken from the same map and are set
            // together.
            if (startDate == null) {
                val dateRangeParams = DatePickerHelper.getDateRangeParams(
                    AppConstants.DateRange.LAST12MONTHS.value
                ) as HashMap<String, String>
                startDate = dateRangeParams["start_date"]
                endDate = dateRangeParams["end_date"]
            }
            val query = ReportQueries.buildOpenFollowUpQuery(
                startDate, endDate,
                AppConstants.ScreeningCategory.S.toString(),
                AppConstants.ScreeningCategory.S.toString(),
                WorkPlanFragment2.VILLAGE_FILTER, false
            )
            // A count of zero is stored as "0", which is not blank, so even an empty result is
            // served from the preference on later loads.
            referred = DatabaseQueries.countRows(query).toString()
            SessionPrefs.setStringPreference("pending_referred_not_reached_count", referred)
        }
        return referred
    }

    private fun fetchPendingLostCount(): String {
        var lost = SessionPrefs.getStringPreference("pending_lost_to_followup_count")
        if (lost == null || lost.isBlank()) {
            if (startDate == null) {
                val dateRangeParams = DatePickerHelper.getDateRangeParams(
                    AppConstants.DateRange.LAST12MONTHS.value
                ) as HashMap<String, String>
                startDate = dateRangeParams["start_date"]
                endDate = dateRangeParams["end_date"]
            }
            val query = ReportQueries.buildOpenFollowUpQuery(
                startDate, endDate,
                AppConstants.ScreeningCategory.LA.toString(),
                AppConstants.AshaType.LA_ASHA.label,
                WorkPlanFragment2.VILLAGE_FILTER, false
            )
            lost = DatabaseQueries.countRows(query).toString()
            SessionPrefs.setStringPreference("pending_lost_to_followup_count", lost)
        }
        return lost
    }

    private fun updateJobCompleteTextView(referred: String, lost: String) {
        GlobalScope.launch(Dispatchers.Main) {
            // This launch is not tied to loadJob; the isAdded check stops getString and the
            // RecyclerView setup from running once the fragment has left its activity.
            if (!isAdded) return@launch
            populateRows(referred, lost)
            findCachedView(R.id.progress_bar)?.visibility = View.GONE
        }
    }

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Clearing here keeps widgets of the destroyed view from being returned after the next
     * onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * Returns null before a view exists or after it is destroyed; such misses are not cached, so a
     * later call tries the lookup again.
     */
    fun findCachedView(id: Int): View? {
        viewCache[id]?.let { return it }
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }
}
