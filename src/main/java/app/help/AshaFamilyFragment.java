/*
 * Runs a form for registering a family and its members: it fills village and per-village ASHA
 * choices from subcentre profiles and, when given a "family_id" argument, loads that family and
 * lists its active members. Each member is entered in a full-screen dialog, whose save path goes
 * showIndividualDialog, checkDuplicates, validateIdAndSave, validateAndSaveIndividual,
 * saveIndividual and collectFamilyData, then moves to another screen. Values move between these
 * steps through shared fields: the dialog copies name, gender, age mode, marital status and ID
 * flags into fields that saveIndividual then reads. Flags such as editing, finishing, firstAdd and
 * existingFamily pick the branch that runs. Every row written (individual, id_mgmt, photograph,
 * family) is stamped with location, subcentre, user, time and fresh transaction numbers before
 * createOrUpdate.
 */
package app.help;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util.SettingsDialogs;
import app.util2.DatePickerHelper;
import app.util2.DebouncedClickListener;
import app.util2.InputValidator;
import app.util2.PhotoSearch;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import app.adapter.IndividualListAdapter;
import app.events.TelemetrySerializer;
import app.records.IndividualListItem;
import logging.ErrorLogger;
import analytics.AnalyticsTracker;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.daldanex.ncd.common.utils.MultiSelectionSpinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One fragment serves both new and existing families; existingFamily, set in onCreateView, decides
 * whether the finish button saves the family directly or only asks to leave.
 */
public class AshaFamilyFragment extends Fragment {

    /**
     * Static handle returned by getInstance; onCreateView and onResume set it only when it is
     * empty, and onDestroyView clears it, so it points at the fragment whose view is alive.
     */
    private static AshaFamilyFragment instance;
    private String tag = AshaFamilyFragment.class.getSimpleName();
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    private RuntimeExceptionDao<subcenter_profile, Integer> subcentreDao;
    private RuntimeExceptionDao<family, Integer> familyDao;
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao;
    /**
     * Keyed by id_type; saveIndividual records the id_mgmt row created on the first add here, and
     * no shown code reads it back.
     */
    HashMap<Integer, id_mgmt> idMgmtById = new HashMap<>();
    /**
     * Photograph row built on the first add-member press and written with the member in
     * saveIndividual's new-member branch.
     */
    photograph photograph;
    private individual individual;
    private id_mgmt idMgmt;
    private Spinner villageSpinner;
    private EditText subcentreNameInput;
    private EditText hamletInput;
    private EditText familyIdInput;
    private EditText phcNameInput;
    private EditText headNameInput;
    private EditText contactInput;
    private EditText idNumberInput;
    private EditText houseTypeOtherInput;
    private EditText toiletOtherInput;
    private EditText waterOtherInput;
    private EditText electricityOtherInput;
    private EditText vehicleOtherInput;
    private EditText fuelOtherInput;
    Button cancelButton;
    Button saveButton;
    private ListView memberListView = null;
    private IndividualListAdapter memberAdapter = null;
    /**
     * Rows for the member list; the same list object is handed to memberAdapter in bindViews, so
     * adding to it and calling notifyDataSetChanged updates the ListView.
     */
    ArrayList<IndividualListItem> members = new ArrayList<>();

    /**
     * Id of the member last handled: the loop in onCreateView leaves it at the last loaded member,
     * and saveIndividual's new branch sets it to the newly saved individual so
     * validateAndSaveIndividual can find that row again.
     */
    private String individualId = "";

    private String individualName = "";
    private String idNumber = "";
    private String healthId = "";
    private boolean insured = false;
    private String insuranceType = "";
    private String maritalStatus = "";
    private String residence = "";
    private String gender = "";
    /**
     * Stored as the individual's approximate age: 0 when the age came from a date of birth, 1 when
     * only an age was typed; -1 only until the first save.
     */
    private int ageMode = -1;

    private Date dateOfBirth;

    JSONObject subcentreJsonObject;
    private JSONObject additionalJson;

    private Date dateValue = null;
    /**
     * Family additional details as JSON; bindViews' village listener reads its "ASHA" key to
     * preselect the ASHA, and collectFamilyData rebuilds it from the form on each save.
     */
    private JSONObject familyJson = new JSONObject();
    private family family;
    private Button addMemberButton;
    private Button finishButton;
    /**
     * True while an existing family or member is shown; the update*Other methods then keep the
     * text of an enabled "other" field instead of blanking it.
     */
    private boolean editing = false;
    /**
     * Set only for the duration of the finish button's onSaveClicked call, which runs
     * synchronously, so onSaveClicked takes its finish branch.
     */
    private boolean finishing = false;
    /**
     * Only the first add-member press creates the individual, id_mgmt and photograph objects;
     * later presses reuse the same field objects.
     */
    private boolean firstAdd = true;
    /**
     * True only when onCreateView found the family named in the arguments; new families get a
     * fresh UUID instead.
     */
    private boolean existingFamily = false;
    /**
     * Set by the dialog's save button when the ID text differs from the one loaded
     * (pendingIdValue), and reset after validateIdAndSave hands off to validateAndSaveIndividual.
     */
    private boolean idChanged = false;
    ArrayAdapter<CharSequence> houseTypeAdapter;
    ArrayAdapter<CharSequence> villageAdapter;
    ArrayAdapter<CharSequence> residenceAdapter;
    ArrayAdapter<CharSequence> maritalAdapter;
    ArrayAdapter<CharSequence> insuranceAdapter;
    ArrayAdapter<CharSequence> idTypeAdapter;
    /**
     * Set when any loaded member is head of the family; the member dialog then disables its head
     * checkbox.
     */
    private boolean hasHead = false;
    private boolean headOfFamily = false;
    /**
     * ID number loaded for the member being edited; the save button compares it, ignoring case,
     * with the field text to set idChanged.
     */
    private String pendingIdValue;
    /**
     * One-hot flags for the chosen ID type, set by setIdTypeFlags from the spinner position;
     * saveIndividual maps them to id_type values and collectFamilyData adds "secc" or "npr" keys
     * from them.
     */
    private boolean panType = false;
    private boolean voterType = false;
    private boolean drivingType = false;
    private boolean otherIdType = false;
    private boolean seccType = false;
    private boolean nprType = false;
    private boolean anmEdited = false;
    private boolean underAgeScreened = false;
    private List<subcenter_profile> subcentres = null;
    private boolean duplicateCancelled = false;
    private boolean saving = false;
    private Spinner ashaSpinner;
    List<subcenter_profile> subcentreProfiles;
    List<subcenter_profile> updatedSubcentres;
    private subcenter_profile currentSubcentre;
    /**
     * Parallel to the ASHA spinner's entries: the ID at index i belongs to the name shown at
     * spinner position i, and collectFamilyData indexes it by the selected position.
     */
    final ArrayList<String> ashaIds = new ArrayList<>();
    ArrayAdapter<CharSequence> ashaAdapter;
    private JSONObject ashaJson;
    /**
     * Static list filled by the duplicate search and read by MemberListAdapter; the adapter has no
     * copy of its own, so the list must stay set while the duplicate list is shown.
     */
    private static List<photograph> duplicateMembers;
    private byte[] photoBytes;
    /**
     * Built when the fragment object is constructed, from the activity returned by
     * MainActivity.getInstance2() at that moment.
     */
    final Dialog duplicateDialog = new Dialog(MainActivity.getInstance2());
    private MultiSelectionSpinner houseTypeSpinner;
    private MultiSelectionSpinner toiletSpinner;
    private MultiSelectionSpinner waterSpinner;
    private MultiSelectionSpinner electricitySpinner;
    private MultiSelectionSpinner vehicleSpinner;
    private MultiSelectionSpinner fuelSpinner;

