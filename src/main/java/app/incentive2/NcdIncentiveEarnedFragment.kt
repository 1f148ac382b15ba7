/*
 * Shows, for one month, how many incentive indicators in each of four groups (NCD, RCH, TB and
 * self-reported) carry the codes G, O and A. It uses the ProgramMetrics, year, month, update date
 * and target population that newInstance stores before the view is built. onCreateView binds the
 * views, writes the month header and card clicks, then fills gaps in programMetrics: missing NCD
 * codes are recomputed through IncentiveStatusUpdater, and a missing RCH, TB or self-reported code
 * turns that whole group to A. renderTotals then runs each group's collect step, which gathers the
 * group's codes into the shared pendingIndicatorCodes list, counts them per code and hands the
 * counts to that group's update step. Each update step fills one row of icons and one count text
 * per code and keeps the count in a field, and the grand totals add those fields across the four
 * groups.
 */
package app.incentive2

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.ListCallback
import app.compare.IncentiveComparisons
import app.incentive.IncentiveQueries
import app.incentive.IncentiveStatusUpdater
import app.model.IncentiveEntry
import app.model.NcdIncentiveData
import app.model.RchMetrics
import app.model.SelfReportedMetrics
import app.model.TbMetrics
import app.util.DateUtils
import app.util.DateUtils.parseIntOrZero
import app.util2.ScreeningUtils
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramIncentiveMatics
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import ui.adapters.IndicatorColorAdapter

/**
 * Build it through newInstance, or set the same fields first. onCreateView dereferences
 * programMetrics directly, and the header and the NCD recompute read currentMonth, currentYear and
 * totalTargetPopulation.
 */
class NcdIncentiveEarnedFragment : IncentiveBaseFragment(), ListCallback {

    /**
     * Per-group colour counts, written by the update steps and summed by renderTotals. A code
     * absent from a group's map leaves its field at its earlier value, which is 0 on a fresh
     * instance.
     */
    private var ncdAmberCount: Int = 0
    private var ncdGreenCount: Int = 0
    private var ncdOrangeCount: Int = 0
    private var rchGreenCount: Int = 0
    private var rchOrangeCount: Int = 0
    private var rchAmberCount: Int = 0
    private var tbGreenCount: Int = 0
    private var tbOrangeCount: Int = 0
    private var tbAmberCount: Int = 0
    private var selfReportedGreenCount = 0
    private var selfReportedOrangeCount = 0
    private var selfReportedAmberCount = 0
    /**
     * Set by newInstance. It is the targetPopulation passed to the screening record steps, and the
     * NCD recompute in onCreateView runs only when
     * IncentiveComparisons.isGreaterThan(totalTargetPopulation, 0) holds.
     */
    private var totalTargetPopulation = 0
    /**
     * When this is null or empty, renderTotals leaves the layout's own last-updated text in place,
     * because it checks TextUtils.isEmpty first.
     */
    private var incentiveUpdatedDate: String? = ""
    /**
     * Every view below is lateinit and is assigned only in bindViews, so any update step that runs
     * before bindViews throws UninitializedPropertyAccessException.
     */
    private lateinit var lastUpdatedDateView: TextView
    private lateinit var ncdTotalCountView: TextView
    private lateinit var ncdGreenCountView: TextView
    private lateinit var ncdOrangeCountView: TextView
    private lateinit var ncdAmberCountView: TextView
    private lateinit var rchTotalCountView: TextView
    private lateinit var rchGreenCountView: TextView
    private lateinit var rchOrangeCountView: TextView
    private lateinit var rchAmberCountView: TextView
    private lateinit var tbTotalCountView: TextView
    private lateinit var tbGreenCountView: TextView
    private lateinit var tbOrangeCountView: TextView
    private lateinit var tbAmberCountView: TextView
    private lateinit var selfReportedTotalCountView: TextView
    private lateinit var selfReportedGreenCountView: TextView
    private lateinit var selfReportedOrangeCountView: TextView
    private lateinit var selfReportedAmberCountView: TextView
    private lateinit var totalGreenCountView: TextView
    private lateinit var totalOrangeCountView: TextView
    private lateinit var totalAmberCountView: TextView

