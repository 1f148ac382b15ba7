/*
 * Builds a paged, filterable worklist of due follow-up and screening tasks from the local
 * SQLCipher database and draws it as a table of ten rows per page. A click on a category tile or
 * on the search button replaces the shared data list and starts LoadTask. Its background step runs
 * one or more populate methods, and each of them appends row maps to data and sets its own
 * category count field. When the task finishes, onPostExecute writes the counts, rebuilds the
 * header in the category colour, computes the page count and calls updatePage. updatePage sorts
 * the rows by date and passes one ten-row slice to buildTableRows. The populate methods read the
 * name, village, disease and gender filters from the views each time they run, so those selections
 * must be in place before a load starts.
 */
package app.report;

import app.util.GenderFilter;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.records.FacilityLevel;

import app.util2.AppConstants;
import app.util2.FontLoader;
import app.util2.ScreenNavigator;
import app.util2.SessionPrefs;
import app.util2.ListSortKt;
import app.util2.ScreeningUtils;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.screening3.ScreeningQueryKt;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.photograph;

import logging.ErrorLogger;

public class ReportFragment extends Fragment {
    /**
     * Taken from the activity singleton when the fragment object is constructed, before any view
     * exists. Every raw query in the populate methods runs against this handle.
     */
    private SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
    View rootView;
    /**
     * ORMLite DAO that buildTableRows uses to fetch each row's photo. It is assigned in init, so
     * rows cannot be built before init has run.
     */
    private RuntimeExceptionDao<photograph, Integer> photographDao;
    private EditText search_name;
    private Spinner search_village;
    private Spinner search_disease;
    private Spinner cancer_db_gender_change;
    /**
     * Gender filter index taken from the gender spinner. Values 1, 2 and 3 add a gender_id
     * condition of M, F or O to the SQL; 0, or any other value, adds no gender condition at all.
     */
    private int gender_selected = 0;
    private TableLayout search_patient_resultSet;
    private TableLayout search_patient_resultSet_header;
    /**
     * Shared row list. Each populate method appends one map per result row, keyed by strings such
     * as cphm_id, UKEY, NAME, DATE, DISEASE, GROUP, ACTION and TYPE, which buildTableRows reads
     * back. Click handlers replace the list before each load, the background task fills it, and
     * onPostExecute and updatePage read it on the UI thread.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private TextView search_result_back;
    private TextView search_result_next;
    private TextView search_result_info;
    private RelativeLayout individual_search_nextPage_viewgroup;
    /**
     * Holds a color resource id, not an ARGB value, and build_header resolves it against the
     * activity's resources. Each category handler sets its own id before loading.
     */
    int header_color = R.color.nav_bar_color;
    /**
     * Category passed to LoadTask. 0 runs all loaders, 1 runs populateRiskFollow, 2 runs
     * populateDiseaseFollowUp, 3 keeps the screening rows without the profile rows, and 4 keeps
     * only the profile rows.
     */
    int report_type = 0;
    private TextView priorityCount;
    private TextView generalCount;
    private TextView screeningCount;
    private TextView followupCount;
    private TextView allCount;
    /**
     * Row counts per category shown in the tiles. Each one is overwritten only when the populate
     * method that owns it runs; otherwise it keeps its last value.
     */
    private int priorityCountInt = 0;
    private int generalCountInt = 0;
    private int screeningCountInt = 0;
    private int profileCountInt = 0;
    /**
     * Progress dialog created in onPreExecute and dismissed at the end of onPostExecute.
     */
    private ProgressDialog pDialog;
    /**
     * Zero-based index of the page on screen. Page n shows sorted rows 10n through 10n+9.
     */
    private int pageSliceNumber = 0;
    /**
     * Total number of pages, computed as the ceiling of countResult divided by ten in
     * onPostExecute.
     */
    private int pageNumber = 0;
    /**
     * Number of rows in data after the most recent load. It caps the upper bound shown in the page
     * label.
     */
    private int countResult = 0;
    /**
     * Spinner positions received in the fragment arguments and re-applied in init. Each stays 0
     * when its key is absent.
     */
    private int saved_selected_gender_pos = 0;
    private int saved_selected_disease_pos = 0;
    private int saved_selected_village_pos = 0;
    private Context appContext;

    /**
     * Renders page currentScreen of rows into the result table and first removes any rows drawn
     * earlier. The first loop copies indices from currentScreen*10 up to, but not including,
     * (currentScreen+1)*10, and stops early at the end of the list. With 25 rows, screen 2 copies
     * indices 20 to 24, and screen 3 copies nothing, which leaves the table empty. Each copied map
     * becomes one TableRow holding a photo, a name block, and village, disease, group and date
     * cells.
     */
    private void buildTableRows(List<HashMap<String, String>> rows, int currentScreen) {
        search_patient_resultSet.removeAllViews();
        List<HashMap<String, String>> currentScreenRows = new ArrayList<>();
        for (int i = currentScreen * 10; i < rows.size() && i < (currentScreen + 1) * 10; i++) {
            currentScreenRows.add(rows.get(i));
        }

        // Row views are created with the activity singleton as their context rather than the
        // fragment's host, so the activity must be alive while a page is drawn.
        for (int i = 0; i < currentScreenRows.size(); i++) {
            TableRow rowItem = new TableRow(MainActivity.getInstance2());
            // Every row fills the width with a fixed height of 90 and margins of 10 on the sides
            // and bottom. The height matches the 80 by 90 photo cell added below.
            TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 90, 10f);
            layoutParams.setMargins(10, 0, 10, 10);
            rowItem.setLayoutParams(layoutParams);

            // These keys must match the ones the populate methods put. A key that a query path
            // never sets comes back null; the daily screening rows, for example, have no UKEY, and
            // openPatient turns such nulls into empty strings.
            String indID = currentScreenRows.get(i).get("cphm_id");
            String ukey = currentScreenRows.get(i).get("UKEY");
            String name = currentScreenRows.get(i).get("NAME");
            String village = currentScreenRows.get(i).get("VILLAGE");
            String age = currentScreenRows.get(i).get("AGE");
            String targetDate = currentScreenRows.get(i).get("DATE");
            String diseaseId = currentScreenRows.get(i).get("DISEASE");
            // An empty disease id is shown as "-". Otherwise the stored id is parsed as an int and
            // looked up by value in ScreeningUtils.diseaseCodes, and the matching key is both
            // shown in the disease cell and passed to openPatient.
            String disease = diseaseId.isEmpty() ? "-" : ScreeningUtils.findKeyByValue(ScreeningUtils.diseaseCodes, Integer.parseInt(currentScreenRows.get(i).get("DISEASE")));
            String group = currentScreenRows.get(i).get("GROUP");
            String action = currentScreenRows.get(i).get("ACTION");
            // The populate methods always store TYPE as a decimal string from 0 to 10 that marks
            // which query produced the row. It reaches openPatient unchanged.
            int finalType = Integer.parseInt(currentScreenRows.get(i).get("TYPE"));
            String finalwID = currentScreenRows.get(i).get("WORK_FLOW_ID");
            // Falls back to -1 when WORK_FLOW_ID is absent or empty, so Integer.parseInt only ever
            // receives a non-empty value.
            int finalworkflowID = ((finalwID != null) && !finalwID.isEmpty()) ? Integer.parseInt(currentScreenRows.get(i).get("WORK_FLOW_ID")) : -1;

            ImageView photo = new ImageView(MainActivity.getInstance2());
            TableRow.LayoutParams photoParams = new TableRow.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 3f);
            photo.setLayoutParams(photoParams);

