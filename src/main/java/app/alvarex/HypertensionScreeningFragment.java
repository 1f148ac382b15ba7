/*
 * Runs a hypertension screening form for one individual: it loads the latest screening and its
 * health records through LiveData, shows a stored screening read-only or starts a new one, and
 * writes the result to the local database. Form values flow from the view fields into
 * screeningData and personalBpData in collectFormData, then into healthDataJson and
 * personalHistoryData in finalizeScreening. saveAll then writes the screening, health records,
 * history rows and follow-ups in one transaction. Save runs validateInputs, then confirmReferral,
 * then finishScreening, which picks a status and either saves at once or shows a dialog first.
 * Shared flag fields carry decisions between these steps, so buildTransactionMap must run before
 * saveAll. getView must run first, because it binds the views and loads the DAOs that every
 * handler uses.
 */
package app.alvarex;

import app.util.ActionDialogs;
import app.util.CipherHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.LiveData;

import app.util.DateUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.screening.ScreeningReportViewModel;

import app.records.FacilityLevel;

import app.util2.AppConstants;
import app.util2.DatePickerHelper;
import app.util2.DebouncedClickListener;
import app.util2.InputValidator;
import app.util2.ProcedureCodes;
import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import app.screening3.DateUtilsKt;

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

import app.cbac.CbacFieldNames;

import app.helpers.ScreeningSorter;

import logging.ErrorLogger;

/**
 * The caller passes in a Context, and the class overrides getView to inflate and wire the whole
 * form. The lifecycle owner for every LiveData observation is PatientLandingFragment, not this
 * fragment.
 */
