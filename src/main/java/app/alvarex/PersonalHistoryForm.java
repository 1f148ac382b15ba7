/*
 * Builds and runs the personal-history screen of a screening flow for the individual currently
 * open on the patient landing screen. Each condition has a Yes/No pair and an under-treatment
 * Yes/No pair. createView inflates the layout, binds the widgets and loads the newest matching
 * health_record. It then fills the buttons from the nested JSON object under key "913" and decides
 * whether saving must go to a fresh record. The save button runs validateOtherDetails and then
 * saveAnswers, which reads the buttons back into that JSON object, optionally encodes it, and
 * writes the record through the ORMLite DAO only if something changed or renewal is due. The
 * fields answers, savedAnswers, healthRecord, gender and needsRenewal carry state from createView
 * to saveAnswers, so createView must run first.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util.CipherHelper;
import app.util2.DebouncedClickListener;
import app.util2.ScreeningUtils;
import app.help.PatientLandingFragment;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

/**
 * This class represents the personal history form.
 */
public class PersonalHistoryForm {
    /**
     * Both buttons are bound in bindViews; the save button gets its listener in setListeners and
     * the back button gets its listener in bindViews.
     */
    private Button saveButton;
    private Button backButton;
    private EditText otherDetailsField;
    private Context context;

    /**
     * Holds the whole data object of the health record, not just this form's answers.
     * populateAnswers replaces it with the parsed record data, and saveAnswers overwrites only its
     * "913" entry, so other top-level keys survive a save. When no record exists it stays the
     * empty object from this initializer.
     */
    private JSONObject answers = new JSONObject();
    /**
     * Holds the form's sub-object after any decoding, or stays null when no record or no "913"
     * entry was found. saveAnswers writes into this same object rather than into a copy.
     */
    private JSONObject savedAnswers;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Set from CipherHelper.isEhrEnabled in createView before populateAnswers runs, so loading and
     * saving use the same setting for the whole session.
     */
    private boolean useEncryption = false;

    private individual currentIndividual;
    /**
     * Set only in createView when the loaded record is old enough. It forces saveAnswers to write
     * even when no answer changed, so the fresh record created for renewal is actually stored.
     */
    private boolean needsRenewal = false;
    /**
     * This is either the newest stored record, which is then updated in place, or a record from
     * createHealthRecord with a new id. saveAnswers fills its data and transaction fields just
     * before createOrUpdate.
     */
    health_record healthRecord;
    /**
     * This is the table name ORMLite derives from the health_record class. The same string keys
     * both the sync-count update and the sync-info lookup, so the two stay on the same table.
     */
    private String tableName = DatabaseTableConfig.extractTableName(health_record.class);


    /**
     * Every condition uses four buttons. The handlers enable the treated pair when Yes is checked,
     * and disable and clear it when No is checked.
     */
    private RadioButton hypertensionYes, hypertensionNo;
    private RadioButton hypertensionTreatedYes, hypertensionTreatedNo;
    private RadioButton diabetesYes, diabetesNo;
    private RadioButton diabetesTreatedYes, diabetesTreatedNo;
    private RadioButton heartDiseaseYes, heartDiseaseNo;
    private RadioButton heartDiseaseTreatedYes, heartDiseaseTreatedNo;

    private RadioButton strokeYes, strokeNo;
    private RadioButton strokeTreatedYes, strokeTreatedNo;
    private RadioButton kidneyFailureYes, kidneyFailureNo;
    private RadioButton kidneyFailureTreatedYes, kidneyFailureTreatedNo;
    private RadioButton nonhealingWoundYes, nonhealingWoundNo;
    private RadioButton nonhealingWoundTreatedYes, nonhealingWoundTreatedNo;
    private RadioButton copdYes, copdNo;
    private RadioButton copdTreatedYes, copdTreatedNo;
    private RadioButton asthmaYes, asthmaNo;
    private RadioButton asthmaTreatedYes, asthmaTreatedNo;
    private RadioButton otherYes, otherNo;
    private RadioButton otherTreatedYes, otherTreatedNo;

    private RadioButton oralCancerYes, oralCancerNo;
    private RadioButton oralCancerTreatedYes, oralCancerTreatedNo;
    private RadioButton breastCancerYes, breastCancerNo;
    private RadioButton breastCancerTreatedYes, breastCancerTreatedNo;
    private RadioButton cervicalCancerYes, cervicalCancerNo;
    private RadioButton cervicalCancerTreatedYes, cervicalCancerTreatedNo;
    /**
     * Set in createView from the individual's gender id. The value "M" hides the breast and
     * cervical cancer rows and makes load and save skip their keys.
     */
    String gender;

    /**
     * The context must be an Activity, because createView and saveAnswers cast it to one for the
     * inflater and the isFinishing check.
     */
    public PersonalHistoryForm(Context ctx) {
        context = ctx;
    }

