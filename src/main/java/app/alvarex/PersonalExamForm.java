/*
 * Builds and runs a personal examination screen that records a visit date, height and weight for
 * the current individual and shows a live BMI. createView must be called first: it inflates the
 * layout, wires the widgets, and loads the newest matching health record whose "914" object fills
 * the form. When that record is 182 or more days old, or none exists, a fresh record is prepared
 * instead. On save, validated input is written back under "914", encrypted when the EHR setting is
 * on, with sync counters and the CBAC follow-up updated. The rules are then run on the plain
 * values.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.DebouncedClickListener;
import app.util2.AppConstants;
import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;

import app.util.CipherHelper;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import app.help.PatientLandingFragment;

import logging.ErrorLogger;

import sync.SyncInfo;
import sync.SyncManager;

/**
 * Holds all state for one screen instance, so examJson, savedExam, healthRecord and the flags set
 * while loading carry over to the save.
 */
public class PersonalExamForm {
    private Button backButton;
    private Button saveButton;
    private EditText visitDateInput;
    private EditText heightInput;
    private EditText weightInput;
    private TextView bmiView;
    private individual individual;
    private Date examDate;
    private Context context;
    health_record healthRecord;
    /**
     * Whole data object of the loaded record, replaced in populateFields; the other keys it holds
     * are written back unchanged on save, and only "914" is overwritten.
     */
    JSONObject examJson = new JSONObject();
    private boolean encrypted = false;
    /**
     * Plain (already decrypted) copy of the stored "914" object, compared against the new input to
     * decide whether anything needs saving; it stays null when no record was loaded.
     */
    private JSONObject savedExam;
    /**
     * Set when the loaded record is at least 182 days old, forcing a save of a new record even if
     * the values did not change.
     */
    private boolean needsRenewal = false;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Table names double as the keys for the sync counter map and for the getSyncInfo lookups.
     */
    private String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    private String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Once set by checkCbacFollowUp it is not cleared again for the life of this form.
     */
    private boolean cbacRequired = false;

