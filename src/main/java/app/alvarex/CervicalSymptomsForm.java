/*
 * Shows a cervical-symptom questionnaire for the patient picked on the landing screen and stores
 * the answers through ORMLite DAOs. createView loads the newest cervical screening, its health
 * record and a separate flags record, or creates new ones, then fills the radio buttons from
 * section "311" of the record or from section "912" of the flags. Radio-group changes enable,
 * disable or clear the questions that depend on them. Save runs collectAnswers, markPendingSaves
 * and saveAll in that order, passing along shared JSON objects and dirty flags, and saves every
 * table in one transaction. A rescreen swaps in a fresh screening, record and history, and keeps
 * the old screening's id so its follow-ups are deactivated on save.
 */
package app.alvarex;

import app.util.CipherHelper;
import app.util.SettingsDialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import app.util2.SessionPrefs;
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
 * Not a view or fragment itself: createView casts the context to an Activity to get its layout
 * inflater, so the context must be an Activity, and every widget and DAO field stays null until
 * createView has run.
 */
public class CervicalSymptomsForm {

	/**
	 * Used to inflate the layout and to read strings and arrays from resources.
	 */
	private Context context;

	private individual             patient;
	private health_record          healthRecord;
	/**
	 * Full data of healthRecord. populateFromRecord parses it, collectAnswers replaces its "311"
	 * section, and saveAll writes it back as the record's data.
	 */
	private JSONObject             recordJson;
	/**
	 * Section "912" of symptomRecord, decoded to terms when encryption is on. collectAnswers sets
	 * its four boolean keys, and markPendingSaves encodes it again before storing.
	 */
	private JSONObject             flagsJson;
	private screening              currentScreening;
	private screening_history      currentHistory;
	/**
	 * Newest type 902 health record of the patient, or null when there is none; with null, no
	 * flags are saved.
	 */
	private health_record          symptomRecord;
	/**
	 * Copy of symptomRecord's data with "912" replaced, built by markPendingSaves and written by
	 * saveAll when flagsChanged is set.
	 */
	JSONObject pendingFlags;

	/**
	 * Set by the date picker or from the loaded screening; saveAll uses it as both the screened
	 * date and the form date.
	 */
	private Date visitDate;
	/**
	 * 1825 days after the screened date when rescreening is allowed, passed to the date picker
	 * along with visitDate; null for a new screening or when rescreening is not allowed.
	 */
	private Date dueDate;

	private SimpleDateFormat dateFormat;

	/**
	 * Answers built for section "311"; replaced by its coded form when encryption is on, and reset
	 * by resetForm.
	 */
	private JSONObject answersJson;
	/**
	 * Section "311" as loaded. markPendingSaves compares the new answers with it to decide whether
	 * the record changed; for a new screening it is empty, so any answer counts as a change.
	 */
	private JSONObject symptomsJson = new JSONObject();
	/**
	 * Labels of the questions answered yes, each followed by ", ", written under key "311" in
	 * summary slot 3.
	 */
	private String     symptomsSummary;
	/**
	 * Set from CipherHelper.isEhrEnabled in createView; decides whether JSON goes through toTerms
	 * on load and toCodes on save.
	 */
	private boolean    encrypted;
	/**
	 * Set only by createNewScreening; when true, saveAll writes currentHistory.
	 */
	private boolean    historyPending;
	/**
	 * Holds the id of the screening being replaced by a rescreen; empty means no rescreen, and any
	 * other value makes saveAll deactivate that screening's follow-ups.
	 */
	private String     rescreenStatus;
	/**
	 * Text shown by the rescreen info button; starts as the first-time message and may be replaced
	 * in createView.
	 */
	private String     dueMessage;
	/**
	 * Reason picked in the rescreen dialog; when not empty, createNewScreening passes 2 rather
	 * than 1 to generateScreeningId.
	 */
	private String     rescreenReasonText;

	/**
	 * Table names taken from the entity classes; used as keys for sync info and for the sync count
	 * map.
	 */
	String healthRecordTable;
	String screeningTable;
	String historyTable;
	/**
	 * Dirty flags set by markPendingSaves and read by saveAll; nothing in this class sets them
	 * back to false once they are true.
	 */
	boolean recordChanged;
	boolean screeningChanged;
	boolean flagsChanged;

	private EditText visitDateInput;
	private TextView excessiveBleedingLabel;
	private TextView bleedingBetweenPeriodLabel;
	private TextView bleedingAfterIntercourseLabel;
	private TextView excessiveFoulSmellingLabel;
	private TextView postMenopausalLabel;
	private TextView nextScreenText;

	private RadioGroup relatedSymptomsGroup;
	private RadioButton relatedSymptomsYes;
	private RadioButton relatedSymptomsNo;
	private RadioGroup excessiveBleedingGroup;
	private RadioButton excessiveBleedingYes;
	private RadioButton excessiveBleedingNo;
	private RadioGroup postMenopausalGroup;
	private RadioButton postMenopausalYes;
	private RadioButton postMenopausalNo;
	private RadioGroup bleedingAfterIntercourseGroup;
	private RadioButton bleedingAfterIntercourseYes;
	private RadioButton bleedingAfterIntercourseNo;
	private RadioGroup foulSmellGroup;
	private RadioButton foulSmellYes;
	private RadioButton foulSmellNo;
	private RadioGroup bleedingBetweenPeriodGroup;
	private RadioButton bleedingBetweenPeriodYes;
	private RadioButton bleedingBetweenPeriodNo;

	private Button rescreenButton;
	private Button saveButton;
	private EditText remarksInput;
	private Spinner rescreenReasonSpinner;

	private View.OnClickListener clickListener;
	private RadioGroup.OnCheckedChangeListener checkedChangeListener;

