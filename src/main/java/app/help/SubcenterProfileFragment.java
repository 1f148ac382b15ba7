/*
 * Shows and edits a subcentre profile: the logged-in health worker's details and a list of
 * villages, each with a population and its ASHA entries, all stored as subcenter_profile rows
 * through an ORMLite DAO. loadProfiles splits the rows by type_of_update (1 worker, 2 village, 3
 * "Other" village), skipping ind_state 2. loadVillages turns the rows' JSON data into villageMap,
 * an ordered map from village name to AshaRecord lists, which SubcenterListAdapter displays.
 * Dialogs and adapter callbacks change villageMap and then call validateVillages. That call saves
 * the worker row, then every village row, then reloads. bindViews must run before loadProfiles,
 * because it sets the DAO.
 */
package app.help;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapter.SubcenterListAdapter;
import logging.ErrorLogger;
import app.model.AshaRecord;
import app.util.FragmentMarker;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class will display the ANM and Village details of a sub centre and allows it to be modified
 */
public class SubcenterProfileFragment extends Fragment implements FragmentMarker {
    /**
     * The TextView to display Total Population in Subcentre Screen
     */
    private TextView totalPopulationText;
    /**
     * The TextView to display Target Population in Subcentre Screen
     */
    private TextView targetPopulationText;
    /**
     * The TextView to display No of days in Subcentre Screen
     */
    private TextView noOfDaysPopulationText;
    /**
     * The TextView to display Head Of Household Population in Subcentre Screen
     */
    private TextView headOfHouseholdText;
    /**
     * The TextView to display ANM Info(ANM OR MPW Info) in Subcentre Screen
     */
    private TextView anmInfoText;
    /**
     * The TextView to display ANM Name(ANM OR MPW) in Subcentre Screen
     */
    private TextView anmNameText;
    /**
     * The TextView to display State Name in Subcentre Screen
     */
    private TextView stateNameText;
    /**
     * The TextView to display District Name in Subcentre Screen
     */
    private TextView districtNameText;
    /**
     * The TextView to display Block Name in Subcentre Screen
     */
    private TextView blockNameText;
    /**
     * The TextView to display PHC Name in Subcentre Screen
     */
    private TextView phcNameText;
    /**
     * The TextView to display Subcentre Name in Subcentre Screen
     */
    private TextView subcenterNameText;
    /**
     * The TextView to display ANM ID in Subcentre Screen
     */
    private TextView anmIdText;
    /**
     * The EditText to edit/display ANM Name in Subcentre Screen
     */
    private EditText anmNameEdit;
    /**
     * The TextView to display ANM Phone number in Subcentre Screen
     */
    private TextView anmPhoneText;
    /**
     * ArrayList to hold ASHA profile
     */
    ArrayList<AshaRecord> villageEntries;
    /**
     * Button to save Village details
     */
    private Button addButton;
    /**
     * Button to cancel the action
     */
    private Button cancelButton;
    /**
     * ImageButton to edit the ANM name
     */
    private ImageButton editAnmNameButton;
    /**
     * Button to add village details
     */
    private Button addVillageButton;
    /**
     * Name of the village selected for editing or syncing
     */
    private String selectedVillage;
    /**
     * Adapter of the village list
     */
    private SubcenterListAdapter villageAdapter;
    /**
     * The ListView to display the list of village added in current Subcentre
     */
    private ListView villageListView;
    /**
     * Adapter holding the village names shown in the Spinner
     */
    ArrayAdapter<CharSequence> spinnerAdapter;
    /**
     * The Spinner to display Village to add in current Subcentre
     */
    private Spinner villageSpinner;
    /**
     * EditText to enter the Other village name in current Subcentre
     */
    private EditText otherVillageEdit;
    /**
     * EditText to enter the Village Population in current Subcentre
     */
    private EditText populationEdit;
    /**
     * Dialog to display the ADD Village Screen
     */
    private Dialog addVillageDialog;
    /**
     * List to hold the ANM profile records of current Subcentre
     */
    List<subcenter_profile> pendingProfiles;
    /**
     * List to hold the village records in current Subcentre
     */
    List<subcenter_profile> updatedProfiles;
    /**
     * List to hold all the loaded records of current Subcentre
     */
    List<subcenter_profile> allProfiles = new ArrayList<>();
    /**
     * List to hold the Other village records in current Subcentre
     */
    List<subcenter_profile> removedProfiles;
    /**
     * The Dao to save and access the specific data in subcentre_profile table in current Subcentre
     */
    private RuntimeExceptionDao<subcenter_profile, Integer> profileDao;
    /**
     * Class used to hold current Subcentre data
     */
    private subcenter_profile currentProfile;
    /**
     * class used to hold ANM data
     */
    subcenter_profile anmProfile = null;
    /**
     * String used to store ANM ID
     */
    String anmId = MainActivity.getInstance2().getAnmId();
    /**
     * Village names passed to the village list adapter
     */
    ArrayList<String> villageNames = new ArrayList<>();
    /**
     * Village codes passed to the village list adapter
     */
    ArrayList<String> villageCodes = new ArrayList<>();
    /**
     * The Json object used to store ANM profile data
     */
    JSONObject anmProfileJson;

    /**
     * The Json object used to hold the parsed Other village record
     */
    JSONObject villageJson;
    /**
     * String used to hold Other village name
     */
    private String otherVillageName;
    /**
     * Name of the village being edited
     */
    private String villageFilter = "";
    /**
     * The boolean is set when a village could not be saved
     */
    private boolean duplicateFound = false;
    /**
     * The boolean is reset before the villages are saved
     */
    private boolean villageSaved = false;
    /**
     * The boolean is used to check whether the ANM profile was loaded
     */
    private boolean anmLoaded = false;
    /**
     * List used to hold the items of the village list adapter
     */
    ArrayList<Object> adapterItems = null;
    /**
     * List used to hold the extra item list
     */
    ArrayList<Object> extraItems = null;
    /**
     * List used to hold the village buffer
     */
    ArrayList<AshaRecord> villageBuffer = new ArrayList<>();
    /**
     * Hash Map to hold the list of  village added with its details
     */
    private LinkedHashMap<String, ArrayList<AshaRecord>> villageMap = new LinkedHashMap<>();
    /**
     * Hash Map to hold the list of  village added with its status
     */
    private LinkedHashMap<String, String> villageStatus = new LinkedHashMap<>();
    /**
     * String used to hold the population of the village being edited
     */
    private String pendingLabel;
    /**
     * Json Object used to hold Village details
     */
    private JSONObject villageObject = new JSONObject();
    /**
     * Integer used to count the loaded villages
     */
    private int populationCount = 0;
    /**
     * Integer used to count the processed Other village records
     */
    private int processedCount = 0;

