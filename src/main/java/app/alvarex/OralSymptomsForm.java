/*
 * Drives the oral-cancer symptom step of a screening: it inflates the form, loads the individual's
 * latest oral screening and its answers, lets the user record or change them, and writes the
 * results in one database transaction. createView must run first, because it binds the views,
 * opens the DAOs and either picks an existing screening or builds a fresh one. On save,
 * collectSymptoms turns the radio answers into JSON, markPendingSync compares them with what was
 * stored, sets the save flags and reports per-table counts to the sync manager, and persistRecords
 * does the writes. Answers live in two places: section "111" of the type 101 health record tied to
 * the screening, and section "912" of the newest type 902 record, which also pre-fills the form. A
 * rescreen drops the current answers and starts a new screening, and saving it deactivates the old
 * screening's follow-ups.
 */
package app.alvarex;

import app.help.PatientLandingFragment;
import app.util.CipherHelper;
import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;
import app.cbac.CbacFieldNames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import logging.ErrorLogger;

public class OralSymptomsForm {

    private Context context;
    private Button saveButton, rescreenButton;
    private TextView openMouthLabel, ulcerationLabel, whitePatchLabel, foodToleranceLabel;
    private individual individual;
    private health_record healthRecord, lastHealthRecord;
    private EditText visitDateInput, remarksInput;
    private RadioGroup anyIssueGroup, voiceGroup, openMouthGroup, spicyFoodGroup;
    private RadioButton anyIssueYes, anyIssueNo, voiceYes, voiceNo, openMouthYes, openMouthNo, ulcerYes, ulcerNo, redPatchYes, redPatchNo, spicyFoodYes, spicyFoodNo;
    private screening screening;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private Date visitDate, dueDate;
    private TextView changeInVoiceLabel;
    private RadioGroup redPatchGroup, ulcerGroup;
    /**
     * Text the rescreen info button shows. createView replaces it with a not-eligible message or a
     * due-date message once it loads an existing screening.
     */
    private String rescreenInfoText = MainActivity.getInstance2().getResources().getString(R.string.rescreen_first_time), symptomsText = "";
    /**
     * recordJson is the whole data of the type 101 record. symptomRecord is its "111" section as
     * built now, and storedSymptoms is that section as loaded. detailsJson is the "912" section of
     * the type 902 record.
     */
    private JSONObject recordJson = new JSONObject(), storedSymptoms = new JSONObject(), detailsJson = new JSONObject(), symptomRecord = new JSONObject();
    /**
     * startNewScreening and createView overwrite this with the workflow action name.
     */
    private String screeningStatus = "Screened";
    /**
     * Becomes true once startNewScreening builds a screening in memory. It makes markPendingSync
     * count a history row and makes persistRecords write screeningHistory.
     */
    private boolean screeningInitiated = false;
    /**
     * Used both to parse the stored "date" field and to format the screened date, so the text in
     * the date box and the stored text share the dd-MM-yyyy pattern.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * createView reads this from CipherHelper. When true, JSON sections are coded before storing
     * and turned back to terms on load.
     */
    boolean encryptionEnabled = false;
    private TextView nextScreenLabel;
    private screening_history screeningHistory;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * previousScreeningId is set to the replaced screening's id on rescreen, and a non-empty value
     * makes persistRecords deactivate that screening's follow-ups. A non-empty rescreenReason
     * makes startNewScreening pass 2 instead of 1 to generateScreeningId.
     */
    private String previousScreeningId = "", rescreenReason = "";
    private Spinner rescreenReasonSpinner;

    /**
     * Table names come from the ORMLite entity classes. They key both the sync counts and the
     * getSyncInfo lookups.
     */
    String screeningTableName, healthRecordTableName, screeningHistoryTableName;
    /**
     * markPendingSync sets these, and persistRecords reads them to choose which rows to write.
     */
    boolean screeningNeedsSave = false, healthRecordNeedsSave = false, detailsNeedSave = false;
    /**
     * One listener serves both the form's any-issue group and the rescreen dialog's reason group.
     * onAnyIssueChanged tells them apart by the checked button id.
     */
    private RadioGroup.OnCheckedChangeListener checkChangeListener = (radioGroup,i) -> {
        onAnyIssueChanged(radioGroup,i);
    };

    private View.OnClickListener clickListener = v -> {
        onButtonClick(v);
    };
    /**
     * Start time of a save. submitScreening resets it.
     */
    Long startTime = System.currentTimeMillis();
    /**
     * Full data of the type 902 record with the new "912" section. markPendingSync builds it and
     * persistRecords writes it.
     */
    JSONObject detailsRecordJson = new JSONObject();
    OralSymptomsForm(Context context){
        this.context = context;
        screeningTableName = DatabaseTableConfig.extractTableName(screening.class);
        healthRecordTableName = DatabaseTableConfig.extractTableName(health_record.class);
        screeningHistoryTableName = DatabaseTableConfig.extractTableName(screening_history.class);
    }

