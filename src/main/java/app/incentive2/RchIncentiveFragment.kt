/*
 * Shows a monthly entry screen for four RCH indicators: pregnancy, ANC, immunization and HBNC.
 * Each indicator is a numerator and denominator pair, shown with its percentage, a coloured
 * indicator and a rupee amount per worker role, and the pairs are handed to a callback on save.
 * newInstance supplies the shared ProgramMetrics, the callback, the year, month and cutoff day.
 * onCreateView binds views, loads staff counts and spinners, then updateDataState picks one of
 * three states for the selected period: prefilled and editable, stored values locked, or cleared
 * and locked. Each update*Status method validates its pair, writes the resulting indicator back
 * into the shared ProgramMetrics and returns a status that the save button checks.
 */
package app.incentive2

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.callback.KeyValueCallback
import app.incentive.IncentiveCalculator
import app.compare.IncentiveComparisons
import app.incentive.IncentiveQueries
import app.model.IncentiveEntry
import app.util.DateUtils
import app.metrics.PercentageCalculator
import app.util2.ScreeningUtils
import ui.adapters.DropDownAdapter
import app.util.DialogUtils
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics

/**
 * Uses getProgramMetrics, setProgramMetrics and listCallback from IncentiveBaseFragment. The
 * ProgramMetrics object held there is both where stored values are read from and where each
 * update*Status method writes its indicator.
 */
class RchIncentiveFragment: IncentiveBaseFragment() {

    /**
     * Receives the selected year and month when the search button is pressed. It is assigned only
     * in newInstance; while it is null the call is skipped by the safe call.
     */
    private var listener: KeyValueCallback? = null
    /**
     * Day of the month used as the edit cutoff. applyEditLock compares it with
     * DateUtils.todayDay(), and it is appended to the current month-year string for
     * DateUtils.isAfterCutOff.
     */
    private var cutOffDate = 0

    /**
     * Selected year as a string, matched against the string entries of DateUtils.yearsSince2019().
     * It is parsed with toInt() for month arithmetic, so it must hold digits whenever
     * updateDataState or the search button runs.
     */
    private var year = ""
    /**
     * Zero-based month, the same index the month spinner and DateUtils.getMonthName use. Code that
     * compares it with calendar month numbers passes month + 1.
     */
    private var month = 0

    private lateinit var pregnanciesNumeratorEt: EditText
    private lateinit var pregnanciesDenominatorEt: EditText
    private lateinit var pregnanciesApprovedStatusTv: TextView
    private lateinit var pregnanciesErrorMessageTv: TextView

    private lateinit var ancNumeratorEt: EditText
    private lateinit var ancDenominatorEt: EditText
    private lateinit var ancApprovedStatusTv: TextView
    private lateinit var ancErrorMessageTv: TextView

    private lateinit var immunizationNumeratorEt: EditText
    private lateinit var immunizationDenominatorEt: EditText
    private lateinit var immunizationApprovedStatusTv: TextView
    private lateinit var immunizationErrorMessageTv: TextView

    private lateinit var hbncNumeratorEt: EditText
    private lateinit var hbncDenominatorEt: EditText
    private lateinit var hbncApprovedStatusTv: TextView
    private lateinit var hbncErrorMessageTv: TextView

    private lateinit var lastSyncTv: TextView

    private lateinit var searchButton: Button

    private lateinit var pregnancyPercentageButton: Button
    private lateinit var  pregnanciesMlhpTv: TextView
    private lateinit var  pregnanciesAnmTv: TextView
    private lateinit var  pregnanciesAshaTv: TextView
    /**
     * Last pregnancy percentage from a pair that passed validation. A failing pair leaves it
     * unchanged; the other *Percent fields behave the same way.
     */
    private var pregnancyPercent = 0

    private lateinit var ancPercentageButton: Button
    private lateinit var  ancMlhpTv: TextView
    private lateinit var  ancAnmTv: TextView
    private lateinit var  ancAshaTv: TextView
    private var ancPercent = 0

    private lateinit var immunizationPercentageButton: Button
    private lateinit var  immunizationMlhpTv: TextView
    private lateinit var  immunizationAnmTv: TextView
    private lateinit var  immunizationAshaTv: TextView
    /**
     * Holds the raw immunization percentage. The value shown and used for the indicator is the one
     * returned by adjustImmunizationPercent.
     */
    private var immunizationPercent = 0

    private lateinit var hbncPercentageButton: Button
    private lateinit var  hbncMlhpTv: TextView
    private lateinit var  hbncAnmTv: TextView
    private lateinit var  hbncAshaTv: TextView
    private var hbncPercent = 0

    private lateinit var saveButton: Button

    private lateinit var yearSpinner: Spinner
    private lateinit var monthSpinner: Spinner

    private lateinit var healthWorkerNumberTv: TextView
    /**
     * Worker counts per role, filled in loadHealthWorkerCounts and passed to
     * IncentiveCalculator.calculateIncentiveMap for every indicator. Each starts at 0 and keeps
     * that value for any role without a matching row.
     */
    private var anmCount: Int? = 0
    private var mpwCount: Int? = 0
    private var ashaCount: Int? = 0
    private var mlhpCount: Int? = 0