	/**
	 * Only sets defaults. Widgets and DAOs are bound later in createView, so no other method may
	 * run before it.
	 */
	CervicalSymptomsForm(Context context) {
		rescreenStatus = "";
		// Reads resources through MainActivity.getInstance2, so that instance must exist when the
		// form is built.
		dueMessage = MainActivity.getInstance2().getResources().getString(R.string.rescreen_first_time);
		symptomsSummary = "";
		encrypted = false;
		historyPending = false;
		recordJson = new JSONObject();
		// Two-digit day, two-digit month and four-digit year with English digits; the same pattern
		// is used to parse stored dates and to fill the date input.
		dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
		flagsJson = new JSONObject();
		answersJson = new JSONObject();
		rescreenReasonText = "";

		healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
		screeningTable = DatabaseTableConfig.extractTableName(screening.class);
		historyTable = DatabaseTableConfig.extractTableName(screening_history.class);
		recordChanged = false;
		screeningChanged = false;
		flagsChanged = false;
		pendingFlags = new JSONObject();

		// One listener is shared by the related-symptoms group, the post-menopausal group and the
		// rescreen-reason group in the dialog; onYesNoChanged tells them apart by the checked
		// button id.
		checkedChangeListener = (group, checkedId) -> onYesNoChanged(group, checkedId);

		clickListener = view -> onButtonClick(view);
		this.context = context;
	}

	/**
	 * The date input is not focusable, so clicking it is the only way to set a date. The error
	 * background from onSaveClick is reset, and the listener is registered before the picker is
	 * shown so the picked date reaches onDatePicked.
	 */
	private void openDatePicker(View view) {
		visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
		DatePickerHelper.setDateListener(date -> onDatePicked(date));
		DatePickerHelper.showEndDatePicker(MainActivity.getInstance2(), this.visitDateInput, this.visitDate, this.dueDate);
	}

