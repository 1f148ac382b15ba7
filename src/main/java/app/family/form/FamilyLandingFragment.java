/*
 * Shows one household's details and its active members. setupViews reads the arguments, optionally
 * shows a quick-enrollment confirmation dialog, and stores family_id in a static field. initViews
 * then gets the DAOs and binds the views, and calls loadFamilyMembers when an id is present.
 * loadFamilyMembers fills the header through populateFamilyDetails. It then lists the members
 * whose ind_state is 0 or NULL, each with its type-1 photo and the score read from its first 901
 * health record. The member list is shown in a RecyclerView through IndividualSearchAdapter, where
 * tapping a member opens screen 55 and the add button opens screen 54.
 */
package app.family.form;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.form.fragments.BaseFormFragment;

import app.search.IndividualSearchAdapter;

import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import app.model.CategoryItem;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.json.JSONException;
import org.json.JSONObject;
import logging.ErrorLogger;

public class FamilyLandingFragment extends BaseFormFragment {
    /**
     * Static, so it is shared by every instance and outlives the fragment; it is overwritten only
     * when the arguments carry family_id, so an instance created without that key uses the last id
     * stored.
     */
    private static String familyId;
    private TextView addressView, villageView, ashaNameView, subcenterView, phcView, hamletView;
    /**
     * Assigned from the first family row in populateFamilyDetails; stays null until
     * loadFamilyMembers finds a matching family.
     */
    private family currentFamily;
    private JSONObject familyData;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Reassigned only when the family query returns at least one row.
     */
    List<individual> individuals = null;
    private RuntimeExceptionDao<photograph, Integer> photographDao = null;
    private RuntimeExceptionDao<individual, Integer> individualDao = null;
    private ImageView addIndividualButton;
    private IndividualSearchAdapter.PersonItem currentItem;
    private RuntimeExceptionDao<family, Integer> familyDao = null;
    List<family> families = null;
    /**
     * Rebuilt as a new list for each load that finds members; the adapter is given this list
     * directly.
     */
    private List<IndividualSearchAdapter.Item> items;
    private IndividualSearchAdapter familyAdapter;
    private LinearLayout memberLabelLayout;
    JSONObject scoreJson;
    private RecyclerView familyInfoRecycler;