    /**
     * Find references to the views for later use.
     *
     * @param view the view into which all other views are plugged
     */
    private void bindViews(View view) {
        // Every lookup here assumes the personal_history layout has been inflated into the view
        // passed in. gender must already be set, because the check further down dereferences it.
        hypertensionYes = (RadioButton) view.findViewById(R.id.hypertension_yes);
        hypertensionNo = (RadioButton) view.findViewById(R.id.hypertension_no);
        hypertensionTreatedYes = (RadioButton) view.findViewById(R.id.hypertension_under_treatment_yes);
        hypertensionTreatedNo = (RadioButton) view.findViewById(R.id.hypertension_under_treatment_no);

        diabetesYes = (RadioButton) view.findViewById(R.id.diabeties_yes);
        diabetesNo = (RadioButton) view.findViewById(R.id.diabeties_no);
        diabetesTreatedYes = (RadioButton) view.findViewById(R.id.diabeties_under_treatment_yes);
        diabetesTreatedNo = (RadioButton) view.findViewById(R.id.diabeties_under_treatment_no);

        heartDiseaseYes = (RadioButton) view.findViewById(R.id.heart_disease_yes);
        heartDiseaseNo = (RadioButton) view.findViewById(R.id.heart_disease_no);
        heartDiseaseTreatedYes = (RadioButton) view.findViewById(R.id.heart_disease_under_treatment_yes);
        heartDiseaseTreatedNo = (RadioButton) view.findViewById(R.id.heart_disease_under_treatment_no);

        strokeYes = (RadioButton) view.findViewById(R.id.stroke_yes);
        strokeNo = (RadioButton) view.findViewById(R.id.stroke_no);
        strokeTreatedYes = (RadioButton) view.findViewById(R.id.stroke_under_treatment_yes);
        strokeTreatedNo = (RadioButton) view.findViewById(R.id.stroke_under_treatment_no);

        kidneyFailureYes = (RadioButton) view.findViewById(R.id.kidney_failure_yes);
        kidneyFailureNo = (RadioButton) view.findViewById(R.id.kidney_failure_no);
        kidneyFailureTreatedYes = (RadioButton) view.findViewById(R.id.kidney_failure_under_treatment_yes);
        kidneyFailureTreatedNo = (RadioButton) view.findViewById(R.id.kidney_failure_under_treatment_no);

        nonhealingWoundYes = (RadioButton) view.findViewById(R.id.nonhealing_wound_yes);
        nonhealingWoundNo = (RadioButton) view.findViewById(R.id.nonhealing_wound_no);
        nonhealingWoundTreatedYes = (RadioButton) view.findViewById(R.id.nonhealing_wound_under_treatment_yes);
        nonhealingWoundTreatedNo = (RadioButton) view.findViewById(R.id.nonhealing_wound_under_treatment_no);

        copdYes = (RadioButton) view.findViewById(R.id.copd_yes);
        copdNo = (RadioButton) view.findViewById(R.id.copd_no);
        copdTreatedYes = (RadioButton) view.findViewById(R.id.copd_under_treatment_yes);
        copdTreatedNo = (RadioButton) view.findViewById(R.id.copd_under_treatment_no);

        asthmaYes = (RadioButton) view.findViewById(R.id.asthma_yes);
        asthmaNo = (RadioButton) view.findViewById(R.id.asthma_no);
        asthmaTreatedYes = (RadioButton) view.findViewById(R.id.asthma_under_treatment_yes);
        asthmaTreatedNo = (RadioButton) view.findViewById(R.id.asthma_under_treatment_no);

        otherYes = (RadioButton) view.findViewById(R.id.other_yes);
        otherNo = (RadioButton) view.findViewById(R.id.other_no);
        otherTreatedYes = (RadioButton) view.findViewById(R.id.other_under_treatment_yes);
        otherTreatedNo = (RadioButton) view.findViewById(R.id.other_under_treatment_no);
        otherDetailsField = (EditText) view.findViewById(R.id.personal_history_other);

        oralCancerYes = (RadioButton) view.findViewById(R.id.oral_cancer_yes);
        oralCancerNo = (RadioButton) view.findViewById(R.id.oral_cancer_no);
        oralCancerTreatedYes = (RadioButton) view.findViewById(R.id.oral_cancer_under_treatment_yes);
        oralCancerTreatedNo = (RadioButton) view.findViewById(R.id.oral_cancer_under_treatment_no);

        breastCancerYes = (RadioButton) view.findViewById(R.id.breast_cancer_yes);
        breastCancerNo = (RadioButton) view.findViewById(R.id.breast_cancer_no);
        breastCancerTreatedYes = (RadioButton) view.findViewById(R.id.breast_cancer_under_treatment_yes);
        breastCancerTreatedNo = (RadioButton) view.findViewById(R.id.breast_cancer_under_treatment_no);

        cervicalCancerYes = (RadioButton) view.findViewById(R.id.cervical_cancer_yes);
        cervicalCancerNo = (RadioButton) view.findViewById(R.id.cervical_cancer_no);
        cervicalCancerTreatedYes = (RadioButton) view.findViewById(R.id.cervical_cancer_under_treatment_yes);
        cervicalCancerTreatedNo = (RadioButton) view.findViewById(R.id.cervical_cancer_under_treatment_no);

        // Hiding the two rows is only visual; populateAnswers and saveAnswers apply their own
        // gender check so the hidden buttons are never read or set.
        if (gender.equals("M")) {
            view.findViewById(R.id.crvCancerRow).setVisibility(View.GONE);
            view.findViewById(R.id.brstCancerRow).setVisibility(View.GONE);
        }

        backButton = (Button) view.findViewById(R.id.personal_history_back);
        // The back button only opens a confirmation dialog; nothing on that path saves answers.
        backButton.setOnClickListener(v -> onBackClicked(v));

        saveButton = (Button) view.findViewById(R.id.personal_history_save);

        // This must run after every field above is bound, because each listener is attached by
        // dereferencing a bound field.
        setListeners();
    }


    /**
     * Set up listeners for views.
     */
    private void setListeners() {

        // Every Yes/No handler acts only when its button becomes checked, so the event fired as a
        // button is cleared does nothing. These listeners are attached before populateAnswers
        // runs, so restoring saved answers fires them too, which sets the enabled state of each
        // treated pair.
        hypertensionYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onHypertensionYesChecked(buttonView, isChecked));

        hypertensionNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onHypertensionNoChecked(buttonView, isChecked));

        diabetesYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDiabetesYesChecked(buttonView, isChecked));

        diabetesNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDiabetesNoChecked(buttonView, isChecked));

        heartDiseaseYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onHeartDiseaseYesChecked(buttonView, isChecked));

        heartDiseaseNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onHeartDiseaseNoChecked(buttonView, isChecked));

        strokeYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onStrokeYesChecked(buttonView, isChecked));

        strokeNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onStrokeNoChecked(buttonView, isChecked));

        kidneyFailureYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onKidneyFailureYesChecked(buttonView, isChecked));

        kidneyFailureNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onKidneyFailureNoChecked(buttonView, isChecked));

        nonhealingWoundYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onNonhealingWoundYesChecked(buttonView, isChecked));

        nonhealingWoundNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onNonhealingWoundNoChecked(buttonView, isChecked));

        copdYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCopdYesChecked(buttonView, isChecked));

        copdNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCopdNoChecked(buttonView, isChecked));

        asthmaYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onAsthmaYesChecked(buttonView, isChecked));

        asthmaNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onAsthmaNoChecked(buttonView, isChecked));

        otherYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onOtherYesChecked(buttonView, isChecked));

        otherNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onOtherNoChecked(buttonView, isChecked));

        // Touches on the details field go to onOtherDetailsTouched. That handler consumes only a
        // finger lift over the right-hand drawable and lets every other touch reach the EditText.
        otherDetailsField.setOnTouchListener((view, motionEvent) ->
                onOtherDetailsTouched(view, motionEvent));

        oralCancerYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onOralCancerYesChecked(buttonView, isChecked));

        oralCancerNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onOralCancerNoChecked(buttonView, isChecked));

        breastCancerYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onBreastCancerYesChecked(buttonView, isChecked));

        breastCancerNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onBreastCancerNoChecked(buttonView, isChecked));

        cervicalCancerYes.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCervicalCancerYesChecked(buttonView, isChecked));

        cervicalCancerNo.setOnCheckedChangeListener((buttonView, isChecked) ->
                onCervicalCancerNoChecked(buttonView, isChecked));

        // A single click validates first, then saves, then returns to the landing screen. A click
        // that DebouncedClickListener classes as a double click only shows a warning and never
        // saves.
        saveButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A null or empty result means the details field is valid. Any other string is the
                // message to show, and the screen stays open.
                String otherDetailsError = validateOtherDetails();
                if (otherDetailsError == null || otherDetailsError.isEmpty()) {
                    saveAnswers();
                    // The landing screen is loaded after every valid click, even when saveAnswers
                    // wrote nothing because no answer changed.
                    ScreeningFragment.getInstance().loadLanding();
                } else {
                    // On failure validateOtherDetails has already switched the field to its error
                    // background, so this toast only adds the message.
                    Toast.makeText(context, otherDetailsError,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDoubleClick(View v) {
                // No save happens on this path, so a fast second tap cannot write the record
                // twice.
                Toast.makeText(context,
                        context.getString(R.string.avoid_double_click),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs only after the user confirms the back dialog. An individual whose gender is "M" (any
     * case here) goes straight to the landing screen; any other gender goes to
     * showPersonalHistory(1).
     */
    private void onLanguageConfirmed(DialogInterface dialog, int which) {
        if (gender.equalsIgnoreCase("M")) {
            ScreeningFragment.getInstance().loadLanding();
        } else {
            ScreeningFragment.getInstance().showPersonalHistory(1);
        }
    }

    /**
     * Cancelling only closes the dialog, leaving the form and its unsaved selections as they were.
     */
    private static void onLanguageCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Dialog texts come from string resources. Both buttons route to the static or instance
     * handlers above, so navigation happens only on the positive button.
     */
    private void onBackClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.are_you_sure));
        builder.setMessage(context.getResources().getString(R.string.change_lang));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), (dialog, which) -> onLanguageConfirmed(dialog, which));
        builder.setNegativeButton(context.getResources().getString(R.string.no), (dialog, which) -> onLanguageCancelled(dialog, which));
        builder.show();
    }

    /**
     * Clearing both treated buttons as well as disabling them keeps saveAnswers consistent. For
     * example, if stroke is No, then prsnlStr becomes false and prsnlStrUT false, and since
     * neither treated button is checked afterwards, the treated block does not overwrite
     * prsnlStrUT.
     */
    private void onStrokeNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            strokeTreatedYes.setEnabled(false);
            strokeTreatedNo.setEnabled(false);
            strokeTreatedYes.setChecked(false);
            strokeTreatedNo.setChecked(false);
        }
    }

    /**
     * Yes only enables the treated pair and checks neither button. If the user leaves treatment
     * unanswered, saveAnswers writes no UT key, and any UT value already in savedAnswers stays.
     */
    private void onKidneyFailureYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            kidneyFailureTreatedYes.setEnabled(true);
            kidneyFailureTreatedNo.setEnabled(true);
        }
    }

    private void onKidneyFailureNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            kidneyFailureTreatedYes.setEnabled(false);
            kidneyFailureTreatedNo.setEnabled(false);
            kidneyFailureTreatedYes.setChecked(false);
            kidneyFailureTreatedNo.setChecked(false);
        }
    }

    private void onNonhealingWoundYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            nonhealingWoundTreatedYes.setEnabled(true);
            nonhealingWoundTreatedNo.setEnabled(true);
        }
    }

    private void onNonhealingWoundNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            nonhealingWoundTreatedYes.setEnabled(false);
            nonhealingWoundTreatedNo.setEnabled(false);
            nonhealingWoundTreatedYes.setChecked(false);
            nonhealingWoundTreatedNo.setChecked(false);
        }
    }

    private void onCopdYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            copdTreatedYes.setEnabled(true);
            copdTreatedNo.setEnabled(true);
        }
    }

    private void onCopdNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            copdTreatedYes.setEnabled(false);
            copdTreatedNo.setEnabled(false);
            copdTreatedYes.setChecked(false);
            copdTreatedNo.setChecked(false);
        }
    }

    private void onAsthmaYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            asthmaTreatedYes.setEnabled(true);
            asthmaTreatedNo.setEnabled(true);
        }
    }

    private void onAsthmaNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            asthmaTreatedYes.setEnabled(false);
            asthmaTreatedNo.setEnabled(false);
            asthmaTreatedYes.setChecked(false);
            asthmaTreatedNo.setChecked(false);
        }
    }

    /**
     * Unlike the other Yes handlers, this one also enables the details field, since free text is
     * only asked for when another condition is reported.
     */
    private void onOtherYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            otherTreatedYes.setEnabled(true);
            otherTreatedNo.setEnabled(true);
            otherDetailsField.setEnabled(true);
        }
    }

    /**
     * Besides clearing the treated pair, this empties the details field. saveAnswers writes no
     * othrDtls key in the No case, so an othrDtls value already present in savedAnswers stays in
     * the stored object.
     */
    private void onOtherNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            otherTreatedYes.setEnabled(false);
            otherTreatedNo.setEnabled(false);
            otherDetailsField.setEnabled(false);
            otherTreatedYes.setChecked(false);
            otherTreatedNo.setChecked(false);
            otherDetailsField.setText("");
        }
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom drawables in that order, so index 2
     * is the right-hand icon. Only a finger lift counts, so a press-and-drag does not start speech
     * input twice.
     */
    private boolean onOtherDetailsTouched(View v, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A lift counts as a tap on the icon when its x is at least the field's right edge
            // minus the icon width. For example, with getRight() at 900 and a 60-pixel-wide icon,
            // any lift at x 840 or more starts speech input.
            if (event.getRawX() >= (otherDetailsField.getRight() - otherDetailsField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                // Speech input is started on the main activity with request code 1015 and the
                // remarks string as the prompt; this method does not handle the result.
                ScreeningUtils.startSpeechInput(1015, context.getString(R.string.remarks), MainActivity.getInstance2());
                // Returning true consumes the lift so the EditText does not also treat it as a
                // normal tap; returning false below leaves ordinary editing untouched.
                return true;
            }
        }
        return false;
    }

    private void onOralCancerYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            oralCancerTreatedYes.setEnabled(true);
            oralCancerTreatedNo.setEnabled(true);
        }
    }

    private void onOralCancerNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            oralCancerTreatedYes.setEnabled(false);
            oralCancerTreatedNo.setEnabled(false);
            oralCancerTreatedYes.setChecked(false);
            oralCancerTreatedNo.setChecked(false);
        }
    }

    private void onBreastCancerYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            breastCancerTreatedYes.setEnabled(true);
            breastCancerTreatedNo.setEnabled(true);
        }
    }

    private void onBreastCancerNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            breastCancerTreatedYes.setEnabled(false);
            breastCancerTreatedNo.setEnabled(false);
            breastCancerTreatedYes.setChecked(false);
            breastCancerTreatedNo.setChecked(false);
        }
    }

    private void onCervicalCancerYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            cervicalCancerTreatedYes.setEnabled(true);
            cervicalCancerTreatedNo.setEnabled(true);
        }
    }

    private void onCervicalCancerNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            cervicalCancerTreatedYes.setEnabled(false);
            cervicalCancerTreatedNo.setEnabled(false);
            cervicalCancerTreatedYes.setChecked(false);
            cervicalCancerTreatedNo.setChecked(false);
        }
    }

    private void onHypertensionYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            hypertensionTreatedYes.setEnabled(true);
            hypertensionTreatedNo.setEnabled(true);
        }
    }

    private void onHypertensionNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            hypertensionTreatedYes.setEnabled(false);
            hypertensionTreatedNo.setEnabled(false);
            hypertensionTreatedYes.setChecked(false);
            hypertensionTreatedNo.setChecked(false);
        }
    }

    private void onDiabetesYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            diabetesTreatedYes.setEnabled(true);
            diabetesTreatedNo.setEnabled(true);
        }
    }

    private void onDiabetesNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            diabetesTreatedYes.setEnabled(false);
            diabetesTreatedNo.setEnabled(false);
            diabetesTreatedYes.setChecked(false);
            diabetesTreatedNo.setChecked(false);
        }
    }

    private void onHeartDiseaseYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            heartDiseaseTreatedYes.setEnabled(true);
            heartDiseaseTreatedNo.setEnabled(true);
        }
    }

    private void onHeartDiseaseNoChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            heartDiseaseTreatedYes.setEnabled(false);
            heartDiseaseTreatedNo.setEnabled(false);
            heartDiseaseTreatedYes.setChecked(false);
            heartDiseaseTreatedNo.setChecked(false);
        }
    }

    private void onStrokeYesChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            strokeTreatedYes.setEnabled(true);
            strokeTreatedNo.setEnabled(true);
        }
    }

    /**
     * Populate views with array of answers.
     *
     * @param answers array of answers
     * @throws JSONException if the stored answers can't be read
     */
    private void populateAnswers(JSONObject answers) throws JSONException {
        // Requires bindViews to have run, since every branch checks a bound button and each
        // setChecked fires the listeners set in setListeners. Without a "913" key the form stays
        // unanswered and savedAnswers stays null.
        this.answers = answers;
        if (this.answers.has("913")) {
            savedAnswers = this.answers.getJSONObject("913");
            if (useEncryption) {
                // When encryption is on, the stored sub-object is encoded. toTerms turns it back
                // into readable keys and values before any lookup below, so savedAnswers always
                // holds the readable form.
                savedAnswers = CipherHelper.toTerms(savedAnswers);
            }

            // Every condition follows the same three-way rule: a missing key leaves both buttons
            // unchecked, true checks Yes, and false checks No. The UT key is read only when the
            // condition is true, so a stored UT value beside a false condition is ignored. For
            // example, {"prsnlBp":true,"prsnlBpUT":false} checks hypertensionYes, whose listener
            // enables the treated pair, and then checks hypertensionTreatedNo.
            if (savedAnswers.has("prsnlBp")) {
                // optBoolean returns false for a value that is neither a boolean nor the string
                // "true", so such a value restores as No rather than throwing.
                if (savedAnswers.optBoolean("prsnlBp")) {

                    hypertensionYes.setChecked(true);
                    if (savedAnswers.has("prsnlBpUT")) {
                        if (savedAnswers.optBoolean("prsnlBpUT")) {
                            hypertensionTreatedYes.setChecked(true);
                        } else {
                            hypertensionTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    hypertensionNo.setChecked(true);
                }
            }

            if (savedAnswers.has("prsnlDibts")) {
                if (savedAnswers.optBoolean("prsnlDibts")) {
                    diabetesYes.setChecked(true);
                    if (savedAnswers.has("prsnlDibtsUT")) {
                        if (savedAnswers.optBoolean("prsnlDibtsUT")) {
                            diabetesTreatedYes.setChecked(true);
                        } else {
                            diabetesTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    diabetesNo.setChecked(true);
                }
            }

            if (savedAnswers.has("prsnlHeartDis")) {
                if (savedAnswers.optBoolean("prsnlHeartDis")) {
                    heartDiseaseYes.setChecked(true);
                    if (savedAnswers.has("prsnlHeartDisUT")) {
                        if (savedAnswers.optBoolean("prsnlHeartDisUT")) {
                            heartDiseaseTreatedYes.setChecked(true);
                        } else {
                            heartDiseaseTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    heartDiseaseNo.setChecked(true);
                }
            }

            if (savedAnswers.has("prsnlStr")) {
                if (savedAnswers.optBoolean("prsnlStr")) {
                    strokeYes.setChecked(true);
                    if (savedAnswers.has("prsnlStrUT")) {
                        if (savedAnswers.optBoolean("prsnlStrUT")) {
                            strokeTreatedYes.setChecked(true);
                        } else {
                            strokeTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    strokeNo.setChecked(true);
                }
            }

            if (savedAnswers.has("prsnlKdny")) {
                if (savedAnswers.optBoolean("prsnlKdny")) {
                    kidneyFailureYes.setChecked(true);
                    if (savedAnswers.has("prsnlKdnyUT")) {
                        if (savedAnswers.optBoolean("prsnlKdnyUT")) {
                            kidneyFailureTreatedYes.setChecked(true);
                        } else {
                            kidneyFailureTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    kidneyFailureNo.setChecked(true);
                }
            }

            if (savedAnswers.has("nonHlWnd")) {
                if (savedAnswers.optBoolean("nonHlWnd")) {
                    nonhealingWoundYes.setChecked(true);
                    if (savedAnswers.has("nonHlWndUT")) {
                        if (savedAnswers.optBoolean("nonHlWndUT")) {
                            nonhealingWoundTreatedYes.setChecked(true);
                        } else {
                            nonhealingWoundTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    nonhealingWoundNo.setChecked(true);
                }
            }

            if (savedAnswers.has("prsnlCpd")) {
                if (savedAnswers.optBoolean("prsnlCpd")) {
                    copdYes.setChecked(true);
                    if (savedAnswers.has("prsnlCpdUT")) {
                        if (savedAnswers.optBoolean("prsnlCpdUT")) {
                            copdTreatedYes.setChecked(true);
                        } else {
                            copdTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    copdNo.setChecked(true);
                }
            }

            if (savedAnswers.has("prsnlAsthm")) {
                if (savedAnswers.optBoolean("prsnlAsthm")) {
                    asthmaYes.setChecked(true);
                    if (savedAnswers.has("prsnlAsthmUT")) {
                        if (savedAnswers.optBoolean("prsnlAsthmUT")) {
                            asthmaTreatedYes.setChecked(true);
                        } else {
                            asthmaTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    asthmaNo.setChecked(true);
                }
            }

            if (savedAnswers.has("orlCancr")) {
                if (savedAnswers.optBoolean("orlCancr")) {
                    oralCancerYes.setChecked(true);
                    if (savedAnswers.has("orlCancrUT")) {
                        if (savedAnswers.optBoolean("orlCancrUT")) {
                            oralCancerTreatedYes.setChecked(true);
                        } else {
                            oralCancerTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    oralCancerNo.setChecked(true);
                }
            }

            // Individuals with gender "M" skip these keys entirely, matching the hidden rows, so
            // any breast or cervical values in their data are neither shown nor touched.
            if (!gender.equalsIgnoreCase("M")) {
                if (savedAnswers.has("brstCancr")) {
                    if (savedAnswers.optBoolean("brstCancr")) {
                        breastCancerYes.setChecked(true);
                        if (savedAnswers.has("brstCancrUT")) {
                            if (savedAnswers.optBoolean("brstCancrUT")) {
                                breastCancerTreatedYes.setChecked(true);
                            } else {
                                breastCancerTreatedNo.setChecked(true);
                            }
                        }
                    } else {
                        breastCancerNo.setChecked(true);
                    }
                }

                if (savedAnswers.has("crvCancr")) {
                    if (savedAnswers.optBoolean("crvCancr")) {
                        cervicalCancerYes.setChecked(true);
                        if (savedAnswers.has("crvCancrUT")) {
                            if (savedAnswers.optBoolean("crvCancrUT")) {
                                cervicalCancerTreatedYes.setChecked(true);
                            } else {
                                cervicalCancerTreatedNo.setChecked(true);
                            }
                        }
                    } else {
                        cervicalCancerNo.setChecked(true);
                    }
                }
            }

            // The text is restored before the "othr" flag on purpose. If "othr" is false, checking
            // otherNo fires onOtherNoChecked, which empties the field again; if it is true, the
            // text stays and otherYes enables the field.
            if (savedAnswers.has("othrDtls")) {
                otherDetailsField.setText(savedAnswers.optString("othrDtls"));
            }

            if (savedAnswers.has("othr")) {
                if (savedAnswers.optBoolean("othr")) {
                    otherYes.setChecked(true);
                    if (savedAnswers.has("othrUT")) {
                        if (savedAnswers.optBoolean("othrUT")) {
                            otherTreatedYes.setChecked(true);
                        } else {
                            otherTreatedNo.setChecked(true);
                        }
                    }
                } else {
                    otherNo.setChecked(true);
                }
            }
        }
    }

    /**
     * marks the pending sync records
     */
    private void markPendingSync() {
        // Builds a one-entry map from this form's table name to 1 and passes it to the sync
        // manager with the individual's id. saveAnswers calls this only on the path that writes
        // the record.
        LinkedHashMap<String, Integer> tableVersion = new LinkedHashMap<>();
        tableVersion.put(tableName, 1);
        SyncManager.getInstance().updateSyncCounts(currentIndividual.getId(), tableVersion);
    }

    /**
     * Creates a new personal history record for the current individual.
     */
    private void createHealthRecord() {
        // The new record gets a random UUID string as its id, so createOrUpdate will insert it as
        // a new row rather than overwrite the loaded one. Its record type 903 matches the filter
        // in createView's query, so the next open finds it as the newest record. Data and
        // transaction fields are left for saveAnswers to fill.
        healthRecord = new health_record();
        healthRecord.setId(UUID.randomUUID().toString());
        healthRecord.setIndividualId(currentIndividual);
        healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
        healthRecord.setHealthRecordTypeId(903);
        healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        healthRecord.setCreatedTime(new Date());
    }

    /**
     * Saves all answers and updates patient record.
     */
    private void saveAnswers() {
        Long perftest = System.currentTimeMillis();
        // back up previously saved answers in case the user has not changed anything.
        JSONObject currentAnswers = new JSONObject();
        // The snapshot is taken as a string before any writes, because currentAnswers becomes the
        // same object as savedAnswers and is changed in place below. Comparing against that object
        // itself would always find the two equal. With no saved answers the snapshot is "{}".
        String previousAnswers = currentAnswers.toString();
        if (savedAnswers != null) {
            previousAnswers = savedAnswers.toString();
            currentAnswers = savedAnswers;
        }
        // repopulate answers from views
        try {
            // Each condition is written in two steps. A checked Yes or No sets the main key, and
            // No also forces UT to false; the treated block then overrides UT only if a treated
            // button is checked. When neither Yes nor No is checked, no key is written and any
            // earlier value in savedAnswers is kept.
            if (hypertensionYes.isChecked()) {
                currentAnswers.put("prsnlBp", true);
            } else if (hypertensionNo.isChecked()) {
                currentAnswers.put("prsnlBp", false);
                currentAnswers.put("prsnlBpUT", false);
            }

            if (hypertensionTreatedYes.isChecked()) {
                currentAnswers.put("prsnlBpUT", true);
            } else if (hypertensionTreatedNo.isChecked()) {
                currentAnswers.put("prsnlBpUT", false);
            }

            if (diabetesYes.isChecked()) {
                currentAnswers.put("prsnlDibts", true);
            } else if (diabetesNo.isChecked()) {
                currentAnswers.put("prsnlDibts", false);
                currentAnswers.put("prsnlDibtsUT", false);
            }

            if (diabetesTreatedYes.isChecked()) {
                currentAnswers.put("prsnlDibtsUT", true);
            } else if (diabetesTreatedNo.isChecked()) {
                currentAnswers.put("prsnlDibtsUT", false);
            }

            if (heartDiseaseYes.isChecked()) {
                currentAnswers.put("prsnlHeartDis", true);
            } else if (heartDiseaseNo.isChecked()) {
                currentAnswers.put("prsnlHeartDis", false);
                currentAnswers.put("prsnlHeartDisUT", false);
            }

            if (heartDiseaseTreatedYes.isChecked()) {
                currentAnswers.put("prsnlHeartDisUT", true);
            } else if (heartDiseaseTreatedNo.isChecked()) {
                currentAnswers.put("prsnlHeartDisUT", false);
            }

            if (strokeYes.isChecked()) {
                currentAnswers.put("prsnlStr", true);
            } else if (strokeNo.isChecked()) {
                currentAnswers.put("prsnlStr", false);
                currentAnswers.put("prsnlStrUT", false);
            }

            if (strokeTreatedYes.isChecked()) {
                currentAnswers.put("prsnlStrUT", true);
            } else if (strokeTreatedNo.isChecked()) {
                currentAnswers.put("prsnlStrUT", false);
            }

            if (kidneyFailureYes.isChecked()) {
                currentAnswers.put("prsnlKdny", true);
            } else if (kidneyFailureNo.isChecked()) {
                currentAnswers.put("prsnlKdny", false);
                currentAnswers.put("prsnlKdnyUT", false);
            }

            if (kidneyFailureTreatedYes.isChecked()) {
                currentAnswers.put("prsnlKdnyUT", true);
            } else if (kidneyFailureTreatedNo.isChecked()) {
                currentAnswers.put("prsnlKdnyUT", false);
            }

            if (nonhealingWoundYes.isChecked()) {
                currentAnswers.put("nonHlWnd", true);
            } else if (nonhealingWoundNo.isChecked()) {
                currentAnswers.put("nonHlWnd", false);
                currentAnswers.put("nonHlWndUT", false);
            }

            if (nonhealingWoundTreatedYes.isChecked()) {
                currentAnswers.put("nonHlWndUT", true);
            } else if (nonhealingWoundTreatedNo.isChecked()) {
                currentAnswers.put("nonHlWndUT", false);
            }

            if (copdYes.isChecked()) {
                currentAnswers.put("prsnlCpd", true);
            } else if (copdNo.isChecked()) {
                currentAnswers.put("prsnlCpd", false);
                currentAnswers.put("prsnlCpdUT", false);
            }

            if (copdTreatedYes.isChecked()) {
                currentAnswers.put("prsnlCpdUT", true);
            } else if (copdTreatedNo.isChecked()) {
                currentAnswers.put("prsnlCpdUT", false);
            }

            if (asthmaYes.isChecked()) {
                currentAnswers.put("prsnlAsthm", true);
            } else if (asthmaNo.isChecked()) {
                currentAnswers.put("prsnlAsthm", false);
                currentAnswers.put("prsnlAsthmUT", false);
            }

            if (asthmaTreatedYes.isChecked()) {
                currentAnswers.put("prsnlAsthmUT", true);
            } else if (asthmaTreatedNo.isChecked()) {
                currentAnswers.put("prsnlAsthmUT", false);
            }

            if (oralCancerYes.isChecked()) {
                currentAnswers.put("orlCancr", true);
            } else if (oralCancerNo.isChecked()) {
                currentAnswers.put("orlCancr", false);
                currentAnswers.put("orlCancrUT", false);
            }

            if (oralCancerTreatedYes.isChecked()) {
                currentAnswers.put("orlCancrUT", true);
            } else if (oralCancerTreatedNo.isChecked()) {
                currentAnswers.put("orlCancrUT", false);
            }

            // For gender "M" these keys are neither written nor removed, so whatever the saved
            // object already holds for them passes through unchanged.
            if (!gender.equalsIgnoreCase("M")) {
                if (breastCancerYes.isChecked()) {
                    currentAnswers.put("brstCancr", true);
                } else if (breastCancerNo.isChecked()) {
                    currentAnswers.put("brstCancr", false);
                    currentAnswers.put("brstCancrUT", false);
                }

                if (breastCancerTreatedYes.isChecked()) {
                    currentAnswers.put("brstCancrUT", true);
                } else if (breastCancerTreatedNo.isChecked()) {
                    currentAnswers.put("brstCancrUT", false);
                }

                if (cervicalCancerYes.isChecked()) {
                    currentAnswers.put("crvCancr", true);
                } else if (cervicalCancerNo.isChecked()) {
                    currentAnswers.put("crvCancr", false);
                    currentAnswers.put("crvCancrUT", false);
                }

                if (cervicalCancerTreatedYes.isChecked()) {
                    currentAnswers.put("crvCancrUT", true);
                } else if (cervicalCancerTreatedNo.isChecked()) {
                    currentAnswers.put("crvCancrUT", false);
                }
            }

            // saveAnswers repeats the check that validateOtherDetails makes on the click path. On
            // failure it returns before anything is stored and before the success toast, although
            // currentAnswers, which is savedAnswers, already holds the keys written above.
            if (otherYes.isChecked()) {
                currentAnswers.put("othr", true);

                if (otherDetailsField.getText().toString().isEmpty()) {
                    //Make sure other details is filled if other is checked
                    Toast.makeText(context,
                            context.getResources().getString(R.string.error_common) + " " +
                                    context.getResources().getString(R.string.other_details) + " " +
                                    context.getResources().getString(R.string.is_required),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The stored details come from the field's current text, so a value filled in
                    // by speech input or typing is saved here.
                    currentAnswers.put("othrDtls", otherDetailsField.getText());
                }
            } else if (otherNo.isChecked()) {
                currentAnswers.put("othr", false);
                currentAnswers.put("othrUT", false);
            }

            if (otherTreatedYes.isChecked()) {
                currentAnswers.put("othrUT", true);
            } else if (otherTreatedNo.isChecked()) {
                currentAnswers.put("othrUT", false);
            }

        } catch (JSONException e) {
            // A JSON failure is only logged, and the method goes on to encode, compare and
            // possibly save whatever was written before the failure.
            new ErrorLogger("JSON Exception ", e);
        }

        // the stored copy is encrypted when encryption is on; the plain answers are kept for comparison
        JSONObject storedAnswers = currentAnswers;
        JSONObject plainAnswers = currentAnswers;
        try {
            if (useEncryption) {
                // The string round trip makes plainAnswers an object separate from currentAnswers,
                // taken before toCodes runs, so the rules below see the readable answers.
                plainAnswers = new JSONObject(currentAnswers.toString());
                storedAnswers = CipherHelper.toCodes(currentAnswers);
            }
            // Only the "913" entry of the full record object is replaced. When encryption is on it
            // holds the encoded copy, so the database never gets the readable form from this path.
            answers.put("913", storedAnswers);

        } catch (JSONException e) {
            new ErrorLogger("JSON Exception ", e);
        }

        // save only if the answers were changed or the record is due for renewal
        try {
            // The rebuilt answers are compared with the snapshot from the start of the method,
            // parsed back into an object. If they match and no renewal is pending, nothing is
            // written. For example, a new patient who checks nothing gives {} against {} and no
            // record is created.
            if (!ScreeningUtils.jsonEquals(currentAnswers, new JSONObject(previousAnswers)) || needsRenewal) {
                // Sync counts are marked before the record is written, and only on this
                // changed-or-renewal path.
                markPendingSync();
                // The record stores the whole answers object as a string, including keys from
                // other forms, not just this form's sub-object.
                healthRecord.setData(answers.toString());
                healthRecord.setTxnTime(new Date());
                healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
                healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
                healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
                healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());

                // The sync info is looked up by the same table name used in markPendingSync, with
                // 0 as the second argument and the individual's id. Its global and per-individual
                // transaction numbers are copied onto the record.
                SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(tableName, 0, currentIndividual.getId());

                healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
                healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());

                // ORMLite's createOrUpdate matches on the id. A loaded record is updated in place,
                // while a renewal record with its new UUID is inserted as a new row and the older
                // row is left as it was.
                healthRecordDao.createOrUpdate(healthRecord);
                // applyRules gets the plain answers, also with encryption on.
                if (useEncryption) {
                    ScreeningUtils.applyRules(currentIndividual, plainAnswers, "General");
                } else {
                    ScreeningUtils.applyRules(currentIndividual, currentAnswers, "General");
                }
            }

        } catch (JSONException e) {
            new ErrorLogger("JSON Exception ", e);
        }

        new StringBuilder().append("PH Save--->").append(System.currentTimeMillis() - perftest);
        // The toast sits outside the change check, so it appears after every save attempt that
        // reaches this point, even when nothing was written, unless the Activity is finishing.
        if (!((Activity) context).isFinishing()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.personal_history_updated),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the field is valid, meaning Other is not checked or details are present.
     * Otherwise it returns the three resource strings joined by spaces and switches the field to
     * its error background.
     */
    private String validateOtherDetails() {
        String otherDetailsError = null;

        if (otherYes.isChecked() && otherDetailsField.getText().toString().isEmpty()) {
            //Make sure other details is filled if other is checked
            otherDetailsError = context.getResources().getString(R.string.error_common) + " " +
                    context.getString(R.string.other_details) + " " +
                    context.getString(R.string.is_required);

            otherDetailsField.setBackgroundResource(R.drawable.textfield_selector_error);
        }

        return otherDetailsError;
    }

    /**
     * Inflates the form and initializes its views with the latest stored personal history.
     */
    public View createView() {
        // The order of steps below matters. The encryption flag must be set before populateAnswers
        // decodes, the individual before gender, and gender before bindViews reads it. The DAO
        // must be ready before the query, and bindViews must finish before populateAnswers sets
        // any button.
        useEncryption = CipherHelper.isEhrEnabled();
        Activity activity = (Activity) context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated with no parent, so the caller must attach the returned view
        // itself.
        final View view = inflater.inflate(R.layout.personal_history, null);
        //initializing the variables
        currentIndividual = PatientLandingFragment.getInstance().getIndividual();

        // obtain the health record DAO
        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        // gender must be set before bindViews, which dereferences it when deciding whether to hide
        // the cancer rows.
        gender = currentIndividual.getGenderId();

        bindViews(view);

        // The query sorts by created_time descending and filters on this individual, record type
        // 903, and ind_state either null or not equal to 2. The first row is therefore the newest
        // qualifying record.
        try {
            // retrieve latest health record
            List<health_record> healthRecord_list = healthRecordDao.queryBuilder()
                    .orderBy("created_time", false)
                    .where().eq("individual_id", currentIndividual.getId())
                    .and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 903).query();
            if ((healthRecord_list != null) && (healthRecord_list.size() > 0)) {
                healthRecord = healthRecord_list.get(0);
                // getData must hold a JSON object. If parsing fails the JSONException handler
                // below runs, the renewal check is skipped, and healthRecord stays the loaded
                // record.
                populateAnswers(new JSONObject(healthRecord.getData()));
                //check here and, if needed, create another healthrecord without populating multiple records with the same data
                long renewalWindow = 182L;

                // The stored created time is parsed with a fixed English-locale pattern. Dividing
                // the millisecond gap by 86,400,000 gives whole days, truncated toward zero.
                Date createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(healthRecord.getCreatedTime());
                long daysInBetween = (new Date().getTime() - createdAt.getTime()) / (24 * 60 * 60 * 1000);

                // A record created 200 days ago gives daysInBetween 200, which is at least 182, so
                // needsRenewal is set and a fresh record replaces healthRecord. The answers loaded
                // from the old record stay in the form and in the answers field, and the forced
                // save then writes them into the new row. A record 100 days old is simply updated.
                if (daysInBetween >= renewalWindow) {
                    needsRenewal = true;
                    createHealthRecord(); // create new on every scheduled screening window
                }
            } else {
                // Without a qualifying record, a fresh one is prepared while answers stays the
                // empty object from its initializer. That record is stored only if the user checks
                // something before saving.
                createHealthRecord();
            }
        } catch (SQLException e) {
            // Database failures are rethrown unchecked. Parse and JSON failures are only logged,
            // and the view is still returned with whatever was restored before the failure.
            throw new RuntimeException(e);
        } catch (ParseException e) {
            // When the created time cannot be parsed, needsRenewal stays false and healthRecord
            // stays the loaded record, so a later save updates that row in place.
            new ErrorLogger("Parse Exception", e);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception", e);
        }

        return view;
    }


}