    /**
     * This is used to load the villages details to show in the screen
     */
    private void loadVillages(List<subcenter_profile> profiles) {
        // A null or empty list builds nothing, but refreshVillageList at the end still runs with
        // whatever currentProfile already holds.
        if (profiles != null && profiles.size() > 0) {
            // These values carry over between iterations, and only parentVillage is reset per
            // record. A record without a village, or with no POP key, reuses the previous record's
            // name, state, status or population.
            String villageName = "", villagePopulation = "", parentVillage = "";
            int villageId = 0;
            int approvalStatus = 1;
            for (int i = 0; i < profiles.size(); i++) {
                // The field is overwritten on each pass, so after the loop it holds the last
                // record, which is what refreshVillageList receives.
                currentProfile = profiles.get(i);
                parentVillage = "";
                try {
                    if (currentProfile.getVillageId() != null) {
                        if (currentProfile.getVillageId().getName() != null) {
                            villageName = currentProfile.getVillageId().getName();
                            // The value passed on as villageId is the record's ind_state, the same
                            // column loadProfiles filters on.
                            villageId = currentProfile.getIndState();
                            approvalStatus = currentProfile.getApprovalStatus();
                        }
                    }
                    // Stored data has the shape
                    // {"NAME":..,"POP":..,"ASHA":[{"NAME","ID","PHONE"},..]}. An empty record gets
                    // a default with population "0" and an empty ASHA array, which addAshaEntries
                    // turns into one blank AshaRecord.
                    if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                        villageObject = new JSONObject(currentProfile.getData());
                    } else {
                        villageObject = new JSONObject();
                        villageObject.put("NAME", villageName);
                        villageObject.put("POP", "0");
                        villageObject.put("ASHA", new JSONArray());
                    }
                    if (villageObject.has("POP")) {
                        villagePopulation = villageObject.getString("POP");
                        // The literal text "null" in POP is shown as population 0.
                        if (villagePopulation.equalsIgnoreCase("null")) {
                            villagePopulation = "0";
                        }
                    }
                    // The loop stops after its first entry, so the test only asks whether the
                    // record is an "Other" one. In either case addAshaEntries is called once for
                    // the record.
                    if (villageMap.size() > 0) {
                        boolean isDuplicate = false;
                        try {
                            // only the first entry of the map is checked
                            for (Map.Entry<String, ArrayList<AshaRecord>> entry : villageMap.entrySet()) {
                                String key = entry.getKey();
                                ArrayList<AshaRecord> value = entry.getValue();
                                if (villageName.equalsIgnoreCase("Other")) {
                                    // For an "Other" record the typed village name is stored in
                                    // the data's NAME. It becomes parentVillage, which
                                    // addAshaEntries then uses as the map key instead of "Other".
                                    parentVillage = villageObject.optString("NAME");
                                    addAshaEntries(villageObject, villageMap, villageName, villagePopulation, true, parentVillage, villageId, approvalStatus);
                                    isDuplicate = true;
                                }

                                break;
                            }
                        } catch (ConcurrentModificationException e) {
                            // A ConcurrentModificationException is swallowed; isDuplicate keeps
                            // its value and the record is handled by the plain path below.
                            e.getMessage();
                        }
                        if (isDuplicate) {
                            populationCount++;
                            continue;
                        }

                        // Non-"Other" records reach here with parentVillage "", so they are keyed
                        // by their own village name.
                        addAshaEntries(villageObject, villageMap, villageName, villagePopulation, true, parentVillage, villageId, approvalStatus);
                        populationCount++;
                    } else {
                        // On the first record an "Other" record takes its parent from the data's
                        // NAME, so it is keyed by the typed name as in the branch above.
                        if (villageName.equalsIgnoreCase("Other")) {
                            parentVillage = villageObject.optString("NAME");
                        }
                        addAshaEntries(villageObject, villageMap, villageName, villagePopulation, false, parentVillage, villageId, approvalStatus);
                        populationCount++;
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
        // The adapter is rebuilt even when no records were added, so the list reflects villageMap
        // as it now stands.
        refreshVillageList(currentProfile);
    }

    /**
     * This is to parse JSON Object and insert it in the village list
     */
    private void addAshaEntries(JSONObject villageObject, LinkedHashMap<String, ArrayList<AshaRecord>> villageMap, String villageName, String villagePopulation, boolean isDuplicate, String parentVillage, int villageId, int approvalStatus) {
        // These hold "" unless an ASHA element sets them. That is why the empty-array branch below
        // produces a record with blank ASHA fields.
        String ashaName = "";
        String ashaId = "";
        String ashaPhone = "";
        try {
            // This local list shadows the villageEntries field; the field is not touched here.
            ArrayList<AshaRecord> villageEntries = new ArrayList<>();
            // There are three cases. If ASHA is missing or null, one blank record with population
            // "0" and no parent is made. If it is an empty array, one blank record gets the
            // village population. Otherwise each element yields one record.
            if (villageObject.has("ASHA") && !villageObject.isNull("ASHA")) {
                JSONArray ashaArray = villageObject.getJSONArray("ASHA");
                if (ashaArray != null) {
                    int arrayLength = ashaArray.length();
                    if (arrayLength > 0) {
                        for (int inc = 0; inc < arrayLength; inc++) {
                            // Example: ASHA [{"NAME":"A","ID":"7","PHONE":"9"},{}] with POP "120"
                            // gives two records, A/7/9 and a blank one, both with population
                            // "120".
                            if (ashaArray.getJSONObject(inc) != null) {
                                {
                                    JSONObject objData = ashaArray.getJSONObject(inc);
                                    if (objData != null) {

                                        if (objData.has("NAME")) {
                                            // NAME is already known to exist, so the checks only
                                            // turn a JSON null into "". ID and PHONE fall back to
                                            // "" when absent or null.
                                            ashaName = objData.has("NAME") && !objData.isNull("NAME") ? objData.optString("NAME") : "";
                                            ashaId = objData.has("ID") && !objData.isNull("ID") ? objData.optString("ID") : "";
                                            ashaPhone = objData.has("PHONE") && !objData.isNull("PHONE") ? objData.optString("PHONE") : "";
                                            villageEntries.add(new AshaRecord(ashaName, ashaId, ashaPhone, villagePopulation, villageName, parentVillage, villageId, approvalStatus));
                                        } else {
                                            villageEntries.add(new AshaRecord("", "", "", villagePopulation, villageName, parentVillage, villageId, approvalStatus));
                                        }
                                    }
                                }
                            }
                        }
                        // The key is parentVillage for "Other" rows and the village name
                        // otherwise. put replaces any earlier list under the same key, so of two
                        // rows with one key only the later survives.
                        if (parentVillage.equalsIgnoreCase("")) {
                            villageMap.put(villageName, villageEntries);
                        } else {
                            villageMap.put(parentVillage, villageEntries);
                        }
                    } else {
                        villageEntries.add(new AshaRecord(ashaName, ashaId, ashaPhone, villagePopulation, villageName, parentVillage, villageId, approvalStatus));
                        if (parentVillage.equalsIgnoreCase("")) {
                            villageMap.put(villageName, villageEntries);
                        } else {
                            villageMap.put(parentVillage, villageEntries);
                        }
                    }
                }
            } else {
                // With no ASHA array the parent name is dropped, so an "Other" row in this state
                // is keyed by "Other" itself.
                villageEntries.add(new AshaRecord(ashaName, ashaId, ashaPhone, "0", villageName, "", villageId, approvalStatus));
                villageMap.put(villageName, villageEntries);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * This is use to setup/initialize all the necessary details of village like spinner and custom layout for entering village population
     */
    private void setupVillageSpinner() {
        // This depends on createAddVillageDialog having run first, because the spinner, buttons
        // and dialog used here come from that call. The adapter is rebuilt from the same village
        // name list.
        String[] villageArray = ScreeningUtils.getVillageNames(true);
        spinnerAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2(), R.layout.spinner_textview, villageArray);
        villageSpinner.setAdapter(spinnerAdapter);
        // The dialog is shown before the listeners are attached. They still take effect for later
        // selections and clicks.
        addVillageDialog.show();
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This is a substring match, so any entry containing "Other" enables the free-text
                // village field, and every other entry disables it.
                if (villageSpinner.getSelectedItem().toString().contains("Other")) {
                    otherVillageEdit.setEnabled(true);
                } else {
                    otherVillageEdit.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Listeners are attached to this dialog's buttons each time, since every add creates a
        // fresh dialog.
        cancelButton.setOnClickListener(view -> closeAddVillageDialog(view));
        addButton.setOnClickListener(view -> addVillage(view));
    }

    /**
     * This is to validate all the village details of current subcentre
     */
    private void validateVillages() {
        // This is the shared save entry point. Any villageMap key containing "@" blocks the whole
        // save with a toast; otherwise saveAnmProfile writes the worker row and then the villages.
        boolean validForSaving = true;
        if (villageMap.size() > 0) {
            // adapterItems is created in onCreateView and also handed to the adapter in
            // refreshVillageList. It is emptied here only when villageMap has entries.
            adapterItems.clear();

            try {
                for (Map.Entry<String, ArrayList<AshaRecord>> entry : villageMap.entrySet()) {
                    String villageName = entry.getKey();
                    if (villageName.indexOf("@") >= 0) {
                        validForSaving = false;
                        break;
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.getMessage();
            }
        }

        if (validForSaving) {
            saveAnmProfile();
        } else {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_village_selectvillage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This is function is used to bind all the views like textview,edittext and button etc
     */
    private void bindViews(View v) {
        // The DAO must be set here, before onCreateView calls loadProfiles.
        profileDao = MainActivity.getInstance2().getDatabaseHelper().getSubcenterProfileDao();
        String subcentreName = ScreeningUtils.getSubcenter().getName();
        // subCentre holds the PHC's name and fills the PHC field; subcentreName fills the
        // subcentre field.
        String subCentre = ScreeningUtils.getSubcenter().getPhcId().getName();
        anmInfoText = (TextView) v.findViewById(R.id.tv_anminfo);
        anmNameText = (TextView) v.findViewById(R.id.tv_anmname);
        // Role codes 9, 4, 25 and 28 select the ASHA, ANM, CHO and MPW labels respectively. Any
        // other value shows the generic user labels.
        if (SessionPrefs.getIntPreference("healthWorkerRole").intValue() == 9) {
            anmInfoText.setText(getResources().getString(R.string.subcenter_asha_info));
            anmNameText.setText(getResources().getString(R.string.asha_name));
        } else if (SessionPrefs.getIntPreference("healthWorkerRole").intValue() == 4) {
            anmInfoText.setText(getResources().getString(R.string.subcenter_anm_info));
            anmNameText.setText(getResources().getString(R.string.anm_name));
        } else if (SessionPrefs.getIntPreference("healthWorkerRole").intValue() == 25) {
            anmInfoText.setText(getResources().getString(R.string.subcenter_cho_info));
            anmNameText.setText(getResources().getString(R.string.cho_name));
        } else if (SessionPrefs.getIntPreference("healthWorkerRole").intValue() == 28) {
            anmInfoText.setText(getResources().getString(R.string.subcenter_mpw_info));
            anmNameText.setText(getResources().getString(R.string.mpw_name));
        } else {
            anmInfoText.setText(getResources().getString(R.string.subcenter_user_info));
            anmNameText.setText(getResources().getString(R.string.user_name));
        }
        stateNameText = (TextView) v.findViewById(R.id.state_name);
        stateNameText.setText(ScreeningUtils.getDistrict().getStateId().getName());
        districtNameText = (TextView) v.findViewById(R.id.district_name);
        districtNameText.setText(ScreeningUtils.getDistrict().getName());
        blockNameText = (TextView) v.findViewById(R.id.block_name);
        blockNameText.setText(ScreeningUtils.getTaluka().getName());
        phcNameText = (TextView) v.findViewById(R.id.phc_name);
        phcNameText.setText(subCentre);
        subcenterNameText = (TextView) v.findViewById(R.id.subc_name);
        subcenterNameText.setText(subcentreName);
        anmIdText = (TextView) v.findViewById(R.id.anm_id);
        // The worker ID is wrapped in brackets; for example, an anmId of "123" is shown as
        // "(123)".
        anmIdText.setText(String.format("(%s)", anmId));
        anmNameEdit = (EditText) v.findViewById(R.id.anm_name);
        anmPhoneText = (TextView) v.findViewById(R.id.anm_phone);
        totalPopulationText = (TextView) v.findViewById(R.id.total_population);
        targetPopulationText = (TextView) v.findViewById(R.id.target_population);
        noOfDaysPopulationText = (TextView) v.findViewById(R.id.noofdays_population);
        headOfHouseholdText = (TextView) v.findViewById(R.id.headofhousehold_population);
        addVillageButton = (Button) v.findViewById(R.id.add_village_txt);
        villageListView = (ListView) v.findViewById(R.id.subcenter_listview);
        villageListView.setFocusable(false);
        editAnmNameButton = (ImageButton) v.findViewById(R.id.edit_anm_name);
        // The name editor reuses the addVillageDialog field for a different layout. Until
        // createAddVillageDialog runs again, that field points at this dialog, while the spinner
        // and edit fields still belong to the earlier one.
        editAnmNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addVillageDialog = new Dialog(MainActivity.getInstance2());
                addVillageDialog.setContentView(R.layout.edit_anm_name);
                addVillageDialog.setTitle(R.string.anm_name);
                addVillageDialog.setCancelable(true);
                addVillageDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText s = (EditText) addVillageDialog.findViewById(R.id.edt_anm_name);
                s.setText(anmNameEdit.getText().toString());
                addVillageDialog.show();
                Button btn_add = (Button) addVillageDialog.findViewById(R.id.button_add);
                btn_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed name is copied into anmNameEdit first, because saveAnmProfile
                        // reads the name from there. validateVillages then stores it together with
                        // all villages.
                        anmNameEdit.setText(s.getText().toString());
                        validateVillages();
                        addVillageDialog.dismiss();
                    }
                });
                Button btn_cancel = (Button) addVillageDialog.findViewById(R.id.button_cancel);
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addVillageDialog.dismiss();
                    }
                });

            }
        });
        addVillageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh dialog is built for each add, so no earlier selection or text is left
                // over. setupVillageSpinner then wires it and shows it.
                createAddVillageDialog();
                setupVillageSpinner();
            }
        });

        // One dialog is created up front so that villageSpinner, populationEdit and the buttons
        // are never null before the user opens a dialog.
        createAddVillageDialog();
    }

    /**
     * This is used to create and initialize the dialog of ADD village Screen
     */
    private void createAddVillageDialog() {
        addVillageDialog = new Dialog(MainActivity.getInstance2());
        addVillageDialog.setContentView(R.layout.add_village_subcenter);
        // The dialog cannot be dismissed with back or an outside tap, so only its buttons close
        // it.
        addVillageDialog.setCancelable(false);
        villageSpinner = (Spinner) addVillageDialog.findViewById(R.id.spinner_villname);
        populationEdit = (EditText) addVillageDialog.findViewById(R.id.edittext_population);
        otherVillageEdit = (EditText) addVillageDialog.findViewById(R.id.edittext_other_village);
        cancelButton = (Button) addVillageDialog.findViewById(R.id.button_cancel);
        addButton = (Button) addVillageDialog.findViewById(R.id.button_add);
        // Position 0 of this list acts as "nothing selected" in addVillage, and saveVillages
        // refuses any key equal to item 0.
        String[] villageArray = ScreeningUtils.getVillageNames(true);
        spinnerAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2(), R.layout.spinner_textview, villageArray);
        villageSpinner.setAdapter(spinnerAdapter);
    }

    /**
     * This is used to add the selected village to the village list when the add button is clicked
     */
    private void
    addVillage(View view) {
        // The checks run in order: placeholder selected, village already listed, empty population,
        // zero population, and a missing "Other" name. Only when all pass is the village added.
        if (villageSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(requireContext(), MainActivity.getInstance2().getResources().getString(R.string.select_village), Toast.LENGTH_LONG).show();
        } else if (villageMap.containsKey((villageSpinner.getSelectedItem().toString().equals("Other") ? otherVillageEdit.getText() : villageSpinner.getSelectedItem()).toString())) {
            Toast.makeText(requireContext(), MainActivity.getInstance2().getResources().getString(R.string.same_village), Toast.LENGTH_LONG).show();
        } else {
            if (!populationEdit.getText().toString().equals("")) {
                // Only the all-zero strings of one to four digits are rejected here; other text
                // passes this check.
                if (populationEdit.getText().toString().equals("0") || populationEdit.getText().toString().equals("00") || populationEdit.getText().toString().equals("000") || populationEdit.getText().toString().equals("0000")) {
                    Toast.makeText(requireContext(), MainActivity.getInstance2().getResources().getString(R.string.zero_population), Toast.LENGTH_LONG).show();
                } else {
                    if (villageSpinner.getSelectedItem().toString().equalsIgnoreCase("Other") && (otherVillageEdit.getText() == null || otherVillageEdit.getText().toString().isEmpty())) {
                        // The error background marks the empty "Other" name field.
                        otherVillageEdit.setBackgroundResource(R.drawable.textfield_selector_error);
                        Toast.makeText(requireContext(), MainActivity.getInstance2().getResources().getString(R.string.empty_village), Toast.LENGTH_LONG).show();
                    } else {
                        AshaRecord selectedRecord;
                        if (villageSpinner.getSelectedItem().toString().equalsIgnoreCase("Other")) {
                            // An "Other" record keeps "Other" as its village name and the typed
                            // name as its parent. It has blank ASHA fields, villageId 0 and
                            // approval status 1.
                            selectedRecord = new AshaRecord("", "", "", !populationEdit.getText().toString().isEmpty() ? populationEdit.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageEdit.getText().toString(), 0, 1);
                        } else {
                            selectedRecord = new AshaRecord("", "", "", !populationEdit.getText().toString().isEmpty() ? populationEdit.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), "", 0, 1);
                        }
                        // The list is assigned to the villageEntries field, unlike the local list
                        // in addAshaEntries.
                        villageEntries = new ArrayList<AshaRecord>();
                        villageEntries.add(selectedRecord);
                        // The key is new, as checked above, so it is appended at the end of the
                        // ordered map.
                        villageMap.put((villageSpinner.getSelectedItem().toString().equals("Other") ? otherVillageEdit.getText() : villageSpinner.getSelectedItem()).toString(), villageEntries);
                        // This adapter is built with the villageNames and villageCodes lists, a
                        // different constructor from the one in refreshVillageList.
                        villageAdapter = new SubcenterListAdapter(MainActivity.getInstance2(), villageMap, SubcenterProfileFragment.this, spinnerAdapter, villageNames, villageCodes, currentProfile);
                        villageListView.setAdapter(villageAdapter);
                        // ScreeningUtils resizes the ListView to fit its rows after each change of
                        // adapter.
                        ScreeningUtils.fitListViewHeight(villageListView, villageAdapter);
                        villageAdapter.notifyDataSetChanged();
                        // Profiles are reloaded before saving, so saveVillages matches the new key
                        // against rows as they now stand in the database.
                        loadProfiles();
                        // The village is saved as soon as it is added, not when the screen closes.
                        validateVillages();
                        addVillageDialog.dismiss();
                    }
                }
            } else {
                Toast.makeText(requireContext(), MainActivity.getInstance2().getResources().getString(R.string.zero_population), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This is used to cancel the edit dialog screen by clicking cancel button
     */
    private void cancelEditVillage(View v) {
        // Clearing the filter means a later save will not reset this village's approval status.
        villageFilter = "";
        addVillageDialog.dismiss();
    }

    /**
     * This is used to save the modified village details as per the user actions
     */
    private void saveEditedVillage(String population, View v) {
        // Population must be a whole number above 0. Text that Integer.parseInt cannot read throws
        // from this click handler, and it is not caught here.
        if (!populationEdit.getText().toString().isEmpty() && Integer.parseInt(populationEdit.getText().toString()) > 0) {
            // An unchanged population clears villageFilter, so saveVillages does not reset that
            // village's approval status.
            if (populationEdit.getText().toString().equals(population)) {
                villageFilter = "";
            }
            villageEntries = new ArrayList<AshaRecord>();
            JSONObject obj = new JSONObject();
            try {
                // Rows of type 3 are searched when editing an "Other" village (otherVillageName is
                // set) and type 2 otherwise. Rows with ind_state 2 are left out. For "Other" the
                // village_id is that of the "Other" village itself.
                List<subcenter_profile> details = profileDao.queryBuilder().where().eq("type_of_update", otherVillageName.isEmpty() ? 2 : 3).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)").and().eq("village_id", ScreeningUtils.findVillage(villageSpinner.getSelectedItem().toString()).getId()).query();
                if (details != null && details.size() > 0) {
                    // The first row is taken. For "Other" the scan moves on until NAME equals the
                    // typed name; if none matches, obj ends on the last row.
                    obj = new JSONObject(details.get(0).getData());
                    for (int d = 1; d < details.size() && !otherVillageName.isEmpty() && !obj.optString("NAME").equals(otherVillageName); d++) {
                        obj = new JSONObject(details.get(d).getData());
                    }
                    // Existing ASHA entries are kept only when the row's NAME matches the village
                    // or the "Other" name. Every other path stores one blank record with the new
                    // population.
                    if (obj.has("ASHA") && !obj.isNull("ASHA") && (obj.optString("NAME").equals(villageSpinner.getSelectedItem().toString()) || obj.optString("NAME").equals(otherVillageName))) {
                        JSONArray arr = obj.getJSONArray("ASHA");
                        if (arr != null) {
                            int k = arr.length();
                            if (k > 0) {
                                // Each ASHA element becomes one record. Its fields are reset on
                                // every pass, so an element without NAME gives a blank record.
                                for (int inc = 0; inc < k; inc++) {
                                    String ashaName = "";
                                    String ashaID = "";
                                    String ashaPhone = "";

                                    if (arr.getJSONObject(inc) != null) {
                                        JSONObject objData = arr.getJSONObject(inc);
                                        if (objData != null && objData.has("NAME")) {
                                            ashaName = objData.has("NAME") && !objData.isNull("NAME") ? objData.optString("NAME") : "";
                                            ashaID = objData.has("ID") && !objData.isNull("ID") ? objData.optString("ID") : "";
                                            ashaPhone = objData.has("PHONE") && !objData.isNull("PHONE") ? objData.optString("PHONE") : "";
                                        }
                                    }
                                    // Example: a row with two ASHA entries A and B, edited to
                                    // population "150", gives two records A and B, each with
                                    // population "150", villageId 0 and approval status 1.
                                    AshaRecord ashaModel = new AshaRecord(ashaName, ashaID, ashaPhone, populationEdit.getText().toString().isEmpty() ? "0" : populationEdit.getText().toString(), villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1);
                                    villageEntries.add(ashaModel);
                                }
                            } else {
                                villageEntries.add(new AshaRecord("", "", "", !populationEdit.getText().toString().isEmpty() ? populationEdit.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1));
                            }
                        } else {
                            villageEntries.add(new AshaRecord("", "", "", !populationEdit.getText().toString().isEmpty() ? populationEdit.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1));
                        }
                    } else {
                        villageEntries.add(new AshaRecord("", "", "", !populationEdit.getText().toString().isEmpty() ? populationEdit.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1));
                    }
                } else {
                    villageEntries.add(new AshaRecord("", "", "", !populationEdit.getText().toString().isEmpty() ? populationEdit.getText().toString() : "0", villageSpinner.getSelectedItem().toString(), otherVillageName, 0, 1));
                }
            } catch (JSONException e) {
                // After a JSON error, whatever records were built so far are still stored in
                // villageMap below.
                new ErrorLogger("JSON Exception subcenter_profile ASHA Detail", e);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            // "Other" villages are stored under the typed name, matching how loadVillages keys
            // them. Replacing an existing key keeps its place in the LinkedHashMap order.
            villageMap.put(villageSpinner.getSelectedItem().toString().equals("Other") ? otherVillageName : villageSpinner.getSelectedItem().toString(), villageEntries);
            villageAdapter = new SubcenterListAdapter(MainActivity.getInstance2(), villageMap, this, spinnerAdapter, villageNames, villageCodes, currentProfile);
            villageListView.setAdapter(villageAdapter);
            ScreeningUtils.fitListViewHeight(villageListView, villageAdapter);
            villageAdapter.notifyDataSetChanged();
            addVillageDialog.dismiss();
            // villageFilter is still set when the population changed, so this save puts that
            // village's row back to approval status 1.
            validateVillages();
        } else {
            Toast.makeText(requireContext(), "Population can't be 0", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is used to refresh the displaying Village list of current subcentre that was saved on DB
     */
    private void refreshVillageList(subcenter_profile currentProfile) {
        // The parameter shadows the currentProfile field. The spinnerAdapter field is rebuilt here
        // as well.
        String[] villageArray = ScreeningUtils.getVillageNames(true);
        spinnerAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2(), R.layout.spinner_textview, villageArray);
        // With an empty map the list keeps whatever adapter it already had.
        if (villageMap != null && villageMap.size() > 0) {
            villageAdapter = new SubcenterListAdapter(MainActivity.getInstance2(), villageMap, spinnerAdapter, adapterItems, SubcenterProfileFragment.this, villageStatus, currentProfile);
            villageListView.setAdapter(villageAdapter);
            ScreeningUtils.fitListViewHeight(villageListView, villageAdapter);
            villageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This is used to save the user modified village info into the DB
     */
    private void saveVillages(LinkedHashMap<String, ArrayList<AshaRecord>> villageMap) {
        // anmProfile is used as a working variable for each village row. The worker profile is
        // kept here and restored at the end, so the next saveAnmProfile still finds it.
        subcenter_profile workerProfile = anmProfile;
        if (villageMap.size() > 0) {
            // Both flags are reset on every run, so duplicateFound reflects only this save.
            duplicateFound = false;
            villageSaved = false;
            try {
                for (Map.Entry<String, ArrayList<AshaRecord>> entry : villageMap.entrySet()) {
                    String villageName = entry.getKey();
                    // Keys containing "@" are skipped here as well; validateVillages normally
                    // stops before this point if any exist.
                    if (villageName.indexOf("@") == -1) {
                        ArrayList<AshaRecord> ashaList = entry.getValue();
                        JSONArray ashaJson = new JSONArray();
                        String ashaPhone = "";
                        String parentVillage = "";
                        String population = "";
                        // Population, parent and phone are overwritten on each pass, so the last
                        // record's values are the ones written.
                        for (int i = 0; i < ashaList.size(); i++) {
                            JSONObject ashaObject = new JSONObject();
                            population = ashaList.get(i).getPopulation();
                            parentVillage = ashaList.get(i).getParentVillage();
                            ashaPhone = ashaList.get(i).getPhone();
                            try {
                                // Because && binds tighter than ||, this reduces to "name is
                                // non-empty". Blank placeholder records are left out, so a village
                                // without ASHA entries is saved with "ASHA":[].
                                if (!ashaList.get(i).getName().isEmpty() || !ashaList.get(i).getName().equalsIgnoreCase("") && !(ashaList.get(i).getName().indexOf("@") >= 0)) {
                                    {
                                        ashaObject.put("NAME", ashaList.get(i).getName());
                                        ashaObject.put("ID", ashaList.get(i).getId());
                                        ashaObject.put("PHONE", ashaList.get(i).getPhone());
                                        ashaJson.put(ashaObject);
                                    }
                                }
                            } catch (JSONException e) {
                                e.getMessage();
                            }
                        }
                        // Example: an "Other" village typed as "Y" with population 80 and no ASHA
                        // is written as {"NAME":"Y","POP":"80","ASHA":[]}.
                        JSONObject villageObject = new JSONObject();
                        try {
                            if (!parentVillage.isEmpty()) {
                                villageObject.put("NAME", parentVillage);
                            } else {
                                villageObject.put("NAME", villageName);
                            }
                            villageObject.put("POP", population);
                            villageObject.put("ASHA", ashaJson);
                        } catch (JSONException e) {
                            e.getMessage();
                        }
                        // A key equal to the spinner's first item stops the whole save with a
                        // toast. Villages written before it in this loop stay written.
                        if (!villageName.equalsIgnoreCase(spinnerAdapter.getItem(0).toString())) {
                            // Names that findVillage cannot resolve, such as typed "Other" names,
                            // get an empty id and can only match an existing row by NAME.
                            String village_id = ScreeningUtils.findVillage(villageName) != null ? ScreeningUtils.findVillage(villageName).getId() : "";
                            if (updatedProfiles != null && updatedProfiles.size() > 0) {
                                for (int x = 0; x < updatedProfiles.size(); x++) {
                                    try {
                                        // A row matches if its data NAME equals the key, or, for
                                        // non-"Other" villages, if its village id matches.
                                        // updatedProfiles also holds the type 3 rows that
                                        // loadProfiles appended.
                                        if (new JSONObject(updatedProfiles.get(x).getData() != null ? updatedProfiles.get(x).getData() : "{}").optString("NAME").equals(villageName) || parentVillage.isEmpty() && updatedProfiles.get(x).getVillageId().getId().equals(village_id)) {
                                            anmProfile = updatedProfiles.get(x);
                                            // villageFilter names the village whose population was
                                            // just edited. Its matched record goes back to approval
                                            // status 1, and the filter is cleared so only one record is
                                            // reset.
                                            if (!(villageFilter.isEmpty()) && villageName.contains(villageFilter)) {
                                                anmProfile.setApprovalStatus(1);
                                                villageFilter = "";
                                            }
                                            break;
                                        } else {
                                            // Each row that does not match replaces anmProfile
                                            // with a new profile. If no row matches, the last new
                                            // one is kept and a fresh row is inserted.
                                            anmProfile = new subcenter_profile();
                                            anmProfile.setId(UUID.randomUUID().toString());
                                            anmProfile.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                                            anmProfile.setCreatedDate(new Date());
                                            anmProfile.setApprovalStatus(1);
                                        }
                                    } catch (JSONException e) {
                                        e.getMessage();
                                    }
                                }
                            } else {
                                anmProfile = new subcenter_profile();
                                anmProfile.setId(UUID.randomUUID().toString());
                                anmProfile.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                                anmProfile.setCreatedDate(new Date());
                                anmProfile.setApprovalStatus(1);
                            }
                            // "Other" villages point at the "Other" village and are typed 3. All
                            // others point at their own village and are typed 2, whatever their
                            // ind_state.
                            if (!parentVillage.isEmpty()) {
                                anmProfile.setVillageId(ScreeningUtils.findVillage("Other"));
                            } else {
                                anmProfile.setVillageId(ScreeningUtils.findVillage(villageName));
                            }
                            anmProfile.setData(villageObject.toString());
                            if (!parentVillage.isEmpty()) {
                                anmProfile.setTypeOfUpdate(3);
                            } else if (anmProfile.getIndState() <= 0) {
                                anmProfile.setTypeOfUpdate(2);
                            } else {
                                anmProfile.setTypeOfUpdate(2);
                            }
                            // The individual id is "no_ind" followed by the subcentre id, the same
                            // value the worker row uses.
                            anmProfile.setIndividualId("no_ind" + ScreeningUtils.getSubcenter().getId());
                            anmProfile.setLatLong(MainActivity.getInstance2().getLocationString());
                            anmProfile.setSubcenterId(ScreeningUtils.getSubcenter());
                            anmProfile.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                            anmProfile.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                            anmProfile.setTxnTimeFromDate(new Date());
                            anmProfile.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                            anmProfile.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + ScreeningUtils.getSubcenter().getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                            // createOrUpdate updates a matched row in place by id and inserts a
                            // new row otherwise.
                            profileDao.createOrUpdate(anmProfile);
                        } else {
                            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_village_message), Toast.LENGTH_SHORT).show();
                            duplicateFound = true;
                            break;
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.getMessage();
            }
            if (!duplicateFound) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_successupdated_message), Toast.LENGTH_SHORT).show();
            }
        }
        anmProfile = workerProfile;
        // The reload refreshes the row lists, so the next save matches against the rows just
        // written.
        loadProfiles();
    }

    /**
     * This is used to save ANM details of current Subcentre into the DB
     */
    private void saveAnmProfile() {
        // curAnmJson starts empty, so the comparison is between an empty object and
        // anmProfileJson. The save path is skipped only when ScreeningUtils.jsonEquals finds them
        // equal, but villages are saved in both cases.
        JSONObject curAnmJson = new JSONObject();
        try {
            if (!ScreeningUtils.jsonEquals(curAnmJson, anmProfileJson)) {
                // With no worker row found in onCreateView, a new one is created. Otherwise its
                // stored JSON is the starting point, so keys other than the three set below are
                // kept.
                if (anmProfile == null) {
                    //Create the Anm profile
                    anmProfile = new subcenter_profile();
                    anmProfile.setId(UUID.randomUUID().toString());
                    anmProfile.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    anmProfile.setCreatedDate(new Date());
                } else {
                    curAnmJson = new JSONObject(anmProfile.getData());
                }
                // The phone is taken from anmPhoneText, which is only ever filled from stored
                // data, so it is written back as loaded.
                curAnmJson.put("anmName", anmNameEdit.getText().toString());
                curAnmJson.put("anmId", anmId);
                curAnmJson.put("anmPhone", anmPhoneText.getText().toString());
                // The worker profile carries no village, with type 1 and approval status 2. This is
                // what keeps it apart from village rows in loadProfiles.
                anmProfile.setVillageId(null);
                anmProfile.setTypeOfUpdate(1);
                anmProfile.setData(curAnmJson.toString());
                anmProfile.setApprovalStatus(2);
                //Default data always initialized
                anmProfile.setIndividualId("no_ind" + ScreeningUtils.getSubcenter().getId());
                anmProfile.setLatLong(MainActivity.getInstance2().getLocationString());
                anmProfile.setSubcenterId(ScreeningUtils.getSubcenter());
                anmProfile.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                anmProfile.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                anmProfile.setTxnTimeFromDate(new Date());
                anmProfile.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                anmProfile.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + ScreeningUtils.getSubcenter().getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                //Create or update the anm profile
                profileDao.createOrUpdate(anmProfile);

                // The worker row is written before the villages; saveVillages then restores
                // anmProfile to this row.
                if (villageMap != null && villageMap.size() != 0) {
                    saveVillages(villageMap);
                }
            } else {
                if (villageMap != null && villageMap.size() != 0) {
                    saveVillages(villageMap);
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * This is used to display the TotalPopulation,TargetPopulation,NoOfDaysPopulation and HeadOfHouseHold
     */
    public void setPopulationCounts(int population, int targetPopulation, int daysPopulation, int householdPopulation) {
        // The counts are shown as plain integers; for example, 1500 is shown as "1500".
        totalPopulationText.setText("" + population);
        targetPopulationText.setText("" + targetPopulation);
        noOfDaysPopulationText.setText("" + daysPopulation);
        headOfHouseholdText.setText("" + householdPopulation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lists are created before bindViews and loading, because validateVillages and
        // refreshVillageList use adapterItems.
        View rootView = inflater.inflate(R.layout.subcenter_profile_new, container, false);
        adapterItems = new ArrayList<>();
        extraItems = new ArrayList<>();
        bindViews(rootView);
        //populate details from the database
        loadProfiles();
        // The first type-1 row whose data anmId equals the logged-in ID becomes the worker
        // profile. If none match, anmProfile stays null and saveAnmProfile creates one, while
        // anmProfileJson keeps the last row parsed.
        if (pendingProfiles != null && pendingProfiles.size() > 0) {
            for (int i = 0; i < pendingProfiles.size(); i++) {
                subcenter_profile pendingProfile = pendingProfiles.get(i);
                try {
                    anmProfileJson = new JSONObject(pendingProfile.getData());
                    if (anmProfileJson.optString("anmId").equals(anmId)) {
                        anmProfile = pendingProfile;
                        anmNameEdit.setText(anmProfileJson.optString("anmName"));
                        anmPhoneText.setText(anmProfileJson.optString("anmPhone"));
                        anmLoaded = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
        // updatedProfiles now holds the type-2 rows plus any type-3 rows that have a NAME, added
        // by loadProfiles.
        loadVillages(updatedProfiles);
        return rootView;
    }

    /**
     * Sets ind_state and approval_status of the record of the given village to 1, then reloads and saves the villages
     */
    public void markVillageAsSynced(String villageName) {
        // The list marks "Other" villages with "(Other)"; for example, "Y(Other)" becomes "Y" to
        // match the stored NAME.
        selectedVillage = villageName;
        if (selectedVillage.contains("(Other)")) {
            selectedVillage = selectedVillage.replace("(Other)", "");
        }
        subcenter_profile rememberProfile = null;
        // allProfiles is only appended to by loadProfiles, so it can hold rows from several loads.
        // The first whose data NAME matches is used.
        if (allProfiles != null && allProfiles.size() > 0) {
            for (int i = 0; i < allProfiles.size(); i++) {
                currentProfile = allProfiles.get(i);
                if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                    try {
                        villageObject = new JSONObject(currentProfile.getData());
                        if (selectedVillage.equals(villageObject.optString("NAME"))) {
                            rememberProfile = currentProfile;
                            break;
                        }
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                }
            }
        }
        // A raw SQL update sets ind_state and approval_status to 1 and assigns new transaction
        // numbers. ind_state 1 keeps the row visible to loadProfiles.
        if (rememberProfile != null && !rememberProfile.getId().isEmpty()) {
            MainActivity.getInstance2().getDatabaseHelper().getWritableDb().execSQL("UPDATE subcenter_profile set ind_state=1,approval_status=1,global_txn_num='"
                    + ScreeningUtils.nextTabletTxnNum() + "',indv_txn_num='"
                    + ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(id_mgmt.class), "no_ind" + ScreeningUtils.getSubcenter().getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao())
                    + "' WHERE id='" + rememberProfile.getId() + "'");
        }
        // Reloading before the save means the rows saveVillages matches carry the updated columns,
        // so createOrUpdate writes them back unchanged.
        loadProfiles();
        validateVillages();
    }

    /**
     * Shows the village dialog for editing the population of an already added village
     */
    public void showEditVillageDialog(String villageName, String population) {
        // A fresh dialog is made, so the spinner and fields set below belong to the dialog that is
        // shown.
        createAddVillageDialog();
        selectedVillage = villageName;
        villageFilter = villageName;
        otherVillageName = "";
        // For "Y(Other)" the filter and otherVillageName become "Y" and the spinner shows "Other".
        // That makes saveEditedVillage search type-3 rows.
        if (selectedVillage.contains("(Other)")) {
            villageFilter = selectedVillage.replace("(Other)", "");
            otherVillageName = villageFilter;
            selectedVillage = "Other";
        }
        pendingLabel = population;
        String[] villageArray = ScreeningUtils.getVillageNames(true);
        spinnerAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2(), R.layout.spinner_textview, villageArray);
        villageSpinner.setAdapter(spinnerAdapter);
        // villageIndex stays -1 when the name is not among the spinner entries.
        int villageIndex = -1;
        for (int i = 0; i < villageArray.length; i++) {
            if (villageArray[i].equals(selectedVillage)) {
                villageIndex = i;
                break;
            }
        }
        villageSpinner.setSelection(villageIndex);
        // The village and "Other" name are locked, so only the population can change and the map
        // key stays the same.
        villageSpinner.setEnabled(false);
        villageSpinner.setClickable(false);
        populationEdit.setText(population);
        otherVillageEdit.setText(otherVillageName);
        otherVillageEdit.setEnabled(false);
        addVillageDialog.show();
        cancelButton.setOnClickListener(view -> cancelEditVillage(view));
        // The original population is captured, so saveEditedVillage can tell whether it changed.
        addButton.setOnClickListener(view -> saveEditedVillage(population, view));
    }

    /**
     * Saves the villages and opens the ASHA list screen of the given village
     */
    public void openVillageDetail(String villageName, String villageId, int syncStatus) {
        // All villages are saved before the screen changes.
        validateVillages();
        Fragment villageDetailFragment = new AshaSubcenterFragment();
        Bundle villageArgs = new Bundle();
        villageArgs.putString("village_name", villageName);
        // The villageId argument is stored under the "village_population" key.
        villageArgs.putString("village_population", villageId);
        villageDetailFragment.setArguments(villageArgs);
        // The screen opens through MainActivity.showScreen with code 16 and the same bundle.
        MainActivity.getInstance2().showScreen(16, villageArgs);
    }

    /**
     * This is used to fetch the village information of current subcentre from DB and add it into list according to its update type
     */
    protected void loadProfiles() {
        // Each query filters only by type_of_update and by ind_state not being 2; a NULL ind_state
        // counts as kept. A SQLException is rethrown unchecked.
        try {
            pendingProfiles = profileDao.queryBuilder().where().eq("type_of_update", 1).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            updatedProfiles = profileDao.queryBuilder().where().eq("type_of_update", 2).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            removedProfiles = profileDao.queryBuilder().where().eq("type_of_update", 3).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
        // allProfiles is never cleared here, so each call adds another copy of every row.
        allProfiles.addAll(pendingProfiles);
        allProfiles.addAll(updatedProfiles);
        allProfiles.addAll(removedProfiles);
        // Type-3 rows with a NAME are added to updatedProfiles so that loadVillages and
        // saveVillages see them. Their status goes into villageStatus under that name.
        for (int i = 0; i < removedProfiles.size(); i++) {
            int approvalStatus = removedProfiles.get(i).getApprovalStatus();
            currentProfile = removedProfiles.get(i);
            try {
                if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                    villageJson = new JSONObject(removedProfiles.get(i).getData());
                } else {
                    villageJson = new JSONObject();
                }
            } catch (JSONException e) {
                e.getMessage();
            }
            // isNull is true both for a missing NAME and a JSON null, so such rows are skipped.
            if (!villageJson.isNull("NAME")) {
                updatedProfiles.add(removedProfiles.get(i));
                String villageName = villageJson.optString("NAME");
                JSONObject villageStatusObj = new JSONObject();
                try {
                    // Example: approval 2, POP "80" and NAME "Y" give villageStatus "Y" ->
                    // {"status":2,"population":"80"}.
                    villageStatusObj.put("status", approvalStatus);
                    villageStatusObj.put("population", villageJson.optString("POP"));
                } catch (JSONException e) {
                    e.getMessage();
                }
                villageStatus.put(villageName, villageStatusObj.toString());
            }
            // Every type-3 row is counted, named or not, and the count keeps growing across calls.
            processedCount++;
        }
    }

    /**
     * This closes whichever dialog addVillageDialog currently holds. Unlike cancelEditVillage, it
     * leaves villageFilter unchanged.
     */
    private void closeAddVillageDialog(View view) {
        addVillageDialog.dismiss();
    }


}
