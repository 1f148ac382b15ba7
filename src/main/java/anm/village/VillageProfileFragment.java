/*
 * Shows the current subcenter's village population list and a list of ANM contacts with call
 * buttons. setupViews first fetches the subcenter profile DAO. loadAnms then fills anmList from
 * that DAO, and setupViews2 builds the village rows and attaches VillageAdapter over anmList.
 * Calls go through the shared phoneNumber field: a row's click listener sets it, callAnm asks for
 * CALL_PHONE if needed, and callPhone dials it either at once or from onRequestPermissionsResult
 * under request code 1001.
 */
package anm.village;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.fragments.BaseFormFragment;
import app.records.Referral;
import app.util2.ScreeningUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

public class VillageProfileFragment extends BaseFormFragment  {
	
	private LinearLayout dashboardLayout;
	private TextView contactLabel;
	private RecyclerView villageList;
	/**
	 * Maps village name to count; setupViews2 replaces it with whatever loadVillagePopulations
	 * returns, which may be null.
	 */
	HashMap<String,Integer> villageCounts=new HashMap<>();
	/**
	 * Built by loadAnms and read by VillageAdapter by position; holds only entries whose name is
	 * non-empty.
	 */
	List<Referral> anmList ;
	List<subcenter_profile> subcenterProfiles;
	RuntimeExceptionDao<subcenter_profile,Integer> subcenterDao;
	/**
	 * The number callPhone dials. onBindViewHolder and each row's click listener write it, so it
	 * holds the last tapped row's number when the permission result arrives.
	 */
	String phoneNumber;

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.village_profile, container, false);
	}

	@Override
	protected void setupViews(View v) {

		// The DAO must be set before loadAnms queries it. loadAnms must run before setupViews2,
		// because setupViews2 decides from anmList whether to attach the adapter.
		subcenterDao= MainActivity.getInstance2().getDatabaseHelper().getSubcenterProfileDao();
		loadAnms();
		setupViews2(v);

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// 1001 is the request code callAnm uses. The call is placed only when CALL_PHONE is the
		// first permission and it was granted; a denial does nothing.
		if(requestCode==1001){
			if(permissions.length > 0 && grantResults.length > 0
					&& permissions[0].equals(Manifest.permission.CALL_PHONE) && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				callPhone();
		}
	}
	public void callPhone(){

		Intent intent = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL places the call directly and needs the CALL_PHONE permission, which is why
		// callAnm checks it first.
		intent.setData(Uri.parse("tel:" + phoneNumber));
		startActivity(intent);
	}
	/**
	 * Draws the text in white onto a bitmap of fixed height 40, centred and wrapped to width, over
	 * a background filled with color; lines below that height are cut off. onBindViewHolder passes
	 * one initial letter and width 50, which gives a 50 by 40 avatar.
	 */
	public Bitmap createTextBitmap(String text, int width, int color) {
		TextPaint textPaint = new TextPaint(
				Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(MainActivity.getInstance().getResources().getColor(R.color.white));
		textPaint.setTextSize(MainActivity.getInstance().getResources().getDimension(R.dimen.text_size));
		StaticLayout staticLayout = new StaticLayout(text, textPaint, width,
				Layout.Alignment.ALIGN_CENTER, 1, 0, false);

		Bitmap bitmap = Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint(
				Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		// The whole bitmap is filled with the background colour before the text is drawn on top.
		canvas.drawPaint(p);
		// Calls need to be balanced out.
		canvas.save();

		// Get the offset right if you want to draw in different areas

		canvas.translate(0, 0);

		// Draw your layout
		staticLayout.draw(canvas);
		// Undoing the translation so that next time you draw, it doesn't have
		// the
		// same offset
		canvas.restore();
		return bitmap;
	}

	public void setupViews2(View v) {

		dashboardLayout = (LinearLayout) v
				.findViewById(R.id.home_dashboard_layout);

		villageCounts = MainActivity.getInstance2().loadVillagePopulations();
		// A null or empty result adds no rows and leaves the dashboard layout as inflated.
		if (villageCounts != null && villageCounts.size() > 0) {

			for (String i : villageCounts.keySet()) {

				TextView tv = new TextView(MainActivity.getInstance());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(0, 0, 0, 8);
                tv.setPadding(10,0,0,0);
				tv.setLayoutParams(params);
				tv.setTextSize(16.0f);
				tv.setTextColor(MainActivity.getInstance().getResources().getColor(R.color.black_85));
				// Each row reads the name, a tab, then the count in brackets, for example name
				// followed by "\t (120)".
				String s=i+"\t"+" ("+villageCounts.get(i)+")";
				if(s.length()>0)
					tv.setText(s);
				dashboardLayout.addView(tv);
			}

		}
		contactLabel = (TextView) v.findViewById(R.id.anm_contact_label);
		villageList = (RecyclerView) v.findViewById(R.id.village_recycler_view);
		LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.getInstance());
		villageList.setLayoutManager(layoutManager);
		// The adapter is attached only when there are contacts; otherwise the label is hidden and
		// the list has no adapter.
		if(anmList!=null && anmList.size()>0) {
			contactLabel.setVisibility(View.VISIBLE);
			VillageAdapter ira = new VillageAdapter();
			villageList.setAdapter(ira);
		}
		else
		{
			contactLabel.setVisibility(View.GONE);
		}

	}
	
	public void loadAnms(){
		anmList = new ArrayList<>();
		// With no subcenter or an empty id, the query is skipped and anmList stays empty.
		if (ScreeningUtils.getSubcenter() != null &&
				ScreeningUtils.getSubcenter().getId() != null &&
				ScreeningUtils.getSubcenter().getId().length() > 0) {
			String subcentreId = ScreeningUtils.getSubcenter().getId();
		try {
				// Selects this subcenter's rows that have type_of_update 1 and an ind_state that
				// is null or anything but 2.
				subcenterProfiles =	subcenterDao.queryBuilder()
						.where().eq("type_of_update", 1)
						.and().raw("( ind_state IS NULL OR ind_state != 2)")
						.and().eq("subcenter_id",subcentreId).query();
				for(int i=0;i<subcenterProfiles.size();i++){
					subcenter_profile s = subcenterProfiles.get(i);
					Referral r = new Referral();
					if (s.getData() != null) {
						// Each row's data is a JSON object: anmName becomes the label, anmId the
						// note, and anmPhone the alias, which is the number shown and dialled.
						JSONObject j = new JSONObject(s.getData());

						if (j.has("anmName"))
							r.setLabel(j.optString("anmName"));
						if (j.has("anmId"))
							r.setNote(j.optString("anmId"));
						if (j.has("anmPhone"))
							r.setAlias(j.optString("anmPhone"));
						// Rows with null data or without a name are left out.
						if (r.getLabel() != null && r.getLabel().length() > 0) {
							anmList.add(r);

						}
					}
				}
			} catch (SQLException e) {
				// Database errors leave setupViews as unchecked exceptions.
				throw new RuntimeException(e);
			} catch (JSONException e) {
				// Malformed JSON on one row ends the loop: rows already parsed stay in anmList,
				// and later rows are not read.
				new ErrorLogger("JSONException subcenter_profile ANM Data",e);
			}
		}
	}

	class VillageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.village_row,parent, false);
			return new VillageRowHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			VillageRowHolder rowHolder = (VillageRowHolder) holder;
			phoneNumber = null;
			Referral r = anmList.get(position);
			if (r.getLabel() != null && r.getLabel().length() > 0) {
				String name = r.getLabel();
				rowHolder.nameView.setText(name);
				String l=String.valueOf(name.charAt(0));
				Bitmap bitmap;
				// Even positions get asha1Color and odd ones asha2Color, so rows 0, 2 and 4 share
				// one colour.
				if(position%2==0){
					 bitmap=createTextBitmap(l, 50, MainActivity.getInstance().getResources().getColor(R.color.asha1Color));
				}
				else {
					bitmap=createTextBitmap(l, 50, MainActivity.getInstance().getResources().getColor(R.color.asha2Color));
				}

				if(bitmap!=null){
					rowHolder.photoView.setImageBitmap(bitmap);

				}
			}
			if (r.getAlias() != null && r.getAlias().length() > 0) {
				rowHolder.contactView.setText(r.getAlias());
			} else {
				// Without a number, the call button is hidden.
				rowHolder.callButton.setVisibility(View.INVISIBLE);
			}
			
			// The number is taken from the displayed text rather than from the record.
			phoneNumber = rowHolder.contactView.getText().toString();
			// Each row calls its own number, not the one bound last.
			final String rowNumber = phoneNumber;
			rowHolder.callButton.setOnClickListener(view -> {
				phoneNumber = rowNumber;
				callAnm(view);
			});
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public int getItemCount() {
			return anmList.size();
		}

		class VillageRowHolder extends  RecyclerView.ViewHolder {
			private TextView nameView;
			private TextView contactView;
			private CircleImageView photoView;
			private ImageButton callButton;

			/**
			 * Looks up the four row views once per holder, so binding does not search the layout
			 * again.
			 */
			public VillageRowHolder(View itemView) {
				super(itemView);
				nameView = (TextView) itemView.findViewById(R.id.ind_name);
				contactView = (TextView) itemView.findViewById(R.id.indi_contact_no);
				photoView = (CircleImageView) itemView.findViewById(R.id.ind_photo);
				callButton = (ImageButton) itemView.findViewById(R.id.call_button);

			}
		}
		private void callAnm(final View v){
			// If the permission is not granted, the result arrives in onRequestPermissionsResult
			// with code 1001, which dials the phoneNumber set by the click listener.
			if (ContextCompat.checkSelfPermission(getContext(),
					Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				VillageProfileFragment.this.requestPermissions(
						new String[]{Manifest.permission.CALL_PHONE},1001);
			} else {
				callPhone();
			}
		}
	}

}
