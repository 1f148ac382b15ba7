/*
 * Shows and saves the current patient's menstrual history as the "915" section of a type-905
 * health_record. createView inflates the layout, binds widgets and listeners, loads the newest
 * matching record that is not in state 2, and fills the fields from it. It starts a new record
 * when there is none, or when the newest is 182 or more days old. Answers disable and clear each
 * other through the check listeners. Save builds JSON from the filled fields, encrypts it when EHR
 * is enabled, and stores it under "915" in formJson. It writes the record, marks it for sync and
 * runs the rules only when the answers changed or a renewal is due.
 */
package app.alvarex;

import app.util.CipherHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util.SyncKeys;
import app.util2.DatePickerHelper;
import app.util2.DebouncedClickListener;
import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import app.help.PatientLandingFragment;

/**
 * Builds a view rather than being one; widget references live in fields, so one instance serves
 * the single layout its createView inflated.
 */
public class MenstrualHistoryForm {

    private Button saveButton, backButton;
    EditText ageAtMenarcheInput;
    RadioGroup menopauseYesNoGroup;
    RadioButton menopauseYes, menopauseNo;
    EditText menopauseDurationInput;
    RadioGroup pregnantYesNoGroup;
    RadioButton pregnantYes, pregnantNo;
    RadioGroup lactatingYesNoGroup;
    RadioButton lactatingYes, lactatingNo;
    RadioGroup regularPeriodsGroup;
    RadioButton regularPeriodsYes, regularPeriodsNo;
    EditText lmpDateInput;
    RadioGroup bleedingGroup;
    RadioButton bleedingNormal, bleedingHeavy;
    CheckBox bleedingClots, bleedingPain;
    EditText remarksInput;

    /**
     * Last accepted picker values, passed back as the picker's starting values; loadFromJson
     * restores only the duration text, so they stay 0 after loading.
     */
    int menopauseYears;
    int menopauseMonths;
    private Date lmpDate;
    private individual individual;
    /**
     * Set in createView from the date of birth; setMenopauseDuration rejects any duration of this
     * many years or more.
     */
    int currentAge;
    private boolean encrypted = false;
    health_record healthRecord;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Set when the loaded record is 182 or more days old, forcing saveForm to write even when the
     * answers are unchanged.
     */
    private boolean needsRenewal = false;
    private Context context;
    /**
     * Used both for the sync change count and for fetching the sync transaction numbers.
     */
    private String tableName = DatabaseTableConfig.extractTableName(health_record.class);
    /**
     * The whole record data; saveForm replaces only its "915" key, so any other keys loaded from
     * the record are written back unchanged.
     */
    JSONObject formJson = new JSONObject();
    /**
     * The loaded section in plain terms, compared with the new answers in saveForm; stays null if
     * no "915" section was loaded.
     */
    private JSONObject sectionJson;

    public MenstrualHistoryForm(Context context) {
        this.context = context;
    }

