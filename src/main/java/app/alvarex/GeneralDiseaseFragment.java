/*
 * Builds a patient's general-disease screen with two tabs, manage and referral, that share one
 * scroll view. getView inflates the layout, binds it through bindViews, then clicks the manage tab
 * so the GeneralDiseaseForm page shows first. Either tab empties the scroll view, resets the
 * title, adds its own page (GeneralDiseaseForm or CancerReferralPage) and swaps the tab colors and
 * bold weight. The patient's photo, name and info panel come from the shared
 * PatientLandingFragment instance.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.util2.SessionPrefs;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.screening;

import app.help.PatientLandingFragment;

public class GeneralDiseaseFragment extends Fragment {
    private ScrollView diseaseScroll = null;
    private ImageButton diseaseButton;
    private TextView titleView;
    /**
     * Set to this in getView, so it stays null until a view has been built.
     */
    public GeneralDiseaseFragment currentFragment = null;
    public TextView collapseNameView;
    public ImageButton collapseButton;
    private TextView manageButton, manageTab;
    private TextView referralButton, referralTab;
    ScrollView patientScroll;
    RuntimeExceptionDao<screening, Integer> screeningDao = null;
    RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
    private Context context;

    /**
     * The context is cast to Activity in getView, so it must be an Activity.
     */
    public GeneralDiseaseFragment(Context context) {
        this.context = context;
    }

    @Override
    public View getView() {

        // Every call inflates a fresh layout and rebinds all fields, so widget references always
        // point at the most recently returned view.
        View v = ((Activity) context).getLayoutInflater().inflate(R.layout.general_disease_landing, null);
        
        currentFragment = this;
        bindViews(v);
        // Must follow bindViews, because manageButton is null until then; the click runs
        // showGeneralDisease so the manage page and its tab styling are in place before the view
        // is returned.
        manageButton.performClick();
        return v;
    }

    public void bindViews(final View view) {
        
        // Found through the activity rather than the inflated view, so it refers to the patient
        // landing scroll view outside this layout.
        patientScroll = (ScrollView) MainActivity.getInstance2().findViewById(R.id.scrollPatientLanding);
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();

        diseaseScroll = (ScrollView) view.findViewById(R.id.scrollview_general_diseases);

        titleView = (TextView) view.findViewById(R.id.screen_title_bar);
        diseaseButton = (ImageButton) view.findViewById(R.id.screen_disease);

        collapseButton = (ImageButton) view.findViewById(R.id.collapse_button_general);
        // The photo button and the name label both toggle the shared patient info panel.
        collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                PatientLandingFragment.getInstance().toggleInfoPanel();
            }
        });

        collapseNameView = (TextView) view.findViewById(R.id.collapse_name_general);
        collapseNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                PatientLandingFragment.getInstance().toggleInfoPanel();
            }
        });

        // The photo is decoded only when the byte array exists and has more than one byte;
        // otherwise the button keeps its layout image.
        if (PatientLandingFragment.getInstance().getPhotoBytes() != null && PatientLandingFragment.getInstance().getPhotoBytes().length > 1) {
            Bitmap profileImage = BitmapFactory.decodeByteArray(PatientLandingFragment.getInstance().getPhotoBytes(), 0, PatientLandingFragment.getInstance().getPhotoBytes().length);
            collapseButton.setImageBitmap(profileImage);
        }
        collapseNameView.setText(PatientLandingFragment.getInstance().getIndividual().getName());

        manageButton = (TextView) view.findViewById(R.id.general_manage);
        referralButton = (TextView) view.findViewById(R.id.general_referral);
        manageTab = (TextView) view.findViewById(R.id.general_manage_tab);
        referralTab = (TextView) view.findViewById(R.id.general_referral_tab);

        manageButton.setOnClickListener( v -> showGeneralDisease(v));

        referralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
                diseaseButton.setBackgroundResource(R.drawable.diseasegeneral);
                // A ScrollView may hold only one direct child, so the old page is removed before
                // the new one is added.
                diseaseScroll.removeAllViews();
                showTitle(context.getString(R.string.general_disease), 0, 0);
                diseaseScroll.addView(new CancerReferralPage(context).createView());

                // The colors mirror showGeneralDisease: here referral is dark blue and bold and
                // manage is plain black.
                manageTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
                referralTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
                referralButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
                referralButton.setTypeface(null, Typeface.BOLD);
                manageButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
                manageButton.setTypeface(null, Typeface.NORMAL);
            }
        });
    }

    /**
     * Same steps as the referral listener, but adds the GeneralDiseaseForm page and styles the
     * manage tab as selected.
     */
    private void showGeneralDisease(View v){
        
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        diseaseButton.setBackgroundResource(R.drawable.diseasegeneral);
        diseaseScroll.removeAllViews();
        showTitle(context.getString(R.string.general_disease), 0, 0);
        diseaseScroll.addView(new GeneralDiseaseForm(context).createView());

        manageTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
        referralTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
        manageButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.darkblue));
        manageButton.setTypeface(null, Typeface.BOLD);
        referralButton.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
        referralButton.setTypeface(null, Typeface.NORMAL);

    }

    /**
     * Hides the keyboard and scrolls to the top so each newly added page starts at its top, then
     * shows the disease icon and the title.
     */
    protected void showTitle(String title, int height, int width) {
        
        SessionPrefs.hideKeyboard();
        diseaseScroll.scrollTo(0, 0);

        diseaseButton.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }
}
