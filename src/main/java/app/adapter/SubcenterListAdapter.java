/*
 * Lists one row per key of subcentersByVillage, in the order the keys had when the adapter was
 * built, showing village name, population and approval status. bindRow takes the name from a
 * matching villageAdapter entry or from the row's first record and sets the status through
 * setStatus. Once, when a bind's position equals lastIndex, it sums every row's population and
 * derives the targets it sends to the fragment. The status text decides what the row's buttons do:
 * detail, edit and delete act only when it reads pending or approved. Delete asks for
 * confirmation, asks the fragment to mark the village, and changes the row's text to delete
 * pending.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.AshaRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.subcenter_profile;

import app.help.SubcenterProfileFragment;

import logging.ErrorLogger;

public class SubcenterListAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Maps each village name to its records; only the first record of each list is read for
	 * population, names and status.
	 */
	private LinkedHashMap<String, ArrayList<AshaRecord>> subcentersByVillage;
	private subcenter_profile profile;
	private ArrayList<String> pendingNames = new ArrayList<>();
	private ArrayList<String> approvedNames = new ArrayList<>();

	private Handler handler = new Handler();
	private static LayoutInflater inflater = null;

	Context context;
	private ArrayAdapter<CharSequence> villageAdapter;
	private SubcenterProfileFragment callback;
	private LinkedHashMap<String, String> statusMap;

	/**** Population Target Computation ****/
	private int totalPopulation = 0;
	private int householdTarget = 0;
	private int ashaTarget = 0;
	private int anmTarget = 0;

	/**
	 * Index from which populations still need adding. It starts at 0 and is set to the row count
	 * after bindRow's single summing pass, so the total is built once per adapter.
	 */
	int lastIndex = 0;

	/**
	 * Keys of subcentersByVillage copied once at construction; each position indexes into this
	 * array.
	 */
	public String[] subcenterNames;
	ArrayList<Object> items;

	public SubcenterListAdapter(MainActivity context, LinkedHashMap<String, ArrayList<AshaRecord>> subcentersByVillage, SubcenterProfileFragment callback,
			ArrayAdapter<CharSequence> adapter, ArrayList<String> pendingNames, ArrayList<String> approvedNames, subcenter_profile profile) {

		this.context = context;
		this.subcentersByVillage = subcentersByVillage;
		this.subcenterNames = subcentersByVillage.keySet().toArray(new String[subcentersByVillage.size()]);
		this.villageAdapter = adapter;
		this.callback = callback;
		this.pendingNames = pendingNames;
		this.approvedNames = approvedNames;
		this.profile = profile;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SubcenterListAdapter(MainActivity context, LinkedHashMap<String, ArrayList<AshaRecord>> subcentersByVillage, ArrayAdapter<CharSequence> adapter,
			ArrayList<Object> items, SubcenterProfileFragment callback, LinkedHashMap<String, String> statusMap, subcenter_profile profile) {
		this.context = context;
		LinkedHashMap<String, ArrayList<AshaRecord>> records = new LinkedHashMap<String, ArrayList<AshaRecord>>();
		this.subcentersByVillage = subcentersByVillage;
		this.callback = callback;
		this.subcenterNames = subcentersByVillage.keySet().toArray(new String[subcentersByVillage.size()]);
		this.villageAdapter = adapter;
		this.items = items;
		this.statusMap = statusMap;
		this.profile = profile;

		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return subcentersByVillage.size();
	}

	@Override
	public Object getItem(int position) {
		if (subcentersByVillage.size() == 0)
			return null;
		else
			return subcentersByVillage.get(subcenterNames[position]);
	}

	public static class ViewHolder {
		public TextView villageName;
		public TextView population;
		public TextView approvalStatus;
		public LinearLayout rowLayout;
		public ImageButton editButton;
		public ImageButton deleteButton;
	}

	/**
	 * The match flag is a local copy: it is set true here when the name is found in villageAdapter
	 * and then passed on to setStatus.
	 */
	private void bindRow(ViewHolder holder, int position, boolean match, ArrayList<AshaRecord> records) {

		String subcenterName = "";

		if (subcenterNames != null && subcenterNames.length > 0) {
			subcenterName = subcenterNames[position];
			if (subcenterName != null && subcenterName != null) {

				// The first adapter entry equal to the key, ignoring case, is shown in the
				// adapter's own spelling.
				for (int i = 0; i < villageAdapter.getCount(); i++) {
					String varVillageName = villageAdapter.getItem(i).toString();
					if (varVillageName.equalsIgnoreCase(subcenterName)) {
						holder.villageName.setText(varVillageName);
						match = true;
						break;
					}
				}
			}
		}
		String population = "0";

		if (records != null && records.size() > 0) {

			// An empty population shows as 0, and the village name stays as set by the adapter
			// match.
			if (records.get(0).getPopulation().equalsIgnoreCase("")) {
				holder.population.setText("0");
				setStatus(holder, position, records, match);
			} else {
				holder.population.setText(records.get(0).getPopulation());

				// A village of type Other that has its own name shows as that name followed by the
				// type in brackets, as in Name(Other). With no such name, neither the name nor the
				// status is set from the record.
				if (records.get(0).getVillageName().equalsIgnoreCase("Other")) {

					String name = records.get(0).getOtherVillageName();
					String type = records.get(0).getVillageName();
					if (records.get(0).getOtherVillageName() != null && !records.get(0).getOtherVillageName().contentEquals("")) {
						holder.villageName.setText(records.get(0).getOtherVillageName() + "(" + records.get(0).getVillageName() + ")");
						setStatus(holder, position, records, match);
					}
				} else {
					holder.villageName.setText(records.get(0).getVillageName());
					setStatus(holder, position, records, match);
				}

				population = records.get(0).getPopulation();
			}

		}
		// When position equals lastIndex, the population of this row and of every later row is
		// added, drawn or not. Rows are never added again. Text that is not a number is logged and
		// counted as 0.
		if (lastIndex == position) {
			for (int i = position; i < subcenterNames.length; i++) {
				ArrayList<AshaRecord> rowRecords = subcentersByVillage.get(subcenterNames[i]);
				String rowPopulation = "0";
				if (rowRecords != null && rowRecords.size() > 0 && !rowRecords.get(0).getPopulation().equalsIgnoreCase(""))
					rowPopulation = rowRecords.get(0).getPopulation();
				try {
					totalPopulation = totalPopulation + Integer.parseInt(rowPopulation);
				} catch (NumberFormatException ne) {
					new ErrorLogger("NumberFormat Exception population", ne);
				}
			}
			lastIndex = subcenterNames.length;
		}
		// The targets are recomputed and sent on every bind from the running total. With rows of
		// "100", "" and "abc" the total is 100, so households are (int)(100 × 0.37) = 37, ASHA 37
		// / 20 = 1 and ANM 100 / 5 = 20.
		householdTarget = computeHouseholdTarget(totalPopulation);
		ashaTarget = computeAshaTarget(householdTarget);
		anmTarget = computeAnmTarget(totalPopulation);

		callback.setPopulationCounts(totalPopulation, householdTarget, ashaTarget, anmTarget);
	}

	private void setStatus(ViewHolder holder, int position, ArrayList<AshaRecord> records, boolean match) {

		int approvalStatus = -1;
		// A type of update of 1 overrides any approval status: the row reads delete pending and
		// cannot be clicked.
		int typeOfUpdate = records.get(0).getTypeOfUpdate();

		approvalStatus = records.get(0).getApprovalStatus();

		if (typeOfUpdate == 1) {
			holder.approvalStatus.setText(context.getResources().getString(R.string.subcenter_approval_status_delete_pending));
			holder.rowLayout.setClickable(false);
		} else if (approvalStatus == 2) {
			holder.approvalStatus.setText(context.getResources().getString(R.string.subcenter_approval_status_approved));
			holder.rowLayout.setClickable(true);
		} else if (approvalStatus == 1) {

			holder.approvalStatus.setText(context.getResources().getString(R.string.subcenter_approval_status_pending));

			holder.rowLayout.setClickable(true);
		}
			
		else {
			holder.approvalStatus.setText(context.getResources().getString(R.string.subcenter_approval_status_denied));
			holder.rowLayout.setClickable(false);
		}
	}

	/**
	 * Integer division drops the remainder: 24 people give an ANM target of 4.
	 */
	private int computeAnmTarget(int totalPopulation) {
		return totalPopulation / 5;
	}

	/**
	 * Integer division drops the remainder: 39 households give an ASHA target of 1.
	 */
	private int computeAshaTarget(int houseHoldTotal) {
		return houseHoldTotal / 20;
	}

	/**
	 * Multiplies as a float and truncates toward zero: 1000 people give 370 households.
	 */
	private int computeHouseholdTarget(int populationTotal) {
		return (int)((float)populationTotal * 0.37f);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final View row;
		final ViewHolder holder;
		// A row is inflated on every call and convertView is ignored, so each row starts from its
		// layout defaults before binding.
		row = inflater.inflate(R.layout.addsubcenterprofile_row_new, null);
		holder = new ViewHolder();

		holder.villageName = (TextView)row.findViewById(R.id.village_name);
		holder.population = (TextView)row.findViewById(R.id.village_population);
		holder.approvalStatus = (TextView)row.findViewById(R.id.approval_status);
		holder.rowLayout = (LinearLayout)row.findViewById(R.id.ll_subcenter);
		holder.editButton = (ImageButton)row.findViewById(R.id.edit_subcenter);
		holder.deleteButton = (ImageButton)row.findViewById(R.id.delete_subcenter);

		row.setTag(holder);
		boolean match = false;
		ArrayList<AshaRecord> records = new ArrayList<>();
		// The list may be null when the name maps to nothing; bindRow then skips the record fields
		// but still updates the totals.
		records = (ArrayList<AshaRecord>)getItem(position);
		bindRow(holder, position, match, records);

		holder.villageName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Detail opens only while the status text reads pending or approved, compared with
				// the localised strings ignoring case. It receives the row's current name,
				// population text and position.
				if (holder.approvalStatus.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.subcenter_approval_status_pending))
						|| holder.approvalStatus.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.subcenter_approval_status_approved)))
					callback.openVillageDetail(holder.villageName.getText().toString(), holder.population.getText().toString(), position);
			}
		});

		holder.editButton.setOnClickListener(v -> onEditClick(holder, v));
		holder.deleteButton.setOnClickListener(v -> onDeleteClick(holder, v));

		row.setTag(holder);
		return row;
	}

	private void onEditClick(ViewHolder holder, View sender) {

		// Applies the same status check as the detail click and sends the shown name and
		// population.
		if (holder.approvalStatus.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.subcenter_approval_status_pending))
				|| holder.approvalStatus.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.subcenter_approval_status_approved))) {
			callback.showEditVillageDialog(holder.villageName.getText().toString(), holder.population.getText().toString());
		}
	}

	private void onDeleteClick(ViewHolder holder, View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
		builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
		builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.delete_record));

		builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The status is checked when Yes is pressed, not when the dialog opened. Once
				// marked, the text reads delete pending, so edit, detail and a second delete on
				// this row do nothing until it is bound again.
				if (holder.approvalStatus.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.subcenter_approval_status_pending))
						|| holder.approvalStatus.getText().toString()
								.equalsIgnoreCase(context.getResources().getString(R.string.subcenter_approval_status_approved))) {
					callback.markVillageAsSynced(holder.villageName.getText().toString());

					holder.approvalStatus.setText(context.getResources().getString(R.string.subcenter_approval_status_delete_pending));

				}
				dialog.cancel();
			}
		});

		// No only closes the dialog.
		builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {

	}

}
