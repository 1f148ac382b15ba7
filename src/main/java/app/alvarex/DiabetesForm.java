/*
 * Shows and saves a diabetes screening form for the individual taken from PatientLandingFragment.
 * createView loads that individual's newest diabetes screening and its health record, or starts a
 * new unsaved screening, and locks fields that were already saved. On save, validateForm runs,
 * then confirmSave or showReferralAdvice collects the inputs into diabetesFormJson and picks a
 * status attribute from referral and flag data. saveDiabetesScreening then sets the workflow
 * action, sends per-table sync counts in prepareTxnNumbers, and writes the screening, health
 * records, history rows and follow-ups in one transaction through saveAll. Flags such as
 * newScreeningFlag, firstTimeScreening, healthRecordChanged and followUpNeeded are instance state
 * set earlier in that chain and read later, so the calls must keep this order.
 */
package app.alvarex;

import app.cbac.CbacFieldNames;
import app.util.DateUtils;
import app.records.FacilityLevel;
import app.helpers.ScreeningSorter;
import app.help.PatientLandingFragment;
import logging.ErrorLogger;
import app.screening3.DateUtilsKt;
import sync.SyncInfo;
import sync.SyncManager;
import app.util.ActionDialogs;
import app.util.CipherHelper;
import app.util2.AppConstants;
import app.util2.DatePickerHelper;
import app.util2.DebouncedClickListener;
import app.util2.InputValidator;
import app.util2.ProcedureCodes;
import app.util2.ScreeningUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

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

/**
 * One instance backs one inflated diabetes layout. Every field below is filled by createView and
 * bindViews and then shared by the click handlers and the save chain, so a handler runs correctly
 * only after createView has returned.
 */
public class DiabetesForm {
    private final Context context;
    private individual individual;
    private screening screening;
    private health_record healthRecord, personalHistoryRecord;
    private screening_history screeningHistory;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    /**
     * Backs the "referred to" spinner. Position 0 is the unselected entry: validateForm rejects it
     * when referral is Yes, and collectFormData writes "refTo" only for positions above 0.
     */
    ArrayAdapter<CharSequence> referredToAdapter;

    // Views
    private NestedScrollView scrollView;
    private EditText dateInput;
    private EditText fastingSugarInput;
    private EditText hba1cInput;
    private RadioGroup existingYesNoGroup;
    private TextView referredToLabel;
    private TextView nextScreenText;
    private RadioGroup underTreatmentGroup;
    private RadioButton underTreatmentYes;
    private RadioButton underTreatmentNo;
    private RadioGroup referralGroup;
    private RadioButton referralYes;
    private RadioButton referralNo;
    private Spinner referredToSpinner;
   private Spinner rescreenReasonSpinner;
    private TextView referredToOtherLabel;
    private EditText referredToOtherInput;
    private EditText remarksInput;
    private Button followUpButton;
    private Button rescreenButton;
    private Button backButton;
    private Button saveButton;
    /**
     * Text shown by the rescreen info button. createView replaces it with an under-treatment
     * message, a next-eligible message or a rescreen-due message once a saved screening is found.
     */
    private String rescreenMessage=MainActivity.getInstance2().getResources().getString(R.string.rescreen_first_time);

    // status and other variables
    private String screeningStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();
    /**
     * Set to true by startNewScreening. It makes prepareTxnNumbers count two history rows and
     * makes saveAll write an Initiated row followed by a Completed row. saveAll sets it back to
     * false after the first row is written.
     */
    private boolean firstTimeScreening = false;

    /**
     * diabetesData holds the stored form values found under "611" (decoded when encryption is on),
     * and prepareTxnNumbers compares it with diabetesFormJson to detect a change. recordJson is
     * the whole stored data object, and "611" is replaced in it before saving. personalHistoryJson
     * and personalDiabetesData play the same roles for the "913" entry of personalHistoryRecord.
     */
    private JSONObject diabetesData = new JSONObject(), personalDiabetesData = new JSONObject(), personalHistoryJson = new JSONObject(), recordJson = new JSONObject(), diabetesFormJson = new JSONObject();
    /**
     * Read once at the start of createView, before any load, because the load and save steps
     * decode or encode JSON through CipherHelper only when this is true.
     */
    private boolean encryptionEnabled = false;
    /**
     * Empty until a rescreen replaces the current screening. A non-empty value makes saveAll
     * deactivate the follow-ups linked to that older screening id.
     */
    private String previousScreeningId = "";
    /**
     * Set from the reason spinner when a rescreen is confirmed with Yes. While it is non-empty,
     * startNewScreening passes 2 instead of 1 to generateScreeningId.
     */
    private String rescreenReasonText = "";
    // Fields
    private Date rescreenDueDate,birthDate, screeningDate;
    private Boolean rescreenRequested=false;

    /**
     * Table names used as keys, both for the counts map in prepareTxnNumbers and for getSyncInfo
     * before each write in saveAll.
     */
    String screeningTable = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTable = DatabaseTableConfig.extractTableName(health_record.class);
    String screeningHistoryTable = DatabaseTableConfig.extractTableName(screening_history.class);
    String followUpTable = DatabaseTableConfig.extractTableName(follow_up.class);
    /**
     * showReferralAdvice sets referRequired and atRiskFlag, and the code in this class only ever
     * sets them to true. Once set, they stay set for later save attempts on the same form
     * instance.
     */
    boolean referRequired = false;
    boolean atRiskFlag = false;
    /**
     * Set by saveDiabetesScreening when the screening's action id is below "SHC Examination
     * Initiated". It controls whether the screening row is written and whether referral follow-ups
     * are counted and created.
     */
    boolean newScreeningFlag = false;
    /**
     * Set only in prepareTxnNumbers, when a new S or R follow-up has to be created. createFollowUp
     * does nothing unless it is true.
     */
    boolean followUpNeeded = false;
    /**
     * healthRecordChanged gates all health record writes in saveAll. screeningCompletedChanged
     * adds a Completed history row for an existing screening that has none yet. prepareTxnNumbers
     * sets both.
     */
    boolean healthRecordChanged = false;
    boolean screeningCompletedChanged = false;

    /**
     * context is later cast to Activity to get its layout inflater, so it must be an Activity.
     */
    public DiabetesForm(Context context) {
        this.context = context;
    }

