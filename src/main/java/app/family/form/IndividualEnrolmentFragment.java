/*
 * Drives a form screen that enrols a new person or edits a stored one, and then saves the person,
 * the family, ID rows and a photo in one database transaction. setupViews calls bindViews to wire
 * the widgets, then reads the arguments: an existing record to edit, a family to add a member to,
 * or neither, which means a new family. The save button runs a chain: onSaveClick,
 * validateIdNumber, validateForm, searchDuplicates, then saveEnrolment, which calls saveIndividual
 * inside the transaction and finally navigateAfterSave. validateForm copies the checked widget
 * values into fields that saveEnrolment reads afterwards. A background task fills the ID-dump
 * suggestions, and picking one fills in name, gender and date of birth.
 */
package app.family.form;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;

import de.hdodenhof.circleimageview.CircleImageView;

import app.form.fragments.BaseFormFragment;
import app.ui.ViewUtilsKt;
import app.util2.DatePickerHelper;
import app.util2.InputValidator;
import app.util2.PhotoSearch;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import utils.MaskingUtils;

import reporting.CrashReporter.CrashReport;
import app.records.IdDumpEntry;
import sync.SyncInfo;
import sync.SyncManager;
import logging.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_data_dump;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.utils.TouchImageView;
import org.json.JSONException;
import org.json.JSONObject;

public class IndividualEnrolmentFragment extends BaseFormFragment {
    private Spinner idTypeSpinner;
    private EditText dobEditText, healthIdEditText;
    private Spinner residenceSpinner, maritalSpinner, insuranceSpinner;
    ArrayAdapter<CharSequence> idTypeAdapter, residenceAdapter, maritalAdapter, insuranceAdapter;
    private EditText nameEditText, idValueEditText, ageEditText, mobileEditText;
    private TextView mobileLabel;
    private RadioButton beneficiaryYesRadio, beneficiaryNoRadio;
    private LinearLayout rchLayout;
    /**
     * Held in a one-element array so the anonymous spinner listener can change it. The first
     * selection event keeps the ID text as it is; every later event clears the text and moves
     * focus to it.
     */
    final boolean[] firstSelectionFlag = {false};
    private individual currentIndividual;
    private CircleImageView photoView;
    private RadioGroup genderGroup;
    private RadioButton maleRadio, femaleRadio, otherRadio;
    /**
     * The photograph row written by saveIndividual. bindViews creates a blank one, and setupViews
     * either gives it a new id or replaces it with the stored photo of type 1.
     */
    photograph photo;
    private family family;
    /**
     * JPEG bytes of the current photo, either captured in onActivityResult or loaded in
     * populateFields. saveIndividual copies them into the photo only when photoChanged or
     * isNewEnrolment is set.
     */
    private byte[] photoBytes;
    /**
     * Set by the date picker, by validateDob from a typed age, or from the stored record.
     * searchDuplicates turns it into an age in years for the duplicate lookup.
     */
    private Date dob;
    private String enrolmentDate;
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<photograph, Integer> photoDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao;
    private RuntimeExceptionDao<family, Integer> familyDao;
    private Dialog photoDialog;
    private int photoRequestCode;

    private AutoCompleteTextView idDumpSearchView;
    private TextView idDumpLabel;
    private Spinner idDumpSpinner;
    private ArrayAdapter<String> dumpAdapter;
    /**
     * Static so that the static PhotoListAdapter and its onItemClick can reach the dialog and the
     * match list. Every instance of this fragment therefore shares the last values written.
     */
    static Dialog duplicateDialog;
    private static List<photograph> duplicatePhotos;
    ArrayAdapter<String> registrationAdapter;
    /**
     * DuplicateRegistrationTask replaces this list in onPreExecute and fills it on the background
     * thread. onPostExecute then attaches it to the dump search box.
     */
    List<String> duplicateRegistrationNos = new ArrayList<>();
    /**
     * Set only when a photo is captured. In an edit, this flag alone decides whether the photo is
     * saved and counted in updateTxnCounters.
     */
    boolean photoChanged = false;
    private List<id_mgmt> idMgmtList;
    /**
     * Starts true and becomes false only when setupViews finds the stored record named by
     * "cphm_id". It controls the duplicate dialog, the extra ID row and the photo save.
     */
    boolean isNewEnrolment = true;
    List<individual> individuals;

    String imageDir = Environment.getExternalStorageDirectory() + File.separator + "cancer" + File.separator + "images";
    String[] idDumpKeys;
    /**
     * A resizable ArrayList copy backs idTypeAdapter. onIdDumpItemSelected can then clear it and
     * add one entry; the fixed-size list from Arrays.asList would throw on clear.
     */
    List<CharSequence> idTypeOptions;
    /**
     * The stored ID value of the newest ID row, set by fillIdValues in edit mode. onSaveClick
     * compares its masked form with the field to tell whether the user changed it.
     */
    private String savedIdValue;
    private boolean[] validatedFlags = {false};
    private JSONObject extraJson;
    /**
     * These values and the keys below are filled by validateForm after its checks pass.
     * saveEnrolment writes them to the record, so validateForm must run first.
     */
    private String name = "";
    private String healthId = "";
    private String insuranceDetailKey = "";
    private String maritalKey = "";
    private String residenceKey = "";
    private String gender = "";
    private String mobile = "";
    /**
     * Stays -1 until validateForm sets 0 for an empty age field or 1 for a filled one.
     * saveEnrolment overwrites the stored value from the DOB text in any case.
     */
    private int ageType = -1;
    /**
     * The id_type written with the typed ID value. applyIdType sets it from the spinner position,
     * and onIdDumpItemSelected sets it from the chosen dump type's code.
     */
    int idType = 60;
    /**
     * Set by populateFields when the stored details JSON has "anmEdited". It keeps the ID field
     * disabled after each type change.
     */
    private boolean isReadOnly = false;

    /**
     * Table names derived from the entity classes. They are the keys for SyncManager's per-table
     * counts and sync numbers.
     */
    String familyTable = DatabaseTableConfig.extractTableName(family.class);
    String individualTable = DatabaseTableConfig.extractTableName(individual.class);
    String idMgmtTable = DatabaseTableConfig.extractTableName(id_mgmt.class);
    String photoTable = DatabaseTableConfig.extractTableName(photograph.class);

