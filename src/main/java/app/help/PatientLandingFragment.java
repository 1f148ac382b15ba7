/*
 * Shows one patient's header card and a strip of care-area tabs, and routes the screen to a
 * starting tab from the fragment arguments. onViewCreated loads the medicine list and then calls
 * bindViews, which gets the ORMLite DAOs, finds the views and reads the arguments; it calls
 * loadPatientData or loadFamily to fill the fields and header before any tab is clicked. Each tab
 * handler restyles the strip, sets the static selectedAreaCode and tells healthHistory which area
 * to show. Camera photos go from the photo dialog to the host activity with request codes 591 to
 * 594, come back through onActivityResult as JPEG bytes, and reach the static photoListener.
 * File-picker results are passed whole to the static resultHandler.
 */
package app.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.alvarex.ScreeningFragment;
import app.care.CareAreaLayout;
import app.util2.AppConstants;
import app.util2.ByteCallback;
import app.util2.DatePickerHelper;
import app.util2.IntentListener;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.base.widgets.PatientHealthHistory;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;
import org.daldanex.ncd.common.utils.TouchImageView;

import treatment.AddTreatmentFragment;

/**
 * A Fragment hosted by MainActivity. Most of its state lives on the instance, but the back-key
 * handler, the selected area code and both result listeners are static, so they are shared by
 * every instance.
 */
public class PatientLandingFragment extends Fragment  {

    /**
     * Static handle that other screens read through getInstance(); it is set only when empty and
     * cleared back to null in onPause().
     */
    private static PatientLandingFragment instance;

    /**
     * Returns null from onPause until the next onCreateView or onResume registers an instance, so
     * callers must check for null.
     */
    public static PatientLandingFragment getInstance() {
        return instance;
    }

    ArrayList<String> pendingItems = new ArrayList<>();
    /**
     * Filled by loadMedicineNames during onViewCreated. Index 0 always holds a placeholder label,
     * never a medicine name.
     */
    String[] medicineNames = null;
    /**
     * Tracks whether patientInfoLayout is meant to be collapsed. toggleInfoPanel flips it, and
     * each tab handler sets it again.
     */
    public boolean infoHidden = true;
    /**
     * The follow fields are copied from the arguments in bindViews. followType comes from the
     * "type" int, which is read only on the followup path.
     */
    public String followDisease = "";
    public String followAction = "";
    public int followType = 0;
    public String followKey = "";
    /**
     * Static so the static handleBackKey can read it. The tab handlers set 60 (family), 61
     * (profile), 25 (general), 69 (screening), 63 (add treatment) and 62 (summary); handleBackKey
     * tests only 69.
     */
    private static int selectedAreaCode;
    /**
     * Set from the "followup" argument and changeable through setFollowUp.
     */
    private boolean followUp;
    /**
     * Set from the "CP_from_server" argument. It stays false when that key is absent.
     */
    private boolean fromServer = false;
    /**
     * Holds the number from an id row of type 57. It is not reset between loads, and an empty
     * string means no such row was seen.
     */
    String tempIdValue = "";
    /**
     * Read without a containsKey check, so it is null when the arguments lack "care_area".
     */
    String careArea;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    /**
     * cphmId is the individual key used in every patient query. When it is null or empty, all tabs
     * except profile and family refuse to open. familyId gates the family tab.
     */
    private String cphmId, familyId;
    private individual individual;
    private family family;
    private ImageView photoView;
    private TextView nameView, ageView, genderView, maritalStatusView, addressView, aadhaarView, idTypeView, contactView, ageLessInfoView;
    private TextView healthIdView;
    private LinearLayout addTreatmentLayout;
    private RadioButton familyRadio, profileRadio, generalRadio, screeningRadio, addTreatmentRadio, summaryRadio;
    private ImageView familyIndicator, profileIndicator, generalIndicator, screeningIndicator, addTreatmentIndicator,
            summaryIndicator;
    public PatientHealthHistory healthHistory;
    public LinearLayout patientInfoLayout;
    public ImageButton collapseButton;
    public TextView collapseNameView;
    private RuntimeExceptionDao<family, Integer> familyDao;
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao;
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    /**
     * Bytes of the first non-empty type-1 photograph. It stays null when the patient has none.
     */
    private byte[] photoBytes;
    /**
     * Slot 1 to 4 chosen by the caller of showPhotoDialog. It decides which request code the
     * camera is started with.
     */
    private int photoSlot;
    private Dialog photoDialog;
    /**
     * Static, so a photo result reaches the listener even if the fragment instance changed while
     * the camera was open. The last setter wins.
     */
    private static ByteCallback photoListener;
    /**
     * Static for the same reason as photoListener. Only file-picker results with
     * AddTreatmentFragment.FILE_REQUEST_CODE are delivered here.
     */
    private static IntentListener resultHandler;

