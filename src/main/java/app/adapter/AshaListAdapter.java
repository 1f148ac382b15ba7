/*
 * Shows the ASHA records under one key of a shared map as rows of name, ID and phone, and lets the
 * user edit or delete them through the owning fragment. The second and third constructors take
 * `records` from `recordsByKey`, so rows removed here also leave the map's list. getCount drops
 * nameless records before counting. getView binds a row and reports the count to the fragment.
 * Edit sends the row's text to the fragment, and delete sends it the shortened list and asks it to
 * redraw.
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
import android.widget.TextView;

import app.model.AshaRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.subcenter_profile;

import app.help.AshaSubcenterFragment;

public class AshaListAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList<AshaRecord> allRecords = new ArrayList<AshaRecord>();
	/**
	 * The list the rows are drawn from. getCount and deleteRecord remove from it in place, so when
	 * it came from recordsByKey the map's list shrinks too.
	 */
	private ArrayList<AshaRecord> records = new ArrayList<AshaRecord>();
	/**
	 * Static, so every adapter instance shares one inflater, and each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;

	private Context context;
	private AshaSubcenterFragment callback;
	private LinkedHashMap<String, ArrayList<AshaRecord>> recordsByKey;
	private String name, id, phone;
	private boolean isNew = false;
	private subcenter_profile profile;
	private Handler handler = new Handler();
	private ArrayAdapter<CharSequence> spinnerAdapter;
	private ArrayList<Object> items;
	private String subcenterId;
	private LinkedHashMap<String, String> labels;
	private String key;

	/**
	 * Holds the child views of one row and is stored as the row's tag, so a recycled row skips
	 * findViewById.
	 */
	public static class ViewHolder {
		public TextView nameView;
		public TextView idView;
		public TextView phoneView;
		public ImageButton editButton;
		public ImageButton deleteButton;
	}

	public AshaListAdapter(MainActivity context, AshaSubcenterFragment callback, ArrayList<AshaRecord> records) {
		this.context = context;
		this.callback = callback;
		this.records = records;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public AshaListAdapter(MainActivity context, LinkedHashMap<String, ArrayList<AshaRecord>> recordsByKey, ArrayAdapter<CharSequence> spinnerAdapter,
			ArrayList<Object> items, AshaSubcenterFragment callback, LinkedHashMap<String, String> labels, String key) {

		this.context = context;
		LinkedHashMap<String, ArrayList<AshaRecord>> records = new LinkedHashMap<String, ArrayList<AshaRecord>>();
		this.recordsByKey = recordsByKey;
		this.items = items;
		this.callback = callback;
		this.spinnerAdapter = spinnerAdapter;
		this.labels = labels;
		this.key = key;
		this.records = recordsByKey.get(key);
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public AshaListAdapter(MainActivity context, AshaSubcenterFragment callback, LinkedHashMap<String, ArrayList<AshaRecord>> recordsByKey, String name, String id, String phone,
			String villageName, String key, String subcenterId, subcenter_profile profile, boolean isNew) {

		this.context = context;
		this.callback = callback;
		LinkedHashMap<String, ArrayList<AshaRecord>> records = new LinkedHashMap<String, ArrayList<AshaRecord>>();
		this.recordsByKey = recordsByKey;
		this.name = name;
		this.id = id;
		this.phone = phone;
		this.key = key;
		this.subcenterId = subcenterId;
		this.profile = profile;
		this.isNew = isNew;

		// The map's list is used only when the key is present and holds at least one record;
		// otherwise this adapter keeps its own empty list.
		if (recordsByKey.containsKey(key) && !(this.recordsByKey.get(key).size() <= 0))
			this.records = this.recordsByKey.get(key);
		
		// When isNew is false, the given name, ID and phone are added as a record. With an empty
		// village name the key takes the village slot and the next slot is empty; otherwise the
		// village name and the key fill those two slots.
		if (!this.isNew) {

			if (villageName.isEmpty()) {
				this.records.add(new AshaRecord(name, id, phone, this.subcenterId, key, "", profile.getIndState(), profile.getApprovalStatus()));
			} else {
				this.records.add(new AshaRecord(name, id, phone, this.subcenterId, villageName, key, profile.getIndState(), profile.getApprovalStatus()));
			}
		}
		// A key mapped to an empty list now points to this adapter's list, which holds the record
		// just added; a key that is absent stays out of the map.
		if (recordsByKey.containsKey(key) && this.recordsByKey.get(key).size() <= 0)
			this.recordsByKey.put(key, this.records);

		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// A record whose name is empty is removed before the list takes its count, so the rows
		// drawn and the count agree.
		for (int i = records.size() - 1; i >= 0; i--)
			if (records.get(i).getName().equals(""))
				records.remove(i);
		return records.size();
	}

	/**
	 * Returns null for an empty list instead of indexing into it.
	 */
	public Object getItem(int position) {

		if (records.size() == 0)
			return null;
		else
			return records.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every field is written, an empty one as empty, so a recycled row keeps no text of the record
	 * it showed before.
	 */
	private void bindRow(View row, ViewHolder holder, int position, ArrayList<AshaRecord> records) {

		if (records != null && !records.isEmpty()) {

			if (records.get(position) != null) {

				holder.nameView.setText(records.get(position).getName());
				holder.idView.setText(records.get(position).getId());
				holder.phoneView.setText(records.get(position).getPhone());
			}
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		final View row;
		final ViewHolder holder;

		// Only a null convertView is inflated; a recycled row reuses the holder kept in its tag.
		if (convertView == null) {
			row = inflater.inflate(R.layout.add_asha_row, null);
			holder = new ViewHolder();

			holder.nameView = (TextView)row.findViewById(R.id.asha_name);
			holder.idView = (TextView)row.findViewById(R.id.asha_id);
			holder.phoneView = (TextView)row.findViewById(R.id.asha_phone);
			holder.editButton = (ImageButton)row.findViewById(R.id.icon_asha_edit);
			holder.deleteButton = (ImageButton)row.findViewById(R.id.icon_asha_delete);

			row.setTag(holder);

		} else {
			row = convertView;
			holder = (ViewHolder)row.getTag();
		}
		bindRow(row, holder, position, records);
		// The fragment's ASHA count is pushed again on every row draw, so it tracks any removal
		// getCount made.
		callback.setAshaCount(records.size());

		// Listeners are set again on every bind because a recycled row now stands for a different
		// position, and each lambda keeps the position it was bound at.
		holder.deleteButton.setOnClickListener(v -> confirmDelete(position, v));

		holder.editButton.setOnClickListener(v -> editRecord(holder, position, v));

		row.setTag(holder);
		return row;
	}

	/**
	 * Sends the text as shown in the row, not the stored record, together with the row position.
	 */
	private void editRecord(ViewHolder holder, int position, View v) {
		String name = holder.nameView.getText().toString();
		String id = holder.idView.getText().toString();
		String phone = holder.phoneView.getText().toString();
		callback.showEditAshaDialog(name, id, phone, position);
	}

	/**
	 * Removes the record found at the kept position, then passes the same list object to the
	 * fragment and asks it to redraw. On an empty list nothing is removed, but the fragment is
	 * still told and the dialog is closed.
	 */
	private void deleteRecord(int position, DialogInterface dialog, int which) {

		if (!records.isEmpty()) {
			records.remove(records.get(position));
		}
		callback.setAshaEntryList(records);
		callback.refreshAshaList();
		dialog.cancel();
	}

	private void confirmDelete(int position, View v) {

		// The dialog is built on the activity from getInstance2, not on the stored context.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
		builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
		builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.delete_record));

		builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, which) -> deleteRecord(position, dialog, which));

		builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, which) -> cancelDialog(dialog, which));

		AlertDialog alert = builder.create();
		alert.show();
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	@Override
	public void onClick(View v) {

	}
}
