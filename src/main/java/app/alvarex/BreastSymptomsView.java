/*
 * Builds and drives the breast-symptom step of a screening form. buildView inflates the layout and
 * loads the individual's newest breast screening and its health record, or starts a new screening.
 * It fills the yes/no radio pairs from the stored "211" section and from the "912" section of the
 * newest type 902 record. On save, validateAndSave runs collectSymptoms, updateEntryCounts and
 * saveSymptoms in that order: the first turns the radios into JSON and a summary string, the
 * second sets the changed flags and per-table sync counts, and the third writes every flagged
 * entity in one database transaction through saveAll. The rescreen button either starts a fresh
 * screening at once or, within 1825 days of the last one, first asks for a reason. All state lives
 * in instance fields shared by these methods, so buildView must run before any other call.
 */
package app.alvarex;

import app.util.CipherHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONException;
import org.json.JSONObject;

import app.help.PatientLandingFragment;

import app.cbac.CbacFieldNames;

import logging.ErrorLogger;

/**
 * One instance serves one built view; the fields at the end hold the view references, the loaded
 * entities and the JSON drafts that the load, collect and save methods hand between them.
 */
public class BreastSymptomsView
{

	/**
	 * The context must be an Activity, since buildView casts it to inflate the layout; it also
	 * supplies the spinner adapter and string resources.
	 */
	BreastSymptomsView(Context context) {
		this.context = context;
	}

	/**
	 * Runs as the Callable body of the transaction in saveSymptoms, so an exception from any
	 * createOrUpdate rolls back every write made here. Each block fetches its own SyncInfo for its
	 * table and stamps the entity with the current time, location, subcenter and user before
	 * writing; a block whose flag is false writes nothing. It returns null only because the
	 * transaction call needs a value.
	 */
	private Void saveAll() {
		SyncInfo syncInfo;
		// recordChanged is set by updateEntryCounts when the draft differs from the loaded "211"
		// section; the record is linked to currentScreening, which the next block writes in the
		// same transaction.
		if (this.recordChanged) {
			syncInfo = SyncManager.getInstance().getSyncInfo(this.healthRecordTable, 0, this.selectedIndividual.getId());
			this.currentHealthRecord.setData(this.recordJson.toString());
			this.currentHealthRecord.setScreeningId(this.currentScreening);
			this.currentHealthRecord.setTxnTime(new Date());
			this.currentHealthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			this.currentHealthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
			this.currentHealthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
			this.currentHealthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
			this.currentHealthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			this.currentHealthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			this.healthRecordDao.createOrUpdate(this.currentHealthRecord);
		}
		// screeningChanged is set only while the screening's workflow action id is below that of
		// "PHC Referred By ASHA", so a screening at or past that step keeps its stored dates and
		// stamps.
		if (this.screeningChanged) {
			syncInfo = SyncManager.getInstance().getSyncInfo(this.screeningTable, 0, this.selectedIndividual.getId());
			this.currentScreening.setScreenedDate(this.visitDate);
			this.currentScreening.setFormDate(this.visitDate);
			this.currentScreening.setLatLong(MainActivity.getInstance2().getLocationString());
			this.currentScreening.setSubcenterId(ScreeningUtils.getSubcenter());
			this.currentScreening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			this.currentScreening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			this.currentScreening.setTxnTime(new Date());
			this.currentScreening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			this.currentScreening.setIndvTxnNum(syncInfo.getIndvTxnNum());
			this.screeningDao.createOrUpdate(this.currentScreening);
		}
		// screeningId holds the previous screening's id only after a rescreen was started; on a
		// first or ordinary save it stays empty and no follow-ups are touched.
		if (!this.screeningId.isEmpty()) {
			ScreeningUtils.deactivateFollowUps(this.screeningId);
		}
		// newScreening is true only after startNewScreening, so the history row is written for a
		// new screening and points to the screening written above.
		if (this.newScreening) {
			syncInfo = SyncManager.getInstance().getSyncInfo(this.screeningHistoryTable, 0, this.selectedIndividual.getId());
			this.currentScreeningHistory.setScreeningId(this.currentScreening);
			this.currentScreeningHistory.setScreenedDate(this.visitDate);
			this.currentScreeningHistory.setFormDate(this.visitDate);
			this.currentScreeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
			this.currentScreeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
			this.currentScreeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			this.currentScreeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			this.currentScreeningHistory.setTxnTime(new Date());
			this.currentScreeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			this.currentScreeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
			this.screeningHistoryDao.createOrUpdate(this.currentScreeningHistory);
		}
		// sectionChanged is set whenever a type 902 record exists, so that record's data is
		// rewritten with pendingSection, which keeps its other sections and carries the updated
		// "912" section.
		if (this.sectionChanged) {
			syncInfo = SyncManager.getInstance().getSyncInfo(this.healthRecordTable, 0, this.selectedIndividual.getId());
			this.existingRecord.setData(this.pendingSection.toString());
			this.existingRecord.setTxnTime(new Date());
			this.existingRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			this.existingRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
			this.existingRecord.setLatLong(MainActivity.getInstance2().getLocationString());
			this.existingRecord.setSubcenterId(ScreeningUtils.getSubcenter());
			this.existingRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			this.existingRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			this.healthRecordDao.createOrUpdate(this.existingRecord);
		}
		return null;
	}

	/**
	 * Called from the date picker listener; it clears the error background that validateAndSave
	 * sets when the date is empty.
	 */
	private void setVisitDate(Date date) {
		this.visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
		this.visitDate = date;
		this.visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
	}

	/**
	 * Copies the three flags kept in the prior "912" section onto the lump, discharge and size
	 * pairs; an absent flag leaves its pair as it is. The related-symptoms answer is then derived:
	 * with lump true and the other two false, lumpYes is checked and related becomes yes; with
	 * none of the three yes radios checked it becomes no.
	 */
	private void restoreSymptomRadios() {
		if (this.priorSection.has(CbacFieldNames.getLmpBreast())) {
			if (this.priorSection.optBoolean(CbacFieldNames.getLmpBreast())) {
				this.lumpYes.setChecked(true);
			} else {
				this.lumpNo.setChecked(true);
			}
		}
		if (this.priorSection.has(CbacFieldNames.getBloodStrainedNipple())) {
			if (this.priorSection.optBoolean(CbacFieldNames.getBloodStrainedNipple())) {
				this.dischargeYes.setChecked(true);
			} else {
				this.dischargeNo.setChecked(true);
			}
		}
		if (this.priorSection.has(CbacFieldNames.getSizeOfBreast())) {
			if (this.priorSection.optBoolean(CbacFieldNames.getSizeOfBreast())) {
				this.sizeChangeYes.setChecked(true);
			} else {
				this.sizeChangeNo.setChecked(true);
			}
		}
		if (this.lumpYes.isChecked() || this.dischargeYes.isChecked() || this.sizeChangeYes.isChecked()) {
			this.relatedYes.setChecked(true);
		} else {
			this.relatedNo.setChecked(true);
		}
	}