    /**
     * Reads the static field once into a local, so the null check and the call use the same
     * reference. With no listener set, the photo is dropped silently.
     */
    private static void deliverPhoto(byte[] imageData, int slot) {
        ByteCallback listener = photoListener;
        if (listener != null) {
            listener.onBytes(imageData, slot);
        }
    }

    /**
     * Same pattern as deliverPhoto: it does nothing when no handler is registered.
     */
    private static void deliverActivityResult(Intent intent) {
        IntentListener listener = resultHandler;
        if (listener != null) {
            listener.handleIntent(intent);
        }
    }

    /**
     * After loadPatientData gets past the individual lookup, this holds the newest screening by
     * created_time, or a fresh empty screening when none exists, so it is not null.
     */
    screening latestScreening;
    /**
     * Built once per instance from the external storage root and handed to launchCamera by the
     * photo dialog's set button.
     */
    String imageDir = Environment.getExternalStorageDirectory() + File.separator + "cancer" + File.separator + "images";
    /**
     * Starts at -1. showPhotoDialog overwrites it only for slots 1 to 4, so any other slot reuses
     * the previous code.
     */
    int photoRequestCode = -1;
    public String primaryKey = "";

    /**
     * medicineNames is loaded before bindViews. bindViews may click a tab right away, and other
     * screens can read getMedicineNames while reacting to that click.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMedicineNames();
        bindViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.patient_landing_page, container, false);
        // Registers only when empty, so a second fragment created while another is registered does
        // not replace it.
        if (instance == null) {
            instance = this;
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (instance == null) {
            instance = this;
        }
        // The view must be focusable and focused, or the key listener set below never receives the
        // back key.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        // The handler is static, so it reads only static state: selectedAreaCode and the
        // ScreeningFragment step.
        requireView().setOnKeyListener(PatientLandingFragment::handleBackKey);
    }

    // Swallows the back key release; otherwise steps back inside the screening flow when it is open
    private static boolean handleBackKey(View view, int keyCode, KeyEvent event) {
        // Every back-key release is consumed here, so only the press reaches the next check. For
        // example, with area 69 and screening step 2, the press calls loadLanding and returns
        // true, and the release returns true here. Returning false leaves the key to the activity.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // Area 69 is set only by selectScreeningTab. At step 0 the key falls through and the
        // activity handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectedAreaCode == 69 && ScreeningFragment.getStep() > 0) {
            ScreeningFragment.getInstance().loadLanding();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The keyboard is hidden before super.onDestroy tears the view down.
        SessionPrefs.hideKeyboard();
        super.onDestroy();
    }


    /**
     * Clears only the patient identity. Views, latestScreening, photoBytes and the follow fields
     * keep their values, but the tab guards that test cphmId, familyId or individual will now
     * refuse.
     */
    public void clearPatientState() {
        cphmId = null;
        familyId = null;
        individual = null;
        family = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared on every pause, whether or not this object was the registered instance.
        instance = null;
    }

    /**
     * Opens a zoomable preview of imageBytes. Its set button dismisses the preview and starts the
     * camera to replace the photo in the given slot. imageBytes must not be null, because
     * setImageOnView reads its length.
     */
    public void showPhotoDialog(byte[] imageBytes, int photoTypeSlot) {
        photoSlot = photoTypeSlot;
        // The dialog uses MainActivity's context rather than the fragment's, so it is tied to that
        // activity.
        photoDialog = new Dialog(MainActivity.getInstance2());
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.setContentView(R.layout.view_photo_dialog);
        TouchImageView imageView = (TouchImageView) photoDialog.findViewById(R.id.img);
        setImageOnView(imageView, imageBytes);
        Button cancelButton = (Button) photoDialog.findViewById(R.id.numberpicker_cancel);
        cancelButton.setOnClickListener(this::dismissPhotoDialog);
        Button setButton = (Button) photoDialog.findViewById(R.id.numberpicker_set);
        // Maps the slot to its request code, for example slot 3 to 593. photoSlotFor in
        // onActivityResult reverses this mapping.
        if (photoSlot == 1)
            photoRequestCode = 591;
        else if (photoSlot == 2)
            photoRequestCode = 592;
        else if (photoSlot == 3)
            photoRequestCode = 593;
        else if (photoSlot == 4)
            photoRequestCode = 594;
        // The set handler reads photoRequestCode when clicked, so it uses the code assigned just
        // above.
        setButton.setOnClickListener(this::captureFromDialog);
        photoDialog.show();
        SessionPrefs.hideKeyboard();
    }


