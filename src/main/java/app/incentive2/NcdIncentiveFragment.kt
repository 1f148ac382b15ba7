/*
 * Shows the NCD incentive for one sub-center, for a chosen year and month, across five indicators:
 * oral, hypertension and diabetes screening, and hypertension and diabetes treatment. Two kinds of
 * month are calculated locally: the current month, and the month just before it until the cut-off
 * day. For these, each indicator is worked out from IncentiveQueries counts and the NCD entries of
 * the incentive configuration. The result is a colour code (G, O or A), which is also written back
 * into programMetrics, and a rate (100, 75 or 0) that is split across staff roles. Other months
 * are filled straight from the values held in programMetrics. newInstance must seed the state
 * first, then onCreateView binds views, loads staff counts and spinners, and only then refreshes.
 */
package app.incentive2

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import app.callback.KeyValueCallback
import app.compare.IncentiveComparisons
import app.incentive.IncentiveCalculator
import app.incentive.IncentiveQueries
import app.util.DateUtils
import app.util2.ScreeningUtils
import app.model.NcdIncentiveData
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import app.metrics.PercentageCalculator
import ui.adapters.DropDownAdapter

/**
 * programMetrics, set by newInstance, is the source of stored months and also receives the
 * indicator codes chosen by local calculation. All counts come from IncentiveQueries keyed by
 * ScreeningUtils.subcenter.id.
 */
class NcdIncentiveFragment : IncentiveBaseFragment() {
    /**
     * Filled by showStaffCount with the same role counts that the amount helpers later split
     * payouts by.
     */
    private lateinit var mNumberOfHealthWorker: TextView
    /**
     * Set only by showPreviousMonthInfo, which runs on the search branch for an earlier month of
     * the current year; other branches leave its last text in place.
     */
    private lateinit var mPreviousMonthIncentiveInfo: TextView

    /**
     * Oral screening views. The numerator holds this month's screened count and the
     * total-population view holds the monthly target share. The percentage view is bound to a
     * Button and opens the screening dialog on click.
     */
    private lateinit var txtOralNumerator: TextView
    private lateinit var txtOralTotalPop: TextView
    private lateinit var mORALYearlyScreenedTargetAchieved: TextView
    private lateinit var txtOralANMAmount: TextView
    private lateinit var txtOralASHAAmount: TextView
    private lateinit var txtOralMLHPAmount: TextView
    private lateinit var txtOralPercentageValue: TextView

    /**
     * Hypertension screening views, arranged like the oral ones; the percentage Button carries
     * both the percent text and the colour background.
     */
    private lateinit var txtScreenedHtnCount: TextView
    private lateinit var txtScreenedHtnTotalPop: TextView
    private lateinit var mHTNYearlyScreenedTargetAchieved: TextView
    private lateinit var txtScreenedHtnPercentage: Button
    private lateinit var txtScreenedHtnMlhpAmount: TextView
    private lateinit var txtScreenedHtnANMAmount: TextView
    private lateinit var txtScreenedHtnASHAAmount: TextView

    /**
     * Diabetes screening views, with the same roles as the hypertension screening views.
     */
    private lateinit var txtScreenedDIACount: TextView
    private lateinit var txtScreenedDIATotalPop: TextView
    private lateinit var mDIAYearlyScreenedTargetAchieved: TextView
    private lateinit var txtScreenedDIAPercentage: Button
    private lateinit var txtScreenedDIAMlhpAmount: TextView
    private lateinit var txtScreenedDIAANMAmount: TextView
    private lateinit var txtScreenedDIAASHAAmount: TextView

    /**
     * Hypertension treatment views. The numerator is the month's follow-up count and the
     * denominator is the count from countReferralScreeningsForPeriod. Both texts are parsed back
     * to Int for the percentage, so in local calculation they must hold plain digits.
     */
    private lateinit var txtHTNTreatmentNumerator: TextView
    private lateinit var txtHtnTreatmentDenominator: TextView
    private lateinit var txtHTNTreatmentPercentage: Button
    private lateinit var txtHTNTreatmentMlhpAmount: TextView
    private lateinit var txtHTNTreatmentANMAmount: TextView
    private lateinit var txtHTNTreatmentASHAAmount: TextView

    /**
     * Diabetes treatment views; unlike hypertension treatment, the denominator comes from
     * countScreeningsBeforeMonth.
     */
    private lateinit var txtDMTreatmentNumerator: TextView
    private lateinit var txtTreatmentDIADenominator: TextView
    private lateinit var txtDMTreatmentPercentage: Button
    private lateinit var txtDMTreatmentMlhpAmount: TextView
    private lateinit var txtDMTreatmentANMAmount: TextView
    private lateinit var txtDMTreatmentASHAAmount: TextView

    private lateinit var btnSearch: Button
    private lateinit var yearSpinner: Spinner
    private lateinit var monthSpinner: Spinner

    /**
     * Made visible with the approved-population error by calculateIncentives when
     * totalTargetPopulation is not above zero. populationErrorMessage sits under hypertension
     * screening, the other two under diabetes and oral screening. Nothing in this class hides them
     * again.
     */
    private lateinit var populationErrorMessage: TextView
    private lateinit var mDIAPopulationErrorMessage: TextView
    private lateinit var mOralPopulationErrorMessage: TextView