    /**
     * Reads the radio answers into three outputs. symptomRecord is the "111" section, with literal
     * keys plus the CBAC key for mouth opening. detailsJson holds CBAC keys for voice, mouth
     * opening, ulcer and patch. The third is a comma-separated summary text for step 1 of the
     * screening fragment. For example, voice Yes and ulcer Yes with the rest No give the voice
     * label, ", ", the ulcer label and a trailing ", ". A group with no answer adds no key.
     */
    private void collectSymptoms() {
        try {
            JSONObject summary = null;
            // An empty stored summary can't be parsed as JSON, so a new object is used instead.
            if (!ScreeningFragment.getInstance().getSummary(1).isEmpty()) {
                summary = new JSONObject(ScreeningFragment.getInstance().getSummary(1));
            }
            else{
                summary = new JSONObject();
            }
            symptomRecord.put("date", visitDateInput.getText().toString());
            if(anyIssueYes.isChecked()){
                symptomRecord.put("anyIss",true);
            }

            else if(anyIssueNo.isChecked()){
                // When the answer is No, disableAllFields has already cleared every symptom group.
                // None of the branches below run, so these four false flags are what reach "912".
                symptomRecord.put("anyIss",false);
                detailsJson.put(CbacFieldNames.getToneOfVoice(), false);
                detailsJson.put(CbacFieldNames.getDiffOpenMouth(), false);
                detailsJson.put(CbacFieldNames.getOralUlcer(), false);
                detailsJson.put(CbacFieldNames.getOralPatch(), false);
            }

            if (voiceYes.isChecked()) {
                symptomRecord.put("voice", true);
                // This assigns rather than appends, so a Yes for voice starts symptomsText afresh.
                // The later answers append to it.
                symptomsText = MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_change_voice)+", ";
                detailsJson.put(CbacFieldNames.getToneOfVoice(), true);
            } else if (voiceNo.isChecked()) {
                symptomRecord.put("voice", false);
                detailsJson.put(CbacFieldNames.getToneOfVoice(), false);
            }

            if (openMouthYes.isChecked()) {
                symptomRecord.put(CbacFieldNames.getDiffOpenMouth(), true);
                symptomsText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_difficulty_open_mouth)+", ";
                detailsJson.put(CbacFieldNames.getDiffOpenMouth(), true);
            } else if (openMouthNo.isChecked()) {
                symptomRecord.put(CbacFieldNames.getDiffOpenMouth(), false);
                detailsJson.put(CbacFieldNames.getDiffOpenMouth(), false);
            }

