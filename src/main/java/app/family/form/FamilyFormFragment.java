/*
 * Shows a form for adding or editing a household record tied to one individual, and saves it
 * through an ORMLite DAO. setupViews looks up the individual named by the "cphm_id" argument and
 * binds the widgets through bindViews. onViewCreated depends on the fields those two set: it
 * enters edit mode when that lookup found a row, taking the family from the individual, and
 * otherwise builds a new family with a random UUID. On save, the form is validated, each
 * multi-select choice is turned into codes in a JSON string, and transaction data is stamped on
 * the record. The family is written only when an individual is present, and the app then moves to
 * another screen with the family attached.
 */
package app.family.form;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.form.fragments.BaseFormFragment;

import app.util2.DatePickerHelper;
import app.util2.InputValidator;
import app.util2.OnTapListener;
import app.util2.ScreeningUtils;

import sync.SyncInfo;
import sync.SyncManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.utils.MultiSelectionSpinner;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

public class FamilyFormFragment extends BaseFormFragment implements OnTapListener {
	/**
	 * Obtained in setupViews and used by saveFamily to create or update the record.
	 */
	private RuntimeExceptionDao<family, Integer> familyDao;
	ArrayAdapter<String> villageAdapter;
	/**
	 * Stays null unless the arguments carry "cphm_id"; a non-empty result switches the form into
	 * edit mode, using the first element.
	 */
	List<individual> individuals = null;
	/**
	 * Null in add mode; saveFamily writes to the database only when this is set, and the date
	 * field's picker opens freely when it is null.
	 */
	private individual selectedIndividual;
	/**
	 * Set only by the picker callback and passed back to the picker as its starting value.
	 */
	private Date enrollmentDate;
	private boolean editMode = false;
	/**
	 * Replaced in onViewCreated by either the individual's family or a fresh object with a new id.
	 */
	private family currentFamily = new family();
	/**
	 * Parsed from the stored additional details when loading, and rebuilt from empty on every
	 * save.
	 */
	private JSONObject detailsJson = new JSONObject();
	private EditText houseNumberEdit, hofEdit, contactEdit,
			enrollmentDateEdit, hamletEdit;
	private TextView addressText, ashaNameText;
	private MultiSelectionSpinner houseTypeSpinner, toiletSpinner,
			waterSpinner, electricitySpinner, vehicleSpinner, fuelSpinner;
	private Spinner villageSpinner;
	/**
	 * ORMLite table name of the family entity, used as the key for sync counts and for looking up
	 * sync info.
	 */
	String tableName = DatabaseTableConfig
			.extractTableName(family.class);

