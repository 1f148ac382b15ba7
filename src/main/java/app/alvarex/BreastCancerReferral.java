/*
 * Runs the referral step of a breast cancer screening form. createView inflates the layout, loads
 * the individual's newest breast screening that is not at ind_state 2, loads that screening's
 * health record, prefills the referral inputs and shows a summary of the earlier step. On save,
 * onSaveClicked checks the input and calls collectReferralData, which merges the form into the
 * record's JSON under key "213". It then calls recordPendingChanges, which moves the screening's
 * workflow action and counts the rows to write. Finally saveReferral registers those counts with
 * SyncManager and runs writeAllRecords in one database transaction. The change flags and
 * pendingChanges are shared state that must be set by those earlier calls before writeAllRecords
 * reads them.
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

import app.util2.AppConstants.ScreeningCategory;
import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.DateFormat;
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

import app.help.PatientLandingFragment;

import logging.ErrorLogger;

import app.records.FacilityLevel;

import static app.util2.ScreeningUtils.countRecentScreenings;
import static app.util2.ScreeningUtils.diseaseCodes;
import static app.util2.ScreeningUtils.findKeyByValue;
import static app.util2.ScreeningUtils.getArrayItem;
import static app.util2.ScreeningUtils.getCurrentUser;
import static app.util2.ScreeningUtils.getSubcenter;
import static app.util2.ScreeningUtils.hasCompletedScreening;
import static app.util2.ScreeningUtils.indexInArray;
import static app.util2.ScreeningUtils.maxScreenCount;
import static app.util2.ScreeningUtils.sendFollowUpNotification;
import static app.util2.ScreeningUtils.startSpeechInput;
import static app.util2.ScreeningUtils.statusCodes;
import static app.util2.ScreeningUtils.updateFollowUpTxn;
import static app.util2.ScreeningUtils.workflowActions;

/**
 * Holds one form's views, the loaded screening and health record, and their DAOs. The change flags
 * are only ever set to true, so on one instance they stay set from one save attempt to the next.
 */
public class BreastCancerReferral {
    /**
     * Set by showResultDialog when any summary section has text. onSaveClicked then refuses to
     * save a "No" answer and asks for a referral instead.
     */
    private boolean symptomsShown = false;
    /**
     * The saved "213" object, read only to prefill the inputs; collectReferralData builds a fresh
     * object rather than editing this one.
     */
    private JSONObject referralJson;
    private RadioButton yesRadio;
    private RadioButton noRadio;
    private TextView referredToLabel, otherLabel;
    private Spinner referredToSpinner;
    private EditText otherInput;
    private EditText remarksInput;
    private Button saveButton;
    private Button followUpButton;
    private screening screening;
    private individual individual;
    private health_record healthRecord;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    /**
     * Starts as the "Screening Initiated" action name and is replaced in createView by the loaded
     * screening's action. recordPendingChanges and writeAllRecords compare the current action with
     * it to decide which history rows to write.
     */
    private String initialStatus = workflowActions.get("Screening Initiated").getAction();
    /**
     * The whole data JSON of the health record. populateReferral replaces it with the parsed
     * stored data, so keys other than "213" survive when collectReferralData overwrites "213" and
     * writeAllRecords stores the full string back.
     */
    private JSONObject referralData = new JSONObject();
    /**
     * Table names serve as the keys for both the pendingChanges counts and the
     * SyncManager.getSyncInfo lookups, so the two always name the same table.
     */
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Set by recordPendingChanges (and followUpNeeded by onConfirmReferral), then read by
     * writeAllRecords to choose which tables to write.
     */
    boolean screeningChanged = false;
    boolean followUpNeeded = false;
    boolean healthRecordChanged = false;
    boolean historyChanged = false;
    /**
     * Maps each table name to the number of writes expected on save. It is built by
     * recordPendingChanges and handed to SyncManager by saveReferral.
     */
    private LinkedHashMap<String, Integer> pendingChanges;
    /**
     * Must be an Activity, because createView casts it to get the layout inflater.
     */
    private Context context;

