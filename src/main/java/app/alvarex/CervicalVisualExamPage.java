/*
 * Runs the cervical visual-inspection step of a screening flow. createView inflates the layout and
 * wires the widgets. It then finds the patient's newest active cervical screening and its health
 * record, and either fills and locks the form from the stored exam or starts a fresh record.
 * Checking the positive or suspicious result adds a spinner option that reveals twelve patch
 * toggles, and the labels of the chosen patches are kept as a comma-separated string in a text
 * view. On save the class checks the patches, builds the exam JSON and updates the fragment
 * summary, then sets the shared updated flag when the exam differs from the stored one, and writes
 * the record in a transaction only when that flag is set.
 */
package app.alvarex;

import app.help.PatientLandingFragment;
import app.util.CipherHelper;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

public class CervicalVisualExamPage {

    /**
     * Set from CipherHelper.isEhrEnabled() in createView; decides whether loadExam decodes the
     * stored exam and whether saveExam and recordResult encode it.
     */
    boolean encrypted = false;
    private Context context;

    private Spinner examSpinner;
    private ToggleButton[] patchButtons;
    private TextView viaSelectedView;
    private RadioButton viaYesButton;
    private RadioButton viaNoButton;
    private RadioButton viaSuspiciousButton;

    private EditText remarksField;
    private Button saveButton;

    private ArrayAdapter<String> optionAdapter;
    private Map<ToggleButton, String> patchLabels = new HashMap<>();

    private health_record healthRecord;
    private individual patient;
    private screening screening;

    /**
     * Summary text written under "313"; starts empty and is assigned only in the positive and
     * suspicious branches of saveExam.
     */
    private String viaLabel = "";
    /**
     * Whole data object of the health record: loadExam replaces it with the stored data, saveExam
     * puts the "313" exam into it, and saveRecord writes it back.
     */
    private JSONObject examJson = new JSONObject();
    /**
     * Stored "313" exam in readable form; stays empty for a new record, so the first filled save
     * always compares as changed.
     */
    private JSONObject savedExamJson = new JSONObject();
    /**
     * True only while loadExam restores the form, so the check listeners it triggers skip their
     * toasts.
     */
    private boolean loading = false;

    /**
     * Table name used as the key for sync counts and for fetching sync info.
     */
    String tableName = DatabaseTableConfig.extractTableName(health_record.class);
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Set by recordResult when the exam changed; saveRecord writes only while it is true, and
     * nothing in this class resets it.
     */
    boolean updated = false;

    /**
     * The context must be an Activity, because createView casts it to get the layout inflater.
     */
    CervicalVisualExamPage(Context context) {
        this.context = context;
    }

