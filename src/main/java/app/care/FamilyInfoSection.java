/*
 * Inflates the family_info layout through the hosting activity's inflater and returns it
 * unattached; the stored context must be an Activity.
 */
package app.care;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.daldanex.ncd.anm.R;

public class FamilyInfoSection {

    private Context context;

    public FamilyInfoSection(Context context) {
        this.context = context;
    }

    public View createView() {
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.family_info, null);
        return view;
    }
}
