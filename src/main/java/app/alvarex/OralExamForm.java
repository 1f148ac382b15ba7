package app.alvarex;

import app.util.CipherHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

import app.help.PatientLandingFragment;

import logging.ErrorLogger;

public class OralExamForm {

	/**
	 * Cast to Activity in createView to get the layout inflater, so it must be an Activity; also
	 * used for toasts and strings.
	 */
	private Context context;
	/**
	 * Read from PatientLandingFragment in createView; its id filters both queries and keys the
	 * sync counts.
	 */
	private individual individual;

	/**
	 * Entries are "--Select--" plus one name per finding answered yes; selecting one makes it the
	 * finding whose sites the toggles show and edit.
	 */
	private Spinner examSpinner;
	/**
	 * Built on a mutable ArrayList so the yes handlers can add, remove and sort entries at run
	 * time.
	 */
	private ArrayAdapter<String> spinnerAdapter;

	private RuntimeExceptionDao<health_record, Integer> healthRecordDao;
	/**
	 * Either the stored oral record for the screening or a fresh one prepared in createView; it
	 * stays null when no oral screening exists.
	 */
	health_record healthRecord;

	private RuntimeExceptionDao<screening, Integer> screeningDao;
	/**
	 * Newest oral screening of the individual; saveRecord links the record to it.
	 */
	screening screening;

	/**
	 * Comma-joined site labels for the white patch finding; together with its three siblings,
	 * these texts are what saveExam stores and validateDetails checks.
	 */
	private TextView whitePatchValue;
	private TextView redPatchValue;
	private TextView ulcerValue;
	private TextView growthValue;

	/**
	 * The sixteen site toggles in layout order; index i pairs with summaryPatchButtons[i] and
	 * summaryPatchDetails[i].
	 */
	private ToggleButton[] patchButtons;
	private ToggleButton[] summaryPatchButtons;
	/**
	 * Each text shows the first finding name, plus " ..." when more exist, while its content
	 * description holds the full comma list of finding names for that site.
	 */
	private TextView[] summaryPatchDetails;

	private RadioButton whitePatchYes;
	private RadioButton whitePatchNo;

	private RadioButton redPatchYes;
	private RadioButton redPatchNo;

	private RadioButton ulcerYes;
	private RadioButton ulcerNo;

	private RadioButton growthYes;
	private RadioButton growthNo;

	private RadioButton lockedJawYes;
	private RadioButton lockedJawNo;

	private EditText remarksInput;

	private Button saveButton;
	private Button backButton;

	/**
	 * Maps each site toggle to the short label written into the value lists; checkButtonsFromText
	 * searches it in reverse to find a toggle from a label.
	 */
	private Map<ToggleButton, String> buttonLabels = new HashMap<>();

	/**
	 * Set from the screening's workflow action text, or empty when that text is null.
	 */
	private String screenedLabel = "Screened";

	/**
	 * Whole data object of the record; loadExistingExam replaces it with the stored JSON, so keys
	 * other than "112" are kept when saveExam writes the exam back.
	 */
	JSONObject examJson = new JSONObject();
	/**
	 * Exam as loaded from the record, empty when there was none; recordChanges compares the new
	 * exam against it.
	 */
	JSONObject examDetails = new JSONObject();
	/**
	 * True only while loadExistingExam replays stored answers, so the yes handlers skip their
	 * "currently showing" toast.
	 */
	private boolean isLoading = false;

	/**
	 * Grows in saveExam by one finding name plus a trailing comma per yes answer, e.g. locked jaw
	 * and ulcer give "<locked jaw>,<ulcer>,".
	 */
	private String selectedLabels = "";

	/**
	 * Raised by showDetailsFor before it unchecks toggles itself; the next unchecked event in
	 * onPatchToggled clears it and skips resetPatchView, so a summary dot keeps its other
	 * findings.
	 */
	private boolean suppressListener = false;

	/**
	 * Name of the finding in focus, set by the spinner and by each radio handler; onPatchToggled
	 * and resetPatchView add or remove this name in the summary descriptions. It is empty while
	 * the spinner is on position 0.
	 */
	String currentSite = "";

	/**
	 * Read once in createView; when true, the loaded exam passes through CipherHelper.toTerms and
	 * the saved exam through CipherHelper.toCodes.
	 */
	private boolean encrypted = false;

	/**
	 * Set by saveInTransaction; saveExam returns before the success toast and step change when it
	 * is true.
	 */
	private boolean saveFailed = false;

	/**
	 * Only stores the context; createView must run before anything else, since it binds every view
	 * and both DAOs.
	 */
	public OralExamForm(Context context) {
		this.context = context;

	}

	/**
	 * ORMLite table name of health_record, used to fetch sync info and as the key of the change
	 * count.
	 */
	String tableName = DatabaseTableConfig.extractTableName(health_record.class);

	/**
	 * Turns true once recordChanges sees a difference and stays true for later saves; saveRecord
	 * writes to the database only when it is set.
	 */
	boolean changed = false;

	/**
	 * Inflates the layout and binds the widgets first, because loadExistingExam checks radio
	 * buttons whose handlers use the spinner adapter and summary arrays. Then it gets the DAOs,
	 * finds the screening and record, and sets the status text on ScreeningFragment.
	 */
	public View createView() {
		encrypted = CipherHelper.isEhrEnabled();
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		View view = inflater.inflate(R.layout.cancer_oral_exam, null);
		individual = PatientLandingFragment.getInstance().getIndividual();

		bindViews(view);

		healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();

		screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();

		try {
			// Sorted by created_time descending, so get(0) is the newest oral screening of this
			// individual that is not in ind_state 2.
			List<screening> result = screeningDao.queryBuilder().orderBy("created_time", false).where()
					.eq("individual_id", individual.getId()).and()
					.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).and()
					.raw("( ind_state IS NULL OR ind_state != 2)").query();

			// With no such screening, screening and healthRecord stay null and the status text is
			// left as it was.
			if (result != null && result.size() > 0) {
				screening = result.get(0);

				screenedLabel = screening.getWorkflowActionId().getAction() == null ? ""
						: screening.getWorkflowActionId().getAction();

				// Fetch the health_record linked to this screening
				List<health_record> healthRecords = healthRecordDao.queryBuilder().where()
						.eq("individual_id", individual.getId()).and()
						.raw("( ind_state IS NULL OR ind_state != 2)").and()
						.eq("screening_id", screening.getId()).and()
						.eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).query();

				// Only the first record matching individual, screening and type is used; any
				// others are ignored.
				if (healthRecords != null && !healthRecords.isEmpty()) {
					// Replays the stored exam, which also makes the inputs read-only when key
					// "112" is present.
					healthRecord = healthRecords.get(0); // Get the first matching record
					loadExistingExam(); // Load previously entered data
				} else {
					// No oral record yet: a new one, as OralSymptomsForm prepares it.
					healthRecord = new health_record();
					healthRecord.setIndividualId(individual);
					// A random UUID string as id, so the createOrUpdate in saveRecord inserts a
					// new row; the data field stays unset until a save.
					healthRecord.setId(java.util.UUID.randomUUID().toString());
					healthRecord.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("Oral"));
					healthRecord.setHealthRecordTypeId(101);
					healthRecord.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
					healthRecord.setCreatedTime(new Date());
				}

