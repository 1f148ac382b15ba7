/*
 * Shows the IEC items for one disease as a grid of tappable tiles, six per row. onCreateView reads
 * a short disease code from the "FirstLevelStepper" preferences, showSelectedDisease turns it into
 * a disease name, loadIec fetches content_page rows of category IEC for that disease and works out
 * how many rows the grid needs, and populateRows builds the tiles. iecItems and pageCount are
 * shared between loadIec and populateRows, so loading comes first; rootView must already hold the
 * inflated layout, since populateRows looks up the table in it. A tap on a tile passes its name
 * and file type to MainActivity.playVideoFile.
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

public class IecFragment extends Fragment{
    /**
     * Holds a short code such as "gen" or "cerv"; the "txt" default or any unknown code builds no
     * rows.
     */
    String selectedDisease=null;
    /**
     * totalItems is the number of loaded items and pageCount the number of table rows loadIec asks
     * for.
     */
    private int pageCount=0,totalItems=0;
    private List<content_page> iecItems;
    View rootView;
    /**
     * Walks iecItems with one index shared across all rows, so items fill rows left to right and
     * the final row may hold fewer than six tiles.
     */
    private void populateRows(int pages){

        TableLayout tableLayout= rootView.findViewById(R.id.table_layout_iec);
        int idx=0;
        for(int i=0;i<pages;i++){
            LinearLayout linearLayout;
            TableRow rowLayout = new TableRow(getActivity().getApplicationContext());
            // Zero height and weight 1 split the table height evenly between the rows.
            LinearLayout.LayoutParams rowParams=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 0,1.0f) ;
            rowParams.setMargins(0,10,0,10);
            rowLayout.setOrientation(TableRow.HORIZONTAL);
            rowLayout.setLayoutParams(rowParams);
            // With a weight sum of 6 and each tile weighted 1, a tile is always one sixth of the
            // row, even when the row is short.
            rowLayout.setWeightSum(6f);
            for(int j=0;j<6;j++) {
                // An empty list breaks here at once, so the one row loadIec requests is added
                // without tiles.
                if (idx >= iecItems.size()) break;
                linearLayout = new LinearLayout(getActivity().getApplicationContext());

                TableRow.LayoutParams linearLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                linearLayoutParams.setMargins(5,10,5,10);
                linearLayout.setLayoutParams(linearLayoutParams);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setBackgroundColor(getResources().getColor(R.color.white));

                ImageView imageView = new ImageView(getActivity().getApplicationContext());
                imageView.setPadding(12, 12, 12, 8);

                // A "pdf" type in any letter case gets the PDF icon; anything else gets the video
                // icon.
                if(iecItems.get(idx).getFileType().equalsIgnoreCase("pdf"))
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
                category_title.setText(iecItems.get(idx).getLang());

                TextView category_name = new TextView(getActivity().getApplicationContext());
                category_name.setEllipsize(TextUtils.TruncateAt.END);
                // Name and type are joined with a dot, so "leaflet" and "pdf" show as
                // "leaflet.pdf"; the language shows on the line above.
                category_name.setText(iecItems.get(idx).getName().concat(".").concat(iecItems.get(idx).getFileType()));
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
                // Effectively final copy of idx, which the listener needs because idx keeps
                // advancing.
                int finalIdx1 = idx;
                linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity m=MainActivity.getInstance2();
                        m.playVideoFile(iecItems.get(finalIdx1).getName(),iecItems.get(finalIdx1).getFileType());

                    }
                });
                idx++;
            }
            // Placed at index i, so rows stay in build order.
            tableLayout.addView(rowLayout,i);
        }
    }

    /**
     * Each recognised code selects the disease name that keys ScreeningUtils.diseaseCodes; loadIec
     * runs before populateRows because populateRows reads what it sets.
     */
    private void showSelectedDisease(View view) {
        if(selectedDisease!=null)
        {
            if(selectedDisease.equals("gen"))
            {
                loadIec("General");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("hyp"))
            {
                loadIec("Hypertension");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("dia"))
            {
                loadIec("Diabetes");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("oral"))
            {
                loadIec("Oral");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("breast"))
            {
                loadIec("Breast");
                populateRows(pageCount);
            }
            else if(selectedDisease.equals("cerv"))
            {
                loadIec("Cervical");
                populateRows(pageCount);
            }
        }
    }

    /**
     * Replaces iecItems with a new list on every call, copying lang, name and file_type from each
     * matching row.
     */
    private void loadIec(String diseaseCode){
        iecItems=new ArrayList<>();
        MainActivity m=MainActivity.getInstance2();
        Cursor cursor;
        SQLiteDatabase db=m.getDatabaseHelper().getWritableDb();
        // The disease name becomes its code via ScreeningUtils.diseaseCodes and is bound as the
        // parameter; the category is always IEC.
        cursor = db.rawQuery("SELECT * FROM content_page WHERE disease=? AND category='IEC'",
                new String[]{String.valueOf(ScreeningUtils.diseaseCodes.get(diseaseCode))});
        if(cursor.moveToFirst()) {
            do{
                content_page g=new content_page();
                g.setLang(cursor.getString(cursor.getColumnIndexOrThrow("lang")));
                g.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                g.setFileType(cursor.getString(cursor.getColumnIndexOrThrow("file_type")));
                iecItems.add(g);
            } while(cursor.moveToNext());
        }
        if((cursor != null) && !cursor.isClosed()){
            cursor.close();
        }
        // Example: 7 items give div 1 and rem 1, so 2 rows; 6 give exactly 1; 0 items still give 1
        // row because div is 0.
        totalItems =iecItems.size();
        // six items per row, at least one row
        int rem= totalItems % 6;
        int div= totalItems / 6;
        if(div==0) {pageCount=1;}
        else if(rem>0) {pageCount=div+1;}
        else pageCount=div;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // HelpMainFragment's tab listener writes this key; it is read once here, so a later change
        // does not refresh this page.
        SharedPreferences preferences =getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
        selectedDisease = preferences.getString("mySavedKey", "txt");
        rootView = inflater.inflate(R.layout.help_iec,container,false);
        showSelectedDisease(rootView);
        return rootView;
    }
}
