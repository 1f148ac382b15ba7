/*
 * Shows and saves the CBAC screening questionnaire for one person. populateForm must run first: it
 * binds every view into the singleton's fields and fills the spinners from string arrays. It then
 * builds one check box per Part B/C question the person qualifies for, loads the latest saved
 * answers, attaches the listeners and computes the totals. The listeners and refresh methods keep
 * the Part A and PHQ-2 totals in step with the answers. save validates, packs the answers into two
 * JSON sections, writes each into a health record through write, applies the screening rules and
 * leaves the screen. All state, views included, lives in the object, so each populateForm call
 * replaces the previous person's.
 */
package app.cbac

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import app.alvarex.ScreeningFragment
import app.screening4.HealthRecordLookup
import app.screening4.ScreeningFollowUp
import app.util2.DatePickerHelper
import app.util2.ScreeningUtils
import cbac.AgeGroups
import com.j256.ormlite.table.DatabaseTableConfig
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.common.ormlite.health_record
import org.daldanex.ncd.common.ormlite.individual
import org.json.JSONObject
import sync.SyncManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

/**
 * The CBAC questionnaire. Part A (age, tobacco, alcohol, waist, activity, family history) is scored
 * into health record 901 under "911" with the form date; Part B symptoms, Part C exposure, the
 * PHQ-2 answers and the section flags go into health record 902 under "912". Spinner answers are
 * stored as their positions.
 */
object CbacForm {
    @JvmStatic val instance: CbacForm get() = this

    /**
     * Set by populateForm; spinner, refreshRiskForm and save dereference it with !!, so they throw
     * if called before it.
     */
    var context: Context? = null
    // Component scores, set by the spinner listeners: tobacco (A), waist (B) and the two PHQ-2
    // answers (little interest, feeling down).
    var mPartAScore = 0
    var mPartBScore = 0
    var mSystolicLevel = 0
    var mDiabetesLevel = 0

    /**
     * Every lateinit view is assigned in populateForm; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSpinnerSmokeKhainiType: Spinner
    lateinit var mTextViewSmokeKhainiScore: TextView
    lateinit var mSpinnerWaistMeasurement: Spinner
    lateinit var mTextViewWaistMeasurementScore: TextView
    lateinit var mSpinnerLittleInterestMentalHealth: Spinner
    lateinit var mPhqLittleInterestMentalHealthScore: TextView
    lateinit var mSpinnerFeelingDownDepressed: Spinner
    lateinit var mPhqFeelingDownDepressedScore: TextView

    private lateinit var ageScore: TextView
    private lateinit var alcohol: Spinner
    private lateinit var alcoholScore: TextView
    private lateinit var activity: Spinner
    private lateinit var activityScore: TextView
    private lateinit var familyHistory: Spinner
    private lateinit var familyHistoryScore: TextView
    private lateinit var totalScore: TextView
    private lateinit var riskText: TextView
    private lateinit var phqTotal: TextView
    private lateinit var fuel: Spinner
    private lateinit var fuelOther: EditText
    private lateinit var disability: Spinner
    private lateinit var disabilityOther: EditText
    private lateinit var mobileOwner: Spinner
    private lateinit var mobileOwnerOther: EditText
    /**
     * Maps each question key to its box, in question order. It holds only the boxes shown for the
     * current person, so save reads a hidden question as unanswered (false).
     */
    private val checks = LinkedHashMap<String, CheckBox>()
    /**
     * Set in populateForm; load passes it to the record lookups, and save and write require it to
     * be non-null.
     */
    private var person: individual? = null
    /**
     * The mode passed to populateForm. Mode 2 stores isCBacCAshaVisited as true and makes save
     * navigate back instead of reloading the screening landing screen.
     */
    private var mode = 0

