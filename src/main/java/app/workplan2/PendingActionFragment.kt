/*
 * Shows a three-row list of pending work counts: CBAC, enrollment information and screening. Each
 * count is taken from a session preference or, when that is missing or blank, queried from the
 * database and cached back. onActivityCreated ensures a live loadJob, shows the progress bar and
 * launches an IO coroutine on that job that fetches the three counts in order. A main-thread
 * coroutine on the same job then fills the RecyclerView and hides the bar. onDestroyView cancels
 * the job, so the next onActivityCreated creates a fresh one, and widget lookups go through
 * findCachedView, whose cache is cleared with the view.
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
private object PendingErrorLogger {
    /**
     * Receives null on normal completion and the cancellation cause when onDestroyView cancels the
     * job.
     */
    fun logError(throwable: Throwable?) {
        val message = throwable?.message
        message?.isBlank()
    }
}

/**
 * Helper object for row binding logic
 */
private object PendingRowBinder {
    /**
     * Called by setUp for each row; the count cell gets a yellow background, where the
     * lost-patients list uses red.
     */
    fun bindRow(view: View, item: PendingActionItem) {
        view.findViewById<TextView>(R.id.row_title).text = item.displayLbl
        view.findViewById<TextView>(R.id.row_count).text = item.value
        view.findViewById<TextView>(R.id.row_count).setBackgroundColor(
            view.context.resources.getColor(R.color.yellow)
        )
    }
}

/**
 * Instance fields such as the job and the args bundle outlive detach and attach, while the view
 * and its cache are rebuilt.
 */
class PendingActionFragment : ViewCacheFragment() {
    private lateinit var recyclerView: RecyclerView
    private var items: List<PendingActionItem> = ArrayList()
    /**
     * Reused for every row click, so each click overwrites the previous "workPlanFragment" value.
     */
    private val args = Bundle()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_workplan_row, container, false)
        AnalyticsTracker.tracker.track(
            buildTelemetryJson("WorkPlan", "Pending Action", "Screen Shown", "ASHA")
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
            // Detaching destroys the view, so onDestroyView cancels loadJob and clears the cache
            // before attach inflates a new view.
            ft?.detach(this)?.attach(this)?.commit()
        }
    }

    /**
     * Replaced whenever it has been cancelled, so the load for a rebuilt view starts on a fresh
     * job.
     */
    private lateinit var loadJob: CompletableJob
    /**
     * Written into the bar by initJob; startJobOrCancel launches only while the bar reads zero or
     * less.
     */
    private var progress = 0
    private val maxProgress = 100
    private val delayMs = 4000

    private fun initJob() {
        loadJob = Job()
        loadJob.invokeOnCompletion(PendingErrorLogger::logError)
        findCachedView(R.id.progress_bar)?.let {
            (it as ProgressBar).max = maxProgress
        }
        findCachedView(R.id.progress_bar)?.let {
            (it as ProgressBar).progress = progress
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The job is created when missing or cancelled by a destroyed view, then reused by the view.
        if (!this::loadJob.isInitialized || loadJob.isCancelled) {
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
                // The three fetches run one after another on the IO thread, each a preference read
                // or a blocking query, and the UI update is requested only after all three return.
                updateJobCompleteTextView(
                    fetchPendingCbacCount(),
                    fetchPendingInformationCount(),
                    fetchPendingScreeningCount()
                )
            }
        }
    }

    private fun populateRows(cbac: String, info: String, screening: String) {
        items = listOf(
            PendingActionItem("Pending CBAC", cbac, getString(R.string.lbl_pending_cbac)),
            PendingActionItem("Pending Enrollment Info", info, getString(R.string.lbl_pending_enrollment_info)),
            PendingActionItem("Pending Screening", screening, getString(R.string.lbl_pending_screening))
        )

        setUp(
            recyclerView = recyclerView,
            items = items,
            layoutId = R.layout.row_workplan,
            bindRow = PendingRowBinder::bindRow,
            onItemClick = {
                args.putString("workPlanFragment", key)
                MainActivity.getInstance2().showScreen(63, args)
            }
        )
    }

    private fun fetchPendingCbacCount(): String {
        var pendingCbac = SessionPrefs.getStringPreference("pending_cbac_count")
        if (pendingCbac == null || pendingCbac.isBlank()) {
            // This count comes from queryScalarInt as a single value, whereas the screening count
            // comes from countRows on its query.
            val query = ReportQueries.buildUnscreenedOver30Query(true, "")
            pendingCbac = DatabaseQueries.queryScalarInt(query).toString()
            // Zero is stored as "0", which is not blank, so any stored result, zero included,
            // skips the query on later loads.
            SessionPrefs.setStringPreference("pending_cbac_count", pendingCbac)
        }
        return pendingCbac
    }

    private fun fetchPendingInformationCount(): String {
        var pendingInfo = SessionPrefs.getStringPreference("pending_information_count")
        if (pendingInfo == null || pendingInfo.isBlank()) {
            val query = ReportQueries.buildMissingIdOrPhotoQuery(true, "")
            pendingInfo = DatabaseQueries.queryScalarInt(query).toString()
            SessionPrefs.setStringPreference("pending_information_count", pendingInfo)
        }
        return pendingInfo
    }

    private fun fetchPendingScreeningCount(): String {
        var pendingScreening = SessionPrefs.getStringPreference("pending_screening_count")
        if (pendingScreening == null || pendingScreening.isBlank()) {
            // Unlike the lost-patients list, the last-12-months range is recomputed each time this
            // query runs rather than kept in fields.
            val dateRangeParams = DatePickerHelper.getDateRangeParams(
                AppConstants.DateRange.LAST12MONTHS.value
            ) as HashMap<String, String>
            val query = ReportQueries.buildUncontrolledOpenFollowUpQuery(
                dateRangeParams["start_date"],
                dateRangeParams["end_date"],
                AppConstants.ScreeningCategory.CS.toString(),
                AppConstants.AshaType.CS_ASHA.label,
                WorkPlanFragment2.VILLAGE_FILTER
            )
            pendingScreening = DatabaseQueries.countRows(query).toString()
            SessionPrefs.setStringPreference("pending_screening_count", pendingScreening)
        }
        return pendingScreening
    }

    private fun updateJobCompleteTextView(cbac: String, info: String, screening: String) {
        // The UI update switches to the main thread; this launch is bound to the fragment's
        // job, so cancelling the job stops it.
        CoroutineScope(Dispatchers.Main + loadJob).launch {
            populateRows(cbac, info, screening)
            findCachedView(R.id.progress_bar)?.visibility = View.GONE
        }
    }

    /**
     * Maps view IDs to widgets of the current view only; emptying it in onDestroyView makes
     * lookups after a rebuild reach the new view.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    override fun onDestroyView() {
        super.onDestroyView()
        if (this::loadJob.isInitialized) {
            // Cancelling also cancels the IO fetch launched on this job; the isInitialized guard
            // covers a view destroyed before onActivityCreated created the job.
            loadJob.cancel()
        }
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

    companion object
}