    /**
     * Yes returns to the screening landing page without saving; No only closes the dialog.
     */
    private void showBackConfirm(View view) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.are_you_sure));
        builder.setMessage(context.getResources().getString(R.string.change_lang));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), MenstrualHistoryForm::onBackConfirmed);
        builder.setNegativeButton(context.getResources().getString(R.string.no), MenstrualHistoryForm::onBackCancelled);
        builder.show();
    }

    private static void onBackConfirmed(DialogInterface dialog, int which) {
        
        ScreeningFragment.getInstance().loadLanding();
    }

    private static void onBackCancelled(DialogInterface dialog, int which) {
        
        dialog.cancel();
    }

    /**
     * Runs when the field loses focus. Bounds are checked in order: below 6, above 45, then above
     * the current age in years. Text that is not a number, including empty text, counts as 0 and
     * fails the first check. Examples: "4" fails the lower bound, "50" fails the upper bound, and
     * "30" for a 25-year-old fails the age check. Each failure shows an error and clears the
     * field.
     */
    private void validateAgeAtMenarche(View view, boolean hasFocus) {
        
        if (!hasFocus) {
            Float age;
            try {
                age = Float.valueOf(ageAtMenarcheInput.getText().toString());
            } catch (NumberFormatException e) {
                age = 0.0f;
            }
            if (age < 6f) {
                ageAtMenarcheInput.setError(context.getResources().getString(R.string.cancer_general_menstrual_obestric_age_10));
                ageAtMenarcheInput.setText("");
            } else if (age > 45f) {
                ageAtMenarcheInput.setError(context.getResources().getString(R.string.cancer_general_menstrual_obestric_age_49));
                ageAtMenarcheInput.setText("");
            } else if (age > DatePickerHelper.getAgeYears(this.individual.getDateOfBirth())) {
                ageAtMenarcheInput.setError(context.getResources().getString(R.string.cancer_general_menstrual_obestric_age_current_age));
                ageAtMenarcheInput.setText("");
            }
        }
    }

    /**
     * The number listener routes the picked years and months to setMenopauseDuration.
     */
    private void openMenopauseDurationPicker(View v) {
        
        DatePickerHelper.showDurationDialog(MainActivity.getInstance2(), this.menopauseYears, this.menopauseMonths);
        DatePickerHelper.setNumberListener((m, d) -> setMenopauseDuration(m, d));
    }

    /**
     * Only years are checked against the age. For a 40-year-old, 40 years is rejected with a toast
     * and the old values stay; 39 years 11 months is accepted and formatted into the field.
     */
    private void setMenopauseDuration(int years, int months) {
        
        if (years >= this.currentAge) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_menopause_duration), Toast.LENGTH_SHORT).show();
        } else {
            this.menopauseYears = years;
            this.menopauseMonths = months;
            menopauseDurationInput.setText(DatePickerHelper.formatDuration(years, months));
        }
    }

    /**
     * Menopause Yes clears and disables the pregnancy, lactation, regular-period and bleeding
     * answers, and enables the duration field. Whether checked or unchecked, the LMP field state
     * is then recomputed.
     */
    private void onMenopauseYesChanged(CompoundButton btn, boolean isOn) {
        
        if (isOn) {
            pregnantYesNoGroup.clearCheck();
            pregnantYes.setEnabled(false);
            pregnantNo.setEnabled(false);
            lactatingYesNoGroup.clearCheck();
            lactatingYes.setEnabled(false);
            lactatingNo.setEnabled(false);
            regularPeriodsGroup.clearCheck();
            regularPeriodsYes.setEnabled(false);
            regularPeriodsNo.setEnabled(false);
            bleedingGroup.clearCheck();
            bleedingNormal.setEnabled(false);
            bleedingHeavy.setEnabled(false);
            // The bleeding checkboxes sit outside any radio group, so each one is unchecked on its
            // own.
            bleedingClots.setChecked(false);
            bleedingClots.setEnabled(false);
            bleedingPain.setChecked(false);
            bleedingPain.setEnabled(false);
            menopauseDurationInput.setEnabled(true);
        }
        this.updateDurationFieldState();
    }

    /**
     * Also clears the duration text, but leaves menopauseYears and menopauseMonths as they were.
     * Checking No unchecks Yes, whose listener fires with false and recomputes the LMP field.
     */
    private void onMenopauseNoChanged(CompoundButton btn, boolean isOn) {
        
        if (isOn) {
            pregnantYes.setEnabled(true);
            pregnantNo.setEnabled(true);
            lactatingYes.setEnabled(true);
            lactatingNo.setEnabled(true);
            regularPeriodsYes.setEnabled(true);
            regularPeriodsNo.setEnabled(true);
            bleedingNormal.setEnabled(true);
            bleedingHeavy.setEnabled(true);
            bleedingClots.setEnabled(true);
            bleedingPain.setEnabled(true);
            menopauseDurationInput.setEnabled(false);
            menopauseDurationInput.setText("");
        }
    }

    /**
     * Pregnancy Yes clears and disables the menopause, regular-period and bleeding answers and the
     * duration field; lactation stays enabled.
     */
    private void onPregnantYesChanged(CompoundButton btn, boolean isOn) {
        
        if (isOn) {
            // If menopause Yes was checked, clearing the group fires its listener with false,
            // which also recomputes the LMP field.
            menopauseYesNoGroup.clearCheck();
            menopauseYes.setEnabled(false);
            menopauseNo.setEnabled(false);
            regularPeriodsGroup.clearCheck();
            regularPeriodsYes.setEnabled(false);
            regularPeriodsNo.setEnabled(false);
            bleedingGroup.clearCheck();
            bleedingNormal.setEnabled(false);
            bleedingHeavy.setEnabled(false);
            bleedingClots.setChecked(false);
            bleedingClots.setEnabled(false);
            bleedingPain.setChecked(false);
            bleedingPain.setEnabled(false);
            menopauseDurationInput.setEnabled(false);
        }
        this.updateDurationFieldState();
    }

    /**
     * Re-enables the answers that Yes disabled and unchecks clots and pain, but does not re-enable
     * the duration field; that happens only when menopause Yes is checked again.
     */
    private void onPregnantNoChanged(CompoundButton btn, boolean isOn) {
        
        if (isOn) {
            menopauseYes.setEnabled(true);
            menopauseNo.setEnabled(true);
            regularPeriodsYes.setEnabled(true);
            regularPeriodsNo.setEnabled(true);
            bleedingNormal.setEnabled(true);
            bleedingHeavy.setEnabled(true);
            bleedingClots.setChecked(false);
            bleedingClots.setEnabled(true);
            bleedingPain.setChecked(false);
            bleedingPain.setEnabled(true);
        }
    }

    /**
     * Bound only to lactation Yes; checking No unchecks Yes, firing this with false so the LMP
     * field can be re-enabled.
     */
    private void onLactatingChanged(CompoundButton btn, boolean isOn) {
        
        this.updateDurationFieldState();
    }

    private static void onRegularPeriodsChanged(CompoundButton btn, boolean isOn) {
    }

    /**
     * The listener is registered before the picker opens, so the chosen date reaches setLmpDate.
     */
    private void openLmpDatePicker(View view) {
        
        DatePickerHelper.setDateListener(this::setLmpDate);
        DatePickerHelper.showDatePickerUntilNow(MainActivity.getInstance2(), true, this.lmpDateInput, this.lmpDate);
    }

    private void setLmpDate(Date d) {
        
        this.lmpDate = d;
        this.lmpDateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * On a finger lift whose raw X lies within the right drawable's width of the field's right
     * edge, this starts speech input with request code 1014 and consumes the event. Otherwise it
     * returns false so normal editing goes on. Example: right edge 1000, drawable 80 wide, a tap
     * at 950 is at least 920, so speech starts.
     */
    private boolean onRemarksTouch(View v, MotionEvent event) {
        

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width())) {
                ScreeningUtils.startSpeechInput(1014, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    public View createView() {
        // Read on each createView, so both loading and saving follow the current EHR setting.
        encrypted = CipherHelper.isEhrEnabled();
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.menstrual_history, null);
        individual = PatientLandingFragment.getInstance().getIndividual();
        // Computed before any listener can run, because setMenopauseDuration and the age check
        // depend on it.
        currentAge = DatePickerHelper.getAgeYears(individual.getDateOfBirth());
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        // Views must be bound before loading, since loadFromJson writes into them; its setChecked
        // calls fire the listeners, so loaded answers also apply the enable and disable rules.
        bindViews(v);
        try {
            // Sorted newest first by created_time, limited to this individual, record type 905 and
            // a state that is null or not 2.
            List<health_record> healthRecordList = healthRecordDao
                .queryBuilder()
                .orderBy("created_time", false)
                .where().eq("individual_id", individual.getId())
                .and().raw("( ind_state IS NULL OR ind_state != 2)")
                .and().eq("health_record_type_id", 905)
                .query();

            if (healthRecordList != null && healthRecordList.size() > 0) {
                healthRecord = healthRecordList.get(0);

                // Fields are filled from the newest record even when it is then renewed, so a
                // renewed record starts with the old answers.
                loadFromJson(new JSONObject(healthRecord.getData()));

                // Elapsed milliseconds divided by 86,400,000 and truncated to whole days. For
                // example, 181.9 days gives 181 and keeps the record; 182 days starts a new one.
                long difference = (new Date()).getTime() - (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(healthRecord.getCreatedTime())).getTime();
                long daysDifference = difference / (1000 * 60 * 60 * 24);

                if (daysDifference >= 182) {
                    needsRenewal = true;
                    // Only healthRecord is replaced; formJson keeps the loaded data, so the new
                    // record is saved with the old content plus the new "915" section.
                    createNewRecord();
                }
            } else {
                createNewRecord();
            }
        } catch (JSONException e) {
            e.getMessage();
        } catch (SQLException e) {
            e.getMessage();
        } catch (ParseException e) {
            e.getMessage();
        }
        return v;
    }

    private void loadFromJson(JSONObject jsonObject) {
        
        try {
            formJson = jsonObject;
            if (formJson.has("915")) {
                sectionJson = formJson.getJSONObject("915");
                // When encrypted, the stored section is converted with toTerms before lookup, so
                // sectionJson holds the plain form that saveForm compares against.
                if (encrypted) {
                    sectionJson = CipherHelper.toTerms(sectionJson);
                }
                if (sectionJson.has(SyncKeys.getMenarcheKey())) {
                    String ageAtMenarche = sectionJson.optString(SyncKeys.getMenarcheKey());
                    ageAtMenarcheInput.setText(ageAtMenarche);
                }
                if (sectionJson.has(SyncKeys.getMenopauseKey())) {
                    boolean menopause = sectionJson.optBoolean(SyncKeys.getMenopauseKey());
                    if (menopause) {
                        menopauseYes.setChecked(true);
                    } else {
                        menopauseNo.setChecked(true);
                    }
                }
                // Restores the duration as display text only, under the key from
                // getMenarcheDurationKey that saveForm writes.
                if (sectionJson.has(SyncKeys.getMenarcheDurationKey())) {
                    String menarcheDuration = sectionJson.optString(SyncKeys.getMenarcheDurationKey());
                    menopauseDurationInput.setText(menarcheDuration);
                }
                if (sectionJson.has(SyncKeys.getPregnantKey())) {
                    boolean isPregnant = sectionJson.optBoolean(SyncKeys.getPregnantKey());
                    if (isPregnant) {
                        pregnantYes.setChecked(true);
                    } else {
                        pregnantNo.setChecked(true);
                    }
                }
                if (sectionJson.has(SyncKeys.getLactatingKey())) {
                    boolean isLactating = sectionJson.optBoolean(SyncKeys.getLactatingKey());
                    if (isLactating) {
                        lactatingYes.setChecked(true);
                    } else {
                        lactatingNo.setChecked(true);
                    }
                }
                if (sectionJson.has(SyncKeys.getRegularPeriodsKey())) {
                    boolean isRegularPeriods = sectionJson.optBoolean(SyncKeys.getRegularPeriodsKey());
                    if (isRegularPeriods) {
                        regularPeriodsYes.setChecked(true);
                    } else {
                        regularPeriodsNo.setChecked(true);
                    }
                }
                if (sectionJson.has(SyncKeys.getLmpDateKey())) {
                    String dateOfLmp = sectionJson.optString(SyncKeys.getLmpDateKey());
                    try {
                        // Parsed as dd-MM-yyyy; if parsing fails, lmpDate keeps its old value but
                        // the saved text is still shown.
                        lmpDate = new SimpleDateFormat("dd-MM-yyyy").parse(dateOfLmp);
                    } catch (ParseException e) {
                        e.getMessage();
                    }
                    lmpDateInput.setText(dateOfLmp);
                }
                // Normal and heavy share a radio group, so normal wins when both are stored as
                // true.
                if (sectionJson.has(SyncKeys.getBleedingNormalKey()) && sectionJson.optBoolean(SyncKeys.getBleedingNormalKey())) {
                    bleedingNormal.setChecked(true);
                } else if (sectionJson.has(SyncKeys.getBleedingHeavyKey()) && sectionJson.optBoolean(SyncKeys.getBleedingHeavyKey())) {
                    bleedingHeavy.setChecked(true);
                }
                if (sectionJson.has(SyncKeys.getBleedingClotsKey()) && sectionJson.optBoolean(SyncKeys.getBleedingClotsKey())) {
                    bleedingClots.setChecked(true);
                }
                if (sectionJson.has(SyncKeys.getBleedingPainKey()) && sectionJson.optBoolean(SyncKeys.getBleedingPainKey())) {
                    bleedingPain.setChecked(true);
                }
                if (sectionJson.has(SyncKeys.getMenstrualRemarksKey())) {
                    String menstrualRemark = sectionJson.optString(SyncKeys.getMenstrualRemarksKey());
                    remarksInput.setText(menstrualRemark);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Builds the record in memory only, with a random UUID id, the General screening type, type
     * 905, the current user and the current time; saveForm persists it.
     */
    private void createNewRecord() {
        
        healthRecord = new health_record();
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setIndividualId(individual);
        healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
        healthRecord.setHealthRecordTypeId(905);
        healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        healthRecord.setCreatedTime(new Date());
    }

    /**
     * Disables and clears the LMP date when menopause, pregnancy or lactation is answered Yes, and
     * enables it otherwise.
     */
    private void updateDurationFieldState() {
        
        if (this.menopauseYes.isChecked() || this.pregnantYes.isChecked() || this.lactatingYes.isChecked()) {
            lmpDateInput.setEnabled(false);
            lmpDateInput.setText("");
        } else {
            lmpDateInput.setEnabled(true);
        }
    }

    /**
     * Requires a duration only when menopause is Yes. The empty string means valid, which the save
     * click checks for.
     */
    private String validateMenopauseDuration() {
        
        if (this.menopauseYes.isChecked() && menopauseDurationInput.getText().toString().isEmpty()) {
            return this.context.getString(R.string.update_menopause_duration);
        }
        return "";
    }

    /**
     * Only filled text and checked answers are written, so an unanswered question has no key at
     * all instead of false. Bleeding flags are written only when true.
     */
    private void saveForm() {
        
        Long s = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            String ageAtMenarche = ageAtMenarcheInput.getText().toString();
            if (!ageAtMenarche.isEmpty()) {
                jsonObject.put(SyncKeys.getMenarcheKey(), ageAtMenarche);
            }
            if (menopauseYes.isChecked()) {
                jsonObject.put(SyncKeys.getMenopauseKey(), true);
            } else if (menopauseNo.isChecked()) {
                jsonObject.put(SyncKeys.getMenopauseKey(), false);
            }

            String menopauseDuration = menopauseDurationInput.getText().toString();
            if (!menopauseDuration.isEmpty()) {
                jsonObject.put(SyncKeys.getMenarcheDurationKey(), menopauseDuration);
            }

            if (pregnantYes.isChecked()) {
                jsonObject.put(SyncKeys.getPregnantKey(), true);
            } else if (pregnantNo.isChecked()) {
                jsonObject.put(SyncKeys.getPregnantKey(), false);
            }

            if (lactatingYes.isChecked()) {
                jsonObject.put(SyncKeys.getLactatingKey(), true);
            } else if (lactatingNo.isChecked()) {
                jsonObject.put(SyncKeys.getLactatingKey(), false);
            }

            if (regularPeriodsYes.isChecked()) {
                jsonObject.put(SyncKeys.getRegularPeriodsKey(), true);
            } else if (regularPeriodsNo.isChecked()) {
                jsonObject.put(SyncKeys.getRegularPeriodsKey(), false);
            }

            // The field text is saved as shown, not the lmpDate value.
            String lmpDate = lmpDateInput.getText().toString();
            if (!lmpDate.isEmpty()) {
                jsonObject.put(SyncKeys.getLmpDateKey(), lmpDate);
            }

            if (bleedingNormal.isChecked()) {
                jsonObject.put(SyncKeys.getBleedingNormalKey(), true);
            }
            if (bleedingHeavy.isChecked()) {
                jsonObject.put(SyncKeys.getBleedingHeavyKey(), true);
            }
            if (bleedingClots.isChecked()) {
                jsonObject.put(SyncKeys.getBleedingClotsKey(), true);
            }
            if (bleedingPain.isChecked()) {
                jsonObject.put(SyncKeys.getBleedingPainKey(), true);
            }

            String remarks = remarksInput.getText().toString();
            if (!remarks.isEmpty()) {
                jsonObject.put(SyncKeys.getMenstrualRemarksKey(), remarks);
            }
        } catch (Exception e) {
            e.getMessage();
        }

        JSONObject finalJson = null;
        // When encrypted, plainJson becomes a separate parse of the plain text, so the rules get
        // plain values whatever toCodes does with its argument.
        JSONObject plainJson = jsonObject;
        try {
            if (encrypted) {
                try {
                    plainJson = new JSONObject(jsonObject.toString());
                    finalJson = CipherHelper.toCodes(jsonObject);
                } catch (Exception e) {
                    e.getMessage();
                    // If encryption fails, nothing is stored and no toast is shown.
                    return;
                }
            } else {
                finalJson = jsonObject;
            }
            // Replaces the "915" section in formJson and leaves any other keys as they were.
            this.formJson.put("915", finalJson);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            // Compares the new plain answers with the loaded section. Saving unchanged answers on
            // a record under 182 days old writes nothing, yet the toast still shows.
            if (!ScreeningUtils.jsonEquals(jsonObject, this.sectionJson) || this.needsRenewal) {
                markTableForSync();

                this.healthRecord.setData(this.formJson.toString());
                this.healthRecord.setTxnTime(new Date());
                this.healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                this.healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                this.healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                this.healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                // Transaction numbers for this table and individual are stamped onto the record
                // before createOrUpdate inserts or updates it by id.
                SyncInfo info = SyncManager.getInstance().getSyncInfo(this.tableName, 0, this.individual.getId());
                this.healthRecord.setGlobalTxnNum(info.getGlobalTxnNum());
                this.healthRecord.setIndvTxnNum(info.getIndvTxnNum());
                healthRecordDao.createOrUpdate(this.healthRecord);
                // The rules get the plain JSON, also when the one stored under "915" is encrypted.
                if (encrypted) {
                    ScreeningUtils.applyRules(this.individual, plainJson, "General");
                } else {
                    ScreeningUtils.applyRules(this.individual, jsonObject, "General");
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        Long e = System.currentTimeMillis();

        Long diff = e - s;
        new StringBuilder().append("MH Save--->").append(diff);
        // Shows the toast only while the hosting activity is not finishing.
        if (!((Activity) context).isFinishing()) {
            Toast.makeText(context, context.getResources().getString(R.string.menstrual_history_updated), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Records one change for the health_record table in this individual's sync counts.
     */
    private void markTableForSync() {
        LinkedHashMap<String, Integer> changeSet = new LinkedHashMap<String, Integer>();
        changeSet.put(tableName, 1);
        SyncManager.getInstance().updateSyncCounts(this.individual.getId(), changeSet);
    }

    /**
     * Binds each widget and attaches its listener. Lactation No, regular-period No and the
     * bleeding controls get no listener of their own; they rely on the group side effects
     * described above.
     */
    private void bindViews(View v) {
        
        //age_at_menarche_input
        this.ageAtMenarcheInput = v.findViewById(R.id.age_at_menarche_input);
        this.ageAtMenarcheInput.setOnFocusChangeListener((view, hasFocus) -> validateAgeAtMenarche(view, hasFocus));
        //Menopause Yes-No
        this.menopauseYes = v.findViewById(R.id.menopause_yes);
        this.menopauseYes.setOnCheckedChangeListener((buttonView, isChecked) -> onMenopauseYesChanged(buttonView, isChecked));
        this.menopauseYesNoGroup = v.findViewById(R.id.menopause_yes_no);
        this.menopauseNo = v.findViewById(R.id.menopause_no);
        this.menopauseNo.setOnCheckedChangeListener((buttonView, isChecked) -> onMenopauseNoChanged(buttonView, isChecked));
        //Menopause Duration
        this.menopauseDurationInput = v.findViewById(R.id.menopause_duration_input);
        this.menopauseDurationInput.setOnClickListener((view) -> openMenopauseDurationPicker(view));
        //Pregnant Yes-No
        this.pregnantYesNoGroup = v.findViewById(R.id.pregnant_yes_no);
        this.pregnantYes = v.findViewById(R.id.pregnant_yes);
        this.pregnantYes.setOnCheckedChangeListener((buttonView, isChecked) -> onPregnantYesChanged(buttonView, isChecked));
        this.pregnantNo = v.findViewById(R.id.pregnant_no);
        this.pregnantNo.setOnCheckedChangeListener((buttonView, isChecked) -> onPregnantNoChanged(buttonView, isChecked));
        //Lactating Yes-No
        this.lactatingYesNoGroup = v.findViewById(R.id.lactating_yes_no);
        this.lactatingYes = v.findViewById(R.id.lactating_yes);
        this.lactatingYes.setOnCheckedChangeListener((buttonView, isChecked) -> onLactatingChanged(buttonView, isChecked));
        this.lactatingNo = v.findViewById(R.id.lactating_no);
        //Regular PEriods
        this.regularPeriodsGroup = v.findViewById(R.id.regulor_periods_yes_no);
        this.regularPeriodsYes = v.findViewById(R.id.regulor_periods_yes);
        this.regularPeriodsYes.setOnCheckedChangeListener((buttonView, isChecked) -> onRegularPeriodsChanged(buttonView, isChecked));
        this.regularPeriodsNo = v.findViewById(R.id.regulor_periods_no);
        //LMP Date
        this.lmpDateInput = v.findViewById(R.id.lmp_date_input);
        this.lmpDateInput.setOnClickListener((view) -> openLmpDatePicker(view));
        //Bleeding
        this.bleedingGroup = v.findViewById(R.id.menstrual_bleeding_group);
        this.bleedingNormal = v.findViewById(R.id.menstrual_history_bleeding_normal);
        this.bleedingHeavy = v.findViewById(R.id.menstrual_history_bleeding_heavy);
        this.bleedingClots = v.findViewById(R.id.menstrual_history_bleeding_clots);
        this.bleedingPain = v.findViewById(R.id.menstrual_history_bleeding_pain);
        //Remarks input
        this.remarksInput = v.findViewById(R.id.menstrual_history_remarks);
        this.remarksInput.setOnTouchListener((view, event) -> onRemarksTouch(view, event));
        //Back & Save Button
        backButton = v.findViewById(R.id.menstrual_history_back);
        backButton.setOnClickListener((view) -> showBackConfirm(view));

        saveButton = v.findViewById(R.id.menstrual_history_save);
        // The debounced listener separates single taps from repeated ones. A single tap validates
        // the duration, saves, then opens personal history page 2, whether or not saveForm wrote a
        // record. A repeated tap only shows a warning.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                String durationErrorString = validateMenopauseDuration();
                if (durationErrorString != null && !durationErrorString.isEmpty()) {
                    Toast.makeText(context, durationErrorString, Toast.LENGTH_LONG).show();
                } else {
                    saveForm();
                    ScreeningFragment.getInstance().showPersonalHistory(2);
                }
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(context, context.getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

}