				// Compares numeric workflow action ids: an action before the "PHC Referred By
				// ASHA" action shows a status from the attribute code, a later one shows the
				// action text. For example, ids "3" against "5" take the attribute branch. A
				// non-numeric id makes parseInt throw NumberFormatException.
				if (Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer
						.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
					// A negative attribute id means no status code, so the status text is cleared;
					// otherwise the key of statusCodes that maps to it is shown.
					if (screening.getAttributeId() >= 0) {
						ScreeningFragment.getInstance().setStatusText(ScreeningUtils
								.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId()));
					} else {
						ScreeningFragment.getInstance().setStatusText("");
					}

				} else {
					ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
				}

			}

		} catch (SQLException e) {
			// Query failures are rethrown unchecked, so view creation fails instead of showing a
			// half-loaded form.
			throw new RuntimeException(e);
		}

		saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
		return view;
	}

	/**
	 * Gives each summary dot and its detail text the same expand action; the loop stops at the
	 * first null dot and needs summaryPatchDetails to be at least as long as summaryPatchButtons.
	 */
	private void bindSummaryListeners() {
		for (int i = 0; summaryPatchButtons != null && i < summaryPatchButtons.length; i++) {
			if (summaryPatchButtons[i] == null)
				break;
			final int index = i;

			summaryPatchButtons[i].setOnClickListener(v -> onDetailClick(index, v));

			summaryPatchDetails[i].setOnClickListener(v -> onSummaryDetailClick(v));
		}
	}

	private void onSummaryDetailClick(View v) {
		expandDetail((TextView) v);
	}

	private void onDetailClick(int i, View b) {
		expandDetail(summaryPatchDetails[i]);
	}

	/**
	 * Acts only on a shortened text containing "...". It shows the full content description, then
	 * after 4000 ms cuts the current text back to its first comma part, adding " ..." when there
	 * were more. For example, a description "A,B" shows "A,B" and then "A ..." again.
	 */
	private void expandDetail(TextView tv) {
		String text = tv.getText().toString();

		if (text != null && text.contains("...")) {
			tv.setText(tv.getContentDescription());

			// The no-argument Handler posts to the looper of the calling thread, which for these
			// click listeners is the UI thread, so the delayed setText runs on it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String temp = tv.getText().toString();

					String tempArray[] = temp.split(",");

					if (tempArray != null && tempArray.length > 0) {

						String temp1 = tempArray[0];

						if (tempArray.length > 1) {
							temp1 += " ...";
						}

						TextView finalTv = tv;
						finalTv.setText(temp1);
					}
				}
			}, 4000);
		}
	}

	/**
	 * Looks up every widget and fills the three parallel arrays in the same 1 to 16 order, which
	 * pairing by index depends on.
	 */
	private void bindViews(View view) {
		ToggleButton mouth_patch_1 = (ToggleButton) view.findViewById(R.id.mouth_patch_1);
		ToggleButton mouth_patch_2 = (ToggleButton) view.findViewById(R.id.mouth_patch_2);
		ToggleButton mouth_patch_3 = (ToggleButton) view.findViewById(R.id.mouth_patch_3);
		ToggleButton mouth_patch_4 = (ToggleButton) view.findViewById(R.id.mouth_patch_4);
		ToggleButton mouth_patch_5 = (ToggleButton) view.findViewById(R.id.mouth_patch_5);
		ToggleButton mouth_patch_6 = (ToggleButton) view.findViewById(R.id.mouth_patch_6);
		ToggleButton mouth_patch_7 = (ToggleButton) view.findViewById(R.id.mouth_patch_7);
		ToggleButton mouth_patch_8 = (ToggleButton) view.findViewById(R.id.mouth_patch_8);
		ToggleButton mouth_patch_9 = (ToggleButton) view.findViewById(R.id.mouth_patch_9);
		ToggleButton mouth_patch_10 = (ToggleButton) view.findViewById(R.id.mouth_patch_10);
		ToggleButton mouth_patch_11 = (ToggleButton) view.findViewById(R.id.mouth_patch_11);
		ToggleButton mouth_patch_12 = (ToggleButton) view.findViewById(R.id.mouth_patch_12);
		ToggleButton mouth_patch_13 = (ToggleButton) view.findViewById(R.id.mouth_patch_13);
		ToggleButton mouth_patch_14 = (ToggleButton) view.findViewById(R.id.mouth_patch_14);
		ToggleButton mouth_patch_15 = (ToggleButton) view.findViewById(R.id.mouth_patch_15);
		ToggleButton mouth_patch_16 = (ToggleButton) view.findViewById(R.id.mouth_patch_16);

		ToggleButton summary_mouth_patch_1 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_1);
		ToggleButton summary_mouth_patch_2 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_2);
		ToggleButton summary_mouth_patch_3 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_3);
		ToggleButton summary_mouth_patch_4 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_4);
		ToggleButton summary_mouth_patch_5 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_5);
		ToggleButton summary_mouth_patch_6 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_6);
		ToggleButton summary_mouth_patch_7 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_7);
		ToggleButton summary_mouth_patch_8 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_8);
		ToggleButton summary_mouth_patch_9 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_9);
		ToggleButton summary_mouth_patch_10 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_10);
		ToggleButton summary_mouth_patch_11 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_11);
		ToggleButton summary_mouth_patch_12 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_12);
		ToggleButton summary_mouth_patch_13 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_13);
		ToggleButton summary_mouth_patch_14 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_14);
		ToggleButton summary_mouth_patch_15 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_15);
		ToggleButton summary_mouth_patch_16 = (ToggleButton) view.findViewById(R.id.summary_mouth_patch_16);

		TextView summary_mouth_patch_1_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_1_detail);
		TextView summary_mouth_patch_2_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_2_detail);
		TextView summary_mouth_patch_3_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_3_detail);
		TextView summary_mouth_patch_4_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_4_detail);
		TextView summary_mouth_patch_5_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_5_detail);
		TextView summary_mouth_patch_6_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_6_detail);
		TextView summary_mouth_patch_7_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_7_detail);
		TextView summary_mouth_patch_8_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_8_detail);
		TextView summary_mouth_patch_9_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_9_detail);
		TextView summary_mouth_patch_10_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_10_detail);
		TextView summary_mouth_patch_11_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_11_detail);
		TextView summary_mouth_patch_12_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_12_detail);
		TextView summary_mouth_patch_13_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_13_detail);
		TextView summary_mouth_patch_14_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_14_detail);
		TextView summary_mouth_patch_15_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_15_detail);
		TextView summary_mouth_patch_16_detail = (TextView) view.findViewById(R.id.summary_mouth_patch_16_detail);

		// Kept as a local as well as a field because the spinner listener below captures it to
		// hide the toggles.
		ToggleButton[] s = { mouth_patch_1, mouth_patch_2, mouth_patch_3, mouth_patch_4, mouth_patch_5, mouth_patch_6,
				mouth_patch_7, mouth_patch_8, mouth_patch_9, mouth_patch_10, mouth_patch_11, mouth_patch_12,
				mouth_patch_13, mouth_patch_14, mouth_patch_15, mouth_patch_16 };

		summaryPatchButtons = new ToggleButton[] { summary_mouth_patch_1, summary_mouth_patch_2, summary_mouth_patch_3,
				summary_mouth_patch_4, summary_mouth_patch_5, summary_mouth_patch_6, summary_mouth_patch_7,
				summary_mouth_patch_8, summary_mouth_patch_9, summary_mouth_patch_10, summary_mouth_patch_11,
				summary_mouth_patch_12, summary_mouth_patch_13, summary_mouth_patch_14, summary_mouth_patch_15,
				summary_mouth_patch_16 };

		summaryPatchDetails = new TextView[] { summary_mouth_patch_1_detail, summary_mouth_patch_2_detail,
				summary_mouth_patch_3_detail, summary_mouth_patch_4_detail, summary_mouth_patch_5_detail,
				summary_mouth_patch_6_detail, summary_mouth_patch_7_detail, summary_mouth_patch_8_detail,
				summary_mouth_patch_9_detail, summary_mouth_patch_10_detail, summary_mouth_patch_11_detail,
				summary_mouth_patch_12_detail, summary_mouth_patch_13_detail, summary_mouth_patch_14_detail,
				summary_mouth_patch_15_detail, summary_mouth_patch_16_detail };

		patchButtons = s;

		// Must come after patchButtons is assigned, since bindPatchListeners reads the field.
		bindPatchListeners();

		bindSummaryListeners();

		whitePatchValue = (TextView) view.findViewById(R.id.cancer_oral_exam_white_patch_selected_value);
		redPatchValue = (TextView) view.findViewById(R.id.cancer_oral_exam_red_patch_selected_value);
		ulcerValue = (TextView) view.findViewById(R.id.cancer_oral_exam_ulcer_selected_value);
		growthValue = (TextView) view.findViewById(R.id.cancer_oral_exam_growth_selected_value);

		// All four value lists start empty; loadExistingExam fills them when a stored exam exists.
		whitePatchValue.setText("");
		redPatchValue.setText("");
		ulcerValue.setText("");
		growthValue.setText("");

		// Spinner Adapter
		examSpinner = (Spinner) view.findViewById(R.id.cancer_oral_examination_spinner);

		// Position 0 always holds "--Select--", because compareOptions sorts it first; choosing it
		// hides the toggles and clears currentSite. Any other entry becomes currentSite, and its
		// sites are shown.
		examSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (position == 0) {
					// If no selection is made
					for (ToggleButton toggleButton : s) {
						// INVISIBLE, so the buttons keep their layout space while hidden.
						toggleButton.setVisibility(View.INVISIBLE);
					}
					currentSite = "";
				} else {
					// Handle selection
					String selectedItem = parent.getItemAtPosition(position).toString();

					currentSite = selectedItem;

					showDetailsFor(selectedItem);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				currentSite = "";
				suppressListener = false;
			}
		});

		// Its items are the findings answered yes, added and removed by the radio handlers below.
		spinnerAdapter = new ArrayAdapter<>(MainActivity.getInstance2(), R.layout.spinner_textview_grey,
				new ArrayList<>());

		// Field initializers run before the constructor body, so this field, declared further
		// down, already holds "--Select--" here.
		spinnerAdapter.add(TitleForEmptySummaryFields);
		examSpinner.setAdapter(spinnerAdapter);

		lockedJawYes = (RadioButton) view.findViewById(R.id.radiogroup_oral_exam_lockedjaw_yes);
		lockedJawNo = (RadioButton) view.findViewById(R.id.radiogroup_oral_exam_lockedjaw_no);

		ulcerYes = (RadioButton) view.findViewById(R.id.radiobutton_oral_exam_ulcer_yes);
		ulcerNo = (RadioButton) view.findViewById(R.id.radiobutton_oral_exam_ulcer_no);

		// The No handlers ignore the checked flag, so they run when No becomes checked and also
		// when it is unchecked.
		ulcerNo.setOnCheckedChangeListener((buttonView, checked) -> onUlcerNoChecked(buttonView, checked));
		ulcerYes.setOnCheckedChangeListener((buttonView, checked) -> onUlcerYesChecked(buttonView, checked));

		whitePatchYes = (RadioButton) view.findViewById(R.id.radiobutton_oral_exam_patch_white_yes);
		whitePatchNo = (RadioButton) view.findViewById(R.id.radiobutton_oral_exam_patch_white_no);

		whitePatchNo.setOnCheckedChangeListener((buttonView, checked) -> onWhitePatchNoChecked(buttonView, checked));

		whitePatchYes.setOnCheckedChangeListener((buttonView, checked) -> onWhitePatchYesChecked(buttonView, checked));

		redPatchYes = (RadioButton) view.findViewById(R.id.radiobutton_oral_exam_patch_red_yes);
		redPatchNo = (RadioButton) view.findViewById(R.id.radiobutton_oral_exam_patch_red_no);

		redPatchNo.setOnCheckedChangeListener((buttonView, checked) -> onRedPatchNoChecked(buttonView, checked));

		redPatchYes.setOnCheckedChangeListener((buttonView, checked) -> onRedPatchYesChecked(buttonView, checked));

		growthYes = (RadioButton) view.findViewById(R.id.radiogroup_oral_exam_growth_yes);
		growthNo = (RadioButton) view.findViewById(R.id.radiogroup_oral_exam_growth_no);

		growthNo.setOnCheckedChangeListener((buttonView, checked) -> onGrowthNoChecked(buttonView, checked));

		growthYes.setOnCheckedChangeListener((buttonView, checked) -> onGrowthYesChecked(buttonView, checked));

		backButton = (Button) view.findViewById(R.id.cancer_oral_exam_back);

		backButton.setOnClickListener(v -> onBackClicked(v));

		saveButton = (Button) view.findViewById(R.id.cancer_oral_exam_save);

		saveButton.setOnClickListener(v -> onSaveClicked(v));

		// Map initialization
		buttonLabels.put(mouth_patch_1, "RUT");
		buttonLabels.put(mouth_patch_2, "FUT");
		buttonLabels.put(mouth_patch_3, "LFT");
		buttonLabels.put(mouth_patch_4, "LLT");
		buttonLabels.put(mouth_patch_5, "FLT");
		buttonLabels.put(mouth_patch_6, "RLT");
		buttonLabels.put(mouth_patch_7, "RUSoftT");
		buttonLabels.put(mouth_patch_8, "FUSoftTis");
		buttonLabels.put(mouth_patch_9, "LUSoftTis");
		buttonLabels.put(mouth_patch_10, "LLSoftTis");
		buttonLabels.put(mouth_patch_11, "FLSoftTis");
		buttonLabels.put(mouth_patch_12, "RLSoftTis");
		buttonLabels.put(mouth_patch_13, "Palate");
		buttonLabels.put(mouth_patch_14, "Tongue");
		buttonLabels.put(mouth_patch_15, "LICheek");
		buttonLabels.put(mouth_patch_16, "RICheek");

		// Set click listeners
		for (ToggleButton button : s) {
			// This click listener edits the value list, while the checked-change listener from
			// bindPatchListeners updates the summary dot. For a user tap the toggle flips before
			// onClick runs, so both see the new state.
			button.setOnClickListener(v -> onPatchButtonClick(button, v));
		}

		remarksInput = (EditText) view.findViewById(R.id.oral_exam_remarks);

		remarksInput.setOnTouchListener((v, event) -> onRemarksTouch(v, event));
	}

	/**
	 * Consumes a lift of the finger that lands on the right-hand compound drawable (index 2 of
	 * getCompoundDrawables, which must be set) and starts speech input with request code 1005.
	 * Other touches return false and reach the EditText as usual.
	 */
	private boolean onRemarksTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			int drawableEnd = 2;
			if (event.getRawX() >= (remarksInput.getRight()
					- remarksInput.getCompoundDrawables()[drawableEnd].getBounds().width())) {
				ScreeningUtils.startSpeechInput(1005, context.getString(R.string.remarks),
						MainActivity.getInstance2());
				return true;
			}
		}
		return false;
	}

	private void onBackClicked(View v) {
		ScreeningFragment.getInstance().showOralStep(1);
	}

	/**
	 * An empty message from validateDetails means every yes finding has at least one site;
	 * otherwise a short toast names the first finding without sites.
	 */
	private void onSaveClicked(View v) {
		String msg = validateDetails();

		if (msg.equals("")) {
			saveExam();
		}

		else {
			Toast.makeText(context, MainActivity.getInstance2().getString(R.string.cancer_patch) + " " + msg,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns Void so it fits the Callable taken by callInTransaction. It fills transaction time,
	 * sync numbers, location, subcenter and user, then inserts or updates by id, but only when
	 * recordChanges has set changed.
	 */
	private Void saveRecord() {

		if (changed) {
			// Sync numbers are fetched per table and individual just before the write, so the
			// stored numbers match this transaction.
			SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(tableName, 0, individual.getId());
			healthRecord.setData(examJson.toString());
			healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
			healthRecord.setTxnTime(new Date());
			healthRecord.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			healthRecord.setIndvTxnNum(syncInfo.getIndvTxnNum());
			healthRecord.setLatLong(MainActivity.getInstance2().getLocationString());
			healthRecord.setSubcenterId(ScreeningUtils.getSubcenter());
			healthRecord.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
			healthRecord.setTxnUserId(ScreeningUtils.getCurrentUser().getId());

			healthRecord.setScreeningId(screening);

			healthRecordDao.createOrUpdate(healthRecord);

		}
		return null;
	}

	/**
	 * Makes ulcer the current site and removes it from every summary dot through resetPatchView; a
	 * dot left with no finding is hidden and its toggle set back to the blue dot.
	 */
	private void onUlcerNoChecked(CompoundButton buttonView, boolean checked) {

		ToggleButton currentButton;

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer);

		for (int i = 0; i < summaryPatchButtons.length; i++) {
			currentButton = summaryPatchButtons[i];
			resetPatchView(summaryPatchDetails[i], currentButton);
		}
	}

	/**
	 * When checked, the ulcer entry is added, sorted in and selected, and its stored sites are
	 * shown. When unchecked, the entry and the ulcer site list are dropped, and the spinner keeps
	 * its earlier choice or falls back to "--Select--" if ulcer was the one shown.
	 */
	private void onUlcerYesChecked(CompoundButton buttonView, boolean checked) {

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer);

		if (checked) {
			spinnerAdapter.add(currentSite);
			sortSpinner();
			spinnerAdapter.notifyDataSetChanged();

			// Automatically select the newly added option
			int position = spinnerAdapter.getPosition(currentSite);
			examSpinner.setSelection(position);

			if (!isLoading) {
				Toast.makeText(context,
						MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " "
								+ MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer),
						Toast.LENGTH_SHORT).show();
			}

			// Passes the site list, not the finding name; unless the list equals a finding name,
			// showDetailsFor takes its last branch and checks the toggles for those labels, e.g.
			// "RUT,Palate" checks those two sites.
			showDetailsFor(ulcerValue.getText().toString());
		} else {

			// Read before remove, because removal shifts positions and could change the spinner's
			// selection.
			String selectedItem = examSpinner.getSelectedItem().toString();

			spinnerAdapter.remove(currentSite);
			spinnerAdapter.notifyDataSetChanged();

			ulcerValue.setText("");

			// Check if the removed item was selected
			if (selectedItem.equalsIgnoreCase(currentSite)) {
				// Reset to "--Select--"
				examSpinner.setSelection(0);
			}

			else {
				// The earlier choice is looked up again by name, because its index may have moved
				// after the removal.
				int position = spinnerAdapter.getPosition(selectedItem);
				examSpinner.setSelection(position);
			}

		}

	}

	/**
	 * Same as the ulcer No handler, for the white patch: drops that finding from every summary
	 * dot.
	 */
	private void onWhitePatchNoChecked(CompoundButton buttonView, boolean checked) {
		ToggleButton currentButton;

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white);

		for (int i = 0; i < summaryPatchButtons.length; i++) {

			currentButton = summaryPatchButtons[i];
			resetPatchView(summaryPatchDetails[i], currentButton);
		}

	}

	/**
	 * Same flow as the ulcer Yes handler, applied to the white patch entry and list.
	 */
	private void onWhitePatchYesChecked(CompoundButton buttonView, boolean checked) {

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white);

		if (checked) {

			spinnerAdapter.add(currentSite);
			sortSpinner();
			spinnerAdapter.notifyDataSetChanged();

			// Automatically select the newly added option
			int position = spinnerAdapter.getPosition(currentSite);
			examSpinner.setSelection(position);

			if (!isLoading) {
				Toast.makeText(context,
						MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " "
								+ MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_white),
						Toast.LENGTH_SHORT).show();
			}
			showDetailsFor(whitePatchValue.getText().toString());
		} else {

			String selectedItem = examSpinner.getSelectedItem().toString();

			spinnerAdapter.remove(currentSite);
			spinnerAdapter.notifyDataSetChanged();

			whitePatchValue.setText("");

			// Check if the removed item was selected
			if (selectedItem.equalsIgnoreCase(currentSite)) {
				// Reset to "--Select--"
				examSpinner.setSelection(0);
			}

			else {
				int position = spinnerAdapter.getPosition(selectedItem);
				examSpinner.setSelection(position);
			}

		}
	}

	/**
	 * Shows and unchecks all sixteen toggles, then re-checks those named in the chosen finding's
	 * list. For example, growth with list "Palate,Tongue" checks the thirteenth and fourteenth
	 * toggles. Each re-check fires onPatchToggled, which tags those summary dots with currentSite.
	 */
	private void showDetailsFor(String selectedItem) {

		// Show all buttons and clear their checked state
		for (ToggleButton toggleButton : patchButtons) {
			toggleButton.setVisibility(View.VISIBLE);
			// Raised before each uncheck so that, when a checked toggle flips off, onPatchToggled
			// clears the flag and skips resetPatchView; unchecking an already unchecked toggle
			// fires no event.
			suppressListener = true;
			toggleButton.setChecked(false);
		}

		// Cleared because the last uncheck may have fired no event and left the flag raised.
		suppressListener = false;

		// Check if the selected item matches r.string.cancer_oral_exam_ulcer
		if (selectedItem.equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer))) {

			checkButtonsFromText(ulcerValue.getText().toString());

		} else if (
				selectedItem.equalsIgnoreCase(MainActivity.getInstance2().getResources()
						.getString(R.string.cancer_oral_exam_patch_white))) {

			checkButtonsFromText(whitePatchValue.getText().toString());
		} else if (selectedItem.equalsIgnoreCase(MainActivity.getInstance2().getResources()
				.getString(R.string.cancer_oral_exam_patch_red))) {

			checkButtonsFromText(redPatchValue.getText().toString());
		} else if (selectedItem.equalsIgnoreCase(MainActivity.getInstance2().getResources()
				.getString(R.string.cancer_oral_exam_growth))) {

			checkButtonsFromText(growthValue.getText().toString());
		} else {
			// If no matching text, simply call checkButtonsFromText with selectedItem
			checkButtonsFromText(selectedItem);
		}
	}

	/**
	 * Splits the list on commas and checks each toggle that findToggleByValue returns for a part.
	 * A leading comma, as in ",RUT", gives an empty first part that matches no label.
	 */
	private void checkButtonsFromText(String text) {
		if (text == null || text.isEmpty())
			return;

		// Split the text by commas
		String[] detailItems = text.split(",");

		for (String item : detailItems) {
			// Find the button associated with the current item
			ToggleButton button = ScreeningUtils.findToggleByValue(buttonLabels, item);
			if (button != null) {
				button.setChecked(true);
			}
		}
	}

	/**
	 * Same as the ulcer No handler, for the red patch.
	 */
	private void onRedPatchNoChecked(CompoundButton buttonView, boolean checked) {
		ToggleButton currentButton;

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red);

		for (int i = 0; i < summaryPatchButtons.length; i++) {

			currentButton = summaryPatchButtons[i];
			resetPatchView(summaryPatchDetails[i], currentButton);
		}

	}

	/**
	 * Same flow as the ulcer Yes handler, applied to the red patch entry and list.
	 */
	private void onRedPatchYesChecked(CompoundButton buttonView, boolean checked) {

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red);

		if (checked) {

			spinnerAdapter.add(currentSite);
			sortSpinner();
			spinnerAdapter.notifyDataSetChanged();

			// Automatically select the newly added option
			int position = spinnerAdapter.getPosition(currentSite);
			examSpinner.setSelection(position);

			if (!isLoading) {
				Toast.makeText(context,
						MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " "
								+ MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_patch_red),
						Toast.LENGTH_SHORT).show();
			}
			showDetailsFor(redPatchValue.getText().toString());
		} else {

			String selectedItem = examSpinner.getSelectedItem().toString();

			spinnerAdapter.remove(currentSite);
			spinnerAdapter.notifyDataSetChanged();

			redPatchValue.setText("");

			// Check if the removed item was selected
			if (selectedItem.equalsIgnoreCase(currentSite)) {
				// Reset to "--Select--"
				examSpinner.setSelection(0);
			}

			else {
				int position = spinnerAdapter.getPosition(selectedItem);
				examSpinner.setSelection(position);
			}

		}
	}

	/**
	 * Same as the ulcer No handler, for growth.
	 */
	private void onGrowthNoChecked(CompoundButton buttonView, boolean checked) {

		ToggleButton currentButton;

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth);

		for (int i = 0; i < summaryPatchButtons.length; i++) {

			currentButton = summaryPatchButtons[i];

			resetPatchView(summaryPatchDetails[i], currentButton);
		}

	}

	/**
	 * Same flow as the ulcer Yes handler, applied to the growth entry and list.
	 */
	private void onGrowthYesChecked(CompoundButton buttonView, boolean checked) {

		currentSite = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth);

		if (checked) {

			spinnerAdapter.add(currentSite);
			sortSpinner();
			spinnerAdapter.notifyDataSetChanged();

			// Automatically select the newly added option
			int position = spinnerAdapter.getPosition(currentSite);
			examSpinner.setSelection(position);

			if (!isLoading) {
				Toast.makeText(context,
						MainActivity.getInstance2().getResources().getString(R.string.currently_showing) + " "
								+ MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_growth),
						Toast.LENGTH_SHORT).show();
			}
			showDetailsFor(growthValue.getText().toString());
		} else {

			String selectedItem = examSpinner.getSelectedItem().toString();

			spinnerAdapter.remove(currentSite);
			spinnerAdapter.notifyDataSetChanged();
			growthValue.setText("");

			// Check if the removed item was selected
			if (selectedItem.equalsIgnoreCase(currentSite)) {
				// Reset to "--Select--"
				examSpinner.setSelection(0);
			}

			else {
				int position = spinnerAdapter.getPosition(selectedItem);
				examSpinner.setSelection(position);
			}

		}

	}

	/**
	 * Edits the value list of the finding selected in the spinner; with "--Select--" selected
	 * nothing is written. Checking appends the label, e.g. "" becomes "RUT" and then "RUT,Palate".
	 * Unchecking deletes the label and prefixes a comma, so unchecking RUT from "RUT,Palate" gives
	 * ",,Palate"; validateDetails and checkButtonsFromText skip the empty parts.
	 */
	private void onPatchButtonClick(ToggleButton button, View v) {

		if (button.isChecked()) {

			if (examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer))) {

				ulcerValue.setText(ulcerValue.getText().toString().isEmpty() ? buttonLabels.get(button)
						: ulcerValue.getText().toString() + "," + buttonLabels.get(button));

			}

			else if (
					examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources()
							.getString(R.string.cancer_oral_exam_patch_white))) {

				whitePatchValue.setText(whitePatchValue.getText().toString().isEmpty() ? buttonLabels.get(button)
						: whitePatchValue.getText().toString() + "," + buttonLabels.get(button));

			}

			else if (
					examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources()
							.getString(R.string.cancer_oral_exam_patch_red))) {

				redPatchValue.setText(redPatchValue.getText().toString().isEmpty() ? buttonLabels.get(button)
						: redPatchValue.getText().toString() + "," + buttonLabels.get(button));

			}

			else if (
					examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources()
							.getString(R.string.cancer_oral_exam_growth))) {

				growthValue.setText(growthValue.getText().toString().isEmpty() ? buttonLabels.get(button)
						: growthValue.getText().toString() + "," + buttonLabels.get(button));

			}

		} else {

			if (examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_exam_ulcer))) {

				ulcerValue.setText("," + ulcerValue.getText().toString().replace(buttonLabels.get(button), ""));

			}

			else if (
					examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources()
							.getString(R.string.cancer_oral_exam_patch_white))) {

				whitePatchValue.setText("," + whitePatchValue.getText().toString().replace(buttonLabels.get(button), ""));

			}

			else if (
					examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources()
							.getString(R.string.cancer_oral_exam_patch_red))) {

				redPatchValue.setText("," + redPatchValue.getText().toString().replace(buttonLabels.get(button), ""));

			}

			else if (
					examSpinner.getSelectedItem().toString().equalsIgnoreCase(MainActivity.getInstance2().getResources()
							.getString(R.string.cancer_oral_exam_growth))) {

				growthValue.setText("," + growthValue.getText().toString().replace(buttonLabels.get(button), ""));

			}

		}

	}

	/**
	 * First spinner entry and the fallback selection; compareOptions tests the same literal, so
	 * both must change together.
	 */
	private String TitleForEmptySummaryFields = "--Select--";

	/**
	 * Replays the stored exam under key "112". Each yes setChecked fires its handler first, which
	 * sets currentSite and adds the spinner entry while the list is still empty; the list is then
	 * set and shown, so the site toggles tag summary dots with that finding's name. isLoading is
	 * reset after the try, so it ends false even on a JSON error.
	 */
	private void loadExistingExam() {
		isLoading = true;
		try {
			// Parse the JSON data from health_record
			examJson = new JSONObject(healthRecord.getData());

			if (examJson.has("112")) {
				examDetails = examJson.getJSONObject("112");

				// Stored values are decoded first, so the keys and values read below are in the
				// plain form.
				if (encrypted) {
					examDetails = CipherHelper.toTerms(examDetails);
				}

				// Set Locked Jaw field
				if (examDetails.has("locked_jaw")) {
					// optBoolean gives false for a missing or non-boolean value, so such a value
					// selects No.
					boolean lockedJaw = examDetails.optBoolean("locked_jaw");
					if (lockedJaw) {
						lockedJawYes.setChecked(true);
					} else {
						lockedJawNo.setChecked(true);
					}
				}

				// Set Ulcer field
				if (examDetails.has("ulcer")) {
					boolean ulcer = examDetails.optBoolean("ulcer");
					if (ulcer) {
						ulcerYes.setChecked(true);
						ulcerValue.setText(examDetails.optString("ulcer_details"));

						showDetailsFor(ulcerValue.getText().toString());

					} else {
						ulcerNo.setChecked(true);
					}
				}

				// Set White Patch field
				if (examDetails.has("wpatch")) {
					boolean whitePatch = examDetails.optBoolean("wpatch");
					if (whitePatch) {
						whitePatchYes.setChecked(true);
						whitePatchValue.setText(examDetails.optString("wp_details"));

						showDetailsFor(whitePatchValue.getText().toString());
					} else {
						whitePatchNo.setChecked(true);
					}
				}

				// Set Red Patch field
				if (examDetails.has("rpatch")) {
					boolean redPatch = examDetails.optBoolean("rpatch");
					if (redPatch) {
						redPatchYes.setChecked(true);
						redPatchValue.setText(examDetails.optString("rp_details"));
						showDetailsFor(redPatchValue.getText().toString());
					} else {
						redPatchNo.setChecked(true);
					}
				}

				// Set Growth field
				if (examDetails.has("growth")) {
					boolean growth = examDetails.optBoolean("growth");
					if (growth) {
						growthYes.setChecked(true);
						growthValue.setText(examDetails.optString("growth_details"));

						showDetailsFor(growthValue.getText().toString());
					} else {
						growthNo.setChecked(true);
					}
				}

				// Set Remarks
				if (examDetails.has("remarks")) {
					remarksInput.setText(examDetails.optString("remarks"));
				}

				// Disable user interaction if data already exists
				disableInputs();
			}
		} catch (JSONException e) {
			new ErrorLogger("JSON Exception", e);
		}

		isLoading = false;
	}

	/**
	 * A checked site gets a red dot and a visible detail, and currentSite is added to its
	 * description if not already contained. For example, text "Ulcer" with description "Ulcer" and
	 * currentSite "Growth" gives description "Ulcer,Growth" and text "Ulcer ...". An unchecked
	 * site either consumes suppressListener or has currentSite removed through resetPatchView.
	 */
	private void onPatchToggled(int i, CompoundButton b, boolean isChecked) {
		String tempText = "", contentText = "";

		if (isChecked) {
			summaryPatchButtons[i].setBackgroundResource(R.drawable.lf1_red_dot);
			summaryPatchDetails[i].setVisibility(View.VISIBLE);

			tempText = summaryPatchDetails[i].getText().toString();

			contentText = summaryPatchDetails[i].getContentDescription() == null ? ""
					: summaryPatchDetails[i].getContentDescription().toString();

			if (tempText.length() > 0 && !contentText.contains(currentSite)) {

				// " ..." is added only once, however many findings join the description.
				if (!tempText.contains("...")) {

					summaryPatchDetails[i].setContentDescription(contentText + "," + currentSite);
					summaryPatchDetails[i].setText(tempText + " ...");
				} else {
					summaryPatchDetails[i].setContentDescription(contentText + "," + currentSite);
				}

			} else if (tempText.length() <= 0) {
				// The first finding at a site sets both the shown text and the full description,
				// the latter taken from the spinner's selected item.
				summaryPatchDetails[i].setText(currentSite + "");
				summaryPatchDetails[i].setContentDescription(examSpinner.getSelectedItem() + "");
			}

		} else {

			if (suppressListener) {
				suppressListener = false;
			} else {

				resetPatchView(summaryPatchDetails[i], summaryPatchButtons[i]);
			}

		}
	}

	/**
	 * Writes only answered questions: a yes answer writes true plus its site list, a no answer
	 * writes false, and an unanswered pair writes nothing. The exam goes under "112" in the record
	 * data, and the finding names plus remarks go into summary 1 of ScreeningFragment. Then change
	 * detection runs, the record is saved, and the form moves on. A JSONException is only logged,
	 * and the steps after it still run with what was built.
	 */
	private void saveExam() {

		Long t1 = System.currentTimeMillis();

		JSONObject oralExam = new JSONObject();
		JSONObject summaryTemp;

		try {
			// Fetch the existing summary JSON if present
			if (!ScreeningFragment.getInstance().getSummary(1).isEmpty()) {

				summaryTemp = new JSONObject(ScreeningFragment.getInstance().getSummary(1));
			} else {
				summaryTemp = new JSONObject();
			}

			// Save JSON data for Locked Jaw
			if (lockedJawYes.isChecked()) {
				oralExam.put("locked_jaw", true);
				selectedLabels += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_lockedjaw) + ",";
			} else if (lockedJawNo.isChecked()) {
				oralExam.put("locked_jaw", false);
			}

			// Save JSON data for Ulcer
			if (ulcerYes.isChecked()) {
				oralExam.put("ulcer", true);
				oralExam.put("ulcer_details", ulcerValue.getText().toString());
				selectedLabels += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_ulcer) + ",";
			} else if (ulcerNo.isChecked()) {
				oralExam.put("ulcer", false);
			}

			// Save JSON data for White Patch
			if (whitePatchYes.isChecked()) {
				oralExam.put("wpatch", true);
				oralExam.put("wp_details", whitePatchValue.getText().toString());
				selectedLabels += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_white) + ",";
			} else if (whitePatchNo.isChecked()) {
				oralExam.put("wpatch", false);
			}

			// Save JSON data for Red Patch
			if (redPatchYes.isChecked()) {
				oralExam.put("rpatch", true);
				oralExam.put("rp_details", redPatchValue.getText().toString());
				selectedLabels += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_red) + ",";
			} else if (redPatchNo.isChecked()) {
				oralExam.put("rpatch", false);
			}

			// Save JSON data for Growth
			if (growthYes.isChecked()) {
				oralExam.put("growth", true);
				oralExam.put("growth_details", growthValue.getText().toString());

				selectedLabels += MainActivity.getInstance2().getString(R.string.cancer_oral_exam_growth) + ",";
			} else if (growthNo.isChecked()) {
				oralExam.put("growth", false);
			}

			// Save JSON data for Remarks
			String remarks = remarksInput.getText().toString();
			if (!remarks.isEmpty()) {
				oralExam.put("remarks", remarks);
			}

			String remarkskey = "Exam_Remarks";

			// Both the new and the loaded exam are encoded, so recordChanges compares the two in
			// the same form.
			if (encrypted) {
				oralExam = CipherHelper.toCodes(oralExam);
				examDetails = CipherHelper.toCodes(examDetails);
			}

			// Store the exam in the record data and the selected labels in the summary
			examJson.put("112", oralExam);

			summaryTemp.put("112", selectedLabels);
			summaryTemp.put(remarkskey, remarksInput.getText().toString());

			// The summary is updated before the database write and is not rolled back if that
			// write fails.
			ScreeningFragment.getInstance().setSummary(summaryTemp.toString(), 1);

		} catch (JSONException e) {
			new ErrorLogger("JSON Exception", e);
		}

		// Must run before the save, because saveRecord writes only once changed has been set here.
		recordChanges(oralExam, examDetails);

		// Save or update the health_record in the database
		saveInTransaction();

		// On a failed write no toast is shown and the form stays on this step.
		if (saveFailed) {
			return;
		}

		// Show success message
		Toast.makeText(context,
				MainActivity.getInstance2().getResources().getString(R.string.oral_exam_register_updated),
				Toast.LENGTH_SHORT).show();

		Long t2 = System.currentTimeMillis();

		String saveTiming = "Oral Exam Save--->" + (t2 - t1);

		// Moves to oral step 3 only after a successful save.
		ScreeningFragment.getInstance().showOralStep(3);
	}

	// Removes the current site from a summary detail, hiding the detail when no site remains
	private void resetPatchView(TextView detailsView, ToggleButton toggleButton) {
		String contentText, tempText = "";
		contentText = detailsView.getContentDescription() == null ? ""
				: detailsView.getContentDescription().toString();
		// A description with no comma holds one site at most; the else branch below clears the
		// whole summary dot only when that single site is the current one or none is listed.
		if (contentText.contains(",")) {

			// Both replacements cover the name at the start, middle or end. For example, with
			// currentSite "Growth", "Ulcer,Growth,Red" becomes "Ulcer,Red" (two names: description
			// "Ulcer,Red", text "Ulcer ..."), and "Ulcer,Growth" becomes "Ulcer" (one name, shown
			// plainly).
			tempText = contentText.replace(currentSite + ",", "");
			tempText = tempText.replace("," + currentSite, "");

			// Collapses leftover ", ," runs by deleting every " ," pair.
			if (tempText.contains(", ,")) {
				tempText = tempText.replace(" ,", "");
			}

			if (tempText.trim().endsWith(",")) {
				tempText = tempText.substring(0, tempText.length() - 1);
			}

			if (tempText.trim().startsWith(",")) {
				tempText = tempText.substring(1);
			}

			// split drops trailing empty parts, so a trailing comma does not add to the count of
			// remaining names.
			int len_ = tempText.split(",").length;

			if (len_ > 1) {

				detailsView.setContentDescription(tempText);

				tempText = tempText.split(",")[0] + " ...";

				detailsView.setText(tempText);

			} else if (len_ <= 1) {

				tempText = tempText.replace(",", "");

				detailsView.setText(tempText);
				detailsView.setContentDescription(tempText);
			}

		} else if (contentText.isEmpty() || contentText.equals(currentSite)) {
			// Sets the summary dot back to unchecked with the blue dot and hides and clears its
			// detail, so the site shows no findings.
			toggleButton.setChecked(false);
			toggleButton.setBackgroundResource(R.drawable.lf1_blue_dot);

			detailsView.setVisibility(View.GONE);
			detailsView.setText("");
			detailsView.setContentDescription("");
		}
	}

	/**
	 * Wraps the record write in one ORMLite transaction; a failure is logged and marked so the
	 * success toast is not shown.
	 */
	private void saveInTransaction() {
		// Reset on each call so an earlier failure does not hide the toast of a later successful
		// save.
		saveFailed = false;
		try {
			TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
					() -> saveRecord());
		} catch (java.sql.SQLException e) {
			saveFailed = true;
			new ErrorLogger(e.getMessage());
		}
	}

	/**
	 * Keeps "--Select--" at index 0 and orders the finding names by case-sensitive
	 * String.compareTo; e.g. ["Ulcer","--Select--","Growth"] becomes
	 * ["--Select--","Growth","Ulcer"].
	 */
	private void sortSpinner() {
		spinnerAdapter.sort((a, b) -> compareOptions(a, b));
	}

	/**
	 * The fixed first entry is matched ignoring case, while every other pair uses plain compareTo,
	 * so upper-case names sort before lower-case ones.
	 */
	private static int compareOptions(String a, String b) {

		if (a.equalsIgnoreCase("--Select--"))
			return -1; // Keep fixed option at top
		if (b.equalsIgnoreCase("--Select--"))
			return 1;
		return a.compareTo(b);
	}

	// Flags the health record table as changed when the exam differs from the stored one
	private void recordChanges(JSONObject oralExam, JSONObject oralExamExisting) {
		LinkedHashMap<String, Integer> changed = new LinkedHashMap<>();
		int indChange = 0;

		try {
			// On the first save of a new record examDetails is empty, so any answered question
			// differs, sets changed and counts 1. An equal exam counts 0 and leaves the field as
			// it was.
			if (!ScreeningUtils.jsonEquals(oralExam, oralExamExisting)) {
				this.changed = true;
				indChange = 1;
			}

		} catch (JSONException e) {
			new ErrorLogger("JSON Exception", e);
		}

		// The local map shadows the changed field, which is why the flag above is set through
		// this; the count of 0 or 1 is sent on every save.
		changed.put(tableName, indChange);
		SyncManager.getInstance().updateSyncCounts(individual.getId(), changed);
	}

	/**
	 * Disables the radio pairs, the spinner and the remarks field, so the stored answers cannot be
	 * edited in this view.
	 */
	private void disableInputs() {

		growthYes.setEnabled(false);
		growthNo.setEnabled(false);
		lockedJawYes.setEnabled(false);
		lockedJawNo.setEnabled(false);
		redPatchYes.setEnabled(false);
		redPatchNo.setEnabled(false);
		ulcerYes.setEnabled(false);
		ulcerNo.setEnabled(false);
		whitePatchYes.setEnabled(false);
		whitePatchNo.setEnabled(false);
		examSpinner.setEnabled(false);
		examSpinner.setSelection(0);
		remarksInput.setEnabled(false);
	}

	/**
	 * Checks in the order ulcer, white patch, red patch, growth and returns the name of the first
	 * yes finding with no site. Commas are stripped first, so a list like ",," left by unchecking
	 * counts as empty. An empty string means every check passed.
	 */
	private String validateDetails() {
		if (ulcerYes.isChecked() && ulcerValue.getText().toString().replaceAll(",", "").isEmpty()) {
			return MainActivity.getInstance2().getString(R.string.cancer_oral_exam_ulcer);
		} else if (whitePatchYes.isChecked() && whitePatchValue.getText().toString().replaceAll(",", "").isEmpty()) {
			return MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_white);
		} else if (redPatchYes.isChecked() && redPatchValue.getText().toString().replaceAll(",", "").isEmpty()) {
			return MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_red);
		} else if (growthYes.isChecked() && growthValue.getText().toString().replaceAll(",", "").isEmpty()) {
			return MainActivity.getInstance2().getString(R.string.cancer_oral_exam_growth);
		} else {
			return "";
		}
	}

	/**
	 * Gives each site toggle a checked-change listener bound to its index, so onPatchToggled
	 * updates the matching summary dot; the loop stops at the first null toggle.
	 */
	private void bindPatchListeners() {
		for (int i = 0; patchButtons != null && i < patchButtons.length; i++) {
			if (patchButtons[i] == null)
				break;

			final int index = i;
			patchButtons[i].setOnCheckedChangeListener((buttonView, checked) -> onPatchToggled(index, buttonView, checked));
		}

	}
}
