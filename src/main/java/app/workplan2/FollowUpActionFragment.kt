/*
 * Displays a list of three pending follow-up counts and lets the user open a detail screen by
 * tapping a row. onCreateView inflates the layout and binds the RecyclerView, then
 * onActivityCreated shows the progress bar and launches a background coroutine on the shared job.
 * That coroutine computes the three counts one after another, and each count is read from
 * SessionPrefs or queried and stored there. It then switches to the main thread to build the rows
 * and hide the progress bar. Each time the page becomes visible, the fragment is detached and
 * re-attached, which recreates its view and repeats this path.
 */
package app.workplan2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import analytics.AnalyticsTracker
import app.db.DatabaseQueries
import app.events.buildTelemetryJson
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import app.recycler.setUp
import app.workplan3.WorkPlanFragment2
import me.ReportQueries
import app.util2.AppConstants
import app.util2.DatePickerHelper
import app.util2.SessionPrefs

class FollowUpActionFragment : ViewCacheFragment() {

    /**
     * Nothing in this class reassigns this value, so it stays 0. initJob writes it to the progress
     * bar, which keeps the progress <= 0 check in startJobOrCancel passing.
     */
    private var progress = 0
    /**
     * Keyed by view id. It is cleared in onDestroyView so that views from a destroyed hierarchy
     * are never returned after the view is recreated.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private lateinit var job: CompletableJob
    private lateinit var mRecyclerView: RecyclerView
    /**
     * A single bundle is reused for every click, so each tap overwrites the same
     * "workPlanFragment" entry.
     */
    private val bundle = Bundle()
    private val maxProgress = 100
    private val maxDurationMs = 4000
    /**
     * Filled lazily by whichever compute method runs first and then shared by the other two. Only
     * startDate is null-checked, because both dates are assigned together.
     */
    private var startDate: String? = null
    private var endDate: String? = null

    companion object

    private var workPlanItems: List<FollowUpActionItem> = ArrayList()

    /**
     * Runs on the main thread from updateJobCompleteTextView. It needs mRecyclerView already bound
     * by onCreateView, because that property is lateinit and reading it earlier throws.
     */
    private fun setUpWorkPlanList(uncontrolledCount: String?, controlledCount: String?, specialistCount: String?) {
        workPlanItems = listOf(
            FollowUpActionItem(
                key = "Monthly Check up - Uncontrolled",
                value = uncontrolledCount,
                displayLbl = (getString(R.string.lbl_uncontrolled_monthly_check_up))
            ),
            FollowUpActionItem(
                key = "Monthly Check up - Controlled",
                value = controlledCount,
                displayLbl = (getString(R.string.lbl_controlled_monthly_check_up))
            ),
            FollowUpActionItem(
                key = "Specialist advised visit",
                value = specialistCount,
                displayLbl = getString(R.string.lbl_specialist_advice_visit)
            )

        )

        setUp(
            recyclerView = mRecyclerView,
            items = workPlanItems,
            layoutId = R.layout.row_workplan,
            bindRow = RowBinder::bindRow,
            onItemClick = {
                bundle.putString("workPlanFragment", key)
                MainActivity.getInstance2()
                    .showScreen(63, bundle)
            }
        )

    }

    /**
     * Runs once per fragment instance. The completion handler also fires on normal completion;
     * there throwable is null, so the fallback text is logged.
     */
    private fun initJob() {
        job = Job().apply {
            invokeOnCompletion { throwable ->
                val message = throwable?.message.takeIf { !it.isNullOrBlank() } ?: "Unknown cancellation error."
                Log.d(AppConstants.TAG, "$job was cancelled. Reason: $message")
            }
        }
        (findCachedView(R.id.progress_bar) as ProgressBar?)?.max = maxProgress
        (findCachedView(R.id.progress_bar) as ProgressBar?)?.progress = progress
    }

    /**
     * Returns the cached preference when it is non-blank. Otherwise it runs the query over the
     * last-12-months range and caches the string result. Once a value such as "0" is stored, it is
     * non-blank and is reused without querying again.
     */
    private fun computePendingUncontrolledCount(): String? {
        return SessionPrefs.getStringPreference("pending_monthly_uncontrolled_count")
            .takeUnless { it.isNullOrBlank() } ?: run {
                if (startDate == null) {
                    val dateRangeMap =
                        DatePickerHelper.getDateRangeParams(AppConstants.DateRange.LAST12MONTHS.value) as HashMap<String, String>

                    startDate = dateRangeMap["start_date"]
                    endDate = dateRangeMap["end_date"]
                }

                // Filter strings are concatenated, so the query sees the village filter followed
                // by the uncontrolled filter.
                val filter = WorkPlanFragment2.VILLAGE_FILTER + WorkPlanFragment2.UNCONTROLLED_FILTER
                val uncontrolledQuery = ReportQueries.buildOpenFollowUpQuery(
                    startDate, endDate,
                    AppConstants.ScreeningCategory.M.toString(),
                    AppConstants.AshaType.M_ASHA.label,
                    filter,
                    false
                )
                val uncontrolledCount =
                    DatabaseQueries.countByControlStatus(uncontrolledQuery, "UNCONTROLLED")
                // The result is stored under the same key that is read above, so the next call
                // takes the cached branch.
                return "$uncontrolledCount".also {
                    SessionPrefs.setStringPreference(
                        "pending_monthly_uncontrolled_count",
                        it
                    )
                }
            }
    }

