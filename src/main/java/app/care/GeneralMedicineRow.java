/*
 * Builds one general-medicine row by inflating its layout through the activity's inflater and then
 * filling three spinners. The medicine spinner takes names from the patient landing fragment and
 * sorts them; the frequency and instruction spinners take their choices from string-array
 * resources. The spinner fields stay null until createView runs, and the context passed in must be
 * an Activity or the cast fails.
 */
package app.care;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import app.help.PatientLandingFragment;

public class GeneralMedicineRow {
    private Context context;
    private Spinner medicineSpinner;
    private ArrayAdapter<CharSequence> medicineAdapter = null;
    private Spinner frequencySpinner;
    private ArrayAdapter<CharSequence> frequencyAdapter = null;
    private Spinner instructionSpinner;
    private ArrayAdapter<CharSequence> instructionAdapter = null;

    public GeneralMedicineRow(Context context) {
        this.context = context;
    }

    private void bindViews(View view) {
        medicineSpinner = (Spinner) view.findViewById(R.id.general_medicine_name);
        medicineAdapter = new ArrayAdapter<CharSequence>(MainActivity.getInstance2()
                .getApplicationContext(), R.layout.spinner_textview, PatientLandingFragment.getInstance().
                getMedicineNames());
        // A null comparator makes the adapter sort by the items' natural order, so the names show
        // alphabetically whatever order getMedicineNames returns them in.
        medicineAdapter.sort(null);
        medicineSpinner.setAdapter(medicineAdapter);

        frequencySpinner = (Spinner) view.findViewById(R.id.general_medicine_frequency);
        frequencyAdapter = ArrayAdapter.createFromResource(
                MainActivity.getInstance2().getApplicationContext(), R.array.medicine_frequency_array, R.layout.spinner_textview);
        frequencySpinner.setAdapter(frequencyAdapter);

        instructionSpinner = (Spinner) view.findViewById(R.id.general_medicine_instruction);
        instructionAdapter = ArrayAdapter.createFromResource(
                MainActivity.getInstance2().getApplicationContext(), R.array.medicine_instruction_array, R.layout.spinner_textview);
        instructionSpinner.setAdapter(instructionAdapter);
    }

    /**
     * Each call inflates a fresh, unattached view and rebinds the fields, so they always point at
     * the most recently created row.
     */
    public View createView() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.general_medicine_rowview, null);
        bindViews(view);
        return view;
    }
}
