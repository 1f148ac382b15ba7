/*
 * Lists strings as radio-button rows and records the code of the row last checked in one static
 * field shared by every instance; callers read it with getSelectedCode and reset it with
 * clearSelection. Single choice is kept by hand: a row's listener unchecks the tracked button
 * before tracking its own.
 */
package app.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import app.util2.ScreeningUtils;

public class DiseaseRadioAdapter extends BaseAdapter {

    private ArrayList<String> items;
    private RadioButton selectedButton;
    /**
     * Static, so the selection outlives any one adapter; 0 means nothing selected.
     */
    private static int selectedCode=0;

    public DiseaseRadioAdapter(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public static class ViewHolder{
        public TextView title;
        public RadioButton radioButton;
    }

    private void onItemChecked(int position, CompoundButton buttonView, boolean isChecked){

        // Any check change clears the code first, so an uncheck leaves 0.
        selectedCode=0;
        if(selectedButton==null){
            selectedButton=(RadioButton)buttonView;
        }
        if(isChecked){
            // Unchecking a different previous button runs that button's own listener, which resets
            // selectedCode to 0, so the lookup below has to come after this call.
            selectedButton.setChecked(false);
            selectedButton=(RadioButton)buttonView;
            selectedButton.setChecked(true);
            // Each item text must be a key of helpSupportCodes, or intValue is called on a missing
            // entry and throws.
            selectedCode=ScreeningUtils.helpSupportCodes.get(items.get(position)).intValue();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final DiseaseRadioAdapter adapter=this;

        // A fresh row is inflated on every call without reusing convertView, and the tracked
        // button is dropped, so the next check treats its own button as the previous one.
        selectedButton=null;

        LayoutInflater inflater = LayoutInflater.from(MainActivity.getInstance2());
        View v = inflater.inflate(R.layout.row_help_and_support,viewGroup,false);

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.radioButton=(RadioButton)v.findViewById(R.id.rdbtn_help_support);
        viewHolder.title=(TextView)v.findViewById(R.id.textview_help_support);

        v.setTag(viewHolder);

        viewHolder.title.setText(items.get(position));

        viewHolder.radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            adapter.onItemChecked(position,buttonView,isChecked);
        });

        return v;
    }

    public static int getSelectedCode() {
        return selectedCode;
    }

    public static int clearSelection() {
        return selectedCode = 0;
    }
}