    /**
     * Looks up every form view, fills the multi-select lists, loads subcentre profiles and wires
     * the listeners; onCreateView calls it before any family data is loaded, so the fields start
     * empty or at their defaults.
     */
    private void bindViews(View view) {

        underAgeScreened = false;
        ashaSpinner = view.findViewById(R.id.asha_f1_name);
        villageSpinner = view.findViewById(R.id.asha_f1_village_name);
        subcentreNameInput = view.findViewById(R.id.asha_f1_subcentre_name);
        // The subcentre name comes from the current subcentre and, when present, the field is
        // locked so it cannot be changed.
        String subcentre = ScreeningUtils.getSubcenter().getName();
        if (null != subcentre) {
            subcentreNameInput.setText(subcentre);
            subcentreNameInput.setEnabled(false);
        }

        hamletInput = view.findViewById(R.id.asha_f1_hamlet_name);
        familyIdInput = view.findViewById(R.id.asha_fi_family_id);
        // Shows a placeholder string; nothing in this class writes a real family ID into this
        // field.
        familyIdInput.setText(getResources().getString(R.string.asha_family_id_notAlloted));


        phcNameInput = view.findViewById(R.id.asha_f1_phc_name);
        String phcName = ScreeningUtils.getSubcenter().getPhcId().getName();
        phcNameInput.setText(phcName);


        idNumberInput = view.findViewById(R.id.asha_f1_number_id);
        headNameInput = view.findViewById(R.id.asha_f1_name_head);

        contactInput = view.findViewById(R.id.asha_f1_contact_num);

        houseTypeSpinner = view.findViewById(R.id.asha_f1_spinner_type_house);

        toiletSpinner = view.findViewById(R.id.asha_f1_avail_toilet);
        waterSpinner = view.findViewById(R.id.asha_f1_source_drinking_water);
        electricitySpinner = view.findViewById(R.id.asha_f1_avail_electricity);
        vehicleSpinner = view.findViewById(R.id.asha_f1_vehicle);
        fuelSpinner = view.findViewById(R.id.asha_f1_typeof_fuel);


        addMemberButton = view.findViewById(R.id.btn_addindividual);
        finishButton = view.findViewById(R.id.btn_finish);
        memberListView = view.findViewById(R.id.individual_listview);

        // The adapter shares the members list, and fitListViewHeight resizes the list view to its
        // rows, so it is called again each time onCreateView adds a member.
        memberAdapter = new IndividualListAdapter(MainActivity.getInstance2(), members, individualId);
        ScreeningUtils.fitListViewHeight(memberListView, memberAdapter);


        houseTypeOtherInput = view.findViewById(R.id.editText_houseTypeOther);
        toiletOtherInput = view.findViewById(R.id.editText_toiletAvailabilityOther);
        waterOtherInput = view.findViewById(R.id.editText_drinkingWaterOther);
        electricityOtherInput = view.findViewById(R.id.editText_electricityAvailibilityOther);
        vehicleOtherInput = view.findViewById(R.id.editText_vehicleTypeOther);
        fuelOtherInput = view.findViewById(R.id.editText_fuelTypeOther);

        // Each multi-select list is filled from a string array, and its click listener enables or
        // disables the matching "other" text field from the current selection.
        String[] houseType = getResources().getStringArray(R.array.house_type);
        houseTypeSpinner.setItems(houseType, false);
        houseTypeSpinner.setOnClickMultiSelectListener(view1 -> {
            updateHouseTypeOther(view1);
        });

        String[] toilet_type = getResources().getStringArray(R.array.toilet_type);
        toiletSpinner.setItems(toilet_type, false);
        toiletSpinner.setOnClickMultiSelectListener(view1 -> {
            updateToiletOther(view1);
        });

        String[] water_type = getResources().getStringArray(R.array.drinking_water_type);
        waterSpinner.setItems(water_type, false);
        waterSpinner.setOnClickMultiSelectListener(view1 -> {
            updateWaterOther(view1);
        });

        String[] electricity_type = getResources().getStringArray(R.array.electricity_type);
        electricitySpinner.setItems(electricity_type, false);
        electricitySpinner.setOnClickMultiSelectListener(view1 -> {
            updateElectricityOther(view1);
        });

        String[] vehicle_type = getResources().getStringArray(R.array.vehicle_type);
        vehicleSpinner.setItems(vehicle_type, false);
        vehicleSpinner.setOnClickMultiSelectListener(view1 -> {
            updateVehicleOther(view1);
        });

        String[] fuel_type = getResources().getStringArray(R.array.fuel_type);
        fuelSpinner.setItems(fuel_type, false);
        fuelSpinner.setOnClickMultiSelectListener(view1 -> {
            updateFuelOther(view1);
        });

        // editing is false here, so getVillageNames receives true; fillFamilyForm later sets
        // editing to true for existing families.
        editing = false;
        try {

            // Profiles with type_of_update 2 are taken as they are; profiles with type_of_update 3
            // are added to that list only when their data text is non-empty and parses as JSON.
            subcentreProfiles = subcentreDao.queryBuilder().where().eq("type_of_update", 2).query();
            updatedSubcentres = subcentreDao.queryBuilder().where().eq("type_of_update", 3).query();
            for (int p = 0; p < updatedSubcentres.size(); p++) {
                currentSubcentre = updatedSubcentres.get(p);
                if (currentSubcentre.getData() != null && !currentSubcentre.getData().isEmpty()) {
                    subcentreJsonObject = new JSONObject(updatedSubcentres.get(p).getData());
                    subcentreProfiles.add(updatedSubcentres.get(p));
                } else
                    subcentreJsonObject = new JSONObject();
            }


        } catch (JSONException e) {
            // The catch sits outside the loop, so one profile whose data fails to parse stops the
            // loop and the profiles after it are not added.
            new ErrorLogger("JSON Exception subcenter_profile Data", e);
        } catch (SQLException e) {
            // Database errors are not recoverable here and end the view creation with an unchecked
            // exception.
            throw new RuntimeException(e);
        }

        String[] villageNames = ScreeningUtils.getVillageNames(!editing);
        villageAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview, villageNames);
        villageSpinner.setAdapter(villageAdapter);
        residenceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_residence, R.layout.spinner_textview);
        maritalAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.maritalStatus, R.layout.spinner_textview);

        final ArrayList<String> ashaNames = new ArrayList<>();
        // Rebuilds the ASHA spinner each time a village is chosen, from every profile whose
        // village name matches the selection.
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position 0 is treated as "no village chosen", the same rule validateVillage
                // enforces, so nothing is rebuilt for it.
                if ((villageSpinner.getSelectedItemPosition() != 0) && subcentreProfiles != null) {
                    if (subcentreProfiles.size() > 0) {
                        // ids are looked up by the ASHA spinner position, so they are rebuilt with the names
                        ashaIds.clear();
                        for (int p = 0; p < subcentreProfiles.size(); p++) {
                            currentSubcentre = subcentreProfiles.get(p);
                            // Profiles without data or without a village are skipped, since both
                            // are needed to match and read ASHA entries.
                            if (currentSubcentre.getData() != null && !currentSubcentre.getData().isEmpty() && currentSubcentre.getVillageId() != null) {
                                try {
                                    ashaJson = new JSONObject(currentSubcentre.getData());
                                    String villageName = currentSubcentre.getVillageId().getName();
                                    String selectedVillageName = villageSpinner.getSelectedItem().toString();
                                    // Village names are compared ignoring case; for example a
                                    // profile village "Rampur" matches a selected "RAMPUR".
                                    if (villageName.equalsIgnoreCase(selectedVillageName)) {
                                        JSONArray ashaArray = ashaJson.getJSONArray("ASHA");
                                        for (int a = 0; a < ashaArray.length(); a++) {
                                            JSONObject ashaObject = ashaArray.getJSONObject(a);
                                            String ashaName = ashaObject.optString("NAME");
                                            // Entries with an empty NAME are dropped from both
                                            // lists together, which keeps names and ashaIds at the
                                            // same indexes.
                                            if (!ashaName.isEmpty()) {
                                                ashaNames.add(ashaName);
                                                ashaIds.add(ashaObject.optString("ID"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    new ErrorLogger("JSON Exception subcenter_profile", e);
                                }
                            }
                        }
                        if (ashaNames != null) {
                            String[] ASHA = ashaNames.toArray(new String[ashaNames.size()]);

                            ashaAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview, ASHA);
                            ashaSpinner.setAdapter(ashaAdapter);

                            // For a loaded family the stored ASHA ID is found in ashaIds and its
                            // index becomes the spinner position, so this relies on familyJson
                            // already being set when the selection event arrives.
                            if (familyJson.has("ASHA")) {
                                ashaSpinner.setSelection(ashaIds.indexOf(familyJson.optString("ASHA")));
                            } else ashaSpinner.setSelection(0);
                            // ashaNames is declared outside the listener and reused, so it is
                            // emptied here to keep the next village's list from including this
                            // one's names.
                            ashaNames.clear();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Resets the village spinner's background when the selection is cleared.
                villageSpinner.setBackgroundResource(R.drawable.drop_down_selector);
            }
        });


        // Each text watcher restores the normal background once the text changes, undoing an error
        // background set by validation.
        headNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                headNameInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        contactInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // InputValidator.enforceMobilePrefix is applied on every change of the contact
                // number, not only when editing ends.
                InputValidator.enforceMobilePrefix(contactInput, MainActivity.getInstance2());
            }

            @Override
            public void afterTextChanged(Editable s) {
                contactInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        houseTypeOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                houseTypeOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        toiletOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                toiletOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        waterOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                waterOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        electricityOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                electricityOtherInput.setBackgroundResource(R.drawable.textfield_selector);

            }
        });

        vehicleOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                vehicleOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        fuelOtherInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                fuelOtherInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        // The add-member button requires a village, creates the new-member records on its first
        // press, then opens the member dialog through onSaveClicked.
        addMemberButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {

                // validateVillage returns the village label when none is chosen, and null
                // otherwise; the error toast joins the common error text, that label and the "is
                // required" text.
                String validateVillage = validateVillage() ;

                if(validateVillage != null && !validateVillage.equals("")){
                    Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.error_common) + " " + validateVillage + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
                    return;
                }
                // By now validateVillage has returned null, so this second call only repeats the
                // check and the block runs on the first press alone.
                if (firstAdd && validateVillage() == null) {
                    firstAdd = false;
                    individual = new individual();
                    individual.setId(UUID.randomUUID().toString());
                    individual.setCreatedTime(new Date());
                    individual.setCreatedUser(MainActivity.getInstance2().getAnmId());
                    idMgmt = new id_mgmt();
                    idMgmt.setId(UUID.randomUUID().toString());
                    idMgmt.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    idMgmt.setCreatedTime(new Date());
                    // The id_mgmt row created here has id_type 57 and carries the next transaction
                    // ID for the selected village name.
                    idMgmt.setIdType(57);
                    String currentTabletTxnNum = SessionPrefs.nextTransactionId(villageSpinner.getSelectedItem().toString());
                    idMgmt.setIdNo(currentTabletTxnNum);

                    photograph = new photograph();
                    photograph.setId(UUID.randomUUID().toString());
                    photograph.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    photograph.setCreatedTime(new Date());
                    // The new photograph gets type 1 and photo number 1; its bytes are set later
                    // from photoBytes in saveIndividual.
                    photograph.setType(1);
                    photograph.setPhotoNumber(1);
                }
                // firstAdd has already been cleared, so later presses skip the object creation and
                // go straight to the dialog.
                onSaveClicked();
                AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Add Individual", "Button Pressed ", "Screen Shown", ""));
            }

            @Override
            public void onDoubleClick(View v) {
                Toast toast = Toast.makeText(MainActivity.getInstance2(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG);
                toast.show();
            }
        });
        // The finish button runs the same village check and then either saves the family or asks
        // to leave, depending on existingFamily.
        finishButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // finishing must be true during the call so onSaveClicked takes its finish branch,
                // and false afterwards so the add-member button still opens the dialog.
                finishing = true;
                onSaveClicked();
                finishing = false;
            }

            @Override
            public void onDoubleClick(View v) {
                Toast toast = Toast.makeText(MainActivity.getInstance2(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG);
                toast.show();
            }
        });

    }

    /**
     * Input filter for the age field: returning null keeps the typed text and returning an empty
     * string drops it.
     */
    private static CharSequence filterAgeInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate value is the current text with the new text appended, whatever the
            // cursor position; for example current "11" plus typed "5" gives 115, which is outside
            // 0 to 110, so the "5" is dropped.
            int value = Integer.parseInt(dest.toString() + source.toString());
            if (InputValidator.isInRange(0, 110, value)) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as when both parts are empty, is logged and
            // the filter returns an empty replacement.
            new ErrorLogger("NumberFormat Exception", e);
        }
        return "";
    }


    /**
     * Called with the date picked in the picker: it stores the date as dateOfBirth and, when the
     * age is at most 110, writes the age in years into the age field.
     */
    private void onDobSelected(

            final EditText $dobInput,
            final EditText $ageInput,
            Date date) {
        this.dateOfBirth = date;
        // An age over 110 clears the date field and keeps the toast visible by showing it again on
        // each tick of a two-second timer and at its end.
        if (DatePickerHelper.getAgeYears(date) > 110) {
            $dobInput.setText("");
            final Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT);
            toast.show();

            new CountDownTimer(2000, 1000) {
                @Override
                public void onFinish() {
                    toast.show();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
            }.start();
        } else if (this.dateOfBirth != null) {
            $ageInput.setText("" + (DatePickerHelper.getAgeYears(this.dateOfBirth)));
        }

    }

    /**
     * Registers the date listener before showing the picker, so the chosen date flows into
     * onDobSelected, and blanks the age so it is refilled from the new date.
     */
    private void openDobPicker(
            final EditText $dobInput,
            final EditText $ageInput,
            View v) {
        DatePickerHelper.setDateListener(date -> {
            onDobSelected($dobInput, $ageInput, date);
        });
        // The picker opens at the current dateOfBirth, which may be null for a new member.
        DatePickerHelper.showDateRangePicker(MainActivity.getInstance2(), true, $dobInput, dateOfBirth, null, null);
        $ageInput.setText("");
    }

    // house type other  spinner
    private void updateHouseTypeOther(View v) {

        // The "other" field becomes editable only when the joined selection text contains the
        // localized "other" label; otherwise it is greyed, disabled and emptied.
        if (houseTypeSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            houseTypeOtherInput.requestFocus();
            houseTypeOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            houseTypeOtherInput.setEnabled(true);
            houseTypeOtherInput.setHint(R.string.specify_other);
            // While a loaded family is shown (editing), the text filled by fillFamilyForm is kept;
            // for new entries the field starts empty.
            if (!editing)
                houseTypeOtherInput.setText("");
            houseTypeOtherInput.setFocusable(true);
        } else {
            houseTypeOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
            houseTypeOtherInput.setEnabled(false);
            houseTypeOtherInput.setHint(R.string.if_other_specify);
            // Clearing the text here means collectFamilyData will not write the "hOther" key once
            // "other" is no longer selected.
            houseTypeOtherInput.setText("");

        }
    }

    private void updateToiletOther(View v) {

        // Same rule as the house type: the "other" text field follows whether the localized
        // "other" label appears in the toilet selection.
        if (toiletSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            toiletOtherInput.requestFocus();
            toiletOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            toiletOtherInput.setEnabled(true);
            toiletOtherInput.setHint(R.string.specify_other);
            if (!editing)
                toiletOtherInput.setText("");
            toiletOtherInput.setFocusable(true);
        } else {
            toiletOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
            toiletOtherInput.setEnabled(false);
            toiletOtherInput.setHint(R.string.if_other_specify);
            toiletOtherInput.setText("");

        }

    }

    private void updateWaterOther(View v) {

        // Same rule for drinking water; its text is saved under "wOther".
        if (waterSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            waterOtherInput.requestFocus();
            waterOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            waterOtherInput.setEnabled(true);
            waterOtherInput.setHint(R.string.specify_other);
            if (!editing)
                waterOtherInput.setText("");
            waterOtherInput.setFocusable(true);
        } else {
            waterOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
            waterOtherInput.setEnabled(false);
            waterOtherInput.setHint(R.string.if_other_specify);
            waterOtherInput.setText("");

        }

    }

    private void updateElectricityOther(View v) {

        // Same rule for electricity; its text is saved under "eOther".
        if (electricitySpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            electricityOtherInput.requestFocus();
            electricityOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            electricityOtherInput.setEnabled(true);
            electricityOtherInput.setHint(R.string.specify_other);
            if (!editing)
                electricityOtherInput.setText("");
            electricityOtherInput.setFocusable(true);
        } else {
            electricityOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
            electricityOtherInput.setEnabled(false);
            electricityOtherInput.setHint(R.string.if_other_specify);
            electricityOtherInput.setText("");

        }

    }

    private void updateVehicleOther(View v) {

        // Same rule for vehicles; its text is saved under "vOther".
        if (vehicleSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            vehicleOtherInput.requestFocus();
            vehicleOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            vehicleOtherInput.setEnabled(true);
            vehicleOtherInput.setHint(R.string.specify_other);
            if (!editing)
                vehicleOtherInput.setText("");
            vehicleOtherInput.setFocusable(true);
        } else {
            vehicleOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
            vehicleOtherInput.setEnabled(false);
            vehicleOtherInput.setHint(R.string.if_other_specify);
            vehicleOtherInput.setText("");

        }

    }


    private void updateFuelOther(View v) {

        // Same rule for fuel; its text is saved under "fOther".
        if (fuelSpinner.getSelectedItemsAsString().indexOf(getString(R.string.other)) != -1) {
            fuelOtherInput.requestFocus();
            fuelOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            fuelOtherInput.setEnabled(true);
            fuelOtherInput.setHint(R.string.specify_other);
            if (!editing)
                fuelOtherInput.setText("");
            fuelOtherInput.setFocusable(true);
        } else {
            fuelOtherInput.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkgrey));
            fuelOtherInput.setEnabled(false);
            fuelOtherInput.setHint(R.string.if_other_specify);
            fuelOtherInput.setText("");

        }

    }

    /*   on interface yes click*/
    private void saveUnderAgeIndividual(
            final individual individual,
            final Dialog dialog,
            DialogInterface dia, int id) {

        // additionalJson already holds the details of the just-saved member, parsed in
        // validateAndSaveIndividual, so the flag is added on top of "resStat" and "anmEdited".
        try {
            additionalJson.put("screenUnderAge", true);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception individual data save", e);
        }
        // The member is saved again with the flag, so a later save of this member skips the
        // under-age prompt, since validateAndSaveIndividual reads "screenUnderAge" back.
        individual.setAdditionalDetails(additionalJson.toString());


        individual.setLatLong(MainActivity.getInstance2().getLocationString());
        individual.setSubcenterId(ScreeningUtils.getSubcenter());
        individual.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        individual.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        individual.setTxnTime(new Date());
        // A second write needs new transaction numbers, like every other save in this class.
        individual.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
        individual.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.individual.class),
                individual.getId(),
                ScreeningUtils.getCurrentUser().getId(),
                ScreeningUtils.getSubcenter(),
                MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
                ));
        individualDao.createOrUpdate(individual);
        // Both the prompt and the member dialog are dismissed after moving to screen 3 with the
        // member's id under "cphm_id".
        dia.dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", individual.getId());
        MainActivity.getInstance2().showScreen(3, bundle);
        dialog.dismiss();

    }

    /*   on interface No click*/
    private void declineUnderAge(
            final Dialog dialog,
            DialogInterface dia, int id) {
        // Declining leaves the member saved without the flag and moves to screen 2 with the family
        // id under "family_id".
        dia.dismiss();
        Bundle bundle = new Bundle();
        bundle.putString("family_id", this.family.getId());
        MainActivity.getInstance2().showScreen(2, bundle);
        dialog.dismiss();
    }


    /**
     * Copies a stored family into the form; onCreateView calls it only when the family has at
     * least one active member.
     */
    private void fillFamilyForm() {
        // Set first so the update*Other listeners fired while spinners are filled keep the stored
        // "other" text.
        editing = true;

        String villageId = null;
        if (family.getVillageId() != null)
            villageId = family.getVillageId().getName();

        if (villageId != null) {

            // The village is found by its stored name in the adapter, which triggers the village
            // listener that rebuilds and preselects the ASHA list.
            villageSpinner.setSelection(villageAdapter.getPosition(villageId));


        }

        headNameInput.setText(family.getHeadName());


        if (family.getAdditionalDetails() != null) {
            try {
                // Stored codes are turned back into spinner selections through the matching key
                // and label arrays.
                familyJson = new JSONObject(family.getAdditionalDetails());

                if (familyJson.has("hOther")) {
                    houseTypeOtherInput.setText(familyJson.optString("hOther"));
                }

                if (familyJson.has("house")) {
                    String houseTypeNum = familyJson.optString("house");
                    ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), houseTypeNum, houseTypeSpinner, R.array.house_type_key, R.array.house_type);

                    // The "other" field is enabled when the stored code list contains the "other"
                    // label text.
                    if(houseTypeNum.contains(getString(R.string.other)))
                        houseTypeOtherInput.setEnabled(true);
                }

                if (familyJson.has("numberid")) {
                    idNumberInput.setText(familyJson.optString("numberid"));
                }

                if (familyJson.has("tOther")) {
                    toiletOtherInput.setText(familyJson.optString("tOther"));
                }

                if (familyJson.has("toilet")) {
                      String toiletNum = familyJson.optString("toilet");
                      ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), toiletNum, toiletSpinner, R.array.toilet_type_key, R.array.toilet_type);

                      if(toiletNum.contains(getString(R.string.other)))
                        toiletOtherInput.setEnabled(true);
                }

                if (familyJson.has("wOther")) {
                    waterOtherInput.setText(familyJson.optString("wOther"));
                }

                if (familyJson.has("water")) {
                    String waterNum = familyJson.optString("water");
                    ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), waterNum, waterSpinner, R.array.drinking_water_type_key, R.array.drinking_water_type);

                    if(waterNum.contains(getString(R.string.other)))
                        waterOtherInput.setEnabled(true);
                }
                if (familyJson.has("eOther")) {
                    electricityOtherInput.setText(familyJson.optString("eOther"));

                }

                if (familyJson.has("electricity")) {
                    String electricityNum = familyJson.optString("electricity");
                    ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), electricityNum, electricitySpinner, R.array.electricity_type_key, R.array.electricity_type);

                    if(electricityNum.contains(getString(R.string.other)))
                        electricityOtherInput.setEnabled(true);
                }
                if (familyJson.has("vOther")) {
                    vehicleOtherInput.setText(familyJson.optString("vOther"));
                }

                if (familyJson.has("vehicle")) {
                    String vehicleNum = familyJson.optString("vehicle");
                    ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), vehicleNum, vehicleSpinner, R.array.vehicle_type_key, R.array.vehicle_type);

                    if(vehicleNum.contains(getString(R.string.other)))
                        vehicleOtherInput.setEnabled(true);
                }

                if (familyJson.has("fOther")) {
                    fuelOtherInput.setText(familyJson.optString("fOther"));
                }

                if (familyJson.has("fuel")) {
                    String fuelNum = familyJson.optString("fuel");
                    ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), fuelNum, fuelSpinner, R.array.fuel_type_key, R.array.fuel_type);

                    if(fuelNum.contains(getString(R.string.other)))
                        fuelOtherInput.setEnabled(true);

                }


                // A stored hamlet is shown and locked so it cannot be changed for an existing
                // family.
                if (familyJson.has("hamlet")) {
                    hamletInput.setText(familyJson.optString("hamlet"));
                    hamletInput.setEnabled(false);
                }
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception family", e);
            }

        }
        // The contact is written after the JSON block, so it is filled even when the JSON cannot
        // be parsed.
        contactInput.setText(family.getContactDetail());
    }


    /**
     * Reconfigures the ID value field for the ID type at the given spinner position, then prefills
     * any stored number of that type for the individual.
     */
    private void configureIdInput(
            int selectedPosition,
            Spinner idTypeSpinner,
            EditText idNumberField,
            String individualId) {
        int idTypeNum = 0;

        // The field is cleared first, so switching type never keeps the previous type's number.
        idNumberField.setText("");
        // Positions map to id_type values: 0 to none, 1 to 55, 2 to 52, 3 to 54, 4 to 53 and 5 to
        // 56; fillIndividualForm uses the reverse of this mapping.
        switch (selectedPosition) {
            case 0:
                setIdTypeFlags(selectedPosition);

                idNumberField.setInputType(InputType.TYPE_CLASS_TEXT);
                // Position 0 allows up to 15 characters, position 1 up to 10 and position 2 up to
                // 16.
                idNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                idNumberField.setHint(getContext().getString(R.string.id_hint_text));
                idTypeNum = 0;

                break;
            case 1:
                setIdTypeFlags(selectedPosition);
                idNumberField.setInputType(InputType.TYPE_CLASS_TEXT);
                idNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                idNumberField.setHint(getContext().getString(R.string.pan_hint_text));
                idTypeNum = 55;

                break;
            case 2:
                setIdTypeFlags(selectedPosition);
                idNumberField.setInputType(InputType.TYPE_CLASS_TEXT);
                idNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
                idNumberField.setHint(getContext().getString(R.string.voterid_hint_text));
                idTypeNum = 52;

                break;
            case 3:
                setIdTypeFlags(selectedPosition);
                idNumberField.setInputType(InputType.TYPE_CLASS_TEXT);

                idNumberField.setHint(getContext().getString(R.string.driving_hint_text));
                InputFilter nameFilter = createNameFilter();
                // Positions 3 to 5 use the letter, digit and space filter with no length limit
                // here; their lengths are checked later in validateIdAndSave.
                idNumberField.setFilters(new InputFilter[]{nameFilter});
                idTypeNum = 54;

                break;
            case 4:

                setIdTypeFlags(selectedPosition);
                idNumberField.setInputType(InputType.TYPE_CLASS_TEXT);

                InputFilter characterFilter = createNameFilter();
                idNumberField.setFilters(new InputFilter[]{characterFilter});
                idNumberField.setHint(getContext().getString(R.string.secc_hint_text));
                idTypeNum = 53;
                break;
            case 5:
                setIdTypeFlags(selectedPosition);
                idNumberField.setInputType(InputType.TYPE_CLASS_TEXT);

                InputFilter textFilter = createNameFilter();
                idNumberField.setFilters(new InputFilter[]{textFilter});
                idNumberField.setHint(getContext().getString(R.string.npr_hint_text));
                idTypeNum = 56;

                break;
        }

        // Position 0 has no id_type, so no stored number is looked up for it.
        if (idTypeNum > 0) {
            List<id_mgmt> idList = null;
            try {
                // Matches rows of the chosen type for this individual; the individual id is "" for
                // a new member, so nothing is found then.
                idList = idMgmtDao.queryBuilder().where().eq("id_type", idTypeNum).and().ne("id_type", 51).and().eq("individual_id", individualId).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (idList != null && idList.size() > 0) {
                // Only the first matching row is used, and a null number shows as empty text.
                idNumberField.setText(idList.get(0).getIdNo() != null ? idList.get(0).getIdNo() : "");
            }
        }

        // The field is always left enabled and focused, even if fillIndividualForm disabled it
        // earlier.
        idNumberField.setEnabled(true);
        idNumberField.setFocusable(true);
        idNumberField.setFocusableInTouchMode(true);
        idNumberField.requestFocus();

    }

    /**
     * Fills the member dialog from a stored individual and locks fields that may no longer be
     * changed: all main fields when the member was edited before ("anmEdited"), and the ID fields
     * when an id_type 58 row exists.
     */
    private void fillIndividualForm(
            individual individual,
            String idName,
            EditText fullNameInput,
            EditText idValueField,
            EditText healthIdField,
            EditText ageInput,
            CheckBox approxCheck,
            Spinner insuranceSpinner,
            RadioButton maleSelection,
            RadioButton femaleSelection,
            RadioButton otherSelection,
            Spinner residenceSpinner,
            Spinner maritalSpinner,
            EditText dobField,
            RadioButton insuranceYesSelection,
            RadioButton insuranceNoSelection,
            int[] insuranceChecked,
            CheckBox headCheckbox,
            int idType,
            Spinner idTypeSpinner
    ) {

        // A missing or malformed details string is logged and anmEdited keeps its previous value;
        // the later block checks the same key again.
        try {
            JSONObject additionalJson = new JSONObject(individual.getAdditionalDetails());
            anmEdited = additionalJson.optBoolean("anmEdited");
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception individual addition Data", e);
        }

        idValueField.setText(idName);

        // Turns the stored id_type back into the spinner position; unknown types fall back to
        // position 0.
        switch (idType) {
            case 0:
                idTypeSpinner.setSelection(0);
                break;
            case 55:
                idTypeSpinner.setSelection(1);
                break;
            case 52:
                idTypeSpinner.setSelection(2);
                break;
            case 54:
                idTypeSpinner.setSelection(3);
                break;
            case 53:
                idTypeSpinner.setSelection(4);
                break;
            case 56:
                idTypeSpinner.setSelection(5);
                break;
            default:
                idTypeSpinner.setSelection(0);
        }
        healthIdField.setText(individual.getHealthId());
        dateOfBirth = individual.getDateOfBirth();
        // The date field is filled only for members whose approximate age is 0 or less; the age
        // field is always filled from the date of birth.
        if (individual.getApproximateAge() <= 0) {
            dobField.setText(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(individual.getDateOfBirth()));
        }
        ageInput.setText("" + DatePickerHelper.getAgeYears(dateOfBirth));

        if (!String.valueOf(individual.getName()).isEmpty())
            fullNameInput.setText(String.valueOf(individual.getName()));
        // A null gender is treated as "", so no radio button is checked.
        switch (individual.getGenderId() == null ? "" : individual.getGenderId()) {
            case "M":
                maleSelection.setChecked(true);
                break;
            case "F":
                femaleSelection.setChecked(true);
                break;
            case "O":
                otherSelection.setChecked(true);
                break;
        }

        // Stored marital status is a key; its index in the key array gives the label, and the
        // label's position in the adapter gives the selection.
        if (individual.getMaritalStatus() != null && !individual.getMaritalStatus().isEmpty()) {
            int position = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.maritalStatus_key, individual.getMaritalStatus());
            String maritalStat = ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.maritalStatus, position);
            maritalSpinner.setSelection(maritalAdapter.getPosition(maritalStat));
        }

        // An empty ID resets the ID type to position 0 after the switch above.
        if (idName != null && idName.length() > 0) {
            idValueField.setText(idName);
        } else {
            idTypeSpinner.setSelection(0);

        }
        if (individual.getAdditionalDetails() != null) {
            try {
                JSONObject additionalDetails = new JSONObject(individual.getAdditionalDetails());
                if (additionalDetails.has("resStat")) {
                    int position = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.individual_residence_key, additionalDetails.optString("resStat"));
                    String resStat = ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_residence, position);
                    residenceSpinner.setSelection(residenceAdapter.getPosition(resStat));

                }

                // The mere presence of the key locks the form, whatever its value.
                if (additionalDetails.has("anmEdited")) {
                    anmEdited = true;
                }
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception individual addition Data", e);
            }
        }


        // insuranceChecked is the dialog's haveHealthInsuranceCode array, so writing index 0 here
        // is what the save path later reads as "insured".
        if (individual.getHealthInsurance() != null && individual.getHealthInsurance()) {
            insuranceChecked[0] = 1;
            insuranceYesSelection.setChecked(true);
            if (!String.valueOf(individual.getHealthInsuranceDetails()).isEmpty()) {
                int position = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.individual_insurance_detail_key, individual.getHealthInsuranceDetails());
                insuranceSpinner.setSelection(position);
                insuranceSpinner.setEnabled(true);
            }
        } else {
            insuranceChecked[0] = 0;
            insuranceNoSelection.setChecked(true);
            insuranceSpinner.setSelection(0);
        }

        // Only the current head can keep or clear the head checkbox; other members see it disabled
        // and unchecked.
        if (individual.isHead()) {
            headCheckbox.setEnabled(true);
            headCheckbox.setChecked(true);
        } else {
            headCheckbox.setEnabled(false);
            headCheckbox.setChecked(false);
        }

        if (anmEdited) {
            fullNameInput.setEnabled(false);
            idTypeSpinner.setEnabled(false);
            idTypeSpinner.setClickable(false);
            idValueField.setEnabled(false);
            dobField.setEnabled(false);
            ageInput.setEnabled(false);
            maleSelection.setEnabled(false);
            femaleSelection.setEnabled(false);
            otherSelection.setEnabled(false);
            insuranceYesSelection.setEnabled(false);
            insuranceNoSelection.setEnabled(false);
            insuranceSpinner.setEnabled(false);
            maritalSpinner.setEnabled(false);
            healthIdField.setEnabled(false);
            residenceSpinner.setEnabled(false);
            approxCheck.setEnabled(false);
        }


        List<id_mgmt> ids = null;
        try {
            // Any row of id_type 58 for this member locks the ID type and number, whether or not
            // "anmEdited" is set.
            ids = idMgmtDao.query(idMgmtDao.queryBuilder().orderBy("id_type",true).where().eq("individual_id", individual.getId()).and().ne("id_type", 51).and().eq("id_type", 58).prepare());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        if (ids != null && ids.size() > 0) {
            idTypeSpinner.setClickable(false);
            idTypeSpinner.setEnabled(false);
            idValueField.setEnabled(false);
        }
    }

    /**
     * Sets exactly one of the pan, voter, driving, secc and npr flags for positions 1 to 5 and
     * clears all five for position 0; other positions leave them unchanged.
     */
    private void setIdTypeFlags(int typeNum) {
        switch (typeNum) {
            case 0:
                panType = false;
                voterType = false;
                drivingType = false;
                seccType = false;
                nprType = false;
                break;
            case 1:
                panType = true;
                voterType = false;
                drivingType = false;
                seccType = false;
                nprType = false;
                break;
            case 2:
                panType = false;
                voterType = true;
                drivingType = false;
                seccType = false;
                nprType = false;
                break;
            case 3:
                panType = false;
                voterType = false;
                drivingType = true;
                seccType = false;
                nprType = false;
                break;
            case 4:
                panType = false;
                voterType = false;
                drivingType = false;
                seccType = true;
                nprType = false;
                break;
            case 5:
                panType = false;
                voterType = false;
                drivingType = false;
                seccType = false;
                nprType = true;
                break;
        }

    }

    /**
     * Asks before leaving the form; "yes" shows screen 1 and "no" cancels the dialog, with no data
     * saved either way.
     */
    private void confirmLeave() {
        AlertDialog.Builder builderGoHomeConfirm = new AlertDialog.Builder(MainActivity.getInstance2());
        builderGoHomeConfirm.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builderGoHomeConfirm.setMessage(MainActivity.getInstance2().getResources().getString(R.string.go_home_screen_from_ashaf1));
        builderGoHomeConfirm.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, which) -> onLeaveConfirmed(dialog, which));
        builderGoHomeConfirm.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, which) -> onLeaveCancelled(dialog, which));
        AlertDialog alertDialogGoHomeConfirm = builderGoHomeConfirm.create();

        alertDialogGoHomeConfirm.show();
    }

    private static void onLeaveCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private static void onLeaveConfirmed(DialogInterface dialog, int which) {
        MainActivity.getInstance2().showScreen(1, null);
    }

    /**
     * Writes the member from the fields set by validateAndSaveIndividual; the editing branch
     * updates an existing row and its ID row, and the new branch saves the prepared individual,
     * id_mgmt and photograph objects.
     */
    private void saveIndividual(
            boolean editing,
            String newIndName
    ) {
        if (editing) {
            RuntimeExceptionDao<individual, Integer> indDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
            RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();
            id_mgmt ide = new id_mgmt();
            individual IND_tobe_edited = null;

            List<individual> idtypeList = null;
            try {
                // newIndName holds the id of the member being edited, so the query is by primary
                // id; if no row is found nothing is written.
                idtypeList = indDao.queryBuilder().where().eq("id", newIndName).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (idtypeList != null && idtypeList.size() > 0) {
                IND_tobe_edited = idtypeList.get(0);

                // Autofill data for the individual is deleted before the row is rewritten, in both
                // branches.
                ScreeningUtils.deleteAutofillData(IND_tobe_edited.getId());

                IND_tobe_edited.setName(individualName);
                IND_tobe_edited.setHealthId(healthId);
                IND_tobe_edited.setApproximateAge(ageMode);
                IND_tobe_edited.setDateOfBirth(dateValue);
                IND_tobe_edited.setGenderId(gender);
                IND_tobe_edited.setHealthInsurance(insured);
                IND_tobe_edited.setHealthInsuranceDetails(insuranceType);
                IND_tobe_edited.setMaritalStatus(maritalStatus);
                IND_tobe_edited.setHead(headOfFamily);

                IND_tobe_edited.setLatLong(MainActivity.getInstance2().getLocationString());
                IND_tobe_edited.setSubcenterId(ScreeningUtils.getSubcenter());
                IND_tobe_edited.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                IND_tobe_edited.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                IND_tobe_edited.setTxnTime(new Date());
                IND_tobe_edited.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                IND_tobe_edited.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.individual.class),
                        IND_tobe_edited.getId(),
                        ScreeningUtils.getCurrentUser().getId(),
                        ScreeningUtils.getSubcenter(),
                        MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
                ));

                // Existing details are kept and only "resStat" and "anmEdited" are set, so
                // "screenUnderAge" survives an edit.
                try {
                    if (IND_tobe_edited.getAdditionalDetails() != null)
                        additionalJson = new JSONObject(IND_tobe_edited.getAdditionalDetails());
                    else
                        additionalJson = new JSONObject();
                    additionalJson.put("resStat", residence);
                    additionalJson.put("anmEdited", true);
                } catch (JSONException e) {
                    new ErrorLogger("JSON Exception individual additional details", e);
                }

                IND_tobe_edited.setAdditionalDetails(additionalJson.toString());
                // The family row is rewritten and saved before it is linked to the member, so the
                // member refers to a stored family.
                collectFamilyData(IND_tobe_edited.getId());
                IND_tobe_edited.setFamilyId(family);
                indDao.createOrUpdate(IND_tobe_edited);

                //id_no
                if (idNumber != null && !idNumber.isEmpty()) {

                    // Falls back to id_type 60 when no type flag is set, that is when ID type
                    // position 0 was chosen with a non-empty number.
                    int idType = 60;
                    if (panType) {
                        idType = 55;
                    } else if (voterType) {
                        idType = 52;
                    } else if (seccType) {
                        idType = 53;
                    } else if (nprType) {
                        idType = 56;
                    } else if (drivingType) {
                        idType = 54;
                    }
                    List<id_mgmt> idList = null;
                    try {
                        idList = idMgmtDao.queryBuilder().where().eq("id_type", idType).and().ne("id_type", 51).and().eq("individual_id", IND_tobe_edited.getId()).query();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                    // The last row whose type matches is updated in place; when none exists a new
                    // row is created for this member.
                    if (idList != null && idList.size() > 0) {
                        for (id_mgmt id_mgmt : idList) {
                            if (id_mgmt.getIdType() == idType) {
                                ide = id_mgmt;
                            }
                        }
                    } else {
                        ide.setId(UUID.randomUUID().toString());
                        ide.setCreatedTime(new Date());
                        ide.setCreatedUser(MainActivity.getInstance2().getAnmId());
                        ide.setIndividualId(IND_tobe_edited);
                        ide.setIdType(idType);
                        ide.setLatLong(MainActivity.getInstance2().getLocationString());
                        ide.setSubcenterId(ScreeningUtils.getSubcenter());
                    }
                    // Transaction fields are stamped on both paths, so an updated ID row also gets
                    // new numbers.
                    ide.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                    ide.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                    ide.setTxnTime(new Date());
                    ide.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                    ide.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.id_mgmt.class),
                            IND_tobe_edited.getId(),
                            ScreeningUtils.getCurrentUser().getId(),
                            ScreeningUtils.getSubcenter(),
                            MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                            MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
                    ));
                    // IDs are stored in upper case, for example "abcde1234f" becomes "ABCDE1234F".
                    idNumber = idNumber.toUpperCase();
                    ide.setIdNo(idNumber.isEmpty() ? null : idNumber);

                    idMgmtDao.createOrUpdate(ide);
                }
            }

        } else {
            ScreeningUtils.deleteAutofillData(individual.getId());
            // Recording the id here lets validateAndSaveIndividual load the saved row by id after
            // this call returns.
            individualId = individual.getId();
            individual.setName(individualName);
            individual.setHealthId(healthId);
            individual.setApproximateAge(ageMode);
            individual.setDateOfBirth(dateValue);
            individual.setGenderId(gender);
            individual.setHealthInsurance(insured);
            individual.setHealthInsuranceDetails(insuranceType);
            individual.setMaritalStatus(maritalStatus);
            individual.setHead(headOfFamily);

            individual.setLatLong(MainActivity.getInstance2().getLocationString());
            individual.setSubcenterId(ScreeningUtils.getSubcenter());
            individual.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            individual.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            individual.setTxnTime(new Date());
            individual.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
            individual.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.individual.class),
                    individual.getId(),
                    ScreeningUtils.getCurrentUser().getId(),
                    ScreeningUtils.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
            ));
            // A new member starts with fresh details holding only "resStat" and "anmEdited".
            additionalJson = new JSONObject();
            try {
                additionalJson.put("resStat", residence);
                additionalJson.put("anmEdited", true);
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception individual data save", e);
            }
            individual.setAdditionalDetails(additionalJson.toString());
            collectFamilyData(individual.getId());

            individual.setFamilyId(family);
            individualDao.createOrUpdate(individual);
            // The id_mgmt row from the first add press is linked to this individual and saved on
            // every new-member save.
            idMgmt.setIndividualId(individual);
            idMgmt.setLatLong(MainActivity.getInstance2().getLocationString());
            idMgmt.setSubcenterId(ScreeningUtils.getSubcenter());
            idMgmt.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            idMgmt.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            idMgmt.setTxnTime(new Date());
            idMgmt.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
            idMgmt.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.id_mgmt.class),
                    individual.getId(),
                    ScreeningUtils.getCurrentUser().getId(),
                    ScreeningUtils.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
            ));
            idMgmtById.put(idMgmt.getIdType(), idMgmt);
            idMgmtDao.createOrUpdate(idMgmt);

            if (idNumber != null && !idNumber.isEmpty()) {

                // A second id_mgmt row is made for the typed number and replaces the field value,
                // so the first-add row is no longer held in idMgmt after this.
                idMgmt = new id_mgmt();
                idMgmt.setId(UUID.randomUUID().toString());

                idMgmt.setCreatedTime(new Date());
                idMgmt.setCreatedUser(MainActivity.getInstance2().getAnmId());

                // The flags are tested in the order pan, voter, secc, npr, driving; only pan,
                // voter and driving numbers are also passed to cacheSearchResults.
                if (panType) {
                    idMgmt.setIdType(55);
                    MainActivity.getInstance2().cacheSearchResults(individual.getId(), idNumber);
                } else if (voterType) {
                    idMgmt.setIdType(52);
                    MainActivity.getInstance2().cacheSearchResults(individual.getId(), idNumber);
                } else if (seccType) {
                    idMgmt.setIdType(53);
                } else if (nprType) {
                    idMgmt.setIdType(56);
                } else if (drivingType) {
                    idMgmt.setIdType(54);
                    MainActivity.getInstance2().cacheSearchResults(individual.getId(), idNumber);
                } else {
                    idMgmt.setIdType(60);
                }

                idNumber = idNumber.toUpperCase();
                idMgmt.setIdNo(idNumber.isEmpty() ? null : idNumber);
                idMgmt.setIndividualId(individual);
                idMgmt.setLatLong(MainActivity.getInstance2().getLocationString());
                idMgmt.setSubcenterId(ScreeningUtils.getSubcenter());
                idMgmt.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                idMgmt.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                idMgmt.setTxnTime(new Date());
                idMgmt.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                idMgmt.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.id_mgmt.class),
                        individual.getId(),
                        ScreeningUtils.getCurrentUser().getId(),
                        ScreeningUtils.getSubcenter(),
                        MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
                ));
                idMgmtDao.createOrUpdate(idMgmt);
            }

            // The photograph row is always written for a new member, with whatever photoBytes
            // holds.
            photograph.setPhoto(photoBytes);
            photograph.setIndividualId(individual);
            photograph.setSubcenterId(ScreeningUtils.getSubcenter());
            photograph.setLatLong(MainActivity.getInstance2().getLocationString());
            photograph.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            photograph.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            photograph.setTxnTime(new Date());
            photograph.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
            photograph.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.photograph.class),
                    individual.getId(),
                    ScreeningUtils.getCurrentUser().getId(),
                    ScreeningUtils.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
            ));
            photographDao.createOrUpdate(photograph);

            onDataChanged();

            // The name is also passed to cacheSoundexCodes and cacheSearchResults, keyed by the
            // individual id.
            MainActivity.getInstance2().cacheSoundexCodes(individual.getId(), individualName, "");
            MainActivity.getInstance2().cacheSearchResults(individual.getId(), individualName);
        }

    }

    /**
     * Rebuilds the family row from the form and saves it; indId is the member whose save caused
     * the write and is used for the family's individual transaction number.
     */
    private void collectFamilyData(String indId) {
        // The village is looked up by the spinner's selected name.
        family.setVillageId(ScreeningUtils.findVillage(String.valueOf(villageSpinner.getSelectedItem())));

        family.setHeadName(headNameInput.getText().toString());

        // Starts from an empty object, so keys for fields now empty disappear from the stored
        // details.
        familyJson = new JSONObject();
        try {
            if (!houseTypeOtherInput.getText().toString().isEmpty())
                familyJson.put("hOther", houseTypeOtherInput.getText().toString());

            if (!houseTypeSpinner.getSelectedItemsAsString().isEmpty()) {
                String houseTypeShort = houseTypeSpinner.getSelectedItemsAsString();
                // Selected labels are converted to codes through the key and label arrays, the
                // reverse of what fillFamilyForm does.
                houseTypeShort = ScreeningUtils.toCodeList(MainActivity.getInstance2(), houseTypeShort, R.array.house_type_key, R.array.house_type);
                familyJson.put("house", houseTypeShort);
            }
            if (!toiletOtherInput.getText().toString().isEmpty())
                familyJson.put("tOther", toiletOtherInput.getText().toString());

            if (!toiletSpinner.getSelectedItemsAsString().isEmpty()) {
                String toiletTypeShort = toiletSpinner.getSelectedItemsAsString();
                toiletTypeShort = ScreeningUtils.toCodeList(MainActivity.getInstance2(), toiletTypeShort, R.array.toilet_type_key, R.array.toilet_type);
                familyJson.put("toilet", toiletTypeShort);
            }
            if (!waterOtherInput.getText().toString().isEmpty())
                familyJson.put("wOther", waterOtherInput.getText().toString());

            if (!waterSpinner.getSelectedItemsAsString().isEmpty()) {
                String waterTypeShort = waterSpinner.getSelectedItemsAsString();
                waterTypeShort = ScreeningUtils.toCodeList(MainActivity.getInstance2(), waterTypeShort, R.array.drinking_water_type_key, R.array.drinking_water_type);
                familyJson.put("water", waterTypeShort);
            }

            if (!electricityOtherInput.getText().toString().isEmpty())
                familyJson.put("eOther", electricityOtherInput.getText().toString());

            if (!electricitySpinner.getSelectedItemsAsString().isEmpty()) {
                String electricityTypeShort = electricitySpinner.getSelectedItemsAsString();
                electricityTypeShort = ScreeningUtils.toCodeList(MainActivity.getInstance2(), electricityTypeShort, R.array.electricity_type_key, R.array.electricity_type);
                familyJson.put("electricity", electricityTypeShort);
            }

            if (!vehicleOtherInput.getText().toString().isEmpty())
                familyJson.put("vOther", vehicleOtherInput.getText().toString());

            if (!vehicleSpinner.getSelectedItemsAsString().isEmpty()) {
                String vehicleTypeShort = vehicleSpinner.getSelectedItemsAsString();
                vehicleTypeShort = ScreeningUtils.toCodeList(MainActivity.getInstance2(), vehicleTypeShort, R.array.vehicle_type_key, R.array.vehicle_type);
                familyJson.put("vehicle", vehicleTypeShort);
            }

            if (!fuelOtherInput.getText().toString().isEmpty())
                familyJson.put("fOther", fuelOtherInput.getText().toString());

            if (!fuelSpinner.getSelectedItemsAsString().isEmpty()) {
                String fuelTypeShort = fuelSpinner.getSelectedItemsAsString();
                fuelTypeShort = ScreeningUtils.toCodeList(MainActivity.getInstance2(), fuelTypeShort, R.array.fuel_type_key, R.array.fuel_type);
                familyJson.put("fuel", fuelTypeShort);
            }

            if (!hamletInput.getText().toString().isEmpty())
                familyJson.put("hamlet", hamletInput.getText().toString());


            // The family-level ID number is stored under "numberid"; for secc or npr types the
            // same text is also stored under "secc" or "npr".
            if (!idNumberInput.getText().toString().isEmpty())
                familyJson.put("numberid", idNumberInput.getText().toString());

            if (seccType) familyJson.put("secc", idNumberInput.getText().toString());
            if (nprType) familyJson.put("npr", idNumberInput.getText().toString());

            // The ASHA ID is taken from ashaIds at the selected position, so it needs the spinner
            // and ashaIds built together in the village listener.
            if((ashaSpinner.getSelectedItem() != null) && (ashaSpinner.getSelectedItem().toString() != null) && (!ashaSpinner.getSelectedItem().toString().isEmpty())) {
                familyJson.put("ASHA", ashaIds.get(ashaSpinner.getSelectedItemPosition()));
            }

        } catch (JSONException e) {
            new ErrorLogger("JSON Exception family", e);
        }

        family.setAdditionalDetails(familyJson.toString());

        family.setContactDetail(contactInput.getText().toString());
        family.setLatLong(MainActivity.getInstance2().getLocationString());
        family.setSubcenterId(ScreeningUtils.getSubcenter());
        family.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        family.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        family.setTxnTime(new Date());
        family.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
        family.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(org.daldanex.ncd.common.ormlite.family.class),
                indId,
                ScreeningUtils.getCurrentUser().getId(),
                ScreeningUtils.getSubcenter(),
                MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
        ));
        familyDao.createOrUpdate(family);

        // A non-empty contact number is also passed to cacheSearchResults under the member's id.
        if (!contactInput.getText().toString().isEmpty())
            MainActivity.getInstance2().cacheSearchResults(indId, contactInput.getText().toString());
    }

    /**
     * Shared by the add-member and finish buttons: checks the village, then either opens a blank
     * member dialog or finishes the family.
     */
    private void onSaveClicked() {

        String validateVillage = validateVillage() ;
        if(validateVillage != null && !validateVillage.equals("")){
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.error_common) + " " + validateVillage + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }

            // Without finishing, a new-member dialog opens with the head's name from the form
            // prefilled; showIndividualDialog fills it only when the family is new.
            if (!finishing) {
                //showing individual form
                showIndividualDialog(false, individualId, headNameInput.getText().toString(), "");
            } else {
                // For a loaded family the form is saved against the current individual's id before
                // asking to go home; for a new family the user is only asked to leave, since
                // families are saved with their members.
                if (existingFamily) {
                    collectFamilyData(individual.getId());
                    SettingsDialogs.showGoHomeConfirm();
                } else {
                    confirmLeave();
                }
            }

    }

    /**
     * Checks the member dialog, copies its values into fields, saves through saveIndividual and
     * then either prompts for under-age screening or moves to screen 3.
     */
    private void validateAndSaveIndividual(
            final Dialog dialog,
            EditText fullNameInput,
            EditText idValueField,
            EditText healthIdField,
            EditText ageInput,
            CheckBox approxCheck,
            Spinner insuranceSpinner,
            RadioButton maleSelection,
            RadioButton femaleSelection,
            RadioButton otherSelection,
            RadioGroup genderGroup,
            Spinner residenceSpinner,
            Spinner maritalSpinner,
            EditText dobField,
            RadioButton insuranceYesSelection,
            RadioButton insuranceNoSelection,
            int[] insuranceChecked,
            boolean[] saveButtonReady,
            boolean editing,
            String individualId,
            Spinner idTypeSpinner) {
        // The array passed in is the save button's isSaving, which its click handler set to true,
        // so the navigation after saving runs when reached from that button.
        boolean saved = saveButtonReady[0];


        String validateVillage = validateVillage() ;
        if(validateVillage != null && !validateVillage.equals("")){
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(R.string.error_common) + " " + validateVillage + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }
        /********name validation*********/
        String fullName = fullNameInput.getText().toString();
        // A name of only spaces counts as empty.
        if (fullName.trim().length() <= 0) {
                Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + getResources().getString(R.string.individualNameWithoutStar) + " " + getResources().getString(R.string.empty_common), Toast.LENGTH_SHORT);
                toast.show();
                fullNameInput.setBackgroundResource(R.drawable.textfield_selector_error);
                fullNameInput.requestFocus();
                return;
        }


        if ((maleSelection.isChecked() || femaleSelection.isChecked() || otherSelection.isChecked())) {
        } else {
            genderGroup.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        }

        // With the approximate-age box checked, the age is required and must be 110 or less.
        if (approxCheck.isChecked()) {
            if (ageInput.getText().toString() == null || ageInput.getText().toString().isEmpty()) {
                ageInput.requestFocus();
                ageInput.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            } else {
                if ((Integer.parseInt(ageInput.getText().toString())) > 110) {
                    ageInput.requestFocus();
                    ageInput.setBackgroundResource(R.drawable.textfield_selector_error);
                    Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Either an age or a date of birth must be present.
        if ((ageInput.getText().toString().isEmpty() && (dobField.getText() == null || dobField.getText().toString().equals("") || dobField.getText().toString().isEmpty()))) {
            dobField.requestFocus();
            dobField.setBackgroundResource(R.drawable.textfield_selector_error);
            return;
        } else dobField.setBackgroundResource(R.drawable.white);


        // When insurance is "yes", a scheme other than position 0 must be chosen.
        if (insuranceChecked[0] == 1) { //haveHealthInsuranceCode
            if ((insuranceSpinner.getSelectedItemPosition() == 0)) {
                insuranceSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
                return;
            }
        }


        this.individualName = fullNameInput.getText().toString();
        idNumber = idValueField.getText().toString();

        // Flags come from the spinner position at save time, whichever type was chosen last.
        setIdTypeFlags(idTypeSpinner.getSelectedItemPosition());
        healthId = healthIdField.getText().toString();

        // Spinner position 0 stands for "not chosen", so it clears marital status; otherwise the
        // key at that position is stored.
        if (maritalSpinner.getSelectedItemPosition() > 0)
            maritalStatus = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.maritalStatus_key, maritalSpinner.getSelectedItemPosition()));
        else maritalStatus = "";

        insured = (insuranceChecked[0] == 1);

        if (insuranceSpinner.getSelectedItemPosition() > 0)
            insuranceType = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_insurance_detail_key, insuranceSpinner.getSelectedItemPosition()));

        if (residenceSpinner.getSelectedItemPosition() > 0)
            residence = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_residence_key, residenceSpinner.getSelectedItemPosition()));

        if (maleSelection.isChecked())
            gender = "M";
        else if (femaleSelection.isChecked())
            gender = "F";
        else if (otherSelection.isChecked())
            gender = "O";


        // A typed age gives mode 1; a filled date of birth below resets it to 0, so mode 1 means
        // an age without a date.
        if (ageInput.getText().toString().isEmpty())
            ageMode = 0;
        else ageMode = 1;

        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        if (!dobField.getText().toString().isEmpty()) {
            try {
                // The date field uses the day-month-year format of the picker, for example
                // "05-03-1980"; a parse error is logged and dateValue keeps its previous value.
                dateValue = dateFormat.parse(dobField.getText().toString());
            } catch (ParseException e) {
                new ErrorLogger("Date Parse Exception DOB", e);
            }
            ageMode = 0;
        } else if (ageInput.getText().toString() != null && ageInput.getText().toString().length() > 0) {
            // Only an age is known, so the birth date is set to 1 January of the current year
            // minus the age; with age 40 that is the year 40 before now, and Date takes the year
            // minus 1900 and month 0.
            int age = Integer.parseInt(ageInput.getText().toString());
            int yearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - age;
            dateOfBirth = new Date((yearOfBirth - 1900), 0, 1);
            dateValue = dateOfBirth;
        }

        // saving stays true only during saveIndividual, so a nested call during the write does not
        // save twice.
        if (!saving) {
            saving = true;
            String id = individualId;
            saveIndividual(editing, individualId);
            saving = false;

            if (saved) {
                individual tmp = null;
                // A new member's id is known only after saveIndividual, which stores it in
                // this.individualId.
                if (!editing)
                    id = this.individualId;

                try {
                    // Reloads the saved row to read "screenUnderAge"; the parsed details stay in
                    // additionalJson for saveUnderAgeIndividual.
                    tmp = individualDao.queryBuilder().where().eq("id", id).query().get(0);
                    try {
                        additionalJson = new JSONObject(tmp.getAdditionalDetails());
                        if (additionalJson.has("screenUnderAge")) {
                            underAgeScreened = additionalJson.optBoolean("screenUnderAge");
                        }
                    } catch (JSONException e) {
                        new ErrorLogger("JSON Exception individual additional details", e);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                final individual IND_tobe_edited = tmp;

                // Members younger than 30 who are not yet flagged get a non-cancellable prompt;
                // everyone else goes straight to screen 3 with "cphm_id".
                if (DatePickerHelper.getAgeYears(dateValue) < 30 && !underAgeScreened) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
                    builder.setTitle(MainActivity.getInstance2().getString(R.string.screen_under_age))
                            .setMessage(MainActivity.getInstance2().getString(R.string.allow_common))
                            .setCancelable(false)

                            .setPositiveButton(MainActivity.getInstance2().getString(R.string.yes),
                                    (dia, id1) -> saveUnderAgeIndividual(IND_tobe_edited, dialog, dia, id1))
                            .setNegativeButton(MainActivity.getInstance2().getString(R.string.no),
                                    (dia, id12) -> declineUnderAge(dialog, dia, id12));
                    builder.create().show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("cphm_id", id);
                    MainActivity.getInstance2().showScreen(3, bundle);
                    dialog.dismiss();

                }
            }
        }
    }

    /**
     * Position 0 of the village spinner means nothing chosen: the spinner is marked in error and
     * the village label is returned for the message; a chosen village returns null.
     */
    private String validateVillage() {
        if (villageSpinner.getSelectedItemPosition() == 0) {
            villageSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
            return getResources().getString(R.string.villageName);
        }
        return null;
    }


    /**
     * Sets up DAOs and views, then loads the family named by "family_id" with its active members,
     * or starts a new family with a fresh UUID.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.asha_form1, container, false);
        // The member list is a field, so it is emptied to avoid repeating members when the view is
        // created again.
        members.clear();
        if (instance == null)
            instance = this;


        subcentreDao = MainActivity.getInstance2().getDatabaseHelper().getSubcenterProfileDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyDao();
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();

        // bindViews needs the DAOs, so they are fetched first.
        bindViews(v);
        /*reading from bundle and filling found info*/
        Bundle bundle = getArguments();

        if (bundle != null && bundle.containsKey("family_id")) {
            try {
                List<family> familyId1 = familyDao.queryBuilder().where().eq("id", bundle.getString("family_id")).query();
                if (familyId1 != null && familyId1.size() > 0) {
                    existingFamily = true;
                    family = familyId1.get(0);
                    if (family.getAdditionalDetails() != null) {
                        familyJson = new JSONObject(family.getAdditionalDetails());
                    }
                    // Active members are those with ind_state 0 or NULL, listed by date of birth
                    // ascending.
                    List<individual> individualList = individualDao.queryBuilder().orderBy("date_of_birth", true).where().eq("family_id", family.getId()).and().raw("(ind_state = 0 OR ind_state is NULL)").query();
                    if (individualList != null && individualList.size() > 0) {
                        // The form is filled only when the family has active members; a family
                        // with none keeps the empty form.
                        fillFamilyForm();
                        String residence1 = "";
                        for (individual ind : individualList) {
                            individualId = ind.getId();
                            individual = individualDao.queryForEq("id", individualId).get(0);
                            // The list shows the first matching ID row of types 52 to 56 or 60, if
                            // its number is non-empty.
                            List<id_mgmt> idList = idMgmtDao.queryBuilder().where().eq("individual_id", ind.getId()).and().in("id_type", 52, 53, 54, 55, 56, 60).query();
                            String idNumber1 = "";
                            if (idList != null && idList.size() > 0 && idList.get(0).getIdNo() != null && idList.get(0).getIdNo().length() > 0)
                                idNumber1 = idList.get(0).getIdNo();

                            Date dateOfBirth1 = ind.getDateOfBirth();
                            String dobStr;
                            // For an approximate age of 0 the date of birth is shown and the age
                            // text is empty; otherwise the age in years is shown and no date is
                            // passed.
                            if (String.valueOf(ind.getApproximateAge()).equalsIgnoreCase(""+0)) {
                                dobStr = "";
                            } else {
                                dobStr = ("" + DatePickerHelper.getAgeYears(dateOfBirth1));
                                dateOfBirth1 = null;
                            }

                            if (individual.getAdditionalDetails() != null) {

                                additionalJson = new JSONObject(individual.getAdditionalDetails());

                                if (additionalJson.has("resStat")) {
                                    int resStatNum = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.individual_residence_key, additionalJson.optString("resStat"));
                                    residence1 = ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.individual_residence, resStatNum);
                                }

                                if (additionalJson.has("anmEdited")) {
                                    anmEdited = true;
                                }
                            }


                            if (ind.isHead())
                                hasHead = true;

                            // residence1 is declared outside the loop, so a member without
                            // "resStat" shows the previous member's residence.
                            members.add(new IndividualListItem("CBAC", ind.getName(), idNumber1, ind.getHealthId(), ind.getGenderId(), dateOfBirth1, dobStr, ind.getMaritalStatus(), ind.getHealthInsuranceDetails(), residence1, individualId));
                            // The height is fitted and the adapter set again for each added
                            // member.
                            ScreeningUtils.fitListViewHeight(memberListView, memberAdapter);
                            memberListView.setAdapter(memberAdapter);
                            memberAdapter.notifyDataSetChanged();

                        }
                    }
                } else {
                    // A "family_id" with no matching row also starts a new family.
                    existingFamily = false;

                    family = new family();
                    family.setId(UUID.randomUUID().toString());
                    family.setCreatedTime(new Date());
                    family.setCreatedUser(MainActivity.getInstance2().getAnmId());

                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception family Data", e);
            }
        } else {
            existingFamily = false;

            family = new family();
            family.setId(UUID.randomUUID().toString());
            family.setCreatedTime(new Date());
            family.setCreatedUser(MainActivity.getInstance2().getAnmId());
        }


        return v;
    }

    /**
     * Clears the static handle so getInstance does not return a fragment whose view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }


    /**
     * Builds and shows the full-screen member dialog, filled from the database when goToEdit is
     * true, and wires its save and cancel buttons to the duplicate check and save path.
     */
    public void showIndividualDialog(
            boolean goToEdit,
            final String individualId,
            String indName,
            String id_no
            )
    {
        final String ind_id;
        // A new member has no id, so ID lookups in configureIdInput find nothing.
        if (!goToEdit)
            ind_id = "";
        else ind_id = individualId;
        // One-element arrays let the inner listeners change these values.
        final boolean[] isFirstLoad = {false};
        final boolean[] saveButtonReady = {false};

        SessionPrefs.hideKeyboard();

        Dialog dialog = new Dialog(MainActivity.getInstance2(), android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.asha_indiv_dialog);
        dialog.setCancelable(false);

        TextView editIndicator = (TextView) dialog.findViewById(R.id.indiv_edit);
        editIndicator.setVisibility(View.GONE);


        final EditText $fullNameInput = dialog.findViewById(R.id.indv_name);
        final EditText $idValueField = dialog.findViewById(R.id.indv_adharID);
        final EditText $healthIdField = dialog.findViewById(R.id.indiv_healthID);
        final EditText $ageInput = dialog.findViewById(R.id.indiv_age);

        final CheckBox $approxCheckBox = dialog.findViewById(R.id.approx_age_checkbox);


        final CheckBox headCbx = dialog.findViewById(R.id.indiv_headoffamly);
        final Spinner $insuranceSpinner = dialog.findViewById(R.id.indiv_detailsofscheme);
        final Spinner idTypeSpinner = dialog.findViewById(R.id.spinner_typeof_id);
        $insuranceSpinner.setEnabled(false);

        insuranceAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.individual_insurance_detail, R.layout.spinner_textview);

        $insuranceSpinner.setAdapter(insuranceAdapter);
        $insuranceSpinner.setDropDownVerticalOffset(-60);

        final RadioGroup $genderGroup = dialog.findViewById(R.id.indiv_sex_group);
        final RadioButton $maleSelection = dialog.findViewById(R.id.indiv_sex_male);
        final RadioButton $femaleSelection = dialog.findViewById(R.id.indiv_sex_female);
        final RadioButton $otherSelection = dialog.findViewById(R.id.indiv_sex_other);
        final Spinner $residenceSpinner = dialog.findViewById(R.id.indiv_residence);
        $residenceSpinner.setDropDownVerticalOffset(-40);
        $residenceSpinner.setAdapter(residenceAdapter);
        final Spinner $maritalSpinner = dialog.findViewById(R.id.indiv_maritalstatus);
        $maritalSpinner.setDropDownVerticalOffset(-40);
        $maritalSpinner.setAdapter(maritalAdapter);
        final EditText $dobInput = dialog.findViewById(R.id.indiv_dob);
        final RadioButton $insuranceYesSelection = dialog.findViewById(R.id.rb_healthinsurance_yes);
        final RadioButton $insuranceNoSelection = dialog.findViewById(R.id.rb_healthinsurance_no);
        // Insurance starts at "no" with the scheme spinner disabled, matching
        // haveHealthInsuranceCode's initial 0.
        $insuranceNoSelection.setChecked(true);
        final TextView $maritalDropdown = dialog.findViewById(R.id.ind_spnr_dd_marital);
        final TextView $residenceDropdown = dialog.findViewById(R.id.ind_spnr_dd_residence);
        final TextView $insuranceDropdown = dialog.findViewById(R.id.ind_spnr_dd_insurance);
        // The date field does not take focus; dates come only from the picker opened by its click
        // listener.
        $dobInput.setFocusable(false);

        //for individual id
        idTypeAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.id_types, R.layout.spinner_textview);
        idTypeSpinner.setAdapter(idTypeAdapter);

        final String editIdValue = ind_id;
        final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       final int pos, long id) {
                // The first selection event only sets the flag, so the prefilled number is not
                // cleared; every later type change calls configureIdInput.
                if (isFirstLoad[0])
                    configureIdInput(pos, idTypeSpinner, $idValueField, editIdValue);
                else isFirstLoad[0] = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        idTypeSpinner.setOnItemSelectedListener(listener);
        // Touching the label view opens the spinner next to it; returning false lets the touch
        // continue to the label itself.
        $maritalDropdown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                $maritalSpinner.performClick();
                return false;
            }
        });

        $residenceDropdown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                $residenceSpinner.performClick();
                return false;
            }
        });

        $insuranceDropdown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                idTypeSpinner.performClick();
                return false;
            }
        });

        final boolean[] ignorePreviousData = {false};


        // Only one head per family: once a loaded member is head, the checkbox is disabled for new
        // members.
        if (hasHead) {
            headCbx.setEnabled(false);

        } else {
            headCbx.setEnabled(true);

        }

        // The checkbox is the only thing that sets headOfFamily, which saveIndividual writes to
        // the member.
        headCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                headOfFamily=b;
            }
        });


        /*Listeners*/
        $idValueField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $idValueField.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        // Typing an age clears the date of birth, so the age and date do not disagree at save
        // time.
        $ageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    $dobInput.setText("");
            }
        });

        $ageInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                $dobInput.setText("");
            }
        });


        $idValueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
                // If the text contains "X" and exactly one character was removed, the whole field
                // is cleared.
                if ((($idValueField.getText().toString().contains("X")) && (before-count==1))) {
                    $idValueField.setText("");
                }
                // above checks whether $idValueField contains 'X' and it is backspace
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });




        $idValueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View vv, boolean hasFocus) {
            }
        });

        $fullNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $fullNameInput.setBackgroundResource(R.drawable.textfield_selector);
            }
        });

        $ageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $ageInput.setBackgroundResource(R.drawable.textfield_selector);
                $dobInput.setText("");
            }
        });


        // Tracks the insurance choice as 1 for yes and 0 for no; fillIndividualForm and
        // validateAndSaveIndividual read it through the insuranceChecked parameter.
        final int[] haveHealthInsuranceCode = {0};
        $insuranceNoSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                haveHealthInsuranceCode[0] = 0;
                $insuranceSpinner.setEnabled(false);
                $insuranceSpinner.setSelection(0);
            }
        });
        $insuranceYesSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                $insuranceSpinner.setEnabled(true);
                haveHealthInsuranceCode[0] = 1;
            }
        });


        // The same residence spinner gets the residence adapter again; houseTypeAdapter is only
        // built here.
        final Spinner $level3Spinner = $residenceSpinner;
        houseTypeAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.house_type, R.layout.spinner_textview);
        $level3Spinner.setAdapter(residenceAdapter);

        // ignorePreviousData is never set to true, so the date field always opens the picker.
        if (!ignorePreviousData[0]) {
            $dobInput.setOnClickListener(v -> openDobPicker($dobInput, $ageInput, v));
        }


        saveButton = (Button) dialog.findViewById(R.id.btn_addindi_save);
        cancelButton = (Button) dialog.findViewById(R.id.btn_addindi_cancel);


        // Passed to validateAndSaveIndividual as its saveButtonReady argument, so setting it true
        // in onSingleClick is what allows navigation after saving.
        final boolean[] isSaving = {false};
        // In edit mode the gender group is disabled and the form is filled from the stored row and
        // its ID rows.
        if (goToEdit) {
            $genderGroup.setEnabled(false);

            RuntimeExceptionDao<org.daldanex.ncd.common.ormlite.individual, Integer> individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
            List<individual> individuals = null;
            try {
                individuals = individualDao.queryBuilder().where().eq("id", ind_id).query();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            if (individuals != null && individuals.size() > 0) {
                individual individual = individuals.get(0);
                List<id_mgmt> ids = null;
                try {
                    // Rows come newest first, and the loop keeps the last, so the oldest matching
                    // ID row fills the dialog and becomes pendingIdValue.
                    ids = idMgmtDao.queryBuilder().orderBy("created_time",false).where().eq("individual_id", individual.getId()).and().in("id_type", 52, 53, 54, 55, 56, 60).query();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
                String idNumber = "";
                int idType = 0;
                if (ids != null && ids.size() > 0) {
                    for (int k = 0; k < ids.size(); k++) {
                        idNumber = ids.get(k).getIdNo() != null ? ids.get(k).getIdNo(): "";
                        this.pendingIdValue = idNumber;
                        idType = ids.get(k).getIdType();
                    }
                }
                fillIndividualForm(individual, idNumber, $fullNameInput, $idValueField, $healthIdField, $ageInput, $approxCheckBox, $insuranceSpinner, $maleSelection, $femaleSelection, $otherSelection, $residenceSpinner, $maritalSpinner, $dobInput, $insuranceYesSelection, $insuranceNoSelection, haveHealthInsuranceCode, headCbx, idType, idTypeSpinner);
            }
        } else {
            // For a loaded family the name field stays empty; for a new family it shows the head
            // name passed in.
            if (!existingFamily)
                $fullNameInput.setText(indName);
        }

        saveButton.setOnClickListener(new DebouncedClickListener() {

            // Closing the duplicate list goes on with the save as if no duplicates were found.
            private void onDuplicateCancel(Dialog dialog, int idTypeNum, String ind_temp, String ind_id, View v) {
                dialog.cancel();
                duplicateCancelled = true;
                validateIdAndSave(idTypeNum, ind_temp, ind_id);
            }

            @Override
            public void onSingleClick(View v) {
                isSaving[0] = true;
                // idChanged is true when a number is entered for a member without a stored one, or
                // when an edited member's number differs from the stored one ignoring case.
                if(pendingIdValue == null){
                    if(!$idValueField.getText().toString().isEmpty()){
                        idChanged = true;
                    }
                }
                else if (goToEdit && !pendingIdValue.equalsIgnoreCase($idValueField.getText().toString())) {
                    idChanged = true;
                }

                // The dialog's own checks stop on an empty name, no gender, or a missing age or
                // one over 110, before any duplicate search.
                if ($fullNameInput.getText().toString().trim().length() <= 0) {
                    Toast toast = Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + getResources().getString(R.string.individualNameWithoutStar) + " " + getResources().getString(R.string.empty_common), Toast.LENGTH_SHORT);
                    toast.show();
                    $fullNameInput.setBackgroundResource(R.drawable.textfield_selector_error);

                    $fullNameInput.requestFocus();
                    return;
                }
                if (($maleSelection.isChecked() || $femaleSelection.isChecked() || $otherSelection.isChecked())) {
                } else {
                    $genderGroup.setBackgroundResource(R.drawable.textfield_selector_error);
                    return;
                }

                // Unlike validateAndSaveIndividual, this check requires the age field, which the
                // date picker fills.
                if (!($ageInput.getText().toString() == null || $ageInput.getText().toString().isEmpty())) {
                    if (Integer.parseInt($ageInput.getText().toString()) > 110) {
                        $ageInput.requestFocus();
                        $ageInput.setBackgroundResource(R.drawable.textfield_selector_error);
                        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.age_less_than_110), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    $ageInput.requestFocus();
                    $ageInput.setBackgroundResource(R.drawable.textfield_selector_error);

                    return;
                }

                final int selectedIdTypeNum = idTypeSpinner.getSelectedItemPosition();

                // The ID text is passed as text, mobile number and name alike, and id_no, "" from
                // onSaveClicked, is passed as the individual id.
                checkDuplicates($idValueField.getText().toString(), $idValueField.getText().toString(), selectedIdTypeNum, $idValueField.getText().toString(), id_no);
            }
                    /*Duplicate Members Check*/
            private void checkDuplicates(String text, String mobileNum, int selectedIdTypeNum, String name, String indId) {
                // Editing skips the duplicate search and goes straight to ID validation.
                if (goToEdit) {
                    duplicateCancelled = false;
                    validateIdAndSave(selectedIdTypeNum, name, indId);
                } else {

                    String nameEncoded = ScreeningUtils.encodeText($fullNameInput.getText().toString());
                    // quotes are doubled because the id number is placed inside an SQL string literal
                    String safeText = text.replace("'", "''");
                    // An empty number adds no clause; a number containing "X" must match exactly;
                    // any other number matches stored numbers ending with it, for example "1234"
                    // gives " OR im.id_no like '%1234'".
                    String idNumberClause = ((text.isEmpty() || text.contains("X"))) ? ((!text.isEmpty()) ? (" OR im.id_no = '" + safeText + "'") : "") : (" OR im.id_no like '%" + safeText.replace("X", "") + "'");
                    // The search uses the encoded name, the selected village name and the age; the
                    // age was checked to be numeric before this call.
                    duplicateMembers = PhotoSearch.findMatchingPhotographs(nameEncoded, villageSpinner.getSelectedItem().toString(), Integer.parseInt($ageInput.getText().toString()), idNumberClause);
                    if (duplicateMembers != null && duplicateMembers.size() > 0) {

                        // Duplicates replace the dialog's content with the duplicate list, but the
                        // field views captured earlier are still read by the later save.
                        dialog.setContentView(R.layout.ashafm_duplicate_id_list);
                        Button cancelButton = (Button) dialog.findViewById(R.id.btn_no_cancel);
                        cancelButton.setOnClickListener(v -> onDuplicateCancel(dialog, selectedIdTypeNum, name, indId, v));

                        final ListView listView = (ListView) dialog.findViewById(R.id.lstViewZoneDrivers);

                        listView.setAdapter(new MemberListAdapter(MainActivity.getInstance2()));
                        dialog.show();
                    } else {
                        duplicateCancelled = false;
                        validateIdAndSave(selectedIdTypeNum, name, indId);
                    }

                }
            }

            // Checks the number against the chosen ID type's format, marks the field in error and
            // stops on a mismatch; position 0 is not checked at all.
            private void validateIdAndSave(int selectedIdTypeNum, String name, String indId) {
                if (selectedIdTypeNum == 1) {   //for pan
                    // Position 1 needs 5 letters, 4 digits and 1 letter, for example "ABCDE1234F".
                    if (name.isEmpty() || !name.matches("[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}")) {
                        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.pan_invalid), Toast.LENGTH_SHORT).show();
                        $idValueField.requestFocus();
                        $idValueField.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    } else $idValueField.setBackgroundResource(R.drawable.white);

                } else if (selectedIdTypeNum == 2) { //for voter
                    // Position 2 is checked by ScreeningUtils.isValidIdFormat.
                    if (name.isEmpty() || !ScreeningUtils.isValidIdFormat(name)) {
                        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.voter_invalid), Toast.LENGTH_SHORT).show();
                        $idValueField.requestFocus();
                        $idValueField.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    } else $idValueField.setBackgroundResource(R.drawable.white);
                } else if (selectedIdTypeNum == 3) { //for driving
                    // Positions 3, 4 and 5 need 6 to 15, 4 to 28 and 6 to 29 letters or digits.
                    if (name.isEmpty() || !name.matches("[0-9a-zA-Z]{6,15}")) {
                        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.driving_license_15_digits), Toast.LENGTH_SHORT).show();
                        $idValueField.requestFocus();
                        $idValueField.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    } else $idValueField.setBackgroundResource(R.drawable.white);
                } else if (selectedIdTypeNum == 4) { //for secc
                    if (name.isEmpty() || !name.matches("[0-9a-zA-Z]{4,28}")) {
                        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.secc_card_15_digits), Toast.LENGTH_SHORT).show();
                        $idValueField.requestFocus();
                        $idValueField.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    } else $idValueField.setBackgroundResource(R.drawable.white);
                } else if (selectedIdTypeNum == 5) { //for npr
                    if (name.isEmpty() || !name.matches("[0-9a-zA-Z]{6,29}")) {
                        Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.error_common) + " " + MainActivity.getInstance2().getResources().getString(R.string.npr_card_15_digits), Toast.LENGTH_SHORT).show();
                        $idValueField.requestFocus();
                        $idValueField.setBackgroundResource(R.drawable.textfield_selector_error);
                        return;
                    } else $idValueField.setBackgroundResource(R.drawable.white);
                }
                // The value set here is not the one validateAndSaveIndividual receives, which is
                // isSaving.
                saveButtonReady[0] = true;

                validateAndSaveIndividual(dialog, $fullNameInput, $idValueField, $healthIdField, $ageInput, $approxCheckBox, $insuranceSpinner, $maleSelection, $femaleSelection, $otherSelection, $genderGroup, $residenceSpinner, $maritalSpinner, $dobInput, $insuranceYesSelection, $insuranceNoSelection, haveHealthInsuranceCode, isSaving, goToEdit, ind_id, idTypeSpinner);

                // Cleared only after the save path returns, including the early returns inside it.
                idChanged = false;
            }


            @Override
            public void onDoubleClick(View v) {
                Toast toast = Toast.makeText(MainActivity.getInstance2(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG);
                toast.show();
            }
        });

        // Cancel only dismisses the dialog; records made by the first add press stay in the fields
        // for the next attempt.
        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDoubleClick(View v) {
                Toast toast = Toast.makeText(MainActivity.getInstance2(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG);
                toast.show();
            }

            @Override
            public void onSingleClick(View v) {
                dialog.dismiss();
            }
        });
        // The age filter is set last, after any prefill from fillIndividualForm.
        $ageInput.setFilters(new InputFilter[]{

                (source, start, end, dest, dstart, dend) -> filterAgeInput(source, start, end, dest, dstart, dend)

        });
        dialog.show();

    }

    /**
     * Restores the static handle if it was cleared while this fragment was still in use.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (instance == null)
            instance = this;
    }

    /**
     * Returns null between onDestroyView and the next onResume or onCreateView.
     */
    public static AshaFamilyFragment getInstance() {
        return instance;
    }

    /**
     * Input filter that keeps only letters, digits and space characters, for example "AB-12"
     * becomes "AB12".
     */
    private InputFilter createNameFilter() {
        return new InputFilter() {
            @Override
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                StringBuilder filteredStringBuilder = new StringBuilder(end - start);

                boolean onlyValidChars = true;

                for (int i = start; i < end; i++) {
                    char c = src.charAt(i);

                    if (isAllowed(c)) {
                        filteredStringBuilder.append(c);
                    } else {
                        onlyValidChars = false;
                    }
                }

                // Returning null accepts the input unchanged, which avoids rebuilding text when
                // nothing was removed.
                if (onlyValidChars)
                    return null;

                // Styled input keeps its spans on the filtered text; plain input returns the
                // builder as is.
                if (src instanceof Spanned) {
                    SpannableString filteredString = new SpannableString(filteredStringBuilder);
                    TextUtils.copySpansFrom((Spanned) src, start, filteredStringBuilder.length(), null, filteredString, 0);
                    return filteredString;
                } else {
                    return filteredStringBuilder;
                }
            }

            private boolean isAllowed(char c) {
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };
    }

    /**
     * Empty hook called after a new member is saved.
     */
    public void onDataChanged() {

    }

    /*********************** Duplicate Member Dialog ***************************************/
    private class MemberListAdapter extends BaseAdapter {

        /**
         * Inflates rows for the duplicate list from the static duplicateMembers, which must stay
         * set while the list is shown.
         */
        private LayoutInflater inflater;

        public MemberListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return duplicateMembers.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position only; the data is read from duplicateMembers in
            // getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MemberViewHolder holder;
            // Rows are reused through a view holder, so only new rows are inflated and looked up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.individual_list_new, null);
                holder = new MemberViewHolder();

                holder.photoView = (ImageView) convertView.findViewById(R.id.lst_photo);
                holder.nameView = (TextView) convertView.findViewById(R.id.lst_name);
                holder.ageView = (TextView) convertView.findViewById(R.id.lst_age);
                convertView.setTag(holder);
            } else {

                holder = (MemberViewHolder) convertView.getTag();
            }

            // Stored photo bytes are decoded directly; rows without a photo show the placeholder
            // drawable, compressed to JPEG at full quality and decoded again.
            if (duplicateMembers.get(position).getPhoto() != null) {
                byte[] imageBytes = duplicateMembers.get(position).getPhoto();
                Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                holder.photoView.setImageBitmap(image);
            } else {
                Drawable drawable = MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new);
                Bitmap  image = ((BitmapDrawable) drawable).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
                        byteArray.length);
                holder.photoView.setImageBitmap(imageBitmap);

            }
            // The name and age come from the individual linked to the matching photograph.
            holder.nameView.setText(duplicateMembers.get(position).getIndividualId().getName());
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cphm_id", duplicateMembers.get(position).getIndividualId().getId());
                    // Tapping a name opens screen 5 for that individual.
                    MainActivity.getInstance2().showScreen(5, bundle);
                    // Clicking the cancel button field runs its handler, which dismisses the
                    // member dialog now showing this list.
                    cancelButton.performClick();

                    duplicateDialog.cancel();
                }
            });
            holder.ageView.setText("" + DatePickerHelper.getAgeYears(duplicateMembers.get(position).getIndividualId().getDateOfBirth()));
            return convertView;
        }

        /**
         * Holds the row's views so a reused row skips findViewById.
         */
        class MemberViewHolder {

            ImageView photoView;
            TextView nameView;
            TextView ageView;

        }
    }

}
