/*
 * Shows the cancer referral form for the participant open on PatientLandingFragment and records a
 * referral when the user confirms it. createView loads the DAOs and the newest "General" screening
 * whose ind_state is not 2. It then keeps that screening, prepares an unsaved new one, or, when
 * the screening has an open follow-up, locks the form on yes and shows a notice. A save with yes
 * checked and enabled passes the referral to ScreeningUtils.updateFollowUps, writes the screening
 * and then adds a follow-up that refers to it. Every save ends on screen 5. createView must run
 * before any click, since it sets the participant, DAOs and screening that the save path reads.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.records.FacilityLevel;

import app.util2.AppConstants;
import app.util2.ScreeningUtils;

import app.help.PatientLandingFragment;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONObject;

public class CancerReferralPage {

    private Context context;
    private RadioButton yesRadio;
    private RadioButton noRadio;
    private TextView referredToText;
    private Spinner referredToSpinner;
    /**
     * Adapter over the referred_to_options array; the spinner shows it read-only, and the yes
     * button drives its position.
     */
    ArrayAdapter<CharSequence> referredToAdapter;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private individual participant;
    /**
     * Screening the form writes on save: either the newest stored one or a new unsaved object
     * prepared in createView.
     */
    screening screening;
    /**
     * Follow-up found for the loaded screening, later replaced by the one saveFollowUp creates.
     */
    follow_up followUp;
    private Button saveButton;
    private JSONObject pendingJson = new JSONObject();

    public CancerReferralPage(Context context) {
        this.context = context;
    }

    /**
     * Creates a follow-up for the participant, tied to the current screening, and stores it.
     * createView must already have set screening, participant and followUpDao, and the screening
     * must carry a screened date.
     */
    private void saveFollowUp(){

        Calendar cal = new GregorianCalendar();
        cal.setTime(screening.getScreenedDate());

        followUp = new follow_up();
        followUp.setId(UUID.randomUUID().toString());
        followUp.setIndividualId(participant);
        followUp.setScreeningId(screening);
        followUp.setDiseaseTypeId(""+ScreeningUtils.diseaseCodes.get("General"));
        followUp.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        followUp.setCreatedTime(new Date());
        followUp.setTxnTime(new Date());
        // Both transaction numbers are drawn fresh for this row: a tablet-wide one here and, on
        // the next line, one scoped to the follow_up table, participant, user and subcenter.
        followUp.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
        followUp.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(follow_up.class), participant.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
        followUp.setSubcenterId(ScreeningUtils.getSubcenter());
        followUp.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        followUp.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        followUp.setCompleted(false);
        followUp.setActive(true);
        // Origin and destination are both the subcenter level.
        followUp.setFromFacility(FacilityLevel.SUBCENTER.getCode());
        followUp.setFromUser(ScreeningUtils.getCurrentUser().getId());
        followUp.setToFacility(FacilityLevel.SUBCENTER.getCode());
        // Locale.ENGLISH keeps the date digits and format fixed whatever the device locale is.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        followUp.setType(AppConstants.ScreeningCategory.S.toString());
        followUp.setReason("Suspected And Referred");
        // The due date is 30 days after the screening's screened date, not after today; a
        // screening on the 15th of a 31-day month gives the 14th of the next month.
        cal.add(Calendar.DATE, 30);
        followUp.setDueDate(dateFormat.format(cal.getTime()));
        // The id is a new UUID, so createOrUpdate finds no existing row and inserts one.
        followUpDao.createOrUpdate(followUp);
    }

    /**
     * Hides the follow-up, back and remarks sections, which this form does not use, then wires the
     * save button and the yes button.
     */
    private void bindViews(View view) {
        view.findViewById(R.id.referral_followup).setVisibility(View.GONE);
        view.findViewById(R.id.referral_back).setVisibility(View.GONE);
        view.findViewById(R.id.lytRemarks).setVisibility(View.GONE);
        yesRadio = (RadioButton) view.findViewById(R.id.cancer_referral_yes);
        noRadio = (RadioButton) view.findViewById(R.id.cancer_referral_no);
        referredToText = (TextView) view.findViewById(R.id.hypertension_referred_to);
        referredToSpinner = (Spinner) view.findViewById(R.id.referred_to_value);


        referredToAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.referred_to_options, R.layout.spinner_referal_textview);
        referredToSpinner.setAdapter(referredToAdapter);
        // The spinner and its label are both disabled, so the referred-to value changes only
        // through onYesCheckedChanged.
        referredToSpinner.setEnabled(false);
        referredToText.setEnabled(false);

        (view.findViewById(R.id.cancer_referred_to_other)).setVisibility(View.INVISIBLE);
        (view.findViewById(R.id.cancer_referred_to_other_value)).setVisibility(View.INVISIBLE);

        saveButton = (Button) view.findViewById(R.id.referral_save);
        saveButton.setOnClickListener(this::onSaveClick);

        // Only the yes button has a listener, so the spinner follows yes being checked or
        // unchecked.
        yesRadio.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> CancerReferralPage.this.onYesCheckedChanged(buttonView, isChecked));
    }

    private void onSaveClick(View view) {

        // A disabled yes button means createView locked the form over an open follow-up; in that
        // case nothing is written and the click only navigates.
        if (yesRadio.isChecked() && yesRadio.isEnabled()) {

            ScreeningUtils.updateFollowUps(ScreeningUtils.diseaseCodes.get("General"), AppConstants.ScreeningCategory.SR.toString(), PatientLandingFragment.getInstance().getIndividual().getId(), 2);

            // The screening is written before the follow-up because the follow-up refers to it
            // through setScreeningId.
            updateScreening();
            saveFollowUp();
            Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getApplicationContext().getResources().getString(R.string.general_updated), Toast.LENGTH_SHORT).show();
        }
        // Navigation runs whether or not anything was saved, passing the participant id and a flag
        // marking the general screen.
        Bundle bundle = new Bundle();
        bundle.putString("cphm_id", participant.getId());
        bundle.putBoolean("general_screen",true);
        MainActivity.getInstance2().showScreen(5, bundle);
    }

    /**
     * Selects position 1 while yes is checked and position 0 otherwise, matching the locked state
     * that createView sets.
     */
    private void onYesCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            referredToSpinner.setSelection(1);
        } else {
            referredToSpinner.setSelection(0);
        }
    }

    public View createView() {

        // The context must be an Activity; any other Context fails this cast.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View view = inflater.inflate(R.layout.cancer_referal, null);
        participant = PatientLandingFragment.getInstance().getIndividual();
        followUpDao = MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();

        bindViews(view);
        try {
            // Sorts newest first by created_time and keeps only this participant's "General"
            // screenings with ind_state null or not 2; only the first result is used.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", participant.getId()).and()
                    .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("General")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (null != screenings && screenings.size() > 0) {
                screening = screenings.get(0);
                // Only the first follow-up returned for the screening decides the branch; with
                // none, the loaded screening is kept as is.
                List<follow_up> followUps = followUpDao.queryBuilder().where().eq("screening_id",screening.getId()).query();

                if(followUps.size() > 0) {
                    followUp = followUps.get(0);
                    // A completed follow-up means the loaded screening is finished, so a fresh
                    // unsaved screening with today's dates is prepared in its place.
                    if (followUp.isCompleted()) {

                        screening = new screening();
                        screening.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
                        screening.setIndividualId(participant);
                        screening.setId(UUID.randomUUID().toString());
                        screening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                        screening.setCreatedTime(new Date());
                        screening.setProgramId(ScreeningUtils.generateScreeningId(participant.getId(), ScreeningUtils.diseaseCodes.get("General"), 1));
                        screening.setScreenedDate(new Date());
                        screening.setFormDate(new Date());
                    } else {

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                        alertDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.portal_screened_message));
                        alertDialog.setPositiveButton(MainActivity.getInstance2().getApplicationContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        Dialog alert = alertDialog.create();
                        alert.show();
                        // An open follow-up already exists, so yes is forced on, both radios are
                        // disabled, and onSaveClick will skip writing.
                        yesRadio.setChecked(true);
                        noRadio.setChecked(false);
                        referredToSpinner.setSelection(1);
                        yesRadio.setEnabled(false);
                        noRadio.setEnabled(false);
                        referredToText.setEnabled(false);
                        saveButton.setText(R.string.ok);
                    }
                }
            } else {
                // With no screening yet, the same kind of fresh screening is prepared; it is
                // stored only when the user saves a referral.
                screening = new screening();
                screening.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
                screening.setIndividualId(participant);
                screening.setId(UUID.randomUUID().toString());
                screening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                screening.setCreatedTime(new Date());
                screening.setProgramId(ScreeningUtils.generateScreeningId(participant.getId(), ScreeningUtils.diseaseCodes.get("General"), 1));
                screening.setScreenedDate(new Date());
                screening.setFormDate(new Date());
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so a failed query ends view creation.
            throw new RuntimeException(e);
        }
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_finsih_button));
        return view;
    }

    /**
     * Marks the screening as PHC Referred with status Suspected And Referred, stamps new
     * transaction numbers, location, subcenter and user, and stores it. Created user, time and
     * program id are rewritten on every call, including for a screening loaded from the database.
     */
    private void updateScreening(){

        screening.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
        screening.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(screening.class), participant.getId(), ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(), MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(), MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
        screening.setWorkflowActionId(ScreeningUtils.workflowActions.get("PHC Referred"));
        screening.setAttributeId(ScreeningUtils.statusCodes.get("Suspected And Referred"));
        screening.setLatLong(MainActivity.getInstance2().getLocationString());
        screening.setSubcenterId(ScreeningUtils.getSubcenter());
        screening.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        screening.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        screening.setTxnTime(new Date());
        screening.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        screening.setCreatedTime(new Date());
        screening.setProgramId(ScreeningUtils.generateScreeningId(participant.getId(), ScreeningUtils.diseaseCodes.get("General"), 1));
        screeningDao.createOrUpdate(screening);
    }

}