    // Part B and C questions with the section flag each one raises ("" raises none); the labels
    // are R.array.cbac_part_b_labels in the same order.
    private val questions = listOf(
        CbacFieldNames.shortnessOfBreath to CbacFieldNames.copd, CbacFieldNames.coughingMoreTwoWeeks to CbacFieldNames.tb,
        CbacFieldNames.bloodInSputum to CbacFieldNames.tb, CbacFieldNames.fever to CbacFieldNames.tb,
        CbacFieldNames.weightLoss to CbacFieldNames.tb, CbacFieldNames.nightSweat to CbacFieldNames.tb,
        CbacFieldNames.antiTb to CbacFieldNames.tb, CbacFieldNames.familyTb to CbacFieldNames.tb,
        CbacFieldNames.historyTb to CbacFieldNames.tb, CbacFieldNames.ulcerPalmSole to CbacFieldNames.leprosy,
        CbacFieldNames.tinglingPalmSole to CbacFieldNames.leprosy, CbacFieldNames.blurredVision to CbacFieldNames.eye,
        CbacFieldNames.diffReading to CbacFieldNames.eye, CbacFieldNames.eyePain to CbacFieldNames.eye,
        CbacFieldNames.eyeRedness to CbacFieldNames.eye, CbacFieldNames.diffHearing to CbacFieldNames.ear,
        CbacFieldNames.historyFits to CbacFieldNames.epilepsy, CbacFieldNames.diffOpenMouth to "",
        CbacFieldNames.ulcerOrPatch to "", CbacFieldNames.toneOfVoice to "",
        CbacFieldNames.skinPatch to CbacFieldNames.leprosy, CbacFieldNames.skinNodule to CbacFieldNames.leprosy,
        CbacFieldNames.skinThickened to CbacFieldNames.leprosy, CbacFieldNames.lossSensation to CbacFieldNames.leprosy,
        CbacFieldNames.clawingHandFeet to CbacFieldNames.leprosy, CbacFieldNames.tinglingHandFeet to CbacFieldNames.leprosy,
        CbacFieldNames.inabilityCloseEyelid to CbacFieldNames.leprosy, CbacFieldNames.diffHolding to CbacFieldNames.leprosy,
        CbacFieldNames.diffWalking to CbacFieldNames.leprosy,
        CbacFieldNames.lmpBreast to "F", CbacFieldNames.bloodStrainedNipple to "F", CbacFieldNames.sizeOfBreast to "F",
        CbacFieldNames.bloodDuringPeriod to "F", CbacFieldNames.bloodAfterMenopause to "F",
        CbacFieldNames.bloodAfterIntercourse to "F", CbacFieldNames.foulSmellVaginal to "F",
        CbacFieldNames.unsteadyStandWalk to CbacFieldNames.elderly, CbacFieldNames.physicalDisabilityMovement to CbacFieldNames.elderly,
        CbacFieldNames.dailyActivityHelp to CbacFieldNames.elderly, CbacFieldNames.alzheimerSymptoms to CbacFieldNames.elderly,
        CbacFieldNames.cbCropeResidue to "", CbacFieldNames.cbBurningGarbage to "", CbacFieldNames.cbSmokeGasDust to "")