    /**
     * Only stores the context; views, DAOs and records are loaded by createView.
     */
    BreastCancerReferral(Context context) {
        this.context = context;
    }

    /**
     * OK handler of the summary dialog. It takes the same next step, showFollowupAction, that
     * showResultDialog takes directly when there is nothing to show.
     */
    private static void closeDialog(Dialog dialog, View v) {
        dialog.cancel();
        ScreeningFragment.getInstance().showFollowupAction();
    }

    /**
     * Runs only from createView, after bindViews, when a health record exists. "Yes" counts as
     * already referred when the action id, parsed as a number, is at least the "PHC Referred By
     * ASHA" id, so this test relies on action ids rising with the referral level.
     */
    private void populateReferral() {
        yesRadio.setChecked(Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(workflowActions.get("PHC Referred By ASHA").getId()));
        if (yesRadio.isChecked()) {
            noRadio.setEnabled(false);
            yesRadio.setEnabled(false);

            referredToSpinner.setEnabled(false);
            otherInput.setEnabled(false);
            otherInput.setFocusable(false);
        }
//  Gets referred to and remarks, if they exist
        try {
            // A malformed data string throws here, before the assignment, so referralData keeps
            // its earlier empty value and the error is logged below.
            referralData = new JSONObject(healthRecord.getData());
            if (referralData.has("213")) {

                referralJson = referralData.getJSONObject("213");
                remarksInput.setText(referralJson.optString("remarks"));
                String referredTo = referralJson.optString("refTo");
                if (referredTo != null) {
                    // The stored value is a key from referred_to_options_key, but the spinner
                    // shows referred_to_options. The position found in the key array is used
                    // directly in the spinner, so both arrays must list their items in the same
                    // order.
                    int selectedReferral = indexInArray(MainActivity.getInstance2(), R.array.referred_to_options_key, referredTo);
                    getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options, selectedReferral);
                    referredToSpinner.setSelection(selectedReferral);
                }
                otherInput.setText(referralJson.optString("refOther"));
                // A saved referral makes every input read-only, including remarks.
                disableInputs();
            }
//            else preselect the referral level from the current workflow action
            else if (yesRadio.isChecked()) {
                // With no saved "213" but already referred, the action id picks the spinner level.
                // For example, 3250 gives position 1, 3350 gives 2 and 3500 gives 3. These are the
                // positions that recordPendingChanges maps to PHC, Secondary and DH referral.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3301) {
                    referredToSpinner.setSelection(1);
                } else if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3401) {
                    referredToSpinner.setSelection(2);
                } else {
                    referredToSpinner.setSelection(3);

                }
            }
        } catch (JSONException e) {
            new ErrorLogger("Error", e);
        }
    }

    /**
     * Builds a new "213" object from the form and replaces any previous one as a whole. Empty text
     * fields and spinner position 0, the placeholder, are left out, and "isRefer" is omitted when
     * neither radio is checked.
     */
    private void collectReferralData() {
        JSONObject referral = new JSONObject();
        try {
            if (!remarksInput.getText().toString().isEmpty())
                referral.put("remarks", remarksInput.getText().toString());
            if (referredToSpinner.getSelectedItemPosition() > 0)
                referral.put("refTo", String.valueOf(getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));
            if (!otherInput.getText().toString().isEmpty())
                referral.put("refOther", otherInput.getText().toString());
        } catch (Exception e) {
            new ErrorLogger("Error", e);
        }
        try {
            if (yesRadio.isChecked())
                referral.put("isRefer", true);
            else if (noRadio.isChecked())
                referral.put("isRefer", false);
            // If a put above throws, the partly built object is still stored under "213", because
            // this second try block runs on its own.
            referralData.put("213", referral);
        } catch (JSONException e) {
            new ErrorLogger("Error", e);
        }
    }

    /**
     * Counts the rows writeAllRecords will create per table and keeps them for saveReferral, which
     * registers them with SyncManager before anything is written. The health record is always
     * counted as one write. The follow-up count is one for the RES update, plus one when a new
     * follow-up is scheduled.
     */
    private void recordPendingChanges() {
        // Example: start at "Screening Initiated", choose Yes at position 2, with followUpNeeded
        // false. The screening count is 1 and history gets 2: a completed row and a Secondary
        // Referred row. The follow-up count is 2, one from the Yes branch and one unconditional.
        // The health record count is 1.
        LinkedHashMap<String, Integer> changes = new LinkedHashMap<>();
        int numwrites = 0;
        int numScreening = 0;
        int numHistory = 0;
        // Only a screening below the "PHC Referred By ASHA" level is moved. An already referred
        // screening keeps its action, its screening count stays 0 and screeningChanged stays
        // false. Positions 1, 2 and 3 map to PHC, Secondary and DH; any other position falls back
        // to PHC.
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(workflowActions.get("PHC Referred By ASHA").getId())) {
            if (yesRadio.isChecked()) {
                numScreening++;
                numwrites++;
                if (referredToSpinner.getSelectedItemPosition() == 1) {
                    screening.setWorkflowActionId(workflowActions.get("PHC Referred"));
                } else if (referredToSpinner.getSelectedItemPosition() == 2) {
                    screening.setWorkflowActionId(workflowActions.get("Secondary Referred"));
                } else if (referredToSpinner.getSelectedItemPosition() == 3) {
                    screening.setWorkflowActionId(workflowActions.get("DH Referred"));

                } else {
                    screening.setWorkflowActionId(workflowActions.get("PHC Referred"));
                }
            } else {
                // update screening to complete and add no pending actions
                screening.setWorkflowActionId(workflowActions.get("Screening Completed"));
                numScreening++;
            }
            screeningChanged = true;
        }
        healthRecordChanged = true;
        // These history counts follow the branches of writeAllRecords exactly. One completed row
        // is written when the screening started as initiated and has not just been completed, or
        // when hasCompletedScreening reports none for this screening. One more row is written for
        // a new action that is not a completion. Keep the two methods in step.
        if (initialStatus.equals(workflowActions.get("Screening Initiated").getAction()) && !screening.getWorkflowActionId().getAction().equals(workflowActions.get("Screening Completed").getAction())) {
            historyChanged = true;
            numHistory++;
        } else if (!hasCompletedScreening(screening.getId())) {
            historyChanged = true;
            numHistory++;
        }
        // If the workflow action changed and is not a completion, record it as well
        if (!initialStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(workflowActions.get("Screening Completed").getAction())) {
            // Example: going from "Screening Initiated" to "Screening Completed" fails both the
            // first test and this one, so the history count is 1 only when hasCompletedScreening
            // is false.
            historyChanged = true;
            numHistory++;
        }
        if (followUpNeeded)
            numwrites++;
        // This unconditional write is the RES follow-up transaction update that ends
        // writeAllRecords.
        numwrites++;
        changes.put(healthRecordTable, 1);
        changes.put(screeningTable, numScreening);
        changes.put(screeningHistoryTable, numHistory);
        changes.put(followUpTable, numwrites);
        pendingChanges = changes;
    }
    /**
     * The counts are registered before the write is attempted, and they are not taken back if it
     * fails. After success the toast is shown and the landing screen reloads; after a failure
     * neither happens.
     */
    private void saveReferral() {
        SyncManager.getInstance().updateSyncCounts(individual.getId(), pendingChanges);
        try {
            // Every write in writeAllRecords, including those in scheduleFollowUp, runs in this
            // one transaction, so a failure part way through commits none of them.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), this::writeAllRecords);
        } catch (SQLException e) {
            new ErrorLogger(e.getMessage());
            return;
        }
        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.breast_cancer_referral_register_updated), Toast.LENGTH_SHORT).show();
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Shows the step 2 summary from getSummary(2) in a dialog sized to 85% of the screen width and
     * height. Only the sections whose key has text become visible.
     */
    private void showResultDialog() {
        Dialog dialog2 = new Dialog(MainActivity.getInstance2());
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.setContentView(R.layout.cancer_result_dialog);
        int width = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().widthPixels * 0.85);
        int height = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().heightPixels * 0.85);
        dialog2.getWindow().setLayout(width, height);
        // The dialog can't be cancelled, so the OK button, through closeDialog, is its only way
        // out.
        dialog2.setCancelable(false);
        try {

            // If the summary fails to parse, the error is logged and no section is shown, so the
            // dialog is skipped as if the summary were empty.
            JSONObject data = new JSONObject(ScreeningFragment.getInstance().getSummary(2));
            if (!data.optString("211").isEmpty()) {
                TextView title1 = (TextView) dialog2.findViewById(R.id.title1);
                TextView values1 = (TextView) dialog2.findViewById(R.id.values1);
                title1.setText(MainActivity.getInstance2().getString(R.string.symptoms));
                String symptoms = data.optString("211").replaceAll("\n", "").trim();
                if (symptoms.endsWith(","))
                    symptoms = symptoms.substring(0, symptoms.length() - 1);
                values1.setText("•\u00a0" + symptoms.replaceAll(",", "\n\u2022"));
                title1.setVisibility(View.VISIBLE);
                values1.setVisibility(View.VISIBLE);
                symptomsShown = true;
            }
            if (!data.optString("Symptoms_Remarks").isEmpty()) {
                TextView title5 = (TextView) dialog2.findViewById(R.id.title2);
                TextView values5 = (TextView) dialog2.findViewById(R.id.values2);
                title5.setText(MainActivity.getInstance2().getString(R.string.symptoms_remarks));

                values5.setText(data.optString("Symptoms_Remarks"));
                title5.setVisibility(View.VISIBLE);
                values5.setVisibility(View.VISIBLE);
                symptomsShown = true;
            }
            if (!data.optString("212").isEmpty()) {
                TextView title2 = (TextView) dialog2.findViewById(R.id.title3);
                TextView values2 = (TextView) dialog2.findViewById(R.id.values3);
                title2.setText(MainActivity.getInstance2().getString(R.string.cancer_breast_cancer_breast_examination));
                String symptoms = data.optString("212").replaceAll("\n", "").trim();
                if (symptoms.endsWith(","))
                    symptoms = symptoms.substring(0, symptoms.length() - 1);
                values2.setText("•\u00a0" + symptoms.replaceAll(",", "\n\u2022"));
                title2.setVisibility(View.VISIBLE);
                values2.setVisibility(View.VISIBLE);
                symptomsShown = true;
            }
            if (!data.optString("Exam_Remarks").isEmpty()) {
                TextView title3 = (TextView) dialog2.findViewById(R.id.title4);
                TextView values3 = (TextView) dialog2.findViewById(R.id.values4);
                title3.setText(MainActivity.getInstance2().getString(R.string.oral_examination_remarks));
                values3.setText(data.optString("Exam_Remarks"));
                title3.setVisibility(View.VISIBLE);
                values3.setVisibility(View.VISIBLE);
                symptomsShown = true;
            }

        } catch (JSONException e) {
            new ErrorLogger("Error", e);
        }
        Button dialogButton = dialog2.findViewById(R.id.btnOk);
        dialogButton.setOnClickListener(v -> closeDialog(dialog2, v));


        // The flag stays true for the rest of this instance and is later checked by onSaveClicked.
        if (symptomsShown) {
            dialog2.show();
        } else {
            ScreeningFragment.getInstance().showFollowupAction();
        }
    }

    /**
     * Locks the radios, the spinner and both text fields, but leaves the save button enabled.
     */
    private void disableInputs() {
        yesRadio.setEnabled(false);
        noRadio.setEnabled(false);
        referredToSpinner.setEnabled(false);
        otherInput.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Builds a breast follow-up linked to the individual and screening, from subcenter to
     * subcenter. It writes the follow-up only when days is 1.
     */
    private void scheduleFollowUp(int days) {
        Calendar dueDateCal = new GregorianCalendar();
        dueDateCal.setTime(screening.getScreenedDate());
        // Each row takes its global and per-individual transaction numbers from SyncManager for
        // the follow-up table. The call happens inside writeAllRecords' transaction.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
        follow_up followUp = new follow_up();
        followUp.setId(UUID.randomUUID().toString());
        followUp.setIndividualId(individual);
        followUp.setScreeningId(screening);
        followUp.setDiseaseTypeId("" + diseaseCodes.get("Breast"));
        followUp.setCreatedUser(getCurrentUser().getId());
        followUp.setCreatedTime(new Date());
        followUp.setTxnTime(new Date());
        followUp.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
        followUp.setIndvTxnNum(syncInfo.getIndvTxnNum());
        followUp.setSubcenterId(getSubcenter());
        followUp.setTxnSubCenter(getSubcenter().getId());
        followUp.setTxnUserId(getCurrentUser().getId());
        followUp.setCompleted(false);
        followUp.setActive(true);
        followUp.setFromFacility(FacilityLevel.SUBCENTER.getCode());
        followUp.setFromUser(getCurrentUser().getId());
        followUp.setToFacility(FacilityLevel.SUBCENTER.getCode());

        // Locale.ENGLISH keeps the yyyy-MM-dd digits in ASCII whatever the device locale is.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (days == 1) {
            // The existing SR-category breast follow-ups of the landing-screen individual are
            // updated first, and then the new S-category follow-up is written.
            ScreeningUtils.updateFollowUps(diseaseCodes.get("Breast"), ScreeningCategory.SR.toString(), PatientLandingFragment.getInstance().getIndividual().getId(), 2);
            followUp.setType(ScreeningCategory.S.toString());
            followUp.setReason("Suspected And Referred");
            // The due date is counted from the screened date, not from today, and is always 30
            // days later.
            dueDateCal.add(Calendar.DAY_OF_MONTH, 30);
            followUp.setDueDate(sdf.format(dueDateCal.getTime()));

            followUpDao.createOrUpdate(followUp);

        }
    }

    // Button on click listeners
    private static void onOkClicked(DialogInterface dialog, int which) {
        // Only dismisses the refer-patient notice; nothing is saved.
        dialog.cancel();
    }

    /**
     * Only closes the dialog. The in-memory screening keeps the workflow action that
     * recordPendingChanges already gave it.
     */
    private static void onCancelClicked(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Returns to breast step 2 without saving anything.
     */
    private static void onBackClicked(View view) {
        ScreeningFragment.getInstance().showBreastStep(2);
    }

    // A tap on the right-hand drawable of the remarks field starts speech input
    private boolean onRemarksTouch(View v, MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, so the remarks field's
        // layout must set one. Only a finger lifted within that drawable's width of the right edge
        // counts.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width())) {
            startSpeechInput(1009, context.getString(R.string.remarks), MainActivity.getInstance2());
            return true;
        }
        return false;
    }

    /**
     * Positive answer of the referral confirmation. It marks the screening as suspected and
     * referred and sets followUpNeeded so that writeAllRecords schedules a follow-up, then saves.
     */
    private void onConfirmReferral(DialogInterface dialog, int which) {
        screening.setAttributeId(statusCodes.get("Suspected And Referred"));
        followUpNeeded = true;
        saveReferral();
    }

    /**
     * createView hides this button unless the screening exists and hasCompletedScreening is true.
     */
    private void onFollowUpClicked(View view) {
        sendFollowUpNotification(MainActivity.getInstance2(), individual.getId(), diseaseCodes.get("Breast"));
    }

    /**
     * Pending writes are registered with SyncManager only when a save goes ahead. Cancelling the
     * confirmation dialog saves nothing and registers nothing.
     */
    private void onSaveClicked(View view) {
        // "Yes" with the placeholder at position 0 is rejected before anything is collected or
        // counted.
        if (yesRadio.isChecked() && referredToSpinner.getSelectedItemPosition() == 0) {
            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common)
                    + " " + MainActivity.getInstance2().getString(R.string.referred_to) + " " + MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();
            // Shows the toast again on every tick of a 2-second timer with 1-second ticks, so the
            // message stays up longer than one short toast.
            new CountDownTimer(2000, 1000)
            {
                public void onTick(long millisUntilFinished) {toast.show();}
                public void onFinish() {toast.show();}
            }.start();
            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        // Both methods run before any dialog, so pendingChanges and the new workflow action are
        // ready whichever path reaches saveReferral.
        collectReferralData();
        recordPendingChanges();

        // Below the referral level, "Yes" asks for confirmation. "No" is blocked when symptoms
        // were shown or recent screenings have reached maxScreenCount; otherwise it saves as "No
        // Visible Symptoms". A screening that is already referred saves straight away.
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(workflowActions.get("PHC Referred By ASHA").getId())) {
            if (yesRadio.isChecked()) {
                String message = MainActivity.getInstance2().getString(R.string.referral_confirmation);
                // Adds a reminder to complete personal history when the fragment has no history
                // records, whether the list is null or empty.
                if (ScreeningFragment.getInstance().getHistoryRecords() == null || ScreeningFragment.getInstance().getHistoryRecords().size() == 0)
                    message += "\n" + MainActivity.getInstance2().getString(R.string.personal_history_completion);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                builder.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
                builder.setMessage(message);
                builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes),
                        (dialog, which) -> onConfirmReferral(dialog, which));

                builder.setNegativeButton(MainActivity.getInstance2().getString(R.string.no),
                        (dialog, which) -> onCancelClicked(dialog, which));
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                // The refer-patient dialog saves nothing. For example, if countRecentScreenings
                // equals maxScreenCount, a "No" answer can't be saved even with no symptoms shown.
                if (symptomsShown || countRecentScreenings(diseaseCodes.get("Breast"), individual.getId()) >= maxScreenCount) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                    builder.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
                    builder.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
                    builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok),
                            (dialog, which) -> onOkClicked(dialog, which));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
