/*
 * Builds a read-only summary screen for the patient held by PatientLandingFragment, covering
 * hypertension, diabetes, oral, breast and cervical screenings. getView inflates the layout,
 * stores the patient and gender, and calls bindViews to find views, wire listeners and hide
 * sections by gender and age. It then queries, for each disease type, the newest screening whose
 * ind_state is null or not 2, fills in status, medicines and diagnosis, and reads findings either
 * from ScreeningFragment's in-memory summary or from the stored health record. The oral and breast
 * screenings found are kept in fields so the show-more handlers can later query their records
 * again and mark spots on the mouth and body maps, whose short labels expand to their full content
 * description for four seconds when tapped.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.cbac.CbacFieldNames;
import app.util.CipherHelper;
import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.help.PatientLandingFragment;

import logging.ErrorLogger;

/**
 * Constructed with a Context that getView casts to Activity, so callers must pass an Activity.
 * Most view fields are reassigned by bindViews on every getView call, so they refer to the most
 * recently built tree rather than to the view from onCreateView.
 */
public class SummaryFragment extends Fragment {
	/**
	 * Scratch holder for the decoded JSON section being read. The three summary methods overwrite
	 * it once per section before reading it, so its value between calls is just the last section
	 * read.
	 */
	JSONObject symptomDetails;
	private Context context;
	private TextView hypertensionStatus, systolic, diastolic;
	LinearLayout oralImageLayout;
	private TextView diabetesStatus, diabetesRbs;
	private TextView oralStatus, oralSymptoms, oralExamination, showMoreOral;
	private TextView showMoreBreast, showLessBreast;
	private TextView hypertensionTreatment, hypertensionDiagnosis;
	private TextView diabetesTreatment, diabetesDiagnosis;
	private TextView oralTreatment, oralDiagnosis;
	private TextView breastTreatment, breastDiagnosis;
	private TextView cervicalTreatment, cervicalDiagnosis;
	/**
	 * Set by getView from the individual's gender id, compared case-insensitively with "M", before
	 * bindViews runs, because bindViews reads it to hide the breast and cervical sections.
	 */
	private boolean isMale = false;
	private LinearLayout hypertensionLayout, diabetesLayout, breastCancerLayout, otherCancerLayout,
			cervicalCancerLayout;
	/**
	 * Patient fetched from PatientLandingFragment at the start of getView. Every query here
	 * filters on its id, so it must be set before bindViews and before either highlight method
	 * runs.
	 */
	private individual individual;
	/**
	 * Newest-first oral screenings from the last getView call. highlightOralDetails reads only
	 * index 0 and does nothing while this is null or empty.
	 */
	private List<screening> oralScreenings;
	/**
	 * Newest-first breast screenings from the last getView call, kept for highlightBreastDetails,
	 * which reads only index 0 and does nothing while this is null or empty.
	 */
	List<screening> breastScreenings;

	private TextView breastStatus, breastSymptoms, breastExamination, showLessOral;
	private TextView cervicalStatus, cervicalSymptoms, cervicalExamination, cervicalVia;
	/**
	 * Both DAOs are fetched from MainActivity's database helper at the top of bindViews, so every
	 * query in getView and in the highlight methods depends on bindViews having run first.
	 */
	private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
	private RuntimeExceptionDao<screening, Integer> screeningDao;

	private ToggleButton mouthPatch1, mouthPatch2, mouthPatch3, mouthPatch4, mouthPatch5, mouthPatch6, mouthPatch7,
			mouthPatch8, mouthPatch10, mouthPatch9, mouthPatch11, mouthPatch12, mouthPatch13, mouthPatch14, mouthPatch15,
			mouthPatch16;
	private TextView mouthPatchDetail1, mouthPatchDetail2, mouthPatchDetail3, mouthPatchDetail4, mouthPatchDetail5,
			mouthPatchDetail6, mouthPatchDetail7, mouthPatchDetail8, mouthPatchDetail9, mouthPatchDetail10,
			mouthPatchDetail11, mouthPatchDetail12, mouthPatchDetail13, mouthPatchDetail14, mouthPatchDetail15,
			mouthPatchDetail16;
	/**
	 * Parallel with mouthPatchDetails: the label at index i belongs to the button at index i.
	 * indexOfMouthPatch returns a button's index and the toggle listener uses it directly on the
	 * label array, so both arrays must keep the same order.
	 */
	private ToggleButton[] mouthPatchButtons;
	private TextView[] mouthPatchDetails;
	/**
	 * Map each stored mouth location code to its button and its label. highlightOralDetails checks
	 * only the button map for a code and then reads the label map without a null check, so both
	 * maps must hold exactly the same keys.
	 */
	private Map<String, ToggleButton> mouthPatchButtonsByCode = new HashMap<>();
	private Map<String, TextView> mouthPatchDetailsByCode = new HashMap<>();


	private ToggleButton rightToggle1, rightToggle2, rightToggle3, rightToggle4, rightToggle5, rightToggle6,
			rightToggle7, rightToggle8, rightToggle9, rightToggle10, rightToggle11, rightToggle12, rightToggle13,
			leftToggle1, leftToggle2, leftToggle3, leftToggle4, leftToggle5, leftToggle6, leftToggle7, leftToggle8,
			leftToggle9, leftToggle10, leftToggle11, leftToggle12, leftToggle13;
	private TextView rightDetail1, rightDetail2, rightDetail3, rightDetail4, rightDetail5, rightDetail6, rightDetail7,
			rightDetail8, rightDetail9, rightDetail10, rightDetail11, rightDetail12, rightDetail13, leftDetail1,
			leftDetail2, leftDetail3, leftDetail4, leftDetail5, leftDetail6, leftDetail7, leftDetail8, leftDetail9,
			leftDetail10, leftDetail11, leftDetail12, leftDetail13;
	/**
	 * Holds the 13 right-side toggles followed by the 13 left-side ones, index for index with
	 * sideDetails, so index 13 is the first left toggle and index 25 the last.
	 */
	private ToggleButton[] sideButtons;
	private TextView[] sideDetails;
	/**
	 * Keyed by codes R1 to R13 and L1 to L13. As with the mouth maps, highlightBreastDetails looks
	 * a code up in the button map and then reads the label map, so the two key sets must match.
	 */
	private Map<String, ToggleButton> sideButtonsByCode = new HashMap<>();
	private Map<String, TextView> sideDetailsByCode = new HashMap<>();
	LinearLayout breastImageLayout;
	/**
	 * Comma-separated location codes read by highlightOralDetails from the latest oral record.
	 * These four fields are only ever assigned there and never cleared, so a record whose flag is
	 * off or whose details key is absent leaves the value read on an earlier call in place.
	 */
	private String oralUlcerDetails;
	private String oralGrowthDetails;
	private String oralWhitePatchDetails;
	private String oralRedPatchDetails;

	/**
	 * Only stores the context; no views or DAOs exist until getView runs.
	 */
	public SummaryFragment(Context context) {
		this.context = context;
	}

