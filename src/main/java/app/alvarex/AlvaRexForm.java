/*
 * Drives a breast-examination screen: createView inflates the layout, binds its widgets, finds the
 * individual's newest matching screening and health record, and restores saved answers. Each
 * yes/no answer adds or removes a finding in a spinner. Selecting a finding shows 26 patch toggles
 * and re-checks those whose labels, such as "R3", sit in that finding's comma-separated value
 * field, and patch clicks edit that field. Patch check changes feed parallel summary toggles and
 * detail views that list the findings marked at each patch. Saving validates, writes JSON under
 * key "212", updates the fragment summary and sync counts, then stores the record in one
 * transaction.
 */
package app.alvarex;

import app.util.CipherHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.ScreeningUtils;
import app.util2.SwipeTouchListener;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import logging.ErrorLogger;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.help.PatientLandingFragment;

/**
 * AlvaRexForm manages the Breast Examination section of the ScreeningFragment.
 */
public class AlvaRexForm{
    /**
     * Person being examined, taken from PatientLandingFragment in createView; its id keys every
     * database query and sync count here.
     */
    private individual individual;
    /**
     * Newest breast screening for the individual that createView finds; it stays null when none
     * matches, and then no record is loaded.
     */
    private screening screening;
    /**
     * Record whose data JSON holds this form's answers: either the first stored match for the
     * screening or a new one with a fresh UUID built in createView.
     */
    private health_record healthRecord;
    /**
     * Must be an Activity, because createView casts it to get a layout inflater; also used for
     * toasts and the speech-input title.
     */
    private Context context;
    private TextView rightTabLabel, leftTabLabel;
    private View rightTabBar, leftTabBar;
    private Button saveButton;

    private CheckBox examRefused;
    private Spinner findingSpinner;
    /**
     * Spinner contents: the "--Select--" placeholder at position 0 plus one name per finding
     * answered yes, kept sorted by compareFindings so the placeholder stays first.
     */
    private ArrayAdapter<String> findingAdapter;
    private ConstraintLayout rightPanel, leftPanel, imageLayout;
    /**
     * All 26 patch toggles, right R1 to R13 then left L1 to L13; index i matches summaryButtons[i]
     * and summaryDetails[i], which the checked-change listeners rely on.
     */
    private ToggleButton[] patchButtons;


    private RadioButton lumpYes,lumpNo,retractionYes,retractionNo,dimplingYes,dimplingNo,
                        ulcerYes,ulcerNo,dischargeYes,sbeYes,sbeNo,dischargeNo;
    private CheckBox swellingLeft,swellingRight;
    private RadioGroup lumpRadioGroup,retractionRadioGroup,dimplingRadioGroup,
            ulcerRadioGroup,dischargeRadioGroup;
    private TextView lumpLabel,lumpValue,retractionLabel,retractionValue,
            dimplingLabel,skinDimplingValue,ulcerLabel,ulcerValue,dischargeLabel,dischargeValue,
            swellingLabel,remarksLabel;
    private EditText remarksInput;

    /**
     * Label of each patch toggle, "R1" to "L13"; these labels are what the value fields and stored
     * *_details strings hold, and what checkPatches maps back to toggles.
     */
    private Map<ToggleButton, String> patchLabels = new HashMap<>();
    /**
     * The two "13" patches, which resetSummaryButtons leaves visible after hiding the rest.
     */
    private ToggleButton rightPatch13,leftPatch13;

    /**
     * True only while loadExamData restores saved answers, so the yes handlers skip their toast.
     */
    private boolean loading = false;

    /**
     * Detail views beside the summary toggles. Each one's content description holds the
     * comma-separated findings marked at that patch, and its text shows the first, with " ..."
     * when there are more.
     */
    private TextView[] summaryDetails;
    private ToggleButton[] summaryButtons;

    /**
     * Comma-joined names of the positive findings, rebuilt on every save and stored in the
     * screening summary under "212".
     */
    private String summaryText = "";

    /**
     * Whole data JSON of the health record; only the "212" entry is replaced on save, so other
     * keys parsed from the stored data are kept.
     */
    private JSONObject formJson = new JSONObject();
    /**
     * The "212" object as loaded, compared with the newly built one in recordSyncState to decide
     * whether anything changed.
     */
    private JSONObject examData = new JSONObject();

    private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
    /**
     * Set by showPatchesFor before each programmatic uncheck, so onSummaryPatchChecked consumes it
     * instead of clearing that patch's summary entry.
     */
    private boolean skipNextChange = false;
    /**
     * Finding name the next summary update adds or removes; each yes/no handler sets it first, and
     * onRefusedChecked sets it in turn before each clearing pass.
     */
    private String currentFinding = "";
    /**
     * Set from CipherHelper.isEhrEnabled in createView; when true, loaded exam data passes through
     * CipherHelper.toTerms and saved data through CipherHelper.toCodes.
     */
    private boolean newRecord = false;

    /**
     * Table names used as keys for the sync counts and the sync info requested from SyncManager.
     */
    String screeningTableName = DatabaseTableConfig.extractTableName(screening.class);
    String healthRecordTableName = DatabaseTableConfig.extractTableName(health_record.class);

    boolean pending = false;
    /**
     * Set to true by recordSyncState when the new exam JSON differs from the loaded one;
     * saveHealthRecord writes only while it is true, and nothing in this class sets it back to
     * false.
     */
    boolean changed = false;

    /**
     * Reports state 1 for the health-record table when the new and loaded exam JSON differ, else
     * 0, to SyncManager for this individual. For a new record examData is still the empty initial
     * object, so any answer makes them differ. If jsonEquals throws a JSONException the state
     * stays 0 and changed is left as it was.
     */
    private void recordSyncState(final JSONObject jsson ,final JSONObject jsson2) {
        LinkedHashMap<String, Integer> syncList = new LinkedHashMap<>();
        int state = 0;
        try {
            if (!ScreeningUtils.jsonEquals(jsson,jsson2)) {
                changed = true;
                state = 1;
            }
        } catch (JSONException e) {
            e.getMessage();
        }
        syncList.put(healthRecordTableName,state);
        SyncManager.getInstance().updateSyncCounts(individual.getId(), syncList);
    }

