/*
 * Runs the referral step that closes an oral screening: the user says whether to refer, picks a
 * facility level, and can add other text and remarks. createView loads the individual's newest
 * Oral screening and its health record, fills and may lock the form, and shows a summary of
 * symptoms and exam findings. On save, onSaveClick checks the input, collectForm writes the
 * answers into formJson under key "113", and updateVisitCounts sets the new workflow action, the
 * changed flags and the row counts. After an optional confirmation, saveReferral reports those
 * counts and calls saveRecords in one database transaction. Fields carry state between these
 * steps, so their order matters.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.AppConstants;
import app.util2.ScreeningUtils;

import app.records.FacilityLevel;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

import app.help.PatientLandingFragment;

/**
 * One instance backs one inflated form; the context given to the constructor must be an Activity,
 * since createView casts it.
 */
public class CancerReferralView {
    /**
     * The four DAOs are fetched from the activity's database helper in createView, so the save
     * path needs createView to have run first.
     */
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    private RadioButton radioYes, radioNo;
    private Spinner referredToSpinner;
    ArrayAdapter<CharSequence> referredToAdapter;
    private TextView referredToLabel;
    private TextView otherLabel;
    private EditText otherEdit, remarksEdit;
    private Button followupButton, backButton, saveButton;
    /**
     * The patient taken from PatientLandingFragment in createView; its id keys every query and
     * every SyncManager request here.
     */
    private individual individual;
    /**
     * The newest matching Oral screening, or null when createView finds none.
     */
    screening screening;
    health_record healthRecord;
    follow_up followUp;
    private JSONObject referJson;
    /**
     * Starts as the "Screening Initiated" action; createView replaces it with the loaded
     * screening's action. It keeps the status from before this form changed anything, and the
     * history-row tests in updateVisitCounts and saveRecords compare against it.
     */
    private String initialStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();
    /**
     * The whole health record data. populateForm replaces it with the parsed saved data and
     * collectForm adds the "113" section, so other sections survive a save. For a new record it
     * holds only "113".
     */
    private JSONObject formJson = new JSONObject();
    private Context context;
    /**
     * Table names come from the ORMLite annotations and serve as keys both for SyncManager and for
     * the count map.
     */
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
       String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Set only to true, by updateVisitCounts; saveRecords writes a table only when its flag is
     * set.
     */
    boolean screeningChanged = false;
    boolean healthRecordChanged = false;
	   Long lastUpdated = System.currentTimeMillis();
    /**
     * Set by showResultDialog when any summary section has content; onSaveClick then refuses a
     * "No" answer.
     */
    boolean hasSymptoms = false;
    /**
     * Built by updateVisitCounts and handed to SyncManager by saveReferral.
     */
    private LinkedHashMap<String, Integer> pendingCounts;

    /**
     * Only keeps the context; views and data are loaded in createView.
     */
    public CancerReferralView(Context context) {
        this.context = context;
    }