    private void dismissPhotoDialog(View view) {
        photoDialog.dismiss();
    }

    /**
     * Dismisses first so the dialog is gone before the camera activity comes to the front.
     */
    private void captureFromDialog(View view) {
        dismissPhotoDialog(view);
        launchCamera(imageDir, photoRequestCode);
    }

    /**
     * The intent names no output location, so the camera returns a small Bitmap in the "data"
     * extra, which onActivityResult reads. The activity starts it, so the result comes back
     * through the activity's onActivityResult.
     */
    public void launchCamera(String fileName, int requestCode) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        requireActivity().startActivityForResult(cameraIntent, requestCode);
    }

    public void pickFile(int requestCode) {
        String[] mimetypes = {"image/*", "application/pdf"};
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        requireActivity().startActivityForResult(Intent.createChooser(intent, "ChooseFile"), requestCode);
    }

    /**
     * Returns null only before onViewCreated has run. After that the array has at least one entry.
     */
    public String[] getMedicineNames() {
        return medicineNames;
    }

    @SuppressLint("SetTextI18n")
    private void loadPatientData() {
        List<individual> individuals;
        try {
            // SQLException is checked, so it is wrapped unchecked. Any query failure here ends in
            // an uncaught RuntimeException.
            individuals = individualDao.query(individualDao.queryBuilder().where().eq("id", cphmId).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // With no row, only a toast is shown. individual, family and the header keep their
        // previous values, so after a first load the screening and other guarded tabs still
        // refuse.
        if (individuals.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.no_record_cphmid) + cphmId, Toast.LENGTH_SHORT).show();
            return;
        }

        individual = individuals.get(0);
        // The family comes through the individual's foreign field, not from the familyId argument,
        // so familyId is overwritten with the individual's own family id.
        family familyEntity = individual.getFamilyId();
        family = familyEntity;

        familyId = familyEntity.getId();
        List<screening> screeningList;
        try {
            // Sorted descending by created_time, so index 0 is the newest screening.
            screeningList = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (screeningList != null && screeningList.size() > 0) {
            latestScreening = screeningList.get(0);
        } else {
            latestScreening = new screening();
        }
        List<id_mgmt> idMgmt;
        try {
            // Rows of type 51 are excluded, and the rest are sorted ascending by id_type. Index 0
            // is therefore the lowest remaining type, and any type-57 row comes before a type-58
            // row.
            idMgmt = idMgmtDao.query(idMgmtDao.queryBuilder().orderBy("id_type", true).where().ne("id_type", 51).and().eq("individual_id", cphmId).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (idMgmt != null && idMgmt.size() > 0) {
            boolean tempIdFound = false;

            for (int i = 0; i < idMgmt.size(); i++) {

                // Because of the ascending order, a type-57 row is read before any type-58 row, so
                // tempIdValue is already set when the 58 branch copies it.
                if (idMgmt.get(i).getIdType() == 57){
                    tempIdValue = idMgmt.get(i).getIdNo();
                }

                String uname = idMgmt.get(i).getIndividualId().getName();
                String id_value = idMgmt.get(i).getIdNo();

                // The first type-58 row with a number is shown in blue, underlined and clickable,
                // and the loop stops there. Later rows are not examined.
                if (idMgmt.get(i).getIdType() == 58) {
                    if (idMgmt.get(i).getIdNo() != null) {
                        // Copied into a local because the click lambda needs an effectively final
                        // value.
                        String imgFile = tempIdValue;
                        healthIdView.setText(idMgmt.get(i).getIdNo());
                        healthIdView.setTextColor(ContextCompat.getColor(MainActivity.getInstance2(), R.color.blue)); // Set text color
                        healthIdView.setPaintFlags(healthIdView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // Underline text
                        healthIdView.setOnClickListener(view -> showTempIdDialog(uname, id_value, imgFile, view));
                        tempIdFound = true;
                        break;
                    }
                }
            }

            // Without a type-58 number, the type-57 number is shown instead, for example "X"
            // becomes "X {Temp}". With neither, a dash is shown.
            if (!tempIdFound) {
                if (!tempIdValue.isEmpty()) {
                    healthIdView.setText(tempIdValue + " {Temp}");
                } else {
                    healthIdView.setText("-");
                }
            }

            // Only the lowest-typed row sets the id label and number. If its type has no branch,
            // such as 57 or 58, both views keep the text they had before.
            if (idMgmt.get(0) != null) {
                if (idMgmt.get(0).getIdType() == 55) {
                    if (idMgmt.get(0).getIdNo() != null) {
                        idTypeView.setText(getString(R.string.pan));
                        aadhaarView.setText(idMgmt.get(0).getIdNo());
                    }
                } else if (idMgmt.get(0).getIdType() == 52) {
                    if (idMgmt.get(0).getIdNo() != null) {
                        idTypeView.setText(getString(R.string.voterID));
                        aadhaarView.setText(idMgmt.get(0).getIdNo());
                    }
                } else if (idMgmt.get(0).getIdType() == 54) {
                    if (idMgmt.get(0).getIdNo() != null) {
                        idTypeView.setText(getString(R.string.license));
                        aadhaarView.setText(idMgmt.get(0).getIdNo());
                    }
                } else if (idMgmt.get(0).getIdType() == 53) {
                    if (idMgmt.get(0).getIdNo() != null) {
                        idTypeView.setText(getString(R.string.secc));
                        aadhaarView.setText(idMgmt.get(0).getIdNo());
                    }
                } else if (idMgmt.get(0).getIdType() == 56) {
                    if (idMgmt.get(0).getIdNo() != null) {
                        idTypeView.setText(getString(R.string.npr));
                        aadhaarView.setText(idMgmt.get(0).getIdNo());
                    }
                } else if (idMgmt.get(0).getIdType() == 60) {
                    if (idMgmt.get(0).getIdNo() != null) {
                        idTypeView.setText(getString(R.string.other));
                        aadhaarView.setText(idMgmt.get(0).getIdNo());
                    }
                }
            } else {
                idTypeView.setText(getString(R.string.personal_id_asha));
                aadhaarView.setText("-");
            }
        } else {
            // With no id rows, both id fields show a dash and idTypeView is left as it was.
            aadhaarView.setText("-");
            healthIdView.setText("-");
        }
        List<photograph> photos;
        try {
            // Only type-1 photographs of this individual are fetched, and the first one is used.
            photos = photographDao.query(photographDao.queryBuilder().where().eq("individual_id", cphmId).and().eq("type", 1).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (photos != null && photos.size() > 0) {
            // A null or empty array is skipped, so the decoder never gets zero bytes and photoView
            // keeps its previous image.
            if (photos.get(0).getPhoto() != null && photos.get(0).getPhoto().length > 0) {
                setPhotoView(photos.get(0).getPhoto());
                photoBytes = photos.get(0).getPhoto();
            }
        }
        // A null surname becomes "", which leaves a trailing space. A name over 20 characters is
        // cut to 20 and "..." is added, so a 25-character name is shown as 23 characters.
        String fullName = individual.getName() + " " + (individual.getSurname() == null ? "" : individual.getSurname());
        if (fullName.length() > 20) {
            fullName = fullName.substring(0, 20) + "...";
        }
        nameView.setText(fullName);
        collapseNameView.setText(fullName);
        Date dob = individual.getDateOfBirth();
        // Age text comes from DatePickerHelper.formatElapsed on the date of birth.
        String age = "" + DatePickerHelper.formatElapsed(dob);
        ageView.setText(age + "");
        // The same helper gives both labels. The boolean chooses the gender lookup (true) or the
        // marital-status lookup (false).
        String gender = ScreeningUtils.getGenderOrMaritalLabel(individual.getGenderId(), true);
        genderView.setText(gender + "");
        String maritalStatus = ScreeningUtils.getGenderOrMaritalLabel(individual.getMaritalStatus(), false);
        maritalStatusView.setText(maritalStatus);
        // The address comes from the individual's family entity. A null or empty value shows a
        // dash, as does the phone number below.
        String address = individual.getFamilyId().getAddressDetails();
        if (address != null && !address.isEmpty()) {
            addressView.setText(address);
        } else {
            addressView.setText("-");
        }
        String phoneNo = individual.getMobileNumber();
        if (phoneNo != null && !phoneNo.isEmpty()) {
            contactView.setText(phoneNo);
        } else {
            contactView.setText("-");
        }
    }

    /**
     * Used when there is no individual. It reloads the family by familyId, and if nothing matches,
     * family keeps its previous value.
     */
    private void loadFamily() {
        List<family> familyList;
        try {
            familyList = familyDao.query(familyDao.queryBuilder().where().eq("id", familyId).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (familyList != null && familyList.size() > 0) {
            family = familyList.get(0);
        }
    }

    /**
     * BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and
     * setImageBitmap(null) then clears the view.
     */
    private void setImageOnView(TouchImageView imageView, byte[] imageBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        imageView.setImageBitmap(bitmap);
    }

    private void setPhotoView(byte[] imageBytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        photoView.setImageBitmap(bitmap);
    }

    /**
     * The collapse button and the collapsed name label both call toggleInfoPanel, so either one
     * shows or hides the card.
     */
    private void onCollapseClicked(View view) {
        toggleInfoPanel();
    }

    private void onCollapseNameClicked(View collapseNameView) {
        toggleInfoPanel();
    }

    /**
     * Builds the medicine list for the current district's state plus the entries with state 0. The
     * array has one more slot than there are rows: 3 rows give length 4, with the placeholder at
     * index 0. With no rows, a one-entry array holds a different placeholder string.
     */
    private void loadMedicineNames() {
        String sql = "Select medicine_name from medicine_general where state_id = " + ScreeningUtils.getDistrict().getStateId().getId() + " OR state_id = 0";
        Cursor cur = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery(sql, null);
        // The cursor is moved to the first row so the loop below can read until isAfterLast. On an
        // empty cursor the else branch runs instead.
        cur.moveToFirst();
        int count = cur.getCount();
        if (count > 0) {
            medicineNames = new String[count + 1];
            medicineNames[0] = getString(R.string.select_default_value);
            int i = 1;
            while (!cur.isAfterLast()) {
                medicineNames[i] = cur.getString(0);
                i++;
                cur.moveToNext();
            }
        } else {
            medicineNames = new String[1];
            medicineNames[0] = getString(R.string.select_string);
        }
        // Closed after both branches, once the names are copied into the array.
        cur.close();
    }

    /**
     * Resets the care area, fetches the DAOs and binds the views before reading the arguments. The
     * routing below calls loadPatientData or loadFamily, which need those DAOs and views to be set
     * first.
     */
    private void bindViews(View view) {
        CareAreaLayout.setCareArea(0);
        PatientLandingFragment fragment = this;
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyDao();
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        patientInfoLayout = view.findViewById(R.id.patient_info_layout);
        collapseButton = view.findViewById(R.id.collapse_button);
        collapseButton.setOnClickListener(fragment::onCollapseClicked);
        collapseNameView = view.findViewById(R.id.collapse_name);
        collapseNameView.setOnClickListener(this::onCollapseNameClicked);
        photoView = view.findViewById(R.id.patient_info_photo);
        nameView = view.findViewById(R.id.patient_info_name);
        ageView = view.findViewById(R.id.patient_info_age);
        genderView = view.findViewById(R.id.patient_info_gender);
        maritalStatusView = view.findViewById(R.id.patient_info_marital_status);
        addressView = view.findViewById(R.id.patient_info_address);
        idTypeView = view.findViewById(R.id.textview_id_type);
        aadhaarView = view.findViewById(R.id.patient_info_aadhar);
        contactView = view.findViewById(R.id.patient_info_cntct);
        healthIdView = view.findViewById(R.id.patient_info_healthid);
        healthHistory = view.findViewById(R.id.patient_health_history);
        ageLessInfoView = view.findViewById(R.id.age_less_info);
        familyRadio = view.findViewById(R.id.care_area_family);
        familyIndicator = view.findViewById(R.id.radio_one);
        profileRadio = view.findViewById(R.id.care_area_profile);
        profileIndicator = view.findViewById(R.id.radio_two);
        generalRadio = view.findViewById(R.id.care_area_general);
        generalIndicator = view.findViewById(R.id.radio_three);
        screeningRadio = view.findViewById(R.id.care_area_screening);
        screeningIndicator = view.findViewById(R.id.radio_four);
        summaryRadio = view.findViewById(R.id.care_area_summary);
        summaryIndicator = view.findViewById(R.id.radio_six);
        addTreatmentLayout = view.findViewById(R.id.add_treatment_layout);
        addTreatmentRadio = view.findViewById(R.id.care_area_add_treatment);
        addTreatmentIndicator = view.findViewById(R.id.radio_five);
        // The treatment tab is made visible only for role 25 when debugging is off. Otherwise its
        // layout keeps its default visibility.
        int role = SessionPrefs.getIntPreference("healthWorkerRole");
        if (role == 25 && !AppConstants.debugEnabled)
            addTreatmentLayout.setVisibility(View.VISIBLE);
        // Each tab handler checks its own precondition, so performClick on a tab can end in a
        // toast instead of switching.
        familyRadio.setOnClickListener(fragment::selectFamilyTab);
        profileRadio.setOnClickListener(fragment::selectProfileTab);
        generalRadio.setOnClickListener(fragment::selectGeneralTab);
        screeningRadio.setOnClickListener(fragment::selectScreeningTab);
        addTreatmentRadio.setOnClickListener(fragment::selectAddTreatmentTab);
        summaryRadio.setOnClickListener(fragment::selectSummaryTab);

        // The arguments are checked in a fixed order: followup, then quick_enrollment, then
        // general_screen, then the cphmId-based default. Only the first match runs.
        Bundle extras = getArguments();
        if (extras != null) {
            String toScreen = "";
            if (extras.containsKey("cphm_id"))
                cphmId = extras.getString("cphm_id");
            if (extras.containsKey("family_id"))
                familyId = extras.getString("family_id");
            careArea = extras.getString("care_area");
            if (extras.containsKey("primary_key"))
                primaryKey = extras.getString("primary_key");
            if (extras.containsKey("followDisease"))
                followDisease = extras.getString("followDisease");
            if (extras.containsKey("followKey"))
                followKey = extras.getString("followKey");
            if (extras.containsKey("followAction"))
                followAction = extras.getString("followAction");
            if (extras.containsKey("CP_from_server"))
                fromServer = extras.getBoolean("CP_from_server");

            // Patient data is loaded before the click, because the screening handler refuses while
            // individual is null.
            if (extras.containsKey("followup")) {
                loadPatientData();
                followType = extras.getInt("type");
                followUp = extras.getBoolean("followup");
                // Selecting the screening tab also sets area code 69, which turns on back-key
                // stepping.
                screeningRadio.performClick();
            } else if (extras.containsKey("quick_enrollment")) {
                // When quick_enrollment is present but false, nothing is loaded and no tab is
                // selected.
                boolean flag = extras.getBoolean("quick_enrollment");
                if (flag) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(MainActivity.getInstance2());
                    builder1.setTitle(MainActivity.getInstance2().getString(R.string.individual_information));
                    builder1.setMessage(MainActivity.getInstance2().getString(R.string.quick_enrollment) + " " + MainActivity.getInstance2().getString(R.string.saved_successfully));
                    builder1.setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), (d, i) -> {
                        onQuickEnrollmentConfirmed(d, i);
                    });
                    AlertDialog dialog1 = builder1.create();
                    dialog1.show();
                    // The key is removed from the fragment's own argument Bundle, so if the view
                    // is built again, the dialog does not reappear and routing falls through to
                    // the default branch.
                    extras.remove("quick_enrollment");
                    loadPatientData();
                    screeningRadio.performClick();
                }
            } else if (extras.containsKey("general_screen")) {
                // Removed for the same reason as quick_enrollment: a rebuilt view should not route
                // through this branch again.
                extras.remove("general_screen");
                loadPatientData();
                screeningRadio.performClick();
            } else {
                // Without an individual key, only the family is loaded and the profile tab is
                // opened, since it has no guard.
                if (cphmId == null || cphmId.isEmpty()) {
                    individual = null;
                    loadFamily();
                    profileRadio.performClick();
                } else {
                    loadPatientData();
                    // A to_screen value of "enrolment" opens the profile tab, and any other value
                    // opens screening. A followDisease of "General" is cleared to an empty string
                    // before the screening tab opens.
                    if (extras.containsKey("to_screen")) {
                        toScreen = extras.getString("to_screen");
                        if (toScreen.equals("enrolment")) {
                            profileRadio.performClick();
                        } else {
                            if (extras.containsKey("followDisease")) {
                                if (extras.getString("followDisease").equals("General")) {
                                    followDisease = "";
                                    screeningRadio.performClick();
                                } else {
                                    screeningRadio.performClick();
                                }
                            } else {
                                screeningRadio.performClick();
                            }
                        }
                    } else {
                        profileRadio.performClick();
                    }
                }
            }
        } else {
            // With no arguments at all, the patient fields are cleared and the profile tab is
            // opened.
            clearPatientState();
            profileRadio.performClick();
        }
    }
    /**
     * Closes the quick-enrollment confirmation. The patient data is already loaded by then.
     */
    private static void onQuickEnrollmentConfirmed(DialogInterface d, int i) {
        d.cancel();
    }

    /**
     * GONE removes the notice from layout entirely, rather than leaving blank space.
     */
    public void setAgeLessInfoVisible(boolean visible) {
        if (visible) {
            ageLessInfoView.setVisibility(View.VISIBLE);
        } else {
            ageLessInfoView.setVisibility(View.GONE);
        }
    }

    /**
     * Flips infoHidden and the card visibility together. The tab handlers set both again on each
     * switch.
     */
    public void toggleInfoPanel() {
        if (infoHidden) {
            infoHidden = false;
            patientInfoLayout.setVisibility(View.VISIBLE);
        } else {
            infoHidden = true;
            patientInfoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent i) {
        // Results with no intent or without RESULT_OK are ignored, so a cancelled camera or picker
        // leaves the listeners untouched.
        super.onActivityResult(requestCode, responseCode, i);

        if (i == null) return;
        if (responseCode != Activity.RESULT_OK) return;
        // The file picker's result is passed through whole to the registered result handler.
        if (requestCode == AddTreatmentFragment.FILE_REQUEST_CODE) {
            deliverActivityResult(i);
        } else if (requestCode == 591 || requestCode == 592
                || requestCode == 593 || requestCode == 594) {
            // The camera's thumbnail Bitmap is compressed to JPEG at quality 70. A result for code
            // 593 is delivered to photoListener as slot 3.
            Bitmap photo = (Bitmap) i.getExtras().get("data");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] imageBytes = stream.toByteArray();
            deliverPhoto(imageBytes, photoSlotFor(requestCode));
        }
    }

    /**
     * Reverses the slot-to-code mapping in showPhotoDialog. Any code outside 591 to 594 gives 0,
     * but the only caller passes just those four.
     */
    private int photoSlotFor(int requestCode) {
        if (requestCode == 591) return 1;
        if (requestCode == 592) return 2;
        if (requestCode == 593) return 3;
        if (requestCode == 594) return 4;
        return 0;
    }

    /**
     * Requires familyId, not an individual. It collapses the card, sets area code 60 and shows
     * care area 0 in healthHistory.
     */
    private void selectFamilyTab(View view) {
        if (familyId == null || familyId.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), getString(R.string.family_details_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        familyRadio.setTypeface(null, Typeface.BOLD);
        profileRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);
        generalRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);
        screeningRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);
        summaryRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);
        addTreatmentRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);
        addTreatmentRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);
        infoHidden = true;
        patientInfoLayout.setVisibility(View.GONE);
        selectedAreaCode = 60;
        healthHistory.setSelectedCareArea(0);
    }

    /**
     * Requires a loaded individual. It sets area code 63 and switches healthHistory to area 5 only
     * when it is not already showing it.
     */
    private void selectAddTreatmentTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || individual == null) {
            Toast.makeText(MainActivity.getInstance2(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);
        profileRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);
        generalRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);
        screeningRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);
        addTreatmentRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        addTreatmentRadio.setTypeface(null, Typeface.BOLD);
        summaryRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);
        infoHidden = false;
        patientInfoLayout.setVisibility(View.GONE);
        selectedAreaCode = 63;
        // The check avoids setting area 5 again when it is already selected.
        if (healthHistory.getSelectedCardArea() != 5)
            healthHistory.setSelectedCareArea(5);
    }

    /**
     * The only tab with no guard, so it can open before any individual exists. It sets area code
     * 61 and care area 1.
     */
    private void selectProfileTab(View view) {
        familyRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);
        profileRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        profileIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        profileRadio.setTypeface(null, Typeface.BOLD);
        generalRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);
        screeningRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);
        summaryRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);
        infoHidden = true;
        patientInfoLayout.setVisibility(View.GONE);
        selectedAreaCode = 61;
        healthHistory.setSelectedCareArea(1);
    }

    /**
     * Requires a loaded individual. It collapses the card, sets area code 25 and shows care area
     * 2.
     */
    private void selectGeneralTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || individual == null) {
            Toast.makeText(MainActivity.getInstance2(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);
        profileRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        profileRadio.setTypeface(null, Typeface.NORMAL);
        generalRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        generalRadio.setTypeface(null, Typeface.BOLD);
        screeningRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);
        addTreatmentRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);
        summaryRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);
        infoHidden = true;
        patientInfoLayout.setVisibility(View.GONE);
        selectedAreaCode = 25;
        healthHistory.setSelectedCareArea(2);
    }

    /**
     * Requires a loaded individual. It sets area code 69, which handleBackKey reads, shows care
     * area 3 and leaves the patient card visible.
     */
    private void selectScreeningTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || individual == null) {
            Toast.makeText(MainActivity.getInstance2(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);
        profileRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);
        generalRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);
        screeningRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        screeningRadio.setTypeface(null, Typeface.BOLD);
        summaryRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        summaryRadio.setTypeface(null, Typeface.NORMAL);
        addTreatmentRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);
        selectedAreaCode = 69;
        infoHidden = true;
        patientInfoLayout.setVisibility(View.VISIBLE);
        healthHistory.setSelectedCareArea(3);
    }

    /**
     * Requires a loaded individual. It sets area code 62, shows care area 4 and leaves the card
     * visible with infoHidden false.
     */
    private void selectSummaryTab(View view) {
        if (cphmId == null || cphmId.isEmpty() || individual == null) {
            Toast.makeText(MainActivity.getInstance2(), getString(R.string.complete_profile), Toast.LENGTH_LONG).show();
            return;
        }
        familyRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        familyIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        familyRadio.setTypeface(null, Typeface.NORMAL);
        profileRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        profileIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        profileRadio.setTypeface(null, Typeface.NORMAL);
        generalRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        generalIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        generalRadio.setTypeface(null, Typeface.NORMAL);
        screeningRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        screeningIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        screeningRadio.setTypeface(null, Typeface.NORMAL);
        summaryRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        summaryRadio.setTypeface(null, Typeface.BOLD);
        addTreatmentRadio.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentIndicator.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white70));
        addTreatmentRadio.setTypeface(null, Typeface.NORMAL);
        infoHidden = false;
        patientInfoLayout.setVisibility(View.VISIBLE);
        selectedAreaCode = 62;
        healthHistory.setSelectedCareArea(4);
    }

    /**
     * Builds the message from the name, the number of the type-58 row (passed in as idType) and
     * the temporary number captured when the click listener was made.
     */
    private static void showTempIdDialog(String uname, String idType, String tempIdCv, View view) {
        String msg = MainActivity.getInstance2().getString(R.string.temp_id_name) + " " + uname + " is " + idType + MainActivity.getInstance2().getString(R.string.temp_id_value) + tempIdCv;
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getString(R.string.temp_id))
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(MainActivity.getInstance2().getString(R.string.ok), (d, i) -> {dismissDialog(d, i);});
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Dismisses the temporary-id dialog when OK is pressed.
     */
    private static void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }

    /**
     * Null until loadPatientData finds a row, after clearPatientState, and on the family-only
     * path.
     */
    public individual getIndividual() {
        return individual;
    }

    public family getFamily() {
        return family;
    }

    /**
     * Null when the patient has no non-empty type-1 photograph.
     */
    public byte[] getPhotoBytes() {
        return photoBytes;
    }

    /**
     * Static, so it reports the last tab chosen on any instance, even after that instance is
     * paused.
     */
    public static int getSelectedAreaCode() {
        return selectedAreaCode;
    }


    public boolean isFollowUp() {
        return followUp;
    }

    public void setFollowUp(boolean followUp) {
        this.followUp = followUp;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    /**
     * Writes the shared static field, replacing any earlier listener for every instance.
     */
    public void setPhotoListener(ByteCallback listener) {
        photoListener = listener;
    }

    /**
     * Also static and shared. It receives only results with
     * AddTreatmentFragment.FILE_REQUEST_CODE.
     */
    public void setResultHandler(IntentListener handler) {
        resultHandler = handler;
    }

    /**
     * An empty string unless the arguments carried "followKey".
     */
    public String getFollowKey() {
        return followKey;
    }
}
