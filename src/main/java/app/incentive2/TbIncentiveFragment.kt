/*
 * Shows and collects a sub-center's monthly TB screening and treatment figures. Each
 * numerator/denominator pair becomes a percentage, a coloured indicator and amounts per worker
 * type, and both pairs are sent to listCallback on save. newInstance fills programMetrics,
 * listener, the starting year, the month index and the cut-off day. onCreateView must then run
 * bindViews, setupSpinners and loadScreenData in that order, because later steps read lateinit
 * views set by bindViews and the worker counts loaded in setupSpinners. loadScreenData and the
 * search button use the selected month, today and the cut-off day to decide whether the inputs
 * stay editable or are disabled through restrictEntryByLimit. Validation writes each computed
 * indicator key back into programMetrics, so the screen and the stored metrics share that state.
 */
package app.incentive2

import ui.adapters.DropDownAdapter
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
import app.metrics.PercentageCalculator
import app.callback.KeyValueCallback
import app.incentive.IncentiveCalculator
import app.incentive.IncentiveQueries
import app.model.IncentiveEntry
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import app.util2.ScreeningUtils
import app.util.DateUtils
import app.util.DialogUtils

/**
 * Relies on programMetrics and listCallback from IncentiveBaseFragment; of the two, only
 * programMetrics is assigned in this class, through newInstance.
 */
class TbIncentiveFragment : IncentiveBaseFragment() {

    /**
     * Screening input pair, read by validateScreening and copied into the first IncentiveEntry on
     * save.
     */
    private lateinit var screeningNumerator: EditText
    private lateinit var screeningDenominator: EditText
    /**
     * Shows the stored approved value and label joined by a space; only fillAllValues sets it.
     */
    private lateinit var screenedApprovedStatus: TextView
    /**
     * Visible only while validateScreening gets a result other than "pass" or "0", and that result
     * is its text.
     */
    private lateinit var screeningErrorMessage: TextView

    /**
     * Treatment input pair, handled like the screening pair and saved as the second
     * IncentiveEntry.
     */
    private lateinit var treatmentNumerator: EditText
    private lateinit var treatmentDenominator: EditText
    private lateinit var treatmentApprovedStatus: TextView
    private lateinit var treatmentErrorMessage: TextView

    /**
     * Hidden by validateTreatment on "pass" and shown on "0"; an error result leaves its
     * visibility as it was.
     */
    private lateinit var treatmentInfo: TextView
    /**
     * Sends the selection to the parent callback and re-decides editability; the handler is set up
     * in setupSpinners.
     */
    private lateinit var searchButton: Button
    /**
     * These buttons act only as coloured badges: their text is the bold percentage and their
     * background is the indicator drawable.
     */
    private lateinit var screeningPercentage: Button
    /**
     * Amounts per worker type, filled from stored metrics by fillAllValues or from
     * IncentiveCalculator by showScreeningAmounts.
     */
    private lateinit var screeningMlhpAmount: TextView
    private lateinit var screeningAnmAmount: TextView
    private lateinit var screeningAshaAmount: TextView
    private lateinit var treatmentPercentage: Button
    private lateinit var treatmentMlhpAmount: TextView
    private lateinit var treatmentAnmAmount: TextView
    private lateinit var treatmentAshaAmount: TextView
    /**
     * Text built by showPreviousMonthInfo when a stored month is shown.
     */
    private lateinit var previousMonthInfo: TextView

    private lateinit var saveButton: Button
    /**
     * Last percentages computed from valid input; a failed validation leaves them at their
     * previous value.
     */
    private var screeningPercent = 0
    private var treatmentPercent = 0
    private lateinit var healthWorkerCountView: TextView
    private var listener: KeyValueCallback? = null //listener to parent activity
    /**
     * Day of the month after which past months are locked; compared with DateUtils.todayDay() and
     * used to build this month's cut-off date string.
     */
    private var cutOffDate = 0
    private lateinit var tbYearSpinner: Spinner
    private lateinit var tbMonthSpinner: Spinner
    /**
     * Year as a string in the same form as the entries of DateUtils.yearsSince2019(); it is empty
     * only if newInstance was bypassed and nothing was restored.
     */
    private var selectedYear = ""
    /**
     * Zero-based month index, the same as the month spinner position; callers add 1 wherever a
     * DateUtils call takes the month number.
     */
    private var selectedMonth = -1
    /**
     * Staff counts per role, filled by updateHealthWorkerCount and passed to IncentiveCalculator;
     * a role absent from the query stays 0, while a null count from the query makes the field
     * null.
     */
    private var anmCount: Int? = 0
    private var mpwCount: Int? = 0
    private var ashaCount: Int? = 0
    private var mlhpCount: Int? = 0