	/**
	 * Fills the form from the "211" section of the current health record's data, decoding it first
	 * when encoding is on, then locks every field so a saved screening is shown read-only. If the
	 * data has no "211" key nothing is filled and the form stays editable.
	 */
	private void loadSavedSymptoms() {
		try {
			// recordJson keeps the whole record data, so collectSymptoms can later replace just
			// the "211" key and keep any other keys.
			this.recordJson = new JSONObject(this.currentHealthRecord.getData());
			if (this.recordJson.has("211")) {
				this.symptomsSection = this.recordJson.getJSONObject("211");
				// A failed decode is swallowed and the section is used as read.
				if (this.encodingEnabled) {
					try {
						this.symptomsSection = CipherHelper.toTerms(this.symptomsSection);
					}
					catch (Exception e) {
						e.getMessage();
					}
				}
				// The date is parsed before any radio is set; a missing date gives an empty
				// string, and that or any text not in dd-MM-yyyy form throws ParseException, which
				// skips every radio below and leaves the form enabled.
				String str = this.symptomsSection.optString("date");
				this.visitDate = this.dateFormat.parse(str);
				this.visitDateInput.setText(str);

				str = this.symptomsSection.optString("remarks");
				this.remarksInput.setText(str);
				// anyIss is applied before the symptom pairs because checking relatedNo fires the
				// group listener, which runs disableSymptomViews and unchecks every symptom pair;
				// in the other order the radios just set would be wiped.
				if (this.symptomsSection.has("anyIss")) {
					if (this.symptomsSection.optBoolean("anyIss")) {
						this.relatedYes.setChecked(true);
					} else {
						this.relatedNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("lump")) {
					if (this.symptomsSection.optBoolean("lump")) {
						this.lumpYes.setChecked(true);
					} else {
						this.lumpNo.setChecked(true);
					}
				}


				if (this.symptomsSection.has("size")) {
					if (this.symptomsSection.optBoolean("size")) {
						this.sizeChangeYes.setChecked(true);
					} else {
						this.sizeChangeNo.setChecked(true);
					}
				}


				if (this.symptomsSection.has("shape")) {
					if (this.symptomsSection.optBoolean("shape")) {
						this.shapeYes.setChecked(true);
					} else {
						this.shapeNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("discharge")) {
					if (this.symptomsSection.optBoolean("discharge")) {
						this.dischargeYes.setChecked(true);
					} else {
						this.dischargeNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("pain")) {
					if (this.symptomsSection.optBoolean("pain")) {
						this.constantPainYes.setChecked(true);
					} else {
						this.constantPainNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("retraction")) {
					if (this.symptomsSection.optBoolean("retraction")) {
						this.retractionYes.setChecked(true);
					} else {
						this.retractionNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("puckering")) {
					if (this.symptomsSection.optBoolean("puckering")) {
						this.puckeringYes.setChecked(true);
					} else {
						this.puckeringNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("swell")) {
					if (this.symptomsSection.optBoolean("swell")) {
						this.swellingYes.setChecked(true);
					} else {
						this.swellingNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("redness")) {
					if (this.symptomsSection.optBoolean("redness")) {
						this.rednessYes.setChecked(true);
					} else {
						this.rednessNo.setChecked(true);
					}
				}

				if (this.symptomsSection.has("erosion")) {
					if (this.symptomsSection.optBoolean("erosion")) {
						this.erosionYes.setChecked(true);
					} else {
						this.erosionNo.setChecked(true);
					}
				}

				// Locking happens only on this path, after a stored section was found and every
				// field applied.
				this.disableFormFields();
				return;
			}
		}
		catch (JSONException | ParseException ex) {
			// A JSON or date error ends loading quietly, leaving whatever fields were already set.
			ex.getMessage();
			return;
		}
	}

	/**
	 * Reads every radio pair into symptomsDraft, mirrors the lump, size and discharge answers into
	 * priorSection and appends a label for each yes answer to symptomsText. It then stores the
	 * draft under "211" in recordJson and writes the label text and remarks into summary slot 2 of
	 * ScreeningFragment. A pair with neither button checked adds no key.
	 */
	private void collectSymptoms() {
		JSONObject obj;
		try {
			// Summary slot 2 is read back and added to, so keys other steps wrote into that slot
			// are kept.
			if (!ScreeningFragment.getInstance().getSummary(2).isEmpty()) {
				obj = new JSONObject(ScreeningFragment.getInstance().getSummary(2));
			} else {
				obj = new JSONObject();
			}
		}
		catch (JSONException ex) {
			ex.getMessage();
			obj = null;
		}
		try {
			String str;
			this.symptomsDraft.put("date", this.visitDateInput.getText().toString());
			if (this.relatedYes.isChecked()) {
				this.symptomsDraft.put("anyIss", true);
			} else if (this.relatedNo.isChecked()) {
				this.symptomsDraft.put("anyIss", false);
				this.priorSection.put(CbacFieldNames.getLmpBreast(), false);
				this.priorSection.put(CbacFieldNames.getSizeOfBreast(), false);
				this.priorSection.put(CbacFieldNames.getBloodStrainedNipple(), false);
			}

			// The lump label starts symptomsText afresh, while every later label is appended to
			// the existing text. For example, lump and size both yes give the lump label, a comma,
			// the size label and a trailing comma.
			if (this.lumpYes.isChecked()) {
				this.symptomsDraft.put("lump", true);
				this.symptomsText =
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_lump_breast) + ", ";

				this.priorSection.put(CbacFieldNames.getLmpBreast(), true);
			} else if (this.lumpNo.isChecked()) {
				this.symptomsDraft.put("lump", false);
				this.priorSection.put(CbacFieldNames.getLmpBreast(), false);
			}

			if (this.sizeChangeYes.isChecked()) {
				this.symptomsDraft.put("size", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_size) + ", ";

				this.priorSection.put(CbacFieldNames.getSizeOfBreast(), true);
			} else if (this.sizeChangeNo.isChecked()) {
				this.symptomsDraft.put("size", false);
				this.priorSection.put(CbacFieldNames.getSizeOfBreast(), false);
			}

			if (this.shapeYes.isChecked()) {
				this.symptomsDraft.put("shape", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_nipple_shape_position) + ", ";
			} else if (this.shapeNo.isChecked()) {
				this.symptomsDraft.put("shape", false);
			}

			if (this.dischargeYes.isChecked()) {
				this.symptomsDraft.put("discharge", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_discharge) + ", ";

				this.priorSection.put(CbacFieldNames.getBloodStrainedNipple(), true);
			} else if (this.dischargeNo.isChecked()) {
				this.symptomsDraft.put("discharge", false);
				this.priorSection.put(CbacFieldNames.getBloodStrainedNipple(), false);
			}

			if (this.constantPainYes.isChecked()) {
				this.symptomsDraft.put("pain", true);
				this.symptomsText = this.symptomsText + ", " +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_constant_pain);
			} else if (this.constantPainNo.isChecked()) {
				this.symptomsDraft.put("pain", false);
			}

			if (this.retractionYes.isChecked()) {
				this.symptomsDraft.put("retraction", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_retraction_nipple) + ", ";
			} else if (this.retractionNo.isChecked()) {
				this.symptomsDraft.put("retraction", false);
			}

			if (this.puckeringYes.isChecked()) {
				this.symptomsDraft.put("puckering", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_puckering) + ", ";
			} else if (this.puckeringNo.isChecked()) {
				this.symptomsDraft.put("puckering", false);
			}

			if (this.swellingYes.isChecked()) {
				this.symptomsDraft.put("swell", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_swelling);
			} else if (this.swellingNo.isChecked()) {
				this.symptomsDraft.put("swell", false);
			}

			if (this.rednessYes.isChecked()) {
				this.symptomsDraft.put("redness", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_redness);
			} else if (this.rednessNo.isChecked()) {
				this.symptomsDraft.put("redness", false);
			}

			if (this.erosionYes.isChecked()) {
				this.symptomsDraft.put("erosion", true);
				this.symptomsText = this.symptomsText +
						MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_erosion);
			} else if (this.erosionNo.isChecked()) {
				this.symptomsDraft.put("erosion", false);
			}

			// An empty remarks field adds no key to the draft.
			if (!this.remarksInput.getText().toString().isEmpty()) {
				this.symptomsDraft.put("remarks", this.remarksInput.getText().toString());
			}

			// The summary key for the remarks stays plain, as the referral step reads it.
			str = "Symptoms_Remarks";
			// When encoding is on, both the draft and the loaded section are converted, so the
			// comparison in updateEntryCounts sees them in the same form; a failed conversion
			// leaves that object as it was.
			if (this.encodingEnabled) {
				try {
					this.symptomsDraft = CipherHelper.toCodes(this.symptomsDraft);
				}
				catch (Exception e) {
					e.getMessage();
				}
				try {
					this.symptomsSection = CipherHelper.toCodes(this.symptomsSection);
				}
				catch (Exception e) {
					e.getMessage();
				}
			}

			// Replaces only the "211" key, keeping the other keys of the record data.
			this.recordJson.put("211", this.symptomsDraft);
			// The summary slot gets the readable label text, not the encoded draft.
			obj.put("211", this.symptomsText);
			obj.put(str, this.remarksInput.getText().toString());
			ScreeningFragment.getInstance().setSummary(obj.toString(), 2);
		}
		catch (JSONException ex) {
			ex.getMessage();
			return;
		}
	}

	/**
	 * Decides what saveAll will write and reports to SyncManager how many rows per table will
	 * change, keyed by table name. For example, a changed draft, a stored 902 record, a workflow
	 * before the referral step and a new screening give health record 2, screening 1 and history
	 * 1.
	 */
	private void updateEntryCounts() {
		LinkedHashMap<String, Integer> entryCountMap = new LinkedHashMap<String, Integer>();

		int counter1 = 0;
		int counter2 = 0;
		int counter3 = 0;
		// Workflow action ids are compared as parsed integers; a non-numeric id throws
		// NumberFormatException here, before anything is written.
		int counter4 = Integer.parseInt(this.currentScreening.getWorkflowActionId().getId());
		int counter5 = Integer.parseInt(
				ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId()
		);

		if (counter4 < counter5) {
			this.screeningChanged = true;
			counter1++;
		}

		try {
			// jsonEquals compares the draft with the section loaded at start; a JSONException from
			// it leaves recordChanged false, so the record is not written.
			if (!ScreeningUtils.jsonEquals(this.symptomsDraft, this.symptomsSection)) {
				++counter2;
				this.recordChanged = true;
			}
		}
		catch (JSONException ex) {
			ex.getMessage();
		}

		if (this.newScreening) {
			++counter3;
		}

		// priorSection is encoded in place here, so it stays readable only from buildView up to
		// this call.
		try {
			if (this.encodingEnabled) {
				try {
					this.priorSection = CipherHelper.toCodes(this.priorSection);
				}
				catch (Exception e) {
					e.getMessage();
				}
			}
			// Runs on every save that has a type 902 record, so sectionChanged is true whenever
			// this put succeeds, whether or not the prior-section data changed. The record's other
			// sections stay.
			if (this.existingRecord != null) {
				this.pendingSection = new JSONObject(this.existingRecord.getData());
				this.pendingSection.put("912", this.priorSection);
				++counter2;
				this.sectionChanged = true;
			}
		}
		catch (JSONException ex) {
			ex.getMessage();
		}

		// The map keeps insertion order: health record, screening, history.
		entryCountMap.put(this.healthRecordTable, counter2);
		entryCountMap.put(this.screeningTable, counter1);
		entryCountMap.put(this.screeningHistoryTable, counter3);
		SyncManager.getInstance().updateSyncCounts(this.selectedIndividual.getId(), entryCountMap);
	}

	/**
	 * Creates fresh, unsaved screening, history and health record objects for the selected
	 * individual with new random UUIDs, marks the screening as initiated, and clears the form.
	 * Nothing is written until saveAll, where newScreening adds the history row.
	 */
	private void startNewScreening() {
		this.currentScreening = new screening();
		this.currentScreening.setScreeningTypeId(
				ScreeningUtils.diseaseCodes.get("Breast")
		);

		this.currentScreening.setWorkflowActionId(
				ScreeningUtils.workflowActions.get("Screening Initiated")
		);

		this.currentScreening.setIndividualId(this.selectedIndividual);
		this.currentScreening.setId(UUID.randomUUID().toString());
		this.currentScreening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
		this.currentScreening.setCreatedTime(new Date());
		// rescreenReason is set only by the rescreen dialog before this call, so a reason makes 2,
		// not 1, the last argument to generateScreeningId.
		if (!TextUtils.isEmpty(this.rescreenReason)) {
			this.currentScreening.setProgramId(ScreeningUtils.generateScreeningId(
					this.selectedIndividual.getId(),
					ScreeningUtils.diseaseCodes.get("Breast"),
					2
			));

		} else {
			this.currentScreening.setProgramId(ScreeningUtils.generateScreeningId(
					this.selectedIndividual.getId(),
					ScreeningUtils.diseaseCodes.get("Breast"),
					1
			));

		}
		// -1 stands for no status attribute; buildView shows a status from statusCodes only for
		// values of 0 or more.
		this.currentScreening.setAttributeId(-1);
		this.currentScreening.setLatLong(MainActivity.getInstance2().getLocationString());
		this.currentScreening.setSubcenterId(ScreeningUtils.getSubcenter());
		this.currentScreening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
		this.currentScreening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
		this.currentScreening.setTxnTime(new Date());

		this.currentScreeningHistory = new screening_history();
		this.currentScreeningHistory.setId(UUID.randomUUID().toString());
		this.currentScreeningHistory.setScreeningTypeId(
				ScreeningUtils.diseaseCodes.get("Breast")
		);

		this.currentScreeningHistory.setWorkflowActionId(
				ScreeningUtils.workflowActions.get("Screening Initiated")
		);

		this.currentScreeningHistory.setIndividualId(this.selectedIndividual);
		this.currentScreeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
		this.currentScreeningHistory.setCreatedTime(new Date());

		// Type 201 matches the value buildView uses when a loaded screening has no record yet.
		this.currentHealthRecord = new health_record();
		this.currentHealthRecord.setIndividualId(this.selectedIndividual);
		this.currentHealthRecord.setId(UUID.randomUUID().toString());
		this.currentHealthRecord.setScreeningTypeId(
				ScreeningUtils.diseaseCodes.get("Breast")
		);

		this.currentHealthRecord.setHealthRecordTypeId(201);

		this.currentHealthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
		this.currentHealthRecord.setCreatedTime(new Date());

		// With the button off, no further rescreen can start from this view.
		this.newScreening = true;
		this.rescreenButton.setEnabled(false);
		// resetForm replaces recordJson and the drafts, so the old screening's data does not carry
		// into the new record.
		this.resetForm();
	}

	/**
	 * Chooses what a rescreen tap does: no CBAC record shows the CBAC dialog, no exam record shows
	 * the exam dialog, a CBAC 182 days old or more shows the CBAC dialog again, and otherwise the
	 * reason dialog or a direct new screening follows, depending on days since the last screening.
	 * Day counts use integer division by 86400000 ms, so partial days are dropped: 181 days and 23
	 * hours counts as 181, still under 182.
	 */
	private void onRescreenClicked() {
		Date date1 = new Date();
		try {
			Date date2 = new Date();
			List<health_record> list = ScreeningFragment.getInstance().getCbacRecords();
			List<health_record> peList = ScreeningFragment.getInstance().getExamRecords();
			if ((list == null) || (list.size() <= 0)) {
				ScreeningUtils.showRescreenCbacDialog();

			} else if ((peList != null) && (peList.size() > 0)) {
				// The CBAC age is taken from the date in the newest record's "911" section when
				// present, otherwise from the record's created time string.
				JSONObject obj = new JSONObject(list.get(0).getData()).getJSONObject("911");
				long diff1;
				if (obj.has(CbacFieldNames.getCbacCurDate())) {
					SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
					diff1 = date2.getTime() - df.parse(
							obj.optString(CbacFieldNames.getCbacCurDate())
					).getTime();

				} else {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
					diff1 = date2.getTime() - df.parse(
							list.get(0).getCreatedTime()
					).getTime();
				}
				// diff2 is the time from the current screening's screened date to the start of
				// this call.
				long diff2 = (date1.getTime() - this.currentScreening.getScreenedDate().getTime());
				// A CBAC older than 182 days must be redone first; within 1825 days of the
				// last screening a reason for rescreening is asked for
				if (diff1 / 86400000L < 182L) {
					if (diff2 / 86400000L < 1825L) {
						Dialog dialog = new Dialog(MainActivity.getInstance2());
						dialog.setContentView(R.layout.dialog_re_screen_reason);
						dialog.setTitle(R.string.lbl_confirm_re_screening);
						dialog.setCancelable(true);
						// -2 is ViewGroup.LayoutParams.WRAP_CONTENT, for both width and height.
						Objects.requireNonNull(dialog.getWindow()).setLayout(
								-2, -2
						);

						RadioGroup group = dialog.findViewById(R.id.rg_rescreening_reason);
						// The dialog's group shares checkedListener with the form; onReasonChecked
						// tells them apart by the checked button id.
						group.setOnCheckedChangeListener(checkedListener);

						RadioButton rb1 = dialog.findViewById(R.id.rb_re_screening_reason_no);
						RadioButton rb2 = dialog.findViewById(R.id.rb_re_screening_reason_yes);
						Button buttonSubmit = dialog.findViewById(R.id.btn_re_screen_reason_submit);
						Button buttonCancel = dialog.findViewById(R.id.btn_re_screen_reason_cancel);
						// The spinner is kept in a field because onReasonChecked and
						// onRescreenDialogSubmit read it after this method returns; it starts
						// disabled until yes is chosen.
						this.reasonSpinner = dialog.findViewById(R.id.sp_re_screen_reason);
						this.reasonSpinner.setEnabled(false);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(
								this.context,
								android.R.layout.simple_spinner_item,
								context.getResources().getStringArray(R.array.rescreenReason));
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						this.reasonSpinner.setAdapter(adapter);
						dialog.show();
	
						// rb2, the yes button, is passed first, so in onRescreenDialogSubmit b1 is
						// yes and b2 is no.
						buttonSubmit.setOnClickListener(v -> onRescreenDialogSubmit(
								rb2, rb1, dialog, v
						));

						buttonCancel.setOnClickListener(v -> dismissDialog(dialog, v));

					} else {
						// At 1825 days or more since the last screening, for example 2000, no
						// reason is asked: the old id is kept for follow-up deactivation and a new
						// screening starts at once.
						this.nextScreenText.setText(
								MainActivity.getInstance2().getResources().getString(R.string.rescreen_message)
						);

						this.screeningId = this.currentScreening.getId();
						this.startNewScreening();
					}

				} else {
					ScreeningUtils.showRescreenCbacDialog();
				}

			} else {
				ScreeningUtils.showRescreenPeExamDialog();
			}

		}
		catch (ParseException ex) {
			new ErrorLogger("Parse Exception ", ex);
		}
		catch (JSONException ex) {
			new ErrorLogger("JSON Exception ", ex);
		}
	}

	/**
	 * The toast and the move to step 2 run only after the transaction succeeds; an SQLException is
	 * logged and the form stays as it is.
	 */
	private void saveSymptoms() {
		try {
			TransactionManager.callInTransaction(
					MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
					() -> saveAll()
			);

		}
		catch (SQLException ex) {
			new ErrorLogger(ex.getMessage());
			return;
		}

		Toast.makeText(
				MainActivity.getInstance2(),
				MainActivity.getInstance2().getResources().getString(
						R.string.breast_cancer_symptoms_register_updated
				),
				Toast.LENGTH_SHORT
		).show();

		ScreeningFragment.getInstance().showBreastStep(2);
	}

	/**
	 * Only the visit date is required; when it is empty the field is marked and nothing is
	 * collected or saved. The three calls below must stay in order, since the flags and counts
	 * depend on the draft collectSymptoms builds and saveAll depends on those flags.
	 */
	private void validateAndSave() {
		if (this.visitDateInput.getText().toString().isEmpty()) {
			Toast.makeText(
					MainActivity.getInstance2(),
					MainActivity.getInstance2().getString(R.string.error_common) + " " +
							MainActivity.getInstance2().getString(R.string.date) + " " +
							MainActivity.getInstance2().getString(R.string.mandatory_common),
					Toast.LENGTH_LONG
			).show();
			this.visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
			return;
		}
		this.collectSymptoms();
		this.updateEntryCounts();
		this.saveSymptoms();
	}

	/**
	 * Opens a picker with the current visit date preselected and dueDate as the end date; dueDate
	 * stays null unless buildView found a screening eligible for rescreen.
	 */
	private void pickVisitDate() {
		this.visitDateInput.setBackgroundResource(R.drawable.textfield_selector);

		DatePickerHelper.setDateListener(d -> setVisitDate(
				d
		));

		DatePickerHelper.showEndDatePicker(
				MainActivity.getInstance2(),
				this.visitDateInput,
				this.visitDate,
				this.dueDate
		);
	}

	/**
	 * Empties every input and JSON draft and clears the status text and summary slot 2, then
	 * re-enables the basic fields and reapplies the prior-section flags, so a new screening starts
	 * with only the carried-over prior answers.
	 */
	private void resetForm()
	{
		this.visitDateInput.setText("");
		this.remarksInput.setText("");
		this.visitDate = null;
		this.relatedSymptomsGroup.clearCheck();
		this.erosionGroup.clearCheck();
		this.rednessGroup.clearCheck();
		this.swellingGroup.clearCheck();
		this.puckeringGroup.clearCheck();
		this.retractionGroup.clearCheck();
		this.dischargeGroup.clearCheck();
		this.constantPainGroup.clearCheck();
		this.shapeGroup.clearCheck();
		this.lumpGroup.clearCheck();
		this.sizeChangeGroup.clearCheck();
		this.visitDateInput.setEnabled(true);
		ScreeningFragment.getInstance().setStatusText("");
		// Clears summary slot 2, the one collectSymptoms writes.
		ScreeningFragment.getInstance().setSummary("", 2);
		this.symptomsSection = new JSONObject();
		this.recordJson = new JSONObject();
		this.symptomsDraft = new JSONObject();
		// enableFormFields checks relatedNo, whose listener disables the symptom pairs, before
		// restoreSymptomRadios may switch related to yes and enable them again.
		this.enableFormFields();
		this.restoreSymptomRadios();
	}

	/**
	 * Makes the form read-only for a loaded screening; the symptom labels and the save button are
	 * left as they are.
	 */
	private void disableFormFields() {
		this.relatedYes.setEnabled(false);
		this.relatedNo.setEnabled(false);
		this.dischargeYes.setEnabled(false);
		this.dischargeNo.setEnabled(false);
		this.erosionYes.setEnabled(false);
		this.erosionNo.setEnabled(false);
		this.lumpYes.setEnabled(false);
		this.lumpNo.setEnabled(false);
		this.constantPainYes.setEnabled(false);
		this.constantPainNo.setEnabled(false);
		this.puckeringYes.setEnabled(false);
		this.puckeringNo.setEnabled(false);
		this.sizeChangeYes.setEnabled(false);
		this.sizeChangeNo.setEnabled(false);
		this.shapeYes.setEnabled(false);
		this.shapeNo.setEnabled(false);
		this.retractionYes.setEnabled(false);
		this.retractionNo.setEnabled(false);
		this.swellingYes.setEnabled(false);
		this.swellingNo.setEnabled(false);
		this.rednessYes.setEnabled(false);
		this.rednessNo.setEnabled(false);
		this.visitDateInput.setEnabled(false);
		this.visitDateInput.setClickable(false);
		this.remarksInput.setEnabled(false);
	}

	/**
	 * Runs when related symptoms is answered no: grays each label, then unchecks and disables
	 * every symptom pair, so collectSymptoms skips all of them.
	 */
	private void disableSymptomViews() {
		this.lumpLabel.setEnabled(false);
		this.sizeChangeLabel.setEnabled(false);
		this.nipplePositionLabel.setEnabled(false);
		this.nippleRetractionLabel.setEnabled(false);
		this.dischargeLabel.setEnabled(false);
		this.puckeringLabel.setEnabled(false);
		this.swellingLabel.setEnabled(false);
		this.painLabel.setEnabled(false);
		this.rednessLabel.setEnabled(false);
		this.erosionLabel.setEnabled(false);
		this.lumpYes.setChecked(false);
		this.lumpNo.setChecked(false);
		this.sizeChangeYes.setChecked(false);
		this.sizeChangeNo.setChecked(false);
		this.shapeYes.setChecked(false);
		this.shapeNo.setChecked(false);
		this.dischargeYes.setChecked(false);
		this.dischargeNo.setChecked(false);
		this.constantPainYes.setChecked(false);
		this.constantPainNo.setChecked(false);
		this.retractionYes.setChecked(false);
		this.retractionNo.setChecked(false);
		this.puckeringYes.setChecked(false);
		this.puckeringNo.setChecked(false);
		this.swellingYes.setChecked(false);
		this.swellingNo.setChecked(false);
		this.rednessYes.setChecked(false);
		this.rednessNo.setChecked(false);
		this.erosionYes.setChecked(false);
		this.erosionNo.setChecked(false);
		this.lumpYes.setEnabled(false);
		this.lumpNo.setEnabled(false);
		this.sizeChangeYes.setEnabled(false);
		this.sizeChangeNo.setEnabled(false);
		this.shapeYes.setEnabled(false);
		this.shapeNo.setEnabled(false);
		this.dischargeYes.setEnabled(false);
		this.dischargeNo.setEnabled(false);
		this.constantPainYes.setEnabled(false);
		this.constantPainNo.setEnabled(false);
		this.retractionYes.setEnabled(false);
		this.retractionNo.setEnabled(false);
		this.puckeringYes.setEnabled(false);
		this.puckeringNo.setEnabled(false);
		this.swellingYes.setEnabled(false);
		this.swellingNo.setEnabled(false);
		this.rednessYes.setEnabled(false);
		this.rednessNo.setEnabled(false);
		this.erosionYes.setEnabled(false);
		this.erosionNo.setEnabled(false);
	}

	/**
	 * Enables only the related-symptoms pair, the date and the remarks; the symptom pairs are
	 * enabled through the related-yes listener.
	 */
	private void enableFormFields() {
		this.relatedYes.setEnabled(true);
		this.relatedNo.setEnabled(true);
		// Checking no here fires checkedListener, which disables the symptom pairs.
		this.relatedNo.setChecked(true);
		this.visitDateInput.setEnabled(true);
		this.visitDateInput.setClickable(true);
		this.remarksInput.setEnabled(true);
	}

	private void enableSymptomViews() {
		this.lumpLabel.setEnabled(true);
		this.sizeChangeLabel.setEnabled(true);
		this.nipplePositionLabel.setEnabled(true);
		this.nippleRetractionLabel.setEnabled(true);
		this.dischargeLabel.setEnabled(true);
		this.puckeringLabel.setEnabled(true);
		this.swellingLabel.setEnabled(true);
		this.painLabel.setEnabled(true);
		this.rednessLabel.setEnabled(true);
		this.erosionLabel.setEnabled(true);
		this.lumpYes.setEnabled(true);
		this.lumpNo.setEnabled(true);
		this.sizeChangeYes.setEnabled(true);
		this.sizeChangeNo.setEnabled(true);
		this.shapeYes.setEnabled(true);
		this.shapeNo.setEnabled(true);
		this.dischargeYes.setEnabled(true);
		this.dischargeNo.setEnabled(true);
		this.constantPainYes.setEnabled(true);
		this.constantPainNo.setEnabled(true);
		this.retractionYes.setEnabled(true);
		this.retractionNo.setEnabled(true);
		this.puckeringYes.setEnabled(true);
		this.puckeringNo.setEnabled(true);
		this.swellingYes.setEnabled(true);
		this.swellingNo.setEnabled(true);
		this.rednessYes.setEnabled(true);
		this.rednessNo.setEnabled(true);
		this.erosionYes.setEnabled(true);
		this.erosionNo.setEnabled(true);
	}

	/**
	 * Looks up every view in the inflated layout and attaches the shared listeners; it must run
	 * before any method that touches a view field.
	 */
	private void bindViews(View parent) {
		this.rescreenButton = parent.findViewById(R.id.btn_breast_rescreening);
		this.nextScreenText = parent.findViewById(R.id.txt_breast_next_screen);

		this.visitDateInput = parent.findViewById(R.id.breast_symptom_visit_date_input);
		// Not focusable, so a tap reaches clickListener and opens the date picker rather than the
		// keyboard.
		this.visitDateInput.setFocusable(false);

		this.relatedSymptomsGroup = parent.findViewById(R.id.related_symptoms_yes_no);
		this.relatedSymptomsGroup.setOnCheckedChangeListener(checkedListener);
		this.relatedYes = parent.findViewById(R.id.related_symptoms_yes);
		this.relatedNo = parent.findViewById(R.id.related_symptoms_no);
		this.rescreenInfoButton = parent.findViewById(R.id.breast_rescreen_info);

		this.rescreenInfoButton.setOnClickListener(v -> showRescreenInfo(v));

		this.lumpLabel = parent.findViewById(R.id.lump_in_breast);
		this.sizeChangeLabel = parent.findViewById(R.id.change_in_size_breast);
		this.nipplePositionLabel = parent.findViewById(R.id.change_in_nipple_position);
		this.nippleRetractionLabel = parent.findViewById(R.id.nipple_retraction);
		this.dischargeLabel = parent.findViewById(R.id.discharge_from_nipple);
		this.puckeringLabel = parent.findViewById(R.id.puckering_or_dimpling);
		this.swellingLabel = parent.findViewById(R.id.swelling_or_lump_armpit);
		this.painLabel = parent.findViewById(R.id.constant_pain_armpit);
		this.rednessLabel = parent.findViewById(R.id.redness_of_skin);
		this.erosionLabel = parent.findViewById(R.id.erosion_nipple);

		this.lumpGroup = parent.findViewById(R.id.lump_yes_no);
		this.lumpYes = parent.findViewById(R.id.lump_yes);
		this.lumpNo = parent.findViewById(R.id.lump_no);

		this.sizeChangeGroup = parent.findViewById(R.id.size_change_yes_no);
		this.sizeChangeYes = parent.findViewById(R.id.size_change_yes);
		this.sizeChangeNo = parent.findViewById(R.id.size_change_no);

		this.shapeGroup = parent.findViewById(R.id.chage_shape_yes_no);
		this.shapeYes = parent.findViewById(R.id.chage_shape_yes);
		this.shapeNo = parent.findViewById(R.id.chage_shape_no);

		this.dischargeGroup = parent.findViewById(R.id.discharge_yes_no);
		this.dischargeYes = parent.findViewById(R.id.discharge_yes);
		this.dischargeNo = parent.findViewById(R.id.discharge_no);

		this.constantPainGroup = parent.findViewById(R.id.constant_pain_yes_no);
		this.constantPainYes = parent.findViewById(R.id.constant_pain_yes);
		this.constantPainNo = parent.findViewById(R.id.constant_pain_no);

		this.retractionGroup = parent.findViewById(R.id.retraction_nipple_yes_no);
		this.retractionYes = parent.findViewById(R.id.retraction_nipple_yes);
		this.retractionNo = parent.findViewById(R.id.retraction_nipple_no);

		this.puckeringGroup = parent.findViewById(R.id.puckering_yes_no);
		this.puckeringYes = parent.findViewById(R.id.puckering_yes);
		this.puckeringNo = parent.findViewById(R.id.puckering_no);

		this.swellingGroup = parent.findViewById(R.id.swelling_yes_no);
		this.swellingYes = parent.findViewById(R.id.swelling_yes);
		this.swellingNo = parent.findViewById(R.id.swelling_no);

		this.rednessGroup = parent.findViewById(R.id.redness_yes_no);
		this.rednessYes = parent.findViewById(R.id.redness_yes);
		this.rednessNo = parent.findViewById(R.id.redness_no);

		this.erosionGroup = parent.findViewById(R.id.erosion_yes_no);
		this.erosionYes = parent.findViewById(R.id.erosion_yes);
		this.erosionNo = parent.findViewById(R.id.erosion_no);

		this.remarksInput = parent.findViewById(R.id.breast_remarks);
		this.remarksInput.setOnTouchListener(touchListener);

		Button b1 = parent.findViewById(R.id.cancer_breast_symptoms_back);
		this.saveButton = parent.findViewById(R.id.cancer_breast_symptoms_save);

		b1.setOnClickListener(clickListener);
		this.saveButton.setOnClickListener(clickListener);
		this.rescreenButton.setOnClickListener(clickListener);
		this.visitDateInput.setOnClickListener(clickListener);
	}

	/**
	 * Shared handler for two groups, the reason group in the rescreen dialog and the
	 * related-symptoms group on the form. Yes in the dialog enables the spinner; related yes or no
	 * shows or hides the symptom pairs.
	 */
	private void onReasonChecked(RadioGroup group, int id) {
		switch (id){
			case R.id.rb_re_screening_reason_no:
				this.reasonSpinner.setEnabled(false);
				break;
				
			case R.id.rb_re_screening_reason_yes:
				this.reasonSpinner.setEnabled(true);
				// The listener only sets the spinner to the position just picked.
				this.reasonSpinner.setOnItemSelectedListener(
						new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
								BreastSymptomsView.this.reasonSpinner.setSelection(position);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						}
				);
				break;

			case R.id.related_symptoms_no:
				this.hideSymptomInputs();
				break;

			case R.id.related_symptoms_yes:
				this.showSymptomInputs();
				break;

			default:
				break;
			}
	}

	// A tap on the right-hand drawable of the remarks field starts speech input
	private boolean onRemarksTouch(View v,MotionEvent event) {
		// getCompoundDrawables()[2] is the right drawable. A release at or right of its left edge
		// counts: with a right edge of 600 px and a 48 px icon, any raw x of 552 or more starts
		// speech input and the event is consumed.
		if ((event.getAction() == MotionEvent.ACTION_UP)
				&& (event.getRawX()
				>= (this.remarksInput.getRight()
				- this.remarksInput.getCompoundDrawables()[2]
				.getBounds()
				.width()))
		)
		{
			// 1007 is the request code handed to startSpeechInput together with the remarks label.
			ScreeningUtils.startSpeechInput(
					1007,
					this.context.getString(R.string.remarks),
					MainActivity.getInstance2()
			);

			return true;
		}
		return false;
	}

	/**
	 * Routes clicks from the date field and the back, rescreen and save buttons, which all share
	 * clickListener.
	 */
	private void onClick( View v) {
		switch (v.getId()) {
			case R.id.breast_symptom_visit_date_input:
				this.pickVisitDate();
				break;

			case R.id.cancer_breast_symptoms_back:
				ScreeningFragment.getInstance().loadLanding();
				break;

			case R.id.btn_breast_rescreening:
				this.onRescreenClicked();
				break;

			case R.id.cancer_breast_symptoms_save:
				this.validateAndSave();
				break;

			default:
				break;
		}
	}

	/**
	 * Neither button checked shows a prompt and keeps the dialog open; no just closes it; yes
	 * takes the spinner item as the reason and starts a new screening.
	 */
	private void onRescreenDialogSubmit( RadioButton b1,  RadioButton b2,  Dialog dialog, View view) {
		if (!b1.isChecked() && !b2.isChecked()) {
			Toast.makeText(
					MainActivity.getInstance2(),
					"Please Select Yes/No",
					Toast.LENGTH_LONG
			).show();
	
		} else {
	
			if (b2.isChecked()) {
				dialog.dismiss();
	
			} else {
				// A spinner with an adapter has a selected item even if never opened, so the first
				// reason is used when none was picked.
				try {
					this.rescreenReason = this.reasonSpinner.getSelectedItem().toString();
					this.screeningId = this.currentScreening.getId();
					// startNewScreening resets the draft, so the reason is added after it.
					this.startNewScreening();
					this.symptomsDraft.put("rescreen_reason", this.rescreenReason);
				}
				catch (JSONException ex) {
					new ErrorLogger("Error", ex);
				}
	
				this.nextScreenText.setText(
						MainActivity.getInstance2().getResources().getString(
								R.string.rescreen_message
						)
				);
	
				dialog.dismiss();
			}

		}
	}


	/**
	 * Builds the view and loads state: it reads the encoding switch and the selected individual,
	 * binds views, opens the three DAOs, restores the prior section, then loads the newest breast
	 * screening and its record or starts a new screening. It then sets the rescreen status and the
	 * status text, and shows an alert if the screening has reached the referral step. It must run
	 * once before any other method.
	 */
	public View buildView() {
		this.encodingEnabled = CipherHelper.isEhrEnabled();
		View cancerBreastSymptomView = ((Activity)this.context).getLayoutInflater()
				.inflate(R.layout.cancer_breast_symptoms, null);
		this.selectedIndividual = PatientLandingFragment.getInstance().getIndividual();

		this.bindViews(cancerBreastSymptomView);

		this.healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
		this.screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
		this.screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();

		try {

			// Newest first by screened date, excluding rows whose ind_state is 2; only the first
			// row is used.
			List<screening> screenings =
					(this.screeningDao.queryBuilder().orderBy("screened_date", false).where())
							.eq("individual_id", this.selectedIndividual.getId()).and()
							.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast")).and()
							.raw("( ind_state IS NULL OR ind_state != 2)").query();

			// With no type 902 record yet, existingRecord stays null and the prior section empty.
			List<health_record> priorRecords = this.healthRecordDao.queryBuilder()
					.orderBy("created_time", false).where()
					.eq("individual_id", this.selectedIndividual.getId()).and()
					.raw("( ind_state IS NULL OR ind_state != 2)").and()
					.eq("health_record_type_id", 902).query();
			// Only the newest type 902 record is kept; its "912" section is rewritten on every
			// save.
			if (priorRecords != null && priorRecords.size() > 0) {
				this.existingRecord = priorRecords.get(0);
			}

			if (this.existingRecord != null) {
				JSONObject section = new JSONObject(this.existingRecord.getData()).optJSONObject("912");
				if (section != null) {
					this.priorSection = section;
				}
			}

			// Decoded here so restoreSymptomRadios reads plain keys; updateEntryCounts encodes it
			// again before saving.
			if (this.encodingEnabled) {
				try {
					this.priorSection = CipherHelper.toTerms(this.priorSection);
				}
				catch (Exception e) {
					e.getMessage();
				}
			}

			this.restoreSymptomRadios();
			// An existing screening locks the date field and loads its record; the date shown is
			// the screened date in dd-MM-yyyy form.
			if (screenings != null && screenings.size() > 0) {
				this.currentScreening = screenings.get(0);
				this.visitDate = this.currentScreening.getScreenedDate();
				this.visitDateInput.setText(this.dateFormat.format(this.visitDate));
				this.visitDateInput.setEnabled(false);
				List<health_record> records = this.healthRecordDao.queryBuilder().where()
						.eq("individual_id", this.selectedIndividual.getId()).and()
						.raw("( ind_state IS NULL OR ind_state != 2)").and()
						.eq("screening_id", this.currentScreening.getId()).and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast")).query();
				// Only the first matching record is used; with none, a new unsaved one gets the
				// same type and creator stamps as in startNewScreening.
				if (records != null && records.size() > 0) {
					this.currentHealthRecord = records.get(0);
					this.loadSavedSymptoms();
				} else {
					this.currentHealthRecord = new health_record();
					this.currentHealthRecord.setIndividualId(this.selectedIndividual);
					this.currentHealthRecord.setId(UUID.randomUUID().toString());
					this.currentHealthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Breast"));
					this.currentHealthRecord.setHealthRecordTypeId(201);
					this.currentHealthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
					this.currentHealthRecord.setCreatedTime(new Date());
				}
				// needsRescreen is given the screening and 2; when it returns false the rescreen
				// button is disabled and the info toast says not eligible.
				if (!ScreeningUtils.needsRescreen(this.currentScreening, 2)) {
					this.rescreenButton.setEnabled(false);
					this.rescreenStatus = this.context.getResources().getString(R.string.rescreen_non_eligible);
				} else {
					// Next rescreening is due 1825 days after the last screening
					Calendar calendar = new GregorianCalendar();
					// A screening on day 0 gets a due date on day 1825, shown in dd-MM-yyyy form
					// after the due label.
					calendar.setTime(this.currentScreening.getScreenedDate());
					calendar.add(Calendar.DATE, 1825);
					this.dueDate = calendar.getTime();
					this.rescreenStatus = String.format("%s %s",
							this.context.getResources().getString(R.string.rescreen_due),
							new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()));
				}
				// Before the referral step the status comes from the screening's attribute id
				// mapped back through statusCodes; from that step on the workflow action name is
				// shown.
				if (Integer.parseInt(this.currentScreening.getWorkflowActionId().getId())
						< Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
					if (this.currentScreening.getAttributeId() >= 0) {
						ScreeningFragment.getInstance().setStatusText(ScreeningUtils.findKeyByValue(
								ScreeningUtils.statusCodes, this.currentScreening.getAttributeId()));
					} else {
						ScreeningFragment.getInstance().setStatusText("");
					}
				} else {
					ScreeningFragment.getInstance().setStatusText(
							this.currentScreening.getWorkflowActionId().getAction());
				}
			} else {
				this.startNewScreening();
			}
		}
		catch (SQLException ex) {
			ex.getMessage();
			// Database errors are not recovered here and reach the caller as a RuntimeException;
			// JSON and date errors are logged and building goes on.
			throw new RuntimeException(ex);
		}
		catch (JSONException|ParseException ex) {
			ex.getMessage();
			new ErrorLogger("JSON Exception", ex);
		}

		// The alert only informs; its OK button cancels it and the built view is still returned.
		if (Integer.parseInt(this.currentScreening.getWorkflowActionId().getId())
				>= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId()))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
			builder.setMessage(MainActivity.getInstance2().getResources().getString(
					R.string.portal_screened_message
			));

			builder.setPositiveButton(
					MainActivity.getInstance2().getResources().getString(
							R.string.ok
					),

					(dialog, which) -> cancelDialog(
							dialog, which
					)
			);
			builder.create().show();

		}
		this.saveButton.setText(
				MainActivity.getInstance2().getString(
						R.string.save_next_button
				)
		);

		return cancerBreastSymptomView;
	}