            // Fetches the individual's type 1 photographs whose ind_state is null or not 2. The
            // raw clause spells out the null case because in SQL a comparison with NULL is never
            // true, so a plain inequality would drop rows with no state. Only the first result is
            // used.
            List<photograph> photolist = null;
            try {
                photolist = photographDao
                        .queryBuilder().where().eq("individual_id", indID).and()
                        .raw("( ind_state IS NULL OR ind_state != 2)")
                        .and().eq("type", 1).query();

            } catch (SQLException e) {
                // A database failure is rethrown unchecked, which stops drawing the whole page
                // rather than skipping this one photo.
                throw new RuntimeException(e);
            }

            // A stored photo is used only when its byte array is longer than one byte. A null,
            // empty or single-byte array falls through to the placeholder branch.
            if (photolist != null && !photolist.isEmpty() && photolist.get(0).getPhoto() != null && photolist.get(0).getPhoto().length > 1) {
                photo.setImageBitmap(BitmapFactory.decodeByteArray(photolist.get(0).getPhoto(), 0, photolist.get(0).getPhoto().length));
                rowItem.addView(photo, 80, 90);
            } else {
                // The placeholder drawable's bitmap is encoded as JPEG at quality 100 and decoded
                // again, which gives each row a newly decoded Bitmap. A fresh ImageView is created
                // for it, and addView with width 80 and height 90 sizes the photo in either
                // branch.
                Bitmap bm = ((BitmapDrawable) MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new)).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] imageInByte = stream.toByteArray();
                bm = BitmapFactory.decodeByteArray(imageInByte, 0, imageInByte.length);
                photo = new ImageView(MainActivity.getInstance2());
                photo.setImageBitmap(bm);
                rowItem.addView(photo, 80, 90);
            }

            // The name cell stacks the bold, dark blue name above a horizontal strip of age,
            // gender and marital status. Its weight of 3 matches the village, disease and group
            // cells.
            TableRow.LayoutParams nameParams = new TableRow.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 3f);
            nameParams.setMargins(0, 0, 0, 0);
            LinearLayout nameLayout = new LinearLayout(MainActivity.getInstance2());
            nameLayout.setOrientation(LinearLayout.VERTICAL);
            nameLayout.setLayoutParams(nameParams);
            nameLayout.setPadding(10, 0, 5, 0);
            nameLayout.setGravity(Gravity.CENTER_VERTICAL);

            TextView nameTV = new TextView(MainActivity.getInstance2());
            nameTV.setGravity(Gravity.LEFT);
            nameTV.setTextSize(15);
            nameTV.setText(name);
            nameTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
            nameTV.setTextColor(Color.parseColor("#002984"));
            nameLayout.addView(nameTV);

            LinearLayout demoDetails = new LinearLayout(MainActivity.getInstance2());
            demoDetails.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams detailsParams = new LinearLayout.
                    LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            detailsParams.setMargins(0, 10, 0, 0);
            demoDetails.setLayoutParams(detailsParams);

            TextView ageTV = new TextView(MainActivity.getInstance2());
            ageTV.setTextSize(15);
            ageTV.setTextColor(Color.BLACK);
            ageTV.setText(age);
            demoDetails.addView(ageTV);

            // The divider is 1 pixel wide and 30 high with 2-pixel side margins. The second
            // divider reuses the same dv LayoutParams object.
            View vline1 = new View(MainActivity.getInstance2());
            LinearLayout.LayoutParams dv = new LinearLayout.LayoutParams(1,
                    30);
            dv.setMargins(2, 0, 2, 0);
            vline1.setLayoutParams(dv);
            vline1.setBackgroundColor(Color.parseColor("#8a8a85"));
            demoDetails.addView(vline1);

            TextView genderTV = new TextView(MainActivity.getInstance2());
            genderTV.setTextSize(15);
            genderTV.setTextColor(Color.BLACK);
            // Gender and marital status go through the same helper; the flag is true for the
            // GENDER value and false for MSTATUS. A null value leaves the cell blank but keeps its
            // place in the strip.
            if (currentScreenRows.get(i).get("GENDER") != null)
                genderTV.setText(ScreeningUtils.getGenderOrMaritalLabel(currentScreenRows.get(i).get("GENDER"), true));
            demoDetails.addView(genderTV);

            View vline2 = new View(MainActivity.getInstance2());
            vline2.setLayoutParams(dv);
            vline2.setBackgroundColor(Color.parseColor("#8a8a85"));
            demoDetails.addView(vline2);

            TextView statusTV = new TextView(MainActivity.getInstance2());
            statusTV.setTextSize(15);
            statusTV.setTextColor(Color.BLACK);
            if (currentScreenRows.get(i).get("MSTATUS") != null)
                statusTV.setText(ScreeningUtils.getGenderOrMaritalLabel(currentScreenRows.get(i).get("MSTATUS"), false));
            demoDetails.addView(statusTV);

            nameLayout.addView(demoDetails);
            rowItem.addView(nameLayout);

            // The village, disease and group cells share weight 3 and the date cell has weight 2,
            // so the columns line up across rows that all use these same weights.
            TextView villageTV = new TextView(MainActivity.getInstance2());
            villageTV.setLayoutParams(new TableRow.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 3f));
            villageTV.setPadding(15, 0, 5, 0);
            villageTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            villageTV.setTextSize(15);
            villageTV.setText(village);
            villageTV.setTextColor(Color.BLACK);
            rowItem.addView(villageTV);

            TextView diseaseTV = new TextView(MainActivity.getInstance2());
            diseaseTV.setLayoutParams(new TableRow.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 3f));
            diseaseTV.setPadding(5, 0, 5, 0);
            diseaseTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            diseaseTV.setTextSize(15);
            diseaseTV.setTextColor(Color.BLACK);
            diseaseTV.setText(disease);
            rowItem.addView(diseaseTV);

            TextView actionTV = new TextView(MainActivity.getInstance2());
            actionTV.setLayoutParams(new TableRow.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 3f));
            actionTV.setPadding(5, 0, 5, 0);
            actionTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            actionTV.setTextSize(15);
            actionTV.setTextColor(Color.BLACK);
            // This cell sits under the action header but shows the GROUP text; ACTION is used only
            // to choose the date pattern and is passed to openPatient.
            actionTV.setText(group);
            rowItem.addView(actionTV);

            TextView dateTV = new TextView(MainActivity.getInstance2());
            TableRow.LayoutParams dateParams = new TableRow.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 2f);
            dateParams.setMargins(5, 0, 0, 0);
            dateTV.setLayoutParams(dateParams);
            dateTV.setPadding(5, 0, 5, 0);
            dateTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dateTV.setTextSize(15);
            dateTV.setTextColor(Color.BLACK);
            // The parse pattern depends on the row. A group of "First Screening" or an action of
            // "Rescreening", in any letter case, is parsed as yyyy-MM-dd, and every other row as
            // dd-MM-yyyy; both are shown as dd-MM-yyyy. The SQL loaders in this class already emit
            // dueDate through strftime('%d-%m-%Y'), so their rows take the second pattern and are
            // reformatted to the same text.
            if (targetDate != null) {
                DateFormat dfInput;
                if (group.equalsIgnoreCase("First Screening") || action.equalsIgnoreCase("Rescreening"))
                    dfInput = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                else
                    dfInput = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

                DateFormat dfOutput = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
                try {
                    dateTV.setText(dfOutput.format(dfInput.parse(targetDate)));
                } catch (ParseException e) {
                    new ErrorLogger("Date Parse Exception", e);
                }
            }
            rowItem.addView(dateTV);

            // Effectively final copies captured by the click lambda. Only the name text is made
            // clickable, not the whole row.
            String finalDisease = disease;
            String finalAction = action;
            nameTV.setClickable(true);
            nameTV.setOnClickListener(v -> openPatient(indID, finalDisease, ukey, group, finalAction, finalType, finalworkflowID, v));

            search_patient_resultSet.addView(rowItem);
        }
    }

    /**
     * Rebuilds the header table with a single row of five bold column titles. It hides the soft
     * keyboard first, and it runs after every load, including loads started by the search button.
     * The header weights 1, 0.8, 0.9, 0.9 and 0.5 are set here on their own, separately from the
     * weights the data rows use in buildTableRows.
     */
    private void build_header(int color) {
        SessionPrefs.hideKeyboard();
        search_patient_resultSet_header.removeAllViews();

        TableRow row_head = new TableRow(MainActivity.getInstance2());
        TableRow.LayoutParams headerParan = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 50, 20f);
        headerParan.setMargins(12, 0, 12, 0);
        row_head.setLayoutParams(headerParan);
        row_head.setPadding(0, 20, 0, 20);

        TextView detailsTV = new TextView(MainActivity.getInstance2());
        detailsTV.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1f));
        detailsTV.setPadding(10, 0, 5, 0);
        detailsTV.setTextSize(15);
        detailsTV.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
        detailsTV.setTextColor(R.color.black);
        detailsTV.setText(MainActivity.getInstance2().getString(R.string.report_patient_details));
        row_head.addView(detailsTV);

        TextView villageTV = new TextView(MainActivity.getInstance2());
        villageTV.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 0.8f));
        villageTV.setPadding(5, 0, 5, 0);
        villageTV.setTextSize(15);
        villageTV.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
        villageTV.setTextColor(R.color.black);
        villageTV.setText(MainActivity.getInstance2().getString(R.string.villageName));
        row_head.addView(villageTV);

        TextView diseaseTV = new TextView(MainActivity.getInstance2());
        diseaseTV.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 0.9f));
        diseaseTV.setPadding(5, 0, 5, 0);
        diseaseTV.setTextSize(15);
        diseaseTV.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
        diseaseTV.setTextColor(R.color.black);
        diseaseTV.setText(MainActivity.getInstance2().getString(R.string.report_disease));
        row_head.addView(diseaseTV);

        TextView actionTV = new TextView(MainActivity.getInstance2());
        actionTV.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 0.9f));
        actionTV.setPadding(5, 0, 5, 0);
        actionTV.setTextSize(15);
        actionTV.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
        actionTV.setTextColor(R.color.black);
        actionTV.setText(MainActivity.getInstance2().getString(R.string.report_action_point));
        row_head.addView(actionTV);

        TextView dateTV = new TextView(MainActivity.getInstance2());
        dateTV.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 0.5f));
        dateTV.setPadding(5, 0, 5, 0);
        dateTV.setTextSize(15);
        dateTV.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
        dateTV.setTextColor(R.color.black);
        dateTV.setText(MainActivity.getInstance2().getString(R.string.report_due_date));
        row_head.addView(dateTV);

        // The row background is resolved from the resource id passed in, so callers must pass an
        // R.color id such as header_color.
        row_head.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(color));
        search_patient_resultSet_header.addView(row_head);
    }

    /**
     * Loads the general follow-up category into data and sets generalCountInt to the number of
     * rows this call added. Four queries run in order: type E follow-ups from the PHC facility
     * over four weekly dates, type R follow-ups due today, controlled type M follow-ups over the
     * weekly dates, and type S or RS follow-ups due today. Each row gets a TYPE and GROUP and
     * ACTION texts taken from string resources.
     */
    private void populateDiseaseFollowUp() {
        List<HashMap<String, String>> filterList = new ArrayList<>();

        // The four comparison dates are today and exactly 7, 14 and 21 days before it, in
        // yyyy-MM-dd form to match DATE(due_date). A due date qualifies only when it falls on one
        // of those four days: one due 14 days ago matches minus_2, while one due 10 days ago
        // matches none.
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String currentDate = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        String minus_1 = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        String minus_2 = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        String minus_3 = sdf.format(calendar.getTime());


        // A gender_selected of 0, or any value outside 1 to 3, leaves genderType empty. The clause
        // is appended to the WHERE part of each base query, ahead of the shared filter suffix.
        String genderType = "";
        if (gender_selected == 0)
            genderType = "";
        else if (gender_selected == 1)
            genderType = " AND gender_id='M' ";
        else if (gender_selected == 2)
            genderType = " AND gender_id='F' ";
        else if (gender_selected == 3)
            genderType = " AND gender_id='O' ";

        // The name filter is added only when the text is not blank. Single quotes are doubled so
        // that an apostrophe in a name stays inside the SQL string literal and is matched as a
        // character.
        String name_like = "";
        if (!search_name.getText().toString().isEmpty() && search_name.getText().toString().trim().length() > 0)
            name_like = " AND i.name LIKE '%" + search_name.getText().toString().replace("'", "''") + "%'";

        // A selection containing "All", which init puts first in the list, skips the village
        // condition. Any other selection must equal the village name exactly.
        String village_name = "";
        if (!search_village.getSelectedItem().toString().isEmpty()
                && !search_village.getSelectedItem().toString().contains("All"))
            village_name = " AND v.name = '" + search_village.getSelectedItem().toString().replace("'", "''") + "'";

        // The disease spinner's position is looked up in the parallel report_disease_list_key
        // array, so that array and report_disease_list must stay aligned by index. A selection
        // containing "--" skips the filter. Otherwise the key is mapped through diseaseCodes to
        // the value compared against f.disease_type_id.
        String disease_code = "";
        if (!search_disease.getSelectedItem().toString().isEmpty()
                && !search_disease.getSelectedItem().toString().contains("--")) {
            String selected_disease_code = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, search_disease.getSelectedItemPosition()));
            disease_code = " AND f.disease_type_id = '" + String.valueOf(ScreeningUtils.diseaseCodes.get(selected_disease_code)) + "'";
        }

        // The filters are AND terms, so they have to come before "group by uKey". Grouping by the
        // follow-up id collapses the extra rows the left joins produce when an individual has
        // several matching photograph or id_mgmt rows, which leaves one row per follow-up.
        String ordergroup = " group by uKey";
        String groupby = name_like + village_name + disease_code + ordergroup;

        /*1. Priority General Screening Follow-Up*/
        String phcFollowup = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,f.reason from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE from_facility='" + FacilityLevel.PHC.getCode() + "'" +
                " AND completed=0 AND active=1 AND (" +
                "DATE(due_date) = '" + currentDate + "' OR " +
                "DATE(due_date) = '" + minus_1 + "' OR " +
                "DATE(due_date) = '" + minus_2 + "' OR " +
                "DATE(due_date) = '" + minus_3 + "')" +
                " AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + AppConstants.ScreeningCategory.E.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Matches follow-ups that are not completed, are active, have type E and come from the PHC
        // facility, are due today or 7, 14 or 21 days ago, belong to a screening with lost_follow
        // 0 or 2, and whose individual has ind_state 0 or null. Age is the difference of two
        // year.MMDD numbers cast to an integer. With a 40-year gap, today's .0610 minus a
        // birthday's .0612 gives 39.9998, which truncates to 39, so a birthday not yet reached
        // this year is not counted.
        Cursor phcCursor = db.rawQuery(phcFollowup + groupby, null);
        // Each cursor is read with moveToFirst followed by a do-while, so an empty result adds no
        // rows. The cursor is closed once it has been read.
        if (phcCursor != null) {
            if (phcCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", phcCursor.getString(phcCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", phcCursor.getString(phcCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", phcCursor.getString(phcCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", phcCursor.getString(phcCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", phcCursor.getString(phcCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", phcCursor.getString(phcCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", phcCursor.getString(phcCursor.getColumnIndexOrThrow("disease_type_id")));
                    // The follow-up's reason is appended after a space to both the GROUP and the
                    // ACTION resource texts.
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_special) +
                            " " + phcCursor.getString(phcCursor.getColumnIndexOrThrow("reason")));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_special_action) +
                            " " + phcCursor.getString(phcCursor.getColumnIndexOrThrow("reason")));
                    map.put("PRIORITY", "TRUE");
                    // TYPE 4 marks rows from this query. Each map goes both to data for display
                    // and to the local filterList, which exists only to count this method's rows.
                    map.put("TYPE", String.valueOf(4));
                    map.put("GENDER", phcCursor.getString(phcCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", phcCursor.getString(phcCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (phcCursor.moveToNext());
            }
            phcCursor.close();
        }
        /*End Of Priority Follow-Up*/

        /*2. General Follow-Up*/
        /*2a. Risk Flagged*/
        String riskFilter = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1 AND DATE(due_date) = '" + currentDate + "'" +
                " AND f.type = '" + AppConstants.ScreeningCategory.R.toString() + "'" +
                genderType;
        // Type R follow-ups to the subcenter that are due today only. This query has no
        // lost_follow or ind_state condition, and its rows get TYPE 1.
        Cursor riskCursor = db.rawQuery(riskFilter + groupby, null);
        if (riskCursor != null) {
            if (riskCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", riskCursor.getString(riskCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", riskCursor.getString(riskCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", riskCursor.getString(riskCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", riskCursor.getString(riskCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", riskCursor.getString(riskCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", riskCursor.getString(riskCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", riskCursor.getString(riskCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_risk));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_risk_action));
                    map.put("TYPE", String.valueOf(1));
                    map.put("GENDER", riskCursor.getString(riskCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", riskCursor.getString(riskCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (riskCursor.moveToNext());
            }
            riskCursor.close();
        }
        /*2b. Monthly Followed*/
        String monthlyFollow = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1 AND (" +
                "DATE(due_date) = '" + currentDate + "' OR " +
                "DATE(due_date) = '" + minus_1 + "' OR " +
                "DATE(due_date) = '" + minus_2 + "' OR " +
                "DATE(due_date) = '" + minus_3 + "')" +
                " AND s.controlled =1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + AppConstants.ScreeningCategory.M.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Type M follow-ups to the subcenter over the four weekly dates, limited to screenings
        // with controlled 1. populateRiskFollow reads the same type with controlled 0, so a
        // follow-up falls into only one of the two lists. Rows get TYPE 0.
        Cursor monthlyCursor = db.rawQuery(monthlyFollow + groupby, null);
        if (monthlyCursor != null) {
            if (monthlyCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_monthly));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_monthly_action));
                    map.put("TYPE", String.valueOf(0));
                    map.put("GENDER", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", monthlyCursor.getString(monthlyCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (monthlyCursor.moveToNext());
            }
            monthlyCursor.close();
        }
        /*2c. Referred Talked*/
        String referredTalked = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1 AND DATE(due_date) = '" + currentDate + "'" +
                " AND f.type IN ('" + AppConstants.ScreeningCategory.S.toString() + "','" + AppConstants.ScreeningCategory.RS.toString() + "' ) AND (i.ind_state = 0 OR i.ind_state is NULL) " +
                genderType;
        // Type S and RS follow-ups to the subcenter that are due today. Both types get TYPE 2 and
        // the same referred texts.
        Cursor referredCursor = db.rawQuery(referredTalked + groupby, null);
        if (referredCursor != null) {
            if (referredCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", referredCursor.getString(referredCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", referredCursor.getString(referredCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", referredCursor.getString(referredCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", referredCursor.getString(referredCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", referredCursor.getString(referredCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", referredCursor.getString(referredCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", referredCursor.getString(referredCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_referred));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_referred_action));
                    map.put("TYPE", String.valueOf(2));
                    map.put("GENDER", referredCursor.getString(referredCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", referredCursor.getString(referredCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (referredCursor.moveToNext());
            }
            referredCursor.close();
        }
        /*End General Follow-Up*/
        generalCountInt = filterList.size();
    }

    /**
     * Loads the screening rows and the profile rows, all due today. Five sources run in order:
     * type P, type CS, the daily query built by ScreeningQueryKt, type CBAC and type CP. The
     * profile (CP) rows must come last, because the counts at the end and the category 3 and 4
     * slicing in LoadTask split data at the point where they begin.
     */
    private void populateScreeningFollow() {
        List<HashMap<String, String>> filterList = new ArrayList<>();
        // Stays empty unless a disease is selected. For the daily query it holds the list key
        // itself, while the SQL queries here use the diseaseCodes value for that key.
        String diseaseId = "";

        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Only today's date is needed here; none of these queries looks back over past weeks.
        String currentDate = sdf.format(calendar.getTime());
        String name_like = "";
        if (!search_name.getText().toString().isEmpty() && search_name.getText().toString().trim().length() > 0)
            name_like = " AND i.name LIKE '%" + search_name.getText().toString().replace("'", "''") + "%'";
        String village_name = "";
        if (!search_village.getSelectedItem().toString().isEmpty()
                && !search_village.getSelectedItem().toString().contains("All"))
            village_name = " AND v.name = '" + search_village.getSelectedItem().toString().replace("'", "''") + "'";
        String disease_code = "";
        if (!search_disease.getSelectedItem().toString().isEmpty()
                && !search_disease.getSelectedItem().toString().contains("--")) {
            String selected_disease_code = String
                    .valueOf(ScreeningUtils.getArrayItem(
                            MainActivity.getInstance2(),
                            R.array.report_disease_list_key,
                            search_disease.getSelectedItemPosition()));
            disease_code = " AND f.disease_type_id = '"
                    + String.valueOf(ScreeningUtils.diseaseCodes
                    .get(selected_disease_code)) + "'";
        }
        // Same filter suffix as in the other populate methods. It is appended after the base query
        // and its gender clause.
        String ordergroup = " group by uKey";
        String groupby = name_like + village_name + disease_code + ordergroup;

        String genderType = "";
        if (gender_selected == 0)
            genderType = "";
        else if (gender_selected == 1)
            genderType = " AND gender_id='M' ";
        else if (gender_selected == 2)
            genderType = " AND gender_id='F' ";
        else if (gender_selected == 3)
            genderType = " AND gender_id='O' ";

    /*1. Priority Screening Follow-Up*/
        String priorityScreeningFollow = "select i.id as indId,f.id as uKey,i.name,i.marital_status," +
                "i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - " +
                "strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate," +
                "disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1" +
                " AND DATE(due_date) = '" + currentDate + "'" +
                " AND f.type ='" + AppConstants.ScreeningCategory.P.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Each query text is printed to standard output before it runs.
        System.out.println("Priority Screening " + priorityScreeningFollow);
        // Type P follow-ups due today. Every screening-category row, from this query through CBAC,
        // gets TYPE 10, so only GROUP and ACTION tell them apart.
        Cursor priorityCursor = db.rawQuery(priorityScreeningFollow + groupby, null);
        if (priorityCursor != null) {
            if (priorityCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_screening_follow));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
                    map.put("TYPE", String.valueOf(10));
                    map.put("GENDER", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", priorityCursor.getString(priorityCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (priorityCursor.moveToNext());
            }
            priorityCursor.close();
        }

    /*2. Screening Follow-Up*/
    /*2a. Complete ANM Screening*/
        String anmScreeningFollow = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id," +
                "v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1" +
                " AND DATE(due_date) = '" + currentDate + "'" +
                " AND f.type ='" + AppConstants.ScreeningCategory.CS.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        System.out.println("Complete Screening " + anmScreeningFollow);
        // Type CS follow-ups due today. Both GROUP and ACTION take the screening_follow text.
        Cursor cursor = db.rawQuery(anmScreeningFollow + groupby, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.screening_follow));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
                    map.put("TYPE", String.valueOf(10));
                    map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    /*2b. Daily Screening*/

        if (!search_disease.getSelectedItem().toString().isEmpty()
                && !search_disease.getSelectedItem().toString().contains("--"))
            diseaseId = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.report_disease_list_key, search_disease.getSelectedItemPosition()));

        // The daily query is assembled by ScreeningQueryKt from separate clauses instead of the
        // groupby suffix: due today, name, village, the disease key, the GenderFilter clause for
        // the same gender_selected index, and the SCKey session preference. Its result columns
        // have their own names, which are read below.
        String dailyReScreen = ScreeningQueryKt.buildScreeningQuery(
                ScreeningQueryKt.dueTodayFilter(),
                ScreeningQueryKt.nameFilter(search_name.getText().toString()),
                ScreeningQueryKt.villageFilter(search_village.getSelectedItem().toString()),
                ScreeningQueryKt.diseaseFilter(diseaseId),
                GenderFilter.genderIdClause(gender_selected),
                SessionPrefs.getStringPreference("SCKey")
        );

        System.out.println("Daily Report Re-Screening == " + " " + dailyReScreen);
        // Maps the daily query's own columns onto the shared keys. No UKEY is set, so these rows
        // reach openPatient with an empty key. GROUP and ACTION both hold screening_status, and
        // that text decides which date pattern buildTableRows parses with.
        Cursor cursor2 = db.rawQuery(dailyReScreen, null);
        if (cursor2 != null) {
            if (cursor2.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", cursor2.getString(cursor2.getColumnIndexOrThrow("ind_id")));
                    map.put("NAME", cursor2.getString(cursor2.getColumnIndexOrThrow("ind_name")));
                    map.put("VILLAGE", cursor2.getString(cursor2.getColumnIndexOrThrow("ind_village_name")));
                    map.put("AGE", cursor2.getString(cursor2.getColumnIndexOrThrow("age")));
                    map.put("DATE", cursor2.getString(cursor2.getColumnIndexOrThrow("screening_due_date")));
                    map.put("DISEASE", cursor2.getString(cursor2.getColumnIndexOrThrow("screening_type_id")));
                    map.put("GROUP", cursor2.getString(cursor2.getColumnIndexOrThrow("screening_status")));
                    map.put("ACTION", cursor2.getString(cursor2.getColumnIndexOrThrow("screening_status")));
                    map.put("TYPE", String.valueOf(10));
                    map.put("GENDER", cursor2.getString(cursor2.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", cursor2.getString(cursor2.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (cursor2.moveToNext());
            }
            cursor2.close();
        }
    /*2c. Re-fill CBAC & Re-Screen Hypertension & Diabetes*/
        String refillScreeningFollow = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id," +
                "v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1" +
                " AND DATE(due_date) = '" + currentDate + "'" +
                " AND f.type ='" + AppConstants.ScreeningCategory.CBAC.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        System.out.println("Re-fill CBAC & Re-Screening " + refillScreeningFollow);
        // Type CBAC follow-ups due today, with TYPE 10 and the refill text for both GROUP and
        // ACTION.
        Cursor refillCursor = db.rawQuery(refillScreeningFollow + groupby, null);
        if (refillCursor != null) {
            if (refillCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("cphm_id", refillCursor.getString(refillCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", refillCursor.getString(refillCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", refillCursor.getString(refillCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", refillCursor.getString(refillCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", refillCursor.getString(refillCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", refillCursor.getString(refillCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", refillCursor.getString(refillCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
                    map.put("TYPE", String.valueOf(10));
                    map.put("GENDER", refillCursor.getString(refillCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", refillCursor.getString(refillCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (refillCursor.moveToNext());
            }
            refillCursor.close();
        }
    /*3. Profile Follow-Up*/
        int rowsBeforeProfiles = filterList.size();
        // Type CP follow-ups due today. This query also joins screening to take the highest
        // workflow_action_id as w_id. Rows get TYPE 9, and the reason is appended to GROUP and
        // ACTION.
        String profileFollow = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,f.reason, v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,max(s.workflow_action_id) as w_id " +
                " from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join screening s on f.screening_id = s.id" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1" +
                " AND DATE(due_date) = '" + currentDate + "'" +
                " AND f.type ='" + AppConstants.ScreeningCategory.CP.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        System.out.println("Complete Profile " + profileFollow);
        Cursor profileCursor = db.rawQuery(profileFollow + groupby, null);
        if (profileCursor != null) {
            if (profileCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", profileCursor.getString(profileCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", profileCursor.getString(profileCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", profileCursor.getString(profileCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", profileCursor.getString(profileCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", profileCursor.getString(profileCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", profileCursor.getString(profileCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", profileCursor.getString(profileCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.profile_follow) + " " + profileCursor.getString(profileCursor.getColumnIndexOrThrow("reason")));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.profile_follow) + " " +profileCursor.getString(profileCursor.getColumnIndexOrThrow("reason")));
                    map.put("TYPE", String.valueOf(9));
                    map.put("GENDER", profileCursor.getString(profileCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", profileCursor.getString(profileCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (profileCursor.moveToNext());
            }
            profileCursor.close();
        }

        // The profile rows come last and form the profile category; the screening count covers
        // the queries before them, including the daily screening rows.
        profileCountInt = filterList.size() - rowsBeforeProfiles;
        // Example: 12 rows in total, of which 3 come from the profile query, give
        // rowsBeforeProfiles 9, so screeningCountInt becomes 9 and profileCountInt becomes 3.
        screeningCountInt = rowsBeforeProfiles;
    }

    /**
     * Loads the priority category and sets priorityCountInt to the number of rows it adds. Five
     * queries run in order: type M with controlled 0 over the four weekly dates; type LA and then
     * type LM for any due date up to today; type E from secondary or tertiary facilities over the
     * weekly dates; and type T with controlled 1 over the weekly dates.
     */
    private void populateRiskFollow() {
        List<HashMap<String, String>> filterList = new ArrayList<>();
        // Same four weekly dates as populateDiseaseFollowUp: today and 7, 14 and 21 days earlier.
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String currentDate = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        String minus_1 = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        String minus_2 = sdf.format(calendar.getTime());
        calendar.add(Calendar.DATE, -7);
        String minus_3 = sdf.format(calendar.getTime());

        String name_like = "";
        if (!search_name.getText().toString().isEmpty() && search_name.getText().toString().trim().length() > 0)
            name_like = " AND i.name LIKE '%" + search_name.getText().toString().replace("'", "''") + "%'";
        String village_name = "";
        if (!search_village.getSelectedItem().toString().isEmpty()
                && !search_village.getSelectedItem().toString().contains("All"))
            village_name = " AND v.name = '" + search_village.getSelectedItem().toString().replace("'", "''") + "'";
        String disease_code = "";
        if (!search_disease.getSelectedItem().toString().isEmpty()
                && !search_disease.getSelectedItem().toString().contains("--")) {
            String selected_disease_code = String
                    .valueOf(ScreeningUtils.getArrayItem(
                            MainActivity.getInstance2(),
                            R.array.report_disease_list_key,
                            search_disease.getSelectedItemPosition()));
            disease_code = " AND f.disease_type_id = '"
                    + String.valueOf(ScreeningUtils.diseaseCodes
                    .get(selected_disease_code)) + "'";
        }
        String ordergroup = " group by uKey";
        String groupby = name_like + village_name + disease_code + ordergroup;

        String genderType = "";
        if (gender_selected == 0)
            genderType = "";
        else if (gender_selected == 1)
            genderType = " AND gender_id='M' ";
        else if (gender_selected == 2)
            genderType = " AND gender_id='F' ";
        else if (gender_selected == 3)
            genderType = " AND gender_id='O' ";

    /*1. Priority Risk Follow-Up*/
    /*1a. Uncontrolled*/
        String priorityUnControll = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1 AND (" +
                "DATE(due_date) = '" + currentDate + "' OR " +
                "DATE(due_date) = '" + minus_1 + "' OR " +
                "DATE(due_date) = '" + minus_2 + "' OR " +
                "DATE(due_date) = '" + minus_3 + "')" +
                " AND s.controlled =0 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + AppConstants.ScreeningCategory.M.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Type M rows with controlled 0, marked PRIORITY and given TYPE 0. The controlled 1 rows
        // of the same type appear in populateDiseaseFollowUp, also with TYPE 0.
        Cursor uncontrolledCursor = db.rawQuery(priorityUnControll + groupby, null);
        if (uncontrolledCursor != null) {
            if (uncontrolledCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_uncontrolled));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_uncontrolled_action));
                    map.put("PRIORITY", "TRUE");
                    map.put("TYPE", String.valueOf(0));
                    map.put("GENDER", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", uncontrolledCursor.getString(uncontrolledCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (uncontrolledCursor.moveToNext());
            }
            uncontrolledCursor.close();
        }
		/*Follow up for Lost-To-Followup ANM Given Enabled List*/
        String anmLostFollowupDate = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1" +
                " AND DATE(due_date) <= '" + currentDate + "'" +
                " AND (s.lost_follow = 1 or s.lost_follow = 3) AND f.type = '" + AppConstants.ScreeningCategory.LA.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Unlike the weekly queries, these accept any due date up to and including today, so an
        // overdue row keeps appearing while it is neither completed nor inactive. Here lost_follow
        // must be 1 or 3. Rows get TYPE 2 and have no PRIORITY key.
        Cursor anmLostCursor = db.rawQuery(anmLostFollowupDate + groupby, null);
        if (anmLostCursor != null) {
            if (anmLostCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_lost_anm));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_lost_anm_action));
                    map.put("TYPE", String.valueOf(2));
                    map.put("GENDER", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", anmLostCursor.getString(anmLostCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (anmLostCursor.moveToNext());
            }
            anmLostCursor.close();
        }
		/*Follow up for Lost-To-Followup MO Given Enabled List*/
        String moLostFollowupDate = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill," +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1" +
                " AND DATE(due_date) <= '" + currentDate + "'" +
                " AND s.lost_follow = 2" +
                " AND f.type = '" + AppConstants.ScreeningCategory.LM.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Type LM rows with lost_follow exactly 2 and any due date up to today, given TYPE 2 and
        // PRIORITY. A screening with lost_follow 2 can also appear in the weekly queries, which
        // accept lost_follow 0 or 2.
        Cursor moLostCursor = db.rawQuery(moLostFollowupDate + groupby, null);
        if (moLostCursor != null) {
            if (moLostCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_lost_mo));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_lost_mo_action));
                    map.put("PRIORITY", "TRUE");
                    map.put("TYPE", String.valueOf(2));
                    map.put("GENDER", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", moLostCursor.getString(moLostCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (moLostCursor.moveToNext());
            }
            moLostCursor.close();
        }
	/*Follow up for any specialist given list*/
        String specWithFollowupDate = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,f.reason from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE (from_facility='" + FacilityLevel.SECONDARY.getCode() + "'" +
                " OR from_facility='" + FacilityLevel.TERTIARY.getCode() + "')" +
                "AND completed=0 AND active=1 AND (" +
                "DATE(due_date) = '" + currentDate + "' OR " +
                "DATE(due_date) = '" + minus_1 + "' OR " +
                "DATE(due_date) = '" + minus_2 + "' OR " +
                "DATE(due_date) = '" + minus_3 + "')" +
                " AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + AppConstants.ScreeningCategory.E.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Type E rows sent from secondary or tertiary facilities. populateDiseaseFollowUp takes
        // type E rows from the PHC facility, so the two lists split by source facility. Rows get
        // TYPE 3, with the reason appended to GROUP and ACTION.
        Cursor specCursor = db.rawQuery(specWithFollowupDate + groupby, null);
        if (specCursor != null) {
            if (specCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", specCursor.getString(specCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", specCursor.getString(specCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", specCursor.getString(specCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", specCursor.getString(specCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", specCursor.getString(specCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", specCursor.getString(specCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", specCursor.getString(specCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_follow_special) +
                            " " + specCursor.getString(specCursor.getColumnIndexOrThrow("reason")));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.priority_follow_special_action) +
                            " " + specCursor.getString(specCursor.getColumnIndexOrThrow("reason")));
                    map.put("PRIORITY", "TRUE");
                    map.put("TYPE", String.valueOf(3));
                    map.put("GENDER", specCursor.getString(specCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", specCursor.getString(specCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (specCursor.moveToNext());
            }
            specCursor.close();
        }

    /*2. Controlled*/
        String anmControllFollow = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id," +
                "v.name as vill,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age," +
                "strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo,cast(strftime('%Y.%m%d', 'now') - " +
                "strftime('%Y.%m%d', due_date) AS INT) as DIFF_DATE from individual i" +
                " left join follow_up f on f.individual_id = i.id" +
                " left join screening s on f.screening_id = s.id" +
                " left join photograph p on p.individual_id = i.id AND p.type=1" +
                " left join id_mgmt im on im.individual_id = i.id" +
                " left join family fm on i.family_id = fm.id" +
                " left join village v on fm.village_id = v.id" +
                " WHERE to_facility='" + FacilityLevel.SUBCENTER.getCode() + "'" +
                " AND completed=0 AND active=1 AND (" +
                "DATE(due_date) = '" + currentDate + "' OR " +
                "DATE(due_date) = '" + minus_1 + "' OR " +
                "DATE(due_date) = '" + minus_2 + "' OR " +
                "DATE(due_date) = '" + minus_3 + "')" +
                " AND s.controlled =1 AND (s.lost_follow=0 or s.lost_follow=2) AND f.type = '" + AppConstants.ScreeningCategory.T.toString() + "' AND (i.ind_state = 0 OR i.ind_state is NULL) " + genderType;
        // Type T rows with controlled 1 over the four weekly dates, given TYPE 5. DATEDIFF stores
        // DIFF_DATE, the whole years between the due date and today, found with the same year.MMDD
        // subtraction used for age.
        Cursor anmControllCursor = db.rawQuery(anmControllFollow + groupby, null);
        if (anmControllCursor != null) {
            if (anmControllCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("cphm_id", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("indId")));
                    map.put("UKEY", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("uKey")));
                    map.put("NAME", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("name")));
                    map.put("VILLAGE", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("vill")));
                    map.put("AGE", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("age")));
                    map.put("DATE", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("dueDate")));
                    map.put("DISEASE", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("disease_type_id")));
                    map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_monthly));
                    map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_treatment_review));
                    map.put("PRIORITY", "TRUE");
                    map.put("DATEDIFF", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("DIFF_DATE")));
                    map.put("TYPE", String.valueOf(5));
                    map.put("GENDER", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("gender_id")));
                    map.put("MSTATUS", anmControllCursor.getString(anmControllCursor.getColumnIndexOrThrow("marital_status")));
                    data.add(map);
                    filterList.add(map);
                } while (anmControllCursor.moveToNext());
            }
            anmControllCursor.close();
        }
        // Counts every row from all five queries, including the type LA rows that carry no
        // PRIORITY key.
        priorityCountInt = filterList.size();
    }

    /**
     * Binds the views, adapters and listeners of the inflated layout, then starts the first load
     * for report_type. Saved spinner positions are applied before the LoadTask starts, because the
     * populate methods read the current selections when they run.
     */
    private void init(View view) {
        this.rootView = view;
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        search_name = view.findViewById(R.id.search_Name);
        search_village = view.findViewById(R.id.search_village);
        // The village list gets "All" as its first entry so that position 0 always means no
        // village filter.
        String[] initArray = ScreeningUtils.getVillageNames(false);
        // "All" comes first, followed by the village names
        String[] villageData = new String[initArray.length + 1];
        villageData[0] = "All";

        int i = 1;
        for (String element : initArray) {
            villageData[i] = element;
            i++;
        }
        List<String> spinnerArrayList = new ArrayList<String>(
                Arrays.asList(villageData));
        // List.remove drops only the first "--Select--" entry, if the list has one. A villagePos
        // passed in the arguments refers to positions in this trimmed list.
        spinnerArrayList.remove("--Select--");
        villageData = spinnerArrayList.toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity().getApplicationContext(), R.layout.spinner_textview,
                villageData);
        search_village.setAdapter(adapter);
        // Re-applies the village chosen before navigation; position 0 keeps "All".
        search_village.setSelection(saved_selected_village_pos);
        search_disease = view.findViewById(R.id.search_disease);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                MainActivity.getInstance2(), R.array.report_disease_list,
                R.layout.spinner_textview);
        search_disease.setAdapter(adapter2);
        // Re-applies the disease chosen before navigation; position 0 keeps the first entry of
        // report_disease_list.
        search_disease.setSelection(saved_selected_disease_pos);
        cancer_db_gender_change = (Spinner) view.findViewById(R.id.cancer_db_gender_change);
        ArrayAdapter<CharSequence> adapter_gender = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.workplan_gender, R.layout.spinner_textview);
        cancer_db_gender_change.setAdapter(adapter_gender);
        // Only positions 1 to 3 are restored, the same three values the gender SQL filters handle.
        // Any other value leaves the spinner at its default and gender_selected at 0.
        if (saved_selected_gender_pos > 0 && saved_selected_gender_pos < 4) {
            gender_selected = saved_selected_gender_pos;
            cancer_db_gender_change.setSelection(saved_selected_gender_pos);
        }
        cancer_db_gender_change.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // This only updates the field. The list reloads on the next search or category
                // click, not on this change.
                gender_selected = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Spinner spinner_task_frequency = (Spinner) view
                .findViewById(R.id.spinner_task_frequency);
        ArrayAdapter<CharSequence> adapter2_spinner_task_frequency = ArrayAdapter
                .createFromResource(MainActivity.getInstance2(), R.array.freq_array,
                        R.layout.spinner_textview);
        spinner_task_frequency.setAdapter(adapter2_spinner_task_frequency);
        // Position 1 is selected before the listener is attached, and it is the one position the
        // listener ignores, so the screen opens without navigating away.
        spinner_task_frequency.setSelection(1);
        spinner_task_frequency
                .setOnItemSelectedListener(new OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int pos, long id) {
                        // Only non-zero positions go into the bundle, under the same keys
                        // onCreateView reads, so default selections are left out.
                        Bundle bundle = new Bundle();
                        if (search_village.getSelectedItemPosition() != 0)
                            bundle.putInt("villagePos", search_village.getSelectedItemPosition());
                        if (search_disease.getSelectedItemPosition() != 0)
                            bundle.putInt("diseasePos", search_disease.getSelectedItemPosition());
                        if (cancer_db_gender_change.getSelectedItemPosition() != 0)
                            bundle.putInt("genderPos", cancer_db_gender_change.getSelectedItemPosition());
                        // Position 0 shows screen 8 and position 2 shows screen 9 through the
                        // activity. Any other position does nothing.
                        switch (pos) {
                            case 0:
                                MainActivity.getInstance2().showScreen(8, bundle);
                                break;
                            case 2:
                                MainActivity.getInstance2().showScreen(9, bundle);
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
        ImageButton search_search = view.findViewById(R.id.search_search);
        // Search re-runs the current category with whatever filters are in the views at that
        // moment.
        search_search.setOnClickListener(this::onSearchClick);
        ImageButton screen_home = view.findViewById(R.id.screen_home);
        screen_home.setOnClickListener(ReportFragment::onHomeClick);
        search_patient_resultSet = view.findViewById(R.id.search_patient_resultSet);
        search_patient_resultSet_header = view.findViewById(R.id.search_patient_resultSet_header);
        individual_search_nextPage_viewgroup = view.findViewById(R.id.individual_search_nextPage_viewgroup);
        // The pager stays hidden until updatePage sets its visibility after the first load.
        individual_search_nextPage_viewgroup.setVisibility(View.GONE);
        search_result_back = view.findViewById(R.id.search_result_back);
        search_result_next = view.findViewById(R.id.search_result_next);
        search_result_back.setText(MainActivity.getInstance2().getResources().getString(R.string.back));
        search_result_next.setText(MainActivity.getInstance2().getResources().getString(R.string.next));
        search_result_back.setOnClickListener(this::onBackClick);
        search_result_next.setOnClickListener(this::onNextClick);
        search_result_info = view.findViewById(R.id.search_result_info);
        // The first load always starts on page index 0.
        pageSliceNumber = 0;
        allCount = view.findViewById(R.id.all_count);
        priorityCount = view.findViewById(R.id.priority_count);
        generalCount = view.findViewById(R.id.general_count);
        screeningCount = view.findViewById(R.id.screen_count);
        followupCount = view.findViewById(R.id.profile_count);
        LinearLayout list_all = view.findViewById(R.id.list_all_layout);
        // Each tile's click handler switches the category, colour and data list before loading
        // again.
        list_all.setOnClickListener(this::onAllClick);
        LinearLayout list_priority = view.findViewById(R.id.list_priority_layout);
        list_priority.setOnClickListener(this::onPriorityClick);
        LinearLayout list_general = view.findViewById(R.id.list_general_layout);
        list_general.setOnClickListener(this::onGeneralClick);
        LinearLayout list_screen = view.findViewById(R.id.list_screen_layout);
        list_screen.setOnClickListener(this::onScreenClick);
        LinearLayout list_complete = view.findViewById(R.id.list_complete_layout);
        list_complete.setOnClickListener(this::onCompleteClick);
        // The first load uses report_type, 0 unless it was changed earlier. onCreateView cleared
        // data before calling init, so the list starts empty.
        new LoadTask().execute(report_type);
    }

    /**
     * Passes the row's values to ScreenNavigator.openDiseaseScreen and replaces each null disease,
     * ukey, group or action with an empty string. indID, type and workflowid are passed through
     * unchanged.
     */
    private static void openPatient(String indID, String disease, String ukey, String group, String action,
                                    int type, int workflowid, View v) {
        ScreenNavigator.openDiseaseScreen(indID,
                disease != null ? disease : "",
                ukey != null ? ukey : "",
                group != null ? group : "",
                action != null ? action : "",
                type,
                workflowid);
    }

    /**
     * Resets data to a new list and returns to the first page, then reloads the current category
     * so rows from the previous load are dropped.
     */
    private void onSearchClick(View view) {
        data = new ArrayList<>();
        pageSliceNumber = 0;
        new LoadTask().execute(report_type);
    }

    /**
     * Moves one page back. From the first page, the index is clamped to 0, a toast is shown, and
     * the table is left as it was.
     */
    private void onBackClick(View view) {

        --pageSliceNumber;
        if (pageSliceNumber < 0) {
            pageSliceNumber = 0;
            Toast.makeText(
                            getActivity(),
                            MainActivity.getInstance2().getResources().getString(
                                    R.string.individual_search_screen_no_more_back_results),
                            Toast.LENGTH_SHORT).show();
        } else {
            updatePage();
        }
    }

    /**
     * Moves one page forward. Past the last page, the index is set back to pageNumber - 1 and a
     * toast is shown. updatePage hides Next on the last page and whenever there is only one page.
     */
    private void onNextClick(View view) {

        ++pageSliceNumber;
        if (pageSliceNumber >= pageNumber) {
            pageSliceNumber = pageNumber - 1;
            Toast.makeText(
                            getActivity(),
                            MainActivity.getInstance2().getResources().getString(
                                    R.string.individual_search_screen_no_more_next_results),
                            Toast.LENGTH_SHORT).show();
        } else {
            updatePage();
        }
    }

    /**
     * Each category handler sets a header colour and report_type, then replaces data and resets
     * the page index before loading, as onSearchClick does.
     */
    private void onAllClick(View view) {
        header_color = R.color.nav_bar_color;
        report_type = 0;
        data = new ArrayList<>();
        pageSliceNumber = 0;
        new LoadTask().execute(report_type);
    }

    /**
     * Category 1 runs only populateRiskFollow.
     */
    private void onPriorityClick(View view) {
        header_color = R.color.oral_yellow;
        report_type = 1;
        data = new ArrayList<>();
        pageSliceNumber = 0;
        new LoadTask().execute(report_type);
    }

    /**
     * Category 2 runs only populateDiseaseFollowUp.
     */
    private void onGeneralClick(View view) {
        header_color = R.color.blue_light;
        report_type = 2;
        data = new ArrayList<>();
        pageSliceNumber = 0;
        new LoadTask().execute(report_type);
    }

    /**
     * Category 3 runs populateScreeningFollow and LoadTask drops the profile rows from the end.
     */
    private void onScreenClick(View view) {
        header_color = R.color.vision_green;
        report_type = 3;
        data = new ArrayList<>();
        pageSliceNumber = 0;
        new LoadTask().execute(report_type);
    }

    private void onCompleteClick(View view) {
        header_color = R.color.aplpha_blue;
        // Report type 4 lists the profile rows that populateScreeningFollow loads last.
        report_type = 4;
        data = new ArrayList<>();
        pageSliceNumber = 0;
        new LoadTask().execute(report_type);
    }

    /**
     * Sets the "first - last Of total" label and the Back and Next visibility, then draws the
     * current page. With 25 rows there are 3 pages: index 1 shows "11 - 20 Of 25", and index 2
     * shows "21 - 25 Of 25" because currentMaxCount is capped at countResult.
     */
    private void updatePage() {
        int currentMaxCount = (pageSliceNumber + 1) * 10;
        if ((pageSliceNumber + 1) * 10 > countResult)
            currentMaxCount = countResult;
        // With at most one page, the label reads "1 - n Of n", or "0 - 0 Of 0" when the list is
        // empty, and both buttons are hidden.
        if (pageNumber <= 1) {
            search_result_info.setText(String.format("%s - %d Of %d",
                    countResult > 0 ? "1" : "0", countResult, countResult));
            individual_search_nextPage_viewgroup.setVisibility(View.VISIBLE);
            search_result_back.setVisibility(View.GONE);
            search_result_next.setVisibility(View.GONE);
        } else {
            search_result_info.setText(String.format("%d - %d Of %d",
                    (pageSliceNumber * 10) + 1, currentMaxCount, countResult));
            individual_search_nextPage_viewgroup.setVisibility(View.VISIBLE);
        }
        // On the first of several pages only Next is shown, on the last only Back, and on any page
        // in between both.
        if (pageSliceNumber < 1 && pageNumber > 1) {
            search_result_back.setVisibility(View.GONE);
            search_result_next.setVisibility(View.VISIBLE);
        } else if (pageSliceNumber >= pageNumber - 1 && pageNumber > 1) {
            search_result_back.setVisibility(View.VISIBLE);
            search_result_next.setVisibility(View.GONE);
        } else if (pageNumber > 1) {
            search_result_back.setVisibility(View.VISIBLE);
            search_result_next.setVisibility(View.VISIBLE);
        }

        // Rows go through ListSortKt.sortByDate on every page change before the ten-row slice is
        // taken, so page boundaries follow the sorted order rather than the load order.
        buildTableRows(ListSortKt.sortByDate(data), pageSliceNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears data so a re-created view does not show rows from an earlier load. Saved spinner
        // positions are then read from the arguments before init builds the spinners.
        View view = inflater.inflate(R.layout.report, container, false);
        data.clear();
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            if (bundle.containsKey("genderPos")) {
                saved_selected_gender_pos = bundle.getInt("genderPos");
            }
            if (bundle.containsKey("diseasePos")) {
                saved_selected_disease_pos = bundle.getInt("diseasePos");
            }
            if (bundle.containsKey("villagePos")) {
                saved_selected_village_pos = bundle.getInt("villagePos");
            }
        }
        init(view);
        appContext = getActivity().getApplicationContext();
        // rootView was set to this same view inside init.
        return rootView;
    }

    /**
     * Static, because it only asks the activity singleton to show screen 6 with no arguments.
     */
    private static void onHomeClick(View view) {
        MainActivity.getInstance2().showScreen(6, null);
    }

    /**
     * Background task that loads the report lists from the local database.
     */
    private class LoadTask extends AsyncTask<Integer, Void, Cursor> {
        /**
         * Runs on the UI thread once doInBackground returns. The cursor argument is always null,
         * because doInBackground returns null, so every result arrives through the shared fields.
         */
        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);
            priorityCount.setText(String.format("%d", priorityCountInt));
            generalCount.setText(String.format("%d", generalCountInt));
            screeningCount.setText(String.format("%d", screeningCountInt));
            followupCount.setText(String.format("%d", profileCountInt));
            // The total adds the four counts as they stand. After a single-category load, the
            // others still hold earlier values.
            int total = priorityCountInt + generalCountInt + screeningCountInt + profileCountInt;
            allCount.setText(String.format("%d", (total)));
            build_header(header_color);
            // countResult reflects data after any category 3 or 4 slicing done in the background
            // step.
            countResult = data.size();
            // Ceiling division: 25 rows give 2 + 1 = 3 pages, 20 rows give exactly 2, and 0 rows
            // give 0.
            pageNumber = countResult / 10 + (countResult % 10 > 0 ? 1 : 0);
            updatePage();
            // The dialog opened in onPreExecute is dismissed last, after the table has been drawn.
            pDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(MainActivity.getInstance2());
            pDialog.setTitle(MainActivity.getInstance2().getResources()
                    .getString(R.string.please_wait));
            pDialog.setMessage(MainActivity.getInstance2().getResources()
                    .getString(R.string.loading));
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Runs the queries for the selected report type.
         */
        @Override
        protected Cursor doInBackground(Integer... number) {
            // Category 0 runs all three loaders, so data holds the priority, general, screening
            // and profile rows in that order. Every click handler replaces data before the task
            // starts, so the category 3 and 4 slices see only the screening rows from this run.
            switch (number[0]) {
                case 0:
                    populateRiskFollow();
                    populateDiseaseFollowUp();
                    populateScreeningFollow();
                    break;
                case 1:
                    populateRiskFollow();
                    break;
                case 2:
                    populateDiseaseFollowUp();
                    break;
                case 3:
                    populateScreeningFollow();
                    // The profile rows, appended last, belong to category 4.
                    data = new ArrayList<>(data.subList(0, data.size() - profileCountInt));
                    break;
                case 4:
                    populateScreeningFollow();
                    // With the same 12 rows, subList(9, 12) keeps only the three profile rows.
                    data = new ArrayList<>(data.subList(data.size() - profileCountInt, data.size()));
                    break;
            }
            return null;
        }
    }

}
