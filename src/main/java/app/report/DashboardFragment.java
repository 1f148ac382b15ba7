/*
 * Shows screening counts for one subcenter and lets the user open, from any count, a paged list of
 * the people behind it. Headline and per-disease totals arrive as a Cursor through LiveData from
 * ScreeningReportViewModel. loadDashboardCounts reads that cursor's first row, runs its own raw
 * SQL for enrollment, rescreen and follow-up counts, and writes each number into its TextView. The
 * spinners, the date pair, villageId, drillDown and the searchRequested and filterChanged flags
 * are fields that every query reads. Tapping a count calls openPatientList, and loadPage then has
 * queryPatients fetch ten rows into the static patients list that PatientListAdapter draws in a
 * full-screen Dialog.
 */
package app.report;

import app.util.GenderFilter;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;

import app.util2.DebouncedClickListener;
import app.util2.DatePickerHelper;
import app.util2.FontLoader;
import me.ReportQueries;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import app.screening.ScreeningReportViewModel;
import app.events.TelemetrySerializer;
import analytics.AnalyticsTracker;
import logging.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;

/**
 * Every query in the class runs synchronously through rawQuery on the database field, called from
 * lifecycle callbacks, the LiveData observer and click listeners. Each builds its SQL text by
 * joining strings with the current filter fields.
 */
public class DashboardFragment extends Fragment {

	/**
	 * Each count TextView shows a number and, once onResume attaches its listener, opens the
	 * matching patient list. openPatientList parses the view's text, with any '*' removed, as that
	 * list's total record count, so whatever is written into these views must stay a plain whole
	 * number.
	 */
	private TextView rescreenedTotalView,anmTargetView,enrolledTotalView,enrolledAgeView, screenedPartialView, screenedFullView,
	referredTotalView, referredAnmView, referredHigherView, underTreatmentTotalView, followUpCompletedView,followUpHeadingView,
	cervicalNoViaSummaryView, completedLabelView,referScreeningLabel,referScreeningLabel1,cervicalReferredByScreening;

	//HT DB DM section
	private TextView hypertensionScreenedView, hypertensionRescreenedView,hypertensionReferredView,hypertensionUnderTreatmentView,
	hypertensionCompletedView,diabetesScreenedView,diabetesRescreenedView,diabetesReferredView,diabetesUnderTreatmentView,diabetesCompletedView;

	// OralSection
	private TextView oralScreenedView, oralRescreenedView,oralReferredView,oralReferredAnmView,
		oralUnderTreatmentView;

	// BreastSection
	private TextView breastScreenedView, breastRescreenedView,breastReferredView,breastReferredAnmView,
		breastUnderTreatmentView;

	// CervicalSection
	private TextView cervicalScreenedView, cervicalRescreenedView, cervicalReferredView,cervicalReferredAnmView, cervicalUnderTreatmentView;
	
	// Filter
	private Date startDate, endDate;

    private EditText startDateEdit, endDateEdit;

    private Spinner userSpinner;
    /**
     * Its selected position is stored directly in genderFilter and used as the gender code by
     * every query.
     */
    Spinner genderSpinner;

    private Button searchButton;

	/**
	 * Chooses which query queryPatients runs and what PatientListAdapter shows in the status
	 * cells: 0 enrolled, 1 enrolled aged 30 or more, 2 screened, 3 flagged for early detection, 4
	 * referred by screening, 5 referred to a higher facility, 6 under treatment, 7 partially
	 * screened, 8 rescreened, 9 follow-up completed, and any other value, such as the 10 the fully
	 * screened tile passes, the fully screened query. It is static because the static adapter
	 * reads it.
	 */
	static int listType;
	/**
	 * Holds only the current page, at most ten rows, and loadPage replaces it on every page
	 * change. It is static so the static adapter and openDiseaseScreen can read it; getCount
	 * relies on it being set before the adapter is attached, which loadPage does before
	 * refreshPatientDialog.
	 */
	private static ArrayList<photograph> patients;
	/**
	 * The dialog is built anew with each view of the dashboard, with the main activity's context
	 * of that time, so a later activity never shows it in a window that is gone.
	 */
	static Dialog patientDialog;
	
	/**
	 * Each map goes from an individual id to the number of program groups buildScreeningIdQuery
	 * counted for one disease. loadDashboardCounts replaces every map on each load, the map sizes
	 * become the per-disease rescreen counts, and list type 8 turns the keys into an IN list and
	 * shows the values as times screened.
	 */
	private HashMap<String, Integer> hypertensionIds = new HashMap<>(), diabetesIds = new HashMap<>(), oralIds = new HashMap<>(),
			breastIds = new HashMap<>(), cervicalIds = new HashMap<>();

	/**
	 * Counters filled by loadDashboardCounts. The cached values copy the headline counts only on
	 * loads without a search, and the headline views show those copies, so a search changes the
	 * per-disease numbers while the headline tiles keep the last unsearched values.
	 */
	private int targetCount=0,totalIndividuals = 0,over30Count = 0, partialScreened = 0, fullyScreened = 0, uniqueScreenedCount = 0,
	earlyDetectionReferred = 0,referredForScreening = 0, referredHigherFacility = 0, underTreatment = 0,spareCounter = 0,enrolledTotal = 0,enrolledAgeTotal = 0,cachedPartialScreened = 0,
	cachedFullyScreened = 0,cachedEarlyDetection = 0,cachedReferredForScreening = 0, cachedReferredHigher = 0, cachedUnderTreatment = 0,followUpCompleted = 0,

	//HypertensionSection
	screenedHt = 0, hypertensionRescreenCount = 0,referredByScreeningHt = 0,htUnderTreatment = 0,hypertensionCompletedCount = 0,

	//DiabetesSection
	screenedDm = 0, diabetesRescreenCount = 0, referredByScreeningDm = 0,dmUnderTreatment = 0 ,diabetesCompletedCount =0,

	//OralSection
	screenedOral = 0, oralRescreenCount = 0, earlyDetectionOral = 0,referredByScreeningOral = 0, oralUnderTreatment = 0,

	//BreastSection
	screenedBreast = 0, breastRescreenCount = 0,earlyDetectionBreast = 0,referredByScreeningBreast = 0,breastUnderTreatment = 0,

	//CervicalSection
	screenedCervical = 0, cervicalRescreenCount = 0,earlyDetectionCervical = 0,referredByScreeningCervical = 0,cervicalUnderTreatment = 0;

	/**
	 * Union of the ids in the five disease maps, built anew only on loads without a search. Its
	 * size is the rescreened total, and list type 8 with screening type 0 lists its members;
	 * because it is a set, a person rescreened for several diseases is counted once.
	 */
	private Set<String> allIds;

	ArrayAdapter<CharSequence> userAdapter = null;
	/**
	 * Read once when the fragment object is constructed, so this instance keeps the user and
	 * subcenter current at that moment.
	 */
	private String userId = ScreeningUtils.getCurrentUser().getId(), subcenterId = ScreeningUtils.getSubcenter().getId();
	/**
	 * Loaded from the "isVIATrained" preference in bindViews. It hides or shows the cervical
	 * not-trained card, sets the female thresholds for partial screening in the list and adapter,
	 * picks which cervical referred column is read and which title list type 4 gets, and decides
	 * whether the cervical screened tile opens a list at all.
	 */
	static boolean viaTrained;

	Calendar calendar = Calendar.getInstance();
	/**
	 * firstLoad stays true until the first loadDashboardCounts finishes. searchRequested is set by
	 * the search button and cleared at the end of loadDashboardCounts. filterChanged is set when a
	 * spinner changes and cleared by the search button; while it is set the drill-down lists leave
	 * the date range out.
	 */
	private boolean firstLoad = true, searchRequested = false, filterChanged = false;
	/**
	 * Paging state of the open list: totalRecords comes from the tapped count, pageCount is its
	 * ceiling over pages of ten, and currentPage is zero-based.
	 */
	private long currentPage = 0, pageCount = 0, totalRecords = 0;
	private ArrayAdapter<CharSequence> genderAdapter;
	
	/**
	 * Recomputed by queryPatients for the current page in list types 0 and 1 only, so they count
	 * the rows on screen, at most ten, and not the whole list.
	 */
	static int partialCount = 0,nonScreenedCount = 0,pendingCount = 0;

	/**
	 * Views inside the patient dialog, found again each time openPatientList rebuilds the dialog
	 * content.
	 */
	TextView searchBackView,searchNextView,searchInfoView;
	
	RelativeLayout pagingLayout;
	ListView patientList;
	/**
	 * Zero means all diseases. Other values come from ScreeningUtils.diseaseCodes and are compared
	 * with screening_type_id; list type 8 switches on 100, 200, 300, 500 and 600 to pick a disease
	 * map, and list type 9 narrows by disease only for 500 and 600.
	 */
	int screeningTypeId = 0;
	/**
	 * genderFilter is the gender spinner position, which countFollowUps maps as 1 to 'M', 2 to 'F'
	 * and 3 to 'O', with 0 adding no filter. lastUserPosition remembers the user spinner position
	 * so a repeated report of the same position does not reload.
	 */
	private int genderFilter = 0,lastUserPosition = 0;
	/**
	 * Empty means every village. A click in a village row sets it to that village's id before
	 * opening a list, and the tile handlers clear it again.
	 */
	private String villageId = "";
	/**
	 * True for per-disease tiles and village cells, false for the headline totals; list types 2 to
	 * 6 and 9 add the picked date range only when it is true.
	 */
	private boolean drillDown = false;
	/**
	 * Containers in each disease card that receive one row per village when that card is expanded,
	 * and are emptied when it collapses.
	 */
	LinearLayout hypertensionVillageLayout, diabetesVillageLayout, oralVillageLayout,
	breastVillageLayout, cervicalVillageLayout;
	/**
	 * Keyed by village name, in the order the first village query returns them. Each inner map
	 * holds the counts under "Screening Completed", "PHC Referred By ASHA", "PHC Referred" and
	 * "Under Treatment", the keys createVillageRow reads.
	 */
	LinkedHashMap<String, HashMap<String, Integer>> villageCounts = new LinkedHashMap<>();
	private CardView cervicalNotTrainedCard;
	/**
	 * Expand arrows whose tag records whether each disease section is open.
	 */
	private ImageView hypertensionExpand, diabetesExpand, oralExpand, breastExpand, cervicalExpand;
	/**
	 * The expand handlers and collapseAllSections compare each arrow's tag with these strings to
	 * read its state; a tag that matches neither leaves the section untouched.
	 */
	private String upArrowTag = "up_arrow", downArrowTag = "down_arrow";
	/**
	 * Built by openPatientList and used as the dialog heading and title; list type 0 adds the
	 * page's partial and non-screened counts to the title.
	 */
	static String listTitle = "";
	View rootView;

	long startTimeMillis = 0;
	/**
	 * Built once when the fragment is constructed and kept for every list and page. It reads the
	 * static patients field on every call, so loadPage only swaps that list and notifies.
	 */
	DashboardFragment.PatientListAdapter patientAdapter = new DashboardFragment.PatientListAdapter(MainActivity.getInstance2());
	/**
	 * Fetched once at construction; every query in the class, including the count and village
	 * queries, goes through this handle.
	 */
	SQLiteDatabase database = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
	private ScreeningReportViewModel viewModel;
	/**
	 * Replaced by each refreshDashboard with the view model's new result; loadDashboardCounts
	 * reads its current value.
	 */
	LiveData<Cursor> cursorLiveData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		startTimeMillis = System.currentTimeMillis();
		View rowView = inflater.inflate(R.layout.dashboard, container, false);
		patientDialog = new Dialog(MainActivity.getInstance2(),
				android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		// Must run before onResume attaches listeners and before onViewCreated calls
		// refreshDashboard, since both use the arrow views and spinners found here.
		bindViews(rowView);
		// Scoped to this fragment through ViewModelProviders. It must exist before onViewCreated
		// calls refreshDashboard, which asks it for the report query.
		viewModel = ViewModelProviders
				.of(this)
				.get(ScreeningReportViewModel.class);
		return rowView;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Listeners are set on every resume; setOnClickListener and setOnItemSelectedListener
		// replace the earlier listener, so repeated resumes do not stack handlers.
		enrolledTotalView.setOnClickListener(view -> onEnrolledTotalClick(view));
		enrolledAgeView.setOnClickListener(view -> onEnrolledAgeClick(view));
		screenedPartialView.setOnClickListener(view -> onScreenedPartialClick(view));
		screenedFullView.setOnClickListener(view -> onScreenedFullClick(view));
		rescreenedTotalView.setOnClickListener(view -> onRescreenedTotalClick (view));
		referredTotalView.setOnClickListener(view -> onReferredTotalClick (view));
		referredAnmView.setOnClickListener(view -> onReferredAnmClick (view));
		referredHigherView.setOnClickListener(view -> onReferredHigherClick (view));
		underTreatmentTotalView.setOnClickListener(view -> onUnderTreatmentTotalClick (view));
		followUpCompletedView.setOnClickListener(view -> onFollowUpCompletedClick (view));
		hypertensionExpand.setOnClickListener(view -> onHypertensionExpandClick (view));
		diabetesExpand.setOnClickListener(view -> onDiabetesExpandClick (view));
		oralExpand.setOnClickListener(view -> onOralExpandClick (view));
		breastExpand.setOnClickListener(view -> onBreastExpandClick (view));
		cervicalExpand.setOnClickListener(view -> onCervicalExpandClick (view));
		hypertensionScreenedView.setOnClickListener(view -> onHypertensionScreenedClick(view));
		hypertensionRescreenedView.setOnClickListener(view -> onHypertensionRescreenedClick(view));
		hypertensionReferredView.setOnClickListener(view -> onHypertensionReferredClick(view));
		hypertensionUnderTreatmentView.setOnClickListener(view -> onHypertensionUnderTreatmentClick(view));
		hypertensionCompletedView.setOnClickListener(view -> onHypertensionCompletedClick(view));
		diabetesScreenedView.setOnClickListener(view -> onDiabetesScreenedClick(view));
		diabetesRescreenedView.setOnClickListener(view -> onDiabetesRescreenedClick(view));
		diabetesReferredView.setOnClickListener(view -> onDiabetesReferredClick(view));
		diabetesUnderTreatmentView.setOnClickListener(view -> onDiabetesUnderTreatmentClick(view));
		diabetesCompletedView.setOnClickListener(view -> onDiabetesCompletedClick(view));
		oralScreenedView.setOnClickListener(view -> onOralScreenedClick(view));
		oralRescreenedView.setOnClickListener(view -> onOralRescreenedClick(view));
		oralReferredView.setOnClickListener(view -> onOralReferredClick(view));
		oralReferredAnmView.setOnClickListener(view -> onOralReferredAnmClick(view));
		oralUnderTreatmentView.setOnClickListener(view -> onOralUnderTreatmentClick(view));
		breastScreenedView.setOnClickListener(view -> onBreastScreenedClick(view));
		breastRescreenedView.setOnClickListener(view -> onBreastRescreenedClick(view));
		breastReferredView.setOnClickListener(view -> onBreastReferredClick(view));
		breastReferredAnmView.setOnClickListener(view -> onBreastReferredAnmClick(view));
		breastUnderTreatmentView.setOnClickListener(view -> onBreastUnderTreatmentClick(view));
		cervicalScreenedView.setOnClickListener(view -> onCervicalScreenedClick(view));
		cervicalRescreenedView.setOnClickListener(view -> onCervicalRescreenedClick(view));
		cervicalReferredView.setOnClickListener(view -> onCervicalReferredClick(view));
		cervicalReferredAnmView.setOnClickListener(view -> onCervicalReferredAnmClick(view));
		cervicalUnderTreatmentView.setOnClickListener(view -> onCervicalUnderTreatmentClick(view));
		// The touch handlers return false, so the EditText still gets its normal handling after
		// the end-icon check.
		startDateEdit.setOnTouchListener((view, event) ->  onStartDateTouch (view, event));
		endDateEdit.setOnTouchListener((view, event) ->  onEndDateTouch (view, event));
		userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) 
			{
				// A Spinner reports its current selection once after the listener is attached;
				// comparing with the stored position keeps that first report, and any reselection
				// of the same item, from clearing dates and reloading.
				if(pos != lastUserPosition) 
				{
					lastUserPosition = pos;
					// Setting filterChanged and clearing the dates before the reload means the
					// counts come back without a date range, and the drill-down lists leave dates
					// out until the next search.
					filterChanged = true;
					clearDates();
					refreshDashboard();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) 
			{
				// The position itself becomes the gender code, so the order of
				// R.array.workplan_gender must keep 'M', 'F' and 'O' at positions 1, 2 and 3 as
				// countFollowUps expects.
				if(pos != genderFilter) 
				{
					genderFilter = pos;
					filterChanged = true;
					clearDates();
					refreshDashboard();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}
		});
	
