/*
 * This fragment shows one person's landing screen. It reads the cphm_id argument, then fills the
 * name, age, gender, phone, one ID and the photo from the individual row, and the address,
 * village, hamlet and PHC from the family row. It also unlocks the part tabs. onCreateView drives
 * the flow: bindViews finds the views and DAOs, then loadRecords runs the queries in order and
 * calls showIndividual, showFamily and enableTabs, and setupFab finishes with the status menu
 * closed. The floating button toggles a menu whose status texts come from a raw SQL query over
 * screening rows, parsed with Gson. Clicks navigate through MainActivity.showScreen with a bundle
 * that carries cphm_id. The screening click may first ask for under-age consent and save it to the
 * individual before screen 57 opens from a background thread.
 */
package app.family.form;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.DatePickerHelper;
import app.util2.SessionPrefs;
import utils.MaskingUtils;
import app.util2.ScreeningUtils;
import app.asha.home.ScreeningStatus;
import app.db.DatabaseQueries;
import app.events.TelemetrySerializer;

import analytics.AnalyticsTracker;
import logging.ErrorLogger;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProgressDialog and Resources.getColor(int) are deprecated Android APIs, and this class uses
 * both, so their warnings are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class IndividualLandingFragment extends Fragment {

    private View shadowView;
    private LinearLayout partDLayout, partCLayout;
    private Button partAButton, partBButton;
    private TextView partBTab, partATab;
    /**
     * These statics are shared by every instance of this fragment. A later instance overwrites
     * what an earlier one loaded, and the values outlive the view.
     */
    private static individual currentIndividual;
    private LinearLayout partAConnector, partBConnector;
    private TextView firstNameView, lastNameView, ageView, genderView, phoneView, idTypeLabelView, idNumberView;
    private TextView villageView, phcView, addressView, landVillageView, ashaNameView;
    private ImageView photoView;
    private TextView hamletView, landPhcView, anmEditedMsgView;
    private LinearLayout breastFab, cervicalFab, hypertensionFab, oralFab, diabeticFab;
    private ImageButton fabButton;
    private TextView hypertensionStatusView, diabeticStatusView, oralStatusView, breastStatusView, cervicalStatusView;
    /**
     * This is set only from the "cphm_id" argument in onCreateView. It keys every query here:
     * individual id, photograph, id_mgmt, health_record and screening rows.
     */
    private String cphmId;
    private static String currentFamilyId;
    /**
     * screenUnderAge is read from the individual's JSON in showIndividual and decides whether
     * onScreeningClick asks for confirmation. ashaVisited is written from the newest type 901
     * record in loadRecords.
     */
    private boolean ashaVisited, screenUnderAge = false;

    private static byte[] photoBytes;
    private RuntimeExceptionDao<photograph, Integer> photographDao = null;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
    private RuntimeExceptionDao<individual, Integer> individualDao = null;
    private RuntimeExceptionDao<family, Integer> familyDao = null;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao = null;
    /**
     * Both lists hold health_record rows for cphmId, newest TXN_TIME first. riskRecords holds type
     * 901 and screeningRecords holds type 902. enableTabs checks only whether screeningRecords is
     * non-empty.
     */
    private List<health_record> screeningRecords = null;
    private List<health_record> riskRecords = null;
    private List<individual> individualList;
    private List<family> familyList = null;
    /**
     * Keys are id_type numbers and values are the id text chosen for that type. showIdTypes only
     * adds to this map and then reads one entry back.
     */
    private HashMap<Integer, String> idMap = new HashMap<>();
    /**
     * This is true while the status items are shown. showFabItems and hideFabItems keep it in step
     * with the views.
     */
    private Boolean fabOpen = false;



    /**
     * This displays the first matching individual and the first type-1 photograph. An empty list
     * only shows a toast with the id and leaves the views unchanged.
     */
    @SuppressLint("SetTextI18n")
    private void showIndividual() {
        if (individualList.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getResources().getString(R.string.no_record_cphmid) + cphmId, Toast.LENGTH_SHORT).show();
            return;
        }
        individual individual = individualList.get(0);
        // The row is stored in the static field, because onScreeningClick and onUnderAgeConfirmed
        // later read it and save it back.
        currentIndividual = individual;
        if (individual != null) {
            if (individual.getName() != null && currentIndividual.getName().length() > 0) {
                firstNameView.setText(currentIndividual.getName());
            }
            if (currentIndividual.getSurname() != null && currentIndividual.getSurname().length() > 0) {
                lastNameView.setText(currentIndividual.getSurname());
            }
            // A null age, for example from a missing birth date, leaves the age view as laid out.
            // Otherwise the age in years is shown as plain digits.
            if (DatePickerHelper.getAgeYears(currentIndividual.getDateOfBirth()) != null) {
                ageView.setText(String.valueOf(DatePickerHelper.getAgeYears(currentIndividual.getDateOfBirth()).toString()));
            }
            if (currentIndividual.getGenderId() != null && currentIndividual.getGenderId().length() > 0) {
                genderView.setText(ScreeningUtils.getGenderOrMaritalLabel(currentIndividual.getGenderId(),true));
            }
            if (currentIndividual.getMobileNumber() != null && currentIndividual.getMobileNumber().length() > 0) {
                phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon_white, 0, 0, 0);
                // The leading space keeps the text apart from the phone icon placed on its left.
                // The number passes through maskSensitiveId before it is shown.
                phoneView.setText(" " + MaskingUtils.maskSensitiveId(currentIndividual.getMobileNumber()));
            }
            // The ID line is filled from the id_mgmt table keyed by cphmId, not from this
            // individual object.
            showIdTypes();
            if (currentIndividual.getEnrollmentDate() != null && currentIndividual.getEnrollmentDate().length() > 0) {
                currentIndividual.getEnrollmentDate().contains("-");
                // The additional details are parsed only when the enrollment date is non-empty.
                // Without an enrollment date, screenUnderAge stays false and anmEditedMsgView
                // stays hidden.
                if (individual.getAdditionalDetails() != null) {
                    try {
                        JSONObject indvData = new JSONObject(individual.getAdditionalDetails());
                        // The message is shown when "anmEdited" is true. screenUnderAge defaults
                        // to false when the key is absent.
                        if (indvData.has("anmEdited") && indvData.optBoolean("anmEdited")) {
                            anmEditedMsgView.setVisibility(View.VISIBLE);
                        }
                        screenUnderAge = indvData.optBoolean("screenUnderAge");
                    }
                    catch (JSONException e) {
                        e.getMessage();
                    }
                }
            }

        }

        List<photograph> photoList = null;
        try {

            // Only photographs of type 1 for this cphmId are fetched, and only the first row
            // returned is used.
            photoList = photographDao.query(photographDao.queryBuilder()
                    .where()
                    .eq("individual_id", cphmId)
                    .and()
                    .eq("type",1)
                    .prepare());
        } catch (SQLException e) {
            e.getMessage();
            // A database error becomes an unchecked exception, so it propagates out of loadRecords
            // and onCreateView.
            throw new RuntimeException(e);
        }
        // Only a non-empty image byte array is decoded. The same bytes are also kept in the static
        // photoBytes.
        if (photoList != null && photoList.size() > 0 && photoList.get(0).getPhoto() != null && photoList.get(0).getPhoto().length > 0) {
            showPhoto(photoList.get(0).getPhoto());
            photoBytes = photoList.get(0).getPhoto();

        }
    }


    /**
     * This assumes familyList is non-empty and the family has a village. getVillage().getName() is
     * dereferenced without a null check.
     */
    private void showFamily() {
        // loadRecords calls this only after checking that the family list is non-empty, so index 0
        // exists here.
        family family = familyList.get(0);
        if (family.getAddressDetails() != null && family.getAddressDetails().length() > 0) {
            addressView.setText(family.getAddressDetails());
        }
        String primaryVillage = family.getVillageId().getName();
        // The text "null" stored as the name is treated like a missing value and shown as a blank.
        if (primaryVillage == null || primaryVillage.equalsIgnoreCase("null"))
            primaryVillage = " ";

        // When the village is the localized "other" entry, the free-text village is appended after
        // a dash, for example "Other-Riverside".
        if (primaryVillage.equalsIgnoreCase(MainActivity.getInstance2().getString(R.string.other)))
            primaryVillage = primaryVillage + '-' + family.getVillageOther();

        // After the substitution above, only an empty stored name gives length 0. Then
        // landVillageView keeps its layout text, while villageView still gets " ,".
        if (primaryVillage.length() > 0) {
            landVillageView.setText(primaryVillage);
        }
        // The village is followed by " ,". For example, "Riverside" is shown as "Riverside ,", and
        // a blank name becomes "  ,".
        villageView.setText(String.format("%s ,", primaryVillage));
        if (family.getAdditionalDetails() != null) {
            try {
                JSONObject dataObj = new JSONObject(family.getAdditionalDetails());
                if (dataObj.has("hamlet")) {
                    hamletView.setText(dataObj.optString("hamlet"));
                }
                    // The name comes from the logged-in user, not the family record. It is set
                    // only when the family has additional details and they parse without error.
                    ashaNameView.setText(MainActivity.getInstance2().getUserName(true));
            } catch (JSONException e) {
                new ErrorLogger("JSONException family data", e);
            }
        }
        // The PHC comes from the session subcenter, not from the family record.
        landPhcView.setText(ScreeningUtils.getSubcenter().getPhcId().getName());
        phcView.setText(ScreeningUtils.getSubcenter().getPhcId().getName());
    }

    private void showPhoto(byte[] photo) {
        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode. Passing that null
        // to setImageBitmap leaves the view with no image.
        Bitmap individualPhoto = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        photoView.setImageBitmap(individualPhoto);
    }


    /**
     * Status ids map to views as 100 oral, 200 breast, 300 cervical, 500 hypertension and 600
     * diabetic. Other ids are ignored. The rows arrive ordered by screened_date, so a later row of
     * the same type overwrites the earlier text.
     */
    private void showStatuses(List<ScreeningStatus> list) {
        // An empty list changes nothing, so status texts from an earlier opening of the menu stay
        // on screen.
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                int type = list.get(i).getScreening_type_id();
                if (type == 100) {
                    oralStatusView.setVisibility(View.VISIBLE);
                    oralStatusView.setText(list.get(i).getTablet_status());
                } else if (type == 200) {
                    breastStatusView.setVisibility(View.VISIBLE);
                    breastStatusView.setText(list.get(i).getTablet_status());
                } else if (type == 300) {
                    cervicalStatusView.setVisibility(View.VISIBLE);
                    cervicalStatusView.setText(list.get(i).getTablet_status());
                } else if (type == 500) {
                    hypertensionStatusView.setVisibility(View.VISIBLE);
                    hypertensionStatusView.setText(list.get(i).getTablet_status());
                } else if (type == 600) {
                    diabeticStatusView.setVisibility(View.VISIBLE);
                    diabeticStatusView.setText(list.get(i).getTablet_status());
                }
            }
        }
    }

    private void setupFab() {
        fabButton.setVisibility(View.VISIBLE);
        // The same button both opens and closes the menu. onFabToggle chooses between the two by
        // reading fabOpen.
        fabButton.setOnClickListener(this::onFabToggle);
        // Starting from hideFabItems sets fabOpen to false and hides the shadow, so the first tap
        // opens the menu.
        hideFabItems();
    }

    /**
     * Loads in a fixed order: the individual first, then the family through the individual's
     * family id, then the latest risk and screening records. enableTabs runs last because it
     * checks all three lists.
     */
    private void loadRecords() {

        try {
            // The individual table's id column is matched directly against the cphm_id argument.
            individualList = individualDao.query(individualDao.queryBuilder()
                    .where()
                    .eq("id", cphmId)
                    .prepare());

            if (individualList != null && individualList.size() > 0) {
                showIndividual();
                // Both the family reference and its id must be present before the family is
                // queried. Otherwise currentFamilyId keeps whatever value it already held.
                if (currentIndividual.getFamilyId() != null && currentIndividual.getFamilyId().getId() != null) {
                    currentFamilyId = currentIndividual.getFamilyId().getId();
                    if (currentFamilyId != null) {
                        familyList = familyDao.query(familyDao.queryBuilder()
                                .where()
                                .eq("id", currentFamilyId)
                                .prepare());
                        if (familyList != null && familyList.size() > 0) {
                            showFamily();
                        }
                    }
                }
            }

            // Records with ind_state 2 are excluded, and a NULL state is kept explicitly. The
            // order is newest TXN_TIME first, so index 0 is the latest record of type 901.
            riskRecords = healthRecordDao.queryBuilder().orderBy("TXN_TIME", false)
                    .where()
                    .eq("individual_id", cphmId)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 901)
                    .query();

            if (riskRecords != null && riskRecords.size() > 0) {
                health_record health_record = riskRecords.get(0);
                // Only the newest 901 record is read. If it has no "911" object, ashaVisited keeps
                // its previous value.
                JSONObject obj = new JSONObject(health_record.getData());
                if (obj.has("911")) {
                    JSONObject risk = obj.getJSONObject("911");
                    if (risk.has("isCBacCAshaVisited")) {
                        // optBoolean gives false when the value is not a boolean. A "911" object
                        // without the flag also sets false, through the else branch.
                        ashaVisited = risk.optBoolean("isCBacCAshaVisited");

                    } else {
                        ashaVisited = false;
                    }
                }
            }

            // These are the same filters as the 901 query, but for type 902. The rows are stored
            // only so enableTabs can check that at least one exists.
            screeningRecords = healthRecordDao.queryBuilder().orderBy("TXN_TIME", false)
                    .where()
                    .eq("individual_id", cphmId)
                    .and()
                    .raw("( ind_state IS NULL OR ind_state != 2)")
                    .and()
                    .eq("health_record_type_id", 902)
                    .query();
            // This runs only when every query and parse above succeeded, so a failure anywhere
            // earlier leaves the tabs in their layout state.
            enableTabs();
        } catch (SQLException e) {
            // Database failures are rethrown unchecked. A JSON error is only logged, and it skips
            // the screening query and enableTabs, so the tabs stay disabled.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            new ErrorLogger("JSONException riskAssessment data", e);
        }

    }


    private void enableTabs() {

        // The tabs unlock only when the individual, the family and at least one 902 screening
        // record all exist. Otherwise they stay in their layout state.
        if (individualList != null && individualList.size() > 0 && familyList != null
                && familyList.size() > 0 && screeningRecords != null && screeningRecords.size() > 0) {
            partATab.setEnabled(true);
            // Both tab labels switch to the tab bar color when enabled. getColor(int) is the
            // deprecated Resources overload covered by the class-level suppression.
            partATab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            partAButton.setEnabled(true);
            partBButton.setEnabled(true);
            partBTab.setEnabled(true);
            partBTab.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            // Only the first connector is revealed here. partBConnector is bound but is not
            // changed anywhere in this class.
            partAConnector.setVisibility(View.VISIBLE);
            // Parts C and D become clickable only on this path. Part C's click runs
            // onScreeningClick.
            partDLayout.setClickable(true);
            partCLayout.setClickable(true);
        }
    }

    /**
     * This resets the toggle state. fabOpen must match the visible items, because onFabToggle
     * switches on it.
     */
    private void hideFabItems() {
        breastFab.setVisibility(View.INVISIBLE);
        cervicalFab.setVisibility(View.INVISIBLE);
        hypertensionFab.setVisibility(View.INVISIBLE);
        oralFab.setVisibility(View.INVISIBLE);
        diabeticFab.setVisibility(View.INVISIBLE);
        // This restores the closed-menu icon that showFabItems replaces with the close icon.
        fabButton.setBackgroundResource(R.drawable.ic_disease_status_option);
        fabOpen = false;
        // GONE rather than INVISIBLE, so the shadow takes no space while the menu is closed.
        shadowView.setVisibility(View.GONE);
    }


    private void showIdTypes() {

        try {
            List<id_mgmt> idMgmtList = null;
            // The results are sorted newest created_time first. Because idMap.put overwrites, the
            // oldest row of each id type ends up in the map.
            idMgmtList = idMgmtDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", cphmId)
                    .and().ne("id_type", 57).and().ne("id_type", 51)
                    .and().ne("id_type", 58)
                    .query();

            if (idMgmtList != null && idMgmtList.size() > 0) {
                for (int index = 0; index < idMgmtList.size(); index++) {
                    // For type 51, the secondary value is preferred when it is non-empty. Every
                    // other type uses the primary value.
                    if (idMgmtList.get(index).getIdType() == 51 && !TextUtils.isEmpty(idMgmtList.get(index).getIdNoMasked()))
                        idMap.put(idMgmtList.get(index).getIdType(), idMgmtList.get(index).getIdNoMasked());
                    else
                        idMap.put(idMgmtList.get(index).getIdType(), idMgmtList.get(index).getIdNo());
                }

                // Only one id is shown, picked in the fixed priority order of this if-chain.
                if (idMap.containsKey(51)) {
                    idTypeLabelView.setText(String.format("%s : ", getContext().getString(R.string.aadhar)));
                    // requireNonNull throws if the stored value for 51 is null.
                    idNumberView.setText(truncateId(Objects.requireNonNull(idMap.get(51))));
                } else if (idMap.containsKey(55)) {
                    idTypeLabelView.setText(String.format("%s : ", getContext().getString(R.string.pan)));
                    // Types 55 and 52 are masked but not truncated. Types 54, 56, 53 and 57 are
                    // masked and then cut to their last eight characters. Type 51 is truncated
                    // without masking.
                    idNumberView.setText(MaskingUtils.maskSensitiveId(idMap.get(55)));

                } else if (idMap.containsKey(52)) {
                    idTypeLabelView.setText(String.format("%s : ", getContext().getString(R.string.voterID)));
                    idNumberView.setText(MaskingUtils.maskSensitiveId(idMap.get(52)));

                } else if (idMap.containsKey(54)) {
                    idTypeLabelView.setText(String.format("%s : ", getContext().getString(R.string.license)));
                    // truncateId throws on an empty string, so the masked value must have at least
                    // one character.
                    idNumberView.setText(truncateId(MaskingUtils.maskSensitiveId(idMap.get(54))));
                } else if (idMap.containsKey(56)) {
                    idTypeLabelView.setText(String.format("%s : ", getContext().getString(R.string.npr)));
                    idNumberView.setText(truncateId(MaskingUtils.maskSensitiveId(idMap.get(56))));
                } else if (idMap.containsKey(53)) {
                    idTypeLabelView.setText(String.format("%s : ", getContext().getString(R.string.secc)));
                    idNumberView.setText(truncateId(MaskingUtils.maskSensitiveId(idMap.get(53))));
                } else if (idMap.containsKey(57)) {
                    idTypeLabelView.setText(String.format("%s ", getContext().getString(R.string.lbl_enrollment_id)));
                    idNumberView.setText(truncateId(MaskingUtils.maskSensitiveId(idMap.get(57))));
                }
            }
        } catch (SQLException e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the ArrayList<ScreeningStatus> element type, which
     * Gson needs to build ScreeningStatus objects instead of generic maps.
     */
    Type statusListType = new TypeToken<ArrayList<ScreeningStatus>>() {
    }.getType();

    /**
     * The query result is converted with toString and parsed by Gson as a JSON array of
     * ScreeningStatus.
     */
    private List<ScreeningStatus> parseStatuses(String latestTxn) {
        Object lastTxnDB = DatabaseQueries.queryJson(latestTxn);
        Gson gson = new Gson();
        return gson.fromJson(lastTxnDB.toString(), statusListType);
    }


    /**
     * Returns at most the last eight characters so long ids fit the view. For example,
     * "123456789012" becomes "56789012", and "1234" is returned as is. An empty id throws
     * IllegalArgumentException, so callers must pass a non-empty value.
     */
    private String truncateId(String id) {
        // At the boundary, "12345678" is returned whole, while "123456789" drops its first
        // character and becomes "23456789".
        if (id.length() > 0 && id.length() <= 8) {
            return id;
        } else if (id.length() > 8) {
            return id.substring(id.length() - 8);
        } else {
            throw new IllegalArgumentException("word has less than 6 characters!");
        }
    }

    /**
     * The DAOs must be assigned before loadRecords runs, since every query uses them. Records load
     * only when a non-empty cphm_id was passed in.
     */
    private void bindViews(View root) {
        shadowView = root.findViewById(R.id.shadowView);
        // These three layouts stay local because they are needed only to attach click listeners
        // below.
        LinearLayout partALayout = root.findViewById(R.id.stepper_layout_1);
        LinearLayout partBLayout = root.findViewById(R.id.stepper_layout_2);
        partCLayout = root.findViewById(R.id.stepper_layout_3);
        partDLayout = root.findViewById(R.id.stepper_layout_4);
        LinearLayout familyBtnLayout = root.findViewById(R.id.family_folder_layout);


        partAButton = root.findViewById(R.id.stepper_btn_parta);
        partBButton =  root.findViewById(R.id.stepper_btn_partb);
        partATab = root.findViewById(R.id.stepper_tv_parta);
        partBTab = root.findViewById(R.id.stepper_tv_partb);
        partAConnector = root.findViewById(R.id.connector_2);
        partBConnector = root.findViewById(R.id.connector_3);
        firstNameView = root.findViewById(R.id.ind_firstName);
        lastNameView = root.findViewById(R.id.ind_lastName);
        ageView = root.findViewById(R.id.individual_age);
        genderView = root.findViewById(R.id.individual_gender);
        phoneView = root.findViewById(R.id.individual_phone_number);
        idTypeLabelView = root.findViewById(R.id.textView_ID_type);
        idNumberView = root.findViewById(R.id.individual_aadhar_number);
        villageView = root.findViewById(R.id.individual_village_name);
        // Both subcenter views are local, since they are filled once from the session subcenter
        // and never updated.
        TextView subcenterView = root.findViewById(R.id.individual_subcenter_name);
        phcView = root.findViewById(R.id.individual_phc_name);
        photoView = root.findViewById(R.id.ind_info_photo);
        addressView = root.findViewById(R.id.cbac_land_address);
        landVillageView = root.findViewById(R.id.cbac_land_village);
        ashaNameView = root.findViewById(R.id.cbac_land_asha_name);
        TextView landSubcenterView = root.findViewById(R.id.cbac_land_subcenter);
        landPhcView = root.findViewById(R.id.cbac_land_phc);
        hamletView = root.findViewById(R.id.cbac_land_hamlet);

        fabButton = root.findViewById(R.id.fab_disease_btn);
        breastFab = root.findViewById(R.id.layoutFabBreast);
        cervicalFab = root.findViewById(R.id.layoutFabCervical);
        hypertensionFab = root.findViewById(R.id.layoutFabHypertension);
        oralFab = root.findViewById(R.id.layoutFabOral);
        diabeticFab = root.findViewById(R.id.layoutFabDiabeticPhoto);

        hypertensionStatusView = root.findViewById(R.id.txtHyperTensionStatus);
        diabeticStatusView = root.findViewById(R.id.txtDiabeticStatus);

        cervicalStatusView = root.findViewById(R.id.txtCervicalStatus);
        breastStatusView = root.findViewById(R.id.txtBreastStatus);
        oralStatusView = root.findViewById(R.id.txtOralStatus);
        // The FAB starts with the closed-menu icon, matching the state hideFabItems sets later.
        fabButton.setBackgroundResource(R.drawable.ic_disease_status_option);
        String defaultSubcenter = ScreeningUtils.getSubcenter().getName();
        anmEditedMsgView = root.findViewById(R.id.tv_anmedited_msg);
        // This view is bound and hidden before loadRecords runs below. showIndividual then only
        // needs to reveal it when "anmEdited" is true.
        anmEditedMsgView.setVisibility(View.GONE);
        if (defaultSubcenter != null) {
            landSubcenterView.setText(defaultSubcenter);
            subcenterView.setText(defaultSubcenter);
            // The landing subcenter field is disabled only when a subcenter name exists. Otherwise
            // both views keep their layout text.
            landSubcenterView.setEnabled(false);
        }

        // Part A opens screen 53, part C runs the screening flow, and part B logs a telemetry
        // event and then opens screen 54.
        partALayout.setOnClickListener(this::onPartAClick);
        partCLayout.setOnClickListener(this::onScreeningClick);
        partBLayout.setOnClickListener(this::onAnalyticsClick);
        // All five DAOs come from the activity's database helper and are assigned here, just
        // before the record load that uses them.
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();

        if (cphmId != null && cphmId.length() > 0) {
            loadRecords();
        }

        // The family listener is attached after loading, and onFamilyClick checks currentFamilyId
        // itself.
        familyBtnLayout.setOnClickListener(this::onFamilyClick);
    }

    private void onPartAClick(View view) {
        Bundle bundle = new Bundle();
        // The id goes under the same "cphm_id" key this fragment reads from its own arguments.
        bundle.putString("cphm_id", cphmId);
        MainActivity.getInstance2().showScreen(53, bundle);
    }

    private void onFamilyClick(View view) {

        Bundle bundle = new Bundle();
        // Family navigation does nothing until a family id has been loaded.
        if (currentFamilyId != null && currentFamilyId.length() > 0) {
            bundle.putString("family_id", currentFamilyId);
            bundle.putString("cphm_id", cphmId);
            // Screen 56 gets both the family id and the individual id.
            MainActivity.getInstance2().showScreen(56, bundle);
        }

    }

    private void openScreen57() {
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", cphmId);
        MainActivity.getInstance2().showScreen(57, bundle);
    }

    // Keeps the progress dialog up for about three seconds while the screen opens.
    private void waitAndOpenScreen57(ProgressDialog progressDialog) {

        try {
            // Object.wait needs this fragment's monitor held, so the timed waits sit inside the
            // synchronized block. With no notify anywhere, each wait simply pauses this background
            // thread for its full timeout.
            synchronized (this) {
                wait(500);
                // showScreen touches views, so it is posted to the UI thread. This background
                // thread only keeps the timing: a 500 ms pause before opening and 2500 ms before
                // the dialog is dismissed.
                MainActivity.getInstance2().runOnUiThread(this::openScreen57);
                wait(2500);
                progressDialog.dismiss();
            }
        } catch (InterruptedException e) {
            new ErrorLogger("Thread Exception", e);
        }
    }
    /**
     * This is called from the dialog's positive button. It stores the under-age consent flag in
     * the individual's JSON data, then persists the row with fresh audit fields and a new
     * transaction id. Only after that is screen 57 opened.
     */
    private void onUnderAgeConfirmed(JSONObject jsonObject, DialogInterface dialogInterface, int which) {

        try {
            // Setting the flag here means showIndividual will read screenUnderAge as true the next
            // time it parses this individual's details.
            jsonObject.put("screenUnderAge", true);
        } catch (JSONException e) {
            new ErrorLogger("JSONException family data save", e);
        }
        // The flag is written into the parsed copy of the existing data. This keeps the other
        // keys, such as "anmEdited". If parsing failed earlier, the copy starts empty and those
        // keys are lost.
        currentIndividual.setAdditionalDetails(jsonObject.toString());

        // The audit fields record the current tablet transaction number, the session subcenter and
        // user, the current time and the device location string.
        currentIndividual.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
        currentIndividual.setSubcenterId(ScreeningUtils.getSubcenter());
        currentIndividual.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        currentIndividual.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        currentIndividual.setTxnTime(new Date());
        currentIndividual.setLatLong(MainActivity.getInstance2().getLocationString());
        // The transaction id is generated after all other fields are set. It uses the individual
        // table name and this row's id, so it must run before createOrUpdate saves the row.
        currentIndividual.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(individual.class), currentIndividual.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));

        // ORMLite createOrUpdate inserts the row when its id is not stored yet, and otherwise
        // updates the existing row.
        MainActivity.getInstance2().getDatabaseHelper().getIndividualDao().createOrUpdate(currentIndividual);
        // The consent dialog closes before the progress dialog opens, so the two are never shown
        // together.
        dialogInterface.dismiss();

        // The progress dialog is indeterminate and not cancelable, so the user cannot close it
        // during the timed wait.
        final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.please_wait), MainActivity.getInstance2().getString(R.string.loading), true);
        progressDialog.setCancelable(false);
        // The timed waits run on a new thread, so they do not block the UI thread that shows the
        // progress dialog.
        new Thread(() -> waitAndOpenScreen57(progressDialog)).start();
    }

    private void openScreen57Later() {
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", cphmId);
        MainActivity.getInstance2().showScreen(57, bundle);
    }

    private void waitAndOpenScreen57Later(ProgressDialog progressDialog) {

        try {
            // This has the same timing as waitAndOpenScreen57. Opening happens 500 ms after the
            // click, and the non-cancelable dialog stays up about 3 s in total.
            synchronized (this) {
                wait(500);
                MainActivity.getInstance2().runOnUiThread(this::openScreen57Later);
                wait(2500);
                progressDialog.dismiss();
            }
        } catch (InterruptedException e) {
            new ErrorLogger("Thread Exception", e);
        }
    }

    /**
     * This is static because it uses no fragment state. Declining only closes the dialog and saves
     * nothing.
     */
    private static void onUnderAgeCancelled(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
    private void onScreeningClick(View view) {

        // A click before any individual is loaded is ignored.
        if (currentIndividual == null) {
            return;
        }
        // Under-age screening needs confirmation before it is allowed
        if (DatePickerHelper.getAgeYears(currentIndividual.getDateOfBirth()) < 30 && !screenUnderAge) {
            // The copy starts empty when the individual has no additional details. Then only
            // "screenUnderAge" is saved.
            JSONObject jsonObject = new JSONObject();
            if (currentIndividual.getAdditionalDetails() != null) {
                try {
                    jsonObject = new JSONObject(currentIndividual.getAdditionalDetails());
                } catch (JSONException e) {
                    new ErrorLogger("JSONException individual data", e);
                }
            }
            // The lambda needs an effectively final reference, so the possibly reparsed object is
            // copied here.
            final JSONObject individualData = jsonObject;


            AlertDialog.Builder openScreenAlert = new AlertDialog.Builder(MainActivity.getInstance2());
            // This path triggers when the age is under 30 and consent is not yet saved. For
            // example, a 25-year-old without the flag sees this dialog, while a 25-year-old with
            // the flag, or a 45-year-old, goes straight to the progress path.
            openScreenAlert.setTitle(MainActivity.getInstance2().getString(R.string.screen_under_age))
                    .setMessage(MainActivity.getInstance2().getString(R.string.allow_common))
                    .setCancelable(false)
                    .setPositiveButton(MainActivity.getInstance2().getString(R.string.yes),
                            (dialog, id) -> onUnderAgeConfirmed(individualData, dialog, id))
                    .setNegativeButton(MainActivity.getInstance2().getString(R.string.no),
                            (dialog, id) -> onUnderAgeCancelled(dialog, id));
            AlertDialog alertDialog = openScreenAlert.create();
            alertDialog.show();
        } else {

            // This path saves nothing. It only shows the progress dialog and opens screen 57 after
            // the same timed wait.
            final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.please_wait), MainActivity.getInstance2().getString(R.string.loading), true);
            progressDialog.setCancelable(false);

            new Thread(() -> waitAndOpenScreen57Later(progressDialog)).start();
        }
    }


    private void onAnalyticsClick(View view) {
        // The telemetry event is sent before navigation, so every part B click is recorded even if
        // the screen later fails.
        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Enrollment", "Button Pressed", "Screen shown", ""));
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", cphmId);
        MainActivity.getInstance2().showScreen(54, bundle);
    }

    private void onFabToggle(View view) {
        // fabOpen alone decides the branch, so it must match the views for a tap to open or close
        // the menu correctly.
        if (fabOpen) {
            hideFabItems();
        } else {
            showFabItems();
        }
    }

    /**
     * The statuses are queried again every time the menu opens, so they reflect the current
     * screening table.
     */
    private void showFabItems() {
        breastFab.setVisibility(View.VISIBLE);
        cervicalFab.setVisibility(View.VISIBLE);
        hypertensionFab.setVisibility(View.VISIBLE);
        oralFab.setVisibility(View.VISIBLE);
        diabeticFab.setVisibility(View.VISIBLE);
        fabButton.setBackgroundResource(R.drawable.ic_close_disease_status);
        // The screening query is rebuilt from the current cphmId each time the menu opens.
        String latestTxnSQL = buildScreeningQuery();
        List<ScreeningStatus> statusList = parseStatuses(latestTxnSQL);
        showStatuses(statusList);
        fabOpen = true;
        // The shadow is shown only while the menu is open, and hideFabItems removes it again.
        shadowView.setVisibility(View.VISIBLE);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // cphm_id must be read from the arguments before bindViews, which loads the records for
        // it.
        View inflate = layoutInflater.inflate(R.layout.cbac_landing, viewGroup, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without the key, cphmId stays null, bindViews skips loadRecords, and the screen
            // keeps its layout defaults.
            if (arguments.containsKey("cphm_id")) {
                this.cphmId = arguments.getString("cphm_id");
            }
        }

        bindViews(inflate);
        // setupFab runs after bindViews because it uses the bound FAB views and starts with the
        // items hidden.
        setupFab();
        return inflate;
    }

    private String buildScreeningQuery() {
        // Quotes in the id are doubled so the value stays inside the SQL string literal
        String latestTxnSQL = "SELECT s.attribute_id, s.screening_type_id, s.workflow_action_id, w.tablet_status, s.screened_date from screening s "
                + " left join workflow_action w on s.workflow_action_id = w.id "
                + " where s.individual_id = '" + (cphmId == null ? null : cphmId.replace("'", "''")) + "'" +
                " AND (s.screening_type_id = 600 OR s.screening_type_id = 500 OR s.screening_type_id = 100 OR s.screening_type_id = 200 OR s.screening_type_id = 300 ) " +
                "ORDER by s.screened_date ";
        return latestTxnSQL;
    }
}