	/**
	 * Registers onDateSelected as the callback before showing the picker, then opens it on
	 * enrollmentDateEdit starting at enrollmentDate with a fixed lower bound.
	 */
	private void showEnrollmentDatePicker() {
		DatePickerHelper.setDateListener(this::onDateSelected);

		// Only year, month and day are overwritten, so the time of day in the minimum stays that
		// of the current moment.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2018);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		DatePickerHelper.showDatePickerWithMin(MainActivity.getInstance2(),
				enrollmentDateEdit, enrollmentDate, cal.getTime());
	}

	private void onDateSelected(Date date) {
		enrollmentDate = date;
		// Puts the date field back to the normal background once a date is picked.
		enrollmentDateEdit.setBackgroundResource(R.drawable.textfield_selector);
	}

	private void onSaveClick(View view) {
		// validateForm gives null when valid, or the label of the first missing field, which is
		// placed between the common error text and the "is required" text.
		String err = validateForm();
		if (err != null && !err.equals("")) {
			Toast.makeText(
					MainActivity.getInstance2(),
					getResources().getString(R.string.error_common) + " " + err
							+ getResources().getString(R.string.is_required),
					Toast.LENGTH_SHORT).show();
		} else {
			saveFamily();
		}
	}

	private void onDateFieldClick(View view) {
		// The picker opens only when there is no individual or the individual has neither an
		// enrollment date nor a created time; otherwise the date filled from the record cannot be
		// changed here.
		if (selectedIndividual == null
				|| (selectedIndividual.getEnrollmentDate() == null && selectedIndividual
						.getCreatedTime() == null)) {
			showEnrollmentDatePicker();
		}
	}

	/**
	 * Fills the widgets from currentFamily; every JSON key is optional, and selection keys hold
	 * codes that ScreeningUtils maps back to labels through each key/label array pair.
	 */
	private void populateFamilyDetails() {

		// getVillageId() must not be null here; the stored village name is looked up in the
		// adapter's list to find the row to select.
		String id = currentFamily.getVillageId().getName();
		if (id != null) {
			villageSpinner.setSelection(villageAdapter.getPosition(id));
		}
		if (currentFamily.getAddressDetails() != null
				&& currentFamily.getAddressDetails().length() > 0) {
			addressText.setText(currentFamily.getAddressDetails());
		}
		hofEdit.setText(currentFamily.getHeadName());

		//Populate additional details
		if (currentFamily.getAdditionalDetails() != null) {
			// Only the JSONObject constructor can throw here, since optString does not, so bad
			// JSON skips every detail field while contact is still set below.
			try {
				detailsJson = new JSONObject(
						currentFamily.getAdditionalDetails());
				// Free text for the "other" choice is kept under its own key beside the selection
				// codes.
				if (detailsJson.has("hOther")) {
					houseTypeSpinner.setOthers(detailsJson.optString("hOther"));
				}
				if (detailsJson.has("house")) {
					String optString = detailsJson.optString("house");
					ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), optString, houseTypeSpinner, R.array.house_type_key, R.array.house_type);
				}
				if (detailsJson.has("numberid")) {
					houseNumberEdit.setText(detailsJson.optString("numberid"));
				}
				if (detailsJson.has("tOther")) {
					toiletSpinner.setOthers(detailsJson.optString("tOther"));
				}
				if (detailsJson.has("toilet")) {
					String optString = detailsJson.optString("toilet");
					ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), optString, toiletSpinner, R.array.toilet_type_key, R.array.toilet_type);
				}
				if (detailsJson.has("wOther")) {
					waterSpinner.setOthers(detailsJson.optString("wOther"));
				}
				if (detailsJson.has("water")) {
					String optString = detailsJson.optString("water");
					ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), optString, waterSpinner, R.array.drinking_water_type_key, R.array.drinking_water_type);
				}
				if (detailsJson.has("eOther")) {
					electricitySpinner
							.setOthers(detailsJson.optString("eOther"));
				}
				if (detailsJson.has("electricity")) {
					String optString = detailsJson.optString("electricity");
					ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), optString, electricitySpinner, R.array.electricity_type_key, R.array.electricity_type);
				}
				if (detailsJson.has("vOther")) {
					vehicleSpinner.setOthers(detailsJson.optString("vOther"));
				}
				if (detailsJson.has("vehicle")) {
					String optString = detailsJson.optString("vehicle");
					ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), optString, vehicleSpinner, R.array.vehicle_type_key, R.array.vehicle_type);

				}
				if (detailsJson.has("fOther")) {
					fuelSpinner.setOthers(detailsJson.optString("fOther"));
				}
				if (detailsJson.has("fuel")) {
					String optString = detailsJson.optString("fuel");
					ScreeningUtils.setSpinnerSelection(MainActivity.getInstance2(), optString, fuelSpinner, R.array.fuel_type_key, R.array.fuel_type);
				}
				// A saved hamlet is shown read-only, and saveFamily then writes the same text
				// back.
				if (detailsJson.has("hamlet")) {
					hamletEdit.setText(detailsJson.optString("hamlet"));
					hamletEdit.setEnabled(false);
				}
				// Runs only when additional details exist and has no "-" fallback, unlike
				// refreshAshaName.
				ashaNameText.setText(MainActivity.getInstance2().getUserName(true));
			} catch (JSONException e) {
				new ErrorLogger("JSONException family data", e);
			}
		}
		contactEdit.setText(currentFamily.getContactDetail());

	}

	/**
	 * Records a count of 1 for the family table against the selected individual in the sync
	 * manager; only reached in edit mode, where selectedIndividual is set.
	 */
	private void updateIndividualFamilyFlag() {
		LinkedHashMap<String, Integer> table_flags =
				new LinkedHashMap<>();
		table_flags.put(tableName,1);
		SyncManager.getInstance().updateSyncCounts(selectedIndividual.getId(), table_flags);

	}

	private void refreshAshaName() {
		String asha_name = MainActivity.getInstance2().getUserName(true);
		// Null and empty names both show "-".
		if (asha_name != null && asha_name.length() > 0) {
			ashaNameText.setText(asha_name);
		} else {
			ashaNameText.setText("-");
		}
	}

	private void saveFamily() {
		SyncInfo syncInfo;
		//check if the individual has family already mapped to, if yes modify update the individual family flag
		if(editMode){
			updateIndividualFamilyFlag();
		}

		//Set the family values first
		currentFamily.setVillageId(MainActivity.getInstance2()
				.findVillageByName(String.valueOf(villageSpinner.getSelectedItem())));
		currentFamily.setHeadName(hofEdit.getText().toString());

		//Check if the values are present and then populate them
		if(addressText.getText()!=null&&addressText.getText().toString().length()>0){
			currentFamily.setAddressDetails(addressText.getText().toString());
		}
		// Starting from an empty object drops any stored key the form does not write back.
		detailsJson = new JSONObject();
		try {
			//Check if the values are present and then populate them
			if (houseTypeSpinner.getOthers() != null) {
				detailsJson.put("hOther", houseTypeSpinner.getOthers());
			}
			// convert the selected string values to codes while saving the form
			if(!houseTypeSpinner.getSelectedItemsAsString().isEmpty()) {
				detailsJson.put("house", ScreeningUtils.toCodeList(MainActivity.getInstance2(), houseTypeSpinner.getSelectedItemsAsString(), R.array.house_type_key, R.array.house_type));
			}
			if (toiletSpinner.getOthers() != null) {
				detailsJson.put("tOther", toiletSpinner.getOthers());
			}
			//Check if the values are present and then populate them
			if(!toiletSpinner.getSelectedItemsAsString().isEmpty()) {
				detailsJson.put("toilet", ScreeningUtils.toCodeList(MainActivity.getInstance2(), toiletSpinner.getSelectedItemsAsString(), R.array.toilet_type_key, R.array.toilet_type));
			}
			//Check if the values are present and then populate them
			if (waterSpinner.getOthers() != null) {
				detailsJson.put("wOther", waterSpinner.getOthers());
			}
			//Check if the values are present and then populate them
			if(!waterSpinner.getSelectedItemsAsString().isEmpty()) {
				detailsJson.put("water", ScreeningUtils.toCodeList(MainActivity.getInstance2(), waterSpinner.getSelectedItemsAsString(), R.array.drinking_water_type_key, R.array.drinking_water_type));
			}
			//Check if the values are present and then populate them
			if (electricitySpinner.getOthers() != null) {
				detailsJson.put("eOther", electricitySpinner.getOthers());
			}
			//Check if the values are present and then populate them
			if(!electricitySpinner.getSelectedItemsAsString().isEmpty()) {
				detailsJson.put("electricity", ScreeningUtils.toCodeList(MainActivity.getInstance2(), electricitySpinner.getSelectedItemsAsString(), R.array.electricity_type_key, R.array.electricity_type));
			}
			//Check if the values are present and then populate them
			if (vehicleSpinner.getOthers() != null) {
				detailsJson.put("vOther", vehicleSpinner.getOthers());
			}
			//Check if the values are present and then populate them
			if(!vehicleSpinner.getSelectedItemsAsString().isEmpty()) {
				detailsJson.put("vehicle", ScreeningUtils.toCodeList(MainActivity.getInstance2(), vehicleSpinner.getSelectedItemsAsString(),R.array.vehicle_type_key, R.array.vehicle_type));
			}
			//Check if the values are present and then populate them
			if (fuelSpinner.getOthers() != null) {
				detailsJson.put("fOther", fuelSpinner.getOthers());
			}
			//Check if the values are present and then populate them
			if(!fuelSpinner.getSelectedItemsAsString().isEmpty()) {
				detailsJson.put("fuel",ScreeningUtils.toCodeList(MainActivity.getInstance2(), fuelSpinner.getSelectedItemsAsString(), R.array.fuel_type_key, R.array.fuel_type));
			}
			//Check if the values are present and then populate them
			if(!hamletEdit.getText().toString().isEmpty()) {
				detailsJson.put("hamlet", hamletEdit.getText().toString());
			}
			//Check if the values are present and then populate them
			if(!houseNumberEdit.getText().toString().isEmpty()){
				detailsJson.put("numberid",
						houseNumberEdit.getText().toString());

			}
			//Adding ASHA in family mapping
			detailsJson.put("ASHA", MainActivity.getInstance2().getAnmId());

		} catch (JSONException e) {
			new ErrorLogger("JSONException family data save", e);
		}

		currentFamily.setAdditionalDetails(detailsJson.toString());
		currentFamily.setContactDetail(contactEdit.getText().toString());

		//Set the family Transaction details
		currentFamily.setLatLong(MainActivity.getInstance2().getLocationString());
		currentFamily.setSubcenterId(ScreeningUtils.getSubcenter());
		currentFamily.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
		currentFamily.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
		currentFamily.setTxnTime(new Date());

		// Editing reuses the transaction numbers kept in sync info for this table and individual;
		// a new record takes the next tablet transaction number with an individual number of 0.
		if(editMode){
			syncInfo = SyncManager.getInstance().getSyncInfo(
					tableName, 0, selectedIndividual.getId());
			currentFamily.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
			currentFamily.setIndvTxnNum(syncInfo.getIndvTxnNum());
		}
		else{
			currentFamily.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
			currentFamily.setIndvTxnNum(0);
		}

		Bundle args = new Bundle();
		// In add mode with no individual, the database write and success toast are skipped, but
		// navigation below still happens.
		if (selectedIndividual != null) {

			// save/update family object to database
			familyDao.createOrUpdate(currentFamily);
			// family created successfully
			args.putString("cphm_id", selectedIndividual.getId());
			Toast.makeText(MainActivity.getInstance2(),
					MainActivity.getInstance2().getString(R.string.saved_successfully),
					Toast.LENGTH_LONG).show();

		}

		args.putString("enrollment_date", enrollmentDateEdit.getText()
				.toString());

		// The family travels as a Parcelable, so the next screen receives the in-memory object,
		// including any unsaved values.
		args.putParcelable("family_id", currentFamily);
		MainActivity.getInstance2().showScreen(54, args);

	}

	/**
	 * Checks the date first, then the village, and returns the label of the first missing one;
	 * only the village spinner gets the error background.
	 */
	private String validateForm() {
		// check If date is Not entered
		if (enrollmentDateEdit.getText().toString().isEmpty()) {
			return getResources().getString(R.string.form_date);
		} else if (villageSpinner.getSelectedItemPosition() == 0) {
			villageSpinner.setBackgroundResource(R.drawable.textfield_selector_error);
			return getResources().getString(R.string.villageName);
		}
		return null;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_family, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		refreshAshaName();

		// Uses individuals as filled by setupViews; both the title and the mode follow from
		// whether the lookup found any row.
		if (individuals != null && !individuals.isEmpty()) {
			Objects.requireNonNull(MainActivity.getInstance2().getSupportActionBar()).setTitle(
					MainActivity.getInstance2().getResources()
							.getString(R.string.edit_family_title));
			// initialize
			selectedIndividual = individuals.get(0);
			try {
				// Set before the family is read, so edit mode holds even if the JSON below fails
				// to parse.
				editMode = true;
				currentFamily = selectedIndividual.getFamilyId();

				//Get the additional details of the family to set the values
				if (currentFamily.getAdditionalDetails() != null) {
					detailsJson = new JSONObject(
							currentFamily.getAdditionalDetails());
				}

				populateFamilyDetails();
			} catch (JSONException e) {
				new ErrorLogger("JSONException family data", e);
			}
		} else {
			Objects.requireNonNull(MainActivity.getInstance2().getSupportActionBar()).setTitle(
					MainActivity.getInstance2().getResources()
							.getString(R.string.add_family_title));
			currentFamily = new family();
			// New families get a random UUID id and record the ANM id as creator.
			currentFamily.setId(UUID.randomUUID().toString());
			currentFamily.setCreatedTime(new Date());
			currentFamily.setCreatedUser(MainActivity.getInstance2().getAnmId());
		}

		if (selectedIndividual != null) {

			// Enrollment dates are parsed as yyyy-MM-dd and created times as yyyy-MM-dd HH:mm:ss,
			// and both are shown as dd-MM-yyyy; the enrollment date wins when both exist.
			if (selectedIndividual.getEnrollmentDate() != null) {
				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				SimpleDateFormat displayFormat = new SimpleDateFormat(
						"dd-MM-yyyy");
				try {
					enrollmentDateEdit.setText(displayFormat
							.format(inputFormat.parse(selectedIndividual
									.getEnrollmentDate())));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else if (selectedIndividual.getCreatedTime() != null) {
				SimpleDateFormat inputFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat displayFormat = new SimpleDateFormat(
						"dd-MM-yyyy");
				try {
					enrollmentDateEdit.setText(displayFormat
							.format(inputFormat.parse(selectedIndividual
									.getCreatedTime())));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		// Attached after prefilling; onDateFieldClick decides whether the picker may open.
		enrollmentDateEdit.setOnClickListener(this::onDateFieldClick);
	}

	@Override
	protected void setupViews(View view) {
		// Both DAOs come from the activity's database helper.
		familyDao = MainActivity.getInstance2().getDatabaseHelper().getFamilyDao();
		RuntimeExceptionDao<individual, Integer> individualDao = MainActivity
				.getInstance2().getDatabaseHelper().getIndividualDao();

		Bundle args = getArguments();
		if (args != null && args.containsKey("cphm_id")) {
			try {
				// Queries individuals whose "id" column equals the passed id; a SQLException is
				// rethrown unchecked and stops setup.
				individuals = individualDao.queryBuilder().where()
						.eq("id", args.getString("cphm_id")).query();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		// Widgets are bound only after the lookup, so they exist before onViewCreated fills them.
		bindViews(view);
	}

	public void bindViews(View view) {
		villageSpinner = (Spinner) view.findViewById(R.id.village_name_spinner);
		ashaNameText = (TextView) view.findViewById(R.id.asha_name_spinner);
		hamletEdit = (EditText) view.findViewById(R.id.hamlet_name_edittext);
		EditText familyIdEdit = (EditText) view.findViewById(R.id.family_id_edittext);
		enrollmentDateEdit = (EditText) view.findViewById(R.id.edit_text_enrollment_form_date);

		// The family id field always shows the not-allotted text; no id is entered here.
		familyIdEdit.setText(getResources().getString(
				R.string.asha_family_id_notAlloted));

		List<String> villageList = MainActivity.getInstance2()
				.getVillageNamesWithSelect();
		// With a null or empty list no adapter is set and villageAdapter stays null, which
		// populateFamilyDetails later uses.
		if (villageList != null && !villageList.isEmpty()) {
			// initialize and set the data to spinner
			villageAdapter = new ArrayAdapter<String>(
					MainActivity.getInstance2(), R.layout.spinner_textview,
					villageList);
			villageSpinner.setAdapter(villageAdapter);
		}

		TextView subcenterSpinner = (TextView) view.findViewById(R.id.subcenter_name_spinner);

		// The subcenter name is shown read-only; when it is null the field keeps its layout text
		// and stays enabled.
		String subcenterName = ScreeningUtils.getSubcenter().getName();
		if (subcenterName != null) {
			subcenterSpinner.setText(subcenterName);
			subcenterSpinner.setEnabled(false);
		}

		TextView phcId = (TextView) view.findViewById(R.id.phc_name);

		// Shows the name of the PHC linked to the current subcenter.
		String subcenterId = ScreeningUtils.getSubcenter().getPhcId().getName();
		phcId.setText(subcenterId);
		addressText = (TextView) view.findViewById(R.id.address_det_edittext);
		houseNumberEdit = (EditText) view.findViewById(R.id.house_number_edittext);
		hofEdit = (EditText) view.findViewById(R.id.hof_edittext);
		houseTypeSpinner = (MultiSelectionSpinner) view.findViewById(R.id.house_type_spinner);
		toiletSpinner = (MultiSelectionSpinner) view.findViewById(R.id.avail_toilet_spinner);
		waterSpinner = (MultiSelectionSpinner) view.findViewById(R.id.src_drinking_spinner);
		electricitySpinner = (MultiSelectionSpinner) view.findViewById(R.id.avail_ecity_spinner);
		vehicleSpinner = (MultiSelectionSpinner) view.findViewById(R.id.moto_vechile_spinner);
		fuelSpinner = (MultiSelectionSpinner) view.findViewById(R.id.fuel_type_spinner);
		contactEdit = (EditText) view.findViewById(R.id.contact_det_edittext);
		Button saveBtn = (Button) view.findViewById(R.id.save_family_btn);
		// Each multi-select is loaded with its label array and gets this fragment as its click
		// listener; the same arrays are used for the code mapping on load and save.
		String serverTextValues[] = getResources().getStringArray(
				R.array.house_type);
		houseTypeSpinner.setItems(serverTextValues,true);
		houseTypeSpinner.setOnClickMultiSelectListener(this);
		serverTextValues = getResources().getStringArray(
				R.array.toilet_type);
		toiletSpinner.setItems(serverTextValues,true);
		toiletSpinner.setOnClickMultiSelectListener(this);
		serverTextValues = getResources().getStringArray(
				R.array.drinking_water_type);
		waterSpinner.setItems(serverTextValues,true);
		waterSpinner.setOnClickMultiSelectListener(this);
		serverTextValues = getResources().getStringArray(
				R.array.electricity_type);
		electricitySpinner.setItems(serverTextValues,true);
		electricitySpinner.setOnClickMultiSelectListener(this);
		serverTextValues = getResources().getStringArray(
				R.array.vehicle_type);
		vehicleSpinner.setItems(serverTextValues,true);
		vehicleSpinner.setOnClickMultiSelectListener(this);
		serverTextValues = getResources().getStringArray(
				R.array.fuel_type);
		fuelSpinner.setItems(serverTextValues,true);
		fuelSpinner.setOnClickMultiSelectListener(this);
		hofEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit clears an error background on the head-of-family field.
				hofEdit.setBackgroundResource(R.drawable.textfield_selector);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}
		});

		contactEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Any edit clears an error background on the contact field.
				contactEdit.setBackgroundResource(R.drawable.textfield_selector);
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
									  int before, int count) {
				// Every text change runs the mobile prefix check on the contact field.
				InputValidator.enforceMobilePrefix(contactEdit, MainActivity.getInstance2());
			}
		});

		saveBtn.setOnClickListener(this::onSaveClick);

	}

	@Override
	public void onClick(View view) {
		houseTypeSpinner.setOnClickMultiSelectListener(this);
		waterSpinner.setOnClickMultiSelectListener(this);
		electricitySpinner.setOnClickMultiSelectListener(this);
		fuelSpinner.setOnClickMultiSelectListener(this);
		toiletSpinner.setOnClickMultiSelectListener(this);
		vehicleSpinner.setOnClickMultiSelectListener(this);
	}
}
