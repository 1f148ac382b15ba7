/*
 * Builds and runs the cervical examination step of a screening flow. createView inflates the form,
 * reads the pregnancy answer from the individual's type-905 record, finds the latest cervical
 * screening, and either loads its exam record read-only or prepares a new one. A refused checkbox
 * clears and disables every yes/no answer. On save, the checked buttons become the "312" JSON
 * section, a summary goes back to ScreeningFragment, SyncManager is told whether the section
 * changed, and the record is stored in a transaction before the next cervical step is chosen. In
 * EHR mode, CipherHelper converts the section between coded and term form.
 */
package app.alvarex;

import app.util.CipherHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.SessionPrefs;
import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.SyncKeys;
import app.help.PatientLandingFragment;
import logging.ErrorLogger;

public class CervicalExamView {
    private Context context;
    private individual individual;
    private screening screening;
    private RadioGroup prolapseGroup, polypGroup, ectopyGroup, hypertrophyGroup, bleedsGroup, unhealthyGroup, suspiciousGroup, frankMalignancyGroup, dischargeGroup;
    /**
     * The "312" section loaded from an existing record, in term form. It stays an empty object for
     * a new record, so any answered field makes the save count as a change.
     */
    private JSONObject examData = new JSONObject();
    private RadioButton polypYesButton, polypNoButton, ectopyYesButton, ectopyNoButton, hypertrophyYesButton, hypertrophyNoButton, bleedsYesButton, bleedsNoButton,
            unhealthyYesButton, unhealthyNoButton, suspiciousYesButton, suspiciousNoButton, frankMalignancyYesButton, frankMalignancyNoButton, prolapseYesButton,
            prolapseNoButton, dischargeYesButton, dischargeNoButton;
    private EditText remarksEditText;
    private CheckBox refusedCheckBox;
    private TextView prolapseLabel, polypLabel, erosionLabel, hypertrophyLabel, bleedLabel, unhealthyLabel, suspiciousLabel, frankMalignancyLabel, dischargeLabel,
            remarksLabel;
    /**
     * Set by createView, either to the first stored record for the latest screening or to a new
     * unsaved one. It stays null when no cervical screening exists.
     */
    private health_record healthRecord;
    /**
     * Comma-joined labels of the findings answered yes. It is rebuilt from "" on each save.
     */
    private String summaryText = "";
    /**
     * Taken from the pregnant key of the type-905 record. It stays false when that record or key
     * is absent.
     */
    private boolean pregnant = false;
    /**
     * Set by saveInTransaction and read right after it by saveExamForm to decide whether to stop
     * on this step.
     */
    private boolean saveFailed = false;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * The whole JSON of the health record. Other sections parsed from the stored data are kept,
     * and saveExamForm replaces only the "312" key before it is written.
     */
    private JSONObject formData = new JSONObject();
    /**
     * Set from CipherHelper.isEhrEnabled() in createView. When true, sections are stored coded and
     * converted to terms for reading.
     */
    boolean useExternalExamData = false;
    /**
     * The ORMLite table name of health_record. It is used both as the SyncManager key and as the
     * sync-count map key.
     */
    String tableName = DatabaseTableConfig.extractTableName(health_record.class);
    /**
     * Only ever set to true, by markTableChanged. saveToDatabase writes nothing while it is false.
     */
    boolean formChanged = false;
    private Button saveButton;

    /**
     * The context must be an Activity, because createView casts it to get the layout inflater.
     * Toasts also use it.
     */
    CervicalExamView(Context context) {
        this.context = context;
    }

    /**
     * Called after an existing exam is loaded, so a recorded exam cannot be edited. It disables
     * the refused checkbox too, unlike onRefusedToggled. Labels and the save button are left
     * enabled.
     */
    private void disableAllInputs() {
        refusedCheckBox.setEnabled(false);
        refusedCheckBox.setClickable(false);
        polypYesButton.setEnabled(false);
        polypNoButton.setEnabled(false);
        ectopyYesButton.setEnabled(false);
        ectopyNoButton.setEnabled(false);
        hypertrophyYesButton.setEnabled(false);
        hypertrophyNoButton.setEnabled(false);
        bleedsYesButton.setEnabled(false);
        bleedsNoButton.setEnabled(false);
        unhealthyYesButton.setEnabled(false);
        unhealthyNoButton.setEnabled(false);
        suspiciousYesButton.setEnabled(false);
        suspiciousNoButton.setEnabled(false);
        frankMalignancyYesButton.setEnabled(false);
        frankMalignancyNoButton.setEnabled(false);
        prolapseYesButton.setEnabled(false);
        prolapseNoButton.setEnabled(false);
        dischargeYesButton.setEnabled(false);
        dischargeNoButton.setEnabled(false);
        remarksEditText.setEnabled(false);
    }

