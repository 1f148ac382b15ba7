/*
 * Holds localized labels for personal-ID document types as interface constants. These are static
 * final and read from string resources once, when the interface is first initialized.
 * MainActivity.getInstance2() must be available by then. Labels keep the locale active at that
 * moment.
 */
package app.util;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

public interface FragmentMarker {
    String labelAadhar = MainActivity.getInstance2().getString(R.string.aadhar);
    String labelPan = MainActivity.getInstance2().getString(R.string.pan);
    String labelVoterId = MainActivity.getInstance2().getString(R.string.voterID);
    String labelLicense = MainActivity.getInstance2().getString(R.string.license);
    String labelSecc = MainActivity.getInstance2().getString(R.string.secc);
    String labelAbha = MainActivity.getInstance2().getString(R.string.abha);
    String labelNpr = MainActivity.getInstance2().getString(R.string.npr);
    /**
     * Joins two resource strings with a single space into one label.
     */
    String labelQuickEnrollment = MainActivity.getInstance2().getString(R.string.quick_enrollment) + " " + MainActivity.getInstance2().getString(R.string.personal_id_asha);
    String labelHealthId = MainActivity.getInstance2().getString(R.string.label_indiv_HealthID);
    String labelAnyOtherId = MainActivity.getInstance2().getString(R.string.any_other_id);
    String labelOther = MainActivity.getInstance2().getString(R.string.other);

}