    /**
     * Each recycler shows one icon per indicator of one colour in one group. Its adapter is
     * replaced with a new IndicatorColorAdapter on every update of that colour.
     */
    private lateinit var ncdGreenRecycler: RecyclerView
    private lateinit var ncdOrangeRecycler: RecyclerView
    private lateinit var ncdAmberRecycler: RecyclerView
    private lateinit var rchGreenRecycler: RecyclerView
    private lateinit var rchOrangeRecycler: RecyclerView
    private lateinit var rchAmberRecycler: RecyclerView
    private lateinit var tbGreenRecycler: RecyclerView
    private lateinit var tbOrangeRecycler: RecyclerView
    private lateinit var tbAmberRecycler: RecyclerView
    private lateinit var selfReportedGreenRecycler: RecyclerView
    private lateinit var selfReportedOrangeRecycler: RecyclerView
    private lateinit var selfReportedAmberRecycler: RecyclerView

    /**
     * Holds the Int year given to newInstance as text; each record step turns it back into a
     * number with toInt, which throws if the text is not numeric.
     */
    var currentYear: String = ""
    /**
     * Stays -1 until newInstance sets it. The header passes it unchanged to
     * DateUtils.getMonthName, but the record steps receive currentMonth + 1, so 0 becomes month 1.
     */
    var currentMonth: Int = -1

    private lateinit var ncdCardView: CardView
    private lateinit var rchCardView: CardView
    private lateinit var tbCardView: CardView
    private lateinit var selfReportCardView: CardView
    private lateinit var currentMonthYearView: TextView