		searchButton.setOnClickListener(new DebouncedClickListener() 
		{

			@Override
			public void onSingleClick(View view)
			{
				// searchRequested is handed to the view model query and makes loadDashboardCounts
				// skip the cached totals and enrollment counts and apply the date range to the
				// rescreen counts. Clearing filterChanged lets the drill-down lists use the same
				// range.
				searchRequested = true;
				filterChanged = false;
				refreshDashboard();
			}

			@Override
			public void onDoubleClick(View view) 
			{
				// A double tap shows a warning toast instead of searching.
				Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.avoid_double_click),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		// refreshDashboard must come first because it assigns cursorLiveData; observing before it
		// would use a null field. The observer is tied to the view lifecycle and reloads every
		// count through onCursorChanged.
		refreshDashboard();
		cursorLiveData.observe(getViewLifecycleOwner(), cursor -> onCursorChanged(cursor));
	}
	
	void refreshDashboard()
	{
		// Closing every expanded section first drops village rows built under the previous filter.
		collapseAllSections();
		// Hands the whole filter state to the view model, whose result replaces cursorLiveData.
		cursorLiveData = viewModel.queryReport(genderFilter, userSpinner.getSelectedItemPosition(), userId, startDate, endDate, firstLoad, searchRequested);
	}
	
	/**
	 * Builds and runs the SQL for the current listType and returns one page, at most ten rows
	 * after skipping pageNo times ten, as photograph objects each wrapping a new individual; an
	 * empty page gives an empty list. It reads screeningTypeId, genderFilter, the user spinner,
	 * the dates, drillDown and filterChanged from fields. Types 0 and 1 also reset and recount
	 * partialCount and nonScreenedCount, and several branches set the dialog title.
	 */
	public ArrayList<photograph> queryPatients(long pageNo, String villageId) {
		ArrayList<photograph> list = new ArrayList<>();
		String join = "", clause = "", villageClause = "";
		// Only list types 2, 4, 5 and 8 splice in the family join held in join; the other branches
		// already join family as f, so the village clause can name f.village_id directly.
		if(!villageId.isEmpty()){
			// Village
			villageClause = " and f.village_id = "+villageId+" ";
			join = " left join family f on f.id=i.family_id ";
		}
		// User
		String userClause = "";
		// User spinner position 1 keeps rows created by the current user and 2 rows created by
		// others; position 0 adds nothing. userClause filters history rows by their creator, and
		// userClause2, used by types 0 and 1, filters the individual rows instead.
		if(userSpinner.getSelectedItemPosition() == 1){
			userClause = " AND sh.created_user='"+userId+"'";
		}
		else if(userSpinner.getSelectedItemPosition() == 2){
			userClause = " AND sh.created_user <>'"+userId+"'";
		}
		String userClause2 = "";
		if(userSpinner.getSelectedItemPosition() == 1){
			userClause2 = " AND i.created_user='"+userId+"'";
		}
		else if(userSpinner.getSelectedItemPosition() == 2) {
			userClause2 = " AND i.created_user <>'" + userId + "'";
		}
		String screeningClause = "";
		// Used by list types 4 and 5 to keep one disease's history rows.
		if(screeningTypeId>0){
			screeningClause = " AND screening_type_id='"+screeningTypeId+"'";
		}
		// Lists every active individual of the subcenter with the number of diseases they were
		// screened for.
		if (listType == 0) 
		{
			nonScreenedCount = 0;
			partialCount = 0;
			if(genderFilter > 0){
				clause = GenderFilter.genderIdClause(genderFilter);
			}
			// The innermost query joins each person's history into one comma list of action:type
			// pairs, the middle one turns five chosen pairs into 0 or 1 flags, and the outer one
			// sums them, so flags 1, 1, 0, 1, 0 give numOfScreening 3. Age subtracts the two dates
			// written as year.monthday numbers and casts, so a birthday not yet reached this year
			// keeps the difference below the next whole year, for example 33.9895 becomes 33.
			String sql = "SELECT id\n" +
					"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
					"\t,name\n" +
					"\t,marital_status\n" +
					"\t,gender_id\n" +
					"\t,case when type == 1 then photo else NULL end as photo\n" +
					"\t,(anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) AS numOfScreening\n" +
					"FROM (\n" +
					"\tSELECT t1.id\n" +
					"\t\t,t1.subcenter_id\n" +
					"\t\t,t1.gender_id\n" +
					"\t\t,t1.date_of_birth\n" +
					"\t\t,t1.name\n" +
					"\t\t,t1.marital_status\n" +
					"\t\t,t1.type ,t1.photo\n" +
					"\t\t,CASE \n" +
					"\t\t\tWHEN (allworkflows LIKE '%3102:500%')\n" +
					"\t\t\t\tTHEN 1\n" +
					"\t\t\tELSE 0\n" +
					"\t\t\tEND AS anm_screened_ht\n" +
					"\t\t,CASE \n" +
					"\t\t\tWHEN (allworkflows LIKE '%3102:600%')\n" +
					"\t\t\t\tTHEN 1\n" +
					"\t\t\tELSE 0\n" +
					"\t\t\tEND AS anm_screened_dm\n" +
					"\t\t,CASE \n" +
					"\t\t\tWHEN (allworkflows LIKE '%3102:100%')\n" +
					"\t\t\t\tTHEN 1\n" +
					"\t\t\tELSE 0\n" +
					"\t\t\tEND AS anm_screened_oral\n" +
					"\t\t,CASE \n" +
					"\t\t\tWHEN (allworkflows LIKE '%3102:200%')\n" +
					"\t\t\t\tTHEN 1\n" +
					"\t\t\tELSE 0\n" +
					"\t\t\tEND AS anm_screened_breast\n" +
					"\t\t,CASE \n" +
					"\t\t\tWHEN (\n" +
					"\t\t\t\t\tallworkflows LIKE '%3102:300%'\n" +
					"\t\t\t\t\tOR allworkflows LIKE '%3199:300%'\n" +
					"\t\t\t\t\tOR allworkflows LIKE '%3201:300%'\n" +
					"\t\t\t\t\tOR allworkflows LIKE '%3301:300%'\n" +
					"\t\t\t\t\t)\n" +
					"\t\t\t\tTHEN 1\n" +
					"\t\t\tELSE 0\n" +
					"\t\t\tEND AS anm_screened_cervical\n" +
					"\tFROM (\n" +
					"\t\tSELECT i.id\n" +
					"\t\t\t,i.subcenter_id\n" +
					"\t\t\t,i.gender_id\n" +
					"\t\t\t,i.date_of_birth\n" +
					"\t\t\t,i.name\n" +
					"\t\t\t,i.marital_status\n" +
					"\t\t\t,type, photo\n" +
					"\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
					"\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time\n" +
					"\t\tFROM individual i\n" +
					"\t\tINNER JOIN family f ON f.id = i.family_id\n" +
					"\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
					"\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
					"\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id\n" +
					"\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
					"\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
					"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " + villageClause + clause + userClause2 +
					"\t\tGROUP BY i.id\n" +
					"\t\t) t1\n" +
					"\t) t2 LIMIT 10 OFFSET " + pageNo * 10;
			// No arguments are bound; every value is already part of the SQL text.
			Cursor cs = database.rawQuery(sql, null);
			if (cs != null && cs.moveToFirst()) 
			{
				do 
				{
					photograph photo = new photograph();
					individual individ = new individual();

					individ.setId(cs.getString(cs.getColumnIndexOrThrow("id")));
					individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
					individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
					individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
					individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
					photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
					int screenedCount;
					// numOfScreening is read as text, and a NULL is taken as zero screenings
					// instead of being parsed.
					String screened = cs.getString(cs.getColumnIndexOrThrow("numOfScreening"));
					if (screened == null) {
						screenedCount = (0);
					} else {
						screenedCount = Integer.parseInt(cs.getString(cs.getColumnIndexOrThrow("numOfScreening")));
					}
					photo.setPhotoNumber(screenedCount);
					photo.setIndividualId(individ);
					list.add(photo);
					// A row with no flags counts as both non-screened and partial. Non-female rows
					// with fewer than 3 flags and female rows with fewer than 5 are partial, with
					// no viaTrained check in this branch; a woman with 4 flags is partial.
					if (screenedCount == 0)
						nonScreenedCount++;
					if (!individ.getGenderId().equals("F") && screenedCount < 3) 
					{
						partialCount++;
					}
					else if (individ.getGenderId().equals("F") && screenedCount < 5)
					{
						partialCount++;
					}
				} 
				while (cs.moveToNext());
			}
			if (cs != null && !cs.isClosed()) 
				cs.close();
			// The title's partial and non-screened figures cover only this page.
			patientDialog.setTitle(listTitle + "\t\t\t\t\t\t\t\t Partial : "+partialCount+"\t\t\t Non Screened : "+nonScreenedCount);
		}
		else if(listType == 1)
		{
		// Same query as type 0 with two differences: the screening join also matches
		// screening_type_id, and the outer WHERE keeps ages of 30 or more.
		nonScreenedCount = 0;
		partialCount = 0;
		if(genderFilter > 0){
			clause = GenderFilter.genderIdClause(genderFilter);
		}
		String sql = "SELECT id\n" +
				"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
				"\t,name\n" +
				"\t,marital_status\n" +
				"\t,gender_id\n" +
				"\t,case when type == 1 then photo else NULL end as photo\n" +
				"\t,(anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) AS numOfScreening\n" +
				"FROM (\n" +
				"\tSELECT t1.id\n" +
				"\t\t,t1.subcenter_id\n" +
				"\t\t,t1.gender_id\n" +
				"\t\t,t1.date_of_birth\n" +
				"\t\t,t1.name\n" +
				"\t\t,t1.marital_status\n" +
				"\t\t ,t1.type ,t1.photo\n" +
				"\t\t,CASE \n" +
				"\t\t\tWHEN (allworkflows LIKE '%3102:500%')\n" +
				"\t\t\t\tTHEN 1\n" +
				"\t\t\tELSE 0\n" +
				"\t\t\tEND AS anm_screened_ht\n" +
				"\t\t,CASE \n" +
				"\t\t\tWHEN (allworkflows LIKE '%3102:600%')\n" +
				"\t\t\t\tTHEN 1\n" +
				"\t\t\tELSE 0\n" +
				"\t\t\tEND AS anm_screened_dm\n" +
				"\t\t,CASE \n" +
				"\t\t\tWHEN (allworkflows LIKE '%3102:100%')\n" +
				"\t\t\t\tTHEN 1\n" +
				"\t\t\tELSE 0\n" +
				"\t\t\tEND AS anm_screened_oral\n" +
				"\t\t,CASE \n" +
				"\t\t\tWHEN (allworkflows LIKE '%3102:200%')\n" +
				"\t\t\t\tTHEN 1\n" +
				"\t\t\tELSE 0\n" +
				"\t\t\tEND AS anm_screened_breast\n" +
				"\t\t,CASE \n" +
				"\t\t\tWHEN (\n" +
				"\t\t\t\t\tallworkflows LIKE '%3102:300%'\n" +
				"\t\t\t\t\tOR allworkflows LIKE '%3199:300%'\n" +
				"\t\t\t\t\tOR allworkflows LIKE '%3201:300%'\n" +
				"\t\t\t\t\tOR allworkflows LIKE '%3301:300%'\n" +
				"\t\t\t\t\t)\n" +
				"\t\t\t\tTHEN 1\n" +
				"\t\t\tELSE 0\n" +
				"\t\t\tEND AS anm_screened_cervical\n" +
				"\tFROM (\n" +
				"\t\tSELECT i.id\n" +
				"\t\t\t,i.subcenter_id\n" +
				"\t\t\t,i.gender_id\n" +
				"\t\t\t,i.date_of_birth\n" +
				"\t\t\t,i.name\n" +
				"\t\t\t,i.marital_status\n" +
				"\t\t\t,type, photo\n" +
				"\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
				"\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time\n" +
				"\t\tFROM individual i\n" +
				"\t\tINNER JOIN family f ON f.id = i.family_id\n" +
				"\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
				"\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
				"\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id AND sh.screening_type_id = s.screening_type_id\n" +
				"\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
				"\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " + villageClause + clause + userClause2 +
				"\t\tGROUP BY i.id\n" +
				"\t\t) t1\n" +
				"\t) t2 WHERE age >= 30 LIMIT 10 OFFSET " + pageNo * 10;
		Cursor cs = database.rawQuery(sql, null);
		if (cs != null && cs.moveToFirst())
		{
			do
			{
				photograph photo = new photograph();
				individual individ = new individual();

				individ.setId(cs.getString(cs.getColumnIndexOrThrow("id")));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				int screenedCount;
				String screened = cs.getString(cs.getColumnIndexOrThrow("numOfScreening"));
				if(screened == null)
				{
					screenedCount = (0);
				}
				else
				{
					screenedCount = Integer.parseInt(cs.getString(cs.getColumnIndexOrThrow("numOfScreening")));
				}
				photo.setPhotoNumber(screenedCount);
				photo.setIndividualId(individ);
				list.add(photo);
				if (screenedCount == 0)
					nonScreenedCount++;
				// Non-female rows with fewer than 3 flags are partial. For women the limit is 4
				// when viaTrained is false and 5 when it is true, so a woman with 4 flags is
				// partial only when viaTrained is true.
				if(!individ.getGenderId().equals("F") && screenedCount < 3)
				{
                partialCount++;
				}
				else if(individ.getGenderId().equals("F") && screenedCount < 4 && !viaTrained )
				{
					partialCount++;
				}
				else if(individ.getGenderId().equals("F") && screenedCount < 5 && viaTrained )
				{
					partialCount++;
				}
			}
			while (cs.moveToNext());
		}
		if (cs != null && !cs.isClosed())
			cs.close();
	}
	else if(listType == 2)
	{
		// Lists individuals with a history row of the chosen disease whose action is "Screening
		// Completed". The WHERE condition pho.type=1 keeps only individuals with a type 1
		// photograph row, and each row's attribute_id goes to the adapter as the shown status.
		String date = "";
		if(drillDown) {
			// The range applies only to drill-down lists, when both dates are set and no spinner
			// has changed since the last search. dateCreated is the first non-null of the history
			// form date, the screening form date, screened_date and the history created_time.
			if (startDate != null && endDate != null && !filterChanged)
			{
				date = " AND dateCreated between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
				filterChanged = false;
			}
		}
		String sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,name,photo,gender_id,marital_status,test.attribute_id as attributeId from individual i INNER join (select sh.individual_id,\n\n\n" +
				" date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) as dateCreated, s.attribute_id from screening_history sh left join screening s on sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id\n" +
				" AND sh.screening_type_id = s.screening_type_id\n" +
				" WHERE sh.screening_type_id='" + screeningTypeId + "' "+userClause+"and sh.workflow_action_id IN (" + ScreeningUtils.workflowActions.get("Screening Completed").getId() + ")) test on i.id=test.individual_id left join photograph pho on i.id=pho.individual_id "+join+" where pho.type=1 and (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " "+villageClause+date + GenderFilter.genderIdClause(genderFilter)+" GROUP BY i.id LIMIT 10 OFFSET " + 10 * pageNo;
		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst()) {
			do {
				// A ScreeningPhotograph is needed here because the adapter's case 2 casts every
				// row to it to read the attribute id.
				ScreeningPhotograph photo = new ScreeningPhotograph();
				individual individ = new individual();
				screening screening = new screening();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				screening.setAttributeId(cs.getInt(cs.getColumnIndexOrThrow("attributeId")));
				photo.setScreening(screening);
				list.add(photo);
			} while (cs.moveToNext());
		}
		if (!cs.isClosed())
			cs.close();
		patientDialog.setTitle(listTitle);
	} 
	else if(listType == 3)
	{
		// Lists people flagged for early detection. The disease and date clauses sit in the
		// innermost WHERE, so only matching history rows reach the joined pair list; with a
		// disease chosen, the other four flags stay 0.
		String date = "";
        if(drillDown) {
			if (startDate != null && endDate != null && !filterChanged) {
				date = " AND date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
				filterChanged = false;
			}
		}
        String screening = "";
        if(screeningTypeId > 0){
        	screening = " AND sh.screening_type_id='"+screeningTypeId+"' ";
		}
        String sql = "SELECT id\n" +
				"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
				"\t,name\n" +
				"\t,marital_status\n" +
				"\t,gender_id\n" +
				"\t,case when type == 1 then photo else NULL end as photo\n" +
				"FROM (\n" +
				"\tSELECT id\n" +
				"\t\t,date_of_birth\n" +
				"\t\t,name\n" +
				"\t\t,marital_status\n" +
				"\t\t,gender_id\n" +
				"\t\t,type\n" +
				"\t\t,photo\n" +
				"\t\t,CASE \n" +
				"\t\t\tWHEN phc_referred_by_asha_ht\n" +
				"\t\t\t\tOR phc_referred_by_asha_dm\n" +
				"\t\t\t\tOR phc_referred_by_asha_oral\n" +
				"\t\t\t\tOR phc_referred_by_asha_breast\n" +
				"\t\t\t\tOR phc_referred_by_asha_cervical\n" +
				"\t\t\t\tTHEN 1\n" +
				"\t\t\tELSE 0\n" +
				"\t\t\tEND AS 'RefEarlyDet'\n" +
				"\tFROM (\n" +
				"\t\tSELECT t1.id\n" +
				"\t\t\t,t1.subcenter_id\n" +
				"\t\t\t,t1.gender_id\n" +
				"\t\t\t,t1.date_of_birth\n" +
				"\t\t\t,t1.name\n" +
				"\t\t\t,t1.marital_status\n" +
				"\t\t\t,t1.type\n" +
				"\t\t\t,t1.photo\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3200:500%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS phc_referred_by_asha_ht\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3200:600%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS phc_referred_by_asha_dm\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3200:100%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS phc_referred_by_asha_oral\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3200:200%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS phc_referred_by_asha_breast\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3200:300%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS phc_referred_by_asha_cervical\n" +
				"\t\tFROM (\n" +
				"\t\t\tSELECT i.id\n" +
				"\t\t\t\t,i.subcenter_id\n" +
				"\t\t\t\t,i.gender_id\n" +
				"\t\t\t\t,i.date_of_birth\n" +
				"\t\t\t\t,i.name\n" +
				"\t\t\t\t,i.marital_status\n" +
				"\t\t\t\t,type\n" +
				"\t\t\t\t,photo\n" +
				"\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
				"\t\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time\n" +
				"\t\t\tFROM individual i\n" +
				"\t\t\tINNER JOIN family f ON f.id = i.family_id\n" +
				"\t\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
				"\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
				"\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id\n" +
				"\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
				"\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + "\n" +
				screening + date + villageClause + GenderFilter.genderIdClause(genderFilter) + userClause +
				"\t\t\tGROUP BY i.id\n" +
				"\t\t\t) t1\n" +
				"\t\t) t2\n" +
				"\t)\n" +
				"WHERE RefEarlyDet = 1 LIMIT 10 OFFSET " + 10 * pageNo;
		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst()) {
			do {
				photograph photo = new photograph();
				individual individ = new individual();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				list.add(photo);
			} while (cs.moveToNext());
		}
		if (!cs.isClosed())
			cs.close();
		patientDialog.setTitle(listTitle);
	} 
	else if(listType == 4)
	{
		String date = " ";
        if(drillDown) {
			if (startDate != null && endDate != null && !filterChanged) {
				date = " and dateCreated between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
				filterChanged = false;
			}
        }
        // With no disease chosen, two actions count as referred, "PHC Referred" and "PHC Referred
        // For Screening"; with a disease, the three higher referral actions are added too. Both
        // forms skip the "General" disease code and history rows whose ind_state is 2, and
        // dateCreated falls back from form_date to created_time.
        String sql = "";
        if(screeningTypeId<=0) {
			sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i join (select sh.individual_id, date(COALESCE(sh.form_date, sh.created_time)) as dateCreated from screening_history sh  WHERE sh.screening_type_id <> '" + ScreeningUtils.diseaseCodes.get("General") + "' AND  sh.workflow_action_id IN (" + ScreeningUtils.workflowActions.get("PHC Referred").getId() + "," + ScreeningUtils.workflowActions.get("PHC Referred For Screening").getId() + ") and (sh.ind_state <> 2 or sh.ind_state is NULL)" + screeningClause + " " + userClause + " ) test on i.id=test.individual_id left join photograph pho on i.id=pho.individual_id " + join + " where (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " + villageClause + date + GenderFilter.genderIdClause(genderFilter) + " GROUP BY i.id LIMIT 10 OFFSET " + 10 * pageNo;
		}
		else {
			String referredIds = ScreeningUtils.workflowActions.get("PHC Referred").getId()
					+","+ScreeningUtils.workflowActions.get("PHC Referred For Screening").getId()
					+","+ScreeningUtils.workflowActions.get("Secondary Referred").getId()
					+","+ScreeningUtils.workflowActions.get("DH Referred").getId()
					+","+ScreeningUtils.workflowActions.get("Tertiary Referred").getId();

			sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i join (select sh.individual_id, date(COALESCE(sh.form_date, sh.created_time)) as dateCreated from screening_history sh  WHERE sh.screening_type_id <> '" + ScreeningUtils.diseaseCodes.get("General") + "' AND  sh.workflow_action_id IN (" + referredIds + ") and " +
					" (sh.ind_state <> 2 or sh.ind_state is NULL) " + screeningClause + " " + userClause + " ) test on i.id=test.individual_id left join photograph pho on i.id=pho.individual_id " + join + " where (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " + villageClause + date + GenderFilter.genderIdClause(genderFilter) + " GROUP BY i.id LIMIT 10 OFFSET " + 10 * pageNo;
		}
			Cursor cs = database.rawQuery(sql, null);
			if (cs.moveToFirst()) {
				do {
					photograph photo = new photograph();
					individual individ = new individual();
					individ.setId(cs.getString(0));
					individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
					individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
					individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
					individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
					photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
					photo.setIndividualId(individ);
					list.add(photo);
				} while (cs.moveToNext());
			}
			if (!cs.isClosed())
				cs.close();
			patientDialog.setTitle(listTitle);
	}
	else if(listType == 5){
		String date = " ";
        if(drillDown) {
			if (startDate != null && endDate != null && !filterChanged) {
				date = " and dateCreated between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
				filterChanged = false;
			}
        }
		// Lists people whose history holds one of the three higher referral actions, with the same
		// "General", ind_state and date rules as type 4; screeningClause narrows it to one disease
		// when one is chosen.
		String sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i join (select sh.individual_id,date(COALESCE(sh.form_date, sh.created_time)) as dateCreated from screening_history sh  WHERE sh.screening_type_id <> '"+String.valueOf(ScreeningUtils.diseaseCodes.get("General")) + "' AND  sh.workflow_action_id IN (" + ScreeningUtils.workflowActions.get("Secondary Referred").getId()+","+ScreeningUtils.workflowActions.get("DH Referred").getId()+","+ScreeningUtils.workflowActions.get("Tertiary Referred").getId() + ") and (sh.ind_state <> 2 or sh.ind_state is NULL) " + screeningClause + " " + userClause + " ) test on i.id=test.individual_id left join photograph pho on i.id=pho.individual_id " + join + " where (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = "+ScreeningUtils.getSubcenter().getId()+" "+villageClause+date+GenderFilter.genderIdClause(genderFilter)+" GROUP BY i.id LIMIT 10 OFFSET " + 10 * pageNo;
		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst())
		{
			do
			{
				photograph photo = new photograph();
				individual individ = new individual();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				list.add(photo);
			}
			while (cs.moveToNext());
		}
		if (!cs.isClosed())
			cs.close();
		patientDialog.setTitle(listTitle);
	}
	else if(listType == 6) {
		// UNDER TREATMENT
		String date = "";
        if(drillDown) {
			if (startDate != null && endDate != null && !filterChanged) {
				date = " AND date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
				filterChanged = false;
			}
        }
        String screening = "";
        if(screeningTypeId > 0){
        	screening = " AND sh.screening_type_id='"+screeningTypeId+"' ";
		}
        // A person counts as under treatment when any joined pair starts with one of the listed
        // action ids followed by a colon, whatever the disease; the disease and date clauses in
        // the inner WHERE decide which pairs get joined.
        String sql = "SELECT t1.id\n" +
				"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', t1.date_of_birth) AS INT) AS age\n" +
				"\t,t1.name\n" +
				"\t,t1.marital_status\n" +
				"\t,t1.gender_id\n" +
				"\t,case when t1.type == 1 then t1.photo else NULL end as photo\n" +
				"\t,CASE \n" +
				"\t\tWHEN (\n" +
				"\t\t\t\tallworkflows LIKE '%3106:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3210:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3211:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3212:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3214:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3215:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3244:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3257:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3258:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3259:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3260:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3261:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3293:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3304:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3404:%'\n" +
				"\t\t\t\tOR allworkflows LIKE '%3504:%'\n" +
				"\t\t\t\t)\n" +
				"\t\t\tTHEN 1\n" +
				"\t\tELSE 0\n" +
				"\t\tEND AS under_treatment\n" +
				"FROM (\n" +
				"\tSELECT i.id\n" +
				"\t\t,i.subcenter_id\n" +
				"\t\t,i.gender_id\n" +
				"\t\t,i.date_of_birth\n" +
				"\t\t,i.name\n" +
				"\t\t,i.marital_status\n" +
				"\t\t,type\n" +
				"\t\t,photo\n" +
				"\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
				"\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time\n" +
				"\tFROM individual i\n" +
				"\tINNER JOIN family f ON f.id = i.family_id\n" +
				"\tINNER JOIN village vil ON vil.id = f.village_id\n" +
				"\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
				"\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id\n" +
				"\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
				"\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + "\n" +
				screening + date + villageClause + GenderFilter.genderIdClause(genderFilter) + userClause +
				"\tGROUP BY i.id\n" +
				"\t) t1\n" +
				"WHERE under_treatment = 1 LIMIT 10 OFFSET " + 10 * pageNo;
		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst()) {
			do {
				photograph photo = new photograph();
				individual individ = new individual();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				list.add(photo);
			} while (cs.moveToNext());
		}
		if (!cs.isClosed())
			cs.close();
		patientDialog.setTitle(listTitle);
	}
	else if (listType == 7) 
	{
		// PARTIAL SCREENED
		if(genderFilter > 0){
			clause = GenderFilter.genderIdClause(genderFilter);
		}
		// Partial means one or two of the three flags for 'M' and 'O', or one to four of the five
		// for 'F'; a man with 3 flags or a woman with 5 belongs to the fully screened list, and
		// anyone with 0 is in neither. The five flags are built as in list type 0.
		String sql = "SELECT id\n" +
				"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
				"\t,name\n" +
				"\t,marital_status\n" +
				"\t,gender_id\n" +
				"\t,case when type == 1 then photo else NULL end as photo\n" +
				"FROM (\n" +
				"\tSELECT id\n" +
				"\t\t,date_of_birth\n" +
				"\t\t,name\n" +
				"\t\t,marital_status\n" +
				"\t\t,gender_id\n" +
				"\t\t,type\n" +
				"\t\t,photo\n" +
				"\t\t,(\n" +
				"\t\t\tCASE \n" +
				"\t\t\t\tWHEN (\n" +
				"\t\t\t\t\t\t(\n" +
				"\t\t\t\t\t\t\tgender_id = 'M'\n" +
				"\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1\n" +
				"\t\t\t\t\t\t\t\tAND 2\n" +
				"\t\t\t\t\t\t\t)\n" +
				"\t\t\t\t\t\tOR (\n" +
				"\t\t\t\t\t\t\tgender_id = 'F'\n" +
				"\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) BETWEEN 1\n" +
				"\t\t\t\t\t\t\t\tAND 4\n" +
				"\t\t\t\t\t\t\t)\n" +
				"\t\t\t\t\t\tOR (\n" +
				"\t\t\t\t\t\t\tgender_id = 'O'\n" +
				"\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1\n" +
				"\t\t\t\t\t\t\t\tAND 2\n" +
				"\t\t\t\t\t\t\t)\n" +
				"\t\t\t\t\t\t)\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND\n" +
				"\t\t\t) AS 'Partial'\n" +
				"\tFROM (\n" +
				"\t\tSELECT t1.id\n" +
				"\t\t\t,t1.subcenter_id\n" +
				"\t\t\t,t1.gender_id\n" +
				"\t\t\t,t1.date_of_birth\n" +
				"\t\t\t,t1.name\n" +
				"\t\t\t,t1.marital_status\n" +
				"\t\t\t,t1.type\n" +
				"\t\t\t,t1.photo\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:500%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_ht\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:600%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_dm\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:100%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_oral\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:200%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_breast\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (\n" +
				"\t\t\t\t\t\tallworkflows LIKE '%3102:300%'\n" +
				"\t\t\t\t\t\tOR allworkflows LIKE '%3199:300%'\n" +
				"\t\t\t\t\t\tOR allworkflows LIKE '%3201:300%'\n" +
				"\t\t\t\t\t\tOR allworkflows LIKE '%3301:300%'\n" +
				"\t\t\t\t\t\t)\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_cervical\n" +
				"\t\tFROM (\n" +
				"\t\t\tSELECT i.id\n" +
				"\t\t\t\t,i.subcenter_id\n" +
				"\t\t\t\t,i.gender_id\n" +
				"\t\t\t\t,i.date_of_birth\n" +
				"\t\t\t\t,i.name\n" +
				"\t\t\t\t,i.marital_status\n" +
				"\t\t\t\t,type\n" +
				"\t\t\t\t,photo\n" +
				"\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
				"\t\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time\n" +
				"\t\t\tFROM individual i\n" +
				"\t\t\tINNER JOIN family f ON f.id = i.family_id\n" +
				"\t\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
				"\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
				"\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id\n" +
				"\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
				"\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + "\n" +
				villageClause + clause + userClause +
				"\t\t\tGROUP BY i.id\n" +
				"\t\t\t) t1\n" +
				"\t\t) t2\n" +
				"\t)\n" +
				"WHERE Partial = 1 LIMIT 10 OFFSET " + 10 * pageNo;
		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst()) {
			do {
				photograph photo = new ScreeningPhotograph();
				individual individ = new individual();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				list.add(photo);
			} while (cs.moveToNext());
		}
		if (!cs.isClosed()) 
			cs.close();
	}
	else if(listType == 8){
        // Lists the rescreened ids that loadDashboardCounts collected. Gender, user, village and
        // date filters were applied when those maps were built, so this query adds only the state
        // and subcenter conditions.
        HashMap<String, Integer> idMap = new HashMap<>();

        String additionalClause = " AND i.id IN (";
        String ids = "";
        switch (screeningTypeId){
        	case 0:
        		// With no disease chosen, every id but the last gets a trailing comma and the last
        		// none, so ids a and b give 'a','b'.
        		ArrayList<String> entryList = new ArrayList<>(allIds);
				if(entryList.size()>0){
					for(int i=0;i<entryList.size()-1;i++){
						ids += "'"+entryList.get(i)+"',";
	                }
					ids += "'"+entryList.get(entryList.size()-1)+"'";
                    additionalClause = " AND i.id IN ("+ids+") ";
                }
        		break;
			case 100:
				idMap = oralIds;
				if(idMap!=null && idMap.size()>0){
					Iterator it1 = idMap.entrySet().iterator();
					while(it1.hasNext()){
						Map.Entry pair = (Map.Entry)it1.next();
						ids += "'"+pair.getKey()+"',";
                    }
					// Here each id gets a trailing comma and the last character is cut off, giving
					// the same 'a','b' form.
					ids = ids.substring(0, ids.length()-1);
					additionalClause = " AND i.id IN ("+ids+") ";
				}
				break;
			case 200:
				idMap = breastIds;
				if(idMap!=null && idMap.size()>0){
					Iterator it1 = idMap.entrySet().iterator();
					while(it1.hasNext()){
						Map.Entry pair = (Map.Entry)it1.next();
						ids += "'"+pair.getKey()+"',";
					}
					ids = ids.substring(0, ids.length()-1);
					additionalClause = " AND i.id IN ("+ids+") ";
				}
				break;
			case 300:
				idMap = cervicalIds;
				if(idMap!=null && idMap.size()>0){
					Iterator it1 = idMap.entrySet().iterator();
					while(it1.hasNext()){
						Map.Entry pair = (Map.Entry)it1.next();
						ids += "'"+pair.getKey()+"',";
					}
					ids = ids.substring(0, ids.length()-1);
					additionalClause = " AND i.id IN ("+ids+") ";
				}
				break;
			case 500:
				idMap = hypertensionIds;
				if(idMap!=null && idMap.size()>0){
					Iterator it1 = idMap.entrySet().iterator();
					while(it1.hasNext()){
						Map.Entry pair = (Map.Entry)it1.next();
						ids += "'"+pair.getKey()+"',";
					}
					ids = ids.substring(0, ids.length()-1);
					additionalClause = " AND i.id IN ("+ids+") ";
				}
				break;
			case 600:
				idMap = diabetesIds;
				if(idMap!=null && idMap.size()>0){
					Iterator it1 = idMap.entrySet().iterator();
					while(it1.hasNext()){
						Map.Entry pair = (Map.Entry)it1.next();
						ids += "'"+pair.getKey()+"',";
					}
					ids = ids.substring(0, ids.length()-1);
					additionalClause = " AND i.id IN ("+ids+") ";
				}
				break;
		}

        String sql = "select i.id,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,name,case when type == 1 then photo else NULL end as photo,gender_id,marital_status from individual i left join photograph pho on i.id=pho.individual_id "+join+" where (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = "+ScreeningUtils.getSubcenter().getId()+" " +additionalClause+ " LIMIT 10 OFFSET "+ 10*pageNo;
        Cursor cs = database.rawQuery(sql, null);
        if(cs!=null && cs.moveToFirst()){
            do{
                photograph photo = new photograph();
                individual individ = new individual();
                individ.setId(cs.getString(cs.getColumnIndexOrThrow("id")));
                individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
                individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
                individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
                individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
                // For one disease, the row carries the label "No. Of Times Screened" and that
                // disease map's count through setAdditionalDetails and setEmailId, which the
                // adapter's case 8 shows.
                if(screeningTypeId > 0) {
					individ.setAdditionalDetails("No. Of Times Screened");
					individ.setEmailId(String.valueOf(idMap.get(individ.getId())));
				}
                photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
                photo.setIndividualId(individ);
                list.add(photo);
            }while(cs.moveToNext());
        }
        if(cs!=null && !cs.isClosed())
            cs.close();
    }
	else if(listType == 9){
		// FOLLOW UP
		String u = "";
		// Follow-up rows are filtered by txn_user_id rather than by who created the person or
		// history row.
		if(userSpinner.getSelectedItemPosition() == 1){
			u = " AND fol.txn_user_id='"+userId+"'";
		}
		else if(userSpinner.getSelectedItemPosition() == 2) {
			u = " AND fol.txn_user_id <>'" + userId + "'";
		}
		String dateClause="";
		if(genderFilter > 0){
			clause = GenderFilter.genderIdClause(genderFilter);
		}

		// Drill-down with both dates and no spinner change uses the picked range; otherwise the
		// window runs from the same day one year ago through today.
		if (drillDown && startDate != null && endDate != null && !filterChanged) {
			dateClause = "AND date( fol.completed_date ) between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
			filterChanged = false;
		} else {

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			String endDate = dateFormat.format(cal.getTime());

			cal.add(Calendar.YEAR, -1);
			String startDate = dateFormat.format(cal.getTime());

			dateClause = "AND date( fol.completed_date ) between '" + startDate + "' and '" + endDate + "' ";
		}

		String followUpClause ="";

		// Only codes 500 and 600 narrow follow-ups by disease_type_id; any other code lists
		// follow-ups of every disease.
		switch (screeningTypeId){
			case 500:
				followUpClause = "and fol.disease_type_id = 500";
				break;
			case 600:
				followUpClause = "and fol.disease_type_id = 600";
				break;
		}
		// Keeps follow-up rows of type 'M' whose completed flag is 1, then groups by id so each
		// person appears once even with several follow-up or history rows.
		String sql = "SELECT id\n" +
				"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
				"\t,name\n" +
				"\t,marital_status\n" +
				"\t,gender_id\n" +
				"\t,case when type == 1 then photo else NULL end as photo\n" +
				"\t,disease_id\n" +
				"FROM (\n" +
				"\tSELECT id\n" +
				"\t\t,date_of_birth\n" +
				"\t\t,name\n" +
				"\t\t,marital_status\n" +
				"\t\t,gender_id\n" +
				"\t\t,type \t\t,photo\n" +
				"\t\t,disease_id,\n" +
				"\t\tCASE \n" +
				"\t\tWHEN ( followup_completed = 1 ) THEN 1 \n" +
				"\t\tELSE 0 \n" +
				"\t\tEND AS followup_completed\n" +
				"\tFROM (\n" +
				"\t\tSELECT t1.id\n" +
				"\t\t\t,t1.subcenter_id\n" +
				"\t\t\t,t1.gender_id\n" +
				"\t\t\t,t1.date_of_birth\n" +
				"\t\t\t,t1.name\n" +
				"\t\t\t,t1.marital_status\n" +
				"\t\t\t,t1.type\t\t\t,t1.photo\n" +
				"\t\t\t,t1.disease_id\n" +
				"\t\t\t,CASE \n" +
				"\t\t\tWHEN ( follow_up_completed = 1 ) THEN 1 \n" +
				"\t\t\tELSE 0 \n" +
				"\t\t\tEND AS followup_completed\n" +
				"\t\tFROM (\n" +
				"\t\t\tSELECT i.id\n" +
				"\t\t\t\t,i.subcenter_id\n" +
				"\t\t\t\t,i.gender_id\n" +
				"\t\t\t\t,i.date_of_birth\n" +
				"\t\t\t\t,i.name\n" +
				"\t\t\t\t,i.marital_status\n" +
				"\t\t\t\t,p.type\n" +
				"\t\t\t\t,photo\n" +
				"\t\t\t\t,sh.created_time AS created_time\n" +
				"\t\t\t\t,fol.completed as follow_up_completed\n" +
				"\t\t\t\t,fol.type as follow_up_type\n" +
				"\t\t\t\t,sh.screening_type_id as disease_id\n" +
				"\t\t\tFROM individual i\n" +
				"\t\t\tINNER JOIN family f ON f.id = i.family_id\n" +
				"\t\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
				"\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
				"\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id\n" +
				"\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
				"\t\t\tLEFT JOIN follow_up fol ON fol.individual_id = i.id\n" +
				"\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + "\n" +
				villageClause + clause + u + dateClause + followUpClause +
				"\t\t\t) t1 WHERE follow_up_type = 'M'\n" +
				"\t\t) t2\n" +
				"\t)\n" +
				"WHERE followup_completed = 1 \n" +
				"\t\t\tGROUP BY id\n" +
				" LIMIT\n" +
				"10 OFFSET "+10 * pageNo;

		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst()) {
			do {
				photograph photo = new ScreeningPhotograph();
				individual individ = new individual();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				list.add(photo);
			} while (cs.moveToNext());
		}
		if (!cs.isClosed())
			cs.close();
	}
	else {

		// FULLY SCREENED
		if(genderFilter > 0){
			clause = GenderFilter.genderIdClause(genderFilter);
		}
		// Fully screened means all three flags for 'M', all five for 'F' and at least three for
		// 'O'; the flags are built as in list type 0.
		String sql = "SELECT id\n" +
				"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
				"\t,name\n" +
				"\t,marital_status\n" +
				"\t,gender_id\n" +
				"\t,case when type == 1 then photo else NULL end as photo\n" +
				"FROM (\n" +
				"\tSELECT id\n" +
				"\t\t,date_of_birth\n" +
				"\t\t,name\n" +
				"\t\t,marital_status\n" +
				"\t\t,gender_id\n" +
				"\t\t,type\n" +
				"\t\t,photo\n" +
				"\t\t,(\n" +
				"\t\t\tCASE \n" +
				"\t\t\t\tWHEN (\n" +
				"\t\t\t\t\t\t(\n" +
				"\t\t\t\t\t\t\tgender_id = 'M'\n" +
				"\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) = 3\n" +
				"\t\t\t\t\t\t\t)\n" +
				"\t\t\t\t\t\tOR (\n" +
				"\t\t\t\t\t\t\tgender_id = 'F'\n" +
				"\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) = 5\n" +
				"\t\t\t\t\t\t\t)\n" +
				"\t\t\t\t\t\tOR (\n" +
				"\t\t\t\t\t\t\tgender_id = 'O'\n" +
				"\t\t\t\t\t\t\tAND (anm_screened_ht + anm_screened_dm + anm_screened_oral) >= 3\n" +
				"\t\t\t\t\t\t\t)\n" +
				"\t\t\t\t\t\t)\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND\n" +
				"\t\t\t) AS 'Fully'\n" +
				"\tFROM (\n" +
				"\t\tSELECT t1.id\n" +
				"\t\t\t,t1.subcenter_id\n" +
				"\t\t\t,t1.gender_id\n" +
				"\t\t\t,t1.date_of_birth\n" +
				"\t\t\t,t1.name\n" +
				"\t\t\t,t1.marital_status\n" +
				"\t\t\t,t1.type\n" +
				"\t\t\t,t1.photo\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:500%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_ht\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:600%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_dm\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:100%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_oral\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (allworkflows LIKE '%3102:200%')\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_breast\n" +
				"\t\t\t,CASE \n" +
				"\t\t\t\tWHEN (\n" +
				"\t\t\t\t\t\tallworkflows LIKE '%3102:300%'\n" +
				"\t\t\t\t\t\tOR allworkflows LIKE '%3199:300%'\n" +
				"\t\t\t\t\t\tOR allworkflows LIKE '%3201:300%'\n" +
				"\t\t\t\t\t\tOR allworkflows LIKE '%3301:300%'\n" +
				"\t\t\t\t\t\t)\n" +
				"\t\t\t\t\tTHEN 1\n" +
				"\t\t\t\tELSE 0\n" +
				"\t\t\t\tEND AS anm_screened_cervical\n" +
				"\t\tFROM (\n" +
				"\t\t\tSELECT i.id\n" +
				"\t\t\t\t,i.subcenter_id\n" +
				"\t\t\t\t,i.gender_id\n" +
				"\t\t\t\t,i.date_of_birth\n" +
				"\t\t\t\t,i.name\n" +
				"\t\t\t\t,i.marital_status\n" +
				"\t\t\t\t,type\n" +
				"\t\t\t\t,photo\n" +
				"\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
				"\t\t\t\t,date(COALESCE(sh.form_date, s.form_date, s.screened_date, sh.created_time)) AS created_time\n" +
				"\t\t\tFROM individual i\n" +
				"\t\t\tINNER JOIN family f ON f.id = i.family_id\n" +
				"\t\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
				"\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
				"\t\t\tLEFT JOIN screening s ON sh.individual_id = s.individual_id AND sh.workflow_action_id = s.workflow_action_id  AND sh.screening_type_id = s.screening_type_id\n" +
				"\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
				"\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
				"\t\t\tAND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + "\n" +
				villageClause + clause + userClause +
				"\t\t\tGROUP BY i.id\n" +
				"\t\t\t) t1\n" +
				"\t\t) t2\n" +
				"\t)\n" +
				"WHERE Fully = 1 LIMIT 10 OFFSET " + 10 * pageNo;
		Cursor cs = database.rawQuery(sql, null);
		if (cs.moveToFirst()) {
			do {
				photograph photo = new ScreeningPhotograph();
				individual individ = new individual();
				individ.setId(cs.getString(0));
				individ.setName(cs.getString(cs.getColumnIndexOrThrow("name")));
				individ.setApproximateAge(cs.getInt(cs.getColumnIndexOrThrow("age")));
				individ.setGenderId(cs.getString(cs.getColumnIndexOrThrow("gender_id")));
				individ.setMaritalStatus(cs.getString(cs.getColumnIndexOrThrow("marital_status")));
				photo.setPhoto(cs.getBlob(cs.getColumnIndexOrThrow("photo")));
				photo.setIndividualId(individ);
				list.add(photo);
			} while (cs.moveToNext());
		}
		if (!cs.isClosed())
			cs.close();
	}