public class HypertensionScreeningFragment extends Fragment {
    /**
     * inflateView casts this to Activity, so the constructor must receive an Activity. It is also
     * used for string resources, the invalid-input toast and the rescreen reason adapter.
     */
    private final Context context;
    /**
     * These LiveData fields are assigned before observe is called. Their callbacks read getValue()
     * from these fields instead of the list argument, so a field must hold the LiveData that
     * delivered the callback.
     */
    LiveData<List<screening>> screeningsLiveData;
    LiveData<List<health_record>> healthRecordsLiveData;
    LiveData<List<health_record>> hypertensionRecordsLiveData;
    /**
     * Attached to the rescreen dialog's radio group in onRescreenClick, which assigns
     * rescreenReasonSpinner before the dialog is shown, so the spinner is set by the time the user
     * picks an answer. No disables the reason spinner and Yes enables it; onRescreenReasonSubmit
     * later reads the chosen item.
     */
    private final RadioGroup.OnCheckedChangeListener rescreenReasonListener = (group, checkedId) -> {
        switch (checkedId) {
            case R.id.rb_re_screening_reason_no:
                this.rescreenReasonSpinner.setEnabled(false);
                break;
            case R.id.rb_re_screening_reason_yes:
                this.rescreenReasonSpinner.setEnabled(true);
                this.rescreenReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        rescreenReasonSpinner.setSelection(i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }

                });
                break;
        }
    };
    /**
     * Field initializers like this one, rescreenMessage and initialStatus run when the fragment is
     * constructed. The current user, MainActivity.getInstance2() and the workflow action table
     * must therefore already be available at that point.
     */
    private final String userName = ScreeningUtils.getCurrentUser().getId();
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    private ScreeningReportViewModel viewModel;
    private individual individual;
    private EditText dateField;
    private EditText systolicField;
    private EditText diastolicField;
    private EditText pulseField;
    private RadioGroup existingYesNoGroup;
    private TextView referredToLabel;
    private RadioGroup underTreatmentGroup;
    private RadioButton underTreatmentYes;
    private RadioButton underTreatmentNo;
    private RadioGroup referralGroup;
    private RadioButton referralYes;
    private RadioButton referralNo;
    private Spinner referredToSpinner;
    private ImageView placeIcon;
    private TextView referredToOtherLabel;
    private EditText referredToOtherField;
    private EditText remarksField;
    private Button followupButton;
    private Button saveButton;
    private screening screening;
    private health_record hypertensionRecord;
    private health_record personalHistoryRecord;
    /**
     * rescreenDueDate is set only in onScreeningsLoaded, when needsRescreen reports true, and it
     * narrows the date picker. registrationDate is derived from the enrollment date in getView.
     * screeningDate comes from the picker or from the loaded screening, and clearForm sets it back
     * to null.
     */
    private Date rescreenDueDate, registrationDate, screeningDate;
    private Spinner rescreenReasonSpinner;
    /**
     * Non-empty only after the user picks a reason in the rescreen dialog. startNewScreening then
     * generates the program id with the value 2 instead of 1.
     */
    private String rescreenReason = "";
    private Button rescreenButton;
    private TextView nextScreenText;
    private screening_history screeningHistory;
    /**
     * Text shown by the rescreen info button. onScreeningsLoaded replaces it with a due, eligible
     * or under-treatment message.
     */
    private String rescreenMessage = MainActivity.getInstance2().getResources().getString(R.string.rescreen_first_time);
    /**
     * The workflow action name the screening had when it was loaded or started. At save, if the
     * screening's action differs from this and is not Screening Completed, one extra history row
     * is counted in buildTransactionMap and written in saveAll.
     */
    private String initialStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();
    private Boolean isNewScreening = false;
    /**
     * True from startNewScreening until saveAll writes the first-time history rows. While it is
     * true, buildTransactionMap counts two history rows.
     */
    private boolean isFirstScreening = false;
    private boolean useEncryption = false;
    /**
     * Id of the screening that a rescreen replaces. When it is non-empty, saveAll deactivates that
     * screening's follow-ups.
     */
    private String previousScreeningId = "";
    /**
     * personalBpData holds the under-treatment answer and is stored under key "913" of
     * personalHistoryData, which is the full personal history JSON. hypertensionData is the stored
     * "511" object as loaded, and it is compared with screeningData to detect a change.
     * healthDataJson wraps screeningData under "511" for the hypertension record.
     */
    private JSONObject personalBpData = new JSONObject();
    private JSONObject hypertensionData = new JSONObject();
    private JSONObject personalHistoryData = new JSONObject();
    private JSONObject healthDataJson = new JSONObject();
    private JSONObject screeningData = new JSONObject();
    /**
     * Table names read from the ORMLite entity classes. They key both the per-table counts sent to
     * SyncManager.updateSyncCounts and the getSyncInfo calls, so both sides use the same strings.
     */
    String screeningTableName = DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.screening.class);
    String healthRecordTableName = DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.health_record.class);
    String screeningHistoryTableName = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTableName = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * Flags for one save. finishScreening sets needsReferral and recommendLifestyle,
     * finalizeScreening sets shouldSaveScreening, and buildTransactionMap sets
     * shouldCreateFollowUp, healthDataChanged and historyChanged. saveAll and createFollowUp read
     * them.
     */
    boolean needsReferral = false, recommendLifestyle = false, shouldSaveScreening = false, shouldCreateFollowUp = false, healthDataChanged = false, historyChanged = false;

    /**
     * Package-private. The context must be an Activity because inflateView casts it.
     */
    HypertensionScreeningFragment(Context context) {
        this.context = context;
    }

    /**
     * Registers onDateSelected, then opens a range picker bounded by screeningDate and by either
     * rescreenDueDate or registrationDate. rescreenDueDate is used only when it exists and
     * daysBetween(rescreenDueDate, today) is at most 90; above 90, or with no due date,
     * registrationDate is used. Example: a result of 30 picks rescreenDueDate, and a result of 91
     * picks registrationDate.
     */
    private void showDatePicker() {
        DatePickerHelper.setDateListener(this::onDateSelected);
        if (rescreenDueDate != null) {
            Date currentDate = DateUtilsKt.parseDate(DateUtils.todayDate(), "yyyy-MM-dd");
            long daysDifference = DateUtilsKt.daysBetween(rescreenDueDate, currentDate);
            Date maxDate;
            Date minDate;
            if (daysDifference > 90) {
                minDate = screeningDate;
                maxDate = registrationDate;
            } else {
                minDate = screeningDate;
                maxDate = rescreenDueDate;
            }
            DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(), true, dateField, minDate, maxDate, new Date());
        } else {
            DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(), true, dateField, screeningDate, registrationDate, new Date());
        }
    }

    // Finish screening and show confirmation dialog if needed
    private void finishScreening() {
        // Form values go into screeningData and the rules run first, so the JSON is complete
        // before a status is chosen and saved.
        collectFormData();
        // An explicit referral skips the rule scan: the status becomes Suspected And Referred and
        // the screening is saved at once.
        if (referralYes.isChecked()) {
            screening.setAttributeId(ScreeningUtils.statusCodes.get("Suspected And Referred"));
            finalizeScreening();
        } else {
            try {
                // Only the data column is selected, so the returned records carry just their JSON.
                // The first match for this individual with screening type 10 is scanned.
                List<health_record> records = healthRecordDao.queryBuilder().selectColumns("data").where().eq("individual_id", individual.getId()).and().eq("screening_type_id", 10).query();
                if (records != null && records.size() > 0) {
                    String textMessage = "";
                    JSONObject healthData = new JSONObject(records.get(0).getData());
                    // Stored JSON may be in coded form when encryption is on. toTerms converts it
                    // so the key names below can be compared.
                    if (useEncryption)
                        healthData = CipherHelper.toTerms(healthData);

                    // Walks a two-level object. Every top-level value must itself be an object;
                    // otherwise getJSONObject throws, and the catch below ends the scan with
                    // whatever flags were found so far. An inner key counts only when optInt gives
                    // 1, so missing or non-numeric values are ignored, and keys containing "Count"
                    // are skipped.
                    Iterator ruleCategory1 = healthData.keys();
                    while (ruleCategory1.hasNext()) {
                        String key1 = (String) ruleCategory1.next();
                        JSONObject value = healthData.getJSONObject(key1);
                        Iterator ruleCategory2 = value.keys();
                        while (ruleCategory2.hasNext()) {
                            String key2 = (String) ruleCategory2.next();
                            if (value.optInt(key2) == 1) {
                                if (!key2.contains("Count")) {
                                    // Flags under General add their ruleResults text to
                                    // textMessage, separated by commas. The hypertension branch
                                    // below reads that text.
                                    if (key1.equals("General")) {
                                        textMessage = textMessage + " " + ScreeningUtils.ruleResults.get(key2) + ",";
                                    } else {
                                        // A probable-risk result becomes a referral only if
                                        // textMessage already holds Existing Diabetes, so the
                                        // outcome depends on the General flags being seen earlier
                                        // in the key order. Otherwise it only recommends lifestyle
                                        // advice. A key containing Hypertension-Refer forces
                                        // referral whenever its value is 1.
                                        if (key2.contains("Hypertension-ProbAtRisk/ProbRefer")) {
                                            if (textMessage.contains("Existing Diabetes"))
                                                needsReferral = true;
                                            else
                                                recommendLifestyle = true;
                                        } else if (key2.contains("Hypertension-Refer")) {
                                            needsReferral = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (SQLException | JSONException e) {
                e.printStackTrace();
            }
            // Being under treatment, or having at least maxScreenCount recent hypertension
            // screenings, sets the referral flag whatever the rules said.
            if (underTreatmentYes.isChecked() || ScreeningUtils.countRecentScreenings(ScreeningUtils.diseaseCodes.get("Hypertension"), individual.getId()) >= ScreeningUtils.maxScreenCount) {
                needsReferral = true;
            }
            // The referral dialog's OK only closes it through dismissDialog. finalizeScreening is
            // not called on this path, so nothing is written.
            if (needsReferral) {
                AlertDialog.Builder refer = new AlertDialog.Builder(MainActivity.getInstance2());
                refer.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
                refer.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
                refer.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), HypertensionScreeningFragment::dismissDialog);
                AlertDialog res = refer.create();
                res.show();
            } else if (recommendLifestyle) {
                AlertDialog.Builder refer = new AlertDialog.Builder(MainActivity.getInstance2());
                refer.setTitle("Recommendation");
                refer.setMessage("Advice for Lifestyle Modification - (Stop Smoking,Healthy Diet,Physical Activities)");
                refer.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), this::onLifestyleAdviceOk);
                AlertDialog res = refer.create();
                res.show();
            } else {
                screening.setAttributeId(ScreeningUtils.statusCodes.get("Within Normal Range"));
                finalizeScreening();
            }
        }
    }

    /**
     * Must run before any handler, because it looks up every view field and attaches the watchers
     * and listeners the other methods rely on. The date field is made non-focusable, so a tap
     * opens the picker instead of the keyboard.
     */
    public void bindViews(View v) {
        nextScreenText = v.findViewById(R.id.hypertension_next_screen);
        rescreenButton = v.findViewById(R.id.hypertension_rescreening);
        rescreenButton.setOnClickListener(this::onRescreenClick);
        ImageButton rescreenInfoButton = v.findViewById(R.id.hypertension_rescreen_info);
        rescreenInfoButton.setOnClickListener(this::onRescreenInfoClick);
        dateField = v.findViewById(R.id.hypertension_date_value);
        dateField.setFocusable(false);
        dateField.setOnClickListener(this::onDateClick);
        systolicField = v.findViewById(R.id.hypertension_systolic_value);
        // Live feedback for systolic. An empty field resets the background, a value outside 30 to
        // 300 gets the error background, and an in-range value is black only when strictly between
        // 90 and 140. Example: 120 is black, 140 and 90 are red, and 25 gets the error background
        // and keeps its colour.
        systolicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (systolicField.getText().toString().isEmpty())
                    systolicField.setBackgroundResource(R.drawable.textfield_selector);
                else {
                    Integer systolicValue = Integer.valueOf(systolicField.getText().toString());
                    if (!InputValidator.isInRange(30, 300, systolicValue)) {
                        systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
                    } else {
                        systolicField.setBackgroundResource(R.drawable.textfield_selector);
                        if (systolicValue > 90 && systolicValue < 140)
                            systolicField.setTextColor(Color.BLACK);
                        else
                            systolicField.setTextColor(Color.RED);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        diastolicField = v.findViewById(R.id.hypertension_diastolic_value);
        // Diastolic uses the same 30 to 300 range, but is black only when strictly between 60 and
        // 90. Example: 80 is black, while 90 and 60 are red.
        diastolicField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (diastolicField.getText().toString().isEmpty())
                    diastolicField.setBackgroundResource(R.drawable.textfield_selector);
                else {
                    Integer diastolicValue = Integer.valueOf(diastolicField.getText().toString());
                    if (!InputValidator.isInRange(30, 300, diastolicValue)) {
                        diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
                    } else {
                        diastolicField.setBackgroundResource(R.drawable.textfield_selector);
                        if (diastolicValue > 60 && diastolicValue < 90)
                            diastolicField.setTextColor(Color.BLACK);
                        else
                            diastolicField.setTextColor(Color.RED);
                    }
                }
            }
        });
        pulseField = v.findViewById(R.id.hypertension_pulse_rate_value);
        // Pulse gets range feedback only, for 40 to 215, with no colour change. validateInputs
        // treats pulse as optional.
        pulseField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pulseField.getText().toString().isEmpty())
                    pulseField.setBackgroundResource(R.drawable.textfield_selector);
                else {
                    if (!InputValidator.isInRange(40, 215, Integer.valueOf(pulseField.getText().toString())))
                        pulseField.setBackgroundResource(R.drawable.textfield_selector_error);
                    else
                        pulseField.setBackgroundResource(R.drawable.textfield_selector);
                }
            }
        });
        existingYesNoGroup = v.findViewById(R.id.hypertension_existing_yes_no);
        referredToLabel = v.findViewById(R.id.hypertension_referred_to);
        underTreatmentGroup = v.findViewById(R.id.hypertension_under_treatment_yes_no);
        underTreatmentYes = v.findViewById(R.id.hypertension_under_treatment_yes);
        underTreatmentNo = v.findViewById(R.id.hypertension_under_treatment_no);
        referralGroup = v.findViewById(R.id.hypertension_referral_yes_no);
        referralYes = v.findViewById(R.id.hypertension_referral_yes);
        referralNo = v.findViewById(R.id.hypertension_referral_no);
        referredToSpinner = v.findViewById(R.id.hypertension_referred_to_value);
        // Position 0 of the referred-to options means none was chosen: validateInputs rejects it
        // when referral is Yes, and collectFormData skips it. Positions 1 to 3 map to workflow
        // actions in finalizeScreening. The spinner starts disabled, and onReferralChanged enables
        // it.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(adapter);
        referredToSpinner.setEnabled(false);
        placeIcon = v.findViewById(R.id.iv_place);
        referredToOtherLabel = v.findViewById(R.id.hypertension_referred_to_other);
        referredToOtherField = v.findViewById(R.id.hypertension_referred_to_other_value);
        remarksField = v.findViewById(R.id.hypertension_remarks_value);
        followupButton = v.findViewById(R.id.hypertension_followup);
        followupButton.setOnClickListener(this::onFollowupClick);
        Button backButton = v.findViewById(R.id.hypertension_back);
        backButton.setOnClickListener(HypertensionScreeningFragment::onBackClicked);
        saveButton = v.findViewById(R.id.hypertension_save);
        // Save acts only on a single click. A disabled systolic field marks a read-only screening
        // shown by loadHypertensionRecord, so Save just returns to the landing screen. Otherwise
        // the inputs are validated and the referral confirmation step follows.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (!systolicField.isEnabled()) ScreeningFragment.getInstance().loadLanding();
                else {
                    if (!validateInputs())
                        Toast.makeText(context, MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
                    else
                        confirmReferral();
                }
            }

            @Override
            public void onDoubleClick(View view) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
        // Only the Yes buttons get listeners. Checking No unchecks Yes in the same group, which
        // calls the listener with false, so both answers are handled.
        underTreatmentYes.setOnCheckedChangeListener(this::onUnderTreatmentChanged);
        referralYes.setOnCheckedChangeListener(this::onReferralChanged);
        // Picking the option whose text equals the "other" string, ignoring case, shows the
        // free-text place field. Any other choice hides and empties that field, so no stale
        // refOther value is collected.
        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (String.valueOf(referredToSpinner.getSelectedItem()).equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
                    placeIcon.setVisibility(View.VISIBLE);
                    referredToOtherLabel.setVisibility(View.VISIBLE);
                    referredToOtherField.setVisibility(View.VISIBLE);
                } else {
                    referredToOtherField.setText("");
                    placeIcon.setVisibility(View.GONE);
                    referredToOtherLabel.setVisibility(View.GONE);
                    referredToOtherField.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Typing clears the error background on the free-text place field.
        referredToOtherField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                referredToOtherField.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        // onRemarksTouch checks touches on the remarks field for a tap on the speech input icon.
        remarksField.setOnTouchListener(this::onRemarksTouch);
    }

    // Clear all form fields
    private void clearForm() {
        // Resets the form for a new screening. Clearing the under-treatment group fires
        // onUnderTreatmentChanged with false, which clears the referral answer and unlocks it.
        // enableFields then runs before loadPersonalHistory, so a stored under-treatment Yes can
        // be checked again and lock referral to Yes.
        screeningDate = null;
        dateField.setText("");
        systolicField.setText("");
        diastolicField.setText("");
        pulseField.setText("");
        referredToOtherField.setText("");
        remarksField.setText("");
        referredToSpinner.setSelection(0);
        existingYesNoGroup.clearCheck();
        underTreatmentGroup.clearCheck();
        referralGroup.clearCheck();
        hypertensionData = new JSONObject();
        healthDataJson = new JSONObject();
        screeningData = new JSONObject();
        enableFields();
        loadPersonalHistory();
    }

    /**
     * Makes the form read-only for a screening loaded from storage and hides the free-text place
     * field. The Save button checks whether the systolic field is enabled to tell this mode apart.
     */
    private void disableFields() {
        dateField.setEnabled(false);
        systolicField.setEnabled(false);
        diastolicField.setEnabled(false);
        pulseField.setEnabled(false);
        referredToLabel.setEnabled(false);
        underTreatmentYes.setEnabled(false);
        underTreatmentNo.setEnabled(false);
        referralYes.setEnabled(false);
        referralNo.setEnabled(false);
        referredToSpinner.setEnabled(false);
        placeIcon.setVisibility(View.GONE);
        referredToOtherLabel.setVisibility(View.GONE);
        referredToOtherField.setVisibility(View.GONE);
        remarksField.setEnabled(false);
    }

    /**
     * Locks or unlocks both referral answers together, without changing which one is checked.
     */
    private void setReferralEnabled(boolean isEnabled) {
        referralYes.setEnabled(isEnabled);
        referralNo.setEnabled(isEnabled);
    }

    /**
     * Re-enables the entry fields. The referred-to spinner and its label stay under the control of
     * onReferralChanged.
     */
    private void enableFields() {
        dateField.setEnabled(true);
        systolicField.setEnabled(true);
        diastolicField.setEnabled(true);
        pulseField.setEnabled(true);
        underTreatmentYes.setEnabled(true);
        underTreatmentNo.setEnabled(true);
        referralYes.setEnabled(true);
        referralNo.setEnabled(true);
        remarksField.setEnabled(true);
    }

    private void createFollowUp(int type) {
        // Builds and stores one follow-up, but only when buildTransactionMap set
        // shouldCreateFollowUp. Type 1 makes a category S follow-up due 30 days after
        // screeningDate; any other type makes a category R follow-up due after 180 days.
        // screeningDate must be set, because the calendar is seeded from it first.
        follow_up followUp = new follow_up();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(screeningDate);

        if (shouldCreateFollowUp) {
            if (type == 1) {
                followUp.setType(AppConstants.ScreeningCategory.S.toString());// Type S
                followUp.setReason("Suspected And Referred");
                calendar.add(Calendar.DATE, 30);
            } else {
                followUp.setType(AppConstants.ScreeningCategory.R.toString());// Type R
                followUp.setReason("At Risk");
                calendar.add(Calendar.DATE, 180);
            }

            // Takes the next global and per-individual transaction numbers for the follow-up
            // table. buildTransactionMap has already counted this write.
            SyncInfo txnInfo = SyncManager.getInstance().getSyncInfo(followUpTableName, 0, individual.getId());

            followUp.setId(UUID.randomUUID().toString());
            followUp.setIndividualId(individual);
            followUp.setScreeningId(screening);
            followUp.setDiseaseTypeId(String.valueOf(ScreeningUtils.diseaseCodes.get("Hypertension")));// Disease code
            followUp.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            followUp.setCreatedTime(new Date());
            followUp.setTxnTime(new Date());
            followUp.setGlobalTxnNum(txnInfo.getGlobalTxnNum());
            followUp.setIndvTxnNum(txnInfo.getIndvTxnNum());
            followUp.setSubcenterId(ScreeningUtils.getSubcenter());
            followUp.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            followUp.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            followUp.setCompleted(false);
            followUp.setActive(true);
            // The follow-up goes from subcenter to subcenter, is created by the current user, and
            // starts active and not completed.
            followUp.setFromFacility(FacilityLevel.SUBCENTER.getCode());
            followUp.setFromUser(ScreeningUtils.getCurrentUser().getId());
            followUp.setToFacility(FacilityLevel.SUBCENTER.getCode());

            // The due date is stored as a yyyy-MM-dd string. Locale.ENGLISH keeps the digits ASCII
            // whatever the device language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            followUp.setDueDate(dateFormat.format(calendar.getTime()));

            followUpDao.createOrUpdate(followUp);
        }
    }

    private void loadHealthRecords(ScreeningReportViewModel viewModel) {
        // Observed with PatientLandingFragment as the lifecycle owner, so updates follow that
        // fragment's lifecycle rather than this one's.
        healthRecordsLiveData = viewModel.getHealthRecords(individual);
        healthRecordsLiveData.observe(PatientLandingFragment.getInstance(), this::onHealthRecordsLoaded);
    }

    private void initDaos() {
        // individual comes from PatientLandingFragment. The later steps read it, so this must run
        // early in getView.
        individual = PatientLandingFragment.getInstance().getIndividual();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
    }

    private boolean validateInputs() {
        // Checks every rule instead of stopping at the first failure, so each bad field gets its
        // error background in one pass. Date, systolic and diastolic are required, pulse is
        // optional, and both pressures must be within 30 to 300.
        boolean isValid = true;
        if (TextUtils.isEmpty(dateField.getText())) {
            isValid = false;
            dateField.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        if (TextUtils.isEmpty(systolicField.getText())) {
            isValid = false;
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
        } else if (!InputValidator.isInRange(30, 300, Integer.valueOf(systolicField.getText().toString()))) {
            isValid = false;
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        if (TextUtils.isEmpty(diastolicField.getText())) {
            isValid = false;
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
        } else if (!InputValidator.isInRange(30, 300, Integer.valueOf(diastolicField.getText().toString()))) {
            isValid = false;
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        // A diastolic value above systolic fails, with an error message on the diastolic field.
        // Example: 120 over 130 fails, but 130 over 130 passes because the check is strictly
        // greater.
        if (!diastolicField.getText().toString().isEmpty() && !systolicField.getText().toString().isEmpty() && Integer.parseInt(diastolicField.getText().toString()) > Integer.parseInt(systolicField.getText().toString())) {
            isValid = false;
            diastolicField.setError(MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.hyper_tension_dystolic) + " " + MainActivity.getInstance2().getString(R.string.cannot_be_more) + " " + MainActivity.getInstance2().getString(R.string.hyper_tension_systolic));
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        if (!pulseField.getText().toString().isEmpty() && !InputValidator.isInRange(40, 215, Integer.valueOf(pulseField.getText().toString()))) {
            isValid = false;
            pulseField.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        // A Yes referral needs a destination other than position 0. The toast is shown again on
        // each CountDownTimer tick and at finish, over two seconds at one-second intervals.
        if (referralYes.isChecked() && referredToSpinner.getSelectedItemPosition() == 0) {
            isValid = false;
            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.referred_to) + " " + MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();
            final Toast finalToast = toast;
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                    finalToast.show();
                }

                public void onFinish() {
                    finalToast.show();
                }
            }.start();
            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
        }
        return isValid;
    }

    /**
     * Picker callback registered in showDatePicker. It stores the chosen date for saving and
     * clears any error background on the field.
     */
    private void onDateSelected(Date date) {
        screeningDate = date;
        dateField.setBackgroundResource(R.drawable.textfield_selector);
    }

    /**
     * OK on the lifestyle advice closes the dialog, marks the screening At Risk and saves.
     */
    private void onLifestyleAdviceOk(DialogInterface di, int i) {
        di.cancel();
        screening.setAttributeId(ScreeningUtils.statusCodes.get("At Risk"));
        finalizeScreening();
    }

    private void onHealthRecordsLoaded(List<health_record> records) {
        // Reads the LiveData's current value rather than the argument. The first record becomes
        // the personal history record and fills in the under-treatment answer. With no record, a
        // blank one of screening type General and record type 903 is created, and its data stays
        // empty until saveAll writes personalHistoryData.
        if (healthRecordsLiveData.getValue() != null && healthRecordsLiveData.getValue().size() > 0) {
            personalHistoryRecord = healthRecordsLiveData.getValue().get(0);
            loadPersonalHistory();
        } else {
            personalHistoryRecord = new health_record();
            personalHistoryRecord.setId(UUID.randomUUID().toString());
            personalHistoryRecord.setIndividualId(individual);
            personalHistoryRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
            personalHistoryRecord.setHealthRecordTypeId(903);
            personalHistoryRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            personalHistoryRecord.setCreatedTime(new Date());
        }
    }

    private void onHypertensionRecordsLoaded(List<health_record> records) {
        // A stored record is shown read-only through loadHypertensionRecord. Otherwise a new
        // record is prepared. For a screening at or past SHC Examination Initiated, referral is
        // then shown as Yes, with a destination taken from the workflow action id.
        if (hypertensionRecordsLiveData.getValue() != null && hypertensionRecordsLiveData.getValue().size() > 0) {
            hypertensionRecord = hypertensionRecordsLiveData.getValue().get(0);
            loadHypertensionRecord();
        } else {
            hypertensionRecord = new health_record();
            hypertensionRecord.setIndividualId(individual);
            hypertensionRecord.setId(UUID.randomUUID().toString());
            hypertensionRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
            hypertensionRecord.setHealthRecordTypeId(501);
            hypertensionRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            hypertensionRecord.setCreatedTime(new Date());
            referralYes.setChecked(Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId()));
            if (referralYes.isChecked()) {
                // An id below 3301 selects position 1, an id below 3401 selects position 2, and
                // anything else selects position 3; for example, an id of 3350 selects 2. Checking
                // Yes above already enabled the spinner through onReferralChanged, so the lines
                // below lock it again.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3301)
                    referredToSpinner.setSelection(1);
                else if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3401)
                    referredToSpinner.setSelection(2);
                else
                    referredToSpinner.setSelection(3);
                referralYes.setEnabled(false);
                referralNo.setEnabled(false);
                referredToSpinner.setEnabled(false);
                placeIcon.setVisibility(View.GONE);
                referredToOtherLabel.setVisibility(View.GONE);
                referredToOtherField.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK on the portal-screened notice moves on to the follow-up action, the same step that the
     * non-portal path takes directly.
     */
    private static void onPortalScreenedOk(DialogInterface dialog, int which) {
        dialog.cancel();
        ScreeningFragment.getInstance().showFollowupAction();
    }

    private void onScreeningsLoaded(List<screening> screenings) {
        // Sorts the delivered list in place with ScreeningSorter and takes the first item as the
        // current screening; an empty or missing list starts a new screening instead. The loaded
        // action becomes initialStatus, and the hypertension records for this screening are
        // observed next.
        if (screeningsLiveData.getValue() != null && screeningsLiveData.getValue().size() > 0) {
            screeningsLiveData.getValue().sort(ScreeningSorter.getComparator());
            screening = screeningsLiveData.getValue().get(0);
            initialStatus = screening.getWorkflowActionId().getAction();
            hypertensionRecordsLiveData = viewModel.getScreeningRecords(individual, screening, ScreeningUtils.diseaseCodes.get("Hypertension"));
            hypertensionRecordsLiveData.observe(PatientLandingFragment.getInstance(), this::onHypertensionRecordsLoaded);
            screeningDate = screening.getScreenedDate();
            // A stored screened date is shown as dd-MM-yyyy and locked.
            if (screeningDate != null) {
                dateField.setText(new SimpleDateFormat("dd-MM-yyyy").format(screeningDate));
                dateField.setEnabled(false);
            }
            // Up to Screening Completed, the status text is the statusCodes key whose value
            // matches the attribute id. Later stages show the workflow action name instead.
            if (Integer.parseInt(screening.getWorkflowActionId().getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("Screening Completed").getId()))
                ScreeningFragment.getInstance().setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId()));
            else
                ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());

            try {
                // When needsRescreen says no, rescreen is disabled, and the info message names
                // either the treatment or the financial year of the last screening. When it says
                // yes, rescreenDueDate becomes the start date of that financial year, for use by
                // showDatePicker.
                if (!ScreeningUtils.needsRescreen(screening, 1)) {
                    rescreenButton.setEnabled(false);
                    if (ProcedureCodes.INSTANCE.getCodes().contains(screening.getWorkflowActionId().getId()))
                        rescreenMessage = String.format("%s", context.getResources().getString(R.string.rescreen_under_treatment_message));
                    else
                        rescreenMessage = String.format("%s %s", context.getResources().getString(R.string.next_rescreen_eligible_date), DateUtilsKt.getFinancialYear(screening.getScreenedDate()));
                } else {
                    rescreenDueDate = DateUtilsKt.getFinancialYearStartDate(screening.getScreenedDate());
                    rescreenMessage = String.format("%s %s", context.getResources().getString(R.string.rescreen_due), DateUtilsKt.formatScreenedDate(screening.getScreenedDate()));
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } catch (ParseException e) {
                new ErrorLogger("Parse Exception", e);
            }

            // At or past SHC Examination Initiated, the user first sees a notice whose OK leads to
            // the follow-up action. Earlier stages go there directly.
            if (Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {
                AlertDialog.Builder portalScreen = new AlertDialog.Builder(MainActivity.getInstance2());
                portalScreen.setMessage(MainActivity.getInstance2().getString(R.string.portal_screened_message));
                portalScreen.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), HypertensionScreeningFragment::onPortalScreenedOk);
                AlertDialog result = portalScreen.create();
                result.show();
            } else
                ScreeningFragment.getInstance().showFollowupAction();

            // The follow-up button stays visible only when hasCompletedScreening is true for this
            // screening.
            if (!ScreeningUtils.hasCompletedScreening(screening.getId()))
                followupButton.setVisibility(View.GONE);
        } else startNewScreening();
    }

    private void onUnderTreatmentChanged(CompoundButton buttonView, boolean isChecked) {
        // At or past SHC Examination Initiated, the referral answers stay locked. Otherwise,
        // under-treatment Yes checks referral Yes and locks it, and unchecking Yes clears referral
        // and unlocks it. Example: Yes then No leaves referral empty and editable.
        if ((screening != null && (Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())))) {
            setReferralEnabled(false);
        } else if (isChecked) {
            referralYes.setChecked(true);
            setReferralEnabled(false);
        } else {
            referralGroup.clearCheck();
            setReferralEnabled(true);
        }
    }

    private void onReferralChanged(CompoundButton buttonView, boolean isChecked) {
        // Yes unlocks the destination spinner. No resets it to position 0, and that selection
        // makes the spinner listener hide and empty the free-text place field.
        if (isChecked) {
            referredToSpinner.setEnabled(true);
            referredToLabel.setEnabled(true);
        } else {
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }

    private boolean onRemarksTouch(View v, MotionEvent event) {
        // Reacts only when the finger is released. Index 2 of getCompoundDrawables is the
        // right-hand drawable, so a release within its width of the field's right edge starts
        // speech input with request code 1001 and consumes the touch. Other touches fall through
        // to normal editing.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= remarksField.getRight() - remarksField.getCompoundDrawables()[2].getBounds().width()) {
                int REQUEST_CODE_SPEECH_INPUT = 1001;
                ScreeningUtils.startSpeechInput(REQUEST_CODE_SPEECH_INPUT, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }
        return false;
    }

    private void onRescreenReasonSubmit(RadioButton yesButton, RadioButton noButton, Dialog rescreenReasonDialogs, View v1) {
        // With neither answer chosen, the dialog stays open with a prompt; No just closes it. Yes
        // reads the reason, records the old screening id and starts a new screening.
        // rescreenReason is set first so the new program id uses value 2. The reason goes into
        // screeningData only after startNewScreening, because clearForm there replaces
        // screeningData.
        if (!yesButton.isChecked() && !noButton.isChecked())
            Toast.makeText(MainActivity.getInstance2(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
        else if (noButton.isChecked())
            rescreenReasonDialogs.dismiss();
        else {
            try {
                rescreenReason = rescreenReasonSpinner.getSelectedItem().toString();
            } catch (Exception e) {
                e.getMessage();
            }
            nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
            previousScreeningId = screening.getId();
            startNewScreening();
            try {
                screeningData.put("rescreen_reason", rescreenReason);
            } catch (JSONException e) {
                e.getMessage();
            }
            rescreenReasonDialogs.dismiss();
        }
    }

    private void onRescreenClick(View v) {
        // Gates a rescreen on the CBAC and exam records held by ScreeningFragment. With no CBAC
        // record the CBAC pending dialog opens; with no exam record the exam dialog opens.
        try {
            Date currentDate = new Date();
            List<health_record> cbacRecords = ScreeningFragment.getInstance().getCbacRecords();
            List<health_record> examRecords = ScreeningFragment.getInstance().getExamRecords();
            if (cbacRecords == null || cbacRecords.size() <= 0) {
                showNoReferralDialog();
            } else if (examRecords == null || examRecords.size() <= 0) {
                ScreeningUtils.showRescreenPeExamDialog();
            } else {
                health_record cbacRecord = cbacRecords.get(0);
                long diff1, diff2;
                // CBAC age comes from the date field in object "911", parsed as dd-MM-yyyy, or
                // from the record's created time when that field is missing. The differences are
                // in milliseconds, and dividing by 86,400,000 gives whole days, truncated.
                JSONObject cbacData = new JSONObject(cbacRecord.getData());
                JSONObject cbac = cbacData.getJSONObject("911");
                if (cbac.has(CbacFieldNames.getCbacCurDate())) {
                    diff1 = (currentDate.getTime() - new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(cbac.optString(CbacFieldNames.getCbacCurDate())).getTime());
                } else {
                    diff1 = (currentDate.getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(cbacRecords.get(0).getCreatedTime()).getTime());
                }
                diff2 = (currentDate.getTime() - screening.getScreenedDate().getTime());
                // A CBAC 182 or more days old sends the user to the CBAC pending dialog.
                // Otherwise, a last screening under 182 days old needs a reason, and an older one
                // starts a new screening at once. Example: a 100-day-old CBAC with a 50-day-old
                // screening shows the reason dialog; a 200-day-old screening skips it.
                if ((diff1 / (1000 * 60 * 60 * 24) >= 182)) {
                    showNoReferralDialog();
                } else if ((diff2 / (1000 * 60 * 60 * 24)) < 182) {
                    Dialog rescreenReasonDialogs = new Dialog(MainActivity.getInstance2());
                    rescreenReasonDialogs.setContentView(R.layout.dialog_re_screen_reason);
                    rescreenReasonDialogs.setTitle(R.string.lbl_confirm_re_screening);
                    rescreenReasonDialogs.setCancelable(true);
                    Objects.requireNonNull(rescreenReasonDialogs.getWindow()).setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    RadioGroup rescreenReason = rescreenReasonDialogs.findViewById(R.id.rg_rescreening_reason);
                    rescreenReason.setOnCheckedChangeListener(rescreenReasonListener);
                    RadioButton noButton = rescreenReasonDialogs.findViewById(R.id.rb_re_screening_reason_no);
                    RadioButton yesButton = rescreenReasonDialogs.findViewById(R.id.rb_re_screening_reason_yes);
                    // The spinner field is assigned here, so rescreenReasonListener and
                    // onRescreenReasonSubmit use this dialog's spinner. It starts disabled until
                    // Yes is picked.
                    rescreenReasonSpinner = rescreenReasonDialogs.findViewById(R.id.sp_re_screen_reason);
                    rescreenReasonSpinner.setEnabled(false);
                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.rescreenReason));
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    rescreenReasonSpinner.setAdapter(spinnerAdapter);
                    rescreenReasonDialogs.show();
                    Button submitButton = rescreenReasonDialogs.findViewById(R.id.btn_re_screen_reason_submit);
                    // Submit passes this dialog's buttons to onRescreenReasonSubmit, which decides
                    // whether to close it.
                    submitButton.setOnClickListener(v1 -> onRescreenReasonSubmit(yesButton, noButton, rescreenReasonDialogs, v1));
                    Button cancelButton = rescreenReasonDialogs.findViewById(R.id.btn_re_screen_reason_cancel);
                    cancelButton.setOnClickListener(v1 -> onRescreenCancel(rescreenReasonDialogs, v1));
                } else {
                    nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                    previousScreeningId = screening.getId();
                    startNewScreening();
                }
            }
        } catch (ParseException | JSONException e) {
            e.getMessage();
        }
    }

    private static void onRescreenCancel(Dialog rescreenReasonDialogs, View v1) {
        rescreenReasonDialogs.dismiss();
    }

    private void onRescreenInfoClick(View v) {
        Toast.makeText(MainActivity.getInstance2(), rescreenMessage, Toast.LENGTH_LONG).show();
    }

    private void onDateClick(View v) {
        showDatePicker();
    }

    /**
     * Offers to complete the CBAC. The text of the chosen button comes back to onCbacResult.
     */
    private void showNoReferralDialog() {
        (new ActionDialogs()).showConfirmDialog(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.cbac_pending_message), this::onCbacResult);
    }

    private void onCbacResult(String result) {
        // An empty result does nothing. The OK text opens step 1 of the screening flow. Any other
        // answer starts a new screening linked to the current one through previousScreeningId.
        if (!result.isEmpty()) {
            if (result.equalsIgnoreCase(MainActivity.getInstance2().getApplicationContext().getResources().getString(R.string.ok))) {
                try {
                    ScreeningFragment.getInstance().openStep(1);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            } else {
                nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                previousScreeningId = screening.getId();
                startNewScreening();
            }
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onBackClicked(View v) {
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Sends a follow-up notification for this individual and for hypertension.
     */
    private void onFollowupClick(View v) {
        ScreeningUtils.sendFollowUpNotification(MainActivity.getInstance2(), individual.getId(), ScreeningUtils.diseaseCodes.get("Hypertension"));
    }

    private void onConfirmSave(DialogInterface dialog, int which) {
        // Yes on the referral confirmation continues into finishScreening.
        dialog.cancel();
        finishScreening();
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void collectFormData() {
        // Copies the form into screeningData under short keys. remarks, refTo and refOther are
        // added only when filled, and isRefer only when an answer is checked. refTo stores the
        // entry of referred_to_options_key at the spinner position, so that array must stay
        // index-aligned with referred_to_options.
        try {
            screeningData.put("date", dateField.getText().toString());
            screeningData.put("systlc", systolicField.getText().toString());
            screeningData.put("dystlc", diastolicField.getText().toString());
            screeningData.put("pulse", pulseField.getText().toString());
            if (!remarksField.getText().toString().isEmpty())
                screeningData.put("remarks", remarksField.getText().toString());
            if (referredToSpinner.getSelectedItemPosition() > 0)
                screeningData.put("refTo", String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition())));
            if (!referredToOtherField.getText().toString().isEmpty())
                screeningData.put("refOther", referredToOtherField.getText().toString());
            if (referralYes.isChecked())
                screeningData.put("isRefer", true);
            else if (referralNo.isChecked())
                screeningData.put("isRefer", false);

            // prsnlBpUT first gets the Yes button's state and is then set again from the checked
            // button, so it ends true for Yes and false for No or for no answer.
            personalBpData.put("prsnlBpUT", underTreatmentYes.isChecked());
            if (underTreatmentYes.isChecked())
                personalBpData.put("prsnlBpUT", true);
            else if (underTreatmentNo.isChecked())
                personalBpData.put("prsnlBpUT", false);

            //Apply Rules
            if (useEncryption) {
                ScreeningUtils.applyRules(individual, screeningData, ScreeningUtils.diseaseCodes.get("Hypertension") + "");
                screeningData = CipherHelper.toCodes(screeningData);
            } else {
                ScreeningUtils.applyRules(individual, screeningData, ScreeningUtils.diseaseCodes.get("Hypertension") + "");
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // Counts the transactions each table will receive on save
    private void buildTransactionMap() {
        // Counts the writes saveAll will make per table and hands the counts to SyncManager before
        // any write happens. Each count must match the getSyncInfo calls saveAll makes for that
        // table. Example: a first screening referred to a PHC, with no active S follow-up, changed
        // data and an under-treatment answer gives screening 1, health records 2, history 3 and
        // follow-ups 3. The history rows are two first-time rows plus the status change; the
        // follow-ups are the R update, a new S and the RES update.
        LinkedHashMap<String, Integer> txnMap = new LinkedHashMap<>();
        int screeningTxnCount = 0, healthDataTxnCount = 0, referralTxnCount = 0, screeningHistoryTxn = 0;

        if (shouldSaveScreening) {
            screeningTxnCount++;
        }

        // Referral counts the R update and, when no S follow-up is active, a new one. Lifestyle
        // advice counts a new R only when none is active. The normal case counts the R update. The
        // shouldCreateFollowUp flag set here is what lets createFollowUp write.
        if (referralYes.isChecked()) {
            if (shouldSaveScreening) {
                referralTxnCount++;
                if (!hasActiveScreeningType(AppConstants.ScreeningCategory.S.toString())) {
                    referralTxnCount++;
                    shouldCreateFollowUp = true;
                }
            }
        } else {
            if (recommendLifestyle) {

                if (!hasActiveScreeningType(AppConstants.ScreeningCategory.R.toString())) {
                    referralTxnCount++;
                    shouldCreateFollowUp = true;
                }
            } else {
                referralTxnCount++;
            }
        }

        try {
            // Changed data means one hypertension record write, plus a personal history write when
            // an under-treatment answer is chosen.
            if (!ScreeningUtils.jsonEquals(screeningData, hypertensionData)) {
                healthDataChanged = true;
                if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked())
                    healthDataTxnCount = 2;
                else
                    healthDataTxnCount = 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A first screening writes two history rows. A later save adds one only while the
        // screening has no completed screening record, which also sets historyChanged for saveAll.
        if (!isFirstScreening) {
            if (!ScreeningUtils.hasCompletedScreening(screening.getId())) {
                historyChanged = true;
                screeningHistoryTxn = 1;
            }
        } else screeningHistoryTxn = 2;

        // The same status-change test that saveAll uses; matching it keeps the history count equal
        // to the rows written.
        if (!initialStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get("Screening Completed").getAction()))
            screeningHistoryTxn++;

        // This unconditional count is for the RES update that saveAll makes on every save.
        referralTxnCount++;
        txnMap.put(screeningTableName, screeningTxnCount);
        txnMap.put(screeningHistoryTableName, screeningHistoryTxn);
        txnMap.put(healthRecordTableName, healthDataTxnCount);
        txnMap.put(followUpTableName, referralTxnCount);

        SyncManager.getInstance().updateSyncCounts(individual.getId(), txnMap);
    }

    private void startNewScreening() {
        // Prepares a screening, a hypertension record and the first history row in memory only;
        // nothing is stored until saveAll. The program id uses value 2 for a rescreen with a
        // reason and 1 otherwise, and the status starts as Within Normal Range.
        isNewScreening = true;
        // Initialize new screening
        screening = new screening();
        screening.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
        screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
        screening.setIndividualId(individual);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screening.setCreatedTime(new Date());
        if (!TextUtils.isEmpty(rescreenReason))
            screening.setProgramId(ScreeningUtils.generateScreeningId(individual.getId(), ScreeningUtils.diseaseCodes.get("Hypertension"), 2));
        else
            screening.setProgramId(ScreeningUtils.generateScreeningId(individual.getId(), ScreeningUtils.diseaseCodes.get("Hypertension"), 1));
        screening.setAttributeId(ScreeningUtils.statusCodes.get("Within Normal Range"));
        screening.setLatLong(MainActivity.getInstance2().getLocationString());
        screening.setSubcenterId(ScreeningUtils.getSubcenter());
        screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        screening.setTxnTime(new Date());
        // Initialize new health record for the new screening
        hypertensionRecord = new health_record();
        hypertensionRecord.setIndividualId(individual);
        hypertensionRecord.setId(UUID.randomUUID().toString());
        hypertensionRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
        hypertensionRecord.setHealthRecordTypeId(501);
        hypertensionRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        hypertensionRecord.setCreatedTime(new Date());
        // initialStatus is reset, so any later action other than Screening Completed counts as a
        // status change.
        initialStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();
        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
        screeningHistory.setIndividualId(individual);
        screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screeningHistory.setCreatedTime(new Date());
        ScreeningFragment.getInstance().setStatusText("");
        followupButton.setVisibility(View.GONE);
        // clearForm runs after the new objects exist and reloads the personal history.
        // isFirstScreening is set last, so saveAll writes both first-time history rows.
        clearForm();
        rescreenButton.setEnabled(false);
        isFirstScreening = true;
    }

    private void confirmReferral() {
        // Asks for confirmation only for a referral on a screening not yet at SHC Examination
        // Initiated, adding a line when there are no history records. All other saves go straight
        // to finishScreening.
        if (referralYes.isChecked() && Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {
            String message = MainActivity.getInstance2().getString(R.string.referral_confirmation);
            AlertDialog.Builder confirm = new AlertDialog.Builder(MainActivity.getInstance2());
            if (ScreeningFragment.getInstance().getHistoryRecords() == null || ScreeningFragment.getInstance().getHistoryRecords().size() == 0)
                message += "\n" + MainActivity.getInstance2().getString(R.string.personal_history_completion);
            confirm.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
            confirm.setMessage(message);
            confirm.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), this::onConfirmSave);
            confirm.setNegativeButton(MainActivity.getInstance2().getString(R.string.no), HypertensionScreeningFragment::onCancelClick);
            AlertDialog res = confirm.create();
            res.show();
        } else
            finishScreening();
    }

    // Finalize the screening process and save data
    private void finalizeScreening() {
        // shouldSaveScreening is set only for screenings before SHC Examination Initiated. With
        // referral Yes, the workflow action follows the destination position (1 PHC, 2 Secondary,
        // 3 DH), and any other position falls back to PHC Referred. Otherwise the action becomes
        // Screening Completed.
        Long startTime = System.currentTimeMillis();
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId()))
            shouldSaveScreening = true;
        if (referralYes.isChecked()) {
            if (referredToSpinner.getSelectedItemPosition() == 1)
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
            else if (referredToSpinner.getSelectedItemPosition() == 2)
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Secondary Referred"));
            else if (referredToSpinner.getSelectedItemPosition() == 3)
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("DH Referred"));
            else
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
        } else
            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
        // Runs after the new workflow action is set, because the status-change history count
        // depends on it. It runs before saveAll, which reads the flags it sets.
        buildTransactionMap();
        new StringBuilder().append("Prepare Txn Numbers--->").append(System.currentTimeMillis() - startTime);
        try {
            if (useEncryption) {
                try {
                    hypertensionData = CipherHelper.toCodes(hypertensionData);
                    personalBpData = CipherHelper.toCodes(personalBpData);
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
            // The form JSON is stored under "511" in the hypertension record and the
            // under-treatment JSON under "913" in the personal history; these are the same keys
            // the load methods read.
            healthDataJson.put("511", screeningData);
            personalHistoryData.put("913", personalBpData);
        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            // All writes share one transaction, and an exception from saveAll rolls them back. The
            // landing screen loads only after a successful save; on failure the form stays.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> saveAll(startTime));
        } catch (SQLException e) {
            new ErrorLogger(e.getMessage());
            return;
        }
        // Reached only when the transaction returned without an SQLException.
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Runs inside the transaction started in finalizeScreening and returns null to fit the
     * Callable. Each write takes fresh transaction numbers from SyncManager just before it,
     * matching the counts from buildTransactionMap.
     */
    private Void saveAll(Long startTime) {
        // The screening is stamped with location, subcenter, user and time, and both its screened
        // and form dates come from screeningDate.
        if (shouldSaveScreening) {
            SyncInfo screeningTxnInfo = SyncManager.getInstance().getSyncInfo(screeningTableName, 0, individual.getId());
            screening.setLatLong(MainActivity.getInstance2().getLocationString());
            screening.setSubcenterId(ScreeningUtils.getSubcenter());
            screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screening.setTxnTime(new Date());
            screening.setGlobalTxnNum(screeningTxnInfo.getGlobalTxnNum());
            screening.setIndvTxnNum(screeningTxnInfo.getIndvTxnNum());
            screening.setScreenedDate(screeningDate);
            screening.setFormDate(screeningDate);
            screeningDao.createOrUpdate(screening);
            new StringBuilder().append("Save Screening--->").append(System.currentTimeMillis() - startTime);
        }
        // The hypertension record is linked to the screening and gets healthDataJson. The personal
        // history record is written only when an under-treatment answer is checked, and it takes
        // its own transaction numbers.
        if (healthDataChanged) {
            SyncInfo healthRecordTxnInfo = SyncManager.getInstance().getSyncInfo(healthRecordTableName, 0, individual.getId());
            hypertensionRecord.setScreeningId(screening);
            hypertensionRecord.setData(healthDataJson.toString());
            hypertensionRecord.setTxnTime(new Date());
            hypertensionRecord.setGlobalTxnNum(healthRecordTxnInfo.getGlobalTxnNum());
            hypertensionRecord.setIndvTxnNum(healthRecordTxnInfo.getIndvTxnNum());
            hypertensionRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            hypertensionRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            hypertensionRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            hypertensionRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(hypertensionRecord);
            new StringBuilder().append("Save HT Health Data--->").append(System.currentTimeMillis() - startTime);
            if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked()) {
                healthRecordTxnInfo = SyncManager.getInstance().getSyncInfo(healthRecordTableName, 0, individual.getId());
                personalHistoryRecord.setData(personalHistoryData.toString());
                personalHistoryRecord.setTxnTime(new Date());
                personalHistoryRecord.setGlobalTxnNum(healthRecordTxnInfo.getGlobalTxnNum());
                personalHistoryRecord.setIndvTxnNum(healthRecordTxnInfo.getIndvTxnNum());
                personalHistoryRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                personalHistoryRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                personalHistoryRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                personalHistoryRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                healthRecordDao.createOrUpdate(personalHistoryRecord);
                new StringBuilder().append("Save PH Health Data--->").append(System.currentTimeMillis() - startTime);
            }
        }
        // A first screening writes the row prepared in startNewScreening as Screening Initiated,
        // then a second row as Screening Completed, each with its own numbers. isFirstScreening is
        // cleared, so a later save on this instance takes the historyChanged path.
        if (isFirstScreening) {
            SyncInfo screeningHistoryTxnInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTableName, 0, individual.getId());
            isFirstScreening = false;
            screeningHistory.setScreeningId(screening);
            screeningHistory.setScreenedDate(screeningDate);
            screeningHistory.setFormDate(screeningDate);
            screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
            screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
            screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setTxnTime(new Date());
            screeningHistory.setGlobalTxnNum(screeningHistoryTxnInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(screeningHistoryTxnInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            screeningHistoryTxnInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
            screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
            screeningHistory.setIndividualId(individual);
            screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setCreatedTime(new Date());
            screeningHistory.setScreeningId(screening);
            screeningHistory.setScreenedDate(screeningDate);
            screeningHistory.setFormDate(screeningDate);
            screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
            screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setTxnTime(new Date());
            screeningHistory.setGlobalTxnNum(screeningHistoryTxnInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(screeningHistoryTxnInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save First Time History--->").append(System.currentTimeMillis() - startTime);
        } else if (historyChanged) {
            SyncInfo screeningHistoryTxnInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
            screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
            screeningHistory.setIndividualId(individual);
            screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setCreatedTime(new Date());
            screeningHistory.setScreeningId(screening);
            screeningHistory.setScreenedDate(screeningDate);
            screeningHistory.setFormDate(screeningDate);
            screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
            screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setTxnTime(new Date());
            screeningHistory.setGlobalTxnNum(screeningHistoryTxnInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(screeningHistoryTxnInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save Screening History Completed--->").append(System.currentTimeMillis() - startTime);
        }
        // A status that differs from the loaded one and is not Screening Completed, such as a
        // referral, adds a row carrying the screening's current workflow action.
        if (!initialStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get("Screening Completed").getAction())) {
            SyncInfo screeningHistoryTxnInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTableName, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Hypertension"));
            screeningHistory.setWorkflowActionId(screening.getWorkflowActionId());
            screeningHistory.setIndividualId(individual);
            screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setCreatedTime(new Date());
            screeningHistory.setScreeningId(screening);
            screeningHistory.setScreenedDate(screeningDate);
            screeningHistory.setFormDate(screeningDate);
            screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
            screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setTxnTime(new Date());
            screeningHistory.setGlobalTxnNum(screeningHistoryTxnInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(screeningHistoryTxnInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save Screening History--->").append(System.currentTimeMillis() - startTime);
        }
        // A rescreen deactivates the follow-ups of the screening it replaces.
        if (!previousScreeningId.isEmpty()) {
            ScreeningUtils.deactivateFollowUps(previousScreeningId);
            new StringBuilder().append("Inactive All WP For Old Screening--->").append(System.currentTimeMillis() - startTime);
        }
        SyncInfo txnInfo;
        // The follow-up updates mirror buildTransactionMap: referral updates R and may create S,
        // lifestyle advice may create R, and the normal case updates R.
        if (referralYes.isChecked()) {
            // A screening already at the SHC stage or later means an earlier referral. No
            // follow-up numbers are taken for it here.
            if (shouldSaveScreening) {
                txnInfo = SyncManager.getInstance().getSyncInfo(followUpTableName, 0, individual.getId());
                ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.R.toString(), ScreeningUtils.diseaseCodes.get("Hypertension"), txnInfo.getGlobalTxnNum(), txnInfo.getIndvTxnNum(), 1);
                new StringBuilder().append("Completed R--->").append(System.currentTimeMillis() - startTime);
                createFollowUp(1);// Suspected
                new StringBuilder().append("Save S--->").append(System.currentTimeMillis() - startTime);
            }
        } else {
            if (recommendLifestyle) {
                createFollowUp(3);// Risk
                new StringBuilder().append("Save R--->").append(System.currentTimeMillis() - startTime);
            } else {
                txnInfo = SyncManager.getInstance().getSyncInfo(followUpTableName, 0, individual.getId());
                ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.R.toString(), ScreeningUtils.diseaseCodes.get("Hypertension"), txnInfo.getGlobalTxnNum(), txnInfo.getIndvTxnNum(), 1);
                new StringBuilder().append("Complete R--->").append(System.currentTimeMillis() - startTime);
            }
        }
        // Every save ends with the RES follow-up update, which buildTransactionMap counts
        // unconditionally.
        txnInfo = SyncManager.getInstance().getSyncInfo(followUpTableName, 0, individual.getId());
        ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.RES.toString(), ScreeningUtils.diseaseCodes.get("Hypertension"), txnInfo.getGlobalTxnNum(), txnInfo.getIndvTxnNum(), 1);
        new StringBuilder().append("Complete RES--->").append(System.currentTimeMillis() - startTime);
        new StringBuilder().append("HT Save--->").append(System.currentTimeMillis() - startTime);
        // The toast is shown from inside the transaction callback, before callInTransaction
        // returns.
        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.hyper_tension_updated), Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Fills the form from a stored hypertension record, then makes it read-only. The values live
     * under "511" and are converted back to terms when encryption is on. A JSONException skips the
     * filling, but the referral check and disableFields below still run.
     */
    private void loadHypertensionRecord() {
        try {
            healthDataJson = new JSONObject(hypertensionRecord.getData());

            if (healthDataJson.has("511")) {
                hypertensionData = healthDataJson.getJSONObject("511");

                if (useEncryption) {
                    try {
                        hypertensionData = CipherHelper.toTerms(hypertensionData);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }

                String date = hypertensionData.optString("date");
                dateField.setText(date);
                systolicField.setText(hypertensionData.optString("systlc"));
                diastolicField.setText(hypertensionData.optString("dystlc"));
                pulseField.setText(hypertensionData.optString("pulse"));
                remarksField.setText(hypertensionData.optString("remarks"));
                String referredCode = hypertensionData.optString("refTo");
                if (referredCode != null) {
                    // The stored refTo key is turned back into its position in
                    // referred_to_options_key, and that position selects the spinner item.
                    int key = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.referred_to_options_key, referredCode);
                    ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options, key);
                    referredToSpinner.setSelection(key);
                }
                referredToOtherField.setText(hypertensionData.optString("refOther"));
                // Only an explicit isRefer of false sets No and locks the destination and
                // free-text fields.
                if (hypertensionData.has("isRefer")) {
                    if (hypertensionData.optBoolean("isRefer") == false) {
                        referralNo.setChecked(true);
                        referralYes.setEnabled(true);
                        referralYes.setChecked(false);
                        referredToSpinner.setEnabled(false);
                        this.referredToOtherField.setEnabled(false);
                        this.referredToOtherField.setFocusable(false);
                    }
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }

        // Referral Yes is finally decided by stage: checked at or past SHC Examination Initiated
        // and unchecked before it, whatever isRefer said.
        referralYes.setChecked(Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId()) ? false : true);
        disableFields();
    }

    /**
     * Sets the under-treatment answer from the stored personal history; a record without data,
     * such as a new one from onHealthRecordsLoaded, is left alone. personalHistoryData takes the
     * whole stored JSON, so finalizeScreening replaces only its "913" entry and the other keys
     * survive the save. Checking Yes fires onUnderTreatmentChanged, which forces referral Yes.
     */
    private void loadPersonalHistory() {
        if (personalHistoryRecord == null || personalHistoryRecord.getData() == null)
            return;
        try {
            personalHistoryData = new JSONObject(personalHistoryRecord.getData());
            if (personalHistoryData.has("913")) {
                personalBpData = personalHistoryData.getJSONObject("913");
                if (useEncryption) {
                    try {
                        personalBpData = CipherHelper.toTerms(personalBpData);
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
                if (personalBpData.has("prsnlBpUT")) {
                    if (personalBpData.optBoolean("prsnlBpUT"))
                        underTreatmentYes.setChecked(true);
                    else
                        underTreatmentNo.setChecked(true);
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Counts active follow-ups of the given category for this individual and hypertension, and
     * returns true when at least one exists. A database error is printed and gives false, so
     * buildTransactionMap then counts a new follow-up.
     */
    public boolean hasActiveScreeningType(String type) {
        boolean hasType = false;
        try {
            long count = followUpDao.queryBuilder().where()
                    .eq("individual_id", individual.getId())
                    .and().eq("active", true)
                    .and().eq("type", type)
                    .and().eq("disease_type_id", ScreeningUtils.diseaseCodes.get("Hypertension"))
                    .countOf();
            if (count > 0)
                hasType = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hasType;
    }

    /**
     * Overrides Fragment.getView to build and wire the whole form, and the order matters. The DAOs
     * load the individual that registrationDate and the view model queries need, and the views are
     * bound before the observers can fill them. The lines after observe read screening, so they
     * rely on onScreeningsLoaded having set it during that call.
     */
    @Override
    public View getView() {
        useEncryption = CipherHelper.isEhrEnabled();
        View v = inflateView();// Inflate the view for the screening fragment
        initDaos();// Initialize DAOs
        initViewModel();// Initialize the view model for LiveData
        registrationDate = DateUtilsKt.getMinDateForDatePicker(this.individual.getEnrollmentDate());
        bindViews(v);
        loadHealthRecords(viewModel);
        screeningsLiveData = observeScreenings(viewModel, individual, ScreeningUtils.diseaseCodes.get("Hypertension"));
        screeningsLiveData.observe(PatientLandingFragment.getInstance(), this::onScreeningsLoaded);
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
        new StringBuilder().append("getView: wf action id: ").append(screening.getWorkflowActionId().getId());
        // Workflow actions listed in ProcedureCodes lock under treatment to Yes, and checking it
        // fires onUnderTreatmentChanged. At or past SHC Examination Initiated, the referral
        // answers are locked too.
        if (ProcedureCodes.INSTANCE.getCodes().contains(screening.getWorkflowActionId().getId())) {
            underTreatmentYes.setChecked(true);
            underTreatmentYes.setEnabled(false);
            underTreatmentNo.setEnabled(false);
        }
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {
            setReferralEnabled(false);
        }
        return v;
    }

    /**
     * Asks the view model for the latest screenings of this individual for the given disease code.
     */
    private LiveData<List<screening>> observeScreenings(ScreeningReportViewModel viewModel, org.daldanex.ncd.common.ormlite.individual individual, Integer key) {
        return viewModel.getLatestScreening(individual, key);
    }

    private View inflateView() {
        // The context is cast to Activity for its inflater. Inflating with a null root gives a
        // view with no parent.
        Activity activity = (Activity) context;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        return layoutInflater.inflate(R.layout.hypertension, null);
    }

    private void initViewModel() {
        // The view model is scoped to PatientLandingFragment, so it is shared with that fragment
        // and lives as long as that fragment does.
        PatientLandingFragment fragment = PatientLandingFragment.getInstance();
        viewModel = new ViewModelProvider(fragment).get(ScreeningReportViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
