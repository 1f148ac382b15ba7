/*
 * A view controller rather than a Fragment subclass: createView inflates the tab with mContext,
 * which must be an Activity, binds the lateinit views, wires the check boxes and buttons and
 * starts the medication load, so every other method needs createView to have run first. The loaded
 * medicines are kept as initialMedicines, picked proofs go to tele_consult_proofs and the files
 * list, and save checks the form in a fixed order before one database transaction writes the
 * vitals, each checked disease's screening, records and follow-ups, and the files' encounter id.
 * The patient is read from PatientLandingFragment on every call.
 */
package treatment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.OpenableColumns
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.help.PatientLandingFragment
import app.medicine.MedicineListAdapter
import app.medicine.UploadedFilesAdapter
import app.repository.HistoryRepository
import app.ui.areMedicineChangesAllowed
import app.ui.showFieldError
import app.ui.showViewError
import app.util2.ScreeningUtils

import com.fasterxml.jackson.databind.ObjectMapper
import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.misc.TransactionManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date
import java.util.UUID

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.App
import org.daldanex.ncd.choaddtreatment.model.AddTreatmentOperation
import org.daldanex.ncd.choaddtreatment.model.BPVitals
import org.daldanex.ncd.choaddtreatment.model.DiabetesDiagnosisModel
import org.daldanex.ncd.choaddtreatment.model.DiabetesExaminationModel
import org.daldanex.ncd.choaddtreatment.model.DiabetesTreatmentModel
import org.daldanex.ncd.choaddtreatment.model.HypertensionDiagnosisModel
import org.daldanex.ncd.choaddtreatment.model.HypertensionExaminationModel
import org.daldanex.ncd.choaddtreatment.model.HypertensionTreatment
import org.daldanex.ncd.choaddtreatment.model.MedicineModel
import org.daldanex.ncd.choaddtreatment.model.SugarVitals
import org.daldanex.ncd.choaddtreatment.model.TreatmentAttestation
import org.daldanex.ncd.choaddtreatment.model.TreatmentFiles
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.screening
import org.daldanex.ncd.common.ormlite.tele_consult_proofs

import sync.SyncManager

/**
 * The treatment tab of the patient landing screen (care area 5), used by the CHO: the conditions
 * treated, today's vitals with the history dialog, the current medication from the server with
 * new medicines, the proofs uploaded, and the save through AddTreatmentOperation.
 */
class AddTreatmentFragment(private val mContext: Context) {
    /**
     * Public lateinit set in createView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFileUploadTxt: TextView
    /**
     * MIME type of the last picked file as the content resolver reports it, or "" when it reports
     * none.
     */
    var selectedFileType: String = ""
    /**
     * Display name of the last picked file, falling back to the URI's last path segment; null
     * before any pick.
     */
    private var selectedName: String? = null

    /**
     * Shows the server's medication response; collectMedicines reads the rows back for the
     * snapshot, the checks and the save.
     */
    private val medicineListAdapter = MedicineListAdapter()
    /**
     * Holds the picked proofs; its files, with nulls dropped, are attached to the treatment
     * records and given the encounter id on save.
     */
    private val filesAdapter = UploadedFilesAdapter()
    /** Copies of the medicines as loaded, to tell what the CHO changed. */
    private var initialMedicines: List<Medicine> = ArrayList()

    private lateinit var diabetesCheck: CheckBox
    private lateinit var hypertensionCheck: CheckBox
    private lateinit var systolicEt: EditText
    private lateinit var diastolicEt: EditText
    private lateinit var pulseEt: EditText
    private lateinit var rbsEt: EditText
    private lateinit var prescriptionCheck: CheckBox
    private lateinit var doctorEt: EditText
    private lateinit var referenceEt: EditText
    private lateinit var declarationCheck: CheckBox
    private lateinit var medicineList: RecyclerView

    fun getSelectedFileName(): String? = selectedName

    /**
     * Read afresh from the landing screen's instance each time, so with no patient, pickFile,
     * showHistory and save do nothing and the medication list starts empty.
     */
    fun getPatient(): individual? = PatientLandingFragment.getInstance().individual

