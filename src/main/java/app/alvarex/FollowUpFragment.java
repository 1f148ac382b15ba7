/*
 * Runs a follow-up form for the patient held by PatientLandingFragment. getView inflates the
 * layout and bindViews wires the fields, hiding sections by the visit type read from that
 * fragment. The newest matching health record then prefills height, weight and BMI, and the
 * follow_up row named by followKey is loaded, or a new one is built. Medicine rows come from the
 * linked screening's history and from the add button, and a prescription photo arrives through the
 * landing fragment's photo listener. validateAndSave checks fields in a fixed order and stops at
 * the first failure. It then writes the screening, the follow-up and sometimes two new follow-ups,
 * and navigates back.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.care.MedicineFollowupRow;

import app.util2.AppConstants;
import app.util2.DateListener;
import app.util2.DatePickerHelper;
import app.util2.DecimalInputFilter;
import app.util2.ScreeningUtils;

import app.help.PatientLandingFragment;

import app.records.FacilityLevel;

import logging.ErrorLogger;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.ormlite.screening_history;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getView is overridden to build the form, so each call inflates a fresh view, rebinds every field
 * and reloads the records; the instance fields below hold whatever the latest call produced.
 */
public class FollowUpFragment extends Fragment {
    static final Dialog followUpDialog = new Dialog(MainActivity.getInstance());
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    private TextView docMessageText;
    private RadioButton phcMedicineYes;
    private EditText dateField;
    private RadioButton medicineCollectedYes;
    private RadioButton medicineGivenYes;
    private LinearLayout medicineContainer;
    private ImageButton addMedicineButton;
    /**
     * Written by the date picker listener and handed back to the picker as its starting value,
     * null until a date is picked; save stores it as the completed date, while validation checks
     * only dateField's text.
     */
    private Date selectedDate;
    private EditText bmiField;
    private EditText systolicField;
    private EditText diastolicField;
    private EditText heightField;
    private EditText rbsField;
    private EditText hbA1cField;
    private RadioButton referralYes;
    private EditText remarkField;
    private EditText weightField;
    private RadioButton exerciseYes;
    private RadioButton dietYes;
    private RadioButton smokingYes;
    private RadioButton alcoholYes;
    private RadioButton adviseVisitYes;
    private TextView reasonText;
    private TextView facilityText;
    private RadioButton visitedMoYes;
    private RadioButton visitedMoNo;
    private RadioButton privateYes;
    private RadioButton privateNo;
    private RadioButton privateTreatmentYes;
    private RadioButton privateTreatmentNo;
    private RadioButton privateNodYes;
    private RadioButton privateNodNo;
    private RadioButton notAvailableYes;
    private RadioButton notAvailableNo;
    private RadioButton notWillingYes;
    private RadioButton notWillingNo;
    private Button saveButton;
    /**
     * Section containers whose visibility bindViews sets from visitType; validateAndSave reads
     * vitalsLayout's visibility to decide whether height and weight are required.
     */
    LinearLayout medicineLayout;
    LinearLayout vitalsLayout;
    LinearLayout consultationLayout;
    LinearLayout lifeStyleLayout;
    /**
     * Taken from PatientLandingFragment in getView; its id keys the health record query, every
     * transaction number drawn at save and the private-treatment count query.
     */
    private individual patient;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao = null;
    /**
     * Holds the result of the followKey lookup and only its first element is used; on a first call
     * a failed query leaves this list empty, which sends getView into the branch that builds a new
     * follow-up.
     */
    List<follow_up> followUpList = new ArrayList<>();
    /**
     * Must be set by getView before validateAndSave runs, because validation parses its disease
     * type id and save writes the response into it.
     */
    follow_up currentFollowUp = null;
    /**
     * Static, so it is shared by every instance and replaced by each getView call that finds a
     * matching record.
     */
    static health_record lastHealthRecord;
    private RuntimeExceptionDao<screening, Integer> screeningDao = null;
    /**
     * Screening linked to the loaded follow-up, or null; when null, save skips the screening
     * update and any follow-ups created for private treatment carry a null screening.
     */
    screening currentScreening = null;
    /**
     * Only the first row added through addMedicineRow gets its capture controls made visible; rows
     * built by createMedicineRow do not read or change this flag.
     */
    private boolean isFirstMedicineRow = true;
    /**
     * Obtained when the fragment is constructed, so the database helper must already exist at that
     * point.
     */
    SQLiteDatabase database = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
    /**
     * Copied from PatientLandingFragment.followType in bindViews; it picks which sections are
     * hidden and whether the hypertension and diabetes readings are required at save (values 0 and
     * 5 only).
     */
    int visitType = 0;
    /**
     * The whole lost-reason block and its two halves; visit types 2 and 3 each hide one half so
     * only the other half stays visible.
     */
    LinearLayout lostReasonLayout,lostReasonPartOne,lostReasonPartTwo;
    /**
     * Must be an Activity, since getView casts it to inflate the layout; it is also the context
     * for medicine rows and the height and weight toasts.
     */
    private Context context;

    public FollowUpFragment(Context context) {
        this.context = context;
    }

