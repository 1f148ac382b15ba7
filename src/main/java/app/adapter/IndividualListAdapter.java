/*
 * Fills a list with one row per individual: serial number, underlined name, health ID, adhar ID,
 * gender, date of birth, approximate age, marital status, health insurance and residence. A new
 * row is inflated on every call, so nothing carries over between positions. Gender and marital
 * status are stored as keys. They are shown by finding the key's index in one string array and
 * showing the item at that index in a matching display array. Tapping the name opens the
 * individual's dialog in AshaFamilyFragment.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.records.IndividualListItem;

import app.util2.ScreeningUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import app.help.AshaFamilyFragment;

public class IndividualListAdapter extends BaseAdapter implements View.OnClickListener{
	
	ArrayList<IndividualListItem> records;
	private static LayoutInflater inflater = null;
	Context context;
	private String keyword;


	int index = 0;

	public static class ViewHolder {
		private TextView serialNumberView;

		private TextView nameView;

		private TextView healthIdView;

		private TextView genderView;

		private TextView dobLabelView;

		private TextView ageApproxView;

		private TextView maritalStatusView;

		private TextView healthInsuranceView;

		private TextView residenceView;

		private TextView adharIdView;

		private TextView editView;
	}

	public IndividualListAdapter(MainActivity context, ArrayList<IndividualListItem> records, String keyword) {
		this.context = context;
		this.records = records;
		this.keyword = keyword;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return records.size();
	}

	/**
	 * Returns the position itself, not the record at it.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		
		// convertView is ignored and a fresh row is inflated each time, so the holder set and read
		// back here is always the one just built.
		View row = inflater.inflate(R.layout.addindividual_row, null);
		ViewHolder	holder = new ViewHolder();
		
		holder.editView = (TextView)row.findViewById(R.id.individual_edit);
		holder.serialNumberView = (TextView)row.findViewById(R.id.serialnumber);
		holder.nameView = (TextView)row.findViewById(R.id.individual_name);
		holder.healthIdView = (TextView)row.findViewById(R.id.individual_healthid);
		holder.adharIdView = (TextView)row.findViewById(R.id.individual_adharid);
		holder.genderView = (TextView)row.findViewById(R.id.individual_gender);
		holder.dobLabelView = (TextView)row.findViewById(R.id.individual_dob_lbl);
		holder.ageApproxView = (TextView)row.findViewById(R.id.individual_ageapprox);
		holder.maritalStatusView = (TextView)row.findViewById(R.id.individual_maritalstatus);
		holder.healthInsuranceView = (TextView)row.findViewById(R.id.individual_health_insurance);
		holder.residenceView = (TextView)row.findViewById(R.id.individual_residence);
		
		row.setTag(holder);

		
		holder = (ViewHolder)row.getTag();
		
		// Serial numbers are one-based: position 0 shows 1.
		String serialNo = Integer.toString(position+1);
		holder.serialNumberView.setText(serialNo);
		// OR-ing in the underline flag keeps the view's other paint flags.
		holder.nameView.setPaintFlags(holder.nameView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		holder.nameView.setText(records.get(position).getName());
		holder.healthIdView.setText(records.get(position).getHealthId());
		int indexInArray = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.genderNames_key, records.get(position).getGender());
		holder.genderView.setText(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.genderNames, indexInArray));
		holder.adharIdView.setText(records.get(position).getAdharId());
		// A missing birth date shows as empty; otherwise it is formatted as day, month and year
		// joined by dashes.
		if(records.get(position).getDob() == null)
			holder.dobLabelView.setText("");
		else
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			String reportDate = dateFormat.format(records.get(position).getDob());
			holder.dobLabelView.setText(reportDate);
		}
		holder.ageApproxView.setText(records.get(position).getAgeApprox());
		// Marital status is looked up only when present; otherwise the fresh row keeps its layout
		// text.
		if(records.get(position).getMaritalStatus() != null && !records.get(position).getMaritalStatus().isEmpty()){
			indexInArray = ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.maritalStatus_key, records.get(position).getMaritalStatus());
			holder.maritalStatusView.setText(ScreeningUtils.getArrayItem(MainActivity.getInstance2(), R.array.maritalStatus, indexInArray));
		}
		String insuranceType = records.get(position).getHealthInsurance();
		// A null insurance type is treated as empty so the equalsIgnoreCase checks cannot throw.
		// The two known types, matched ignoring case, show localised labels, and any other value
		// is shown as stored.
		if(insuranceType == null)
			insuranceType = "";

		if(insuranceType.equalsIgnoreCase("Government"))
			holder.healthInsuranceView.setText(MainActivity.getInstance2().getString(R.string.government));
		else if(insuranceType.equalsIgnoreCase("Private"))
			holder.healthInsuranceView.setText(MainActivity.getInstance2().getString(R.string.Private));
		else
			holder.healthInsuranceView.setText(records.get(position).getHealthInsurance());
		
		// Residence is shown only when it is set and has no dash.
		if(records.get(position).getResidence() != null && !records.get(position).getResidence().contains("-"))
			holder.residenceView.setText(records.get(position).getResidence());
		
		
		holder.nameView.setOnClickListener(new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			// The record is read again at click time, using the position kept when the row was
			// built.
			String id = records.get(position).getIndividualId();
			AshaFamilyFragment.getInstance().showIndividualDialog(true, id, "", records.get(position).getAdharId());
		}
		});
		return row;
	}

	@Override
	public void onClick(View v) {

	}

}