    /**
     * Looks up every control in the inflated layout and wires the touch, click and checked-change
     * listeners. It must run before loadExistingExam or any other method touches these fields.
     */
    private void bindViews(View view) {
        polypYesButton = view.findViewById(R.id.cancer_cervix_exam_polyp_yes);
        polypNoButton = view.findViewById(R.id.cancer_cervix_exam_polyp_no);
        ectopyYesButton = view.findViewById(R.id.cancer_cervix_exam_ectopy_yes);
        ectopyNoButton = view.findViewById(R.id.cancer_cervix_exam_ectopy_no);
        hypertrophyYesButton = view.findViewById(R.id.cancer_cervix_exam_hypertrophy_yes);
        hypertrophyNoButton = view.findViewById(R.id.cancer_cervix_exam_hypertrophy_no);
        bleedsYesButton = view.findViewById(R.id.cancer_cervix_exam_bleeds_yes);
        bleedsNoButton = view.findViewById(R.id.cancer_cervix_exam_bleeds_no);
        unhealthyYesButton = view.findViewById(R.id.cancer_cervix_exam_unhealthy_cervix_yes);
        unhealthyNoButton = view.findViewById(R.id.cancer_cervix_exam_unhealthy_cervix_no);
        suspiciousYesButton = view.findViewById(R.id.cancer_cervix_exam_suspicious_yes);
        suspiciousNoButton = view.findViewById(R.id.cancer_cervix_exam_suspicious_no);
        frankMalignancyYesButton = view.findViewById(R.id.cancer_cervix_exam_frank_malignancy_yes);
        frankMalignancyNoButton = view.findViewById(R.id.cancer_cervix_exam_frank_malignancy_no);
        prolapseYesButton = view.findViewById(R.id.cancer_cervix_exam_prolapse_yes);
        prolapseNoButton = view.findViewById(R.id.cancer_cervix_exam_prolapse_no);
        dischargeYesButton = view.findViewById(R.id.cancer_cervix_exam_discharge_yes);
        dischargeNoButton = view.findViewById(R.id.cancer_cervix_exam_discharge_no);
        polypLabel = view.findViewById(R.id.txtPolyp);
        erosionLabel = view.findViewById(R.id.txtErsoion);
        hypertrophyLabel = view.findViewById(R.id.txtHypertrophy);
        bleedLabel = view.findViewById(R.id.txtBleed);
        unhealthyLabel = view.findViewById(R.id.txtUnhealthy);
        suspiciousLabel = view.findViewById(R.id.txtSuspicious);
        frankMalignancyLabel = view.findViewById(R.id.txtFrank);
        prolapseLabel = view.findViewById(R.id.txtProlapse);
        dischargeLabel = view.findViewById(R.id.txtDischarge);
        remarksLabel = view.findViewById(R.id.txtRemarks);
        polypGroup = view.findViewById(R.id.cancer_cervix_exam_polyp_yes_no);
        ectopyGroup = view.findViewById(R.id.cancer_cervix_exam_ectopy_yes_no);
        hypertrophyGroup = view.findViewById(R.id.cancer_cervix_exam_hypertrophy_yes_no);
        bleedsGroup = view.findViewById(R.id.cancer_cervix_exam_bleeds_yes_no);
        unhealthyGroup = view.findViewById(R.id.cancer_cervix_exam_unhealthy_cervix_yes_no);
        suspiciousGroup = view.findViewById(R.id.cancer_cervix_exam_suspicious_yes_no);
        frankMalignancyGroup = view.findViewById(R.id.cancer_cervix_exam_frank_malignancy_yes_no);
        prolapseGroup = view.findViewById(R.id.cancer_cervix_exam_prolapse_yes_no);
        dischargeGroup = view.findViewById(R.id.cancer_cervix_exam_discharge_yes_no);
        remarksEditText = view.findViewById(R.id.cervical_exam_remarks);
        // A tap on the drawable at the right edge of the remarks field starts speech input
        remarksEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= remarksEditText.getRight() - remarksEditText.getCompoundDrawables()[2].getBounds().width()) {
                    ScreeningUtils.startSpeechInput(1011, context.getString(R.string.remarks), MainActivity.getInstance2());
                    // Returning true consumes the release on the icon. Every other touch returns
                    // false, so the EditText handles it normally.
                    return true;
                }
            }
            return false;
        });
        Button btnBack = view.findViewById(R.id.cancer_cervix_exam_back);
        // Back goes to cervical step 1 without saving anything from this form.
        btnBack.setOnClickListener(CervicalExamView::onBackClick);

        saveButton = view.findViewById(R.id.cancer_cervix_exam_save);
        saveButton.setOnClickListener(this::onSaveClick);

        refusedCheckBox = view.findViewById(R.id.cancer_cervical_exam_refused);

        // The listener is attached here, before loading. So when loadExistingExam checks the box
        // in code, onRefusedToggled also runs and clears the answers.
        refusedCheckBox.setOnCheckedChangeListener(this::onRefusedToggled);
    }

    /**
     * Checking disables and clears every answer, empties the remarks, and greys the labels.
     * saveExamForm then finds no button checked and stores only exam_refused.
     */
    private void onRefusedToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            polypYesButton.setEnabled(false);
            polypNoButton.setEnabled(false);
            ectopyYesButton.setEnabled(false);
            ectopyNoButton.setEnabled(false);
            hypertrophyYesButton.setEnabled(false);
            hypertrophyNoButton.setEnabled(false);
            bleedsYesButton.setEnabled(false);
            bleedsNoButton.setEnabled(false);
            unhealthyYesButton.setEnabled(false);
            unhealthyNoButton.setEnabled(false);
            suspiciousYesButton.setEnabled(false);
            suspiciousNoButton.setEnabled(false);
            frankMalignancyYesButton.setEnabled(false);
            frankMalignancyNoButton.setEnabled(false);
            prolapseYesButton.setEnabled(false);
            prolapseNoButton.setEnabled(false);
            dischargeYesButton.setEnabled(false);
            dischargeNoButton.setEnabled(false);
            // Remarks are cleared as well as disabled, so the Exam_Remarks summary becomes "" when
            // the exam is refused.
            remarksEditText.setText("");
            remarksEditText.setEnabled(false);
            polypLabel.setEnabled(false);
            erosionLabel.setEnabled(false);
            hypertrophyLabel.setEnabled(false);
            bleedLabel.setEnabled(false);
            unhealthyLabel.setEnabled(false);
            suspiciousLabel.setEnabled(false);
            frankMalignancyLabel.setEnabled(false);
            prolapseLabel.setEnabled(false);
            dischargeLabel.setEnabled(false);
            remarksLabel.setEnabled(false);
            // Clearing the groups matters because saveExamForm reads isChecked on each button. A
            // disabled but still checked button would otherwise still be saved.
            polypGroup.clearCheck();
            ectopyGroup.clearCheck();
            hypertrophyGroup.clearCheck();
            bleedsGroup.clearCheck();
            unhealthyGroup.clearCheck();
            suspiciousGroup.clearCheck();
            frankMalignancyGroup.clearCheck();
            prolapseGroup.clearCheck();
            dischargeGroup.clearCheck();
        } else {
            polypYesButton.setEnabled(true);
            polypNoButton.setEnabled(true);
            ectopyYesButton.setEnabled(true);
            ectopyNoButton.setEnabled(true);
            hypertrophyYesButton.setEnabled(true);
            hypertrophyNoButton.setEnabled(true);
            bleedsYesButton.setEnabled(true);
            bleedsNoButton.setEnabled(true);
            unhealthyYesButton.setEnabled(true);
            unhealthyNoButton.setEnabled(true);
            suspiciousYesButton.setEnabled(true);
            suspiciousNoButton.setEnabled(true);
            frankMalignancyYesButton.setEnabled(true);
            frankMalignancyNoButton.setEnabled(true);
            prolapseYesButton.setEnabled(true);
            prolapseNoButton.setEnabled(true);
            dischargeYesButton.setEnabled(true);
            dischargeNoButton.setEnabled(true);
            remarksEditText.setEnabled(true);
            polypLabel.setEnabled(true);
            erosionLabel.setEnabled(true);
            hypertrophyLabel.setEnabled(true);
            bleedLabel.setEnabled(true);
            unhealthyLabel.setEnabled(true);
            suspiciousLabel.setEnabled(true);
            frankMalignancyLabel.setEnabled(true);
            prolapseLabel.setEnabled(true);
            dischargeLabel.setEnabled(true);
            remarksLabel.setEnabled(true);
        }
    }

    /**
     * Runs inside the transaction started by saveInTransaction. It fills the transaction, user,
     * location and screening fields, then creates or updates the record. When markTableChanged
     * found no difference, nothing is written and null is returned.
     */
    private Void saveToDatabase() {
        if (formChanged) {
            // The transaction numbers come from SyncManager for this table and individual. The 0
            // argument is passed through as it stands.
            SyncInfo examSyncInfo = SyncManager.getInstance().getSyncInfo(tableName, 0, individual.getId());
            // formData already holds the new "312" section put in by saveExamForm, so the full
            // record JSON is stored, including any other sections.
            healthRecord.setData(formData.toString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnTime(new Date());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            // Both transaction numbers come from the one SyncInfo fetched above for this table and
            // individual.
            healthRecord.setGlobalTxnNum(examSyncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(examSyncInfo.getIndvTxnNum());
            healthRecord.setScreeningId(screening);

            // The record's id is the UUID set when it was created, so the first save inserts a row
            // and later saves update that same row.
            healthRecordDao.createOrUpdate(healthRecord);
        }
        return null;
    }

    /**
     * Shown after frank malignancy is found: OK moves to cervical step 4.
     */
    private static void onReferDialogOk(DialogInterface dialog, int which) {
        ScreeningFragment.getInstance().showCervicalStep(4);
        dialog.cancel();
    }

    /**
     * The pregnancy dialog's yes answer leads to step 3, the same step a VIA-trained user reaches
     * without the dialog.
     */
    private static void onPregnantDialogYes(DialogInterface dialog, int which) {
        ScreeningFragment.getInstance().showCervicalStep(3);
        dialog.cancel();
    }

    /**
     * The no answer leads to step 4.
     */
    private static void onPregnantDialogNo(DialogInterface dialog, int which) {
        ScreeningFragment.getInstance().showCervicalStep(4);
        dialog.cancel();
    }

    /**
     * Fills the form from healthRecord's stored JSON. When the "312" section is missing it returns
     * before disableAllInputs, so a record without an exam stays editable. A JSONException partway
     * leaves the controls set so far and the inputs enabled.
     */
    private void loadExistingExam() {
        try {
            formData = new JSONObject(healthRecord.getData());
            if (!formData.has("312")) {
                return;
            }
            examData = formData.getJSONObject("312");
            // The stored section is coded in EHR mode, and the key checks below need term names. A
            // failed conversion is swallowed and the coded object is used as it is.
            if (useExternalExamData) {
                try {
                    examData = CipherHelper.toTerms(examData);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            // A refusal is the only thing restored in this case. The other keys are not read,
            // since checking the box clears them anyway.
            if (examData.has("exam_refused")) {
                if (examData.optBoolean("exam_refused")) {
                    // setChecked fires onRefusedToggled, which disables and clears the answer
                    // controls before disableAllInputs runs.
                    refusedCheckBox.setChecked(true);
                }
            } else {
                // For each key present, the matching yes or no button is checked. A missing key
                // leaves both buttons of its group unchecked.
                if (examData.has("polyp")) {
                    if (examData.optBoolean("polyp")) {
                        polypYesButton.setChecked(true);
                    } else {
                        polypNoButton.setChecked(true);
                    }
                }
                if (examData.has("ectopy")) {
                    if (examData.optBoolean("ectopy")) {
                        ectopyYesButton.setChecked(true);
                    } else {
                        ectopyNoButton.setChecked(true);
                    }
                }
                if (examData.has("hypertrophy")) {
                    if (examData.optBoolean("hypertrophy")) {
                        hypertrophyYesButton.setChecked(true);
                    } else {
                        hypertrophyNoButton.setChecked(true);
                    }
                }
                if (examData.has("bleeds")) {
                    if (examData.optBoolean("bleeds")) {
                        bleedsYesButton.setChecked(true);
                    } else {
                        bleedsNoButton.setChecked(true);
                    }
                }
                if (examData.has("unhealthy")) {
                    if (examData.optBoolean("unhealthy")) {
                        unhealthyYesButton.setChecked(true);
                    } else {
                        unhealthyNoButton.setChecked(true);
                    }
                }
                // The key is spelled "suspecious" both here and in saveExamForm. Both must match,
                // or a stored answer will not reload.
                if (examData.has("suspecious")) {
                    if (examData.optBoolean("suspecious")) {
                        suspiciousYesButton.setChecked(true);
                    } else {
                        suspiciousNoButton.setChecked(true);
                    }
                }
                if (examData.has("frankMalig")) {
                    if (examData.optBoolean("frankMalig")) {
                        frankMalignancyYesButton.setChecked(true);
                    } else {
                        frankMalignancyNoButton.setChecked(true);
                    }
                }
                if (examData.has("prolapse")) {
                    if (examData.optBoolean("prolapse")) {
                        prolapseYesButton.setChecked(true);
                    } else {
                        prolapseNoButton.setChecked(true);
                    }
                }
                if (examData.has("excessDis")) {
                    if (examData.optBoolean("excessDis")) {
                        dischargeYesButton.setChecked(true);
                    } else {
                        dischargeNoButton.setChecked(true);
                    }
                }
                if (examData.has("remarks")) {
                    remarksEditText.setText(examData.optString("remarks"));
                }
            }
            // An exam that was already recorded is shown read-only
            disableAllInputs();
        } catch (JSONException je) {
            je.getMessage();
        }
    }

    /**
     * Compares the newly built section (oldData here) with the loaded one. When jsonEquals reports
     * a difference, it sets formChanged and reports 1 for this table to SyncManager, otherwise 0.
     * In EHR mode the loaded section is first converted to codes, because newData is already
     * coded; if that conversion fails, the term-form object is compared.
     */
    private void markTableChanged(JSONObject oldData, JSONObject examData) {
        LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
        int changedValue = 0;
        try {
            if (useExternalExamData) {
                try {
                    examData = CipherHelper.toCodes(this.examData);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            if (!ScreeningUtils.jsonEquals(oldData, examData)) {
                formChanged = true;
                changedValue = 1;
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        // The map always holds one entry, keyed by the health_record table name, with a value of 0
        // or 1.
        map.put(tableName, changedValue);
        SyncManager.getInstance().updateSyncCounts(individual.getId(), map);
    }

    /**
     * Runs saveToDatabase as one ORMLite transaction on the activity's database connection.
     */
    private void saveInTransaction() {
        try {
            // saveToDatabase returns Void only so it can be passed as the Callable that
            // callInTransaction runs. An SQLException, also the one ORMLite wraps around a null
            // healthRecord, is logged and sets saveFailed, so the caller stays on this step.
            saveFailed = false;
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), this::saveToDatabase);
        } catch (SQLException exc) {
            new ErrorLogger(exc.getMessage());
            saveFailed = true;
        }
    }

    /**
     * Builds the "312" section from the controls, updates the step-3 summary in ScreeningFragment,
     * saves, and then navigates. The summary example: polyp and bleeds answered yes gives "<polyp
     * label>, <bleeds label>, " with a trailing comma and space. A JSONException here is
     * swallowed, and the save still goes on with whatever was built.
     */
    private void saveExamForm() {
        JSONObject newData = new JSONObject();
        JSONObject summaryObject;
        String summaryKey;
        try {
            // Existing summary entries from other keys are kept. An empty summary string starts a
            // new object, since an empty string cannot be parsed as JSON.
            if (!ScreeningFragment.getInstance().getSummary(3).isEmpty()) {
                summaryObject = new JSONObject(ScreeningFragment.getInstance().getSummary(3));
            } else {
                summaryObject = new JSONObject();
            }
            summaryText = "";
            // A refusal stores only exam_refused: true, and summaryText stays "".
            if (refusedCheckBox.isChecked()) {
                newData.put("exam_refused", true);
            } else {
                if (polypYesButton.isChecked()) {
                    newData.put("polyp", true);
                    // Plain assignment works here because summaryText was reset to "" just above.
                    // Later findings append.
                    summaryText = MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_polyp) + ", ";
                } else if (polypNoButton.isChecked()) {
                    newData.put("polyp", false);
                }
                if (ectopyYesButton.isChecked()) {
                    newData.put("ectopy", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_ectopy) + ", ";
                } else if (ectopyNoButton.isChecked()) {
                    newData.put("ectopy", false);
                }
                if (hypertrophyYesButton.isChecked()) {
                    newData.put("hypertrophy", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_hypertrophy) + ", ";
                } else if (hypertrophyNoButton.isChecked()) {
                    newData.put("hypertrophy", false);
                }
                if (bleedsYesButton.isChecked()) {
                    newData.put("bleeds", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_bleeds) + ", ";
                } else if (bleedsNoButton.isChecked()) {
                    newData.put("bleeds", false);
                }
                if (unhealthyYesButton.isChecked()) {
                    newData.put("unhealthy", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_unhealthy_cervix) + ", ";
                } else if (unhealthyNoButton.isChecked()) {
                    newData.put("unhealthy", false);
                }
                if (suspiciousYesButton.isChecked()) {
                    newData.put("suspecious", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious) + ", ";
                } else if (suspiciousNoButton.isChecked()) {
                    newData.put("suspecious", false);
                }
                if (frankMalignancyYesButton.isChecked()) {
                    newData.put("frankMalig", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_frank_malignancy) + ", ";
                } else if (frankMalignancyNoButton.isChecked()) {
                    newData.put("frankMalig", false);
                }
                if (prolapseYesButton.isChecked()) {
                    newData.put("prolapse", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_prolapse) + ", ";
                } else if (prolapseNoButton.isChecked()) {
                    newData.put("prolapse", false);
                }
                if (dischargeYesButton.isChecked()) {
                    newData.put("excessDis", true);
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_discharge) + ", ";
                } else if (dischargeNoButton.isChecked()) {
                    newData.put("excessDis", false);
                }
                // Empty remarks add no key, so a form with remarks removed compares as different
                // from one that had them.
                if (!remarksEditText.getText().toString().isEmpty()) {
                    newData.put("remarks", remarksEditText.getText().toString());
                }
            }
            // newData is coded before it is stored and compared. If conversion fails, the
            // term-form object is used.
            if (useExternalExamData) {
                try {
                    newData = CipherHelper.toCodes(newData);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            // The remarks summary key stays plain, as the referral step reads it.
            summaryKey = "Exam_Remarks";
            formData.put("312", newData);
            // The summary holds labels in the display language, not codes, whether or not EHR mode
            // is on.
            summaryObject.put("312", summaryText);
            summaryObject.put(summaryKey, remarksEditText.getText().toString());
            ScreeningFragment.getInstance().setSummary(summaryObject.toString(), 3);
        } catch (JSONException je) {
            je.getMessage();
        }
        // Must run before saveInTransaction, because saveToDatabase writes only once formChanged
        // has been set here.
        markTableChanged(newData, examData);

        saveInTransaction();
        // On a failed save no toast is shown and the user stays on this step.
        if (saveFailed) {
            return;
        }
        Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.cervical_exam_register_updated),
                Toast.LENGTH_SHORT).show();
        // Frank malignancy is checked first, so when both apply, the referral dialog wins over the
        // pregnancy question.
        if (frankMalignancyYesButton.isChecked()) {
            AlertDialog.Builder referDialog = new AlertDialog.Builder(MainActivity.getInstance2());
            referDialog.setTitle(MainActivity.getInstance2().getString(R.string.frank_malignancy_found));
            referDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.refer_patient_message));
            referDialog.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), CervicalExamView::onReferDialogOk);
            AlertDialog dlg = referDialog.create();
            dlg.show();
        } else if (pregnant) {
            AlertDialog.Builder pregnantDialog = new AlertDialog.Builder(MainActivity.getInstance2());
            pregnantDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.cancer_pregnant));
            pregnantDialog.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), CervicalExamView::onPregnantDialogYes);

            pregnantDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), CervicalExamView::onPregnantDialogNo);
            AlertDialog dlg = pregnantDialog.create();
            dlg.show();
        } else {
            // Only a VIA-trained user who did not refuse goes to step 3. Everyone else skips to
            // step 4.
            if (SessionPrefs.getBooleanPreference("isVIATrained") && !refusedCheckBox.isChecked()) {
                ScreeningFragment.getInstance().showCervicalStep(3);
            } else {
                ScreeningFragment.getInstance().showCervicalStep(4);
            }
        }
    }

    /**
     * Must be called before any save. It sets the EHR flag, binds the views, and loads pregnancy,
     * the screening and the health record. An SQLException becomes a RuntimeException. A
     * JSONException is logged and the view is still returned.
     */
    public View createView() {
        useExternalExamData = CipherHelper.isEhrEnabled();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflated with a null root, so the caller attaches the returned view.
        View view = inflater.inflate(R.layout.cancer_cervix_examination, null);

        individual = PatientLandingFragment.getInstance().getIndividual();
        bindViews(view);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();

        try {
            List<health_record> form915;
            // The first matching type-905 record is read, with no ordering, and records with
            // ind_state 2 are excluded. Its "915" section holds the pregnancy answer.
            form915 = healthRecordDao.queryBuilder()
                    .where()
                    .eq("individual_id", PatientLandingFragment.getInstance().getIndividual().getId())
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 905)
                    .query();
            if (form915 != null && form915.size() > 0) {
                JSONObject form = new JSONObject(form915.get(0).getData());
                if (form.has("915")) {
                    JSONObject generalData = form.getJSONObject("915");
                    // The menstrual form stores the section coded when encryption is on.
                    if (useExternalExamData) {
                        generalData = CipherHelper.toTerms(generalData);
                    }
                    if (generalData.has(SyncKeys.getPregnantKey())) {
                        pregnant = generalData.optBoolean(SyncKeys.getPregnantKey());
                    }
                }
            }

            // Sorted by created_time in descending order, so get(0) below is the most recent
            // cervical screening that is not in state 2.
            List<screening> screenings = screeningDao.queryBuilder()
                    .orderBy("created_time", false)
                    .where()
                    .eq("individual_id", individual.getId())
                    .and()
                    .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical"))
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();
            if (screenings != null && screenings.size() > 0) {
                screening = screenings.get(0);
                // The exam record is matched by individual, this screening and the cervical
                // screening type. Only the first result is used.
                List<health_record> healthRecords = healthRecordDao.queryBuilder()
                        .where()
                        .eq("individual_id", individual.getId())
                        .and()
                        .raw("( ind_state IS NULL OR ind_state != 2)")
                        .and()
                        .eq("screening_id", screening.getId())
                        .and()
                        .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical"))
                        .query();
                if (healthRecords != null && healthRecords.size() > 0) {
                    healthRecord = healthRecords.get(0);
                    loadExistingExam();
                } else {
                    // A new record gets a random UUID id, type 301, and the current user and time.
                    // It is stored only once saveToDatabase runs.
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);

                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));
                    healthRecord.setHealthRecordTypeId(301);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                }
                // Workflow action ids are strings parsed as integers. Screenings whose action
                // comes before "PHC Referred By ASHA" show a status from their attribute code.
                // Later ones show the action text itself.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) <
                        Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {

                    if (screening.getAttributeId() >= 0) {
                        String workflowAction = ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId());
                        // Without VIA training, "Suspected And Referred" is shown as
                        // referred_for_screening.
                        if (workflowAction.equals("Suspected And Referred") && !SessionPrefs.getBooleanPreference("isVIATrained")) {
                            workflowAction = "referred_for_screening";
                        }
                        ScreeningFragment.getInstance().setStatusText(workflowAction);
                    } else {
                        ScreeningFragment.getInstance().setStatusText("");
                    }

                } else {
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
                }
            }
        } catch (SQLException exc) {
            exc.getMessage();
            throw new RuntimeException(exc);
        } catch (JSONException e) {
            // A malformed type-905 record stops the try block here, before the screening lookup.
            // screening and healthRecord then stay null while the view is still shown.
            new ErrorLogger("JSON Exception", e);
        }
        // The save button label is set to "save and next" whether or not an exam was loaded.
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return view;
    }

    private static void onBackClick(View v) {
        ScreeningFragment.getInstance().showCervicalStep(1);
    }

    /**
     * All saving and navigation happen in saveExamForm.
     */
    private void onSaveClick(View v) {
        saveExamForm();
    }

}