    companion object {
        /**
         * Every field that the view setup reads later is set here, so the fragment should be built
         * through newInstance rather than its constructor.
         */
        fun newInstance(
            program: ProgramMetrics,
            currentYear: Int,
            currentMonth: Int,
            mCutOffDate: Int,
            listener: KeyValueCallback?
        ): TbIncentiveFragment {
            val fragment = TbIncentiveFragment()
            //1.Register the incentive enity for use in fragment
            fragment.programMetrics = program

            ///2.Registre the conainer activity listener callback
            fragment.listener = listener
            //3.Default startup date
            fragment.selectedYear = currentYear.toString()

            //4.Default startup month index
            fragment.selectedMonth = currentMonth
            // Stored without a range check; restrictEntryByLimit and the cut-off date string read
            // it as is.
            fragment.cutOffDate = mCutOffDate
            return fragment
        }
    }

    /**
     * Queries role counts for the current sub-center and stores them in the four count fields,
     * then shows a summary line. Example: counts 1, 1, 3 and 0 for the ANM, MPW, ASHA and MLHP
     * fields give "ANM/MPW = 2 | ASHA = 3 | MLHP = 0" after the staff_count label.
     */
    @SuppressLint("SetTextI18n")
    private fun updateHealthWorkerCount() {
        val subcenter = ScreeningUtils.subcenter.id
        val workerTypeCountList = IncentiveQueries
            .getUserRoleCounts(subcenter)

        // When the query returns null, all counts keep their previous values, which start at 0.
        if (workerTypeCountList != null) {
            // Each recognised role code feeds one counter, and a repeated code overwrites the
            // earlier count; an unknown code only prints a line to standard output.
            for (i in workerTypeCountList.indices) {
                when (workerTypeCountList[i].userRole) {
                    "4" -> anmCount = workerTypeCountList[i].count
                    "28" -> mpwCount = workerTypeCountList[i].count
                    "9" -> ashaCount = workerTypeCountList[i].count
                    "25" -> mlhpCount = workerTypeCountList[i].count
                    else -> print("Sub-Center has neither ANM nor ASHA or MLHP")
                }
            }

        }
        // ANM and MPW are shown as one sum; when anmCount is null the sum stays null, and string
        // concatenation prints it as "null".
        var anmMpwCount: Int? = null
        if (anmCount != null) {
            anmMpwCount = anmCount!! + mpwCount!!
        }
        healthWorkerCountView.text =
            resources.getString(R.string.staff_count) + ":-  ANM/MPW = " + anmMpwCount + " | ASHA = " + ashaCount + " | MLHP = " + mlhpCount
    }

    /**
     * Empties all four input fields, treatment as well as screening; used when the selected past
     * month has no stored TB metrics.
     */
    private fun clearScreeningInputs() {
        screeningNumerator.setText("")
        screeningDenominator.setText("")
        treatmentNumerator.setText("")
        treatmentDenominator.setText("")
    }

    /**
     * Locks all four inputs and the save button, and dims the button to half opacity.
     */
    private fun disableTbInputs() {
        screeningNumerator.isEnabled = false
        screeningDenominator.isEnabled = false
        treatmentNumerator.isEnabled = false
        treatmentDenominator.isEnabled = false
        saveButton.isEnabled = false
        saveButton.alpha = 0.5f
    }

    /**
     * Expects a 1-based month number, which is why callers pass selectedMonth + 1. It only ever
     * disables: each branch calls disableTbInputs, and when none matches, the inputs keep whatever
     * state they already had. The year test uses String.compareTo, which follows numeric order for
     * four-digit years.
     */
    private fun restrictEntryByLimit(selectedYear: String, selectedMonth: Int) {
        // A month that monthsBetween puts two or more back is locked whatever the cut-off day.
        if (DateUtils.monthsBetween(
                selectedYear.toInt(),
                selectedMonth
            ) >= 2
        ) {
            disableTbInputs()
        } else if ((DateUtils.currentYear()).compareTo(selectedYear) > 0 && DateUtils.todayDay() > cutOffDate) {
            // A month in an earlier year that the first test let through is locked once today's
            // day of the month exceeds cutOffDate.
            disableTbInputs()
        } else if (DateUtils.currentYear() == selectedYear &&
            DateUtils.currentMonthNumber() > selectedMonth && DateUtils.todayDay() > cutOffDate
        ) {

            // Same year, earlier month, past the cut-off day. Example: with cutOffDate 5 in April
            // (month 4), selected month 3 on the 10th, 4 > 3 and 10 > 5 both hold, so the inputs
            // are disabled.
            disableTbInputs()
        } else if (selectedMonth > DateUtils.currentMonthNumber()

        ) {
            // A month number above the current one is locked too; this test ignores the year.
            disableTbInputs()
        }
    }