    public View createView() {
        encrypted = CipherHelper.isEhrEnabled();
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View view = inflater.inflate(R.layout.cancer_cervix_visual_exam, null);
        patient = PatientLandingFragment.getInstance().getIndividual();

        // Widgets must be bound before loadExam runs, since loadExam sets their checked state and
        // text.
        bindViews(view);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        try {
            // Sorted by created_time descending and excluding ind_state 2, so index 0 is the
            // newest active cervical screening.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", patient.getId()).and()
                    .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical")).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screenings != null && screenings.size() > 0) {
                screening = screenings.get(0);


                // Looks up the record tied to that screening; if several match, the first one is
                // used.
                List<health_record> records = healthRecordDao.queryBuilder().where()
                        .eq("individual_id", patient.getId()).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)").and()
                        .eq("screening_id", screening.getId()).and()
                        .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical")).query();
                if (records != null && records.size() > 0) {
                    healthRecord = records.get(0);
                    loadExam();

                } else {
                    // A new record gets a random UUID and record type 301, but it is stored only
                    // when a changed exam is saved.
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(patient);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Cervical"));
                    healthRecord.setHealthRecordTypeId(301);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                }
                // Workflow ids are stored as strings and compared as integers; for example, an
                // action id of 3 against a threshold id of 5 shows the attribute-based status
                // rather than the action name.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttributeId() >= 0) {
                        String key = ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId());
                        // Users without the VIA-trained preference see "Suspected And Referred" as
                        // "referred_for_screening".
                        if (key.equals("Suspected And Referred")) {
                            if (!SessionPrefs.getBooleanPreference("isVIATrained")) {
                                key = "referred_for_screening";
                            }
                        }
                        ScreeningFragment.getInstance().setStatusText(key);
                    } else {
                        ScreeningFragment.getInstance().setStatusText("");
                    }
                } else
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
            }
        } catch (
                SQLException e) {
            // Query failures are rethrown unchecked, so the view is never built on a database
            // error.
            throw new RuntimeException(e);
        }

        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return view;
    }

    private void bindViews(View view) {
        viaSelectedView = view.findViewById(R.id.cancer_cervix_exam_via_selected_value);
        viaSelectedView.setText("");

        ToggleButton patch1 = view.findViewById(R.id.patch_1);
        ToggleButton patch2 = view.findViewById(R.id.patch_2);
        ToggleButton patch3 = view.findViewById(R.id.patch_3);
        ToggleButton patch4 = view.findViewById(R.id.patch_4);
        ToggleButton patch5 = view.findViewById(R.id.patch_5);
        ToggleButton patch6 = view.findViewById(R.id.patch_6);
        ToggleButton patch7 = view.findViewById(R.id.patch_7);
        ToggleButton patch8 = view.findViewById(R.id.patch_8);
        ToggleButton patch9 = view.findViewById(R.id.patch_9);
        ToggleButton patch10 = view.findViewById(R.id.patch_10);
        ToggleButton patch11 = view.findViewById(R.id.patch_11);
        ToggleButton patch12 = view.findViewById(R.id.patch_12);

        // Array order matches the labels CPS1 to CPS12 assigned below.
        ToggleButton[] patches = {patch1, patch2, patch3, patch4, patch5, patch6,
                patch7, patch8, patch9, patch10, patch11, patch12};

        patchButtons = patches;

        examSpinner = view.findViewById(R.id.cancer_cervix_examination_spinner);
        examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the "--Select--" placeholder, which hides every patch.
                if (position == 0) {
                    for (ToggleButton patch : patches) {
                        patch.setVisibility(View.INVISIBLE);
                    }
                } else {
                    String selected = parent.getItemAtPosition(position).toString();
                    // Any other option shows the patches again and re-checks them from the current
                    // text.
                    updatePatches(selected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The adapter starts with only the placeholder; the result listeners add and remove the
        // other options.
        optionAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview_grey, new ArrayList<>());
        optionAdapter.add("--Select--");
        examSpinner.setAdapter(optionAdapter);

        viaYesButton = view.findViewById(R.id.cancer_cervix_exam_via_yes);
        viaNoButton = view.findViewById(R.id.cancer_cervix_exam_via_no);
        viaSuspiciousButton = view.findViewById(R.id.cancer_cervix_exam_via_suspecious);

        // Only the positive and suspicious buttons have listeners; the No button is read only at
        // save and load.
        viaYesButton.setOnCheckedChangeListener((buttonView, isChecked) -> onViaPositiveChanged(buttonView, isChecked));
        viaSuspiciousButton.setOnCheckedChangeListener((buttonView, isChecked) -> onViaSuspiciousChanged(buttonView, isChecked));

        remarksField = view.findViewById(R.id.cervical_remarks);
        remarksField.setOnTouchListener((v, event) -> onRemarksTouch(v, event));

        // These labels are the values joined into via_details and matched again by selectPatches.
        patchLabels.put(patch1, "CPS1");
        patchLabels.put(patch2, "CPS2");
        patchLabels.put(patch3, "CPS3");
        patchLabels.put(patch4, "CPS4");
        patchLabels.put(patch5, "CPS5");
        patchLabels.put(patch6, "CPS6");
        patchLabels.put(patch7, "CPS7");
        patchLabels.put(patch8, "CPS8");
        patchLabels.put(patch9, "CPS9");
        patchLabels.put(patch10, "CPS10");
        patchLabels.put(patch11, "CPS11");
        patchLabels.put(patch12, "CPS12");

        for (ToggleButton patchButton : patches) {
            // Each lambda captures its own loop variable, so every click handler acts on the
            // button that was clicked.
            patchButton.setOnClickListener(v -> onPatchClicked(patchButton, v));
        }

        Button backButton = view.findViewById(R.id.cancer_visual_exam_back);
        backButton.setOnClickListener(v -> goBack(v));
        saveButton = view.findViewById(R.id.cancer_visual_exam_save);
        saveButton.setOnClickListener(v -> onSaveClicked(v));
    }

    /**
     * Checking adds the positive option, sorts it behind the placeholder, selects it and shows the
     * patches. Unchecking removes the option and clears the patch text.
     */
    private void onViaPositiveChanged(CompoundButton buttonView, boolean isChecked) {
        String viaLabel = MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive);
        if (isChecked) {
            optionAdapter.add(viaLabel);
            sortOptions();
            optionAdapter.notifyDataSetChanged();
            examSpinner.setSelection(optionAdapter.getPosition(viaLabel));
            if (!loading) {
                String msg = MainActivity.getInstance2().getResources().getString(R.string.currently_showing);
                Toast.makeText(context,
                        msg + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive),
                        Toast.LENGTH_SHORT).show();
            }
            updatePatches(viaLabel);
        } else {
            // The selection is read before removal, because removing an item shifts the positions
            // after it.
            String selectedOption = examSpinner.getSelectedItem().toString();
            optionAdapter.remove(viaLabel);
            optionAdapter.notifyDataSetChanged();
            // Clears the patch text so labels picked for this result do not carry over to another
            // one.
            viaSelectedView.setText("");
            if (selectedOption.equalsIgnoreCase(viaLabel)) {
                examSpinner.setSelection(0);
            } else {
                // The kept option's position is looked up again after removal, since it may have
                // moved.
                examSpinner.setSelection(optionAdapter.getPosition(selectedOption));
            }
        }
    }

    /**
     * Mirrors onViaPositiveChanged, using the suspicious-cancer option instead.
     */
    private void onViaSuspiciousChanged(CompoundButton buttonView, boolean isChecked) {
        String viaLabel = MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer);
        if (isChecked) {
            optionAdapter.add(viaLabel);
            sortOptions();
            optionAdapter.notifyDataSetChanged();
            examSpinner.setSelection(optionAdapter.getPosition(viaLabel));
            if (!loading) {
                String msg = MainActivity.getInstance2().getResources().getString(R.string.currently_showing);
                Toast.makeText(context,
                        msg + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer),
                        Toast.LENGTH_SHORT).show();
            }
            updatePatches(viaLabel);
        } else {
            String selectedOption = examSpinner.getSelectedItem().toString();
            optionAdapter.remove(viaLabel);
            optionAdapter.notifyDataSetChanged();
            viaSelectedView.setText("");
            if (selectedOption.equalsIgnoreCase(viaLabel)) {
                examSpinner.setSelection(0);
            } else {
                examSpinner.setSelection(optionAdapter.getPosition(selectedOption));
            }
        }
    }

    private boolean onRemarksTouch(View v, MotionEvent event) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right drawable.
        final int Drawable_Right = 2;

        // a tap on the right-hand drawable starts speech input for the remarks
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap counts when its x coordinate lies within one drawable width of the field's
            // right edge.
            if (event.getRawX() >= (remarksField.getRight() - remarksField.getCompoundDrawables()[Drawable_Right].getBounds().width())) {
                // Request code 1012 identifies this speech result for whoever handles it.
                ScreeningUtils.startSpeechInput(1012, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    /**
     * Checking a patch appends its label only when the spinner shows the positive or suspicious
     * option. Unchecking removes its label only when the spinner shows one of those options.
     */
    private void onPatchClicked(ToggleButton patchButton, View v) {
        if (patchButton.isChecked()) {
            if (examSpinner.getSelectedItem().toString().
                    equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive)) ||
                    examSpinner.getSelectedItem().toString().
                            equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer))) {
                // For example, text "CPS1" becomes "CPS1,CPS3" when patch 3 is checked, and empty
                // text becomes the bare label.
                viaSelectedView.setText(viaSelectedView.getText().toString().isEmpty()
                        ? patchLabels.get(patchButton)
                        : viaSelectedView.getText().toString() + "," + patchLabels.get(patchButton));
            }
        } else {
            if (examSpinner.getSelectedItem().toString().
                    equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive)) ||
                    examSpinner.getSelectedItem().toString().
                            equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer))) {
                // The label is removed as a whole comma-separated entry, so "CPS1" does not touch
                // "CPS12".
                String updatedValue = removePatchLabel(viaSelectedView.getText().toString(), patchLabels.get(patchButton));
                viaSelectedView.setText(updatedValue);
            }
        }
    }

    /**
     * Splits on commas, drops empty parts and exact matches, and joins the rest; for example,
     * "CPS1,CPS12,CPS3" without "CPS1" gives "CPS12,CPS3", and empty text gives "".
     */
    private static String removePatchLabel(String text, String label) {
        List<String> kept = new ArrayList<>();
        for (String part : text.split(",")) {
            if (!part.isEmpty() && !part.equals(label)) kept.add(part);
        }
        return TextUtils.join(",", kept);
    }

    private void onSaveClicked(View v) {
        // A positive or suspicious result needs at least one patch; otherwise a toast names the
        // result and nothing is saved.
        if (viaYesButton.isChecked() && viaSelectedView.getText().toString().equals("")) {
            Toast.makeText(context,
                    MainActivity.getInstance2().getString(R.string.cancer_patch) + " " + MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via_positive),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (viaSuspiciousButton.isChecked() && viaSelectedView.getText().toString().equals("")) {
            Toast.makeText(context,
                    MainActivity.getInstance2().getString(R.string.cancer_patch) + " " + MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // saveExam must run first, because it fills examJson and sets the updated flag that
        // finishSave's transaction reads.
        saveExam();
        finishSave();
    }

    private void saveExam() {
        JSONObject viaJson = new JSONObject();
        try {
            JSONObject healthJson;
            // Summary slot 3 is parsed as JSON when non-empty, so its other keys are kept and only
            // the visual-exam keys are overwritten.
            if (!ScreeningFragment.getInstance().getSummary(3).isEmpty())
                healthJson = new JSONObject(ScreeningFragment.getInstance().getSummary(3));
            else healthJson = new JSONObject();

            if (viaYesButton.isChecked()) {
                // Result codes are 1 for positive, 0 for no and 2 for suspicious; via_details is
                // stored only for 1 and 2.
                viaJson.put("via", 1);
                viaJson.put("via_details", viaSelectedView.getText().toString());
                viaLabel = MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via_positive);
            } else if (viaNoButton.isChecked()) {
                viaJson.put("via", 0);
            } else if (viaSuspiciousButton.isChecked()) {
                viaJson.put("via", 2);
                viaJson.put("via_details", viaSelectedView.getText().toString());
                viaLabel = MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer);
            }
            // The exam JSON holds remarks only when they are non-empty, while the summary always
            // gets the remarks key, even when it is empty.
            if (!remarksField.getText().toString().isEmpty()) {
                viaJson.put("remarks", remarksField.getText().toString());
            }
            String remarksKey = "Visual_Exam_Remarks";
            // When encryption is on, the exam JSON is encrypted. The summary's "313" value, the
            // remarks key and the remarks text stay plain.
            if (encrypted) {
                viaJson = CipherHelper.toCodes(viaJson);
            }

            // The exam goes under key "313" of the record data, the same key loadExam reads.
            examJson.put("313", viaJson);
            healthJson.put("313", viaLabel);
            healthJson.put(remarksKey, remarksField.getText().toString());
            ScreeningFragment.getInstance().setSummary(healthJson.toString(), 3);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception ", e);
        }
        // Runs even after a JSON exception, comparing whatever viaJson holds at that point.
        recordResult(viaJson, savedExamJson);
    }

    private static void goBack(View v) {
        // Returns to cervical step 2 without saving anything.
        ScreeningFragment.getInstance().showCervicalStep(2);
    }

    /**
     * Resets all twelve toggles to visible and unchecked. For the positive or suspicious option it
     * re-checks them from the stored patch text; for any other option it reads the label itself as
     * a patch list.
     */
    private void updatePatches(String label) {
        for (ToggleButton patch : patchButtons) {
            patch.setVisibility(View.VISIBLE);
            patch.setChecked(false);
        }
        if (label.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_via_positive)) ||
                label.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_cervix_exam_suspicious_cancer)))
            selectPatches(viaSelectedView.getText().toString());
        else selectPatches(label);
    }

    private void loadExam() {
        loading = true;
        try {
            // Data that does not parse as JSON is logged, and the form stays empty and editable.
            examJson = new JSONObject(healthRecord.getData());
            if (examJson.has("313")) {
                savedExamJson = examJson.getJSONObject("313");
                if (encrypted) {
                    savedExamJson = CipherHelper.toTerms(savedExamJson);
                }
                if (savedExamJson.has("via")) {
                    // Codes 1 and 2 restore their result and patch text, and any other value,
                    // including 0, checks No; a missing "via" checks nothing.
                    if (savedExamJson.optInt("via") == 1) {
                        viaYesButton.setChecked(true);
                        viaSelectedView.setText(savedExamJson.optString("via_details"));

                    } else if (savedExamJson.optInt("via") == 2) {
                        viaSuspiciousButton.setChecked(true);
                        viaSelectedView.setText(savedExamJson.optString("via_details"));
                    } else
                        viaNoButton.setChecked(true);
                }
                remarksField.setText(savedExamJson.optString("remarks"));
                // Inputs are locked only when a stored exam exists, so a new record stays
                // editable.
                disableInputs();
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception ", e);
        }
        // Reset after the try block, so later user changes show their toasts even if parsing
        // failed.
        loading = false;
    }

    private void disableInputs() {
        viaYesButton.setEnabled(false);
        viaNoButton.setEnabled(false);
        viaSuspiciousButton.setEnabled(false);
        examSpinner.setEnabled(false);
        remarksField.setEnabled(false);
    }

    private void sortOptions() {
        optionAdapter.sort((a, b) -> compareOptions(a, b));
    }

    boolean initialLoad = true;

    // keeps the "--Select--" placeholder in front of all other options
    private static int compareOptions(String a, String b) {
        // For example, sorting ["Positive", "--Select--"] keeps "--Select--" first; other options
        // use case-sensitive String.compareTo.
        if (a.equalsIgnoreCase("--Select--")) return -1;
        if (b.equalsIgnoreCase("--Select--")) return 1;
        return a.compareTo(b);
    }

    /**
     * The toast and the move to step 4 happen only after the transaction succeeds; on failure the
     * error is logged and the page stays.
     */
    private void finishSave() {
        // saveRecord runs inside one database transaction, and an SQLException ends the save here.
        try {
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
                    this::saveRecord);
        } catch (SQLException e) {
            new ErrorLogger(e.getMessage());
            return;
        }
        String msg = MainActivity.getInstance2().getResources().getString(R.string.cervical_visual_exam_register_updated);
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        // Moves to cervical step 4 only after a successful transaction, even when saveRecord wrote
        // nothing because the exam was unchanged.
        ScreeningFragment.getInstance().showCervicalStep(4);
    }

    // marks the table as changed when the new exam differs from the stored one
    private void recordResult(JSONObject viaJson, JSONObject savedJson) {
        boolean changed = false;
        LinkedHashMap<String, Integer> changes = new LinkedHashMap<>();
        try {
            // With encryption on, the saved exam is encoded again so that it compares
            // like-for-like with the encoded viaJson.
            if (!ScreeningUtils.jsonEquals(viaJson, encrypted ? CipherHelper.toCodes(savedExamJson) : savedJson)) {
                changed = true;
                updated = true;
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception ", e);
        }
        // Reports 1 for a changed exam and 0 otherwise, keyed by table name, to the sync counts of
        // this patient.
        changes.put(tableName, changed ? 1 : 0);
        SyncManager.getInstance().updateSyncCounts(patient.getId(), changes);
    }

    private void selectPatches(String selectedPatches) {
        if (selectedPatches != null && !selectedPatches.isEmpty()) {
            // Each comma-separated label is matched to its toggle; a label with no matching toggle
            // is ignored.
            String[] patchArray = selectedPatches.split(",");

            for (String patchLabel : patchArray) {
                ToggleButton patchButton = ScreeningUtils.findToggleByValue(patchLabels, patchLabel);
                if (patchButton != null) {
                    patchButton.setChecked(true);
                }
            }
        }
    }

    /**
     * Returns Void so it can serve as the Callable passed to callInTransaction.
     */
    private Void saveRecord() {
        if (updated) {
            // Sync info provides the global and per-individual transaction numbers stamped on the
            // record.
            SyncInfo info = SyncManager.getInstance().getSyncInfo(tableName, 0, patient.getId());
            healthRecord.setData(examJson.toString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnTime(new Date());
            healthRecord.setGlobalTxnNum(info.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(info.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecord.setScreeningId(screening);
            // createOrUpdate inserts a new record or updates the existing one with the same id.
            healthRecordDao.createOrUpdate(healthRecord);
        }
        return null;
    }
}
