/*
 * Builds and drives the cervical screening referral screen. buildView inflates the layout, loads
 * the patient's latest cervical screening and its health record, shows a summary dialog of the
 * findings, and fills the referral inputs from any saved referral. On save, onSaveClick validates
 * the inputs, writes them into the referral JSON, and works out the new workflow action and the
 * row count for each table. It may ask for confirmation before commitReferral registers those
 * counts and runs saveReferral in one database transaction. Fields carry state between these
 * steps: the dialog sets highLevelReferral and symptomsShown, and the update flags decide which
 * tables saveReferral writes.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import app.util2.SessionPrefs;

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

import app.records.FacilityLevel;
import app.help.PatientLandingFragment;
import logging.ErrorLogger;

/**
 * Referral form for cervical cancer screening: shows the screening result summary and saves the referral
 */
public class CancerReferralForm {
    /**
     * When checked, the patient is referred. Its check listener enables or resets the destination
     * spinner, and most save paths branch on its state.
     */
    private RadioButton referralYes;

    private RadioButton referralNo;

    /**
     * Label beside the destination spinner. onReferralToggled enables and disables it together
     * with the spinner.
     */
    private TextView hypertensionReferredTo;

    /**
     * Position 0 counts as no destination. Every other position indexes both a display array and
     * its matching key array, and highLevelReferral decides which pair is used.
     */
    private Spinner referredToSpinner;

    private TextView referredToOtherLabel;

    /**
     * Enabled only while the spinner shows the item whose text matches the other string. Choosing
     * any other item clears it.
     */
    private EditText referredToOtherInput;

    private EditText remarksInput;

    /**
     * Hidden in buildView unless a completed screening exists for the loaded screening.
     */
    private Button followUpButton;

    private Button saveButton;

    /**
     * Evaluated at construction, so workflowActions must already hold a "Screening Initiated"
     * entry. buildView replaces it with the loaded screening's action before any edit. Later
     * comparisons against it therefore tell whether the action changed during this form.
     */
    private String screeningStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();

    /**
     * Holds the whole health record data. populateReferral replaces it with the stored JSON, and
     * collectReferralJson rewrites only the "314" key, so other keys already in the record are
     * written back unchanged.
     */
    private JSONObject referralJson = new JSONObject();


    //true if there is a symptom/sign that might show high level malignancy
    private boolean highLevelReferral = false;

    //true if there are symptoms/signs
    private boolean symptomsShown = false;

    /**
     * Patient taken from PatientLandingFragment in buildView. Its id keys every query and every
     * sync number request.
     */
    private individual individual;

    private RuntimeExceptionDao<follow_up, Integer> followUpDao;

    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;

    /**
     * These four DAOs are fetched from the activity's database helper in buildView. They are used
     * only inside saveReferral and createFollowUp, which run within the transaction.
     */
    private RuntimeExceptionDao<screening, Integer> screeningDao;

    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;

    /**
     * Latest cervical screening that is not in ind_state 2. It stays null when none is found, and
     * almost every method here reads it, so they rely on buildView having found one.
     */
    private screening screening;

    /**
     * Either the existing record for this screening or a new unsaved one built in buildView. It is
     * written with createOrUpdate, so both cases use the same save path.
     */
    private health_record healthRecord;