    /**
     * Re-enables all four inputs and the save button; called for the current month and for the
     * previous month before its cut-off.
     */
    private fun enableTbInputs() {
        screeningNumerator.isEnabled = true
        screeningDenominator.isEnabled = true
        treatmentNumerator.isEnabled = true
        treatmentDenominator.isEnabled = true
        saveButton.isEnabled = true
    }

    /**
     * Looks up every view the other methods use and must run before them, because all those fields
     * are lateinit; it also writes the last-sync line, which no other method updates.
     */
    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) {
        val lastSync = view.findViewById<TextView>(R.id.tb_last_synced_on_tv)
        lastSync.text =
            getResources().getString(R.string.last_sync_status) + " " + DateUtils.lastSyncDate()
        healthWorkerCountView = view.findViewById<TextView>(R.id.tb_health_worker_number_tv)

        screeningNumerator = view.findViewById<EditText>(R.id.tb_screening_numerator)
        screeningDenominator = view.findViewById<EditText>(R.id.tb_screening_denominator)
        screenedApprovedStatus = view.findViewById<TextView>(R.id.txt_TB_screening_approved)
        screeningErrorMessage = view.findViewById<TextView>(R.id.txtTBScreeningErrorMessage)
        treatmentNumerator = view.findViewById<EditText>(R.id.treatment_tb_numerator)
        treatmentDenominator = view.findViewById<EditText>(R.id.treatment_tb_denominator)
        treatmentApprovedStatus = view.findViewById<TextView>(R.id.txt_TB_treatment_approved)
        treatmentErrorMessage = view.findViewById<TextView>(R.id.txtTBTreatmentErrorMessage)

        treatmentInfo = view.findViewById<TextView>(R.id.tb_patients_treatment_info_note)
        screeningPercentage = view.findViewById<Button>(R.id.tb_screening_percentage)
        screeningMlhpAmount = view.findViewById<TextView>(R.id.tb_referred_for_screening_mlhp_value)
        screeningAnmAmount = view.findViewById<TextView>(R.id.tb_referred_for_screening_anm_value)
        screeningAshaAmount = view.findViewById<TextView>(R.id.tb_referred_for_screening_asha_value)
        treatmentPercentage = view.findViewById<Button>(R.id.treatment_tb_percentage)
        treatmentMlhpAmount = view.findViewById<TextView>(R.id.tb_patients_treatment_mlhp_value)
        treatmentAnmAmount = view.findViewById<TextView>(R.id.tb_patients_treatment_anm_value)
        treatmentAshaAmount = view.findViewById<TextView>(R.id.tb_patients_treatment_asha_value)
        saveButton = view.findViewById<Button>(R.id.TbDataSave)
        searchButton = view.findViewById<Button>(R.id.search_tb_Incentive)
        tbYearSpinner = view.findViewById<Spinner>(R.id.tb_yearSpinner)
        tbMonthSpinner = view.findViewById<Spinner>(R.id.tb_monthSpinner)
        previousMonthInfo = view.findViewById<TextView>(R.id.monthly_incentive_cycle_tb_tv)

    }

    /**
     * Loads worker counts, fills and positions both spinners, then wires the spinner, search and
     * save listeners. The spinner listeners only record the selection; nothing reloads until the
     * search button is pressed.
     */
    @SuppressLint("SetTextI18n")
    private fun setupSpinners() {
        updateHealthWorkerCount()
        val yearAdapter =
            activity?.let { DropDownAdapter(it, DateUtils.yearsSince2019()) }
        tbYearSpinner.setAdapter(yearAdapter)
        if (selectedYear.isNotEmpty()) {
            // selectedYear comes from newInstance as a string, so it must match an entry of
            // yearsSince2019 exactly or indexOf returns -1.
            tbYearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(selectedYear))

        } else {
            // Fallback when selectedYear is empty: select the current year's entry.
            tbYearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(DateUtils.currentYear()))
        }

        val monthAdapter =
            activity?.let { DropDownAdapter(it, DateUtils.getMonthNames()) }
        tbMonthSpinner.setAdapter(monthAdapter)
        // selectedMonth is the 0-based month index passed to newInstance; the default of -1 is used
        // only when newInstance is bypassed.
        tbMonthSpinner.setSelection(selectedMonth)
        tbYearSpinner.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Keeps selectedYear in the list's string form, so the later toInt calls and
                // equality checks against DateUtils.currentYear() work on list entries.
                selectedYear = DateUtils.yearsSince2019()[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })
        tbMonthSpinner.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Stores the zero-based position; the DateUtils calls in the search handler add 1.
                selectedMonth = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })
        // Tells the parent about the new year and month index first, then decides editability.
        // Unlike loadScreenData, it does not refill the fields itself; it only clears them when no
        // stored TB metrics exist.
        searchButton.setOnClickListener {
            listener?.onKeyValue(
                selectedYear,
                selectedMonth
            )

            // Months between the selected month and today
            val monthDiff = DateUtils.monthsBetween(
                selectedYear.toInt(),
                selectedMonth + 1
            )
            // Today's date and this month's cut-off date go to DateUtils.isAfterCutOff as strings;
            // startDate is currentMonthYear, then "-", then the cut-off day.
            val receivedDate: String = DateUtils.todayDate()
            val startDate =
                DateUtils.currentMonthYear() + "-" + cutOffDate
            // Whether today is past this month's cut-off date
            val appDateAfterCutOff: Boolean =
                DateUtils.isAfterCutOff(
                    receivedDate,
                    startDate
                )
            if (monthDiff == 1 && !appDateAfterCutOff) {
                // The previous month stays editable until the cut-off date
                enableTbInputs()
            } else if (selectedYear == DateUtils.currentYear()
                && selectedMonth + 1 == DateUtils.currentMonthNumber()
            ) {
                // Current month: selectedMonth + 1 is compared with the 1-based
                // DateUtils.currentMonthNumber().
                enableTbInputs()

            } else {
                // For any other month, stored TB metrics lead to the restriction rules and the
                // cycle note; without them the fields are cleared first.
                if (programMetrics?.programIncentiveMatics?.latest?.tbMetrics != null) {
                    restrictEntryByLimit(selectedYear, selectedMonth + 1)
                    showPreviousMonthInfo()
                } else {
                    clearScreeningInputs()
                    restrictEntryByLimit(selectedYear, (selectedMonth + 1))
                }
            }
        }
        // Validates both pairs, which also refreshes the percentages and amounts, and saves only
        // if each result is "pass" or "0"; any other result shows the validation error dialog
        // instead.
        saveButton.setOnClickListener {
            val screenValidation = validateScreening()
            val treatValidation = validateTreatment()
            if ((screenValidation.contentEquals("pass") ||
                        screenValidation.contentEquals("0")) &&
                (treatValidation.contentEquals("pass") ||
                        treatValidation.contentEquals("0"))
            ) {
                // Two entries in a fixed order, screening then treatment, each holding the raw
                // field text and today's date.
                val incentiveList =
                    ArrayList<IncentiveEntry>()

                val screeningIncentive =
                    IncentiveEntry()
                screeningIncentive.numerator = screeningNumerator.getText().toString()
                screeningIncentive.denominator = screeningDenominator.getText().toString()
                screeningIncentive.entryDate = DateUtils.todayDate()
                incentiveList.add(screeningIncentive)

                val treatmentIncentive =
                    IncentiveEntry()
                treatmentIncentive.numerator = treatmentNumerator.getText().toString()
                treatmentIncentive.denominator = treatmentDenominator.getText().toString()
                treatmentIncentive.entryDate = DateUtils.todayDate()
                incentiveList.add(treatmentIncentive)

                // Copied to a local so the null check and the call use the same reference; nothing
                // is sent when it is null. The key 3 is passed to onItemsLoaded unchanged.
                val callback = listCallback
                if (callback != null) {
                    callback.onItemsLoaded(
                        3,
                        incentiveList
                    )
                }
            } else {
                val msg = getResources().getString(R.string.incentive_validation_error_info)
                DialogUtils.showMessageDialog(context, msg)
            }
        }

    }

    /**
     * Copies only the four stored numerator and denominator strings into the inputs; a missing
     * link in the chain passes null, which a TextView shows as empty. Percentages and amounts are
     * recomputed afterwards by validateInputs.
     */
    private fun fillScreeningValues(incentive: ProgramMetrics) {
        screeningNumerator.setText(
            incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.numerator
        )
        screeningDenominator.setText(
            incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.denominator
        )
        treatmentNumerator.setText(
            incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.numerator
        )
        treatmentDenominator.setText(
            incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.denominator
        )

    }

    /**
     * Shows a stored month as recorded: the inputs, approved status, percentage badge, indicator
     * background and per-worker amounts all come from programMetrics, with no recalculation.
     */
    @SuppressLint("SetTextI18n")
    private fun fillAllValues(incentive: ProgramMetrics) {
        screeningNumerator.setText(incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.numerator)
        screeningDenominator.setText(incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.denominator)
        val screenedResult =
            incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.approvedValue
        val screenedApproved =
            incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.approvedLabel
        // Value and label are joined by one space; a null part prints as "null".
        screenedApprovedStatus.setText("$screenedResult $screenedApproved")
        screeningPercentage.setText(
            DateUtils.formatPercentBold(
                incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.percentage
            )
        )

        screeningPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(
                incentive.programIncentiveMatics?.latest?.tbMetrics?.screening?.indicator
            )
        )

        // Each amount is the rs_sympbol string followed by DateUtils.boldText of the stored
        // amount.
        screeningMlhpAmount.setText(
            getResources().getString(R.string.rs_sympbol) + DateUtils.boldText(
                incentive
                    .programIncentiveMatics?.latest?.tbMetrics?.screening
                    ?.mlhpAmount
            )
        )
        screeningAnmAmount.setText(
            getResources().getString(R.string.rs_sympbol) + DateUtils.boldText(
                incentive
                    .programIncentiveMatics?.latest?.tbMetrics?.screening
                    ?.anmAmount
            )
        )
        screeningAshaAmount.setText(
            getResources().getString(R.string.rs_sympbol) + DateUtils.boldText(
                incentive
                    .programIncentiveMatics?.latest?.tbMetrics?.screening
                    ?.ashaAmount
            )
        )
        treatmentNumerator.setText(incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.numerator)
        treatmentDenominator.setText(incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.denominator)
        val satisfactoryLabel =
            incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.approvedValue
        val approvedLabel =
            incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.approvedLabel
        treatmentApprovedStatus.setText("$satisfactoryLabel $approvedLabel")
        treatmentPercentage.setText(
            DateUtils.formatPercentBold(
                incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.percentage
            )
        )

        treatmentPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(
                incentive.programIncentiveMatics?.latest?.tbMetrics?.treatment?.indicator
            )
        )

        treatmentMlhpAmount.setText(
            getResources().getString(R.string.rs_sympbol) + DateUtils.boldText(
                incentive
                    .programIncentiveMatics?.latest?.tbMetrics?.treatment
                    ?.mlhpAmount
            )
        )
        treatmentAnmAmount.setText(
            getResources().getString(R.string.rs_sympbol) + DateUtils.boldText(
                incentive
                    .programIncentiveMatics?.latest?.tbMetrics?.treatment
                    ?.anmAmount
            )
        )
        treatmentAshaAmount.setText(
            getResources().getString(R.string.rs_sympbol) + DateUtils.boldText(
                incentive
                    .programIncentiveMatics?.latest?.tbMetrics?.treatment
                    ?.ashaAmount
            )
        )
    }

    /**
     * Fills the three screening amount views from IncentiveCalculator.calculateIncentiveMap for
     * the given percent and the current staff counts. Map keys are matched against the anm_tv,
     * asha_tv and mlhp_tv strings, so any other key is skipped and its view keeps its old text.
     */
    @SuppressLint("SetTextI18n")
    private fun showScreeningAmounts(percent: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(percent, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                screeningAnmAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                screeningAshaAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                screeningMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Same as showScreeningAmounts but writes the treatment views; both use the same staff counts.
     */
    @SuppressLint("SetTextI18n")
    private fun showTreatmentAmounts(percent: Int) {
        for ((key, value) in IncentiveCalculator.calculateIncentiveMap(percent, anmCount, ashaCount, mlhpCount, mpwCount)) {
            if (key == resources.getString(R.string.anm_tv)) {
                treatmentAnmAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.asha_tv)) {
                treatmentAshaAmount.text = resources.getString(R.string.rs_sympbol) + value
            } else if (key == resources.getString(R.string.mlhp_tv)) {
                treatmentMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
            }
        }
    }

    /**
     * Initial load for the selection from newInstance or restored state. Editable months get their
     * stored inputs plus live recalculation. Other months with stored TB metrics get the full
     * stored display and the restriction rules, and months without metrics are cleared and
     * restricted.
     */
    private fun loadScreenData() {
        // Months between the selected month and today
        val monthDiff = DateUtils.monthsBetween(
            selectedYear.toInt(),
            selectedMonth + 1
        )
        val receivedDate: String = DateUtils.todayDate()
        val startDate =
            DateUtils.currentMonthYear() + "-" + cutOffDate
        // Whether today is past this month's cut-off date
        val appDateAfterCutOff: Boolean =
            DateUtils.isAfterCutOff(receivedDate, startDate)
        if (monthDiff == 1 && !appDateAfterCutOff) {
            // The previous month stays editable until the cut-off date
            loadFromMetrics()
        } else if ((selectedYear == DateUtils.currentYear() && selectedMonth == DateUtils.currentMonthIndex())
        ) {
            // Current month: here the zero-based selectedMonth is compared with
            // DateUtils.currentMonthIndex(), whereas the search handler compares selectedMonth + 1
            // with currentMonthNumber().
            loadFromMetrics()
        } else {
            if (programMetrics?.programIncentiveMatics?.latest?.tbMetrics
                != null
            ) {
                restrictEntryByLimit(selectedYear, selectedMonth + 1)
                // The non-null check on tbMetrics above implies programMetrics is set at this
                // point.
                fillAllValues(programMetrics!!)
                showPreviousMonthInfo()
            } else {
                clearScreeningInputs()
                restrictEntryByLimit(selectedYear, (selectedMonth + 1))
            }
        }
    }

    /**
     * Used for editable months: fills the inputs from stored metrics, then validates so the badges
     * and amounts match those values.
     */
    private fun loadFromMetrics() {
        // The non-null assertion requires newInstance to have supplied a program before the view is
        // built.
        fillScreeningValues(programMetrics!!)
        validateInputs()
    }

    /**
     * Runs both validations only for their screen updates; the returned strings are ignored here,
     * unlike in the save handler.
     */
    @SuppressLint("SetTextI18n")
    private fun validateInputs() {
        validateScreening()
        validateTreatment()
    }

    /**
     * Returns the validator's result unchanged, which is "pass", "0" or an error message. Both
     * paths update the error text, the percentage badge and its background, the three amounts and
     * the indicator stored in programMetrics, so the screen follows the latest field contents.
     */
    private fun validateScreening(): String {

        val valid = IncentiveCalculator.validateNumeratorDenominator(
            screeningNumerator.getText().toString(),
            screeningDenominator.getText()
                .toString()
        )

        if (valid.contentEquals("pass")) {
            screeningErrorMessage.visibility = View.GONE
            // Parsing with toInt is reached only after IncentiveCalculator.validateNumeratorDenominator returned
            // "pass" for these same two strings.
            screeningPercent = PercentageCalculator.calculatePercentage(
                screeningNumerator.text.toString().toInt(),
                screeningDenominator.text.toString().toInt()
            )
            val color = PercentageCalculator.getIndicatorKey(
                screeningPercent,
                "NIKSHAY_TB_SCREEN"
            )
            screeningPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    color
                )
            )
            screeningPercentage.setText(DateUtils.formatPercentBold(screeningPercent.toString()))
            // Amounts use the percent IncentiveCalculator ties to the indicator key, not
            // screeningPercent itself, so two entries with the same key show the same amounts.
            showScreeningAmounts(IncentiveCalculator.getColorPercent(color).toInt())
            // The computed color is written back into the program metrics, so later reads of
            // the indicator see the live entry rather than the stored one.
            programMetrics?.programIncentiveMatics?.latest?.tbMetrics?.screening?.indicator = color
        } else {
            // "0" counts as a non-error result: the message is hidden, but the zero-percent badge
            // and amounts are shown, just as for an error.
            if (!valid.equals("0", ignoreCase = true)) {
                screeningErrorMessage.visibility = View.VISIBLE
                screeningErrorMessage.text = valid
            } else {
                screeningErrorMessage.visibility = View.GONE
            }
            // Invalid input and the "0" result are both scored as 0 percent.
            val color = PercentageCalculator.getIndicatorKey(
                0,
                "NIKSHAY_TB_SCREEN"
            )
            screeningPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    color
                )
            )
            screeningPercentage.setText(DateUtils.formatPercentBold("0"))
            showScreeningAmounts(0)
            // The zero-percent key is written back as well, so a cleared or invalid entry replaces
            // the stored indicator.
            programMetrics?.programIncentiveMatics?.latest?.tbMetrics?.screening?.indicator = color
        }
        return valid
    }

    /**
     * Mirrors validateScreening for the treatment pair and its own indicator tag; the only added
     * step is treatmentInfo, hidden on "pass" and shown on "0".
     */
    private fun validateTreatment(): String {

        val valid = IncentiveCalculator.validateNumeratorDenominator(
            treatmentNumerator.getText().toString(),
            treatmentDenominator.getText()
                .toString()
        )

        if (valid.contentEquals("pass")) {
            treatmentErrorMessage.visibility = View.GONE
            treatmentInfo.visibility = View.GONE
            treatmentPercent = PercentageCalculator.calculatePercentage(
                treatmentNumerator.text.toString().toInt(),
                treatmentDenominator.text.toString().toInt()
            )
            val color = PercentageCalculator.getIndicatorKey(
                treatmentPercent,
                "NIKSHAY_TB_TREAT"
            )

            treatmentPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    color
                )
            )
            treatmentPercentage.setText(DateUtils.formatPercentBold(treatmentPercent.toString()))
            showTreatmentAmounts(IncentiveCalculator.getColorPercent(color).toInt())
            programMetrics?.programIncentiveMatics?.latest?.tbMetrics?.treatment?.indicator = color
        } else {
            if (!valid.equals("0", ignoreCase = true)) {
                treatmentErrorMessage.visibility = View.VISIBLE
                treatmentErrorMessage.text = valid
            } else {
                treatmentErrorMessage.visibility = View.GONE
                treatmentInfo.visibility = View.VISIBLE
            }
            val color = PercentageCalculator.getIndicatorKey(
                0,
                "NIKSHAY_TB_TREAT"
            )
            treatmentPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    color
                )
            )
            treatmentPercentage.setText(DateUtils.formatPercentBold("0"))
            showTreatmentAmounts(0)
            programMetrics?.programIncentiveMatics?.latest?.tbMetrics?.treatment?.indicator = color
        }
        return valid
    }

    /**
     * Restores the three values written by onSaveInstanceState over those set by newInstance; a
     * missing year key keeps the current value, and the int lookups fall back to the current
     * fields.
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
     * Writes the selection and cut-off day under the same keys that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedYear", selectedYear)
        outState.putInt("selectedMonth", selectedMonth)
        outState.putInt("cutOffDate", cutOffDate)
    }

    /**
     * Each view creation reloads the staff counts and stored metrics and re-applies the
     * editability rules for the current selection.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View =
            inflater.inflate(R.layout.fragment_incentive_tb, container, false)
        bindViews(view)
        setupSpinners()
        loadScreenData()
        return view
    }

    /**
     * Clears the error markers and focus on the two numerator fields only; the denominators are
     * left as they are.
     */
    override fun onPause() {
        super.onPause()
        screeningNumerator.error = null
        screeningNumerator.clearFocus()
        treatmentNumerator.error = null
        treatmentNumerator.clearFocus()
    }

    /**
     * Builds the cycle note from the title string, the month name, DateUtils.daysInMonth for
     * selectedMonth, the year and the sub-title string; here selectedMonth is passed as the
     * zero-based index, without adding 1.
     */
    @SuppressLint("SetTextI18n")
    private fun showPreviousMonthInfo() {
        val previousMonthInformation = resources.getString(R.string.incentive_previous_month_info_title) + " 1st" +
                DateUtils.getMonthName(selectedMonth) +
                " to " +
                DateUtils.daysInMonth(selectedMonth) +
                " " +
                DateUtils.getMonthName(selectedMonth) +
                " " +
                selectedYear +
                ". " +
                resources.getString(R.string.incentive_previous_month_info_sub_title)
        previousMonthInfo.text = previousMonthInformation
    }

    /**
     * Adds nothing to the base behaviour; the lateinit view fields are reassigned by bindViews on
     * the next onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
