/*
 * Shows a subcenter's incentive metrics for one month across five tabs, loading either the month's
 * saved program metrics or a fetched NCD record, and saving changes back. onCreateView sets the
 * date and DAO, loads programMetrics, works out lastYear and lastMonth from stored configuration,
 * then builds the tabs and shows tab 0. Tab fragments report entries through onItemsLoaded, where
 * a background thread writes them into programMetrics' latest section and, once loading is over,
 * first pushes the old values onto history. The handler then runs trimHistory on the main thread,
 * which saves the metrics. year, month, programMetrics and loadingFlag are shared by all these
 * paths.
 */
package app.incentive2

import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import app.callback.KeyValueCallback
import app.callback.ListCallback
import app.incentive.IncentiveQueries
import app.util.DateUtils
import app.util2.ScreeningUtils

import app.metrics.PercentageCalculator
import app.model.IncentiveEntry
import app.model.NcdIncentiveData
import app.model.RchMetrics
import app.model.SelfReportedMetrics
import app.model.TbMetrics
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.table.DatabaseTableConfig
import app.response.IncentiveResponse
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.History
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import org.daldanex.ncd.common.ormlite.subcenter_profile
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

class IncentiveTabsFragment : Fragment(), ListCallback {
    /**
     * Selected year, which every data key is built from; setMonth changes it.
     */
    private var year = 0
    /**
     * Kept one below the month number used in keys and comparisons, so every key builder is given
     * month + 1.
     */
    private var month = 0
    private var subcenter: subcenter_profile? = null
    private var dao: RuntimeExceptionDao<subcenter_profile, Int>? = null
    /**
     * Last configuration value from computeLastMonth; it is passed to the tab fragments and
     * becomes the tail of setMonth's cutoff string.
     */
    private var lastMonth = 0
    /**
     * Holds the rounded target from computeTotalTarget despite its name, and is passed to the
     * first two tabs.
     */
    private var lastYear = 0
    private var programMetrics: ProgramMetrics = ProgramMetrics()
    private lateinit var tabLayout: TabLayout
    /**
     * Starts as "" and is set to null once clearMetrics receives fetched NCD data, so the earned
     * tab receives null for fetched months.
     */
    private var savedKey: String? = ""
    /**
     * Created in initViews on the main thread, so callbacks posted from MetricsUpdateThread run on
     * the main thread.
     */
    private lateinit var mHandler:Handler