	/**
	 * Called from onReasonChecked when related symptoms turns no.
	 */
	private void hideSymptomInputs() {
		this.disableSymptomViews();
	}

	private void showSymptomInputs() {
		this.enableSymptomViews();
	}


	/**
	 * The alert's OK handler; cancel closes the dialog.
	 */
	private static void cancelDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * Shows rescreenStatus, which starts as the first-time message and is replaced by buildView
	 * for a loaded screening.
	 */
	private void showRescreenInfo(View v) {
		Toast.makeText(MainActivity.getInstance2(), this.rescreenStatus, Toast.LENGTH_LONG).show();
	}


	/**
	 * The reason dialog's cancel handler.
	 */
	private static void dismissDialog(Dialog dialog, View view) {
		dialog.dismiss();
	}

	/**
	 * The data written to existingRecord: its stored sections with the "912" section replaced on
	 * every save.
	 */
	JSONObject pendingSection = new JSONObject();

	private Context context;
	private individual selectedIndividual;
	private RuntimeExceptionDao<health_record,Integer> healthRecordDao;
	private RuntimeExceptionDao<screening,Integer> screeningDao;
	private Button rescreenButton;
	private ImageButton rescreenInfoButton;
	private TextView nextScreenText;
	/**
	 * The three listeners exist from construction, so bindViews and the rescreen dialog can attach
	 * the same instances.
	 */
	private View.OnClickListener clickListener = v -> onClick(v);
	private View.OnTouchListener touchListener = (v, event) -> onRemarksTouch(v, event);
	private RadioGroup.OnCheckedChangeListener checkedListener = (group, checkedId) -> onReasonChecked(
			group, checkedId
	);
	private RadioGroup relatedSymptomsGroup;
	private RadioButton relatedYes;
	private RadioButton relatedNo;
	private TextView lumpLabel;
	private TextView sizeChangeLabel;
	private TextView nipplePositionLabel;
	private TextView nippleRetractionLabel;
	private TextView dischargeLabel;
	private TextView puckeringLabel;
	private TextView swellingLabel;
	private TextView painLabel;
	private TextView rednessLabel;
	private TextView erosionLabel;
	private RadioGroup lumpGroup;
	private RadioButton lumpYes;
	private RadioButton lumpNo;
	private RadioGroup sizeChangeGroup;
	private RadioButton sizeChangeYes;
	private RadioButton sizeChangeNo;
	private RadioGroup shapeGroup;
	private RadioButton shapeYes;
	private RadioButton shapeNo;
	private RadioGroup dischargeGroup;
	private RadioButton dischargeYes;
	private RadioButton dischargeNo;
	private RadioGroup constantPainGroup;
	private RadioButton constantPainYes;
	private RadioButton constantPainNo;
	private RadioGroup retractionGroup;
	private RadioButton retractionYes;
	private RadioButton retractionNo;
	private RadioGroup puckeringGroup;
	private RadioButton puckeringYes;
	private RadioButton puckeringNo;
	private RadioGroup swellingGroup;
	private RadioButton swellingYes;
	private RadioButton swellingNo;
	private RadioGroup rednessGroup;
	private RadioButton rednessYes;
	private RadioButton rednessNo;
	private RadioGroup erosionGroup;
	private RadioButton erosionYes;
	private RadioButton erosionNo;
	private EditText remarksInput;
	private Button saveButton;
	private EditText visitDateInput;
	private Date visitDate;
	private Date dueDate;
	/**
	 * dd-MM-yyyy, used to parse the stored "211" date and to show the screened date.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	private JSONObject symptomsSection = new JSONObject();
	private JSONObject recordJson = new JSONObject();
	private JSONObject symptomsDraft = new JSONObject();
	/**
	 * Label text for yes answers, built by collectSymptoms and sent to summary slot 2 under "211".
	 */
	private String symptomsText = "";
	private boolean newScreening = false;
	private boolean encodingEnabled = false;
	/**
	 * Id of the screening replaced by a rescreen; empty means saveAll deactivates no follow-ups.
	 */
	private String screeningId = "";
	/**
	 * Reason picked in the rescreen dialog; when non-empty it selects 2 as the last argument to
	 * generateScreeningId in startNewScreening.
	 */
	private String rescreenReason = "";
	private Spinner reasonSpinner;
	/**
	 * These flags are set by updateEntryCounts and read by saveAll to decide which writes happen.
	 */
	boolean screeningChanged = false;
	boolean recordChanged = false;
	boolean sectionChanged = false;
	/**
	 * Newest type 902 record of the individual, or null if there is none.
	 */
	private health_record existingRecord;
	/**
	 * The "912" section of that record: readable after buildView, encoded again by
	 * updateEntryCounts when encoding is on.
	 */
	private JSONObject priorSection = new JSONObject();
	private screening_history currentScreeningHistory;
	private screening currentScreening;
	private health_record currentHealthRecord;
	private RuntimeExceptionDao<screening_history,Integer> screeningHistoryDao;
	/**
	 * Table names taken from the entity classes, used as keys in the SyncManager calls and the
	 * count map.
	 */
	String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
	String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
	String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
	/**
	 * Read at construction, so MainActivity's instance must exist before this object is created.
	 */
	private String rescreenStatus = MainActivity.getInstance2().getResources().getString(
			R.string.rescreen_first_time
	);
}