    /**
     * Writes what updateVisitCounts marked as changed. Before each row, it draws fresh transaction
     * numbers from SyncManager for that table and individual. It runs inside the transaction
     * opened by saveReferral.
     */
    private Void saveRecords() {
        if (healthRecordChanged) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, individual.getId());
            // formJson must already hold collectForm's "113" section, or the stored data lacks
            // this form's answers.
            healthRecord.setData(formJson.toString());
            healthRecord.setTxnTime(new Date());
            healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(healthRecord);
        }
        if (screeningChanged) {
            // Only the transaction numbers are stamped here; the workflow action and attribute
            // were set earlier by updateVisitCounts and the save handlers.
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningTable, 0, individual.getId());
            screening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screening.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningDao.createOrUpdate(screening);
        }
        // Up to two history rows are written. The first, carrying "Screening Completed", is
        // written only when the condition below holds. The second records the screening's new
        // workflow action.
        if (historyChanged) {
            // The same test appears in updateVisitCounts, so heb there matches the rows written
            // here. Example: loaded as "Screening Initiated" and now "PHC Referred", so the first
            // half holds and a "Screening Completed" row goes in before the referral row.
            if ((initialStatus.equals(ScreeningUtils.workflowActions.get("Screening Initiated").getAction()) && !screening.getWorkflowActionId().getAction().equals( ScreeningUtils.workflowActions.get("Screening Completed").getAction())) || !ScreeningUtils.hasCompletedScreening(screening.getId())) {
                SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
                screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID().toString());
                screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral").intValue());
                // Whichever half of the outer test held, this row ends up with the "Screening
                // Completed" action.
                if(initialStatus.equals(ScreeningUtils.workflowActions.get("Screening Initiated").getAction()) && !screening.getWorkflowActionId().getAction().equals( ScreeningUtils.workflowActions.get("Screening Completed").getAction())){
                    screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
                }
                else {
                    if(!ScreeningUtils.hasCompletedScreening(screening.getId()))
                        screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
                }
                screeningHistory.setIndividualId(individual);
                screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                screeningHistory.setCreatedTime(new Date());
                screeningHistory.setScreeningId(screening);
                screeningHistory.setScreenedDate(screening.getScreenedDate());
                screeningHistory.setFormDate(screening.getFormDate());
                screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
                screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
                screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                screeningHistory.setTxnTime(new Date());
                screeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
                screeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
                screeningHistoryDao.createOrUpdate(screeningHistory);
            }
            // Needs the action to have moved away from the loaded one and not to be "Screening
            // Completed". Example: "Screening Initiated" to "DH Referred" writes this row. A "No"
            // answer, which sets "Screening Completed", skips it.
            if(!initialStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get("Screening Completed").getAction())) {
                // Each row takes its own getSyncInfo call, so the two history rows get
                // consecutive transaction numbers rather than sharing one.
                SyncInfo syncInfo1 = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
                screening_history _screeningHistory =  new screening_history();
                _screeningHistory.setId(UUID.randomUUID().toString());
                _screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral").intValue());
                _screeningHistory.setWorkflowActionId(screening.getWorkflowActionId() );
                _screeningHistory.setIndividualId(individual);
                _screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                _screeningHistory.setCreatedTime(new Date());
                _screeningHistory.setScreeningId(screening);
                _screeningHistory.setScreenedDate(screening.getScreenedDate());
                _screeningHistory.setFormDate(screening.getFormDate());
                _screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
                _screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
                _screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                _screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                _screeningHistory.setTxnTime(new Date());
                _screeningHistory.setGlobalTxnNum(syncInfo1.getGlobalTxnNum());
                _screeningHistory.setIndvTxnNum(syncInfo1.getIndvTxnNum());
                screeningHistoryDao.createOrUpdate(_screeningHistory);

            }

        }
	    // followUpNeeded is set only in onConfirmReferral, so a follow-up is created only after a
	    // "Yes" referral is confirmed.
	    if (followUpNeeded) {
            createFollowUp(1);
        }
		// Runs on every save, with or without a new follow-up; this draw is the unconditional
		// follow_up count added in updateVisitCounts.
		SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
        ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.RES.toString(), ScreeningUtils.diseaseCodes.get("Oral").intValue(), syncInfo.getGlobalTxnNum(), syncInfo.getIndvTxnNum(),1);

        return null;
    }

    /**
     * Closing the summary leads to the same follow-up action screen that showResultDialog opens
     * directly when nothing is shown.
     */
    private static void dismissDialog(Dialog alertLabelActionDialogView, View view) {
        alertLabelActionDialogView.cancel();
        ScreeningFragment.getInstance().showFollowupAction();
    }

    /**
     * Needs bound views and a loaded healthRecord. "Yes" is pre-checked and the inputs are locked
     * when the screening's workflow id is at or above that of "PHC Referred By ASHA".
     */
    private void populateForm() {
        // Ids are compared as parsed integers, so this ordering depends on the numeric ids of the
        // workflow actions.
        radioYes.setChecked(Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId()));
        if (radioYes.isChecked()) {
            disableInputs();
        }

        try {
            // Keeping the parsed object as formJson lets collectForm add to the stored sections
            // instead of replacing them.
            formJson = new JSONObject(healthRecord.getData());
            // A saved "113" section means this form was already submitted, so its answers are
            // shown read-only.
            if (formJson.has("113")) {
                referJson = formJson.getJSONObject("113");
                remarksEdit.setText(referJson.optString("remarks"));
                String referredTo = referJson.optString("refTo");
                // refTo holds a key from referred_to_options_key. Its index there is used as the
                // spinner position, because collectForm maps positions back through the same keys
                // array while the adapter shows referred_to_options.
                if (referredTo != null) {
                    int pos = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.referred_to_options_key, referredTo);
                    ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options, pos);
                    referredToSpinner.setSelection(pos);
                }
                otherEdit.setText(referJson.optString("refOther"));
                disableInputs();
            }
            else if (radioYes.isChecked()) {
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3301) {
                    referredToSpinner.setSelection(1);
                } else if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3401) {
                    referredToSpinner.setSelection(2);
                } else
                    referredToSpinner.setSelection(3);
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
    }

    /**
     * Builds a fresh "113" object from the inputs. Empty text and spinner position 0 are left out,
     * so those keys are absent rather than empty. Example: blank remarks, position 2 and "Yes"
     * give {"refTo": key at index 2, "isRefer": true}.
     */
    private void collectForm() {
        JSONObject json = new JSONObject();
        try {
            if (!remarksEdit.getText().toString().isEmpty())
                json.put("remarks", remarksEdit.getText().toString());
            if (referredToSpinner.getSelectedItemPosition() > 0) {
                json.put("refTo", String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));
            }
            if (!otherEdit.getText().toString().isEmpty())
                json.put("refOther", otherEdit.getText().toString());
        } catch (JSONException e) {
            new ErrorLogger("Exception", e);
        }

        // isRefer is left out when neither radio button is checked.
        try {
            if (radioYes.isChecked())
                json.put("isRefer", true);
            else if (radioNo.isChecked())
                json.put("isRefer", false);
            // put replaces any earlier "113" section in full; the other keys of formJson are
            // untouched.
            formJson.put("113", json);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
    }

    private void saveReferral() {
        // The counts reach SyncManager before the transaction starts, so a failed transaction does
        // not withdraw them.
        SyncManager.getInstance().updateSyncCounts(individual.getId(), pendingCounts);
        try {
            // All writes share one transaction, so a failure in saveRecords rolls back every table
            // together. After a logged SQLException the form stays, without the toast and the
            // navigation below.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> {
                saveRecords();
                return null;
            });
        } catch (SQLException e) {
            new ErrorLogger(e.getMessage());
            return;
        }

        // Reached only after the transaction succeeded.
        Toast tst = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.oral_cencer_referal_register_updated), Toast.LENGTH_SHORT);
        tst.show();
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Reads the summary for section 1 from ScreeningFragment and shows each of four parts only
     * when it is non-empty. If all are empty, it skips the dialog and goes straight to the
     * follow-up action.
     */
    private void showResultDialog() {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cancer_result_dialog);
        // The dialog takes 85% of each screen dimension; for example, 1080 px wide gives
        // (int)(918.0) = 918 px.
        int dispWidth = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().widthPixels * 0.85);
        int dispHeight = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().heightPixels * 0.85);

        dialog.getWindow().setLayout(dispWidth, dispHeight);
        // Not cancelable, so only the OK button closes it, and that also moves on via
        // dismissDialog.
        dialog.setCancelable(false);
        TextView title1, values1;
        title1 = (TextView) dialog.findViewById((R.id.title1));
        values1 = (TextView) dialog.findViewById((R.id.values1));
        TextView title2, values2;
        title2 = (TextView) dialog.findViewById((R.id.title2));
        values2 = (TextView) dialog.findViewById((R.id.values2));
        TextView title3, values3;
        title3 = (TextView) dialog.findViewById((R.id.title3));
        values3 = (TextView) dialog.findViewById((R.id.values3));
        TextView title4, values4;
        title4 = (TextView) dialog.findViewById((R.id.title4));
        values4 = (TextView) dialog.findViewById((R.id.values4));
        try {
            JSONObject _json = new JSONObject(ScreeningFragment.getInstance().getSummary(1));
            if (!_json.optString("111").isEmpty()) {
                title1.setText(MainActivity.getInstance2().getString(R.string.symptoms));
                String str = _json.optString("111").replaceAll("\n", "").trim();
                // The trailing comma is dropped before the bullet replacement; otherwise it would
                // end with an empty bullet.
                if (str.endsWith(","))
                    str = str.substring(0, str.length() - 1);
                str = "\u2022\u00A0" + str.replaceAll(",", "\n\u2022");
                values1.setText(str);
                title1.setVisibility(View.VISIBLE);
                values1.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
            if (!_json.optString("Symptoms_Remarks").isEmpty()) {
                title2.setText(MainActivity.getInstance2().getString(R.string.symptoms_remarks));
                values2.setText(_json.optString("Symptoms_Remarks"));
                title2.setVisibility(View.VISIBLE);
                values2.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
            // Same bullet formatting as section "111".
            if (!_json.optString("112").isEmpty()) {
                title3.setText(MainActivity.getInstance2().getString(R.string.oral_examination));
                String str = _json.optString("112").replaceAll("\n", "").trim();
                if (str.endsWith(","))
                    str = str.substring(0, str.length() - 1);
                str = "\u2022\u00A0" + str.replaceAll(",", "\n\u2022");
                values3.setText(str);
                title3.setVisibility(View.VISIBLE);
                values3.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
            if (!_json.optString("Exam_Remarks").isEmpty()) {
                title4.setText(MainActivity.getInstance2().getString(R.string.oral_examination_remarks));
                values4.setText(_json.optString("Exam_Remarks"));
                title4.setVisibility(View.VISIBLE);
                values4.setVisibility(View.VISIBLE);
                hasSymptoms = true;
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
        // The dialog layout's btnOk button closes the summary.
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(view -> dismissDialog(dialog, view));
        // When the dialog is shown, showFollowupAction waits until OK is pressed.
        if (hasSymptoms)
            dialog.show();
        else
            ScreeningFragment.getInstance().showFollowupAction();
    }

    /**
     * This computes the per-table row counts that saveReferral hands to SyncManager and sets the
     * workflow action and the changed flags that saveRecords acts on. It must run before
     * saveRecords.
     */
    private void updateVisitCounts() {
        // Number of records that will be written per table
        LinkedHashMap<String, Integer> updateDbCounts = new LinkedHashMap<String, Integer>();
        // Row counts for the screening, screening_history and follow_up tables.
        int scr = 0;
        int heb = 0;
	      int ft = 0;
        // Only a screening below "PHC Referred By ASHA" gets a new action; one already at or
        // beyond it keeps its action, and scr stays 0.
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
            if (radioYes.isChecked()) {
                // Positions 1, 2 and 3 map to PHC, Secondary and DH referral. Any other position
                // falls back to "PHC Referred".
                if (referredToSpinner.getSelectedItemPosition() == 1) {
                    screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
                } else if (referredToSpinner.getSelectedItemPosition() == 2) {
                    screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Secondary Referred"));
                } else if (referredToSpinner.getSelectedItemPosition() == 3) {
                    screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("DH Referred"));
                } else
                    screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
                // A "Yes" referral counts one follow_up row.
                ft++;
            } else
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
            screeningChanged = true;
            scr++;
        }
        // The health record is always written, so its count is fixed at 1.
        healthRecordChanged = true;
        // Mirrors the two history-row tests in saveRecords, so heb ends as 0, 1 or 2. Example:
        // loaded as "Screening Initiated" with "Yes" at position 2 gives "Secondary Referred", heb
        // 2 and scr 1.
        if(initialStatus.equals(ScreeningUtils.workflowActions.get("Screening Initiated").getAction()) && !screening.getWorkflowActionId().getAction().equals( ScreeningUtils.workflowActions.get("Screening Completed").getAction())){
            historyChanged = true;
            heb++;
        }
        else {
            if(!ScreeningUtils.hasCompletedScreening(screening.getId())) {
                historyChanged = true;
                heb++;
            }
        }
         if(!initialStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get("Screening Completed").getAction())) {
            historyChanged = true;
            heb++;
        }
	    // followUpNeeded is only set in onConfirmReferral, which runs after this method.
	    if (followUpNeeded)
            ft++;
		// Counts the follow_up sync info that saveRecords always draws for updateFollowUpTxn.
		ft++;
        updateDbCounts.put(healthRecordTable, 1);
        updateDbCounts.put(screeningTable, scr);
        updateDbCounts.put(screeningHistoryTable, heb);
        updateDbCounts.put(followUpTable, ft);
        // Replaces the counts of any earlier save attempt.
        pendingCounts = updateDbCounts;
    }

    /**
     * Locks only the answer inputs; the save, back and follow-up buttons stay active.
     */
    private void disableInputs() {
        radioYes.setEnabled(false);
        radioNo.setEnabled(false);
        referredToSpinner.setEnabled(false);
        otherEdit.setEnabled(false);
        remarksEdit.setEnabled(false);
    }

    /**
     * Set by onConfirmReferral and read by saveRecords and updateVisitCounts.
     */
    boolean followUpNeeded = false;

    /**
     * Only referralCode 1 creates a follow-up. Any other code builds the object but saves nothing,
     * although transaction numbers have already been drawn for it.
     */
    private void createFollowUp(int referralCode) {
		lastUpdated = System.currentTimeMillis();
        // Transaction numbers are drawn before referralCode is checked.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
        Calendar followUpCalendar = new GregorianCalendar();
        // The due date counts from the screening's screened date, not from today; a screening on
        // day D is due on day D + 30, formatted yyyy-MM-dd.
        followUpCalendar.setTime(screening.getScreenedDate());
        followUp = new follow_up();
        followUp.setId(UUID.randomUUID().toString());
        followUp.setIndividualId(individual);
        followUp.setScreeningId(screening);
        followUp.setDiseaseTypeId("" + ScreeningUtils.diseaseCodes.get("Oral"));
        followUp.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        followUp.setCreatedTime(new Date());
        followUp.setTxnTime(new Date());
        followUp.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
        followUp.setIndvTxnNum(syncInfo.getIndvTxnNum());
        followUp.setSubcenterId(ScreeningUtils.getSubcenter());
        followUp.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        followUp.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        followUp.setCompleted(false);
        followUp.setActive(true);
        followUp.setFromFacility(FacilityLevel.SUBCENTER.getCode());
        followUp.setFromUser(ScreeningUtils.getCurrentUser().getId());
        followUp.setToFacility(FacilityLevel.SUBCENTER.getCode());
        // Locale.ENGLISH keeps the stored date digits the same whatever the device locale.
        SimpleDateFormat dbSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (referralCode == 1) {
            // Called with the SR category for the patient from PatientLandingFragment before the
            // new S follow-up is saved.
            ScreeningUtils.updateFollowUps(ScreeningUtils.diseaseCodes.get("Oral"), AppConstants.ScreeningCategory.SR.toString(), PatientLandingFragment.getInstance().getIndividual().getId(), 2);
            followUp.setType(AppConstants.ScreeningCategory.S.toString());
            followUp.setReason("Suspected And Referred");
            followUpCalendar.add(Calendar.DATE, 30);
            followUp.setDueDate(dbSdf.format(followUpCalendar.getTime()));
            followUpDao.createOrUpdate(followUp);
        }
    }

    /**
     * Binds the layout's views and wires their handlers. The spinner shows referred_to_options and
     * stays disabled until "Yes" is checked.
     */
    private void bindViews(View cancerReferral) {
        radioYes = cancerReferral.findViewById(R.id.cancer_referral_yes);
        radioNo = cancerReferral.findViewById(R.id.cancer_referral_no);
        referredToLabel = cancerReferral.findViewById(R.id.hypertension_referred_to);
        referredToSpinner = cancerReferral.findViewById(R.id.referred_to_value);
        referredToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        referredToSpinner.setEnabled(false);
        otherLabel = cancerReferral.findViewById(R.id.cancer_referred_to_other);
        otherEdit = cancerReferral.findViewById(R.id.cancer_referred_to_other_value);
        remarksEdit = cancerReferral.findViewById(R.id.oral_remarks_input);
        remarksEdit.setOnTouchListener((view, motionEvent) -> onRemarksTouch(view, motionEvent));
        followupButton = cancerReferral.findViewById(R.id.referral_followup);
        followupButton.setOnClickListener (view -> onFollowupClick(view));
        backButton = cancerReferral.findViewById(R.id.referral_back);
        backButton.setOnClickListener(view -> onBackClick(view));
        saveButton = cancerReferral.findViewById(R.id.referral_save);
        saveButton.setOnClickListener(view -> onSaveClick(view));
        // Only radioYes gets a listener; unchecking it fires the same handler with isChecked
        // false.
        radioYes.setOnCheckedChangeListener((compoundButton, isChecked) -> onReferralToggled(compoundButton, isChecked));

        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Object refTo = referredToSpinner.getSelectedItem();
                // The selected display text is compared with the "other" string, ignoring case.
                // Any other choice greys the label out, disables the field and clears its text.
                if (String.valueOf(refTo).equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
                    otherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
                    otherEdit.setEnabled(true);
                } else {
                    otherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.background));
                    otherEdit.setEnabled(false);
                    otherEdit.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        otherEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit resets the field to its normal grey background.
                otherEdit.setBackgroundResource(R.drawable.textfield_selector_grey_bg);
            }
        });
    }

    private boolean onRemarksTouch(View view, MotionEvent motionEvent) {
        // Only a release on the drawable at the right end of the remarks field is handled
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of getCompoundDrawables is the right-hand drawable; only a touch that lifts
            // within its width from the field's right edge starts speech input.
            if (motionEvent.getRawX() >= (remarksEdit.getRight() - remarksEdit.getCompoundDrawables()[2].getBounds().width())) {
                ScreeningUtils.startSpeechInput(1006, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    /**
     * Set by updateVisitCounts; saveRecords writes history rows only when it is true.
     */
    boolean historyChanged = false;
    screening_history screeningHistory;
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    /**
     * Runs after collectForm and updateVisitCounts. It marks the screening "Suspected And
     * Referred" and sets followUpNeeded so that saveRecords creates the 30-day follow-up.
     */
    private void onConfirmReferral(DialogInterface dia, int which) {
        screening.setAttributeId(ScreeningUtils.statusCodes.get("Suspected And Referred"));
        followUpNeeded = true;
        saveReferral();
    }

    private void onSaveClick(View view) {
        // "Yes" without a facility (position 0) blocks the save. The timer shows the short toast
        // again on each tick and at finish, so it stays visible for about two more seconds.
        if (radioYes.isChecked() && (referredToSpinner.getSelectedItemPosition() == 0)) {
            final Toast tst = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " +
                    MainActivity.getInstance2().getString(R.string.referred_to) + " " +
                    MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            tst.show();
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                    tst.show();
                }

                public void onFinish() {
                    tst.show();
                }
            }.start();
            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        // Both steps run before any dialog, so the form data and the new workflow action are
        // already in memory even if the user then backs out.
        collectForm();
        updateVisitCounts();
        // This test reads the workflow action as updateVisitCounts left it.
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
            if (radioYes.isChecked()) {
                String message = MainActivity.getInstance2().getString(R.string.referral_confirmation);
                // A missing or empty personal history adds a reminder line to the confirmation
                // message.
                if (ScreeningFragment.getInstance().getHistoryRecords() == null || ScreeningFragment.getInstance().getHistoryRecords().size() == 0)
                    message = message + "\n" + MainActivity.getInstance2().getString(R.string.personal_history_completion);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                builder.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
                builder.setMessage(message);
                builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), (dialog, which) -> onConfirmReferral(dialog, which));
                builder.setNegativeButton(MainActivity.getInstance2().getString(R.string.no), (dialog, which) -> onNegativeClick(dialog, which));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // "No" is refused when the summary showed findings or recent Oral screenings
                // reached maxScreenCount. The OK button only closes the message, and nothing is
                // saved.
                if (hasSymptoms || ScreeningUtils.countRecentScreenings(ScreeningUtils.diseaseCodes.get("Oral"), individual.getId()) >= ScreeningUtils.maxScreenCount) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                    builder.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
                    builder.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
                    builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), (dialog, which) -> onDismissClick(dialog, which));
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    // With no findings and under the screening limit, the screening is marked "No
                    // Visible Symptoms" and saved.
                    screening.setAttributeId(ScreeningUtils.statusCodes.get("No Visible Symptoms"));
                    saveReferral();
                }
            }
        } else {
            // At or past the referral threshold, the save goes ahead without any dialog.
            saveReferral();
        }
    }

    /**
     * Unchecking resets the spinner to position 0, so collectForm leaves refTo out.
     */
    private void onReferralToggled(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            referredToSpinner.setEnabled(true);

            referredToLabel.setEnabled(true);
        } else {
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }

    /**
     * Must run before any other method: it inflates the layout, fetches the DAOs, loads the data
     * and returns the view to show.
     */
    public View createView() {
        View cancerReferral = ((Activity) context).getLayoutInflater().inflate(R.layout.cancer_referal, null);
        individual = PatientLandingFragment.getInstance().getIndividual();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        bindViews(cancerReferral);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        try {
            // Newest first, for this individual and the Oral type. The explicit IS NULL is needed
            // because in SQL a NULL ind_state fails the != 2 test.
            List<screening> screeningList = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screeningList != null && screeningList.size() > 0) {
                List<health_record> healthRecordList;
                // Only the newest screening is used.
                screening = screeningList.get(0);
                initialStatus = screening.getWorkflowActionId().getAction();
                // The health record must belong to this screening as well as to this individual
                // and type.
                healthRecordList = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId()).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId()).and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).query();
                if (healthRecordList != null && healthRecordList.size() > 0) {
                    healthRecord = healthRecordList.get(0);
                    populateForm();
                } else {
                    // No oral record yet: a new one, as OralSymptomsForm prepares it.
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral"));
                    healthRecord.setHealthRecordTypeId(101);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                }
                // Below the referral threshold, the status text is the statusCodes name found by
                // reverse lookup of the attribute id, or blank if the id is negative; otherwise it
                // is the workflow action name.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttributeId() >= 0) {
                        String str = ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId());
                        ScreeningFragment.getInstance().setStatusText(str);
                    } else
                        ScreeningFragment.getInstance().setStatusText("");
                } else
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
            }
        } catch (SQLException e) {
            // A failed query is rethrown unchecked, so createView ends with an exception instead
            // of returning a view.
            throw new RuntimeException(e);
        }
        // The summary step runs whether or not a screening was found.
        showResultDialog();
        // When no Oral screening matched the query, screening is still null here and the
        // follow-up button is hidden.
        if (screening == null || !ScreeningUtils.hasCompletedScreening(screening.getId()))
            followupButton.setVisibility(View.GONE);
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
        return cancerReferral;
    }

    /**
     * Sends the follow-up notification for this individual and the Oral disease code.
     */
    private void onFollowupClick(View view) {
        ScreeningUtils.sendFollowUpNotification(MainActivity.getInstance2(),individual.getId(), ScreeningUtils.diseaseCodes.get("Oral"));
    }

    private static void onBackClick(View view) {
        // Back returns to oral step 3 without saving anything.
        ScreeningFragment.getInstance().showOralStep(3);
    }

    /**
     * The negative button only closes the confirmation; the answers collected in memory are not
     * saved.
     */
    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Closing the refusal message leaves the form open for the user to choose "Yes".
     */
    private static void onDismissClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