	/**
	 * Index 2 of getCompoundDrawables is the end drawable. A release counts as a tap on it when
	 * its x is at least the view's right edge minus the drawable width; for example, with right
	 * 900 and width 60, any x from 840 up starts speech input. Returning true consumes the event,
	 * and false leaves it to the text field.
	 */
	private boolean onRemarksTouch(View v, MotionEvent event) {
		// Tap on the trailing drawable starts speech input
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width())) {
				ScreeningUtils.startSpeechInput(1010, context.getString(R.string.remarks), MainActivity.getInstance2());
				return true;
			}
		}
		return false;
	}

	/**
	 * clearCheck fires this with id -1, which matches no branch, so clearing a group does nothing
	 * here. Related symptoms "no" clears and locks every symptom question and "yes" unlocks them.
	 * Post-menopausal "yes" locks excessive bleeding and bleeding between periods, and "no"
	 * unlocks the same two.
	 */
	private void onYesNoChanged(RadioGroup radioGroup, int i) {
		if (i == R.id.cervix_symptoms_related_symptoms_no) {
			disableAllFields();
		} else if (i == R.id.cervix_symptoms_related_symptoms_yes) {
			enableSymptomFields();
		} else if (i == R.id.postmenopausal_bleeding_no) {
			enableYesFields();
		} else if (i == R.id.postmenopausal_bleeding_yes) {
			onPostMenopausalYes();
		} else if (i == R.id.rb_re_screening_reason_no) {
			rescreenReasonSpinner.setEnabled(false);
		} else if (i == R.id.rb_re_screening_reason_yes) {
			rescreenReasonSpinner.setEnabled(true);
			// A new item listener is installed each time "yes" is checked; it selects the position
			// the user picked.
			rescreenReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					rescreenReasonSpinner.setSelection(i);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});
		}
	}

	/**
	 * Rescreen and save share one click listener and are told apart by view id.
	 */
	private void onButtonClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_cervical_rescreening) {
			onRescreenClick();
		} else if (id == R.id.cancer_cervix_symptoms_save) {
			onSaveClick();
		}
	}

	/**
	 * One of yes or no must be checked. No only closes the dialog; yes records the reason,
	 * replaces the screening and shows the rescreen message.
	 */
	private void onRescreenReasonSubmit(RadioButton rescreenYes, RadioButton rescreenNo, Dialog dialog, View view) {
		if (rescreenYes.isChecked() || rescreenNo.isChecked()) {
			if (rescreenNo.isChecked()) {
				dialog.dismiss();
			} else {
				try {
					rescreenReasonText = rescreenReasonSpinner.getSelectedItem().toString();
					// The old screening's uuid is kept before createNewScreening replaces
					// currentScreening. It also resets the answers, so the reason is added after it.
					rescreenStatus = currentScreening.getId();
					createNewScreening();
					answersJson.put("rescreen_reason", rescreenReasonText);
				} catch (JSONException e) {
					new ErrorLogger("JSON Exception ", e);
				}
				nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
				dialog.dismiss();
			}
		} else {
			// With neither button checked, a toast asks for a choice and the dialog stays open.
			Toast.makeText(MainActivity.getInstance2(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns Void so that it can be the Callable for TransactionManager. Each of the four blocks
	 * runs only when its flag is set: it fetches sync info for its table, stamps location,
	 * subcenter, user, time and transaction numbers, then calls createOrUpdate. The record and
	 * history are linked to currentScreening, which after a rescreen is the new screening.
	 */
	private Void saveAll() {
		if (recordChanged) {
			// Sync info is fetched per table for this patient; markPendingSaves has already
			// updated the counts.
			SyncInfo sync_info = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, patient.getId());
			healthRecord.setData(recordJson.toString());
			healthRecord.setTxnTime(new Date());
			healthRecord.setScreeningId(currentScreening);
			healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
			healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
			healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			healthRecord.setGlobalTxnNum(sync_info.getGlobalTxnNum());
			healthRecord.setIndvTxnNum(sync_info.getIndvTxnNum());
			healthRecordDao.createOrUpdate(healthRecord);
		}
		if (screeningChanged) {
			SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningTable, 0, patient.getId());
			currentScreening.setScreenedDate(visitDate);
			currentScreening.setFormDate(visitDate);
			currentScreening.setLatLong(MainActivity.getInstance2().getLocationString());
			currentScreening.setSubcenterId(ScreeningUtils.getSubcenter());
			currentScreening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			currentScreening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			currentScreening.setTxnTime(new Date());
			currentScreening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			currentScreening.setIndvTxnNum(syncInfo.getIndvTxnNum());
			screeningDao.createOrUpdate(currentScreening);
		}
		if (historyPending) {
			SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(historyTable, 0, patient.getId());
			currentHistory.setScreeningId(currentScreening);
			currentHistory.setScreenedDate(visitDate);
			currentHistory.setFormDate(visitDate);
			currentHistory.setLatLong(MainActivity.getInstance2().getLocationString());
			currentHistory.setSubcenterId(ScreeningUtils.getSubcenter());
			currentHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			currentHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			currentHistory.setTxnTime(new Date());
			currentHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			currentHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
			screeningHistoryDao.createOrUpdate(currentHistory);
		}
		// The flags record lives in the same health record table but gets its own sync info,
		// fetched after the earlier record save.
		if (flagsChanged) {
			SyncInfo sync_info = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, patient.getId());
			symptomRecord.setData(pendingFlags.toString());
			symptomRecord.setTxnTime(new Date());
			symptomRecord.setLatLong(MainActivity.getInstance2().getLocationString());
			symptomRecord.setSubcenterId(ScreeningUtils.getSubcenter());
			symptomRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			symptomRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
			symptomRecord.setGlobalTxnNum(sync_info.getGlobalTxnNum());
			symptomRecord.setIndvTxnNum(sync_info.getIndvTxnNum());
			healthRecordDao.createOrUpdate(symptomRecord);
		}
		// Runs inside the same transaction, so a failure here also rolls back the saves above.
		if (!rescreenStatus.isEmpty()) {
			ScreeningUtils.deactivateFollowUps(rescreenStatus);
		}

		return null;
	}

	/**
	 * For each of the four flags, a stored key checks yes or no, and a missing key leaves that
	 * group as it is. Checking a button fires onYesNoChanged: because bleeding between periods is
	 * set before post-menopausal, a true post-menopausal flag then clears it through
	 * onPostMenopausalYes. Excessive bleeding has no flag.
	 */
	private void populateFlags() {
		if (flagsJson.has(CbacFieldNames.getBloodDuringPeriod())) {
			if (flagsJson.optBoolean(CbacFieldNames.getBloodDuringPeriod())) {
				bleedingBetweenPeriodYes.setChecked(true);
			} else {
				bleedingBetweenPeriodNo.setChecked(true);
			}
		}
		if (flagsJson.has(CbacFieldNames.getBloodAfterMenopause())) {
			if (flagsJson.optBoolean(CbacFieldNames.getBloodAfterMenopause())) {
				postMenopausalYes.setChecked(true);
			} else {
				postMenopausalNo.setChecked(true);
			}
		}
		if (flagsJson.has(CbacFieldNames.getBloodAfterIntercourse())) {
			if (flagsJson.optBoolean(CbacFieldNames.getBloodAfterIntercourse())) {
				bleedingAfterIntercourseYes.setChecked(true);
			} else {
				bleedingAfterIntercourseNo.setChecked(true);
			}
		}
		if (flagsJson.has(CbacFieldNames.getFoulSmellVaginal())) {
			if (flagsJson.optBoolean(CbacFieldNames.getFoulSmellVaginal())) {
				foulSmellYes.setChecked(true);
			} else {
				foulSmellNo.setChecked(true);
			}
		}
		// Related symptoms is set last, because "no" clears every symptom group through
		// disableAllFields. For example, with only the foul-smell flag true, foulSmellYes is
		// checked and related symptoms becomes "yes".
		if (bleedingBetweenPeriodYes.isChecked() || postMenopausalYes.isChecked() || bleedingAfterIntercourseYes.isChecked() || foulSmellYes.isChecked()) {
			relatedSymptomsYes.setChecked(true);
		} else {
			relatedSymptomsNo.setChecked(true);
		}

	}

	/**
	 * Set in createView. RuntimeExceptionDao reports SQL failures as unchecked exceptions, so
	 * callers catch no SQLException.
	 */
	private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
	private RuntimeExceptionDao<screening, Integer>         screeningDao;
	private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;


	/**
	 * Runs only when the data has a "311" section. The date string is parsed with dateFormat, and
	 * a bad date throws ParseException, which is logged and leaves the remaining fields unfilled.
	 * Each setChecked fires onYesNoChanged, so the order of these blocks decides which answers
	 * stay shown; at the end disableFields locks the form.
	 */
	private void populateFromRecord() {
		try {
			recordJson = new JSONObject(healthRecord.getData());
			if (recordJson.has("311")) {
				symptomsJson = recordJson.getJSONObject("311");
				if (encrypted) {
					symptomsJson = CipherHelper.toTerms(symptomsJson);
				}
				String visitDateString = symptomsJson.optString("date");
				visitDate = dateFormat.parse(visitDateString);
				visitDateInput.setText(visitDateString);
				String remarksString = symptomsJson.optString("remarks");
				remarksInput.setText(remarksString);
				symptomsJson.optString("other");
				if (symptomsJson.has("anyIss")) {
					if (symptomsJson.optBoolean("anyIss")) {
						relatedSymptomsYes.setChecked(true);
					} else {
						relatedSymptomsNo.setChecked(true);
					}
				}
				if (symptomsJson.has("excessive")) {
					if (symptomsJson.optBoolean("excessive")) {
						excessiveBleedingYes.setChecked(true);
					} else {
						excessiveBleedingNo.setChecked(true);
					}
				}
				if (symptomsJson.has("postMeno")) {
					if (symptomsJson.optBoolean("postMeno")) {
						postMenopausalYes.setChecked(true);
					} else {
						postMenopausalNo.setChecked(true);
					}
				}
				if (symptomsJson.has("intercourse")) {
					if (symptomsJson.optBoolean("intercourse")) {
						bleedingAfterIntercourseYes.setChecked(true);
					} else {
						bleedingAfterIntercourseNo.setChecked(true);
					}
				}
				if (symptomsJson.has("foulSmell")) {
					if (symptomsJson.optBoolean("foulSmell")) {
						foulSmellYes.setChecked(true);
					} else {
						foulSmellNo.setChecked(true);
					}
				}
				if (symptomsJson.has("bwPeriod")) {
					if (symptomsJson.optBoolean("bwPeriod")) {
						bleedingBetweenPeriodYes.setChecked(true);
					} else {
						bleedingBetweenPeriodNo.setChecked(true);
					}
				}
				disableFields();
			}
		} catch (JSONException | ParseException e) {
			new ErrorLogger("Exception ", e);
		}
	}

	/**
	 * Works out which tables need saving and sends a per-table count to SyncManager. The screening
	 * is marked changed only while its workflow action id is numerically below that of "PHC
	 * Referred By ASHA": with ids 3 and 7 it is saved, and with 7 and 7 it is not.
	 */
	private void markPendingSaves(JSONObject answers, JSONObject symptomsJson) {
		LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
		int healthRecordCount = 0;
		int screeningCount = 0;
		int screeningHistoryCount = 0;
		int screeningStatus = Integer.parseInt(currentScreening.getWorkflowActionId().getId());
		int referredByASHAStatus = Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId());
		if (screeningStatus < referredByASHAStatus) {
			screeningChanged = true;
			screeningCount = 1;
		}
		try {
			// Both sides are coded forms when encryption is on, because collectAnswers encodes
			// both before calling here.
			if (!ScreeningUtils.jsonEquals(answers, symptomsJson)) {
				recordChanged = true;
				healthRecordCount = 1;
			}
		} catch (JSONException e) {
			new ErrorLogger("JSON Exception", e);
		}
		if (historyPending) {
			screeningHistoryCount = 1;
		}
		// An existing flags record is always marked changed, so the health-record pending count is
		// 1 or 2. For example, changed answers plus flags gives 2.
		if (symptomRecord != null) {
			try {
				if (encrypted) {
					// Encoded to codes before storing, matching the toTerms decoding done in
					// createView.
					flagsJson = CipherHelper.toCodes(flagsJson);
				}
				// The record's other sections stay; only "912" is replaced.
				pendingFlags = new JSONObject(symptomRecord.getData());
				pendingFlags.put("912", flagsJson);
				flagsChanged = true;
				healthRecordCount++;
			} catch (JSONException e) {
				new ErrorLogger("JSON Exception", e);
			}
		}
		// LinkedHashMap keeps the order: health record, screening, then history.
		map.put(healthRecordTable, healthRecordCount);
		map.put(screeningTable, screeningCount);
		map.put(historyTable, screeningHistoryCount);
		SyncManager.getInstance().updateSyncCounts(patient.getId(), map);
	}

	/**
	 * Builds a fresh screening, health record and history in memory; none is stored until saveAll.
	 * The screening starts at "Screening Initiated" with attribute -1, which createView reads as
	 * having no status. It touches widgets through resetForm, so views must be bound first.
	 */
	private void createNewScreening() {
		currentScreening = new screening();
		currentScreening.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));
		currentScreening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
		currentScreening.setIndividualId(patient);
		currentScreening.setId(UUID.randomUUID().toString());
		currentScreening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
		currentScreening.setCreatedTime(new Date());
		// A rescreen with a reason passes 2 to the id generator; every other case passes 1.
		if(!TextUtils.isEmpty(rescreenReasonText)){
			currentScreening.setProgramId(ScreeningUtils.generateScreeningId(patient.getId(), ScreeningUtils.diseaseCodes.get("Cervical"), 2));
		}else {
			currentScreening.setProgramId(ScreeningUtils.generateScreeningId(patient.getId(), ScreeningUtils.diseaseCodes.get("Cervical"), 1));
		}
		currentScreening.setAttributeId(-1);
		currentScreening.setLatLong(MainActivity.getInstance2().getLocationString());
		currentScreening.setSubcenterId(ScreeningUtils.getSubcenter());
		currentScreening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
		currentScreening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
		currentScreening.setTxnTime(new Date());

		// The new record has no data until collectAnswers fills recordJson and saveAll writes it.
		healthRecord = new health_record();
		healthRecord.setIndividualId(patient);
		healthRecord.setId(UUID.randomUUID().toString());
		healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));
		healthRecord.setHealthRecordTypeId(301);
		healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
		healthRecord.setCreatedTime(new Date());

		// historyPending makes saveAll store this history linked to the new screening.
		currentHistory = new screening_history();
		currentHistory.setId(UUID.randomUUID().toString());
		currentHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));
		currentHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
		currentHistory.setIndividualId(patient);
		currentHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
		currentHistory.setCreatedTime(new Date());
		historyPending = true;

		// The rescreen button is disabled so only one replacement screening can be made on this
		// view.
		rescreenButton.setEnabled(false);
		resetForm();
	}

	/**
	 * Needs at least one CBAC record and one exam record from ScreeningFragment, and reads the
	 * first of each list. CBAC age comes from the CBAC date key in section "911", parsed as
	 * day-month-year, or else from the record's transaction time. Dividing by 86400000, the
	 * milliseconds in a day, truncates: 36 hours gives 1 day.
	 */
	private void onRescreenClick() {
		Date screenceningDate = new Date();
		try {
			Date todaysDate = new Date();
			List<health_record> cbac_records = ScreeningFragment.getInstance().getCbacRecords();
			List<health_record> screened_records = ScreeningFragment.getInstance().getExamRecords();

			if (cbac_records != null && cbac_records.size() > 0) {
				if (screened_records != null && screened_records.size() > 0) {

					JSONObject cbacDate = new JSONObject(cbac_records.get(0).getData()).getJSONObject("911");
					long days911 = 0;
					if (cbacDate.has(CbacFieldNames.getCbacCurDate())) {
						Date curDate2 = (new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)).parse(cbacDate.optString(CbacFieldNames.getCbacCurDate()));
						long time = todaysDate.getTime() - curDate2.getTime();
						days911 = time / 86400000;
					} else {
						// Transaction time is parsed with a date-and-time pattern, unlike the
						// day-month-year date in section "911".
						Date curDate2 = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).parse(cbac_records.get(0).getTxnTime());
						long time = todaysDate.getTime() - curDate2.getTime();
						days911 = time / 86400000;
					}
					long days_screend = screenceningDate.getTime() - currentScreening.getScreenedDate().getTime();
					long curDate = days_screend / 86400000;

					// CBAC older than 182 days; screened within the last 1825 days needs a reason to rescreen
					if (days911 >= 182L) {
						ScreeningUtils.showRescreenCbacDialog();
					} else if (curDate < 1825L) {
						// The reason spinner starts disabled and is enabled only when "yes" is
						// checked, through the shared listener. The rescreenReasonSpinner field is
						// pointed at this dialog's spinner, which onRescreenReasonSubmit reads.
						final Dialog onRescreenReason = new Dialog(MainActivity.getInstance2());
						onRescreenReason.setContentView(R.layout.dialog_re_screen_reason);
						onRescreenReason.setTitle(R.string.lbl_confirm_re_screening);
						onRescreenReason.setCancelable(true);
						Window window = onRescreenReason.getWindow();
						Objects.requireNonNull(window).setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
						RadioGroup rgReScreenReason = onRescreenReason.findViewById(R.id.rg_rescreening_reason);
						rgReScreenReason.setOnCheckedChangeListener(checkedChangeListener);
						RadioButton rbReScreenReasonNo = onRescreenReason.findViewById(R.id.rb_re_screening_reason_no);
						RadioButton rbReScreenReasonYes = onRescreenReason.findViewById(R.id.rb_re_screening_reason_yes);
						rescreenReasonSpinner = onRescreenReason.findViewById(R.id.sp_re_screen_reason);
						rescreenReasonSpinner.setEnabled(false);
						ArrayAdapter<String> rescreenReasonAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.rescreenReason));
						rescreenReasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						rescreenReasonSpinner.setAdapter(rescreenReasonAdapter);
						onRescreenReason.show();
						Button btnReScreenSubmit = (Button) onRescreenReason.findViewById(R.id.btn_re_screen_reason_submit);
						btnReScreenSubmit.setOnClickListener(view -> onRescreenReasonSubmit(rbReScreenReasonYes, rbReScreenReasonNo, onRescreenReason, view));
						Button btnReScreenCancel = (Button) onRescreenReason.findViewById(R.id.btn_re_screen_reason_cancel);
						btnReScreenCancel.setOnClickListener(view -> dismissDialog(onRescreenReason, view));
					} else {
						// Old enough for rescreening without a reason: the old id is kept before
						// createNewScreening replaces currentScreening.
						nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
						rescreenStatus = currentScreening.getId();
						createNewScreening();
					}
				} else {

					// A CBAC record exists but no exam record.
					ScreeningUtils.showRescreenPeExamDialog();
				}
			} else {
				ScreeningUtils.showRescreenCbacDialog();
			}

		} catch (ParseException | JSONException e) {
			// Parse and JSON failures are logged, and no dialog or rescreen follows.
			new ErrorLogger(e.getMessage());
		}
	}

	private static void dismissDialog(Dialog onRescreenReason, View view) {
		onRescreenReason.dismiss();
	}

	/**
	 * After a successful save, VIA-trained users go to cervical step 2 and the others go to step
	 * 4.
	 */
	private void saveSymptoms() {
		try {
			// All writes in saveAll run in one transaction, so a failure rolls back every table.
			// On failure the exception is logged and the form stays open without the toast or
			// the navigation below.
			TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> saveAll());
		} catch (SQLException e) {
			new ErrorLogger(e.getMessage());
			return;
		}
		Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.cervical_symptoms_register_updated), Toast.LENGTH_SHORT).show();
		if (SessionPrefs.getBooleanPreference("isVIATrained")) {
			ScreeningFragment.getInstance().showCervicalStep(2);
		} else {
			ScreeningFragment.getInstance().showCervicalStep(4);
		}
	}

	/**
	 * A date is the only required field; the error background stays until openDatePicker resets
	 * it.
	 */
	private void onSaveClick() {
		if (this.visitDateInput.getText().toString().isEmpty()) {
			Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.date)
					+ " " + MainActivity.getInstance2().getString(R.string.mandatory_common), Toast.LENGTH_LONG).show();
			visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
		} else {
			collectAnswers();
			saveSymptoms();
		}
	}

	/**
	 * Merges into the JSON already in summary slot 3. Related symptoms "no" sets all four flags
	 * false. Each yes/no question writes its answer and, except excessive bleeding, its flag; an
	 * unanswered question leaves whatever value its key held before. markPendingSaves runs after
	 * the try, so it runs even when a JSON step fails.
	 */
	private void collectAnswers() {
		try {
			JSONObject currentItemJson;
			if (!ScreeningFragment.getInstance().getSummary(3).isEmpty()) {
				currentItemJson = new JSONObject(ScreeningFragment.getInstance().getSummary(3));
			} else {
				currentItemJson = new JSONObject();
			}
			answersJson.put("date", this.visitDateInput.getText().toString());
			if (this.relatedSymptomsYes.isChecked()) {
				answersJson.put("anyIss", true);
			} else if (this.relatedSymptomsNo.isChecked()) {
				answersJson.put("anyIss", false);
				flagsJson.put(CbacFieldNames.getBloodAfterMenopause(), false);
				flagsJson.put(CbacFieldNames.getBloodAfterIntercourse(), false);
				flagsJson.put(CbacFieldNames.getFoulSmellVaginal(), false);
				flagsJson.put(CbacFieldNames.getBloodDuringPeriod(), false);
			}
			if (this.excessiveBleedingYes.isChecked()) {
				answersJson.put("excessive", true);
				// Excessive bleeding "yes" assigns the summary and later answers append to it; for
				// example, excessive bleeding and foul smell give the two labels, each followed by
				// ", ".
				this.symptomsSummary = MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_excessive_bleeding_period) + ", ";
			} else if (this.excessiveBleedingNo.isChecked()) {
				answersJson.put("excessive", false);
			}
			if (this.postMenopausalYes.isChecked()) {
				answersJson.put("postMeno", true);
				this.symptomsSummary += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_postmenopausal_bleeding) + ", ";
				flagsJson.put(CbacFieldNames.getBloodAfterMenopause(), true);
			} else if (this.postMenopausalNo.isChecked()) {
				answersJson.put("postMeno", false);
				flagsJson.put(CbacFieldNames.getBloodAfterMenopause(), false);
			}
			if (this.bleedingAfterIntercourseYes.isChecked()) {
				answersJson.put("intercourse", true);
				this.symptomsSummary += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_after_intercourse) + ", ";
				flagsJson.put(CbacFieldNames.getBloodAfterIntercourse(), true);
			} else if (this.bleedingAfterIntercourseNo.isChecked()) {
				answersJson.put("intercourse", false);
				flagsJson.put(CbacFieldNames.getBloodAfterIntercourse(), false);
			}
			if (this.foulSmellYes.isChecked()) {
				answersJson.put("foulSmell", true);
				this.symptomsSummary += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_foul_smelling_discharge) + ", ";
				flagsJson.put(CbacFieldNames.getFoulSmellVaginal(), true);
			} else if (this.foulSmellNo.isChecked()) {
				answersJson.put("foulSmell", false);
				flagsJson.put(CbacFieldNames.getFoulSmellVaginal(), false);
			}
			if (this.bleedingBetweenPeriodYes.isChecked()) {
				answersJson.put("bwPeriod", true);
				this.symptomsSummary += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_between_period) + ", ";
				flagsJson.put(CbacFieldNames.getBloodDuringPeriod(), true);
			} else if (this.bleedingBetweenPeriodNo.isChecked()) {
				answersJson.put("bwPeriod", false);
				flagsJson.put(CbacFieldNames.getBloodDuringPeriod(), false);
			}
			// Remarks are only written when not empty, so clearing the field leaves any earlier
			// remarks key in the answers.
			if (!this.remarksInput.getText().toString().isEmpty()) {
				answersJson.put("remarks", this.remarksInput.getText().toString());
			}
			// The answers are encrypted when encryption is on; the summary key stays plain.
			String remarksString = "Symptoms_Remarks";
			if (encrypted) {
				answersJson = CipherHelper.toCodes(answersJson);
				symptomsJson = CipherHelper.toCodes(symptomsJson);
			}
			recordJson.put("311", answersJson);
			currentItemJson.put("311", this.symptomsSummary);
			currentItemJson.put(remarksString, this.remarksInput.getText().toString());
			// Slot 3 holds this step's summary; resetForm clears it.
			ScreeningFragment.getInstance().setSummary(currentItemJson.toString(), 3);
		} catch (JSONException e) {
			new ErrorLogger("JSON Exception", e);
		}
		markPendingSaves(answersJson, symptomsJson);
	}
	/**
	 * Clears the inputs, the summary slot and the status text, and starts new JSON objects.
	 * enableDefaults then checks "no" for related symptoms, which clears and locks the symptom
	 * questions, and populateFlags re-applies the stored flags, which may switch it back to "yes".
	 */
	private void resetForm() {
		visitDate = null;
		this.visitDateInput.setText("");
		this.remarksInput.setText("");
		this.relatedSymptomsGroup.clearCheck();
		this.postMenopausalGroup.clearCheck();
		this.excessiveBleedingGroup.clearCheck();
		this.bleedingAfterIntercourseGroup.clearCheck();
		this.bleedingBetweenPeriodGroup.clearCheck();
		this.foulSmellGroup.clearCheck();
		ScreeningFragment.getInstance().setStatusText("");
		ScreeningFragment.getInstance().setSummary("", 3);
		symptomsJson = new JSONObject();
		recordJson = new JSONObject();
		answersJson = new JSONObject();
		enableDefaults();
		populateFlags();
	}

	/**
	 * Locks the date, every answer and the remarks for a record that is already filled; the save
	 * button is not touched.
	 */
	private void disableFields() {
		this.visitDateInput.setEnabled(false);
		this.relatedSymptomsYes.setEnabled(false);
		this.relatedSymptomsNo.setEnabled(false);
		this.excessiveBleedingYes.setEnabled(false);
		this.excessiveBleedingNo.setEnabled(false);
		this.postMenopausalYes.setEnabled(false);
		this.postMenopausalNo.setEnabled(false);
		this.bleedingAfterIntercourseYes.setEnabled(false);
		this.bleedingAfterIntercourseNo.setEnabled(false);
		this.foulSmellYes.setEnabled(false);
		this.foulSmellNo.setEnabled(false);
		this.bleedingBetweenPeriodYes.setEnabled(false);
		this.bleedingBetweenPeriodNo.setEnabled(false);
		this.remarksInput.setEnabled(false);
		this.excessiveBleedingLabel.setEnabled(false);
		this.bleedingBetweenPeriodLabel.setEnabled(false);
		this.bleedingAfterIntercourseLabel.setEnabled(false);
		this.excessiveFoulSmellingLabel.setEnabled(false);
		this.postMenopausalLabel.setEnabled(false);
	}

	/**
	 * Unlocks just the two questions that onPostMenopausalYes locks.
	 */
	private void enableYesFields() {
		this.excessiveBleedingYes.setEnabled(true);
		this.excessiveBleedingNo.setEnabled(true);
		this.excessiveBleedingLabel.setEnabled(true);
		this.bleedingBetweenPeriodYes.setEnabled(true);
		this.bleedingBetweenPeriodNo.setEnabled(true);
		this.bleedingBetweenPeriodLabel.setEnabled(true);
	}

	/**
	 * Clears the five symptom groups as well as locking them, so collectAnswers finds none of them
	 * checked; the related-symptoms group itself stays enabled.
	 */
	private void disableAllFields() {
		this.postMenopausalGroup.clearCheck();
		this.excessiveBleedingGroup.clearCheck();
		this.bleedingAfterIntercourseGroup.clearCheck();
		this.foulSmellGroup.clearCheck();
		this.bleedingBetweenPeriodGroup.clearCheck();
		this.excessiveBleedingLabel.setEnabled(false);
		this.bleedingAfterIntercourseLabel.setEnabled(false);
		this.bleedingBetweenPeriodLabel.setEnabled(false);
		this.excessiveFoulSmellingLabel.setEnabled(false);
		this.postMenopausalLabel.setEnabled(false);
		this.excessiveBleedingYes.setEnabled(false);
		this.excessiveBleedingNo.setEnabled(false);
		this.bleedingAfterIntercourseYes.setEnabled(false);
		this.bleedingAfterIntercourseNo.setEnabled(false);
		this.postMenopausalYes.setEnabled(false);
		this.postMenopausalNo.setEnabled(false);
		this.foulSmellYes.setEnabled(false);
		this.foulSmellNo.setEnabled(false);
		this.bleedingBetweenPeriodYes.setEnabled(false);
		this.bleedingBetweenPeriodNo.setEnabled(false);
		this.remarksInput.setEnabled(false);
	}

	/**
	 * When SessionPrefs reports the user as not VIA trained, shows an alert that only has an OK
	 * button.
	 */
	private void checkViaTraining() {
		if (!SessionPrefs.getBooleanPreference("isVIATrained")) {
			AlertDialog.Builder viaCaptureAlert = new AlertDialog.Builder(MainActivity.getInstance2());
			viaCaptureAlert.setMessage(MainActivity.getInstance2().getString(R.string.no_via_alert));
			viaCaptureAlert.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), (dialogInterface, i) -> onViaAlertConfirm(dialogInterface, i));
			viaCaptureAlert.create().show();
		}
	}

	/**
	 * Checking "no" fires onYesNoChanged, which clears and locks the symptom questions.
	 */
	private void enableDefaults() {
		this.relatedSymptomsYes.setEnabled(true);
		this.relatedSymptomsNo.setEnabled(true);
		this.visitDateInput.setEnabled(true);
		this.remarksInput.setEnabled(true);
		this.relatedSymptomsNo.setChecked(true);
	}

	/**
	 * Clears and locks excessive bleeding and bleeding between periods; the other questions keep
	 * their answers.
	 */
	private void onPostMenopausalYes() {
		this.excessiveBleedingGroup.clearCheck();
		this.excessiveBleedingYes.setEnabled(false);
		this.excessiveBleedingNo.setEnabled(false);
		this.excessiveBleedingLabel.setEnabled(false);
		this.bleedingBetweenPeriodGroup.clearCheck();
		this.bleedingBetweenPeriodYes.setEnabled(false);
		this.bleedingBetweenPeriodNo.setEnabled(false);
		this.bleedingBetweenPeriodLabel.setEnabled(false);
	}

	/**
	 * Unlocks every symptom question and the remarks without changing any answers.
	 */
	private void enableSymptomFields() {
		this.excessiveBleedingLabel.setEnabled(true);
		this.bleedingAfterIntercourseLabel.setEnabled(true);
		this.bleedingBetweenPeriodLabel.setEnabled(true);
		this.excessiveFoulSmellingLabel.setEnabled(true);
		this.postMenopausalLabel.setEnabled(true);
		this.excessiveBleedingYes.setEnabled(true);
		this.excessiveBleedingNo.setEnabled(true);
		this.bleedingAfterIntercourseYes.setEnabled(true);
		this.bleedingAfterIntercourseNo.setEnabled(true);
		this.postMenopausalYes.setEnabled(true);
		this.postMenopausalNo.setEnabled(true);
		this.foulSmellYes.setEnabled(true);
		this.foulSmellNo.setEnabled(true);
		this.bleedingBetweenPeriodYes.setEnabled(true);
		this.bleedingBetweenPeriodNo.setEnabled(true);
		this.remarksInput.setEnabled(true);
	}

	/**
	 * Must run before any method that uses a widget. Only the related-symptoms and post-menopausal
	 * groups get the checked-change listener; the other groups do not affect any other field.
	 */
	private void bindViews(View view) {
		this.visitDateInput = view.findViewById(R.id.cervix_symptom_visit_date_input);
		this.visitDateInput.setFocusable(false);
		visitDateInput.setOnClickListener(this::openDatePicker);
		this.nextScreenText = view.findViewById(R.id.txt_cervical_next_screen);
		this.rescreenButton = view.findViewById(R.id.btn_cervical_rescreening);
		ImageButton rescreenInfo = view.findViewById(R.id.cervical_rescreen_info);
		rescreenInfo.setOnClickListener(this::showRescreenInfo);
		this.excessiveBleedingLabel = view.findViewById(R.id.excessive_bleeding_during_period);
		this.bleedingBetweenPeriodLabel = view.findViewById(R.id.bleeding_between_period);
		this.bleedingAfterIntercourseLabel = view.findViewById(R.id.bleeding_after_intercourse);
		this.excessiveFoulSmellingLabel = view.findViewById(R.id.excessive_foul_smelling);
		this.postMenopausalLabel = view.findViewById(R.id.post_menopausal_bleeding);
		this.relatedSymptomsGroup = view.findViewById(R.id.cervix_symptoms_related_symptoms_yes_no);
		this.relatedSymptomsGroup.setOnCheckedChangeListener(checkedChangeListener);
		this.relatedSymptomsYes = view.findViewById(R.id.cervix_symptoms_related_symptoms_yes);
		this.relatedSymptomsNo = view.findViewById(R.id.cervix_symptoms_related_symptoms_no);
		this.excessiveBleedingGroup = view.findViewById(R.id.excessive_bleeding_period_yes_no);
		this.excessiveBleedingYes = view.findViewById(R.id.excessive_bleeding_period_yes);
		this.excessiveBleedingNo = view.findViewById(R.id.excessive_bleeding_period_no);
		this.postMenopausalGroup = view.findViewById(R.id.postmenopausal_bleeding_yes_no);
		this.postMenopausalGroup.setOnCheckedChangeListener(checkedChangeListener);
		this.postMenopausalYes = view.findViewById(R.id.postmenopausal_bleeding_yes);
		this.postMenopausalNo = view.findViewById(R.id.postmenopausal_bleeding_no);
		this.bleedingAfterIntercourseGroup = view.findViewById(R.id.bleeding_after_intercourse_yes_no);
		this.bleedingAfterIntercourseYes = view.findViewById(R.id.bleeding_after_intercourse_yes);
		this.bleedingAfterIntercourseNo = view.findViewById(R.id.bleeding_after_intercourse_no);
		this.foulSmellGroup = view.findViewById(R.id.foul_smelling_discharge_yes_no);
		this.foulSmellYes = view.findViewById(R.id.foul_smelling_discharge_yes);
		this.foulSmellNo = view.findViewById(R.id.foul_smelling_discharge_no);
		this.bleedingBetweenPeriodGroup = view.findViewById(R.id.bleeding_between_period_yes_no);
		this.bleedingBetweenPeriodYes = view.findViewById(R.id.bleeding_between_period_yes);
		this.bleedingBetweenPeriodNo = view.findViewById(R.id.bleeding_between_period_no);
		this.remarksInput = view.findViewById(R.id.cervical_symptoms_remarks);
		this.remarksInput.setOnTouchListener((view1, motionEvent) -> onRemarksTouch(view1, motionEvent));
		Button backButton = view.findViewById(R.id.cancer_cervix_symptoms_back);
		backButton.setOnClickListener((view1)-> onBackClick(view1));
		this.saveButton = view.findViewById(R.id.cancer_cervix_symptoms_save);
		this.rescreenButton.setOnClickListener(this.clickListener);
		this.saveButton.setOnClickListener(this.clickListener);
	}
	/**
	 * Only stores the date and resets the background; onSaveClick checks the input's text, not
	 * this field.
	 */
	private void onDatePicked(Date date) {
		visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
		visitDate = date;
		visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
	}

	/**
	 * Reads the encryption setting, inflates and binds the views, gets the DAOs, loads the flags
	 * and the newest screening, then shows any alerts. Without a screening it creates one; with
	 * one it locks the date, loads or creates the record, and sets the rescreen message and status
	 * text.
	 */
	public View createView() {
		encrypted = CipherHelper.isEhrEnabled();
		View createView = ((Activity)context).getLayoutInflater().inflate(R.layout.cancer_cervix_symptoms, null);
		patient = PatientLandingFragment.getInstance().getIndividual();
		bindViews(createView);
		healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
		screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
		screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();
		try {
			// Newest type 902 record by TXN_TIME. The explicit IS NULL is needed because in SQL a
			// NULL ind_state makes "!= 2" unknown, which would drop the row.
			List<health_record> flagRecords = healthRecordDao.queryBuilder().orderBy("TXN_TIME", false).where().eq("individual_id", patient.getId()).and()
					.raw("( ind_state IS NULL OR ind_state != 2)")
					.and().eq("health_record_type_id", 902).query();
			symptomRecord = flagRecords.isEmpty() ? null : flagRecords.get(0);
			try {
				if (symptomRecord != null) {
					// getJSONObject throws when "912" is missing; the error is logged and
					// flagsJson stays empty.
					flagsJson = new JSONObject(symptomRecord.getData()).getJSONObject("912");
					if (encrypted) {
						flagsJson = CipherHelper.toTerms(flagsJson);
					}
				}
			} catch (JSONException e) {
				new ErrorLogger("JSON Exception ", e);
			}
			populateFlags();
			// Newest cervical screening by screened date, with the same ind_state rule as above.
			List<screening> screeningList = screeningDao.queryBuilder().orderBy("screened_date", false).where()
					.eq("individual_id", patient.getId()).and()
					.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical")).and()
					.raw("( ind_state IS NULL OR ind_state != 2)")
					.query();
			if (screeningList != null && screeningList.size() > 0) {
				currentScreening = screeningList.get(0);
				// Records linked to that screening; the first one is used.
				List<health_record> healthRecords = healthRecordDao.queryBuilder().where().eq("individual_id", patient.getId()).and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.and().eq("screening_id", currentScreening.getId())
						.and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical")).query();
				visitDate = currentScreening.getScreenedDate();
				visitDateInput.setText(dateFormat.format(visitDate));
				visitDateInput.setEnabled(false);
				if (healthRecords != null && !healthRecords.isEmpty()) {
					healthRecord = healthRecords.get(0);
					populateFromRecord();
				} else {
					healthRecord = new health_record();
					healthRecord.setIndividualId(patient);
					healthRecord.setId(UUID.randomUUID().toString());
					healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));
					healthRecord.setHealthRecordTypeId(301);
					healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
					healthRecord.setCreatedTime(new Date());
				}
				// When rescreening is not allowed the button is disabled and the not-eligible text
				// is shown. Otherwise the due date is the screened date plus 1825 days.
				if (!ScreeningUtils.needsRescreen(currentScreening, 2)) {
					rescreenButton.setEnabled(false);
					dueMessage = context.getResources().getString(R.string.rescreen_non_eligible);
				} else {
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(currentScreening.getScreenedDate());
					calendar.add(Calendar.DATE, 1825);
					dueDate = calendar.getTime();
					// This formatter has no locale argument, so it uses the device's default
					// locale.
					dueMessage = String.format("%s %s", context.getResources().getString(R.string.rescreen_due),
							new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()));
				}
				// Below "PHC Referred By ASHA", the status text comes from the attribute id
				// through findKeyByValue, and "Suspected And Referred" is shown as
				// "referred_for_screening" to users who are not VIA trained. At or above it, the
				// workflow action's text is shown.
				if (Integer.parseInt(currentScreening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
					if (currentScreening.getAttributeId() >= 0) {
						String screeningStatus = ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, currentScreening.getAttributeId());
						if (screeningStatus.equals("Suspected And Referred") && !SessionPrefs.getBooleanPreference("isVIATrained")) {
							screeningStatus = "referred_for_screening";
						}
						ScreeningFragment.getInstance().setStatusText(screeningStatus);
					} else {
						ScreeningFragment.getInstance().setStatusText("");
					}
				} else {
					ScreeningFragment.getInstance().setStatusText(currentScreening.getWorkflowActionId().getAction());
				}
			} else {
				// No cervical screening yet, so a new one is made.
				createNewScreening();
			}
		} catch (ParseException e) {
			new ErrorLogger("Parse Exception", e);
		} catch (SQLException throwables) {
			// A SQL failure is rethrown as unchecked, while a parse failure is only logged.
			throw new RuntimeException(throwables);
		}
		// With no stored VIA-trained preference the VIA popup is shown. Otherwise, screenings at
		// or past the referred action show the portal message, and then the VIA training check
		// runs.
		if (!PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance2()).contains("isVIATrained")) {
			SettingsDialogs.showViaPopup();
		} else {
			if (Integer.parseInt(currentScreening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
				AlertDialog.Builder portalAlert = new AlertDialog.Builder(MainActivity.getInstance2());
				portalAlert.setMessage(MainActivity.getInstance2().getResources().getString(R.string.portal_screened_message));
				portalAlert.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), (dialogInterface, i) -> onPortalAlertConfirm(dialogInterface, i));
				portalAlert.create().show();
			}
			checkViaTraining();
		}
		saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
		return createView;
	}

	/**
	 * Shows the message set in createView or the constructor.
	 */
	private void showRescreenInfo(View view) {
		Toast.makeText(MainActivity.getInstance2(), dueMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Back returns to the landing view without saving.
	 */
	private static void onBackClick(View view){
		ScreeningFragment.getInstance().loadLanding();
	}

	/**
	 * OK only closes the VIA alert.
	 */
	private static void onViaAlertConfirm(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}

	/**
	 * OK only closes the portal alert.
	 */
	private static void onPortalAlertConfirm(DialogInterface dialogInterface, int i) {
		dialogInterface.cancel();
	}
}
