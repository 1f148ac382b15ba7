/*
 * Builds one medicine follow-up row by inflating its layout through the activity's inflater. It
 * binds a medicine spinner, dosage, duration and quantity fields, and a timing spinner. The fields
 * are public so callers can read the entered values, but they stay null until createView runs.
 */
package app.care;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import app.help.PatientLandingFragment;

public class MedicineFollowupRow {
    private Context context;
    public Spinner medicineSpinner;
    private ArrayAdapter<CharSequence> medicineAdapter = null;

    public EditText dosageEdit;
    public EditText durationEdit;
    public Spinner timingSpinner;
    public ArrayAdapter<CharSequence> frequencyAdapter = null;
    public EditText quantityEdit;


    public MedicineFollowupRow(Context context) {
        this.context = context;
    }

    private void bindViews(View view) {
        medicineSpinner = (Spinner) view.findViewById(R.id.medicine_name);
        // Unlike the general-medicine row, the names are not sorted, so they appear in the order
        // getMedicineNames returns them. The adapter also uses MainActivity.getInstance2()
        // directly rather than its application context.
        medicineAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2(), R.layout.spinner_textview, PatientLandingFragment.getInstance().getMedicineNames());
        medicineSpinner.setAdapter(medicineAdapter);

        dosageEdit = (EditText) view.findViewById(R.id.edittext_management_dosage);

        durationEdit = (EditText) view.findViewById(R.id.edittext_managment_duration);

        // The timing spinner is filled from the medicine frequency array, and its adapter is kept
        // in frequencyAdapter.
        timingSpinner = (Spinner) view.findViewById(R.id.spinner_managment_timing);
        frequencyAdapter = ArrayAdapter.createFromResource(
                MainActivity.getInstance2().getApplicationContext(), R.array.medicine_frequency_array, R.layout.spinner_textview);
        timingSpinner.setAdapter(frequencyAdapter);

        quantityEdit = (EditText) view.findViewById(R.id.medicine_quantity_given);

    }

    public View createView() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.followup_rowview, null);
        bindViews(view);
        return view;
    }
}
