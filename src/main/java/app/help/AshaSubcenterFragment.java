/*
 * Shows and edits the ASHA workers attached to the villages of a subcenter, keeping them inside
 * the JSON data of subcenter_profile rows. onCreateView reads the village arguments and binds the
 * views and the DAO. It loads rows of update types 1, 2 and 3, then turns the village rows into
 * villageAshaMap, keyed by village or other-village name, which feeds the list adapter. Adding or
 * editing an ASHA in a dialog, or calling refreshAshaList, runs validateVillageSelection, which
 * saves right away unless a map key still holds "@". Saving writes the ANM's own type-1 row when
 * its data changed, writes village ASHA arrays back into rows whose data NAME matches the key,
 * then reloads.
 */
package app.help;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.adapter.AshaListAdapter;
import app.model.AshaRecord;
import app.util.FragmentMarker;
import app.util2.ScreeningUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AshaSubcenterFragment extends Fragment implements FragmentMarker {

    /**
     * Dialog inputs. The add and edit dialogs each rebind these fields to their own views, so they
     * point at the most recently opened dialog.
     */
    private EditText ashaNameInput;
    private EditText ashaIdInput;
    private EditText ashaPhoneInput;
    private ListView ashaListView;
    /**
     * Rebuilt with a different constructor by setupAdapter, by both dialogs and by
     * refreshAshaList. Each rebuild except the one in setupAdapter replaces the list view's
     * adapter; setupAdapter attaches it only when the main village has a named first record.
     */
    private AshaListAdapter ashaAdapter;
    private TextView villageNameText;
    private TextView populationText;
    /**
     * Shows the count passed to setAshaCount, which in this class is called only from
     * refreshAshaList.
     */
    private TextView ashaCountText;
    private Button addAshaButton;
    /////Variables Declaration/////////////
    String anmId = MainActivity.getInstance2().getAnmId();
    /////Data Declaration/////////////
    private JSONObject ashaJson = new JSONObject();
    /**
     * profileJson holds the parsed data of the type-3 row being looped over in loadProfiles.
     * anmJson holds the ANM's own profile data and is the baseline that loadAndSaveAnm compares
     * the rebuilt ANM JSON against.
     */
    JSONObject profileJson = new JSONObject(), anmJson = new JSONObject();
    /**
     * Profile whose data processProfiles or loadProfiles is working on. addAshaEntries reads its
     * ind state and approval status, so it must be set before that call. The edit dialog copies
     * the same values from whichever row was assigned last.
     */
    private subcenter_profile currentProfile;
    /**
     * Row being written: the ANM's own type-1 row in onCreateView and loadAndSaveAnm, and the
     * matched village row inside saveAshaEntries. After a save it therefore holds a village row or
     * null.
     */
    subcenter_profile currentProfileRecord;
    /**
     * Type-1 rows created by this ANM, type-2 village rows and type-3 rows. loadProfiles replaces
     * all three and appends each named type-3 row to subcenterProfiles.
     */
    List<subcenter_profile> userProfiles , subcenterProfiles , updatedProfiles;
    /**
     * Handed to the list adapter and cleared by validateVillageSelection before each scan of a
     * non-empty map.
     */
    ArrayList<Object> removedItems = new ArrayList<Object>();
    ArrayList<Object> pendingItems = new ArrayList<Object>();
    ArrayList<AshaRecord> ashaEntries = null;
    List<subcenter_profile> allProfiles = new ArrayList<subcenter_profile>();
    /**
     * Village names for the adapter's spinner. saveAshaEntries treats a map key equal to its first
     * item as a village that has not been chosen.
     */
    ArrayAdapter<CharSequence> spinnerAdapter;
    private RuntimeExceptionDao<subcenter_profile, Integer> profileDao;
    /**
     * Only villageType starts as an empty string; the others start null. initViews sets
     * villageType to Other for an (Other) village, and the add button passes that value on.
     */
    String ashaName, ashaId, ashaPhone, villageName, villagePopulation, villageType = "";
    /**
     * updateFailed is set when saveAshaEntries stops at an unchosen village, and it keeps the
     * success toast from showing.
     */
    private boolean updateFailed = false, hasUnsavedChanges = false;
    private boolean anmMatched = false;
    /**
     * Maps a village or other-village name to its ASHA records, in insertion order. A put under an
     * existing key replaces that village's whole list.
     */
    private LinkedHashMap<String, ArrayList<AshaRecord>> villageAshaMap = new LinkedHashMap<>();
    /**
     * Maps the village NAME from a type-3 row to a JSON string holding its approval status and
     * POP; it is handed to the list adapter.
     */
    private LinkedHashMap<String, String> villagePopulationMap = new LinkedHashMap<>();
    /**
     * List supplied through setAshaEntryList and displayed by refreshAshaList.
     */
    ArrayList<AshaRecord> ashaEntryList = new ArrayList<>();
    /**
     * Counts the addAshaEntries calls made by processProfiles; processedCount counts the type-3
     * rows looped over in loadProfiles.
     */
    private int ashaSavedCount = 0;
    private int processedCount = 0;

    /**
     * Builds the screen in a fixed order. First come the arguments, then initViews, which also
     * fetches the DAO. Next is loadProfiles, which needs that DAO, followed by a search of the
     * ANM's type-1 rows for one whose data anmId equals the logged-in ANM id. Last,
     * processProfiles runs on the village rows. After the search, currentProfileRecord is the
     * match or null; when the last row's data failed to parse, it is that row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.subcenter_asha_screen, container,
                false);
        ////////////// GET data (village name and population) ///////////////////
        Bundle bundle = getArguments();
        // With no arguments villageName stays null, and initViews calls contains on it, so callers
        // must pass village_name.
        if (bundle != null) {
            // Reads the keys village_name and village_population; the population text is shown as
            // given.
            villageName = bundle.getString("village_name");
            villagePopulation = bundle.getString("village_population");
        }
        initViews(root);
        //////////////// get asha savedData from db ///////////////////
        loadProfiles();
        ///////// Find the ANM's own profile //////////////
        if (userProfiles != null && userProfiles.size() > 0) {
            for (int i = 0; i < userProfiles.size(); i++) {
                currentProfileRecord = userProfiles.get(i);
                try {
                    anmJson = new JSONObject(currentProfileRecord.getData());
                    // Stops at the first match. Every non-matching row resets currentProfileRecord
                    // to null, so a miss leaves no earlier row behind.
                    if (anmJson.optString("anmId").equals(anmId)) {
                        anmMatched = true;
                        break;
                    } else {
                        currentProfileRecord = null;
                    }
                } catch (JSONException err) {
                    // getMessage has no effect here, so a row with unreadable data is simply
                    // passed over; the other catch blocks in this class work the same way.
                    err.getMessage();
                }
            }
        }
        /////////////////// update asha data to list ///////////////////
        processProfiles(subcenterProfiles);
        return root;
    }
    /////////////////// update asha data to list ///////////////////
    private void processProfiles(List<subcenter_profile> data) {
        // Turns each village row into ASHA records in villageAshaMap, then builds the adapter even
        // when there are no rows. Village_name and Population are declared outside the loop, so a
        // row with no village or no POP reuses the previous row's values. For example, row A with
        // POP 120 followed by row B without POP gives both rows records with population 120. The
        // first row, met while the map is empty, is keyed by its village name. Later rows named
        // Other are keyed by the NAME in their data, and all other rows by their village name.
        if (data != null && data.size() > 0) {
            String Village_name = "";
            String Population = "";
            String villageType = "";
            for (int i = 0; i < data.size(); i++) {
                currentProfile = data.get(i);
                // Reset for each row, so a non-Other row is never keyed by an earlier Other row's
                // NAME.
                villageType = "";
                try {
                    if (currentProfile.getVillageId() != null && currentProfile.getVillageId().getName() != null) {
                        Village_name = currentProfile.getVillageId().getName();
                    }
                    // Empty or missing data gives an empty JSON object, which addAshaEntries turns
                    // into one blank record with population 0.
                    if (currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                        ashaJson = new JSONObject(currentProfile.getData());
                    }
                    else {
                        ashaJson = new JSONObject();
                    }
                    if (ashaJson.has("POP")) {
                        Population = ashaJson.getString("POP");
                        // getString returns the text null for a JSON null, so both that and a
                        // literal "null" string are shown as 0.
                        if (Population.equalsIgnoreCase("null")) {
                            Population = "0";
                        }
                    }
                    ////// Add the asha data to village //////////////
                    /// Main Village data saved in Map ////////
                    if (villageAshaMap.size() <= 0) {
                        boolean mainvillageName = false;
                        addAshaEntries(ashaJson, villageAshaMap, Village_name, Population, mainvillageName, villageType);
                        // Counted even when addAshaEntries fails to parse and stores nothing,
                        // because that method catches its own errors.
                        ashaSavedCount = ashaSavedCount + 1;
                    }
                    ///// Other type Village data saved in Map ////////
                    else {
                        boolean existingVillage = false;
                        try {
                            // Because of the break, the loop body runs at most once, so the Other
                            // check depends only on the current row and not on the entry being
                            // visited.
                            for (Map.Entry<String, ArrayList<AshaRecord>> entry : villageAshaMap.entrySet()) {
                                String VillageName1 = entry.getKey();
                                ArrayList<AshaRecord> OtherVillage = entry.getValue();
                                boolean newEntry = true;
                                if (Village_name.equalsIgnoreCase("Other")) {
                                    // An Other row is keyed by the village name in its own data,
                                    // so several Other villages can sit side by side. A row
                                    // without NAME falls back to the key Other.
                                    villageType = ashaJson.optString("NAME");
                                    newEntry = true;
                                    existingVillage = true;
                                    addAshaEntries(ashaJson, villageAshaMap, Village_name, Population, newEntry, villageType);
                                    ashaSavedCount = ashaSavedCount + 1;
                                }
                                // only the first entry is examined
                                break;
                            }
                        } catch (ConcurrentModificationException e) {
                            e.getMessage();
                        }
                        // Non-Other rows keep villageType empty, so they are keyed by their
                        // village name, replacing any list already stored under that name.
                        if (!existingVillage) {
                            addAshaEntries(ashaJson, villageAshaMap, Village_name, Population, true, villageType);
                            ashaSavedCount = ashaSavedCount + 1;
                        }
                    }
                } catch (JSONException e) {
                    e.getMessage();
                }
            }
        }
        setupAdapter();
    }
    /////////////////// get data from json and add it to list and insert data to map ///////////////////
    private void addAshaEntries(JSONObject ashaJson, LinkedHashMap<String, ArrayList<AshaRecord>> villageAshaMap, String villageId, String populationCount, boolean newVillage, String VillageName) {
        // Builds a new record list from the ASHA array and puts it into the map, replacing
        // whatever list the key held. The key is the other-village name when one is given;
        // otherwise it is villageId, which callers fill with the village name. Each record's ind
        // state and approval status come from the field currentProfile, not from the parameters.
        // The villageAshaMap and ashaJson parameters share names with fields, and this body uses
        // the parameters.
        try {
            ArrayList<AshaRecord> ashaList = new ArrayList<>(); // Create a NEW list for each village
            if (ashaJson.has("ASHA") && !ashaJson.isNull("ASHA")) {
                JSONArray ashaArray = ashaJson.getJSONArray("ASHA");
                if (ashaArray != null) {
                    int length = ashaArray.length();
                    if (length > 0) {
                        for (int j = 0; j < length; j++) {
                            // getJSONObject throws for an element that is not an object. The catch
                            // below then drops the whole call, so that village gets no map entry.
                            if (ashaArray.getJSONObject(j) != null) {
                                JSONObject ashaData = ashaArray.getJSONObject(j);
                                if (ashaData != null) {
                                    // An element with no NAME key still becomes a blank record, so
                                    // each array element adds one record.
                                    if (ashaData.has("NAME")) {
                                        // Absent or JSON-null fields become empty strings. For
                                        // example, {"NAME":"Sita","ID":"7"} with an empty
                                        // population gives Sita, 7, an empty phone and population
                                        // 0.
                                        String name = (ashaData.has("NAME") && !ashaData.isNull("NAME")) ? ashaData.optString("NAME") : "";
                                        String id = (ashaData.has("ID") && !ashaData.isNull("ID")) ? ashaData.optString("ID") : "";
                                        String phone = (ashaData.has("PHONE") && !ashaData.isNull("PHONE")) ? ashaData.optString("PHONE") : "";
                                        String population = (populationCount.isEmpty()) ? "0" : populationCount;
                                        int indStatus = currentProfile.getIndState();
                                        int approveStatus = currentProfile.getApprovalStatus();
                                        ashaList.add(new AshaRecord(name, id, phone, population, villageId, VillageName, indStatus, approveStatus));
                                    } else {
                                        String population = (populationCount.isEmpty()) ? "0" : populationCount;
                                        int indStatus = currentProfile.getIndState();
                                        int approveStatus = currentProfile.getApprovalStatus();
                                        ashaList.add(new AshaRecord("", "", "", population, villageId, VillageName, indStatus, approveStatus));
                                    }
                                }
                            }
                        }
                        if (VillageName.equalsIgnoreCase("")) {
                            // No other-village name: store under the village id
                            villageAshaMap.put(villageId, ashaList);
                        } else {
                            villageAshaMap.put(VillageName, ashaList);
                        }
                    } else {
                        // An empty array still yields one blank record, so the village appears in
                        // the map with its population.
                        populationCount = (populationCount.isEmpty()) ? "0" : populationCount;
                        int indStatus = currentProfile.getIndState();
                        int approveStatus = currentProfile.getApprovalStatus();
                        ashaList.add(new AshaRecord("", "", "", populationCount, villageId, VillageName, indStatus, approveStatus));
                        if (VillageName.equalsIgnoreCase("")) {
                            villageAshaMap.put(villageId, ashaList);
                        } else {
                            villageAshaMap.put(VillageName, ashaList);
                        }
                    }
                }

            } else {
                // A missing or JSON-null ASHA key gives one blank record with population 0, keyed
                // by villageId even when an other-village name was passed.
                int indStatus = currentProfile.getIndState();
                int approveStatus = currentProfile.getApprovalStatus();
                ashaList.add(new AshaRecord("", "", "", "0", villageId, VillageName, indStatus, approveStatus));
                villageAshaMap.put(villageId, ashaList);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }
    /////////////////// Add ASHA clicked functionality ///////////////////
    private void onAddAshaClick(String CurrentVillage, View view1) {
        // Receives villageType as it stands at click time, either Other or the initial empty
        // value.
        showAddAshaDialog(CurrentVillage);
    }
    /////////////////// Add ASHA clicked ADD button functionality ///////////////////
    private void showAddAshaDialog(String currentVillage) {
        // Create dialog
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        // The dialog is built on MainActivity's instance and cannot be cancelled by the back key
        // or an outside tap, so only its Cancel and Add buttons close it.
        dialog.setContentView(R.layout.add_asha_subcenter);
        dialog.setCancelable(false);
        // Find views inside the dialog
        ashaNameInput = dialog.findViewById(R.id.edittext_asha_name);
        ashaIdInput = dialog.findViewById(R.id.edittext_asha_id);
        ashaPhoneInput = dialog.findViewById(R.id.edittext_asha_phone);
        dialog.show();
        Button cancel = dialog.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        // Add checks the name, then the ID, then the phone. The first one that is empty or exactly
        // 0 shows a toast, and the dialog stays open for another try.
        Button add = dialog.findViewById(R.id.button_add);
        add.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ashaNameInput.getText().toString().equals("") || ashaNameInput.getText().toString().equals("0")) {
                            Toast.makeText(requireContext(), "Name Cant be empty", Toast.LENGTH_LONG).show();
                        } else if (ashaIdInput.getText().toString().equals("") || ashaIdInput.getText().toString().equals("0")) {
                            Toast.makeText(requireContext(), "ID Cant be empty", Toast.LENGTH_LONG).show();
                        } else if (ashaPhoneInput.getText().toString().equals("") || ashaPhoneInput.getText().toString().equals("0")) {
                            Toast.makeText(requireContext(), "Phone number Cant be empty", Toast.LENGTH_LONG).show();
                        } else {
                            ashaName = ashaNameInput.getText().toString();
                            // The entered ID is prefixed with the district alias and a hyphen:
                            // alias AB and input 15 give AB-15.
                            ashaId = ScreeningUtils.getDistrict().getAliasId() + "-" + ashaIdInput.getText().toString();
                            ashaPhone = ashaPhoneInput.getText().toString();
                            // The new values reach the map only through this adapter constructor.
                            // The final flag here is false, while the edit dialog passes true.
                            ashaAdapter = new AshaListAdapter(MainActivity.getInstance2(), AshaSubcenterFragment.this, villageAshaMap, ashaName, ashaId, ashaPhone, currentVillage, villageName, villagePopulation, currentProfile, false);
                            ashaListView.setAdapter(ashaAdapter);
                            ScreeningUtils.fitListViewHeight(ashaListView, ashaAdapter);
                            ashaAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            // Adding therefore saves at once, unless a village key still holds @.
                            validateVillageSelection();
                        }
                    }
                });
    }
    /**
     * Acts as the gate before any save. With a non-empty map it clears removedItems and looks for
     * a key containing @; finding one shows a prompt and saves nothing, and otherwise
     * loadAndSaveAnm runs. An empty map skips the scan and goes straight to saving, where only the
     * ANM row can be written.
     */
    private void validateVillageSelection() {
        boolean selectVillage = false;
        if(villageAshaMap.size() > 0) {
            removedItems.clear();
            try {
                // A key still holding "@" means a village has not been selected yet
                for (Map.Entry<String, ArrayList<AshaRecord>> entry : villageAshaMap.entrySet()) {
                    String VillageName = entry.getKey();
                    if (VillageName.indexOf("@") >= 0) {
                        selectVillage = true;
                        break;
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.getMessage();
            }
        }
        if (selectVillage) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_village_selectvillage), Toast.LENGTH_SHORT).show();
        } else {
            ////////////// Save data to db functionality //////////////////
            loadAndSaveAnm();
        }
    }
    /////////////////// Initialize the components data ///////////////////
    private void initViews(View view) {
        // Must run before loadProfiles, since it fetches profileDao. An (Other) marker is stripped
        // from the village name and recorded in villageType, so Rampur(Other) becomes Rampur with
        // type Other.
        String village = villageName;
        if(village.contains("(Other)")) {
            village = village.replace("(Other)", "");
            villageType = "Other";
        }
        villageName = village;
        profileDao = MainActivity.getInstance2().getDatabaseHelper().getSubcenterProfileDao();
        villageNameText = view.findViewById(R.id.asha_village_name);
        villageNameText.setText(villageName);
        populationText = view.findViewById(R.id.total_population_asha);
        populationText.setText(villagePopulation);
        addAshaButton = view.findViewById(R.id.add_asha_txt);
        ashaListView = view.findViewById(R.id.subcenter_listview_asha);
        ashaCountText = view.findViewById(R.id.number_of_asha_present);
        // The lambda reads villageType when clicked, not when bound.
        addAshaButton.setOnClickListener(view1 -> onAddAshaClick(villageType,view1));
    }
    /////////////////// Spinner Code ///////////////////
    private void setupAdapter() {
        // The spinner list comes from ScreeningUtils.getVillageNames(false) and is built even when
        // the map is empty, so saveAshaEntries can read its first item later. The adapter is
        // created only for a non-empty map. It is attached only when the main village key exists
        // and its first record has a name; otherwise the new adapter is not shown.
        String[] villageNames = ScreeningUtils.getVillageNames(false);
        spinnerAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview, villageNames);
        if (villageAshaMap != null && villageAshaMap.size() > 0) {
            ashaAdapter = new AshaListAdapter(MainActivity.getInstance2(), villageAshaMap, spinnerAdapter, removedItems, this, villagePopulationMap, villageName);
            // For example, a main village whose only record is the blank placeholder from
            // addAshaEntries leaves the adapter unattached.
            boolean mainVillageHasData = (villageAshaMap.get(villageName) != null && !villageAshaMap.get(villageName).get(0).getName().equals("") && !(villageAshaMap.get(villageName).get(0).getName() == null));
            if (mainVillageHasData) {
                ashaListView.setAdapter(ashaAdapter);
            }
            ScreeningUtils.fitListViewHeight(ashaListView, ashaAdapter);
            ashaAdapter.notifyDataSetChanged();
        }
    }
    ////////////////// Save main and other village asha data in ashalist to database ///////////////////
    private void saveAshaEntries(LinkedHashMap<String, ArrayList<AshaRecord>> villageAshaMap) {
        // Writes the map back to the database and then reloads the profile lists, even when the
        // map is empty. Records become a JSON array of NAME, ID and PHONE, and that array replaces
        // ASHA in the row whose data NAME equals the key. A key equal to the spinner's first item
        // stops the loop with a prompt and no success toast. An entry with an empty or null list
        // clears ASHA in its matching row.
        if(villageAshaMap.size() > 0) {
            // Both flags are reset at the start of each save.
            updateFailed = false;
            hasUnsavedChanges = false;
            try {
                for (Map.Entry<String, ArrayList<AshaRecord>> entry : villageAshaMap.entrySet()) {
                    String VillageName = entry.getKey();
                    if (entry.getValue() != null && entry.getValue().size() > 0) {
                        // An entry is written back only when its key matches the first record's
                        // village or other village name. Entries that match neither are skipped without
                        // any message.
                        if (VillageName.equals(entry.getValue().get(0).getVillage()) || VillageName.equals(entry.getValue().get(0).getOtherVillageName())) {
                            ArrayList<AshaRecord> arVillageAsha = entry.getValue();
                            JSONArray ashaArray = new JSONArray();
                            for (int j = 0; j < arVillageAsha.size(); j++) {
                                // Together with the check below, only records with a non-empty
                                // name are written. Sita plus a blank placeholder gives an array
                                // holding just Sita.
                                if(!(arVillageAsha.get(j).getName().isEmpty() && arVillageAsha.get(j).getName().equals("") && arVillageAsha.get(j).getName().indexOf("@") < 0)) {
                                JSONObject ashaObj = new JSONObject();
                                try {
                                    if(!(arVillageAsha.get(j).getName().isEmpty() ) || ( !arVillageAsha.get(j).getName().equalsIgnoreCase("") && arVillageAsha.get(j).getName().indexOf("@") == -1)) {
                                        ashaObj.put("NAME", arVillageAsha.get(j).getName());
                                        ashaObj.put("ID", arVillageAsha.get(j).getId());
                                        ashaObj.put("PHONE", arVillageAsha.get(j).getPhone());
                                        ashaArray.put(ashaObj);
                                    }
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                                }
                            }
                            // This match ignores case, but the row lookup below is case-sensitive.
                            if (!VillageName.equalsIgnoreCase(spinnerAdapter.getItem(0).toString())) {
                                currentProfileRecord = null;
                                if (subcenterProfiles != null && subcenterProfiles.size() > 0) {
                                    // The target record is found by matching the data's NAME to
                                    // the map key. If nothing matches, the entry is not saved.
                                    for (int i = 0; i < subcenterProfiles.size(); i++) {
                                        try {
                                            JSONObject profileData = new JSONObject(subcenterProfiles.get(i).getData());
                                            String name = profileData.optString("NAME");
                                            if (name.equals(VillageName)) {
                                                currentProfileRecord = subcenterProfiles.get(i);
                                                break;
                                            }
                                        } catch (JSONException es) {
                                            es.getMessage();
                                        }
                                    }
                                }
                                if (currentProfileRecord == null) {
                                    continue;
                                }
                                JSONObject json =null;
                                try{
                                    json = new JSONObject(currentProfileRecord.getData());
                                    // Only ASHA is replaced; any other keys already in the row's
                                    // data are kept.
                                    json.put("ASHA", ashaArray);
                                }catch (JSONException e){
                                    e.getMessage();
                                }
                                currentProfileRecord.setData(json.toString());
                                // Each write stamps the location, subcenter, user, time and both
                                // transaction counters. The individual counter is drawn for the
                                // table name and the text no_ind followed by the subcenter id.
                                currentProfileRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                                currentProfileRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                                currentProfileRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                                currentProfileRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                                currentProfileRecord.setTxnTimeFromDate(new java.util.Date());
                                currentProfileRecord.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                                currentProfileRecord.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + ScreeningUtils.getSubcenter().getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                                // The row came from the query, so createOrUpdate updates it rather
                                // than inserting a new one.
                                profileDao.createOrUpdate(currentProfileRecord);
                            } else {
                                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_village_message), Toast.LENGTH_SHORT).show();
                                updateFailed = true;
                                // Entries saved before this point keep their changes; entries
                                // after it are not visited.
                                break;
                            }
                        }
                    } else {
                        // A village whose list is null or empty gets an empty ASHA array in its
                        // matching row, stamped as above. When no row matches, nothing is written
                        // and no message is shown.
                        currentProfileRecord = null;
                        if (subcenterProfiles != null && subcenterProfiles.size() > 0) {
                            for (int i = 0; i < subcenterProfiles.size(); i++) {
                                try {
                                    JSONObject profileData = new JSONObject(subcenterProfiles.get(i).getData());
                                    String name = profileData.optString("NAME");
                                    if (name.equals(VillageName)) {
                                        currentProfileRecord = subcenterProfiles.get(i);
                                        break;
                                    }
                                } catch (JSONException es) {
                                    es.getMessage();
                                }
                            }
                            if (currentProfileRecord != null && currentProfileRecord.getData() != null && !currentProfileRecord.getData().isEmpty()) {
                                try {
                                    JSONArray ashaArray = new JSONArray();
                                    JSONObject json = new JSONObject(currentProfileRecord.getData());
                                    json.put("ASHA", ashaArray);
                                    currentProfileRecord.setData(json.toString());
                                    currentProfileRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                                    currentProfileRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                                    currentProfileRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                                    currentProfileRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                                    currentProfileRecord.setTxnTimeFromDate(new java.util.Date());
                                    currentProfileRecord.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                                    currentProfileRecord.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + ScreeningUtils.getSubcenter().getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                                    profileDao.createOrUpdate(currentProfileRecord);
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                e.getMessage();
            }
            // The success toast also shows when every entry was skipped for lack of a matching
            // row.
            if (!updateFailed) {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.subcenter_successupdated_message), Toast.LENGTH_SHORT).show();
            }
        }
        ///// Reload the profiles from db /////////
        loadProfiles();
    }
    ////////////////// Save ANM profile and ASHA list to database ///////////////////
    private void loadAndSaveAnm() {
        // Saves the ANM's own type-1 row, then hands the village data to saveAshaEntries, or shows
        // screen 1 when the map is empty. The row is re-queried with the same filter as
        // loadProfiles, and the first result is used. If none exists and currentProfileRecord is
        // null, a new row is made with a random UUID, the creator and the creation time. If none
        // exists but currentProfileRecord still holds a row from an earlier save, that row and the
        // previous anmJson are used. A query or JSON error caught here ends the method without a
        // message.
        JSONObject printJson = new JSONObject();
        try {
            userProfiles = profileDao.queryBuilder().where()
                    .eq("type_of_update", 1).and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("created_user", anmId)
                    .query();
            if (userProfiles != null && !userProfiles.isEmpty()) {
                currentProfileRecord = userProfiles.get(0);
                anmJson = new JSONObject(currentProfileRecord.getData());
            }
            else if(currentProfileRecord == null) {
                currentProfileRecord = new subcenter_profile();
                currentProfileRecord.setId(UUID.randomUUID().toString());
                currentProfileRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                currentProfileRecord.setCreatedTimeFromDate(new java.util.Date());
                anmJson = new JSONObject();
            }
            // printJson keeps only these three keys, each defaulting to an empty string when
            // absent from anmJson.
            printJson.put("anmName", anmJson.optString("anmName"));
            printJson.put("anmId", anmJson.optString("anmId"));
            printJson.put("anmPhone", anmJson.optString("anmPhone"));

            ///////// Save the ANM profile only if its data changed ///////////////////
            if (!ScreeningUtils.jsonEquals(printJson, anmJson)) {
                // Before it is written, the row is stamped as type 1 with no village, approval
                // status 2 and the individual id no_ind plus the subcenter id.
                currentProfileRecord.setVillageId(null);
                currentProfileRecord.setTypeOfUpdate(1);
                currentProfileRecord.setData(printJson.toString());
                currentProfileRecord.setApprovalStatus(2);
                currentProfileRecord.setIndividualId("no_ind" + ScreeningUtils.getSubcenter().getId());
                currentProfileRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                currentProfileRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                currentProfileRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                currentProfileRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
                currentProfileRecord.setTxnTimeFromDate(new java.util.Date());
                currentProfileRecord.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
                currentProfileRecord.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(subcenter_profile.class), "no_ind" + ScreeningUtils.getSubcenter().getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
                profileDao.createOrUpdate(currentProfileRecord);
                // Both outcomes of the comparison continue the same way, so the village data is
                // saved whether or not the ANM row changed.
                if (villageAshaMap != null && villageAshaMap.size() != 0) {
                    saveAshaEntries(villageAshaMap);
                }
                else {
                    MainActivity.getInstance2().showScreen(1, null);
                }
            } else {
                if (villageAshaMap != null && villageAshaMap.size() != 0) {
                    saveAshaEntries(villageAshaMap);
                }
                else{
                    MainActivity.getInstance2().showScreen(1 , null);
                }
            }
        } catch (JSONException | SQLException e) {
            e.getMessage();
        }
    }
    /////////////////// Load profiles from database ///////////////////
    protected void loadProfiles(){
        // Reloads the three row sets from the database. Each set leaves out rows whose ind_state
        // is 2 but keeps rows where it is null, and only type 1 is limited to rows created by this
        // ANM. Unlike in the other methods, a query failure is rethrown as a RuntimeException.
        // Each named type-3 row is then appended to subcenterProfiles, so processProfiles and
        // saveAshaEntries treat it like a village row, and its status and population go into
        // villagePopulationMap.
        try {
            userProfiles = profileDao.queryBuilder().where().eq("type_of_update", 1)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("created_user", anmId)
                    .query();
            subcenterProfiles = profileDao.queryBuilder().where().eq("type_of_update", 2)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();
            updatedProfiles = profileDao.queryBuilder().where().eq("type_of_update", 3)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .query();
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
        // allProfiles is appended to, not replaced, on every call.
        allProfiles.addAll(userProfiles);
        allProfiles.addAll(subcenterProfiles);
        allProfiles.addAll(updatedProfiles);
        for(int i=0; i<updatedProfiles.size(); i++) {
            int approveStatus = updatedProfiles.get(i).getApprovalStatus();
            currentProfile = updatedProfiles.get(i);
            try {
                if(currentProfile.getData() != null && !currentProfile.getData().isEmpty()) {
                    // When parsing fails, profileJson keeps the previous row's object, so the NAME
                    // check below sees that earlier data.
                    profileJson = new JSONObject(updatedProfiles.get(i).getData());
                } else {
                    profileJson = new JSONObject();
                }
            } catch (JSONException jsonException){
                jsonException.getMessage();
            }
            // isNull is true for both a missing NAME and a JSON null, so unnamed rows are left
            // out.
            if (!profileJson.isNull("NAME")) {
                subcenterProfiles.add(updatedProfiles.get(i));
                String VillageName = profileJson.optString("NAME");
                JSONObject json = new JSONObject();
                try{
                    json.put("status", approveStatus);
                    json.put("population", profileJson.optString("POP"));
                }catch (JSONException err){
                    err.getMessage();
                }
                String val = json.toString();
                // For example, NAME Rampur with approval 1 and POP 300 stores Rampur mapped to
                // {"status":1,"population":"300"}. A later row with the same NAME replaces it.
                villagePopulationMap.put(VillageName, val);
            }
            processedCount = processedCount + 1;
        }
    }
    ////////////// Update the list adapter ///////////////
    public void refreshAshaList() {
        // Rebuilds the list from whatever setAshaEntryList last stored and updates the count text.
        // It then runs validateVillageSelection, so each refresh may save to the database.
        ashaAdapter = new AshaListAdapter(MainActivity.getInstance2(), this, ashaEntryList);
        ashaListView.setAdapter(ashaAdapter);
        ScreeningUtils.fitListViewHeight(ashaListView, ashaAdapter);
        ashaAdapter.notifyDataSetChanged();
        setAshaCount(ashaEntryList.size());
        validateVillageSelection();
    }
    ///// Edit Asha functionality //////////
    public void showEditAshaDialog(String currentName, String currentId, String currentPhone, int index) {
        // Create dialog
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        // Reuses the add layout with the ID field filled in and disabled. An edit therefore keeps
        // the given ID as it is, without the district prefix the add dialog applies.
        dialog.setContentView(R.layout.add_asha_subcenter);
        dialog.setCancelable(false);
        // Find views inside the dialog
        ashaNameInput = dialog.findViewById(R.id.edittext_asha_name);
        ashaNameInput.setText(currentName);
        ashaIdInput = dialog.findViewById(R.id.edittext_asha_id);
        ashaIdInput.setText(currentId);
        ashaIdInput.setEnabled(false);
        ashaPhoneInput = dialog.findViewById(R.id.edittext_asha_phone);
        ashaPhoneInput.setText(currentPhone);

        dialog.show();
        Button cancel = dialog.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        Button add = dialog.findViewById(R.id.button_add);
        add.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same checks, in the same order, as the add dialog.
                        if (ashaNameInput.getText().toString().equals("") || ashaNameInput.getText().toString().equals("0")) {
                            Toast.makeText(requireContext(), "Name Cant be empty", Toast.LENGTH_LONG).show();
                        } else if (ashaIdInput.getText().toString().equals("") || ashaIdInput.getText().toString().equals("0")) {
                            Toast.makeText(requireContext(), "ID Cant be empty", Toast.LENGTH_LONG).show();
                        } else if (ashaPhoneInput.getText().toString().equals("") || ashaPhoneInput.getText().toString().equals("0")) {
                            Toast.makeText(requireContext(), "Phone number Cant be empty", Toast.LENGTH_LONG).show();
                        } else {
                            ashaName = ashaNameInput.getText().toString();
                            ashaId = ashaIdInput.getText().toString();
                            ashaPhone = ashaPhoneInput.getText().toString();
                            // The status values come from whichever row was assigned to
                            // currentProfile last.
                            AshaRecord ashaEntry = new AshaRecord( ashaName, ashaId, ashaPhone, villagePopulation, villageType , villageName, currentProfile.getIndState(), currentProfile.getApprovalStatus() );
                            // Replaces the record at index in the main village's list. The index
                            // must lie within that list, and the main village key must be in the
                            // map.
                            villageAshaMap.get(villageName).remove(index);
                            villageAshaMap.get(villageName).add(index, ashaEntry);
                            // Passes true where the add dialog passes false.
                            ashaAdapter = new AshaListAdapter(MainActivity.getInstance2(), AshaSubcenterFragment.this, villageAshaMap, ashaName, ashaId, ashaPhone , villageType, villageName, villagePopulation, currentProfile, true);
                            ashaListView.setAdapter(ashaAdapter);
                            ScreeningUtils.fitListViewHeight(ashaListView, ashaAdapter);
                            ashaAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                            // An edit is saved at once as well, subject to the @ check.
                            validateVillageSelection();
                        }

                    }
                });
    }
        /**
         * Shows the number followed by a space, so 3 becomes "3 ".
         */
        public void setAshaCount(int count) {
        ashaCountText.setText(count + " ");
        }
    /**
     * Keeps the caller's list object itself, so later changes to it show up on the next
     * refreshAshaList.
     */
    public void setAshaEntryList(ArrayList<AshaRecord> ashaEntryList) {
        this.ashaEntryList = ashaEntryList;
    }
}
