/*
 * Builds the extra-ID part of an enrollment form: a spinner of ID types and a text field for the
 * ID value. createView inflates the layout, and bindViews fills the spinner and attaches a
 * selection listener. That listener enables the field and caps its length by position, or clears
 * and disables it when the first entry or nothing is selected. The widgets and adapter are public
 * so callers can read the chosen type and value after createView.
 */
package app.care;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.util2.ScreeningUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

public class IdTypeForm {
    private Context context;
    public Spinner idTypeSpinner;

    public ArrayAdapter<String> idTypeAdapter = null;

    public TextView idValueLabel;
    public EditText idValueEdit;

    public IdTypeForm(Context context) {
        this.context = context;
    }

    private void bindViews(View view) {
        idTypeSpinner = (Spinner) view.findViewById(R.id.enrollment_extra_id_type);
        String[] externalIds = null;
        int extraIdLength = ScreeningUtils.extIdTypes.size();

        // externalIds stays null when the extIdTypes map is empty, which leads to the else branch
        // below; otherwise the keys are copied in the map's iteration order.
        if (extraIdLength > 0) {
            externalIds = new String[extraIdLength];
            Set<String> keys = ScreeningUtils.extIdTypes.keySet();
            int extraIdcounter = 0;

            for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                externalIds[extraIdcounter++] = it.next();
            }
        }
        if (externalIds != null && externalIds.length > 0) {
            List<String> allIdtypes = new ArrayList<String>();
            String[] standardIdTypes =  MainActivity.getInstance2().getResources().getStringArray(R.array.extra_id_types);
            // Final order is the standard resource types, then the external keys, then the
            // any-other entry last; for example, 5 standard and 2 external types give 8 items.
            allIdtypes.addAll(Arrays.asList(standardIdTypes));
            allIdtypes.addAll(Arrays.asList(externalIds));
            allIdtypes.add(MainActivity.getInstance2().getString(R.string.any_other_id));
            idTypeAdapter = new ArrayAdapter<String>(MainActivity.getInstance2()
                    .getApplicationContext(), R.layout.spinner_textview,
                    allIdtypes.toArray(new String[allIdtypes.size()]));
        } else {
            // Without external types only the standard resource array is shown, and no any-other
            // entry is appended.
            idTypeAdapter = new ArrayAdapter<String>(MainActivity.getInstance2()
                    .getApplicationContext(), R.layout.spinner_textview,
                    context.getResources().getStringArray(R.array.extra_id_types));
        }
        idTypeSpinner.setAdapter(idTypeAdapter);


        idValueLabel = (TextView) view.findViewById(R.id.id_value_text);
        idValueEdit = (EditText) view.findViewById(R.id.enrolment_extra_id_value);
        idTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (pos > 0) {
                    idValueLabel.setEnabled(true);
                    idValueEdit.setEnabled(true);

                    // Positions 1 to 4 get fixed limits, so position 2 caps input at 15
                    // characters. Positions 5 and up set no new filter, so the limit from the
                    // previous selection stays in force.
                    if (pos == 1) {
                        setMaxIdLength(10);
                    } else if (pos == 2) {
                        setMaxIdLength(15);
                    } else if (pos == 3) {
                        setMaxIdLength(28);
                    } else if (pos == 4) {
                        setMaxIdLength(29);
                    }
                } else {
                    idValueLabel.setEnabled(false);
                    idValueEdit.setText("");
                    idValueEdit.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                idValueLabel.setEnabled(false);
                idValueEdit.setText("");
                idValueEdit.setEnabled(false);
            }

        });
    }

    public View createView() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.enrolment_id_types, null);
        bindViews(view);
        return view;
    }

    /**
     * Replaces all filters on the field with this one length filter; idValueEdit must already be
     * bound by createView.
     */
    public void setMaxIdLength(int maxIdLength) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxIdLength);
        idValueEdit.setFilters(filterArray);
    }
}
