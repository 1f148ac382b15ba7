package app.workplan3

import app.family.form.FilterSelectedAdapter
import analytics.AnalyticsTracker
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.n0_2
import androidx.lifecycle.x_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import app.util.SettingsDialogs
import app.events.buildTelemetryJson
import filters.FilterChip
import app.form.fragments.BaseFormFragment
import model.WorkplanItem
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import adapters.WorkplanPagerAdapter
import me.ReportQueries
import app.util2.AppConstants.DateRange
import app.util2.DatePickerHelper
import app.util2.ScreeningUtils
import app.workplan.model.WorkPlanViewModel
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class WorkPlanFragment2 : BaseFormFragment(), FilterSelectedAdapter.OnFilterRemoveListener {
    private lateinit var messageView: TextView
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var filterButton: Button
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private var currentList: List<WorkplanItem> = ArrayList()
    private lateinit var tabNameListWithCount: ArrayList<String>
    private var actionType: String? = ""
    private var selectedGender = -1
    private var selectedVillage = -1
    private var startDate: String? = null
    private var endDate: String? = null
    private var tabPosition = 0
    private var isDateFromArgs = false
    private lateinit var progressBar: ProgressBar
    private var liveData: x_2<LinkedHashMap<String, List<WorkplanItem>>>? = null
    private var tabData: LinkedHashMap<String, List<WorkplanItem>>? = null
    private var controlledClause = " and controlled = 1"
    private var uncontrolledClause = " and controlled = 0"
    private var dateRangeChanged = false
    private lateinit var badgeFilterCount: TextView
    private lateinit var filterRecyclerView: RecyclerView
    private var filterCount = 0
    private lateinit var filterSelected: ArrayList<FilterChip>
    private var dateRangeType = DateRange.LAST12MONTHS.value
    private var dateRangeReset = false

    companion object {
        const val VIEW_TYPE_WORKPLAN = "workplan"
        const val KEY_WORK_PLAN_TYPE = "workPlanFragment"
        const val CONTROLLED_FILTER = " and controlled = 1"
        const val UNCONTROLLED_FILTER = " and controlled = 0"
        @JvmField
        val VILLAGE_FILTER = " and village_id IN ( " + ReportQueries.getUserVillageQuery() + " ) "
    }

    private fun loadPendingCbac(query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getPendingCbac(query)

        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadControlledCheckups(startDate: String?, endDate: String?, query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getControlledCheckups(startDate, endDate, query)

        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadPendingScreening(startDate: String?, endDate: String?, query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getPendingScreening(startDate, endDate, query)

        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadUncontrolledCheckups(startDate: String?, endDate: String?, query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getUncontrolledCheckups(startDate, endDate, query)

        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadSpecialistAdvisedVisits(query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getSpecialistAdvisedVisits(startDate, endDate, query)

        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadReferredNotReached(query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getReferredNotReached(startDate, endDate, query)

        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadPendingEnrollmentInfo(query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getPendingEnrollmentInfo(query)
        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadUnactionable(query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getUnactionable(query)
        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun loadLostToFollowUp(query: String?) {
        liveData = n0_2.c(this)
            .a(WorkPlanViewModel::class.java)
            .getLostToFollowUp(startDate, endDate, query)
        liveData?.h(this) {
            this.tabData = it
            populateTabs()
            progressBar.setVisibility(View.GONE)
        }
    }

    private fun applyFilters(searchQuery: String?) {
        filterCount = 0
        var andQuery = StringBuilder().append("")

        // The default date range is not counted as a selected filter
        if (startDate == null) {
            // When no date was ever set, the last 12 months are used as the window. This range
            // does not count toward the badge.
            filterCount--
            val dates = DatePickerHelper.getDateRangeParams(DateRange.LAST12MONTHS.value) as HashMap<String, String>
            startDate = dates["start_date"]
            endDate = dates["end_date"]
        } else {
            // A date that came in through the arguments, including the this-week default from
            // createContentView, is left counted as a real filter.
            if (!isDateFromArgs) {
                filterCount--
            }
        }

        if (!searchQuery.isNullOrBlank()) {
            andQuery.append(searchQuery)
        }

        if (selectedGender >= 0) {
            filterCount++
            val selectedGenderString = ScreeningUtils.getArrayItem(MainActivity.getInstance2(),
                R.array.gender_option,
                selectedGender)
            if (selectedGenderString.equals(
                    a0(R.string.gender_male),
                    true
                )
            ) {
                andQuery.append(" AND gender_id = 'M'")
            } else if (selectedGenderString.equals(
                    a0(R.string.gender_female),
                    true
                )
            ) {
                andQuery.append(" AND gender_id = 'F'")
            } else if (selectedGenderString.equals(
                    a0(R.string.gender_other),
                    true
                )
            ) {
                andQuery.append(" AND gender_id = 'O'")
            }

        }

        // Pending CBAC and Pending Enrollment Info are the only cases whose loaders take no
        // start/end parameters. For them the date window is written into the query against
        // i.created_time. Every other case passes startDate and endDate to its loader instead.
        if (startDate != null && endDate != null) {
            filterCount++
            if (actionType!!.startsWith(
                    "Pending CBAC",
                    false
                ) || actionType!!.startsWith(
                    "Pending Enrollment Info",
                    false
                )
            ) {
                andQuery.append(" AND DATE(i.created_time) between '" + startDate + "' AND '" + endDate + "'")
            }
        }
        // selectedVillage is an index into MainActivity's villageNames, with -1 meaning no village
        // is chosen.
        if (selectedVillage >= 0) {
            filterCount++
            val selectedVillageString =
                MainActivity.getInstance2().villageNames[selectedVillage]
            val villageId = ScreeningUtils.findVillage(selectedVillageString).id
            andQuery.append(" AND village_id = $villageId")
        } else {
            // With no village chosen, results are still limited to the user's villages, so every
            // query always carries some village restriction.
            andQuery.append(WorkPlanFragment2.VILLAGE_FILTER)
        }

        // If a changed range turns out to equal the default last 12 months, it is uncounted again,
        // so the default never shows on the badge. The flag is cleared, so this correction applies
        // once per change.
        if (dateRangeChanged) {
            val v2 = DatePickerHelper.getDateRangeParams(DateRange.LAST12MONTHS.value) as HashMap<String, String>
            val v2StartDate = v2["start_date"]
            val v2EndDate = v2["end_date"]
            if (startDate.equals(
                    v2StartDate,
                    true
                ) && endDate.equals(
                    v2EndDate,
                    true
                )
            ) {
                filterCount--
            }
            dateRangeChanged = false
        }


        // actionType is compared ignoring case. A value that matches none of the branches loads
        // nothing, and the progress bar stays as it was.
        if (actionType.equals("Pending Screening", true)) {
            loadPendingScreening(startDate, endDate, andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_FIXED)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_pending_screening))
            trackScreen("Workplan", "Pending Screening")

        }
        // for all pending cbac
        else if (actionType.equals("Pending CBAC", true)) {
            loadPendingCbac(andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_pending_cbac))
            trackScreen("Workplan", "Pending CBAC")
        }
        //for all pending additional enrollment info
        else if (actionType.equals("Pending Enrollment Info", true)) {
            loadPendingEnrollmentInfo(andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_pending_enrollment_info))
            trackScreen("Workplan", "Pending Enrollment Info")
            messageView.setText(R.string.lbl_additional_enrollment_info_message)
        }

        // for monthly uncontrolled checkups
        else if (actionType.equals("Monthly Check up - Uncontrolled", true)) {
            loadUncontrolledCheckups(startDate, endDate, andQuery.toString() + uncontrolledClause)
            tabLayout.setTabMode(TabLayout.MODE_FIXED)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_uncontrolled_monthly_check_up))
            trackScreen("Workplan", "Monthly Check up - Uncontrolled")
        }
        //for monthly controlled checkups
        else if (actionType.equals("Monthly Check up - Controlled", true)) {
            loadControlledCheckups(startDate, endDate, andQuery.toString() + controlledClause)
            tabLayout.setTabMode(TabLayout.MODE_FIXED)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_controlled_monthly_check_up))
            trackScreen("Workplan", "Monthly Check up - Controlled")
        }
        //for pending specialist advised visit
        else if (actionType.equals("Specialist advised visit", true)) {
            loadSpecialistAdvisedVisits(andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_FIXED)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_specialist_advice_visit))
            trackScreen("Workplan", "Specialist advised visit")
        }
        //for referred not reached
        else if (actionType.equals("Referred not reached", true)) {
            loadReferredNotReached(andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_referred_not_reached))
            trackScreen("Workplan", "Referred not reached")

        }
        //for lost to follow up
        else if (actionType.equals("Lost to follow up", true)) {
            loadLostToFollowUp(andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_FIXED)
            SettingsDialogs.setToolbarTitle(a0(R.string.lost_to_follow_up))
            trackScreen("Workplan", "Lost to follow up")
        }
        //for Unactionable
        else if (actionType.equals("Unactionable", true)) {
            // Unactionable is the only case here that does not call trackScreen.
            loadUnactionable(andQuery.toString())
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
            SettingsDialogs.setToolbarTitle(a0(R.string.lbl_unactionable))
        }

        // The badge is set right away from the computed count, before the loader delivers any
        // data.
        badgeFilterCount.text = filterCount.toString()
        viewPager.j(tabPosition, true)
    }

    private fun bindViews(view: View) {
        messageView = view.findViewById(R.id.work_plan_message)
        viewPager = view.findViewById(R.id.work_plan_action_view_pager)
        tabLayout = view.findViewById(R.id.work_plan_action_tab)
        filterButton = view.findViewById(R.id.work_plan_filter_button)
        searchButton = view.findViewById(R.id.work_plan_button_search)
        searchEditText = view.findViewById(R.id.work_plan_edit_text_search_item)
        badgeFilterCount = view.findViewById(R.id.work_plan_badge_notification_filter)
        filterRecyclerView = view.findViewById(R.id.work_plan_filter_recycler_view)
        progressBar = view.findViewById(R.id.progress_bar_view)

        filterSelected = arrayListOf()

        filterButton.setOnClickListener {
            val bundle = Bundle()
            // These keys must match the ones read back in createContentView. The start date
            // travels under "start_end", not "start_date".
            bundle.putInt("gender", selectedGender)
            bundle.putInt("village", selectedVillage)
            bundle.putString("start_end", startDate)
            bundle.putString("end_date", endDate)
            bundle.putString("date_range_view_type_workplan", VIEW_TYPE_WORKPLAN)
            bundle.putString(KEY_WORK_PLAN_TYPE, actionType)
            bundle.putInt("date_range_type", dateRangeType)
            // The current tab is passed along, so the fragment can reopen on the same tab when it
            // comes back from the filter screen.
            bundle.putInt("tab_position", viewPager.currentItem)
            MainActivity.getInstance2()
                .showScreen(
                    64,
                    bundle
                )

        }

        searchButton.setOnClickListener {
            val searchQuery = searchEditText.text.toString()
            // A blank search is refused, so applyFilters only receives a non-empty search clause
            // from this button.
            if (searchQuery.isEmpty()) {
                Toast.makeText(
                    t(),
                    a0(R.string.search_text_cannot_be_empty),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // Quotes are doubled so the search text stays inside the SQL literal
                val escapedQuery = searchQuery.replace("'", "''")
                // The CBAC and Enrollment Info queries use the alias i for the person columns. The
                // other types use the bare column names.
                val searchQueries = if (actionType!!.startsWith(
                        "Pending CBAC",
                        false
                    ) || actionType!!.startsWith("Pending Enrollment Info", false)
                ) {
                    " AND i.name LIKE '%" + escapedQuery + "%'" + " OR i.surname LIKE '%" + escapedQuery + "%'" + " OR i.mobile_number LIKE '%" + escapedQuery + "%'"
                } else {
                    " AND name LIKE '%" + escapedQuery + "%'" + " OR surname LIKE '%" + escapedQuery + "%'" + " OR " + "mobile_number LIKE '%" + escapedQuery + "%'"
                }

                progressBar.setVisibility(View.VISIBLE)
                applyFilters(searchQueries)
            }
        }

        filterRecyclerView.layoutManager =
            LinearLayoutManager(MainActivity.getInstance2()).apply {
                this.y2(LinearLayoutManager.HORIZONTAL)
            }
        val filterAdapter = FilterSelectedAdapter(t(), filterSelected, this)
        filterRecyclerView.adapter = filterAdapter
        filterAdapter.l()
    }
    /**
     * Logs a "Screen Shown" telemetry event with the role "ASHA", tagged with the workplan type
     * name.
     */
    private fun trackScreen(eventName: String, args: String) {
        AnalyticsTracker.tracker.track(
            buildTelemetryJson(
                eventName, args,
                "Screen Shown", "ASHA"
            )
        )
    }

    /**
     * tabData must already be set, which the loader observers do before calling this. A
     * LinkedHashMap keeps the query's key order, so the tabs appear in that order.
     */
    private fun populateTabs() {
        tabNameListWithCount = ArrayList()

        for ((key, value) in tabData!!) {
            // The label holds the key and its row count on two lines. For example, key "Due" with
            // 3 items becomes "Due\n(3)".
            tabNameListWithCount.add(key + "\n(" + value.size + ")")
            // Only the last entry of the map is left in currentList.
            currentList = value as MutableList<WorkplanItem>
        }
        // A new adapter and a new mediator are created on every delivery, so the tabs are rebuilt
        // from scratch each time the data changes.
        val adapter = WorkplanPagerAdapter(this, tabData!!)
        viewPager.setAdapter(adapter)
        adapter.l()

        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab: TabLayout.g_2, position: Int ->
            run {
                tab.r(
                    tabNameListWithCount[position]
                )
            }
            viewPager.j(tabPosition, true)
        }.a()
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_work_plan_action_search_item, container, false)
        bindViews(view)
        // Missing int arguments fall back to -1 (no filter) for gender and village, 6 for the date
        // range type, and tab 0.
        if (y() != null) {
            actionType = y()?.getString(KEY_WORK_PLAN_TYPE)
            selectedGender = y()?.getInt("gender", -1) ?: 0
            selectedVillage = y()?.getInt("village", -1) ?: 0
            startDate = y()?.getString("start_end", null)
            endDate = y()?.getString("end_date", null)
            dateRangeType = y()?.getInt("date_range_type", 6) ?: 6
            tabPosition = y()?.getInt("tab_position", 0) ?: 0

            // A start date in the arguments marks the range as user-chosen, so applyFilters counts
            // it on the badge.
            if (startDate != null) {
                isDateFromArgs = true
            }
        }

        // Chips are rebuilt from the restored selections, one per active filter, in the order
        // gender, village, date range.
        if (selectedGender >= 0) {
            filterCount++
            val filterChip = FilterChip().apply {
                setKey("gender")
                setValue(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.gender_option, selectedGender))
            }
            filterSelected.add(filterChip)
        }
        if (selectedVillage >= 0) {
            filterCount++
            val filterChip = FilterChip().apply {
                setKey("village")
                setValue(MainActivity.getInstance2().villageNames[selectedVillage])
            }
            filterSelected.add(filterChip)
        }
        if (startDate != null && endDate != null) {
            filterCount++
            val filterChip = FilterChip().apply {
                setKey("date_range")
                setValue("$startDate to $endDate")
                setValue(DateRange.fromValue(dateRangeType).toString())
            }
            filterSelected.add(filterChip)
        }

        // Any restored selection goes straight to refreshTabs(true), which runs applyFilters with
        // those selections.
        if (selectedGender >= 0 || selectedVillage >= 0 || (startDate != null && endDate != null)) {
            refreshTabs(true)
        } else {
            // With nothing restored, the screen opens on this week's range. isDateFromArgs is set
            // to true so that this range counts as a chosen filter, and a date chip is shown for
            // it.
            dateRangeType = 0

            if (startDate == null) {
                val dates = DatePickerHelper.getDateRangeParams(DateRange.THISWEEK.value) as HashMap<String, String>
                startDate = dates["start_date"]
                endDate = dates["end_date"]
                isDateFromArgs = true
                val filterChip = FilterChip().apply {
                    setKey("date_range")
                    setValue("$startDate to $endDate")
                    setValue(DateRange.fromValue(dateRangeType).toString())
                }
                filterSelected.add(filterChip)
                // A fresh adapter is set because a chip was added after bindViews had already
                // attached one.
                val filterAdapter = FilterSelectedAdapter(t(), filterSelected, this)
                filterRecyclerView.adapter = filterAdapter
                filterAdapter.l()
            }
            refreshTabs(true)
        }
        return view
    }

    override fun onFilterRemoved(adapter: FilterSelectedAdapter?, chip: FilterChip?) {
        // chip must not be null. Each key clears only its own selection, and -1 means unselected.
        if ((chip!!.getKey().equals(
                "gender",
                true
            ))
        ) {
            selectedGender = -1
        }
        if ((chip.getKey().equals(
                "village",
                true
            ))
        ) {
            selectedVillage = -1
        }
        if ((chip.getKey().equals(
                "date_range",
                true
            ))
        ) {
            // Clearing the dates makes applyFilters fall back to the last 12 months, uncounted.
            // Type 6 is the same fallback value used when reading arguments.
            startDate = null
            endDate = null
            dateRangeType = 6
            dateRangeReset = true
        }
        // dateRangeReset is never set back to false, so after one date chip is removed, every
        // later removal also clears the date range.
        if (dateRangeReset) {
            startDate = null
            endDate = null
            dateRangeType = 6
        }
        progressBar.setVisibility(View.VISIBLE)
        // The visible tab is saved first so the reload reopens on it.
        tabPosition = viewPager.getCurrentItem()
        applyFilters(null)
        // The chip is removed from the list only after the new query has been started.
        adapter?.removeItem(chip)
    }

    override fun setupViews(view: View?) {}

    fun setDateRangeChanged(changed: Boolean) {
        dateRangeChanged = changed
    }

    /**
     * When isFromHome is false, only the village restriction and the controlled/uncontrolled
     * clause are applied. Gender, the chosen village and any search are ignored. When it is true,
     * the full filter state goes through applyFilters.
     */
    fun refreshTabs(isFromHome: Boolean) {
        if (!isFromHome) {
            // If no range was ever set, the last 12 months are filled in, matching the default in
            // applyFilters.
            if (startDate == null) {
                val dates = DatePickerHelper.getDateRangeParams(DateRange.LAST12MONTHS.value) as HashMap<String, String>
                startDate = dates["start_date"]
                endDate = dates["end_date"]
            }
            if (actionType.equals(
                    "Pending Screening",
                    true
                )
            ) {
                loadPendingScreening(startDate, endDate, WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_FIXED)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_pending_screening))

                AnalyticsTracker.tracker.track(
                    buildTelemetryJson(
                        "Workplan", "Button Pressed ",
                        "Pending ACTION SCREENING", ""
                    )
                )
            } else if (actionType.equals(
                    "Pending CBAC",
                    true
                )
            ) {
                loadPendingCbac(WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_pending_cbac))
            } else if (actionType.equals(
                    "Pending Enrollment Info",
                    true
                )
            ) {
                loadPendingEnrollmentInfo(WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_pending_enrollment_info))
            } else if (actionType.equals(
                    "Monthly Check up - Uncontrolled",
                    true
                )
            ) {
                loadUncontrolledCheckups(
                    startDate,
                    endDate,
                    WorkPlanFragment2.VILLAGE_FILTER + uncontrolledClause
                )
                tabLayout.setTabMode(TabLayout.MODE_FIXED)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_uncontrolled_monthly_check_up))
            } else if (actionType.equals(
                    "Monthly Check up - Controlled",
                    true
                )
            ) {
                loadControlledCheckups(
                    startDate,
                    endDate,
                    WorkPlanFragment2.VILLAGE_FILTER + controlledClause
                )
                tabLayout.setTabMode(TabLayout.MODE_FIXED)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_controlled_monthly_check_up))
            } else if (actionType.equals(
                    "Specialist advised visit",
                    true
                )
            ) {
                // These loaders read startDate and endDate from the fields rather than from
                // parameters.
                loadSpecialistAdvisedVisits(WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_FIXED)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_specialist_advice_visit))
            } else if (actionType.equals(
                    "Referred not reached",
                    true
                )
            ) {
                loadReferredNotReached(WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_referred_not_reached))

            } else if (actionType.equals(
                    "Lost to follow up",
                    true
                )
            ) {
                loadLostToFollowUp(WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_FIXED)
                SettingsDialogs.setToolbarTitle(a0(R.string.lost_to_follow_up))
            } else if (actionType.equals(
                    "Unactionable",
                    true
                )
            ) {
                loadUnactionable(WorkPlanFragment2.VILLAGE_FILTER)
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE)
                SettingsDialogs.setToolbarTitle(a0(R.string.lbl_unactionable))
            }
            progressBar.setVisibility(View.VISIBLE)
        } else {
            if (dateRangeChanged) {
                // After a range change, the current tab is kept so the pager returns to it.
                tabPosition = viewPager.getCurrentItem()
            }
            progressBar.setVisibility(View.VISIBLE)
            applyFilters(null)
            // This adapter is built from tabData as it stands before the new query answers. The
            // observer rebuilds the adapter again once the data arrives.
            tabData?.let {
                val adapter = WorkplanPagerAdapter(this, it)
                viewPager.setAdapter(adapter)
                adapter.l()
            }
        }
    }
}