    fun populateForm(view: View, individual: individual, context: Context, mode: Int) {
        this.context = context
        this.person = individual
        this.mode = mode
        // Reset because the object outlives the screen, so a new person does not start with the
        // previous person's component scores.
        mPartAScore = 0; mPartBScore = 0; mSystolicLevel = 0; mDiabetesLevel = 0
        // An unknown birth date counts as age 0, which hides the elderly questions.
        val age = DatePickerHelper.getAgeYears(individual.dateOfBirth) ?: 0
        // The comparison ignores case; any other gender id, null included, counts as not male and
        // shows the women's questions.
        val male = "M".equals(individual.genderId, true)

        // Uses the same pattern as the cbacCurDate that save stores.
        find<TextView>(view, R.id.cbac_date).text = today()
        ageScore = find(view, R.id.cbac_age_score)
        ageScore.text = AgeGroups.ageCategory(age).toString()
        mSpinnerSmokeKhainiType = spinner(view, R.id.cbac_smoke_spinner, R.array.cbac_smoke_options)
        mTextViewSmokeKhainiScore = find(view, R.id.cbac_smoke_score)
        alcohol = spinner(view, R.id.cbac_alcohol_spinner, R.array.cbac_yes_no)
        alcoholScore = find(view, R.id.cbac_alcohol_score)
        // Only the position is saved, so the same stored number means a different band for men and
        // for women.
        mSpinnerWaistMeasurement = spinner(view, R.id.cbac_waist_spinner,
            if (male) R.array.cbac_waist_male else R.array.cbac_waist_female)
        mTextViewWaistMeasurementScore = find(view, R.id.cbac_waist_score)
        activity = spinner(view, R.id.cbac_activity_spinner, R.array.cbac_activity_options)
        activityScore = find(view, R.id.cbac_activity_score)
        familyHistory = spinner(view, R.id.cbac_family_history_spinner, R.array.cbac_yes_no)
        familyHistoryScore = find(view, R.id.cbac_family_history_score)
        totalScore = find(view, R.id.cbac_total_score)
        riskText = find(view, R.id.cbac_risk_text)
        mSpinnerLittleInterestMentalHealth = spinner(view, R.id.cbac_little_interest_spinner, R.array.cbac_phq_options)
        mPhqLittleInterestMentalHealthScore = find(view, R.id.cbac_little_interest_score)
        mSpinnerFeelingDownDepressed = spinner(view, R.id.cbac_feeling_down_spinner, R.array.cbac_phq_options)
        mPhqFeelingDownDepressedScore = find(view, R.id.cbac_feeling_down_score)
        phqTotal = find(view, R.id.cbac_phq_total)
        fuel = spinner(view, R.id.cbac_fuel_spinner, R.array.cbac_fuel_options)
        fuelOther = find(view, R.id.cbac_fuel_other)
        disability = spinner(view, R.id.cbac_disability_spinner, R.array.cbac_disability_options)
        disabilityOther = find(view, R.id.cbac_disability_other)
        mobileOwner = spinner(view, R.id.cbac_mobile_owner_spinner, R.array.cbac_mobile_owner_options)
        mobileOwnerOther = find(view, R.id.cbac_mobile_owner_other)

        // Part B and C: one check box per question; women's questions only for non-"M", the
        // elderly ones from 60 years.
        val container = find<LinearLayout>(view, R.id.cbac_part_b_container)
        // Clearing the container and the map first keeps a repeated populateForm from doubling the
        // boxes.
        container.removeAllViews()
        checks.clear()
        // Labels are indexed by the question's position i, not by the box count, so a skipped
        // question still uses up its label and the rest stay aligned.
        val labels = context.resources.getStringArray(R.array.cbac_part_b_labels)
        questions.forEachIndexed { i, (key, section) ->
            if ((section == "F" && male) || (section == CbacFieldNames.elderly && age < 60)) return@forEachIndexed
            val box = CheckBox(context)
            box.text = labels[i]
            container.addView(box)
            checks[key] = box
        }

        // Runs before the listeners below are set; refreshForm at the end then computes the
        // totals.
        load()

        mSpinnerSmokeKhainiType.onItemSelectedListener = SmokeKhainiSpinnerListener()
        mSpinnerWaistMeasurement.onItemSelectedListener = WaistMeasurementSpinnerListener()
        mSpinnerLittleInterestMentalHealth.onItemSelectedListener = LittleInterestSpinnerListener()
        mSpinnerFeelingDownDepressed.onItemSelectedListener = FeelingDownSpinnerListener()
        // Shared by alcohol, activity and family history: it clears any error background that
        // validate set and recomputes the Part A total.
        val scoreListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                parent?.setBackgroundResource(R.drawable.textfield_selector)
                refreshEarlyDetectionForm()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        alcohol.onItemSelectedListener = scoreListener
        activity.onItemSelectedListener = scoreListener
        familyHistory.onItemSelectedListener = scoreListener
        fuel.onItemSelectedListener = OtherOptionSpinnerListener(fuel, find(view, R.id.cbac_fuel_other_label), fuelOther)
        disability.onItemSelectedListener = OtherOptionSpinnerListenerTwo(disability,
            find(view, R.id.cbac_disability_other_label), disabilityOther)
        mobileOwner.onItemSelectedListener = OtherOptionSpinnerListenerThree(mobileOwner,
            find(view, R.id.cbac_mobile_owner_other_label), mobileOwnerOther)
        fuelOther.addTextChangedListener(ResetBackgroundWatcher(fuelOther))
        disabilityOther.addTextChangedListener(ResetBackgroundWatcherTwo(disabilityOther))
        mobileOwnerOther.addTextChangedListener(ResetBackgroundWatcherThree(mobileOwnerOther))
        // Brings the totals in line with the selections just loaded.
        refreshForm()

        find<Button>(view, R.id.cbac_save).setOnClickListener { save() }
    }