    /**
     * The listener is registered before the picker opens so that the chosen date reaches
     * onDateSelected. The fourth date argument switches between birthDate and rescreenDueDate, and
     * the upper bound is always now. For example, if daysBetween(rescreenDueDate, today) returns
     * 120, which is more than 90, birthDate is passed. If it returns 30, rescreenDueDate is
     * passed.
     */
    private void showDatePicker() {
        DatePickerHelper.setDateListener(this::onDateSelected);

        if(rescreenDueDate!=null) {
            Date currentDate = DateUtilsKt.parseDate(DateUtils.todayDate(), "yyyy-MM-dd");
            if(DateUtilsKt.daysBetween(rescreenDueDate,currentDate)>90){
                DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(),true, dateInput, screeningDate,birthDate,new Date());
            }else {
                DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(),true, dateInput, screeningDate,rescreenDueDate,new Date());
            }

        }
        else {
            DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(),true, dateInput, screeningDate,birthDate,new Date());
        }

    }

    /**
     * Decides the status attribute and whether to save. collectFormData runs first so that
     * diabetesFormJson holds the current inputs for any path that saves. If referral is Yes, the
     * screening is saved at once as "Suspected And Referred" with no dialog. Otherwise refer and
     * at-risk flags are read from stored records and then from the form.
     */
    private void showReferralAdvice() {
        collectFormData();
        if (referralYes.isChecked()){
            screening.setAttributeId(ScreeningUtils.statusCodes.get("Suspected And Referred"));
            saveDiabetesScreening();
            return;
        }

        // look for refer / at-risk flags recorded for diabetes
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery(
                "SELECT data FROM health_record WHERE screening_type_id=10 AND individual_id = ?",
                new String[]{String.valueOf(individual.getId())});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    try {
                        JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("data")));
                        // Stored data is coded when encryption is on, so it is decoded before its
                        // keys are compared by name.
                        if (encryptionEnabled) {
                            json = CipherHelper.toTerms(json);
                        }
                        Iterator<String> screeningTypes = json.keys();
                        while (screeningTypes.hasNext()) {
                            JSONObject screeningRecord = json.getJSONObject(screeningTypes.next());
                            Iterator<String> displayKeys = screeningRecord.keys();
                            while (displayKeys.hasNext()) {
                                String key = displayKeys.next();
                                // optInt gives 0 for a missing or non-numeric value, so only keys
                                // whose value is 1 count. Keys containing "Count" are skipped. For
                                // example, {"x":{"Diabetes-AtRisk":1,"Diabetes-Refer":0}} sets
                                // only atRiskFlag.
                                if (screeningRecord.optInt(key) == 1) {
                                    if (!key.contains("Count")) {
                                        if (key.equals("Diabetes-Refer")) {
                                            referRequired = true;
                                        } else if (key.equals("Diabetes-AtRisk")) {
                                            atRiskFlag = true;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A row that fails to parse is logged and the loop moves on to the next
                        // row. The flags from earlier rows are kept.
                        new ErrorLogger("JSON Exception", e);
                    }
                }
                while (cursor.moveToNext());
            }
            // The cursor is closed after the loop, whether or not any row was found.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Being under treatment, or having reached maxScreenCount recent diabetes screenings,
        // forces the refer branch whatever the stored flags say.
        if(underTreatmentYes.isChecked() || ScreeningUtils.countRecentScreenings(ScreeningUtils.diseaseCodes.get("Diabetes"),individual.getId()) >= ScreeningUtils.maxScreenCount) {
            referRequired = true;
        }

        // The refer branch takes priority over at-risk. Its OK button only closes the dialog, so
        // this branch saves nothing and the form stays open.
        if (referRequired) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
            alertDialogBuilder.setTitle(MainActivity.getInstance2().getString(R.string.refer_patient));
            alertDialogBuilder.setMessage(MainActivity.getInstance2().getString(R.string.refer_patient_message));
            alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), (dialog, which) -> onDialogCancel(dialog, which));

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (atRiskFlag) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
            alertDialogBuilder.setTitle(MainActivity.getInstance2().getString(R.string.recommendation));
            alertDialogBuilder.setMessage(MainActivity.getInstance2().getString(R.string.advice_for_lifestyle_modification));
            alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), (dialog, which) -> {
                dialog.cancel();
                screening.setAttributeId(ScreeningUtils.statusCodes.get("At Risk"));
                saveDiabetesScreening();
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            screening.setAttributeId(ScreeningUtils.statusCodes.get("Within Normal Range"));
            saveDiabetesScreening();
        }
    }

    /**
     * Builds the form. The order matters: the DAOs and bindViews must be ready before
     * loadPersonalHistory, loadHealthRecord or startNewScreening run, because those methods write
     * into the bound widgets. Checking a radio there also fires the listeners that bindViews
     * attached.
     */
    public View createView() {
        encryptionEnabled = CipherHelper.isEhrEnabled();
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.diabetes, null);

        individual = PatientLandingFragment.getInstance().getIndividual();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        screeningHistoryDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningHistoryDao();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
        // Used as the date picker's lower bound unless a rescreen due date applies.
        birthDate = DateUtilsKt.getMinDateForDatePicker(individual.getEnrollmentDate());

        // Binding views
        bindViews(view);

        try {
            // Newest first, so records.get(0) is the latest health_record of type 903 for this
            // individual, skipping rows whose ind_state is 2.
            List<health_record> records = healthRecordDao.queryBuilder().orderBy("created_time", false)
                    .where()
                    .eq("individual_id", individual.getId())
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 903)
                    .query();
            if (records != null && records.size() > 0) {
                personalHistoryRecord = records.get(0);
                loadPersonalHistory();
            } else {
                // The new record is not stored here. saveAll writes it only when the health record
                // changed and one of the under-treatment radios is checked.
                personalHistoryRecord = new health_record();
                personalHistoryRecord.setId(UUID.randomUUID().toString());
                personalHistoryRecord.setIndividualId(individual);
                personalHistoryRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
                personalHistoryRecord.setHealthRecordTypeId(903);
                personalHistoryRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                personalHistoryRecord.setCreatedTime(new Date());
            }

            // Ordered by screened_date descending with limit 1, so at most one diabetes screening
            // comes back. Rows whose ind_state is 2 are skipped.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("screened_date", false)
                    .limit(1L)
                    .where()
                    .eq("individual_id", individual.getId())
                    .and()
                    .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Diabetes"))
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();

            if (screenings.size() > 0) {
                screenings.sort(ScreeningSorter.getComparator());
                screening = screenings.get(0);
                // Finds the diabetes health record that belongs to the loaded screening, newest
                // first.
                List<health_record> records1 = healthRecordDao.queryBuilder().orderBy("created_time", false)
                        .where()
                        .eq("individual_id", individual.getId())
                        .and()
                        .raw("( ind_state IS NULL OR ind_state != 2)")
                        .and()
                        .eq("screening_id", screening.getId())
                        .and()
                        .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Diabetes"))
                        .query();


                // Records the loaded action name as the baseline for the state-change checks made
                // at save time.
                screeningStatus = screening.getWorkflowActionId().getAction();
                if (records1 != null && records1.size() > 0) {
                    healthRecord = records1.get(0);
                    loadHealthRecord();
                } else {
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
                    healthRecord.setHealthRecordTypeId(601);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                    new StringBuilder().append("getView: ").append(Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId()));
                    referralYes.setChecked(Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId()));
                    if (referralYes.isChecked()) {
                        // Maps the workflow id onto spinner positions 1 to 3. For example, an id
                        // of 3350 is not below 3301 but is below 3401, so position 2 is chosen.
                        // The referral controls are then locked, since the referral has already
                        // been made.
                        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < 3301)
                            referredToSpinner.setSelection(1);
                        else if(Integer.parseInt(screening.getWorkflowActionId().getId()) < 3401)
                           referredToSpinner.setSelection(2);
                        else
                           referredToSpinner.setSelection(3);
                        referralNo.setEnabled(false);
                        referralYes.setEnabled(false);
                        referredToSpinner.setEnabled(false);
                        referredToOtherInput.setEnabled(false);
                        referredToOtherInput.setFocusable(false);
                    }
                }

                // if screening date is already present, load it and disable widget
                screeningDate = screening.getScreenedDate();
                // A saved date is shown as dd-MM-yyyy and can't be changed, which keeps the
                // screened date of an existing screening fixed.
                if (screeningDate != null) {
                    dateInput.setText(new SimpleDateFormat("dd-MM-yyyy").format(screeningDate));
                    dateInput.setEnabled(false);
                }

                // Up to "Screening Completed", the status text is the name of the attribute in
                // statusCodes. Past that stage, it is the workflow action name.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("Screening Completed").getId()))
                    ScreeningFragment.getInstance().setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId()));
                else
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());

                // Rescreen Button
                if (!ScreeningUtils.needsRescreen(screening, 1)) {
                    rescreenButton.setEnabled(false);
                    if (ProcedureCodes.INSTANCE.getCodes().contains(screening.getWorkflowActionId().getId())) {
                        rescreenMessage = String.format("%s", context.getResources().getString(R.string.rescreen_under_treatment_message));
                    } else {
                        rescreenMessage = String.format(
                                "%s %s",
                                context.getResources().getString(R.string.next_rescreen_eligible_date),
                                DateUtilsKt.getFinancialYear(screening.getScreenedDate())
                        );
                    }

                } else {
                    rescreenDueDate = DateUtilsKt.getFinancialYearStartDate(screening.getScreenedDate());
                    rescreenMessage = String.format("%s %s", context.getResources()
                            .getString(R.string.rescreen_due), DateUtilsKt.formatScreenedDate(screening.getScreenedDate()));
                }
            } else {
                // no screening yet, start a new one
                startNewScreening();
            }
        } catch (SQLException e) {
            // A query failure is rethrown unchecked, so the view is not built. A parse failure is
            // only logged and the rest of createView still runs.
            throw new RuntimeException(e);
        } catch (ParseException e) {
            new ErrorLogger("Parse Exception", e);
        }

        // referred beyond the sub-centre: screening continues in the portal
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
            alertDialogBuilder.setMessage(MainActivity.getInstance2().getString(R.string.portal_screened_message));
            alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), (dialog, which) -> {
                dialog.cancel();
                ScreeningFragment.getInstance().showFollowupAction();
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            ScreeningFragment.getInstance().showFollowupAction();
        }

        // The follow-up button stays visible only when the screening already has a completed
        // history.
        if (!ScreeningUtils.hasCompletedScreening(screening.getId())) {
            followUpButton.setVisibility(View.GONE);
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));

        new StringBuilder().append("getView: wf action id: ").append(screening.getWorkflowActionId().getId());

        // A workflow id in the procedure code list locks under treatment to Yes. Checking it fires
        // onUnderTreatmentChanged, which either disables the referral radios or checks Yes and
        // locks them.
        if (ProcedureCodes.INSTANCE.getCodes().contains(screening.getWorkflowActionId().getId())) {
            underTreatmentYes.setChecked(true);
            underTreatmentYes.setEnabled(false);
            underTreatmentNo.setEnabled(false);
        }

        // Past the SHC stage, the referral choice is locked whatever the earlier steps did.
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {
            setReferralEnabled(false);
        }

        return view;
    }

    /**
     * Looks up every widget and attaches its listener. The layout listener removes itself on first
     * use, so the scroll to the top happens only after the first layout pass.
     */
    public void bindViews(View view) {
        scrollView = view.findViewById(R.id.scroll_view_diabetic);
        scrollView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                });
        // Screening date
        nextScreenText = view.findViewById(R.id.diabetes_next_screen);
        rescreenButton = view.findViewById(R.id.diabetes_rescreening);
        rescreenButton.setOnClickListener(this::onRescreenClick);

        ImageButton rescreeninfoButton=view.findViewById(R.id.diabetes_rescreen_info);
        rescreeninfoButton.setOnClickListener(this::onRescreenInfoClick);

        dateInput = view.findViewById(R.id.diabetes_date_value);
        // The date field is not focusable, so tapping it opens the picker rather than a keyboard.
        dateInput.setFocusable(false);
        dateInput.setOnClickListener(this::onDateClick);

        // Screening details
        fastingSugarInput = view.findViewById(R.id.diabetes_fasting_sugar_value);
        // Gives live feedback on the fasting value. Empty text resets the background. A value
        // outside 40 to 600 gets the error background. A value within range gets a normal
        // background, with red text from 120 upward. For example, 150 shows red text on a normal
        // background, and 35 shows the error background with the text colour unchanged.
        fastingSugarInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if(fastingSugarInput.getText().toString().isEmpty()){
                    fastingSugarInput.setBackgroundResource(R.drawable.textfield_selector);
                }else {
                    Integer fastingSugarValue = Integer.valueOf(fastingSugarInput.getText().toString());
                    if (!InputValidator.isInRange(40, 600, fastingSugarValue)) {
                        fastingSugarInput.setBackgroundResource(R.drawable.textfield_selector_error);
                    } else {
                        fastingSugarInput.setBackgroundResource(R.drawable.textfield_selector);
                        if(fastingSugarValue>=120){
                            fastingSugarInput.setTextColor(Color.RED);
                        }else {
                            fastingSugarInput.setTextColor(Color.BLACK);
                        }
                    }
                }
            }
        });
        hba1cInput = view.findViewById(R.id.diabetes_hba1c_value);
        // Any edit clears the error background that validateForm may have set.
        hba1cInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hba1cInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
        existingYesNoGroup = view.findViewById(R.id.diabetes_existing_yes_no);
        referredToLabel = view.findViewById(R.id.diabetes_referred_to);
        underTreatmentGroup = view.findViewById(R.id.diabetes_under_treatment_yes_no);
        underTreatmentYes = view.findViewById(R.id.diabetes_under_treatment_yes);
        underTreatmentNo = view.findViewById(R.id.diabetes_under_treatment_no);
        referralGroup = view.findViewById(R.id.diabetes_referral_yes_no);
        referralYes = view.findViewById(R.id.diabetes_referral_yes);
        referralNo = view.findViewById(R.id.diabetes_referral_no);
        referredToSpinner = view.findViewById(R.id.diabetes_referred_to_value);

        // The spinner starts disabled and is enabled only when referral Yes is checked, in
        // onReferralChecked.
        referredToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        referredToSpinner.setEnabled(false);
        referredToOtherLabel = view.findViewById(R.id.diabetes_referred_to_other);
        referredToOtherInput = view.findViewById(R.id.diabetes_referred_to_other_value);
        remarksInput = view.findViewById(R.id.diabetes_remarks_value);
        remarksInput.setOnTouchListener(this::onRemarksTouch);

        // bind buttons
        followUpButton = view.findViewById(R.id.diabetes_followup);
        followUpButton.setOnClickListener(this::onFollowUpClick);
        backButton = view.findViewById(R.id.diabetes_back);
        backButton.setOnClickListener(DiabetesForm::onBackClick);
        saveButton = view.findViewById(R.id.diabetes_save);
        // A disabled fasting field means the form was loaded read-only by disableForm, so Save
        // just returns to the landing screen. Otherwise the form must pass validateForm before
        // confirmSave. A second quick click only shows a toast.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!fastingSugarInput.isEnabled()) {
                    ScreeningFragment.getInstance().loadLanding();
                } else {
                    if (!validateForm()) {
                        Toast.makeText(context, MainActivity.getInstance2().getString(R.string.mandatory_data), Toast.LENGTH_LONG).show();
                        return;
                    }

                    confirmSave();
                }
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });

        // Both listeners are attached after the initial setup, so the widget calls in bindViews do
        // not fire them, but later setChecked calls from the load methods do.
        underTreatmentYes.setOnCheckedChangeListener(this::onUnderTreatmentChanged);
        referralYes.setOnCheckedChangeListener(this::onReferralChecked);
        referredToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                // Free text is allowed only when the selected item reads "Other", compared
                // ignoring case. Any other choice disables the field and clears its text.
                if (String.valueOf(referredToSpinner.getSelectedItem()).equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
                    referredToOtherInput.setEnabled(true);
                } else {
                    referredToOtherInput.setEnabled(false);
                    referredToOtherInput.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        referredToOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                referredToOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });
    }

    /**
     * Counts active follow-ups of the given type for this individual and diabetes. A query error
     * is printed and treated as no match, which makes callers create a new follow-up.
     */
    public boolean hasActiveFollowUpType(String type) {
        try {
            return followUpDao.queryBuilder().where()
                    .eq("individual_id", individual.getId()).and()
                    .eq("active", true).and()
                    .eq("type", type).and()
                    .eq("disease_type_id", ScreeningUtils.diseaseCodes.get("Diabetes"))
                    .countOf() > 0;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    // region On Item Clicked
    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Shows whatever message createView last set.
     */
    private void onRescreenInfoClick(View v){
        Toast.makeText(MainActivity.getInstance2(),rescreenMessage,Toast.LENGTH_LONG).show();
    }

    private void onDateClick(final View view) {
        showDatePicker();
    }

    /**
     * Keeps the chosen date for saving and clears any error background that validateForm set.
     */
    private void onDateSelected(Date date) {
        screeningDate = date;
        dateInput.setBackgroundResource(R.drawable.textfield_selector);
    }

    private void onFollowUpClick(View v) {
        ScreeningUtils.sendFollowUpNotification(MainActivity.getInstance2(), individual.getId(), ScreeningUtils.diseaseCodes.get("Diabetes"));
    }

    private static void onBackClick(View v) {
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Clears the inputs and the form JSON for a fresh screening. diabetesData becomes empty, so
     * any filled form counts as changed in prepareTxnNumbers. The personal history JSON is kept,
     * and loadPersonalHistory re-checks the under-treatment radio from it after enableForm.
     */
    private void resetForm() {
        screeningDate = null;
        dateInput.setText("");
        hba1cInput.setText("");
        fastingSugarInput.setText("");
        referredToOtherInput.setText("");
        remarksInput.setText("");
        existingYesNoGroup.clearCheck();
        underTreatmentGroup.clearCheck();
        referralGroup.clearCheck();
        referredToSpinner.setSelection(0);

        diabetesData = new JSONObject();

        recordJson = new JSONObject();
        diabetesFormJson = new JSONObject();
        enableForm();
        loadPersonalHistory();
    }

    /**
     * The loaded-record path calls this. The disabled fasting field is what the Save click checks
     * to decide whether to skip saving.
     */
    private void disableForm() {
        dateInput.setEnabled(false);
        fastingSugarInput.setEnabled(false);
        hba1cInput.setEnabled(false);
        referredToLabel.setEnabled(false);
        underTreatmentYes.setEnabled(false);
        underTreatmentNo.setEnabled(false);
        referralYes.setEnabled(false);
        referralNo.setEnabled(false);
        referredToSpinner.setEnabled(false);
        referredToOtherLabel.setEnabled(false);
        referredToOtherInput.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    private void setReferralEnabled(boolean enable){
        referralYes.setEnabled(enable);
        referralNo.setEnabled(enable);
    }

    /**
     * The spinner and the "other" field are left as they are, since their state follows the
     * referral listener.
     */
    private void enableForm() {
        dateInput.setEnabled(true);
        fastingSugarInput.setEnabled(true);
        hba1cInput.setEnabled(true);
        underTreatmentYes.setEnabled(true);
        underTreatmentNo.setEnabled(true);
        referralYes.setEnabled(true);
        referralNo.setEnabled(true);
        remarksInput.setEnabled(true);
    }

    /**
     * Past the SHC stage, the referral radios stay locked. Otherwise, under treatment Yes forces
     * referral Yes and locks it. Clearing under treatment clears the referral choice and unlocks
     * it.
     */
    private void onUnderTreatmentChanged(CompoundButton buttonView, boolean isChecked) {

        if (screening != null && Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId()))
            setReferralEnabled(false);
        else if (isChecked) {
            referralYes.setChecked(true);
            setReferralEnabled(false);
        } else {
            referralGroup.clearCheck();
            setReferralEnabled(true);
        }
    }

    /**
     * Turning referral off also resets the spinner to position 0, which in turn clears and
     * disables the "other" field.
     */
    private void onReferralChecked(CompoundButton b, boolean referralYes) {

        if(referralYes){
            referredToSpinner.setEnabled(true);
            referredToLabel.setEnabled(true);
        }
        else {
            referredToSpinner.setSelection(0);
            referredToSpinner.setEnabled(false);
            referredToLabel.setEnabled(false);
        }
    }

    /**
     * Builds and stores one follow-up, but only when prepareTxnNumbers set followUpNeeded. Type 1
     * makes an S follow-up due 30 days after screeningDate. Any other value makes an R follow-up
     * due 180 days after it. For example, a screening on day D with type 3 gives due date D+180.
     * screeningDate must already be set.
     */
    private void createFollowUp(int followUpType) {
        follow_up followUp = new follow_up();
        Calendar followUpDate = new GregorianCalendar();
        followUpDate.setTime(screeningDate);

        if (followUpNeeded) {
            if (followUpType == 1) { // referred
                followUp.setType(AppConstants.ScreeningCategory.S.toString());
                followUp.setReason("Suspected And Referred");
                followUpDate.add(Calendar.DATE, 30);
            } else { // at risk
                followUp.setType(AppConstants.ScreeningCategory.R.toString());
                followUp.setReason("At Risk");
                followUpDate.add(Calendar.DATE, 180);
            }

            // Takes the next sync numbers for the follow-up table just before the row is written,
            // in step with the count from prepareTxnNumbers.
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
            followUp.setId(UUID.randomUUID().toString());
            followUp.setIndividualId(individual);
            followUp.setScreeningId(screening);
            followUp.setDiseaseTypeId("" + ScreeningUtils.diseaseCodes.get("Diabetes"));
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
            // The due date is stored as a yyyy-MM-dd string in an English locale.
            followUp.setDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(followUpDate.getTime()));
            followUpDao.createOrUpdate(followUp);
        }
    }

    // Select Rescreen Reason
    private void onRescreenClick(View view) {
        try {
            Date d1 = new Date();
            List<health_record> peRecords = ScreeningFragment.getInstance().getCbacRecords();
            List<health_record> examRecords = ScreeningFragment.getInstance().getExamRecords();

            if(peRecords!=null && peRecords.size()>0){
                if(examRecords!=null && examRecords.size()>0) {

                    JSONObject jsonObject = new JSONObject(peRecords.get(0).getData()).getJSONObject("911");
                    long diff;
                    if (jsonObject.has(CbacFieldNames.getCbacCurDate())) {
                        Date d2 = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(jsonObject.optString(CbacFieldNames.getCbacCurDate()));
                        diff = d1.getTime() - d2.getTime();
                    } else {
                        Date d2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(peRecords.get(0).getCreatedTime());
                        diff = d1.getTime() - d2.getTime();
                    }
                    // days since the last screening
                    long diff2 = d1.getTime() - screening.getScreenedDate().getTime();

                    // CBAC older than 182 days: ask for a new one
                    if (diff / (24 * 60 * 60 * 1000) >= (6 * 30 + 2)) {
                        showCbacPending();
                    } else {
                        if (diff2 / (24 * 60 * 60 * 1000) < (6 * 30 + 2)) {
                            Dialog dialog6 = new Dialog(MainActivity.getInstance2());

                            dialog6.setContentView(R.layout.dialog_re_screen_reason);

                            dialog6.setTitle(R.string.lbl_confirm_re_screening);
                            dialog6.setCancelable(true);
                            dialog6.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            RadioGroup radioGroup = dialog6.findViewById(R.id.rg_rescreening_reason);
                            // The reason spinner starts disabled, and choosing Yes in the dialog
                            // enables it.
                            radioGroup.setOnCheckedChangeListener(rescreenReasonListener);

                            RadioButton yes = dialog6.findViewById(R.id.rb_re_screening_reason_yes);
                            RadioButton no = dialog6.findViewById(R.id.rb_re_screening_reason_no);

                            rescreenReasonSpinner = dialog6.findViewById(R.id.sp_re_screen_reason);
                            rescreenReasonSpinner.setEnabled(false);
                            ArrayAdapter<String> rescreenReasonAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                                    context.getResources().getStringArray(R.array.rescreenReason));
                            rescreenReasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            rescreenReasonSpinner.setAdapter(rescreenReasonAdapter);

                            dialog6.show();
                            Button declineButton = dialog6.findViewById(R.id.btn_re_screen_reason_submit);
                            // Submit hands both radio buttons over so that onRescreenSubmit can
                            // tell no choice, No and Yes apart. Cancel only dismisses.
                            declineButton.setOnClickListener(x -> onRescreenSubmit(yes, no, dialog6, x));
                            Button noButton = dialog6.findViewById(R.id.btn_re_screen_reason_cancel);
                            noButton.setOnClickListener(x -> dismissDialog(dialog6, x));
                        } else {
                            nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                            previousScreeningId = screening.getId();
                            startNewScreening();
                        }
                    }
                }
                else {
                    ScreeningUtils.showRescreenPeExamDialog();
                }
            }
            else{
                showCbacPending();
            }
        } catch (ParseException | JSONException e) {
            // A parse or JSON error is logged, and no dialog or new screening follows.
            new ErrorLogger(e.getMessage());
        }
    }

    /**
     * With no choice made, it shows a toast and keeps the dialog open. No closes the dialog with
     * the current screening unchanged. Yes records the reason and the old screening id, then
     * starts a new screening.
     */
    private void onRescreenSubmit(RadioButton yes, RadioButton no, Dialog dialog, View x) {

        if (!yes.isChecked() && !no.isChecked()) {
            Toast.makeText(MainActivity.getInstance2(), "Please Select Yes/No", Toast.LENGTH_LONG).show();
        } else if (no.isChecked()) {
            dialog.dismiss();
        } else {
            try {
                rescreenReasonText = rescreenReasonSpinner.getSelectedItem().toString();
                previousScreeningId = screening.getId();
                // startNewScreening resets the form JSON, so the reason is added after it.
                startNewScreening();
                diabetesFormJson.put("rescreen_reason", rescreenReasonText);
            } catch (JSONException jsonException) {
                new ErrorLogger("JSON Exception", jsonException);
            }
            nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
            dialog.dismiss();
        }
    }

    private final RadioGroup.OnCheckedChangeListener rescreenReasonListener = this::onRescreenReasonChanged;

    /**
     * Yes enables the reason spinner and No disables it again. The selected reason is read only
     * when Submit is pressed.
     */
    private void onRescreenReasonChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_re_screening_reason_yes:
                rescreenReasonSpinner.setEnabled(true);
                rescreenReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        rescreenReasonSpinner.setSelection(i);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }

                });
                break;
            case R.id.rb_re_screening_reason_no:
                rescreenReasonSpinner.setEnabled(false);
                break;
        }
    }


    /**
     * Handles a touch release on the right-hand drawable of the remarks field. When the touch x is
     * within that drawable's width of the field's right edge, speech input starts with request
     * code 1002 and the event is consumed. Other touches return false and go to the normal
     * handling.
     */
    private boolean onRemarksTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getRawX() >= (remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width())) {
                ScreeningUtils.startSpeechInput(1002, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
        }

        return false;
    }

    /**
     * Only a new referral, made before the SHC stage, needs confirmation. The message gains an
     * extra line when no history records exist. Yes continues to showReferralAdvice, and No only
     * closes the dialog.
     */
    private void confirmSave() {
        if (referralYes.isChecked() && Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {

            String confirmationMessage = MainActivity.getInstance2().getString(R.string.referral_confirmation);
            if (ScreeningFragment.getInstance().getHistoryRecords() == null || ScreeningFragment.getInstance().getHistoryRecords().size() == 0) {
                confirmationMessage = confirmationMessage + "\n" + MainActivity.getInstance2().getString(R.string.personal_history_completion);
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
            alertDialogBuilder.setTitle(MainActivity.getInstance2().getString(R.string.are_you_sure));
            alertDialogBuilder.setMessage(confirmationMessage);
            alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), (dialog, which) -> onConfirmSave(dialog, which));
            alertDialogBuilder.setNegativeButton(MainActivity.getInstance2().getString(R.string.no),
                    (dialog, id) -> onCancelClick(dialog, id));

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            showReferralAdvice();
        }

    }

    /**
     * Reads entry "913" of the record, decoding it when encryption is on, and sets the
     * under-treatment radio from prsnlDibtsUT. Checking Yes also fires onUnderTreatmentChanged,
     * which can lock referral. A missing key leaves both radios as they were.
     */
    private void loadPersonalHistory() {
        if (personalHistoryRecord != null && personalHistoryRecord.getData() != null) {
            try {
                personalHistoryJson = new JSONObject(personalHistoryRecord.getData());
                if (personalHistoryJson.has("913")) {
                    personalDiabetesData = personalHistoryJson.getJSONObject("913");
                    if (encryptionEnabled) {
                        personalDiabetesData = CipherHelper.toTerms(personalDiabetesData);
                    }
                    if (personalDiabetesData.has("prsnlDibtsUT")) {
                        if (personalDiabetesData.optBoolean("prsnlDibtsUT")) {
                            underTreatmentYes.setChecked(true);
                        } else {
                            underTreatmentNo.setChecked(true);
                        }
                    }
                }
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception", e);
            }
        }
    }

    /**
     * Fills the widgets from entry "611" of the saved record. If the date text fails to parse,
     * screeningDate keeps its old value but the text is still shown. At the end, referral Yes is
     * set from the workflow id, which overrides the isRefer value, and then the whole form is
     * disabled.
     */
    private void loadHealthRecord() {
        try {
            recordJson = new JSONObject(healthRecord.getData());
            if (recordJson.has("611")) {
                diabetesData = recordJson.getJSONObject("611");
                if (encryptionEnabled) {
                    diabetesData = CipherHelper.toTerms(diabetesData);
                }

                // Disease Information
                String dateString = diabetesData.optString("date");
                try {
                    Date possibleScreeningDate = new SimpleDateFormat("dd-MM-yyyy").parse(dateString);
                    screeningDate = possibleScreeningDate;
                } catch (ParseException e) {
                    new ErrorLogger("Parse Exception", e);
                }

                dateInput.setText(dateString);
                fastingSugarInput.setText(diabetesData.optString("fstngBldSgr"));
                hba1cInput.setText(diabetesData.optString("hba1c"));
                remarksInput.setText(diabetesData.optString("remarks"));

                String referredTo = diabetesData.optString("refTo");
                if (referredTo != null) {
                    // Turns the stored key into a spinner position by looking it up in the key
                    // array that sits parallel to the display array.
                    int referredIndex = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.referred_to_options_key, referredTo);
                    ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options, referredIndex);
                    referredToSpinner.setSelection(referredIndex);
                }
                referredToOtherInput.setText(diabetesData.optString("refOther"));
                // An explicit isRefer of false selects No. A missing key leaves the referral
                // radios as they were.
                if (diabetesData.has("isRefer") && !diabetesData.optBoolean("isRefer")) {
                    referralNo.setChecked(true);
                    referralYes.setEnabled(true);
                    referralYes.setChecked(false);
                    referredToSpinner.setEnabled(false);
                    referredToOtherInput.setEnabled(false);
                    referredToOtherInput.setFocusable(false);
                }
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }

        boolean temp = Integer.parseInt(screening.getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId());
        referralYes.setChecked(temp);
        disableForm();
    }

    /**
     * Returns false if any check fails, and marks each failing field. The date check runs first
     * and its else sets status to true, so only later checks can lower the result. For example, a
     * fasting value of "35" is flagged below 40, and an HbA1c value of "120" is flagged above 100.
     */
    private boolean validateForm() {
        boolean status = true;
        if (dateInput.getText().toString() == null || dateInput.getText().toString().equalsIgnoreCase("")) {
            dateInput.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }
        else {
            status = true;
        }
        if (fastingSugarInput.getText().toString() == null || fastingSugarInput.getText().toString().equalsIgnoreCase("")) {
            fastingSugarInput.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }

        if (!TextUtils.isEmpty(fastingSugarInput.getText()) && Integer.parseInt(fastingSugarInput.getText().toString()) < 40) {
            fastingSugarInput.setError(MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.diabetes_fasting_sugar) + " " + MainActivity.getInstance2().getString(R.string.cannot_be_less) + " 40");
            fastingSugarInput.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }
        if (!TextUtils.isEmpty(fastingSugarInput.getText()) && Integer.parseInt(fastingSugarInput.getText().toString()) > 600) {
            fastingSugarInput.setError(MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.diabetes_fasting_sugar) + " " + MainActivity.getInstance2().getString(R.string.cannot_be_more) + " 600");
            fastingSugarInput.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }
        if (!hba1cInput.getText().toString().isEmpty() && (Float.parseFloat(hba1cInput.getText().toString()) > 100 || Float.parseFloat(hba1cInput.getText().toString()) < 0)) {
            hba1cInput.setError(MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.diabetes_hbac_error));
            hba1cInput.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }
        // With referral Yes and no destination chosen, the toast is shown again on each timer tick
        // for about two seconds.
        if (referralYes.isChecked() && referredToSpinner.getSelectedItemPosition() == 0) {
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getString(R.string.referred_to) + " " + MainActivity.getInstance2().getString(R.string.is_required), Toast.LENGTH_SHORT);
            toast.show();
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();
            referredToSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            status = false;
        }

        return status;
    }

    /**
     * Copies the inputs into diabetesFormJson under short keys. Optional fields are written only
     * when they are filled in. prsnlDibtsUT ends up true for Yes and false for No or for no
     * choice, because the first put already stores false.
     */
    private void collectFormData() {
        try {
            // collect numerical data
            diabetesFormJson.put("date", dateInput.getText().toString());
            diabetesFormJson.put("fstngBldSgr", fastingSugarInput.getText().toString());
            diabetesFormJson.put("hba1c", hba1cInput.getText().toString());

            // collect disease data
            if (!remarksInput.getText().toString().isEmpty()) {
                diabetesFormJson.put("remarks", remarksInput.getText().toString());
            }
            if (referredToSpinner.getSelectedItemPosition() > 0) {
                // Stores the key from the parallel key array rather than the shown label, which is
                // what loadHealthRecord looks up when loading.
                String response = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.referred_to_options_key, referredToSpinner.getSelectedItemPosition()));
                diabetesFormJson.put("refTo", response);
            }
            if (!referredToOtherInput.getText().toString().isEmpty()) {
                diabetesFormJson.put("refOther", referredToOtherInput.getText().toString());
            }
            if (referralYes.isChecked()) {
                diabetesFormJson.put("isRefer", true);
            } else if (referralNo.isChecked()) {
                diabetesFormJson.put("isRefer", false);
            }

            // personal history data
            personalDiabetesData.put("prsnlDibtsUT", underTreatmentYes.isChecked());
            if (underTreatmentYes.isChecked()) {
                personalDiabetesData.put("prsnlDibtsUT", true);
            } else if (underTreatmentNo.isChecked()) {
                personalDiabetesData.put("prsnlDibtsUT", false);
            }
            // The rules read the plain form JSON; when encryption is on it is coded afterwards,
            // before it is stored under "611".
            if(encryptionEnabled) {
                ScreeningUtils.applyRules(individual, diabetesFormJson, "" + ScreeningUtils.diseaseCodes.get("Diabetes"));
                diabetesFormJson = CipherHelper.toCodes(diabetesFormJson);
            }
           else {
            ScreeningUtils.applyRules(individual, diabetesFormJson, "" + ScreeningUtils.diseaseCodes.get("Diabetes"));
           }
        } catch (JSONException e) {
            new ErrorLogger("Exception", e);
        }
    }

    /**
     * Counts the rows each table will get from saveAll and passes the counts to SyncManager. It
     * must run after the workflow action is set, since it compares that action with
     * screeningStatus. For example, a first-time screening with no referral, no at-risk flag and
     * an answered under-treatment radio gives screening 1, history 2, health record 2 and
     * follow-up 2 (completing R and completing RES).
     */
    private void prepareTxnNumbers() {
        LinkedHashMap<String, Integer> syncValues = new LinkedHashMap<>();
        int screeningTxn = 0, screeningHistoryTxn = 0, healthRecordTxn = 0, followUpTxn = 0;

        // Check screening objects
        screeningTxn = newScreeningFlag ? 1 : 0;

        // Check follow ups
        if (referralYes.isChecked()) {
            // A screening before the SHC stage takes one number for completing R, and one more
            // for a new S when no active S follow-up exists. An earlier referral takes none.
            if (newScreeningFlag) {
                followUpTxn++;
                if (!hasActiveFollowUpType(AppConstants.ScreeningCategory.S.toString())) {
                    followUpNeeded = true;
                    followUpTxn++;
                }
            }
        }

        // Check health record
        try {
            // Any difference from the loaded data marks the record as changed. The personal
            // history record adds a second count only when an under-treatment radio is checked,
            // which matches the second write in saveAll.
            if (!ScreeningUtils.jsonEquals(diabetesFormJson, diabetesData)) {
                healthRecordChanged = true;
                healthRecordTxn = 1;
                if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked()) {
                    healthRecordTxn = 2;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Check screening history step by step
        // 1. If not first time screening, check if existing screening is complete
        if (!firstTimeScreening) {
            // An existing screening with no completed history gets one Completed row.
            if (!ScreeningUtils.hasCompletedScreening(screening.getId())) {
                screeningCompletedChanged = true;
                screeningHistoryTxn += 1;
            }
        } else {
            // initial and completed history entries
            screeningHistoryTxn = 2;
        }
        // Check if screening state has changed
        if (!screeningStatus.equals(screening.getWorkflowActionId().getAction()) && !screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get("Screening Completed").getAction())) {
            screeningHistoryTxn += 1;
        }

        // Without referral, an at-risk result needs a new R follow-up only if none is active.
        // Otherwise, one update completes any R follow-up.
        if (!referralYes.isChecked()) {
            if (atRiskFlag) {
                if (!hasActiveFollowUpType(AppConstants.ScreeningCategory.R.toString())) {
                    followUpNeeded = true;
                    followUpTxn += 1;
                }
            } else {
                followUpTxn += 1;
            }
        }

        // Counts the RES completion that saveAll always runs.
        followUpTxn ++;
        syncValues.put(screeningTable, screeningTxn);
        syncValues.put(screeningHistoryTable, screeningHistoryTxn);
        syncValues.put(healthRecordTable, healthRecordTxn);
        syncValues.put(followUpTable, followUpTxn);

        SyncManager.getInstance().updateSyncCounts(individual.getId(), syncValues);
    }

    private void onConfirmSave(DialogInterface dialog, int i) {
        dialog.cancel();
        showReferralAdvice();
    }

    // reopen screening
    private void startNewScreening() {
        // set the rescreen value as true
        rescreenRequested = true;

        // set screening object
        screening = new screening();
        screening.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
        screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
        screening.setIndividualId(individual);
        screening.setId(UUID.randomUUID().toString());
        screening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screening.setCreatedTime(new Date());
        if (!TextUtils.isEmpty(rescreenReasonText)) {
            screening.setProgramId(ScreeningUtils.generateScreeningId(individual.getId(), ScreeningUtils.diseaseCodes.get("Diabetes"), 2));
        } else {
            screening.setProgramId(ScreeningUtils.generateScreeningId(individual.getId(), ScreeningUtils.diseaseCodes.get("Diabetes"), 1));
        }
        screening.setAttributeId(ScreeningUtils.statusCodes.get("Within Normal Range"));
        screening.setLatLong(MainActivity.getInstance2().getLocationString());
        screening.setSubcenterId(ScreeningUtils.getSubcenter());
        screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        screening.setTxnTime(new Date());

        health_record record;
        record = new health_record();
        record.setIndividualId(individual);
        record.setId(UUID.randomUUID().toString());
        record.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
        record.setHealthRecordTypeId(601);
        record.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        record.setCreatedTime(new Date());

        // set health record
        healthRecord = record;
        screeningStatus = ScreeningUtils.workflowActions.get("Screening Initiated").getAction();

        // screening history
        screening_history screeningHistory;
        screeningHistory = new screening_history();
        screeningHistory.setId(UUID.randomUUID().toString());
        screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
        screeningHistory.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Initiated"));
        screeningHistory.setIndividualId(individual);
        screeningHistory.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screeningHistory.setCreatedTime(new Date());
        // set screening history
        this.screeningHistory = screeningHistory;

        ScreeningFragment.getInstance().setStatusText("");
        followUpButton.setVisibility(View.GONE);
        resetForm();
        rescreenButton.setEnabled(false);
        firstTimeScreening = true;
    }

    /**
     * Chooses the new workflow action and then saves. Spinner positions 1, 2 and 3 map to PHC,
     * Secondary and DH referral, and any other position falls back to PHC. Without referral, the
     * action becomes Screening Completed. prepareTxnNumbers must follow the action change and come
     * before saveAll, which relies on the flags it sets.
     */
    private void saveDiabetesScreening() {
        final Long t1 = System.currentTimeMillis();

        // in case of first addition of status, we have to set to newScreeningFlag
        if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())) {
            newScreeningFlag = true;
        }

        // if referral is yes, move on to referral path, else move to screening completed
        if (referralYes.isChecked()) {
            // the referred state depends on the referredTo field
            if (referredToSpinner.getSelectedItemPosition() == 1)
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
            else if (referredToSpinner.getSelectedItemPosition() == 2)
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Secondary Referred"));
            else if (referredToSpinner.getSelectedItemPosition() == 3)
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("DH Referred"));
            else
                screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
        } else {
            // set the screening state as screening completed
            screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
        }

        // Prepare transaction numbers
        prepareTxnNumbers();

        new StringBuilder().append("Prepare Txn Numbers--->").append(System.currentTimeMillis() - t1);

        try {
            // When encryption is on, personalDiabetesData is coded before it goes back under
            // "913". diabetesFormJson was already coded in collectFormData.
            if (encryptionEnabled) {
                diabetesData = CipherHelper.toCodes(diabetesData);
                personalDiabetesData = CipherHelper.toCodes(personalDiabetesData);
            }
            recordJson.put("611", diabetesFormJson);
            personalHistoryJson.put("913", personalDiabetesData);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }
        try {
            // All the inserts and updates in saveAll commit or roll back together. If they fail,
            // the error is logged and the form stays.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
                        () -> saveAll(t1));
        } catch (SQLException e) {
            new ErrorLogger(e.getMessage());
            return;
        }
        // The form returns to the landing screen only after the transaction succeeds.
        ScreeningFragment.getInstance().loadLanding();
    }

    /**
     * Runs inside the transaction and returns Void to fit the Callable. Each write takes fresh
     * sync numbers right before it is stored, in the order counted by prepareTxnNumbers. If any
     * DAO call throws, the whole set rolls back.
     */
    private Void saveAll(Long t1) {
        // if New Screening flag is set, save screening
        if (newScreeningFlag) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningTable, 0, individual.getId());
            screening.setLatLong(MainActivity.getInstance2().getLocationString());
            screening.setSubcenterId(ScreeningUtils.getSubcenter());
            screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screening.setTxnTime(new Date());

            screening.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screening.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screening.setScreenedDate(screeningDate);
            screening.setFormDate(screeningDate);
            screeningDao.createOrUpdate(screening);
            new StringBuilder().append("Save Screening--->").append(System.currentTimeMillis() - t1);
        }

        // save health records only if the form data changed
        if (healthRecordChanged) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, individual.getId());
            healthRecord.setData(recordJson.toString());
            healthRecord.setTxnTime(new Date());
            healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecord.setScreeningId(screening);
            healthRecordDao.createOrUpdate(healthRecord);
            new StringBuilder().append("Save DM Health Data--->").append(System.currentTimeMillis() - t1);

            // The row in personalHistoryRecord is written only along with a changed form, and only
            // when an under-treatment answer exists.
            if (underTreatmentYes.isChecked() || underTreatmentNo.isChecked()) {
                SyncInfo syncInfo1 = SyncManager.getInstance().getSyncInfo(healthRecordTable, 0, individual.getId());
                personalHistoryRecord.setData(personalHistoryJson.toString());
                personalHistoryRecord.setTxnTime(new Date());
                personalHistoryRecord.setGlobalTxnNum(syncInfo1.getGlobalTxnNum());
                personalHistoryRecord.setIndvTxnNum(syncInfo1.getIndvTxnNum());
                personalHistoryRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                personalHistoryRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                personalHistoryRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                personalHistoryRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                healthRecordDao.createOrUpdate(personalHistoryRecord);
                new StringBuilder().append("Save PH Health Data--->").append(System.currentTimeMillis() - t1);
            }
        }

        // if First Time Screening is set, we have to save the initial status first
        if (firstTimeScreening) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
            // screening history to reflect initialization
            firstTimeScreening = false;
            screeningHistory.setScreeningId(screening);
            screeningHistory.setScreenedDate(screeningDate);
            screeningHistory.setFormDate(screeningDate);
            screeningHistory.setLatLong(MainActivity.getInstance2().getLocationString());
            screeningHistory.setSubcenterId(ScreeningUtils.getSubcenter());
            screeningHistory.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            screeningHistory.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            screeningHistory.setTxnTime(new Date());
            screeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);

            // create screening completed status
            syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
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
            screeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save First Time History--->").append(System.currentTimeMillis() - t1);
        } else if (screeningCompletedChanged) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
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
            screeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save Screening History Completed--->").append(System.currentTimeMillis() - t1);
        }

        // Create Screening History
        if (!(screeningStatus.equals(screening.getWorkflowActionId().getAction())) && !(screening.getWorkflowActionId().getAction().equals(ScreeningUtils.workflowActions.get("Screening Completed").getAction()))) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(screeningHistoryTable, 0, individual.getId());
            screeningHistory = new screening_history();
            screeningHistory.setId(UUID.randomUUID().toString());
            screeningHistory.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Diabetes"));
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
            screeningHistory.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            screeningHistory.setIndvTxnNum(syncInfo.getIndvTxnNum());
            screeningHistoryDao.createOrUpdate(screeningHistory);
            new StringBuilder().append("Save Screening History--->").append(System.currentTimeMillis() - t1);
        }

        // if previous screening id is modified, we have make all follow ups related to the old screening state to inactive
        if (!previousScreeningId.isEmpty()) {
            ScreeningUtils.deactivateFollowUps(previousScreeningId);
            new StringBuilder().append("Inactive All WP For Old Screening--->").append(System.currentTimeMillis() - t1);
        }

        // Check for follow up
        // if referral flag is checked, we have to determine which follow up should we add
        if (referralYes.isChecked()) {
            // For a screening before the SHC stage, any open R follow-up is closed first and then
            // an S follow-up is created.
            if (newScreeningFlag) {
                // Disable Old R
                SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
                ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.R.toString(), ScreeningUtils.diseaseCodes.get("Diabetes"),syncInfo.getGlobalTxnNum(), syncInfo.getIndvTxnNum(),1);
                new StringBuilder().append("Completed R--->").append(System.currentTimeMillis() - t1);
                // Create new S
                createFollowUp(1);
                new StringBuilder().append("Save S--->").append(System.currentTimeMillis() - t1);
            }
        } else {
            //check for follow up WP R
            if (atRiskFlag) {
                createFollowUp(3);
                new StringBuilder().append("Save R--->").append(System.currentTimeMillis() - t1);
            } else {
                SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
                ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.R.toString(), ScreeningUtils.diseaseCodes.get("Diabetes"), syncInfo.getGlobalTxnNum(), syncInfo.getIndvTxnNum(), 1);
                new StringBuilder().append("Complete R--->").append(System.currentTimeMillis() - t1);
            }
        }
        // The RES completion runs on every save, matching the final count in prepareTxnNumbers.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(followUpTable, 0, individual.getId());
        ScreeningUtils.updateFollowUpTxn(individual.getId(), AppConstants.ScreeningCategory.RES.toString(), ScreeningUtils.diseaseCodes.get("Diabetes"),syncInfo.getGlobalTxnNum(), syncInfo.getIndvTxnNum(), 1);
        new StringBuilder().append("Complete RES--->").append(System.currentTimeMillis() - t1);

        new StringBuilder().append("DM Save--->").append(System.currentTimeMillis() - t1);
        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.diabetes_updated), Toast.LENGTH_SHORT).show();
        return null;
    }

    private static void onCancelClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Asks for a new CBAC. onPendingMessageResult handles the answer.
     */
    private void showCbacPending() {
        new ActionDialogs().showConfirmDialog(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.cbac_pending_message), this::onPendingMessageResult);
    }

    /**
     * An empty result does nothing. OK opens step 1. Any other non-empty result starts a new
     * screening right away, with the old id kept for deactivating its follow-ups.
     */
    private void onPendingMessageResult(String result){
        if(!result.isEmpty()){
            if(result.equalsIgnoreCase(MainActivity.getInstance2().getApplicationContext().getResources().getString(R.string.ok))){
                try {
                    ScreeningFragment.getInstance().openStep(1);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                nextScreenText.setText(MainActivity.getInstance2().getResources().getString(R.string.rescreen_message));
                previousScreeningId = screening.getId();
                startNewScreening();
            }
        }
    }
}
