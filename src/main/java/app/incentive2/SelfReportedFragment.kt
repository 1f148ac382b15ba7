/*
 * Lets a user enter one month's self-reported figures for four indicators (OPD, VHND, VHSNC, SHC),
 * grades them with IncentiveCalculator and shows per-role amounts. newInstance stores the program
 * metrics, callback, year, month index and cutoff day. onCreateView then binds views, fills
 * spinners and loads role counts before loadInitialState either recalculates from saved input or
 * shows stored results. Every calculate method reads the EditTexts, writes its grade back into the
 * shared ProgramMetrics and refreshes amounts from the role counts. Search re-checks which month
 * is editable, and Save recalculates, validates and hands four IncentiveEntry objects to
 * listCallback.
 */
package app.incentive2

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.callback.KeyValueCallback
import app.compare.IncentiveComparisons
import app.incentive.IncentiveCalculator
import app.incentive.IncentiveQueries
import app.metrics.PercentageCalculator
import app.model.IncentiveEntry
import app.response.IncentiveResponse
import app.util.DateUtils
import app.util.DialogUtils
import app.util2.ScreeningUtils
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import ui.adapters.DropDownAdapter

/**
 * The lateinit view fields are usable only after bindViews has run in onCreateView; touching one
 * earlier throws UninitializedPropertyAccessException.
 */
class SelfReportedFragment : IncentiveBaseFragment() {
    private lateinit var mNumberOfHealthWorker: TextView
    private lateinit var mOpdNumerator: EditText
    private lateinit var mOpdPercentage: Button
    private lateinit var mOpdAmountApproved: TextView
    private lateinit var mOpdMlhpAmount: TextView
    private lateinit var mOpdAnmAmount: TextView
    private lateinit var mOpdAshaAmount: TextView
    private lateinit var mTotalPopError: TextView
    private lateinit var vhndNumerator: EditText
    private lateinit var vhndDenominator: EditText
    private lateinit var vhndShoNumber: EditText
    private lateinit var mVhndApprovedStatus: TextView
    private lateinit var vhsncNumerator: EditText
    private lateinit var vhsncDenominator: EditText
    private lateinit var vhsncShoNumber: EditText
    private lateinit var mVhsncApprovedStatus: TextView
    private lateinit var shcNumerator: EditText
    private lateinit var mShoApprovedStatus: TextView
    private lateinit var btnSearch: Button
    private lateinit var vhndPlannedPercentage: Button
    private lateinit var vhndPlannedMlhpAmount: TextView
    private lateinit var vhndPlannedAnmAmount: TextView
    private lateinit var vhndPlannedAshaAmount: TextView
    private lateinit var vhndErrorMessage: TextView
    private lateinit var vhncHeldPercentage: Button
    private lateinit var vhncHeldMlhpAmount: TextView
    private lateinit var vhncHeldAnmAmount: TextView
    private lateinit var vhncHeldAshaAmount: TextView
    private lateinit var vhsncErrorMessage: TextView
    private lateinit var shcMeetingPercentage: Button
    private lateinit var shcMeetingMlhpAmount: TextView
    private lateinit var shcMeetingAnmAmount: TextView
    private lateinit var shcMeetingAshaAmount: TextView
    private lateinit var selfReportSaved: Button
    /**
     * These four hold user counts per role code from getCount(), not identifiers. They start at 0
     * and keep their last value for any role absent from a later query.
     */
    private var anmId: Int? = 0
    private var mpwId: Int? = 0
    private var ashaId: Int? = 0
    private var mlhpId: Int? = 0
    /**
     * Receives the selected year and month index whenever Search is pressed.
     */
    private var listener: KeyValueCallback? = null
    /**
     * Year as text, matching entries of DateUtils.yearsSince2019(); toInt() is called on it in
     * loadInitialState and onSearchClicked, so it must hold a number by then.
     */
    private var selectedYear = ""
    /**
     * Zero-based month position used directly as the month spinner selection; callers add 1 where
     * a month number is needed. The -1 default means no month was set.
     */
    private var selectedMonth: Int = -1
    private lateinit var mPreviousMonthIncentiveInfo: TextView
    /**
     * Day of the month after which the previous month is no longer editable.
     */
    private var cutOffDate = 0
    private lateinit var selfReportYearSpinner: Spinner
    private lateinit var selfReportMonthSpinner: Spinner

    /**
     * Factory keeping set-up in one place; year, month and cutoff also survive recreation through
     * onSaveInstanceState/onCreate, while the program metrics and listener are assigned only here.
     */
    companion object SelfReportedFragmentFactory {
        /**
         * The year arrives as an Int and is stored as text, so it can later be matched against the
         * string list that feeds the year spinner.
         */
        fun newInstance(
            program: ProgramMetrics,
            currentYear: Int,
            currentMonth: Int,
            mCutOffDate: Int,
            listener: KeyValueCallback
        ): SelfReportedFragment {
            val fragment = SelfReportedFragment()
            fragment.setProgramMetrics(program)
            fragment.listener = listener
            fragment.setSelectedYear(currentYear.toString())
            fragment.setSelectedMonth(currentMonth)
            fragment.cutOffDate = mCutOffDate
            return fragment
        }
    }