    private fun spinner(view: View, id: Int, array: Int): Spinner {
        val spinner = find<Spinner>(view, id)
        // validate treats position 0 of each array as no answer.
        spinner.adapter = ArrayAdapter(context!!, R.layout.spinner_textview, context!!.resources.getStringArray(array))
        return spinner
    }

    /**
     * The !! throws NullPointerException when the id is not in the view.
     */
    private fun <T : View> find(view: View, id: Int): T = view.findViewById<T>(id)!!

    /**
     * Locale.ENGLISH keeps the digits and layout of the date the same on any device locale.
     */
    private fun today() = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Date())

    /**
     * Empty or non-numeric text counts as 0.
     */
    private fun score(view: TextView) = view.text.toString().toIntOrNull() ?: 0

    /** Part A total from the age, the listeners' component scores and the other three answers. */
    fun refreshEarlyDetectionForm() {
        alcoholScore.text = AgeGroups.positionLabel(alcohol.selectedItemPosition)
        activityScore.text = AgeGroups.positionLabel(activity.selectedItemPosition)
        // Only position 2 scores 2; every other position leaves the text empty, which score reads
        // as 0.
        familyHistoryScore.text = if (familyHistory.selectedItemPosition == 2) "2" else ""
        // For example, age, alcohol and activity texts of 1 each, mPartAScore 2, mPartBScore 0 and
        // an empty family score give 1+2+1+0+1+0 = 5, which shows the risk text.
        val total = score(ageScore) + mPartAScore + score(alcoholScore) + mPartBScore +
                score(activityScore) + score(familyHistoryScore)
        totalScore.text = total.toString()
        // A score above 4 means the person is at risk of an NCD.
        riskText.visibility = if (total > 4) View.VISIBLE else View.GONE
    }

    /** PHQ-2 total of the two mood answers. */
    fun refreshRiskForm() {
        // For example, 2 and 2 give 4, shown in red; 1 and 2 give 3, shown in black.
        val total = mSystolicLevel + mDiabetesLevel
        phqTotal.text = total.toString()
        // Above 3 the person is referred for mental health.
        phqTotal.setTextColor(context!!.resources.getColor(if (total > 3) R.color.red else R.color.black))
    }

    /**
     * Called at the end of populateForm and at the start of a valid save, so the saved totals
     * match the current answers.
     */
    fun refreshForm() {
        refreshEarlyDetectionForm()
        refreshRiskForm()
    }

    private fun load() {
        // JSONObject throws on malformed data; a record without a "911" object leaves Part A at
        // its defaults.
        val partA = HealthRecordLookup(person).findLatestHealthRecord()?.let { JSONObject(it.data).optJSONObject("911") }
        if (partA != null) {
            // optInt gives 0 for a missing key, so a missing answer selects position 0, which
            // validate then flags.
            mSpinnerSmokeKhainiType.setSelection(partA.optInt(CbacFieldNames.smoking))
            alcohol.setSelection(partA.optInt(CbacFieldNames.drinking))
            mSpinnerWaistMeasurement.setSelection(partA.optInt(CbacFieldNames.waistCircumference))
            activity.setSelection(partA.optInt(CbacFieldNames.minPhysicalActivities))
            familyHistory.setSelection(partA.optInt(CbacFieldNames.familyHistory))
        }
        // Without a Part B record or its "912" object the method stops here. Every box stays
        // unchecked, and the PHQ-2 and Other fields stay as set up.
        val partB = ScreeningFollowUp(person).findLatestHealthRecord()?.let { JSONObject(it.data).optJSONObject("912") } ?: return
        // Only the shown boxes are set; saved answers to hidden questions are ignored, and save
        // then writes those questions as false.
        for ((key, box) in checks) box.isChecked = partB.optBoolean(key)
        mSpinnerLittleInterestMentalHealth.setSelection(partB.optInt(CbacFieldNames.littlePleasure))
        mSpinnerFeelingDownDepressed.setSelection(partB.optInt(CbacFieldNames.feelDepressed))
        fuel.setSelection(partB.optInt(CbacFieldNames.fuel))
        // optString gives an empty string for a missing key.
        fuelOther.setText(partB.optString(CbacFieldNames.fOther))
        disability.setSelection(partB.optInt(CbacFieldNames.disabilityType))
        disabilityOther.setText(partB.optString(CbacFieldNames.disabilityTypeDesc))
        mobileOwner.setSelection(partB.optInt(CbacFieldNames.mobileOwner))
        mobileOwnerOther.setText(partB.optString(CbacFieldNames.mobileOwnerDesc))
    }

    /** Every Part A and PHQ-2 answer is needed, and the text of each "Other" choice. */
    private fun validate(): Boolean {
        // Every field is checked rather than stopping at the first gap, so all missing answers are
        // marked at once.
        var valid = true
        for (s in listOf(mSpinnerSmokeKhainiType, alcohol, mSpinnerWaistMeasurement, activity, familyHistory,
                mSpinnerLittleInterestMentalHealth, mSpinnerFeelingDownDepressed)) {
            if (s.selectedItemPosition == 0) {
                s.setBackgroundResource(R.drawable.textfield_selector_error)
                valid = false
            }
        }
        for (e in listOf(fuelOther, disabilityOther, mobileOwnerOther)) {
            // A disabled Other field is not required; an enabled one holding only spaces counts as
            // empty.
            if (e.isEnabled && e.text.toString().trim().isEmpty()) {
                e.setBackgroundResource(R.drawable.textfield_selector_error)
                valid = false
            }
        }
        return valid
    }

    private fun save() {
        val ctx = context!!
        if (!validate()) {
            Toast.makeText(ctx, ctx.getString(R.string.mandatory_data), Toast.LENGTH_LONG).show()
            return
        }
        // The totals stored below are read from the score views, so they are recomputed first.
        refreshForm()
        val person = person!!
        // Part A stores positions and stores the total as text; isCBacCAshaVisited is true only in
        // mode 2.
        val partA = JSONObject()
            .put(CbacFieldNames.cbacCurDate, today())
            .put(CbacFieldNames.smoking, mSpinnerSmokeKhainiType.selectedItemPosition)
            .put(CbacFieldNames.drinking, alcohol.selectedItemPosition)
            .put(CbacFieldNames.waistCircumference, mSpinnerWaistMeasurement.selectedItemPosition)
            .put(CbacFieldNames.minPhysicalActivities, activity.selectedItemPosition)
            .put(CbacFieldNames.familyHistory, familyHistory.selectedItemPosition)
            .put(CbacFieldNames.score, totalScore.text.toString())
            .put("isCBacCAshaVisited", mode == 2)
        val partB = JSONObject()
        val flags = LinkedHashMap<String, Boolean>()
        // Walks all questions, not only the shown ones, so every key is written and each hidden
        // one is false.
        for ((key, section) in questions) {
            val yes = checks[key]?.isChecked ?: false
            partB.put(key, yes)
            // Skips "" and "F", which have fewer than two characters. A flag is true when any of
            // its questions is ticked: ticking only fever sets tb true and leaves copd false.
            if (section.length > 1) flags[section] = (flags[section] ?: false) || yes
        }
        // The flags are put after all the answers.
        for ((section, yes) in flags) partB.put(section, yes)
        partB.put(CbacFieldNames.littlePleasure, mSpinnerLittleInterestMentalHealth.selectedItemPosition)
            .put(CbacFieldNames.feelDepressed, mSpinnerFeelingDownDepressed.selectedItemPosition)
            .put(CbacFieldNames.mentalHealthScore, phqTotal.text.toString())
            .put(CbacFieldNames.mentalHealth, (phqTotal.text.toString().toIntOrNull() ?: 0) > 3)
            .put(CbacFieldNames.fuel, fuel.selectedItemPosition)
            .put(CbacFieldNames.fOther, fuelOther.text.toString())
            .put(CbacFieldNames.disabilityType, disability.selectedItemPosition)
            .put(CbacFieldNames.disabilityTypeDesc, disabilityOther.text.toString())
            .put(CbacFieldNames.mobileOwner, mobileOwner.selectedItemPosition)
            .put(CbacFieldNames.mobileOwnerDesc, mobileOwnerOther.text.toString())

        // The table name comes from health_record's ORMLite annotations.
        val table = DatabaseTableConfig.extractTableName(health_record::class.java)
        val counts = LinkedHashMap<String, Int>()
        // The count of 2 matches the two write calls below.
        counts[table] = 2
        SyncManager.getInstance().updateSyncCounts(person.id, counts)
        write(HealthRecordLookup(person).findLatestHealthRecord(), 901, "911", partA, table)
        write(ScreeningFollowUp(person).findLatestHealthRecord(), 902, "912", partB, table)
        // Only Part A goes to the rules, under "General".
        ScreeningUtils.applyRules(person, partA, "General")

        Toast.makeText(ctx, ctx.getString(R.string.cbac_saved), Toast.LENGTH_SHORT).show()
        if (mode == 2) MainActivity.getInstance2().navigateBack() else ScreeningFragment.getInstance().loadLanding()
    }

    /**
     * Writes the section into the latest record of the type, or into a new one when there is none
     * or it is 182 days old or more, with the next reserved transaction numbers.
     */
    private fun write(latest: health_record?, type: Int, key: String, section: JSONObject, table: String) {
        val person = person!!
        var record = latest
        // createdTime must be in yyyy-MM-dd HH:mm:ss; parse throws ParseException on any other
        // text. A null time gives a new record.
        val created = latest?.createdTime?.let {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(it)
        }
        // Age is counted in whole days, truncated: a record 181.9 days old counts as 181 and is
        // reused, while one 182 days old is not.
        val data = if (record != null && created != null &&
                (Date().time - created.time) / (1000L * 60 * 60 * 24) < 182) JSONObject(record.data) else null
        // A new record gets a random UUID, the General screening type, the given record type and
        // the current user and time.
        if (data == null) {
            record = health_record()
            record.id = UUID.randomUUID().toString()
            record.setIndividualId(person)
            record.setScreeningTypeId(ScreeningUtils.diseaseCodes["General"]!!)
            record.setHealthRecordTypeId(type)
            record.setCreatedUser(ScreeningUtils.currentUser.id)
            record.setCreatedTime(Date())
        }
        // put replaces only this section's key, so the other keys of a reused record are kept.
        record!!.data = (data ?: JSONObject()).put(key, section).toString()
        // The transaction fields are refreshed on every write, for new and reused records alike.
        record.setTxnTime(Date())
        record.setLatLong(MainActivity.getInstance2().locationString)
        record.setSubcenterId(ScreeningUtils.subcenter)
        record.setTxnSubCenter(ScreeningUtils.subcenter.id)
        record.setTxnUserId(ScreeningUtils.currentUser.id)
        // Fetched once per write, so each of the two records in a save gets its own numbers.
        val info = SyncManager.getInstance().getSyncInfo(table, 0, person.id)
        record.setGlobalTxnNum(info.globalTxnNum)
        record.setIndvTxnNum(info.indvTxnNum)
        // Inserts a record with a new id or updates the reused one.
        MainActivity.getInstance2().databaseHelper.healthRecordDao.createOrUpdate(record)
    }
}