    /**
     * Table names read from the ORMLite annotations. They are the keys for SyncManager transaction
     * numbers and for the pending count map.
     */
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);

    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);

    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);

    String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);

    /**
     * Set by updateTableCounts and by the confirmation dialog, then read by saveReferral to choose
     * which tables to write.
     */
    boolean screeningUpdated = false, followUpNeeded = false, healthRecordUpdated = false, screeningHistoryNeeded = false;

    /**
     * Table name mapped to expected row count, built by updateTableCounts. commitReferral hands it
     * to SyncManager, so updateTableCounts must run first.
     */
    private LinkedHashMap<String, Integer> pendingCounts;


    /**
     * Must be an Activity, because buildView casts it to reach the layout inflater. It is also
     * used for the speech input prompt string.
     */
    private Context context;

    CancerReferralForm(Context context) {

        this.context = context;
    }

    /**
     * Inserts/updates the health records, health record history, screening and follow up.
     */
    private Void saveReferral() {
        // Each table gets its own transaction numbers from SyncManager just before its row is
        // written; the flags are set by updateTableCounts and the confirmation dialog.
        if (healthRecordUpdated) {
            // Sync numbers are requested with the individual's id, so each row carries both a
            // global and a per-individual transaction number.
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, individual.getId());

            // Stores the full JSON built by collectReferralJson, including any keys loaded earlier
            // by populateReferral.
            healthRecord.setData(referralJson.toString());
            healthRecord.setTxnTime(new Date());
            healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());

            healthRecordDao.createOrUpdate(healthRecord);
        }

        // Only true when the workflow action was below "PHC Referred By ASHA" at save time.
        // updateTableCounts has already set the new action on the in-memory screening.
        if (screeningUpdated) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningTable, 0, individual.getId());
            screening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screening.setIndvTxnNum(syncInfo.getIndvTxnNum());

            screeningDao.createOrUpdate(screening);

        }

        if (screeningHistoryNeeded) {

            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());

            // These conditions mirror updateTableCounts, so the decision to write a history row
            // matches what was counted.
            if (SessionPrefs.getBooleanPreference("isVIATrained")) {

                screening_history screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID()
                        .toString());
                screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes
                        .get("Cervical"));

                // A single history row is built here. Its action starts as "Screening Completed"
                // when no completed screening exists yet. The next check overwrites it when the
                // screening action differs both from the action loaded at start and from
                // "Screening Completed".
                if (!ScreeningUtils.hasCompletedScreening(screening.getId())) {
                    screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get
                            ("Screening Completed"));
                }
                if (!screeningStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get
                        ("Screening Completed").getAction())) {
                    screeningHistory.setWorkflowActionId(screening.getWorkflowActionId());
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

            } else if (!ScreeningUtils.hasReferralHistory(screening.getId()) && referralYes.isChecked()) {


                screening_history screeningHistory = new screening_history();
                screeningHistory.setId(UUID.randomUUID()
                        .toString());
                screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes
                        .get("Cervical"));
                screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred For Screening"));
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

        }

        // followUpNeeded is set only by the positive button of the referral confirmation, so a
        // follow-up is created only after the user confirms.
        if (followUpNeeded) {
            createFollowUp(1);
        }

        // Runs on every save, whatever the flags are. It takes one more follow-up sync number and
        // passes it to updateFollowUpTxn for the RES category with a count of 1.
        SyncInfo finalisedFollowUpSyncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());

        ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants
                .ScreeningCategory.RES
                .toString(), ScreeningUtils.diseaseCodes.get
                ("Cervical"), finalisedFollowUpSyncInfo.getGlobalTxnNum(), finalisedFollowUpSyncInfo
                .getIndvTxnNum(), 1);

        // Returns null because TransactionManager.callInTransaction needs a Callable, and this
        // method serves as its body.
        return null;
    }

    /**
     * Dismisses the cervical result dialog and moves on
     */
    private static void dismissResultDialog(Dialog dialog, View view) {
        // Both ways of leaving the result summary end in showFollowupAction: here after OK, or
        // directly in showResultDialog when nothing was shown.
        dialog.cancel();
        ScreeningFragment.getInstance().showFollowupAction();
    }

    /**
     * Populates the referral values
     */
    private void populateReferral() {

        // Workflow action ids are numeric strings, so the comparison parses both sides. Any action
        // at or past "PHC Referred For Screening" counts as already referred.
        if (Integer.parseInt(screening.getWorkflowActionId().getId())
                >= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred For Screening")
                .getId())) {

            // The check listener is attached in bindViews before this runs, so checking here
            // enables the spinner through onReferralToggled. The lines below then lock it again.
            referralYes.setChecked(true);

        } else {
            referralYes.setChecked(false);
        }


        // A referral that is already on record cannot be withdrawn or redirected from this form.
        if (referralYes.isChecked()) {
            referralNo.setEnabled(false);
            referralYes.setEnabled(false);

            referredToSpinner.setEnabled(false);
            referredToOtherInput.setEnabled(false);
            referredToOtherInput.setFocusable(false);

        }

        try {

            // Parses the record's stored data. A JSONException is logged in the catch below, and
            // the inputs stay as set above.
            referralJson = new JSONObject(healthRecord.getData());

            // "314" is the key under which collectReferralJson stores the referral inputs, so its
            // presence means this form was saved before.
            if (referralJson.has("314")) {
                JSONObject referralObj = referralJson.getJSONObject("314");

                // isRefer is written only when one radio button was checked. A stored false
                // restores the No choice, even when the workflow action had checked Yes above.
                if (referralObj.has("isRefer") && !referralObj.optBoolean("isRefer")) {
                    referralNo.setChecked(true);
                    referralYes.setChecked(false);
                    referralYes.setEnabled(true);

                    referredToSpinner.setEnabled(false);
                    referredToOtherInput.setEnabled(false);
                    referredToOtherInput.setFocusable(false);
                }

                String referredTo;

                remarksInput.setText(referralObj.optString("remarks"));

                referredTo = referralObj.optString("refTo");
                int position;

                // optString never returns null, so this branch always runs when "314" exists; an
                // empty refTo goes through indexInArray with an empty value.
                if (referredTo != null) {

                    // highLevelReferral has already been set by showResultDialog, which buildView
                    // calls before this method. The saved key is therefore looked up in the same
                    // key array that collectReferralJson used to store it.
                    if (highLevelReferral) {

                        position = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.referred_to_high_key, referredTo);
                        ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_high, position);

                    } else {

                        position = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.referred_to_options_key, referredTo);
                        ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options, position);

                    }

                    // The spinner adapter was attached in showResultDialog, so this position
                    // refers to the display array that matches the key array.
                    referredToSpinner.setSelection(position);

                }


                referredToOtherInput.setText(referralObj.optString("refOther"));

                // With a saved referral on record, every input is locked, and the remarks and
                // other-destination text stay read only.
                disableInputs();

            } else if (referralYes.isChecked()) {

                // No referral saved yet but Yes is checked: a default destination is picked by
                // comparing the workflow action id with the fixed thresholds 3301 and 3401. Past
                // both thresholds, the high-level list uses position 1, because it maps fewer
                // destinations in updateTableCounts.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3301) {
                    referredToSpinner.setSelection(1);
                } else if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3401) {
                    referredToSpinner.setSelection(2);
                } else {
                    if (!highLevelReferral) {
                        referredToSpinner.setSelection(3);
                    } else {
                        referredToSpinner.setSelection(1);
                    }
                }
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }

    }

    /**
     * Adds the values filled in into referral json format
     */
    private void collectReferralJson() {
        // Built fresh on each save, so a field left empty is simply absent from the stored object
        // and nothing older is kept under "314".
        JSONObject observations = new JSONObject();

        try {

            if (!remarksInput.getText().toString().isEmpty()) {
                observations.put("remarks", remarksInput.getText().toString());
            }


            // Position 0 is skipped, so no refTo is stored when nothing is chosen. The stored
            // value is the item at the same position in the key array, not the displayed text.
            if (referredToSpinner.getSelectedItemPosition() > 0) {
                if (highLevelReferral) {
                    observations.put("refTo", String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R
                            .array.referred_to_high_key, referredToSpinner.getSelectedItemPosition())));
                } else {

                    observations.put("refTo", String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R
                            .array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));
                }
            }
            if (!referredToOtherInput.getText().toString().isEmpty()) {
                observations.put("refOther", referredToOtherInput.getText().toString());
            }
        } catch (JSONException e) {
            new ErrorLogger("Exception", e);
        }

        try {

            // When neither radio button is checked, isRefer is left out entirely.
            if (referralYes.isChecked()) {
                observations.put("isRefer", true);
            } else if (referralNo.isChecked()) {
                observations.put("isRefer", false);
            }
            referralJson.put("314", observations);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);

        }

    }

    /**
     * Commits the changes to database
     */
    private void commitReferral() {

        // Uses the counts computed by updateTableCounts, which onSaveClick always runs before any
        // path that reaches here.
        SyncManager.getInstance().updateSyncCounts(individual.getId(), pendingCounts);
        try {

            // All writes in saveReferral run in one transaction, so a failure rolls back every
            // table; the toast and return to landing only follow a successful save.
            TransactionManager.callInTransaction(MainActivity.getInstance2()
                            .getDatabaseHelper().getConnectionSource(),
                    () -> saveReferral());
        } catch (SQLException e) {
            // On a database error, the transaction has rolled back and the method returns before
            // the toast and before navigating away, so the user stays on the form.
            new ErrorLogger(e.getMessage());
            return;
        }

        Toast toast = Toast.makeText(MainActivity.getInstance2(),
                MainActivity.getInstance2().getString(R.string.cervical_referral_register_updated), Toast.LENGTH_SHORT);
        toast.show();
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Loads and initialises components to show the result dialog
     */
    private void showResultDialog() {


        // The dialog is attached to the main activity instance, not to the context passed to the
        // constructor.
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cancer_result_dialog);

        // Takes 85% of each screen dimension. For example, a 1080 by 1920 pixel display gives a
        // 918 by 1632 dialog.
        int width = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics()
                .widthPixels * 0.85);
        int height = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics()
                .heightPixels * 0.85);

        dialog.getWindow().setLayout(width, height);
        // Not cancelable, so the dialog can only be closed with its OK button, which runs
        // dismissResultDialog.
        dialog.setCancelable(false);

        try {

            // The summary arrives as a JSON string. Each non-empty key below reveals one title and
            // value pair and sets symptomsShown.
            String followupString = ScreeningFragment.getInstance().getSummary(3);

            JSONObject jsonObject = new JSONObject(followupString);

            if (!jsonObject.optString("311").isEmpty()) {
                TextView title1 = (TextView) dialog.findViewById(R.id.title1);
                TextView valued1 = (TextView) dialog.findViewById(R.id.values1);
                title1.setText(MainActivity.getInstance2().getString(R.string.symptoms));

                // Comma-separated findings become bullet lines. For example, "Pain,Bleeding,"
                // loses its trailing comma and becomes a bullet with a non-breaking space before
                // Pain, then a new line and a bullet before Bleeding. Later bullets get no
                // non-breaking space.
                String str = jsonObject.optString("311");
                str = str.replaceAll("\n", "").trim();
                if (str.endsWith(",")) {
                    str = str.substring(0, str.length() - 1);
                }
                str = "\u2022\u00A0" + str.replaceAll(",", "\n\u2022");
                valued1.setText(str);

                title1.setVisibility(View.VISIBLE);
                valued1.setVisibility(View.VISIBLE);


                symptomsShown = true;

            }
            if (!jsonObject.optString("Symptoms_Remarks").isEmpty()) {
                TextView title2 = (TextView) dialog.findViewById(R.id.title2);
                TextView valued2 = (TextView) dialog.findViewById(R.id.values2);
                title2.setText(MainActivity.getInstance2().getString(R.string.symptoms_remarks));

                valued2.setText(jsonObject.optString("Symptoms_Remarks"));

                title2.setVisibility(View.VISIBLE);
                valued2.setVisibility(View.VISIBLE);


                symptomsShown = true;

            }

            if (!jsonObject.optString("312").isEmpty()) {
                TextView title3 = (TextView) dialog.findViewById(R.id.title3);
                TextView valued3 = (TextView) dialog.findViewById(R.id.values3);
                title3.setText(MainActivity.getInstance2().getString(R.string.cancer_cervical_cervical_exam));

                String str = jsonObject.optString("312");
                str = str.replaceAll("\n", "").trim();
                if (str.endsWith(",")) {
                    str = str.substring(0, str.length() - 1);
                }

                // for high level malignancy
                if (jsonObject.optString("312").contains(MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_frank_malignancy))) {
                    highLevelReferral = true;

                }

                str = "\u2022\u00A0" + str.replaceAll(",", "\n\u2022");
                valued3.setText(str);

                title3.setVisibility(View.VISIBLE);
                valued3.setVisibility(View.VISIBLE);

                symptomsShown = true;

            }
            if (!jsonObject.optString("Exam_Remarks").isEmpty()) {
                TextView title4 = (TextView) dialog.findViewById(R.id.title4);
                TextView valued4 = (TextView) dialog.findViewById(R.id.values4);
                title4.setText(MainActivity.getInstance2().getString(R.string.oral_examination_remarks));

                valued4.setText(jsonObject.optString("Exam_Remarks"));

                title4.setVisibility(View.VISIBLE);
                valued4.setVisibility(View.VISIBLE);


                symptomsShown = true;

            }
            // This finding is shown as one bullet without being split on commas.
            if (!jsonObject.optString("313").isEmpty()) {
                TextView title5 = (TextView) dialog.findViewById(R.id.title5);
                TextView valued5 = (TextView) dialog.findViewById(R.id.values5);
                title5.setText(MainActivity.getInstance2().getString(R.string.cancer_cervical_visual_inspection));

                String str = jsonObject.optString("313");
                valued5.setText("\u2022\u00A0" + str);

                title5.setVisibility(View.VISIBLE);
                valued5.setVisibility(View.VISIBLE);


                symptomsShown = true;

            }
            if (!jsonObject.optString("Visual_Exam_Remarks").isEmpty()) {
                TextView title6 = (TextView) dialog.findViewById(R.id.title6);
                TextView valued6 = (TextView) dialog.findViewById(R.id.values6);
                title6.setText(MainActivity.getInstance2().getString(R.string.cancer_cervical_visual_inspection_remarks));

                valued6.setText(jsonObject.optString("Visual_Exam_Remarks"));

                title6.setVisibility(View.VISIBLE);
                valued6.setVisibility(View.VISIBLE);


                symptomsShown = true;

            }


        } catch (JSONException e) {
            e.getMessage();

            new ErrorLogger("JSON Exception", e);
        }


        Button dialogButton = (Button) dialog.findViewById(R.id.btnOk);


        dialogButton.setOnClickListener(view -> dismissResultDialog(dialog, view));

        // When no finding or remark is present, no dialog appears and the flow goes straight to
        // the follow-up action.
        if (symptomsShown) {
            dialog.show();
        } else {
            ScreeningFragment.getInstance().showFollowupAction();
        }

        // The adapter is attached after the dialog logic because highLevelReferral is only known
        // once the findings are read.
        ArrayAdapter<CharSequence> refToAdapter;

        if (highLevelReferral) {
            refToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                    R.array.referred_to_high, R.layout.spinner_textview);

        } else {
            refToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                    R.array.referred_to_options, R.layout.spinner_textview);
        }

        referredToSpinner.setAdapter(refToAdapter);
        // Starts disabled. Checking Yes enables it through onReferralToggled.
        referredToSpinner.setEnabled(false);
    }

    /**
     * Counts the rows per table for data sync; commitReferral registers them
     */
    private void updateTableCounts() {
        LinkedHashMap<String, Integer> syncTableCount = new LinkedHashMap<>();
        int screeningCount = 0;

        // follow up entries expected from the referral
        int referralFollowUpCount = 0;

        // Only screenings whose action is below "PHC Referred By ASHA" get a new workflow action
        // and a screening row. Later stages keep their current action.
        if (Integer.parseInt(screening.getWorkflowActionId().getId())
                < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {

            if (referralYes.isChecked()) {
                if (SessionPrefs.getBooleanPreference("isVIATrained")) {

                    // High-level destinations: position 1 gives "Secondary Referred", 2 gives "DH
                    // Referred", and any other position falls back to "Secondary Referred". This
                    // branch and the line after it both add to the follow-up count, so a
                    // high-level referral by a trained user counts 2.
                    if (highLevelReferral) {
                        if (referredToSpinner.getSelectedItemPosition() == 1) {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Secondary Referred"));
                        } else if (referredToSpinner.getSelectedItemPosition() == 2) {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("DH Referred"));
                        } else {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Secondary Referred"));
                        }
                        referralFollowUpCount++;
                    } else {

                        // Normal destinations: 1 gives "PHC Referred", 2 gives "Secondary
                        // Referred", 3 gives "DH Referred", and any other position gives "PHC
                        // Referred".
                        if (referredToSpinner.getSelectedItemPosition() == 1) {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
                        } else if (referredToSpinner.getSelectedItemPosition() == 2) {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Secondary Referred"));
                        } else if (referredToSpinner.getSelectedItemPosition() == 3) {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("DH Referred"));
                        } else {
                            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
                        }
                    }

                    referralFollowUpCount++;

                } else {
                    // Users without VIA training can only refer for screening, whatever
                    // destination was chosen.
                    screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred For Screening"));
                    referralFollowUpCount++;

                }

            } else {
                if (SessionPrefs.getBooleanPreference("isVIATrained")) {
                    screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
                }
            }

            screeningUpdated = true;
            screeningCount++;
        }


        // The health record is written on every save, and it is counted as exactly one row below.
        healthRecordUpdated = true;

        int screeningHistoryCount = 0;

        // Users with VIA training can have up to two history conditions counted here, one for a
        // screening not yet completed and one for a changed action. saveReferral builds one row
        // when either holds.
        if (SessionPrefs.getBooleanPreference("isVIATrained")) {


            if (!ScreeningUtils.hasCompletedScreening(screening.getId())) {
                screeningHistoryNeeded = true;
                screeningHistoryCount++;
            }
            if (!screeningStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get
                    ("Screening Completed").getAction())) {
                screeningHistoryNeeded = true;
                screeningHistoryCount++;

            }

        } else if (!ScreeningUtils.hasReferralHistory(screening.getId()) && referralYes.isChecked()) {
            screeningHistoryNeeded = true;
            screeningHistoryCount++;
        }

        // Follow-up rows add up as the referral count, plus one when followUpNeeded is already
        // set, plus one for the updateFollowUpTxn call that saveReferral always makes. For
        // example, a user without VIA training who refers adds 1 + 0 + 1 = 2.
        int followUpCount = referralFollowUpCount;

        if (followUpNeeded) {
            followUpCount++;
        }

        followUpCount++;

        // LinkedHashMap keeps this insertion order, so the tables are listed in the same order in
        // which saveReferral writes them.
        syncTableCount.put(healthRecordTable, 1);
        syncTableCount.put(screeningTable, screeningCount);
        syncTableCount.put(screeningHistoryTable, screeningHistoryCount);
        syncTableCount.put(followUpTable, followUpCount);

        pendingCounts = syncTableCount;

    }

    /**
     * Locks every referral input, including remarks, once a saved referral has been restored.
     */
    private void disableInputs() {
        referralYes.setEnabled(false);
        referralNo.setEnabled(false);

        referredToSpinner.setEnabled(false);
        referredToOtherInput.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Creates follow up entry in the database
     *
     * @param stage identifies which stage the follow up is created
     */

    private void createFollowUp(int stage) {

        // The due date is counted from the screened date, not from today.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(screening.getScreenedDate());

        // Takes its own follow-up sync number, separate from the one saveReferral takes afterwards
        // for updateFollowUpTxn.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());

        follow_up followUp = new follow_up();

        followUp.setId(UUID.randomUUID()
                .toString());
        followUp.setIndividualId(individual);
        followUp.setScreeningId(screening);
        followUp.setDiseaseTypeId("" + String.valueOf(ScreeningUtils.diseaseCodes
                .get("Cervical")));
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
        // Both the from and to facility are set to the subcenter level.
        followUp.setFromFacility(FacilityLevel.SUBCENTER
                .getCode());
        followUp.setFromUser(ScreeningUtils.getCurrentUser().getId());
        followUp.setToFacility(FacilityLevel.SUBCENTER
                .getCode());
        // The English locale keeps the digits in the stored yyyy-MM-dd string ASCII on every
        // device locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        // Only stage 1 builds and writes a row. Any other stage value returns without creating
        // one.
        if (stage == 1) {
            // Before the new row is written, existing follow-ups in the SR category for this
            // patient are updated through updateFollowUps, using the patient from
            // PatientLandingFragment.
            ScreeningUtils.updateFollowUps(ScreeningUtils.diseaseCodes.get("Cervical"),
                    AppConstants.ScreeningCategory.SR.toString
                            (), PatientLandingFragment.getInstance().getIndividual().getId(), 2);

            // The type and reason text depend on VIA training. buildView shows the same
            // "referred_for_screening" text as the status for users without training.
            if (SessionPrefs.getBooleanPreference("isVIATrained")) {
                followUp.setType(AppConstants.ScreeningCategory.S
                        .toString());
                followUp.setReason("Suspected And Referred");
            } else {
                followUp.setType(AppConstants.ScreeningCategory.RS
                        .toString());
                followUp.setReason("referred_for_screening");

            }

            // Calendar.add rolls into the next month or year when the 30 days cross a boundary.
            calendar.add(Calendar.DATE, 30);

            followUp.setDueDate(df.format(calendar.getTime()));

            followUpDao.createOrUpdate(followUp);

        }


    }

    private void bindViews(View view) {

        // Called before populateReferral, so the listeners below are already active when restored
        // values are set on the radio buttons and spinner.
        referralYes = (RadioButton) view.findViewById(R.id.cancer_referral_yes);
        referralNo = (RadioButton) view.findViewById(R.id.cancer_referral_no);
        hypertensionReferredTo = (TextView) view.findViewById(R.id.hypertension_referred_to);
        referredToSpinner = (Spinner) view.findViewById(R.id.referred_to_value);
        referredToOtherLabel = (TextView) view.findViewById(R.id.cancer_referred_to_other);
        referredToOtherInput = (EditText) view.findViewById(R.id.cancer_referred_to_other_value);
        remarksInput = (EditText) view.findViewById(R.id.oral_remarks_input);

        // tapping the right drawable of the remarks field starts input with request code 1013
        remarksInput
                .setOnTouchListener((v, event) ->

                {
                    if (event.getAction() == MotionEvent
                            .ACTION_UP) {

                        // Index 2 of getCompoundDrawables is the right drawable. If the field has
                        // none there, this access throws.
                        int drawableWidth = remarksInput
                                .getCompoundDrawables()[2]
                                .getBounds().width();

                        // A release whose x lies within one drawable width of the field's right
                        // edge starts speech input. The touch is then consumed so the field does
                        // not take it as a text tap.
                        if (event.getRawX() >= (remarksInput
                                .getRight() - drawableWidth)) {
                            ScreeningUtils.startSpeechInput(1013, context.getString(R.string
                                            .remarks),
                                    MainActivity.getInstance2());
                            return true;
                        }
                    }
                    return false;
                });

        followUpButton = (Button) view.findViewById(R.id.referral_followup);
        followUpButton.setOnClickListener(v -> openFollowUp(v));

        ((Button) view.findViewById(R.id.referral_back)).setOnClickListener(v -> onBackClick(v));

        saveButton = (Button) view.findViewById(R.id.referral_save);
        saveButton.setOnClickListener(v -> onSaveClick(v));

        referralYes.setOnCheckedChangeListener((button, checked) -> onReferralToggled(button, checked));

        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Compares the displayed item's text, ignoring case, with the other string, so
                // this works with either the normal or the high-level array.
                if (String.valueOf(referredToSpinner.getSelectedItem())
                        .equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {

                    referredToOtherLabel.setTextColor(MainActivity.getInstance2()
                            .getResources().getColor(R.color.darkgrey));

                    referredToOtherInput.setEnabled(true);
                } else {

                    referredToOtherLabel.setTextColor(MainActivity.getInstance2()
                            .getResources().getColor(R.color.background));
                    referredToOtherInput.setEnabled(false);
                    // Clearing the text keeps a stale other destination from being saved through
                    // collectReferralJson.
                    referredToOtherInput.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        referredToOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

                // Any edit resets the field to the grey background.
                referredToOtherInput.setBackgroundResource(R.drawable
                        .textfield_selector_grey_bg);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    private static void onBackClick(View view) {

        // Back returns to step 3 of the cervical flow for trained users and to step 1 for others.
        if (SessionPrefs.getBooleanPreference("isVIATrained")) {
            ScreeningFragment.getInstance().showCervicalStep(3);
        } else {
            ScreeningFragment.getInstance().showCervicalStep(1);
        }
    }

    private void onReferralToggled(CompoundButton button, boolean checked) {

        if (checked) {
            referredToSpinner.setEnabled(true);
            hypertensionReferredTo.setEnabled(true);
        } else {
            // Unchecking resets the spinner to position 0, so no refTo is stored and the
            // required-destination check cannot fail.
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            hypertensionReferredTo.setEnabled(false);
        }


    }

    private void openFollowUp(View view) {

        // Sends a follow-up notification for this patient and the cervical disease code.
        ScreeningUtils.sendFollowUpNotification(MainActivity.getInstance2(), individual.getId(), ScreeningUtils.diseaseCodes.get("Cervical"));

    }

    private void onSaveClick(View view) {

        // A referral must have a destination. Save stops here without touching the JSON, the
        // counts or the database.
        if (referralYes.isChecked() && referredToSpinner.getSelectedItemPosition() == 0) {

            final Toast toast = Toast
                    .makeText(MainActivity.getInstance2(), MainActivity.getInstance2()
                            .getString(R.string.error_common)
                            + " " + MainActivity.getInstance2()
                            .getString(R.string.referred_to) + " " + MainActivity.getInstance2()
                            .getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();
            // Shows the toast again at each tick and at the end, across two seconds, which keeps
            // the message on screen longer than a single short toast.
            new CountDownTimer(2000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.show();
                }
            }.start();

            // Marks the spinner with the error background. Nothing in this form resets the
            // spinner's background.
            referredToSpinner.setBackgroundResource(R.drawable
                    .textfield_selector_error);

            return;
        } else {

            // The JSON, counts and status are prepared before any confirmation; the pending counts
            // are only registered by commitReferral.
            collectReferralJson();

            updateTableCounts();

            // Only screenings not yet referred for screening go through confirmation or symptom
            // checks. Later stages commit directly.
            if (Integer.parseInt(screening.getWorkflowActionId().getId())
                    < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred For Screening")
                    .getId())) {

                if (referralYes.isChecked()) {


                    String message = MainActivity.getInstance2().getString(R.string.referral_confirmation);

                    // Adds a reminder to complete personal history when ScreeningFragment has no
                    // history records.
                    if (ScreeningFragment.getInstance().getHistoryRecords() == null || ScreeningFragment.getInstance()
                            .getHistoryRecords().size() == 0) {
                        message = message + "\n" + MainActivity.getInstance2().getString(R.string
                                .personal_history_completion);

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                    builder.setTitle(MainActivity.getInstance2()
                            .getString(R.string
                                    .are_you_sure));
                    builder.setMessage(message);
                    // Confirming sets the "Suspected And Referred" status and followUpNeeded
                    // before committing, so saveReferral creates the stage 1 follow-up.
                    builder.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), (dialog, which) -> {
                        screening.setAttributeId(ScreeningUtils.statusCodes
                                .get("Suspected And Referred"));
                        followUpNeeded = true;

                        commitReferral();
                    });

                    builder.setNegativeButton(MainActivity.getInstance2().getString(R.string
                                    .no),
                            (dialog, which) -> dialog.cancel());

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                } else {

                    // With findings shown, or with at least maxScreenCount recent cervical
                    // screenings, choosing No is blocked. Only an advisory dialog appears and
                    // nothing is saved.
                    if (symptomsShown || ScreeningUtils.countRecentScreenings(ScreeningUtils.diseaseCodes.get("Cervical"), individual
                            .getId
                                    ()) >= ScreeningUtils.maxScreenCount) {


                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                        builder.setTitle(MainActivity.getInstance2()
                                .getString(R.string
                                        .refer_patient));
                        builder.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
                        builder.setPositiveButton(MainActivity.getInstance2()
                                        .getString(R.string.ok),
                                (dialog, which) -> dialog
                                        .cancel());

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } else {
                        // A plain No with no findings records "No Visible Symptoms" and saves.
                        screening.setAttributeId(ScreeningUtils.statusCodes
                                .get("No Visible Symptoms"));

                        commitReferral();
                    }
                }

            } else {
                commitReferral();

            }
        }


    }

    public View buildView() {

        // The layout is inflated without a parent; the caller gets the returned view and is
        // expected to attach it.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.cancer_referal, null);

        individual = PatientLandingFragment.getInstance().getIndividual();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper()
                .getFollowUpDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper()
                .getScreeningHistoryDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper()
                .getScreeningDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper()
                .getHealthRecordDao();

        bindViews(view);

        try {

            // Newest first by created_time, so the first row is the latest cervical screening for
            // this patient.
            List<screening> list = screeningDao.queryBuilder()
                    .orderBy("created_time", false).where()
                    .eq("individual_id", individual.getId())
                    .and()
                    .eq("screening_type_id", ScreeningUtils.diseaseCodes
                            .get("Cervical"))
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();
            // When no screening is found, screening stays null and the follow-up button is hidden
            // below.
            if (list != null && list.size() > 0) {
                screening = list.get(0);

                // Must run before populateReferral, because it sets highLevelReferral and attaches
                // the spinner adapter that restored positions depend on.
                showResultDialog();

                List<health_record> healthRecordList = healthRecordDao.queryBuilder().where().eq("individual_id", individual
                                .getId())
                        .and()
                        .raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", screening.getId())
                        .and().eq("screening_type_id", ScreeningUtils.diseaseCodes
                                .get("Cervical")).query();

                // Records the action as loaded, before updateTableCounts can change it during a
                // save.
                screeningStatus = screening.getWorkflowActionId().getAction();

                if (healthRecordList == null || healthRecordList.size() == 0) {


                    // With no stored record, a new one is prepared here but not saved.
                    // saveReferral writes it through createOrUpdate when the form is saved.
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);
                    healthRecord.setId(UUID.randomUUID()
                            .toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));

                    healthRecord.setHealthRecordTypeId(301);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser()
                            .getId());
                    healthRecord.setCreatedTime(new Date());
                } else {
                    healthRecord = healthRecordList.get(0);
                    populateReferral();

                }


                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get
                        ("PHC Referred By ASHA").getId())) {

                    // A negative attribute id counts as no status and clears the status text.
                    // Otherwise the numeric id is mapped back to its name in statusCodes.
                    if (screening.getAttributeId() >= 0) {

                        String statusText = ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,
                                screening.getAttributeId());

                        if (statusText.equals("Suspected And Referred") && !SessionPrefs.getBooleanPreference
                                ("isVIATrained")) {
                            statusText = "referred_for_screening";

                        }
                        ScreeningFragment.getInstance().setStatusText(statusText);
                    } else {
                        ScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    // Once past "PHC Referred By ASHA", the status line shows the workflow action
                    // name instead of the attribute status.
                    ScreeningFragment.getInstance().setStatusText(screening
                            .getWorkflowActionId()
                            .getAction());
                }
            }
        } catch (SQLException sqlException) {
            // Query failures are rethrown unchecked, so buildView itself declares no checked
            // exception.
            throw new RuntimeException(sqlException);

        }

        // The follow-up button is only useful once a completed screening exists. The null check
        // also covers the case where no screening was found.
        if (screening == null || !ScreeningUtils.hasCompletedScreening(screening.getId())) {
            followUpButton.setVisibility(View.GONE);
        }

        // For users without VIA training whose screening is still at the initiated action,
        // Referral Yes is forced on and locked. With no screening found, screeningStatus keeps its
        // initiated default, so this branch also runs in that case.
        if (!SessionPrefs.getBooleanPreference("isVIATrained") && screeningStatus.equalsIgnoreCase(ScreeningUtils.workflowActions.get("Screening Initiated").getAction
                ())) {
            referralYes.setChecked(true);
            referralYes.setEnabled(false);
            referralNo.setEnabled(false);
            referredToOtherLabel.setEnabled(true);
        }

        saveButton.setText(MainActivity.getInstance2().getString(R.string
                .save_finsih_button));
        return view;
    }

}
