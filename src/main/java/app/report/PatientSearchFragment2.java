/*
 * Builds a paged, filterable table of patients whose follow-up and screening tasks fell due in a
 * window before today, with a count for each category. bindViews wires the spinners, name box,
 * category tabs and paging links, then starts LoadPatientsTask. Its background step runs
 * loadFollowUpRows and/or loadScreeningRows, which append row maps to the shared patientList and
 * set the category counters. onPostExecute writes the counts, redraws the header, derives the page
 * count and calls showPage, which sorts the list and hands one ten-row slice to renderPage. The
 * small protected methods near the top set the due-date window.
 */
package app.report;

import app.util.GenderFilter;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.records.FacilityLevel;

import app.util2.AppConstants;
import app.util2.FontLoader;
import app.util2.ScreenNavigator;
import app.util2.SessionPrefs;
import app.util2.ListSortKt;
import app.util2.ScreeningUtils;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.screening3.ScreeningQueryKt;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.photograph;

import logging.ErrorLogger;

/**
 * Lists the patients whose follow-ups or screenings are overdue, with filters and paging.
 */
public class PatientSearchFragment2 extends Fragment {
	/**
	 * Adapters for the village, gender and frequency spinners; the village one holds "All"
	 * followed by the village names, so its position 0 means no village filter.
	 */
	private ArrayAdapter<CharSequence> villageAdapter, genderAdapter, frequencyAdapter;
	private Context appContext;
	private EditText name;
	private Spinner genderSpinner, frequency;
	private Spinner villageSpinner, diseaseSpinner;
	private ArrayAdapter<CharSequence> diseaseAdapter;
	private ImageButton searchButton;
	private ImageButton homeButton;
	private ScrollView resultScroll;
	private TableLayout resultTable;
	private TableLayout headerTable;
	/**
	 * Set by bindViews to the inflated layout.
	 */
	View rootView;
	/**
	 * Replaced by each LoadPatientsTask in onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog progressDialog;


	/**
	 * Count labels for the five category tabs, the Back and Next links, and the "x - y Of n" range
	 * label that showPage fills.
	 */
	private TextView allcnt,prioritycnt,generalcnt,screencnt,profilecnt, nextpagetxt,prevpagetxt,patResultsInfoView;
	private LinearLayout allview,priorityview,generalview,screenview,complete_view;
	/**
	 * headerSet is the color resource used as the header row background. category is the selected
	 * tab as passed to LoadPatientsTask: 0 all rows, 1 no query, 2 follow-up rows, 3 screening
	 * rows without profiles, 4 profile rows. Both start on the first tab.
	 */
	int headerSet=R.color.nav_bar_color,category=0;
	/**
	 * Row counts per category, set by the load methods and read in onPostExecute; a counter keeps
	 * its last value when a load does not run the method that sets it.
	 */
	private int total_count=0,priorityCount1=0,genCount=0,screenCount=0,fllwUpCount=0;
	/**
	 * Zero-based index of the page on screen; every load trigger resets it to 0.
	 */
	private int page=0;
	/**
	 * pageSize is rows per page; pageNumber is the page count, ceil(rowCount / pageSize), so 23
	 * rows give 2 + 1 = 3 pages and 0 rows give 0.
	 */
	private int pageSize = 10,pageNumber=0;
	/**
	 * DAO for photograph records, queried once per rendered row for the patient's picture.
	 */
	private RuntimeExceptionDao<photograph, Integer> photoDAO;

	/**
	 * Holds the range label and the Back/Next links; hidden until the first showPage.
	 */
	private RelativeLayout nxtBcKButn;
	/**
	 * Gender spinner position: 1, 2 and 3 add gender_id 'M', 'F' and 'O' to the queries, and 0
	 * adds no gender condition.
	 */
	private int genderFilter = 0;
	/**
	 * All rows of the current load, each a map with keys such as cphm_id, UKEY, NAME, DATE, GROUP,
	 * ACTION and TYPE. Every trigger assigns a new list before starting a load, because the load
	 * methods only append.
	 */
	private ArrayList<HashMap<String, String>> patientList = new ArrayList<>();
	/**
	 * Size of patientList after the last load, used for the range label and page count.
	 */
	private int rowCount = 0;
	/**
	 * Spinner positions restored from the fragment arguments; each stays 0 when its key is absent.
	 */
	private int savedGenderPos=0,savedDiseasePos=0,savedVillagePos=0;
	private Bundle args=null;

	/**
	 * Obtained once in the constructor from MainActivity's database helper, so
	 * MainActivity.getInstance2() must be ready before this fragment is built; every raw query in
	 * the load methods runs on it.
	 */
	private SQLiteDatabase database;

	/** The frequency spinner position of this list: 2, the missed tasks (0 is this week, 1 today). */
	protected int frequencyPosition() {
		// bindViews selects this position, so when the frequency listener reports 2 the checks
		// there keep it from reopening screen 9.
		return 2;
	}

	/** Days from today to the first due date listed: the missed tasks go back 30 days. */
	protected int firstDueDay() {
		// Both load methods use this as the inclusive lower bound of the due-date window, for
		// every query except the CBAC one and the rescreen one.
		return -30;
	}

	/** Days from today to the first due date past the list: today is past the missed tasks. */
	protected int endDueDay() {
		// Exclusive upper bound of the window; both load methods first move the calendar by this
		// amount, so 0 makes the bound today's date.
		return 0;
	}

	/** The same for CBAC re-fills, which count as missed once 14 days overdue. */
	protected int cbacEndDueDay() {
		// Used only by the CBAC query in loadScreeningRows, as an exclusive upper bound with no
		// lower bound, so a CBAC task that passes the other filters is listed however long ago it
		// fell due.
		return -14;
	}

	/** The rescreen rows' due-date condition (ScreeningQueryKt). */
	protected String rescreenFilter() {
		// Passed as the first argument of ScreeningQueryKt.buildScreeningQuery for the rescreen
		// rows, which are not bounded by the calendar dates computed in this class.
		return ScreeningQueryKt.overdueFilter();
	}

	public PatientSearchFragment2() {
        // The writable database is fetched at construction, before any view exists.
        database = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.report,
				container, false);
		// Drops rows left from an earlier view of this fragment instance before the first load
		// appends new ones.
		patientList.clear();