    /**
     * Shows a dialog whose only button is OK. That button launches the camera with request code 1,
     * which is the one code onActivityResult handles.
     */
    private void showPhotoOptions() {
        AlertDialog.Builder photoAlert = new AlertDialog.Builder(MainActivity.getInstance2());
        photoAlert.setTitle("");
        photoAlert.setMessage(MainActivity.getInstance2().getResources().getString(R.string.take_photo));
        photoAlert.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok), (dialog, which) -> launchCamera(dialog, which));
        photoAlert.create().show();
    }

    /**
     * Returns an empty string after deriving dob from the typed age, or the DOB label when both
     * DOB and age are blank. From validateForm it runs only when the DOB text is empty and the age
     * is filled, so the first branch does not trigger there.
     */
    private String validateDob() {
        if (dobEditText.getText().toString().isEmpty() && ageEditText.getText().toString().isEmpty()) {
            dobEditText.requestFocus();
            dobEditText.setBackgroundResource(R.drawable.textfield_selector_error);
            return MainActivity.getInstance2().getResources().getString(R.string.dob);

        }
        dobEditText.setBackgroundResource(R.color.white);
        // A non-numeric age would make parseInt throw NumberFormatException. For example, age 30
        // gives a year 30 years before the current one.
        int newAge = Integer.parseInt(ageEditText.getText().toString());
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int year = currentYear - newAge;
        // The Date(int, int, int) month argument starts at 0, as Calendar.MONTH does, so the date
        // is today's day and month, newAge years back.
        Date updatedDOB = new Date(year - 1900,
                Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DATE));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        dateFormat.format(updatedDOB);
        // Clearing the DOB text makes saveEnrolment take its approximate-age branch. That branch
        // stores 1 January of that year, while dob keeps today's day and month for the duplicate
        // search.
        dobEditText.setText("");
        dob = updatedDOB;
        return "";
    }

    /**
     * Looks for people already stored who may be the same person. The inputs are the encoded name,
     * the family's village, the age from dob and, if given, the ID number. Only a new enrolment
     * with matches shows the list dialog. Its cancel button still saves through cancelDuplicates,
     * and tapping a name opens that person instead of saving. An edit, or a search with no match,
     * saves at once.
     */
    private void searchDuplicates() {
        String encodedName = ScreeningUtils.encodeText(nameEditText.getText().toString());
        String idNoStr = "";
        // The ID clause is added only for a non-empty value with no "X" in it. Single quotes are
        // doubled so the value stays a single SQL string literal; for example, O'K becomes O''K.
        if (!idValueEditText.getText().toString().isEmpty() && !idValueEditText.getText().toString().contains("X"))
            idNoStr = " OR im.id_no = '" + idValueEditText.getText().toString().replace("'", "''") + "'";
        duplicatePhotos = PhotoSearch.findMatchingPhotographs(encodedName, family.getVillageId()
                .getId(), DatePickerHelper.getAgeYears(dob), idNoStr);

        // The dialog is created on every call, even when it is not shown, and stored in the static
        // field that the adapter and cancelDuplicates use to close it.
        duplicateDialog = new Dialog(MainActivity.getInstance2(), android.R.style.Theme_Holo_Light_Dialog);

        if (duplicatePhotos != null && duplicatePhotos.size() > 0 && isNewEnrolment) {
            duplicateDialog.setContentView(R.layout.all_list_asha);
            TextView titleText = duplicateDialog.findViewById(R.id.tv_title);
            titleText.setText(MainActivity.getInstance2().getString(R.string.confirm_duplicate));
            Button cancelBtn = duplicateDialog.findViewById(R.id.btn_no_cancel);
            cancelBtn.setOnClickListener(view -> cancelDuplicates(view));
            ListView duplicateListView = duplicateDialog.findViewById(R.id.listIndividuals);
            PhotoListAdapter _photoListAdapter = new PhotoListAdapter(MainActivity.getInstance2());
            duplicateListView.setAdapter(_photoListAdapter);
            RelativeLayout rl = duplicateDialog.findViewById(R.id.individual_search_nextPage_viewgroup);
            rl.setVisibility(View.GONE);
            duplicateDialog.show();
        } else {
            saveEnrolment();
        }

    }

    /**
     * Resets the search text and label, plus every field an earlier dump pick could have filled.
     * This way, changing the dump type or tapping the search box starts clean.
     */
    private void clearIdDumpFields() {
        idDumpSearchView.setText("");
        idDumpLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.id_from_dump_label));
        nameEditText.setText("");
        genderGroup.clearCheck();
        dobEditText.setText("");
    }

    /**
     * Gets the four DAOs, creates blank entity objects, finds the widgets and attaches all
     * listeners. It must run before populateFields and before the setupViews branches that fill
     * these objects.
     */
    private void bindViews(View _fragmentView) {
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();
        photoDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();

        // Placeholders. In edit mode setupViews replaces them with the stored person, their family
        // and their photo.
        currentIndividual = new individual();
        family = new family();
        photo = new photograph();

        nameEditText = _fragmentView.findViewById(R.id.ind_name_edittext);
        idTypeSpinner = _fragmentView.findViewById(R.id.id_type_spinner);
        idValueEditText = _fragmentView.findViewById(R.id.id_value_edittext);
        ageEditText = _fragmentView.findViewById(R.id.age_value_edittext);
        beneficiaryYesRadio = _fragmentView.findViewById(R.id.bene_yes);
        beneficiaryNoRadio = _fragmentView.findViewById(R.id.bene_no);
        insuranceSpinner = _fragmentView.findViewById(R.id.details_of_spinner);
        maritalSpinner = _fragmentView.findViewById(R.id.marital_spinner);
        healthIdEditText = _fragmentView.findViewById(R.id.health_id_edit_text);
        residenceSpinner = _fragmentView.findViewById(R.id.residence_spinner);
        dobEditText = _fragmentView.findViewById(R.id.dob_value_edittext);
        // Not focusable, so the date can be set only through the picker opened by onDobClick, or
        // in code.
        dobEditText.setFocusable(false);
        // Clicking this button starts the save chain through onSaveClick.
        Button addPhotoBtn = _fragmentView.findViewById(R.id.save_ind_btn);
        TextView addPhotoTxt = _fragmentView.findViewById(R.id.tv_add_photo);
        ImageView addPhotoImg = _fragmentView.findViewById(R.id.camera_add_photo);
        photoView = _fragmentView.findViewById(R.id.civ_add_photo);
        mobileEditText = _fragmentView.findViewById(R.id.mobile_edittext);
        mobileLabel = _fragmentView.findViewById(R.id.tv_mobile);
        rchLayout = _fragmentView.findViewById(R.id.ll_rch);

        genderGroup = _fragmentView.findViewById(R.id.enrolment_gender_group);
        maleRadio = _fragmentView.findViewById(R.id.enrolment_gender_male);
        femaleRadio = _fragmentView.findViewById(R.id.enrolment_gender_female);
        otherRadio = _fragmentView.findViewById(R.id.enrolment_gender_other);

        ViewUtilsKt.showRequiredMark(mobileLabel, false);

        addPhotoTxt.setOnClickListener(v -> onPhotoClick(v));
        addPhotoImg.setOnClickListener(v -> onCameraClick(v));
        photoView.setOnClickListener(v -> onPhotoViewClick(v));

        // The array resource is copied into an ArrayList so that the list backing the spinner can
        // be cleared and refilled later.
        idTypeOptions = new ArrayList<>(Arrays.asList(MainActivity.getInstance2().getResources().getTextArray(R.array.id_types)));
        idTypeAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview, idTypeOptions);
        idTypeSpinner.setAdapter(idTypeAdapter);

        residenceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_residence, R.layout.spinner_textview);
        residenceSpinner.setAdapter(residenceAdapter);

        maritalAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.maritalStatus, R.layout.spinner_textview);
        maritalSpinner.setDropDownVerticalOffset(-40);
        maritalSpinner.setAdapter(maritalAdapter);

        insuranceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_insurance_detail, R.layout.spinner_textview);
        insuranceSpinner.setAdapter(insuranceAdapter);
        insuranceSpinner.setDropDownVerticalOffset(-60);

        idDumpSpinner = _fragmentView.findViewById(R.id.id_dump_type_list);
        idDumpSearchView = _fragmentView.findViewById(R.id.search_id_dump_data);
        idDumpLabel = _fragmentView.findViewById(R.id.id_from_dump_label);

        // ScreeningUtils.extIdTypes maps a display name to an integer type code. The code is
        // passed to the dump task and stored as idType.
        int size = ScreeningUtils.extIdTypes.size();

        if (size > 0) {
            idDumpKeys = new String[size];

            List<String> extIdKeys = new ArrayList<>(ScreeningUtils.extIdTypes.keySet());

            int index = 0;
            // Keys are copied in the order ReverseIterable yields them, and null keys are skipped.
            // A skipped null leaves the last array slot null.
            for (String extIdKey : new ReverseIterable<>(extIdKeys)) {
                if (extIdKey != null) {
                    idDumpKeys[index] = extIdKey;
                    index++;
                }
            }

            dumpAdapter = new ArrayAdapter<>(MainActivity.getInstance2(),
                    R.layout.spinner_textview, idDumpKeys);
            idDumpSpinner.setAdapter(dumpAdapter);

            // Each dump type selection, including the first one after the adapter is set, clears
            // the dump-filled fields. It then reloads the registration numbers for that type code
            // in the background.
            idDumpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    clearIdDumpFields();
                    new DuplicateRegistrationTask().execute(ScreeningUtils.extIdTypes.get(dumpAdapter.getItem(position)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    CrashReport crash = new CrashReport("ID Type is not selected", new UnsupportedOperationException());
                }
            });
            idDumpSearchView.setOnItemClickListener((parent, view, position, l) -> onIdDumpItemSelected(parent, view,
                    position, l));
            idDumpSearchView.setOnClickListener(v -> onIdDumpClick(v));

        } else {
            // With no external ID types, the dump controls stay disabled and no listeners are
            // attached.
            idDumpSpinner.setEnabled(false);
            idDumpLabel.setEnabled(false);
        }

        idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first event is the initial selection when the spinner is laid out, so ID
                // text loaded by fillIdValues survives it.
                if (firstSelectionFlag[0]) {
                    idValueEditText.setText("");
                    idValueEditText.requestFocus();
                } else {
                    firstSelectionFlag[0] = true;
                }
                applyIdType(position, idValueEditText);
                // applyIdType enables the field for positions 1 to 5, so a read-only record must
                // disable it again afterwards.
                if (isReadOnly) idValueEditText.setEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });

        idValueEditText.setOnClickListener(v -> onIdValueClick(v));
        // Focusing the age field clears the DOB text, so the age becomes the source of the birth
        // date.
        ageEditText.setOnFocusChangeListener((v, hasFocus) -> onDobFocusChanged(v, hasFocus));
        ageEditText.setOnClickListener(v -> onDobCleared(v));
        nameEditText.setOnClickListener(v -> onNameClick(v));
        // A view keeps only one click listener, so this call replaces the one set two lines above,
        // and a click on the age field runs onAgeCleared.
        ageEditText.setOnClickListener(v -> onAgeCleared(v));
        // Insurance details stay disabled until "yes" is chosen in onBeneficiaryYesClick.
        insuranceSpinner.setEnabled(false);
        beneficiaryNoRadio.setOnClickListener(v -> onBeneficiaryNoClick(v));
        beneficiaryYesRadio.setOnClickListener(v -> onBeneficiaryYesClick(v));
        dobEditText.setOnClickListener(v -> onDobClick(v));

        mobileEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit resets the background, which removes an error look left by
                // validateForm.
                mobileEditText.setBackgroundResource(R.drawable.textfield_selector);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                new CrashReport("validate mobile number before Text", new UnsupportedOperationException());
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Runs InputValidator.enforceMobilePrefix on every change, with the current field
                // and activity.
                InputValidator.enforceMobilePrefix(mobileEditText, MainActivity.getInstance2());
            }
        });
        addPhotoBtn.setOnClickListener(v -> onSaveClick(v));

        // isReadOnly is set by populateFields, which runs after bindViews in setupViews and locks
        // the fields itself, so this block sees the value from before any edit data is loaded.
        if (isReadOnly) {
            lockFields();
        }
    }

    /** Locks the fields of a member the ANM has edited. */
    private void lockFields() {
        nameEditText.setEnabled(false);
        idTypeSpinner.setEnabled(false);
        idValueEditText.setEnabled(false);
        dobEditText.setEnabled(false);
        ageEditText.setEnabled(false);
        genderGroup.setEnabled(false);
        beneficiaryYesRadio.setEnabled(false);
        beneficiaryNoRadio.setEnabled(false);
        insuranceSpinner.setEnabled(false);
        maritalSpinner.setEnabled(false);
        healthIdEditText.setEnabled(false);
        residenceSpinner.setEnabled(false);
    }

    /**
     * Maps the checked radio button to "M" or "F" by comparing its text with the gender strings;
     * any other checked button gives "O". If nothing is checked, it returns the plain gender
     * label, which validateForm treats as "not chosen".
     */
    private String getGender() {
        String genderSelected = MainActivity.getInstance2().getResources().getString(R.string.gender);
        RadioButton genderRadio;
        int genderId = genderGroup.getCheckedRadioButtonId();
        if (genderId != -1) {
            genderRadio = requireView().findViewById(genderId);
            String radioText = genderRadio.getText().toString();
            if (radioText.equalsIgnoreCase(getResources().getString(R.string.gender_male))) {
                genderSelected = "M";
            } else if (radioText.equalsIgnoreCase(getResources().getString(R.string.gender_female))) {
                genderSelected = "F";
            } else {
                genderSelected = "O";
            }
        }
        return genderSelected;
    }

    /**
     * Closes the prompt, then starts the camera with request code 1. A failure is reported to
     * CrashReport instead of being thrown.
     */
    private void launchCamera(DialogInterface dialog, int which) {
        dialog.cancel();
        try {
            startCameraIntent(imageDir, 1);
        } catch (Exception e) {
            new CrashReport("Exception exception", new Exception(e.getMessage()));
        }
    }

    /**
     * Handles the cancel button of the duplicates dialog. It closes the dialog and saves the new
     * person anyway.
     */
    private void cancelDuplicates(View _view) {
        duplicateDialog.cancel();
        saveEnrolment();
    }

    /**
     * Resets the details spinner to position 0. validateForm copies a detail key only for
     * positions above 0, so insuranceDetailKey keeps its earlier value.
     */
    private void onBeneficiaryNoClick(View view) {
        insuranceSpinner.setEnabled(false);
        insuranceSpinner.setSelection(0);
    }

    /**
     * Called by the date picker. A date that makes the age over 110 clears the DOB text and shows
     * the warning. Otherwise the age field is filled from the date. dob is set before the check in
     * both cases.
     */
    private void onDobPicked(Date date) {
        dob = date;
        if (DatePickerHelper.getAgeYears(date) > 110) {
            dobEditText.setText("");
            Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT);
            toast.show();
            // With a two-second length and one-second ticks, the same toast is shown again on each
            // tick and at the finish.
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                public void onFinish() {
                    toast.show();
                }
            }.start();
        } else if (dob != null)
            ageEditText.setText(String.valueOf(DatePickerHelper.getAgeYears(dob)));
    }

    /**
     * Registers onDobPicked as the picker's callback before opening it, and clears the age so the
     * picked date sets a new one.
     */
    private void onDobClick(View view) {
        DatePickerHelper.setDateListener(date -> onDobPicked(date));
        DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(), true, dobEditText, dob, null, null);
        ageEditText.setText("");
    }

    /**
     * Runs the ID check for the selected type, then the form checks. If the field still shows the
     * masked form of the stored value, the stored value is checked instead. For example, when the
     * masked form of savedIdValue equals the field text, id_type_spinner becomes 0 and
     * savedIdValue is passed. With no selection (position -1) nothing happens.
     */
    private void onSaveClick(View _view) {
        if (idTypeSpinner.getSelectedItemPosition() != -1) {
            int id_type_spinner = idTypeSpinner.getSelectedItemPosition();
            String value = MaskingUtils.maskSensitiveId(savedIdValue);
            if (value != null && value.equalsIgnoreCase(idValueEditText.getText().toString())) {
                id_type_spinner = 0;
            } else {
                id_type_spinner = idTypeSpinner.getSelectedItemPosition();
            }
            validateIdNumber(idTypeSpinner.getSelectedItemPosition(), id_type_spinner == 0 ? savedIdValue : idValueEditText.getText()
                    .toString());
        }
    }

    /**
     * Fills name, gender and DOB from the first dump row that matches the chosen registration
     * number. The dump DOB must be in yyyy-MM-dd form. When a search text is present, the ID type
     * list is narrowed to the selected dump type, whose code is the ID type saved, and both the
     * type spinner and the ID field are locked.
     */
    private void onIdDumpItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        try {

            idDumpLabel.setText(MainActivity.getInstance2().getResources().getString(R.string.id_dump_data_shown));
            // getItem reads the adapter's filtered list, so the dropdown position maps to the
            // registration number shown to the user.
            List<id_data_dump> dumpList = MainActivity.getInstance2().getDatabaseHelper().getIdDataDumpDao().queryBuilder()
                    .where().eq("Registration_no", registrationAdapter.getItem(position))
                    .query();

            if (dumpList != null) {
                // An empty result makes get(0) throw, and a null gender makes the switch throw.
                // Both are caught below and reported without filling the form.
                id_data_dump dump = dumpList.get(0);
                IdDumpEntry entry = new IdDumpEntry(dump);
                nameEditText.setText(entry.wifeName);
                String gender = entry.gender;
                switch (gender) {
                    case "M":
                        maleRadio.setChecked(true);
                        break;
                    case "F":
                        femaleRadio.setChecked(true);
                        break;
                    case "O":
                        otherRadio.setChecked(true);
                        break;
                }
                String inputDate = entry.dateOfBirth;
                if (inputDate != null && inputDate.length() > 0) {
                    Calendar cal = Calendar.getInstance();
                    // Reads year, month and day at fixed places in a yyyy-MM-dd value. The month
                    // is reduced by one because Calendar months start at 0, so "…-03-…" becomes
                    // Calendar month 2.
                    int year = Integer.parseInt(inputDate.substring(0, 4));
                    int month = Integer.parseInt(inputDate.substring(5, 7));
                    int day = Integer.parseInt(inputDate.substring(8, 10));
                    cal.set(year, month - 1, day);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                    dobEditText.setText(sdf.format(cal.getTime()));
                    ageEditText.setText(String.valueOf(DatePickerHelper.getAgeYears(cal.getTime())));
                }
                if (idDumpSearchView.getText() != null && idDumpSearchView.getText().toString().length() > 0) {
                    // Only a search with text narrows the ID type list to the dump type. Because
                    // that leaves a single entry at position 0, validateIdNumber runs no format
                    // check on the value.
                    idTypeOptions.clear();
                    idTypeOptions.add(idDumpSpinner.getSelectedItem().toString());
                    idTypeAdapter.notifyDataSetChanged();
                    idTypeSpinner.setSelection(0);
                    idType = ScreeningUtils.extIdTypes.get(idDumpSpinner.getSelectedItem().toString());
                    idTypeSpinner.setEnabled(false);
                    idValueEditText.setText(idDumpSearchView.getText().toString());
                    idValueEditText.setEnabled(false);
                }
            }
        } catch (Exception e) {
            new CrashReport("search_id_dump_data exception", e);
        }
    }

    /**
     * Clicking the age field resets its error look and clears the DOB, so the typed age decides
     * the birth date.
     */
    private void onAgeCleared(View view) {
        ageEditText.setBackgroundResource(R.drawable.textfield_selector);
        dobEditText.setText("");
    }

    /**
     * The preview's set button closes the preview and starts the camera again with the same
     * request code, which retakes the photo.
     */
    private void onPhotoDialogSet(View _view) {
        photoDialog.dismiss();
        startCameraIntent(imageDir, photoRequestCode);
    }

    /**
     * Runs inside the transaction begun by saveEnrolment. The family is saved first, so the person
     * can refer to it. Each row gets sync numbers from SyncManager for this person.
     * updateTxnCounters has already registered the per-table counts for these calls. _outcome
     * collects the uppercased ID value for the search cache. The method returns null because the
     * transaction needs a Callable.
     */
    private Void saveIndividual(ArrayList _outcome) throws SQLException {
        saveFamily();

        currentIndividual.setFamilyId(family);

        SyncInfo currInd = SyncManager.getInstance().getSyncInfo(individualTable, 0, currentIndividual.getId());
        currentIndividual.setGlobalTxnNum(currInd.getGlobalTxnNum());
        currentIndividual.setIndvTxnNum(currInd.getIndvTxnNum());
        individualDao.createOrUpdate(currentIndividual);

        // Create ID Management entries for first time enrolment
        if (isNewEnrolment) {
            // A new enrolment also gets an id_mgmt row of type 57. Its number is the next
            // transaction id for the family's village.
            id_mgmt individualUid = new id_mgmt();
            individualUid.setId(UUID.randomUUID().toString());
            individualUid.setIndividualId(currentIndividual);
            individualUid.setIdType(57);
            individualUid.setCreatedTime(new Date());
            individualUid.setCreatedUser(MainActivity.getInstance2().getAnmId());
            individualUid.setLatLong(MainActivity.getInstance2().getLocationString());
            individualUid.setSubcenterId(ScreeningUtils.getSubcenter());
            saveIdMgmt(individualUid, SessionPrefs.nextTransactionId(family.getVillageId().getId()));
        }

        //Individual ID
        if (idValueEditText.getText().toString() != null && !idValueEditText.getText().toString().isEmpty()) {

            // An existing row of the same type for this person is updated instead of adding a
            // second one. For example, changing an ID value of type 52 rewrites that row's id_no.
            List<id_mgmt> prevIndividualIdList = idMgmtDao.queryBuilder().where().eq("individual_id", currentIndividual.getId())
                    .and().eq("id_type", idType).query();

            _outcome.add(idValueEditText.getText().toString().toUpperCase());

            if (prevIndividualIdList != null && prevIndividualIdList.size() > 0) {
                saveIdMgmt(prevIndividualIdList.get(0), idValueEditText.getText().toString().toUpperCase());
            } else {
                id_mgmt individualIdObj = new id_mgmt();
                individualIdObj.setId(UUID.randomUUID().toString());
                individualIdObj.setIndividualId(currentIndividual);
                individualIdObj.setIdType(idType);
                individualIdObj.setCreatedTime(new Date());
                individualIdObj.setCreatedUser(MainActivity.getInstance2().getAnmId());
                individualIdObj.setLatLong(MainActivity.getInstance2().getLocationString());
                individualIdObj.setSubcenterId(ScreeningUtils.getSubcenter());
                saveIdMgmt(individualIdObj, idValueEditText.getText().toString().toUpperCase());
            }

            // Set ind_state to 2 on this individual's type 60 entries when a pending one exists
            long atIdUidTempList = idMgmtDao.queryBuilder().where().eq("id_type", 60)
                    .and().eq("individual_id", currentIndividual.getId())
                    .and().raw("(ind_state = 0 OR ind_state is NULL)")
                    .and().isNotNull("id_no")
                    .countOf();
            if (atIdUidTempList > 0) {
                SyncInfo idSyncInfo = SyncManager.getInstance().getSyncInfo(idMgmtTable, 0, currentIndividual.getId());
                UpdateBuilder<id_mgmt, Integer> updateBuilder = idMgmtDao.updateBuilder();
                updateBuilder.where().eq("id_type", 60)
                        .and().eq("individual_id", currentIndividual.getId());
                updateBuilder.updateColumnValue("ind_state", 2);
                updateBuilder.updateColumnValue("global_txn_num", idSyncInfo.getGlobalTxnNum());
                updateBuilder.updateColumnValue("indv_txn_num", idSyncInfo.getIndvTxnNum());
                updateBuilder.update();
            }
        } else {
            // These five codes are the ones applyIdType assigns to spinner positions 1 to 5. When
            // the ID field is empty, the id_no is cleared only on rows of the first matching type
            // found.
            ArrayList<Integer> typeIds = new ArrayList<>();
            typeIds.add(55);
            typeIds.add(52);
            typeIds.add(54);
            typeIds.add(56);
            typeIds.add(53);
            List<id_mgmt> existingXIDs = idMgmtDao.queryBuilder().where().eq("individual_id", currentIndividual.getId())
                    .and().in("id_type", typeIds).query();
            if (existingXIDs != null && existingXIDs.size() > 0) {
                SyncInfo idSyncInfo = SyncManager.getInstance().getSyncInfo(idMgmtTable, 0, currentIndividual.getId());
                UpdateBuilder<id_mgmt, Integer> xidUpdateBuilder = idMgmtDao.updateBuilder();
                xidUpdateBuilder.where().eq("id_type", existingXIDs.get(0).getIdType())
                        .and().eq("individual_id", currentIndividual.getId());
                xidUpdateBuilder.updateColumnValue("id_no", null);
                xidUpdateBuilder.updateColumnValue("global_txn_num", idSyncInfo.getGlobalTxnNum());
                xidUpdateBuilder.updateColumnValue("indv_txn_num", idSyncInfo.getIndvTxnNum());
                xidUpdateBuilder.update();
            }

        }

        // An edit without a new photo leaves the stored photo row untouched.
        if (photoChanged || isNewEnrolment) {
            photo.setPhoto(photoBytes);
            photo.setIndividualId(currentIndividual);
            photo.setSubcenterId(ScreeningUtils.getSubcenter());
            photo.setLatLong(MainActivity.getInstance2().getLocationString());
            photo.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            photo.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            photo.setTxnTime(new Date());

            SyncInfo currPhoto = SyncManager.getInstance().getSyncInfo(photoTable, 0, currentIndividual.getId());
            photo.setGlobalTxnNum(currPhoto.getGlobalTxnNum());
            photo.setIndvTxnNum(currPhoto.getIndvTxnNum());
            photoDao.createOrUpdate(photo);
        }
        return null;
    }

    /**
     * Shows the captured image full size in a dialog. It keeps the request code so the set button
     * can retake the photo with the same code.
     */
    private void showPhotoPreview(byte[] _bytes, int requestCode) {
        photoRequestCode = requestCode;

        photoDialog = new Dialog(MainActivity.getInstance2());
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.setContentView(R.layout.view_photo_dialog);
        TouchImageView imageView = photoDialog.findViewById(R.id.img);
        setPreviewImage(imageView, _bytes);
        photoDialog.findViewById(R.id.numberpicker_cancel).setOnClickListener(
                view -> onPhotoDialogCancel(view));
        photoDialog.findViewById(R.id.numberpicker_set).setOnClickListener(
                view -> onPhotoDialogSet(view));
        photoDialog.show();
        SessionPrefs.hideKeyboard();
    }

    /**
     * ACTION_IMAGE_CAPTURE is sent without an output location, so the camera returns a small
     * Bitmap in the "data" extra, which onActivityResult reads.
     */
    private void startCameraIntent(String _path, int requestCode) {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, requestCode);
        } catch (Exception e) {
            new CrashReport("Exception exception", new Exception(e.getMessage()));
        }
    }

    /**
     * Takes the newest stored ID row, because setupViews sorts by created time in descending
     * order. The type codes map to spinner positions 55→1, 52→2, 54→3, 53→4, 56→5, mirroring
     * applyIdType. Any non-zero type locks the spinner. A type outside these five keeps the
     * current position but is still locked. The stored value then fills the field, and an empty
     * value resets the spinner to position 0.
     */
    private void fillIdValues() {
        String tempIdValue;
        tempIdValue = (idMgmtList.get(0).getIdNoMasked() == null) ? "" : (idMgmtList.get(0).getIdNoMasked());
        if (idMgmtList.get(0) != null && idMgmtList.get(0).getIdType() == 51 && tempIdValue.length() > 1) {
            savedIdValue = tempIdValue;
        } else {
            savedIdValue = (idMgmtList.get(0).getIdNo() == null) ? "" : idMgmtList.get(0).getIdNo();
        }
        int savedIdType = idMgmtList.get(0).getIdType();
        // The spinner listener runs applyIdType later for the chosen position. For positions 1 to
        // 5 it reloads the stored value of the same type, and because firstSelectionFlag is still
        // false, that first event does not clear the text.
        if (savedIdType != 0) {
            switch (savedIdType) {
                case 55:
                    idTypeSpinner.setSelection(1);
                    idValueEditText.setText("");
                    break;
                case 52:
                    idTypeSpinner.setSelection(2);
                    idValueEditText.setText("");
                    break;
                case 54:
                    idTypeSpinner.setSelection(3);
                    idValueEditText.setText("");
                    break;
                case 53:
                    idTypeSpinner.setSelection(4);
                    idValueEditText.setText("");
                    break;
                case 56:
                    idTypeSpinner.setSelection(5);
                    idValueEditText.setText("");
                    break;
            }
            idTypeSpinner.setEnabled(false);
            idTypeSpinner.setFocusable(false);
        } else {
            idTypeSpinner.setSelection(0);
            idValueEditText.setText("");
        }
        if (savedIdValue != null && savedIdValue.length() > 0) {
            idValueEditText.setText(savedIdValue);
        } else {
            idTypeSpinner.setSelection(0);
        }
    }

    /**
     * Sets idType from the spinner position, then sets the ID field's input type, filters, hint
     * and enabled state. Position 0 stores type 60 and disables the field. For positions 1 to 5, a
     * stored value of the same type for this person is loaded into the field.
     */
    private void applyIdType(int position, EditText idValueEditText) {
        // ID type whose stored value is loaded; stays 0 for "no ID"
        int queryType = 0;
        switch (position) {
            case 0:
                idType = 60;
                idValueEditText.setText("");
                idValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                idValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                idValueEditText.setHint(requireContext().getString(R.string.id_hint_text));
                idValueEditText.setEnabled(false);
                break;

            case 1:
                queryType = 55;
                idType = 55;
                idValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                idValueEditText.setEnabled(true);
                idValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                idValueEditText.setHint(requireContext().getString(R.string.pan_hint_text));
                break;
            case 2:
                queryType = 52;
                idType = 52;
                idValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                idValueEditText.setEnabled(true);
                idValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                idValueEditText.setHint(requireContext().getString(R.string.voterid_hint_text));
                break;
            case 3:
                queryType = 54;
                idType = 54;
                idValueEditText.setEnabled(true);
                idValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                idValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                idValueEditText.setHint(requireContext().getString(R.string.driving_hint_text));
                // setFilters replaces the whole filter array, so for positions 3 to 5 the
                // character filter from createIdFilter is the one in effect. validateIdNumber
                // checks the length on save.
                idValueEditText.setFilters(new InputFilter[]{createIdFilter()});
                break;
            case 4:
                queryType = 53;
                idType = 53;
                idValueEditText.setEnabled(true);
                idValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                idValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
                idValueEditText.setFilters(new InputFilter[]{createIdFilter()});
                idValueEditText.setHint(requireContext().getString(R.string.secc_hint_text));
                break;
            case 5:
                queryType = 56;
                idType = 56;
                idValueEditText.setEnabled(true);
                idValueEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                idValueEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(28)});
                idValueEditText.setFilters(new InputFilter[]{createIdFilter()});
                idValueEditText.setHint(requireContext().getString(R.string.npr_hint_text));
                break;
        }

        // The query runs only for positions 1 to 5. A database error is reported and leaves the
        // field as set above.
        if (queryType > 0 && null != currentIndividual) {
            List<id_mgmt> idMgmtList = null;
            try {
                idMgmtList = idMgmtDao.queryBuilder().where().eq("id_type", queryType)
                        .and().ne("id_type", 51)
                        .and().eq("individual_id", currentIndividual.getId()).query();
            } catch (SQLException e) {
                CrashReport crash = new CrashReport("ID Management database table exception", e);
            }

            String tempString;
            if (idMgmtList != null && idMgmtList.size() > 0) {
                String maskedID = (idMgmtList.get(0).getIdNoMasked() == null) ?
                        "" : (idMgmtList.get(0).getIdNoMasked());
                if (idMgmtList.get(0) != null && idMgmtList.get(0).getIdType() == 51 && maskedID.length() > 1) {
                    tempString = maskedID;
                } else {
                    tempString = (idMgmtList.get(0).getIdNo() == null) ?
                            "" : idMgmtList.get(0).getIdNo();
                }
                idValueEditText.setText(tempString);
            }
        }
    }

    /**
     * Copies the stored person into the widgets for editing. It must run after bindViews, because
     * it fills and may lock widgets that bindViews found.
     */
    @SuppressLint("SetTextI18n")
    private void populateFields() {
        genderGroup.setEnabled(false);
        if (currentIndividual.getName() != null && currentIndividual.getName().length() > 0) {
            nameEditText.setText(currentIndividual.getName());
        }

        if (currentIndividual.getHealthId() != null && currentIndividual.getHealthId().length() > 0) {
            healthIdEditText.setText(currentIndividual.getHealthId());
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        String dobStr = dateFormat.format(currentIndividual.getDateOfBirth());
        if (currentIndividual.getDateOfBirth() != null) {
            dob = currentIndividual.getDateOfBirth();
        }
        // A positive approximate-age flag means the date of birth was derived from an age. In that
        // case only the age is shown, and the DOB field stays empty, so a save derives the date
        // from the age again.
        if (currentIndividual.getApproximateAge() <= 0) {
            dobEditText.setText(dobStr);
        }

        ageEditText.setText(String.valueOf(DatePickerHelper.getAgeYears(dob)));

        String gender = currentIndividual.getGenderId();
        if (gender != null) {
            switch (gender) {
                case "M":
                    maleRadio.setChecked(true);
                    break;
                case "F":
                    femaleRadio.setChecked(true);
                    break;
                case "O":
                    otherRadio.setChecked(true);
                    break;
            }
        }

        // Stored keys are mapped to labels by position. The key is found in the key array, the
        // label at the same index in the label array is read, and that label's adapter position is
        // selected. For example, a key at index 2 selects the label at index 2.
        String maritalKey = currentIndividual.getMaritalStatus();
        if (maritalKey != null) {
            int index = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.maritalStatus_key, maritalKey);
            String key = ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.maritalStatus, index);
            int position = maritalAdapter.getPosition(key);
            maritalSpinner.setSelection(position);
        }
        // A null insurance flag is shown as "no", with the details spinner reset and disabled.
        if (currentIndividual.getHealthInsurance() != null) {
            if (currentIndividual.getHealthInsurance()) {
                beneficiaryYesRadio.setChecked(true);
            } else {
                beneficiaryNoRadio.setChecked(true);
                insuranceSpinner.setEnabled(false);
            }
        } else {
            beneficiaryNoRadio.setChecked(true);
            insuranceSpinner.setEnabled(false);
            insuranceSpinner.setSelection(0);
        }

        if (currentIndividual.getHealthInsuranceDetails() != null && currentIndividual.getHealthInsuranceDetails().length() > 0) {
            String insuranceDetailsKey = currentIndividual.getHealthInsuranceDetails();
            if (insuranceDetailsKey != null) {
                int index = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.individual_insurance_detail_key, insuranceDetailsKey);
                String key = ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_insurance_detail, index);
                int position = insuranceAdapter.getPosition(key);
                insuranceSpinner.setSelection(position);
            }
        }

        // A stored mobile number shorter than 10 characters is not shown, so validateForm will ask
        // for it again.
        if (currentIndividual.getMobileNumber() != null && currentIndividual.getMobileNumber().length() >= 10) {
            mobileEditText.setText(currentIndividual.getMobileNumber());
        }

        if (currentIndividual.getAdditionalDetails() != null) {
            try {
                extraJson = new JSONObject(currentIndividual.getAdditionalDetails());
                if (extraJson.has("resStat")) {
                    String residenceStatus = extraJson.optString("resStat");
                    int index = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.individual_residence_key, residenceStatus);
                    String key = ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_residence, index);
                    int position = residenceAdapter.getPosition(key);
                    residenceSpinner.setSelection(position);
                }
                // The "anmEdited" key sets isReadOnly and locks the fields.
                if (extraJson.has("anmEdited")) {
                    isReadOnly = true;
                    lockFields();
                }
            } catch (JSONException e) {
                CrashReport crash = new CrashReport("JSON exception", e);
            }
        } else {
            extraJson = new JSONObject();
        }

        // In edit mode the stored photo bytes are shown and kept in photoBytes. This means the
        // photo row can be rewritten with the same bytes.
        if (photo != null) {
            photoBytes = photo.getPhoto();
            if (photoBytes != null && photoBytes.length > 1) {
                setPhotoBitmap(photoBytes);
            }
        }
    }

    /**
     * Registers with SyncManager how many rows of each table this save writes for the person. The
     * person and the family count 1 each. id_mgmt counts 1 for a new enrolment's type-57 row plus
     * 1 for a typed ID. The photo counts 1 when new or changed. For example, a new enrolment with
     * an ID registers id_mgmt 2 and photo 1. Tables with a zero count are left out of the map.
     */
    private void updateTxnCounters() {
        LinkedHashMap<String, Integer> txnStats = new LinkedHashMap<String, Integer>();
        int idMgmtCount = 0, photoCount = 0;

        // a new enrolment always saves the photo and the individual UID entry
        if (isNewEnrolment) {
            photoCount++;
            idMgmtCount++;
        } else {
            if (photoChanged) photoCount++;
        }

        if (!idValueEditText.getText().toString().isEmpty()) idMgmtCount++;

        txnStats.put(individualTable, 1);
        txnStats.put(familyTable, 1);
        if (idMgmtCount > 0) txnStats.put(idMgmtTable, idMgmtCount);
        if (photoCount > 0) txnStats.put(photoTable, photoCount);

        SyncManager.getInstance().updateSyncCounts(currentIndividual.getId(), txnStats);
    }

    /**
     * Decodes the captured JPEG and scales it to 240 by 320 for the round avatar. It then marks
     * the photo changed and opens the full-size preview with request code 1.
     */
    private void onPhotoCaptured() {
        Bitmap newBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        newBitmap = Bitmap.createScaledBitmap(newBitmap, 240, 320, true);
        BitmapDrawable newImage = new BitmapDrawable(newBitmap);
        photoView.setImageDrawable(newImage);
        photoChanged = true;
        showPhotoPreview(photoBytes, 1);
    }

    private void setPreviewImage(TouchImageView image, byte[] _data) {
        Bitmap b = BitmapFactory.decodeByteArray(_data, 0, _data.length);
        image.setImageBitmap(b);
    }

    private void setPhotoBitmap(byte[] _data) {
        Bitmap b = BitmapFactory.decodeByteArray(_data, 0, _data.length);
        photoView.setImageBitmap(b);
    }

    /**
     * Writes the values gathered by validateForm onto the person and saves everything in one
     * transaction. It then refreshes the search caches and leaves the screen. updateTxnCounters
     * runs first, before any of saveIndividual's getSyncInfo calls.
     */
    private void saveEnrolment() {
        Long time = System.currentTimeMillis();

        updateTxnCounters();

        currentIndividual.setName(name);
        currentIndividual.setHealthId(healthId);
        // This value from ageType is replaced by one of the two branches below, which choose from
        // the DOB text instead.
        currentIndividual.setApproximateAge(ageType);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Date dobParsed = new Date();
        // An empty DOB stores approximate age 1 and 1 January of the current year minus the age;
        // for example, age 40 gives 1 January, 40 years back. A filled DOB is parsed as dd-MM-yyyy
        // and stores 0. If parsing fails, dobParsed keeps the current time set above.
        if (dobEditText.getText().toString().isEmpty()) {
            currentIndividual.setApproximateAge(1);
            int newAge = Integer.parseInt(ageEditText.getText().toString());
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            int year = currentYear - newAge;
            Date updatedDOB = new Date(year - 1900, 0, 1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            String dateToShow = dateFormat.format(updatedDOB);
            try {
                dobParsed = sdf.parse(dateToShow);
            } catch (ParseException e) {
                CrashReport crash = new CrashReport("Parse exception", e);
            }
        } else {
            currentIndividual.setApproximateAge(0);
            try {
                dobParsed = sdf.parse(dobEditText.getText().toString());
            } catch (ParseException e) {
                new ErrorLogger("Date Parse Exception DOB", e);
            }
        }

        currentIndividual.setDateOfBirth(dobParsed);
        currentIndividual.setGenderId(gender);
        if (beneficiaryYesRadio.isChecked()) {
            currentIndividual.setHealthInsurance(true);
        } else if (beneficiaryNoRadio.isChecked()) {
            currentIndividual.setHealthInsurance(false);
        }
        currentIndividual.setHealthInsuranceDetails(insuranceDetailKey);
        currentIndividual.setMaritalStatus(maritalKey);
        currentIndividual.setMobileNumber(mobile);
        currentIndividual.setTempUser(true);
        currentIndividual.setHead(false);

        currentIndividual.setLatLong(MainActivity.getInstance2().getLocationString());
        currentIndividual.setSubcenterId(ScreeningUtils.getSubcenter());
        currentIndividual.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        currentIndividual.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        currentIndividual.setTxnTime(new Date());

        try {
            // The enrolment date comes from the "enrollment_date" argument as dd-MM-yyyy. If it
            // cannot be parsed, the stored date is left as it was.
            if(enrolmentDate!=null){
                currentIndividual.setEnrollmentDate(sdf.parse(enrolmentDate));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The additional-details JSON loaded earlier is kept, so keys besides resStat, such as
        // "anmEdited", are written back.
        if (extraJson == null) extraJson = new JSONObject();
        try {
            extraJson.put("resStat", residenceKey);
        } catch (JSONException e) {
            new ErrorLogger("JSONException individual data save", e);
        }
        currentIndividual.setAdditionalDetails(extraJson.toString());

        ArrayList<String> outcome = new ArrayList();

        try {
            // All writes in saveIndividual commit together, or none do. An SQLException is
            // rethrown unchecked, so the caches below are not touched after a failed save.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
                    () -> saveIndividual(outcome));
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        SessionPrefs.removePreference("pending_information_count");
        SessionPrefs.removePreference("pending_cbac_count");

        // The terms cached for search are the uppercased ID from saveIndividual, the name, the
        // family contact and the mobile number. Empty contact or mobile values are skipped. Old
        // autofill data for this person is deleted before the new terms are cached.
        outcome.add(currentIndividual.getName());
        if (family.getContactDetail() != null && !family.getContactDetail().isEmpty()) {
            outcome.add(family.getContactDetail());
        }
        if (currentIndividual.getMobileNumber() != null && !currentIndividual.getMobileNumber().isEmpty()) {
            outcome.add(currentIndividual.getMobileNumber());
        }
        ScreeningUtils.deleteAutofillData(currentIndividual.getId());
        for (String str: outcome) {
            MainActivity.getInstance2().cacheSearchResults(currentIndividual.getId(), str);
        }
        MainActivity.getInstance2().cacheSoundexCodes(currentIndividual.getId(),
                currentIndividual.getName(), currentIndividual.getSurname());
        StringBuilder timeMsg = new StringBuilder();
        timeMsg.append("ASHA Enrolment Save--->");
        timeMsg.append(System.currentTimeMillis() - time);
        navigateAfterSave();

    }

    /**
     * Stamps location, subcenter, user and time on the family, along with sync numbers taken under
     * this person's id. createOrUpdate inserts a family built in setupViews and updates a loaded
     * one.
     */
    private void saveFamily() {
        if (family != null) {
            family.setLatLong(MainActivity.getInstance2().getLocationString());
            family.setSubcenterId(ScreeningUtils.getSubcenter());
            family.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            family.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            family.setTxnTime(new Date());

            SyncInfo fis = SyncManager.getInstance().getSyncInfo(familyTable, 0, currentIndividual.getId());
            family.setGlobalTxnNum(fis.getGlobalTxnNum());
            family.setIndvTxnNum(fis.getIndvTxnNum());
            familyDao.createOrUpdate(family);
        }
    }

    /**
     * Shared by every id_mgmt write in saveIndividual. It sets the number, the transaction stamps
     * and this person's sync numbers, then inserts or updates the row.
     */
    private void saveIdMgmt(id_mgmt idMgmtObj, String idNumber) {
        idMgmtObj.setIdNo(idNumber);
        idMgmtObj.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        idMgmtObj.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        idMgmtObj.setTxnTime(new Date());
        SyncInfo idSyncInfo = SyncManager.getInstance().getSyncInfo(idMgmtTable, 0, currentIndividual.getId());
        idMgmtObj.setGlobalTxnNum(idSyncInfo.getGlobalTxnNum());
        idMgmtObj.setIndvTxnNum(idSyncInfo.getIndvTxnNum());
        idMgmtDao.createOrUpdate(idMgmtObj);
    }

    /**
     * Checks the ID value against the pattern for the spinner position. On failure it shows a
     * toast, marks the field and returns, so nothing is saved. Position 1 needs 5 letters, 4
     * digits and 1 letter, as in ABCDE1234F. Position 2 needs 3 letters and 7 digits. Positions 3,
     * 4 and 5 need 6–15, 4–28 and 6–29 letters or digits. A space, which createIdFilter lets
     * through, fails these patterns. Position 0 passes without a check.
     */
    private void validateIdNumber(int position, final String idValue) {
        switch (position) {
            case 1:
                if (!idValue.isEmpty() && idValue.matches("[A-Za-z]{5}\\d{4}[A-Za-z]{1}")) {
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.pan_invalid), Toast.LENGTH_SHORT).show();
                    idValueEditText.requestFocus();
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                break;
            case 2:
                if (!idValue.isEmpty() && idValue.length() == 10 && idValue.matches("[A-Za-z]{3}\\d{7}")) {
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.voter_invalid), Toast.LENGTH_SHORT).show();
                    idValueEditText.requestFocus();
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                break;
            case 3:
                if (!idValue.isEmpty() && idValue.matches("[0-9a-zA-Z]{6,15}")) {
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.driving_license_15_digits), Toast.LENGTH_SHORT).show();
                    idValueEditText.requestFocus();
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                break;
            case 4:
                if (!idValue.isEmpty() && idValue.matches("[0-9a-zA-Z]{4,28}")) {
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.secc_card_15_digits), Toast.LENGTH_SHORT).show();
                    idValueEditText.requestFocus();
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                break;
            case 5:
                if (!idValue.isEmpty() && idValue.matches("[0-9a-zA-Z]{6,29}")) {
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector);
                } else {
                    Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.npr_card_15_digits), Toast.LENGTH_SHORT).show();
                    idValueEditText.requestFocus();
                    idValueEditText.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }
                break;
            default:
                break;
        }
        validatedFlags[0] = true;
        validateForm();
    }

    /**
     * Checks the form fields in a fixed order and stops at the first failure with a toast or an
     * error mark. On success it copies the values into the fields that saveEnrolment reads, then
     * calls searchDuplicates.
     */
    private void validateForm() {
        if (nameEditText.getText().toString().trim().length() <= 0) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + getResources().getString(R.string.individualNameWithoutStar) + " " + getResources().getString(R.string.empty_common), Toast.LENGTH_SHORT).show();
            nameEditText.setBackgroundResource(R.drawable.textfield_selector_error);
            nameEditText.requestFocus();
            return;
        } else {
            nameEditText.setBackgroundResource(R.drawable.textfield_selector);
        }

        // At least one of age or DOB must be filled. This is why validateDob, called further down,
        // always finds an age to parse.
        if (ageEditText.getText().toString().isEmpty() && (dobEditText.getText().toString() == null || dobEditText.getText().toString().equals("") || dobEditText.getText().toString().isEmpty())) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.dob) + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            dobEditText.requestFocus();
            dobEditText.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }
        if (!ageEditText.getText().toString().isEmpty()) {
            int dobAge = Integer.parseInt(ageEditText.getText().toString());
            // For example, a typed age of 111 is refused here, matching the over-110 limit that
            // onDobPicked applies to picked dates.
            if (dobAge > 110) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT).show();
                ageEditText.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
        }
        if (dobEditText.getText().toString().isEmpty()) {
            // validateDob returns text only when both age and DOB are blank, which the check above
            // has ruled out. Here it derives dob from the age and clears the DOB text.
            if (validateDob().length() > 0) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.dob) + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
                return;
            }
            dobEditText.setBackgroundResource(R.drawable.textfield_selector);
        }
        String isGenderSelected = getGender();
        if (isGenderSelected.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.gender))) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.gender) + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            genderGroup.setBackgroundResource(R.drawable.textfield_selector_error);
            genderGroup.requestFocus();
            return;
        } else {
            gender = isGenderSelected;
        }
        if (beneficiaryYesRadio.isChecked()) {
            // Insurance details are required only when "yes" is chosen, and only while position 0
            // still shows a placeholder containing "--".
            if (insuranceSpinner.getSelectedItemPosition() == 0 && insuranceSpinner.getSelectedItem().toString().contains("--")) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.label_indiv_Healthinsurancescheme_detail) + MainActivity.getInstance2().getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
                insuranceSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            } else {
                insuranceSpinner.setBackgroundResource(R.drawable.textfield_selector);
            }
        }
        name = nameEditText.getText().toString();
        healthId = healthIdEditText.getText().toString();
        // Keys are copied only for positions above 0. Position 0 leaves the earlier value in
        // place, which is "" unless an earlier save set one.
        if (maritalSpinner.getSelectedItemPosition() > 0) {
            maritalKey = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.maritalStatus_key, maritalSpinner.getSelectedItemPosition()));
        }
        if (residenceSpinner.getSelectedItemPosition() > 0) {
            residenceKey = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_residence_key, residenceSpinner.getSelectedItemPosition()));
        }

        if (insuranceSpinner.getSelectedItemPosition() > 0) {
            insuranceDetailKey = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_insurance_detail_key, insuranceSpinner.getSelectedItemPosition()));
        }
        if (ageEditText.getText().toString().isEmpty()) {
            ageType = 0;
        } else {
            ageType = 1;
        }

        // The mobile number is required, must be exactly 10 characters, and must not equal the
        // number held in the mobile_number_9999999999 string. Any of these failures stops the save
        // before the duplicate search.
        if (mobileEditText.getText() != null) {
            if (mobileEditText.getText().toString().isEmpty()) {
                ViewUtilsKt.showViewError(mobileEditText, MainActivity.getInstance2().
                        getString(R.string.error_common) + " " + getResources().getString(R.string.mobileNumber) + " " + getResources().getString(R.string.empty_common));
                return;
            } else if (mobileEditText.getText().toString().length() != 10) {
                ViewUtilsKt.showViewError(mobileEditText, MainActivity.getInstance2().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getResources().getString(R.string.mobile_number_10_digits));
                return;
            } else if (mobileEditText.getText().toString().equals(MainActivity.getInstance2().getString(R.string.mobile_number_9999999999))) {
                ViewUtilsKt.showViewError(mobileEditText, MainActivity.getInstance2().getString(R.string.error_common) + " " +
                        MainActivity.getInstance2().getString(R.string.login_mobile_validation));
                return;
            } else {
                mobile = mobileEditText.getText().toString();
                mobileEditText.setBackgroundResource(R.color.white);
            }
        }
        searchDuplicates();
    }

    /**
     * Leaves for screen 56 with the family id, the person's id and an "ind_enrolment" flag. It
     * needs family and currentIndividual to have ids, which the setup branches and the save
     * provide.
     */
    public void navigateAfterSave() {
        Toast.makeText(MainActivity.getInstance2(), "Saved Successfully", Toast.LENGTH_LONG).show();
        Bundle bundle = new Bundle();
        bundle.putString("family_id", family.getId());
        bundle.putString("cphm_id", currentIndividual.getId());
        bundle.putBoolean("ind_enrolment", true);
        MainActivity.getInstance2().showScreen(56, bundle);
    }

    /**
     * Chooses the mode from the arguments. With "cphm_id" it loads that person, their family,
     * their newest ID row and their photo for editing. With "family_id" it prepares a new member
     * of the given family. Otherwise, or with no arguments, it prepares a new person and a new
     * family and hides the RCH section. If "cphm_id" matches no row, the blank objects from
     * bindViews are kept without ids.
     */
    @Override
    protected void setupViews(View _fragmentView) {
        bindViews(_fragmentView);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("enrollment_date")){
                enrolmentDate = bundle.getString("enrollment_date");
            }

            if (bundle.containsKey("cphm_id")) {
                individuals = new ArrayList<>();
                try {
                    String individualId = bundle.getString("cphm_id");
                    Objects.requireNonNull(MainActivity.getInstance2().getSupportActionBar()).setTitle(MainActivity.getInstance2().getResources().getString(R.string.edit_individual));
                    individuals = individualDao.queryBuilder().where().eq("id", individualId).query();
                    if (individuals != null && !individuals.isEmpty()) {
                        isNewEnrolment = false;
                        idDumpLabel.setVisibility(View.GONE);
                        idDumpSearchView.setVisibility(View.GONE);
                        idDumpSpinner.setVisibility(View.GONE);
                        currentIndividual = individuals.get(0);
                        family = currentIndividual.getFamilyId();

                        // Newest ID rows first, leaving out types 57, 51 and 58. fillIdValues
                        // reads only the first row.
                        idMgmtList = idMgmtDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id",
                                currentIndividual.getId()).and().ne("id_type", 57).and().ne("id_type", 51).and()
                                .ne("id_type", 58).query();
                        if (idMgmtList != null && !idMgmtList.isEmpty()) {
                            fillIdValues();
                        }

                        // Picks a type-1 photo that is not in state 2. If there is none, a new
                        // photo row is prepared, which a save writes only when a photo is taken.
                        List<photograph> pp = photoDao.queryBuilder().where().eq("individual_id", currentIndividual.getId()).and()
                                .raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();
                        if (pp != null && !pp.isEmpty()) {
                            photo = pp.get(0);
                        } else {
                            photo = new photograph();
                            photo.setId(UUID.randomUUID().toString());
                            photo.setPhotoNumber(1);
                            photo.setType(1);
                            photo.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                            photo.setCreatedTime(new Date());
                        }
                        populateFields();
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            } else if (bundle.containsKey("family_id")) {
                // The family arrives as a Parcelable. Its village is looked up by name when the
                // parcel did not carry the village object.
                family = bundle.getParcelable("family_id");
                if (family.getVillageId() == null) { // rebuilt from a parcel, as after a state restore
                    family.setVillageId(MainActivity.getInstance2().findVillageByName(family.getVillageName()));
                }
                Objects.requireNonNull(MainActivity.getInstance2().getSupportActionBar()).setTitle(MainActivity.getInstance2().getResources().getString(R.string.add_individual));
                currentIndividual.setId(UUID.randomUUID().toString());
                currentIndividual.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                currentIndividual.setCreatedTime(new Date());
                photo.setId(UUID.randomUUID().toString());
                photo.setPhotoNumber(1);
                photo.setType(1);
                photo.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                photo.setCreatedTime(new Date());
                List<individual> individualList = null;
                try {
                    individualList = individualDao.queryBuilder().where().eq("family_id", family.getId()).query();
                    individuals = individualList;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                // For the first member of a family, the name field is filled in advance with the
                // family head's name.
                if (individualList == null || individualList.isEmpty()) {
                    nameEditText.setText(family.getHeadName());
                }
            } else {
                rchLayout.setVisibility(View.GONE);
                currentIndividual.setId(UUID.randomUUID().toString());
                currentIndividual.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                currentIndividual.setCreatedTime(new Date());
                family.setId(UUID.randomUUID().toString());
                family.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                family.setCreatedTime(new Date());
                photo.setId(UUID.randomUUID().toString());
                photo.setPhotoNumber(1);
                photo.setType(1);
                photo.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                photo.setCreatedTime(new Date());
            }
        } else {
            rchLayout.setVisibility(View.GONE);
            currentIndividual.setId(UUID.randomUUID().toString());
            currentIndividual.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            currentIndividual.setCreatedTime(new Date());
            family.setId(UUID.randomUUID().toString());
            family.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            family.setCreatedTime(new Date());
            photo.setId(UUID.randomUUID().toString());
            photo.setPhotoNumber(1);
            photo.setType(1);
            photo.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            photo.setCreatedTime(new Date());
        }
    }

    /**
     * Handles only request code 1 with RESULT_OK and a non-null intent. The thumbnail Bitmap from
     * the "data" extra is compressed to JPEG at quality 70 and becomes photoBytes. A cancelled
     * capture changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            switch (requestCode) {
                case 1:
                    // Did you take the picture?
                    if (resultCode == android.app.Activity.RESULT_OK) {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                        final ByteArrayOutputStream momsBuffer = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, momsBuffer);

                        photoBytes = momsBuffer.toByteArray();
                        onPhotoCaptured();
                    }
                    break;
            }
        }
    }

    /**
     * Builds an InputFilter that drops any typed or pasted character that is not a letter, a digit
     * or a space character. For example, pasting "AB-12" leaves "AB12".
     */
    private InputFilter createIdFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder sb = new StringBuilder(end - start);
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isAllowedChar(c)) {
                        sb.append(c);
                    } else {
                        keepOriginal = false;
                    }
                }
                // Returning null tells the text view to accept the input unchanged. Otherwise the
                // filtered text replaces it, and the source's spans are copied when it has any.
                if (keepOriginal) {
                    return null;
                } else {
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            private boolean isAllowedChar(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    @Override
    public View createContentView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        return _inflater.inflate(R.layout.add_individual, _container, false);
    }

    private void onPhotoClick(View v) {
        showPhotoOptions();
    }

    private void onCameraClick(View v) {
        showPhotoOptions();
    }

    private void onBeneficiaryYesClick(View v) {
        insuranceSpinner.setEnabled(true);
    }

    private void onPhotoViewClick(View v) {
        showPhotoOptions();
    }

    private void onIdDumpClick(View v) {
        clearIdDumpFields();
    }

    private void onIdValueClick(View v) {
        idValueEditText.setBackgroundResource(R.drawable.textfield_selector);
    }

    private void onDobFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            dobEditText.setText("");
        }
    }

    private void onDobCleared(View v) {
        dobEditText.setText("");
    }

    private void onNameClick(View v) {
        nameEditText.setBackgroundResource(R.drawable.textfield_selector);
    }

    private void onPhotoDialogCancel(View v) {
        photoDialog.dismiss();
    }

    /**
     * Fills the duplicates list from the static duplicatePhotos list. Each row shows a photo or a
     * gender icon, an underlined name and an age. getItem returns the position itself, and rows
     * are recycled through ViewHolder tags.
     */
    private static class PhotoListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public PhotoListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return duplicatePhotos.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.sample_delete, null);
                holder = new ViewHolder();
                holder.photoView = view.findViewById(R.id.lst_photo);
                holder.nameView = view.findViewById(R.id.lst_name);
                holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                holder.ageView = view.findViewById(R.id.lst_age);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A stored photo is decoded and shown. Without one, the icon follows the person's
            // gender: "M" is male, "F" is female, and anything else gets the third icon.
            if (duplicatePhotos.get(pos).getPhoto() != null) {
                Bitmap b = BitmapFactory.decodeByteArray(duplicatePhotos.get(pos).getPhoto(), 0,
                        duplicatePhotos.get(pos).getPhoto().length);
                holder.photoView.setImageBitmap(b);
            } else {
                if (duplicatePhotos.get(pos).getIndividualId().getGenderId().equalsIgnoreCase("M")) {
                    holder.photoView.setImageResource(R.drawable.icon_male);
                } else if (duplicatePhotos.get(pos).getIndividualId().getGenderId().equalsIgnoreCase("F")) {
                    holder.photoView.setImageResource(R.drawable.icon_female);
                } else {
                    holder.photoView.setImageResource(R.drawable.icon_transgender);
                }
            }
            holder.nameView.setText(duplicatePhotos.get(pos).getIndividualId().getName());
            holder.nameView.setOnClickListener(v -> onItemClick(pos, v));
            holder.ageView.setText(String.valueOf(DatePickerHelper.getAgeYears(duplicatePhotos.get(pos).getIndividualId().getDateOfBirth())));
            return view;
        }

        static class ViewHolder {
            CircleImageView photoView;
            TextView nameView, ageView;
        }

        /**
         * Opening a listed match closes the dialog and moves to screen 55 with that person's id,
         * without saving the new enrolment.
         */
        private static void onItemClick(int position, View _view) {
            duplicateDialog.cancel();
            Bundle bundle = new Bundle();
            bundle.putString("cphm_id", duplicatePhotos.get(position).getIndividualId().getId());
            MainActivity.getInstance2().showScreen(55, bundle);
        }
    }

    /**
     * Loads the registration numbers offered in the dump search box for one external ID type code.
     * A progress dialog shows while the query runs, and the results feed an autocomplete adapter.
     */
    private class DuplicateRegistrationTask extends AsyncTask<Integer, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Integer... integers) {

            Cursor cursor = null;
            try {
                // Selects distinct registration numbers of dump rows of the given type in the
                // current subcenter, joined to id_mgmt rows of the same subcenter whose id_no
                // differs. A number is listed when at least one such id_mgmt row has a different
                // id_no, so with no id_mgmt rows in the subcenter the list is empty.
                String query = "select distinct(Registration_no) from id_data_dump r join id_mgmt i on i.id_no<>" +
                        "r.Registration_no where r.type_id = " + integers[0] + " and i.subcenter_id = " +
                        ScreeningUtils.getSubcenter().getId() + " and r.subcenter_id = " + ScreeningUtils.getSubcenter().getId();
                cursor = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery(query, null);

                cursor.moveToFirst();
                // The count check makes an empty cursor skip the loop. Any error is reported, and
                // the cursor is closed in the finally block.
                while (cursor.getCount() > 0 && !cursor.isAfterLast()) {
                    duplicateRegistrationNos.add(cursor.getString(0));
                    cursor.moveToNext();
                }

            } catch (Exception exception) {
                CrashReport crash = new CrashReport("Exception exception", new Exception(exception.getMessage()));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With results, suggestions appear after 3 typed characters and the search box is
            // enabled. With none, the search box and its label are disabled.
            if (duplicateRegistrationNos.size() > 0) {
                registrationAdapter = new ArrayAdapter<>(MainActivity.getInstance2(),
                        R.layout.spinner_textview, duplicateRegistrationNos);
                registrationAdapter.setNotifyOnChange(true);
                registrationAdapter.notifyDataSetChanged();
                idDumpSearchView.setAdapter(registrationAdapter);
                idDumpSearchView.setThreshold(3);
                idDumpLabel.setEnabled(true);
                idDumpSearchView.setEnabled(true);
            } else {
                idDumpSearchView.setEnabled(false);
                idDumpLabel.setEnabled(false);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();

            // A fresh list on every run keeps numbers from the previous dump type out of the new
            // results.
            duplicateRegistrationNos = new ArrayList<>();
        }
    }
}
