/*
 * Shows help documents for one disease as a grid of tiles, six per row. onCreateView reads a saved
 * key from the FirstLevelStepper preferences, and loadContent maps it to a category name.
 * queryPages then loads matching content_page rows in the 'Application Help' category into
 * contentPages and computes rowCount, which populateRows reads to build the table. Each tile shows
 * a PDF or video icon, the language, and the name plus file type; a tap hands the page's name and
 * type to MainActivity's playVideoFile. queryPages must run before populateRows because the two
 * share contentPages and rowCount.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.util2.ScreeningUtils;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.content_page;

/**
 * Responsible for displaying help application structure content
 */
public class HelpApplicationFragment extends Fragment {

    /**
     * Read from preferences in onCreateView; the default "txt" matches no branch in loadContent,
     * so nothing is loaded for it.
     */
    String diseaseKey = null;
    private int pageCount;
    View rootView;
    private int rowCount;
    /**
     * Replaced by each queryPages call and read by populateRows and the tile click listeners; it
     * stays null until a recognised key has been loaded.
     */
    private List<content_page> contentPages;

    /**
     * Displays the content row by row
     */
    private void populateRows(int rowCount) {

        TableLayout tableLayoutApplication = (TableLayout) rootView.findViewById(R.id.table_layout_application);
        // Running index across all rows, so row r holds pages 6r to 6r+5 in list order.
        int contentPageCount = 0;
        for (int i = 0; i < rowCount; i++) {
            TableRow mainRow = new TableRow(getActivity().getApplicationContext());
            // Width fills the table, height 0 with weight 1, so rows share the table height
            // equally.
            TableRow.LayoutParams linearlayoutparams = new TableRow.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

            linearlayoutparams.setMargins(0, 10, 0, 10);
            mainRow.setOrientation(LinearLayout.HORIZONTAL);
            mainRow.setLayoutParams(linearlayoutparams);
            // Each tile has weight 1 against a sum of 6, so a tile takes one sixth of the width
            // even in a short last row, which leaves blank space instead of stretching.
            mainRow.setWeightSum(6);
            //populate each row with 6 content items
            for (int j = 0; j < 6; j++) {
                // Once every page is placed, the remaining slots stay empty; with no pages at all,
                // the single minimum row is added with no tiles.
                if (contentPageCount < contentPages.size()) {
                    LinearLayout innerLayout = new LinearLayout(getActivity().getApplicationContext());
                    TableRow.LayoutParams linearlayoutparamstextview = new TableRow.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1
                    );
                    linearlayoutparamstextview.setMargins(5, 10, 5, 10);

                    innerLayout.setLayoutParams(linearlayoutparamstextview);
                    innerLayout.setOrientation(LinearLayout.VERTICAL);
                    innerLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    ImageView icon = new ImageView(getActivity().getApplicationContext());
                    icon.setPadding(12, 12, 12, 8);
                    // Any file type other than "pdf", in any letter case, gets the video icon.
                    if (contentPages.get(contentPageCount).getFileType().equalsIgnoreCase("pdf")) {
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pdf));
                    } else {
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_video));
                    }
                    icon.setMinimumHeight(80);
                    icon.setMinimumWidth(80);
                    TextView name = new TextView(getActivity().getApplicationContext());
                    name.setPadding(10, 5, 10, 5);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setEms(10);
                    name.setTextColor(getResources().getColor(R.color.darkgrey));
                    name.setTextSize(14);
                    name.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The first text line shows the page's language, not its name.
                    name.setText(contentPages.get(contentPageCount).getLang());
                    // Copied before contentPageCount is incremented so each listener keeps the
                    // index of its own page; a lambda or inner class needs an effectively final
                    // value.
                    final int finalContentPageCount = contentPageCount;
                    TextView streamUrl = new TextView(getActivity().getApplicationContext());
                    streamUrl.setEllipsize(TextUtils.TruncateAt.END);

                    // Second line joins name and type, e.g. name "intro" and type "pdf" give
                    // "intro.pdf".
                    streamUrl.setText(contentPages.get(contentPageCount).getName().concat(".").concat(contentPages.get(contentPageCount).getFileType()));
                    streamUrl.setEms(10);
                    streamUrl.setTextSize(16);
                    streamUrl.setPadding(10, 0, 10, 10);
                    streamUrl.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    streamUrl.setTextColor(getResources().getColor(R.color.black));


                    innerLayout.addView(icon);
                    innerLayout.addView(name);
                    innerLayout.addView(streamUrl);

                    mainRow.addView(innerLayout);
                    contentPageCount = contentPageCount + 1;
                    innerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both PDF and video tiles go through playVideoFile, with the page's
                            // name and file type.
                            MainActivity.getInstance2().playVideoFile(contentPages.get(finalContentPageCount).getName(), contentPages.get(finalContentPageCount).getFileType());
                        }
                    });

                }
            }
            // Inserting at index i adds the rows in order, because i always equals the current
            // child count.
            tableLayoutApplication.addView(mainRow, i);
        }

    }

    /**
     * Loads and displays the content for the saved disease key
     */
    private void loadContent(View v) {

        // Each recognised key becomes a category name; an unrecognised key leaves the table empty
        // and contentPages null.
        if (diseaseKey != null) {
            if (diseaseKey.equals("gen")) {
                String pdf = "General";
                // Querying must come first, since populateRows reads the contentPages and rowCount
                // that queryPages sets.
                queryPages(pdf);
                populateRows(rowCount);
            } else if (diseaseKey.equals("hyp")) {
                String pdf = "Hypertension";
                queryPages(pdf);
                populateRows(rowCount);
            } else if (diseaseKey.equals("dia")) {
                String pdf = "Diabetes";
                queryPages(pdf);
                populateRows(rowCount);
            } else if (diseaseKey.equals("oral")) {
                String pdf = "Oral";
                queryPages(pdf);
                populateRows(rowCount);
            } else if (diseaseKey.equals("breast")) {
                String pdf = "Breast";
                queryPages(pdf);
                populateRows(rowCount);
            } else if (diseaseKey.equals("cerv")) {
                String pdf = "Cervical";
                queryPages(pdf);
                populateRows(rowCount);
            }


        }


    }

    /**
     * Creates a cursor  and query result loop
     */
    private void queryPages(String category) {
        // A fresh list on each call, so a reload replaces the pages instead of appending to them.
        contentPages = new ArrayList<>();
        // The category name is turned into a disease code through ScreeningUtils.diseaseCodes, and
        // that code is placed straight into the WHERE clause.
        Cursor c = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery("SELECT * FROM " + "content_page" + " WHERE " + "disease" + "='" + String.valueOf(ScreeningUtils.diseaseCodes.get(category)) + "' AND category='Application Help'", null);
        // moveToFirst returns false on an empty result, which leaves the list empty.
        if (c.moveToFirst()) {
            do {
                content_page page = new content_page();
                page.setLang(c.getString(c.getColumnIndexOrThrow("lang")));
                page.setName(c.getString(c.getColumnIndexOrThrow("name")));
                page.setFileType(c.getString(c.getColumnIndexOrThrow("file_type")));
                contentPages.add(page);

            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }
        pageCount = contentPages.size();
        // Rows are pages divided by six, rounded up, with at least one: 13 pages give 2 plus 1 = 3
        // rows, 12 give 2, and 0 or 5 give 1.
        int modul = pageCount % 6;
        int count = pageCount / 6;
        if (count == 0) {
            count = 1;
        } else if (modul > 0) {
            count = count + 1;
        }
        rowCount = count;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs7 = getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
        diseaseKey = prefs7.getString("mySavedKey", "txt");
        rootView = inflater.inflate(R.layout.help_application, container, false);
        // The table is filled before the view is returned, so the content is present when the
        // fragment first shows.
        loadContent(rootView);
        return rootView;
    }
}