    /**
     * Gates all local calculation and is the population each screening target share is taken from.
     * It is set only by newInstance and is not written to the saved-state bundle.
     */
    private var totalTargetPopulation: Int = 0

    /**
     * Staff counts per role, starting at 0 and replaced by showStaffCount. Every amount helper
     * passes all four to IncentiveCalculator.calculateIncentiveMap, so they must be loaded before
     * any local calculation.
     */
    private var anmCount: Int? = 0
    private var mpwCount: Int? = 0
    private var ashaCount: Int? = 0
    private var mlhpCount: Int? = 0
    /**
     * The year as a spinner string; setupSpinners treats an empty value as unset and falls back to
     * the current year. It is compared as text with years from DateUtils and with the incentive
     * start date.
     */
    private var selectedYear: String = ""
    /**
     * Zero-based month position as used by the month spinner; every calendar comparison adds 1, so
     * position 0 is month 1. The initial -1 is replaced by newInstance or by the spinner.
     */
    private var selectedMonth: Int = -1

    /**
     * Yearly target shares (the Population fields) and their monthly shares (the Total fields)
     * written by the three screening methods; each is read only inside the method that set it.
     */
    private var htnPopulation: Int? = 0
    private var htnTotal: Int? = 0
    private var diaPopulation: Int? = 0
    private var diaTotal: Int? = 0
    private var oralPopulation: Int? = 0
    private var oralTotal: Int? = 0

    /**
     * Approved value and label per indicator, filled only from stored data by
     * updateApprovedValues.
     */
    private lateinit var mHyptertensionScreenedApproved: TextView
    private lateinit var mDiabeticScreenedApproved: TextView
    private lateinit var mHypertensionTreatmentApproved: TextView
    private lateinit var mDiabeticTreatmentApproved: TextView
    private lateinit var mOralScreenedApproved: TextView

    /**
     * Receives the raw year and month on every search click, before the branch checks decide what
     * is shown.
     */
    private var listener: KeyValueCallback? = null
    /**
     * Day of month appended after a hyphen to DateUtils.currentMonthYear() to build the cut-off
     * day checked for the previous month. It is saved and restored with the instance state.
     */
    private var cutOffDate: Int = 0