		return list;
    }
	
	/**
	 * Photograph that also carries the screening row, so list type 2 can show each person's status
	 * attribute.
	 */
	private class ScreeningPhotograph extends photograph{
		screening screening;

		public screening getScreening() {
			return screening;
		}

		public void setScreening(screening screening) {
			this.screening = screening;
		}
	}
	
	/**
	 * Sets screeningTypeId and listType, builds listTitle, rebuilds the dialog content and paging
	 * controls, then loads page zero. The total comes from the tapped view's text, so a count of 0
	 * skips loadPage and the dialog is never shown for it.
	 */
	private void openPatientList(int screeningType, String title, int type, final TextView textview)
    {
    	screeningTypeId = screeningType;
	    listType = type;
		int count = 0;
		if(type==0)
		{
			// Types 0, 1, 5, 7 and the fully screened default ignore the title argument and use
			// fixed strings.
			listTitle = MainActivity.getInstance2().getString(R.string.db_enrolled_total);
		}
	    else if(type==1)
	    {
			listTitle = MainActivity.getInstance2().getString(R.string.db_enrolled_age);
	    }
	    else if(type==2)
	    {
	    	listTitle = title + MainActivity.getInstance2().getString(R.string.screened);
	    }
	    else if(type==3)
	    {
	    	listTitle = title + MainActivity.getInstance2().getString(R.string.dashboard_referred_by_lbl);
	    }
		else if(type==4)
		{
			// For cervical with viaTrained false, the referred list is titled as referred for
			// screening.
			if(!viaTrained && screeningType==300){
				listTitle = title + MainActivity.getInstance2().getString(R.string.dashboard_referred_for_screening);
			}
			else
				listTitle = title + MainActivity.getInstance2().getString(R.string.dashboard_ref_by_scr_lbl);
		}
		else if(type==5)
		{
			listTitle = MainActivity.getInstance2().getString(R.string.dashboard_ref_by_scr_lbl)+" "+MainActivity.getInstance2().getString(R.string.dashboard_to_higher_facility);
		}
		else if(type==6)
		{
			listTitle = title + MainActivity.getInstance2().getString(R.string.db_under_treatment);
		}
		else if(type==7)
		{
			listTitle = MainActivity.getInstance2().getString(R.string.db_partial_screened);
		}
		else if(type==8)
		{
			listTitle = title + MainActivity.getInstance2().getString(R.string.db_rescreen);
		}
		else if(type==9)
		{
			listTitle = title + MainActivity.getInstance2().getString(R.string.db_closed);
		}
		else
		{
			listTitle = MainActivity.getInstance2().getString(R.string.db_screened);
		}
	    // setContentView replaces the dialog's views every time, so every lookup and listener
	    // below belongs to fresh views.
	    patientDialog.setContentView(R.layout.dashboard_patientlist);
	    // The count view stays hidden even though its text is filled below.
	    patientDialog.findViewById(R.id.indv_count).setVisibility(View.GONE);
	    TextView patientListTitle = (TextView) patientDialog.findViewById(R.id.indv_result_text);
		TextView patientListCount = (TextView) patientDialog.findViewById(R.id.indv_count);
		// Integer.parseInt throws if the text, after '*' is stripped, is not a whole number.
		count = Integer.parseInt(textview.getText().toString().replace("*",""));
		patientListCount.setText(String.valueOf(count));
		patientListTitle.setText(listTitle);
	    ImageView dialogBack = (ImageView) patientDialog.findViewById(R.id.dashboard_backbtn);

	    // The back arrow only closes the dialog; listType and the paging state remain until the
	    // next openPatientList.
	    dialogBack.setOnClickListener(clickedView -> dismissPatientDialog(clickedView));

	    pagingLayout =(RelativeLayout) patientDialog.findViewById(R.id.individual_search_nextPage_viewgroup);
	    searchBackView = (TextView) patientDialog.findViewById(R.id.search_result_back);
	    searchNextView = (TextView) patientDialog.findViewById(R.id.search_result_next);
	    searchInfoView = (TextView) patientDialog.findViewById(R.id.search_result_info);
	    patientList = (ListView) patientDialog.findViewById(R.id.lstViewZoneDrivers);
	    
	    searchBackView.setText(MainActivity.getInstance2().getResources().getString(R.string.back_caps));
		searchNextView.setText(MainActivity.getInstance2().getResources().getString(R.string.next_caps));

	    searchBackView.setOnClickListener(clickedView -> onPreviousPageClick(clickedView));
	    searchNextView.setOnClickListener(clickedView -> onNextPageClick(clickedView));
	   
	    totalRecords = Integer.parseInt(textview.getText().toString().replace("*",""));
	    // Ceiling over pages of ten: 23 records give 2 + 1 = 3 pages, and 20 give 2.
	    pageCount = (totalRecords/10) + ((totalRecords%10)>0 ? 1 : 0);
	    currentPage = 0;
	    if(totalRecords > 0)
			loadPage();
    }

	/**
	 * Used by the back arrow; the dialog field is static, so no fragment instance is needed.
	 */
	private static void dismissPatientDialog(View view) {
		patientDialog.dismiss();
	}

	private void onNextPageClick(View view) {
		// Steps forward first and steps back if that passes the last page: with 3 pages, index 2
		// becomes 3, is clamped to 2, and a toast replaces the reload.
		currentPage++;
		if(currentPage >= pageCount) {
			currentPage = pageCount-1;
			Toast.makeText(MainActivity.getInstance2().getApplicationContext(), MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_next_results),
					Toast.LENGTH_SHORT).show();
		} else 
			loadPage();
	}

	private void onPreviousPageClick(View view) {
		// Mirrors the next handler: index 0 becomes -1, is clamped to 0, and a toast replaces the
		// reload.
		currentPage--;
		if(currentPage < 0) {
			currentPage = 0;
			Toast.makeText(MainActivity.getInstance2().getApplicationContext(), MainActivity.getInstance2().getResources().getString(R.string.individual_search_screen_no_more_back_results),
					Toast.LENGTH_SHORT).show();
		} else 
			loadPage();
	}
	
	/**
	 * Updates the range text and the back and next buttons, fetches the page, then shows it after
	 * a short delay.
	 */
	private void loadPage() {
		boolean showPaging = true;
		// For 23 records, page index 2 gives begin 20 and end 30, cut to 23, and is shown as "21 -
		// 23 of 23".
		long beginRec = currentPage * 10,
				endRec = (currentPage + 1) * 10;
		if(endRec > totalRecords)
			endRec = totalRecords;
		if(pageCount>1) {
			searchInfoView.setText(String.format(Locale.ENGLISH, "%d - %d of %d", beginRec+1,  endRec, totalRecords));
			pagingLayout.setVisibility(View.VISIBLE);
		} else {
			// With a single page, 7 records show as "1 - 7 of 7" and both buttons are hidden.
			searchInfoView.setText(String.format(Locale.ENGLISH, "%s - %d of %d", (totalRecords > 0 ? "1" : "0"),  endRec, totalRecords));
			pagingLayout.setVisibility(View.VISIBLE);
			searchBackView.setVisibility(View.GONE);
			searchNextView.setVisibility(View.GONE);
			showPaging = false;
		}
		// On the first of several pages only next shows, on the last only back, and on any other
		// both.
		if(currentPage < 1 && showPaging==true) {
			searchBackView.setVisibility(View.GONE);
			searchNextView.setVisibility(View.VISIBLE);
		} else if(currentPage >= pageCount-1 && showPaging==true) {
			searchBackView.setVisibility(View.VISIBLE);
			searchNextView.setVisibility(View.GONE);
		}  else if(showPaging==true){
			searchBackView.setVisibility(View.VISIBLE);
			searchNextView.setVisibility(View.VISIBLE);
		}
		// The query runs on the calling thread before the delay starts.
		patients = queryPatients(currentPage, villageId);

		// Handler() binds to the calling thread's looper, so the adapter update and the show run
		// on that thread about 300 ms later.
		new Handler().postDelayed(() -> refreshPatientDialog(), 300);
	}
	
	/**
	 * Setting the adapter again makes the ListView rebuild its rows from the first one; on the
	 * first page this also brings the dialog up.
	 */
	private void refreshPatientDialog() {
    	patientAdapter.notifyDataSetChanged();
     	patientList.setAdapter(patientAdapter);
     	patientDialog.show();
    }
	/**
	 * Draws rows from the static patients list; listType decides what the two status cells show.
	 */
	private static class PatientListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public PatientListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		private static class ViewHolder {
			ImageView photoView;
			TextView  nameView, genderView,maritalStatusView,ageView,screenedStatusView,
					screenedCountView;

		}

		@Override
		public int getCount() {
			return patients.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; code needing the row reads patients directly.
			return position;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int pos, View contentView, ViewGroup parent) {
			DashboardFragment.PatientListAdapter.ViewHolder holder = null;
			// Rows are inflated once and reused; the ViewHolder stored as the tag saves repeated
			// findViewById calls.
			if (contentView == null) {
				contentView = this.inflater.inflate(R.layout.individual_list_new,
						null);
				holder = new DashboardFragment.PatientListAdapter.ViewHolder();
				holder.photoView = contentView.findViewById(R.id.lst_photo);
				holder.nameView = contentView.findViewById(R.id.lst_name);
				holder.genderView = contentView
						.findViewById(R.id.lst_gender);
				holder.maritalStatusView = contentView
						.findViewById(R.id.lst_maritalstatus);
				holder.ageView = contentView
						.findViewById(R.id.lst_age);
				holder.screenedStatusView = contentView
						.findViewById(R.id.lst_numOfScreening_status);
				holder.screenedCountView = contentView
						.findViewById(R.id.lst_numOfScreening);

				contentView.setTag(holder);

			} else {
				holder = (DashboardFragment.PatientListAdapter.ViewHolder) contentView.getTag();
			}

			// A photo of one byte or less is treated as missing and the placeholder is shown.
			if (patients.get(pos).getPhoto() != null
					&& patients.get(pos).getPhoto().length > 1) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(patients.get(pos)
						.getPhoto(), 0, patients.get(pos).getPhoto().length);
				holder.photoView.setImageBitmap(bitmap);

			} else {
				// The placeholder is compressed to PNG and decoded into a new bitmap; PNG is
				// lossless, so it ignores the quality value.
				Bitmap icon = ((BitmapDrawable) MainActivity.getInstance2().getResources().getDrawable(R.drawable.add_photo_new)).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 10, stream);
				byte[] imageInByte = stream.toByteArray();
				try {
					stream.close();
				} catch (IOException e) {
					new ErrorLogger("IOException inputstream close", e);
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(imageInByte, 0,
						imageInByte.length);
				holder.photoView.setImageBitmap(bitmap);
			}

			holder.nameView.setText(patients.get(pos).getIndividualId()
					.getName());
			String gender="",maritalStatus="";

			// Null or empty gender and marital values leave the label blank instead of being
			// looked up.
			if(patients.get(pos).getIndividualId().getGenderId()!=null && !String.valueOf(patients.get(pos).getIndividualId().getGenderId()).isEmpty())
				gender = ScreeningUtils.getGenderOrMaritalLabel(patients.get(pos).getIndividualId().getGenderId(), true);
			if(patients.get(pos).getIndividualId().getMaritalStatus()!=null && !String.valueOf(patients.get(pos).getIndividualId().getMaritalStatus()).isEmpty())
				maritalStatus = ScreeningUtils.getGenderOrMaritalLabel(patients.get(pos).getIndividualId().getMaritalStatus(), false);
			else
				maritalStatus = "";

			holder.genderView
					.setText(gender);

			holder.maritalStatusView.setText(maritalStatus);

			// The listener captures this row's position, and it is set again on every bind, so a
			// recycled row opens the right person.
			holder.nameView.setOnClickListener(clickedView -> openDiseaseScreen(pos, clickedView));

			holder.ageView.setText(String.valueOf(patients.get(pos).getIndividualId().getApproximateAge()));

			// Types 3, 4, 5, 6 and 9 fall to the default and hide both status cells.
			switch (listType) {
				case 0:
				case 1:
					holder.screenedCountView.setVisibility(View.VISIBLE);
					// Here both type 0 and type 1 use viaTrained: 0 flags shows not screened,
					// non-female rows below 3 flags and female rows below 4, or below 5 when
					// viaTrained, show partial, and the rest show screened.
					if (patients.get(pos).getPhotoNumber() == 0)
						holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_not_screened));
					else if (!patients.get(pos).getIndividualId().getGenderId().equals("F") && patients.get(pos).getPhotoNumber() < 3)
						holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));
					else if (patients.get(pos).getIndividualId().getGenderId().equals("F") && patients.get(pos).getPhotoNumber() < 4 && !viaTrained)
						holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));
					else if (patients.get(pos).getIndividualId().getGenderId().equals("F") && patients.get(pos).getPhotoNumber() < 5 && viaTrained)
						holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));
					else
						holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_screened));
					break;
				case 2:
					// Maps the stored attribute id back to its key in ScreeningUtils.statusCodes
					// for display.
					holder.screenedCountView.setText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, ((ScreeningPhotograph) patients.get(pos)).getScreening().getAttributeId()));
					break;
				case 8:
					// Null values print as empty text in both cells.
					holder.screenedStatusView.setText(patients.get(pos).getIndividualId().getAdditionalDetails()==null ? "" :patients.get(pos).getIndividualId().getAdditionalDetails());
					holder.screenedCountView.setText(patients.get(pos).getIndividualId().getEmailId() != null ? patients.get(pos).getIndividualId().getEmailId() : "");
					break;
				case 7:
					holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_partial_screened));
					break;
				case 10:
					holder.screenedCountView.setText(MainActivity.getInstance2().getString(R.string.db_screened));
					break;
				default:
					holder.screenedStatusView.setVisibility(View.GONE);
					holder.screenedCountView.setVisibility(View.GONE);
					break;
			}
			return contentView;
		}

		/**
		 * Passes the tapped person's id under "cphm_id" with "to_screen" set to "disease", closes
		 * the list dialog, then asks MainActivity to show screen 5 with those arguments.
		 */
		private static void openDiseaseScreen(int index, View view) {

			Bundle args = new Bundle();
			args.putString("cphm_id",
					patients.get(index).getIndividualId().getId());
			args.putString("to_screen", "disease");
			patientDialog.dismiss();
			MainActivity.getInstance2().showScreen(5, args);
		}


	}

	/**
	 * Reads the view model's row, refreshes enrollment, rescreen and follow-up counts with its own
	 * queries, then writes every tile and sends an analytics event; it runs from the LiveData
	 * observer.
	 */
	void loadDashboardCounts()
	{
		Cursor mainQuery = cursorLiveData.getValue();
		// An empty cursor leaves every headline and per-disease counter at its previous value;
		// only a non-empty cursor is read and then closed here.
		if(mainQuery.getCount() > 0)
		{
			mainQuery.moveToFirst();

			// Each column is looked up by its exact label, so getColumnIndexOrThrow throws if the
			// view model's SQL names one differently.
			partialScreened = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened by ANM - Partial"));
			fullyScreened = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened by ANM - All Diseases"));
			earlyDetectionReferred = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred to PHC - Early Detection"));
			referredForScreening = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred for Screening to PHC"));
			referredHigherFacility = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred for Screening to Higher Facility"));
			underTreatment = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Under Treatment"));

			//Screened per disease
			screenedHt = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened HT"));
			screenedDm = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened DM"));
			screenedOral = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened Oral"));
			screenedBreast = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened Breast"));
			screenedCervical = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Screened Cervical"));

				referredByScreeningHt = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred By Screening HT"));
				referredByScreeningDm = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred By Screening DM"));
				referredByScreeningOral = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred By Screening Oral"));
				referredByScreeningBreast = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred By Screening Breast"));
				// Both cervical referred columns come from the view model, and viaTrained picks
				// which one is shown.
				if (viaTrained) {
					referredByScreeningCervical = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred By Screening Cervical_viaTrained"));
				} else {
					referredByScreeningCervical = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referred By Screening Cervical_notViaTrained"));
				}

			earlyDetectionOral = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referral Early Detection Oral"));
			earlyDetectionBreast = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referral Early Detection Breast"));
			earlyDetectionCervical = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Referral Early Detection Cervical"));

			htUnderTreatment = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("HT Under Treatment"));
			dmUnderTreatment = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("DM Under Treatment"));
			oralUnderTreatment = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Oral Under Treatment"));
			breastUnderTreatment = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Breast Under Treatment"));
			cervicalUnderTreatment = mainQuery.getInt(mainQuery.getColumnIndexOrThrow("Cervical Under Treatment"));


			// Only loads without a search refresh the cached headline copies and start a new
			// allIds, so a search leaves the headline tiles and the rescreened total as they were.
			if (!searchRequested)
			{
				cachedPartialScreened = partialScreened;
				cachedFullyScreened = fullyScreened;
				cachedEarlyDetection = earlyDetectionReferred;
				cachedReferredForScreening = referredForScreening;
				cachedReferredHigher = referredHigherFacility;
				cachedUnderTreatment = underTreatment;
				// The only place a fresh set is made; on searches nothing is added to it.
				allIds = new HashSet<>();
			}
			mainQuery.close();
		}

		//Total Individual Details
		if(!searchRequested) {
			// Enrollment counts are rebuilt only when no search is active, and the date range
			// never applies to them.
			String user = "";
			if (userSpinner.getSelectedItemPosition() == 1) {
				user = " AND i.created_user='" + userId + "'";
			} else if (userSpinner.getSelectedItemPosition() == 2) {
				user = " AND i.created_user <>'" + userId + "'";
			}
			String clause = "";
			if (genderFilter > 0) {
				switch (genderFilter) {
					case 1:
						clause = " AND i.gender_id = 'M'";
						break;
					case 2:
						clause = " AND i.gender_id = 'F'";
						break;
					case 3:
						clause = " AND i.gender_id = 'O'";
						break;
					default:
						break;
				}
			}
			// Counts active individuals in the whole individual table, narrowed only by the user
			// and gender clauses.
			String sql = "SELECT\n" +
					"\tcount(DISTINCT i.id)\n" +
					"\tFROM individual i\n" +
					"\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" + user + clause;
			Cursor cs = database.rawQuery(sql, null);
			if (cs != null) {
				if (cs.moveToFirst())
					totalIndividuals = cs.getInt(0);
				cs.close();
			}
			// The WHERE can refer to the age alias, and it filters rows before count runs, so the
			// count covers only people aged 30 or more.
			String sql2 = "SELECT\n" +
					"\tcount(DISTINCT i.id)\n" +
					"\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
					"\tFROM individual i\n" +
					"\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
					"\tAND age >= 30\n" + user + clause;
			Cursor cs2 = database.rawQuery(sql2, null);
			if (cs2 != null) {
				if (cs2.moveToFirst())
					over30Count = cs2.getInt(0);
				cs2.close();
			}
			// These enrollment totals keep their last values through searches.
			enrolledTotal = totalIndividuals;
			enrolledAgeTotal = over30Count;

		}

		//Rescreen Details
		String date = "", clause = "";
		// The rescreen maps honour the dates only on a search after the first load; a spinner
		// change clears the dates before reloading.
		if (startDate != null && endDate != null && !firstLoad && searchRequested) {
			date = " latestScreenedDate between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
		}
		if (!villageId.isEmpty()) {
			// Village
			clause = " and f.village_id = " + villageId + " ";
		}
		// User
		String userClause = "";
		// No leading AND here, since buildScreeningIdQuery joins the parts of its HAVING clause
		// itself.
		if (userSpinner.getSelectedItemPosition() == 1) {
			userClause = " createdUser='" + userId + "'";
		} else if (userSpinner.getSelectedItemPosition() == 2) {
			userClause = " createdUser <>'" + userId + "'";
		}

		String hypertensionScreeningIdsQuery = buildScreeningIdQuery(ScreeningUtils.diseaseCodes.get("Hypertension"), clause, userClause, date);

		// If rawQuery returns null the map keeps its previous content; otherwise it is rebuilt,
		// and on loads without a search each id also goes into allIds.
		Cursor hypertensionCount = database.rawQuery(hypertensionScreeningIdsQuery, null);
		if (hypertensionCount != null) {
			hypertensionIds = new HashMap<>();
			if (hypertensionCount.moveToFirst()) {
				do {
					String key = hypertensionCount.getString(hypertensionCount.getColumnIndexOrThrow("id"));
					// CNT is the number of program groups for this person and disease, later shown
					// as times screened.
					int value = hypertensionCount.getInt(hypertensionCount.getColumnIndexOrThrow("CNT"));
					if (!searchRequested) {
						allIds.add(hypertensionCount.getString(hypertensionCount.getColumnIndexOrThrow("id")));
					}
					hypertensionIds.put(key, value);
				} while (hypertensionCount.moveToNext());
			}
			hypertensionCount.close();
		}

		String diabetesScreeningIdsQuery = buildScreeningIdQuery(ScreeningUtils.diseaseCodes.get("Diabetes"), clause, userClause, date);

		Cursor diabetesCount = database.rawQuery(diabetesScreeningIdsQuery, null);
		if (diabetesCount != null) {
			diabetesIds = new HashMap<>();
			if (diabetesCount.moveToFirst()) {
				do {
					String key = diabetesCount.getString(diabetesCount.getColumnIndexOrThrow("id"));
					int value = diabetesCount.getInt(diabetesCount.getColumnIndexOrThrow("CNT"));
					if (!searchRequested) {
						allIds.add(diabetesCount.getString(diabetesCount.getColumnIndexOrThrow("id")));
					}
					diabetesIds.put(key, value);
				} while (diabetesCount.moveToNext());
			}
			diabetesCount.close();
		}

		String oralScreeningIdsQuery = buildScreeningIdQuery(ScreeningUtils.diseaseCodes.get("Oral"), clause, userClause, date);

		Cursor oralCount = database.rawQuery(oralScreeningIdsQuery, null);
		if (oralCount != null) {
			oralIds = new HashMap<>();
			if (oralCount.moveToFirst()) {
				do {
					String key = oralCount.getString(oralCount.getColumnIndexOrThrow("id"));
					int value = oralCount.getInt(oralCount.getColumnIndexOrThrow("CNT"));
					if (!searchRequested) {
						allIds.add(oralCount.getString(oralCount.getColumnIndexOrThrow("id")));
					}
					oralIds.put(key, value);
				} while (oralCount.moveToNext());
			}
			oralCount.close();
		}

		String breastScreeningIdsQuery = buildScreeningIdQuery(ScreeningUtils.diseaseCodes.get("Breast"), clause, userClause, date);

		Cursor breastCount = database.rawQuery(breastScreeningIdsQuery, null);
		if (breastCount != null) {
			breastIds = new HashMap<>();
			if (breastCount.moveToFirst()) {
				do {
					String key = breastCount.getString(breastCount.getColumnIndexOrThrow("id"));
					int value = breastCount.getInt(breastCount.getColumnIndexOrThrow("CNT"));
					if (!searchRequested) {
						allIds.add(breastCount.getString(breastCount.getColumnIndexOrThrow("id")));
					}
					breastIds.put(key, value);
				} while (breastCount.moveToNext());
			}
			breastCount.close();
		}

		String cervicalScreeningIdsQuery = buildScreeningIdQuery(ScreeningUtils.diseaseCodes.get("Cervical"), clause, userClause, date);

		Cursor cervicalCount = database.rawQuery(cervicalScreeningIdsQuery, null);
		if (cervicalCount != null) {
			cervicalIds = new HashMap<>();
			if (cervicalCount.moveToFirst()) {
				do {
					String key = cervicalCount.getString(cervicalCount.getColumnIndexOrThrow("id"));
					int value = cervicalCount.getInt(cervicalCount.getColumnIndexOrThrow("CNT"));
					if (!searchRequested) {
						allIds.add(cervicalCount.getString(cervicalCount.getColumnIndexOrThrow("id")));
					}
					cervicalIds.put(key, value);
				} while (cervicalCount.moveToNext());
			}
			cervicalCount.close();
		}
		// The rescreened total counts distinct people over all five diseases, while each disease
		// count is its own map size.
		uniqueScreenedCount = allIds.size();
		hypertensionRescreenCount = hypertensionIds.size();
		diabetesRescreenCount = diabetesIds.size();
		oralRescreenCount = oralIds.size();
		breastRescreenCount = breastIds.size();
		cervicalRescreenCount = cervicalIds.size();

		if (!searchRequested) {
			followUpCompleted = countFollowUps(0);
		}

		// Clearing these here means the next load without a new search refreshes the cached totals
		// again.
		searchRequested = false;
		firstLoad = false;
		// Takes 37 percent of the total population and truncates: 1000 gives 370 and 999 gives
		// 369.
		targetCount = (int)(ReportQueries.getTotalPopulation() * 0.37);
		// The per-disease follow-up counts are recomputed on every load, while the follow-up total
		// is refreshed only on loads without a search.
		hypertensionCompletedCount = countFollowUps(500);
		diabetesCompletedCount = countFollowUps(600);

		// Data Refresh
		anmTargetView.setText(String.valueOf(targetCount));
		enrolledTotalView.setText(String.valueOf(enrolledTotal));
		enrolledAgeView.setText(String.valueOf(enrolledAgeTotal));
		// Headline tiles show the cached copies, not the counters just read.
		screenedPartialView.setText(String.valueOf(cachedPartialScreened));
		screenedFullView.setText(String.valueOf(cachedFullyScreened));
		rescreenedTotalView.setText(String.valueOf(uniqueScreenedCount));
		referredTotalView.setText(String.valueOf(cachedEarlyDetection));
		referredAnmView.setText(String.valueOf(cachedReferredForScreening));
		referredHigherView.setText(String.valueOf(cachedReferredHigher));
		underTreatmentTotalView.setText(String.valueOf(cachedUnderTreatment));
		// The follow-up tile shows the all-disease total over the window countFollowUps uses.
		followUpCompletedView.setText(String.valueOf(followUpCompleted));

		hypertensionScreenedView.setText(String.valueOf(screenedHt));
		hypertensionRescreenedView.setText(String.valueOf(hypertensionRescreenCount));
		hypertensionUnderTreatmentView.setText(String.valueOf(htUnderTreatment));
		hypertensionReferredView.setText(String.valueOf(referredByScreeningHt));
		hypertensionCompletedView.setText(String.valueOf(hypertensionCompletedCount));

		diabetesScreenedView.setText(String.valueOf(screenedDm));
		diabetesRescreenedView.setText(String.valueOf(diabetesRescreenCount));
		diabetesUnderTreatmentView.setText(String.valueOf(dmUnderTreatment));
		diabetesReferredView.setText(String.valueOf(referredByScreeningDm));
		diabetesCompletedView.setText(String.valueOf(diabetesCompletedCount));

		oralScreenedView.setText(String.valueOf(screenedOral));
		oralRescreenedView.setText(String.valueOf(oralRescreenCount));
		oralReferredView.setText(String.valueOf(earlyDetectionOral));
		oralReferredAnmView.setText(String.valueOf(referredByScreeningOral));
		oralUnderTreatmentView.setText(String.valueOf(oralUnderTreatment));

		breastScreenedView.setText(String.valueOf(screenedBreast));
		breastRescreenedView.setText(String.valueOf(breastRescreenCount));
		breastReferredView.setText(String.valueOf(earlyDetectionBreast));
		breastReferredAnmView.setText(String.valueOf(referredByScreeningBreast));
		breastUnderTreatmentView.setText(String.valueOf(breastUnderTreatment));

		cervicalScreenedView.setText(String.valueOf(screenedCervical));
		cervicalRescreenedView.setText(String.valueOf(cervicalRescreenCount));
		cervicalReferredView.setText(String.valueOf(earlyDetectionCervical));
		cervicalReferredAnmView.setText(String.valueOf(referredByScreeningCervical));
		cervicalUnderTreatmentView.setText(String.valueOf(cervicalUnderTreatment));

		AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Dashboard", "Search result", "", "result shown"));
	}

	/**
	 * Returns SQL listing each individual with a qualifying screening of one disease, plus CNT.
	 * The inner query groups screening rows by individual, disease and program_id, keeping rows
	 * whose history action is "Screening Completed" or "PHC Referred For Screening" and whose
	 * program_id middle segment exceeds 1; the outer query groups by individual, so CNT is the
	 * number of such program ids per person.
	 */
	private String buildScreeningIdQuery(int diseaseCode, String clause, String where, String date) {
		String query, WHERE = "";
		// The HAVING text is built from the date part, then the user part, joined by AND when both
		// exist, as in "HAVING latestScreenedDate between ... AND createdUser='...'"; with neither
		// part no HAVING is added.
		if (date != null && !date.isEmpty())
			WHERE += date;
		if (where != null && !where.isEmpty()) {
			if (!WHERE.isEmpty()) {
				WHERE += " AND ";
			}
			WHERE += where;
		}
		if (!WHERE.isEmpty()) {
			WHERE = "HAVING " + WHERE;
		}
		// The substr and INSTR chain takes the text between the first and second hyphen: for
		// "AB-3-X" the tail is "3-X", its hyphen sits at 2, and SQLite's substr from 0 with length
		// 2 returns "3", so the row is kept, while "AB-1-X" yields 1 and is dropped. The village
		// clause extends the family join's ON condition, which for an inner join filters like a
		// WHERE.
		query = "SELECT i.id\n" +
				"\t,COUNT(*) AS CNT\n" +
				"\t,max(screeningDate) AS latestScreenedDate\n" +
				"\t,createdUser\n" +
				"FROM individual i\n" +
				"INNER JOIN (\n" +
				"\tSELECT s.individual_id\n" +
				"\t,date(COALESCE(s.screened_date, s.created_time)) AS screeningDate\n" +
				"\t,s.created_user as createdUser\n" +
				"\tFROM screening s\n" +
				"\tINNER JOIN screening_history sh ON s.id = sh.screening_id\n" +
				"\tWHERE s.screening_type_id = " + diseaseCode + "\n" +
				"\t\tAND sh.workflow_action_id IN (\n" +
				"\t\t\t" + ScreeningUtils.workflowActions.get("Screening Completed").getId() + "\n" +
				"\t\t\t," + ScreeningUtils.workflowActions.get("PHC Referred For Screening").getId() + "\n" +
				"\t\t\t)\n" +
				"\t\tAND CAST(substr(substr(s.program_id, INSTR(s.program_id, '-')+1, length(s.program_id)), 0, INSTR(substr(s.program_id, INSTR(s.program_id, '-')+1), '-')) as SIGNED) > 1\n" +
				"\tGROUP BY s.individual_id\n" +
				"\t\t,s.screening_type_id\n" +
				"\t\t,s.program_id\n" +
				"\t) s ON s.individual_id = i.id\n" +
				"INNER JOIN family f ON f.id = i.family_id\n" +
				GenderFilter.genderIdClause(genderFilter) +
				clause +
				"\t\tGROUP BY s.individual_id\n" +
				WHERE;
				return query;
	}

	/**
	 * Writes yyyy-MM-dd with Locale.US so digits stay ASCII and compare as text against SQLite's
	 * date() output.
	 */
	private String formatDate(Date date)
	{
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateFormat.format(date);
	}

	

	private void setStartDate(Date date)
	{
        // Only stores the date; nothing reloads until the search button runs refreshDashboard.
        startDate = date;
	}

	private void setEndDate(Date date)
	{
        // Same for the end date; every date-aware query uses the range only once both ends are
        // set.
        endDate = date;
	}

	/**
	 * Called when a spinner changes; clearing both fields and their text makes every date-aware
	 * query treat the range as unset.
	 */
	private void clearDates()
	{
		startDate = null;
		endDate = null;
		startDateEdit.setText("");
		endDateEdit.setText("");
	}

	/**
	 * Each emission of the observed LiveData reloads every count and tile through
	 * loadDashboardCounts.
	 */
	private void onCursorChanged(Cursor newCursor)
	{
		loadDashboardCounts();
	}

	/**
	 * Counts distinct individuals with a completed follow-up of type 'M' inside the date window,
	 * for one disease when the code is above 0. It uses the picked dates whenever both are set,
	 * whatever drillDown or filterChanged hold; without them the window is the last year up to
	 * today. Returns 0 when the cursor is null or empty.
	 */
	private int countFollowUps(int diseaseTypeId) {
		int count = 0;
		String userClause = "";
		if (userSpinner.getSelectedItemPosition() == 1) {
			userClause = " AND f.txn_user_id='" + userId + "'";
		} else if (userSpinner.getSelectedItemPosition() == 2) {
			userClause = " AND f.txn_user_id <>'" + userId + "'";
		}
		String genderClause = "";
		if (genderFilter > 0) {
			switch (genderFilter) {
				case 1:
					genderClause = " AND i.gender_id = 'M'";
					break;
				case 2:
					genderClause = " AND i.gender_id = 'F'";
					break;
				case 3:
					genderClause = " AND i.gender_id = 'O'";
					break;
				default:
					break;
			}
		}

		String dateClause = "";
		if (startDate != null && endDate != null) {
			dateClause = " AND date( f.completed_date ) between '" + formatDate(startDate) + "' and '" + formatDate(endDate) + "' ";
		} else {

			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			Calendar cal = Calendar.getInstance(Locale.ENGLISH);
			String endDate = dateFormat.format(cal.getTime());

			cal.add(Calendar.YEAR, -1);
			String startDate = dateFormat.format(cal.getTime());

			dateClause = " AND date( f.completed_date ) between '" + startDate + "' and '" + endDate + "' ";
		}


		String diseaseTypeClase = "";
		// A code of 0 adds no disease clause, so the total covers follow-ups of every disease.
		if (diseaseTypeId > 0) {
			diseaseTypeClase = " AND f.disease_type_id = '" + diseaseTypeId + "'";
		}

		// The gender clause lands after the join's ON condition and extends it, which for this
		// inner join filters like a WHERE; name and gender_id ride along with the count in the
		// single result row.
		String query = "SELECT COUNT(DISTINCT followUp.individual_id) AS 'FollowUp Completed' , name, gender_id FROM individual i \n" +
				"JOIN  (select f.individual_id \n" +
				"from follow_up f WHERE f.completed = 1 \n" +
				"AND f.type = 'M'" + diseaseTypeClase + userClause + dateClause + " ) followUp on i.id = followUp.individual_id \n " +
				genderClause;

		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			count = 0;
		} else {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(cursor.getColumnIndexOrThrow("FollowUp Completed"));
			}
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Opens the picker only when a finger lifts at the right end of the field, where the X is at
	 * or past the right edge minus the width of the end compound drawable.
	 */
	private boolean onStartDateTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
	            if(event.getRawX() >= (startDateEdit.getRight() - startDateEdit.getCompoundDrawables()[2].getBounds().width()))
	            {
	                // The listener is set on DatePickerHelper before the picker opens, so the
	                // chosen date comes back through setStartDate.
	                DatePickerHelper.setDateListener(date -> setStartDate(date));
					DatePickerHelper.showDatePickerLastYears(MainActivity.getInstance2(), startDateEdit, startDate, 1);
	            }
	       }
	                
	        // Returning false leaves the event to the EditText itself.
	        return false;
	}
	
	/**
	 * Same check for the end field; the current start date is passed to the helper along with the
	 * end date.
	 */
	private boolean onEndDateTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
	            if(event.getRawX() >= (endDateEdit.getRight() - endDateEdit.getCompoundDrawables()[2].getBounds().width()))
	            {
	                DatePickerHelper.setDateListener(date -> setEndDate(date));
					DatePickerHelper.showDatePickerToToday(MainActivity.getInstance2(), true, startDate, endDateEdit, endDate);
	            }
	        } 
	                
	        return false;
	}

	/**
	 * Finds and styles every view, resets the filter positions to the spinners' starting position
	 * 0, reads viaTrained and fills both spinners. Must run before any method that touches these
	 * views.
	 */
	private void bindViews(View v){
		this.rootView = v;
		// Resetting to 0 matches a fresh spinner's first position, so the spinners' initial
		// selection report is ignored by their listeners.
		genderFilter = 0;
		lastUserPosition = 0;
		viaTrained = SessionPrefs.getBooleanPreference("isVIATrained");
		hypertensionVillageLayout = (LinearLayout)v.findViewById(R.id.hypertension_village_wise);
		diabetesVillageLayout = (LinearLayout)v.findViewById(R.id.diabetes_village_wise);
		oralVillageLayout = (LinearLayout)v.findViewById(R.id.oral_village_wise);
		breastVillageLayout = (LinearLayout)v.findViewById(R.id.breast_village_wise);
		cervicalVillageLayout = (LinearLayout)v.findViewById(R.id.cervical_village_wise);
		anmTargetView = v.findViewById(R.id.anm_target);
		anmTargetView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		enrolledTotalView = v.findViewById(R.id.enrolled_total);
		enrolledTotalView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		enrolledAgeView= v.findViewById(R.id.enrolled_total_age);
		enrolledAgeView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		screenedPartialView = v.findViewById(R.id.screened_total_partial);
		screenedPartialView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		screenedFullView= v.findViewById(R.id.screened_total_full);
		screenedFullView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		rescreenedTotalView= v.findViewById(R.id.rescreened_total);
		rescreenedTotalView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		cervicalNoViaSummaryView = v.findViewById(R.id.cervical_no_via_summary);
		referredTotalView= v.findViewById(R.id.referred_total);
		referredTotalView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		referredAnmView= v.findViewById(R.id.referred_total_anm);
		referredAnmView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		referredHigherView= v.findViewById(R.id.referred_total_higher_facility);
		referredHigherView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));
		underTreatmentTotalView= v.findViewById(R.id.under_treatment_total);
		underTreatmentTotalView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));

		// The same heading text serves the follow-up tile and the completed label.
		String followUpHeadingText = MainActivity.getInstance2().getString(R.string.db_followup) + " "+MainActivity.getInstance2().getString(R.string.db_closed);
		followUpHeadingView = v.findViewById(R.id.follow_completed_heading);
		followUpHeadingView.setText(followUpHeadingText);
		TextView followUpSubHeadingView = v.findViewById(R.id.follow_completed_sub_heading);
		String followUpSubHeadingText = "(" + MainActivity.getInstance2().getString(R.string.dashboard_last_year) + ")";
		followUpSubHeadingView.setText(followUpSubHeadingText);

		completedLabelView = v.findViewById(R.id.dashboard_completed_lbl);
		completedLabelView.setText(followUpHeadingText);
		followUpCompletedView= v.findViewById(R.id.followup_completed_total);
		followUpCompletedView.setTypeface(FontLoader.getPtc55Font(MainActivity.getInstance2()));

		hypertensionExpand = v.findViewById(R.id.ht_expand);
		diabetesExpand = v.findViewById(R.id.db_expand);
		oralExpand = v.findViewById(R.id.oral_expand);
		breastExpand = v.findViewById(R.id.breast_expand);
		cervicalExpand = v.findViewById(R.id.cervical_expand);

        cervicalNotTrainedCard = (CardView)v.findViewById(R.id.cervical_via_not_trained);
        cervicalReferredByScreening = (TextView)v.findViewById(R.id.cervical_refered_by_screening);

		referScreeningLabel1 = (TextView) v.findViewById(R.id.dashboard_refer_scr_lbl1);
		referScreeningLabel = (TextView) v.findViewById(R.id.dashboard_refer_scr_lbl);

		// Both referred labels read "referred by" followed by "screening".
		referScreeningLabel1.setText(String.format("%s %s", MainActivity.getInstance2().getResources().getString(R.string.dashboard_referred_by), MainActivity.getInstance2().getResources().getString(R.string.screening)));
		referScreeningLabel.setText(String.format("%s %s", MainActivity.getInstance2().getResources().getString(R.string.dashboard_referred_by), MainActivity.getInstance2().getResources().getString(R.string.screening)));

		genderSpinner = (Spinner)v.findViewById(R.id.db_gender_change);
        // Gender choices come from R.array.workplan_gender, whose positions serve as filter codes.
        genderAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2().getApplicationContext(),
			R.array.workplan_gender,
			R.layout.spinner_textview_no_border);
        genderSpinner.setAdapter(genderAdapter);

		hypertensionScreenedView = (TextView)v.findViewById(R.id.cancer_hypertension_screened);
		hypertensionRescreenedView = (TextView)v.findViewById(R.id.cancer_hypertension_rescreened);
		hypertensionReferredView = (TextView)v.findViewById(R.id.cancer_hypertension_referred);
		hypertensionUnderTreatmentView = (TextView)v.findViewById(R.id.cancer_hypertension_under_treatment);
		hypertensionCompletedView = (TextView)v.findViewById(R.id.cancer_hypertension_completed);

		diabetesScreenedView = (TextView)v.findViewById(R.id.cancer_diabetes_screened);
		diabetesRescreenedView = (TextView)v.findViewById(R.id.cancer_diabetes_rescreened);
        diabetesReferredView = (TextView)v.findViewById(R.id.cancer_diabetes_referred);
		diabetesUnderTreatmentView = (TextView)v.findViewById(R.id.cancer_diabetes_under_treatment);
		diabetesCompletedView = (TextView)v.findViewById(R.id.cancer_diabetes_completed);

		oralScreenedView = (TextView)v.findViewById(R.id.cancer_oral_screened);
		oralRescreenedView = (TextView)v.findViewById(R.id.cancer_oral_rescreened);
		oralReferredView = (TextView)v.findViewById(R.id.cancer_oral_referred);
		oralReferredAnmView = (TextView)v.findViewById(R.id.cancer_oral_referred_anm);
		oralUnderTreatmentView = (TextView)v.findViewById(R.id.cancer_oral_under_treatment);

		breastScreenedView = (TextView)v.findViewById(R.id.cancer_breast_screened);
		breastRescreenedView = (TextView)v.findViewById(R.id.cancer_breast_rescreened);
		breastReferredView = (TextView)v.findViewById(R.id.cancer_breast_referred);
		breastReferredAnmView = (TextView)v.findViewById(R.id.cancer_breast_referred_anm);
		breastUnderTreatmentView = (TextView)v.findViewById(R.id.cancer_breast_under_treatment);

		cervicalScreenedView = (TextView)v.findViewById(R.id.cancer_cervical_screened);
		cervicalRescreenedView = (TextView)v.findViewById(R.id.cancer_cervical_rescreened);
		cervicalReferredView = (TextView)v.findViewById(R.id.cancer_cervical_referred);
		cervicalReferredAnmView = (TextView)v.findViewById(R.id.cancer_cervical_referred_anm);
		cervicalUnderTreatmentView = (TextView)v.findViewById(R.id.cancer_cervical_under_treatment);

		//Filter
        startDateEdit = (EditText) v.findViewById(R.id.cancer_db_start_date_value);

        endDateEdit = (EditText) v.findViewById(R.id.cancer_db_end_date_value);

        userSpinner = (Spinner) v.findViewById(R.id.cancer_user_spinner);
        // Positions of R.array.userTypes serve as the user filter: 0 none, 1 current user, 2 other
        // users.
        userAdapter = ArrayAdapter.createFromResource(MainActivity.getInstance2().getApplicationContext(),
                R.array.userTypes,
                R.layout.spinner_textview_no_border);
        userSpinner.setAdapter(userAdapter);
        searchButton = (Button)v.findViewById(R.id.cancer_db__search);

        // The not-trained card shows only when viaTrained is false.
        if(viaTrained){
			cervicalNotTrainedCard.setVisibility(View.GONE);
		}
		else{
			cervicalNotTrainedCard.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Headline totals set drillDown to false, so their lists ignore the picked dates, and clear
	 * villageId.
	 */
	private void onEnrolledTotalClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",0, enrolledTotalView);
	}

	private void onEnrolledAgeClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",1, enrolledAgeView);
	}

	private void onScreenedFullClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",10, screenedFullView);
	}

	private void onScreenedPartialClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",7, screenedPartialView);
	}

	/**
	 * Builds one village row for a disease. Hypertension and diabetes use a layout without an
	 * early-detection cell, so earlyDetection stays null for them. Each cell shows its count and
	 * opens the matching list narrowed to that village: 2 screened, 3 early detection, 4 referred,
	 * 6 under treatment.
	 */
	private View createVillageRow(final Map.Entry<String, HashMap<String, Integer>> entry, final String disease) {
		View view;
		if(disease.equalsIgnoreCase("Diabetes") || disease.equalsIgnoreCase("Hypertension")){
			view = LayoutInflater.from(MainActivity.getInstance2().getApplicationContext())
					.inflate(R.layout.dashboard_village_f_ht_db,
							null);
		}
		else {
			view = LayoutInflater.from(MainActivity.getInstance2().getApplicationContext())
					.inflate(R.layout.dashboard_village,
							null);
		}
		TextView villageName = (TextView)view.findViewById(R.id.village_name);
		final TextView screenedTotal = (TextView)view.findViewById(R.id.village_screened);
		final TextView earlyDetection;
		if(!disease.equalsIgnoreCase("Diabetes") && !disease.equalsIgnoreCase("Hypertension")){
			earlyDetection = (TextView)view.findViewById(R.id.village_referred_early_detection);
		}
		else {
			earlyDetection = null;
		}
		final TextView referredAnm = (TextView)view.findViewById(R.id.village_referred_anm);
		final TextView underTreatment = (TextView)view.findViewById(R.id.village_under_treatment);

		HashMap<String, Integer> data = entry.getValue();

		villageName.setText(entry.getKey());
		// Concatenating a missing key would print "null"; every village query returns all villages
		// of the subcenter, so all keys get filled.
		screenedTotal.setText(""+data.get("Screening Completed"));
		if(!disease.equalsIgnoreCase("Diabetes") && !disease.equalsIgnoreCase("Hypertension")) {
			earlyDetection.setText("" + data.get("PHC Referred By ASHA"));
			earlyDetection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					drillDown = true;
					// findVillage looks the village up by its displayed name to get the id used by
					// the list query.
					villageId = ScreeningUtils.findVillage(entry.getKey()).getId();
					openPatientList(ScreeningUtils.diseaseCodes.get(disease),"",3, earlyDetection);
				}
			});
		}
		referredAnm.setText(""+data.get("PHC Referred"));
		underTreatment.setText(""+data.get("Under Treatment"));

		screenedTotal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drillDown = true;
				villageId = ScreeningUtils.findVillage(entry.getKey()).getId();
				openPatientList(ScreeningUtils.diseaseCodes.get(disease),"",2, screenedTotal);
			}
		});

		referredAnm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drillDown = true;
				villageId = ScreeningUtils.findVillage(entry.getKey()).getId();
				openPatientList(ScreeningUtils.diseaseCodes.get(disease),"",4, referredAnm);
			}
		});

		underTreatment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				drillDown = true;
				villageId = ScreeningUtils.findVillage(entry.getKey()).getId();
				openPatientList(ScreeningUtils.diseaseCodes.get(disease),"",6, underTreatment);
			}
		});
		return view;
	}

	/**
	 * Runs four per-village counts for one disease, merges them into villageCounts and appends a
	 * row per village to that disease's layout. Each query left joins villages to matching
	 * individuals, so a village with no match still appears with count 0, because count skips the
	 * NULLs.
	 */
	private void loadVillageSummaries(String disease) {
		villageCounts = new LinkedHashMap<>();
		String user = "";
		if (userSpinner.getSelectedItemPosition() == 1) {
			user = " AND i.created_user='" + userId + "'";
		} else if (userSpinner.getSelectedItemPosition() == 2) {
			user = " AND i.created_user <>'" + userId + "'";
		}

		// For cervical with viaTrained false, the screened count is forced to 0 and the referred
		// count uses "PHC Referred For Screening" instead of "PHC Referred".
		boolean isCervicalNotTrained = disease.equals("Cervical") && !viaTrained ? true : false;
		// The date range is applied only when both ends are picked; they are null until then.
		String dateRange = (startDate != null && endDate != null) ? "\nAND DATE(sh.created_time) between '"+formatDate(startDate) + "' AND '"+formatDate(endDate) + "' " : "";

		//Screening Completed Count
		String screeningCountQuery = "select v.name, count(scr.indiv) as totalCount  from village v left join family f on v.id = f.village_id " +
				"left join individual ind on ind.family_id = f.id " +
				"left join (" +
				"select distinct (i.id) as indiv from individual i " +
				"inner join screening s  on s.individual_id=i.id " +
				"inner join screening_history sh on sh.screening_id=s.id " +
				"inner join photograph pho on i.id=pho.individual_id " +
				"WHERE i.subcenter_id = "+subcenterId+" AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL) AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " +
				dateRange +
				"AND s.screening_type_id = "+ String.valueOf(ScreeningUtils.diseaseCodes.get(disease))+" AND sh.workflow_action_id = "+ ScreeningUtils.workflowActions.get("Screening Completed").getId()+
				GenderFilter.genderIdClause(genderFilter) + user+
				") scr on scr.indiv = ind.id WHERE v.subcenter_id = "+ subcenterId +
				"  group by v.id order by v.id,totalCount";
		Cursor scbDet = database.rawQuery(screeningCountQuery, null);
		if (scbDet.moveToFirst()) {
			do {
				String villageName = scbDet.getString(scbDet.getColumnIndexOrThrow("name"));
				int screeningCount = scbDet.getInt(scbDet.getColumnIndexOrThrow("totalCount"));

				// Adds the key to the village's existing map or starts a new one; the later
				// queries merge the same way.
				if(villageCounts.containsKey(villageName) && villageCounts.get(villageName)!=null) {
					HashMap<String, Integer> insideMap = new HashMap<>();
					HashMap<String, Integer> outsideMap = villageCounts.get(villageName);
					if(isCervicalNotTrained) {
						outsideMap.put("Screening Completed", 0);
						villageCounts.put(villageName, outsideMap);
					}
					else {
						outsideMap.put("Screening Completed", screeningCount);
						villageCounts.put(villageName, outsideMap);
					}
					villageCounts.put(villageName, outsideMap);
				} else {
					HashMap<String, Integer> map = new HashMap<>();
					if(isCervicalNotTrained) {
						map.put("Screening Completed", 0);
						villageCounts.put(villageName, map);
					}
					else {
						map.put("Screening Completed", screeningCount);
						villageCounts.put(villageName, map);
					}
				}

			} while (scbDet.moveToNext());
		}
		if (!scbDet.isClosed()) {
			scbDet.close();
		}

		//Early Detection
		String referredByASHAQuery = "select v.name, count(scr.indiv) as totalCount  from village v left join family f on v.id = f.village_id " +
				"left join individual ind on ind.family_id = f.id " +
				"left join (" +
				"select distinct (i.id) as indiv from individual i " +
				"inner join screening s  on s.individual_id=i.id " +
				"inner join screening_history sh on sh.screening_id=s.id " +
				"inner join photograph pho on i.id=pho.individual_id " +
				"WHERE i.subcenter_id = "+subcenterId+" AND pho.type=1 AND(i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " +
				dateRange +
				"AND s.screening_type_id = "+String.valueOf(ScreeningUtils.diseaseCodes.get(disease))+" AND sh.workflow_action_id = "+ ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId()+
				GenderFilter.genderIdClause(genderFilter) + user+
				") scr on scr.indiv = ind.id WHERE v.subcenter_id = "+subcenterId+
				"  group by v.id order by v.id,totalCount";
		Cursor refASHADet = database.rawQuery(referredByASHAQuery, null);
		if (refASHADet.moveToFirst()) {
			do {
				String villageName = refASHADet.getString(refASHADet.getColumnIndexOrThrow("name"));
				int earlyDetectionCount = refASHADet.getInt(refASHADet.getColumnIndexOrThrow("totalCount"));

				if(villageCounts.containsKey(villageName) && villageCounts.get(villageName)!=null) {
					HashMap<String, Integer> insideMap = new HashMap<>();
					HashMap<String, Integer> outsideMap = villageCounts.get(villageName);
					outsideMap.put("PHC Referred By ASHA", earlyDetectionCount);
					villageCounts.put(villageName, outsideMap);
				} else {
					HashMap<String, Integer> map = new HashMap<>();
					map.put("PHC Referred By ASHA", earlyDetectionCount);
					villageCounts.put(villageName, map);
				}

			} while (refASHADet.moveToNext());
		}
		if (!refASHADet.isClosed()) {
			refASHADet.close();
		}

		//Referred Count
		if(isCervicalNotTrained) {
			String referredByScreeningQuery = "select v.name, count(scr.indiv) as totalCount  from village v left join family f on v.id = f.village_id " +
					"left join individual ind on ind.family_id = f.id " +
					"left join (" +
					"select distinct (i.id) as indiv from individual i " +
					"inner join screening s  on s.individual_id=i.id " +
					"inner join screening_history sh on sh.screening_id=s.id " +
					"inner join photograph pho on i.id=pho.individual_id " +
					"WHERE i.subcenter_id = "+subcenterId+" AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " +
					dateRange +
					"AND s.screening_type_id = "+String.valueOf(ScreeningUtils.diseaseCodes.get(disease))+" AND sh.workflow_action_id = "+ ScreeningUtils.workflowActions.get("PHC Referred For Screening").getId()+
					GenderFilter.genderIdClause(genderFilter) + user+
					") scr on scr.indiv = ind.id WHERE v.subcenter_id = "+subcenterId+
					"  group by v.id order by v.id,totalCount";
			Cursor refCountDet = database.rawQuery(referredByScreeningQuery, null);
			if (refCountDet.moveToFirst()) {
				do {
					String village = refCountDet.getString(refCountDet.getColumnIndexOrThrow("name"));
					int referredCount = refCountDet.getInt(refCountDet.getColumnIndexOrThrow("totalCount"));

					if (villageCounts.containsKey(village) && villageCounts.get(village) != null) {
						HashMap<String, Integer> insideMap = new HashMap<>();
						HashMap<String, Integer> outsideMap = villageCounts.get(village);
						outsideMap.put("PHC Referred", referredCount);
						villageCounts.put(village, outsideMap);
					} else {
						HashMap<String, Integer> map = new HashMap<>();
						map.put("PHC Referred", referredCount);
						villageCounts.put(village, map);
					}

				} while (refCountDet.moveToNext());
			}
			if (!refCountDet.isClosed()) {
				refCountDet.close();
			}
		}
		else {
			String referredByScreeningQuery = "select v.name, count(scr.indiv) as totalCount  from village v left join family f on v.id = f.village_id " +
					"left join individual ind on ind.family_id = f.id " +
					"left join (" +
					"select distinct (i.id) as indiv from individual i " +
					"inner join screening s  on s.individual_id=i.id " +
					"inner join screening_history sh on sh.screening_id=s.id " +
					"inner join photograph pho on i.id=pho.individual_id " +
					"WHERE i.subcenter_id = "+subcenterId+" AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " +
					dateRange +
					"AND s.screening_type_id = "+String.valueOf(ScreeningUtils.diseaseCodes.get(disease))+" AND sh.workflow_action_id = "+ ScreeningUtils.workflowActions.get("PHC Referred").getId()+
					GenderFilter.genderIdClause(genderFilter) + user+
					") scr on scr.indiv = ind.id WHERE v.subcenter_id = "+subcenterId+
					"  group by v.id order by v.id,totalCount";
			Cursor refCountDet = database.rawQuery(referredByScreeningQuery, null);
			if (refCountDet.moveToFirst()) {
				do {
					String village = refCountDet.getString(refCountDet.getColumnIndexOrThrow("name"));
					int referredCount = refCountDet.getInt(refCountDet.getColumnIndexOrThrow("totalCount"));

					if (villageCounts.containsKey(village) && villageCounts.get(village) != null) {
						HashMap<String, Integer> insideMap = new HashMap<>();
						HashMap<String, Integer> outsideMap = villageCounts.get(village);
						outsideMap.put("PHC Referred", referredCount);
						villageCounts.put(village, outsideMap);
					} else {
						HashMap<String, Integer> map = new HashMap<>();
						map.put("PHC Referred", referredCount);
						villageCounts.put(village, map);
					}

				} while (refCountDet.moveToNext());
			}
			if (!refCountDet.isClosed()) {
				refCountDet.close();
			}
		}

		//Under Treatment
		String underTreatmentQuery = "select v.name, count(scr.indiv) as totalCount  from village v left join family f on v.id = f.village_id " +
				"left join individual ind on ind.family_id = f.id " +
				"left join (" +
				"select distinct (i.id) as indiv from individual i " +
				"inner join screening s  on s.individual_id=i.id " +
				"inner join screening_history sh on sh.screening_id=s.id " +
				"inner join photograph pho on i.id=pho.individual_id " +
				"WHERE i.subcenter_id = "+subcenterId+" AND pho.type=1 AND (i.ind_state = 0 OR i.ind_state is NULL)  AND i.subcenter_id = " + ScreeningUtils.getSubcenter().getId() + " " +
				dateRange +
				"AND s.screening_type_id = "+String.valueOf(ScreeningUtils.diseaseCodes.get(disease))+
				" AND sh.workflow_action_id IN (SELECT id FROM workflow_action WHERE tablet_status='Under Treatment')"+
				GenderFilter.genderIdClause(genderFilter) + user+
				") scr on scr.indiv = ind.id WHERE v.subcenter_id = "+subcenterId+
				"  group by v.id order by v.id,totalCount";
		Cursor rbsDet = database.rawQuery(underTreatmentQuery, null);
		if (rbsDet.moveToFirst()) {
			do {
				String village = rbsDet.getString(rbsDet.getColumnIndexOrThrow("name"));
				int underTreatmentCount = rbsDet.getInt(rbsDet.getColumnIndexOrThrow("totalCount"));

				if(villageCounts.containsKey(village) && villageCounts.get(village)!=null) {
					HashMap<String, Integer> insideMap = new HashMap<>();
					HashMap<String, Integer> outsideMap = villageCounts.get(village);
					outsideMap.put("Under Treatment", underTreatmentCount);
					villageCounts.put(village, outsideMap);
				} else {
					HashMap<String, Integer> map = new HashMap<>();
					map.put("Under Treatment", underTreatmentCount);
					villageCounts.put(village, map);
				}

			} while (rbsDet.moveToNext());
		}
		if (!rbsDet.isClosed()) {
			rbsDet.close();
		}

		//Iterating On 'villageCounts' Map To Add Views
		for (Map.Entry<String, HashMap<String, Integer>> entry : villageCounts.entrySet()) {

			switch (disease) {
				case "Hypertension":
					hypertensionVillageLayout.addView(createVillageRow(entry, disease));
					hypertensionVillageLayout.setVisibility(View.VISIBLE);
					break;
				case "Diabetes":
					diabetesVillageLayout.addView(createVillageRow(entry, disease));
					diabetesVillageLayout.setVisibility(View.VISIBLE);
					break;
				case "Oral":
					oralVillageLayout.addView(createVillageRow(entry, disease));
					oralVillageLayout.setVisibility(View.VISIBLE);
					break;
				case "Breast":
					breastVillageLayout.addView(createVillageRow(entry, disease));
					breastVillageLayout.setVisibility(View.VISIBLE);
					break;
				case "Cervical":
					cervicalVillageLayout.addView(createVillageRow(entry, disease));
					cervicalVillageLayout.setVisibility(View.VISIBLE);
					break;
			}
		}
	}

	/**
	 * Toggles by the arrow's tag: down loads and shows the village rows and flips to up, up
	 * removes them and flips back. The layout stays visible while empty.
	 */
	private void onHypertensionExpandClick(View view) {
		if(hypertensionExpand.getTag().equals(downArrowTag)){
			hypertensionVillageLayout.setVisibility(View.VISIBLE);
			loadVillageSummaries("Hypertension");
			hypertensionExpand.setBackgroundResource(R.drawable.material_up_arrow);
			hypertensionExpand.setTag(upArrowTag);
		}
		else if(hypertensionExpand.getTag().equals(upArrowTag)){
			hypertensionVillageLayout.removeAllViews();
			hypertensionExpand.setBackgroundResource(R.drawable.material_down_arrow);
			hypertensionExpand.setTag(downArrowTag);
		}
	}

	/**
	 * Same toggle for the diabetes section.
	 */
	private void onDiabetesExpandClick(View view) {
		if(diabetesExpand.getTag().equals(downArrowTag)){
			diabetesVillageLayout.setVisibility(View.VISIBLE);
			loadVillageSummaries("Diabetes");
			diabetesExpand.setBackgroundResource(R.drawable.material_up_arrow);
			diabetesExpand.setTag(upArrowTag);
		}
		else if(diabetesExpand.getTag().equals(upArrowTag)){
			diabetesVillageLayout.removeAllViews();
			diabetesExpand.setBackgroundResource(R.drawable.material_down_arrow);
			diabetesExpand.setTag(downArrowTag);
		}
	}

	/**
	 * Same toggle for the oral section.
	 */
	private void onOralExpandClick(View view) {
		if(oralExpand.getTag().equals(downArrowTag)){
			oralVillageLayout.setVisibility(View.VISIBLE);
			loadVillageSummaries("Oral");
			oralExpand.setBackgroundResource(R.drawable.material_up_arrow);
			oralExpand.setTag(upArrowTag);
		}
		else if(oralExpand.getTag().equals(upArrowTag)){
			oralVillageLayout.removeAllViews();
			oralExpand.setBackgroundResource(R.drawable.material_down_arrow);
			oralExpand.setTag(downArrowTag);
		}
	}

	/**
	 * Same toggle for the breast section.
	 */
	private void onBreastExpandClick(View view) {
		if(breastExpand.getTag().equals(downArrowTag)){
			breastVillageLayout.setVisibility(View.VISIBLE);
			loadVillageSummaries("Breast");
			breastExpand.setBackgroundResource(R.drawable.material_up_arrow);
			breastExpand.setTag(upArrowTag);
		}
		else if(breastExpand.getTag().equals(upArrowTag)){
			breastVillageLayout.removeAllViews();
			breastExpand.setBackgroundResource(R.drawable.material_down_arrow);
			breastExpand.setTag(downArrowTag);
		}
	}

	/**
	 * Same toggle for the cervical section.
	 */
	private void onCervicalExpandClick(View view) {
		if(cervicalExpand.getTag().equals(downArrowTag)){
			cervicalVillageLayout.setVisibility(View.VISIBLE);
			loadVillageSummaries("Cervical");
			cervicalExpand.setBackgroundResource(R.drawable.material_up_arrow);
			cervicalExpand.setTag(upArrowTag);
		}
		else if(cervicalExpand.getTag().equals(upArrowTag)){
			cervicalVillageLayout.removeAllViews();
			cervicalExpand.setBackgroundResource(R.drawable.material_down_arrow);
			cervicalExpand.setTag(downArrowTag);
		}
	}

	//HT, DM section
	private void onHypertensionScreenedClick(View view) {
		// Per-disease tiles set drillDown so the picked dates apply to their lists, and clear any
		// village.
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Hypertension"),MainActivity.getInstance2().getString(R.string.hypertension) + " - ",2, hypertensionScreenedView);
	}

	private void onHypertensionRescreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Hypertension"),MainActivity.getInstance2().getString(R.string.hypertension) + " - ",8, hypertensionRescreenedView);
	}

	private void onHypertensionReferredClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Hypertension"),MainActivity.getInstance2().getString(R.string.hypertension) + " - ",4, hypertensionReferredView);
	}

	private void onHypertensionUnderTreatmentClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Hypertension"),MainActivity.getInstance2().getString(R.string.hypertension) + " - ",6, hypertensionUnderTreatmentView);
	}

	private void onHypertensionCompletedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Hypertension"),MainActivity.getInstance2().getString(R.string.hypertension) + " - ",9, hypertensionCompletedView);
	}

	private void onDiabetesScreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Diabetes"),MainActivity.getInstance2().getString(R.string.diabeties) + " - ",2, diabetesScreenedView);
	}

	private void onDiabetesRescreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Diabetes"),MainActivity.getInstance2().getString(R.string.diabeties) + " - ",8, diabetesRescreenedView);
	}

	private void onDiabetesReferredClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Diabetes"),MainActivity.getInstance2().getString(R.string.diabeties) + " - ",4, diabetesReferredView);
	}

	private void onDiabetesUnderTreatmentClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Diabetes"),MainActivity.getInstance2().getString(R.string.diabeties) + " - ",6, diabetesUnderTreatmentView);
	}

	private void onDiabetesCompletedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Diabetes"),MainActivity.getInstance2().getString(R.string.diabeties) + " - ",9, diabetesCompletedView);
	}

	//Oral section
	private void onOralScreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Oral"),MainActivity.getInstance2().getString(R.string.oralcancer) + " - ",2, oralScreenedView);
	}

	private void onOralRescreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Oral"),MainActivity.getInstance2().getString(R.string.oralcancer) + " - ",8, oralRescreenedView);
	}

	private void onOralReferredClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Oral"),MainActivity.getInstance2().getString(R.string.oralcancer) + " - ",3, oralReferredView);
	}

	private void onOralReferredAnmClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Oral"),MainActivity.getInstance2().getString(R.string.oralcancer) + " - ",4, oralReferredAnmView);
	}

	private void onOralUnderTreatmentClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Oral"),MainActivity.getInstance2().getString(R.string.oralcancer) + " - ",6, oralUnderTreatmentView);
	}

	//Breast section
	private void onBreastScreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Breast"),MainActivity.getInstance2().getString(R.string.breastcancer) + " - ",2, breastScreenedView);
	}

	private void onBreastRescreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Breast"),MainActivity.getInstance2().getString(R.string.breastcancer) + " - ",8, breastRescreenedView);
	}

	private void onBreastReferredClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Breast"),MainActivity.getInstance2().getString(R.string.breastcancer) + " - ",3, breastReferredView);
	}

	private void onBreastReferredAnmClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Breast"),MainActivity.getInstance2().getString(R.string.breastcancer) + " - ",4, breastReferredAnmView);
	}

	private void onBreastUnderTreatmentClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Breast"),MainActivity.getInstance2().getString(R.string.breastcancer) + " - ",6, breastUnderTreatmentView);
	}

	//Cervical section
	private void onCervicalScreenedClick(View view) {
		// The cervical screened list opens only when viaTrained is true; otherwise the tap only
		// sets drillDown.
		drillDown = true;
		if(viaTrained) {
			villageId = "";
			openPatientList(ScreeningUtils.diseaseCodes.get("Cervical"),MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ",2, cervicalScreenedView);
		}
	}

	private void onCervicalRescreenedClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Cervical"),MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ",8, cervicalRescreenedView);
	}

	private void onCervicalReferredClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Cervical"),MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ",3, cervicalReferredView);
	}

	private void onCervicalReferredAnmClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Cervical"),MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ",4, cervicalReferredAnmView);
	}

	private void onCervicalUnderTreatmentClick(View view) {
		drillDown = true;
		villageId = "";
		openPatientList(ScreeningUtils.diseaseCodes.get("Cervical"),MainActivity.getInstance2().getString(R.string.cervicalcancer) + " - ",6, cervicalUnderTreatmentView);
	}

	/**
	 * Opens the rescreen list over allIds, the union of all disease maps.
	 */
	private void onRescreenedTotalClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",8, rescreenedTotalView);
	}

	private void onReferredTotalClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",3, referredTotalView);
	}

	private void onReferredAnmClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",4, referredAnmView);
	}

	private void onReferredHigherClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",5, referredHigherView);
	}

	private void onUnderTreatmentTotalClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",6, underTreatmentTotalView);
	}

	private void onFollowUpCompletedClick(View view) {
		drillDown = false;
		villageId = "";
		openPatientList(0,"",9, followUpCompletedView);
	}

	/**
	 * Collapses every expanded section; refreshDashboard calls it so village rows built under an
	 * old filter do not remain.
	 */
	private void collapseAllSections() {
		if(hypertensionExpand.getTag().equals(upArrowTag)){
			hypertensionVillageLayout.removeAllViews();
			hypertensionExpand.setBackgroundResource(R.drawable.material_down_arrow);
			hypertensionExpand.setTag(downArrowTag);
		}
		if(diabetesExpand.getTag().equals(upArrowTag)){
			diabetesVillageLayout.removeAllViews();
			diabetesExpand.setBackgroundResource(R.drawable.material_down_arrow);
			diabetesExpand.setTag(downArrowTag);
		}
		if(oralExpand.getTag().equals(upArrowTag)){
			oralVillageLayout.removeAllViews();
			oralExpand.setBackgroundResource(R.drawable.material_down_arrow);
			oralExpand.setTag(downArrowTag);
		}
		if(breastExpand.getTag().equals(upArrowTag)){
			breastVillageLayout.removeAllViews();
			breastExpand.setBackgroundResource(R.drawable.material_down_arrow);
			breastExpand.setTag(downArrowTag);
		}
		if(cervicalExpand.getTag().equals(upArrowTag)){
			cervicalVillageLayout.removeAllViews();
			cervicalExpand.setBackgroundResource(R.drawable.material_down_arrow);
			cervicalExpand.setTag(downArrowTag);
		}
	}
	
}
