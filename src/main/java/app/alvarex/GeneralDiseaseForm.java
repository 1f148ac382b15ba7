/*
 * Builds and runs an Android form for recording a general-disease visit for the patient held by
 * PatientLandingFragment. createView inflates the layout, wires listeners through bindViews, lists
 * up to five earlier records of type 906, prepares a new health_record with createRecord and may
 * ask whether to close a pending follow-up. On save, validateInput checks the date and complaint,
 * onSaveClick packs the medicine rows into one delimited string, and saveRecord stores the values
 * as JSON under "910", encoded when EHR encryption is on, then runs the rules and moves to the
 * next screen. createView must run before any listener fires, since it sets the patient, DAOs,
 * encryption flag and record those handlers use.
 */
package app.alvarex;

import app.care.GeneralMedicineRow;
import app.care.SymptomList;
import app.help.PatientLandingFragment;
import app.util.CipherHelper;
import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralDiseaseForm {
    /**
     * Shared between methods: showHistory overwrites it with each parsed history record, and
     * saveRecord replaces it with a fresh object that holds only the new values.
     */
    private JSONObject recordJson = new JSONObject();
    /**
     * Holds the "910" section of the history record currently being drawn; showHistory resets it
     * to an empty object before each row.
     */
    private JSONObject detailJson = new JSONObject();
    private Context context;
    private EditText dateField;
    /**
     * Set in createView and used only by closeFollowUp.
     */
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    /**
     * Set by the follow-up picker's listener and handed back to that picker as its current value
     * the next time it opens.
     */
    private Date followUpDate;
    private EditText followUpDateField;
    private MultiAutoCompleteTextView complaintField;
    private LinearLayout historyContainer;
    private TableLayout historyList;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Set by the visit-date picker's listener; saveRecord takes the visit date from dateField's
     * text, not from this value.
     */
    private Date selectedDate;
    /**
     * Created by createRecord once per createView. Every save writes this same object, so because
     * createOrUpdate matches on its UUID, a second save from the same form updates that row
     * instead of adding another.
     */
    private health_record healthRecord;
    /**
     * Read from CipherHelper.isEhrEnabled() at the start of createView; decides whether history is
     * decoded with toTerms and whether saved values are encoded with toCodes.
     */
    private boolean encryptionEnabled = false;

    private EditText remarksField;
    private LinearLayout medicineLayout;
    /**
     * Taken from PatientLandingFragment in createView; its id keys the history query, the
     * transaction numbering and the bundle for the next screen.
     */
    private individual individual;

    /**
     * The context must be an Activity, since createView casts it to get a layout inflater.
     */
    public GeneralDiseaseForm(Context context) {
        this.context = context;
    }

    /**
     * Appends one GeneralMedicineRow view to medicineLayout unless it already has more than 10
     * children. onSaveClick reads rows from child 1 on, so 11 children means 10 medicine rows; at
     * that point the error toast is shown and nothing is added.
     */
    private void addMedicineRow() {
        if (this.medicineLayout.getChildCount() > 10) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), "Error: Cannot add more than 10 medicines", Toast.LENGTH_SHORT);
            toast.show();
            // The timer shows the same toast again at each one-second tick and when it ends after
            // two seconds, keeping the error visible through the countdown.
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
            return;
        }
        View medicineRowView = new GeneralMedicineRow(this.context).createView();
        this.medicineLayout.addView(medicineRowView);
    }

    // Shows at most the five most recent records.
    private void showHistory(List<health_record> healthRecords) {
        // Old rows are cleared first so a repeated call does not stack history.
        this.historyList.removeAllViews();
        int index = 0;
        // createView passes records ordered by created_time descending, so the first five indexes
        // are the latest.
        while (index < healthRecords.size() && index < 5) {
            TableRow row = new TableRow(MainActivity.getInstance2());
            // Each row is 90 pixels high with 10-pixel side and bottom margins; the three columns
            // below split the width equally through weight 1.
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 90, 10.0f);
            layoutParams.setMargins(10, 0, 10, 10);
            row.setLayoutParams(layoutParams);
            this.detailJson = new JSONObject();
            try {
                // recordJson and detailJson are fields that are reused across iterations. A record
                // whose data cannot be parsed or decrypted is still given a row. That row is
                // shown with empty values.
                this.recordJson = new JSONObject(healthRecords.get(index).getData());
                if (this.recordJson.has("910")) {
                    JSONObject detail = this.recordJson.getJSONObject("910");
                    // Stored sections are encoded when EHR encryption is on, so they must go
                    // through toTerms before their fields can be read.
                    if (this.encryptionEnabled) {
                        detail = CipherHelper.toTerms(detail);
                    }
                    this.detailJson = detail;
                }
            } catch (Exception e) {
                e.getMessage();
            }
            TextView dateText = new TextView(MainActivity.getInstance2());
            dateText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            dateText.setPadding(5, 0, 5, 0);
            dateText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dateText.setTextSize(15.0f);
            // optString gives "" for a missing key, so a record without a date leaves this column
            // blank.
            dateText.setText(this.detailJson.optString("date"));
            dateText.setTextColor(Color.BLACK);
            row.addView(dateText);
            String complaints = this.detailJson.optString("complaints");
            // Complaint text over 50 characters is cut to its first 50 followed by "....."; a
            // 72-character entry shows 50 characters plus the dots.
            if (complaints.length() > 50) {
                complaints = complaints.substring(0, 50) + ".....";
            }
            TextView complaintText = new TextView(MainActivity.getInstance2());
            complaintText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            complaintText.setPadding(5, 0, 5, 0);
            complaintText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            complaintText.setTextSize(15.0f);
            complaintText.setTextColor(Color.BLACK);
            complaintText.setText(complaints);
            row.addView(complaintText);
            String medicines = "";
            String medicineEntries = this.detailJson.optString("medicine");
            // The medicine string holds entries split by "^", each a ";"-separated list whose
            // first part is the name. Example: "DrugA;f1;5;i1;^DrugB;f2;30;i2;^" splits into two
            // entries (String.split drops the trailing empty piece), and the column reads
            // "DrugA,DrugB".
            if (!(medicineEntries == null || this.detailJson.optString("medicine").isEmpty())) {
                for (String entry : this.detailJson.optString("medicine").split("\\^")) {
                    String[] medicineName = entry.split(";");
                    // medicineName[0] is the text before the first ";", that is, the name field of
                    // the entry.
                    if (medicineName.length > 0) {
                        if (!medicines.isEmpty()) {
                            medicines = medicines + "," + medicineName[0];
                        } else {
                            medicines = medicineName[0];
                        }
                    }
                }
            }
            // The joined name list gets the same 50-character cut as the complaints.
            if (medicines.length() > 50) {
                medicines = medicines.substring(0, 50) + ".....";
            }
            TextView medicineText = new TextView(MainActivity.getInstance2());
            medicineText.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
            medicineText.setPadding(5, 0, 5, 0);
            medicineText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            medicineText.setTextSize(15.0f);
            medicineText.setTextColor(Color.BLACK);
            medicineText.setText(medicines);
            row.addView(medicineText);
            // Rows are added in list order, so the newest record sits on top.
            this.historyList.addView(row);
            index++;
        }
    }

    private void openGeneralScreen() {
        // The next screen receives the patient's id under "cphm_id" and general_screen set to
        // true; saveRecord calls this after a successful save.
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", this.individual.getId());
        bundle.putBoolean("general_screen", true);
        MainActivity.getInstance2().showScreen(5, bundle);
    }

    private void bindViews(View view) {
        this.dateField = (EditText) view.findViewById(R.id.general_disease_date_value);
        this.complaintField = (MultiAutoCompleteTextView) view.findViewById(R.id.general_disease_complaint_value);
        // Complaint suggestions come from SymptomList.symptoms sorted in natural string order by
        // sort(null); threshold 1 shows suggestions after the first typed character, and the comma
        // tokenizer lets several symptoms go into one field, separated by commas.
        ArrayAdapter<String> symptoms = new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_1, SymptomList.symptoms);
        symptoms.sort(null);
        this.complaintField.setAdapter(symptoms);
        this.complaintField.setThreshold(1);
        this.complaintField.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        this.medicineLayout = (LinearLayout) view.findViewById(R.id.general_manage_medicine_layout);
        ((ImageButton) view.findViewById(R.id.button_general_addnew)).setOnClickListener(v -> onAddClick(v));
        this.remarksField = (EditText) view.findViewById(R.id.general_disease_remarks_value);
        this.remarksField.setOnTouchListener((v, event) -> onRemarksTouch(v, event));
        this.followUpDateField = (EditText) view.findViewById(R.id.general_disease_followup_date_value);
        // The date fields are not focusable, so a tap reaches the click listener that opens a
        // picker instead of bringing up the keyboard.
        this.followUpDateField.setFocusable(false);
        this.followUpDateField.setOnClickListener(v -> onFollowUpDateClick(v));
        this.dateField.setFocusable(false);
        this.dateField.setOnClickListener(v -> onDateClick(v));
        ((Button) view.findViewById(R.id.general_disease_save)).setOnClickListener(v -> onSaveClick(v));
        this.historyContainer = (LinearLayout) view.findViewById(R.id.general_manage_history);
        this.historyList = (TableLayout) view.findViewById(R.id.general_history_list);
    }

    /**
     * An empty date only marks its field red and sets isValid to false, so the complaint is still
     * checked. An empty complaint focuses the field, sets an error built from three string
     * resources and returns false at once. Remarks and follow-up date are not required.
     */
    private boolean validateInput() {
        boolean isValid = true;
        if (this.dateField.getText().toString() == null || this.dateField.getText().toString().equalsIgnoreCase("")) {
            this.dateField.setBackgroundResource(R.drawable.textfield_selector_error);
            isValid = false;
        }
        if (this.complaintField.getText().toString() == null || this.complaintField.getText().toString().equalsIgnoreCase("")) {
            this.complaintField.requestFocus();
            this.complaintField.setError(MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.other_complaints) + " " + MainActivity.getInstance2().getResources().getString(R.string.is_required));
            this.complaintField.setBackgroundResource(R.drawable.textfield_selector_error);
            return false;
        }
        return isValid;
    }

    /**
     * Runs from the dialog's "yes" button. Looks up the follow_up whose id equals
     * PatientLandingFragment's followKey; if one exists it is marked completed and restamped with
     * time, transaction numbers, subcenter and user before createOrUpdate writes it back. An empty
     * result skips the update.
     */
    private void closeFollowUp(DialogInterface dialog, int which) {
        try {
            List<follow_up> followUpList = this.followUpDao.queryBuilder().where().eq("id", PatientLandingFragment.getInstance().followKey).query();
            if (followUpList != null && followUpList.size() > 0) {
                follow_up followUp = followUpList.get(0);
                followUp.setCompleted(true);
                followUp.setTxnTime(new Date());
                followUp.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                // The per-individual number is drawn for the follow_up table and this patient,
                // using both transaction-management DAOs.
                followUp.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), this.individual.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                followUp.setSubcenterId(ScreeningUtils.getSubcenter());
                followUp.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                followUp.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                this.followUpDao.createOrUpdate(followUp);
            }
        } catch (SQLException exception) {
            exception.getMessage();
            // On a database error the exception propagates unchecked, so clearing followKey and
            // cancelling the dialog below are skipped.
            throw new RuntimeException(exception);
        }
        // followKey is cleared only after the update; dismissDialog clears it too, so either
        // answer consumes the key.
        PatientLandingFragment.getInstance().followKey = "";
        dialog.cancel();
    }

    /**
     * Handler for "no": leaves the follow_up row untouched, clearing only the key and closing the
     * dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        PatientLandingFragment.getInstance().followKey = "";
        dialog.cancel();
    }

    // Touching the right-hand drawable of the remarks field starts speech input.
    private boolean onRemarksTouch(View v, MotionEvent event) {
        // Action 1 is ACTION_UP, and index 2 of getCompoundDrawables() is the right-hand drawable.
        // A touch that is not a release, or that lands left of the drawable's width measured from
        // the field's right edge, returns false so normal editing goes on.
        if (event.getAction() != 1 || event.getRawX() < this.remarksField.getRight() - this.remarksField.getCompoundDrawables()[2].getBounds().width()) {
            return false;
        }
        // Speech input is started through the main activity with 1016 and the remarks label;
        // returning true consumes the release so the field itself does not handle it.
        ScreeningUtils.startSpeechInput(1016, this.context.getString(R.string.remarks), MainActivity.getInstance2());
        return true;
    }

    /**
     * Listener callback for the follow-up picker: clears the error background and stores the
     * picked date.
     */
    private void setFollowUpDate(Date followUpDate2) {
        this.followUpDateField.setBackgroundResource(R.drawable.textfield_selector);
        this.followUpDate = followUpDate2;
    }

    private void onFollowUpDateClick(View v) {
        this.followUpDateField.setBackgroundResource(R.drawable.textfield_selector);
        // The listener is registered before the picker opens so the chosen date reaches
        // setFollowUpDate; the picker gets the field and the current followUpDate.
        DatePickerHelper.setDateListener(dateObj -> setFollowUpDate(dateObj));
        DatePickerHelper.showFutureDatePicker(MainActivity.getInstance2(), true, this.followUpDateField, this.followUpDate);
    }

    private void setSelectedDate(Date selectedDate2) {
        this.dateField.setBackgroundResource(R.drawable.textfield_selector);
        this.selectedDate = selectedDate2;
    }

    /**
     * Same pattern as onFollowUpDateClick, but it uses showDatePickerUntilNow for the visit date
     * and passes selectedDate as the current value.
     */
    private void onDateClick(View v) {
        this.dateField.setBackgroundResource(R.drawable.textfield_selector);
        DatePickerHelper.setDateListener(dateObj -> setSelectedDate(dateObj));
        DatePickerHelper.showDatePickerUntilNow(MainActivity.getInstance2(), true, this.dateField, this.selectedDate);
    }

    // Each filled medicine row is encoded as "name;frequency;duration;instruction;^".
    private void onSaveClick(View v) {
        // If validateInput fails, only the mandatory-data toast is shown and nothing is saved.
        if (validateInput()) {
            String medicines = "";
            int index = 1;
            // Child 0 of medicineLayout is skipped, and rows whose name spinner is empty or
            // "--Select--" are passed over without error.
            while (index < this.medicineLayout.getChildCount()) {
                View medicineRow = this.medicineLayout.getChildAt(index);
                final Spinner medicineName = (Spinner) medicineRow.findViewById(R.id.general_medicine_name);
                final Spinner medicineFrequency = (Spinner) medicineRow.findViewById(R.id.general_medicine_frequency);
                final EditText medicineDuration = (EditText) medicineRow.findViewById(R.id.general_medicine_duration);
                final Spinner medicineInstruction = (Spinner) medicineRow.findViewById(R.id.general_medicine_instruction);
                if (!medicineName.getSelectedItem().toString().isEmpty() && !medicineName.getSelectedItem().toString().equals("--Select--")) {
                    medicineName.setBackgroundResource(R.color.white);
                    // For a named row, duration, frequency and instruction are checked in that
                    // order. The first gap marks its control red, shows a toast with the child
                    // index (the first medicine row is row 1) and returns, so no record is saved
                    // until every named row is complete.
                    if (medicineDuration.getText().toString().isEmpty()) {
                        Toast.makeText(MainActivity.getInstance2(), "Error: Enter  medicine duration at row " + index, Toast.LENGTH_SHORT).show();
                        medicineDuration.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    } else {
                        medicineDuration.setBackgroundResource(R.color.white);
                        if (medicineFrequency.getSelectedItem().toString().isEmpty() || medicineFrequency.getSelectedItemPosition() <= 0) {
                            Toast.makeText(MainActivity.getInstance2(), "Error: Select medicine frequency at row " + index, Toast.LENGTH_SHORT).show();
                            medicineFrequency.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        } else {
                            medicineFrequency.setBackgroundResource(R.color.white);
                            if (medicineInstruction.getSelectedItem().toString().isEmpty() || medicineInstruction.getSelectedItem().toString().equals("--Select--")) {
                                Toast.makeText(MainActivity.getInstance2(), "Error: Select medicine instruction at row " + index, Toast.LENGTH_SHORT).show();
                                medicineInstruction.setBackgroundResource(R.drawable.textfield_selector_error);
                                return;
                            } else {
                                medicineInstruction.setBackgroundResource(R.color.white);
                                if (medicineName.getSelectedItem() != null && medicineName.getSelectedItem().toString().length() > 0) {
                                    medicines = medicines + medicineName.getSelectedItem().toString() + ";";
                                }
                                if (medicineFrequency.getSelectedItemPosition() > 0) {
                                    // Frequency is stored as the entry at the same position in
                                    // medicine_frequency_array_key, not the spinner's shown text;
                                    // name "DrugA", position 2, duration "5" and instruction "i1"
                                    // give "DrugA;<key at 2>;5;i1;^".
                                    medicines = medicines + ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.medicine_frequency_array_key, medicineFrequency.getSelectedItemPosition()) + ";";
                                } else {
                                    medicines = medicines + ";";
                                }
                                if (!medicineDuration.getText().toString().isEmpty()) {
                                    medicines = medicines + medicineDuration.getText().toString() + ";";
                                } else {
                                    medicines = medicines + ";";
                                }
                                if (medicineInstruction.getSelectedItemPosition() > 0) {
                                    medicines = medicines + medicineInstruction.getSelectedItem().toString() + ";";
                                } else {
                                    medicines = medicines + ";";
                                }
                                medicines = medicines + "^";
                            }
                        }
                    }
                }
                index++;
            }
            // When no row is named, medicines is empty and the record is saved without medicines.
            saveRecord(medicines);
            return;
        }
        Toast.makeText(this.context, MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
    }

    /**
     * Prepares the record for this form: a new random UUID, the patient, the screening type from
     * ScreeningUtils.diseaseCodes under "General", record type 906 (the type createView's history
     * query selects), and the creating user and time. saveRecord fills in the data and transaction
     * fields.
     */
    private void createRecord() {
        this.healthRecord = new health_record();
        this.healthRecord.setIndividualId(this.individual);
        this.healthRecord.setId(UUID.randomUUID().toString());
        this.healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General").intValue());
        this.healthRecord.setHealthRecordTypeId(906);
        this.healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        this.healthRecord.setCreatedTime(new Date());
    }

    public View createView() {
        // Read first because showHistory, called below, needs it to decode history.
        this.encryptionEnabled = CipherHelper.isEhrEnabled();
        View view = ((Activity) this.context).getLayoutInflater().inflate(R.layout.general_disease, (ViewGroup) null);
        // The patient must be set before the query and before any listener fires, since both use
        // its id.
        this.individual = PatientLandingFragment.getInstance().getIndividual();
        List<health_record> healthRecords = null;
        this.healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        this.followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
        bindViews(view);
        try {
            // Selects this patient's type-906 records whose ind_state is null or not 2, newest
            // first by created_time.
            healthRecords = this.healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", this.individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 906).query();
        } catch (SQLException exception) {
            exception.getMessage();
            throw new RuntimeException(exception);
        }
        // With no history, the whole history section is hidden instead of showing an empty table.
        if (healthRecords == null || healthRecords.size() <= 0) {
            this.historyContainer.setVisibility(View.GONE);
        } else {
            showHistory(healthRecords);
        }
        createRecord();
        // followDisease is cleared before the dialog is built, so the close-follow-up prompt comes
        // up only for this one view creation.
        if (!PatientLandingFragment.getInstance().followDisease.isEmpty()) {
            PatientLandingFragment.getInstance().followDisease = "";
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
            alertDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
            alertDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.close_followup));
            alertDialog.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialogInterface, i) -> closeFollowUp(dialogInterface, i));
            alertDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialogInterface, i) -> dismissDialog(dialogInterface, i));
            alertDialog.create().show();
        }
        return view;
    }

    /**
     * The record's data is a fresh recordJson with the form values stored under "910", so nothing
     * of the history rows that showHistory parsed into recordJson is carried into the saved record.
     */
    public void saveRecord(String medicine) {
        this.recordJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("date", this.dateField.getText().toString());
            dataJson.put("complaints", this.complaintField.getText().toString());
            dataJson.put("medicine", medicine);
            dataJson.put("remarks", this.remarksField.getText().toString());
            // plainJson is a copy taken through toString before encoding, so the rules below get
            // readable values even after dataJson is replaced by its encoded form.
            JSONObject plainJson = new JSONObject(dataJson.toString());
            if (this.encryptionEnabled) {
                try {
                    // If encoding fails, the method shows a toast and returns before touching the
                    // record or the database.
                    dataJson = CipherHelper.toCodes(dataJson);
                } catch (Exception exception) {
                    exception.getMessage();
                    Toast.makeText(this.context, "Error: Unable to save record", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            try {
                this.recordJson.put("910", dataJson);
                this.healthRecord.setData(this.recordJson.toString());
                this.healthRecord.setTxnTime(new Date());
                // The transaction fields match those closeFollowUp sets on a follow_up: time,
                // tablet and per-individual numbers, subcenter and user; setLatLong adds the
                // activity's location string.
                this.healthRecord.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                this.healthRecord.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(health_record.class), this.individual.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                this.healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                this.healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                this.healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                this.healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                this.healthRecordDao.createOrUpdate(this.healthRecord);
                if (this.encryptionEnabled) {
                    // applyRules always gets unencoded values: plainJson when encryption is on,
                    // otherwise dataJson, which is still plain in that case.
                    ScreeningUtils.applyRules(this.individual, plainJson, "General");
                } else {
                    ScreeningUtils.applyRules(this.individual, dataJson, "General");
                }
                final Toast toast = Toast.makeText(this.context, this.context.getResources().getString(R.string.general_manage_update), Toast.LENGTH_SHORT);
                toast.show();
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
                // The form moves to the general screen only after createOrUpdate and applyRules
                // return without a JSONException.
                openGeneralScreen();
            } catch (JSONException exception2) {
                // A JSONException here is dropped without a message: neither the success toast nor
                // navigation follows.
                exception2.getMessage();
            }
        } catch (JSONException exception3) {
            exception3.getMessage();
        }
    }

    /**
     * Click handler for the add button wired in bindViews.
     */
    private void onAddClick(View v) {
        addMedicineRow();
    }
}