		// The keys match those the frequency listener puts in its Bundle, and each is present only
		// when that spinner was off position 0.
		if(getArguments() != null) {
			args = getArguments();
			if(args.containsKey("genderPos")) {
				savedGenderPos = args.getInt("genderPos");
			}
			if(args.containsKey("diseasePos")) {
				savedDiseasePos = args.getInt("diseasePos");
			}
			if(args.containsKey("villagePos")) {
				savedVillagePos = args.getInt("villagePos");
			}

		}
		bindViews(v);
		// Set after bindViews, which therefore calls getActivity().getApplicationContext()
		// directly instead of reading this field.
		appContext = getActivity().getApplicationContext();
		return v;
	}

	/**
	 * Finds and configures every view, fills the spinners and restores their saved positions,
	 * attaches all listeners, and starts the first load for the current category.
	 */
	private void bindViews(View rootView) {
		this.rootView=rootView;
		photoDAO=MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
		name = (EditText) rootView.findViewById(R.id.search_Name);
		villageSpinner = (Spinner) rootView.findViewById(R.id.search_village);
		String[] results = ScreeningUtils.getVillageNames(false);
		String[] resultsWithAll = new String[results.length + 1];

		// "All" goes first, followed by the village names
		resultsWithAll[0] = "All";
		int i = 1;
		for (String res : results) {
			resultsWithAll[i++] = res;
		}

		// Only the first "--Select--" entry is removed; for names {"--Select--","A"} the array
		// goes from {"All","--Select--","A"} to {"All","A"}.
		List<String> list = new ArrayList<>(Arrays.asList(resultsWithAll));
		list.remove("--Select--");
		resultsWithAll = list.toArray(new String[0]);

		villageAdapter = new ArrayAdapter<>(
				getActivity().getApplicationContext(),
				R.layout.spinner_textview, resultsWithAll);

		villageSpinner.setAdapter(villageAdapter);
		// savedVillagePos indexes this final list, so it points at the same village only while the
		// list order is unchanged between screens.
		villageSpinner.setSelection(savedVillagePos);

		TextView search_village = (TextView)rootView.findViewById(R.id.search_disease_label);

		diseaseSpinner = (Spinner) rootView.findViewById(R.id.search_disease);

		// The load methods map a disease position to R.array.report_disease_list_key by the same
		// index, so both arrays must stay in the same order.
		diseaseAdapter = ArrayAdapter.createFromResource(
				MainActivity.getInstance2(),
				R.array.report_disease_list,
				R.layout.spinner_textview);
		diseaseSpinner.setAdapter(diseaseAdapter);
		diseaseSpinner.setSelection(savedDiseasePos);

		genderSpinner = (Spinner) rootView.findViewById(R.id.cancer_db_gender_change);
		genderAdapter = ArrayAdapter.createFromResource(
				MainActivity.getInstance2(),
				R.array.workplan_gender, R.layout.spinner_textview);

		genderSpinner.setAdapter(genderAdapter);

		// Restore the gender passed in the arguments
		if(savedGenderPos > 0 && savedGenderPos < 4) {
			genderFilter = savedGenderPos;
			genderSpinner.setSelection(savedGenderPos);
		}

		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {
				// Only stores the choice; the list is reloaded when Search or a category tab is
				// pressed.
				genderFilter = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		frequency = (Spinner) rootView.findViewById(R.id.spinner_task_frequency);

		frequencyAdapter = ArrayAdapter.createFromResource(
				MainActivity.getInstance2(),
				R.array.freq_array, R.layout.spinner_textview);

		frequency.setAdapter(frequencyAdapter);

		// Starting on this list's own position lets the listener below tell it apart from a real
		// change.
		frequency.setSelection(frequencyPosition());

		frequency .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
									   View view, int position, long id) {

				// Carries the non-zero filter positions to the next screen, which reads them back
				// in onCreateView under the same keys.
				Bundle b = new Bundle();
				if(villageSpinner.getSelectedItemPosition()!=0) {
					b.putInt("villagePos", villageSpinner.getSelectedItemPosition());
				}
				if(diseaseSpinner.getSelectedItemPosition()!=0) {
					b.putInt("diseasePos", diseaseSpinner.getSelectedItemPosition());
				}
				if(genderSpinner.getSelectedItemPosition()!=0) {
					b.putInt("genderPos", genderSpinner.getSelectedItemPosition());
				}

				// Other frequencies switch to another screen, passing the current filters
				if(position==0 && position != frequencyPosition()){
					MainActivity.getInstance2().showScreen(8, b);
				}
				if(position==1){
					MainActivity.getInstance2().showScreen(7, b);
				}
				if(position==2 && position != frequencyPosition()){
					MainActivity.getInstance2().showScreen(9, b);
				}



			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		searchButton = (ImageButton) rootView.findViewById(R.id.search_search);
		searchButton.setOnClickListener(new View
                .OnClickListener() {

			public void onClick(View v) {
				onSearchClick(v);
			}
		});

		homeButton = (ImageButton) rootView.findViewById(R.id.screen_home);
		// Home opens screen 6 without arguments.
		homeButton.setOnClickListener(PatientSearchFragment2::openHome);
        resultTable = (TableLayout) rootView.findViewById(R.id.search_patient_resultSet);
		headerTable = (TableLayout) rootView.findViewById(R.id.search_patient_resultSet_header);
		resultScroll=(ScrollView)rootView.findViewById(R.id.patient_Scroll);
		nxtBcKButn = (RelativeLayout) rootView.findViewById(R.id.individual_search_nextPage_viewgroup);
		// Stays hidden until showPage makes it visible after the first load.
		nxtBcKButn.setVisibility(View.GONE);
		prevpagetxt=(TextView)rootView.findViewById(R.id.search_result_back);
		nextpagetxt=(TextView)rootView.findViewById(R.id.search_result_next);

		prevpagetxt.setText(MainActivity.getInstance2().getResources().getString(R.string.back));
		nextpagetxt.setText(MainActivity.getInstance2().getResources().getString(R.string.next));

		prevpagetxt.setOnClickListener(this::onBackClick);

		nextpagetxt.setOnClickListener(this::onNextClick);
		patResultsInfoView=(TextView)rootView.findViewById(R.id.search_result_info);
		page=0;


		allcnt=(TextView)rootView.findViewById(R.id.all_count);
		prioritycnt=(TextView)rootView.findViewById(R.id.priority_count);
		generalcnt=(TextView)rootView.findViewById(R.id.general_count);
		screencnt=(TextView)rootView.findViewById(R.id.screen_count);
		profilecnt=(TextView)rootView.findViewById(R.id.profile_count);
		allview=(LinearLayout)rootView.findViewById(R.id.list_all_layout);
		// Each tab handler follows the same order: header color and category, then a new empty
		// patientList and page 0, then a new LoadPatientsTask for that category.
		allview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerSet=R.color.nav_bar_color;
				category=0;
				page=0;
				patientList=new ArrayList<HashMap<String, String>>();
				new LoadPatientsTask().execute(category);

			}
		});

		priorityview=(LinearLayout)rootView.findViewById(R.id.list_priority_layout);
		priorityview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerSet=R.color.oral_yellow;
				category=1;
				patientList=new ArrayList<HashMap<String, String>>();
				page=0;
				new LoadPatientsTask().execute(category);

			}
		});

		generalview=(LinearLayout)rootView.findViewById(R.id.list_general_layout);
		generalview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerSet=R.color.blue_light;
				category=2;
				patientList=new ArrayList<HashMap<String, String>>();
				page=0;
				new LoadPatientsTask().execute(category);

			}
		});

		screenview=(LinearLayout)rootView.findViewById(R.id.list_screen_layout);
		screenview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerSet=R.color.vision_green;
				category=3;
				patientList=new ArrayList<HashMap<String, String>>();
				page=0;
				new LoadPatientsTask().execute(category);
			}
		});

		complete_view=(LinearLayout)rootView.findViewById(R.id.list_complete_layout);
		complete_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				headerSet=R.color.aplpha_blue;
				category=4;
				patientList=new ArrayList<HashMap<String, String>>();
				page=0;
				new LoadPatientsTask().execute(category);

			}
		});


		// The first load uses the category field, which is 0 on a new fragment.
		new LoadPatientsTask().execute(category);



	}

	/**
	 * Opens the home screen.
	 */
	private static final void openHome(View v) {
		MainActivity.getInstance2().showScreen(
				6, null);
	}


	/**
	 * Passes the row's values to ScreenNavigator.openDiseaseScreen, turning each null string into
	 * "" first.
	 */
	private static final void openPatientDetail(String ind_id,String dueType,String ukey,String group,String action,int type,int work_flow_id,View v) {


		ScreenNavigator.openDiseaseScreen(ind_id, dueType != null?dueType:"", ukey != null?ukey:"",group != null?group:"",action != null?action:"",
				type,work_flow_id);
	}

	/**
	 * Search reloads the current category; the name, village, disease and gender filters are read
	 * from the views when the load methods run.
	 */
	private void onSearchClick(View rootView) {
		patientList = new ArrayList<>();
		page=0;

		new LoadPatientsTask().execute(category);
	}

	/**
	 * Moves back one page; from page 0 the index returns to 0 and a toast is shown without
	 * redrawing.
	 */
	private void onBackClick(View rootView) {
		page--;
		// Do we have anymore pages in that direction
		if(page < 0) {
			page=0;
			Toast.makeText(getActivity(),
					MainActivity.getInstance2().getResources()
							.getString(R.string.individual_search_screen_no_more_back_results),
					Toast.LENGTH_SHORT).show();

		} else {
			showPage();
		}
	}

	/**
	 * Moves forward one page; with pageNumber 3, a click on page 2 makes page 3, which is clamped
	 * back to 2 with a toast. showPage shows Next only when pageNumber is above 1.
	 */
	private void onNextClick(View rootView) {
		page++;
		// Do we have anymore pages in that direction
		if(page >= pageNumber) {
			page = pageNumber - 1;
			Toast.makeText(getActivity(),
					MainActivity.getInstance2().getResources()
							.getString(R.string.individual_search_screen_no_more_next_results),
					Toast.LENGTH_SHORT).show();
		} else {
			showPage();
		}
	}

	/**
	 * Updates the range label and the Back/Next visibility for the current page, then renders that
	 * page.
	 */
	private void showPage(){

		// Last row number shown, capped at rowCount: with 23 rows, page 2 gives 30 capped to 23,
		// so the label reads 21 - 23 Of 23.
		long currentEnd = (page + 1) * pageSize;
		if(currentEnd > rowCount) {
			currentEnd = rowCount;
		}
		boolean isPageWiseView=false;

		// With one page or none, the label covers every row: 1 - 7 Of 7 for 7 rows, 0 - 0 Of 0 for
		// none. Both links are hidden in that case.
		if(pageNumber > 1) {
			isPageWiseView=true;
			patResultsInfoView.setText(((page*pageSize)+1)+" - "+currentEnd+" Of "+rowCount);
			nxtBcKButn.setVisibility(View.VISIBLE);
		} else {
			//View is Not pagewise
			isPageWiseView=false;
			patResultsInfoView.setText((rowCount >0 ?1+"":0+"")+" - "+rowCount+" Of "+rowCount);
			nxtBcKButn.setVisibility(View.VISIBLE);
			prevpagetxt.setVisibility(View.GONE);
			nextpagetxt.setVisibility(View.GONE);
		}

		// On a paged view the first page hides Back, the last page hides Next and a middle page
		// shows both; with a single page these branches change nothing.
		if(page < 1 ) {
			if(isPageWiseView) {
				prevpagetxt.setVisibility(View.GONE);
				nextpagetxt.setVisibility(View.VISIBLE);
			}
		} else if(page >= pageNumber-1) {
			if(isPageWiseView) {
				prevpagetxt.setVisibility(View.VISIBLE);
				nextpagetxt.setVisibility(View.GONE);
			}
		} else {
			if(isPageWiseView) {
				prevpagetxt.setVisibility(View.VISIBLE);
				nextpagetxt.setVisibility(View.VISIBLE);
			}
		}

		// The whole list goes through ListSortKt.sortByDate on every page change and the slice is
		// taken from its result, so page boundaries follow that sorted order.
		renderPage(ListSortKt.sortByDate(patientList),page); //display the selected page to View
	}
	/**
	 * Clears the result table and adds one TableRow for each row of page pn of ld: a photo, the
	 * name with age, gender and marital status, then village, disease, action point and due date.
	 */
	private void renderPage(List<HashMap<String, String>> ld,int pn){

		resultTable.removeAllViews();
		int totalRec=pageSize;
		// Slice bounds are [pn * 10, (pn + 1) * 10), cut at ld.size(); for 23 rows, page 2 takes
		// indices 20 to 22.
		int start = pn * totalRec;
		int end = (pn+1)*totalRec;
		List<HashMap<String, String>> resultSet = new ArrayList<HashMap<String, String>>();
		for(;start<ld.size() && start<end ;start++){

			resultSet.add(ld.get(start));
		}

		for(int j=0;j<resultSet.size();j++){

			TableRow row = new TableRow(MainActivity.getInstance2());
			row.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT,90, 10));
			((TableLayout.LayoutParams)row.getLayoutParams()).setMargins(10, 0, 10, 10);

			final String ind_id = resultSet.get(j).get("cphm_id");
			final String ukey = resultSet.get(j).get("UKEY");
			final String uname = resultSet.get(j).get("NAME");
			final String vg			= resultSet.get(j).get("VILLAGE");
			final String uage		= resultSet.get(j).get("AGE");
			final String udate		= resultSet.get(j).get("DATE");

			String udisease = resultSet.get(j).get("DISEASE");


			// An empty DISEASE shows "-". Any other value is parsed as an integer disease code and
			// mapped back to its key with ScreeningUtils.findKeyByValue, so the column must hold
			// an integer code.
			if(udisease.isEmpty()){ udisease = "-"; }
			else { udisease = ScreeningUtils.findKeyByValue(ScreeningUtils.diseaseCodes,
						Integer.parseInt(resultSet.get(j).get("DISEASE"))); }
			final String diseaseLabel = udisease;



			// GROUP fills the action point column, and ACTION is the value passed as action to the
			// detail screen; for rescreen rows both hold screening_status.
			final String action_point = resultSet.get(j).get("GROUP");
			final String due_date_var = resultSet.get(j).get("ACTION");
			// TYPE is 1 for at-risk follow-ups, 2 for referred ones, 9 for profile rows and 10 for
			// the screening kinds.
			final int type = Integer.parseInt(resultSet.get(j).get("TYPE"));

			String workflow_id = resultSet.get(j).get("WORK_FLOW_ID");

			// Only profile rows carry WORK_FLOW_ID; every other row, and a profile row with a null
			// value, passes -1.
			final int wId = (workflow_id==null || workflow_id.isEmpty()) ? -1 : Integer.parseInt(workflow_id);

			ImageView img = new ImageView(MainActivity.getInstance2());

			img.setLayoutParams(new TableRow.LayoutParams(0,TableLayout.LayoutParams.WRAP_CONTENT, 3));

			final List<photograph> picture;
			// One photograph query per row, for type 1 records of this individual whose ind_state
			// is null or not 2; a SQLException is rethrown as a RuntimeException.
			try {
				picture = photoDAO.queryBuilder().where().eq("individual_id", ind_id)
						.and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("type", 1).query();
			} catch (SQLException e1) {
				throw new RuntimeException(e1);
			}
			// The first match is shown if it holds more than one byte; otherwise the add_photo_new
			// drawable is used.
			if(picture != null && !picture.isEmpty()
					&& picture.get(0).getPhoto() != null && picture.get(0).getPhoto().length > 1) {
				Bitmap bitPhoto = null;
				bitPhoto = BitmapFactory.decodeByteArray(picture.get(0)
						.getPhoto(), 0, picture.get(0).getPhoto().length);
				img.setImageBitmap(bitPhoto);
				row.addView(img,80,90);
			} else {
				Bitmap defaultImage = ((BitmapDrawable) MainActivity.getInstance2().getResources().
						getDrawable(R.drawable.add_photo_new)).getBitmap();
				// The fallback image is compressed to JPEG at quality 100, decoded again and shown
				// in a new ImageView.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				defaultImage.compress(Bitmap.CompressFormat.JPEG, 100,
						baos);
				byte[] data = baos.toByteArray();
				Bitmap bitPhoto = BitmapFactory.decodeByteArray(data, 0,data.length);
				ImageView imgdef = new ImageView(MainActivity.getInstance2());
				imgdef.setImageBitmap(bitPhoto);
				row.addView(imgdef, 80, 90);
			}

			// Column weights are 3 for the name block, village, disease and action point and 2 for
			// the due date; renderHeader lays out the same columns in the same order.
			TableRow.LayoutParams params = new TableRow.LayoutParams(0,TableRow.LayoutParams.FILL_PARENT, 3);
			params.setMargins(0, 0, 0, 0);
			LinearLayout layout = new LinearLayout(MainActivity.getInstance2());
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(params);
			layout.setPadding(10, 0, 5, 0);
			layout.setGravity(Gravity.CENTER_VERTICAL);

			//Patient name
			TextView text1 = new TextView(MainActivity.getInstance2());
			text1.setGravity(Gravity.LEFT);
			text1.setTextSize(15);
			text1.setText(uname);
			text1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
			text1.setTextColor(Color.parseColor("#002984"));

			layout.addView(text1);

			// Second line of the name block: age, gender and marital status, divided by 1 px grey
			// separators.
			LinearLayout layout2 = new LinearLayout(MainActivity.getInstance2());
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			layout2.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			((LinearLayout.LayoutParams) layout2.getLayoutParams()).setMargins(0, 10, 0, 0);

			//Age
			TextView tvAge = new TextView(MainActivity.getInstance2());
			tvAge.setTextSize(15);
			tvAge.setTextColor(Color.BLACK);
			tvAge.setText(uage);
			layout2.addView(tvAge);

			//Separator between Age and Gender
			View view1 = new View(MainActivity.getInstance2());
			view1.setLayoutParams(new LinearLayout.LayoutParams(1, 30));
			((LinearLayout.LayoutParams)view1.getLayoutParams()).
					setMargins(2, 0, 2, 0);
			view1.setBackgroundColor(Color.parseColor("#8a8a85"));
			layout2.addView(view1);

			//Gender
			TextView tvGender = new TextView(MainActivity.getInstance2());
			tvGender.setTextSize(15);
			tvGender.setTextColor(Color.BLACK);
			if(resultSet.get(j).get("GENDER")!= null){
				String udGender = resultSet.get(j).get("GENDER");
				// The boolean is true here for the gender code and false below for the marital
				// status code.
				tvGender.setText(ScreeningUtils.getGenderOrMaritalLabel(udGender, true));
			}
			layout2.addView(tvGender);

			//Separator between Gender and Marital Status
			View view2 = new View(MainActivity.getInstance2());
			// Shares view1's LayoutParams object, so both separators get the same size and
			// margins.
			view2.setLayoutParams(view1.getLayoutParams());
			view2.setBackgroundColor(Color.parseColor("#8a8a85"));
			layout2.addView(view2);

			//Marital Status
			TextView tvMarital = new TextView(MainActivity.getInstance2());
			tvMarital.setTextSize(15);
			tvMarital.setTextColor(Color.BLACK);
			if(resultSet.get(j).get("MSTATUS")!= null){
				String udMarital = resultSet.get(j).get("MSTATUS");
				tvMarital.setText(ScreeningUtils.getGenderOrMaritalLabel(udMarital, false));
			}
			layout2.addView(tvMarital);
			layout.addView(layout2);

			row.addView(layout);

			TextView txt0 = new TextView(MainActivity.getInstance2());
			txt0.setLayoutParams(new TableRow.LayoutParams(0,TableLayout.LayoutParams.FILL_PARENT, 3));
			txt0.setPadding(15,0, 5, 0);
			txt0.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txt0.setTextSize(15);
			txt0.setText(vg);
			txt0.setTextColor(Color.BLACK);
			row.addView(txt0);


			TextView txt1 = new TextView(MainActivity.getInstance2());
			txt1.setLayoutParams(new TableRow.LayoutParams(0, TableLayout.LayoutParams.FILL_PARENT, 3));
			txt1.setPadding(5,0, 5, 0);
			txt1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txt1.setTextSize(15);
			txt1.setTextColor(Color.BLACK);
			txt1.setText(udisease);
			row.addView(txt1);

			TextView txt2 = new TextView(MainActivity.getInstance2());
			txt2.setLayoutParams(new TableRow.LayoutParams(0,
					TableLayout.LayoutParams.FILL_PARENT, 3));
			txt2.setPadding(5,0, 5, 0);
			txt2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txt2.setTextSize(15);
			txt2.setTextColor(Color.BLACK);
			txt2.setText(action_point);
			row.addView(txt2);


			TextView txt3 = new TextView(MainActivity.getInstance2());
			params = new TableRow.LayoutParams(0,TableRow.LayoutParams.FILL_PARENT, 2);
			params.setMargins(5, 0, 0, 0);
			txt3.setLayoutParams(params);
			txt3.setPadding(5,0, 5, 0);
			txt3.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			txt3.setTextSize(15);
			txt3.setTextColor(Color.BLACK);

			if(udate!=null){

				DateFormat originalFormat;
				// Rows whose GROUP is "First Screening" or whose ACTION is "Rescreening" are
				// parsed as yyyy-MM-dd. All others are parsed as dd-MM-yyyy, the form the
				// strftime('%d-%m-%Y') columns produce. The cell always shows dd-MM-yyyy.
				if(action_point.equalsIgnoreCase("First Screening") || due_date_var.equalsIgnoreCase("Rescreening")){
					originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
				}
				else {
					originalFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				}
				DateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
				Date date = null;
				try {
					date = originalFormat.parse(udate);
					txt3.setText(targetFormat.format(date));
				} catch (ParseException e) {
					// A value that does not parse is logged, and the date cell stays empty.
					new ErrorLogger("Date Parse Exception", e);
				}
			}


			row.addView(txt3);
			// Clicking the name opens the patient

			text1.setClickable(true);
			// Only the name text opens the patient. The disease label goes in as dueType, GROUP as
			// group and ACTION as action.
			text1.setOnClickListener(v -> {
                openPatientDetail(ind_id,diseaseLabel,ukey,action_point,due_date_var,type,wId,v);

            });

			resultTable.addView(row);



		}


	}



	/**
	 * Runs the load methods for one category off the UI thread and shows the results on it.
	 * doInBackground always returns null, so onPostExecute receives a null Cursor.
	 */
	private class LoadPatientsTask extends AsyncTask<Integer, Void, Cursor> {


		@Override
		protected Cursor doInBackground(Integer... c) {
			// Loads the rows of the selected category

			switch (c[0]){

				case 1:
					resetPriorityCount();
					break;
				case 2:
					loadFollowUpRows();
					break;
				case 3:
					loadScreeningRows();
					// The profile rows, loaded last, belong to category 4.
					patientList = new ArrayList<>(patientList.subList(0, patientList.size() - fllwUpCount));
					break;
				case 4:
					loadScreeningRows();
					// The same example keeps indices 11 to 14, the four profile rows.
					patientList = new ArrayList<>(patientList.subList(patientList.size() - fllwUpCount, patientList.size()));
					break;
				case 0:
					resetPriorityCount();
					loadFollowUpRows();
					loadScreeningRows();
			}
			return null;
		}


		@Override
		protected void onPostExecute(final Cursor cursor) {

			super.onPostExecute(cursor);


			// displays the count
			prioritycnt.setText(String.format("%d",priorityCount1));
			generalcnt.setText(String.format("%d",genCount));
			screencnt.setText(String.format("%d",screenCount));
			profilecnt.setText(String.format("%d",fllwUpCount));
            // The total is the sum of the four counters. The "All" load fills genCount, screenCount
            // and fllwUpCount, and zeroes the priority count.
            total_count=priorityCount1+genCount+ screenCount + fllwUpCount;
            allcnt.setText(String.format("%d",total_count));
			renderHeader(headerSet);

			// rowCount and pageNumber are derived from the finished list, then showPage draws the
			// page that the trigger reset to 0.
			rowCount=patientList.size();
			// Ceiling division: 23 rows give 23 / 10 = 2 plus 1 for the remainder 3, so 3 pages;
			// 20 rows give exactly 2.
			pageNumber=(rowCount/pageSize)+(rowCount%pageSize > 0 ? 1:0);
			showPage();
			// Dismisses the dialog stored in the field, which is this task's own unless a later
			// load has replaced it.
			progressDialog.dismiss();

		}


		@Override
		protected void onPreExecute(){
			// Pre-Execute used to show the progress bar
			super.onPreExecute();
			// A new cancelable dialog for each load; cancelling it only closes the dialog, and the
			// load still finishes and renders.
			progressDialog =  new ProgressDialog(MainActivity.getInstance2());
			progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
			progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}

	/**
	 * Rebuilds the single header row, with five column titles on the headerSet color, after hiding
	 * the keyboard; it runs after every load, so the color follows the chosen tab.
	 */
	private void renderHeader(int headerSet) {

		// Header renderer code used in general for all the categories


		SessionPrefs.hideKeyboard();
		headerTable.removeAllViews();
		TableRow.LayoutParams params;

		TableRow row = new TableRow(MainActivity.getInstance2());
		row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,50, 20));
		((TableRow.LayoutParams)row.getLayoutParams()).setMargins(12, 0, 12, 0);
		row.setPadding(0, 20, 0, 20);

		TextView txt0 = new TextView(MainActivity.getInstance2());
		txt0.setLayoutParams(new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, 1));
		txt0.setPadding(10, 0, 5, 0);
		txt0.setTextSize(15);
		txt0.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
		txt0.setTextColor(R.color.black);
		txt0.setText(MainActivity.getInstance2().getString(R.string.report_patient_details));
		row.addView(txt0);

		TextView villageName = new TextView(MainActivity.getInstance2());
		// Header weights 1, 0.8, 0.9, 0.9 and 0.5 set the title widths, apart from the row weights
		// used in renderPage.
		params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, (float) 0.8);
		villageName.setLayoutParams(params);
		villageName.setPadding(5, 0, 5, 0);
		villageName.setTextSize(15);
		villageName.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
		villageName.setTextColor(R.color.black);
		villageName.setText(MainActivity.getInstance2().getString(R.string.villageName));
		row.addView(villageName);

		TextView disease = new TextView(MainActivity.getInstance2());
		params = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, (float) 0.9);
		disease.setLayoutParams(params);
		disease.setPadding(5, 0, 5, 0);
		disease.setTextSize(15);
		disease.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
		disease.setTextColor(R.color.black);
		disease.setText(MainActivity.getInstance2().getString(R.string.report_disease));
		row.addView(disease);

		TextView txt3 = new TextView(MainActivity.getInstance2());
		params = new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, (float) 0.9);
		txt3.setLayoutParams(params);
		txt3.setPadding(5, 0, 5, 0);
		txt3.setTextSize(15);
		txt3.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
		txt3.setTextColor(R.color.black);
		txt3.setText(MainActivity.getInstance2().getString(R.string.report_action_point));
		row.addView(txt3);



		TextView txtAction = new TextView(MainActivity.getInstance2());
		txtAction.setLayoutParams(new TableRow.LayoutParams(0,TableRow.LayoutParams.WRAP_CONTENT, (float) 0.5));
		txtAction.setPadding(5, 0, 5, 0);
		txtAction.setTextSize(15);
		txtAction.setTypeface(FontLoader.getRobotoBoldFont(MainActivity.getInstance2()));
		txtAction.setTextColor(R.color.black);
		txtAction.setText(MainActivity.getInstance2().getString(R.string.report_due_date));
		row.addView(txtAction);


		// headerSet is a color resource id, resolved to a color here.
		row.setBackgroundColor(MainActivity.getInstance2().getResources().getColor(headerSet));

		headerTable.addView(row);
	}


	/**
	 * Zeroes the counter shown on the priority tab; categories 0 and 1 call it.
	 */
	private void resetPriorityCount() {
		priorityCount1 = 0;

	}

	/**
	 * Runs two follow-up queries with the same window and filters: at-risk (type R, TYPE 1), then
	 * referred (types S and RS, TYPE 2). genCount becomes the number of rows they add.
	 */
	private void loadFollowUpRows() {
		// Loads the general follow-ups: at risk and referred


		ArrayList<HashMap<String, String>> rowList = new ArrayList<HashMap<String, String>>();

		// The calendar moves twice from today, first by endDueDay() to reach the exclusive end,
		// then by firstDueDay() - endDueDay() to reach the start; with 0 and -30 that is +0, then
		// -30.
		Date todayDate = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(todayDate);
		DateFormat formatterIndiv = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		calendar.add(Calendar.DATE, endDueDay());
		String strTodayDate = formatterIndiv.format(calendar.getTime());
		// Rows are kept when their due date falls in [today + firstDueDay(), today + endDueDay()),
		// here [today - 30 days, today), compared as yyyy-MM-dd strings through DATE().
		calendar.add(Calendar.DATE, firstDueDay() - endDueDay());
		String month = formatterIndiv.format(calendar.getTime());

		StringBuilder filterBuilder = new StringBuilder();
		// Typed name and village are bound as query arguments
		List<String> filterArgs = new ArrayList<>();
		// The name condition is added only when the text is not blank, and the untrimmed text goes
		// inside %...% for LIKE.
		if(!name.getText().toString().isEmpty() && name.getText().toString().trim().length()>0) {
			filterBuilder.append(" AND i.name LIKE ?");
			filterArgs.add("%" + name.getText().toString() + "%");
		}
		// The "All" entry, position 0, adds no village condition.
		if(!villageSpinner.getSelectedItem().toString().isEmpty() && !villageSpinner.getSelectedItem().toString().contains("All")) {
			filterBuilder.append(" AND v.name = ?");
			filterArgs.add(villageSpinner.getSelectedItem().toString());
		}
		// The disease position is mapped by index to a key in R.array.report_disease_list_key,
		// then to a code through ScreeningUtils.diseaseCodes, and that code is written into the
		// SQL as a literal.
		if(!diseaseSpinner.getSelectedItem().toString().isEmpty() && !diseaseSpinner.getSelectedItem().toString().contains("--")) {
			String key = ScreeningUtils.getArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition());
			String diseaseCode = String.valueOf(ScreeningUtils.diseaseCodes.get(key));
			filterBuilder.append(" AND f.disease_type_id = '" + diseaseCode + "'");
		}
		String filter=filterBuilder.toString();
		// group by uKey comes after the filters and after the gender clause inside the query text,
		// giving one row per follow_up id.
		filter +=" group by uKey";
		// Argument order matches the ? order: name first, then village.
		String[] queryArgs = filterArgs.toArray(new String[0]);

		StringBuilder genderBuilder = new StringBuilder();
		if(genderFilter != 0){ //checks if gender is selected
			if(genderFilter == 1) {//checks if male is selected
				genderBuilder.append(" AND gender_id='M' ");
			}else if(genderFilter == 2) {//checks if female is selected
				genderBuilder.append(" AND gender_id='F' ");
			}else if(genderFilter == 3) {//checks if others is selected
				genderBuilder.append(" AND gender_id='O' ");
			}
		}

		// age is the whole-year part of now minus birth, each written as year.MMDD; the fraction
		// goes negative until the birthday's month and day are reached, which takes off the last
		// year. Rows need the subcenter to_facility code, completed=0, active=1, a due date in the
		// window and an ind_state of 0 or null.
		String query2="select i.id as indId,f.id as uKey,i.name,i.marital_status," +
				"i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now') -" +
				" strftime('%Y.%m%d', date_of_birth) AS INT)"
		+" AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo" +
				" from individual i left join follow_up f on f.individual_id = i.id left join screening s on" +
				" f.screening_id = s.id left join photograph p on p.individual_id = i.id AND p.type=1 left join id_mgmt im on" +
				" im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on" +
				" fm.village_id = v.id WHERE to_facility='"+FacilityLevel.SUBCENTER.getCode()+"' AND completed=0 AND active=1" +
				" AND DATE(due_date) >= '"+month+"' AND DATE(due_date) < '"+strTodayDate+"' " +
				"AND f.type = '"+ AppConstants.ScreeningCategory.R.toString() +"' AND (i.ind_state = 0 OR i.ind_state is NULL) "+
				genderBuilder.toString();


		// The same queryArgs array serves both queries, since both get the same filter string.
		Cursor cursor2 = database.rawQuery(query2+filter, queryArgs);
		if(cursor2 != null){
			if(cursor2.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					map.put("cphm_id", cursor2.getString(cursor2.getColumnIndexOrThrow("indId")));
					map.put("UKEY", cursor2.getString(cursor2.getColumnIndexOrThrow("uKey")));
					map.put("NAME", cursor2.getString(cursor2.getColumnIndexOrThrow("name")));
					map.put("VILLAGE", cursor2.getString(cursor2.getColumnIndexOrThrow("vill")));
					map.put("AGE", cursor2.getString(cursor2.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor2.getString(cursor2.getColumnIndexOrThrow("dueDate")));
					map.put("DISEASE", cursor2.getString(cursor2.getColumnIndexOrThrow("disease_type_id")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_risk));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_risk_action));
					map.put("TYPE", "1");
					map.put("GENDER", cursor2.getString(cursor2.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", cursor2.getString(cursor2.getColumnIndexOrThrow("marital_status")));

					rowList.add(map);
					// Each map goes to rowList, which is counted into genCount, and to the shared
					// patientList that is shown.
					patientList.add(map);
				} while (cursor2.moveToNext());

			}
			cursor2.close();
		}


		String query2_3="select i.id as indId,f.id as uKey,i.name,i.marital_status," +
				"i.gender_id,v.name as vill,cast(strftime('%Y.%m%d', 'now')" +
				" - strftime('%Y.%m%d', date_of_birth) AS INT)"
		+" AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo" +
				" from individual i left join follow_up f on f.individual_id = i.id" +
				" left join screening s on f.screening_id = s.id left join photograph" +
				" p on p.individual_id = i.id AND p.type=1 left join id_mgmt im on im.individual_id" +
				" = i.id left join family fm on i.family_id = fm.id left join village" +
				" v on fm.village_id = v.id WHERE to_facility='"+FacilityLevel.SUBCENTER.getCode()+"' AND completed=0" +
				" AND active=1 AND DATE(due_date) >= '"+month+"' AND DATE(due_date) < '"+strTodayDate+"'" +
				" AND f.type IN ('"+AppConstants.ScreeningCategory.S.toString()+"'" +
				",'"+AppConstants.ScreeningCategory.RS.toString()+"' ) " +
				"AND (i.ind_state = 0 OR i.ind_state is NULL) "+
				genderBuilder.toString();


		Cursor cursor3 = database.rawQuery(query2_3+filter, queryArgs);
		if(cursor3 != null) {
			if(cursor3.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					map.put("cphm_id", cursor3.getString(cursor3.getColumnIndexOrThrow("indId")));
					map.put("UKEY", cursor3.getString(cursor3.getColumnIndexOrThrow("uKey")));
					map.put("NAME", cursor3.getString(cursor3.getColumnIndexOrThrow("name")));
					map.put("VILLAGE", cursor3.getString(cursor3.getColumnIndexOrThrow("vill")));
					map.put("AGE", cursor3.getString(cursor3.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor3.getString(cursor3.getColumnIndexOrThrow("dueDate")));
					map.put("DISEASE", cursor3.getString(cursor3.getColumnIndexOrThrow("disease_type_id")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.general_follow_referred));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.general_follow_referred_action));
					map.put("TYPE", "2");
					map.put("GENDER", cursor3.getString(cursor3.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", cursor3.getString(cursor3.getColumnIndexOrThrow("marital_status")));

					rowList.add(map);
					patientList.add(map);
				} while (cursor3.moveToNext());

			}
			cursor3.close();
		}
		// genCount covers the rows of both queries.
		genCount = rowList.size();

		}

	/**
	 * Runs five queries in order and appends their rows: priority (type P), due screening (type
	 * CS), rescreening from ScreeningQueryKt, CBAC re-fills and profiles (type CP). The profile
	 * rows are counted apart in fllwUpCount.
	 */
	private void loadScreeningRows() {

		// method used to load the rows of screening list
		ArrayList<HashMap<String, String>> rowList = new ArrayList<HashMap<String, String>>();
		Date todayDate = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(todayDate);
		DateFormat formatterIndiv = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		calendar.add(Calendar.DATE, endDueDay());
		String strTodayDate = formatterIndiv.format(calendar.getTime());
		// fourteenDaysAgo is today plus cbacEndDueDay() (minus 14 days here) and month today plus
		// firstDueDay() (minus 30 days), the same window start as loadFollowUpRows.
		calendar.add(Calendar.DATE, cbacEndDueDay() - endDueDay());
		String fourteenDaysAgo = formatterIndiv.format(calendar.getTime());
		calendar.add(Calendar.DATE, firstDueDay() - cbacEndDueDay());
		String month = formatterIndiv.format(calendar.getTime());


		StringBuilder filterBuilder = new StringBuilder();
		// Typed name and village are bound as query arguments
		List<String> filterArgs = new ArrayList<>();
		if(!name.getText().toString().isEmpty() && name.getText().toString().trim().length()>0) {
			filterBuilder.append(" AND i.name LIKE ?");
			filterArgs.add("%" + name.getText().toString() + "%");
		}
		if(!villageSpinner.getSelectedItem().toString().isEmpty() && !villageSpinner.getSelectedItem().toString().contains("All")) {
			filterBuilder.append(" AND v.name = ?");
			filterArgs.add(villageSpinner.getSelectedItem().toString());
		}
		// Same filter building as in loadFollowUpRows, applied to every query here except the
		// rescreen one.
		if(!diseaseSpinner.getSelectedItem().toString().isEmpty() && !diseaseSpinner.getSelectedItem().toString().contains("--")) {
			String key = ScreeningUtils.getArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition());
			String diseaseCode = String.valueOf(ScreeningUtils.diseaseCodes.get(key));
			filterBuilder.append(" AND f.disease_type_id = '" + diseaseCode + "'");
		}
		String filter=filterBuilder.toString();
		filter +=" group by uKey";
		String[] queryArgs = filterArgs.toArray(new String[0]);

		StringBuilder genderBuilder = new StringBuilder();
		if(genderFilter != 0){ //checks if gender is selected

			if(genderFilter == 1) {//checks if male is selected
				genderBuilder.append(" AND gender_id='M' ");
			}else if(genderFilter == 2) {//checks if female is selected
				genderBuilder.append(" AND gender_id='F' ");
			}else if(genderFilter == 3) {//checks if others is selected
				genderBuilder.append(" AND gender_id='O' ");
			}
		}


		// Priority screening rows: type P inside the window, TYPE 10, labelled
		// priority_screening_follow.
		String query0_1 = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d'," +
				" 'now') - strftime('%Y.%m%d', date_of_birth) AS INT)"+" AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo" +
				" from individual i left join follow_up f on f.individual_id = i.id left join photograph p on p.individual_id = i.id AND p.type=1 left " +
				"join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v on " +
				"fm.village_id = v.id WHERE to_facility='"+FacilityLevel.SUBCENTER.getCode()+"' AND completed=0 AND active=1 AND " +
				"DATE(due_date) >= '"+month+"' AND DATE(due_date) < '"+strTodayDate+"' " +
				"AND f.type ='"+ AppConstants.ScreeningCategory.P.toString() +"' AND (i.ind_state = 0 OR i.ind_state is NULL) "+
				genderBuilder.toString();

		Cursor cursor1 = database.rawQuery(query0_1+filter, queryArgs);
		if(cursor1 != null){
			if(cursor1.moveToFirst()){
				do{
					HashMap<String, String> map = new HashMap<>();
					map.put("cphm_id", cursor1.getString(cursor1.getColumnIndexOrThrow("indId")));
					map.put("UKEY", cursor1.getString(cursor1.getColumnIndexOrThrow("uKey")));
					map.put("NAME", cursor1.getString(cursor1.getColumnIndexOrThrow("name")));
					map.put("VILLAGE", cursor1.getString(cursor1.getColumnIndexOrThrow("vill")));
					map.put("AGE", cursor1.getString(cursor1.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor1.getString(cursor1.getColumnIndexOrThrow("dueDate")));
					map.put("DISEASE", cursor1.getString(cursor1.getColumnIndexOrThrow("disease_type_id")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.priority_screening_follow));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
					map.put("TYPE", "10");
					map.put("GENDER", cursor1.getString(cursor1.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", cursor1.getString(cursor1.getColumnIndexOrThrow("marital_status")));
					rowList.add(map);
					patientList.add(map);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}

		// For Due Screening

		String query1 = "select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id,v.name as vill,cast(strftime('%Y.%m%d'," +
				" 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo" +
				" from individual i left join follow_up f on f.individual_id = i.id left join photograph p on p.individual_id = i.id AND p.type=1" +
				" left join id_mgmt im on im.individual_id = i.id left join family fm on i.family_id = fm.id left join village v" +
				" on fm.village_id = v.id WHERE to_facility='"+FacilityLevel.SUBCENTER.getCode()+"' AND completed=0 AND active=1 AND" +
				" DATE(due_date) >= '"+month+"' AND DATE(due_date) < '"+strTodayDate+"' AND f.type ='" +
				AppConstants.ScreeningCategory.CS.toString() +"' AND (i.ind_state = 0 OR i.ind_state is NULL) " +
				genderBuilder.toString();

		// Due screening rows: type CS inside the window, with screening_follow as both group and
		// action.
		Cursor cursor = database.rawQuery(query1+filter, queryArgs);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					HashMap<String, String> map = new HashMap<>();
					map.put("cphm_id", cursor.getString(cursor.getColumnIndexOrThrow("indId")));
					map.put("UKEY", cursor.getString(cursor.getColumnIndexOrThrow("uKey")));
					map.put("NAME", cursor.getString(cursor.getColumnIndexOrThrow("name")));
					map.put("VILLAGE", cursor.getString(cursor.getColumnIndexOrThrow("vill")));
					map.put("AGE", cursor.getString(cursor.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor.getString(cursor.getColumnIndexOrThrow("dueDate")));
					map.put("DISEASE", cursor.getString(cursor.getColumnIndexOrThrow("disease_type_id")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.screening_follow));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.screening_follow));
					map.put("TYPE", "10");
					map.put("GENDER", cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS", cursor.getString(cursor.getColumnIndexOrThrow("marital_status")));
					rowList.add(map);
					patientList.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// missed rescreening

		String diseaseKey = "";
		// The rescreen query gets the disease key itself, not the numeric code, and gets an empty
		// key when no disease is chosen.
		if(!diseaseSpinner.getSelectedItem().toString().isEmpty() && !diseaseSpinner.getSelectedItem().toString().contains("--")) {
			diseaseKey = String.valueOf(ScreeningUtils.getArrayItem(MainActivity.getInstance2(),
					R.array.report_disease_list_key, diseaseSpinner.getSelectedItemPosition()));
		}

		// Rescreen rows come from query text that ScreeningQueryKt builds from rescreenFilter(),
		// the same name, village and disease choices, the gender clause and the stored SCKey
		// preference. It runs with no bound arguments.
		String queryRescreen=ScreeningQueryKt.buildScreeningQuery(rescreenFilter(),ScreeningQueryKt.nameFilter(name.getText().toString()),
				ScreeningQueryKt.villageFilter(villageSpinner.getSelectedItem().toString()),ScreeningQueryKt.diseaseFilter(diseaseKey),
				GenderFilter.genderIdClause(genderFilter),SessionPrefs.getStringPreference("SCKey"));

		// Prints the full query text to standard output.
		System.out.println("Missed Report Re-Screening == "+queryRescreen);

		Cursor cursor3 = database.rawQuery(queryRescreen, null);
		if(cursor3 != null){
			if (cursor3.moveToFirst()){
				do{
					HashMap<String, String> map = new HashMap<>();
					// The rescreen columns have other names and include no follow-up id, so these
					// rows carry no UKEY and reach the detail screen with an empty ukey.
					map.put("cphm_id", cursor3.getString(cursor3.getColumnIndexOrThrow("ind_id")));
					map.put("NAME", cursor3.getString(cursor3.getColumnIndexOrThrow("ind_name")));
					map.put("VILLAGE", cursor3.getString(cursor3.getColumnIndexOrThrow("ind_village_name")));
					map.put("AGE", cursor3.getString(cursor3.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor3.getString(cursor3.getColumnIndexOrThrow("screening_due_date")));
					map.put("DISEASE", cursor3.getString(cursor3.getColumnIndexOrThrow("screening_type_id")));
					// GROUP and ACTION both hold screening_status, which renderPage also checks to
					// choose the date format.
					map.put("GROUP", cursor3.getString(cursor3.getColumnIndexOrThrow("screening_status")));
					map.put("ACTION", cursor3.getString(cursor3.getColumnIndexOrThrow("screening_status")));
					map.put("TYPE", "10");
					map.put("GENDER",cursor3.getString(cursor3.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",cursor3.getString(cursor3.getColumnIndexOrThrow("marital_status")));
					rowList.add(map);
					patientList.add(map);
				} while (cursor3.moveToNext());
			}
			cursor3.close();
		}

		// For Over due screening
		String queryOverDue="select i.id as indId,f.id as uKey," +
				"i.name,i.marital_status,i.gender_id,v.name as vill,cast" +
				"(strftime('%Y.%m%d', 'now') -" +
				" strftime('%Y.%m%d', date_of_birth) AS INT)"
				+" AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo" +
				" from individual i left join follow_up f on f.individual_id = i.id" +
				" left join photograph p on p.individual_id = i.id AND p.type=1 left join id_mgmt im on" +
				" im.individual_id = i.id left join family fm on i.family_id = fm.id left join" +
				" village v on fm.village_id = v.id WHERE to_facility='"+FacilityLevel.SUBCENTER.getCode()+"' AND completed=0 AND active=1" +
				" AND DATE(due_date) < '"+fourteenDaysAgo+"' AND f.type ='" +
				AppConstants.ScreeningCategory.CBAC.toString() +"' AND (i.ind_state = 0 OR i.ind_state is NULL) "  +
				genderBuilder.toString();
		// CBAC re-fill rows have only an upper bound, a due date before fourteenDaysAgo, so an
		// older open CBAC task that passes the filters is always included.
		cursor3 = database.rawQuery(queryOverDue+filter, queryArgs);
		if(cursor3 != null){
			if (cursor3.moveToFirst()){
				do{
					HashMap<String, String> map = new HashMap<>();
					map.put("cphm_id", cursor3.getString(cursor3.getColumnIndexOrThrow("indId")));
					map.put("UKEY", cursor3.getString(cursor3.getColumnIndexOrThrow("uKey")));
					map.put("NAME", cursor3.getString(cursor3.getColumnIndexOrThrow("name")));
					map.put("VILLAGE", cursor3.getString(cursor3.getColumnIndexOrThrow("vill")));
					map.put("AGE", cursor3.getString(cursor3.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor3.getString(cursor3.getColumnIndexOrThrow("dueDate")));
					map.put("DISEASE", cursor3.getString(cursor3.getColumnIndexOrThrow("disease_type_id")));
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.refill_cbac_re_screen));
					map.put("TYPE", "10");
					map.put("GENDER",cursor3.getString(cursor3.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",cursor3.getString(cursor3.getColumnIndexOrThrow("marital_status")));
					rowList.add(map);
					patientList.add(map);
				} while (cursor3.moveToNext());
			}
			cursor3.close();
		}

		// For Profiles
		int rowsBeforeProfiles = rowList.size();

		// Profile rows: type CP inside the window, with the follow-up reason and, as w_id, the
		// highest screening workflow_action_id per follow-up.
		String query2_P="select i.id as indId,f.id as uKey,i.name,i.marital_status,i.gender_id," +
				"f.reason, v.name as vill,cast(strftime('%Y.%m%d', 'now') -" +
				" strftime('%Y.%m%d', date_of_birth) AS INT)"
		+" AS age,strftime('%d-%m-%Y',due_date) as dueDate,disease_type_id,photo" +
				",max(s.workflow_action_id) as w_id  from individual i left join follow_up f on" +
				" f.individual_id = i.id left join photograph p on p.individual_id = i.id AND p.type=1 left" +
				" join id_mgmt im on im.individual_id = i.id left join screening s on f.screening_id " +
				"= s.id left join family fm on i.family_id = fm.id left join village v on" +
				" fm.village_id = v.id WHERE to_facility='"+FacilityLevel.SUBCENTER.getCode()+"' AND completed=0 AND active=1" +
				" AND DATE(due_date) >= '"+month+"' AND DATE(due_date) < " +
				"'"+strTodayDate+"' AND f.type ='"+AppConstants.ScreeningCategory.CP.toString()+"' AND" +
				" (i.ind_state = 0 OR i.ind_state is NULL) " +
				genderBuilder.toString();


		Cursor cursor4 = database.rawQuery(query2_P+filter, queryArgs);
		if(cursor4 != null) {
			if(cursor4.moveToFirst()) {
				do{
					HashMap<String, String> map = new HashMap<>();

					map.put("cphm_id", cursor4.getString(cursor4.getColumnIndexOrThrow("indId")));
					map.put("UKEY", cursor4.getString(cursor4.getColumnIndexOrThrow("uKey")));
					map.put("NAME", cursor4.getString(cursor4.getColumnIndexOrThrow("name")));
					map.put("VILLAGE", cursor4.getString(cursor4.getColumnIndexOrThrow("vill")));
					map.put("AGE", cursor4.getString(cursor4.getColumnIndexOrThrow("age")));
					map.put("DATE", cursor4.getString(cursor4.getColumnIndexOrThrow("dueDate")));
					map.put("DISEASE", cursor4.getString(cursor4.getColumnIndexOrThrow("disease_type_id")));
					map.put("WORK_FLOW_ID",cursor4.getString(cursor4.getColumnIndexOrThrow("w_id")));
					// Group and action both read profile_follow followed by a space and the
					// reason.
					map.put("GROUP", MainActivity.getInstance2().getString(R.string.profile_follow) +
							" " + cursor4.getString(cursor4.getColumnIndexOrThrow("reason")));
					map.put("ACTION", MainActivity.getInstance2().getString(R.string.profile_follow) +
							" " + cursor4.getString(cursor4.getColumnIndexOrThrow("reason")));
					map.put("TYPE", "9");
					map.put("GENDER", cursor4.getString(cursor4.getColumnIndexOrThrow("gender_id")));
					map.put("MSTATUS",cursor4.getString(cursor4.getColumnIndexOrThrow("marital_status")));

					rowList.add(map);
					patientList.add(map);
				} while (cursor4.moveToNext());
			}
			cursor4.close();
		}
		// screenCount covers the screening-type queries in this method before the profile rows,
		// including missed rescreening and CBAC; the profile rows form fllwUpCount.
		fllwUpCount = rowList.size() - rowsBeforeProfiles;
		screenCount = rowsBeforeProfiles;

	}



}
