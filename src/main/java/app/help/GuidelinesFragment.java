/*
 * Shows the guideline documents for one disease as a grid of tappable tiles, six per row.
 * onCreateView reads a short disease code from the "FirstLevelStepper" preferences,
 * showSelectedDisease maps it to a disease name, loadGuidelines queries content_page rows of
 * category Guidelines for that disease and computes the row count, and populateRows builds the
 * tiles. The list and pageCount are state shared by the last two, so loading must run first, and
 * rootView must be set before either because populateRows finds the table in it. Tapping a tile
 * passes its name and file type to MainActivity.playVideoFile.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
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

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.content_page;

import app.util2.ScreeningUtils;

public class GuidelinesFragment extends Fragment{
    /**
     * Short code such as "gen" or "hyp"; any value no branch knows, including the "txt" default,
     * leaves the table empty.
     */
    String selectedDisease=null;
    /**
     * guidelinesCount is the number of loaded items; pageCount is the number of table rows to
     * build.
     */
    private int pageCount=0,guidelinesCount=0;
    private List<content_page> guidelines;
    private View rootView;

    /**
     * idx runs across all rows rather than restarting per row, so each item appears once and the
     * last row stops early when the list runs out.
     */
    private void populateRows(int pages){

        TableLayout tableLayout= rootView.findViewById(R.id.table_layout_guidelines);
        int idx=0;
        for(int i=0;i<pages;i++){
            LinearLayout linearLayout;
            TableRow rowLayout = new TableRow(getActivity().getApplicationContext());
            // Zero height with weight 1 makes the rows share the table height evenly.
            LinearLayout.LayoutParams rowParams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0,1.0f) ;
            rowParams.setMargins(0,10,0,10);
            rowLayout.setOrientation(TableRow.HORIZONTAL);
            rowLayout.setLayoutParams(rowParams);
            // Weight sum 6 with each tile at weight 1 keeps every tile one sixth wide, even in a
            // short last row.
            rowLayout.setWeightSum(6f);
            for(int j=0;j<6;j++) {
                // With an empty list this breaks at once, so the single row loadGuidelines asks
                // for is added with no tiles.
                if (idx>=guidelines.size())  break;

                linearLayout = new LinearLayout(getActivity().getApplicationContext());

                TableRow.LayoutParams linearLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                linearLayoutParams.setMargins(5,10,5,10);
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(getResources().getColor(R.color.white));

                ImageView imageView = new ImageView(getActivity().getApplicationContext());
                imageView.setPadding(12, 12, 12, 8);

                // Only a "pdf" file type, in any case, gets the PDF icon; every other type gets
                // the video icon.
                if(guidelines.get(idx).getFileType().equalsIgnoreCase("pdf"))
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_pdf));
                else
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_video));

                imageView.setMinimumHeight(80);
                imageView.setMinimumWidth(80);

                TextView category_title = new TextView(getActivity().getApplicationContext());
                category_title.setPadding(10, 5, 10, 5);
                category_title.setEllipsize(TextUtils.TruncateAt.END);
                category_title.setEms(10);
                category_title.setTextColor(getResources().getColor(R.color.darkgrey));
                category_title.setTextSize(14);
                category_title.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                category_title.setText(guidelines.get(idx).getLang());

                TextView category_name = new TextView(getActivity().getApplicationContext());
                category_name.setEllipsize(TextUtils.TruncateAt.END);
                // The lower line joins name and type, so name "intro" with type "mp4" shows
                // "intro.mp4"; the line above shows the language.
                category_name.setText(guidelines.get(idx).getName().concat(".").concat(guidelines.get(idx).getFileType()));
                category_name.setEms(10);
                category_name.setTextSize(16);
                category_name.setPadding(10,0,10,10);
                category_name.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                category_title.setEllipsize(TextUtils.TruncateAt.END);
                category_name.setTextColor(getResources().getColor(R.color.black));
                linearLayout.addView(imageView);
                linearLayout.addView(category_title);
                linearLayout.addView(category_name);
                rowLayout.addView(linearLayout);

                // Copy of idx for the listener, since idx keeps changing after this tile is built.
                int finalIdx1 = idx;
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity m=MainActivity.getInstance2();
                        m.playVideoFile(guidelines.get(finalIdx1).getName(),guidelines.get(finalIdx1).getFileType());
                    }
                });
                idx++;
            }
            // Inserted at index i so the rows keep the order they were built in.
            tableLayout.addView(rowLayout,i);
        }
    }

    /**
     * Each known code maps to the disease name used as the key into ScreeningUtils.diseaseCodes;
     * the load comes before the populate because populateRows reads the list and pageCount the
     * load sets.
     */
    private void showSelectedDisease(View view) {
        if(selectedDisease!=null)
        {
            if(selectedDisease.equals("gen"))
            {
                loadGuidelines("General");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("hyp"))
            {
                loadGuidelines("Hypertension");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("dia"))
            {
                loadGuidelines("Diabetes");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("oral"))
            {
                loadGuidelines("Oral");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("breast"))
            {
                loadGuidelines("Breast");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("cerv"))
            {
                loadGuidelines("Cervical");
                populateRows(pageCount);
            }
        }
    }

    /**
     * Starts from a new list on each call and copies lang, name and file_type of every matching
     * row into a content_page.
     */
    private void loadGuidelines(String diseaseCode){
        guidelines=new ArrayList<>();
        MainActivity m=MainActivity.getInstance2();
        Cursor cursor;
        SQLiteDatabase db=m.getDatabaseHelper().getWritableDb();
        // The disease name is turned into its code through ScreeningUtils.diseaseCodes and bound
        // as the query parameter; the category is fixed to Guidelines.
        cursor = db.rawQuery("SELECT * FROM content_page WHERE disease=? AND category='Guidelines'",
                new String[]{String.valueOf(ScreeningUtils.diseaseCodes.get(diseaseCode))});
        if(cursor.moveToFirst()) {
            do{
                content_page g=new content_page();
                g.setLang(cursor.getString(cursor.getColumnIndexOrThrow("lang")));
                g.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                g.setFileType(cursor.getString(cursor.getColumnIndexOrThrow("file_type")));
                guidelines.add(g);
            } while(cursor.moveToNext());
        }
        if((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }
        // Worked rows: 13 items give div 2 and rem 1, so 3 rows; 12 give exactly 2; 0 to 5 give
        // div 0, so 1 row.
        guidelinesCount=guidelines.size();
        // six items per row, at least one row
        int rem=guidelinesCount % 6;
        int div=guidelinesCount / 6;
        if(div==0) {pageCount=1;}
        else if(rem>0) {pageCount=div+1;}
        else pageCount=div;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The key is written by HelpMainFragment's tab listener and read only here, so a page
        // already built does not change when the key changes later.
        SharedPreferences preferences =getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
        selectedDisease = preferences.getString("mySavedKey", "txt");
        rootView = inflater.inflate(R.layout.help_guidelines,container,false);
        showSelectedDisease(rootView);
        return rootView;
    }
}