    /**
     * Passed to updateEncounterIdForTeleConsultFiles so the saved proofs get the visit's encounter
     * id.
     */
    fun getTeleconDao(): RuntimeExceptionDao<tele_consult_proofs, Int>? =
        MainActivity.getInstance2().databaseHelper.teleConsultProofsDao

    fun createView(): View {
        // Cast to Activity, so mContext must be one; inflating with a null root drops the layout
        // root's own layout parameters.
        val view = (mContext as Activity).layoutInflater.inflate(R.layout.add_treatment_fragment, null)
        diabetesCheck = view.findViewById(R.id.treatment_diabetes_check)
        hypertensionCheck = view.findViewById(R.id.treatment_hypertension_check)
        systolicEt = view.findViewById(R.id.treatment_systolic_et)
        diastolicEt = view.findViewById(R.id.treatment_diastolic_et)
        pulseEt = view.findViewById(R.id.treatment_pulse_et)
        rbsEt = view.findViewById(R.id.treatment_rbs_et)
        prescriptionCheck = view.findViewById(R.id.treatment_prescription_check)
        doctorEt = view.findViewById(R.id.treatment_doctor_et)
        referenceEt = view.findViewById(R.id.treatment_reference_et)
        declarationCheck = view.findViewById(R.id.treatment_declaration_check)
        mFileUploadTxt = view.findViewById(R.id.treatment_file_upload_text)

        medicineList = view.findViewById(R.id.treatment_medicine_list)
        medicineList.layoutManager = LinearLayoutManager(mContext)
        medicineList.adapter = medicineListAdapter
        // Turned off so the list moves with the enclosing scroll instead of handling nested
        // scrolls itself.
        medicineList.isNestedScrollingEnabled = false
        val filesList = view.findViewById<RecyclerView>(R.id.treatment_uploaded_files)
        filesList.layoutManager = LinearLayoutManager(mContext)
        filesList.adapter = filesAdapter
        filesList.isNestedScrollingEnabled = false

        // Both boxes route to onConditionChecked with the disease name that medicine rows carry in
        // conditn.
        diabetesCheck.setOnCheckedChangeListener { _, checked -> onConditionChecked("Diabetes", checked) }
        hypertensionCheck.setOnCheckedChangeListener { _, checked -> onConditionChecked("Hypertension", checked) }
        view.findViewById<Button>(R.id.treatment_history_button).setOnClickListener { showHistory() }
        view.findViewById<Button>(R.id.treatment_upload_button).setOnClickListener { pickFile() }
        view.findViewById<Button>(R.id.treatment_save_button).setOnClickListener { save() }
        // Runs last because showResponse reads the check boxes bound above; offline it finishes at
        // once, online when the request returns.
        loadCurrentMedication()
        return view
    }

