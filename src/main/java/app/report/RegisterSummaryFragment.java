/*
 * Shows a paged register of screening records for the current subcenter, filtered by register,
 * sub-register, village, time span and treatment status chosen in spinners. A spinner choice flows
 * through applyCareArea, applyRegister and applySubRegister into openRegister, which picks a
 * disease code and a search key and calls startSearch; startSearch counts the matches, resets
 * paging and calls refreshPage, which updates the pager and starts a PageLoadTask that runs
 * queryPage off the UI thread and passes the cursor to populateTable. populateTable builds the
 * header from a JSON column map read once from an asset and cached per key, then draws one row per
 * record, ending with a delete cell that soft-deletes through confirmDelete. The busy flag, set in
 * openRegister and cleared when a page is drawn, makes spinner callbacks that fire during a load
 * start no second search, and the static indices keep the last choices across fragment instances.
 */
package app.report;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.util2.DatePickerHelper;
import app.util2.FontLoader;
import app.util2.ScreeningUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

/**
 * Fragment holding the filter spinners, the pager state and the cached column maps; all database
 * access goes through the activity returned by MainActivity.getInstance2().
 */
public class RegisterSummaryFragment extends Fragment {
    private RuntimeExceptionDao<individual, Integer> individualDao;
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    /**
     * Static, so it outlives the fragment; onCreateView sets it back to 5, and 5 is the only value
     * applyCareArea and openRegister act on.
     */
    private static int careAreaIndex = 5;
    /**
     * Static; set from the "cphm_id" argument in onCreateView and overwritten in populateTable
     * with the individual id of each drawn row that has an individual record.
     */
    private static String selectedCphmId;
    private TableLayout dataTable;
    private TableLayout headerTable;
    private Spinner careAreaSpinner;
    private Spinner registerSpinner;
    private Spinner subRegisterSpinner;
    /**
     * Static register position, -1 until applyRegister runs; openRegister's register switch has no
     * case for -1 or 0, so no search starts for them.
     */
    private static int registerIndex = -1;
    /**
     * Static sub-register position, -1 until applySubRegister runs; registers 1 to 4 start a
     * search only for the sub-register positions listed in openRegister.
     */
    private static int subRegisterIndex = -1;
    private Spinner villageSpinner;
    private Spinner durationSpinner;
    private Spinner statusSpinner;
    /**
     * Set together with screeningType and searchFilter by startSearch; the village, duration and
     * status listeners use a non-empty tableName to tell that a search has already been started.
     */
    String tableName;
    String screeningType;
    /**
     * Search key from openRegister; when non-empty it drives the LIKE filter on the data column
     * and is the key for both the column map and the object read out of each record's data JSON.
     */
    String searchFilter;
    boolean dirty = false;
    ArrayAdapter<CharSequence> careAreaAdapter = null;
    ArrayAdapter<CharSequence> registerAdapter = null;
    ArrayAdapter<CharSequence> subRegisterAdapter = null;
    ArrayAdapter<CharSequence> villageAdapter = null;
    ArrayAdapter<CharSequence> durationAdapter = null;
    ArrayAdapter<CharSequence> statusAdapter = null;

    ProgressDialog progressDialog;
    TextView backButton, nextButton, resultInfo;
    RelativeLayout pagerLayout;

    private long pageCount = 0;
    private long pageIndex = 0;
    private long totalCount = 0;
    /**
     * True from the moment openRegister starts a search until populateTable finishes drawing;
     * while true, openRegister returns at once, so cascading spinner callbacks do not queue extra
     * loads.
     */
    private boolean busy = false;
    private int currentScreen = 1; //general : 1 | cancer :2 | hypertension :5 | diabetes :6 | follow-up :7
    private int currentRegister = 1; //oral Cancer : 1 | Breast Cancer :2 | cervical Cancer :3
    private int currentSubRegister = 1;
    private String lastQuery = "";
    /**
     * Set by applyRegister; an empty value makes queryPage and countResults skip the status filter
     * entirely.
     */
    private String diseaseType = "";

    /**
     * Cache of column maps keyed by search key or screening type; each maps a column or JSON key
     * to the name of a string resource used as its header label.
     */
    HashMap<String, HashMap<String, String>> columnMaps;
    /**
     * Parsed once from the column map asset and kept; its top-level keys are the same search keys
     * or screening types used for columnMaps.
     */
    JSONObject columnMapJson;

    /**
     * Builds and runs the query for one page of at most ten rows starting at offset; it runs on
     * the PageLoadTask background thread, and its WHERE clause must stay the same as in
     * countResults or the page numbers would not match the count.
     */
    private Cursor queryPage(Long offset) {
        String sql = "";
        try {
            // Lazily creates the caches that cacheColumnMap and populateTable read; a JSON parse
            // failure is logged and leaves columnMapJson null, so the next call tries to parse
            // again.
            if (columnMaps == null) {
                columnMaps = new HashMap<String, HashMap<String, String>>();
            }
            // Read column map file if necessary
            if (columnMapJson == null) {
                columnMapJson = new JSONObject(readColumnMapFile(
                        MainActivity.getInstance2()));
            }
        } catch (JSONException e) {
            e.getMessage();
            new ErrorLogger("JSON Exception", e);
        }
        String villageFilter = "";
        String dataFilter = "";
        String durationFilter="";
        String statusFilter="";
        // Starts as the shown village label and is replaced below by the village id when a real
        // village is chosen.
        String villageName = String.valueOf(villageSpinner.getSelectedItem());
        // Duration spinner position 2 goes back one year, 1 goes back one month, and any other
        // position goes back ten years from now.
        Calendar cal = Calendar.getInstance();
        if (durationSpinner.getSelectedItemPosition() == 2){
            cal.add(Calendar.YEAR,-1);
        }
        else if (durationSpinner.getSelectedItemPosition() == 1){
            cal.add(Calendar.MONTH,-1);
        }
        else {
            cal.add(Calendar.YEAR,-10);
        }
        // The cutoff becomes a zero-padded year-month-day string compared as text with txn_time,
        // so a txn_time beginning with the same form sorts in date order.
        durationFilter = formatDate(cal);
        cal.clear();
        // Status position 0 adds no filter; position 1 matches the single "Screening Completed"
        // workflow action, and positions 2 to 5 match any workflow action whose tablet_status has
        // that label.
        if(!diseaseType.isEmpty()) {
            if (statusSpinner.getSelectedItemPosition() == 1){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id='" + ScreeningUtils.workflowActions.get("Screening Completed").getId() + "')";
            } else if (statusSpinner.getSelectedItemPosition() == 2){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Referred'))";
            } else if (statusSpinner.getSelectedItemPosition() == 3){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Confirmed'))";
            } else if (statusSpinner.getSelectedItemPosition() == 4){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Under Treatment'))";
            } else if (statusSpinner.getSelectedItemPosition() == 5){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Completed'))";
            }
        }
        // A non-empty search key restricts rows to those whose data text contains it; for example
        // the oral register's first sub-register passes "111", matching any data containing that
        // text.
        if (!searchFilter.isEmpty())
            dataFilter = " and " + tableName + ".data LIKE '%" + searchFilter + "%'";
        // Position 0 is the "All" entry added in initViews, so only a real village limits rows to
        // families of that village id.
        if (villageSpinner.getSelectedItemPosition() > 0) {
            villageName = ScreeningUtils.findVillage(villageName).getId();
            villageFilter = " and family_id in (select id from family where family.village_id= '" + villageName + "') ";
        }