    public PersonalExamForm(Context context) {
        this.context = context;
    }

/**
 * Looks up the widgets in the inflated layout and attaches the date picker, live BMI watchers,
 * exit dialog and debounced save handler.
 */
private void bindViews(View rootView) {
        visitDateInput = rootView.findViewById(R.id.personal_examination_visit_date_input);
        visitDateInput.setOnClickListener(v -> showDatePicker(v));

        heightInput = rootView.findViewById(R.id.height_input);
        weightInput = rootView.findViewById(R.id.weight_input);
        bmiView = rootView.findViewById(R.id.personal_exam_bmi);
        
        // Add text change listeners for real-time BMI calculation
        heightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // BMI is recomputed only once the height reaches 50, and leading "." or "0" is
                // skipped; for example, typing "1", "17", then "170" updates only on "170".
                // Smaller values leave the previous BMI text shown.
                if (!text.isEmpty() && !text.startsWith(".") && !text.startsWith("0") && Float.parseFloat(text) >= 50) {
                    // Restores the normal background, so an error highlight from an earlier failed
                    // save disappears once the value becomes usable.
                    heightInput.setBackgroundResource(R.drawable.textfield_selector);
                    updateBmi();
                } else if (text.isEmpty()) {
                    bmiView.setText("");
                }
            }
        });
        
        weightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Same gate as height with a lower bound of 2.5 kg; the upper limit is checked
                // only on save.
                if (!text.isEmpty() && !text.startsWith(".") && !text.startsWith("0") && Float.parseFloat(text) >= 2.5) {
                    weightInput.setBackgroundResource(R.drawable.textfield_selector);
                    updateBmi();
                } else if (text.isEmpty()) {
                    bmiView.setText("");
                }
            }
        });

        backButton = rootView.findViewById(R.id.personal_examination_back);
        backButton.setOnClickListener(v -> confirmExit(v));

        saveButton = rootView.findViewById(R.id.personal_examination_save);
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Backgrounds are reset to white first, so only the fields that fail this round of
                // validate show the error drawable.
                visitDateInput.setBackgroundResource(R.color.white);
                heightInput.setBackgroundResource(R.color.white);
                weightInput.setBackgroundResource(R.color.white);
                if(validate()) {
                    saveExam();
                    // Returns to the landing screen only after a successful validate and save; a
                    // failed validate keeps the user on the form.
                    ScreeningFragment.getInstance().loadLanding();
                } else {
                    Toast.makeText(context, MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
                }
            }
            
            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(context, context.getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

/**
 * Checks every field without stopping early, so all bad fields are marked at once and focus ends
 * on the last failing one. Height must be 50 to 240 and weight 2.5 to 240; text starting with "."
 * or "0" is rejected.
 */
private boolean validate() {
        boolean isValid = true;
        
        // Validate visit date
        if (visitDateInput.getText().toString() == null || visitDateInput.getText().toString().equalsIgnoreCase("")) {
            visitDateInput.setBackgroundResource(R.drawable.textfield_selector_error);
            visitDateInput.requestFocus();
            isValid = false;
        }
        
        // Validate height
        String height = heightInput.getText().toString();
        if (height.isEmpty() || height.equalsIgnoreCase("")) {
            heightInput.setBackgroundResource(R.drawable.textfield_selector_error);
            heightInput.requestFocus();
            isValid = false;
        }
        
        // Validate height range
        if (!height.isEmpty()) {
            // "045" fails here even though it parses to 45, because any leading zero is refused.
            if (height.startsWith(".") || height.startsWith("0") || Float.parseFloat(height) < 50) {
                heightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                heightInput.requestFocus();
                isValid = false;
            }
        }
        
        if (!height.isEmpty()) {
            // Upper bound of 240; for example "250" passes the lower check above but is marked
            // here.
            if (height.startsWith(".") || height.startsWith("0") || Float.parseFloat(height) > 240) {
                heightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                heightInput.requestFocus();
                isValid = false;
            }
        }
        
        // Validate weight
        String weight = weightInput.getText().toString();
        if (weight.isEmpty() || weight.equalsIgnoreCase("")) {
            weightInput.setBackgroundResource(R.drawable.textfield_selector_error);
            weightInput.requestFocus();
            isValid = false;
        }
        
        // Validate weight range
        if (!weight.isEmpty()) {
            // Unlike height, weight range failures also show a toast naming the limit.
            if (weight.startsWith(".") || weight.startsWith("0") || Float.parseFloat(weight) < 2.5) {
                weightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                Toast.makeText(context, context.getString(R.string.weight_2_kg), Toast.LENGTH_SHORT).show();
                weightInput.requestFocus();
                isValid = false;
            }
        }
        
        if (!weight.isEmpty()) {
            if (weight.startsWith(".") || weight.startsWith("0") || Float.parseFloat(weight) > 240) {
                weightInput.setBackgroundResource(R.drawable.textfield_selector_error);
                Toast.makeText(context, context.getString(R.string.weight_240_kg), Toast.LENGTH_SHORT).show();
                weightInput.requestFocus();
                isValid = false;
            }
        }
        
        return isValid;
    }


    /**
     * Registers a listener that stores the chosen date in examDate, so the next opening of the
     * picker starts from it; the previously loaded or picked date is passed as the initial value.
     */
    private void showDatePicker(View view) {
        DatePickerHelper.setDateListener(date -> setExamDate(date));
        visitDateInput.setBackgroundResource(R.drawable.textfield_selector);
        DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(), true, visitDateInput, examDate, null, null);
    }

    /**
     * Yes returns to the landing screen without saving; No only closes the dialog.
     */
    private void confirmExit(View view) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(context.getResources().getString(R.string.are_you_sure));
        alertDialog.setMessage(context.getResources().getString(R.string.change_lang));

        alertDialog.setPositiveButton(context.getResources().getString(R.string.yes),
                (dialog, which) -> onConfirmLanguageChange(dialog, which));
        alertDialog.setNegativeButton(context.getResources().getString(R.string.no),
                (dialog, which) -> onCancelLanguageChange(dialog, which));
        alertDialog.show();
    }

    /**
     * Must run after encrypted has been set, because the "914" object is decrypted here only when
     * that flag is on. Only the keys present are copied into the widgets, so a missing key leaves
     * its field empty.
     */
    private void populateFields(JSONObject examJson) throws JSONException {
        this.examJson = examJson;
        if(examJson.has("914")) {
            savedExam = this.examJson.getJSONObject("914");
            if (encrypted)
                savedExam = CipherHelper.toTerms(savedExam);

            if(savedExam.has("prsnlExDate")) {
                String date = savedExam.optString("prsnlExDate");
                try {
                    // The stored date uses "dd-MM-yyyy"; if it cannot be parsed, examDate stays
                    // unset, but the raw text is still shown.
                    this.examDate = new SimpleDateFormat("dd-MM-yyyy").parse(date);
                } catch (ParseException e) {
                    new ErrorLogger("Parse Exception occur", e);
                }
                visitDateInput.setText(date);
            }

            if(savedExam.has("height")) {
                heightInput.setText(savedExam.optString("height"));
            }

            if(savedExam.has("weight")) {
                weightInput.setText(savedExam.optString("weight"));
            }

            if(savedExam.has("bmi")) {
                bmiView.setText(savedExam.optString("bmi"));
                // A stored BMI of 25 or more is shown in red, matching the colour rule in
                // updateBmi.
                if ((Float.parseFloat(savedExam.optString("bmi"))) >= 25) {
                    bmiView.setTextColor(Color.RED);
                } else {
                    bmiView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    private void setExamDate(Date date) {
        this.examDate = date;
    }

    private static void onConfirmLanguageChange(DialogInterface dialog, int which) {
        ScreeningFragment.getInstance().loadLanding();
    }

    private static void onCancelLanguageChange(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Sets encrypted, individual and the DAO before the query, because populateFields and
     * createHealthRecord both depend on them. SQL failures are rethrown unchecked, while parse and
     * JSON failures are only logged and the view is still returned.
     */
    public View createView() {
        encrypted = CipherHelper.isEhrEnabled();
        View rootView = ((Activity) context).getLayoutInflater().inflate(R.layout.personal_examination, null);
        individual = PatientLandingFragment.getInstance().getIndividual();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();

        bindViews(rootView);

        try {
            QueryBuilder<health_record, Integer> qb = healthRecordDao.queryBuilder();
            // Descending order makes element 0 the newest record, the only one used.
            qb.orderBy("created_time", false); // latest first
            Where<health_record, Integer> w = qb.where();
            // Keeps this individual's rows of record type 904, leaving out rows whose ind_state is
            // 2.
            w.eq("individual_id", individual.getId()).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)").and()
                    .eq("health_record_type_id", 904);
            List<health_record> healthRecordList = qb.query();

            if (healthRecordList != null && healthRecordList.size() > 0) {
                healthRecord = healthRecordList.get(0);
                // The form is filled from the old record even when it is later replaced, so its
                // values start as defaults for the new record.
                populateFields(new JSONObject(healthRecord.getData()));
                SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date latestSaved = serverFormat.parse(healthRecord.getCreatedTime());
                // Whole days since the record was created, computed as milliseconds divided by
                // 86,400,000; for example, a record created 200 days ago gives 200, which triggers
                // renewal.
                long interval = (new Date().getTime() - latestSaved.getTime()) / (1000 * 60 * 60 * 24);
                if (interval >= 182) {
                    needsRenewal = true;
                    createHealthRecord();
                }

            } else {
                createHealthRecord();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            new ErrorLogger("Parse Exception", e);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }

        return rootView;
    }

/**
 * Divides kg by the square of metres and shows up to two decimals. For example, 65 kg at 170 cm
 * gives 65 / (1.7 × 1.7) = 22.49 in black, while 80 kg gives 27.68 in red.
 */
private void updateBmi() {
        String weightText = weightInput.getText().toString();
        String heightText = heightInput.getText().toString();
        float weightKg = -1;
        float heightCm = -1;
        
        if (weightText != null && weightText.length() > 0)
            weightKg = Float.parseFloat(weightText);

        if (heightText != null && heightText.length() > 0)
            heightCm = Float.parseFloat(heightText);

        /* BMI = Weight (kg) / (Height (m) × Height (m)) */
        final float heightCmToMeter = heightCm / 100;
        float bmi = weightKg / (heightCmToMeter * heightCmToMeter);

        // An empty field leaves its value at -1, so this guard keeps the meaningless result
        // computed above from being shown.
        if (weightKg > 0 && heightCm > 0) {
            // Locale.ENGLISH keeps "." as the decimal separator, so populateFields can later parse
            // the stored text with Float.parseFloat.
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
            df.setMaximumFractionDigits(2);

            if ((bmi) >= 25) {
                bmiView.setTextColor(Color.RED);
            } else {
                bmiView.setTextColor(Color.BLACK);
            }
            bmiView.setText(df.format(bmi));
        }
    }

/**
 * A new random UUID means createOrUpdate inserts a separate row rather than overwriting the
 * earlier record, keeping the older exam.
 */
private void createHealthRecord() {
        healthRecord = new health_record();
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setIndividualId(individual);
        healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
        healthRecord.setHealthRecordTypeId(904);
        healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        healthRecord.setCreatedTime(new Date());
    }

/**
 * Always marks the health record table for a sync count update and adds the follow-up table only
 * when an active, incomplete CBAC follow-up of the General disease type exists. This runs before
 * saveExam reads getSyncInfo.
 */
private void checkCbacFollowUp() {
        LinkedHashMap<String, Integer> updateTableTxn = new LinkedHashMap<>();
        updateTableTxn.put(healthRecordTable, 1);
        try {
            QueryBuilder<follow_up, Integer> qb = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao().queryBuilder();
            Where<follow_up, Integer> where = qb.where();
            where.eq("individual_id", individual.getId()).and()
                    .eq("type", AppConstants.ScreeningCategory.CBAC.toString()).and()
                    .eq("active", Boolean.TRUE).and()
                    .eq("completed", Boolean.FALSE).and()
                    .eq("disease_type_id", ScreeningUtils.diseaseCodes.get("General"));

            if(qb.countOf() > 0) {
                updateTableTxn.put(followUpTable, 1);
                cbacRequired = true;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        //Increment tx_num
        SyncManager.getInstance().updateSyncCounts(individual.getId(), updateTableTxn);
    }
    
/**
 * Builds the "914" object from the widgets, then persists only when it differs from savedExam or
 * renewal is forced. If nothing changed, the record is not written but the success toast still
 * appears.
 */
private void saveExam() {
        long startTime = System.currentTimeMillis();
        JSONObject temp = new JSONObject();
        JSONObject updatePersonalExam = temp;
        JSONObject plainExam = temp;
        try {
            temp.put("prsnlExDate", visitDateInput.getText().toString());
            temp.put("height", heightInput.getText().toString());
            temp.put("weight", weightInput.getText().toString());
            temp.put("bmi", bmiView.getText().toString());
            // A separate plain copy taken through a string round trip before the encryption step
            // below.
            plainExam = new JSONObject(temp.toString());
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
        
        try {
            if(encrypted)
                updatePersonalExam = CipherHelper.toCodes(temp);
            else
                updatePersonalExam = temp;

            // Writes into the examJson loaded from the old record, so any other sections it holds
            // are kept in the saved data.
            examJson.put("914", updatePersonalExam);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }

        try {
            // Compares the plain new values with the decrypted saved ones, so encryption does not
            // by itself make the record look changed.
            if (!ScreeningUtils.jsonEquals(temp, savedExam) || needsRenewal) {
                checkCbacFollowUp();
                healthRecord.setData(examJson.toString());
                healthRecord.setTxnTime(new Date());
                healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());

                // Transaction numbers are fetched after checkCbacFollowUp has updated the counts
                // and are stamped on the record before it is persisted.
                SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, individual.getId());
                healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
                healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());

                healthRecordDao.createOrUpdate(healthRecord);
                // The follow-up row gets its own transaction numbers from the follow-up table's
                // sync info.
                if(cbacRequired) {
                    syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
                    ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.CBAC.toString(),
                            ScreeningUtils.diseaseCodes.get("General"), syncInfo.getGlobalTxnNum(), syncInfo.getIndvTxnNum(), 1);
                }

                // Rules get the plain exam, also when the object stored under "914" is encrypted.
                if (encrypted)
                    ScreeningUtils.applyRules(individual, plainExam, "General");
                else
                    ScreeningUtils.applyRules(individual, temp, "General");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        long endTime = System.currentTimeMillis();
        new StringBuilder().append("Personal Exam Save--->").append((endTime - startTime));
        
        // Ensure activity is still valid before showing Toast
        if(!((Activity) context).isFinishing()) {
            Toast.makeText(context, context.getResources().getString(R.string.personal_examination_updated), Toast.LENGTH_SHORT).show();
        }
    }
}