    /** Without a network, or when the request fails, the list starts with no medicines. */
    private fun loadCurrentMedication() {
        val patient = getPatient()
        if (patient == null || !ScreeningUtils.isNetworkAvailable(mContext)) {
            showResponse(MedicineListResponse())
            return
        }
        // The request runs on the io scheduler and both outcomes reach showResponse on the main
        // thread, an error as an empty response, so initialMedicines is always set once it ends.
        App.getApiClient().fetchCurrentMedication(HistoryRepository.authHeaders(), patient.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showResponse(it) }, { showResponse(MedicineListResponse()) })
    }

    private fun showResponse(response: MedicineListResponse) {
        // Gson leaves a list the server left out as null; the adapters read both lists.
        if (response.medicines == null) response.medicines = ArrayList()
        if (response.medicinesPrescribed == null) response.medicinesPrescribed = ArrayList()
        // The adapter is handed a list holding just this response.
        medicineListAdapter.setResponses(mutableListOf(response))
        // copy() gives new Medicine objects, so later changes to the var fields of the adapter's
        // rows do not reach the snapshot.
        initialMedicines = medicineListAdapter.collectMedicines().map { it.copy() }
        medicineListAdapter.setChecks(true, diabetesCheck.isChecked, hypertensionCheck.isChecked)
    }

    /** Unchecking a condition drops the new, unsaved medicines of that condition. */
    private fun onConditionChecked(disease: String, checked: Boolean) {
        if (!checked) {
            // Only the row holders attached to the list at this moment are visited.
            forEachMedicineHolder { it.medicineAdapter.removeMedicinesForDisease(disease) }
        }
        // Runs for both checking and unchecking, so the adapter always has the boxes' current
        // states.
        medicineListAdapter.setChecks(true, diabetesCheck.isChecked, hypertensionCheck.isChecked)
    }

    private fun forEachMedicineHolder(action: (MedicineListAdapter.MedicineListViewHolder) -> Unit) {
        // childCount counts attached child views, not adapter items; each holder is cast to
        // MedicineListViewHolder, so the list must hold no other kind.
        for (i in 0 until medicineList.childCount) {
            action(medicineList.getChildViewHolder(medicineList.getChildAt(i)) as MedicineListAdapter.MedicineListViewHolder)
        }
    }

    private fun showHistory() {
        // Needs a FragmentActivity context to reach the support fragment manager; with no patient
        // nothing opens.
        val patient = getPatient() ?: return
        ShowHistoryDialog.newInstance(patient.id)
            .show((mContext as FragmentActivity).supportFragmentManager, "vitals_history")
    }

    private fun pickFile() {
        if (getPatient() == null) return
        val landing = PatientLandingFragment.getInstance()
        // The handler is registered before the picker starts, so the result handed back for
        // FILE_REQUEST_CODE reaches onFilePicked.
        landing.setResultHandler { intent -> onFilePicked(intent) }
        landing.pickFile(FILE_REQUEST_CODE)
    }

    /** The picked file is kept in tele_consult_proofs (its content in Base64) and listed. */
    private fun onFilePicked(intent: Intent?) {
        // A null intent or data URI returns here with nothing changed.
        val uri = intent?.data ?: return
        val resolver = mContext.contentResolver
        // use closes the cursor; with no cursor or no row, the name falls back to the last segment
        // of the URI's path.
        selectedName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        selectedFileType = resolver.getType(uri) ?: ""
        // The whole file is read into memory; if no stream opens, the method returns after the
        // name and type have already been updated.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // Saved before addFile so the list entry carries the id the stored proof got.
        val uploadId = saveDocumentUuid(this, Base64.encodeToString(bytes, Base64.NO_WRAP))
        filesAdapter.addFile(selectedName, uploadId, selectedFileType)
        showUploadLabel(this)
    }

    private fun isFilled(field: EditText): Boolean {
        // Only emptiness is checked; any text passes, and an empty field gets the required-value
        // error.
        if (field.text.toString().isNotEmpty()) return true
        showFieldError(field, mContext.getString(R.string.treatment_value_required))
        return false
    }

    /** Every new and prescribed medicine row on screen must be complete. */
    private fun medicineRowsValid(): Boolean {
        var valid = true
        forEachMedicineHolder { holder ->
            valid = holder.medicineAdapter.validateRows(holder.itemView.findViewById(R.id.medicine_recycler_view)) && valid
            valid = holder.prescribedAdapter.validateRows(holder.itemView.findViewById(R.id.prescribed_recycler_view)) && valid
        }
        return valid
    }

    /** Whether a screening of the disease is at a workflow step whose tablet status is "Under Treatment". */
    private fun isUnderTreatment(patient: individual, disease: String): Boolean {
        val helper = MainActivity.getInstance2().databaseHelper
        // join links screening rows to workflow actions through ORMLite's foreign-field relation,
        // so the count is of the patient's screenings of this disease whose joined action has this
        // status; any match gives true.
        val underTreatment = helper.workflowActionDao.queryBuilder()
        underTreatment.where().eq("tablet_status", "Under Treatment")
        return helper.screeningDao.queryBuilder().join(underTreatment).where()
            .eq("individual_id", patient.id).and()
            .eq("screening_type_id", ScreeningUtils.diseaseCodes[disease]).countOf() > 0
    }

    private fun save() {
        val patient = getPatient() ?: return
        val diabetes = diabetesCheck.isChecked
        val hypertension = hypertensionCheck.isChecked
        // Each check below shows its error and returns before anything is written, in this order:
        // a condition, vitals, medicine rows, prescription, declaration.
        if (!diabetes && !hypertension) {
            showViewError(hypertensionCheck, mContext.getString(R.string.treatment_select_condition_first))
            return
        }
        var valid = true
        // The && here stops at the first empty BP field, while RBS is checked before && valid so
        // its error still shows: with both boxes ticked and systolic and RBS empty, those two
        // errors show and diastolic is not checked.
        if (hypertension) valid = isFilled(systolicEt) && isFilled(diastolicEt)
        if (diabetes) valid = isFilled(rbsEt) && valid
        if (!valid) return
        if (!medicineRowsValid()) {
            Toast.makeText(mContext, R.string.treatment_fill_medicine_rows, Toast.LENGTH_SHORT).show()
            return
        }
        val prescription = prescriptionCheck.isChecked
        // Without a prescription the CHO may only add medicines of the conditions treated.
        val changesAllowed = prescription ||
            areMedicineChangesAllowed(initialMedicines, medicineListAdapter.collectMedicines(), diabetes, hypertension)
        // When changes are not allowed the || short-circuits, so the two isUnderTreatment queries
        // run only when changesAllowed is true; both diseases are then queried whichever boxes are
        // checked.
        if (!changesAllowed || !medicineListAdapter.checkPrescriptions(diabetes, hypertension,
                isUnderTreatment(patient, "Diabetes"), isUnderTreatment(patient, "Hypertension"), prescription)) {
            showViewError(prescriptionCheck, mContext.getString(R.string.treatment_prescription_needed))
            return
        }
        if (!declarationCheck.isChecked) {
            showViewError(declarationCheck, mContext.getString(R.string.treatment_declaration_needed))
            return
        }
        val helper = MainActivity.getInstance2().databaseHelper
        // One Date for the whole save, so every record of this visit carries the same time.
        val visitDate = Date()
        // Hands the DAOs, the visit date and the SyncManager instance to AddTreatmentOperation
        // before any of its save calls below.
        AddTreatmentOperation.initializeAllObjects(patient, helper.screeningDao, helper.screeningHistoryDao,
            helper.portalHealthRecordDao, helper.portalHealthRecordHistoryDao, helper.followUpDao, visitDate,
            SyncManager.getInstance())
        // ORMLite commits when the block returns and rolls back on an exception, which then leaves
        // this method, so the toast and tab refresh run only after a commit.
        TransactionManager.callInTransaction(helper.connectionSource) {
            saveVitals(visitDate)
            // One encounter id shared by both diseases' records and the uploaded files.
            val encounterId = UUID.randomUUID().toString()
            if (diabetes) saveDisease(patient, "Diabetes", encounterId, visitDate)
            if (hypertension) saveDisease(patient, "Hypertension", encounterId, visitDate)
            AddTreatmentOperation.updateEncounterIdForTeleConsultFiles(getTeleconDao(), filesAdapter.files?.filterNotNull(), encounterId)
            // The callable must return a value; null is enough.
            null
        }
        Toast.makeText(mContext, R.string.treatment_saved, Toast.LENGTH_SHORT).show()
        // The tab is built again, so it shows the saved state.
        PatientLandingFragment.getInstance().healthHistory.setSelectedCareArea(5)
    }

    /** Today's BP and pulse, and RBS, in one vitals record that replaces the earlier one. */
    private fun saveVitals(visitDate: Date) {
        // LinkedHashMap keeps bpVitals before sugarVitals in the JSON.
        val vitals = LinkedHashMap<String, Any>()
        // toIntOrNull turns empty or non-numeric text into null.
        val systolic = systolicEt.text.toString().toIntOrNull()
        val diastolic = diastolicEt.text.toString().toIntOrNull()
        val pulse = pulseEt.text.toString().toIntOrNull()
        val rbs = rbsEt.text.toString().toIntOrNull()
        // BP is written when any of its three fields parses: systolic "130" with the others empty
        // gives bpVitals with systolic 130 and null diastolic and heart rate.
        if (systolic != null || diastolic != null || pulse != null) {
            val bp = BPVitals()
            bp.setAssessmentDate(visitDate)
            bp.setSystolic(systolic)
            bp.setDiastolic(diastolic)
            bp.setHeartRate(pulse)
            vitals["bpVitals"] = bp
        }
        if (rbs != null) {
            val sugar = SugarVitals()
            sugar.setAssessmentDate(visitDate)
            sugar.setRandomBloodGlucose(rbs)
            vitals["sugarVitals"] = sugar
        }
        // When no field parsed, no vitals record is written.
        if (vitals.isNotEmpty()) {
            AddTreatmentOperation.saveVitalsAndHistory(ObjectMapper().writeValueAsString(vitals), VITALS_RECORD_TYPE,
                null, PORTAL_HEALTH_RECORD, PORTAL_HEALTH_RECORD_HISTORY)
        }
    }

    /**
     * The disease's latest screening (a new one when there is none) goes under treatment, with its
     * history row, the examination, diagnosis and treatment records, and the monthly follow-ups.
     */
    private fun saveDisease(patient: individual, disease: String, encounterId: String, visitDate: Date) {
        // !! throws when disease is not a key of diseaseCodes; save only passes "Diabetes" and
        // "Hypertension".
        val code = ScreeningUtils.diseaseCodes[disease]!!
        val helper = MainActivity.getInstance2().databaseHelper
        // Newest first by created_time, so queryForFirst gives the latest screening of this
        // disease for the patient.
        var screeningRegister = helper.screeningDao.queryBuilder().orderBy("created_time", false).where()
            .eq("individual_id", patient.id).and().eq("screening_type_id", code).queryForFirst()
        if (screeningRegister == null) {
            // A new screening gets a random id, the visit date as screened and created time, and
            // the current user as creator.
            screeningRegister = screening()
            screeningRegister.id = UUID.randomUUID().toString()
            screeningRegister.individualId = patient
            screeningRegister.screeningTypeId = code
            screeningRegister.screenedDate = visitDate
            screeningRegister.setCreatedTime(visitDate)
            screeningRegister.setCreatedUser(ScreeningUtils.currentUser.id)
        }
        // Saved whether found or new, followed by a history row with the "SHC Under Treatment"
        // status.
        AddTreatmentOperation.saveScreeningRegister(screeningRegister, SCREENING)
        AddTreatmentOperation.saveScreeningHistoryRegister(
            AddTreatmentOperation.getCommonScreeningHistoryRegister(disease, screeningRegister),
            "SHC Under Treatment", SCREENING_HISTORY)

        val mapper = ObjectMapper()
        // Only rows whose conditn equals the disease name exactly belong to this disease's
        // treatment.
        val medicines = medicineListAdapter.collectMedicines().filter { it.conditn == disease }.map { toMedicineModel(it) }
        val attestation = TreatmentAttestation()
        attestation.setDeclaration(declarationCheck.isChecked)
        attestation.setDoctorConsulted(doctorEt.text.toString())
        attestation.setReferenceNumber(referenceEt.text.toString())
        val files = TreatmentFiles()
        files.setTeleconFiles(filesAdapter.files?.filterNotNull())
        val systolic = systolicEt.text.toString().toIntOrNull()
        val diastolic = diastolicEt.text.toString().toIntOrNull()
        val examination: Any
        val diagnosis: Any
        val treatment: Any
        // Any disease other than "Diabetes" takes the hypertension branch.
        if (disease == "Diabetes") {
            val rbs = rbsEt.text.toString().toIntOrNull()
            val exam = DiabetesExaminationModel()
            exam.setEncounterId(encounterId)
            exam.diabetesExamination.setExamDate(visitDate)
            exam.diabetesExamination.setRandomBloodGlucose(rbs)
            val diag = DiabetesDiagnosisModel()
            diag.setDate(visitDate)
            diag.setEncounterId(encounterId)
            diag.setPrescriptionAvailable(prescriptionCheck.isChecked)
            val treat = DiabetesTreatmentModel()
            treat.encounterId = encounterId
            treat.treatmentAttestation = attestation
            treat.treatmentFiles = files
            val item = treat.diabetesTreatment.diabetesTreatmentItem
            item.setTreatDate(visitDate)
            // The diabetes item takes the Date itself, the hypertension item below its epoch
            // milliseconds.
            item.setTreatDateWithTimeStamp(visitDate)
            item.setRandomBloodGlucose(rbs)
            item.setSystolic(systolic)
            item.setDiastolic(diastolic)
            item.setSelectedMedicinesCourse(medicines)
            examination = exam
            diagnosis = diag
            treatment = treat
        } else {
            val exam = HypertensionExaminationModel()
            exam.setEncounterId(encounterId)
            exam.hypertensionExamination.setAssessmentDate(visitDate)
            exam.hypertensionExamination.setSystolic(systolic)
            exam.hypertensionExamination.setDiastolic(diastolic)
            // The examination gets the pulse as text, null when empty, while the treatment item
            // below gets it parsed, null when it is not a number.
            exam.hypertensionExamination.setHeartRate(pulseEt.text.toString().ifEmpty { null })
            val diag = HypertensionDiagnosisModel()
            diag.setAssessmentDate(visitDate)
            diag.setEncounterId(encounterId)
            diag.setPrescriptionAvailable(prescriptionCheck.isChecked)
            val treat = HypertensionTreatment()
            treat.encounterId = encounterId
            treat.treatmentAttestation = attestation
            treat.treatmentFiles = files
            val item = treat.hypertensionTreatmentItem
            item.setTreatDate(visitDate)
            item.setTreatDateWithTimeStamp(visitDate.time)
            item.setSystolic(systolic)
            item.setDiastolic(diastolic)
            item.setHeartRate(pulseEt.text.toString().toIntOrNull())
            item.setSelectedMedicinesCourse(medicines)
            examination = exam
            diagnosis = diag
            treatment = treat
        }
        // The three models are serialized separately and saved together under the shared encounter
        // id.
        AddTreatmentOperation.saveEDTAndHistory(encounterId, screeningRegister, code,
            mapper.writeValueAsString(examination), mapper.writeValueAsString(diagnosis),
            mapper.writeValueAsString(treatment), PORTAL_HEALTH_RECORD, PORTAL_HEALTH_RECORD_HISTORY)
        // The disease's current monthly follow-up is closed before the next is created from this
        // screening.
        AddTreatmentOperation.closeMonthlyFollowUp(disease, FOLLOW_UP)
        AddTreatmentOperation.createMonthlyFollowUp(code, screeningRegister, FOLLOW_UP)
    }

    private fun toMedicineModel(medicine: Medicine): MedicineModel {
        val model = MedicineModel()
        model.setCondition(medicine.conditn)
        model.setName(medicine.name)
        model.setFrequency(medicine.freq)
        // duratn is kept twice: parsed, so "30" gives 30 and "2 weeks" gives null, and as the raw
        // text.
        model.setDuration(medicine.duratn?.toIntOrNull())
        model.setDurationStr(medicine.duratn)
        model.setSpecialInstructions(medicine.spInst)
        // Fields not set here, such as date and medicineSourceType, do not reach the model.
        model.setQuantity(medicine.quan)
        return model
    }

    companion object {
        /** PatientLandingFragment hands the result of this request to the registered handler. */
        const val FILE_REQUEST_CODE = 65373
        /** portal_health_record type of the vitals record. */
        const val VITALS_RECORD_TYPE = 949
        /**
         * Table names handed to AddTreatmentOperation's save calls.
         */
        private const val SCREENING = "screening"
        private const val SCREENING_HISTORY = "screening_history"
        private const val PORTAL_HEALTH_RECORD = "portal_health_record"
        private const val PORTAL_HEALTH_RECORD_HISTORY = "portal_health_record_history"
        private const val FOLLOW_UP = "follow_up"
    }
}