	/**
	 * Turns a comma-joined list into bullet lines: drop newlines, trim, collapse a
	 * comma-whitespace-comma run into one comma, drop one trailing comma, then replace every comma
	 * with a newline and bullet. Example: "Lump, , Pain, " trims to "Lump, , Pain,", collapses to
	 * "Lump, Pain,", loses the trailing comma and becomes "Lump\n• Pain"; callers add the first
	 * bullet. Two commas with nothing between them stay, since the pattern needs at least one
	 * whitespace character. A null argument throws NullPointerException, so callers test for
	 * emptiness first.
	 */
	private String formatItems(String items) {
		items=items.replaceAll("\n","");
		items=items.trim();
		items=items.replaceAll(",\\s+,",",");
		if(items.endsWith(","))
		{
			items=items.substring(0,items.length()-1);
		}
		items=items.replaceAll(",","\n•");
		return items;
	}
	/**
	 * Linear search by equals, which for views compares identity. When the button is not in the
	 * array the result is mouthPatchButtons.length, so callers must only pass buttons from that
	 * array, or the following array access throws ArrayIndexOutOfBoundsException.
	 */
	private int indexOfMouthPatch(CompoundButton buttonView){
		final CompoundButton button=buttonView;
		int index=mouthPatchButtons.length;
		for(int i=0;i<mouthPatchButtons.length;i++){
			if(mouthPatchButtons[i].equals(button))
			{
				index=i;
				break;
			}
		}

		return index;
	}
	/**
	 * Same search over sideButtons; a button outside the array yields sideButtons.length, which is
	 * out of range for sideDetails, so only toggles from that array may be passed.
	 */
	private int indexOfSideButton(CompoundButton buttonView){
		final CompoundButton button=buttonView;
		int index=sideButtons.length;
		for(int i=0;i<sideButtons.length;i++){
			if(sideButtons[i].equals(button))
			{
				index=i;
				break;
			}
		}

		return index;
	}
	/**
	 * Looks up every view in the freshly inflated summary tree and wires its listeners. It must
	 * run after getView sets individual and isMale, since the age and gender checks read both.
	 * Inside, each array is built before the setup method that loops over it, and the text
	 * watchers are attached before getView writes any readings, so the first readings are already
	 * colored.
	 */
	private void bindViews(View view) {
		healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
		screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
		hypertensionStatus = (TextView) view.findViewById(R.id.summary_hypertension_patient_status);
		systolic = (TextView) view.findViewById(R.id.summary_hypertension_systolic);
		diastolic = (TextView) view.findViewById(R.id.summary_hypertension_diastolic);
		oralImageLayout = (LinearLayout) view.findViewById(R.id.summary_oral_image_layout);

		diabetesStatus = (TextView) view.findViewById(R.id.summary_diabetes_patient_status);
		diabetesRbs = (TextView) view.findViewById(R.id.summary_diabetes_rbs);

		oralStatus = (TextView) view.findViewById(R.id.summary_oral_patient_status);
		oralSymptoms = (TextView) view.findViewById(R.id.summary_oral_symptoms);
		oralExamination = (TextView) view.findViewById(R.id.summary_oral_examination);
		showMoreOral = (TextView) view.findViewById(R.id.summary_show_more);
		showLessOral = (TextView) view.findViewById(R.id.summary_show_less_oral);

		showMoreBreast = (TextView) view.findViewById(R.id.summary_b_show_more);
		showLessBreast = (TextView) view.findViewById(R.id.summary_show_less_breast);

		hypertensionTreatment = (TextView) view.findViewById(R.id.summary_hypertension_treatment);
		hypertensionDiagnosis = (TextView) view.findViewById(R.id.summary_hypertension_diagnosis);
		diabetesTreatment = (TextView) view.findViewById(R.id.summary_diabetes_treatment);
		diabetesDiagnosis = (TextView) view.findViewById(R.id.summary_diabetes_diagnosis);
				oralTreatment = (TextView) view.findViewById(R.id.summary_oral_treatment);
		oralDiagnosis = (TextView) view.findViewById(R.id.summary_oral_diagnosis);
		breastTreatment = (TextView) view.findViewById(R.id.summary_breast_treatment);
		breastDiagnosis = (TextView) view.findViewById(R.id.summary_breast_diagnosis);
		cervicalTreatment = (TextView) view.findViewById(R.id.summary_cervical_treatment);
		cervicalDiagnosis = (TextView) view.findViewById(R.id.summary_cervical_diagnosis);
		breastImageLayout = (LinearLayout) view.findViewById(R.id.summary_breast_image_layout);


		// Each expand clears the mouth labels and reruns highlightOralDetails, which queries the
		// database again and marks the mouth map. Collapsing only hides the map and keeps earlier marks.
		showMoreOral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (TextView detail : mouthPatchDetails) {
					detail.setText("");
					detail.setContentDescription(null);
				}
				highlightOralDetails();

				oralImageLayout.setVisibility(View.VISIBLE);
				showLessOral.setVisibility(View.VISIBLE);
				showMoreOral.setVisibility(View.GONE);
			}
		});
		// Collapsing only swaps visibility; the marks and labels on the mouth map stay until the
		// next expand clears the labels.
		showLessOral.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				oralImageLayout.setVisibility(View.GONE);
				showLessOral.setVisibility(View.GONE);
				showMoreOral.setVisibility(View.VISIBLE);
			}
		});
		// Adds bottom padding to the breast section while the body map is open. Show-less sets it
		// back to zero. Every expand clears the side labels and reapplies the highlight.
		showMoreBreast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Resources resources = MainActivity.getInstance2().getResources();
				int leftRightPadding = resources.getDimensionPixelOffset(R.dimen.margin_bw_contents);
				breastCancerLayout.setPadding(0, 0, 0, leftRightPadding);
				for (TextView detail : sideDetails) {
					detail.setText("");
					detail.setContentDescription(null);
				}
				highlightBreastDetails();

				breastImageLayout.setVisibility(View.VISIBLE);
				showMoreBreast.setVisibility(View.GONE);
				showLessBreast.setVisibility(View.VISIBLE);
			}
		});
		// Collapsing resets the breast section's bottom padding to zero and hides the body map;
		// the side marks stay until the next expand clears the labels.
		showLessBreast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Resources resources = MainActivity.getInstance2().getResources();
				int topMargin = resources.getDimensionPixelOffset(R.dimen.margin_top);
				breastCancerLayout.setPadding(0, 0, 0, 0);

				breastImageLayout.setVisibility(View.GONE);
				showMoreBreast.setVisibility(View.VISIBLE);
				showLessBreast.setVisibility(View.GONE);
			}
		});
		breastStatus = (TextView) view.findViewById(R.id.summary_breast_patient_status);
		breastSymptoms = (TextView) view.findViewById(R.id.summary_breast_symptoms);
		breastExamination = (TextView) view.findViewById(R.id.summary_breast_examination);

		cervicalStatus = (TextView) view.findViewById(R.id.summary_cervical_patient_status);
		cervicalSymptoms = (TextView) view.findViewById(R.id.summary_cervical_symptoms);
		cervicalExamination = (TextView) view.findViewById(R.id.summary_cervical_examination);
		cervicalVia = (TextView) view.findViewById(R.id.summary_cervical_via);

		mouthPatch1 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_1);
		mouthPatch2 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_2);
		mouthPatch3 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_3);
		mouthPatch4 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_4);
		mouthPatch5 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_5);
		mouthPatch6 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_6);
		mouthPatch7 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_7);
		mouthPatch8 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_8);
		mouthPatch9 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_9);
		mouthPatch10 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_10);
		mouthPatch11 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_11);
		mouthPatch12 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_12);
		mouthPatch13 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_13);
		mouthPatch14 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_14);
		mouthPatch15 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_15);
		mouthPatch16 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_16);

		mouthPatchDetail1 = (TextView) view.findViewById(R.id.summary_mouth_patch_1_detail);
		mouthPatchDetail2 = (TextView) view.findViewById(R.id.summary_mouth_patch_2_detail);
		mouthPatchDetail3 = (TextView) view.findViewById(R.id.summary_mouth_patch_3_detail);
		mouthPatchDetail4 = (TextView) view.findViewById(R.id.summary_mouth_patch_4_detail);
		mouthPatchDetail5 = (TextView) view.findViewById(R.id.summary_mouth_patch_5_detail);
		mouthPatchDetail6 = (TextView) view.findViewById(R.id.summary_mouth_patch_6_detail);
		mouthPatchDetail7 = (TextView) view.findViewById(R.id.summary_mouth_patch_7_detail);
		mouthPatchDetail8 = (TextView) view.findViewById(R.id.summary_mouth_patch_8_detail);
		mouthPatchDetail9 = (TextView) view.findViewById(R.id.summary_mouth_patch_9_detail);
		mouthPatchDetail10 = (TextView) view.findViewById(R.id.summary_mouth_patch_10_detail);
		mouthPatchDetail11 = (TextView) view.findViewById(R.id.summary_mouth_patch_11_detail);
		mouthPatchDetail12 = (TextView) view.findViewById(R.id.summary_mouth_patch_12_detail);
		mouthPatchDetail13 = (TextView) view.findViewById(R.id.summary_mouth_patch_13_detail);
		mouthPatchDetail14 = (TextView) view.findViewById(R.id.summary_mouth_patch_14_detail);
		mouthPatchDetail15 = (TextView) view.findViewById(R.id.summary_mouth_patch_15_detail);
		mouthPatchDetail16 = (TextView) view.findViewById(R.id.summary_mouth_patch_16_detail);

		// Array order must follow the numbered layout ids, because indexOfMouthPatch's result
		// indexes mouthPatchDetails directly.
		mouthPatchButtons = new ToggleButton[]{
				mouthPatch1, mouthPatch2, mouthPatch3, mouthPatch4, mouthPatch5, mouthPatch6, mouthPatch7, mouthPatch8, mouthPatch9, mouthPatch10, mouthPatch11, mouthPatch12, mouthPatch13, mouthPatch14, mouthPatch15, mouthPatch16
		};
		mouthPatchDetails = new TextView[]{
				mouthPatchDetail1, mouthPatchDetail2, mouthPatchDetail3, mouthPatchDetail4, mouthPatchDetail5, mouthPatchDetail6, mouthPatchDetail7, mouthPatchDetail8, mouthPatchDetail9, mouthPatchDetail10, mouthPatchDetail11, mouthPatchDetail12, mouthPatchDetail13, mouthPatchDetail14, mouthPatchDetail15, mouthPatchDetail16
		};
		// Registered as soon as both mouth arrays are filled; the loop inside reads
		// mouthPatchButtons and stops at the first null entry, so a missing view leaves later
		// buttons without a listener.
		setupMouthPatchToggles();

		// Location codes exactly as stored in the oral record's details strings; matching is
		// case-sensitive, and a code not listed here is skipped when marking the map. Each code
		// points at the button with the same number as the label it gets below.
		mouthPatchButtonsByCode.put("RUT", mouthPatch1);
		mouthPatchButtonsByCode.put("FUT", mouthPatch2);
		mouthPatchButtonsByCode.put("LFT", mouthPatch3);
		mouthPatchButtonsByCode.put("LLT", mouthPatch4);
		mouthPatchButtonsByCode.put("FLT", mouthPatch5);
		mouthPatchButtonsByCode.put("RLT", mouthPatch6);
		mouthPatchButtonsByCode.put("RUSoftT", mouthPatch7);
		mouthPatchButtonsByCode.put("FUSoftTis", mouthPatch8);
		mouthPatchButtonsByCode.put("LUSoftTis", mouthPatch9);
		mouthPatchButtonsByCode.put("LLSoftTis", mouthPatch10);
		mouthPatchButtonsByCode.put("FLSoftTis", mouthPatch11);
		mouthPatchButtonsByCode.put("RLSoftTis", mouthPatch12);
		mouthPatchButtonsByCode.put("Palate", mouthPatch13);
		mouthPatchButtonsByCode.put("Tongue", mouthPatch14);
		mouthPatchButtonsByCode.put("LICheek", mouthPatch15);
		mouthPatchButtonsByCode.put("RICheek", mouthPatch16);

		mouthPatchDetailsByCode.put("RUT", mouthPatchDetail1);
		mouthPatchDetailsByCode.put("FUT", mouthPatchDetail2);
		mouthPatchDetailsByCode.put("LFT", mouthPatchDetail3);
		mouthPatchDetailsByCode.put("LLT", mouthPatchDetail4);
		mouthPatchDetailsByCode.put("FLT", mouthPatchDetail5);
		mouthPatchDetailsByCode.put("RLT", mouthPatchDetail6);
		mouthPatchDetailsByCode.put("RUSoftT", mouthPatchDetail7);
		mouthPatchDetailsByCode.put("FUSoftTis", mouthPatchDetail8);
		mouthPatchDetailsByCode.put("LUSoftTis", mouthPatchDetail9);
		mouthPatchDetailsByCode.put("LLSoftTis", mouthPatchDetail10);
		mouthPatchDetailsByCode.put("FLSoftTis", mouthPatchDetail11);
		mouthPatchDetailsByCode.put("RLSoftTis", mouthPatchDetail12);
		mouthPatchDetailsByCode.put("Palate", mouthPatchDetail13);
		mouthPatchDetailsByCode.put("Tongue", mouthPatchDetail14);
		mouthPatchDetailsByCode.put("LICheek", mouthPatchDetail15);
		mouthPatchDetailsByCode.put("RICheek", mouthPatchDetail16);


		rightToggle1 = (ToggleButton) view.findViewById(R.id.summary_right_1);
		rightToggle2 = (ToggleButton) view.findViewById(R.id.summary_right_2);
		rightToggle3 = (ToggleButton) view.findViewById(R.id.summary_right_3);
		rightToggle4 = (ToggleButton) view.findViewById(R.id.summary_right_4);
		rightToggle5 = (ToggleButton) view.findViewById(R.id.summary_right_5);
		rightToggle6 = (ToggleButton) view.findViewById(R.id.summary_right_6);
		rightToggle7 = (ToggleButton) view.findViewById(R.id.summary_right_7);
		rightToggle8 = (ToggleButton) view.findViewById(R.id.summary_right_8);
		rightToggle9 = (ToggleButton) view.findViewById(R.id.summary_right_9);
		rightToggle10 = (ToggleButton) view.findViewById(R.id.summary_right_10);
		rightToggle11 = (ToggleButton) view.findViewById(R.id.summary_right_11);
		rightToggle12 = (ToggleButton) view.findViewById(R.id.summary_right_12);
		rightToggle13 = (ToggleButton) view.findViewById(R.id.summary_right_13);

		leftToggle1 = (ToggleButton) view.findViewById(R.id.summary_left_1);
		leftToggle2 = (ToggleButton) view.findViewById(R.id.summary_left_2);
		leftToggle3 = (ToggleButton) view.findViewById(R.id.summary_left_3);
		leftToggle4 = (ToggleButton) view.findViewById(R.id.summary_left_4);
		leftToggle5 = (ToggleButton) view.findViewById(R.id.summary_left_5);
		leftToggle6 = (ToggleButton) view.findViewById(R.id.summary_left_6);
		leftToggle7 = (ToggleButton) view.findViewById(R.id.summary_left_7);
		leftToggle8 = (ToggleButton) view.findViewById(R.id.summary_left_8);
		leftToggle9 = (ToggleButton) view.findViewById(R.id.summary_left_9);
		leftToggle10 = (ToggleButton) view.findViewById(R.id.summary_left_10);
		leftToggle11 = (ToggleButton) view.findViewById(R.id.summary_left_11);
		leftToggle12 = (ToggleButton) view.findViewById(R.id.summary_left_12);
		leftToggle13 = (ToggleButton) view.findViewById(R.id.summary_left_13);

		rightDetail1 = (TextView) view.findViewById(R.id.summary_right_1_detail);
		rightDetail2 = (TextView) view.findViewById(R.id.summary_right_2_detail);
		rightDetail3 = (TextView) view.findViewById(R.id.summary_right_3_detail);
		rightDetail4 = (TextView) view.findViewById(R.id.summary_right_4_detail);
		rightDetail5 = (TextView) view.findViewById(R.id.summary_right_5_detail);
		rightDetail6 = (TextView) view.findViewById(R.id.summary_right_6_detail);
		rightDetail7 = (TextView) view.findViewById(R.id.summary_right_7_detail);
		rightDetail8 = (TextView) view.findViewById(R.id.summary_right_8_detail);
		rightDetail9 = (TextView) view.findViewById(R.id.summary_right_9_detail);
		rightDetail10 = (TextView) view.findViewById(R.id.summary_right_10_detail);
		rightDetail11 = (TextView) view.findViewById(R.id.summary_right_11_detail);
		rightDetail12 = (TextView) view.findViewById(R.id.summary_right_12_detail);
		rightDetail13 = (TextView) view.findViewById(R.id.summary_right_13_detail);

		leftDetail1 = (TextView) view.findViewById(R.id.summary_left_1_detail);
		leftDetail2 = (TextView) view.findViewById(R.id.summary_left_2_detail);
		leftDetail3 = (TextView) view.findViewById(R.id.summary_left_3_detail);
		leftDetail4 = (TextView) view.findViewById(R.id.summary_left_4_detail);
		leftDetail5 = (TextView) view.findViewById(R.id.summary_left_5_detail);
		leftDetail6 = (TextView) view.findViewById(R.id.summary_left_6_detail);
		leftDetail7 = (TextView) view.findViewById(R.id.summary_left_7_detail);
		leftDetail8 = (TextView) view.findViewById(R.id.summary_left_8_detail);
		leftDetail9 = (TextView) view.findViewById(R.id.summary_left_9_detail);
		leftDetail10 = (TextView) view.findViewById(R.id.summary_left_10_detail);
		leftDetail11 = (TextView) view.findViewById(R.id.summary_left_11_detail);
		leftDetail12 = (TextView) view.findViewById(R.id.summary_left_12_detail);
		leftDetail13 = (TextView) view.findViewById(R.id.summary_left_13_detail);

		// Right toggles first, so indices 0 to 12 are right and 13 to 25 left, in step with
		// sideDetails below.
		sideButtons = new ToggleButton[]{
				rightToggle1, rightToggle2, rightToggle3, rightToggle4, rightToggle5, rightToggle6, rightToggle7, rightToggle8, rightToggle9, rightToggle10, rightToggle11, rightToggle12, rightToggle13,
				leftToggle1, leftToggle2, leftToggle3, leftToggle4, leftToggle5, leftToggle6, leftToggle7, leftToggle8, leftToggle9, leftToggle10, leftToggle11, leftToggle12, leftToggle13
		};
		sideDetails = new TextView[]{
				rightDetail1, rightDetail2, rightDetail3, rightDetail4, rightDetail5, rightDetail6, rightDetail7, rightDetail8, rightDetail9, rightDetail10, rightDetail11, rightDetail12, rightDetail13,
				leftDetail1, leftDetail2, leftDetail3, leftDetail4, leftDetail5, leftDetail6, leftDetail7, leftDetail8, leftDetail9, leftDetail10, leftDetail11, leftDetail12, leftDetail13
		};

		// Codes exactly as stored in the breast record's details strings. A code in the record
		// that is not listed here, such as one with different case, is ignored by
		// highlightBreastDetails.
		sideButtonsByCode.put("R1",rightToggle1);
		sideButtonsByCode.put("R2",rightToggle2);
		sideButtonsByCode.put("R3",rightToggle3);
		sideButtonsByCode.put("R4",rightToggle4);
		sideButtonsByCode.put("R5",rightToggle5);
		sideButtonsByCode.put("R6",rightToggle6);
		sideButtonsByCode.put("R7",rightToggle7);
		sideButtonsByCode.put("R8",rightToggle8);
		sideButtonsByCode.put("R9",rightToggle9);
		sideButtonsByCode.put("R10",rightToggle10);
		sideButtonsByCode.put("R11",rightToggle11);
		sideButtonsByCode.put("R12",rightToggle12);
		sideButtonsByCode.put("R13",rightToggle13);
		sideButtonsByCode.put("L1",leftToggle1);
		sideButtonsByCode.put("L2",leftToggle2);
		sideButtonsByCode.put("L3",leftToggle3);
		sideButtonsByCode.put("L4",leftToggle4);
		sideButtonsByCode.put("L5",leftToggle5);
		sideButtonsByCode.put("L6",leftToggle6);
		sideButtonsByCode.put("L7",leftToggle7);
		sideButtonsByCode.put("L8",leftToggle8);
		sideButtonsByCode.put("L9",leftToggle9);
		sideButtonsByCode.put("L10",leftToggle10);
		sideButtonsByCode.put("L11",leftToggle11);
		sideButtonsByCode.put("L12",leftToggle12);
		sideButtonsByCode.put("L13",leftToggle13);

		sideDetailsByCode.put("R1",rightDetail1);
		sideDetailsByCode.put("R2",rightDetail2);
		sideDetailsByCode.put("R3",rightDetail3);
		sideDetailsByCode.put("R4",rightDetail4);
		sideDetailsByCode.put("R5",rightDetail5);
		sideDetailsByCode.put("R6",rightDetail6);
		sideDetailsByCode.put("R7",rightDetail7);
		sideDetailsByCode.put("R8",rightDetail8);
		sideDetailsByCode.put("R9",rightDetail9);
		sideDetailsByCode.put("R10",rightDetail10);
		sideDetailsByCode.put("R11",rightDetail11);
		sideDetailsByCode.put("R12",rightDetail12);
		sideDetailsByCode.put("R13",rightDetail13);
		sideDetailsByCode.put("L1",leftDetail1);
		sideDetailsByCode.put("L2",leftDetail2);
		sideDetailsByCode.put("L3",leftDetail3);
		sideDetailsByCode.put("L4",leftDetail4);
		sideDetailsByCode.put("L5",leftDetail5);
		sideDetailsByCode.put("L6",leftDetail6);
		sideDetailsByCode.put("L7",leftDetail7);
		sideDetailsByCode.put("L8",leftDetail8);
		sideDetailsByCode.put("L9",leftDetail9);
		sideDetailsByCode.put("L10",leftDetail10);
		sideDetailsByCode.put("L11",leftDetail11);
		sideDetailsByCode.put("L12",leftDetail12);
		sideDetailsByCode.put("L13",leftDetail13);



		// Both setup loops read sideButtons and sideDetails, so they can run only after those
		// arrays are built; they stop at the first null entry.
		setupSideToggles();
		setupDetailClickListeners();


		hypertensionLayout = (LinearLayout) view.findViewById(R.id.summary_hypertension_layout);
		diabetesLayout = (LinearLayout) view.findViewById(R.id.summary_diabetes_layout);
		breastCancerLayout = (LinearLayout) view.findViewById(R.id.summary_b_cancer_layout);
		otherCancerLayout = (LinearLayout) view.findViewById(R.id.summary_o_cancer_layout);
		cervicalCancerLayout = (LinearLayout) view.findViewById(R.id.summary_cervical_cancer_layout);
		// Made visible first; the gender branch and the age check below can still hide it, and the
		// last setting wins.
		breastCancerLayout.setVisibility(View.VISIBLE);
		Resources resources = MainActivity.getInstance2().getResources();
		int topMargin = resources.getDimensionPixelOffset(R.dimen.margin_top);
		// Men get neither the breast nor the cervical section; for women both are shown unless the
		// age check hides them.
		if (isMale) {
			breastCancerLayout.setVisibility(View.GONE);
			cervicalCancerLayout.setVisibility(View.GONE);
		} else {
			breastCancerLayout.setVisibility(View.VISIBLE);
			cervicalCancerLayout.setVisibility(View.VISIBLE);
		}
		// Under 30, every screening section is hidden unless the individual's survey JSON has
		// screenUnderAge set to true. A survey that is missing is treated as false, and one that is
		// not valid JSON is logged and treated as false, so the sections stay hidden.
		int currentAge = DatePickerHelper.getAgeYears(individual.getDateOfBirth());
		if (currentAge < 30) {
			boolean screenUnderAge = false;
			try {
				String additionalDetails = PatientLandingFragment.getInstance().getIndividual().getAdditionalDetails();
				JSONObject was_survey = new JSONObject(additionalDetails != null ? additionalDetails : "{}");
				if (was_survey.has("screenUnderAge")) {
					screenUnderAge = was_survey.optBoolean("screenUnderAge");
				}

			} catch (JSONException e) {
				new ErrorLogger("JSON Exception ", e);
			}
			if (!screenUnderAge) {
				hypertensionLayout.setVisibility(View.GONE);
				diabetesLayout.setVisibility(View.GONE);
				otherCancerLayout.setVisibility(View.GONE);
				breastCancerLayout.setVisibility(View.GONE);
				cervicalCancerLayout.setVisibility(View.GONE);

				// The under-age notice on PatientLandingFragment is turned on only in this branch
				// and is not turned off anywhere in this class.
				PatientLandingFragment.getInstance().setAgeLessInfoVisible(true);
			}
		}
		// Colors the systolic value each time its text changes, including when showBloodPressure
		// writes it. Text that does not parse leaves value at 0, which counts as out of range.
		// Examples: 85 and 145 turn red, 120 stays black, and an empty reading turns red.
		systolic.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				float value = 0;


				try {
					value = Float.valueOf(systolic.getText().toString());

				} catch (NumberFormatException e) {
				}

				if (value <= 90 || value >= 140) {
					systolic.setTextColor(Color.RED);
				} else {
					systolic.setTextColor(Color.BLACK);
				}


			}
		});
		diastolic.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				float value = 0;
				try {
					value = Float.valueOf(diastolic.getText().toString());

				} catch (NumberFormatException e) {
				}
				// Red at 60 or below and at 90 or above. Examples: 75 stays black, 95 turns red,
				// and unparseable text turns red through the 0 default.
				if (value <= 60 || value >= 90) {
					diastolic.setTextColor(Color.RED);
				} else {
					diastolic.setTextColor(Color.BLACK);
				}

			}
		});
		// Only an upper bound is checked: 120 and above is red. Unparseable text becomes 0 and so
		// stays black, unlike the blood pressure fields. Example: 119.5 stays black, 120 turns
		// red.
		diabetesRbs.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				float value = 0;
				try {
					value = Float.valueOf(diabetesRbs.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (value >= 120) {
					diabetesRbs.setTextColor(Color.RED);
				} else {
					diabetesRbs.setTextColor(Color.BLACK);
				}


			}
		});

	}

	/**
	 * Fills breast symptoms and examination from one of two shapes: with isLocal the values under
	 * keys 211 and 212 are already comma-joined text; otherwise each key holds a section of
	 * boolean flags that is turned into localized labels. In the local form the symptoms view is
	 * shown when it has text but never hidden here, while the examination view is hidden when its
	 * text is empty.
	 */
	private void showBreastSummary(JSONObject jsonObject, boolean isLocal) {
		if (isLocal) {
			if (!jsonObject.optString("211").isEmpty()) {
				breastSymptoms.setText(formatItems(jsonObject.optString("211")));
				breastSymptoms.setVisibility(View.VISIBLE);
			}
			if (!jsonObject.optString("212").isEmpty()) {
				breastExamination.setVisibility(View.VISIBLE);
				breastExamination.setText(formatItems(jsonObject.optString("212")));
			} else {
				breastExamination.setVisibility(View.GONE);
			}

		} else {
			try {
				String symptom = "";
				String exam = "";
				// Each true flag appends its localized label and ", "; the swelling label comes
				// last without one, and formatItems trims and drops whatever trailing comma is
				// left. Example: with only lump and pain set the text is "A, B, ", which is shown
				// as "• A\n• B", where A and B are the two labels.
				if (jsonObject.has("211")) {
					symptomDetails = section(jsonObject, "211");
					if (symptomDetails.has("lump") && symptomDetails.optBoolean("lump")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_lump_breast) + ", ";
					}
					if (symptomDetails.has("size") && symptomDetails.optBoolean("size")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_size) + ", ";
					}
					if (symptomDetails.has("shape") && symptomDetails.optBoolean("shape")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_nipple_shape_position) + ", ";
					}
					if (symptomDetails.has("discharge") && symptomDetails.optBoolean("discharge")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_discharge) + ", ";
					}
					if (symptomDetails.has("pain") && symptomDetails.optBoolean("pain")) {
						// Like its neighbours, this label is followed by its comma.
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_constant_pain) + ", ";
					}
					if (symptomDetails.has("retraction") && symptomDetails.optBoolean("retraction")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_retraction_nipple) + ", ";

					}
					if (symptomDetails.has("puckering") && symptomDetails.optBoolean("puckering")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_puckering) + ", ";

					}
					if (symptomDetails.has("swell") && symptomDetails.optBoolean("swell")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_swelling);
					}
				}
				if (jsonObject.has("212")) {
					symptomDetails = section(jsonObject, "212");
					if (symptomDetails.has("lump") && symptomDetails.optBoolean("lump")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump) + ", ";
					}
					// Swelling is listed when either side's key is present, whatever its value,
					// while the other exam items need a true flag.
					if (symptomDetails.has("swelling_left") || symptomDetails.has("swelling_right")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_swelling) + ", ";

					}
					if (symptomDetails.has("retraction") && symptomDetails.optBoolean("retraction")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction) + ", ";

					}
					if (symptomDetails.has("dimpling") && symptomDetails.optBoolean("dimpling")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling) + ", ";

					}
					if (symptomDetails.has("ulcer") && symptomDetails.optBoolean("ulcer")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer) + ", ";

					}
					if (symptomDetails.has("discharge") && symptomDetails.optBoolean("discharge")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);

					}
				}
				// Views are only written when something was flagged; when nothing was, they keep
				// the text and visibility set by the layout or an earlier call.
				if (!symptom.isEmpty()) {
					breastSymptoms.setText("• " + formatItems(symptom));
					breastSymptoms.setVisibility(View.VISIBLE);
				}
				if (!exam.isEmpty()) {
					breastExamination.setText("• " + formatItems(exam));
					breastExamination.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				// section throws when a key holds something other than a JSON object; since
				// display happens only after both sections are parsed, neither view is updated in
				// that case.
				new ErrorLogger("JSON Exception ", e);
			}

		}
	}

	/**
	 * Same two input shapes as the breast summary, with keys 311, 312 and 313 feeding symptoms,
	 * examination and the via line. The local form prefixes "•" with no space, and the via text
	 * from the local form is shown without formatItems.
	 */
	private void showCervicalSummary(JSONObject jsonObject, boolean isLocal) {
		if (isLocal) {

			if (!jsonObject.optString("311").isEmpty()) {
				cervicalSymptoms.setText("•" + formatItems(jsonObject.optString("311")));
				cervicalSymptoms.setVisibility(View.VISIBLE);
			}
			if (!jsonObject.optString("312").isEmpty()) {
				cervicalExamination.setText("•" + formatItems(jsonObject.optString("312")));
				cervicalExamination.setVisibility(View.VISIBLE);
			}
			if (!jsonObject.optString("313").isEmpty()) {
				cervicalVia.setVisibility(View.VISIBLE);
				cervicalVia.setText(jsonObject.optString("313"));
			} else {
				cervicalVia.setVisibility(View.GONE);
			}

		} else {

			try {
				String symptom = "";
				String exam = "";
				String via = "";
				if (jsonObject.has("311")) {
					symptomDetails = section(jsonObject, "311");
					if (symptomDetails.has("excessive") && symptomDetails.optBoolean("excessive")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_excessive_bleeding_period) + ", ";
					}
					if (symptomDetails.has("postMeno") && symptomDetails.optBoolean("postMeno")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_postmenopausal_bleeding) + ", ";
					}
					if (symptomDetails.has("intercourse") && symptomDetails.optBoolean("intercourse")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_after_intercourse) + ", ";
					}
					if (symptomDetails.has("foulSmell") && symptomDetails.optBoolean("foulSmell")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_foul_smelling_discharge) + ", ";
					}
					if (symptomDetails.has("bwPeriod") && symptomDetails.optBoolean("bwPeriod")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_between_period) + ", ";
					}
					// Free text under "other" is appended as is, without a trailing comma, and
					// later goes through formatItems, so any commas inside it also become bullet
					// breaks.
					if (symptomDetails.has("other")) {
						symptom += symptomDetails.optString("other");
					}
				}
				if (jsonObject.has("312")) {
					symptomDetails = section(jsonObject, "312");
					if (symptomDetails.has("polyp") && symptomDetails.optBoolean("polyp")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_polyp) + ", ";
					}
					if (symptomDetails.has("ectopy") && symptomDetails.optBoolean("ectopy")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_ectopy) + ", ";

					}
					if (symptomDetails.has("hypertrophy") && symptomDetails.optBoolean("hypertrophy")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_hypertrophy) + ", ";

					}
					if (symptomDetails.has("bleeds") && symptomDetails.optBoolean("bleeds")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_bleeds) + ", ";

					}
					if (symptomDetails.has("ulcer") && symptomDetails.optBoolean("ulcer")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer) + ", ";

					}
					if (symptomDetails.has("unhealthy") && symptomDetails.optBoolean("unhealthy")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_unhealthy_cervix) + ", ";

					}
					if (symptomDetails.has("suspecious") && symptomDetails.optBoolean("suspecious")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious) + ", ";
					}
					if (symptomDetails.has("frankMalig") && symptomDetails.optBoolean("frankMalig")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_frank_malignancy) + ", ";

					}
					if (symptomDetails.has("prolapse") && symptomDetails.optBoolean("prolapse")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_prolapse) + ", ";

					}
					if (symptomDetails.has("cervicitis") && symptomDetails.optBoolean("cervicitis")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_cervicitis) + ", ";

					}
					if (symptomDetails.has("excessDis") && symptomDetails.optBoolean("excessDis")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_discharge) + ", ";

					}
					// As with symptoms, the free-text "other" entry ends the list and its own
					// commas turn into bullet breaks.
					if (symptomDetails.has("other")) {
						exam += symptomDetails.optString("other");
					}
				}
				// The via section holds a number: 1 and 2 each select a label, while any other
				// value, or a missing key, for which optInt gives 0, leaves via empty.
				if (jsonObject.has("313")) {
					symptomDetails = section(jsonObject, "313");
					if (symptomDetails.optInt("via") == 1) {
						via += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via) + ", ";

					}
					if (symptomDetails.optInt("via") == 2) {
						via += MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer);
					}
				}

				if (!symptom.isEmpty()) {
					cervicalSymptoms.setText("• " + formatItems(symptom));
					cervicalSymptoms.setVisibility(View.VISIBLE);
				}
				if (!exam.isEmpty()) {
					cervicalExamination.setText("• " + formatItems(exam));
					cervicalExamination.setVisibility(View.VISIBLE);
				}
				// Written even when via is empty, and without formatItems; visibility is left as
				// the layout or an earlier call set it.
				cervicalVia.setText(via);


			} catch (JSONException e) {
				new ErrorLogger("JSON Exception ", e);
			}
		}
	}

	/**
	 * A stored section has coded keys while the EHR setting is on; the forms decode it the same way
	 * before reading it.
	 */
	private JSONObject section(JSONObject record, String key) throws JSONException {
		// getJSONObject throws JSONException when the key is missing or not an object, so callers
		// either check has first or rely on their own catch block.
		JSONObject json = record.getJSONObject(key);
		return CipherHelper.isEhrEnabled() ? CipherHelper.toTerms(json) : json;
	}

	/**
	 * optString yields an empty string for a missing key; the text watchers attached in bindViews
	 * then color an empty value red.
	 */
	private void showBloodPressure(JSONObject jsonObject) {
		systolic.setText(jsonObject.optString("systlc"));
		diastolic.setText(jsonObject.optString("dystlc"));
	}


	/**
	 * Oral counterpart of the breast summary, using keys 111 and 112. The remote form prefixes a
	 * bullet and a non-breaking space, which keeps line wrapping from splitting the bullet from
	 * the first item.
	 */
	private void showOralSummary(JSONObject jsonObject, boolean isLocal) {
		if (isLocal) {
			if (!jsonObject.optString("111").isEmpty()) {
				oralSymptoms.setText(formatItems(jsonObject.optString("111")));
				oralSymptoms.setVisibility(View.VISIBLE);
			}
			if (!jsonObject.optString("112").isEmpty()) {
				oralExamination.setVisibility(View.VISIBLE);
				oralExamination.setText(formatItems(jsonObject.optString("112")));
			} else {
				oralExamination.setVisibility(View.GONE);
			}
		} else {

			try {
				String symptom = "";
				String exam = "";
				if (jsonObject.has("111")) {
					symptomDetails = section(jsonObject, "111");
					if (symptomDetails.has("voice") && symptomDetails.optBoolean("voice")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_change_voice) + ", ";
					}
					// The difficulty-opening-mouth key comes from CbacFieldNames rather than a
					// literal; has and optBoolean must be given the same key.
					if (symptomDetails.has(CbacFieldNames.getDiffOpenMouth()) && symptomDetails.optBoolean(CbacFieldNames.getDiffOpenMouth())) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_difficulty_open_mouth) + ", ";
					}
					if (symptomDetails.has("ulcer") && symptomDetails.optBoolean("ulcer")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_sour_ulcer) + ", ";
					}
					if (symptomDetails.has("redPatch") && symptomDetails.optBoolean("redPatch")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_white_redpatch) + ", ";
					}
					if (symptomDetails.has("spicyFood") && symptomDetails.optBoolean("spicyFood")) {
						symptom += MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_spicy_food);
					}
				}
				// Exam labels each end with ", "; formatItems removes the trailing one after the
				// last true flag.
				if (jsonObject.has("112")) {
					symptomDetails = section(jsonObject, "112");
					if (symptomDetails.has("locked_jaw") && symptomDetails.optBoolean("locked_jaw")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_lockedjaw) + ", ";
					}
					if (symptomDetails.has("ulcer") && symptomDetails.optBoolean("ulcer")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_ulcer) + ", ";
					}
					if (symptomDetails.has("wpatch") && symptomDetails.optBoolean("wpatch")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_white) + ", ";

					}
					if (symptomDetails.has("rpatch") && symptomDetails.optBoolean("rpatch")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_red) + ", ";

					}
					if (symptomDetails.has("growth") && symptomDetails.optBoolean("growth")) {
						exam += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_growth) + ", ";

					}
				}
				if (!symptom.isEmpty()) {
					oralSymptoms.setVisibility(View.VISIBLE);
					oralSymptoms.setText("•\u00A0" + formatItems(symptom));
				}
				if (!exam.isEmpty()) {
					oralExamination.setText("•\u00A0" + formatItems(exam));
					oralExamination.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				new ErrorLogger("JSON Exception ", e);
			}

		}


	}

	/**
	 * Marks oral findings on the mouth map for the newest oral screening. It reads the location
	 * codes for ulcer, white patch, red patch and growth from the stored record, paints each named
	 * spot with the red dot and writes a short label whose content description lists every finding
	 * at that spot. It is run by the show-more handler, which clears the labels first; button
	 * backgrounds are not reset.
	 */
	private void highlightOralDetails() {
		try {
			if (oralScreenings != null && oralScreenings.size() > 0) {
				// Matches the record on patient, the newest oral screening's id and the oral type,
				// skipping rows whose ind_state is 2, and uses only the first row returned.
				List<health_record> healthRecordList = healthRecordDao.queryBuilder()
						.where()
						.eq("individual_id", individual.getId())
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.and()
						.eq("screening_id", oralScreenings.get(0).getId())
						.and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).query();
				if (healthRecordList != null && healthRecordList.size() > 0) {

					if (healthRecordList.get(0).getData() != null) {
						JSONObject recordObject = new JSONObject(healthRecordList.get(0).getData());
						// A finding's codes are updated only when its flag is true and its details
						// key exists; otherwise the field keeps whatever it held before.
						if (recordObject.has("112")) {
							JSONObject examObj = section(recordObject, "112");
							if (examObj.has("ulcer") && examObj.optBoolean("ulcer")) {
								if (examObj.has("ulcer_details"))
									oralUlcerDetails = examObj.optString("ulcer_details");
							}
							if (examObj.has("wpatch") && examObj.optBoolean("wpatch")) {
								if (examObj.has("wp_details"))
									oralWhitePatchDetails = examObj.optString("wp_details");
							}
							if (examObj.has("rpatch") && examObj.optBoolean("rpatch")) {
								if (examObj.has("rp_details"))
									oralRedPatchDetails = examObj.optString("rp_details");
							}
							if (examObj.has("growth") && examObj.optBoolean("growth")) {
								if (examObj.has("growth_details"))
									oralGrowthDetails = examObj.optString("growth_details");
							}
						}
					}
				}
				// Each non-null details string is split on commas: "Tongue, Palate" gives "Tongue"
				// and " Palate", and the trim inside each loop turns the second into "Palate".
				String[] oralUlcer = null;
				String[] oralGrowth = null;
				String[] oralWhitePatch = null;
				String[] oralRedPatch = null;

				if (oralUlcerDetails != null) {
					oralUlcer = oralUlcerDetails.trim().split(",");

				}
				if (oralGrowthDetails != null) {
					oralGrowth = oralGrowthDetails.trim().split(",");

				}
				if (oralWhitePatchDetails != null) {
					oralWhitePatch = oralWhitePatchDetails.trim().split(",");

				}
				if (oralRedPatchDetails != null) {
					oralRedPatch = oralRedPatchDetails.trim().split(",");

				}


				// Findings are applied in the order ulcer, growth, red patch, white patch, which
				// decides which finding a spot's visible label names.
				if (oralUlcer != null && oralUlcer.length > 0) {
					for (String item :
							oralUlcer) {
						item = item.trim();
						// Codes missing from the map are skipped silently.
						if (mouthPatchButtonsByCode.containsKey(item)) {
							mouthPatchButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							// An empty label gets the finding's name as both text and content
							// description. A label that already has text keeps it, gains " ..."
							// once, and has the new finding appended to its content description
							// after " ,". Example: an ulcer and a growth both at Tongue leave the
							// label reading the ulcer name followed by " ...", with the content
							// description holding the ulcer name, then " ,", then the growth name.
							if (mouthPatchDetailsByCode.get(item).getText().toString() != null && !mouthPatchDetailsByCode.get(item).getText().toString().isEmpty()) {
								String txt = mouthPatchDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (mouthPatchDetailsByCode.get(item).getContentDescription() == null) {
									contentDescription = "";
								} else {
									contentDescription = mouthPatchDetailsByCode.get(item).getContentDescription().toString();
								}
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
										mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
										mouthPatchDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
									}
								}
							} else {
								mouthPatchDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
								mouthPatchDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer));
							}
							mouthPatchDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (oralGrowth != null && oralGrowth.length > 0) {
					for (String item :
							oralGrowth) {
						item = item.trim();
						if (mouthPatchButtonsByCode.containsKey(item)) {
							mouthPatchButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (mouthPatchDetailsByCode.get(item).getText().toString() != null && !mouthPatchDetailsByCode.get(item).getText().toString().isEmpty()) {
								String txt = mouthPatchDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (mouthPatchDetailsByCode.get(item).getContentDescription() == null) {
									contentDescription = "";
								} else {
									contentDescription = mouthPatchDetailsByCode.get(item).getContentDescription().toString();
								}
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
									mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
									mouthPatchDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));

									}
								}
							} else {
								mouthPatchDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
								mouthPatchDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth));
							}
							mouthPatchDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (oralRedPatch != null && oralRedPatch.length > 0) {
					for (String item :
							oralRedPatch) {
						item = item.trim();
						if (mouthPatchButtonsByCode.containsKey(item)) {
							mouthPatchButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (mouthPatchDetailsByCode.get(item).getText().toString() != null && !mouthPatchDetailsByCode.get(item).getText().toString().isEmpty()) {
								String txt = mouthPatchDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (mouthPatchDetailsByCode.get(item).getContentDescription() == null) {
									contentDescription = "";
								} else {
									contentDescription = mouthPatchDetailsByCode.get(item).getContentDescription().toString();
								}
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
									mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
									mouthPatchDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
									}
								}
							} else {
								mouthPatchDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
								mouthPatchDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red));
							}
							mouthPatchDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (oralWhitePatch != null && oralWhitePatch.length > 0) {
					for (String item :
							oralWhitePatch) {
						item = item.trim();
						if (mouthPatchButtonsByCode.containsKey(item)) {
							mouthPatchButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (mouthPatchDetailsByCode.get(item).getText().toString() != null && !mouthPatchDetailsByCode.get(item).getText().toString().isEmpty()) {
								String txt = mouthPatchDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (mouthPatchDetailsByCode.get(item).getContentDescription() == null) {
									contentDescription = "";
								} else {
									contentDescription = mouthPatchDetailsByCode.get(item).getContentDescription().toString();
								}
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
										mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
										mouthPatchDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										mouthPatchDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
									}
								}
							} else {
								mouthPatchDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
								mouthPatchDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white));
							}
							mouthPatchDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
			}

		} catch (SQLException e) {
			// Database errors propagate as an unchecked RuntimeException, while JSON errors are
			// logged and end the marking at the point of failure.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			new ErrorLogger("JSON Exception ", e);
		}
	}

	/**
	 * Gives every body-map toggle a listener that, on any change of checked state, shows its
	 * label's full content description for four seconds in a raised, translucent, white-text style
	 * and then restores the short text. Unlike the mouth toggles, the swap happens whatever the
	 * label holds.
	 */
	private void setupSideToggles(){
		for(int i=0;sideButtons!=null&&i<sideButtons.length;i++){
			if(null==sideButtons[i])
			{
				break;
			}
			final CompoundButton button = sideButtons[i];
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					int indexOf = indexOfSideButton(buttonView);
					String originalText=null;
					if(sideDetails[indexOf].getText().toString()!=null)
					{
						originalText=sideDetails[indexOf].getText().toString();
					}
					if(originalText!=null)
					{
						originalText=sideDetails[indexOf].getText().toString();
						// The label is widened to as many ems as its short text has characters and
						// raised above nearby views while the full text shows.
						ViewCompat.setElevation(sideDetails[indexOf], 10f);
						sideDetails[indexOf].setEms(originalText.length());
						sideDetails[indexOf].setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transculent));
						sideDetails[indexOf].setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
						sideDetails[indexOf].setText(sideDetails[indexOf].getContentDescription());
						final String finalOriginalText = originalText;
						// new Handler() binds to the calling thread's looper, here the UI thread,
						// so the restore runs there after 4000 ms, returning to 2 ems, zero
						// elevation, transparent background, black text and the captured short
						// text.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ViewCompat.setElevation(sideDetails[indexOf], 0f);
								sideDetails[indexOf].setEms(2);
								sideDetails[indexOf].setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transparent));
								sideDetails[indexOf].setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
								sideDetails[indexOf].setText(finalOriginalText);
							}
						}, 4000);

					}

				}
			});

		}
	}

	/**
	 * Gives every mouth-map toggle a listener that, on any change of checked state, swaps its
	 * label to the full content description for four seconds and then restores the captured short
	 * text. No styling changes here, unlike the body map.
	 */
	private void setupMouthPatchToggles(){

		for(int i=0;mouthPatchButtons!=null&&i<mouthPatchButtons.length;i++){
			if(null==mouthPatchButtons[i])
			{
				break;
			}
			final CompoundButton button = mouthPatchButtons[i];
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
					int indexOf = indexOfMouthPatch(buttonView);
					String originalText=null;
					if(mouthPatchDetails[indexOf].getText().toString()!=null)
					{
						originalText=mouthPatchDetails[indexOf].getText().toString();
					}
					// Only labels carrying " ..." are swapped, that is, spots with more than one
					// finding; a single-finding label already shows its whole text.
					if(originalText!=null&&originalText.contains("..."))
					{
						originalText=mouthPatchDetails[indexOf].getText().toString();
						mouthPatchDetails[indexOf].setText(mouthPatchDetails[indexOf].getContentDescription());
						final String finalOriginalText = originalText;
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mouthPatchDetails[indexOf].setText(finalOriginalText);
							}
						}, 4000);

					}

				}
			});

		}
	}

	/**
	 * Inflates patient_landing_page into the container; the summary content itself is built by the
	 * getView override below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.patient_landing_page, container, false);
	}

	/**
	 * Overridden to inflate summary_screen through the Activity's inflater, set individual and
	 * isMale, call bindViews and then fill each disease section in turn. Every call builds a new
	 * tree and rebinds the view fields to it. A JSONException anywhere is logged and skips the
	 * remaining sections, though the partly filled view is still returned, while an SQLException
	 * is rethrown unchecked.
	 */
	@Override
	public View getView() {
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.summary_screen,null);
		individual = PatientLandingFragment.getInstance().getIndividual();
		isMale = individual.getGenderId().equalsIgnoreCase("M");
		bindViews(view);
		// Newest screening first by created_time descending, excluding rows whose ind_state is 2;
		// every later get(0) therefore refers to the most recent screening of that type.
		try {
			/* Fetching hypertension records */
			List<screening> mostRecentScreening = screeningDao.queryBuilder()
					.orderBy("created_time", false)
					.where()
					.eq("individual_id", individual.getId())
					.and()
					.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Hypertension"))
					.and()
					.raw("( ind_state IS NULL OR ind_state != 2)")
					.query();
			if (mostRecentScreening != null && mostRecentScreening.size() > 0) {
				// Both ids are parsed as integers and compared. Up to and including the PHC
				// Referred action, the status shown is the statusCodes key whose value matches the
				// screening's attribute id; beyond it, the workflow action's own name is shown.
				// Example: if PHC Referred parses to 4, action id 3 shows the attribute status and
				// action id 5 shows the action name.
				if (Integer.parseInt(mostRecentScreening.get(0)
						.getWorkflowActionId()
						.getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred").getId()))
					hypertensionStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,
							mostRecentScreening.get(0).getAttributeId())));
				else
					hypertensionStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(mostRecentScreening.get(0).getWorkflowActionId().getAction()));


				hypertensionStatus.setVisibility(View.VISIBLE);

				// A null history or the string "0" means no treatment data. Otherwise each
				// medicine entry with a name is joined with commas: names A and B give "A,B,",
				// which formatItems turns into "A\n•B", shown as "•A\n•B".
				if (mostRecentScreening.get(0).getAttributeHistory() != null &&
						!mostRecentScreening.get(0).getAttributeHistory().equals("0")) {
					String medications = "";
					JSONObject resultJson = new JSONObject(mostRecentScreening.get(0).getAttributeHistory());
					if (resultJson.has("medicine")) {
						JSONArray medicineArray = resultJson.getJSONArray("medicine");
						for (int i = 0; medicineArray != null && i < medicineArray.length(); i++) {
							JSONObject medicineRecord = medicineArray.getJSONObject(i);
							if (medicineRecord.has("name"))
								medications += medicineRecord.optString("name") + ",";
						}
					}
					if(medications!=null&&!medications.isEmpty()){
						hypertensionTreatment.setText("•"+formatItems(medications));
					}
					if (resultJson.has("diagnosis")) {
						String diagnosisText = resultJson.optString("diagnosis");
						hypertensionDiagnosis.setText("•"+formatItems(diagnosisText));
					}
				}

				// Fetches the health record belonging to that exact screening, filtered the same
				// way as the screening query, and uses the first row.
				List<health_record> records = healthRecordDao.queryBuilder()
						.where()
						.eq("individual_id", individual.getId())
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.and()
						.eq("screening_id", mostRecentScreening.get(0).getId())
						.and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Hypertension")).query();
				if (records != null && records.size() > 0) {
					JSONObject jsonObject = new JSONObject(records.get(0).getData());
					// The 511 section is read without a has check, so a record lacking it throws
					// JSONException and the diabetes, oral, breast and cervical sections are
					// skipped.
					showBloodPressure(section(jsonObject, "511"));
				}
			}




			// Same newest-first query for diabetes, reusing the list variable.
			mostRecentScreening = screeningDao.queryBuilder()
					.orderBy("created_time", false)
					.where()
					.eq("individual_id", individual.getId())
					.and()
					.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Diabetes"))
					.and()
					.raw("( ind_state IS NULL OR ind_state != 2)")
					.query();
			if (mostRecentScreening != null && mostRecentScreening.size() > 0) {
				if (Integer.parseInt(mostRecentScreening.get(0)
						.getWorkflowActionId()
						.getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred").getId()))
					diabetesStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,
							mostRecentScreening.get(0).getAttributeId())));
				else
					diabetesStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(mostRecentScreening.get(0).getWorkflowActionId().getAction()));
				diabetesStatus.setVisibility(View.VISIBLE);
				if (mostRecentScreening.get(0).getAttributeHistory() != null && !mostRecentScreening.get(0).getAttributeHistory().equals("0")) {
					String medications = "";
					JSONObject resultJson = new JSONObject(mostRecentScreening.get(0).getAttributeHistory());
					if (resultJson.has("medicine")) {
						JSONArray medicineArray = resultJson.getJSONArray("medicine");
						for (int i = 0; medicineArray != null && i < medicineArray.length(); i++) {
							JSONObject medicineRecord = medicineArray.getJSONObject(i);
							if (medicineRecord.has("name"))
								medications += medicineRecord.optString("name") + ",";
						}
					}
					if(medications!=null&&!medications.isEmpty()){
						diabetesTreatment.setText("•"+formatItems(medications));
					}
					if (resultJson.has("diagnosis")) {
						String diagnosisText = resultJson.optString("diagnosis");
						diabetesDiagnosis.setText("•"+formatItems(diagnosisText));
					}
				}

				List<health_record> records = healthRecordDao.queryBuilder()
						.where()
						.eq("individual_id", individual.getId())
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.and()
						.eq("screening_id", mostRecentScreening.get(0).getId())
						.and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Diabetes")).query();
				if (records != null && records.size() > 0) {
					JSONObject jsonObject = new JSONObject(records.get(0).getData());
					// The 611 section is also read without a has check; a missing key ends the
					// remaining sections through the catch below.
					showDiabetesSummary(section(jsonObject, "611"));
				}
			}


			{
				mostRecentScreening = screeningDao.queryBuilder()
						.orderBy("created_time", false)
						.where()
						.eq("individual_id", individual.getId())
						.and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral"))
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.query();
				// Kept in a field so highlightOralDetails, run later from the show-more handler,
				// can look up the same screening.
				oralScreenings = mostRecentScreening;
				if (oralScreenings != null && oralScreenings.size() > 0) {
					if (Integer.parseInt(oralScreenings.get(0)
							.getWorkflowActionId()
							.getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred").getId()))
						oralStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,
								oralScreenings.get(0).getAttributeId())));
					else
						oralStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(oralScreenings.get(0).getWorkflowActionId().getAction()));
					oralStatus.setVisibility(View.VISIBLE);
					if (oralScreenings.get(0).getAttributeHistory() != null && !oralScreenings.get(0).getAttributeHistory().equals("0")) {
						String medications = "";
						JSONObject resultJson = new JSONObject(oralScreenings.get(0).getAttributeHistory());
						if (resultJson.has("medicine")) {
							JSONArray medicineArray = resultJson.getJSONArray("medicine");
							for (int i = 0; medicineArray != null && i < medicineArray.length(); i++) {
								JSONObject medicineRecord = medicineArray.getJSONObject(i);
								if (medicineRecord.has("name"))
									medications += medicineRecord.optString("name") + ",";
							}
						}
						if(medications!=null&&!medications.isEmpty()){
							oralTreatment.setText("•"+formatItems(medications));
						}
						if (resultJson.has("diagnosis")) {
							String diagnosisText = resultJson.optString("diagnosis");
							oralDiagnosis.setText("•"+formatItems(diagnosisText));
						}
					}

					// ScreeningFragment's in-memory summary for index 1, when present and
					// non-empty, takes priority over the stored record and is passed as already
					// formatted text.
					if (ScreeningFragment.getInstance() != null && ScreeningFragment.getInstance().getSummary(1) != null &&
							!ScreeningFragment.getInstance().getSummary(1).isEmpty()) {
						JSONObject jsonObject = new JSONObject(ScreeningFragment.getInstance().getSummary(1));
						showOralSummary(jsonObject, true);
					} else {
						List<health_record> records = healthRecordDao.queryBuilder()
								.where()
								.eq("individual_id", individual.getId())
								.and()
								.raw("( ind_state IS NULL OR ind_state != 2)")
								.and()
								.eq("screening_id", oralScreenings.get(0).getId())
								.and()
								.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).query();
						if (records != null && records.size() > 0) {
							JSONObject jsonObject = new JSONObject(records.get(0).getData());
							showOralSummary(jsonObject, false);
						}
					}
				}


				mostRecentScreening = screeningDao.queryBuilder()
						.orderBy("created_time", false)
						.where()
						.eq("individual_id", individual.getId())
						.and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast"))
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.query();
				// Kept in a field for highlightBreastDetails, which the breast show-more handler
				// runs later.
				breastScreenings = mostRecentScreening;
				if (breastScreenings != null && breastScreenings.size() > 0) {
					if (Integer.parseInt(breastScreenings.get(0)
							.getWorkflowActionId()
							.getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred").getId()))
						breastStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,
								breastScreenings.get(0).getAttributeId())));
					else
						breastStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(breastScreenings.get(0).getWorkflowActionId().getAction()));
					breastStatus.setVisibility(View.VISIBLE);

					if (breastScreenings.get(0).getAttributeHistory() != null && !breastScreenings.get(0).getAttributeHistory().equals("0")) {
						String medications = "";
						JSONObject resultJson = new JSONObject(breastScreenings.get(0).getAttributeHistory());
						if (resultJson.has("medicine")) {
							JSONArray medicineArray = resultJson.getJSONArray("medicine");
							for (int i = 0; medicineArray != null && i < medicineArray.length(); i++) {
								JSONObject medicineRecord = medicineArray.getJSONObject(i);
								if (medicineRecord.has("name"))
									medications += medicineRecord.optString("name") + ",";
							}
						}
						if(medications!=null&&!medications.isEmpty()){
							breastTreatment.setText("•"+formatItems(medications));
						}
						if (resultJson.has("diagnosis")) {
							String diagnosisText = resultJson.optString("diagnosis");
							breastDiagnosis.setText("•"+formatItems(diagnosisText));
						}
					}

					// Index 2 of ScreeningFragment's summaries is used for the breast section,
					// with the stored record as the fallback.
					if (ScreeningFragment.getInstance() != null && ScreeningFragment.getInstance().getSummary(2) != null &&
							!ScreeningFragment.getInstance().getSummary(2).isEmpty()) {
						JSONObject jsonObject = new JSONObject(ScreeningFragment.getInstance().getSummary(2));
						showBreastSummary(jsonObject, true);
					} else {
						List<health_record> records = healthRecordDao.queryBuilder()
								.where()
								.eq("individual_id", individual.getId())
								.and()
								.raw("( ind_state IS NULL OR ind_state != 2)")
								.and()
								.eq("screening_id", breastScreenings.get(0).getId())
								.and()
								.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast")).query();
						if (records != null && records.size() > 0) {
							JSONObject jsonObject = new JSONObject(records.get(0).getData());
							showBreastSummary(jsonObject, false);
						}
					}
				}


				mostRecentScreening = screeningDao.queryBuilder()
						.orderBy("created_time", false)
						.where()
						.eq("individual_id", individual.getId())
						.and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical"))
						.and()
						.raw("( ind_state IS NULL OR ind_state != 2)")
						.query();
				// The cervical list is not stored in a field, since no highlight step reads it
				// later.
				if (mostRecentScreening != null && mostRecentScreening.size() > 0) {
					if (Integer.parseInt(mostRecentScreening.get(0)
							.getWorkflowActionId()
							.getId()) <= Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred").getId()))
						cervicalStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,
								mostRecentScreening.get(0).getAttributeId())));
					else
						cervicalStatus.setText(ScreeningUtils.getInstance().getLocalizedStatus(mostRecentScreening.get(0).getWorkflowActionId().getAction()));

					cervicalStatus.setVisibility(View.VISIBLE);
					if (mostRecentScreening.get(0).getAttributeHistory() != null && !mostRecentScreening.get(0).getAttributeHistory().equals("0")) {
						String medications = "";
						JSONObject resultJson = new JSONObject(mostRecentScreening.get(0).getAttributeHistory());
						if (resultJson.has("medicine")) {
							JSONArray medicineArray = resultJson.getJSONArray("medicine");
							for (int i = 0; medicineArray != null && i < medicineArray.length(); i++) {
								JSONObject medicineRecord = medicineArray.getJSONObject(i);
								if (medicineRecord.has("name"))
									medications += medicineRecord.optString("name") + ",";
							}
						}
						if(medications!=null&&!medications.isEmpty()){
							cervicalTreatment.setText("•"+formatItems(medications));
						}
						if (resultJson.has("diagnosis")) {
							String diagnosisText = resultJson.optString("diagnosis");
							cervicalDiagnosis.setText("•"+formatItems(diagnosisText));
						}
					}

					// Index 3 of ScreeningFragment's summaries is used for the cervical section,
					// with the stored record as the fallback.
					if (ScreeningFragment.getInstance() != null && ScreeningFragment.getInstance().getSummary(3) != null &&
							!ScreeningFragment.getInstance().getSummary(3).isEmpty()) {
						JSONObject jsonObject = new JSONObject(ScreeningFragment.getInstance().getSummary(3));
						showCervicalSummary(jsonObject, true);
					} else {
						List<health_record> records = healthRecordDao.queryBuilder()
								.where()
								.eq("individual_id", individual.getId())
								.and()
								.raw("( ind_state IS NULL OR ind_state != 2)")
								.and()
								.eq("screening_id", mostRecentScreening.get(0).getId())
								.and()
								.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Cervical")).query();

						if (records != null && records.size() > 0) {
							JSONObject jsonObject = new JSONObject(records.get(0).getData());
							showCervicalSummary(jsonObject, false);
						}
					}
				}

			}


		} catch (SQLException e) {
			// Wrapped so a database error propagates unchecked; a JSON error is only logged and
			// the view built so far is returned.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			new ErrorLogger("JSON Exception ", e);
		}

		return view;
	}

	/**
	 * Marks breast findings on the body map for the newest breast screening, using the same
	 * stacking of labels and content descriptions as the oral map. The split code arrays are
	 * locals, so nothing carries over between calls, and a flag that is false or lacks its details
	 * key contributes no marks.
	 */
	public void highlightBreastDetails() {
		try {
			if (breastScreenings != null && breastScreenings.size() > 0) {
				List<health_record> healthRecordList = healthRecordDao.queryBuilder().where().eq("individual_id", individual.getId()).and().
						raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", breastScreenings.get(0).getId()).and().
						eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Breast")).query();
				String[] bNipplesRetractedDetails = null;
				String[] bLumps = null;
				String[] bSkinDimplingDetails = null;
				String[] bUlcerDetails = null;
				String[] bDischargeDetails = null;

				// Only the first matching record is read, and only its 212 section supplies
				// location codes.
				if (healthRecordList != null && healthRecordList.size() > 0) {
					if (healthRecordList.get(0).getData() != null) {
						JSONObject jsonObject = new JSONObject(healthRecordList.get(0).getData());
						if (jsonObject.has("212")) {
							JSONObject examinationObj = section(jsonObject, "212");
							if (examinationObj.has("lump") && examinationObj.optBoolean("lump")) {
								if (examinationObj.has("lump_details"))
									bLumps = examinationObj.optString("lump_details").trim().split(",");
							}
							if (examinationObj.has("retraction") && examinationObj.optBoolean("retraction")) {
								if (examinationObj.has("retraction_details"))
									bNipplesRetractedDetails = examinationObj.optString("retraction_details").trim().split(",");
							}
							if (examinationObj.has("dimpling") && examinationObj.optBoolean("dimpling")) {
								if (examinationObj.has("dimpling_details"))
									bSkinDimplingDetails = examinationObj.optString("dimpling_details").trim().split(",");
							}
							if (examinationObj.has("ulcer") && examinationObj.optBoolean("ulcer")) {
								if (examinationObj.has("ulcer_details"))
									bUlcerDetails = examinationObj.optString("ulcer_details").trim().split(",");
							}
							if (examinationObj.has("discharge") && examinationObj.optBoolean("discharge")) {
								if (examinationObj.has("discharge_details"))
									bDischargeDetails = examinationObj.optString("discharge_details").trim().split(",");
							}
						}
					}
				}

				// Findings are applied in the order retraction, dimpling, ulcer, discharge, lump,
				// so the visible label of a spot names the first of these found there.
				if (bNipplesRetractedDetails != null && bNipplesRetractedDetails.length > 0) {
					for (String item :
							bNipplesRetractedDetails) {
						item = item.trim();
						if (sideButtonsByCode.containsKey(item)) {
							sideButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							// Same rule as on the mouth map: an empty label takes the finding's
							// name, otherwise " ..." is appended once and the finding joins the
							// content description after " ,". Example: a lump and an ulcer both at
							// R3 leave R3's label naming the ulcer with " ..." and its description
							// listing the ulcer then the lump.
							if (sideDetailsByCode.get(item).getText().toString() != null && (sideDetailsByCode.get(item).getText().toString().length() > 0)) {
								String txt = sideDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (sideDetailsByCode.get(item).getContentDescription() == null)
									contentDescription = "";
								else
									contentDescription = sideDetailsByCode.get(item).getContentDescription().toString();
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
									sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
									sideDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));

									}
								}
							} else {

								sideDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
								sideDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_nipple_retraction));
							}
							sideDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (bSkinDimplingDetails != null && bSkinDimplingDetails.length > 0) {
					for (String item :
							bSkinDimplingDetails) {
						item = item.trim();
						if (sideButtonsByCode.containsKey(item)) {
							sideButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (sideDetailsByCode.get(item).getText().toString() != null && (sideDetailsByCode.get(item).getText().toString().length() > 0)) {
								String txt = sideDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (sideDetailsByCode.get(item).getContentDescription() == null)
									contentDescription = "";
								else
									contentDescription = sideDetailsByCode.get(item).getContentDescription().toString();
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
									sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
									sideDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));

									}
								}
							} else {

								sideDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
								sideDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_skin_dimpling));
							}
							sideDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (bUlcerDetails != null && bUlcerDetails.length > 0) {
					for (String item :
							bUlcerDetails) {
						item = item.trim();
						if (sideButtonsByCode.containsKey(item)) {
							sideButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (sideDetailsByCode.get(item).getText().toString() != null && (sideDetailsByCode.get(item).getText().toString().length() > 0)) {
								String txt = sideDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (sideDetailsByCode.get(item).getContentDescription() == null)
									contentDescription = "";
								else
									contentDescription = sideDetailsByCode.get(item).getContentDescription().toString();
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
										sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
										sideDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));

									}
								}
							} else {

								sideDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
								sideDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_ulcer));
							}
							sideDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (bDischargeDetails != null && bDischargeDetails.length > 0) {
					for (String item :
							bDischargeDetails) {
						item = item.trim();
						if (sideButtonsByCode.containsKey(item)) {
							sideButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (sideDetailsByCode.get(item).getText().toString() != null && (sideDetailsByCode.get(item).getText().toString().length() > 0)) {
								String txt = sideDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (sideDetailsByCode.get(item).getContentDescription() == null)
									contentDescription = "";
								else
									contentDescription = sideDetailsByCode.get(item).getContentDescription().toString();
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
									sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
									sideDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));

									}
								}
							} else {

								sideDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
								sideDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_discharge));
							}
							sideDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
				if (bLumps != null && bLumps.length > 0) {
					for (String item :
							bLumps) {
						item = item.trim();
						if (sideButtonsByCode.containsKey(item)) {
							sideButtonsByCode.get(item).setBackgroundResource(R.drawable.lf1_red_dot);
							if (sideDetailsByCode.get(item).getText().toString() != null && (sideDetailsByCode.get(item).getText().toString().length() > 0)) {
								String txt = sideDetailsByCode.get(item).getText().toString();
								String contentDescription = "";
								if (sideDetailsByCode.get(item).getContentDescription() == null)
									contentDescription = "";
								else
									contentDescription = sideDetailsByCode.get(item).getContentDescription().toString();
								if (txt.length() > 0) {
									if (!txt.contains("..."))
									{
									sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
									sideDetailsByCode.get(item).setText(txt + " ...");
									}
									else
									{
										sideDetailsByCode.get(item).setContentDescription(contentDescription + " ," + MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));

									}
								}
							} else {

								sideDetailsByCode.get(item).setText(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
								sideDetailsByCode.get(item).setContentDescription(MainActivity.getInstance2().getResources().getString(R.string.cancer_breast_exam_lump));
							}
							sideDetailsByCode.get(item).setVisibility(View.VISIBLE);
						}
					}
				}
			}


		} catch (SQLException e) {
			// Both exception types are swallowed without logging; marks applied before the failure
			// stay, and no further marks are made.
			e.getMessage();
		} catch (JSONException e) {
			e.getMessage();
		}
	}

	/**
	 * Makes every body-map label tappable: a tap shows its content description for four seconds in
	 * the same raised, translucent, white-text style as the body-map toggles, then restores the
	 * short text. The loop stops at the first null label.
	 */
	public void setupDetailClickListeners(){

		for(int i=0;sideDetails!=null&&i<sideDetails.length;i++){
			if(null==sideDetails[i])
			{
				break;
			}
			View view=sideDetails[i];
			final TextView detail=(TextView)view;
			detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					String originalText=null;
					if(detail.getText().toString()!=null)
					{
						originalText=detail.getText().toString();
					}
					if(originalText!=null)
					{
						originalText=detail.getText().toString();
						ViewCompat.setElevation(detail, 10f);
						detail.setEms(originalText.length());
						detail.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transculent));
						detail.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
						detail.setText(detail.getContentDescription());
						final String finalOriginalText = originalText;
						// The restore returns width, background, color and text; elevation is left
						// as the tap set it.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								detail.setEms(2);
								detail.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(R.color.transparent));
								detail.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));
								detail.setText(finalOriginalText);
							}
						}, 4000);

					}
				}
			});

		}
	}

	/**
	 * Writes the value under "fstngBldSgr" into diabetesRbs, an empty string when the key is
	 * missing; the watcher from bindViews then colors it, red only at 120 or above.
	 */
	private void showDiabetesSummary(JSONObject jsonObject) {
		diabetesRbs.setText(jsonObject.optString("fstngBldSgr"));
	}
}