        // Joins each record to its individual, keeps only the current subcenter, drops records
        // with ind_state 2 (the value confirmDelete writes) and individuals whose ind_state is
        // neither 0 nor NULL, and returns newest first; page index 2 gives OFFSET 20, rows 21 to
        // 30.
        sql = "SELECT * FROM " + tableName + ", individual i where individual_id = i.id and " + tableName + ".screening_type_id = '"
                + screeningType + "' " + dataFilter + villageFilter + " and " + tableName + ".subcenter_id = '"+ScreeningUtils.getSubcenter().getId()+"' and " + tableName
                + ".txn_time >='"+durationFilter+"' and (" + tableName + ".ind_state!=2 or " + tableName + ".ind_state is NULL) and (i.ind_state = 0" +
                " OR i.ind_state is NULL) " + statusFilter + "  ORDER BY '" + tableName + "'.txn_time DESC " + " LIMIT " + 10
                + " OFFSET " + offset;

        SQLiteDatabase db = MainActivity
                .getInstance2().getDatabaseHelper().getWritableDb();
        // The cursor is returned open; populateTable closes it after drawing.
        Cursor crs = db.rawQuery(sql, null);
        return crs;
    }

    /**
     * Applies exactly the same filters as queryPage without ORDER BY, LIMIT or OFFSET, and returns
     * the number of matching rows for paging.
     */
    private long countResults() {
        String sql = "";
        try {
            if (columnMaps == null) {

                columnMaps = new HashMap<String, HashMap<String, String>>();
            }

            if (columnMapJson == null) {

                columnMapJson = new JSONObject(readColumnMapFile(
                        MainActivity.getInstance2()));
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }

        String villageFilter = "";
        String dataFilter = "";
        String durationFilter="";
        String statusFilter="";
        String villageName = String.valueOf(villageSpinner.getSelectedItem());
        Calendar cal = Calendar.getInstance();
        // Duration spinner position here, as in queryPage: 2 looks back one year, 1 looks back
        // one month, and anything else looks back ten years.
        if (durationSpinner.getSelectedItemPosition() == 2){
            cal.add(Calendar.YEAR,-1);
        }
        else if (durationSpinner.getSelectedItemPosition() == 1){
            cal.add(Calendar.MONTH,-1);
        }
        else {
            cal.add(Calendar.YEAR,-10);
        }
        durationFilter = formatDate(cal);
        cal.clear();
        if(!diseaseType.isEmpty()) {
            if (statusSpinner.getSelectedItemPosition() == 1){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id='" + ScreeningUtils.workflowActions.get("Screening Completed").getId() + "')";
            } else if (statusSpinner.getSelectedItemPosition() == 2){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Referred'))";
            } else if (statusSpinner.getSelectedItemPosition() == 3){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Confirmed'))";
            } else if (statusSpinner.getSelectedItemPosition() == 4){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Under Treatment'))";
            } else if (statusSpinner.getSelectedItemPosition() == 5){
                statusFilter = " AND " + tableName + ".screening_id IN (SELECT id FROM screening WHERE workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Completed'))";
            }
        }
        if (!searchFilter.isEmpty())
            dataFilter = " and " + tableName + ".data LIKE '%" + searchFilter + "%'";
        if (villageSpinner.getSelectedItemPosition() > 0) {
            villageName = ScreeningUtils.findVillage(villageName).getId();
            villageFilter = " and family_id in (select id from family where family.village_id= '" + villageName + "') ";
        }

        sql = "SELECT * FROM " + tableName + ", individual i where individual_id = i.id and " + tableName + ".screening_type_id = '"
                + screeningType + "' " + dataFilter + villageFilter + " and " + tableName + ".subcenter_id = '"+ScreeningUtils.getSubcenter().getId()+"' and " + tableName
                + ".txn_time >='"+durationFilter+"' and (" + tableName + ".ind_state!=2 or " + tableName + ".ind_state is NULL) and (i.ind_state = 0" +
                " OR i.ind_state is NULL) " + statusFilter;

        SQLiteDatabase db = MainActivity
                .getInstance2().getDatabaseHelper().getWritableDb();
        Cursor crs = db.rawQuery(sql, null);
        // getCount walks the whole result, so the count costs a full query; the cursor is closed
        // right after.
        long result = crs.getCount();
        crs.close();
        return result;
    }

    /**
     * Turns a resource name from the column map into its text; a name with no matching string
     * resource gives id 0, and getString then throws Resources.NotFoundException.
     */
    private String getStringByName(String name) {
        String packageName = MainActivity.getInstance2().getPackageName();
        return getString(getResources().getIdentifier(name, "string", packageName));
    }

    /**
     * Binds all views, builds the adapters, attaches every listener, and finally applies the
     * stored care area, which sets off the register and sub-register cascade.
     */
    private void initViews(View v) throws IOException {
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        dataTable = (TableLayout) v.findViewById(R.id.tablepreview_tablelayout);
        headerTable = (TableLayout) v.findViewById(R.id.tablepreview_tablelayout_header);

        statusSpinner = (Spinner) v.findViewById(R.id.spinner_status);
        statusAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),R.array.array_treatment_status, R.layout.spinner_textview);
        statusSpinner.setAdapter(statusAdapter);

        careAreaSpinner = (Spinner) v.findViewById(R.id.spinner_care_area);
        careAreaAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                R.array.array_care_area,R.layout.spinner_textview);
        careAreaSpinner.setAdapter(careAreaAdapter);
        // The selection is set before the listener is attached below, so the explicit
        // applyCareArea call at the end makes sure the register list is filled.
        careAreaSpinner.setSelection(careAreaIndex);

        registerSpinner = (Spinner) v.findViewById(R.id.spinner_register);
        // Register and sub-register start with a placeholder array; applyCareArea and
        // applyRegister swap in the real lists.
        registerAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                R.array.array_nothing, R.layout.spinner_textview);
        registerSpinner.setAdapter(registerAdapter);

        subRegisterSpinner = (Spinner) v.findViewById(R.id.spinner_sub_register);
        subRegisterAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(),
                R.array.array_nothing, R.layout.spinner_textview);
        subRegisterSpinner.setAdapter(subRegisterAdapter);

        villageSpinner = (Spinner) v.findViewById(R.id.spinner_village);
        // Builds the village list with "All" at position 0; for a source of "--Select--", "A", "B"
        // the array becomes "All", "--Select--", "A", "B", and the remove below leaves "All", "A",
        // "B".
        String[] vArray = ScreeningUtils.getVillageNames(false);
        String[] array = new String[vArray.length + 1];

        array[0] = "All";

        int l = 1;
        for (String str : vArray) {
            array[l] = str;
            l++;
        }
        List<String> list = new ArrayList<String>(Arrays.asList(array));
        // List.remove(Object) drops only the first "--Select--" entry.
        list.remove("--Select--");
        array = list.toArray(new String[list.size()]);
        villageAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(),R.layout.spinner_textview, array);
        villageSpinner.setAdapter(villageAdapter);
        villageSpinner.setEnabled(true);

        durationSpinner = (Spinner) v.findViewById(R.id.spinner_duration);
        durationAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2().getApplicationContext(),R.array.array_duration, R.layout.spinner_textview);
        durationSpinner.setAdapter(durationAdapter);

        pagerLayout = (RelativeLayout) v.findViewById(R.id.individual_search_nextPage_viewgroup);
        resultInfo = (TextView) v.findViewById(R.id.search_result_info);
        backButton = (TextView) v.findViewById(R.id.search_result_back);
        nextButton = (TextView) v.findViewById(R.id.search_result_next);

        backButton.setText(MainActivity.getInstance2().getResources().getString(R.string.back));
        nextButton.setText(MainActivity.getInstance2().getResources().getString(R.string.next));

        // Moves one page back; from the first page the index is clamped to 0 and a toast is shown
        // instead of reloading.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;

                    Toast.makeText(MainActivity.getInstance2().getApplicationContext(), MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_back_results), Toast.LENGTH_SHORT).show();
                } else
                    refreshPage();
            }
        });

        // Moves one page forward; with pageCount 3 and pageIndex 2 the index becomes 3, is clamped
        // back to 2 and a toast is shown instead of reloading.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pageIndex++;
                if (pageIndex >= pageCount) {
                    pageIndex = pageCount - 1;
                    Toast.makeText(MainActivity.getInstance2().getApplicationContext(), MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_next_results), Toast.LENGTH_SHORT).show();
                } else
                    refreshPage();
            }
        });


        // Position 0 clears both tables and disables and resets every dependent spinner; any other
        // position fills the register list and re-enables village and duration.
        careAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                if (arg2 > 0) {
                    applyCareArea(arg2);
                    villageSpinner.setEnabled(true);
                    durationSpinner.setEnabled(true);
                }
                else {
                    dataTable.removeAllViews();
                    headerTable.removeAllViews();
                    registerSpinner.setEnabled(false);
                    registerSpinner.setSelection(0);
                    subRegisterSpinner.setEnabled(false);
                    subRegisterSpinner.setSelection(0);
                    villageSpinner.setEnabled(false);
                    villageSpinner.setSelection(0);
                    durationSpinner.setEnabled(false);
                    durationSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Position 0 is ignored, so only a real register choice reaches applyRegister.
        registerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                if (arg2 > 0) {
                    applyRegister(arg2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // applySubRegister declares IOException, so it is logged here rather than thrown out of
        // the callback.
        subRegisterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {
                if (arg2 > 0) {
                    try {
                        applySubRegister(arg2);
                    } catch (IOException e) {
                        new ErrorLogger("IOException", e);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Rerunning the search on a village change only after a search exists keeps the first
        // layout callback from querying with no table; openRegister drops it while busy.
        villageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (tableName !=null && !tableName.isEmpty())
                        openRegister("spinner_village");
            }
        });

        durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (tableName !=null && !tableName.isEmpty())
                        openRegister("spinner_duration");
            }
        });

        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (tableName !=null && !tableName.isEmpty())
                        openRegister("spinner_status");
            }
        });

        // Applies the care area directly so the register list is filled even before the care area
        // listener first fires.
        applyCareArea(careAreaIndex);
    }


    /**
     * Stores the care area and, for 5, fills the register spinner and selects its first real
     * entry; that selection later reaches applyRegister(1) through the register listener.
     */
    private void applyCareArea(int index) {
        careAreaIndex = index;
        switch (index) {
            case 5:
                registerSpinner.setEnabled(true);
                registerAdapter = ArrayAdapter.createFromResource(MainActivity
                                .getInstance2( ),
                        R.array.array_non_communicable_disease_cancer,R.layout.spinner_textview);
                registerSpinner.setAdapter(registerAdapter);
                registerSpinner.setSelection(1);
                break;
        }
    }

    /**
     * Updates the "from - to Of total" label and pager buttons, then starts the background load;
     * for totalCount 23 and pageIndex 2, displayTill is 30, clamped to 23, giving "21 - 23 Of 23".
     */
    private void refreshPage() {
        long displayTill = ((pageIndex + 1) * 10);
        displayTill = displayTill > totalCount ? totalCount : displayTill;
        boolean extraPadding = false;
        if (pageCount > 1) {
            extraPadding = true;
            // The first term is numeric, so pageIndex 2 gives 2 * 10 + 1 = 21 before string
            // joining starts.
            resultInfo.setText((pageIndex * 10) + 1 + " - "
                    + displayTill + " Of " + totalCount);
            pagerLayout.setVisibility(View.VISIBLE);

        } else {
            // With at most one page the label reads "1 - n Of n", or "0 - 0 Of 0" when nothing
            // matched, and both pager buttons are hidden.
            resultInfo.setText((totalCount > 0 ? "1" : "0") + " - "
                    + totalCount + " Of " + totalCount);
            pagerLayout.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }

        // With several pages, the first page hides Back, the last hides Next, and middle pages
        // show both.
        if (pageIndex < 1 && extraPadding) {
            backButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (pageIndex >= pageCount - 1 && extraPadding) {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        } else if (extraPadding) {
            backButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
        // Each refresh starts a new task with the current page index, which doInBackground turns
        // into the row offset.
        new PageLoadTask().execute(pageIndex);

    }

    /**
     * Sets diseaseType and the sub-register list for the chosen register; registers 1 to 4 select
     * sub-register 1, whose listener leads to applySubRegister and the search, while registers 5
     * to 7 have no sub-register and open the register directly.
     */
    private void applyRegister(int index) {
        registerIndex = index;
        switch (careAreaIndex) {
            case 5:
                switch (index) {
                    case 1:
                        // The general register has no status filter, so the status spinner is
                        // disabled and diseaseType stays empty.
                        diseaseType = "";
                        statusSpinner.setEnabled(false);
                        subRegisterSpinner.setEnabled(true);
                        subRegisterAdapter = ArrayAdapter.createFromResource(
                                MainActivity.getInstance2(),
                                R.array.array_cancer_general,R.layout.spinner_textview);
                        subRegisterSpinner.setAdapter(subRegisterAdapter);
                        subRegisterSpinner.setSelection(1);
                        break;
                    case 2:
                        diseaseType = "Oral";
                        statusSpinner.setEnabled(true);
                        subRegisterSpinner.setEnabled(true);
                        subRegisterAdapter = ArrayAdapter.createFromResource(
                                MainActivity.getInstance2(),
                                R.array.array_cancer_oral, R.layout.spinner_textview);
                        subRegisterSpinner.setAdapter(subRegisterAdapter);
                        subRegisterSpinner.setSelection(1);
                        break;
                    case 3:
                        diseaseType = "Breast";
                        statusSpinner.setEnabled(true);
                        subRegisterSpinner.setEnabled(true);
                        subRegisterAdapter = ArrayAdapter.createFromResource(
                                MainActivity.getInstance2(),
                                R.array.array_cancer_breast, R.layout.spinner_textview);
                        subRegisterSpinner.setAdapter(subRegisterAdapter);
                        subRegisterSpinner.setSelection(1);
                        break;
                    case 4:
                        diseaseType = "Cervical";
                        statusSpinner.setEnabled(true);
                        subRegisterSpinner.setEnabled(true);
                        subRegisterAdapter = ArrayAdapter.createFromResource(
                                MainActivity.getInstance2(),
                                R.array.array_cancer_cervical, R.layout.spinner_textview);
                        subRegisterSpinner.setAdapter(subRegisterAdapter);
                        subRegisterSpinner.setSelection(1);
                        break;
                    case 5:
                        diseaseType = "Hypertension";
                        statusSpinner.setEnabled(true);
                        subRegisterSpinner.setSelection(0);
                        subRegisterSpinner.setEnabled(false);
                        break;
                    case 6:
                        diseaseType = "Diabetes";
                        statusSpinner.setEnabled(true);
                        subRegisterSpinner.setSelection(0);
                        subRegisterSpinner.setEnabled(false);
                        break;
                    case 7:
                        diseaseType = "";
                        statusSpinner.setEnabled(true);
                        subRegisterSpinner.setSelection(0);
                        subRegisterSpinner.setEnabled(false);
                        break;
                }
                break;
        }
        // Registers above 4 have no sub-register callback to start the search, so busy is cleared
        // and the register is opened here.
        if (registerIndex > 4) {
            busy = false;
            openRegister("spinner_register");
        }
        if (registerIndex == 0)
            busy = false;
    }

    /**
     * Clears busy first so a new sub-register choice always starts a search, then resets the
     * status spinner to its first entry.
     */
    private void applySubRegister(int index) throws IOException {
        busy = false;
        subRegisterIndex = index;
        openRegister("spinner_sub_register");
        if (subRegisterIndex == 0)
            busy = false;
        statusSpinner.setSelection(0);
    }

    /**
     * Copies the page cursor into a string grid, builds the header row from fixed labels plus
     * mapped columns, then draws one table row per record with five fixed cells, the value cells
     * and a delete cell; it ends by clearing busy and closing the cursor.
     */
    private void populateTable(Cursor crs) {
        String queryStr = "";
        int rowIndexCounter = 0;

        // Copy cursor contents into 2D array

        // Get number of columns and distinct column names
        String[] colNames = crs.getColumnNames();
        // Repeated names from the two joined tables are kept once in first-seen order; nCols
        // counts only the distinct names.
        Set<String> distinctSet = new LinkedHashSet<String>(Arrays.asList(colNames));
        String[] distinctColNames = new String[distinctSet.size()];
        distinctSet.toArray(distinctColNames);
        int nCols = distinctColNames.length;

        // Get number of rows
        int nRows = crs.getCount();

        String[][] tableData = new String[nRows][nCols];
        String primaryKeyName = null;
        SQLiteDatabase db = MainActivity
                .getInstance2().getDatabaseHelper().getWritableDb();
        // The primary key name comes from sync_table_list; when no row exists it becomes "", so no
        // column is treated as the key.
        queryStr = "SELECT primary_key FROM sync_table_list WHERE table_name ='" + tableName + "'";
        Cursor pkCrs = db.rawQuery(queryStr, null);
        if (pkCrs != null && pkCrs.moveToFirst()) {
            do {
                primaryKeyName = pkCrs.getString(pkCrs.getColumnIndexOrThrow("primary_key"));
            } while (pkCrs.moveToNext());
        } else {
            primaryKeyName = "";
        }
        pkCrs.close();

        // An empty page shows a toast and clears busy; the header is still rebuilt below and the
        // data table is left empty.
        if (tableData.length == 0) {
            Toast.makeText(getActivity(), MainActivity
                    .getInstance2().getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            busy = false;
        } else {
            if (crs.moveToFirst()) {

                do {
                    // Fill 2D array with data
                    // For each column in one rowIndexCounter
                    int dataTypeCode = -1;
                    String displayText = "";
                    for (int i = 0; i < nCols; i++) {
                        // The type codes follow Android's Cursor FIELD_TYPE constants; a SQL NULL
                        // becomes the text "null", which the display mapping below turns into "-".
                        dataTypeCode = crs.getType(i);

                        switch (dataTypeCode) {
                            case 0: // Field is null
                                displayText = "" + "null";
                                break;
                            case 1: // Field type is Integer

                                displayText = "" + crs.getInt(i);
                                break;
                            case 2: // Field type is Float
                                displayText = "" + crs.getFloat(i);
                                break;
                            case 3: // Field type is String
                                displayText = "" + crs.getString(i);
                                break;
                            case 4: // Field type is raw byte data
                                displayText = "" + "Raw Data";
                                break;
                            default:
                                displayText = "";
                        }
                        tableData[rowIndexCounter][i] = displayText;
                    }
                    rowIndexCounter++;
                } while (crs.moveToNext());
            }
        }
        TextView textView;
        TableRow tableRow = new TableRow(MainActivity.getInstance2());
        // The column map key is the search key when there is one and the screening type otherwise,
        // for example "111" for the first oral sub-register, or the follow-up code when the key is
        // empty.
        cacheColumnMap(searchFilter.isEmpty() ? screeningType : searchFilter);
        HashMap<String, String> columnMap = columnMaps.get(searchFilter.isEmpty() ? screeningType : searchFilter);
        HashSet<Integer> columnsSkip = new HashSet<Integer>();
        // These five header labels line up with the five fixed cells drawn per record: photo, id
        // label, age, gender and village.
        for (int i = 0; i < 5; i++) {
            textView = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams txtParams = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(txtParams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(13);
            textView.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
            textView.setTextColor(R.color.black);
            textView.setPadding(10, 6, 10, 3);
            if (i == 0) {
                textView.setText(MainActivity.getInstance2().getString(R.string.photo));
                tableRow.setBackgroundResource(R.color.blue);
                tableRow.addView(textView, 80, 100);
            } else if (i == 1) {
                textView.setText(MainActivity.getInstance2().getString(R.string.cphmid_label));
                tableRow.setBackgroundResource(R.color.blue);
                tableRow.addView(textView, 300, 100);
            } else if (i == 2) {
                textView.setText(MainActivity.getInstance2().getString(R.string.approximateAge));
                tableRow.setBackgroundResource(R.color.blue);
                tableRow.addView(textView, 200, 100);
            } else if (i == 3) {
                textView.setText(MainActivity.getInstance2().getString(R.string.gender));
                tableRow.setBackgroundResource(R.color.blue);
                tableRow.addView(textView, 200, 100);
            } else {
                textView.setText(MainActivity.getInstance2().getString(R.string.villageName));
                tableRow.setBackgroundResource(R.color.blue);
                tableRow.addView(textView, 250, 100);
            }
        }
        // individualIdIndex starts at -1 and is set only when an individual_id column exists; the
        // other indexes default to column 0.
        int primaryKeyColumn = 0, screeningIdIndex = 0, individualIdIndex = -1, dataColumnIndex = 0;
        for (int i = 0; i < nCols; i++) {
            String colName = distinctColNames[i];
            // The primary key and screening_id columns get no header and are marked to skip;
            // individual_id gets no header and is left out of the value cells later by its index.
            if (colName.equalsIgnoreCase(primaryKeyName)) {
                columnsSkip.add(new Integer(i));
                primaryKeyColumn = i;
            } else if (colName.equalsIgnoreCase("individual_id"))
                individualIdIndex = i;
            else if (colName.equalsIgnoreCase("screening_id")) {
                columnsSkip.add(new Integer(i));
                screeningIdIndex = i;
            } else if (colName.equalsIgnoreCase("data")) {
                // The data column expands into one header cell per key of its column map object,
                // in that object's key order, which is the same order used for the value cells
                // below.
                dataColumnIndex = i;
                JSONObject json = new JSONObject();
                try {
                    json = columnMapJson.getJSONObject(searchFilter.isEmpty() ? screeningType : searchFilter);
                } catch (JSONException e) {

                    new ErrorLogger("JSON Exception", e);
                }
                Iterator<String> keys = json.keys();
                List<String> jsonList = new ArrayList<String>();
                while (keys.hasNext()) {
                    String k = keys.next();
                    jsonList.add(k);
                }
                String[] keysList = jsonList
                        .toArray(new String[jsonList.size()]);
                for (int j = 0; j < keysList.length; j++) {
                    textView = new TextView(MainActivity.getInstance2());
                    TableRow.LayoutParams txtParams = new TableRow.LayoutParams(
                            0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                    textView.setLayoutParams(txtParams);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setTextSize(13);
                    textView.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
                    textView.setTextColor(R.color.black);
                    textView.setPadding(10, 6, 10, 3);

                    String text = columnMap.get(keysList[j]);

                    // A key without a label adds the data column's index i, not the key, to the
                    // skip set.
                    if (text == null) {
                        columnsSkip.add(new Integer(i));
                    } else {
                        String displayLabel = getStringByName(text);
                        // Labels over 65 characters are cut to 60 plus five dots, so a
                        // 70-character label is shown as 65 characters.
                        if (displayLabel.length() > 65) {
                            String displayLabel1 = displayLabel.substring(0, 60);
                            displayLabel = displayLabel1 + ".....";
                        }
                        textView.setText(displayLabel);
                        tableRow.setBackgroundResource(R.color.blue);
                        tableRow.addView(textView, 200, 100);
                    }
                }
            } else {
                textView = new TextView(MainActivity.getInstance2());
                TableRow.LayoutParams txtParams = new TableRow.LayoutParams(0,
                        TableRow.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(txtParams);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(13);
                textView.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
                textView.setTextColor(R.color.black);
                textView.setPadding(10, 6, 10, 3);

                // Any other column gets a header only when the column map has a label for its
                // name; unmapped columns are marked to skip.
                String text = columnMap.get(colName);

                if (text == null) {
                    columnsSkip.add(new Integer(i));
                } else {
                    String displayLabel = getStringByName(text);
                    if (displayLabel.length() > 65) {
                        String displayLabel1 = displayLabel.substring(0, 60);
                        displayLabel = displayLabel1 + ".....";
                    }
                    textView.setText(displayLabel);
                    tableRow.setBackgroundResource(R.color.blue);
                    tableRow.addView(textView, 200, 100);
                }
            }
        }
        // A final copy of the key column so the click listeners below can read it.
        final int primaryKColumn = primaryKeyColumn;
        // Both tables are emptied before the new header is added, so a reload never stacks rows
        // from the previous page.
        dataTable.removeAllViews();
        headerTable.removeAllViews();
        headerTable.addView(tableRow);
        // one table row per record
        for (int i = 0; i < nRows; i++) {

            TableRow tableRow1 = new TableRow(MainActivity
                    .getInstance2());
            //individual name ,village,gender,dob,photograph

            List<individual> individualList = individualDao.queryForEq("id", tableData[i][individualIdIndex]);
            String id = tableData[i][individualIdIndex];
            if (individualList != null && individualList.size() > 0) {
                // selectedCphmId ends up as the id of the last drawn row that has an individual
                // record.
                selectedCphmId = id;
                TableRow.LayoutParams txtParams = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                // photograph
                ImageView imageView = new ImageView(MainActivity
                        .getInstance2());
                imageView.setLayoutParams(txtParams);
                List<photograph> profileList = null;
                try {
                     // Fetches the individual's type 1 photograph whose ind_state is NULL or not
                     // 2; an SQLException is rethrown unchecked.
                     profileList = photographDao
                                .queryBuilder()
                                .where()
                                .eq("individual_id", individualList.get(0).getId())
                                .and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                // A stored photo is decoded only when it has more than one byte; otherwise the
                // placeholder drawable is compressed to JPEG and decoded back into a bitmap.
                if (profileList != null && profileList.size() > 0 && profileList.get(0).getPhoto()!= null && profileList.get(0).getPhoto().length>1 ) {

                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(profileList.get(0).getPhoto(), 0, profileList.get(0).getPhoto().length));
                    // Odd rows get the light blue background, giving alternating stripes across
                    // every cell.
                    if (i % 2 != 0)
                        imageView.setBackgroundResource(R.color.blue_light);
                    tableRow1.addView(imageView, 80, 100);
                } else {
                    BitmapDrawable drawable = (BitmapDrawable) MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new);
                    Bitmap bitmap = drawable.getBitmap();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageInByte = stream.toByteArray();

                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageInByte, 0, imageInByte.length));
                    if (i % 2 != 0)
                        imageView.setBackgroundResource(R.color.blue_light);
                    tableRow1.addView(imageView, 80, 100);
                }
                // name
                textView = new TextView(MainActivity.getInstance2());
                TableRow.LayoutParams txtParams1 = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                textView.setId(R.id.patient_name);
                textView.setLayoutParams(txtParams1);
                textView.setPadding(0, 10, 0, 0);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(15);
                textView.setPaintFlags(textView.getPaintFlags()
                        | Paint.UNDERLINE_TEXT_FLAG);
                textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
                textView.setTextColor(Color.BLUE);
                textView.setClickable(true);
                // The row index is captured so the click reads this row's primary key from the
                // grid.
                final int k = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Opens screen 5 for this record, passing the individual id, the record's
                        // primary key and the current screen, register and sub-register numbers.
                        Bundle params = new Bundle();
                        params.putString("cphm_id", id);
                        params.putString("primary_key", tableData[k][primaryKColumn]);
                        params.putInt("currentScreen", currentScreen);
                        params.putInt("currentRegister", currentRegister);
                        params.putInt("currentSubRegister", currentSubRegister);
                        params.putString("to_screen", "disease");
                        MainActivity.getInstance2().showScreen(5, params);
                    }
                });
                String name = individualList.get(0).getName();
                // Names over 20 characters are cut to 18 plus "...", so a 25-character name shows
                // as 21 characters.
                if (name.length() > 20)
                    name = name.substring(0, 18) + "...";
                textView.setText(name);
                if (i % 2 != 0)
                    textView.setBackgroundResource(R.color.blue_light);
                tableRow1.addView(textView, 300, 100);

                textView = new TextView(MainActivity.getInstance2());
                TableRow.LayoutParams txtParams2 = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(txtParams2);
                textView.setPadding(0, 10, 0, 0);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(15);
                textView.setTypeface(FontLoader.getRobotoLightFont(MainActivity.getInstance2()));
                textView.setTextColor(Color.BLACK);

                // The age cell shows the time elapsed since the stored date of birth, as formatted
                // by DatePickerHelper.formatElapsed.
                String approxAge = DatePickerHelper.formatElapsed(individualList.get(0).getDateOfBirth());
                textView.setText(approxAge);
                if (i % 2 != 0)
                    textView.setBackgroundResource(R.color.blue_light);
                tableRow1.addView(textView, 200, 100);

                textView = new TextView(MainActivity.getInstance2());
                TableRow.LayoutParams txtParams3 = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(txtParams3);
                textView.setPadding(0, 10, 0, 0);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(15);
                textView.setTypeface(FontLoader.getRobotoLightFont(MainActivity.getInstance2()));
                textView.setTextColor(Color.BLACK);
                String gender = "";
                gender = ScreeningUtils.getGenderOrMaritalLabel(individualList.get(0).getGenderId(), true);
                textView.setText(gender);
                if (i % 2 != 0)
                    textView.setBackgroundResource(R.color.blue_light);
                tableRow1.addView(textView, 200, 100);

                textView = new TextView(MainActivity.getInstance2());
                TableRow.LayoutParams txtParams4 = new TableRow.LayoutParams(
                        0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                textView.setLayoutParams(txtParams4);
                textView.setPadding(0, 10, 0, 0);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setTextSize(15);
                textView.setTypeface(FontLoader.getRobotoLightFont(MainActivity.getInstance2()));
                textView.setTextColor(Color.BLACK);
                // The village cell is filled only when the family has a village; otherwise it
                // stays blank.
                if (individualList.get(0).getFamilyId().getVillageId() != null)
                    textView.setText(individualList.get(0).getFamilyId().getVillageId().getName());
                if (i % 2 != 0)
                    textView.setBackgroundResource(R.color.blue_light);
                tableRow1.addView(textView, 250, 100);
            }
            // With an empty screening type, every grid column not skipped (and not individual_id)
            // becomes a cell after the value mapping below.
            if (this.screeningType.isEmpty()) {
                // Screening Tab
                for (int j = 0; j < nCols; j++) {
                    String val = tableData[i][j];
                    // Empty or "null" becomes "-", "1" or "true" becomes "Yes", and "0" or "false"
                    // becomes "No"; the later branches handle date-time and semicolon-separated
                    // values.
                    if ( val == null || val.equalsIgnoreCase("null")
                            || val.isEmpty())
                        val = "-";
                    else if ((val.equals("1") || val.equalsIgnoreCase("true"))) {
                        val = "Yes";
                    } else if ((val.equals("0") || val.equalsIgnoreCase("false"))) {
                        val = "No";
                    } else if (val.contains(":") && !val.contains(";")) {
                        // For a value shaped like Y-M-D hh:mm, the part before the first space is
                        // split on "-" and shown as D-M-Y; with fewer than three parts it becomes
                        // "" and then "-".
                        String dateTime = val.split(" ")[0];
                        String[] dmy = dateTime.split("-");
                        if (dmy.length > 2) {
                            val = dmy[2];
                            val += "-";
                            val += dmy[1];
                            val += "-";
                            val += dmy[0];
                        } else
                            val = "";

                    } else if (val.contains(";") && !val.contains(":")) {
                        // Here more than two semicolon parts are needed; the first two are passed
                        // to DatePickerHelper.formatDuration, and a non-numeric part keeps the raw
                        // value.
                        String[] dateParts = val.split(";");
                        if (dateParts.length > 2) {
                            try {
                                val = DatePickerHelper.formatDuration(Integer
                                                .parseInt(dateParts[0]),
                                        Integer.parseInt(dateParts[1]));
                            } catch (NumberFormatException e) {
                                // keep the raw value
                            }
                        }

                    }
                    else if(val.equals("-1") || val.equals("-1.0") || val.equalsIgnoreCase("--Select--")){
                        val = "";
                    }


                    // Values emptied by the mappings above are shown as "-".
                    if (val.isEmpty()) {
                        val = "-";
                    }
                    if (!columnsSkip.contains(new Integer(j))) {
                        textView = new TextView(MainActivity.getInstance2());
                        TableRow.LayoutParams txtParams5 = new TableRow.LayoutParams(
                                0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                        textView.setLayoutParams(txtParams5);
                        textView.setPadding(0, 10, 0, 0);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        textView.setTextSize(15);
                        textView.setTypeface(FontLoader.getRobotoLightFont(MainActivity.getInstance2()));
                        textView.setTextColor(Color.BLACK);

                        // Cell text over 45 characters is cut to 40 plus five dots.
                        if (val.length() > 45) {
                            String str = val.substring(0, 40);
                            val = str + ".....";
                        }
                        if (j != individualIdIndex) {
                            textView.setText(val);
                            if (i % 2 != 0)
                                textView.setBackgroundResource(R.color.blue_light);
                            tableRow1.addView(textView, 200, 100);
                        }
                    }
                }
        } else {
            // The data column holds JSON: for the follow-up register it is an array and its last
            // entry is shown, otherwise the object stored under the search key, such as the "111"
            // object for the first oral sub-register.
            String data = tableData[i][dataColumnIndex];

            JSONObject json1 = null;
            JSONObject json = null;
            try {
                // json1 is the column map object whose key order fixes the order of the value
                // cells, matching the header built earlier.
                json1 = columnMapJson.getJSONObject( searchFilter.isEmpty()? screeningType : searchFilter);
                if(screeningType.equals("" + ScreeningUtils.diseaseCodes.get("Follow-Up"))){
                    JSONArray followupData = new JSONArray(data);
                    json = followupData.getJSONObject(followupData.length() -1);
                }
                else{
                json = new JSONObject(data).getJSONObject(searchFilter);
                }
            } catch (JSONException e) {
                new ErrorLogger("JSON Exception", e);

            }
            // If the data could not be parsed, json stays null and the row gets no value cells,
            // only the fixed cells and the delete cell.
            if (json != null) {

                Iterator keys = json1.keys();
                List<String> jsonList = new ArrayList<String>();
                while (keys.hasNext()) {
                    String k = (String) keys.next();
                    jsonList.add(k);
                }
                String[] keysList = jsonList
                        .toArray(new String[jsonList.size()]);
                for (int j = 0; j < keysList.length; j++) {
                    // optString returns "" for a missing key, which the mapping below turns into
                    // "-".
                    String val = json.optString(keysList[j]);
                    String columnName=keysList[j];
                    // For the "via" key, "1", "0" and "2" are replaced by their localized result
                    // labels; other values fall through unchanged.
                    if (columnName.equals("via")){
                        if (val.equals("1")) {
                            val = requireContext().getString(R.string.cancer_cervix_exam_via_positive);
                        }
                        if (val.equals("0")){
                            val = requireContext().getString(R.string.cancer_cervix_exam_via_negative);
                        }
                        if (val.equals("2")){
                            val = requireContext().getString(R.string.cancer_cervix_exam_suspicious_cancer);
                        }
                    }
                    else if(keysList[j].equals("refer")){
                        try {
                            // For the "refer" key, the record's screening is looked up by id and
                            // shown as "Yes" when its workflow action id, compared as a number, is
                            // at least the "PHC Referred" action id, and "No" otherwise.
                            List<screening> screeningList = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao().queryBuilder().where().eq("id", tableData[i][screeningIdIndex]).query();
                            if (Integer.parseInt(screeningList.get(0).getWorkflowActionId().getId()) >= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred").getId())){
                                val = "Yes";
                            }else
                                val = "No";
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    else if(val == null || val.equalsIgnoreCase("null")
                            || val.isEmpty())
                        val = "-";
                    else if ((val.equalsIgnoreCase("true"))) {
                        val = "Yes";
                    } else if ((val.equalsIgnoreCase("false"))) {
                        val = "No";
                    } else if (val.contains(":") && !val.contains(";")) {
                        String dateTime = val.split(" ")[0];
                        String[] dmy = dateTime.split("-");
                        if (dmy.length > 2) {
                            val = dmy[2];
                            val += "-";
                            val += dmy[1];
                            val += "-";
                            val += dmy[0];
                        } else
                            val = "";

                    } else if (val.contains(";") && !val.contains(":")) {
                        // A value without two numeric semicolon parts is shown as it is.
                        String[] dateParts = val.split(";");
                        if (dateParts.length > 1) {
                            try {
                                val = DatePickerHelper.formatDuration(Integer
                                                .parseInt(dateParts[0]),
                                        Integer.parseInt(dateParts[1]));
                            } catch (NumberFormatException e) {
                                // keep the raw value
                            }
                        }
                    }
                    else if(val.equals("-1") || val.equals("-1.0") || val.equalsIgnoreCase("--Select--")){
                        val = "";
                    }

                    if (val.isEmpty()) {
                        val = "-";
                    }

                    textView = new TextView(MainActivity.getInstance2());
                    TableRow.LayoutParams txtParams5 = new TableRow.LayoutParams(
                            0, TableRow.LayoutParams.WRAP_CONTENT, 1);
                    textView.setLayoutParams(txtParams5);
                    textView.setPadding(0, 10, 0, 0);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    textView.setTextSize(15);
                    textView.setTypeface(FontLoader.getRobotoLightFont(MainActivity.getInstance2()));
                    textView.setTextColor(Color.BLACK);

                    // Cell text over 45 characters is cut to 40 plus five dots.
                    if (val.length() > 45) {
                        String str = val.substring(0, 40);
                        val = str + ".....";
                    }
                    textView.setText(val);
                    if (i % 2 != 0)
                        textView.setBackgroundResource(R.color.blue_light);
                    tableRow1.addView(textView, 200, 100);
                }
            }
        }
            // Every row ends with a cross icon cell that asks for confirmation before the record
            // is deleted.
            textView = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams txtParams6 = new TableRow.LayoutParams(
                    0, TableRow.LayoutParams.WRAP_CONTENT, 1);
            textView.setLayoutParams(txtParams6);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setTextSize(15);
            textView.setTypeface(FontLoader.getRobotoLightFont(MainActivity.getInstance2()));
            textView.setTextColor(R.color.black);
            textView.setPadding(10, 0, 10, 10);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross,
                    0, 0, 0);
            textView.setClickable(true);
            if (i % 2 != 0)
                textView.setBackgroundResource(R.color.blue_light);

            // The row index is captured so the click reads this row's primary key from the grid.
            final int m = i;
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The primary key and the individual id are both bound per row.
                    confirmDelete(tableData[m][primaryKColumn], id);
                }
            });
            tableRow1.addView(textView, 80, 100);
            dataTable.addView(tableRow1);
        }
        // Drawing is finished, so busy is cleared and the next spinner change can start a search;
        // the page cursor is closed here.
        busy = false;
        crs.close();
    }

    /**
     * Stores the table, screening type and search key used by the query methods, counts the
     * matches and restarts at page 0; pageCount rounds up, so 23 matches give 2 + 1 = 3 pages and
     * 20 give 2.
     */
    private void startSearch(String screeningTable, String screeningid, String searchdata) {
        this.tableName = screeningTable;
        this.screeningType = screeningid;
        this.searchFilter = searchdata;
        totalCount = countResults();
        pageCount = totalCount / 10
                + ((totalCount % 10 > 0) ? 1 : 0);
        pageIndex = 0;
        refreshPage();
    }

    /**
     * On confirmation, marks the record with ind_state 2, which every query here excludes, and
     * then reruns the current search from the first page; the record stays in the table.
     */
    private void confirmDelete(final String primaryKey,final String cphmid) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance2());
        alertDialogBuilder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        alertDialogBuilder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.delete_record));
        alertDialogBuilder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SQLiteDatabase db = MainActivity
                        .getInstance2().getDatabaseHelper().getWritableDb();
                String queryStr = "SELECT primary_key FROM sync_table_list WHERE table_name ='" + tableName + "'";
                Cursor pkCrs = db.rawQuery(queryStr, null);
                if (pkCrs != null) {
                    if (pkCrs.moveToFirst()) {
                        do {
                            String primaryKeyName = pkCrs.getString(pkCrs.getColumnIndexOrThrow("primary_key"));
                            // The update also stamps the next individual transaction number for
                            // this record and individual and the next tablet transaction number.
                            queryStr = "UPDATE " +tableName + " SET " +
                                    "ind_state=2,indv_txn_num=" + ScreeningUtils.nextIndividualTxnNum(tableName, cphmid, ScreeningUtils.getCurrentUser().getId(),ScreeningUtils.getSubcenter(),MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()) + ",global_txn_num=" + ScreeningUtils.nextTabletTxnNum() + " WHERE " + primaryKeyName+ "='" + primaryKey + "'";
                            db.execSQL(queryStr);
                            // The search reruns once for each sync_table_list row found for the
                            // table.
                            startSearch(tableName,screeningType,searchFilter);
                        } while (pkCrs.moveToNext());
                    }
                    pkCrs.close();
                }
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Loads one page: the progress dialog is shown on the UI thread before the query, the query
     * runs in the background, and populateTable and the dismiss run back on the UI thread.
     */
    private class PageLoadTask extends AsyncTask<Long, Void, Cursor> {

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            populateTable(result);
            progressDialog.dismiss();

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog replaces the field on each load; it is cancelable, so the user can
            // close it while the query runs.
            progressDialog = new ProgressDialog(MainActivity
                    .getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2()
                    .getString(R.string.loading));
            progressDialog.setCancelable(true);
            progressDialog.show();

        }

        @Override
        protected Cursor doInBackground(Long... params) {

            // The parameter is the page index, so page 3 becomes offset 30.
            return queryPage(params[0] * 10);
        }

    }

    /**
     * Maps the register and sub-register positions to a table, a disease code and a search key,
     * and records the current screen, register and sub-register passed on when a name is clicked;
     * busy is set first so any later call returns until the page is drawn.
     */
    private void openRegister(String spinner) {
        if (busy) {
            return;
        }
        busy = true;

        switch (careAreaIndex) {
            case 5:
                // Every register starts as screen 1, and the general register keeps that value.
                currentScreen = 1;
                switch (registerIndex) {
                    case 1: // General

                        // Each general sub-register position has its own search key in the
                        // health_record table, under the general disease code.
                        switch (subRegisterIndex) {
                            case 1:
                                currentSubRegister = 1;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("General"), "911");
                                break;

                            case 2:
                                currentSubRegister = 2;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("General"), "912");
                                break;

                            case 3:
                                currentSubRegister = 3;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("General"), "915");
                                break;

                            case 4:
                                currentSubRegister = 4;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("General"), "913");
                                break;

                            case 5:
                                currentSubRegister = 5;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("General"), "914");
                                break;
                        }
                        break;
                    case 2: // oral
                        currentScreen = 2;
                        currentRegister = 1;
                        switch (subRegisterIndex) {
                            case 1:
                                currentSubRegister = 1;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Oral"), "111");
                                break;

                            case 2:
                                currentSubRegister = 2;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Oral"), "112");
                                break;

                            case 3:
                                currentSubRegister = 3;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Oral"), "113");
                                break;
                        }
                        break;
                    case 3: // Breast
                        currentScreen = 2;
                        currentRegister = 2;
                        switch (subRegisterIndex) {
                            case 1:
                                currentSubRegister = 1;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Breast"), "211");
                                break;

                            case 2:
                                currentSubRegister = 2;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Breast"), "212");
                                break;

                            case 3:
                                currentSubRegister = 3;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Breast"), "213");
                                break;
                        }
                        break;
                    case 4: // Cervical
                        currentScreen = 2;
                        currentRegister = 3;
                        switch (subRegisterIndex) {
                            case 1:
                                currentSubRegister = 1;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Cervical"), "311");
                                break;

                            case 2:
                                currentSubRegister = 2;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Cervical"), "312");
                                break;

                            case 3:
                                currentSubRegister = 3;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Cervical"), "313");
                                break;

                            case 4:
                                currentSubRegister = 3;
                                startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Cervical"), "314");
                                break;
                        }
                        break;

                    // Hypertension and diabetes have one fixed search key each and no
                    // sub-register.
                    case 5: // Hypertension
                        currentScreen = 5;
                        startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Hypertension"), "511");
                        break;

                    case 6: // Diabetes
                        currentScreen = 6;
                        startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Diabetes"), "611");
                        break;

                    // The follow-up register passes an empty search key, so the query has no data
                    // filter and the column map is keyed by the follow-up disease code.
                    case 7: // Follow-up
                        currentScreen = 7;
                        startSearch("health_record", "" + ScreeningUtils.diseaseCodes.get("Follow-Up"), "");
                        break;
                }
                break;
        }
    }


    /**
     * Builds a zero-padded year-month-day string; Calendar months start at 0, hence the increment,
     * so month index 2 and day 5 give "-03-05".
     */
    private String formatDate(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        month++;
        String monthNew = String.valueOf(month);
        String dayNew = String.valueOf(day);
        if (month / 10 == 0)
            monthNew = "0" + month;

        if (day / 10 == 0)
            dayNew = "0" + day;

        String formattedDate = year + "-" + monthNew + "-" + dayNew;
        return formattedDate;
    }

    /**
     * Inflates the layout, resets the care area to 5, builds the views, and then applies any
     * arguments: an individual id and spinner entries chosen by their label text through each
     * adapter's getPosition.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.register_summary,
                container, false);
        try {
            careAreaIndex = 5;
            initViews(fragmentView);
        } catch (IOException e) {
            e.getMessage();
            new ErrorLogger("IO Exception", e);
        }
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("cphm_id"))
                selectedCphmId = args.getString("cphm_id");

            if (args.containsKey("careArea"))
                registerSpinner.setSelection(registerAdapter.getPosition(args.getString("careArea")));

            if (args.containsKey("subRegister") && ! args.getString("subRegister").isEmpty())
                subRegisterSpinner.setSelection(subRegisterAdapter.getPosition(args.getString("subRegister")));

            if (args.containsKey("screeningStatus"))
                statusSpinner.setSelection(statusAdapter.getPosition(args.getString("screeningStatus")));
        }
        return fragmentView;
    }

    /**
     * Reads the whole column map asset as UTF-8 text, using a buffer sized from available() and
     * reading until read returns 0 or -1; on an I/O error it logs and returns null.
     */
    public String readColumnMapFile(Context context) {
        String content = null;
        InputStream stream = null;
        AssetManager am = context.getAssets();
        try {
            stream = am.open("column_map_file.txt");
            int size = stream.available();
            byte[] buffer = new byte[size];

            while (stream.read(buffer) > 0) ;

            stream.close();
            // byte buffer into a string
            content = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            new ErrorLogger("IO Exception", ioe);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                    new ErrorLogger("IO Exception", e);
                }
        }
        return content;
    }

    /**
     * Copies the JSON object stored under the given key into a plain map only the first time that
     * key is seen; a missing key is logged and leaves the cache unchanged.
     */
    public void cacheColumnMap(String screeningID) {
        JSONObject columnMapJson1;
        try {
            columnMapJson1 = columnMapJson.getJSONObject(screeningID);
            if (columnMaps.get(screeningID) == null) {
                HashMap<String, String> columnMap = new HashMap<String, String>();
                Iterator<String> keys = columnMapJson1.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    columnMap.put(k,
                            columnMapJson1.optString(k) == null ? ""
                                    : columnMapJson1.optString(k));
                }
                columnMaps.put(screeningID, columnMap);
            }
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception "+screeningID,e);
        }
    }
}