// Screening is marked completed and no pending actions
                    screening.setAttributeId(statusCodes.get("No Visible Symptoms"));
                    // recordPendingChanges already set the action to "Screening Completed" and
                    // screeningChanged, so writeAllRecords saves this attribute with it.
                    saveReferral();
                }
            }
        }
// Already referred: just save the accumulated data
        else {
            // Here screeningChanged stays false, so only the health record, any history rows and
            // the RES update are written.
            saveReferral();
        }
    }

    /**
     * Only the Yes radio has this listener, so choosing No reaches here through Yes becoming
     * unchecked.
     */
    private void onReferralToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            referredToSpinner.setEnabled(true);
            referredToLabel.setEnabled(true);
        } else {
            // Resetting to position 0 fires the spinner's item listener, which disables and clears
            // the "other" field unless the placeholder's text is "Other".
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }


    /**
     * Runs as the transaction callable and returns null to satisfy Callable<Void>. The order is
     * health record, screening, history, new follow-up, then the RES update. Each table asks
     * SyncManager for its own transaction numbers just before its write.
     */
    private Void writeAllRecords() {
        if (healthRecordChanged) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, individual.getId());
            // The full referralData string is stored, so "213" and any other keys loaded earlier
            // are saved together.
            healthRecord.setData(referralData.toString());
            healthRecord.setTxnTime(new Date());
            healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(getSubcenter());
            healthRecord.setTxnSubCenter(getSubcenter().getId());
            healthRecord.setTxnUserId(getCurrentUser().getId());
            healthRecordDao.createOrUpdate(healthRecord);
        }
        // Attribute changes from onSaveClicked and onConfirmReferral are saved only through this
        // write, which runs only when recordPendingChanges moved the action.
        if (screeningChanged) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningTable, 0, individual.getId());
            screening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screening.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningDao.createOrUpdate(screening);
        }


        if (historyChanged) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
            screening_history history = new screening_history();
            history.setId(UUID.randomUUID().toString());
            history.setScreeningTypeId(diseaseCodes.get("Breast"));
            // The same two tests as in recordPendingChanges. The history object is always built,
            // but it is written only when completedRow is true.
            boolean completedRow = false;
            if (initialStatus.equals(workflowActions.get("Screening Initiated").getAction()) && !screening.getWorkflowActionId().getAction().equals(workflowActions.get("Screening Completed").getAction())) {
                history.setWorkflowActionId(workflowActions.get("Screening Completed"));
                completedRow = true;
            } else if (!hasCompletedScreening(screening.getId())) {
                history.setWorkflowActionId(workflowActions.get("Screening Completed"));
                completedRow = true;
            }
            history.setIndividualId(individual);
            history.setCreatedUser(getCurrentUser().getId());
            history.setCreatedTime(new Date());
            history.setScreeningId(screening);
            history.setScreenedDate(screening.getScreenedDate());
            history.setFormDate(screening.getFormDate());
            history.setLatLong(MainActivity.getInstance2().getLocationString());
            history.setSubcenterId(ScreeningUtils.getSubcenter());
            history.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            history.setTxnUserId(getCurrentUser().getId());
            history.setTxnTime(new Date());
            history.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            history.setIndvTxnNum(syncInfo.getIndvTxnNum());
            if (completedRow)
                screeningHistoryDao.createOrUpdate(history);
            // If the workflow action changed and is not a completion, record it as well
            if (!initialStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(workflowActions.get("Screening Completed").getAction())) {
                // This row carries the new action, such as Secondary Referred. It shares the sync
                // numbers of the completed row because both come from one getSyncInfo call.
                screening_history duplicate = new screening_history();
                duplicate.setId(UUID.randomUUID().toString());
                duplicate.setScreeningTypeId(diseaseCodes.get("Breast"));
                duplicate.setWorkflowActionId(screening.getWorkflowActionId());
                duplicate.setIndividualId(individual);
                duplicate.setCreatedUser(getCurrentUser().getId());
                duplicate.setCreatedTime(new Date());
                duplicate.setScreeningId(screening);
                duplicate.setScreenedDate(screening.getScreenedDate());
                duplicate.setFormDate(screening.getFormDate());
                duplicate.setLatLong(MainActivity.getInstance2().getLocationString());
                duplicate.setSubcenterId(ScreeningUtils.getSubcenter());
                duplicate.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                duplicate.setTxnUserId(getCurrentUser().getId());
                duplicate.setTxnTime(new Date());
                duplicate.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
                duplicate.setIndvTxnNum(syncInfo.getIndvTxnNum());
                screeningHistoryDao.createOrUpdate(duplicate);
            }
        }
        // Runs only when onConfirmReferral set the flag; scheduleFollowUp fetches its own sync
        // numbers.
        if (followUpNeeded) {
            scheduleFollowUp(1);
        }
        // Sync numbers are fetched again after any follow-up insert, so the RES update does not
        // reuse the numbers given to the new follow-up.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
        updateFollowUpTxn(individual.getId(), ScreeningCategory.RES.toString(), diseaseCodes.get("Breast"), syncInfo.getGlobalTxnNum(), syncInfo.getIndvTxnNum(), 1);
        return null;
    }

    /**
     * bindViews must run before populateReferral, which writes into the views. The query sorts by
     * created_time descending, so the first row is the newest breast screening for the individual
     * that is not at ind_state 2.
     */
    public View createView() {
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.cancer_referal, null);
        individual = PatientLandingFragment.getInstance().getIndividual();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();

        bindViews(view);
        try {
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false)
                    .where().eq("individual_id", individual.getId()).and()
                    .eq("screening_type_id", diseaseCodes.get("Breast")).and().raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();
            // With no matching screening, the screening field stays null.
            if (screenings != null && screenings.size() > 0) {
                // Every later step of the save path reads this field, so the save path needs a
                // matching screening to have been found.
                screening = screenings.get(0);

// set the initial status to check against to determine what to record, and what to set the screening workflow to
                initialStatus = screening.getWorkflowActionId().getAction();

                // Finds the health record for this exact screening; if several match, the first
                // returned row is used.
                List<health_record> healthRecords = healthRecordDao.queryBuilder()
                        .where().eq("individual_id", individual.getId()).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)").and()
                        .eq("screening_id", screening.getId()).and()
                        .eq("screening_type_id", diseaseCodes.get("Breast"))
                        .query();
                if (healthRecords != null && healthRecords.size() > 0) {
                    healthRecord = healthRecords.get(0);
                    populateReferral();
                } else {
                    // This new record is not saved here. populateReferral is skipped, so
                    // referralData stays empty and the radios start unchecked. writeAllRecords
                    // creates the record on save because healthRecordChanged is always set.
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(diseaseCodes.get("Breast"));
                    healthRecord.setHealthRecordTypeId(201);
                    healthRecord.setCreatedUser(getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                }
                // Below the referral level the status shows the statusCodes name of attributeId,
                // or blank when attributeId is negative. At or above it, the status shows the
                // workflow action name.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttributeId() >= 0)
                        ScreeningFragment.getInstance().setStatusText(findKeyByValue(statusCodes, screening.getAttributeId()));
                    else
                        ScreeningFragment.getInstance().setStatusText("");
                } else {
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
                }
            }


        } catch (SQLException e) {
            new ErrorLogger("Error", e);
        }
        // Runs even when no screening was found; the summary comes from the fragment, not from
        // this screening.
        showResultDialog();
        // The follow-up button stays visible only for a screening that hasCompletedScreening
        // reports as completed.
        if (screening == null || !hasCompletedScreening(screening.getId())) {
            followUpButton.setVisibility(View.GONE);
        }

        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));

        return view;
    }

    /**
     * Finds the views, attaches the listeners, and sets up the spinner from the display array
     * referred_to_options.
     */
    private void bindViews(View view) {
        yesRadio = (RadioButton) view.findViewById(R.id.cancer_referral_yes);
        noRadio = (RadioButton) view.findViewById(R.id.cancer_referral_no);
        referredToLabel = (TextView) view.findViewById(R.id.hypertension_referred_to);
        referredToSpinner = (Spinner) view.findViewById(R.id.referred_to_value);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(adapter);
        // The spinner starts disabled and is enabled only when Yes is checked, through
        // onReferralToggled.
        referredToSpinner.setEnabled(false);
        otherLabel = view.findViewById(R.id.cancer_referred_to_other);
        otherInput = (EditText) view.findViewById(R.id.cancer_referred_to_other_value);
        remarksInput = (EditText) view.findViewById(R.id.oral_remarks_input);
        // Returns whether onRemarksTouch handled the touch; false lets the normal text-field touch
        // handling run.
        remarksInput.setOnTouchListener((view1, motionEvent) -> onRemarksTouch(view1, motionEvent));
        followUpButton = (Button) view.findViewById(R.id.referral_followup);
        followUpButton.setOnClickListener(view1 -> onFollowUpClicked(view1));
        Button backButton = (Button) view.findViewById(R.id.referral_back);
        backButton.setOnClickListener(view1 -> onBackClicked(view1));
        saveButton = (Button) view.findViewById(R.id.referral_save);
        saveButton.setOnClickListener(view1 -> onSaveClicked(view1));

        yesRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onReferralToggled(buttonView, isChecked));

        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Matches on the displayed text, ignoring case, against the "other" string. Any
                // other choice hides the label by giving it the background color, then disables
                // and clears the input, so "refOther" is collected only for Other.
                if (String.valueOf(referredToSpinner.getSelectedItem()).equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
                    otherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
                    otherInput.setEnabled(true);
                } else {
                    otherLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.background));
                    otherInput.setEnabled(false);
                    otherInput.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        otherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit resets the field to the grey background.
                otherInput.setBackgroundResource(R.drawable.textfield_selector_grey_bg);
            }
        });
    }
}