    /**
     * Shared by all five percentage Buttons. The two treatment ids open showIncentiveDialog, the
     * three screening ids open showScreeningIncentiveDialog, and any other id does nothing.
     */
    private val percentageClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.ncd_dia_treatment_percentage -> DateUtils.showIncentiveDialog(activity)
            R.id.ncd_oral_percentage -> DateUtils.showScreeningIncentiveDialog(activity)
            R.id.ncd_screened_dia_percentage -> DateUtils.showScreeningIncentiveDialog(activity)
            R.id.ncd_screened_htn_percentage -> DateUtils.showScreeningIncentiveDialog(activity)
            R.id.ncd_treatment_proportion_HTM_percentage -> DateUtils.showIncentiveDialog(activity)
            else -> {}
        }
    }

    /**
     * Computes diabetes screening locally, passing 600 to each query. The month's count goes into
     * the count view, the yearly share comes from calculateTargetShare(population, target) and the
     * monthly share from toMonthlyShare. Meeting the yearly share gives G and rate 100 even if
     * this month is short; failing that, meeting the monthly share gives G and 100; otherwise A
     * and 0. For example, with a yearly share of 120 and a monthly share of 10, 130 screened this
     * year passes the first test, while 90 this year and 12 this month passes the second.
     */
    private fun updateDiaScreening(population: Int, target: Int, year: Int, month: Int) {
        txtScreenedDIACount.text =
            IncentiveQueries.countScreenedPatientsInMonth(ScreeningUtils.subcenter.id, 600, year, month)
        // This query takes no year or month, so the yearly test does not follow the chosen year
        // and month.
        val screenedYearCount = IncentiveQueries.countScreenedPatientsThisFinancialYear(ScreeningUtils.subcenter.id, 600)
        diaPopulation = IncentiveQueries.calculateTargetShare(population, target)
        diaTotal = IncentiveQueries.toMonthlyShare(diaPopulation)
        txtScreenedDIATotalPop.text = diaTotal.toString()
        // The indicator written into programMetrics here is what a later updateNcdIncentive on the
        // same metrics shows, while numerators and amounts there stay as stored. The yearly-target
        // message is set visible here and no method in this class hides it.
        if (IncentiveComparisons.isAtLeast(screenedYearCount.toInt(), diaPopulation)) {
            txtScreenedDIAPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator = "G"
            mDIAYearlyScreenedTargetAchieved.visibility = View.VISIBLE
            updateDiaScreenedAmounts(100)
        } else if (IncentiveComparisons.isAtLeast((txtScreenedDIACount.text as String).toInt(), diaTotal)) {
            txtScreenedDIAPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator = "G"
            updateDiaScreenedAmounts(100)
        } else {
            txtScreenedDIAPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("A"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator = "A"
            updateDiaScreenedAmounts(0)
        }
        // The percent shown is this month's count against the monthly share, not the yearly share.
        // When the monthly share is null the let yields null, and that null goes to
        // formatPercentBold.
        txtScreenedDIAPercentage.text = DateUtils.formatPercentBold(diaTotal?.let {
            PercentageCalculator.calculatePercentage((txtScreenedDIACount.text as String).toInt(), it).toString()
        })
    }

    /**
     * Computes diabetes treatment locally. calculateIncentives passes the config upperLimit as
     * healthFacilityTotal and lowerLimit as cddTotal. The percentage is this month's follow-ups
     * over the count from countScreeningsBeforeMonth, turned into a string and parsed back to Int
     * for the band tests.
     */
    private fun updateDiaTreatmentPercentage(healthFacilityTotal: String?, cddTotal: String?, year: Int, month: Int) {
        txtDMTreatmentNumerator.text =
            IncentiveQueries.countFollowUpsForMonth(ScreeningUtils.subcenter.id, 600, year, month)
        txtTreatmentDIADenominator.text =
            IncentiveQueries.countScreeningsBeforeMonth(ScreeningUtils.subcenter.id, 600, year, month)
        // Both counts are parsed from the view text they were just written to, so each must be
        // plain digits; the result's string form must also parse as Int in the tests below.
        val percentage = PercentageCalculator.calculatePercentage(
            txtDMTreatmentNumerator.text.toString().toInt(),
            txtTreatmentDIADenominator.text.toString().toInt()
        ).toString()
        txtDMTreatmentPercentage.text = DateUtils.formatPercentBold(percentage)
        // The O band (rate 75) is tested before the G band (rate 100), so a value inside both
        // bounds never reaches the G test. Reading isAtLeast as ≥ and isAtMost as ≤, with lower 40
        // and upper 60: 50 gives O, 70 gives G, and 30 falls to A with rate 0.
        if (IncentiveComparisons.isAtLeast(percentage.toInt(), cddTotal?.toInt())
            && IncentiveComparisons.isAtMost(percentage.toInt(), healthFacilityTotal?.toInt())
        ) {
            txtDMTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("O"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator = "O"
            updateDiaTreatmentAmounts(75)
        } else if (IncentiveComparisons.isAtLeast(percentage.toInt(), healthFacilityTotal?.toInt())) {
            txtDMTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator = "G"
            updateDiaTreatmentAmounts(100)
        } else {
            txtDMTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("A"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator = "A"
            updateDiaTreatmentAmounts(0)
        }
    }

    /**
     * Picks local calculation or stored values for the current selection. The search click handler
     * opens with the same test, so both entry points agree on which months are calculated locally.
     */
    private fun refreshIncentive() {
        // monthsBetween gets a one-based month; a result of 1 is treated as the month just before
        // the current one.
        val monthFlag = DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth + 1)
        val currentDate = DateUtils.todayDate()
        // Cut-off day string for the current month, checked against today by isAfterCutOff. In the
        // test below && binds tighter than ||, so it reads (current year and current month) or
        // (one month back and not yet past the cut-off day).
        val cutOffDay = DateUtils.currentMonthYear() + "-" + cutOffDate
        // The current month, or the previous month before its cut-off date, is calculated locally
        if (selectedYear == DateUtils.currentYear() && selectedMonth + 1 == DateUtils.currentMonthNumber()
            || monthFlag == 1 && !DateUtils.isAfterCutOff(currentDate, cutOffDay)
        ) {
            calculateIncentives(selectedYear.toInt(), selectedMonth + 1)
        } else {
            // Nothing is computed on this path, so the views show whatever programMetrics holds,
            // including any indicator codes an earlier local run wrote into it.
            updateNcdIncentive(programMetrics)
        }
    }

    /**
     * Hypertension counterpart of updateDiaScreening, passing 500 to each query. It uses the same
     * yearly-then-monthly order, giving G with rate 100 or A with rate 0. The indicator goes into
     * htnScreened and the amounts go through updateHtnIncentiveAmounts.
     */
    private fun updateHtnScreening(population: Int, target: Int, year: Int, month: Int) {
        txtScreenedHtnCount.text =
            IncentiveQueries.countScreenedPatientsInMonth(ScreeningUtils.subcenter.id, 500, year, month)
        val screenedYearCount = IncentiveQueries.countScreenedPatientsThisFinancialYear(ScreeningUtils.subcenter.id, 500)
        htnPopulation = IncentiveQueries.calculateTargetShare(population, target)
        htnTotal = IncentiveQueries.toMonthlyShare(htnPopulation)
        txtScreenedHtnTotalPop.text = htnTotal.toString()
        if (IncentiveComparisons.isAtLeast(screenedYearCount.toInt(), htnPopulation)) {
            txtScreenedHtnPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator = "G"
            mHTNYearlyScreenedTargetAchieved.visibility = View.VISIBLE
            updateHtnIncentiveAmounts(100)
        } else if (IncentiveComparisons.isAtLeast((txtScreenedHtnCount.text as String).toInt(), htnTotal)) {
            txtScreenedHtnPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator = "G"
            updateHtnIncentiveAmounts(100)
        } else {
            txtScreenedHtnPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("A"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator = "A"
            updateHtnIncentiveAmounts(0)
        }
        txtScreenedHtnPercentage.text = DateUtils.formatPercentBold(htnTotal?.let {
            PercentageCalculator.calculatePercentage((txtScreenedHtnCount.text as String).toInt(), it).toString()
        })
    }

    /**
     * Hypertension counterpart of updateDiaTreatmentPercentage; the limits arrive in (upper,
     * lower) order, and the denominator comes from countReferralScreeningsForPeriod instead of
     * countScreeningsBeforeMonth.
     */
    private fun updateHtnTreatmentPercentage(upperLimit: String?, lowerLimit: String?, year: Int, month: Int) {
        txtHTNTreatmentNumerator.text =
            IncentiveQueries.countFollowUpsForMonth(ScreeningUtils.subcenter.id, 500, year, month)
        txtHtnTreatmentDenominator.text =
            IncentiveQueries.countReferralScreeningsForPeriod(ScreeningUtils.subcenter.id, 500, year, month)
        val percentage = PercentageCalculator.calculatePercentage(
            txtHTNTreatmentNumerator.text.toString().toInt(),
            txtHtnTreatmentDenominator.text.toString().toInt()
        ).toString()
        txtHTNTreatmentPercentage.text = DateUtils.formatPercentBold(percentage)
        // Same band order as the diabetes method: the O test comes first, so G needs a value that
        // fails the O test yet passes the upper-limit test.
        if (IncentiveComparisons.isAtLeast(percentage.toInt(), lowerLimit?.toInt())
            && IncentiveComparisons.isAtMost(percentage.toInt(), upperLimit?.toInt())
        ) {
            txtHTNTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("O"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator = "O"
            updateHtnTreatmentAmounts(75)
        } else if (IncentiveComparisons.isAtLeast(percentage.toInt(), upperLimit?.toInt())) {
            txtHTNTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator = "G"
            updateHtnTreatmentAmounts(100)
        } else {
            txtHTNTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("A"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator = "A"
            updateHtnTreatmentAmounts(0)
        }
    }

    /**
     * Runs the local calculation for one year and one-based month. When the target population is
     * above zero, it walks every configuration entry and sends each NCD entry to its indicator
     * method by indicatorCode. Otherwise it blanks all five percentages and shows the population
     * error.
     */
    @SuppressLint("SetTextI18n")
    private fun calculateIncentives(year: Int, month: Int) {
        if (IncentiveComparisons.isGreaterThan(totalTargetPopulation, 0)) {
            val configs = IncentiveQueries.getIncentiveIndicators()
            // Entries are handled in list order. An indicator code that appears twice is shown
            // with its later entry, and an NCD indicator with no entry keeps whatever its views
            // showed before.
            for (index in configs.indices) {
                // programCode!! throws NullPointerException for any entry, NCD or not, whose
                // programCode is null; entries of other programs are skipped.
                if (configs[index].programCode!!.contentEquals("NCD")) {
                    when (configs[index].indicatorCode) {
                        "NCD_ORAL_SCREEN" ->
                            updateOralScreening(totalTargetPopulation, configs[index].targetPercentage, year, month)
                        "NCD_HTN_SCREEN" ->
                            updateHtnScreening(totalTargetPopulation, configs[index].targetPercentage, year, month)
                        "NCD_DIA_TREAT" ->
                            updateDiaTreatmentPercentage(configs[index].upperLimit, configs[index].lowerLimit, year, month)
                        "NCD_DIA_SCREEN" ->
                            updateDiaScreening(totalTargetPopulation, configs[index].targetPercentage, year, month)
                        "NCD_HTN_TREAT" ->
                            updateHtnTreatmentPercentage(configs[index].upperLimit, configs[index].lowerLimit, year, month)
                        else -> {}
                    }
                }
            }
        } else {
            // Each Button gets an empty indicator code and an empty percent; numerators,
            // denominators and amounts keep their earlier text.
            txtScreenedHtnPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable(""))
            txtScreenedDIAPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable(""))
            txtHTNTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable(""))
            txtDMTreatmentPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable(""))
            txtOralPercentageValue.setBackgroundResource(DateUtils.getIndicatorDrawable(""))
            txtScreenedHtnPercentage.text = DateUtils.formatPercentBold("")
            txtScreenedDIAPercentage.text = DateUtils.formatPercentBold("")
            txtHTNTreatmentPercentage.text = DateUtils.formatPercentBold("")
            txtDMTreatmentPercentage.text = DateUtils.formatPercentBold("")
            txtOralPercentageValue.text = DateUtils.formatPercentBold("")
            // Only the three screening indicators have an error view; the two treatment indicators
            // just lose their percent and colour.
            populationErrorMessage.visibility = View.VISIBLE
            mDIAPopulationErrorMessage.visibility = View.VISIBLE
            mOralPopulationErrorMessage.visibility = View.VISIBLE
            populationErrorMessage.text = resources.getString(R.string.approved_population_error_message)
            mDIAPopulationErrorMessage.text = resources.getString(R.string.approved_population_error_message)
            mOralPopulationErrorMessage.text = resources.getString(R.string.approved_population_error_message)
        }
    }

    /**
     * Oral counterpart of updateDiaScreening, passing 100 to each query, writing oralScreened and
     * sending amounts through updateOralIncentiveAmounts.
     */
    private fun updateOralScreening(population: Int, target: Int, year: Int, month: Int) {
        txtOralNumerator.text =
            IncentiveQueries.countScreenedPatientsInMonth(ScreeningUtils.subcenter.id, 100, year, month)
        val screenedYearCount = IncentiveQueries.countScreenedPatientsThisFinancialYear(ScreeningUtils.subcenter.id, 100)
        oralPopulation = IncentiveQueries.calculateTargetShare(population, target)
        oralTotal = IncentiveQueries.toMonthlyShare(oralPopulation)
        txtOralTotalPop.text = oralTotal.toString()
        if (IncentiveComparisons.isAtLeast(screenedYearCount.toInt(), oralPopulation)) {
            txtOralPercentageValue.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator = "G"
            mORALYearlyScreenedTargetAchieved.visibility = View.VISIBLE
            updateOralIncentiveAmounts(100)
        } else if (IncentiveComparisons.isAtLeast((txtOralNumerator.text as String).toInt(), oralTotal)) {
            txtOralPercentageValue.setBackgroundResource(DateUtils.getIndicatorDrawable("G"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator = "G"
            updateOralIncentiveAmounts(100)
        } else {
            txtOralPercentageValue.setBackgroundResource(DateUtils.getIndicatorDrawable("A"))
            programMetrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator = "A"
            updateOralIncentiveAmounts(0)
        }
        txtOralPercentageValue.text = DateUtils.formatPercentBold(oralTotal?.let {
            PercentageCalculator.calculatePercentage((txtOralNumerator.text as String).toInt(), it).toString()
        })
    }

    /**
     * Loads per-role staff counts for the sub-center and writes the summary line. Only roles "28",
     * "25", "9" and "4" set a count, into mpwCount, mlhpCount, ashaCount and anmCount in that
     * order. A role missing from the result keeps its earlier value, and a null list leaves all
     * four unchanged. Other role codes only print a message to standard output.
     */
    @SuppressLint("SetTextI18n")
    private fun showStaffCount() {
        val staffCounts = IncentiveQueries.getUserRoleCounts(ScreeningUtils.subcenter.id)
        val indices = staffCounts?.indices
        if (indices != null) {
            for (index in indices) {
                // Staff type codes of the sub-center
                when (staffCounts[index].userRole) {
                    "28" -> mpwCount = staffCounts[index].count
                    "25" -> mlhpCount = staffCounts[index].count
                    "9" -> ashaCount = staffCounts[index].count
                    "4" -> anmCount = staffCounts[index].count
                    else -> print("Sub-Center has neither ANM nor ASHA or MLHP")
                }
            }
        }
        // ANM and MPW are shown as one sum: anmCount 2 and mpwCount 1 give "ANM/MPW = 3". If
        // anmCount is null, the let yields null and the text reads "null". If anmCount is set but
        // mpwCount is null, !! throws NullPointerException.
        mNumberOfHealthWorker.text = resources.getString(R.string.staff_count) +
                ":-  ANM/MPW = " + anmCount?.let { it + mpwCount!! } +
                " | ASHA = " + ashaCount + " | MLHP = " + mlhpCount
    }

    /**
     * Binds every lateinit view field. It must run before any other method here, since reading a
     * lateinit field before assignment throws UninitializedPropertyAccessException.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews(view: View) {
        // The last-sync line is not kept in a field; it is written once each time the view is
        // built.
        view.findViewById<TextView>(R.id.last_synced_value).text =
            resources.getString(R.string.last_sync_status) + " " + DateUtils.lastSyncDate()
        mNumberOfHealthWorker = view.findViewById(R.id.ncd_health_worker_number_tv)
        mPreviousMonthIncentiveInfo = view.findViewById(R.id.monthly_incentive_cycle_tv)
        txtScreenedHtnCount = view.findViewById(R.id.txt_screened_hypertension_count)
        mHTNYearlyScreenedTargetAchieved =
            view.findViewById(R.id.hypertension_screened_yearly_target_achieved_message)
        txtScreenedHtnTotalPop = view.findViewById(R.id.txt_screened_hytn_total_population_count)
        txtScreenedHtnPercentage = view.findViewById(R.id.ncd_screened_htn_percentage)
        txtScreenedHtnMlhpAmount = view.findViewById(R.id.ncd_screened_htn_mlhp_value)
        txtScreenedHtnANMAmount = view.findViewById(R.id.ncd_screened_htn_anm_value)
        txtScreenedHtnASHAAmount = view.findViewById(R.id.ncd_screened_htn_asha_value)
        txtScreenedDIACount = view.findViewById(R.id.txt_screened_diabetes_count)
        mDIAYearlyScreenedTargetAchieved = view.findViewById(R.id.DIA_screened_yearly_target_achieved_message)
        txtScreenedDIATotalPop = view.findViewById(R.id.txt_DIA_total_population_count)
        txtScreenedDIAPercentage = view.findViewById(R.id.ncd_screened_dia_percentage)
        txtScreenedDIAMlhpAmount = view.findViewById(R.id.ncd_screened_dia_mlhp_value)
        txtScreenedDIAANMAmount = view.findViewById(R.id.ncd_screened_dia_anm_value)
        txtScreenedDIAASHAAmount = view.findViewById(R.id.ncd_screened_dia_asha_value)
        txtHTNTreatmentNumerator = view.findViewById(R.id.txt_treatment_htn_numerator)
        txtHtnTreatmentDenominator = view.findViewById(R.id.txt_treatment_htn_denominator)
        txtHTNTreatmentPercentage = view.findViewById(R.id.ncd_treatment_proportion_HTM_percentage)
        txtHTNTreatmentMlhpAmount = view.findViewById(R.id.proportion_of_patient_HTN_mlhp_value)
        txtHTNTreatmentANMAmount = view.findViewById(R.id.proportion_of_patient_HTN_anm_value)
        txtHTNTreatmentASHAAmount = view.findViewById(R.id.proportion_of_patient_HTN_asha_value)
        txtDMTreatmentNumerator = view.findViewById(R.id.txt_treatment_DIA_numerator)
        txtTreatmentDIADenominator = view.findViewById(R.id.txt_treatment_DIA_denominator)
        txtDMTreatmentPercentage = view.findViewById(R.id.ncd_dia_treatment_percentage)
        txtDMTreatmentMlhpAmount = view.findViewById(R.id.DM_proportion_mlhp_value)
        txtDMTreatmentANMAmount = view.findViewById(R.id.DM_proportion_anm_value)
        txtDMTreatmentASHAAmount = view.findViewById(R.id.DM_proportion_asha_value)
        txtOralNumerator = view.findViewById(R.id.txt_oral_numerator)
        txtOralTotalPop = view.findViewById(R.id.txt_oral_denominator)
        mORALYearlyScreenedTargetAchieved = view.findViewById(R.id.ORAL_treatment_yearly_target_achieved_message)
        txtOralANMAmount = view.findViewById(R.id.oral_anm_value)
        txtOralASHAAmount = view.findViewById(R.id.oral_asha_value)
        txtOralMLHPAmount = view.findViewById(R.id.oral_mlhp_value)
        txtOralPercentageValue = view.findViewById<Button>(R.id.ncd_oral_percentage)
        yearSpinner = view.findViewById(R.id.yearSpinner)
        monthSpinner = view.findViewById(R.id.monthSpinner)
        populationErrorMessage = view.findViewById(R.id.hypertension_screened_population_error_message)
        mDIAPopulationErrorMessage = view.findViewById(R.id.DIA_screened_population_error_message)
        mOralPopulationErrorMessage = view.findViewById(R.id.oral_screened_population_error_message)
        // All five percentage Buttons share percentageClickListener, which branches on view id; a
        // new percentage view needs its id added there too.
        txtScreenedHtnPercentage.setOnClickListener(percentageClickListener)
        txtScreenedDIAPercentage.setOnClickListener(percentageClickListener)
        txtHTNTreatmentPercentage.setOnClickListener(percentageClickListener)
        txtDMTreatmentPercentage.setOnClickListener(percentageClickListener)
        txtOralPercentageValue.setOnClickListener(percentageClickListener)
        mHyptertensionScreenedApproved = view.findViewById(R.id.txt_htn_screened_approved)
        mDiabeticScreenedApproved = view.findViewById(R.id.txt_dia_screened_approved)
        mHypertensionTreatmentApproved = view.findViewById(R.id.txt_htn_treatment_approved)
        mDiabeticTreatmentApproved = view.findViewById(R.id.txt_dia_treatment_approved)
        mOralScreenedApproved = view.findViewById(R.id.txt_oral_screened_approved)
    }

    /**
     * Loads staff counts, fills the year and month spinners from the current selection, and
     * installs the search handler. It needs initViews to have run first. onCreateView calls it
     * before refreshIncentive, so the first local calculation sees loaded staff counts.
     */
    @SuppressLint("SetTextI18n")
    private fun setupSpinners(view: View) {
        showStaffCount()
        // With no attached activity the adapter is null and the spinner gets none.
        val yearAdapter = activity?.let { DropDownAdapter(it, DateUtils.yearsSince2019()) }
        yearSpinner.adapter = yearAdapter
        // The selection index comes from indexOf on the year list, which gives -1 when the year is
        // not listed.
        if (selectedYear.isNotEmpty()) {
            yearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(selectedYear))
        } else {
            yearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(DateUtils.currentYear()))
        }
        val monthAdapter = activity?.let { DropDownAdapter(it, DateUtils.getMonthNames()) }
        monthSpinner.adapter = monthAdapter
        // selectedMonth is used directly as the spinner position, matching its zero-based meaning.
        monthSpinner.setSelection(selectedMonth)
        // Both listeners only store the choice; nothing is recalculated until the search button is
        // clicked.
        yearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedYear = DateUtils.yearsSince2019()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        monthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedMonth = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        btnSearch = view.findViewById(R.id.searchIncentive)
        // Search handler. The listener hears the choice first; the incentive start date is then
        // split on "-" into year and month parts. The branches below run in order, and only the
        // first match acts.
        btnSearch.setOnClickListener {
            listener?.onKeyValue(selectedYear, selectedMonth)
            // The start date must contain at least one hyphen, since startDate[1] is read, and its
            // second part must be digits, since startMonth is parsed with toInt.
            val startDate = PercentageCalculator.getIncentiveStartDate().split("-")
            val startYear = startDate[0]
            val startMonth = startDate[1]
            // selectedYear and startYear are compared as strings below, which orders them like
            // numbers only while both have the same number of digits.
            val monthFlag = DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth + 1)
            val currentDate = DateUtils.todayDate()
            val cutOffDay = DateUtils.currentMonthYear() + "-" + cutOffDate
            // The branch order matters. The locally calculated months are taken first, then
            // earlier months of this year from the start onward, then months before the start,
            // then future months of this year, then earlier years from the start onward.
            if (selectedYear == DateUtils.currentYear() && selectedMonth + 1 == DateUtils.currentMonthNumber()
                || monthFlag == 1 && !DateUtils.isAfterCutOff(currentDate, cutOffDay)
            ) {
                // refreshIncentive evaluates this same test again and so takes its local
                // calculation path.
                refreshIncentive()
            } else if (selectedYear == DateUtils.currentYear() && selectedMonth + 1 != DateUtils.currentMonthNumber()
                && selectedMonth + 1 < DateUtils.currentMonthNumber() && (selectedYear > startYear || selectedMonth + 1 >= startMonth.toInt())
            ) {
                // Handles an earlier month of the current year, from the start month onward:
                // stored values plus the monthly cycle text. For example, with current month 7,
                // start month 4 and the start year equal to the current year, month 5 lands here.
                // Month 3 goes to the next branch and month 9 to the future-month toast.
                updateNcdIncentive(programMetrics)
                showPreviousMonthInfo()
            } else if (selectedYear == startYear && selectedMonth + 1 < startMonth.toInt()) {
                // Months before the incentive start have no incentive
                activity?.runOnUiThread {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.message_no_incentive),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Stored values are still shown after the no-incentive toast.
                    updateNcdIncentive(programMetrics)
                }
            } else if (selectedYear == DateUtils.currentYear() && selectedMonth + 1 > DateUtils.currentMonthNumber()) {
                // A future month of the current year only gets a toast; the views keep their
                // earlier content.
                activity?.runOnUiThread {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.incentive_month_selection_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (selectedYear >= startYear && selectedYear < DateUtils.currentYear()
                && (selectedYear > startYear || selectedMonth + 1 >= startMonth.toInt())
            ) {
                // Handles an earlier year from the start onward: stored values, without the
                // monthly cycle text.
                updateNcdIncentive(programMetrics)
            } else {
                // Remaining cases, a year after the current one or before the start year, only
                // show the year error toast.
                activity?.runOnUiThread {
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.incentive_year_selection_error_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Writes "value label" for all five indicators from the data passed in. The null check is on
     * programMetrics' own data, while the text comes from the parameter; updateNcdIncentive passes
     * programMetrics' data, so the two match there. A null value or label is shown as the text
     * "null".
     */
    @SuppressLint("SetTextI18n")
    private fun updateApprovedValues(ncdIncentiveData: NcdIncentiveData?) {
        if (programMetrics.programIncentiveMatics?.ncdIncentiveData != null) {
            mOralScreenedApproved.text =
                "${ncdIncentiveData?.oralScreened?.approvedValue} ${ncdIncentiveData?.oralScreened?.approvedLabel}"
            mHyptertensionScreenedApproved.text =
                "${ncdIncentiveData?.htnScreened?.approvedValue} ${ncdIncentiveData?.htnScreened?.approvedLabel}"
            mDiabeticScreenedApproved.text =
                "${ncdIncentiveData?.diaScreened?.approvedValue} ${ncdIncentiveData?.diaScreened?.approvedLabel}"
            mHypertensionTreatmentApproved.text =
                "${ncdIncentiveData?.htnTreatment?.approvedValue} ${ncdIncentiveData?.htnTreatment?.approvedLabel}"
            mDiabeticTreatmentApproved.text =
                "${ncdIncentiveData?.diaTreatment?.approvedValue} ${ncdIncentiveData?.diaTreatment?.approvedLabel}"
        }
    }

    /**
     * Turns a rate (100, 75 or 0 from the calling indicator method) into per-role amounts for
     * diabetes screening. calculateIncentiveMap gets all four staff counts. Each entry whose key
     * equals the localized anm_tv, asha_tv or mlhp_tv string fills the matching view, prefixed
     * with the rs_sympbol string. Keys matching none of the three are ignored, so a role without a
     * view here is never shown.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDiaScreenedAmounts(rate: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(rate, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                txtScreenedDIAANMAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                txtScreenedDIAASHAAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                txtScreenedDIAMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Same key matching as updateDiaScreenedAmounts, filling the diabetes treatment amount views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDiaTreatmentAmounts(rate: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(rate, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                txtDMTreatmentANMAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                txtDMTreatmentASHAAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                txtDMTreatmentMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Same key matching as updateDiaScreenedAmounts, filling the hypertension screening amount
     * views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHtnIncentiveAmounts(rate: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(rate, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                txtScreenedHtnANMAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                txtScreenedHtnASHAAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                txtScreenedHtnMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Same key matching as updateDiaScreenedAmounts, filling the hypertension treatment amount
     * views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHtnTreatmentAmounts(rate: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(rate, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                txtHTNTreatmentANMAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                txtHTNTreatmentASHAAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                txtHTNTreatmentMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Fills all five indicators purely from metrics, with no counts or calculations. Every read is
     * null-safe, so missing data reaches boldText, formatPercentBold or getIndicatorDrawable as
     * null. The yearly-target messages and population errors are not touched, so any shown by an
     * earlier local run stay visible.
     */
    @SuppressLint("SetTextI18n")
    private fun updateNcdIncentive(metrics: ProgramMetrics) {
        txtOralNumerator.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.numerator
        )
        txtOralTotalPop.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.denominator
        )
        txtOralPercentageValue.text = DateUtils.formatPercentBold(
            metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.percentage
        )
        txtOralPercentageValue.setBackgroundResource(
            DateUtils.getIndicatorDrawable(metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.indicator)
        )
        txtOralANMAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.anmAmount)
        }"
        txtOralASHAAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.ashaAmount)
        }"
        txtOralMLHPAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.oralScreened?.mlhpAmount)
        }"

        txtScreenedHtnCount.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.numerator
        )
        txtScreenedHtnTotalPop.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.denominator
        )
        txtScreenedHtnPercentage.text = DateUtils.formatPercentBold(
            metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.percentage
        )
        txtScreenedHtnMlhpAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.mlhpAmount)
        }"
        txtScreenedHtnANMAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.anmAmount)
        }"
        txtScreenedHtnASHAAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.ashaAmount)
        }"
        txtScreenedHtnPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(metrics.programIncentiveMatics?.ncdIncentiveData?.htnScreened?.indicator)
        )

        txtScreenedDIACount.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.numerator
        )
        txtScreenedDIATotalPop.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.denominator
        )
        txtScreenedDIAPercentage.text = DateUtils.formatPercentBold(
            metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.percentage
        )
        txtScreenedDIAMlhpAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.mlhpAmount)
        }"
        txtScreenedDIAANMAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.anmAmount)
        }"
        txtScreenedDIAASHAAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.ashaAmount)
        }"
        txtScreenedDIAPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(metrics.programIncentiveMatics?.ncdIncentiveData?.diaScreened?.indicator)
        )

        txtHTNTreatmentNumerator.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.numerator
        )
        txtHtnTreatmentDenominator.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.denominator
        )
        txtHTNTreatmentPercentage.text = DateUtils.formatPercentBold(
            metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.percentage
        )
        txtHTNTreatmentMlhpAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.mlhpAmount)
        }"
        txtHTNTreatmentANMAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.anmAmount)
        }"
        txtHTNTreatmentASHAAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.ashaAmount)
        }"
        txtHTNTreatmentPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(metrics.programIncentiveMatics?.ncdIncentiveData?.htnTreatment?.indicator)
        )

        txtDMTreatmentNumerator.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.numerator
        )
        txtTreatmentDIADenominator.text = DateUtils.boldText(
            metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.denominator
        )
        txtDMTreatmentPercentage.text = DateUtils.formatPercentBold(
            metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.percentage
        )
        txtDMTreatmentMlhpAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.mlhpAmount)
        }"
        txtDMTreatmentANMAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.anmAmount)
        }"
        txtDMTreatmentASHAAmount.text = "${resources.getString(R.string.rs_sympbol)}${
            DateUtils.boldText(metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.ashaAmount)
        }"
        txtDMTreatmentPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(metrics.programIncentiveMatics?.ncdIncentiveData?.diaTreatment?.indicator)
        )

        // Last step: the approved values come from the same NCD data.
        updateApprovedValues(metrics.programIncentiveMatics?.ncdIncentiveData)
    }

    /**
     * Same key matching as updateDiaScreenedAmounts, filling the oral screening amount views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateOralIncentiveAmounts(rate: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(rate, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                txtOralANMAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                txtOralASHAAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                txtOralMLHPAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Restores the search state after recreation. getString returns null for a missing key, so the
     * let keeps the current year, and each getInt default keeps the current value. programMetrics,
     * listener and totalTargetPopulation are not restored here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            savedInstanceState.getString("selectedYear")?.let { selectedYear = it }
            selectedMonth = savedInstanceState.getInt("selectedMonth", selectedMonth)
            cutOffDate = savedInstanceState.getInt("cutOffDate", cutOffDate)
        }
    }

    /**
     * Saves exactly the three fields onCreate reads back, under the same keys, so the two methods
     * must change together.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedYear", selectedYear)
        outState.putInt("selectedMonth", selectedMonth)
        outState.putInt("cutOffDate", cutOffDate)
    }

    /**
     * Builds the view in a fixed order: views are bound first, then staff counts and spinners are
     * loaded, then the first refresh runs. That refresh may calculate locally and so needs both
     * earlier steps.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ncd_incentive, container, false)
        initViews(view)
        setupSpinners(view)
        refreshIncentive()
        return view
    }

    /**
     * Builds the monthly cycle text from the title, the month name, the day count from daysInMonth
     * and the year, followed by the subtitle. Both DateUtils calls receive the zero-based
     * selectedMonth.
     */
    @SuppressLint("SetTextI18n")
    private fun showPreviousMonthInfo() {
        mPreviousMonthIncentiveInfo.text =
            resources.getString(R.string.incentive_previous_month_info_title) + " 1st" +
                    DateUtils.getMonthName(selectedMonth) + " to " + DateUtils.daysInMonth(selectedMonth) +
                    " " + DateUtils.getMonthName(selectedMonth) + " " + selectedYear + ". " +
                    resources.getString(R.string.incentive_previous_month_info_sub_title)
    }

    /**
     * Factory that seeds state directly on the instance fields. currentMonth goes straight into
     * selectedMonth, so callers must pass the zero-based spinner position; the year is stored as
     * its decimal string.
     */
    companion object {
        fun newInstance(
            program: ProgramMetrics,
            currentYear: Int,
            currentMonth: Int,
            mCutOffDate: Int,
            mTotalTargetPopulation: Int,
            listener: KeyValueCallback?
        ): NcdIncentiveFragment {
            val fragment = NcdIncentiveFragment()
            fragment.programMetrics = program
            fragment.listener = listener
            fragment.selectedYear = currentYear.toString()
            fragment.selectedMonth = currentMonth
            fragment.cutOffDate = mCutOffDate
            fragment.totalTargetPopulation = mTotalTargetPopulation
            return fragment
        }
    }
}