    /**
     * Passes the whole family object as a parcelable under the key "family_id", unlike the
     * arguments read in setupViews, where that key holds a string id.
     */
    private void onAddIndividualClicked(View view) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("family_id", currentFamily);
        MainActivity.getInstance2().showScreen(54, bundle);
    }

    /**
     * Precondition: families is non-empty; the only caller checks the size first, and the first
     * row is used.
     */
    private void populateFamilyDetails() {
        currentFamily = families.get(0);
        // An empty or null address leaves the view with its layout default text.
        if (currentFamily.getAddressDetails() != null && currentFamily.getAddressDetails().length() > 0) {
            addressView.setText(currentFamily.getAddressDetails());
        }

        String villageStr = currentFamily.getVillageId().getName();
        // The literal text "null" is treated as a missing name and replaced with a space, so the
        // village view ends up showing a single blank.
        if(villageStr==null || villageStr.equalsIgnoreCase("null")){
            villageStr=" ";
        }
        // When the name equals the localized "other" string, the free-text village is appended;
        // for example "Other" and "Riverside" give "Other-Riverside".
        if (villageStr.equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other))) {
            villageStr += "-" + currentFamily.getVillageOther();
        }
        // Only an empty name from getName skips this, because the null and "null" cases were
        // already turned into " ".
        if (villageStr.length() > 0) {
            villageView.setText(villageStr);
        }

        if (currentFamily.getAdditionalDetails() != null) {
            try {
                // Only the "hamlet" key is read from the additional details; malformed JSON is
                // logged and skipped, and the name and PHC lines below still run.
                familyData = new JSONObject(currentFamily.getAdditionalDetails());
                if (familyData.has("hamlet")) {
                    hamletView.setText(familyData.optString("hamlet"));
                    hamletView.setEnabled(false);
                }
            } catch (JSONException e) {
                new ErrorLogger("JSONException family data", e);
            }
        }

        String ashaName = MainActivity.getInstance2().getUserName(true);
        if (ashaName != null && ashaName.length() > 0) {
            ashaNameView.setText(ashaName);
        }

        // The PHC comes from the screening subcenter, not from the family row.
        phcView.setText(ScreeningUtils.getSubcenter().getPhcId().getName());
    }

    @Override
    protected void setupViews(View view) {
        // The confirmation dialog appears only when ind_enrolment is present and true.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("ind_enrolment")) {
                if (arguments.getBoolean("ind_enrolment")) {
                    AlertDialog.Builder build = new AlertDialog.Builder(MainActivity.getInstance2());
                    build.setTitle(MainActivity.getInstance2().getResources().getString(R.string.individual_information));
                    build.setMessage(MainActivity.getInstance2().getResources().getString(R.string.quick_enrollment) + " " + MainActivity.getInstance2().getResources().getString(R.string.saved_successfully));
                    build.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.ok),
                            (dialogInterface, i) -> dismissDialog(dialogInterface, i));
                    build.show();
                }
            }
            if (arguments.containsKey("family_id")) {
                familyId = arguments.getString("family_id");
            }
        }
        // Runs after familyId is read, because initViews decides whether to load members from that
        // field.
        initViews(view);
    }

    /**
     * The DAOs must be assigned before loadFamilyMembers runs, since it queries through all four
     * of them.
     */
    public void initViews(View view) {
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        memberLabelLayout = view.findViewById(R.id.family_member_label);

        addressView = view.findViewById(R.id.cbac_land_address);
        villageView = view.findViewById(R.id.cbac_land_village);
        ashaNameView = view.findViewById(R.id.cbac_land_asha_name);
        subcenterView = view.findViewById(R.id.cbac_land_subcenter);

        addIndividualButton = view.findViewById(R.id.add_individual);
        addIndividualButton.setOnClickListener(view1 -> onAddIndividualClicked(view1));

        // Filled from the screening subcenter whether or not a family is loaded.
        String subCenterName = ScreeningUtils.getSubcenter().getName();
        if (subCenterName != null) {
            subcenterView.setText(subCenterName);
            subcenterView.setEnabled(false);
        }

        // These views are found before the load below, because populateFamilyDetails writes to
        // phcView and hamletView; finding them after the load would leave them null at that point.
        phcView = view.findViewById(R.id.cbac_land_phc);
        hamletView = view.findViewById(R.id.cbac_land_hamlet);
        familyInfoRecycler = view.findViewById(R.id.family_info_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance2());
        familyInfoRecycler.setLayoutManager(layoutManager);



        // With no id, nothing is queried and the list and member label keep their layout defaults.
        if(familyId!=null && familyId.length()>0){
            loadFamilyMembers();
        }

    }


    /**
     * Loads the family by id, fills the header, builds one PersonItem per active member and
     * attaches the adapter. A JSONException from any member's record is logged and stops the rest
     * of the load, so no adapter is set. SQL errors are rethrown unchecked.
     */
    public void loadFamilyMembers(){

        try {
            families = familyDao.query(familyDao.queryBuilder().where().eq("id", familyId).prepare());
            if (families != null && families.size() > 0) {
                populateFamilyDetails();
                // The raw clause keeps members whose ind_state is 0 or NULL and drops every other
                // state.
                individuals = individualDao.queryBuilder().where().eq("family_id", familyId)
                        .and().raw("(ind_state = 0 OR ind_state is NULL)")
                        .query();
            }

            // When there are no members, no items are built here, and the label is hidden below if
            // items is still null or empty.
            if (individuals != null && individuals.size() > 0) {
                items = new ArrayList<>();
                for (individual user : individuals) {
                    currentItem = new IndividualSearchAdapter.PersonItem();
                    CategoryItem catItem = new CategoryItem();
                    catItem.setIndividualId(user.getId());
                    catItem.setName(user.getName());
                    // Age in whole years, computed by DatePickerHelper from the date of birth.
                    catItem.setAge(DatePickerHelper.getAgeYears(user.getDateOfBirth()));
                    catItem.setGender(user.getGenderId());
                    catItem.setMobileNumber(user.getMobileNumber());

                    // Only photographs of type 1 are considered, and the first match becomes the
                    // member's photo.
                    List<photograph> photographs = photographDao.query(photographDao.queryBuilder()
                            .where().eq("individual_id", user.getId()).and().eq("type", 1).prepare());
                    if (photographs != null && photographs.size() > 0) {
                        catItem.setPhoto(photographs.get(0).getPhoto());
                    }

                    List<health_record> scoredFor;
                    //CBAC Score
                    scoredFor = healthRecordDao.queryBuilder().where().eq("health_record_type_id", 901)
                            .and().eq("individual_id", user.getId())
                            .query();

                    if (scoredFor != null && scoredFor.size() > 0) {
                        if (scoredFor.get(0).getData() != null) {
                            // Unparseable data throws JSONException, which exits the whole loop
                            // into the catch below.
                            scoreJson = new JSONObject(scoredFor.get(0).getData());
                            if (scoreJson.has("911")) {
                                JSONObject scoreObj = scoreJson.getJSONObject("911");
                                if (scoreObj.has("score")) {
                                    String score = scoreObj.optString("score");
                                    catItem.setCbacScore(score);
                                }
                            }
                        }
                    }
                    currentItem.setInfo(catItem);
                    items.add(currentItem);
                }
            }

            if (items != null && items.size() > 0) {
                // Tapping a member opens screen 55 with its cphm id; the detail callback does
                // nothing.
                familyAdapter = new IndividualSearchAdapter(items, new IndividualSearchAdapter.ClickListener() {
                    @Override
                    public void onSearchSelected(String cphmID) {
                        Bundle bundle = new Bundle();
                        bundle.putString("cphm_id", cphmID);
                        MainActivity.getInstance2().showScreen(55, bundle);
                    }

                    @Override
                    public void onDetailSelected(String cphmID) {
                    }
                }, getActivity());
                memberLabelLayout.setVisibility(View.VISIBLE);
                familyAdapter.notifyDataSetChanged();
                familyInfoRecycler.setAdapter(familyAdapter);

            } else {
                memberLabelLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            new ErrorLogger("JSONException family data", e);
        }catch (java.sql.SQLException ex){
            // Wrapped unchecked, so a database failure reaches the caller instead of being logged.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Cancelling also dismisses the dialog.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    @Nullable
    @Override
    public View createContentView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Inflated without attaching to the parent; the parent container handles attachment.
        View view = layoutInflater.inflate(R.layout.family_landing_asha, viewGroup, false);
        return view;
    }
}