    /**
     * Same flow as computePendingUncontrolledCount, but with the controlled filter and its own
     * preference key.
     */
    private fun computePendingControlledCount(): String? {
        return SessionPrefs.getStringPreference("pending_monthly_controlled_count")
            .takeUnless { it.isNullOrBlank() } ?: run {
                if (startDate == null) {
                    val dateRangeMap =
                        DatePickerHelper.getDateRangeParams(AppConstants.DateRange.LAST12MONTHS.value) as HashMap<String, String>

                    startDate = dateRangeMap["start_date"]
                    endDate = dateRangeMap["end_date"]
                }

                val filter = WorkPlanFragment2.VILLAGE_FILTER + WorkPlanFragment2.CONTROLLED_FILTER
                val controlledQuery = ReportQueries.buildOpenFollowUpQuery(
                    startDate, endDate,
                    AppConstants.ScreeningCategory.M.toString(),
                    AppConstants.AshaType.M_ASHA.label,
                    filter,
                    false
                )
                val controlledCount =
                    DatabaseQueries.countByControlStatus(controlledQuery, "CONTROLLED")
                return "$controlledCount".also {
                    SessionPrefs.setStringPreference(
                        "pending_monthly_controlled_count",
                        it
                    )
                }
            }
    }
    
    /**
     * Unlike the other two counts, this one adds two queries: open follow-ups in the E category
     * and referred follow-ups, both with only the village filter.
     */
    private fun computePendingSpecialistCount(): String? {

        return SessionPrefs.getStringPreference("pending_specialist_count")
            .takeUnless { it.isNullOrBlank() } ?: run {

                if (startDate == null) {
                    val dateRangeMap =
                        DatePickerHelper.getDateRangeParams(AppConstants.DateRange.LAST12MONTHS.value) as HashMap<String, String>

                    startDate = dateRangeMap["start_date"]
                    endDate = dateRangeMap["end_date"]
                }

                val filter = WorkPlanFragment2.VILLAGE_FILTER
                val pendingQuery = ReportQueries.buildOpenFollowUpQuery(
                    startDate,
                    endDate,
                    AppConstants.ScreeningCategory.E.toString(),
                    AppConstants.AshaType.E_ASHA.label,
                    filter,
                    false
                )!!
                // The row count must parse as an Int after toString(); otherwise toInt() throws
                // inside the coroutine.
                val followupCount = DatabaseQueries.countRows(pendingQuery).toString().toInt()

                val referredQuery = ReportQueries.buildReferredFollowUpQuery(
                    startDate,
                    endDate,
                    filter,
                    false
                )
                val referredCount = DatabaseQueries.countRows(referredQuery)!!

                // The two counts are summed before caching; for example, 5 follow-ups and 2
                // referred give "7".
                val recordCount = "${followupCount + referredCount}"
                return recordCount.also {
                    SessionPrefs.setStringPreference("pending_specialist_count", recordCount)
                }
            }
    }

    private object RowBinder {
        /**
         * Fills one row: the title from displayLbl, and the count text from value on an orange
         * background.
         */
        fun bindRow(view: View, item: FollowUpActionItem) {
            view.findViewById<TextView>(R.id.row_title).text = item.displayLbl
            view.findViewById<TextView>(R.id.row_count).apply {
                text = item.value
                setBackgroundColor(context.resources.getColor((R.color.orange)))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_workplan_row, container, false)
        // A tracking event is sent on every view creation, which includes each detach/attach in
        // setMenuVisibility.
        AnalyticsTracker.tracker.track(buildTelemetryJson("WorkPlan", "Follow up Action" , "Button Pressed ", "ASHA"))
        bindRecyclerView(view)
        return view
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        // detach and re-attach to reload the list when the page becomes visible
        if (menuVisible) {
            // When fragmentManager is null, the safe calls skip the transaction entirely.
            val ft: FragmentTransaction? = fragmentManager?.beginTransaction()
            val detach = ft?.detach(this)?.attach(this)
            detach?.commit()
        }

    }

    /**
     * The job is created only once and reused across view recreations. The progress bar is looked
     * up in the current view each time.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // show progress loader while coroutine job completes
        if (!::job.isInitialized) {
            initJob()
        }
        findCachedView(R.id.progress_bar)?.visibility = View.VISIBLE
        (findCachedView(R.id.progress_bar) as ProgressBar?)?.let { startJobOrCancel(it, job) }
    }

    private fun bindRecyclerView(view: View) {
        mRecyclerView = view.findViewById(R.id.workplan_recycler_view)
    }

    /**
     * The three counts are computed sequentially on Dispatchers.Default, in argument order, before
     * the result is handed to the main thread.
     */
    private fun startJobOrCancel(progressBar: ProgressBar, job: Job) {
        if(progressBar.progress <= 0) {
            val scope = CoroutineScope(Dispatchers.Default + job)
            scope.launch {
                updateJobCompleteTextView(computePendingUncontrolledCount(),
                    computePendingControlledCount(),
                    computePendingSpecialistCount())
            }
        }
    }


    private fun updateJobCompleteTextView(uncontrolledCount: String?,
                                          controlledCount: String?, followupCount: String?) {
        // By the time this runs, the fragment may be detached or its view destroyed. The guard
        // stops rows being bound to a view that no longer exists.
        GlobalScope.launch(Dispatchers.Main) {
            if (!isAdded || view == null) return@launch
            setUpWorkPlanList(uncontrolledCount,
                controlledCount, followupCount)
            findCachedView(R.id.progress_bar)?.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Overrides ViewCacheFragment's hook. Here it only empties the local cache.
     */
    override fun clearViews() {
        viewCache.clear()
    }

    /**
     * Returns the cached view when there is one. Otherwise it searches the current view and caches
     * the match. It returns null, and caches nothing, when there is no view or the id is not
     * found.
     */
    fun findCachedView(id: Int): View? {
        viewCache[id]?.let {
            return it
        }
        view?.findViewById<View>(id)
            ?.let {
            viewCache[id] = it
            return it
        }
        return null
    }

}