    private lateinit var previousMonthIncentiveInfoTv: TextView

    /**
     * On recreation, saved values replace the ones newInstance set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each getInt falls back to the field's current value, and a missing year string leaves
        // year unchanged.
        if (savedInstanceState != null) {
            savedInstanceState.getString("selectedYear")?.let { year = it }
            month = savedInstanceState.getInt("selectedMonth", month)
            cutOffDate = savedInstanceState.getInt("cutOffDate", cutOffDate)
        }
    }

    /**
     * Stores the period and cutoff under the same keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedYear", year)
        outState.putInt("selectedMonth", month)
        outState.putInt("cutOffDate", cutOffDate)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated without attaching it; the fragment manager adds the returned view
        // to the container.
        val view = inflater.inflate(R.layout.fragment_incentive_rch, container, false)
        // bindViews must run first because everything after it reads the lateinit views.
        // setupSpinnersAndListeners runs before updateDataState so the staff counts exist before
        // any indicator amount is recomputed.
        bindViews(view)
        setupSpinnersAndListeners()
        updateDataState()
        return view
    }

    /**
     * Looks up every view once. The last-sync label is filled here only and is not refreshed
     * later.
     */
    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) {
        lastSyncTv = view.findViewById(R.id.rch_last_synced_on_tv)
        lastSyncTv.text = resources.getString(R.string.last_sync_status) + " " + DateUtils.lastSyncDate()

        healthWorkerNumberTv = view.findViewById(R.id.rch_health_worker_number_tv)

        pregnanciesNumeratorEt = view.findViewById(R.id.rch_pregnant_registered_for_ANC)
        pregnanciesDenominatorEt = view.findViewById(R.id.rch_number_estimated_pregnancies)
        pregnanciesApprovedStatusTv = view.findViewById(R.id.txt_pregnancies_registered_approved)
        pregnanciesErrorMessageTv = view.findViewById(R.id.rch_number_estimated_pregnancies_error_message)

        ancNumeratorEt = view.findViewById(R.id.rch_pregnant_women_received__ANC)
        ancDenominatorEt = view.findViewById(R.id.rch_pregnant_high_risk_received__follow_up)
        ancApprovedStatusTv = view.findViewById(R.id.txt_ANC_approved)
        ancErrorMessageTv = view.findViewById(R.id.rch_ANC_error_message)

        immunizationNumeratorEt = view.findViewById(R.id.rch_children_received_immunization)
        immunizationDenominatorEt = view.findViewById(R.id.rch_children_registered_immunization)
        immunizationApprovedStatusTv = view.findViewById(R.id.txt_child_immunization_approved)
        immunizationErrorMessageTv = view.findViewById(R.id.rch_children_registered_immunization_error_message)

        hbncNumeratorEt = view.findViewById(R.id.rch_received_hbnc_schedule)
        hbncDenominatorEt = view.findViewById(R.id.rch_total_number_new_born)
        hbncApprovedStatusTv = view.findViewById(R.id.txt_HBNC_approved)
        hbncErrorMessageTv = view.findViewById(R.id.rch_HBNC_error_message)

        pregnancyPercentageButton = view.findViewById(R.id.pregnancy_registered_percentage)
        pregnanciesMlhpTv = view.findViewById(R.id.rch_pregnant_registered_for_ANC_mlhp_value)
        pregnanciesAnmTv = view.findViewById(R.id.rch_pregnant_registered_for_ANC_anm_value)
        pregnanciesAshaTv = view.findViewById(R.id.rch_pregnant_registered_for_ANC_asha_value)

        ancPercentageButton = view.findViewById(R.id.pregnant_women_received_anc_percentage)
        ancMlhpTv = view.findViewById(R.id.rch_pregnant_women_received_ANC_mlhp_value)
        ancAnmTv = view.findViewById(R.id.rch_pregnant_women_received_ANC_anm_value)
        ancAshaTv = view.findViewById(R.id.rch_pregnant_women_received_ANC_asha_value)

        immunizationPercentageButton = view.findViewById(R.id.children_immunization_percentage)
        immunizationMlhpTv = view.findViewById(R.id.rch_children_received_immunization_mlhp_value)
        immunizationAnmTv = view.findViewById(R.id.rch_children_received_immunization_anm_value)
        immunizationAshaTv = view.findViewById(R.id.rch_children_received_immunization_asha_value)

        hbncPercentageButton = view.findViewById(R.id.hbnc_visits_percentage)
        hbncMlhpTv = view.findViewById(R.id.rch_received_hbnc_schedule_mlhp_value)
        hbncAnmTv = view.findViewById(R.id.rch_received_hbnc_schedule_anm_value)
        hbncAshaTv = view.findViewById(R.id.rch_received_hbnc_schedule_asha_value)

        saveButton = view.findViewById(R.id.RCHDataSave)

        yearSpinner = view.findViewById(R.id.rch_yearSpinner)
        monthSpinner = view.findViewById(R.id.rch_monthSpinner)

        previousMonthIncentiveInfoTv = view.findViewById(R.id.monthly_incentive_rch_cycle_tv)

        searchButton = view.findViewById(R.id.search_rch_Incentive)
    }

    /**
     * Decides how the selected period is shown. The previous month before the cutoff, or the
     * current month, get stored numbers prefilled and recomputed. Otherwise stored RCH metrics are
     * shown locked with the info line. With no stored metrics the inputs are cleared and the lock
     * check runs.
     */
    private fun updateDataState() {
        val todayDate = DateUtils.todayDate()

        // Appends the cutoff day to the current month-year string. For example, cutOffDate 10
        // gives that string followed by "-10", which isAfterCutOff compares with today.
        val cutOffDateTime = DateUtils.currentMonthYear() + "-" + cutOffDate

        // month + 1 turns the spinner index into a month number before DateUtils.monthsBetween
        // counts the gap to the selected period.
        val monthDifference = DateUtils.monthsBetween(year.toInt(), month + 1)

        // && binds tighter than ||, so the cutoff test applies only to the one-month case and the
        // current month qualifies regardless of the day. Example: with cutOffDate 10 and the
        // previous month selected, the result is true until isAfterCutOff reports today past
        // "-10". After that, control falls to the stored-metrics branch.
        val showPreviousMonthData = monthDifference == 1 && !DateUtils.isAfterCutOff(todayDate, cutOffDateTime)
                || year == DateUtils.currentYear() && month == DateUtils.currentMonthIndex()

        // True only when every link of the chain is non-null. Any null link counts as having no
        // stored RCH values.
        val metricsExists = getProgramMetrics()
            .programIncentiveMatics
            ?.latest
            ?.rchMetrics != null

        if (showPreviousMonthData) {
            showProgramMetrics()
        } else if (metricsExists) {
            // The lock is applied before filling. fillAllMetrics only sets text and backgrounds,
            // so it does not undo the enabled state.
            applyEditLock(year, month + 1)
            fillAllMetrics(getProgramMetrics())
            showPreviousMonthInfo()
        } else {
            // Only the eight inputs are cleared. Percentage buttons, amounts and approved labels
            // keep whatever they showed before.
            clearInputFields()
            applyEditLock(year, month + 1)
        }

    }

    /**
     * Unlike fillAllMetrics, this takes only the stored numerators and denominators. Percentage,
     * indicator and amounts are then recomputed from them instead of being read from stored
     * fields.
     */
    private fun showProgramMetrics() {
        fillPregnancyMetrics(getProgramMetrics())
        refreshAllIndicators()
    }

    /**
     * Builds the period line from the month field and the year field. It therefore describes the
     * currently selected period, including after a search, where the fields are not refilled.
     */
    @SuppressLint("SetTextI18n")
    private fun showPreviousMonthInfo () {
       previousMonthIncentiveInfoTv.text = resources.getString(R.string.incentive_previous_month_info_title) + " 1st" +
               DateUtils.getMonthName(month) +
               " to " +
               DateUtils.daysInMonth(month) +
               " " +
               DateUtils.getMonthName(month) +
               " " +
               year +
               ". " +
               resources.getString(R.string.incentive_previous_month_info_sub_title)
    }

    /**
     * Each call validates its own pair, refreshes its own views and writes its indicator into the
     * shared metrics. The returned statuses are ignored here.
     */
    private fun refreshAllIndicators() {
        updatePregnancyStatus()
        updateAncStatus()
        updateImmunizationStatus()
        updateHbncStatus()
    }

    /**
     * Reads per-role rows for the current sub-center and shows the combined staff line.
     */
    @SuppressLint("SetTextI18n")
    private fun loadHealthWorkerCounts() {
        val subcenterId = ScreeningUtils.subcenter.id
        // When the query returns null the counts keep their previous values, initially 0, and the
        // label is still written from them.
        val users = IncentiveQueries.getUserRoleCounts(subcenterId)

        if(users  != null) {
            // Each row carries a role code, and its count is used as the number of workers
            // holding that role.
            var i = 0

            // A later row with the same role code overwrites the earlier count. Codes other than
            // the four listed are printed to standard output and change nothing.
            while (i < users.size) {
                // role code of each worker group in the sub-center
                when (users[i].userRole) {
                    "4" -> anmCount = users[i].count
                    "9" -> ashaCount = users[i].count
                    "25" -> mlhpCount = users[i].count
                    "28" -> mpwCount = users[i].count
                    else -> print("Sub-Center has neither ANM nor ASHA or MLHP")
                }
                // Manual index loop; the increment must stay outside the when so that unmatched
                // rows still advance.
                i++
            }
        }

        // ANM and MPW are summed into one figure. For example, anmCount 2 and mpwCount 1 show
        // "ANM/MPW = 3", with ASHA and MLHP shown separately.
        healthWorkerNumberTv.text = resources.getString(R.string.staff_count) + ":-  ANM/MPW = " + (anmCount?.plus(mpwCount!!)) + " | ASHA = " + ashaCount + " | MLHP = " + mlhpCount
    }

    /**
     * Loads staff counts, then fills both spinners from the year and month fields and attaches the
     * search and save handlers.
     */
    private fun setupSpinnersAndListeners() {
        loadHealthWorkerCounts()
        // The adapter is built only while the fragment is attached to an activity; otherwise the
        // spinner gets a null adapter.
        yearSpinner.adapter = activity?.let { DropDownAdapter(it, DateUtils.yearsSince2019()) }

        // isNotEmpty().not() means empty. An empty year selects the current year in the spinner,
        // but this line does not assign year itself.
        if (year.isNotEmpty().not()) {
            yearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(DateUtils.currentYear()))
        } else {
            yearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(year))
        }

        monthSpinner.adapter = activity?.let { DropDownAdapter(it, DateUtils.getMonthNames()) }
        // month is used directly as the position, since both are zero-based.
        monthSpinner.setSelection(month)

        // Listeners are attached after the initial selections. Any later report of those
        // selections writes back the same year and month.
        yearSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position indexes the same list given to the adapter, so it maps back to that
                // year string.
                year = DateUtils.yearsSince2019()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        monthSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Stores the zero-based position unchanged. Callers add 1 where a month number is
                // needed.
                month = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }

        // Re-evaluates editability for the newly selected period without refilling any field
        // values.
        searchButton.setOnClickListener {
            // The listener gets the year string and the zero-based month before any enabled state
            // changes here.
            listener?.onKeyValue(year, month)

            val todayDate = DateUtils.todayDate()

            val cutOffDateTime = DateUtils.currentMonthYear() + "-" + cutOffDate

            val monthDifference = DateUtils.monthsBetween(year.toInt(), month + 1)

            // Unlike updateDataState, this compares month + 1 with currentMonthNumber; both forms
            // test whether the selected period is the current month.
            val showPreviousMonthData = monthDifference == 1 && !DateUtils.isAfterCutOff(todayDate, cutOffDateTime)
                    || year == DateUtils.currentYear() && month + 1 == DateUtils.currentMonthNumber()

            // Only checks for presence; the stored values are not loaded into the fields on this
            // path.
            val metricsExists = getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics

            if (showPreviousMonthData) {
                // This is the only place inputs are re-enabled. applyEditLock only ever disables
                // them.
                enableInputs()
            } else if (metricsExists != null) {
                applyEditLock(year, month + 1)
                showPreviousMonthInfo()
            } else {
                clearInputFields()
                applyEditLock(year, month + 1)
            }
        }

        // Validates all four pairs and, only if none reports an error, passes their raw text on
        // through listCallback.
        saveButton.setOnClickListener {
            // All four calls run unconditionally. Every indicator, error label and amount is
            // refreshed and written into the metrics even when the save is then rejected.
            val updateStatusPregnancy = updatePregnancyStatus()
            val updateStatusAnc = updateAncStatus()
            val updateStatusImmunization = updateImmunizationStatus()
            val updateStatusHbnc = updateHbncStatus()

            // "0" is accepted alongside "pass". The status methods treat it as a non-error: the
            // message stays hidden and the 0% indicator is used. Any other returned string is an
            // error message and blocks the save.
            if ((updateStatusPregnancy == "pass" || updateStatusPregnancy == "0") &&
                (updateStatusAnc == "pass" || updateStatusAnc == "0") &&
                (updateStatusImmunization == "pass" || updateStatusImmunization == "0") &&
                (updateStatusHbnc == "pass" || updateStatusHbnc == "0")) {
                // Each entry carries only numerator, denominator and today's date. The list order
                // (pregnancy, ANC, immunization, HBNC) is what tells them apart for the receiver.
                val indicatorList = mutableListOf<IncentiveEntry>()

                val pregnancies = IncentiveEntry()
                // Stored as raw text; nothing here parses it into a number.
                pregnancies.numerator = pregnanciesNumeratorEt.text.toString()
                pregnancies.denominator = pregnanciesDenominatorEt.text.toString()
                pregnancies.entryDate = DateUtils.todayDate()
                indicatorList.add(pregnancies)

                val anc = IncentiveEntry()
                anc.numerator = ancNumeratorEt.text.toString()
                anc.denominator = ancDenominatorEt.text.toString()
                anc.entryDate = DateUtils.todayDate()
                indicatorList.add(anc)

                val immunization = IncentiveEntry()
                immunization.numerator = immunizationNumeratorEt.text.toString()
                immunization.denominator = immunizationDenominatorEt.text.toString()
                immunization.entryDate = DateUtils.todayDate()
                indicatorList.add(immunization)

                val hbnc = IncentiveEntry()
                hbnc.numerator = hbncNumeratorEt.text.toString()
                hbnc.denominator = hbncDenominatorEt.text.toString()
                hbnc.entryDate = DateUtils.todayDate()
                indicatorList.add(hbnc)

                // Nothing is persisted here. The list goes to the base class's listCallback
                // together with the literal 2, and is dropped if that callback is null.
                listCallback?.onItemsLoaded(
                    2, indicatorList
                )
            } else {
                // Per-field messages were already shown by the status methods; this dialog adds
                // one general notice.
                DialogUtils.showMessageDialog(
                    context,
                    resources.getString(R.string.incentive_validation_error_info)
                )
            }

        }
    }

    /**
     * Validates the pregnancy pair. It then either shows the percentage, colour and amounts, or
     * shows the error and zero values. In both cases it writes the chosen indicator into the
     * shared metrics and returns the validator's result.
     */
    private fun updatePregnancyStatus(): String {
        val numerator = pregnanciesNumeratorEt.text.toString()
        // Pregnancy uses validateNumeratorDenominatorRange, while the other three indicators use
        // validateNumeratorDenominator. The returned string is "pass", "0", or text to show as the
        // error.
        val result = IncentiveCalculator.validateNumeratorDenominatorRange(numerator, pregnanciesDenominatorEt.text.toString())
        if (result == "pass") {
            pregnanciesErrorMessageTv.visibility = View.GONE

            // toInt() is reached only after the validator returned "pass" for the same two
            // strings.
            pregnancyPercent =
                PercentageCalculator.calculatePercentage(pregnanciesNumeratorEt.text.toString().toInt(),
                    pregnanciesDenominatorEt.text.toString().toInt())
            // The indicator key alone decides both the button drawable and, through
            // getColorPercent, the amount passed on to the role split.
            val indicator = PercentageCalculator.getIndicatorKey(pregnancyPercent, "RCH_PREGNT_REG")

            pregnancyPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            pregnancyPercentageButton.text = DateUtils.formatPercentBold(pregnancyPercent.toString())

            val amount = IncentiveCalculator.getColorPercent(indicator).toInt()
            showRegisteredPregnancyCounts(amount)
            // Writes the indicator back through a null-safe chain; if any link is null, nothing is
            // stored.
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.pregnancy()
                ?.indicator = indicator
        } else {
            // The comparison ignores case; a result of "0" keeps the error label hidden.
            if (result.equals("0", true).not()) {
                pregnanciesErrorMessageTv.visibility = View.VISIBLE
                pregnanciesErrorMessageTv.text = result
            } else {
                pregnanciesErrorMessageTv.visibility = View.GONE
            }

            // The failure path uses the indicator for 0 percent and an amount of 0, so a failing
            // pair still overwrites the stored indicator.
            val indicator = PercentageCalculator.getIndicatorKey(0, "RCH_PREGNT_REG")
            pregnancyPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            pregnancyPercentageButton.text = DateUtils.formatPercentBold("0")
            showRegisteredPregnancyCounts(0)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.pregnancy()
                ?.indicator = indicator
        }
        return result
    }

    /**
     * Same steps as updatePregnancyStatus, using validateNumeratorDenominator and the key
     * "RCH_PREGNT_ANC".
     */
    private fun updateAncStatus(): String {
        val numerator = ancNumeratorEt.text.toString()
        val result = IncentiveCalculator.validateNumeratorDenominator(numerator, ancDenominatorEt.text.toString())
        if (result == "pass") {
            ancErrorMessageTv.visibility = View.GONE

            ancPercent =
                PercentageCalculator.calculatePercentage(ancNumeratorEt.text.toString().toInt(),
                    ancDenominatorEt.text.toString().toInt())
            val indicator = PercentageCalculator.getIndicatorKey(ancPercent, "RCH_PREGNT_ANC")

            ancPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            ancPercentageButton.text = DateUtils.formatPercentBold(ancPercent.toString())

            val amount = IncentiveCalculator.getColorPercent(indicator).toInt()
            showAncCounts(amount)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.anc()
                ?.indicator = indicator
        } else {
            if (result.equals("0", true).not()) {
                ancErrorMessageTv.visibility = View.VISIBLE
                ancErrorMessageTv.text = result
            } else {
                ancErrorMessageTv.visibility = View.GONE
            }
            // An error or "0" still resets the ANC button, amounts and stored indicator to the 0
            // percent values.
            val indicator = PercentageCalculator.getIndicatorKey(0, "RCH_PREGNT_ANC")

            ancPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            ancPercentageButton.text = DateUtils.formatPercentBold("0")
            showAncCounts(0)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.anc()
                ?.indicator = indicator
        }

        return result
    }

    /**
     * Same steps as the other status methods, with key "RCH_CHILD_IMMUNI". The adjusted value, not
     * immunizationPercent, drives the indicator and the displayed text.
     */
    private fun updateImmunizationStatus(): String {
        val numerator = immunizationNumeratorEt.text.toString()
        val result = IncentiveCalculator.validateNumeratorDenominator(numerator, immunizationDenominatorEt.text.toString())
        if (result == "pass") {
            immunizationErrorMessageTv.visibility = View.GONE

            immunizationPercent =
                PercentageCalculator.calculatePercentage(immunizationNumeratorEt.text.toString().toInt(),
                    immunizationDenominatorEt.text.toString().toInt())
            // Example: denominator "5" with a raw 80 percent returns 90, so both the button and
            // the indicator use 90.
            val value = adjustImmunizationPercent(immunizationDenominatorEt.text.toString(), immunizationPercent)

            val indicator = PercentageCalculator.getIndicatorKey(value, "RCH_CHILD_IMMUNI")

            immunizationPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            immunizationPercentageButton.text = DateUtils.formatPercentBold(value.toString())

            val amount = IncentiveCalculator.getColorPercent(indicator).toInt()
            showImmunizationCounts(amount)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.immunization()
                ?.indicator = indicator
        } else {
            if (result.equals("0", true).not()) {
                immunizationErrorMessageTv.visibility = View.VISIBLE
                immunizationErrorMessageTv.text = result
            } else {
                immunizationErrorMessageTv.visibility = View.GONE
            }
            val indicator = PercentageCalculator.getIndicatorKey(0, "RCH_CHILD_IMMUNI")

            immunizationPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            immunizationPercentageButton.text = DateUtils.formatPercentBold("0")
            showImmunizationCounts(0)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.immunization()
                ?.indicator = indicator
        }

        return result
    }

    /**
     * Same steps as updateAncStatus, using the key "RCH_NEW_BORNS" for the HBNC pair.
     */
    private fun updateHbncStatus(): String {
        val numerator = hbncNumeratorEt.text.toString()
        val result = IncentiveCalculator.validateNumeratorDenominator(numerator, hbncDenominatorEt.text.toString())
        if (result == "pass") {
            hbncErrorMessageTv.visibility = View.GONE

            hbncPercent =
                PercentageCalculator.calculatePercentage(hbncNumeratorEt.text.toString().toInt(),
                    hbncDenominatorEt.text.toString().toInt())
            val indicator = PercentageCalculator.getIndicatorKey(hbncPercent, "RCH_NEW_BORNS")

            hbncPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            hbncPercentageButton.text = DateUtils.formatPercentBold(hbncPercent.toString())

            val amount = IncentiveCalculator.getColorPercent(indicator).toInt()
            showHbncCounts(amount)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.hbnc()
                ?.indicator = indicator
        } else {
            if (result.equals("0", true).not()) {
                hbncErrorMessageTv.visibility = View.VISIBLE
                hbncErrorMessageTv.text = result
            } else {
                hbncErrorMessageTv.visibility = View.GONE
            }
            val indicator = PercentageCalculator.getIndicatorKey(0, "RCH_NEW_BORNS")

            hbncPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(indicator))
            hbncPercentageButton.text = DateUtils.formatPercentBold("0")
            showHbncCounts(0)
            getProgramMetrics()
                .programIncentiveMatics
                ?.latest
                ?.rchMetrics
                ?.hbnc()
                ?.indicator = indicator
        }

        return result
    }

    /**
     * Splits one amount across roles using the current worker counts. Each value is shown after
     * the rupee symbol string in the matching pregnancy view.
     */
    private fun showRegisteredPregnancyCounts(amount: Int) {
        val counts: Map<String, Int?> = IncentiveCalculator.calculateIncentiveMap(amount, anmCount, ashaCount, mlhpCount, mpwCount)

        // Map keys are compared with the localized anm_tv, asha_tv and mlhp_tv strings. Any other
        // key, or a key the calculator spells differently, leaves the views unchanged.
        for ((key, value) in counts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> pregnanciesAnmTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.asha_tv)-> pregnanciesAshaTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.mlhp_tv)-> pregnanciesMlhpTv.text = resources.getString(R.string.rs_sympbol)+value
            }
        }
    }

    // Small denominators within the given coverage bands are rounded up to 90%
    private fun adjustImmunizationPercent(denOfImmunizationStr: String, mChildImmunizationValue: Int): Int {
        // Bands by denominator and percentage. Example: denominator 5 with 80 returns 90, and
        // denominator 9 with 87 returns 90. Denominator 9 with 80 returns 80, because that
        // denominator is outside 4 to 7 and that percentage is below 85. Denominator 20 with 88
        // returns 88.
        return if (((IncentiveComparisons.isAtLeast(denOfImmunizationStr.toInt(), 4) && IncentiveComparisons.isAtMost(denOfImmunizationStr.toInt(), 7)
                    && IncentiveComparisons.isAtLeast(mChildImmunizationValue, 75) && IncentiveComparisons.isAtMost(mChildImmunizationValue, 90))
                    || IncentiveComparisons.isAtLeast(denOfImmunizationStr.toInt(), 7) && IncentiveComparisons.isAtMost(denOfImmunizationStr.toInt(), 10)
                    && IncentiveComparisons.isAtLeast(mChildImmunizationValue, 85) && IncentiveComparisons.isAtMost(mChildImmunizationValue, 90))) {
            90
        } else {
            mChildImmunizationValue
        }
    }

    /**
     * Shows everything from the stored RCH metrics as saved: inputs, approved status, percentage,
     * indicator colour and role amounts. Nothing is recomputed.
     */
    private fun fillAllMetrics(programMetrics: ProgramMetrics) {
        val rchMetrics = programMetrics
            .programIncentiveMatics
            ?.latest
            ?.rchMetrics

        // Pregnancy
        val pregnancy = rchMetrics?.pregnancy()
        // setText(null) leaves the field empty when a stored indicator or its numerator is
        // missing.
        pregnanciesNumeratorEt.setText(pregnancy?.numerator)
        pregnanciesDenominatorEt.setText(pregnancy?.denominator)
        pregnanciesApprovedStatusTv.text = "${pregnancy?.approvedValue} ${pregnancy?.approvedLabel}"
        // Uses the stored percentage string, not one derived from the numerator and denominator
        // just set.
        pregnancyPercentageButton.text = DateUtils.formatPercentBold(pregnancy?.percentage)
        pregnancyPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(pregnancy?.indicator))
        pregnanciesMlhpTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(pregnancy?.mlhpAmount)
        pregnanciesAnmTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(pregnancy?.anmAmount)
        pregnanciesAshaTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(pregnancy?.ashaAmount)

        // ANC
        val anc = rchMetrics?.anc()
        ancNumeratorEt.setText(anc?.numerator)
        ancDenominatorEt.setText(anc?.denominator)
        ancApprovedStatusTv.text = "${anc?.approvedValue} ${anc?.approvedLabel}"
        ancPercentageButton.text = DateUtils.formatPercentBold(anc?.percentage)
        ancPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(anc?.indicator))
        ancMlhpTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(anc?.mlhpAmount)
        ancAnmTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(anc?.anmAmount)
        ancAshaTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(anc?.ashaAmount)

        // Immunization
        val immunization = rchMetrics?.immunization()
        immunizationNumeratorEt.setText(immunization?.numerator)
        immunizationDenominatorEt.setText(immunization?.denominator)
        immunizationApprovedStatusTv.text = "${immunization?.approvedValue} ${immunization?.approvedLabel}"
        immunizationPercentageButton.text = DateUtils.formatPercentBold(immunization?.percentage)
        immunizationPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(immunization?.indicator))
        immunizationMlhpTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(immunization?.mlhpAmount)
        immunizationAnmTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(immunization?.anmAmount)
        immunizationAshaTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(immunization?.ashaAmount)

        // HBNC
        val hbnc = rchMetrics?.hbnc()
        hbncNumeratorEt.setText(hbnc?.numerator)
        hbncDenominatorEt.setText(hbnc?.denominator)
        hbncApprovedStatusTv.text = "${hbnc?.approvedValue} ${hbnc?.approvedLabel}"
        hbncPercentageButton.text = DateUtils.formatPercentBold(hbnc?.percentage)
        hbncPercentageButton.setBackgroundResource(DateUtils.getIndicatorDrawable(hbnc?.indicator))
        hbncMlhpTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(hbnc?.mlhpAmount)
        hbncAnmTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(hbnc?.anmAmount)
        hbncAshaTv.text = resources.getString(R.string.rs_sympbol) + DateUtils.boldText(hbnc?.ashaAmount)
    }

    /**
     * Fills only the numerator and denominator of all four indicators. Approved labels,
     * percentages and amounts are left for refreshAllIndicators to set.
     */
    private fun fillPregnancyMetrics(programMetrics: ProgramMetrics) {
        val rchMetrics = programMetrics
            .programIncentiveMatics
            ?.latest
            ?.rchMetrics

        // Pregnancy
        pregnanciesNumeratorEt.setText(rchMetrics?.pregnancy()?.numerator)
        pregnanciesDenominatorEt.setText(rchMetrics?.pregnancy()?.denominator)

        // ANC
        ancNumeratorEt.setText(rchMetrics?.anc()?.numerator)
        ancDenominatorEt.setText(rchMetrics?.anc()?.denominator)

        // Immunization
        immunizationNumeratorEt.setText(rchMetrics?.immunization()?.numerator)
        immunizationDenominatorEt.setText(rchMetrics?.immunization()?.denominator)

        // HBNC
        hbncNumeratorEt.setText(rchMetrics?.hbnc()?.numerator)
        hbncDenominatorEt.setText(rchMetrics?.hbnc()?.denominator)
    }

    /**
     * Empties all eight inputs without changing their enabled state.
     */
    private fun clearInputFields() {
        pregnanciesNumeratorEt.setText("")
        pregnanciesDenominatorEt.setText("")

        ancNumeratorEt.setText("")
        ancDenominatorEt.setText("")

        immunizationNumeratorEt.setText("")
        immunizationDenominatorEt.setText("")

        hbncNumeratorEt.setText("")
        hbncDenominatorEt.setText("")
    }

    /**
     * Only ever disables. When no branch matches, the inputs keep their current state. The month
     * parameter here is 1-based and shadows the field.
     */
    private fun applyEditLock(year: String, month: Int) {
        // More than One Month Before
        if (DateUtils.monthsBetween(year.toInt(), month) >= 2) {
            disableInputs()
        }
        else if (DateUtils.currentYear().compareTo(year) > 0 && DateUtils.todayDay() > cutOffDate) {
            disableInputs()
        } else if (DateUtils.currentYear() == year && DateUtils.currentMonthNumber() > month && DateUtils.todayDay() > cutOffDate) {
            disableInputs()
        } else if (month > DateUtils.currentMonthNumber()) {
            disableInputs()
        }
    }

    /**
     * Disables all eight inputs and the save button.
     */
    private fun disableInputs() {
        pregnanciesNumeratorEt.isEnabled = false
        pregnanciesDenominatorEt.isEnabled = false

        ancNumeratorEt.isEnabled = false
        ancDenominatorEt.isEnabled = false

        immunizationNumeratorEt.isEnabled = false
        immunizationDenominatorEt.isEnabled = false

        hbncNumeratorEt.isEnabled = false
        hbncDenominatorEt.isEnabled = false

        saveButton.isEnabled = false
        // Half opacity marks the save button as unavailable.
        saveButton.alpha = 0.5f
    }

    /**
     * Sets isEnabled to true on all eight inputs and the save button, and changes nothing else.
     */
    private fun enableInputs() {
        pregnanciesNumeratorEt.isEnabled = true
        pregnanciesDenominatorEt.isEnabled = true

        ancNumeratorEt.isEnabled = true
        ancDenominatorEt.isEnabled = true

        immunizationNumeratorEt.isEnabled = true
        immunizationDenominatorEt.isEnabled = true

        hbncNumeratorEt.isEnabled = true
        hbncDenominatorEt.isEnabled = true

        saveButton.isEnabled = true
    }

    /**
     * Same role split as showRegisteredPregnancyCounts, written into the ANC views.
     */
    private fun showAncCounts(amount: Int) {
        val counts: Map<String, Int?> = IncentiveCalculator.calculateIncentiveMap(amount, anmCount, ashaCount, mlhpCount, mpwCount)

        for ((key, value) in counts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> ancAnmTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.asha_tv)-> ancAshaTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.mlhp_tv)-> ancMlhpTv.text = resources.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Same role split as showRegisteredPregnancyCounts, written into the HBNC views.
     */
    private fun showHbncCounts(amount: Int) {
        val counts: Map<String, Int?> = IncentiveCalculator.calculateIncentiveMap(amount, anmCount, ashaCount, mlhpCount, mpwCount)

        for ((key, value) in counts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> hbncAnmTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.asha_tv)-> hbncAshaTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.mlhp_tv)-> hbncMlhpTv.text = resources.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Same role split as showRegisteredPregnancyCounts, written into the immunization views.
     */
    private fun showImmunizationCounts(amount: Int) {
        val counts: Map<String, Int?> = IncentiveCalculator.calculateIncentiveMap(amount, anmCount, ashaCount, mlhpCount, mpwCount)

        for ((key, value) in counts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> immunizationAnmTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.asha_tv)-> immunizationAshaTv.text = resources.getString(R.string.rs_sympbol)+value
                resources.getString(R.string.mlhp_tv)-> immunizationMlhpTv.text = resources.getString(R.string.rs_sympbol)+value
            }
        }
    }

    /**
     * Creates the fragment with its metrics, callback and initial period set directly on the
     * instance rather than through arguments.
     */
    companion object {
        fun newInstance(
            programMetrics: ProgramMetrics,
            currentYear: Int,
            currentMonth: Int,
            cutOffDate: Int,
            keyValueCallback: KeyValueCallback?
        ): RchIncentiveFragment {
            val rchIncentiveFragment = RchIncentiveFragment()
            // Stored before any view exists, since onCreateView reads the metrics during
            // updateDataState.
            rchIncentiveFragment.setProgramMetrics(programMetrics)
            rchIncentiveFragment.listener = keyValueCallback
            // Converted to a string so it can match the string entries of
            // DateUtils.yearsSince2019().
            rchIncentiveFragment.year = currentYear.toString()
            // Expected as a zero-based month, because it becomes the month spinner position.
            rchIncentiveFragment.month = currentMonth
            rchIncentiveFragment.cutOffDate = cutOffDate

            return rchIncentiveFragment
        }
    }

    /**
     * Clears error markers and focus on the four numerator inputs only; the denominator inputs are
     * left as they are.
     */
    override fun onPause() {
        super.onPause()

        pregnanciesNumeratorEt.error = null
        pregnanciesNumeratorEt.clearFocus()

        ancNumeratorEt.error = null
        ancNumeratorEt.clearFocus()

        immunizationNumeratorEt.error = null
        immunizationNumeratorEt.clearFocus()

        hbncNumeratorEt.error = null
        hbncNumeratorEt.clearFocus()
    }
}