            if (ulcerYes.isChecked()) {
                symptomRecord.put("ulcer", true);
                symptomsText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_sour_ulcer)+", ";
                detailsJson.put(CbacFieldNames.getOralUlcer(), true);
            } else if (ulcerNo.isChecked()) {
                symptomRecord.put("ulcer", false);
                detailsJson.put(CbacFieldNames.getOralUlcer(), false);
            }

            if (redPatchYes.isChecked()) {
                symptomRecord.put("redPatch", true);
                symptomsText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_white_redpatch)+", ";
                detailsJson.put(CbacFieldNames.getOralPatch(), true);
            } else if (redPatchNo.isChecked()) {
                symptomRecord.put("redPatch", false);
                detailsJson.put(CbacFieldNames.getOralPatch(), false);
            }

            if (spicyFoodYes.isChecked()) {
                // Spicy food goes only into "111" and the summary, with no separator after it and
                // no "912" key.
                symptomRecord.put("spicyFood", true);
                symptomsText += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_spicy_food);
            } else if (spicyFoodNo.isChecked()) {
                symptomRecord.put("spicyFood", false);
            }

            // The remarks key is added only for non-empty text, but the summary below always gets
            // the remarks string, even an empty one.
            if(!remarksInput.getText().toString().isEmpty()){
                symptomRecord.put("remarks", remarksInput.getText().toString());
            }
            String remarksKey = "Symptoms_Remarks";
            // Encryption happens only after every field is filled. The summary key stays plain, as
            // the referral step reads it.
            if (encryptionEnabled) {
                symptomRecord = CipherHelper.toCodes(symptomRecord);
            }
            // Only this "111" section of recordJson is persisted. The summary entry with the same
            // key carries the readable text instead.
            recordJson.put("111", symptomRecord);
            summary.put("111", symptomsText);
            summary.put(remarksKey,remarksInput.getText().toString());
            ScreeningFragment.getInstance().setSummary(summary.toString(),1);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
        // This runs even after a JSON error, so the record data is whatever recordJson held at
        // that point.
        healthRecord.setData(recordJson.toString());
    }

    /**
     * Decides which rows the coming transaction writes and reports per-table counts to SyncManager
     * for this individual. Example: an existing screening still below referral, not rescreened,
     * with unchanged answers gives screening 1, history 0 and health records 1. That single record
     * is the 902 details row, which is always counted.
     */
    private void markPendingSync(){
        LinkedHashMap<String, Integer> recordCounts = new LinkedHashMap<>();
        int screeningReq = 0, historyReq = 0, recordsReq = 0;
        // Only a screening whose workflow action id is below the "PHC Referred By ASHA" id is
        // rewritten. The ids are compared as parsed integers.
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
            screeningNeedsSave = true;
            screeningReq = 1;
        }
        try {
            // collectSymptoms has already coded symptomRecord, so the loaded section is coded too
            // before the comparison. Without this, an unchanged form would never compare equal.
            if (encryptionEnabled)
                storedSymptoms = CipherHelper.toCodes(storedSymptoms);

            if(!(ScreeningUtils.jsonEquals(symptomRecord, storedSymptoms))){
                healthRecordNeedsSave = true;
                recordsReq++;
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
        if(screeningInitiated){
            historyReq = 1;
        }
        try{
            // detailsJson is coded in place here. restoreCheckedSymptoms decodes it again when the
            // form is reset.
            if (encryptionEnabled)
                detailsJson = CipherHelper.toCodes(detailsJson);
            // The other sections of the 902 record stay; only "912" is replaced.
            detailsRecordJson = new JSONObject(lastHealthRecord.getData());
            detailsRecordJson.put("912", detailsJson);
            // The details row is counted and written whenever the JSON builds, whether or not the
            // answers changed.
            detailsNeedSave = true;
            recordsReq++;
        }
        catch(JSONException e){
            new ErrorLogger("JSON Exception", e);
        }
        // The health record count can be 0, 1 or 2: one for a changed "111" section and one for
        // the 902 details record.
        recordCounts.put(screeningTableName, screeningReq);
        recordCounts.put(screeningHistoryTableName, historyReq);
        recordCounts.put(healthRecordTableName, recordsReq);
        SyncManager.getInstance().updateSyncCounts(individual.getId(),recordCounts);
    }

    /**
     * Builds an unsaved screening, its type 101 health record and a history entry for the current
     * individual, each with a random id and the current user, then clears the form. Nothing is
     * written here; persistRecords saves them on the next submit.
     */
    private void startNewScreening() {
        screening = new screening();
        screening.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral"));
        screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
        screening.setIndividualId(individual);
        // onRescreenReasonSubmit sets the reason before calling this method, so a rescreen with a
        // reason gets 2 as the last argument and a first screening gets 1.
        if(!TextUtils.isEmpty(rescreenReason)) {
            screening.setProgramId(ScreeningUtils.generateScreeningId(individual.getId(),ScreeningUtils.diseaseCodes.get("Oral"),2));
        }
        else{
            screening.setProgramId(ScreeningUtils.generateScreeningId(individual.getId(),ScreeningUtils.diseaseCodes.get("Oral"),1));
        }
        // An attribute id of -1 makes createView show an empty status text for this screening,
        // because only non-negative attribute ids are looked up.
        screening.setAttributeId(-1);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screening.setCreatedTime(new Date());
        screening.setLatLong(MainActivity.getInstance2().getLocationString());
        screening.setSubcenterId(ScreeningUtils.getSubcenter());
        screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        screening.setTxnTime(new Date());


        screeningStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();
        healthRecord = new health_record();
        healthRecord.setIndividualId(individual);
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral"));
        // Type 101 holds this screening's "111" answers, unlike the type 902 record that holds
        // "912".
        healthRecord.setHealthRecordTypeId(101);
        healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        healthRecord.setCreatedTime(new Date());

        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral"));
        screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
        screeningHistory.setIndividualId(individual);
        screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screeningHistory.setCreatedTime(new Date());

        // resetForm replaces all four JSON sections, so anything put into symptomRecord before
        // this call is lost.
        resetForm();
        // The rescreen button stays disabled for the new, unsaved screening.
        rescreenButton.setEnabled(false);
        screeningInitiated = true;
    }

    /**
     * Lets a rescreen go ahead only when CBAC and exam records exist and the CBAC is recent. The
     * CBAC age comes from the current-date field of the "911" section, or from the record's
     * creation time when that field is absent. A CBAC 182 or more whole days old sends the user to
     * redo CBAC. Otherwise, a screening less than 1825 days old opens a reason dialog, and an
     * older screening is replaced at once. Example: a 30-day-old CBAC and a 400-day-old screening
     * open the reason dialog.
     */
    private void onRescreenClicked() {
        try {
            Date currentDate = new Date();
            long diff = 0;
            List<health_record> cbacList = ScreeningFragment.getInstance().getCbacRecords();
            List<health_record> examList = ScreeningFragment.getInstance().getExamRecords();
            if (cbacList != null && cbacList.size() > 0) {
                if (examList != null && examList.size() > 0) {
                    JSONObject cbacJson = new JSONObject(cbacList.get(0).getData()).getJSONObject("911");
                    if(cbacJson.has(CbacFieldNames.getCbacCurDate())){
                        diff = currentDate.getTime() - new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(cbacJson.optString(CbacFieldNames.getCbacCurDate())).getTime();
                    }
                    else{
                        diff = currentDate.getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(cbacList.get(0).getCreatedTime()).getTime();
                    }
                    long diffFromScreening =  currentDate.getTime() - screening.getScreenedDate().getTime();
                    // Integer division drops the partial day, so an age of 181 days and 23 hours
                    // counts as 181 and doesn't block the rescreen.
                    if ((diff / (24 * 60 * 60 * 1000)) >= 182) {
                        ScreeningUtils.showRescreenCbacDialog();
                    }
                    else{
                        long days = diffFromScreening / (24 * 60 * 60 * 1000);
                        if (days<1825) {
                            // The dialog's Yes/No group reuses checkChangeListener, which enables
                            // the reason spinner only after Yes.
                            final Dialog dialog = new Dialog(MainActivity.getInstance2());
                            dialog.setContentView(R.layout.dialog_re_screen_reason);
                            dialog.setTitle(R.string.lbl_confirm_re_screening);
                            dialog.setCancelable(true);
                            Window window = dialog.getWindow();
                            Objects.requireNonNull(window).setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                            RadioGroup reScreeningGroup = dialog.findViewById(R.id.rg_rescreening_reason);
                            reScreeningGroup.setOnCheckedChangeListener(checkChangeListener);
                            RadioButton reScreenNoButton = dialog.findViewById(R.id.rb_re_screening_reason_no);
                            RadioButton reScreenYesButton = dialog.findViewById(R.id.rb_re_screening_reason_yes);
                            rescreenReasonSpinner = dialog.findViewById(R.id.sp_re_screen_reason);
                            rescreenReasonSpinner.setEnabled(false);
                            ArrayAdapter<String> datatAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.rescreenReason));
                            datatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            rescreenReasonSpinner.setAdapter(datatAdapter);
                            dialog.show();
                            Button yesButton = dialog.findViewById(R.id.btn_re_screen_reason_submit),
                                    noButton = dialog.findViewById(R.id.btn_re_screen_reason_cancel);
                            yesButton.setOnClickListener((view) -> {
                                onRescreenReasonSubmit(reScreenYesButton,reScreenNoButton,dialog,view);
                            });
                            noButton.setOnClickListener((view) -> {
                                dismissDialog(dialog, view);
                            });
                        }
                        else{
                            // Past 1825 days no reason is asked. The old id is kept so that its
                            // follow-ups are deactivated on save.
                            nextScreenLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                            previousScreeningId = screening.getId();
                            startNewScreening();
                        }
                    }
                } else {
                    ScreeningUtils.showRescreenPeExamDialog();
                }
            } else {
                ScreeningUtils.showRescreenCbacDialog();
            }
        } catch (ParseException | JSONException e){
            new ErrorLogger(e.getMessage());
        }
    }

    /**
     * Only the visit date box is mandatory. An empty box gets an error background, which
     * showVisitDatePicker resets.
     */
    private void validateAndSave() {
        if (visitDateInput.getText().toString().isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common)+" "+MainActivity.getInstance2().getString(R.string.date)+" "+MainActivity.getInstance2().getString(R.string.mandatory_common), Toast.LENGTH_LONG).show();
            visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
        } else {
            submitScreening();
        }
    }
    /**
     * All writes go through one transaction, so a failing write rolls back the others. After a
     * logged SQL error the form stays, without the toast and the move to step 2.
     */
    private void saveRecords(){
        try {
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), this::persistRecords);
        }
        catch (SQLException e){
            new ErrorLogger("Error", e);
            return;
        }
        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.oral_symptoms_register_updated), Toast.LENGTH_SHORT).show();
        new StringBuilder().append("Oral Screening Save--->").append(System.currentTimeMillis() - startTime);
        ScreeningFragment.getInstance().showOralStep(2);
    }

    /**
     * dueDate is set only when createView finds a rescreen-eligible screening; otherwise null is
     * passed here.
     */
    private void showVisitDatePicker() {
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        DatePickerHelper.setDateListener(visitDate -> {
            onVisitDateSelected(visitDate);
        });
        DatePickerHelper.showEndDatePicker(MainActivity.getInstance2(), visitDateInput, visitDate, dueDate);
    }

    /**
     * The order matters. collectSymptoms fills symptomRecord and detailsJson, markPendingSync
     * reads them to set the save flags, and saveRecords acts on those flags.
     */
    private void submitScreening() {
        startTime = System.currentTimeMillis();
        collectSymptoms();
        markPendingSync();
        saveRecords();
    }

    /**
     * Clears the answers and all JSON state, then checks No for any issue, which greys out the
     * symptom groups through the listener. Last, it re-applies the "912" answers of the 902
     * record, which can switch any issue back to Yes.
     */
    private void resetForm() {
        visitDate = null;
        visitDateInput.setText("");
        remarksInput.setText("");
        anyIssueGroup.clearCheck();
        voiceGroup.clearCheck();
        openMouthGroup.clearCheck();
        spicyFoodGroup.clearCheck();
        ulcerGroup.clearCheck();
        redPatchGroup.clearCheck();
        recordJson = new JSONObject();
        storedSymptoms = new JSONObject();
        detailsJson = new JSONObject();
        symptomRecord = new JSONObject();
        // This empties the status text and the step 1 summary, so no text from the replaced
        // screening remains.
        ScreeningFragment.getInstance().setStatusText("");
        ScreeningFragment.getInstance().setSummary("",1);
        enableBasicFields();
        restoreCheckedSymptoms();
    }

    /**
     * Makes a loaded, saved form read-only, including the date and remarks boxes. The question
     * labels keep their state.
     */
    private void disableSymptomFields(){
        visitDateInput.setEnabled(false);
        remarksInput.setEnabled(false);
        redPatchYes.setEnabled(false);
        redPatchNo.setEnabled(false);
        ulcerYes.setEnabled(false);
        ulcerNo.setEnabled(false);
        spicyFoodYes.setEnabled(false);
        spicyFoodNo.setEnabled(false);
        openMouthYes.setEnabled(false);
        openMouthNo.setEnabled(false);
        voiceYes.setEnabled(false);
        voiceNo.setEnabled(false);
        anyIssueYes.setEnabled(false);
        anyIssueNo.setEnabled(false);
    }

    /**
     * Runs when any issue is No. It clears the five symptom answers as well as disabling them, so
     * the Yes branches in collectSymptoms find nothing checked.
     */
    private void disableAllFields(){
        voiceGroup.clearCheck();
        openMouthGroup.clearCheck();
        ulcerGroup.clearCheck();
        redPatchGroup.clearCheck();
        spicyFoodGroup.clearCheck();

        voiceYes.setEnabled(false);
        voiceNo.setEnabled(false);
        openMouthYes.setEnabled(false);
        openMouthNo.setEnabled(false);
        ulcerYes.setEnabled(false);
        ulcerNo.setEnabled(false);
        redPatchYes.setEnabled(false);
        redPatchNo.setEnabled(false);
        spicyFoodYes.setEnabled(false);
        spicyFoodNo.setEnabled(false);
        changeInVoiceLabel.setEnabled(false);
        openMouthLabel.setEnabled(false);
        ulcerationLabel.setEnabled(false);
        whitePatchLabel.setEnabled(false);
        foodToleranceLabel.setEnabled(false);
    }

    /**
     * Checking No here fires checkChangeListener, which calls disableAllFields.
     */
    private void enableBasicFields(){
        visitDateInput.setEnabled(true);
        remarksInput.setEnabled(true);
        anyIssueYes.setEnabled(true);
        anyIssueNo.setEnabled(true);
        anyIssueNo.setChecked(true);
    }

    private void enableSymptomFields(){
        voiceYes.setEnabled(true);
        voiceNo.setEnabled(true);
        openMouthYes.setEnabled(true);
        openMouthNo.setEnabled(true);
        ulcerYes.setEnabled(true);
        ulcerNo.setEnabled(true);
        redPatchYes.setEnabled(true);
        redPatchNo.setEnabled(true);
        spicyFoodYes.setEnabled(true);
        spicyFoodNo.setEnabled(true);
        changeInVoiceLabel.setEnabled(true);
        openMouthLabel.setEnabled(true);
        ulcerationLabel.setEnabled(true);
        whitePatchLabel.setEnabled(true);
        foodToleranceLabel.setEnabled(true);
    }


    /**
     * Looks up every view in the inflated layout and routes the any-issue group and all five
     * buttons to the shared listeners.
     */
    private void bindViews(View view){
        nextScreenLabel = view.findViewById(R.id.oral_next_screen);
        ImageButton rescreenInfo = view.findViewById(R.id.oral_rescreen_info);
        rescreenButton = view.findViewById(R.id.oral_rescreening);
        visitDateInput = view.findViewById(R.id.oral_symptom_visit_date_input);
        // The box isn't focusable, so a tap goes to the click listener and opens the date picker
        // instead of a keyboard.
        visitDateInput.setFocusable(false);
        Button backButton = view.findViewById(R.id.oral_symptoms_back);
        saveButton = view.findViewById(R.id.oral_symptoms_save);
        anyIssueGroup = view.findViewById(R.id.mouth_issues_yes_no);
        anyIssueGroup.setOnCheckedChangeListener(checkChangeListener);
        anyIssueYes = view.findViewById(R.id.mouth_issues_yes);
        anyIssueNo = view.findViewById(R.id.mouth_issues_no);
        changeInVoiceLabel = view.findViewById(R.id.textview_change_in_voice);
        openMouthLabel = view.findViewById(R.id.textview_difficulty_opening_mouth);
        ulcerationLabel = view.findViewById(R.id.textview_ulceration_mouth);
        whitePatchLabel = view.findViewById(R.id.textview_white_red_patch);
        foodToleranceLabel = view.findViewById(R.id.textview_difficulty_tolerate_food);
        voiceGroup = view.findViewById(R.id.chage_voice_yes_no);
        voiceYes = view.findViewById(R.id.chage_voice_yes);
        voiceNo = view.findViewById(R.id.chage_voice_no);
        openMouthGroup = view.findViewById(R.id.difficulty_open_mouth_yes_no);
        openMouthYes = view.findViewById(R.id.difficulty_open_mouth_yes);
        openMouthNo = view.findViewById(R.id.difficulty_open_mouth_no);
        ulcerGroup = view.findViewById(R.id.sour_ulcer_yes_no);
        ulcerYes = view.findViewById(R.id.sour_ulcer_yes);
        ulcerNo = view.findViewById(R.id.sour_ulcer_no);
        redPatchGroup = view.findViewById(R.id.white_red_patch_yes_no);
        redPatchYes = view.findViewById(R.id.white_red_patch_yes);
        redPatchNo = view.findViewById(R.id.white_red_patch_no);
        spicyFoodGroup = view.findViewById(R.id.spicy_food_yes_no);
        spicyFoodYes = view.findViewById(R.id.spicy_food_yes);
        spicyFoodNo = view.findViewById(R.id.spicy_food_no);
        remarksInput = view.findViewById(R.id.oral_remarks);
        // a tap on the trailing drawable starts speech input for the remarks
        remarksInput.setOnTouchListener((view1,motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of getCompoundDrawables is the right-hand drawable. A release whose raw
                // x lies within that drawable's width of the box's right edge counts as a tap on
                // it, and returning true consumes the event.
                if (motionEvent.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width())) {
                    ScreeningUtils.startSpeechInput(1004, context.getString(R.string.remarks), MainActivity.getInstance2());
                    return true;
                }

            }
            return false;
        });
        backButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        visitDateInput.setOnClickListener(clickListener);
        rescreenInfo.setOnClickListener(clickListener);
        rescreenButton.setOnClickListener(clickListener);
    }

    /**
     * Handles checked ids from both the form's any-issue group and the rescreen dialog's reason
     * group. Any other id does nothing.
     */
    private void onAnyIssueChanged(RadioGroup radioGroup, int i) {
        switch (i){
            case R.id.mouth_issues_no:
                disableAllFields();
                break;
            case R.id.mouth_issues_yes:
                enableSymptomFields();
                break;
            case R.id.rb_re_screening_reason_no:
                rescreenReasonSpinner.setEnabled(false);
                break;
            case R.id.rb_re_screening_reason_yes:
                rescreenReasonSpinner.setEnabled(true);
                rescreenReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        rescreenReasonSpinner.setSelection(position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
        }
    }

    /**
     * The five buttons share clickListener. Back returns to the screening landing view without
     * saving.
     */
    private void onButtonClick(View view) {
        switch (view.getId()){
            case R.id.oral_rescreen_info:
                Toast.makeText(MainActivity.getInstance2(), rescreenInfoText, Toast.LENGTH_LONG).show();
                break;

            case R.id.oral_rescreening:
                onRescreenClicked();
                break;

            case R.id.oral_symptom_visit_date_input:
                showVisitDatePicker();
                break;

            case R.id.oral_symptoms_back:
                ScreeningFragment.getInstance().loadLanding();
                break;

            case R.id.oral_symptoms_save:
                validateAndSave();
                break;
        }
    }

        /**
         * With neither option chosen it shows a toast, and No closes the dialog while the current
         * screening stays. Yes takes the spinner's current item as the reason and starts a new
         * screening.
         */
        private void onRescreenReasonSubmit(RadioButton yes, RadioButton no, Dialog dialog,
                                            View view) {
            if (!(yes.isChecked() || no.isChecked())) {
                Toast.makeText(MainActivity.getInstance2(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
            }
            else if (no.isChecked()) {
                dialog.dismiss();
            }
            else {
                try {
                    // The reason is set before startNewScreening so that the new program id gets
                    // the rescreen argument 2.
                    rescreenReason = rescreenReasonSpinner.getSelectedItem().toString();
                    previousScreeningId = screening.getId();
                    // startNewScreening resets the answers, so the reason is added after it.
                    startNewScreening();
                    symptomRecord.put("rescreen_reason", rescreenReason);
                } catch (JSONException e) {
                    new ErrorLogger("JSON Exception", e);
                }
                nextScreenLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                dialog.dismiss();
            }
        }

    /**
     * OK handler of the referral alert that createView shows.
     */
    private static void onCancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Runs inside the transaction opened by saveRecords and returns null to satisfy the Callable.
     * Each block fetches SyncInfo for its own table and copies the global and individual
     * transaction numbers onto the row, together with location, subcenter, user and time. The
     * screening is written before the history entry and the health record that point to it.
     */
    private Void persistRecords(){
        if(screeningNeedsSave) {
            SyncInfo syncInfo =  SyncManager.getInstance().getSyncInfo(screeningTableName,0,individual.getId());
            // The visit date becomes both the screened date and the form date.
            screening.setScreenedDate(visitDate);
            screening.setFormDate(visitDate);
            screening.setLatLong(MainActivity.getInstance2().getLocationString());
            screening.setSubcenterId(ScreeningUtils.getSubcenter());
            screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screening.setTxnTime(new Date());
            screening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screening.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningDao.createOrUpdate(screening);
        }
        if(screeningInitiated){
            SyncInfo syncInfo =  SyncManager.getInstance().getSyncInfo(screeningHistoryTableName,0,individual.getId());
            screeningHistory.setScreeningId(screening);
            screeningHistory.setScreenedDate(visitDate);
            screeningHistory.setFormDate(visitDate);
            screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
            screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setTxnTime(new Date());
            screeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
        }
        // Written only when markPendingSync found the "111" section changed.
        if (healthRecordNeedsSave) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTableName, 0, individual.getId());
            healthRecord.setTxnTime(new Date());
            healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecord.setScreeningId(screening);
            healthRecordDao.createOrUpdate(healthRecord);
        }
        if(detailsNeedSave) {
            // The details write takes its own SyncInfo from the health record table, separate from
            // the one the type 101 record used.
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTableName, 0, individual.getId());
            // The type 902 record gets the "912" details built in markPendingSync.
            lastHealthRecord.setData(detailsRecordJson.toString());
            lastHealthRecord.setTxnTime(new Date());
            lastHealthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            lastHealthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            lastHealthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            lastHealthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            lastHealthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            lastHealthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(lastHealthRecord);
        }
        // Set only after a rescreen. It deactivates the replaced screening's follow-ups as the
        // last step of this call.
        if(!previousScreeningId.isEmpty()){
            ScreeningUtils.deactivateFollowUps(previousScreeningId);
        }
        return null;
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Only visitDate is stored here. persistRecords later uses it as the screened and form date.
     */
    private void onVisitDateSelected(Date date){
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        visitDate = date;
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * Pre-fills the voice, mouth, ulcer and patch answers from the "912" section of the newest 902
     * record, decoding it first when encryption is on. A missing "912" section throws and is
     * logged, and the answers stay as they were.
     */
    private void restoreCheckedSymptoms(){
        try {
            detailsJson = (new JSONObject(lastHealthRecord.getData())).getJSONObject("912");
            if(encryptionEnabled){
                detailsJson = CipherHelper.toTerms(detailsJson);
            }
            if(detailsJson.has(CbacFieldNames.getDiffOpenMouth())){
                if(detailsJson.optBoolean(CbacFieldNames.getDiffOpenMouth())){
                    openMouthYes.setChecked(true);
                }
                else{
                    openMouthNo.setChecked(true);
                }
            }
            // Both the combined ulcer-or-patch key and the oral ulcer key drive the ulcer buttons.
            // The ulcer key is read second, so ulcer-or-patch true with ulcer false leaves No
            // checked.
            if(detailsJson.has(CbacFieldNames.getUlcerOrPatch())){
                if(detailsJson.optBoolean(CbacFieldNames.getUlcerOrPatch())){
                    ulcerYes.setChecked(true);
                }
                else{
                    ulcerNo.setChecked(true);
                }
            }
            if(detailsJson.has(CbacFieldNames.getOralUlcer())){
                if(detailsJson.optBoolean(CbacFieldNames.getOralUlcer())){
                    ulcerYes.setChecked(true);
                }
                else{
                    ulcerNo.setChecked(true);
                }
            }
            if(detailsJson.has(CbacFieldNames.getOralPatch())){
                if(detailsJson.optBoolean(CbacFieldNames.getOralPatch())){
                    redPatchYes.setChecked(true);
                }
                else{
                    redPatchNo.setChecked(true);
                }
            }
            if(detailsJson.has(CbacFieldNames.getToneOfVoice())){
                if(detailsJson.optBoolean(CbacFieldNames.getToneOfVoice())){
                    voiceYes.setChecked(true);
                }
                else{
                    voiceNo.setChecked(true);
                }
            }
            // A Yes among the four answers makes any issue Yes. Spicy food has no "912" key and
            // plays no part here.
            if(openMouthYes.isChecked() || ulcerYes.isChecked() || redPatchYes.isChecked() || voiceYes.isChecked()){
                anyIssueYes.setChecked(true);
            }else{
                anyIssueNo.setChecked(true);
            }

        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
    }

    /**
     * Fills the form from the "111" section of this screening's health record, then makes it
     * read-only. A record without "111" leaves the form editable. The decoded copy stays in
     * storedSymptoms for the comparison in markPendingSync.
     */
    private void loadSymptoms(){
        try{
            recordJson = new JSONObject(healthRecord.getData());
            if (recordJson.has("111")) {
                storedSymptoms = recordJson.getJSONObject("111");
                if(encryptionEnabled)
                    storedSymptoms  = CipherHelper.toTerms(storedSymptoms);
                String dateString = storedSymptoms.optString("date");
                // A date that doesn't match dd-MM-yyyy throws ParseException. The remaining fields
                // are then skipped, and the form stays editable.
                visitDate = dateFormat.parse(dateString);
                visitDateInput.setText(dateString);
                String rem = storedSymptoms.optString("remarks");
                remarksInput.setText(rem);
                // anyIss is applied before the symptom answers. The listener's enabling or
                // clearing therefore runs first, and the answers set after it stay.
                if(storedSymptoms.has("anyIss")){
                    if(storedSymptoms.optBoolean("anyIss")){
                      anyIssueYes.setChecked(true);
                    }
                    else{
                        anyIssueNo.setChecked(true);
                    }
                }
                if (storedSymptoms.has("voice")) {
                    if (storedSymptoms.optBoolean("voice")) {
                        voiceYes.setChecked(true);
                    } else {
                        voiceNo.setChecked(true);
                    }
                }
                if (storedSymptoms.has(CbacFieldNames.getDiffOpenMouth())) {
                    if (storedSymptoms.optBoolean(CbacFieldNames.getDiffOpenMouth())) {
                        openMouthYes.setChecked(true);
                    } else {
                        openMouthNo.setChecked(true);
                    }
                }

                if (storedSymptoms.has("ulcer")) {
                    if (storedSymptoms.optBoolean("ulcer")) {
                        ulcerYes.setChecked(true);
                    } else {
                        ulcerNo.setChecked(true);
                    }
                }

                if (storedSymptoms.has("redPatch")) {
                    if (storedSymptoms.optBoolean("redPatch")) {
                        redPatchYes.setChecked(true);
                    } else {
                        redPatchNo.setChecked(true);
                    }
                }

                if (storedSymptoms.has("spicyFood")) {
                    if (storedSymptoms.optBoolean("spicyFood")) {
                        spicyFoodYes.setChecked(true);
                    } else {
                        spicyFoodNo.setChecked(true);
                    }

                }
                disableSymptomFields();
            }
        }
        catch(JSONException | ParseException e){
            new ErrorLogger("Exception", e);
        }
    }

    public View createView(){
        System.currentTimeMillis();
        // Read first, because restoreCheckedSymptoms and loadSymptoms decode with it.
        encryptionEnabled = CipherHelper.isEhrEnabled();
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.cancer_oral_symptoms, null);
        individual = PatientLandingFragment.getInstance().getIndividual();
        // The views must be bound before any query result is placed in them.
        bindViews(view);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();
        try{
            // Takes the newest type 902 record outside ind_state 2. At least one must exist:
            // get(0) on an empty list throws IndexOutOfBoundsException, which isn't caught here.
            lastHealthRecord = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id",individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id",902).query().get(0);
            restoreCheckedSymptoms();
            // Oral screenings are sorted newest screened date first, and only the first is used.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("screened_date", false).where().eq("individual_id", individual.getId()).and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screenings == null || screenings.size() <= 0) {
                startNewScreening();
            }
            else {
                screening = screenings.get(0);
                // A null action name becomes an empty status.
                screeningStatus = screening.getWorkflowActionId().getAction() == null ? "" : screening.getWorkflowActionId().getAction();
                visitDate = screening.getScreenedDate();
                visitDateInput.setText(dateFormat.format(visitDate));
                visitDateInput.setEnabled(false);
                List<health_record> healthRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId()).and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).query();
                // When this screening has no health record yet, an unsaved type 101 record is
                // built the same way as in startNewScreening.
                if (healthRecords != null && healthRecords.size() > 0) {
                    healthRecord = healthRecords.get(0);
                    loadSymptoms();
                } else {
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral"));
                    healthRecord.setHealthRecordTypeId(101);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                }

                // Below referral, the status text is the status-code key whose value is the
                // attribute id, or empty when the id is negative. From referral on, it is the
                // workflow action name.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttributeId() >= 0)
                        ScreeningFragment.getInstance().setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId()));
                    else
                        ScreeningFragment.getInstance().setStatusText("");
                } else
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
                // For an eligible screening the due date is the screened date plus 1825 days. It
                // appears in the rescreen info text and bounds the date picker.
                if (!ScreeningUtils.needsRescreen(screening, 2)) {
                    rescreenButton.setEnabled(false);
                    rescreenInfoText = context.getResources().getString(R.string.rescreen_non_eligible);
                } else {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(screening.getScreenedDate());
                    calendar.add(Calendar.DAY_OF_MONTH, 1825);
                    dueDate = calendar.getTime();
                    rescreenInfoText = String.format("%s %s", context.getResources().getString(R.string.rescreen_due), new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime()));
                }
            }
        }
        catch(SQLException e){
            // An SQL failure is rethrown unchecked, while a parse failure is only logged.
            throw new RuntimeException(e);
        } catch (ParseException e) {
            new ErrorLogger("Parse Exception", e);
        }
        // From referral onward a message dialog appears, but the form still loads and is returned.
        if(Integer.parseInt(screening.getWorkflowActionId().getId())>=Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.getInstance2());
            dialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.portal_screened_message));
            dialog.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), (dialogInterface, i) -> {
                onCancelDialog(dialogInterface, i);
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return view;
    }
}