    /**
     * Turns a code-to-count map into the NCD row. Only the keys A, G and O are handled; a null key
     * (an indicator with no code) or any other code is skipped, so it shows in no colour and is
     * left out of the total. For each handled key it builds a list holding the matching drawable
     * as many times as the count, sets that list as a new adapter, writes the count text and
     * stores the count in the matching field.
     */
    @SuppressLint("SetTextI18n")
    private fun updateNcdCounts(
        counts: Map<String?, Int>
    ) {
        for (key in counts.keys){
            when (key) {
                "A" -> {
                    ncdAmberRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            // The key comes from counts.keys, so counts[key] is present and the !!
                            // holds. A count of 3 adds three icons.
                            repeat (counts[key]!!){
                                add(R.drawable.not_achieved_small)
                            }
                        }
                    )
                    ncdAmberCountView.text = counts[key].toString()
                    ncdAmberCount = (ncdAmberCountView.text as String).toInt()
                }
                "G" -> {
                    ncdGreenRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.fully_achieved_small)
                            }
                        }
                    )
                    ncdGreenCountView.text = counts[key].toString()
                    ncdGreenCount = (ncdGreenCountView.text as String).toInt()
                }
                "O" -> {
                    ncdOrangeRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.partially_achieved_small)
                            }
                        }
                    )
                    ncdOrangeCountView.text = counts[key].toString()
                    ncdOrangeCount =
                        (ncdOrangeCountView.text as String).toInt()
                }
            }
        }
        // The total adds the three count texts, so a colour missing from this map adds whatever
        // its view already shows. For example, A=1 and G=3 set in this call, with O still showing
        // 1 from before, gives 5.
        ncdTotalCountView.text = (parseIntOrZero(ncdAmberCountView.text.toString()) +
                parseIntOrZero(ncdGreenCountView.text.toString()) +
                parseIntOrZero(ncdOrangeCountView.text.toString())).toString()
    }

    /**
     * Counts screened patients for the subcenter from ScreeningUtils.subcenter in the given year
     * and month, passing 100 as the query's second argument. It then hands targetPopulation,
     * achieved and that count to applyIndicatorStatus100 together with programMetrics.
     */
    private fun recordOralScreen(targetPopulation: Int, achieved: Int, year: String, month: Int) {
        val subCenter = ScreeningUtils.subcenter
        // year.toInt() throws on a non-numeric year. Through newInstance the year is always an Int
        // turned into text, so it parses.
        val screenedPatients = IncentiveQueries.countScreenedPatientsInMonth(
            subCenter.id, 100, year.toInt(), month
        )
        // onCreateView passes indicator.targetPercentage as achieved. screenedPatients is
        // converted with toInt before the call.
        IncentiveStatusUpdater.applyIndicatorStatus100(
            programMetrics, targetPopulation, achieved, screenedPatients.toInt()
        )
    }

    /**
     * Same per-code steps as updateNcdCounts, applied to the RCH recyclers, views and fields. Null
     * and unknown keys are skipped, and the total adds the three RCH count texts.
     */
    @SuppressLint("SetTextI18n")
    private fun updateRchCounts(
        counts: Map<String?, Int>
    ) {
        for (key in counts.keys){
            when (key) {
                "A" -> {
                    rchAmberRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.not_achieved_small)
                            }
                        }
                    )
                    rchAmberCountView.text = counts[key].toString()
                    rchAmberCount = (rchAmberCountView.text as String).toInt()
                }
                "G" -> {
                    rchGreenRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.fully_achieved_small)
                            }
                        }
                    )
                    rchGreenCountView.text = counts[key].toString()
                    rchGreenCount = (rchGreenCountView.text as String).toInt()
                }
                "O" -> {
                    rchOrangeRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.partially_achieved_small)
                            }
                        }
                    )
                    rchOrangeCountView.text = counts[key].toString()
                    rchOrangeCount =
                        (rchOrangeCountView.text as String).toInt()
                }
            }
        }
        rchTotalCountView.text = (parseIntOrZero(rchAmberCountView.text.toString()) +
                parseIntOrZero(rchGreenCountView.text.toString()) +
                parseIntOrZero(rchOrangeCountView.text.toString())).toString()
    }

    /**
     * Passes the two period strings, the year parsed with toInt and the month to
     * applyIndicatorStatusWithPeriod500 with programMetrics. onCreateView supplies the indicator's
     * upperLimit as startDate and its lowerLimit as endDate.
     */
    private fun recordHtnTreatment(startDate: String, endDate: String, year: String, month: Int) {
        IncentiveStatusUpdater.applyIndicatorStatusWithPeriod500(
            programMetrics, startDate, endDate, year.toInt(), month
        )
    }

    /**
     * Same per-code steps as updateNcdCounts for the self-reported row, except that the total is
     * recomputed inside the loop after each key. The pass over the last key leaves the full sum.
     * An empty map would leave the total untouched, but collectSelfReportedIndicators always adds
     * four codes, so there is at least one key.
     */
    @SuppressLint("SetTextI18n")
    private fun updateSelfReportedCounts(
        counts: Map<String?, Int>
    ) {
        for (key in counts.keys){
            when (key) {
                "A" -> {
                    selfReportedAmberRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.not_achieved_small)
                            }
                        }
                    )
                    selfReportedAmberCountView.text = counts[key].toString()
                    selfReportedAmberCount = (selfReportedAmberCountView.text as String).toInt()
                }
                "G" -> {
                    selfReportedGreenRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.fully_achieved_small)
                            }
                        }
                    )
                    selfReportedGreenCountView.text = counts[key].toString()
                    selfReportedGreenCount =
                        (selfReportedGreenCountView.text as String).toInt()
                }
                "O" -> {
                    selfReportedOrangeRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.partially_achieved_small)
                            }
                        }
                    )
                    selfReportedOrangeCountView.text = counts[key].toString()
                    selfReportedOrangeCount =
                        (selfReportedOrangeCountView.text as String).toInt()
                }
            }
            // With keys G then A, this first shows the G count plus the current A and O texts,
            // then the same sum again once A has been written.
            selfReportedTotalCountView.text = (parseIntOrZero(selfReportedAmberCountView.text.toString()) +
                    parseIntOrZero(selfReportedGreenCountView.text.toString()) +
                    parseIntOrZero(selfReportedOrangeCountView.text.toString())).toString()
        }
    }

    /**
     * Same flow as recordOralScreen, with 600 passed to the query and applyIndicatorStatus600 as
     * the updater.
     */
    private fun recordDiabetesScreen(targetPopulation: Int, achieved: Int, year: String, month: Int) {
        val subCenter = ScreeningUtils.subcenter
        val screenedPatients = IncentiveQueries.countScreenedPatientsInMonth(
            subCenter.id, 600, year.toInt(), month
        )
        IncentiveStatusUpdater.applyIndicatorStatus600(
            programMetrics, targetPopulation, achieved, screenedPatients.toInt()
        )
    }

    /**
     * Same flow as recordOralScreen, with 500 passed to the query and applyIndicatorStatus500 as
     * the updater.
     */
    private fun recordHtnScreen(targetPopulation: Int, achieved: Int, year: String, month: Int) {
        val subCenter = ScreeningUtils.subcenter
        val screenedPatients = IncentiveQueries.countScreenedPatientsInMonth(
            subCenter.id, 500, year.toInt(), month
        )
        IncentiveStatusUpdater.applyIndicatorStatus500(
            programMetrics, targetPopulation, achieved, screenedPatients.toInt()
        )
    }

    /**
     * Same per-code steps as updateNcdCounts for the TB row. collectTbIndicators adds two codes,
     * so the counts in one call add up to at most 2, null included.
     */
    @SuppressLint("SetTextI18n")
    private fun updateTbCounts(
        counts: Map<String?, Int>
    ) {
        for (key in counts.keys){
            when (key) {
                "A" -> {
                    tbAmberRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.not_achieved_small)
                            }
                        }
                    )
                    tbAmberCountView.text = counts[key].toString()
                    tbAmberCount = (tbAmberCountView.text as String).toInt()
                }

                "G" -> {
                    tbGreenRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.fully_achieved_small)
                            }
                        }
                    )
                    tbGreenCountView.text = counts[key].toString()
                    tbGreenCount = (tbGreenCountView.text as String).toInt()
                }

                "O" -> {
                    tbOrangeRecycler.adapter = IndicatorColorAdapter(
                        ArrayList<Int>().apply {
                            repeat (counts[key]!!){
                                add(R.drawable.partially_achieved_small)
                            }
                        }
                    )
                    tbOrangeCountView.text = counts[key].toString()
                    tbOrangeCount =
                        (tbOrangeCountView.text as String).toInt()
                }
            }
        }
        tbTotalCountView.text = (parseIntOrZero(tbAmberCountView.text.toString()) +
                parseIntOrZero(tbGreenCountView.text.toString()) +
                parseIntOrZero(tbOrangeCountView.text.toString())).toString()
    }

    /**
     * Same as recordHtnTreatment, but it goes through applyIndicatorStatusWithPeriod600.
     */
    private fun recordDiabetesTreatment(startDate: String, endDate: String, year: String, month: Int) {
        IncentiveStatusUpdater.applyIndicatorStatusWithPeriod600(
            programMetrics, startDate, endDate, year.toInt(), month
        )
    }

    /**
     * A scratch list shared by the four collect steps. Each step adds its group's codes, counts
     * them and clears the list, so the steps must run one after another; if a step skipped the
     * clear, its codes would be counted again in the next group.
     */
    private val pendingIndicatorCodes: MutableList<String?> = mutableListOf() // Store indicator codes

    // Function to process and update NCD counts
    private fun collectNcdIndicators(ncdData: NcdIncentiveData?) {
        // Safely add codes using `?.`
        pendingIndicatorCodes.add(ncdData?.oralScreened?.indicator)
        // Null codes stay in the list and are counted under a null key, which updateNcdCounts
        // skips.
        pendingIndicatorCodes.add(ncdData?.htnScreened?.indicator)
        pendingIndicatorCodes.add(ncdData?.diaScreened?.indicator)
        pendingIndicatorCodes.add(ncdData?.htnTreatment?.indicator)
        pendingIndicatorCodes.add(ncdData?.diaTreatment?.indicator)

        // Convert stored codes into counts
        val indicatorCounts = pendingIndicatorCodes.groupingBy { it }.eachCount()
        // Example: the codes G, G, A, null and O give {G=2, A=1, null=1, O=1}, so the NCD row
        // shows 2 green, 1 orange and 1 amber, with a total of 4.
        updateNcdCounts(indicatorCounts)

        // Clearing the list here keeps these five codes out of the RCH count that renderTotals
        // runs next.
        pendingIndicatorCodes.clear()
    }

    /**
     * Counts the four RCH entry codes. amberCount holds a count for every code in the list, null
     * included, and updateRchCounts picks out A, G and O.
     */
    private fun collectRchIndicators(rchMetrics: RchMetrics?) {
        pendingIndicatorCodes.add(rchMetrics?.entryB?.indicator)
        pendingIndicatorCodes.add(rchMetrics?.entryD?.indicator)
        pendingIndicatorCodes.add(rchMetrics?.entryA?.indicator)
        pendingIndicatorCodes.add(rchMetrics?.entryC?.indicator)

        val amberCount = pendingIndicatorCodes.groupingBy { it }.eachCount()
        updateRchCounts(amberCount)
        pendingIndicatorCodes.clear()
    }

    /**
     * Same steps for the four self-reported entries, added in the order D, C, B, A; the order does
     * not change the counts.
     */
    private fun collectSelfReportedIndicators(selfReportedMetrics: SelfReportedMetrics?) {
        pendingIndicatorCodes.add(selfReportedMetrics?.entryD?.indicator)
        pendingIndicatorCodes.add(selfReportedMetrics?.entryC?.indicator)
        pendingIndicatorCodes.add(selfReportedMetrics?.entryB?.indicator)
        pendingIndicatorCodes.add(selfReportedMetrics?.entryA?.indicator)

        val amberCount = pendingIndicatorCodes.groupingBy { it }.eachCount()
        updateSelfReportedCounts(amberCount)
        pendingIndicatorCodes.clear()
    }

    /**
     * Same steps for the two TB entries.
     */
    private fun collectTbIndicators(tbMetrics: TbMetrics?) {
        pendingIndicatorCodes.add(tbMetrics?.entryA?.indicator)
        pendingIndicatorCodes.add(tbMetrics?.entryB?.indicator)

        val amberCount = pendingIndicatorCodes.groupingBy { it }.eachCount()
        updateTbCounts(amberCount)
        pendingIndicatorCodes.clear()
    }

    // Function to mark all RCH indicators as Amber
    private fun markRchAmber() {
        // Each assignment goes through safe calls, so an entry object that is itself null stays
        // null. Its missing code still reaches collectRchIndicators as a null key.
        programMetrics.programIncentiveMatics?.latest?.rchMetrics?.entryB?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.rchMetrics?.entryD?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.rchMetrics?.entryA?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.rchMetrics?.entryC?.indicator = "A"
    }

    // Function to mark all self-reported indicators as Amber
    private fun markSelfReportedAmber() {
        // As in markRchAmber, a null entry object is skipped. Every entry that does exist ends up
        // A, including one that already held G or O.
        programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics?.entryA?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics?.entryD?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics?.entryC?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics?.entryB?.indicator = "A"
    }

    // Function to mark all TB indicators as Amber
    private fun markTbAmber() {
        // Sets both TB entries to A when they exist; renderTotals later reads the group's codes
        // from these same objects.
        programMetrics.programIncentiveMatics?.latest?.tbMetrics?.entryA?.indicator = "A"
        programMetrics.programIncentiveMatics?.latest?.tbMetrics?.entryB?.indicator = "A"
    }

    override fun onItemsLoaded(index: Int, args: List<IncentiveEntry>) {
    }

    override fun onItemRemoved(index: Int) {
    }

    /**
     * bindViews must run before setupClickListeners and renderTotals, because both write to the
     * bound views. The changes to programMetrics happen before renderTotals, so the counts include
     * them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_ncd_incentive_earned, container, false)
        bindViews(rootView)
        setupClickListeners()

        // Read only to decide whether to recompute; renderTotals reads ncdIncentiveData from
        // programMetrics again afterwards, so it sees whatever the record steps leave there.
        val ncdData = programMetrics.programIncentiveMatics?.ncdIncentiveData

        // Check if all indicator code fields are non-null
        val allNcdPresent = listOf(
            ncdData?.diaScreened?.indicator,
            ncdData?.oralScreened?.indicator,
            ncdData?.diaTreatment?.indicator,
            ncdData?.htnTreatment?.indicator,
            ncdData?.htnScreened?.indicator
        ).all { it != null }

        // If any NCD indicator is missing, recompute the NCD indicators locally
        if (!allNcdPresent && IncentiveComparisons.isGreaterThan(totalTargetPopulation, 0)) {
            // Walks every indicator that getIncentiveIndicators returns and acts only on
            // programCode NCD. The !! on programCode throws if an indicator has none.
            val allIndicators = IncentiveQueries.getIncentiveIndicators()
            for (i in allIndicators.indices) {
                val indicator = allIndicators[i]

                when {
                    // Codes are matched with contentEquals, and a code not listed falls through to
                    // else and does nothing. Each matched code is sent with currentMonth + 1, so
                    // currentMonth 4 arrives as month 5.
                    indicator.programCode!!.contentEquals("NCD") -> {
                        when {
                            indicator.indicatorCode.contentEquals("NCD_ORAL_SCREEN") -> {
                                recordOralScreen(totalTargetPopulation, indicator.targetPercentage, currentYear, currentMonth+1)
                            }
                            indicator.indicatorCode.contentEquals("NCD_HTN_SCREEN") -> {
                                recordHtnScreen(totalTargetPopulation, indicator.targetPercentage, currentYear, currentMonth+1)
                            }
                            indicator.indicatorCode.contentEquals("NCD_DIA_TREAT") -> {
                                recordDiabetesTreatment(indicator.upperLimit, indicator.lowerLimit, currentYear, currentMonth + 1)
                            }
                            indicator.indicatorCode.contentEquals("NCD_DIA_SCREEN") -> {
                                recordDiabetesScreen(totalTargetPopulation, indicator.targetPercentage, currentYear, currentMonth + 1)
                            }
                            indicator.indicatorCode.contentEquals("NCD_HTN_TREAT") -> {
                                recordHtnTreatment(indicator.upperLimit, indicator.lowerLimit, currentYear, currentMonth + 1)
                            }
                            else -> {}
                        }
                    }
                    else -> {}
                }
            }
        }

        // The RCH, TB and self-reported codes come from latest, while the NCD codes come from
        // ncdIncentiveData.
        val rchMetrics = programMetrics.programIncentiveMatics?.latest?.rchMetrics

        val allRchPresent = listOf(
            rchMetrics?.entryB?.indicator,
            rchMetrics?.entryD?.indicator,
            rchMetrics?.entryA?.indicator,
            rchMetrics?.entryC?.indicator,
        ).none { it == null }

        // One missing code turns the whole group to A. With entryB G, entryD G, entryA O and
        // entryC present but without a code, all four become A and the RCH row shows 4 amber.
        if (!allRchPresent) {
            markRchAmber()
        }

        val tbMetrics = programMetrics.programIncentiveMatics?.latest?.tbMetrics

        val allTbPresent = listOf(
            tbMetrics?.entryA?.indicator,
            tbMetrics?.entryB?.indicator
        ).none { it == null }

        // The same all-or-nothing rule applies to the two TB entries.
        if (!allTbPresent) {
            markTbAmber()
        }

        val selfReportedMetrics = programMetrics.programIncentiveMatics?.latest?.selfReportedMetrics
        val allSelfReportedMetricsPresent = listOf(
            selfReportedMetrics?.entryA?.indicator,
            selfReportedMetrics?.entryD?.indicator,
            selfReportedMetrics?.entryC?.indicator,
            selfReportedMetrics?.entryB?.indicator,
        ).none { it == null }

        if (!allSelfReportedMetricsPresent) {
            markSelfReportedAmber()
        }

        renderTotals(programMetrics.programIncentiveMatics) // Render the indicator counts

        return rootView
    }

    /**
     * Looks up every view by id in the inflated layout. Each of the twelve recyclers gets its own
     * horizontal LinearLayoutManager, because one layout manager cannot be attached to two
     * RecyclerViews.
     */
    private fun bindViews(rootView: View) {
        lastUpdatedDateView = rootView.findViewById(R.id.last_sync_disp)

        ncdGreenRecycler = rootView.findViewById(R.id.recycler_view_fully_achieved_small)
        ncdGreenRecycler.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false)

        ncdOrangeRecycler = rootView.findViewById(R.id.recycler_view_partially_achieved_small)
        ncdOrangeRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        ncdAmberRecycler = rootView.findViewById(R.id.recycler_view_not_achieved_small)
        ncdAmberRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        rchGreenRecycler = rootView.findViewById(R.id.recycler_view_rch_green_color)
        rchGreenRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        rchOrangeRecycler = rootView.findViewById(R.id.recycler_view_rch_orange_color)
        rchOrangeRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        rchAmberRecycler = rootView.findViewById(R.id.recycler_view_rch_amber_color)
        rchAmberRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)
        
        tbGreenRecycler = rootView.findViewById(R.id.recycler_view_tb_green_color)
        tbGreenRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        tbOrangeRecycler = rootView.findViewById(R.id.recycler_view_tb_orange_color)
        tbOrangeRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        tbAmberRecycler = rootView.findViewById(R.id.recycler_view_tb_amber_color)
        tbAmberRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        selfReportedGreenRecycler = rootView.findViewById(R.id.recycler_view_self_reported_green_color)
        selfReportedGreenRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        selfReportedOrangeRecycler = rootView.findViewById(R.id.recycler_view_self_reported_orange_color)
        selfReportedOrangeRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        selfReportedAmberRecycler = rootView.findViewById(R.id.recycler_view_self_reported_amber_color)
        selfReportedAmberRecycler.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        ncdTotalCountView = rootView.findViewById(R.id.total_ncd_main_count)
        ncdGreenCountView = rootView.findViewById(R.id.txt_ncd_green_count)
        ncdOrangeCountView = rootView.findViewById(R.id.txt_ncd_orange_count)
        ncdAmberCountView = rootView.findViewById(R.id.txt_ncd_amber_count)
        rchTotalCountView = rootView.findViewById(R.id.rch_total_indicator_count)
        rchGreenCountView = rootView.findViewById(R.id.txt_rch_green_count)
        rchOrangeCountView = rootView.findViewById(R.id.txt_rch_orange_count)
        rchAmberCountView = rootView.findViewById(R.id.txt_rch_amber_count)
        tbTotalCountView = rootView.findViewById(R.id.tb_total_count)
        tbGreenCountView = rootView.findViewById(R.id.fully_achieved_tb_count)
        tbOrangeCountView = rootView.findViewById(R.id.txt_tb_orange_count)
        tbAmberCountView = rootView.findViewById(R.id.not_achieved_tb_count)
        selfReportedTotalCountView = rootView.findViewById(R.id.self_reported_main_count)
        selfReportedGreenCountView = rootView.findViewById(R.id.fully_achieved_self_reported_count)
        selfReportedOrangeCountView = rootView.findViewById(R.id.txt_self_reported_orange_count)
        selfReportedAmberCountView = rootView.findViewById(R.id.amber_self_reported_count)
        totalGreenCountView = rootView.findViewById(R.id.fully_achieved_count)
        totalOrangeCountView = rootView.findViewById(R.id.partially_achieved_count)
        totalAmberCountView = rootView.findViewById(R.id.not_achieved_count)
        // These casts throw ClassCastException if an id refers to a view that is not a CardView.
        ncdCardView = rootView.findViewById(R.id.ncd_cardview) as CardView
        rchCardView = rootView.findViewById(R.id.rch_cardview) as CardView
        tbCardView = rootView.findViewById(R.id.tb_cardview) as CardView
        selfReportCardView = rootView.findViewById(R.id.self_reported_cardview) as CardView
        currentMonthYearView = rootView.findViewById(R.id.current_year_month)
    }

    /**
     * Writes the month header in bold: the label, a tab, DateUtils.getMonthName(currentMonth), " -
     * " and currentYear. It then wires the four cards.
     */
    @SuppressLint("SetTextI18n")
    private fun setupClickListeners() {
        // Depends on currentMonth and currentYear, which newInstance sets before the view exists.
        currentMonthYearView.text = resources.getString(R.string.incentive_current_year_month) + "\t" + DateUtils.getMonthName(currentMonth)+ " - " + currentYear
        currentMonthYearView.typeface = Typeface.DEFAULT_BOLD
        // Taps send 1 for NCD, 2 for RCH, 3 for TB and 4 for self-reported to
        // listCallback.onItemRemoved. When listCallback is null, the ?. makes the tap do nothing.
        ncdCardView.setOnClickListener{listCallback?.onItemRemoved(1)}
        rchCardView.setOnClickListener{listCallback?.onItemRemoved(2)}
        tbCardView.setOnClickListener{listCallback?.onItemRemoved(3)}
        selfReportCardView.setOnClickListener{listCallback?.onItemRemoved(4)}
    }

    /**
     * Runs once, last, from onCreateView. If the argument is null, only the last-updated line can
     * change and every count view keeps its layout text. Otherwise the four collect steps run in
     * turn, and the grand totals add the per-group fields rather than the count texts. Example:
     * green counts of 2, 1, 1 and 0 across NCD, RCH, TB and self-reported show 4 green.
     */
    @SuppressLint("SetTextI18n")
    private fun renderTotals(ncd: ProgramIncentiveMatics?) {
        // The last-updated line is shown only when newInstance supplied a non-empty date. Otherwise the
        // layout's own text stays.
        if (!TextUtils.isEmpty(incentiveUpdatedDate)){
            lastUpdatedDateView.text = resources.getString(R.string.last_incentive_calculated_date) + "\t" + incentiveUpdatedDate
        }
        if (ncd != null) {
            collectNcdIndicators(ncd.ncdIncentiveData)
            collectRchIndicators(ncd.latest?.rchMetrics)
            collectTbIndicators(ncd.latest?.tbMetrics)
            collectSelfReportedIndicators(ncd.latest?.selfReportedMetrics)

            // Calculate and update total counts
            totalGreenCountView.text = (ncdGreenCount + rchGreenCount + tbGreenCount + selfReportedGreenCount).toString()
            totalOrangeCountView.text = (ncdOrangeCount + rchOrangeCount + tbOrangeCount + selfReportedOrangeCount).toString()
            totalAmberCountView.text = (ncdAmberCount + rchAmberCount + tbAmberCount + selfReportedAmberCount).toString()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Sets all the state the view reads before it exists. The year is stored as text, and the
         * month is stored unchanged for the header, while the record steps add one to it.
         */
        fun newInstance(
            program: ProgramMetrics, currentYear: Int, currentMonth: Int,
            incentiveUpdatedDate: String?, totalTargetPopulation: Int
        ): NcdIncentiveEarnedFragment {
            val fragment = NcdIncentiveEarnedFragment()
            fragment.programMetrics = program
            fragment.incentiveUpdatedDate = incentiveUpdatedDate
            fragment.currentYear = currentYear.toString()
            fragment.currentMonth = currentMonth
            fragment.totalTargetPopulation = totalTargetPopulation
            return fragment
        }
    }
}