    /**
     * Returns the name of the first finding answered yes whose value field has no patch label,
     * checking lump, retraction, dimpling, ulcer and discharge in that order, or "" when all pass.
     * Commas are stripped first, so a field holding only commas still counts as empty. Example:
     * lump yes with "" fails at once and the later findings are not checked.
     */
    private String getValidationError() {
        if (lumpYes.isChecked()) {
            if (lumpValue.getText().toString().replaceAll(",","").isEmpty()) {
                return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump);
            }
        }
        if (retractionYes.isChecked()) {
            if (retractionValue.getText().toString().replaceAll(",","").isEmpty()) {
                return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction);
            }
        }
        if (dimplingYes.isChecked()) {
            if (skinDimplingValue.getText().toString().replaceAll(",","").isEmpty()) {
                return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling);
            }
        }
        if (ulcerYes.isChecked()) {
            if (ulcerValue.getText().toString().replaceAll(",","").isEmpty()) {
                return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer);
            }
        }
        if (dischargeYes.isChecked()) {
            if (dischargeValue.getText().toString().replaceAll(",","").isEmpty()) {
                return MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);
            }
        }
        return "";
    }

    /**
     * Only keeps the context; every widget field stays null until createView runs bindViews, so
     * createView must be called before anything else.
     */
    AlvaRexForm(Context ctx) {
        context = ctx;
    }

    /**
     * Makes a restored exam read-only. Selecting position 0 puts the spinner on the placeholder,
     * whose listener hides all patch toggles.
     */
    private void disableAllInputs() {
        examRefused.setEnabled(false);
        examRefused.setClickable(false);
        sbeYes.setEnabled(false);
        sbeNo.setEnabled(false);
        findingSpinner.setEnabled(false);
        findingSpinner.setSelection(0);
        lumpYes.setEnabled(false);
        lumpNo.setEnabled(false);
        swellingLeft.setEnabled(false);
        swellingLeft.setClickable(false);
        swellingRight.setEnabled(false);
        swellingRight.setClickable(false);
        retractionYes.setEnabled(false);
        retractionNo.setEnabled(false);
        ulcerYes.setEnabled(false);
        ulcerNo.setEnabled(false);
        dischargeYes.setEnabled(false);
        dischargeNo.setEnabled(false);
        dimplingYes.setEnabled(false);
        dimplingNo.setEnabled(false);
        remarksInput.setEnabled(false);
    }

    /**
     * Shows one breast panel and hides the other, moving the highlight colours to the shown side's
     * tab label and bar; true shows the right panel.
     */
    private void switchTab(boolean right) {
        if (right) {
            leftPanel.setVisibility(View.GONE);
            leftTabLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.lebel_color));
            leftTabBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
            rightPanel.setVisibility(View.VISIBLE);
            rightTabLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            rightTabBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        } else {
            rightPanel.setVisibility(View.GONE);
            rightTabLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.lebel_color));
            rightTabBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
            leftPanel.setVisibility(View.VISIBLE);
            leftTabLabel.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            leftTabBar.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
        }
    }

    /**
     * Acts on patchButtons, not on the summary toggles: all are hidden and unchecked, then only
     * the two "13" patches are shown again. showPatchesFor calls it for retraction and discharge
     * after its own loop has already unchecked every patch, so here only visibility changes.
     */
    private void resetSummaryButtons() {
        for (ToggleButton summaryBtn : patchButtons) {
            summaryBtn.setVisibility(View.INVISIBLE);
            summaryBtn.setChecked(false);
        }
        rightPatch13.setVisibility(View.VISIBLE);
        leftPatch13.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every widget in the inflated layout and wires its listeners. The patch and summary
     * arrays are filled before bindPatchListeners and bindSummaryListeners, which index into them,
     * and the value fields get their empty starting text here.
     */
    private void bindViews(View view) {
        rightTabLabel = view.findViewById(R.id.txtRight);
        rightTabBar = view.findViewById(R.id.rightBar);
        // Touch listeners return true, consuming the event, so any touch on a tab label switches
        // to that tab.
        rightTabLabel.setOnTouchListener((v,m)->onRightTabTouch(v,m));

        leftTabLabel = view.findViewById(R.id.txtLeft);
        leftTabBar = view.findViewById(R.id.leftBar);
        leftTabLabel.setOnTouchListener((v,m)->onLeftTabTouch(v,m));

        rightPanel = view.findViewById(R.id.cancer_exam_right);
        leftPanel = view.findViewById(R.id.cancer_exam_left);

        imageLayout = view.findViewById(R.id.breast_exam_image_layout);
        // A swipe right on the image shows the left panel and a swipe left shows the right one.
        imageLayout.setOnTouchListener(new SwipeTouchListener(MainActivity.getInstance2()) {
            @Override
            public void onSwipeRight() {
                switchTab(false);
            }

            @Override
            public void onSwipeLeft() {
                switchTab(true);
            }
        });

        ToggleButton btnRightBreastUpper1 = view.findViewById(R.id.right_patch_1);
        ToggleButton btnRightBreastUpper2 = view.findViewById(R.id.right_patch_2);
        ToggleButton btnRightBreastUpper3 = view.findViewById(R.id.right_patch_3);
        ToggleButton btnRightBreastUpper4 = view.findViewById(R.id.right_patch_4);

        ToggleButton btnRightBreastMiddel5 = view.findViewById(R.id.right_patch_5);
        ToggleButton btnRightBreastMiddel6 = view.findViewById(R.id.right_patch_6);
        ToggleButton btnRightBreastMiddel7 = view.findViewById(R.id.right_patch_7);
        ToggleButton btnRightBreastMiddel8 = view.findViewById(R.id.right_patch_8);

        ToggleButton btnRightBreastMiddel9 = view.findViewById(R.id.right_patch_9);
        ToggleButton btnRightBreastMiddel10 = view.findViewById(R.id.right_patch_10);
        ToggleButton btnRightBreastMiddel11 = view.findViewById(R.id.right_patch_11);
        ToggleButton btnRightBreastMiddel12 = view.findViewById(R.id.right_patch_12);

        ToggleButton btnRightTotalAssesment13 = view.findViewById(R.id.right_patch_13);

        ToggleButton btnLeftBreastUpper1 = view.findViewById(R.id.left_patch_1);
        ToggleButton btnLeftBreastUpper2 = view.findViewById(R.id.left_patch_2);
        ToggleButton btnLeftBreastUpper3 = view.findViewById(R.id.left_patch_3);
        ToggleButton btnLeftBreastUpper4 = view.findViewById(R.id.left_patch_4);

        ToggleButton btnLeftBreastMiddel5 = view.findViewById(R.id.left_patch_5);
        ToggleButton btnLeftBreastMiddel6 = view.findViewById(R.id.left_patch_6);
        ToggleButton btnLeftBreastMiddel7 = view.findViewById(R.id.left_patch_7);
        ToggleButton btnLeftBreastMiddel8 = view.findViewById(R.id.left_patch_8);

        ToggleButton btnLeftBreastMiddel9 = view.findViewById(R.id.left_patch_9);
        ToggleButton btnLeftBreastMiddel10 = view.findViewById(R.id.left_patch_10);
        ToggleButton btnLeftBreastMiddel11 = view.findViewById(R.id.left_patch_11);
        ToggleButton btnLeftBreastMiddel12 = view.findViewById(R.id.left_patch_12);

        ToggleButton btnLeftTotalAssesment13 = view.findViewById(R.id.left_patch_13);

        rightPatch13 = btnRightTotalAssesment13;
        leftPatch13 = btnLeftTotalAssesment13;

        // Order here sets each patch's index: right 1 to 13 are indices 0 to 12, left 1 to 13 are
        // 13 to 25, matching summaryButtons and summaryDetails below.
        patchButtons = new ToggleButton[]{
                btnRightBreastUpper1, btnRightBreastUpper2, btnRightBreastUpper3,
                btnRightBreastUpper4, btnRightBreastMiddel5, btnRightBreastMiddel6,
                btnRightBreastMiddel7, btnRightBreastMiddel8, btnRightBreastMiddel9,
                btnRightBreastMiddel10, btnRightBreastMiddel11, btnRightBreastMiddel12,
                btnRightTotalAssesment13, btnLeftBreastUpper1, btnLeftBreastUpper2,
                btnLeftBreastUpper3, btnLeftBreastUpper4, btnLeftBreastMiddel5,
                btnLeftBreastMiddel6, btnLeftBreastMiddel7, btnLeftBreastMiddel8,
                btnLeftBreastMiddel9, btnLeftBreastMiddel10, btnLeftBreastMiddel11,
                btnLeftBreastMiddel12, btnLeftTotalAssesment13};

        ToggleButton sbtnRightBreastUpper1 = view.findViewById(R.id.summary_right_1);
        ToggleButton sbtnRightBreastUpper2 = view.findViewById(R.id.summary_right_2);
        ToggleButton sbtnRightBreastUpper3 = view.findViewById(R.id.summary_right_3);
        ToggleButton sbtnRightBreastUpper4 = view.findViewById(R.id.summary_right_4);

        ToggleButton sbtnRightBreastMiddel5 = view.findViewById(R.id.summary_right_5);
        ToggleButton sbtnRightBreastMiddel6 = view.findViewById(R.id.summary_right_6);
        ToggleButton sbtnRightBreastMiddel7 = view.findViewById(R.id.summary_right_7);
        ToggleButton sbtnRightBreastMiddel8 = view.findViewById(R.id.summary_right_8);

        ToggleButton sbtnRightBreastMiddel9 = view.findViewById(R.id.summary_right_9);
        ToggleButton sbtnRightBreastMiddel10 = view.findViewById(R.id.summary_right_10);
        ToggleButton sbtnRightBreastMiddel11 = view.findViewById(R.id.summary_right_11);
        ToggleButton sbtnRightBreastMiddel12 = view.findViewById(R.id.summary_right_12);

        ToggleButton sbtnRightTotalAssesment13 = view.findViewById(R.id.summary_right_13);

        ToggleButton sbtnLeftBreastUpper1 = view.findViewById(R.id.summary_left_1);
        ToggleButton sbtnLeftBreastUpper2 = view.findViewById(R.id.summary_left_2);
        ToggleButton sbtnLeftBreastUpper3 = view.findViewById(R.id.summary_left_3);
        ToggleButton sbtnLeftBreastUpper4 = view.findViewById(R.id.summary_left_4);

        ToggleButton sbtnLeftBreastMiddel5 = view.findViewById(R.id.summary_left_5);
        ToggleButton sbtnLeftBreastMiddel6 = view.findViewById(R.id.summary_left_6);
        ToggleButton sbtnLeftBreastMiddel7 = view.findViewById(R.id.summary_left_7);
        ToggleButton sbtnLeftBreastMiddel8 = view.findViewById(R.id.summary_left_8);

        ToggleButton sbtnLeftBreastMiddel9 = view.findViewById(R.id.summary_left_9);
        ToggleButton sbtnLeftBreastMiddel10 = view.findViewById(R.id.summary_left_10);
        ToggleButton sbtnLeftBreastMiddel11 = view.findViewById(R.id.summary_left_11);
        ToggleButton sbtnLeftBreastMiddel12 = view.findViewById(R.id.summary_left_12);

        ToggleButton sbtnLeftTotalAssesment13 = view.findViewById(R.id.summary_left_13);

        TextView sbtnRightBreastUpper1Text = view.findViewById(R.id.summary_right_1_detail);
        TextView sbtnRightBreastUpper2Text = view.findViewById(R.id.summary_right_2_detail);
        TextView sbtnRightBreastUpper3Text = view.findViewById(R.id.summary_right_3_detail);
        TextView sbtnRightBreastUpper4Text = view.findViewById(R.id.summary_right_4_detail);

        TextView sbtnRightBreastMiddel5Text = view.findViewById(R.id.summary_right_5_detail);
        TextView sbtnRightBreastMiddel6Text = view.findViewById(R.id.summary_right_6_detail);
        TextView sbtnRightBreastMiddel7Text = view.findViewById(R.id.summary_right_7_detail);
        TextView sbtnRightBreastMiddel8Text = view.findViewById(R.id.summary_right_8_detail);

        TextView sbtnRightBreastMiddel9Text = view.findViewById(R.id.summary_right_9_detail);
        TextView sbtnRightBreastMiddel10Text = view.findViewById(R.id.summary_right_10_detail);
        TextView sbtnRightBreastMiddel11Text = view.findViewById(R.id.summary_right_11_detail);
        TextView sbtnRightBreastMiddel12Text = view.findViewById(R.id.summary_right_12_detail);

        TextView sbtnRightTotalAssesment13Text = view.findViewById(R.id.summary_right_13_detail);

        TextView sbtnLeftBreastUpper1Text = view.findViewById(R.id.summary_left_1_detail);
        TextView sbtnLeftBreastUpper2Text = view.findViewById(R.id.summary_left_2_detail);
        TextView sbtnLeftBreastUpper3Text = view.findViewById(R.id.summary_left_3_detail);
        TextView sbtnLeftBreastUpper4Text = view.findViewById(R.id.summary_left_4_detail);

        TextView sbtnLeftBreastMiddel5Text = view.findViewById(R.id.summary_left_5_detail);
        TextView sbtnLeftBreastMiddel6Text = view.findViewById(R.id.summary_left_6_detail);
        TextView sbtnLeftBreastMiddel7Text = view.findViewById(R.id.summary_left_7_detail);
        TextView sbtnLeftBreastMiddel8Text = view.findViewById(R.id.summary_left_8_detail);

        TextView sbtnLeftBreastMiddel9Text = view.findViewById(R.id.summary_left_9_detail);
        TextView sbtnLeftBreastMiddel10Text = view.findViewById(R.id.summary_left_10_detail);
        TextView sbtnLeftBreastMiddel11Text = view.findViewById(R.id.summary_left_11_detail);
        TextView sbtnLeftBreastMiddel12Text = view.findViewById(R.id.summary_left_12_detail);

        TextView sbtnLeftTotalAssesment13Text = view.findViewById(R.id.summary_left_13_detail);

        summaryButtons = new ToggleButton[]{
                sbtnRightBreastUpper1, sbtnRightBreastUpper2, sbtnRightBreastUpper3,
                sbtnRightBreastUpper4, sbtnRightBreastMiddel5, sbtnRightBreastMiddel6,
                sbtnRightBreastMiddel7, sbtnRightBreastMiddel8, sbtnRightBreastMiddel9,
                sbtnRightBreastMiddel10, sbtnRightBreastMiddel11, sbtnRightBreastMiddel12,
                sbtnRightTotalAssesment13, sbtnLeftBreastUpper1, sbtnLeftBreastUpper2,
                sbtnLeftBreastUpper3, sbtnLeftBreastUpper4, sbtnLeftBreastMiddel5,
                sbtnLeftBreastMiddel6, sbtnLeftBreastMiddel7, sbtnLeftBreastMiddel8,
                sbtnLeftBreastMiddel9, sbtnLeftBreastMiddel10, sbtnLeftBreastMiddel11,
                sbtnLeftBreastMiddel12, sbtnLeftTotalAssesment13
        };

        summaryDetails = new TextView[]{
                sbtnRightBreastUpper1Text, sbtnRightBreastUpper2Text, sbtnRightBreastUpper3Text,
                sbtnRightBreastUpper4Text, sbtnRightBreastMiddel5Text, sbtnRightBreastMiddel6Text,
                sbtnRightBreastMiddel7Text, sbtnRightBreastMiddel8Text, sbtnRightBreastMiddel9Text,
                sbtnRightBreastMiddel10Text, sbtnRightBreastMiddel11Text, sbtnRightBreastMiddel12Text,
                sbtnRightTotalAssesment13Text, sbtnLeftBreastUpper1Text, sbtnLeftBreastUpper2Text,
                sbtnLeftBreastUpper3Text, sbtnLeftBreastUpper4Text, sbtnLeftBreastMiddel5Text,
                sbtnLeftBreastMiddel6Text, sbtnLeftBreastMiddel7Text, sbtnLeftBreastMiddel8Text,
                sbtnLeftBreastMiddel9Text, sbtnLeftBreastMiddel10Text, sbtnLeftBreastMiddel11Text,
                sbtnLeftBreastMiddel12Text, sbtnLeftTotalAssesment13Text
        };

        // Patch checked-change listeners go on now; the radio and value fields bound after this
        // are only read when those listeners fire later.
        bindPatchListeners();
        bindSummaryListeners();

        lumpValue = view.findViewById(R.id.cancer_breast_exam_lump_selected_value);
        retractionValue = view.findViewById(R.id.cancer_breast_exam_retraction_selected_value);
        skinDimplingValue = view.findViewById(R.id.cancer_breast_exam_skin_dimpling_selected_value);
        ulcerValue = view.findViewById(R.id.cancer_breast_exam_ulcer_selected_value);
        dischargeValue = view.findViewById(R.id.cancer_breast_exam_discharge_selected_value);

        lumpLabel = view.findViewById(R.id.txtLump);
        retractionLabel = view.findViewById(R.id.txtRetraction);
        dimplingLabel = view.findViewById(R.id.txtDimpling);
        ulcerLabel = view.findViewById(R.id.txtUlcer);
        dischargeLabel = view.findViewById(R.id.txtDischarge);
        swellingLabel = view.findViewById(R.id.txtSwelling);
        remarksLabel = view.findViewById(R.id.txtRemarks);

        lumpRadioGroup=view.findViewById(R.id.radiogroup_breast_exam_lump_yes_no);
        retractionRadioGroup=view.findViewById(R.id.radiogroup_breast_exam_nipple_retraction_yes_no);
        ulcerRadioGroup=view.findViewById(R.id.radiogroup_breast_exam_ulcer_yes_no);
        dischargeRadioGroup = view.findViewById(R.id.radiogroup_breast_exam_discharge_yes_no);
        dimplingRadioGroup = view.findViewById(R.id.radiogroup_breast_exam_skin_dimpling_yes_no);

        lumpValue.setText("");
        retractionValue.setText("");
        skinDimplingValue.setText("");
        ulcerValue.setText("");
        dischargeValue.setText("");

        lumpYes = view.findViewById(R.id.radiogroup_breast_exam_lump_yes);
        swellingLeft = view.findViewById(R.id.chk_breast_exam_swelling_left);
        retractionYes = view.findViewById(R.id.radiogroup_breast_exam_nipple_retraction_yes);
        dimplingYes = view.findViewById(R.id.radiogroup_breast_exam_skin_dimpling_yes);
        ulcerYes = view.findViewById(R.id.radiogroup_breast_exam_ulcer_yes);
        dischargeYes = view.findViewById(R.id.radiogroup_breast_exam_discharge_yes);

        lumpNo = view.findViewById(R.id.radiogroup_breast_exam_lump_no);
        swellingRight = view.findViewById(R.id.chk_breast_exam_swelling_right);
        retractionNo = view.findViewById(R.id.radiogroup_breast_exam_nipple_retraction_no);
        dimplingNo = view.findViewById(R.id.radiogroup_breast_exam_skin_dimpling_no);
        ulcerNo = view.findViewById(R.id.radiogroup_breast_exam_ulcer_no);
        dischargeNo = view.findViewById(R.id.radiogroup_breast_exam_discharge_no);

        sbeYes = view.findViewById(R.id.radio_sbe_yes);
        sbeNo = view.findViewById(R.id.radio_sbe_no);

        findingSpinner = view.findViewById(R.id.cancer_breast_examination_spinner);
        // Position 0, the placeholder, hides all patches without unchecking them and clears
        // currentFinding; any other position makes the chosen name current and shows its patches.
        findingSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    for (ToggleButton button : patchButtons) {
                        button.setVisibility(View.INVISIBLE);
                    }

                    currentFinding = "";
                }
                else {
                    String spinnerFindings = parent.getItemAtPosition(position).toString();
                    currentFinding = spinnerFindings;
                    showPatchesFor(spinnerFindings);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                currentFinding = "";
                skipNextChange = false;
            }
        });



        // Backed by a new ArrayList so the yes/no handlers can add and remove findings, which
        // ArrayAdapter's add and remove need a modifiable list for.
        findingAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview_grey, new ArrayList<>());
        findingAdapter.add("--Select--");
        findingSpinner.setAdapter(findingAdapter);

        // Each yes/no radio has its own handler; those handlers fire on both check and uncheck,
        // including unchecks caused by RadioGroup.clearCheck in onRefusedChecked.
        dimplingYes.setOnCheckedChangeListener((v,m)->onDimplingYesChecked(v,m));
        dimplingNo.setOnCheckedChangeListener((v,m)->onDimplingNoChecked(v,m));
        dischargeYes.setOnCheckedChangeListener((v,m)->onDischargeYesChecked(v,m));
        dischargeNo.setOnCheckedChangeListener((v,m)->onDischargeNoChecked(v,m));
        lumpYes.setOnCheckedChangeListener((v,m)->onLumpYesChecked(v,m));
        lumpNo.setOnCheckedChangeListener((v,m)->onLumpNoChecked(v,m));
        ulcerYes.setOnCheckedChangeListener((v,m)->onUlcerYesChecked(v,m));
        ulcerNo.setOnCheckedChangeListener((v,m)->onUlcerNoChecked(v,m));

        retractionYes.setOnCheckedChangeListener((v,m)->onRetractionYesChecked(v,m));
        retractionNo.setOnCheckedChangeListener((v,m)->onRetractionNoChecked(v,m));
        swellingLeft.setOnCheckedChangeListener((v,m)->onSwellingLeftChecked(v,m));
        swellingRight.setOnCheckedChangeListener((v,m)->onSwellingRightChecked(v,m));
        sbeYes.setOnCheckedChangeListener((v,m)->onSbeYesChecked(v,m));
        sbeNo.setOnCheckedChangeListener((v,m)->onSbeNoChecked(v,m));

        Button backButton = view.findViewById(R.id.cancer_breast_exam_back);
        backButton.setOnClickListener((v)->onBackClicked(v));


        saveButton = view.findViewById(R.id.cancer_breast_exam_save);
        saveButton.setOnClickListener((v)->onSaveClicked(v));

        // Labels are what the value fields and the stored JSON record, so changing one stops saved
        // exams that use the old label from re-checking that patch.
        patchLabels.put(btnRightBreastUpper1,"R1");
        patchLabels.put(btnRightBreastUpper2,"R2");
        patchLabels.put(btnRightBreastUpper3,"R3");
        patchLabels.put(btnRightBreastUpper4,"R4");

        patchLabels.put(btnRightBreastMiddel5,"R5");
        patchLabels.put(btnRightBreastMiddel6,"R6");
        patchLabels.put(btnRightBreastMiddel7,"R7");
        patchLabels.put(btnRightBreastMiddel8,"R8");

        patchLabels.put(btnRightBreastMiddel9,"R9");
        patchLabels.put(btnRightBreastMiddel10,"R10");
        patchLabels.put(btnRightBreastMiddel11,"R11");
        patchLabels.put(btnRightBreastMiddel12,"R12");

        patchLabels.put(btnRightTotalAssesment13,"R13");

        patchLabels.put(btnLeftBreastUpper1,"L1");
        patchLabels.put(btnLeftBreastUpper2,"L2");
        patchLabels.put(btnLeftBreastUpper3,"L3");
        patchLabels.put(btnLeftBreastUpper4,"L4");

        patchLabels.put(btnLeftBreastMiddel5,"L5");
        patchLabels.put(btnLeftBreastMiddel6,"L6");
        patchLabels.put(btnLeftBreastMiddel7,"L7");
        patchLabels.put(btnLeftBreastMiddel8,"L8");

        patchLabels.put(btnLeftBreastMiddel9,"L9");
        patchLabels.put(btnLeftBreastMiddel10,"L10");
        patchLabels.put(btnLeftBreastMiddel11,"L11");
        patchLabels.put(btnLeftBreastMiddel12,"L12");

        patchLabels.put(btnLeftTotalAssesment13,"L13");

        // Click listeners sit beside the checked-change listeners from bindPatchListeners. A
        // ToggleButton toggles before its click listener runs, so onPatchClicked sees the new
        // state. The bound 26 is the length of patchButtons.
        for(int i=0;i<26;i++) {
            ToggleButton toggleButtons = patchButtons[i];
            toggleButtons.setOnClickListener((v)->onPatchClicked(toggleButtons, v));
        }

        remarksInput = view.findViewById(R.id.breast_exam_remarks_input);
        // A touch on the remarks field may start speech input; see onRemarksTouch.
        remarksInput.setOnTouchListener((v,m)->onRemarksTouch(v,m));

        examRefused = view.findViewById(R.id.cancer_breast_exam_refused);
        examRefused.setOnCheckedChangeListener((v,m)->onRefusedChecked(v,m));

    }

    /**
     * Handles the retraction yes radio. currentFinding is set before either branch so the spinner
     * edits and any summary updates both use this finding's name.
     */
    private void onRetractionYesChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction);;

        // On check: enable the spinner, add the finding, re-sort so the placeholder stays first,
        // select it, and show its patches. Example: with A and C listed, adding B sorts to
        // [--Select--, A, B, C] and getPosition gives 2.
        if (isChecked) {
            findingSpinner.setEnabled(true);
            findingAdapter.add(currentFinding);
            sortFindings();
            findingAdapter.notifyDataSetChanged();
            findingSpinner.setSelection(findingAdapter.getPosition(currentFinding));

            if (!loading) {
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction), Toast.LENGTH_SHORT).show();
            }

            showPatchesFor(currentFinding);
        } else {
            if (findingAdapter.getCount() == 1) {
                findingSpinner.setEnabled(false);
            }
            // The selected name is read before removal so a different finding can be re-selected
            // at its new position. Example: with [--Select--, A, B, C] and C selected, removing B
            // moves C from 3 to 2; if the removed finding itself was selected, the placeholder is
            // chosen. The value field is emptied, dropping the patch labels stored for this
            // finding.
            String selected = findingSpinner.getSelectedItem().toString();
            findingAdapter.remove(currentFinding);
            findingAdapter.notifyDataSetChanged();
            retractionValue.setText("");

            if (selected.equalsIgnoreCase(currentFinding)) {
                findingSpinner.setSelection(0);
            } else {
                findingSpinner.setSelection(findingAdapter.getPosition(selected));
            }
        }
    }

    /**
     * Fires when the no radio is checked or unchecked. With currentFinding set to retraction,
     * clearSummaryEntry runs over every summary index, removing retraction from lists of several
     * findings and clearing any entry whose description holds no comma.
     */
    private void onRetractionNoChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction);;

        for (int i=0; i<summaryButtons.length; i++) {
            clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
        }

    }

    /**
     * Sorts in place with compareFindings, which puts "--Select--" first and orders the rest by
     * String.compareTo.
     */
    private void sortFindings() {
        findingAdapter.sort((finding1, finding2) -> compareFindings(finding1, finding2));
    }

    /**
     * An empty error string means every yes finding has at least one patch; otherwise a toast
     * names the first finding missing one and nothing is saved.
     */
    private void onSaveClicked(View view) {
        String errorString = getValidationError();
        if (errorString.equals("")) {
            saveExamData();
        } else {
            Toast.makeText(context, MainActivity.getInstance2().getString(R.string.cancer_patch) + " " + errorString,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds or removes this patch's label in the value field of the finding selected in the
     * spinner, matched case-insensitively against each finding name. With the placeholder selected
     * no branch matches and nothing is recorded.
     */
    private void onPatchClicked(ToggleButton btn,View view) {
        // Checked: append with a comma unless the field is empty. Example: "R1" plus R3 gives
        // "R1,R3"; "" plus R3 gives "R3".
        if (btn.isChecked()) {
            if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump))) {
                lumpValue.setText(!lumpValue.getText().toString().isEmpty() ? lumpValue.getText().toString() + "," + patchLabels.get(btn) : patchLabels.get(btn));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction))) {
                retractionValue.setText(!retractionValue.getText().toString().isEmpty() ? retractionValue.getText().toString()+","+patchLabels.get(btn) : patchLabels.get(btn));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling))) {
                skinDimplingValue.setText(!skinDimplingValue.getText().toString().isEmpty() ? skinDimplingValue.getText().toString()+","+patchLabels.get(btn) : patchLabels.get(btn));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer))) {
                ulcerValue.setText(!ulcerValue.getText().toString().isEmpty() ? ulcerValue.getText().toString()+","+patchLabels.get(btn) : patchLabels.get(btn));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge))) {
                dischargeValue.setText(!dischargeValue.getText().toString().isEmpty() ? dischargeValue.getText().toString()+","+patchLabels.get(btn) : patchLabels.get(btn));
            }
        } else {
            // Unchecked: each branch rebuilds its field through removePatch, which drops every
            // copy of this label.
            if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump))) {
                // Unchecking drops this exact label and rebuilds the list with a comma before each
                // part. For example, "R1,R2" with R1 removed becomes ",R2". The empty parts are ignored
                // by checkPatches and by the comma-stripping check in getValidationError.
                lumpValue.setText(removePatch(lumpValue.getText().toString(), patchLabels.get(btn)));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction))) {
                retractionValue.setText(removePatch(retractionValue.getText().toString(), patchLabels.get(btn)));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling))) {
                skinDimplingValue.setText(removePatch(skinDimplingValue.getText().toString(), patchLabels.get(btn)));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer))) {
                ulcerValue.setText(removePatch(ulcerValue.getText().toString(), patchLabels.get(btn)));
            }
            else if (findingSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge))) {
                dischargeValue.setText(removePatch(dischargeValue.getText().toString(), patchLabels.get(btn)));
            }
        }
    }

    /**
     * Splits on commas, skips empty parts and every part equal to label, and writes each remaining
     * part with a comma in front. Example: "R5,R2,R5" minus R5 gives ",R2"; removing R2 from ",R2"
     * gives "", which getValidationError then treats as no patches.
     */
    private static String removePatch(String list, String label) {
        StringBuilder sb = new StringBuilder();
        for (String part : list.split(",")) {
            if (!part.isEmpty() && !part.equals(label)) {
                sb.append(",").append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Only a touch-up is handled. getCompoundDrawables()[2] is the right-hand drawable; if the raw
     * X lies within its width of the field's right edge, speech input starts with 1008 and the
     * remarks title, and true consumes the touch. Every other touch returns false so the field
     * handles it normally.
     */
    private boolean onRemarksTouch(View v, MotionEvent m) {
        if (m.getAction() == MotionEvent.ACTION_UP) {
            if (m.getRawX() >= remarksInput.getRight() - remarksInput.getCompoundDrawables()[2].getBounds().width()) {
                ScreeningUtils.startSpeechInput(1008, context.getString(R.string.remarks), MainActivity.getInstance2());
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same flow as the retraction yes handler, for skin dimpling and its value field.
     */
    private void onDimplingYesChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling);

        if (isChecked) {
            findingSpinner.setEnabled(true);
            findingAdapter.add(currentFinding);
            sortFindings();
            findingAdapter.notifyDataSetChanged();
            findingSpinner.setSelection(findingAdapter.getPosition(currentFinding));

            if (!loading) {
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling), Toast.LENGTH_SHORT).show();
            }

            showPatchesFor(currentFinding);
        } else {
            if (findingAdapter.getCount() == 1) {
                findingSpinner.setEnabled(false);
            }
            String selected = findingSpinner.getSelectedItem().toString();
            findingAdapter.remove(currentFinding);
            findingAdapter.notifyDataSetChanged();
            skinDimplingValue.setText("");

            if (selected.equalsIgnoreCase(currentFinding)) {
                findingSpinner.setSelection(0);
            } else {
                findingSpinner.setSelection(findingAdapter.getPosition(selected));
            }
        }
    }

    /**
     * Refusal clears the exam. Each of the five findings becomes currentFinding in turn before a
     * clearSummaryEntry pass over all 26 entries, so every finding name is stripped from
     * multi-finding descriptions and single-finding entries are cleared.
     */
    private void onRefusedChecked(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling);
            for (int i = 0; i < summaryButtons.length; i++) {
                clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
            }
            currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge);
            for (int i = 0; i < summaryButtons.length; i++) {
                clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
            }
            currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump);
            for (int i = 0; i < summaryButtons.length; i++) {
                clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
            }
            currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer);
            for (int i = 0; i < summaryButtons.length; i++) {
                clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
            }
            currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction);
            for (int i = 0; i < summaryButtons.length; i++) {
                clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
            }

            // clearCheck unchecks any checked yes radio, which runs that handler's uncheck branch:
            // the finding leaves the spinner and its value field is emptied.
            lumpRadioGroup.clearCheck();
            retractionRadioGroup.clearCheck();
            ulcerRadioGroup.clearCheck();
            dischargeRadioGroup.clearCheck();
            dimplingRadioGroup.clearCheck();

            swellingLeft.setChecked(false);
            swellingRight.setChecked(false);
            remarksInput.setText("");

            // Inputs and labels stay disabled while refused; the sbeYes and sbeNo radios are not
            // touched here.
            lumpYes.setEnabled(false);
            swellingLeft.setEnabled(false);
            retractionYes.setEnabled(false);
            dimplingYes.setEnabled(false);
            ulcerYes.setEnabled(false);
            dischargeYes.setEnabled(false);

            lumpNo.setEnabled(false);
            swellingRight.setEnabled(false);
            retractionNo.setEnabled(false);
            dimplingNo.setEnabled(false);
            ulcerNo.setEnabled(false);
            dischargeNo.setEnabled(false);

            remarksInput.setEnabled(false);

            lumpLabel.setEnabled(false);
            retractionLabel.setEnabled(false);
            dimplingLabel.setEnabled(false);
            ulcerLabel.setEnabled(false);
            dischargeLabel.setEnabled(false);
            swellingLabel.setEnabled(false);
            remarksLabel.setEnabled(false);
        } else {
            // Unchecking refusal only re-enables inputs; answers cleared above are not restored.
            lumpYes.setEnabled(true);
            swellingLeft.setEnabled(true);
            retractionYes.setEnabled(true);
            dimplingYes.setEnabled(true);
            ulcerYes.setEnabled(true);
            dischargeYes.setEnabled(true);

            lumpNo.setEnabled(true);
            swellingRight.setEnabled(true);
            retractionNo.setEnabled(true);
            dimplingNo.setEnabled(true);
            ulcerNo.setEnabled(true);
            dischargeNo.setEnabled(true);

            remarksInput.setEnabled(true);

            lumpLabel.setEnabled(true);
            retractionLabel.setEnabled(true);
            dimplingLabel.setEnabled(true);
            ulcerLabel.setEnabled(true);
            dischargeLabel.setEnabled(true);
            swellingLabel.setEnabled(true);
            remarksLabel.setEnabled(true);
        }
    }

    /**
     * Same as onRetractionNoChecked but strips skin dimpling from the summary entries.
     */
    private void onDimplingNoChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling);

        for (int i=0; i<summaryButtons.length; i++) {
            clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
        }
    }

    /**
     * Same flow as the retraction yes handler, for discharge; showPatchesFor then leaves only the
     * two "13" patches visible for discharge.
     */
    private void onDischargeYesChecked(CompoundButton v, boolean isChecked ) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge);;

        if (isChecked) {
            findingSpinner.setEnabled(true);
            findingAdapter.add(currentFinding);
            sortFindings();
            findingAdapter.notifyDataSetChanged();
            findingSpinner.setSelection(findingAdapter.getPosition(currentFinding));

            if (!loading) {
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge), Toast.LENGTH_SHORT).show();
            }

            showPatchesFor(currentFinding);
        } else {
            if (findingAdapter.getCount() == 1) {
                findingSpinner.setEnabled(false);
            }
            String selected = findingSpinner.getSelectedItem().toString();
            findingAdapter.remove(currentFinding);
            findingAdapter.notifyDataSetChanged();
            dischargeValue.setText("");

            if (selected.equalsIgnoreCase(currentFinding)) {
                findingSpinner.setSelection(0);
            } else {
                findingSpinner.setSelection(findingAdapter.getPosition(selected));
            }
        }
    }

    /**
     * Same as onRetractionNoChecked but strips discharge from the summary entries.
     */
    private void onDischargeNoChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge);

        for (int i=0; i<summaryButtons.length; i++) {
            clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
        }
    }

    /**
     * Same flow as the retraction yes handler, for lump and its value field; all patches stay
     * visible for lump.
     */
    private void onLumpYesChecked(CompoundButton v, boolean isChecked ) {

        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump);;

        if (isChecked) {
            findingSpinner.setEnabled(true);
            findingAdapter.add(currentFinding);
            sortFindings();
            findingAdapter.notifyDataSetChanged();
            findingSpinner.setSelection(findingAdapter.getPosition(currentFinding));

            if (!loading) {
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump), Toast.LENGTH_SHORT).show();
            }

            showPatchesFor(currentFinding);
        } else {
            if (findingAdapter.getCount() == 1) {
                findingSpinner.setEnabled(false);
            }
            String selected = findingSpinner.getSelectedItem().toString();
            findingAdapter.remove(currentFinding);
            findingAdapter.notifyDataSetChanged();
            lumpValue.setText("");

            if (selected.equalsIgnoreCase(currentFinding)) {
                findingSpinner.setSelection(0);
            } else {
                findingSpinner.setSelection(findingAdapter.getPosition(selected));
            }
        }
    }

    /**
     * Same as onRetractionNoChecked but strips lump from the summary entries.
     */
    private void onLumpNoChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump);

        for (int i=0; i<summaryButtons.length; i++) {
            clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
        }
    }
    /**
     * Same flow as the retraction yes handler, for ulcer and its value field.
     */
    private void onUlcerYesChecked(CompoundButton v, boolean isChecked ) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer);;

        if (isChecked) {
            findingSpinner.setEnabled(true);
            findingAdapter.add(currentFinding);
            sortFindings();
            findingAdapter.notifyDataSetChanged();
            findingSpinner.setSelection(findingAdapter.getPosition(currentFinding));

            if (!loading) {
                Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " " + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer), Toast.LENGTH_SHORT).show();
            }

            showPatchesFor(currentFinding);
        } else {
            if (findingAdapter.getCount() == 1) {
                findingSpinner.setEnabled(false);
            }
            String selected = findingSpinner.getSelectedItem().toString();
            findingAdapter.remove(currentFinding);
            findingAdapter.notifyDataSetChanged();
            ulcerValue.setText("");

            if (selected.equalsIgnoreCase(currentFinding)) {
                findingSpinner.setSelection(0);
            } else {
                findingSpinner.setSelection(findingAdapter.getPosition(selected));
            }
        }
    }

    /**
     * Same as onRetractionNoChecked but strips ulcer from the summary entries.
     */
    private void onUlcerNoChecked(CompoundButton v, boolean isChecked) {
        currentFinding = MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer);

        for (int i=0; i<summaryButtons.length; i++) {
            clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
        }
    }

    /**
     * Restores a detail view after expandSummary: keeps the first comma-separated entry, or that
     * entry's first character plus " ..." when there are more. Example: "Alpha,Beta" becomes "A
     * ..."; a single "Alpha" stays "Alpha". Width, elevation and colours go back to the compact
     * style.
     */
    private static void collapseSummary(TextView highlightView) {
        String[] details = highlightView.getText().toString().split(",");
        if (details != null && details.length > 0) {
            String newDetails = details[0];
            if (details.length > 1) newDetails = newDetails.substring(0,1) + " ...";
            highlightView.setEms(2);
            ViewCompat.setElevation(highlightView, 0);
            highlightView.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transparent));
            highlightView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
            highlightView.setText(newDetails);
        }
    }
    /**
     * Returns Void so it can serve as the Callable for callInTransaction. When changed is set, it
     * copies formJson into the record, stamps time, screening, sync numbers from SyncManager,
     * location, subcenter and user, then createOrUpdate inserts or updates by the record's id.
     * When nothing changed it writes nothing.
     */
    private Void saveHealthRecord()
    {
        String json = formJson.toString();
        if (changed) {
            SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(healthRecordTableName, 0, individual.getId());
            healthRecord.setData(json);
            healthRecord.setTxnTime(new Date());
            healthRecord.setScreeningId(screening);
            healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
            healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
            healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
            healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
            healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            healthRecordDao.createOrUpdate(healthRecord);
        }
        return null;
    }
    /**
     * Checked-change handler of patch i, updating summary entry i for currentFinding.
     */
    private void onSummaryPatchChecked(int i, CompoundButton btn, boolean isChecked) {
        if (isChecked) {
            // Checked: mark the summary toggle with the red dot and show its detail.
            summaryButtons[i].setBackgroundResource(R.drawable.lf1_red_dot);
            summaryDetails[i].setVisibility(View.VISIBLE);
            String details = summaryDetails[i].getText().toString();

            String finding = "";

            if (summaryDetails[i].getContentDescription() != null) {
                finding = summaryDetails[i].getContentDescription().toString();
            }

            // Existing text and a description not yet containing currentFinding: append the
            // finding to the description, and add " ..." to the text only the first time. Example:
            // text "A", description "A", finding B gives description "A,B" and text "A ..."; a
            // third finding C then only makes the description "A,B,C".
            if (details.length() > 0 && !finding.contains(currentFinding)) {
                if (!details.contains("...")) {
                    summaryDetails[i].setContentDescription(finding + "," + currentFinding);
                    summaryDetails[i].setText(String.format("%s ...", details));
                }
                else {
                    summaryDetails[i].setContentDescription(finding + "," + currentFinding);
                }
            }
            else if (details.length() <= 0){
                // Empty text means this is the first finding at the patch; the text takes
                // currentFinding and the description takes the spinner's selected item.
                summaryDetails[i].setText(String.format("%s", currentFinding));
                summaryDetails[i].setContentDescription(findingSpinner.getSelectedItem() + "");
            }

        } else if (skipNextChange) {
            // An uncheck from showPatchesFor: consume the flag and keep the entry.
            skipNextChange = false;
        } else {
            // A user uncheck, or any other uncheck while the flag is clear: remove currentFinding
            // from entry i.
            clearSummaryEntry(summaryDetails[i], summaryButtons[i]);
        }
    }

    /**
     * Comparator for sortFindings: the placeholder sorts before any other name; other names
     * compare by String.compareTo, which is case-sensitive.
     */
    private static int compareFindings(String finding1, String finding2) {
        if (finding1.equalsIgnoreCase("--Select--")) {
            return -1;
        } else if (finding2.equalsIgnoreCase("--Select--")) {
            return 1;
        } else {
            return finding1.compareTo(finding2);
        }
    }

    /**
     * Shows the full finding list of a detail view: with a non-empty description, the view is
     * raised, widened to as many ems as the description has characters, recoloured and given the
     * description as text. Any view with text is collapsed again 4000 ms later through a Handler
     * on the calling thread's looper.
     */
    private void expandSummary(TextView v) {
        if (!TextUtils.isEmpty(v.getText().toString())) {
            if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
                ViewCompat.setElevation(v, 10.0F);
                v.setEms(v.getContentDescription().length());
                v.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
                v.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transculent));
                v.setText(v.getContentDescription());
            }
            new Handler().postDelayed(() -> collapseSummary(v), 4000);
        }
    }

    /**
     * Re-displays the patches for one finding, or for a raw label list.
     */
    private void showPatchesFor(String finding) {
        for (ToggleButton button : patchButtons) {
            button.setVisibility(View.VISIBLE);
            // skipNextChange is set before each uncheck so the summary listener keeps the entry.
            // Unchecking an unchecked toggle fires nothing, so the flag is set again for every
            // button and cleared after the loop.
            skipNextChange = true;
            button.setChecked(false);
        }
        skipNextChange = false;
        // Known finding names read their own value field; retraction and discharge first hide all
        // but the two "13" patches. Any other string, such as a label list "R1,R3" passed by
        // loadExamData, goes straight to checkPatches.
        if (finding.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump))) {
            checkPatches(lumpValue.getText().toString());
        }
        else if (finding.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction))) {
            resetSummaryButtons();
            checkPatches(retractionValue.getText().toString());
        }
        else if (finding.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling))) {
            checkPatches(skinDimplingValue.getText().toString());
        }
        else if (finding.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer))) {
            checkPatches(ulcerValue.getText().toString());
        }
        else if (finding.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge))) {
            resetSummaryButtons();
            checkPatches(dischargeValue.getText().toString());
        } else {
            checkPatches(finding);
        }
    }

    /**
     * Restores saved answers from the record's data JSON into the widgets.
     */
    private void loadExamData() {
        loading = Boolean.TRUE;

        try {
            // A parse failure jumps to the catch, so nothing is restored, but loading is still
            // reset at the end.
            formJson = new JSONObject(healthRecord.getData());

            if (formJson.has("212")) {
                examData = formJson.getJSONObject("212");
                // With newRecord set, the stored object is converted through CipherHelper.toTerms;
                // if that throws, the stored object is used as read.
                if (newRecord) {
                    try {
                        examData = CipherHelper.toTerms(examData);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
                // When the exam_refused key is present, only the refusal box (when true) and the
                // sbe answer are restored.
                if (examData.has("exam_refused")) {
                    if (examData.optBoolean("exam_refused")) {
                        examRefused.setChecked(true);
                    }
                } else {
                    if (examData.has("lump")) {
                        if (examData.optBoolean("lump")) {
                            // Checking the radio first runs its yes handler, which sets
                            // currentFinding and shows patches for the still-empty field. The text
                            // is set afterwards, and passing the label list itself to
                            // showPatchesFor checks those toggles, whose listener adds this
                            // finding to each matching summary entry. Example: "R1,R3" checks R1
                            // and R3, and both entries show the lump name.
                            lumpYes.setChecked(true);
                            lumpValue.setText(examData.optString("lump_details"));
                            showPatchesFor(lumpValue.getText().toString());
                        } else {
                            lumpNo.setChecked(true);
                        }
                    }

                    if (examData.has("ulcer")) {
                        if (examData.optBoolean("ulcer")) {
                            ulcerYes.setChecked(true);
                            ulcerValue.setText(examData.optString("ulcer_details"));
                            showPatchesFor(ulcerValue.getText().toString());
                        } else {
                            ulcerNo.setChecked(true);
                        }
                    }

                    if (examData.has("discharge")) {
                        if (examData.optBoolean("discharge")) {
                            dischargeYes.setChecked(true);
                            dischargeValue.setText(examData.optString("discharge_details"));
                            showPatchesFor(dischargeValue.getText().toString());
                        } else {
                            dischargeNo.setChecked(true);
                        }
                    }

                    // Swelling is stored as the side letter, "L" or "R", not as a boolean.
                    if (examData.has("swelling_left")) {
                        if (examData.optString("swelling_left").equalsIgnoreCase("L")) {
                            swellingLeft.setChecked(true);
                        }
                    }

                    if (examData.has("swelling_right")) {
                        if (examData.optString("swelling_right").equalsIgnoreCase("R")) {
                            swellingRight.setChecked(true);
                        }
                    }

                    if (examData.has("retraction")) {
                        if (examData.optBoolean("retraction")) {
                            retractionYes.setChecked(true);
                            retractionValue.setText(examData.optString("retraction_details"));
                            showPatchesFor(retractionValue.getText().toString());
                        } else {
                            retractionNo.setChecked(true);
                        }
                    }

                    if (examData.has("dimpling")) {
                        if (examData.optBoolean("dimpling")) {
                            dimplingYes.setChecked(true);
                            skinDimplingValue.setText(examData.optString("dimpling_details"));
                            showPatchesFor(skinDimplingValue.getText().toString());
                        } else {
                            dimplingNo.setChecked(true);
                        }
                    }

                    if (examData.has("remarks")) {
                        remarksInput.setText(examData.optString("remarks"));
                    }
                }

                if (examData.has("sbe")) {
                    if (examData.optBoolean("sbe")) {
                        sbeYes.setChecked(true);
                    } else {
                        sbeNo.setChecked(true);
                    }
                }

                // Any stored "212" entry leaves the form read-only.
                disableAllInputs();
            }

        } catch (JSONException e) {
            e.getMessage();
        }

        loading = Boolean.FALSE;
    }

    /**
     * Removes currentFinding from one detail's description. Example: "A,B,C" minus B leaves "A,C",
     * so the text becomes "A ..."; "A,B" minus B leaves "A" as both text and description.
     */
    private void clearSummaryEntry(TextView view, ToggleButton btn) {
        String cd = "";
        if (view.getContentDescription() == null) {
            cd = "";
        } else {
            cd = view.getContentDescription().toString();

        }
        // A comma means several findings; replaceAll takes the finding name as a regular
        // expression and removes it together with its following or preceding comma.
        if (cd.contains(",")) {
            cd = cd.replaceAll(currentFinding + ",", "").replaceAll("," + currentFinding, "");
            if (cd.contains(", ,")) cd = cd.replace(" ,", "");
            // Drop a single leading or trailing comma left after removal.
            if (cd.trim().endsWith(",")) {
                cd = cd.substring(0, cd.length() - 1);
            }
            if (cd.trim().startsWith(",")) {
                cd = cd.substring(1);
            }

            int remaining = cd.split(",").length;
            if (remaining > 1) {
                view.setContentDescription(cd);
                view.setText(String.format("%s ...", cd.split(",")[0]));
            }
            else if (remaining <= 1) {
                String txt = cd.replace(",", "");
                view.setText(txt);
                view.setContentDescription(txt);
            }
        } else if (!cd.contains(",")){
            // No comma: the entry holds at most one finding and is cleared outright, without
            // comparing it to currentFinding; the summary toggle is unchecked, the blue dot
            // restored and the detail hidden and emptied.
            btn.setChecked(false);
            btn.setBackgroundResource(R.drawable.lf1_blue_dot);
            view.setVisibility(View.GONE);
            view.setText("");
            view.setContentDescription("");
        }
    }

    /**
     * Runs the save in one database transaction. A SQL failure is passed to ErrorLogger, and the
     * form stays on this step.
     */
    private void saveInTransaction() {
        try {
            // callInTransaction commits when the callable returns and rolls back if it throws; the
            // toast and the move to step 3 run only after it returns, including when
            // saveHealthRecord wrote nothing.
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(), () -> saveHealthRecord());
            Toast.makeText(context, MainActivity.getInstance2().getResources().getString(R.string.breast_exam_register_updated), Toast.LENGTH_SHORT).show();
            ScreeningFragment.getInstance().showBreastStep(3);
        } catch (SQLException e) {
            new ErrorLogger(e.getMessage());
        }
    }

    /**
     * Adds the checked-change listener to each patch toggle, copying i into index for the lambda;
     * the loop stops at the first null.
     */
    private void bindPatchListeners() {
        for(int i=0;patchButtons!=null && i<patchButtons.length;i++){
            CompoundButton s= patchButtons[i];
            if(s==null){
                break;
            }
            int index = i;
            s.setOnCheckedChangeListener((v,m)->onSummaryPatchChecked(index, v,m));
        }

    }

    /**
     * Clicking summary toggle i or detail view i expands detail i; the loop stops at the first
     * null toggle.
     */
    private void bindSummaryListeners() {
        for (int i = 0; summaryButtons != null && i < summaryButtons.length; i++) {
            View sum = summaryButtons[i];
            if (sum != null) {
                int index = i;
                sum.setOnClickListener((v) -> onSummaryDetailClicked(index, v));
                summaryDetails[i].setOnClickListener((v) -> onSummaryDetailTouch(v));
            } else {
                break;
            }
        }
    }

    /**
     * Checks the toggle for each comma-separated label; null or empty input returns at once. Any
     * part the lookup does not match to a toggle is skipped. Checking fires onSummaryPatchChecked
     * for each toggle that was unchecked.
     */
    private void checkPatches(String pipeDList) {
        if (pipeDList == null || pipeDList.isEmpty()) {
            return;
        }
        String[] patches = pipeDList.split(",");
        for (String patch : patches) {
            ToggleButton patchToggle = ScreeningUtils.findToggleByValue(patchLabels, patch);
            if (patchToggle != null)
                patchToggle.setChecked(true);
        }
    }

    /**
     * Builds the exam JSON from the widgets, updates the screening summary, reports sync state and
     * saves.
     */
    private void saveExamData() {

        JSONObject encrypted = new JSONObject();
        try {
            // Summary 2 from ScreeningFragment is a JSON string; empty means start a new object.
            JSONObject screeningSummaries = ScreeningFragment.getInstance().getSummary(2).isEmpty()? new JSONObject(): new JSONObject(ScreeningFragment.getInstance().getSummary(2));

            summaryText = "";
            // A refusal stores only exam_refused plus sbe. Otherwise yes/no questions left
            // unanswered add no key, and details are stored only for yes answers.
            if (examRefused.isChecked()) {
                encrypted.put("exam_refused",true);
            } else {
                if (lumpYes.isChecked()) {
                    encrypted.put("lump", true);
                    encrypted.put("lump_details", lumpValue.getText().toString());
                    // The first finding, so an assignment; the later ones append.
                    summaryText = MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump) + ",";
                } else if (lumpNo.isChecked()) {
                    encrypted.put("lump", false);
                }

                // Swelling adds only its side letter and a summary phrase; an unchecked side adds
                // nothing.
                if (swellingLeft.isChecked()) {
                    encrypted.put("swelling_left", "L");
                    summaryText += MainActivity.getInstance2().getString(R.string.swelling) + " " + MainActivity.getInstance2().getString(R.string.left) + " " + MainActivity.getInstance2().getString(R.string.armpit) + ",";
                }

                if (swellingRight.isChecked()) {
                    encrypted.put("swelling_right", "R");
                    summaryText += MainActivity.getInstance2().getString(R.string.swelling) + " " + MainActivity.getInstance2().getString(R.string.right) + " " + MainActivity.getInstance2().getString(R.string.armpit) + ",";
                }

                if (retractionYes.isChecked()) {
                    encrypted.put("retraction", true);
                    encrypted.put("retraction_details", retractionValue.getText().toString());
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction) + ",";
                } else if (retractionNo.isChecked()) {
                    encrypted.put("retraction", false);
                }

                if (dimplingYes.isChecked()) {
                    encrypted.put("dimpling", true);
                    encrypted.put("dimpling_details", skinDimplingValue.getText().toString());
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling) + ",";
                } else if (dimplingNo.isChecked()) {
                    encrypted.put("dimpling", false);
                }

                if (ulcerYes.isChecked()) {
                    encrypted.put("ulcer", true);
                    encrypted.put("ulcer_details", ulcerValue.getText().toString());
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer) + ",";
                } else if (ulcerNo.isChecked()) {
                    encrypted.put("ulcer", false);
                }

                if (dischargeYes.isChecked()) {
                    encrypted.put("discharge", true);
                    encrypted.put("discharge_details", dischargeValue.getText().toString());
                    // Discharge is appended last without a trailing comma, so the summary ends
                    // with a comma unless discharge is yes. Example: lump and ulcer yes give
                    // "<lump>,<ulcer>,".
                    summaryText += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);
                } else if (dischargeNo.isChecked()) {
                    encrypted.put("discharge", false);
                }

                // Empty remarks are left out of the exam JSON but still written to the summary
                // below.
                String remarks = remarksInput.getText().toString();
                if (!remarks.isEmpty()) {
                    encrypted.put("remarks", remarks);
                }
            }

            if (sbeYes.isChecked()) {
                encrypted.put("sbe", true);
            } else if (sbeNo.isChecked()) {
                encrypted.put("sbe", false);
            }
            String remarksString = "Exam_Remarks";
            // in the encrypted format, the exam data is stored encrypted; the summary's remarks key stays plain
            if (newRecord) {
                // Both the new object and the loaded examData go through toCodes, so
                // recordSyncState compares them in the same form; a failure leaves that object
                // unconverted.
                try {
                    encrypted = CipherHelper.toCodes(encrypted);
                } catch (Exception e) {
                    e.getMessage();
                }
                try {
                    examData = CipherHelper.toCodes(examData);
                } catch (Exception e) {
                    e.getMessage();
                }
            }

            // save formJson
            formJson.put("212", encrypted);

            // save screening_summaries
            screeningSummaries.put("212",summaryText);
            // Remarks go in the summary even when empty or when the exam was refused.
            screeningSummaries.put(remarksString, remarksInput.getText().toString());
            ScreeningFragment.getInstance().setSummary(screeningSummaries.toString(),2);
        } catch (JSONException e) {
            // A JSON failure skips the rest of this block, yet the sync state and save below still
            // run.
            e.getMessage();
        }

        // Order matters: recordSyncState sets changed, which saveHealthRecord reads inside the
        // transaction.
        recordSyncState(encrypted, examData);
        saveInTransaction();
    }

    /**
     * Builds the screen and loads any saved exam; the returned view is what the caller displays.
     */
    public View createView() {
        // Read before loading, since loadExamData checks it.
        newRecord = CipherHelper.isEhrEnabled();
        LayoutInflater inflater2 = ((Activity) context).getLayoutInflater();

        // Inflated with no parent; the caller attaches the returned view.
        View view = inflater2.inflate(R.layout.cancer_breast_examination, null);

        individual = PatientLandingFragment.getInstance().getIndividual();

        // bindViews must run before the queries, since loadExamData writes to the bound widgets.
        bindViews(view);


        healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
        RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();

        //check if screening exist for this individual
        try {
            // Newest first by created_time, so index 0 is the latest breast screening of this
            // individual whose ind_state is null or not 2.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id",individual.getId()).and().
                    eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screenings != null && screenings.size() > 0) {
                screening = screenings.get(0);

                // The first matching health record for that screening is loaded; otherwise a new
                // record is prepared but not written until a save finds a change.
                List<health_record> healthRecords = healthRecordDao.queryBuilder().where().eq("individual_id",individual.getId()).and().
                        raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id",screening.getId()).
                        and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast")).query();
                if (healthRecords != null && healthRecords.size() > 0) {
                    healthRecord = healthRecords.get(0);
                    loadExamData();
                }
                else {
                    // New record: random UUID id and type id 201; createOrUpdate inserts it on the
                    // first save where changed is set.
                    healthRecord = new health_record();
                    healthRecord.setIndividualId(individual);
                    healthRecord.setId(UUID.randomUUID().toString());
                    healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Breast"));
                    healthRecord.setHealthRecordTypeId(201);
                    healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                    healthRecord.setCreatedTime(new Date());
                }

                // Workflow action ids are compared as integers with the "PHC Referred By ASHA"
                // action. Below it, the status shows the status-code name for the screening's
                // attribute id, or "" when that id is negative; at or above it, the action's own
                // name is shown.
                if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if (screening.getAttributeId() >= 0) {
                        ScreeningFragment.getInstance().setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId()));
                    } else {
                        ScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
                }

            }

        } catch (SQLException e) {
            // A query failure is rethrown unchecked, so the screen is not built.
            e.getMessage();
            throw new RuntimeException(e);
        }

        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return view;
    }

    /**
     * Every touch event on the label, not only a tap, selects the right tab.
     */
    private boolean onRightTabTouch(View view, MotionEvent motion) {
        switchTab(true);
        return true;
    }

    private boolean onLeftTabTouch(View view, MotionEvent motion) {
        switchTab(false);
        return true;
    }

    /**
     * Swelling and sbe changes reset the spinner to the placeholder, which hides the patch
     * toggles.
     */
    private void onSwellingLeftChecked(CompoundButton view, boolean isChecked) {

        findingSpinner.setSelection(0);
    }

    private void onSwellingRightChecked(CompoundButton view, boolean isChecked) {

        findingSpinner.setSelection(0);
    }

    private void onSbeYesChecked(CompoundButton view, boolean isChecked) {
        findingSpinner.setSelection(0);
    }

    private void onSbeNoChecked(CompoundButton view, boolean isChecked) {
        findingSpinner.setSelection(0);
    }

    /**
     * Back returns the fragment to step 1; nothing is saved.
     */
    private static void onBackClicked(View v) {
        ScreeningFragment.getInstance().showBreastStep(1);
    }

    /**
     * Clicking summary toggle i expands detail i; the toggle's checked state is not read.
     */
    private void onSummaryDetailClicked(int i, View detail) {
        expandSummary(summaryDetails[i]);
    }
    private void onSummaryDetailTouch(View btn) {
        expandSummary((TextView)btn);
    }

}