    /**
     * Caps the container at 10 rows. The count includes rows prefilled by createMedicineRow, so
     * with 7 history rows the user can add 3 more before the error toast.
     */
    private void addMedicineRow() {
        if (medicineContainer.getChildCount() >= 10) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), "Error: Cannot add more than 10 medicines", Toast.LENGTH_SHORT);
            toast.show();

            // Re-shows the same toast on each tick and again at the end of the two seconds,
            // keeping the message on screen longer than a single short toast; the same pattern
            // recurs for every error below.
            new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();
            return;
        }
        MedicineFollowupRow medicineFollowupRow = new MedicineFollowupRow(this.context);
        View medicineRow = medicineFollowupRow.createView();
        // The flag is cleared at once so later rows skip this block; the image path is built under
        // external storage in a cancer/images folder and handed to the camera launcher.
        if (isFirstMedicineRow) {
            isFirstMedicineRow = false;
            String imgSdcardPath = Environment.getExternalStorageDirectory().toString() + File.separator + "cancer" + File.separator + "images";
            final TextView captureText = (TextView) medicineRow.findViewById(R.id.capture_prescription_text);
            final ImageButton capturePrescription = (ImageButton) medicineRow.findViewById(R.id.capture_prescription);
            capturePrescription.setVisibility(View.VISIBLE);
            captureText.setVisibility(View.VISIBLE);

            // The image button opens the capture dialog and the caption opens the pick dialog;
            // both dialogs end in a launchCamera call whose result updates this same row's button
            // and caption.
            capturePrescription.setOnClickListener(v -> showCaptureDialog(capturePrescription, captureText, imgSdcardPath, v));

            captureText.setOnClickListener(v -> showPickDialog(capturePrescription, captureText, imgSdcardPath, v));
        }
        medicineContainer.addView(medicineRow);
    }

    /**
     * Reads visitType first, because the visibility rules at the end of this method depend on it;
     * it also wires all watchers and listeners, so it must run before the user can interact with
     * the form.
     */
    private void bindViews(View followUpView) {
        visitType = PatientLandingFragment.getInstance().followType;
        dateField = (EditText) followUpView.findViewById(R.id.followup_date_value);
        // Not focusable, so a tap opens the date picker instead of the keyboard and the date can
        // only be entered through the picker.
        dateField.setFocusable(false);
        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateField.setBackgroundResource(R.drawable.textfield_selector);
                // The listener is registered before the picker opens so the chosen date reaches
                // selectedDate; the background is reset to clear any error mark set by
                // validateAndSave.
                DatePickerHelper.setDateListener(new DateListener() {
                    @Override
                    public void onDate(Date date) {
                        selectedDate = date;
                    }
                });
                DatePickerHelper.showDatePickerUntilNow(MainActivity.getInstance(), true, dateField, selectedDate);
                dateField.setBackgroundResource(R.drawable.textfield_selector);

            }
        });

        docMessageText = (TextView) followUpView.findViewById(R.id.followup_doc_message);

        phcMedicineYes = (RadioButton) followUpView.findViewById(R.id.follow_medicine_phc_yes);
        medicineCollectedYes = (RadioButton) followUpView.findViewById(R.id.follow_medicine_collected_yes);
        medicineGivenYes = (RadioButton) followUpView.findViewById(R.id.follow_medicine_given_yes);
        medicineContainer = (LinearLayout) followUpView.findViewById(R.id.linearlayout_followup_rowholder);

        addMedicineButton = (ImageButton) followUpView.findViewById(R.id.button_followup_addnew);
        addMedicineButton.setOnClickListener(view -> onAddMedicineClick(view));

        heightField = (EditText) followUpView.findViewById(R.id.edittext_measurment_height);

        // The same DecimalInputFilter settings are applied to height, weight and BMI.
        heightField.setFilters(new InputFilter[]{new DecimalInputFilter(4, 2)});

        heightField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {

                return;
            }

            @Override
            public void afterTextChanged(Editable value) {
                // Text starting with "." or "0" is skipped without parsing or a message; only
                // cleared text shows the height hint toast. For example "45" parses but stays
                // under 50 and returns, while "150" clears the error background and recalculates
                // BMI.
                if (value.toString() != null && !value.toString().isEmpty() && !value.toString().startsWith(".") && !value.toString().startsWith("0")) {

                    float height = Float.parseFloat(value.toString());

                    if (height < 50) {
                        return;
                    } else {
                        heightField.setBackgroundResource(R.drawable.textfield_selector);
                        calculateBmi();
                    }

                } else if (value.toString().isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.height_50_cm), Toast.LENGTH_SHORT).show();
                }
            }
        });

        weightField = (EditText) followUpView.findViewById(R.id.edittext_measurment_weight);

        weightField.setFilters(new InputFilter[]{new DecimalInputFilter(4, 2)});

        weightField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {

                return;
            }

            @Override
            public void afterTextChanged(Editable value) {


                // Mirrors the height watcher with a floor of 2: "1" returns quietly, while "70"
                // clears the error mark and recalculates BMI, which changes bmiField only once
                // height is also valid.
                if (value.toString() != null && !value.toString().isEmpty() && !value.toString().startsWith(".") && !value.toString().startsWith("0")) {

                    float weight = Float.parseFloat(value.toString());

                    if (weight < 2) {
                        return;
                    } else {
                        weightField.setBackgroundResource(R.drawable.textfield_selector);
                        calculateBmi();
                    }

                } else if (value.toString().isEmpty()) {
                    Toast.makeText(context, context.getString(R.string.weight_2_kg), Toast.LENGTH_SHORT).show();
                }
            }
        });

        bmiField = (EditText) followUpView.findViewById(R.id.edittext_measurment_bmi);

        bmiField.setFilters(new InputFilter[]{new DecimalInputFilter(4, 2)});

        bmiField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {

                return;
            }

            @Override
            public void afterTextChanged(Editable value) {

                // Runs on every change, including the text calculateBmi and getView write; empty
                // or unparsable text counts as 0. For example 24.22 is above 23 and turns red,
                // while 23.00 stays black.
                Float bmiValue;
                try {
                    bmiValue = Float.valueOf(bmiField.getText().toString());
                } catch (NumberFormatException e) {
                    bmiValue = 0.0f;
                }

                if (bmiValue > 23) {
                    bmiField.setTextColor(Color.RED);
                } else {
                    bmiField.setTextColor(Color.BLACK);
                }
            }
        });

        systolicField = (EditText) followUpView.findViewById(R.id.edittext_measurment_blood_pressure_systolic);

        systolicField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {

                return;
            }

            @Override
            public void afterTextChanged(Editable value) {

                // Each change clears the error background that validateAndSave may have set on
                // this field.
                systolicField.setBackgroundResource(R.drawable.textfield_selector);

                Float systolicValue;

                try {
                    systolicValue = Float.valueOf(systolicField.getText().toString());
                } catch (NumberFormatException e) {
                    systolicValue = 0.0f;
                }

                // Colours red outside 90 to 140 inclusive, so 140 is black and 141 red; empty text
                // counts as 0 and falls in the red branch.
                if (systolicValue < 90 || systolicValue > 140) {
                    systolicField.setTextColor(Color.RED);
                } else {
                    systolicField.setTextColor(Color.BLACK);
                }
            }
        });

        diastolicField = (EditText) followUpView.findViewById(R.id.edittext_measurment_blood_pressure_diastolic);

        diastolicField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {
                return;
            }

            @Override
            public void afterTextChanged(Editable value) {

                diastolicField.setBackgroundResource(R.drawable.textfield_selector);

                Float diastolicValue;

                try {
                    diastolicValue = Float.valueOf(diastolicField.getText().toString());
                } catch (NumberFormatException e) {
                    diastolicValue = 0.0f;
                }

                // Same pattern with a 60 to 90 inclusive band: 90 is black and 91 red.
                if (diastolicValue < 60 || diastolicValue > 90) {
                    diastolicField.setTextColor(Color.RED);
                } else {
                    diastolicField.setTextColor(Color.BLACK);
                }
            }
        });

        rbsField = (EditText) followUpView.findViewById(R.id.followup_rbs_value);

        rbsField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {

                return;
            }

            @Override
            public void afterTextChanged(Editable value) {

                rbsField.setBackgroundResource(R.drawable.textfield_selector);

                Float rbsValue;

                try {
                    rbsValue = Float.valueOf(rbsField.getText().toString());
                } catch (NumberFormatException e) {
                    rbsValue = 0.0f;
                }

                // Only an upper bound applies here: 100 is black and 101 red; there is no
                // low-value colouring.
                if (rbsValue > 100) {
                    rbsField.setTextColor(Color.RED);
                } else {
                    rbsField.setTextColor(Color.BLACK);
                }

            }
        });

        hbA1cField = (EditText) followUpView.findViewById(R.id.followup_hbac_value);

        hbA1cField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                return;
            }

            @Override
            public void beforeTextChanged(CharSequence value, int start, int before, int count) {

                return;
            }

            @Override
            public void afterTextChanged(Editable value) {

                // HbA1c gets no colouring; its range is only checked at save.
                hbA1cField.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        referralYes = (RadioButton) followUpView.findViewById(R.id.radiobutton_followup_referral_yes);
        remarkField = (EditText) followUpView.findViewById(R.id.followup_remark_editfield);

        exerciseYes = (RadioButton) followUpView.findViewById(R.id.followup_exercise_yes);
        dietYes = (RadioButton) followUpView.findViewById(R.id.radiogroup_followup_diet_yes);
        smokingYes = (RadioButton) followUpView.findViewById(R.id.followup_rb_smoking_yes);
        alcoholYes = (RadioButton) followUpView.findViewById(R.id.followup_rb_alcohal_yes);
        adviseVisitYes = (RadioButton) followUpView.findViewById(R.id.radio_advise_visit_yes);
        reasonText = (TextView) followUpView.findViewById(R.id.follow_reason_text);
        facilityText = (TextView) followUpView.findViewById(R.id.follow_facility_text);
        visitedMoYes = (RadioButton) followUpView.findViewById(R.id.followup_visited_mo_yes);
        visitedMoNo = (RadioButton) followUpView.findViewById(R.id.followup_visited_mo_no);
        privateYes = (RadioButton) followUpView.findViewById(R.id.followup_private_yes);
        privateNo = (RadioButton) followUpView.findViewById(R.id.followup_private_no);
        privateTreatmentYes = (RadioButton) followUpView.findViewById(R.id.followup_private_treatment_yes);
        privateTreatmentNo = (RadioButton) followUpView.findViewById(R.id.followup_private_treatment_no);
        privateNodYes = (RadioButton) followUpView.findViewById(R.id.followup_private_nod_yes);
        privateNodNo = (RadioButton) followUpView.findViewById(R.id.followup_private_nod_no);
        notAvailableYes = (RadioButton) followUpView.findViewById(R.id.followup_not_available_yes);
        notAvailableNo = (RadioButton) followUpView.findViewById(R.id.followup_not_available_no);
        notWillingYes = (RadioButton) followUpView.findViewById(R.id.followup_not_willing_yes);
        notWillingNo = (RadioButton) followUpView.findViewById(R.id.followup_not_willing_no);
        saveButton = (Button) followUpView.findViewById(R.id.followup_save);
        saveButton.setOnClickListener(v -> onSaveClick(v));

        medicineLayout = (LinearLayout) followUpView.findViewById(R.id.medicine_layout);
        vitalsLayout = (LinearLayout) followUpView.findViewById(R.id.vitals_layout);
        consultationLayout = (LinearLayout) followUpView.findViewById(R.id.consultation_layout);
        lifeStyleLayout = (LinearLayout) followUpView.findViewById(R.id.lifeStyle_layout);
        lostReasonLayout = (LinearLayout)followUpView.findViewById(R.id.lost_reason_layout);
        lostReasonPartOne = (LinearLayout)followUpView.findViewById(R.id.lost_reason_layout_part_one);
        lostReasonPartTwo = (LinearLayout)followUpView.findViewById(R.id.lost_reason_layout_part_two);
        LinearLayout privateTreatmentLayout = (LinearLayout) followUpView.findViewById(R.id.private_treatment_layout);

        // Visibility by visit type: 0 and 5 hide lost-reason; 1 hides medicine, vitals,
        // consultation and lost-reason; 2 and 3 hide medicine, vitals, consultation and lifestyle
        // plus one lost-reason half each; 4 hides lifestyle and lost-reason. Other values leave
        // every section as inflated.
        if (visitType == 0 || visitType == 5)
            lostReasonLayout.setVisibility(View.GONE);

        if (visitType == 1) {
            medicineLayout.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.GONE);
            consultationLayout.setVisibility(View.GONE);
            lostReasonLayout.setVisibility(View.GONE);
        } else if (visitType == 2) {
            medicineLayout.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.GONE);
            consultationLayout.setVisibility(View.GONE);
            lifeStyleLayout.setVisibility(View.GONE);
            lostReasonPartOne.setVisibility(View.GONE);
        }else if(visitType == 3){
            medicineLayout.setVisibility(View.GONE);
            vitalsLayout.setVisibility(View.GONE);
            consultationLayout.setVisibility(View.GONE);
            lifeStyleLayout.setVisibility(View.GONE);
            lostReasonPartTwo.setVisibility(View.GONE);
        } else if (visitType == 4) {
            lifeStyleLayout.setVisibility(View.GONE);
            lostReasonLayout.setVisibility(View.GONE);
        }

        // Only the Yes buttons have listeners. Choosing MO visit or private care clears and locks
        // the not-available and not-willing pairs, and those two in turn clear and lock the MO and
        // private pairs; choosing a No button locks nothing.
        visitedMoYes.setOnCheckedChangeListener((buttonView, isChecked) -> onVisitedMoToggled(buttonView, isChecked));

        // The private-treatment block is a local view here, so it is captured by the lambda for
        // onPrivateToggled to show or hide.
        privateYes.setOnCheckedChangeListener((buttonView, isChecked) -> onPrivateToggled(privateTreatmentLayout, buttonView, isChecked)
        );

        privateTreatmentYes.setOnCheckedChangeListener((buttonView, isChecked) -> onPrivateTreatmentToggled(buttonView, isChecked)
        );

        privateNodYes.setOnCheckedChangeListener((buttonView, isChecked) -> onPrivateNodToggled(buttonView, isChecked)
        );

        notAvailableYes.setOnCheckedChangeListener((buttonView, isChecked) -> onNotAvailableToggled(buttonView, isChecked)
        );

        notWillingYes.setOnCheckedChangeListener((buttonView, isChecked) -> onNotWillingToggled(buttonView, isChecked)
        );
    }

    /**
     * One image for the whole fragment, set by whichever photo callback ran last; save accepts it
     * for the row with visible capture controls and encodes it into the response as
     * doctor_prescription.
     */
    private byte[] prescriptionBytes;

    /**
     * Checking locks both the MO and private pairs after clearing them. Unchecking unlocks them
     * only if not-willing is also unchecked, because either answer alone keeps them locked.
     */
    private void onNotAvailableToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            visitedMoYes.setChecked(false);
            visitedMoNo.setChecked(false);
            privateYes.setChecked(false);
            privateNo.setChecked(false);

            visitedMoYes.setEnabled(false);
            visitedMoNo.setEnabled(false);
            privateYes.setEnabled(false);
            privateNo.setEnabled(false);
        } else {
            if (!notWillingYes.isChecked()) {
                visitedMoYes.setEnabled(true);
                visitedMoNo.setEnabled(true);
                privateYes.setEnabled(true);
                privateNo.setEnabled(true);
            }
        }
    }

    /**
     * Mirror of onNotAvailableToggled with the roles swapped: unlocking waits until not-available
     * is also unchecked.
     */
    private void onNotWillingToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            visitedMoYes.setChecked(false);
            visitedMoNo.setChecked(false);
            privateYes.setChecked(false);
            privateNo.setChecked(false);

            visitedMoYes.setEnabled(false);
            visitedMoNo.setEnabled(false);
            privateYes.setEnabled(false);
            privateNo.setEnabled(false);
        } else {
            if (!notAvailableYes.isChecked()) {
                visitedMoYes.setEnabled(true);
                visitedMoNo.setEnabled(true);
                privateYes.setEnabled(true);
                privateNo.setEnabled(true);
            }
        }
    }

    /**
     * Checking this Yes clears private-treatment Yes, so the two Yes answers cannot both be set;
     * unchecking changes nothing.
     */
    private void onPrivateNodToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            privateTreatmentYes.setChecked(false);
        }
    }

    /**
     * Counterpart of onPrivateNodToggled: checking private-treatment Yes clears the other Yes.
     */
    private void onPrivateTreatmentToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            privateNodYes.setChecked(false);
        }
    }

    /**
     * Checking shows the private-treatment block and locks the not-available and not-willing
     * pairs. Unchecking clears all four treatment answers, hides the block and unlocks those pairs
     * only if MO visit Yes is also unchecked, since either Yes alone keeps them locked.
     */
    private void onPrivateToggled(LinearLayout privateTreatmentLayout, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            privateTreatmentLayout.setVisibility(View.VISIBLE);

            notAvailableYes.setChecked(false);
            notAvailableNo.setChecked(false);
            notWillingYes.setChecked(false);
            notWillingNo.setChecked(false);

            notAvailableYes.setEnabled(false);
            notAvailableNo.setEnabled(false);
            notWillingYes.setEnabled(false);
            notWillingNo.setEnabled(false);
        } else {
            privateTreatmentYes.setChecked(false);
            privateTreatmentNo.setChecked(false);
            privateNodYes.setChecked(false);
            privateNodNo.setChecked(false);

            privateTreatmentLayout.setVisibility(View.GONE);

            if (!visitedMoYes.isChecked()) {
                notAvailableYes.setEnabled(true);
                notAvailableNo.setEnabled(true);
                notWillingYes.setEnabled(true);
                notWillingNo.setEnabled(true);
            }
        }
    }

    /**
     * Same locking as onPrivateToggled without the treatment block: unchecking unlocks the other
     * pairs only while private Yes is unchecked.
     */
    private void onVisitedMoToggled(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            notAvailableYes.setChecked(false);
            notAvailableNo.setChecked(false);
            notWillingYes.setChecked(false);
            notWillingNo.setChecked(false);

            notAvailableYes.setEnabled(false);
            notAvailableNo.setEnabled(false);
            notWillingYes.setEnabled(false);
            notWillingNo.setEnabled(false);

        } else {
            if (!privateYes.isChecked()) {
                notAvailableYes.setEnabled(true);
                notAvailableNo.setEnabled(true);
                notWillingYes.setEnabled(true);
                notWillingNo.setEnabled(true);
            }
        }
    }

    /**
     * Keeps the captured bytes for save, then decodes them and scales the bitmap to 240 by 320
     * pixels for the button; hiding the caption with INVISIBLE keeps its space in the row layout.
     */
    private void showCapturedImage(final ImageButton capturePrescription, final TextView captureText, byte[] confirmedCaptureBytes, int requestcode) {
        prescriptionBytes = confirmedCaptureBytes;
        Bitmap scaleBitmap = BitmapFactory.decodeByteArray(prescriptionBytes, 0, prescriptionBytes.length);
        scaleBitmap = Bitmap.createScaledBitmap(scaleBitmap, 240, 320, true);
        BitmapDrawable serveyImageDrawable = new BitmapDrawable(scaleBitmap);
        capturePrescription.setImageDrawable(serveyImageDrawable);
        captureText.setVisibility(View.INVISIBLE);
    }


    /**
     * The dialog closes first, then the listener is registered before launchCamera so the result
     * is routed back to this row's button and caption.
     */
    private void onCaptureConfirmed(final ImageButton capturePrescription, final TextView captureText, String imgSdcardPath, final DialogInterface dialog, int which) {
        dialog.cancel();
        PatientLandingFragment.getInstance().setPhotoListener((bytes, requestcode) -> FollowUpFragment.this.showCapturedImage(capturePrescription, captureText, bytes, requestcode));
        PatientLandingFragment.getInstance().launchCamera(imgSdcardPath, 591);
    }

    /**
     * Does the same as showCapturedImage: stores the bytes in the shared prescriptionBytes and
     * shows a 240 by 320 preview in the button.
     */
    private void showPickedImage(final ImageButton capturePrescription, final TextView captureText, byte[] confirmedCaptureBytes, int requestcode) {
        prescriptionBytes = confirmedCaptureBytes;
        Bitmap scaleBitmap = BitmapFactory.decodeByteArray(prescriptionBytes, 0, prescriptionBytes.length);
        scaleBitmap = Bitmap.createScaledBitmap(scaleBitmap, 240, 320, true);
        BitmapDrawable serveyImageDrawable = new BitmapDrawable(scaleBitmap);
        capturePrescription.setImageDrawable(serveyImageDrawable);
        captureText.setVisibility(View.INVISIBLE);
    }

    /**
     * Same flow as onCaptureConfirmed, with the result going to showPickedImage; it also calls
     * launchCamera with the same path and request code.
     */
    private void onPickConfirmed(final ImageButton capturePrescription, final TextView captureText, String imgSdcardPath, final DialogInterface dialog, int which) {
        dialog.cancel();
        PatientLandingFragment.getInstance().setPhotoListener((bytes, requestcode) -> FollowUpFragment.this.showPickedImage(capturePrescription, captureText, bytes, requestcode));
        PatientLandingFragment.getInstance().launchCamera(imgSdcardPath, 591);
    }

    /**
     * The dialog has only an OK button and an empty title; leaving it any other way leaves the row
     * and prescriptionBytes unchanged.
     */
    private void showCaptureDialog(final ImageButton capturePrescription, final TextView captureText, String imgSdcardPath, View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
        dialogBuilder.setTitle("");
        dialogBuilder.setMessage(MainActivity.getInstance().getResources().getString(R.string.take_photo_prescrip));
        dialogBuilder.setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.ok), (dialog, which) -> FollowUpFragment.this.onCaptureConfirmed(capturePrescription, captureText, imgSdcardPath, dialog, which));
        AlertDialog prssdialog = dialogBuilder.create();
        prssdialog.show();
    }

    /**
     * Shows the same message and button as showCaptureDialog; only the callback behind OK differs.
     */
    private void showPickDialog(final ImageButton capturePrescription, final TextView captureText, String imgSdcardPath, View v) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
        dialogBuilder.setTitle("");
        dialogBuilder.setMessage(MainActivity.getInstance().getResources().getString(R.string.take_photo_prescrip));
        dialogBuilder.setPositiveButton(MainActivity.getInstance().getResources().getString(R.string.ok), (dialog, which) -> FollowUpFragment.this.onPickConfirmed(capturePrescription, captureText, imgSdcardPath, dialog, which));
        AlertDialog prssdialog = dialogBuilder.create();
        prssdialog.show();
    }

    /**
     * Builds a row from a saved medicine entry and locks every field that has a value, so history
     * rows cannot be edited. An empty name leaves the whole row blank and editable, and the
     * capture controls are always hidden here.
     */
    private View createMedicineRow(String medicineName, String frequency, String duration) {
        MedicineFollowupRow medicineFollowupRow = new MedicineFollowupRow(this.context);
        View medicineRow = medicineFollowupRow.createView();

        if (medicineName != null && !medicineName.isEmpty()) {
            Spinner medicineNameSpinner = (Spinner) medicineRow.findViewById(R.id.medicine_name);

            // The adapter lists the names supplied by PatientLandingFragment, so a saved name
            // missing from that list gets no matching position.
            ArrayAdapter<String> medicineListAdapter = new ArrayAdapter<>(MainActivity.getInstance().getApplicationContext(), R.layout.spinner_textview, PatientLandingFragment.getInstance().getMedicineNames());

            // Sorting changes the order of the adapter only, so the name is looked up in the
            // adapter.
            medicineListAdapter.sort(null);
            medicineNameSpinner.setAdapter(medicineListAdapter);
            medicineNameSpinner.setSelection(medicineListAdapter.getPosition(medicineName));

            // Disabled and unfocusable together so the saved name can neither be changed nor
            // reached from the keyboard.
            medicineNameSpinner.setEnabled(false);
            medicineNameSpinner.setFocusable(false);

            EditText durationText = (EditText) medicineRow.findViewById(R.id.edittext_managment_duration);

            // A saved duration is shown and locked; otherwise the field is cleared and left
            // editable for the user to fill.
            if (duration != null && !duration.isEmpty()) {
                durationText.setText(duration);

                durationText.setEnabled(false);
                durationText.setFocusable(false);
            } else {
                durationText.setText("");
            }

            Spinner timingSpinner = (Spinner) medicineRow.findViewById(R.id.spinner_managment_timing);
            // The spinner shows medicine_frequency_array while both this lookup and save use
            // medicine_frequency_array_key by position, so the two arrays must list entries in the
            // same order.
            ArrayAdapter<CharSequence> frequencyAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance().getApplicationContext(), R.array.medicine_frequency_array, R.layout.spinner_textview);
            timingSpinner.setAdapter(frequencyAdapter);

            if (frequency != null && !frequency.isEmpty()) {
                timingSpinner.setSelection(ScreeningUtils.indexInArray(MainActivity.getInstance(), R.array.medicine_frequency_array_key, frequency));
                timingSpinner.setEnabled(false);
                timingSpinner.setFocusable(false);
            } else
                timingSpinner.setSelection(0);
        }

        ImageButton capturePrescription = (ImageButton) medicineRow.findViewById(R.id.capture_prescription);
        TextView captureText = (TextView) medicineRow.findViewById(R.id.capture_prescription_text);
        // Hidden rather than removed, so the row keeps the same layout as the first row while
        // save's prescription check skips it.
        capturePrescription.setVisibility(View.INVISIBLE);
        captureText.setVisibility(View.INVISIBLE);

        return medicineRow;
    }

    // Function to calculate BMI
    private void calculateBmi() {

        // Example: weight "70" and height "170" give 1.7 m, so 70 / 2.89 = 24.22 after formatting
        // with two decimals. An empty field leaves its value at -1, which fails the guard so
        // bmiField keeps its text.
        String weightS = weightField.getText().toString();
        String heightS = heightField.getText().toString();

        float weight = -1, height = -1, bmi;

        if (weightS != null && weightS.length() > 0)
            weight = Float.parseFloat(weightS);

        if (heightS != null && heightS.length() > 0)
            height = Float.parseFloat(heightS);

        // Height is entered in centimetres and converted to metres here; an unset -1 becomes -0.01
        // and still fails the height check below.
        height = height / 100;

        // Computed before the guard; only the guard decides whether the result reaches bmiField.
        bmi = weight / (height * height);

        String bmi_s;
        if (weight > 0 && height > 0) {
            NumberFormat formatter = new DecimalFormat("#.00");
            bmi_s = formatter.format(bmi);
            bmiField.setText(bmi_s);
        }
    }


    /**
     * Checks run in a fixed order and the first failure shows a toast, marks the field when one
     * applies and returns before anything is written. Only after every check passes are the
     * screening, the follow-up and any extra follow-ups saved, and the fragment navigates back.
     */
    private void validateAndSave() {

        // Only the text of dateField is checked; selectedDate is not read until the follow-up is
        // written.
        if (dateField.getText().toString() == null || dateField.getText().toString().equalsIgnoreCase("")) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.date) + " " + MainActivity.getInstance().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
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
            dateField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }


        // Height and weight are required only while the vitals section is shown, which bindViews
        // does for visit types other than 1, 2 and 3.
        if (vitalsLayout.getVisibility() == View.VISIBLE) {

            if (heightField.getText().toString() == null || heightField.getText().toString().equalsIgnoreCase("")) {

                final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.height) + " " + MainActivity.getInstance().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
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
                heightField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }

            if (weightField.getText().toString() == null || weightField.getText().toString().equalsIgnoreCase("")) {

                final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.weight) + " " + MainActivity.getInstance().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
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
                weightField.setBackgroundResource(R.drawable.textfield_selector_error);
                return;

            }
        }

        // When private care is Yes, one of the four treatment answers must be chosen; the toast
        // uses a long duration and is not repeated by a timer.
        if(privateYes.isChecked() && !privateTreatmentYes.isChecked() && !privateTreatmentNo.isChecked() && !privateNodYes.isChecked() && !privateNodNo.isChecked()){
            Toast toast = Toast.makeText(MainActivity.getInstance(),MainActivity.getInstance().getString(R.string.follow_private_hospital),Toast.LENGTH_LONG);
            toast.show();
            return;
        }



        // Systolic is required only when the follow-up's disease id matches the Hypertension code
        // and the visit type is 5 or 0; other follow-ups may leave it empty.
        if (Integer.parseInt(currentFollowUp.getDiseaseTypeId()) == ScreeningUtils.diseaseCodes.get("Hypertension") && systolicField.getText().toString().isEmpty() && (visitType == 5 || visitType == 0)) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.hyper_tension_systolic) + " " + MainActivity.getInstance().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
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
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Same condition as the systolic check, for the diastolic field.
        if (Integer.parseInt(currentFollowUp.getDiseaseTypeId()) == ScreeningUtils.diseaseCodes.get("Hypertension") && diastolicField.getText().toString().isEmpty() && (visitType == 5 || visitType == 0)) {
            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.hyper_tension_dystolic) + " " + MainActivity.getInstance().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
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
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Any entered systolic value must lie between 30 and 300 inclusive: 25 is rejected here
        // and 30 passes.
        if ((!systolicField.getText().toString().isEmpty()) && (Integer.parseInt(systolicField.getText().toString()) < 30)) {
            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.hyper_tension_systolic) + " " + MainActivity.getInstance().getResources().getString(R.string.cannot_be_less) + " 30", Toast.LENGTH_SHORT);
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
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Upper bound of the same range: 300 passes and 301 is rejected.
        if ((!systolicField.getText().toString().isEmpty()) && (Integer.parseInt(systolicField.getText().toString()) > 300)) {
            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.hyper_tension_systolic) + " " + MainActivity.getInstance().getResources().getString(R.string.cannot_be_more) + " 300", Toast.LENGTH_SHORT);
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
            systolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Diastolic shares the 30 to 300 inclusive range with systolic.
        if ((!diastolicField.getText().toString().isEmpty()) && (Integer.parseInt(diastolicField.getText().toString()) < 30)) {
            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.hyper_tension_dystolic) + " " + MainActivity.getInstance().getResources().getString(R.string.cannot_be_less) + " 30", Toast.LENGTH_SHORT);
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
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Upper bound for diastolic: 301 is rejected.
        if ((!diastolicField.getText().toString().isEmpty()) && (Integer.parseInt(diastolicField.getText().toString()) > 300)) {
            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.hyper_tension_dystolic) + " " + MainActivity.getInstance().getResources().getString(R.string.cannot_be_more) + " 300", Toast.LENGTH_SHORT);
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
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Diastolic may equal systolic but not exceed it: 120 over 130 is rejected while 120 over
        // 120 passes; the check runs only when both fields are filled.
        if( !systolicField.getText().toString().isEmpty() && !diastolicField.getText().toString().isEmpty() && ((Integer.parseInt(diastolicField.getText().toString())) > Integer.parseInt(systolicField.getText().toString())) ){

            final Toast toast= Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common)+" "+MainActivity.getInstance().getResources().getString(R.string.hyper_tension_dystolic)+" "+MainActivity.getInstance().getResources().getString(R.string.cannot_be_more)+" "+MainActivity.getInstance().getResources().getString(R.string.hyper_tension_systolic), Toast.LENGTH_SHORT);
            toast.show();

            new CountDownTimer(2000, 1000)
            {

                public void onTick(long millisUntilFinished) {toast.show();}

                public void onFinish() {toast.show();}

            }.start();
            diastolicField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // RBS is required only for a Diabetes follow-up on visit type 5 or 0.
        if (Integer.parseInt(currentFollowUp.getDiseaseTypeId()) == ScreeningUtils.diseaseCodes.get("Diabetes") && rbsField.getText().toString().isEmpty() && (visitType == 5 || visitType == 0)) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.diabetes_fasting_sugar) + " " + MainActivity.getInstance().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT);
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
            rbsField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // An entered RBS value must lie between 40 and 600 inclusive: 39 is rejected, 40 passes.
        if (!rbsField.getText().toString().isEmpty() && Integer.parseInt(rbsField.getText().toString()) < 40) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.diabetes_fasting_sugar) + " " + MainActivity.getInstance().getResources().getString(R.string.cannot_be_less) + " 40", Toast.LENGTH_SHORT);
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
            rbsField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // Upper bound of the RBS range: 600 passes and 601 is rejected.
        if (!rbsField.getText().toString().isEmpty() && Integer.parseInt(rbsField.getText().toString()) > 600) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.diabetes_fasting_sugar) + " " + MainActivity.getInstance().getResources().getString(R.string.cannot_be_more) + " 600", Toast.LENGTH_SHORT);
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
            rbsField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // HbA1c is parsed as a float and must lie between 0 and 100 inclusive, so 6.5 passes and
        // 101 is rejected.
        if (!hbA1cField.getText().toString().isEmpty() && ((Float.parseFloat(hbA1cField.getText().toString()) > 100) || (Float.parseFloat(hbA1cField.getText().toString()) < 0))) {

            final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance().getResources().getString(R.string.diabetes_hbac_error), Toast.LENGTH_SHORT);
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
            hbA1cField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        String selective_val = "";
        // Collects one JSON object per accepted row and goes into the response under
        // medicine_list.
        JSONArray medicineList = new JSONArray();

        // Rows with an empty name or "--Select--" are skipped: not checked and not saved. Named
        // rows need frequency, duration and quantity in that order, and the row number in messages
        // is the zero-based index, so a second row missing its quantity reports row 1.
        for (int i = 0; i < medicineContainer.getChildCount(); i++) {

            JSONObject medicineJsonObj = new JSONObject();
            View medicineRow = medicineContainer.getChildAt(i);

            Spinner medicineName = (Spinner) medicineRow.findViewById(R.id.medicine_name);
            Spinner frequency = (Spinner) medicineRow.findViewById(R.id.spinner_managment_timing);
            EditText duration = (EditText) medicineRow.findViewById(R.id.edittext_managment_duration);
            EditText quantity = (EditText) medicineRow.findViewById(R.id.medicine_quantity_given);
            ImageButton capturePrescription = (ImageButton) medicineRow.findViewById(R.id.capture_prescription);

            if (!medicineName.getSelectedItem().toString().isEmpty() && !medicineName.getSelectedItem().toString().equals("--Select--")) {
                medicineName.setBackgroundResource(R.color.white);

                if (!frequency.getSelectedItem().toString().isEmpty() && (frequency.getSelectedItemPosition() > 0)) {
                    frequency.setBackgroundResource(R.color.white);

                    if (!duration.getText().toString().isEmpty()) {
                        duration.setBackgroundResource(R.color.white);

                        if (!quantity.getText().toString().isEmpty()) {
                            quantity.setBackgroundResource(R.color.white);

                            // Only a row whose capture button is visible needs a prescription
                            // image, and any image held in prescriptionBytes satisfies it.
                            if (capturePrescription.getVisibility() == View.VISIBLE && (prescriptionBytes == null || prescriptionBytes.length == 0)) {
                                Toast.makeText(MainActivity.getInstance(), "Error: Upload prescription", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else {
                            Toast.makeText(MainActivity.getInstance(), "Error: Enter medicine quantity at row " + i, Toast.LENGTH_SHORT).show();
                            quantity.setBackgroundResource(R.drawable.textfield_selector_error);
                            return;
                        }

                    } else {
                        Toast.makeText(MainActivity.getInstance(), "Error: Enter  medicine duration at row " + i, Toast.LENGTH_SHORT).show();
                        duration.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    }

                } else {
                    Toast.makeText(MainActivity.getInstance(), "Error: Enter medicine frequency at row " + i, Toast.LENGTH_SHORT).show();
                    frequency.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }

                if (medicineName.getSelectedItem() != null && medicineName.getSelectedItem().toString().length() > 0) {
                    selective_val += medicineName.getSelectedItem().toString() + ";";
                    try {
                        // Stored under medicine_name; the row's other values follow as
                        // medicine_freq, medicine_duration and medicine_issued.
                        medicineJsonObj.put("medicine_name", medicineName.getSelectedItem().toString());
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception ", e);
                    }
                } else
                    selective_val += ";";

                if (frequency.getSelectedItemPosition() > 0) {
                    // The stored frequency is the entry of the key array at the spinner position,
                    // not the displayed text.
                    String freq_val = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance(), R.array.medicine_frequency_array_key, frequency.getSelectedItemPosition()));
                    selective_val += freq_val + ";";
                    try {
                        medicineJsonObj.put("medicine_freq", freq_val);
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception ", e);
                    }
                } else
                    selective_val += ";";

                if (!duration.getText().toString().isEmpty()) {
                    selective_val += duration.getText().toString() + ";";
                    try {
                        medicineJsonObj.put("medicine_duration", duration.getText().toString());
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception ", e);
                    }
                } else
                    selective_val += ";";

                if (quantity.getText() != null && quantity.getText().toString().length() > 0) {
                    selective_val += quantity.getText().toString() + ";";
                    try {
                        medicineJsonObj.put("medicine_issued", quantity.getText().toString());
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception ", e);
                    }
                } else
                    selective_val += ";";

                if (prescriptionBytes != null) {
                    selective_val += prescriptionBytes;
                }

                // Only rows that passed the name filter and every check above reach this line.
                medicineList.put(medicineJsonObj);
            }
        }

        // The screening is updated only when the follow-up is linked to one; a new follow-up built
        // in getView has none.
        if (currentScreening != null) {

            // A lost-follow value of 3 becomes 2 and any other value becomes 0.
            if (currentScreening.getLostFollow() == 3)
                currentScreening.setLostFollow(2);
            else
                currentScreening.setLostFollow(0);

            // Controlled is set to 0 only when both readings are present and systolic is above 140
            // or diastolic above 90: 150 over 80 sets it, while 130 over 85 leaves the stored
            // value as it was.
            if ((!systolicField.getText().toString().isEmpty()) && (!diastolicField.getText().toString().isEmpty()) && ((Integer.parseInt(systolicField.getText().toString()) > 140) || (Integer.parseInt(diastolicField.getText().toString()) > 90)))
                currentScreening.setControlled(0);

            // Location, subcenter, user and time record where and by whom this change was made.
            currentScreening.setLatLong(MainActivity.getInstance2().getLocationString());

            currentScreening.setSubcenterId(ScreeningUtils.getSubcenter());
            currentScreening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            currentScreening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            currentScreening.setTxnTime(new Date());
            currentScreening.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
            // The per-individual transaction number is drawn from the screening table sequence.
            // The global number comes from the tablet-wide counter.
            currentScreening.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(screening.class), patient.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));

            // createOrUpdate inserts or updates by id; the follow-up is then pointed at this
            // screening before it is written.
            screeningDao.createOrUpdate(currentScreening);

            currentFollowUp.setScreeningId(currentScreening);
        }

        // The yes/no answers are stored as the checked state of the Yes buttons only, so an
        // answered No and an unanswered question both save as false.
        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("date", dateField.getText().toString());
            jsonObject.put("systlc", systolicField.getText().toString());
            jsonObject.put("dystlc", diastolicField.getText().toString());
            jsonObject.put("rbs", rbsField.getText().toString());
            jsonObject.put("hba1c", hbA1cField.getText().toString());
            jsonObject.put("mo", visitedMoYes.isChecked());
            jsonObject.put("private", privateYes.isChecked());
            jsonObject.put("pTreat", privateTreatmentYes.isChecked());
            jsonObject.put("reachable", notAvailableYes.isChecked());
            jsonObject.put("willing", notWillingYes.isChecked());
            jsonObject.put("pNod", privateNodYes.isChecked());
            jsonObject.put("height", heightField.getText().toString());
            jsonObject.put("weight", weightField.getText().toString());
            jsonObject.put("bmi", bmiField.getText().toString());
            jsonObject.put("phcMedicine", phcMedicineYes.isChecked());
            jsonObject.put("medicineCollected", medicineCollectedYes.isChecked());
            jsonObject.put("medicineGiven", medicineGivenYes.isChecked());
            jsonObject.put("isRefer", referralYes.isChecked());
            jsonObject.put("remarks", remarkField.getText().toString());
            jsonObject.put("exercise", exerciseYes.isChecked());
            jsonObject.put("diet", dietYes.isChecked());
            jsonObject.put("smoking", smokingYes.isChecked());
            jsonObject.put("alcohol", alcoholYes.isChecked());
            jsonObject.put("adviseVisit", adviseVisitYes.isChecked());

            // Base64.DEFAULT inserts line breaks into the encoded text; an empty string is stored
            // when no image was taken.
            if (prescriptionBytes != null) {
                jsonObject.put("doctor_prescription", Base64.encodeToString(prescriptionBytes, Base64.DEFAULT));
            } else
                jsonObject.put("doctor_prescription", "");

            // The medicine_list key is left out entirely when no row was accepted.
            if (medicineList.length() > 0)
                jsonObject.put("medicine_list", medicineList);

        } catch (JSONException e) {
            new ErrorLogger("JSON Exception ", e);
        }

        // Each save draws new global and per-individual transaction numbers, so saving the same
        // follow-up twice consumes numbers both times.
        currentFollowUp.setResponse(jsonObject.toString());
        currentFollowUp.setCompletedDate(selectedDate);
        currentFollowUp.setTxnTime(new Date());
        currentFollowUp.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
        currentFollowUp.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), patient.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
        currentFollowUp.setSubcenterId(ScreeningUtils.getSubcenter());
        currentFollowUp.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        currentFollowUp.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        // Marked completed before writing, so the stored row carries the response, the completion
        // date and the flag together.
        currentFollowUp.setCompleted(true);

        followUpDao.createOrUpdate(currentFollowUp);

        // Only private treatment Yes triggers the extra follow-ups, and only when no follow-up of
        // type M exists yet for this disease and patient.
        if (privateTreatmentYes.isChecked()) {
            Date screeningDate = new Date();

            Calendar calendar = new GregorianCalendar();
            calendar.setTime(screeningDate);

            String sql = "SELECT COUNT(*) FROM follow_up WHERE type = ? AND disease_type_id = ? AND individual_id = ?";
            String[] sqlArgs = new String[]{AppConstants.ScreeningCategory.M.toString(), String.valueOf(currentFollowUp.getDiseaseTypeId()), String.valueOf(patient.getId())};
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
            Cursor cursor = db.rawQuery(sql, sqlArgs);
            // COUNT(*) always yields one row, so moving to the first row and reading column 0
            // gives the count.
            cursor.moveToFirst();
            int icount = cursor.getInt(0);

            // The count checks type M only, so an existing M_ASHA row on its own does not stop
            // both rows from being created.
            if (icount <= 0) {

                //Create followUp for ANM after 30 days
                follow_up anmFollowup = new follow_up();
                // The due date is 30 days after the moment of saving, not after the chosen
                // follow-up date.
                calendar.add(Calendar.DATE, 30);
                anmFollowup.setId(UUID.randomUUID().toString());
                anmFollowup.setIndividualId(patient);
                // The new rows reuse the current screening and disease id, and both go from and to
                // the subcenter level.
                anmFollowup.setScreeningId(currentScreening);
                anmFollowup.setDiseaseTypeId(currentFollowUp.getDiseaseTypeId());
                anmFollowup.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                anmFollowup.setCreatedTime(new Date());
                anmFollowup.setTxnTime(new Date());
                anmFollowup.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                // Each created row draws its own transaction numbers, so one save with private
                // treatment uses three sets in total.
                anmFollowup.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), patient.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                anmFollowup.setSubcenterId(ScreeningUtils.getSubcenter());
                anmFollowup.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                anmFollowup.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                anmFollowup.setCompleted(false);
                anmFollowup.setActive(true);
                anmFollowup.setType(AppConstants.ScreeningCategory.M.toString());
                anmFollowup.setReason("");
                anmFollowup.setFromFacility(FacilityLevel.SUBCENTER.getCode());
                anmFollowup.setFromUser(ScreeningUtils.getCurrentUser().getId());
                anmFollowup.setToFacility(FacilityLevel.SUBCENTER.getCode());
                // Locale.ENGLISH keeps the yyyy-MM-dd digits in ASCII whatever the device locale;
                // the same string is reused for the second row.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                String dueDate = (dateFormat.format(calendar.getTime()));
                anmFollowup.setDueDate(dueDate);
                followUpDao.createOrUpdate(anmFollowup);

                //Create followUp for ASHA after 30 days
                follow_up ashaFollowup = new follow_up();
                ashaFollowup.setId(UUID.randomUUID().toString());
                ashaFollowup.setIndividualId(patient);
                ashaFollowup.setScreeningId(currentScreening);
                ashaFollowup.setDiseaseTypeId(currentFollowUp.getDiseaseTypeId());
                ashaFollowup.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                ashaFollowup.setCreatedTime(new Date());
                ashaFollowup.setTxnTime(new Date());
                ashaFollowup.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                ashaFollowup.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), patient.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                ashaFollowup.setSubcenterId(ScreeningUtils.getSubcenter());
                ashaFollowup.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                ashaFollowup.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                ashaFollowup.setCompleted(false);
                ashaFollowup.setActive(true);
                // This row differs from the first only by its new id, fresh transaction numbers
                // and the M_ASHA type label.
                ashaFollowup.setType(AppConstants.AshaType.M_ASHA.getLabel());
                ashaFollowup.setReason("");
                ashaFollowup.setFromFacility(FacilityLevel.SUBCENTER.getCode());
                ashaFollowup.setFromUser(ScreeningUtils.getCurrentUser().getId());
                ashaFollowup.setToFacility(FacilityLevel.SUBCENTER.getCode());
                ashaFollowup.setDueDate(dueDate);
                followUpDao.createOrUpdate(ashaFollowup);
            }
        }

        // Runs only after every write above; the confirmation toast is repeated by the timer, then
        // the fragment navigates back.
        final Toast toast = Toast.makeText(MainActivity.getInstance(), MainActivity.getInstance().getResources().getString(R.string.follow_updated), Toast.LENGTH_SHORT);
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

        MainActivity.getInstance2().navigateBack();
    }

    /**
     * Inflates without a parent and rebuilds everything on each call, so callers must use the
     * returned view. The DAOs are fetched after bindViews but before the first query, which needs
     * healthRecordDao.
     */
    @Override
    public View getView() {
        View csvScreeningView = ((Activity) context).getLayoutInflater().inflate(R.layout.followup, null);
        patient = PatientLandingFragment.getInstance().getIndividual();
        bindViews(csvScreeningView);
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        List<health_record> healthrecordList;
        try {
            // Newest first by TXN_TIME, limited to this individual, health_record_type_id 904 and
            // ind_state that is null or not 2; only the first result is used.
            QueryBuilder<health_record, Integer> queryBuilder = healthRecordDao.queryBuilder();
            healthrecordList = queryBuilder
                    .orderBy("TXN_TIME", false)
                    .where()
                    .eq("individual_id", patient.getId())
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 904)
                    .query();
        } catch (SQLException e) {
            // A query failure here aborts building the view, while a failed follow-up lookup below
            // is only logged.
            throw new RuntimeException(e);
        }
        if (healthrecordList != null && healthrecordList.size() > 0) {
            lastHealthRecord = healthrecordList.get(0);
            JSONObject jsonObject = null;

            try {
                jsonObject = new JSONObject(lastHealthRecord.getData());

                // Setting height fires its watcher, but BMI is not computed while weight is empty;
                // setting weight then computes BMI from both, and a stored bmi value finally
                // overwrites that result.
                if (jsonObject.has("914")) {
                    JSONObject ancObject = jsonObject.getJSONObject("914");

                    if (ancObject.has("height"))
                        heightField.setText(ancObject.optString("height"));

                    if (ancObject.has("weight"))
                        weightField.setText(ancObject.optString("weight"));

                    if (ancObject.has("bmi")) {
                        bmiField.setText(ancObject.optString("bmi"));
                        // setText has already run the BMI watcher with its above-23 rule; this
                        // line then recolours with a 25-or-more rule, so a stored 24 ends up
                        // black.
                        if (Float.parseFloat(ancObject.optString("bmi")) >= 25)
                            bmiField.setTextColor(Color.RED);
                        else
                            bmiField.setTextColor(Color.BLACK);
                    }
                }
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception ", e);
            }
        }
        try {
            // Uses the followKey set on PatientLandingFragment; a failure is logged and the
            // new-follow-up branch follows on a first call.
            followUpList = followUpDao.queryBuilder().where().eq("id", PatientLandingFragment.getInstance().followKey).query();
        } catch (SQLException e) {
            new ErrorLogger("JSON Exception ", e);
        }
        if (followUpList != null && followUpList.size() > 0) {
            currentFollowUp = followUpList.get(0);
            currentScreening = currentFollowUp.getScreeningId();
            // Histories of two characters or fewer are skipped; if parsing fails, the empty object
            // leaves rows and doctor message unset.
            if (currentScreening != null && currentScreening.getAttributeHistory() != null && currentScreening.getAttributeHistory().length() > 2) {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject = new JSONObject(currentScreening.getAttributeHistory());
                } catch (JSONException e) {
                    new ErrorLogger("JSON Exception", e);
                }

                if (jsonObject.has("medicine")) {
                    try {
                        JSONArray medicineList = jsonObject.getJSONArray("medicine");

                        if (medicineList != null) {
                            for (int i = 0; i < medicineList.length(); i++) {
                                JSONObject medicineObj = medicineList.getJSONObject(i);

                                if (medicineObj.has("name")) {
                                    // Each history entry with a name becomes a locked row read
                                    // from the name, freq and dur keys; these rows count toward
                                    // the 10-row limit.
                                    medicineContainer.addView(createMedicineRow(medicineObj.optString("name"), medicineObj.optString("freq"), medicineObj.optString("dur")));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception ", e);
                    }
                }

                if (jsonObject.has("docInput")) {
                    try {
                        JSONObject docInputObject = jsonObject.getJSONObject("docInput");

                        // optString yields an empty string when resultJsonObject is absent, which
                        // clears the message.
                        docMessageText.setText(docInputObject.optString("resultJsonObject"));
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception ", e);
                    }
                }
            }

        } else {
            // A new follow-up gets a random UUID id, the General disease code, type G, no
            // screening and today's date as due date, and is written only when saved.
            currentFollowUp = new follow_up();
            currentFollowUp.setId(UUID.randomUUID().toString());
            currentFollowUp.setIndividualId(patient);
            currentFollowUp.setScreeningId(null);
            currentFollowUp.setDiseaseTypeId("" + String.valueOf(ScreeningUtils.diseaseCodes.get("General")));
            currentFollowUp.setType(AppConstants.ScreeningCategory.G.toString());
            currentFollowUp.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            currentFollowUp.setCreatedTime(new Date());
            currentFollowUp.setFromFacility(FacilityLevel.SUBCENTER.getCode());
            currentFollowUp.setFromUser(ScreeningUtils.getCurrentUser().getId());
            currentFollowUp.setToFacility(FacilityLevel.SUBCENTER.getCode());

            // The due date is today, formatted as yyyy-MM-dd with the English locale like the
            // dates written at save.
            Date followDueDate = new Date();

            Calendar calendar = new GregorianCalendar();
            calendar.setTime(followDueDate);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String dueDate = (dateFormat.format(calendar.getTime()));
            currentFollowUp.setDueDate(dueDate);
        }
        // Type 3 shows the referral reason and facility of the loaded follow-up.
        if (visitType == 3) {
            reasonText.setText(currentFollowUp.getReason());
            facilityText.setText(String.valueOf(currentFollowUp.getToFacility()));
        }
        return csvScreeningView;
    }

    private void onAddMedicineClick(View view) {
        // Delegates to addMedicineRow, which enforces the 10-row limit.
        addMedicineRow();
    }

    private void onSaveClick(View view) {
        // Delegates to validateAndSave, which writes nothing unless every check passes.
        validateAndSave();
    }
}