    /**
     * True until the first MetricsUpdateThread finishes, so the first update after opening
     * overwrites latest without adding a history entry.
     */
    private var loadingFlag = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_tab_incentives, container, false)

        // initViews must run first: it sets year, month and dao, which refreshSaveKey and later
        // saves read.
        initViews(view)
        refreshSaveKey()

        // Both values must be ready before setupTabs, because showTab(0) passes them to the first
        // tab.
        lastYear = computeTotalTarget()
        lastMonth = computeLastMonth()
        setupTabs()

        return view
    }

    override fun onItemsLoaded(type: Int, entries: List<IncentiveEntry>) {
        // The update runs off the main thread; trimHistory, which also saves, is handed over as
        // the callback the thread posts when done.
        MetricsUpdateThread(type, this, entries, Runnable { trimHistory() }).start()
        // The dialog is queued right after the thread starts, without waiting for the update or
        // the save.
        activity?.runOnUiThread { showSavedToast() }
    }

    /**
     * Returns the value of the last configuration, using the default list when the subcenter has
     * none; it returns 0 if both lists are empty. A null value fails the non-null assertion, and a
     * non-numeric one makes toInt throw.
     */
    private fun computeLastMonth(): Int {
        var configs = IncentiveQueries.getIncentiveConfigurationsForSubcenter()
        if (configs.isEmpty()) {
            configs = IncentiveQueries.getDefaultIncentiveConfigurations()
        }

        var last: Int = 0
        for (i in configs.indices) {
            // Each pass overwrites last, so only the final entry counts.
            last = configs[i].value?.toInt()!!
        }
        return last
    }

    /**
     * Sums the numeric value of every stored profile update and returns 37 percent of the sum,
     * rounded. For values "10" and "20": 30 * 37 / 100 = 11.1, which rounds to 11. With a null or
     * empty list the sum stays 0 and the result is 0.
     */
    private fun computeTotalTarget(): Int {
        var totalTarget: Double? = null
        var totalTargetNo: Int? = 0
        val list = IncentiveQueries.getSubcenterProfileUpdates()
        if (list != null) {
            for (i in list.indices) {
                val metricsType = object : TypeToken<IncentiveResponse>() {}.type
                // Each update's data column is parsed as JSON into an IncentiveResponse.
                val response = Gson().fromJson<IncentiveResponse>(list[i].data, metricsType)
                val target = response.value

                // Null or blank values are skipped; any other non-numeric value makes toInt throw.
                if (target != null && !TextUtils.isEmpty(target)) {
                    if (totalTargetNo != null) {
                        totalTargetNo += target.toInt()
                    } else {
                        totalTargetNo = null
                    }
                }

            }
        }
        if (totalTargetNo != null) {
            // Multiplying by a Double keeps the fraction until roundToInt.
            totalTarget = (totalTargetNo * 37.toDouble()) / 100
        }

        return totalTarget!!.roundToInt()
    }

    private fun initViews(view: View?) {
        // The no-argument Handler binds to this thread's looper, which for onCreateView is the
        // main thread.
        mHandler = Handler()
        dao = MainActivity.getInstance2().databaseHelper.subcenterProfileDao
        tabLayout = view?.findViewById<TabLayout>(R.id.tab_layout)!!
        year = Calendar.getInstance().get(Calendar.YEAR)
        // Month index from DateUtils; month + 1 is what keys and date comparisons use.
        month = DateUtils.currentMonthIndex()
    }

    private fun showNoDataToast() {
        Toast.makeText(
            activity,
            resources.getString(R.string.info_message_no_incentive_data),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * When history holds more than three entries, only the last (oldest) entry is removed, one per
     * call, and the metrics are then saved whether or not anything was removed.
     */
    private fun trimHistory() {
        val history = programMetrics.programIncentiveMatics?.history
        val historySize = history?.size ?: 0
        // New history entries are inserted at index 0, so this drops the oldest one. A list of 4
        // shrinks back to 3.
        if (historySize > 3) {
            programMetrics.programIncentiveMatics?.history?.removeAt(historySize - 1)
        }
        saveProgramMetrics(programMetrics)
    }

    /**
     * Swaps the host activity's frame_container for the tab's fragment; nothing happens when the
     * fragment is detached and activity is null.
     */
    private fun replaceFragment(fragment: Fragment) {
        val fragmentManager = activity?.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        fragmentTransaction?.replace(R.id.frame_container, fragment)
        fragmentTransaction?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        fragmentTransaction?.commit()
    }

    private fun showSavedToast() {
        showDialog(resources.getString(R.string.saved_successfully))
    }

    /**
     * Builds a non-cancelable dialog whose only button dismisses it through cancelDialog. Without
     * a context, no dialog is shown.
     */
    private  fun showDialog(message :String) {
        val builder = context?.let { AlertDialog.Builder(it) }
        builder?.setMessage(message)?.setCancelable(false)
            ?.setPositiveButton(resources.getString(R.string.ok)) { dialog, id ->
                cancelDialog(
                    dialog,
                    id
                )
            }
        val alertDialog = builder?.create()

        alertDialog?.show()
    }

    /**
     * Builds a fresh record on every call. Its id comes only from year and month, so
     * createOrUpdate overwrites the same month's saved record each time.
     */
    private fun saveProgramMetrics(data: ProgramMetrics) {
        subcenter = subcenter_profile()
        // Uses the same "_save" suffix as saveMonthKey but a different key builder,
        // buildUserReportKey.
        subcenter?.setId(DateUtils.buildUserReportKey(year, month + 1) + "_save")
        subcenter?.setCreatedUser(ScreeningUtils.currentUser.getId())
        subcenter?.setCreatedDate(Date())
        subcenter?.setVillageId(null)
        subcenter?.setTypeOfUpdate(4) // program metrics save
        val gson = Gson()
        subcenter?.setData(gson.toJson(data))
        subcenter?.setApprovalStatus(0)
        subcenter?.setIndividualId("no_ind" + ScreeningUtils.subcenter.getId())
        subcenter?.setLatLong(MainActivity.getInstance2().getLocationString())
        subcenter?.setSubcenterId(ScreeningUtils.subcenter)
        subcenter?.setTxnSubCenter(ScreeningUtils.subcenter.getId())
        subcenter?.setTxnUserId(ScreeningUtils.currentUser.getId())
        subcenter?.setTxnDate(Date())
        subcenter?.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum())
        subcenter?.setIndvTxnNum(
            ScreeningUtils.nextIndividualTxnNum(
                DatabaseTableConfig.extractTableName(subcenter_profile::class.java),
                "no_ind" + ScreeningUtils.subcenter.getId(),
                ScreeningUtils.currentUser.getId(),
                ScreeningUtils.subcenter,
                MainActivity.getInstance2().databaseHelper.getTabletTxnMgmtDao(),
                MainActivity.getInstance2().databaseHelper.individualTxnMgmtDao
            )
        )
        // Does nothing when dao is null.
        dao?.createOrUpdate(subcenter)
    }

    /**
     * Builds the fragment for a tab position from the current programMetrics and dates. Positions
     * outside 0 to 4 show nothing. Each month callback calls setMonth, then selects the same tab
     * again so the tab is rebuilt with the reloaded metrics.
     */
    private fun showTab(position: Int) {
        val fragment = when (position) {
            0 -> {
                NcdIncentiveEarnedFragment.newInstance(programMetrics, year, month, savedKey, lastYear)
            }
            1 -> {
                NcdIncentiveFragment.newInstance(programMetrics,
                        year,
                        month,
                        lastMonth,
                        lastYear,
                        object : KeyValueCallback {
                            // Sets year and month before calling setMonth, which sets them again
                            // at its end.
                            override fun onKeyValue(key: String, value: Int) {
                                year = key.toInt()
                                month = value
                                setMonth(key.toInt(), value)
                                // Reselecting fires onTabReselected, which calls showTab again.
                                tabLayout.getTabAt(position)?.select()
                            }
                        })
            }
            2 -> {
                RchIncentiveFragment.newInstance(programMetrics, year, month, lastMonth
                ) { key, value ->
                    setMonth(key.toInt(), value)
                    tabLayout.getTabAt(position)?.select()
                }
            }
            3 -> {
                TbIncentiveFragment.newInstance(programMetrics, year, month, lastMonth
                ) { key, value ->
                    setMonth(key.toInt(), value)
                    tabLayout.getTabAt(position)?.select()
                }
            }
            4 -> {
                SelfReportedFragment.newInstance(programMetrics, year, month, lastMonth
                ) { key, value ->
                    setMonth(key.toInt(), value)
                    tabLayout.getTabAt(position)?.select()
                }
            }
            else -> null
        }
        if (fragment != null) {
            replaceFragment(fragment)
        }
        // Registers this fragment as the ListCallback of the tab it shows, so entries come back
        // through onItemsLoaded.
        fragment?.setListener(this)
    }

    fun setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText("Incentives"))
        tabLayout.addTab(tabLayout.newTab().setText("NCD"))
        tabLayout.addTab(tabLayout.newTab().setText("RCH"))
        tabLayout.addTab(tabLayout.newTab().setText("TB"))
        tabLayout.addTab(tabLayout.newTab().setText("SELF REPORTED"))
        // Reselect is handled like select, so selecting the current tab in code redraws it.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
        // Adding tabs does not show any content, so the first tab is shown directly.
        showTab(0)
    }

    /**
     * Replaces programMetrics entirely with whatever PercentageCalculator loads for this month's
     * "_save" key.
     */
    private fun saveMonthKey(year: Int, month: Int) {
        val saveKey: String
        val reportKey: String = DateUtils.buildReportKey(year, month)
        saveKey = reportKey + "_save"
        programMetrics = PercentageCalculator.loadMetrics(saveKey)
    }

    /**
     * Reloads metrics for the current year and month; the + 1 turns the stored month into the
     * key's month number.
     */
    private fun refreshSaveKey() {
        saveMonthKey(year, month + 1)
    }

    private fun showMonthError(year: Int, month: Int) {
        showDialog(resources.getString(R.string.incentive_year_selection_error_message))
        // After the error, still tries the fetched record for the rejected month; clearMetrics
        // empties the metrics if none exists.
        loadSavedData(DateUtils.buildUserReportKey(year, month + 1) + "_fetch")
    }

    private fun setMonth(key: Int ,value: Int ) {
        // start of the incentive period as "year-month"
        val startParts = PercentageCalculator.getIncentiveStartDate().split("-")
        val startYear = startParts[0]
        val startMonth = startParts[1]
        // DateUtils gets the month number (value + 1), which matches the start date and
        // current-month comparisons below.
        val months = DateUtils.monthsBetween(key, value + 1)
        val currentDate = DateUtils.todayDate()
        val cutoffDate = DateUtils.currentMonthYear() +"-"+lastMonth
        // The selected month's own saved metrics are loaded either when it is the current month or
        // when monthsBetween gives 1 and today is not past the cutoff string.
        if((months == 1 && !DateUtils.isAfterCutOff(currentDate,cutoffDate)) || ( key==DateUtils.currentYear().toInt() && value+1==DateUtils.currentMonthNumber())) {
            saveMonthKey(key, value + 1)
        } else if (key * 12 + value + 1 < DateUtils.currentYear().toInt() * 12 + DateUtils.currentMonthNumber() && key * 12 + value + 1 >= startYear.toInt() * 12 + startMonth.toInt()) {
            loadSavedData(DateUtils.buildUserReportKey(key, value + 1) + "_fetch")
        } else {
            // Any other month shows the error dialog on the UI thread.
            activity?.runOnUiThread { showMonthError(key, value) }
        }
        // Runs for all three branches, so even a rejected month becomes the selected one.
        year = key
        month = value
    }

    fun setLoading(flag: Boolean) {
        loadingFlag = flag
    }

    /**
     * Reads the fetched NCD data stored under key and passes it, or null when nothing matches, to
     * clearMetrics.
     */
    private fun loadSavedData(key: String) {
        val db: SQLiteDatabase = MainActivity.getInstance2().databaseHelper.getWritableDb()
        var ncdIncentiveData: NcdIncentiveData? = null
        // Only records of update type 5 are read here; saveProgramMetrics writes type 4.
        val sql = "select sub.data from subcenter_profile sub where sub.type_of_update = 5 AND sub.id = ?"
        val cursor: Cursor = db.rawQuery(
            sql,
            arrayOf(key)
        )
        // When several rows match, the last one read wins.
        while (cursor.moveToNext()) {
            val subcenterProfile: JSONObject = JSONObject(
                cursor.getString(
                    cursor.getColumnIndexOrThrow("data")
                )
            )
            ncdIncentiveData = GsonBuilder().create()
                .fromJson(subcenterProfile.toString(), NcdIncentiveData::class.java)
        }
        if (!cursor.isClosed) {
            cursor.close()
        }

        // Called whether or not a row was found; a null argument clears all sections.
        clearMetrics(ncdIncentiveData)
    }

    /**
     * When data is found, savedKey becomes null, the fetched NCD data replaces programMetrics' NCD
     * section and the RCH, TB and self-reported sections are cleared.
     */
    private fun clearMetrics(ncdIncentiveData: NcdIncentiveData?) {
        if (ncdIncentiveData != null) {
            savedKey = null
            val programIncentiveMatics = programMetrics.programIncentiveMatics
            // When programIncentiveMatics is null, the fetched data is dropped, but savedKey has
            // already been cleared.
            if (programIncentiveMatics != null) {
                programIncentiveMatics.ncdIncentiveData = ncdIncentiveData
            }
            val rchLatest = programMetrics.programIncentiveMatics?.latest
            if (rchLatest != null) {
                rchLatest.rchMetrics = null
            }
            val tbLatest = programMetrics.programIncentiveMatics?.latest
            if (tbLatest != null) {
                tbLatest.tbMetrics = null
            }
            val selfReportedLatest = programMetrics.programIncentiveMatics?.latest
            if (selfReportedLatest != null) {
                selfReportedLatest.selfReportedMetrics = null
            }
        } else {
            // No data: every section is emptied and the no-data toast is posted to the UI thread.
            programMetrics.programIncentiveMatics?.ncdIncentiveData = null
            programMetrics.programIncentiveMatics?.latest?.rchMetrics = null
            programMetrics.programIncentiveMatics?.latest?.tbMetrics = null
            programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics = null
            activity?.runOnUiThread { showNoDataToast() }
        }
    }

    /**
     * Runs one metrics update off the main thread. Types 2, 3 and 4 match the RCH, TB and
     * self-reported tab positions; any other type changes nothing but still triggers the trim and
     * save.
     */
    private class MetricsUpdateThread(
        private val type: Int,
        private val fragment: IncentiveTabsFragment,
        private val entries: List<IncentiveEntry>,
        private val callback: Runnable,
    ) : Thread() {
        override fun run() {
            when (type) {
                2 -> {
                    fragment.updateRchMetrics(entries)
                }
                3 -> {
                    fragment.updateTbMetrics(entries)
                }
                4 -> {
                    fragment.updateSelfReportedMetrics(entries)
                }
            }
            // Posting to mHandler makes trimHistory, and so the save, run on the main thread after
            // the update.
            fragment.mHandler.post(callback)
            // From here on, updates first copy the current latest values into history.
            fragment.setLoading(false)
        }
    }

    private fun updateRchMetrics(entries: List<IncentiveEntry>) {
        // Copies the current latest RCH values into a new History entry at index 0, so history is
        // ordered newest first.
        if(!loadingFlag) {
            if (programMetrics.programIncentiveMatics?.history != null) {
                val history = History()
                val rchMetrics = RchMetrics()
                val newARchMetrics =
                    programMetrics.programIncentiveMatics?.latest?.rchMetrics
                rchMetrics.entryB?.numerator = newARchMetrics?.entryB?.numerator
                rchMetrics.entryB?.denominator = newARchMetrics?.entryB?.denominator
                rchMetrics.entryB?.entryDate =
                    newARchMetrics?.entryB?.entryDate
                rchMetrics.entryD?.numerator = newARchMetrics?.entryD?.numerator
                rchMetrics.entryD?.denominator = newARchMetrics?.entryD?.denominator
                rchMetrics.entryD?.entryDate =
                    newARchMetrics?.entryD?.entryDate
                rchMetrics.entryA?.numerator = newARchMetrics?.entryA?.numerator
                rchMetrics.entryA?.denominator = newARchMetrics?.entryA?.denominator
                rchMetrics.entryA?.entryDate =
                    newARchMetrics?.entryA?.entryDate
                rchMetrics.entryC?.numerator = newARchMetrics?.entryC?.numerator
                rchMetrics.entryC?.denominator = newARchMetrics?.entryC?.denominator
                rchMetrics.entryC?.entryDate =
                    newARchMetrics?.entryC?.entryDate
                history.rchMetrics = rchMetrics
                programMetrics.programIncentiveMatics?.history?.add(0, history)
            }
        }

        // When latest itself is null, no metrics object is created and the writes below do
        // nothing.
        if (programMetrics.programIncentiveMatics?.latest?.rchMetrics == null) {
            programMetrics.programIncentiveMatics?.latest?.rchMetrics = RchMetrics()
        }
        val rchMetrics: RchMetrics? = programMetrics.programIncentiveMatics?.latest?.rchMetrics
        // Needs at least four entries, mapped to entryB, entryD, entryA and entryC in that order;
        // fewer entries throw IndexOutOfBoundsException.
        rchMetrics?.entryB?.numerator = entries[0].numerator
        rchMetrics?.entryB?.denominator = entries[0].denominator
        rchMetrics?.entryB?.entryDate = entries[0].entryDate
        rchMetrics?.entryD?.numerator = entries[1].numerator
        rchMetrics?.entryD?.denominator = entries[1].denominator
        rchMetrics?.entryD?.entryDate = entries[1].entryDate
        rchMetrics?.entryA?.numerator = entries[2].numerator
        rchMetrics?.entryA?.denominator = entries[2].denominator
        rchMetrics?.entryA?.entryDate = entries[2].entryDate
        rchMetrics?.entryC?.numerator = entries[3].numerator
        rchMetrics?.entryC?.denominator = entries[3].denominator
        rchMetrics?.entryC?.entryDate = entries[3].entryDate
    }

    /**
     * Needs at least four entries, mapped to entryA, entryD, entryC and entryB in that order. Only
     * D and C carry a denominator and SHO number, while A and B copy only numerator and date.
     */
    private fun updateSelfReportedMetrics(entries: List<IncentiveEntry>) {
        if(!loadingFlag) {
            if (programMetrics.programIncentiveMatics?.history != null){

                val history = History()
                val selfReportedMetrics = SelfReportedMetrics()
                val newSelfReportedMetrics: SelfReportedMetrics? =
                    programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics
                selfReportedMetrics.entryA?.numerator = newSelfReportedMetrics?.entryA?.numerator
                selfReportedMetrics.entryA?.entryDate = newSelfReportedMetrics?.entryA?.entryDate
                selfReportedMetrics.entryD?.numerator = newSelfReportedMetrics?.entryD?.numerator
                selfReportedMetrics.entryD?.denominator = newSelfReportedMetrics?.entryD?.denominator
                selfReportedMetrics.entryD?.shoNumber = newSelfReportedMetrics?.entryD?.shoNumber
                selfReportedMetrics.entryD?.entryDate = newSelfReportedMetrics?.entryD?.entryDate
                selfReportedMetrics.entryC?.numerator = newSelfReportedMetrics?.entryC?.numerator
                selfReportedMetrics.entryC?.denominator = newSelfReportedMetrics?.entryC?.denominator
                selfReportedMetrics.entryC?.shoNumber = newSelfReportedMetrics?.entryC?.shoNumber
                selfReportedMetrics.entryC?.entryDate = newSelfReportedMetrics?.entryC?.entryDate
                selfReportedMetrics.entryB?.numerator = newSelfReportedMetrics?.entryB?.numerator
                selfReportedMetrics.entryB?.entryDate = newSelfReportedMetrics?.entryB?.entryDate
                history.selfReportedMetrics = selfReportedMetrics
                programMetrics.programIncentiveMatics?.history?.add(0, history)

            }
        }

        if (programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics == null) {
            programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics =
                SelfReportedMetrics()
        }
        val selfReportedMetrics: SelfReportedMetrics? =
            programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics
        selfReportedMetrics?.entryA?.numerator = entries[0].numerator
        selfReportedMetrics?.entryA?.entryDate = entries[0].entryDate
        selfReportedMetrics?.entryD?.numerator = entries[1].numerator
        selfReportedMetrics?.entryD?.denominator = entries[1].denominator
        selfReportedMetrics?.entryD?.shoNumber = entries[1].shoNumber
        selfReportedMetrics?.entryD?.entryDate = entries[1].entryDate
        selfReportedMetrics?.entryC?.numerator = entries[2].numerator
        selfReportedMetrics?.entryC?.denominator = entries[2].denominator
        selfReportedMetrics?.entryC?.shoNumber = entries[2].shoNumber
        selfReportedMetrics?.entryC?.entryDate = entries[2].entryDate
        selfReportedMetrics?.entryB?.numerator = entries[3].numerator
        selfReportedMetrics?.entryB?.entryDate = entries[3].entryDate
    }

    private fun updateTbMetrics(entries: List<IncentiveEntry>) {

        // Same history step as the RCH update, copying only entryA and entryB.
        if(!loadingFlag) {
            if (programMetrics.programIncentiveMatics?.history != null) {
                val history = History()
                val tbMetrics = TbMetrics()
                val newTbMetrics: TbMetrics? =
                    programMetrics.programIncentiveMatics?.latest?.tbMetrics
                tbMetrics.entryA?.numerator = newTbMetrics?.entryA?.numerator
                tbMetrics.entryA?.denominator = newTbMetrics?.entryA?.denominator
                tbMetrics.entryA?.entryDate = newTbMetrics?.entryA?.entryDate
                tbMetrics.entryB?.numerator = newTbMetrics?.entryB?.numerator
                tbMetrics.entryB?.denominator = newTbMetrics?.entryB?.denominator
                tbMetrics.entryB?.entryDate = newTbMetrics?.entryB?.entryDate
                history.tbMetrics = tbMetrics
                programMetrics.programIncentiveMatics?.history?.add(0, history)
            }
        }

        if (programMetrics.programIncentiveMatics?.latest?.tbMetrics == null) {
            programMetrics.programIncentiveMatics?.latest?.tbMetrics = TbMetrics()
        }
        val tbMetrics: TbMetrics? = programMetrics.programIncentiveMatics?.latest?.tbMetrics
        // Needs at least two entries: entries[0] goes to entryA and entries[1] to entryB.
        tbMetrics?.entryA?.numerator = entries[0].numerator
        tbMetrics?.entryA?.denominator = entries[0].denominator
        tbMetrics?.entryA?.entryDate = entries[0].entryDate
        tbMetrics?.entryB?.numerator = entries[1].numerator
        tbMetrics?.entryB?.denominator = entries[1].denominator
        tbMetrics?.entryB?.entryDate = entries[1].entryDate
    }

    /**
     * Selecting a tab runs the tab listener, which redraws that tab through showTab.
     */
    override fun onItemRemoved(position: Int) {
        tabLayout.getTabAt(position)?.select()
    }

    companion object {
        private fun cancelDialog(
            dialog: DialogInterface,
            id: Int,
        ) {
            // The positive button only dismisses the dialog; no other action follows.
            dialog.cancel()
        }
    }
}