    /**
     * Sums the total population over all subcenter profile updates, each stored as JSON and parsed
     * with Gson. With a positive total it grades the OPD numerator against it. With a zero total
     * it shows an error, zero amounts and indicator "A". Example: updates with populations "1200"
     * and "800" give 2000, and a numerator of "150" is graded by getOpdGrade(150, 2000). A blank
     * numerator counts as 0 through parseIntOrZero.
     */
    private fun calculateOpdIncentive() {
        var totalPopulation = 0
        val incentives =
            IncentiveQueries.getSubcenterProfileUpdates()
        if (incentives != null) {
            for (i in incentives.indices) {
                // Builds the same TypeToken type on every pass; Gson needs it to deserialize into
                // IncentiveResponse.
                val type = SelfReportedTypeToken().type
                val incentiveResponse =
                    com.google.gson.Gson().fromJson<IncentiveResponse>(incentives[i].data, type)

                val temTotalPopulation = incentiveResponse.getTotalPopulation()
                // Null or empty populations are skipped, so they add nothing to the total rather
                // than failing.
                if (temTotalPopulation != null) {
                    if (!TextUtils.isEmpty(temTotalPopulation)) {
                        totalPopulation += temTotalPopulation.toInt()
                    }
                }
            }
        }

        // A zero total would leave nothing to grade against, so that case takes the error branch
        // instead.
        if (IncentiveComparisons.isGreaterThan(totalPopulation, 0)) {
            mTotalPopError.visibility = View.GONE

            val percentage =
                IncentiveCalculator.getOpdGrade(
                    DateUtils.parseIntOrZero(mOpdNumerator.text.toString()),
                    totalPopulation
                )
            mOpdPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable(percentage))
            mOpdPercentage.text =
                DateUtils.formatPercentBold(IncentiveCalculator.getColorPercent(percentage))
            // The amount split uses the integer form of the same color percentage that is
            // displayed, so label and amounts agree.
            updateOpdAmounts(IncentiveCalculator.getColorPercent(percentage).toInt())
            val data = getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            // Writing the grade into the shared metrics lets populateAllMetrics show the same
            // indicator later.
            data?.getOpd()?.setIndicator(percentage)
        } else {
            mTotalPopError.visibility = View.VISIBLE
            mTotalPopError.text = resources.getText(R.string.approved_population_error_message)
            mOpdPercentage.text =
                DateUtils.formatPercentBold("")
            updateOpdAmounts(0)
            val data = getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            // "A" is both stored as the indicator and used below to choose the background
            // drawable, keeping data and display in step.
            data?.getOpd()?.setIndicator("A")
            mOpdPercentage.setBackgroundResource(DateUtils.getIndicatorDrawable("A"))
        }
    }

    /**
     * Grades the SHC numerator through PercentageCalculator.getIndicatorKey with the
     * "SELF_REPORT_SHC" key. A positive value gets its key, percentage and amounts, then returns
     * early. An explicit zero and an empty field both end with percentage "0", the key for 0 and
     * zero amounts. For example, an input of "3" takes the first branch and "" falls through to
     * the end.
     */
    private fun calculateShcIncentive() {
        if (!TextUtils.isEmpty(shcNumerator.text.toString())) {
            if (IncentiveComparisons.isGreaterThan(
                    shcNumerator.text.toString().toInt(),
                    0
                )
            ) {
                // Re-reads the same text already checked above, so shcSPM equals the positive
                // value just compared.
                val shcSPM = DateUtils.parseIntOrZero(shcNumerator.text.toString())
                shcMeetingPercentage.setBackgroundResource(
                    DateUtils.getIndicatorDrawable(
                        PercentageCalculator.getIndicatorKey(shcSPM, "SELF_REPORT_SHC")
                    )
                )
                val shcPercentage =
                    IncentiveCalculator.getColorPercent(PercentageCalculator.getIndicatorKey(shcSPM, "SELF_REPORT_SHC"))
                shcMeetingPercentage.text =
                    DateUtils.formatPercentBold(shcPercentage)
                updateShcAmounts(shcPercentage.toInt())
                val data =
                    getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
                data?.getShc()
                    ?.setIndicator(PercentageCalculator.getIndicatorKey(shcSPM, "SELF_REPORT_SHC"))

                return
            }
        }

        // This zero branch sets exactly what the code after it sets; the fallthrough also covers
        // the empty field.
        if (!TextUtils.isEmpty(shcNumerator.text.toString())) {
            if (shcNumerator.text.toString().toInt() == 0) {
                shcMeetingPercentage.text =
                    DateUtils.formatPercentBold("0")
                shcMeetingPercentage.setBackgroundResource(
                    DateUtils.getIndicatorDrawable(
                        PercentageCalculator.getIndicatorKey(0, "SELF_REPORT_SHC")
                    )
                )
                val data =
                    getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
                data?.getShc()
                    ?.setIndicator(PercentageCalculator.getIndicatorKey(0, "SELF_REPORT_SHC"))
                updateShcAmounts(0)
                return
            }
        }
        shcMeetingPercentage.text =
            DateUtils.formatPercentBold("0")
        shcMeetingPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(
                PercentageCalculator.getIndicatorKey(0, "SELF_REPORT_SHC")
            )
        )
        val data =
            getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
        data?.getShc()
            ?.setIndicator(PercentageCalculator.getIndicatorKey(0, "SELF_REPORT_SHC"))
        updateShcAmounts(0)
    }

    /**
     * Fills the four role counts from the query rows for the current subcenter and shows them in
     * one line. Codes "4" and "28" are summed for the ANM/MPW figure. Example: rows ("4", 2),
     * ("28", 1) and ("9", 5) show ANM/MPW = 3 | ASHA = 5 | MLHP = 0. The counts must be loaded
     * before any update...Amounts call, because those methods pass them to calculateIncentiveMap.
     */
    @SuppressLint("SetTextI18n")
    private fun loadHealthWorkerCounts() {

        val subcenterId = ScreeningUtils.subcenter.getId()
        val mUsers =
            IncentiveQueries.getUserRoleCounts(subcenterId)


        if (mUsers != null) {
            for (i in mUsers.indices) {
                when (mUsers[i].getUserRole()) {
                    "4" -> {
                        anmId = mUsers[i].getCount()
                    }
                    "28" -> {
                        mpwId = mUsers[i].getCount()
                    }
                    "9" -> {
                        ashaId = mUsers[i].getCount()
                    }
                    "25" -> {
                        mlhpId = mUsers[i].getCount()
                    }
                    else -> {
                        // Runs once for each row with an unmatched role code, not once per
                        // subcenter; the row is otherwise ignored.
                        print("Sub-Center has neither ANM nor ASHA or MLHP")

                    }
                }
            }
        }
        val totalAnm = anmId?.plus(mpwId!!)

        mNumberOfHealthWorker.text =
            "${resources.getString(R.string.staff_count)}:-  ANM/MPW = $totalAnm | ASHA = $ashaId | MLHP = $mlhpId"
    }

    /**
     * Validates the VHND numerator and denominator and returns the validator's status so
     * onSaveClicked can decide whether to save. "pass" grades the pair with the SHO number and
     * sets percentage, background, amounts and stored indicator. Any other status resets the row
     * to a zero grade and zero amounts. The status text is shown as the error unless it equals
     * "0".
     */
    private fun calculateVhndIncentive(): String {
        val success = IncentiveCalculator.validateNumeratorDenominator(
            vhndNumerator.text.toString(),
            vhndDenominator.text.toString()
        )

        if (success.contentEquals("pass")) {
            vhndErrorMessage.visibility = View.GONE
            // These parseInt calls run only after the validator returned "pass" for the same two
            // strings.
            val vhndSPM = IncentiveCalculator.getShoGrade(
                Integer.parseInt(vhndNumerator.text.toString()),
                Integer.parseInt(vhndDenominator.text.toString()),
                vhndShoNumber.text.toString()
            )

            vhndPlannedPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    vhndSPM
                )
            )
            val vhndPercentage =
                IncentiveCalculator.getShoPercent(
                    Integer.parseInt(vhndNumerator.text.toString()),
                    Integer.parseInt(vhndDenominator.text.toString()),
                    vhndShoNumber.text.toString()
                ).toString()

            vhndPlannedPercentage.text =
                DateUtils.formatPercentBold(vhndPercentage)
            // The SHO number text goes along because updateVhndAmounts uses it to decide whether
            // MLHP gets an amount.
            updateVhndAmounts(vhndPercentage.toInt(), vhndShoNumber.text.toString())
            val data =
                getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            data?.getVhnd()?.setIndicator(vhndSPM)
        } else {
            // A "0" status hides the error message, and onSaveClicked also accepts it, so this
            // status resets the figures without blocking a save.
            if (!success.contentEquals("0", true)) {
                vhndErrorMessage.visibility = View.VISIBLE
                vhndErrorMessage.text = success
            }else{
                vhndErrorMessage.visibility = View.GONE
            }

            // Grading two zeros and an empty SHO number gives the grade used for invalid or empty
            // input, so the row still gets a defined indicator.
            val vhndSPM =
                IncentiveCalculator.getShoGrade(
                    DateUtils.parseIntOrZero(""),
                    DateUtils.parseIntOrZero(""), ""
                )

            vhndPlannedPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    vhndSPM
                )
            )

            vhndPlannedPercentage.text =
                DateUtils.formatPercentBold("0")
            updateVhndAmounts(
                0,
                vhndShoNumber.text.toString()
            )
            val data =
                getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            data?.getVhnd()?.setIndicator(vhndSPM)
        }

        return success
    }

    /**
     * Same flow as calculateVhndIncentive, applied to the VHSNC fields and result views, and
     * returning the validator status to onSaveClicked.
     */
    private fun calculateVhsncIncentive(): String {
        val success = IncentiveCalculator.validateNumeratorDenominator(
            vhsncNumerator.text.toString(),
            vhsncDenominator.text.toString()
        )

        if (success.contentEquals("pass")) {
            vhsncErrorMessage.visibility = View.GONE
            val vhsncSPM = IncentiveCalculator.getShoGrade(
                Integer.parseInt(vhsncNumerator.text.toString()),
                Integer.parseInt(vhsncDenominator.text.toString()),
                vhsncShoNumber.text.toString()
            )

            vhncHeldPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    vhsncSPM
                )
            )
            // This local String shadows the Button field of the same name, so the next assignment
            // needs this. to reach the view; the else branch has no local and uses the field
            // directly.
            val vhncHeldPercentage =
                IncentiveCalculator.getShoPercent(
                    Integer.parseInt(vhsncNumerator.text.toString()),
                    Integer.parseInt(vhsncDenominator.text.toString()),
                    vhsncShoNumber.text.toString()
                ).toString()

            this.vhncHeldPercentage.text =
                DateUtils.formatPercentBold(vhncHeldPercentage)
            updateVhsncAmounts(
                vhncHeldPercentage.toInt(),
                vhsncShoNumber.text.toString()
            )
            val data =
                getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            data?.getVhsnc()?.setIndicator(vhsncSPM)
        } else {
            if (!success.contentEquals("0", true)) {
                vhsncErrorMessage.visibility = View.VISIBLE
                vhsncErrorMessage.text = success
            } else {
                vhsncErrorMessage.visibility = View.GONE
            }

            val vhsncSPM =
                IncentiveCalculator.getShoGrade(
                    DateUtils.parseIntOrZero(""),
                    DateUtils.parseIntOrZero(""), ""
                )

            vhncHeldPercentage.setBackgroundResource(
                DateUtils.getIndicatorDrawable(
                    vhsncSPM
                )
            )

            vhncHeldPercentage.text = DateUtils.formatPercentBold(
                "0"
            )
            updateVhsncAmounts(0, vhsncShoNumber.text.toString())

            val data =
                getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            data?.getVhsnc()?.setIndicator(vhsncSPM)
        }
        return success
    }

    /**
     * Empties only the eight input fields; percentage and amount views keep whatever they last
     * showed.
     */
    private fun clearInputs() {
        mOpdNumerator.setText("")
        vhndNumerator.setText("")
        vhndDenominator.setText("")
        vhndShoNumber.setText("")
        vhsncNumerator.setText("")
        vhsncDenominator.setText("")
        vhsncShoNumber.setText("")
        shcNumerator.setText("")
    }

    /**
     * Also dims the save button; enableInputs sets the enabled flags back but leaves alpha
     * untouched.
     */
    private fun disableInputs() {
        mOpdNumerator.isEnabled = false
        vhndNumerator.isEnabled = false
        vhndDenominator.isEnabled = false
        vhndShoNumber.isEnabled = false
        vhsncNumerator.isEnabled = false
        vhsncDenominator.isEnabled = false
        vhsncShoNumber.isEnabled = false
        shcNumerator.isEnabled = false
        selfReportSaved.isEnabled = false
        selfReportSaved.alpha = 0.5f
    }

    /**
     * Takes a 1-based month number (callers pass selectedMonth + 1) and only ever disables input,
     * so callers needing editable fields must call enableInputs themselves. Any one of the four
     * checks is enough. Example: current month 3, selected month 2 of the current year, today the
     * 10th and cutoff 5: if the first check does not trigger, the third does and inputs lock.
     */
    private fun checkEditability(selectedYear: String, SelectedMonth: Int) {
        if (DateUtils.monthsBetween(selectedYear.toInt(), SelectedMonth) >= 2) {
            disableInputs()
        } else if (DateUtils.currentYear()
                .compareTo(selectedYear) > 0 && DateUtils.todayDay() > this.cutOffDate
        ) {
            disableInputs()
        } else if (DateUtils.currentYear() == selectedYear && DateUtils.currentMonthNumber() > SelectedMonth
            && DateUtils.todayDay() > this.cutOffDate
        ) {
            disableInputs()
        } else if (SelectedMonth > DateUtils.currentMonthNumber()) {
            disableInputs()
        }
    }

    private fun enableInputs() {
        mOpdNumerator.isEnabled = true
        vhndNumerator.isEnabled = true
        vhndDenominator.isEnabled = true
        vhndShoNumber.isEnabled = true
        vhsncNumerator.isEnabled = true
        vhsncDenominator.isEnabled = true
        vhsncShoNumber.isEnabled = true
        shcNumerator.isEnabled = true
        selfReportSaved.isEnabled = true
    }


    /**
     * Must run first in onCreateView: every other method reads the fields assigned here. It also
     * writes the last-sync line, which nothing else updates.
     */
    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) {
        // Bind group views
        view.findViewById<TextView>(R.id.special_last_synced_on_tv).text =
            resources.getString(R.string.last_sync_status) + "\t" + DateUtils.lastSyncDate()
        mNumberOfHealthWorker = view.findViewById(R.id.self_reported_health_worker_number_tv)
        //OPD ACTIONS
        mOpdNumerator = view.findViewById(R.id.txtOpdNumber)
        mOpdPercentage = view.findViewById(R.id.self_Reported_opd_percentage)
        mOpdAmountApproved = view.findViewById(R.id.txt_OPD_approved)
        mOpdMlhpAmount = view.findViewById(R.id.opd_mlhp_value)
        mOpdAnmAmount = view.findViewById(R.id.opd_anm_value)
        mOpdAshaAmount = view.findViewById(R.id.opd_asha_value)
        mTotalPopError = view.findViewById(R.id.txtOpdErrorMessage)
        //VHND ACTIONS
        vhndNumerator = view.findViewById(R.id.vhnd_numerator)
        vhndDenominator = view.findViewById(R.id.vhnd_denominator)
        mVhndApprovedStatus = view.findViewById(R.id.txt_VHND_approved_status)
        vhndShoNumber = view.findViewById(R.id.vhnd_sho_monitor_number)
        //VHSNC ACTIONS
        vhsncNumerator = view.findViewById(R.id.vhsnc_numerator)
        vhsncDenominator = view.findViewById(R.id.vhsnc_denominator)
        vhsncShoNumber = view.findViewById(R.id.vhsnc_sho_monitor_number)
        mVhsncApprovedStatus = view.findViewById(R.id.txt_VHSNC_approved_status)
        //SHC ACTIONS
        shcNumerator = view.findViewById(R.id.shc_numerator)
        mShoApprovedStatus = view.findViewById(R.id.txt_SHO_approved_status)

        // Bind result views
        vhndPlannedPercentage = view.findViewById(R.id.VHND_planned_percentage)
        vhndPlannedMlhpAmount = view.findViewById(R.id.VHND_planned_mlhp_value)
        vhndPlannedAnmAmount = view.findViewById(R.id.VHND_planned_anm_value)
        vhndPlannedAshaAmount = view.findViewById(R.id.VHND_planned_asha_value)
        vhndErrorMessage = view.findViewById(R.id.VHND_error_message)
        vhncHeldPercentage = view.findViewById(R.id.VHSNC_held_percentage)
        vhncHeldMlhpAmount = view.findViewById(R.id.VHSNC_held_mlhp_value)
        vhncHeldAnmAmount = view.findViewById(R.id.VHSNC_held_anm_value)
        vhncHeldAshaAmount = view.findViewById(R.id.VHSNC_held_asha_value)
        vhsncErrorMessage = view.findViewById(R.id.vhsnc_error_message)
        shcMeetingPercentage = view.findViewById(R.id.SHC_meeting_percentage)
        shcMeetingMlhpAmount = view.findViewById(R.id.SHC_meeting_mlhp_value)
        shcMeetingAnmAmount = view.findViewById(R.id.SHC_meeting_anm_value)
        shcMeetingAshaAmount = view.findViewById(R.id.SHC_meeting_asha_value)

        // Actions
        selfReportSaved = view.findViewById(R.id.SelfReportedDataSave)
        btnSearch = view.findViewById(R.id.search_special_Incentive)
        selfReportYearSpinner = view.findViewById(R.id.special_yearSpinner)
        selfReportMonthSpinner = view.findViewById(R.id.special_monthSpinner)
        mPreviousMonthIncentiveInfo = view.findViewById(R.id.monthly_incentive_cycle_self_reported_tv)
    }

    /**
     * Loads role counts first so later amount calculations have them. It then fills both spinners
     * and preselects the stored year or the current one. The selection listeners only update
     * selectedYear and selectedMonth; nothing is recalculated until Search is pressed.
     */
    private fun setupSpinnersAndButtons() {
        loadHealthWorkerCounts()
        selfReportYearSpinner.adapter = activity?.let {
            DropDownAdapter(
                it,
                DateUtils.yearsSince2019()
            )
        }
        if (selectedYear.isNotEmpty()) {
            // indexOf gives -1 when the stored year is not in the list.
            selfReportYearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(selectedYear))
        } else {
            selfReportYearSpinner.setSelection(DateUtils.yearsSince2019().indexOf(DateUtils.currentYear()))
        }

        selfReportMonthSpinner.adapter =
            activity?.let { DropDownAdapter(it, DateUtils.getMonthNames()) }
        // The month index doubles as the spinner position, which only holds if getMonthNames
        // starts at the first month.
        selfReportMonthSpinner.setSelection(
            selectedMonth
        )

        selfReportYearSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Maps the position back through the same list that fed the adapter, so positions
                // and years stay aligned.
                setSelectedYear(DateUtils.yearsSince2019()[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        selfReportMonthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setSelectedMonth(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSearch.setOnClickListener { v: View -> onSearchClicked(v) }
        selfReportSaved.setOnClickListener { v: View -> onSaveClicked(v) }
    }

    /**
     * Tells the listener the chosen year and month index, then decides editability. Input is
     * enabled when the month is one back and the cutoff has not passed, or when it is the current
     * month. Otherwise, with stored self-reported metrics it applies checkEditability and shows
     * the previous-month notice. Without them it clears the inputs and applies checkEditability.
     * The screen values themselves are not reloaded here.
     */
    private fun onSearchClicked(v: View?) {
        listener?.onKeyValue(selectedYear, selectedMonth)
        val monthDiff = DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth + 1)
        val todayDate = DateUtils.todayDate()
        // Appends the cutoff day to DateUtils.currentMonthYear() with a hyphen; this is the form
        // isAfterCutOff receives.
        val cutOffDateString: String = "${DateUtils.currentMonthYear()}-${this.cutOffDate}"

        if ((monthDiff == 1 && !DateUtils.isAfterCutOff(todayDate, cutOffDateString))
            || (selectedYear == DateUtils.currentYear() && selectedMonth + 1 == DateUtils.currentMonthNumber())
        ) {
            enableInputs()
        } else {
            val selfReportedData = getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            if (selfReportedData != null) {
                checkEditability(selectedYear, selectedMonth + 1)
                showPreviousMonthInfo()
            } else {
                clearInputs()
                checkEditability(selectedYear, selectedMonth + 1)
            }
        }
    }

    /**
     * Recalculates all four indicators first, so on-screen values and stored indicators match the
     * input being saved. If either the VHND or VHSNC status is neither "pass" nor "0", a dialog is
     * shown and nothing is sent. Otherwise it builds four entries dated today and passes them to
     * listCallback.
     */
    private fun onSaveClicked(v: View?) {
        calculateOpdIncentive()
        val vhndSuccess: String = calculateVhndIncentive()
        val vhsncSuccess: String = calculateVhsncIncentive()
        calculateShcIncentive()

        if ((!vhndSuccess.contentEquals("pass") && !vhndSuccess.contentEquals("0")) ||
            (!vhsncSuccess.contentEquals("pass") && !vhsncSuccess.contentEquals("0"))
        ) {
            val title: String = resources.getString(R.string.incentive_validation_error_info)
            DialogUtils.showMessageDialog(context, title)
            return
        }

        // The entries carry no indicator type, so their order (OPD, VHND, VHSNC, SHC) is the only
        // thing that tells them apart. OPD and SHC get a numerator only.
        val incentiveEntries = ArrayList<IncentiveEntry>()
        val incentiveEntry = IncentiveEntry()
        incentiveEntry.setNumerator(mOpdNumerator.text.toString())
        incentiveEntry.setEntryDate(DateUtils.todayDate())
        incentiveEntries.add(incentiveEntry)

        val incentiveEntry1 = IncentiveEntry()
        incentiveEntry1.setNumerator(vhndNumerator.text.toString())
        incentiveEntry1.setDenominator(vhndDenominator.text.toString())
        incentiveEntry1.setShoNumber(vhndShoNumber.text.toString())
        incentiveEntry1.setEntryDate(DateUtils.todayDate())
        incentiveEntries.add(incentiveEntry1)

        val incentiveEntry2 = IncentiveEntry()
        incentiveEntry2.setNumerator(vhsncNumerator.text.toString())
        incentiveEntry2.setDenominator(vhsncDenominator.text.toString())
        incentiveEntry2.setShoNumber(vhsncShoNumber.text.toString())
        incentiveEntry2.setEntryDate(DateUtils.todayDate())
        incentiveEntries.add(incentiveEntry2)

        val incentiveEntry3 = IncentiveEntry()
        incentiveEntry3.setNumerator(shcNumerator.text.toString())
        incentiveEntry3.setEntryDate(DateUtils.todayDate())
        incentiveEntries.add(incentiveEntry3)

        // With no listCallback set the entries are dropped and nothing happens.
        listCallback?.onItemsLoaded(4, incentiveEntries)
    }

    /**
     * Fills all eight input fields, not only OPD, from the saved self-reported metrics. A null
     * anywhere in the chain reaches setText as null, which leaves the field empty.
     */
    private fun populateSavedOpdMetrics(data: ProgramMetrics) {
        mOpdNumerator.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getOpd()?.getNumerator())
        vhndNumerator.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getVhnd()?.getNumerator())
        vhndDenominator.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getVhnd()?.getDenominator())
        vhndShoNumber.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getVhnd()?.getShoNumber())
        vhsncNumerator.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getVhsnc()?.getNumerator())
        vhsncDenominator.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getVhsnc()?.getDenominator())
        vhsncShoNumber.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getVhsnc()?.getShoNumber())
        shcNumerator.setText(data.programIncentiveMatics?.latest?.selfReportedMetrics?.getShc()?.getNumerator())
    }

    /**
     * Shows stored figures without recalculating: inputs, percentage, indicator drawable, approval
     * text and per-role amounts for all four indicators. Used for months that are not being
     * recalculated, so results match what was saved, not any new computation.
     */
    @SuppressLint("SetTextI18n")
    private fun populateAllMetrics(data: ProgramMetrics) {
        val programData = data.programIncentiveMatics

        // OPD
        mOpdNumerator.setText(programData?.latest?.selfReportedMetrics?.getOpd()?.getNumerator())
        mOpdPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(
                programData?.latest?.selfReportedMetrics?.getOpd()?.getIndicator()
            )
        )
        mOpdPercentage.text =
            DateUtils.formatPercentBold(programData?.latest?.selfReportedMetrics?.getOpd()?.getPercentage())
        // If either value is null, Kotlin's String?.plus renders it as the text "null" in the
        // label.
        mOpdAmountApproved.text =
            programData?.latest?.selfReportedMetrics?.getOpd()?.getApprovedValue() + " " + programData?.latest?.selfReportedMetrics?.getOpd()
                ?.getApprovedLabel()
        // Stored amounts go through boldText, while freshly computed ones in the update...Amounts
        // methods are shown plain.
        mOpdMlhpAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getOpd()?.getMlhpAmount())
        mOpdAnmAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getOpd()?.getAnmAmount())
        mOpdAshaAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getOpd()?.getAshaAmount())

        // VHND
        vhndNumerator.setText(programData?.latest?.selfReportedMetrics?.getVhnd()?.getNumerator())
        vhndDenominator.setText(programData?.latest?.selfReportedMetrics?.getVhnd()?.getDenominator())
        vhndShoNumber.setText(programData?.latest?.selfReportedMetrics?.getVhnd()?.getShoNumber())
        mVhndApprovedStatus.text =
            programData?.latest?.selfReportedMetrics?.getVhnd()?.getApprovedValue() + " " + programData?.latest?.selfReportedMetrics?.getVhnd()
                ?.getApprovedLabel()
        vhndPlannedPercentage.text =
            DateUtils.formatPercentBold(programData?.latest?.selfReportedMetrics?.getVhnd()?.getPercentage())
        vhndPlannedPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(programData?.latest?.selfReportedMetrics?.getVhnd()?.getIndicator())
        )
        vhndPlannedMlhpAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getVhnd()?.getMlhpAmount())
        vhndPlannedAnmAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getVhnd()?.getAnmAmount())
        vhndPlannedAshaAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getVhnd()?.getAshaAmount())

        // VHSNC
        vhsncNumerator.setText(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getNumerator())
        vhsncDenominator.setText(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getDenominator())
        vhsncShoNumber.setText(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getShoNumber())
        mVhsncApprovedStatus.text =
            programData?.latest?.selfReportedMetrics?.getVhsnc()?.getApprovedValue() + " " + programData?.latest?.selfReportedMetrics?.getVhsnc()
                ?.getApprovedLabel()
        vhncHeldPercentage.text =
            DateUtils.formatPercentBold(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getPercentage())
        vhncHeldPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getIndicator())
        )
        vhncHeldMlhpAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getMlhpAmount())
        vhncHeldAnmAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getAnmAmount())
        vhncHeldAshaAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getVhsnc()?.getAshaAmount())

        // SHC
        shcNumerator.setText(programData?.latest?.selfReportedMetrics?.getShc()?.getNumerator())
        mShoApprovedStatus.text =
            programData?.latest?.selfReportedMetrics?.getShc()?.getApprovedValue() + " " + programData?.latest?.selfReportedMetrics?.getShc()
                ?.getApprovedLabel()
        shcMeetingPercentage.text =
            DateUtils.formatPercentBold(programData?.latest?.selfReportedMetrics?.getShc()?.getPercentage())
        shcMeetingPercentage.setBackgroundResource(
            DateUtils.getIndicatorDrawable(programData?.latest?.selfReportedMetrics?.getShc()?.getIndicator())
        )
        shcMeetingMlhpAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getShc()?.getMlhpAmount())
        shcMeetingAnmAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getShc()?.getAnmAmount())
        shcMeetingAshaAmount.text =
            resources.getString(R.string.rs_sympbol) + DateUtils.boldText(programData?.latest?.selfReportedMetrics?.getShc()?.getAshaAmount())
    }

    /**
     * Splits an OPD percentage into per-role amounts from the current role counts. Map keys are
     * matched against the localized anm_tv, asha_tv and mlhp_tv strings, so a key matching none of
     * them is ignored. A role missing from the map keeps its previous text.
     */
    @SuppressLint("SetTextI18n")
    private fun updateOpdAmounts(percentage: Int) {
        val amounts = IncentiveCalculator.calculateIncentiveMap(
            percentage,
            anmId,
            ashaId,
            mlhpId,
            mpwId
        )

        for ((key, value) in amounts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> {
                    mOpdAnmAmount.text = resources.getString(R.string.rs_sympbol) + value
                }
                resources.getString(R.string.asha_tv) -> {
                    mOpdAshaAmount.text = resources.getString(R.string.rs_sympbol) + value
                }
                resources.getString(R.string.mlhp_tv) -> {
                    mOpdMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
                }
            }
        }
    }

    /**
     * Same split as updateOpdAmounts, written to the SHC amount views.
     */
    @SuppressLint("SetTextI18n")
    private fun updateShcAmounts(percentage: Int) {
        val amounts = IncentiveCalculator.calculateIncentiveMap(
            percentage,
            anmId,
            ashaId,
            mlhpId,
            mpwId
        )

        for ((key, value) in amounts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> {
                    shcMeetingAnmAmount.text = resources.getString(R.string.rs_sympbol) + value
                }
                resources.getString(R.string.asha_tv) -> {
                    shcMeetingAshaAmount.text = resources.getString(R.string.rs_sympbol) + value
                }
                resources.getString(R.string.mlhp_tv) -> {
                    shcMeetingMlhpAmount.text = resources.getString(R.string.rs_sympbol) + value
                }
            }
        }
    }

    /**
     * Same split for VHND, except that MLHP receives its mapped amount only when the SHO number is
     * at least 2. Otherwise, including an empty field, it shows 0. Example: "1" shows the rupee
     * symbol and 0 for MLHP even if the map holds a value; "3" shows the mapped value.
     */
    @SuppressLint("SetTextI18n")
    private fun updateVhndAmounts(percentage: Int, shoNumber: String) {
        val amounts = IncentiveCalculator.calculateIncentiveMap(
            percentage,
            anmId,
            ashaId,
            mlhpId,
            mpwId
        )

        for ((key, value) in amounts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> {
                    vhndPlannedAnmAmount.text = resources.getString(R.string.rs_sympbol) + value
                }

                resources.getString(R.string.asha_tv) -> {
                    vhndPlannedAshaAmount.text = resources.getString(R.string.rs_sympbol) + value
                }

                resources.getString(R.string.mlhp_tv) -> {
                    if (!TextUtils.isEmpty(shoNumber)) {
                        if (IncentiveComparisons.isAtLeast(shoNumber.toInt(), 2)) {
                            vhndPlannedMlhpAmount.text =
                                resources.getString(R.string.rs_sympbol) + value
                        } else {
                            vhndPlannedMlhpAmount.text =
                                resources.getString(R.string.rs_sympbol) + "0"
                        }
                    } else {
                        vhndPlannedMlhpAmount.text = resources.getString(R.string.rs_sympbol) + "0"
                    }
                }
            }
        }
    }

    /**
     * VHSNC version of updateVhndAmounts, with the same rule that MLHP needs an SHO number of at
     * least 2.
     */
    @SuppressLint("SetTextI18n")
    private fun updateVhsncAmounts(percentage: Int, shoNumber: String) {
        val amounts = IncentiveCalculator.calculateIncentiveMap(
            percentage,
            anmId,
            ashaId,
            mlhpId,
            mpwId
        )

        for ((key, value) in amounts) {
            when (key) {
                resources.getString(R.string.anm_tv) -> {
                    vhncHeldAnmAmount.text = resources.getString(R.string.rs_sympbol) + value
                }

                resources.getString(R.string.asha_tv) -> {
                    vhncHeldAshaAmount.text = resources.getString(R.string.rs_sympbol) + value
                }

                resources.getString(R.string.mlhp_tv) -> {
                    if (!TextUtils.isEmpty(shoNumber)) {
                        if (IncentiveComparisons.isAtLeast(shoNumber.toInt(), 2)) {
                            vhncHeldMlhpAmount.text =
                                resources.getString(R.string.rs_sympbol) + value
                        } else {
                            vhncHeldMlhpAmount.text =
                                resources.getString(R.string.rs_sympbol) + "0"
                        }
                    } else {
                        vhncHeldMlhpAmount.text = resources.getString(R.string.rs_sympbol) + "0"
                    }
                }
            }
        }
    }

    /**
     * Start-up counterpart of onSearchClicked. For an editable month (one back before the cutoff,
     * or the current month) it refills inputs from saved data and recalculates. For other months
     * with stored metrics it locks where needed, shows stored results and adds the previous-month
     * notice. With no stored metrics it clears and locks. Unlike Search, it never calls
     * enableInputs.
     */
    @SuppressLint("SetTextI18n")
    private fun loadInitialState() {
        val monthDiff = DateUtils.monthsBetween(selectedYear.toInt(), selectedMonth + 1)
        val todayDate = DateUtils.todayDate()
        val cutOffDateString = "${DateUtils.currentMonthYear()}-${cutOffDate}"

        if ((monthDiff == 1 && !DateUtils.isAfterCutOff(todayDate, cutOffDateString))
            || (selectedYear == DateUtils.currentYear() && selectedMonth == DateUtils.currentMonthIndex())
        ) {
            recalculateFromSavedData()
        } else {
            val selfReportedData = getProgramMetrics().programIncentiveMatics?.latest?.selfReportedMetrics
            if (selfReportedData != null) {
                checkEditability(selectedYear, selectedMonth + 1)
                populateAllMetrics(getProgramMetrics())
                showPreviousMonthInfo()
            } else {
                clearInputs()
                checkEditability(selectedYear, selectedMonth + 1)
            }
        }
    }

    /**
     * Input must be filled before recalculating, because every calculate method reads its figures
     * from the EditTexts.
     */
    private fun recalculateFromSavedData() {
        populateSavedOpdMetrics(getProgramMetrics())
        recalculateAll()
    }

    /**
     * The VHND and VHSNC statuses are discarded here; any validation message still appears in
     * their error views.
     */
    private fun recalculateAll() {
        calculateOpdIncentive()
        calculateVhndIncentive()
        calculateVhsncIncentive()
        calculateShcIncentive()
    }

    /**
     * Restores only the three values written by onSaveInstanceState, under the same keys. A
     * missing year keeps the current field, and missing ints fall back to the values set by
     * newInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            savedInstanceState.getString("selectedYear")?.let { selectedYear = it }
            selectedMonth = savedInstanceState.getInt("selectedMonth", selectedMonth)
            cutOffDate = savedInstanceState.getInt("cutOffDate", cutOffDate)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("selectedYear", selectedYear)
        outState.putInt("selectedMonth", selectedMonth)
        outState.putInt("cutOffDate", cutOffDate)
    }

    /**
     * The order matters: views bound, then spinners and counts, then the initial state that reads
     * both.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_incentive_self_reported, container, false)

        bindViews(view)
        setupSpinnersAndButtons()
        loadInitialState()

        return view
    }

    /**
     * Only the VHND and VHSNC numerator fields have their error and focus cleared; the other
     * inputs are left as they are.
     */
    override fun onPause() {
        super.onPause()

        // Clear errors and focus of the numerator fields
        vhndNumerator.error = null
        vhndNumerator.clearFocus()
        vhsncNumerator.error = null
        vhsncNumerator.clearFocus()
    }

    /**
     * Updates only the field; nothing on screen changes until Search or a later load reads it.
     */
    fun setSelectedYear(selectedYear: String) {
        this.selectedYear = selectedYear
    }

    /**
     * Builds the notice from the title, "1st", the month name, the day count, the month name
     * again, the year and the subtitle. It passes the zero-based selectedMonth to both
     * getMonthName and daysInMonth. If those return "March" and 31, the text reads title 1st March
     * to 31 March, then the year and subtitle.
     */
    @SuppressLint("SetTextI18n")
    private fun showPreviousMonthInfo() {
        val str: String =
            resources.getString(R.string.incentive_previous_month_info_title) + " 1st " +
                    DateUtils.getMonthName(
                        selectedMonth
                    ) + " to " +
                    DateUtils.daysInMonth(selectedMonth) + " " +
                    DateUtils.getMonthName(selectedMonth) + " " +
                    selectedYear + ". " +
                    resources.getString(R.string.incentive_previous_month_info_sub_title)
        mPreviousMonthIncentiveInfo.text = str
    }

    /**
     * Stores the zero-based spinner position; callers add 1 where a month number is needed.
     */
    fun setSelectedMonth(selectedMonth: Int) {
        this.selectedMonth = selectedMonth
    }
}
