/*
 * Drives a patient's screening screen: a landing page of screening sections and, for each section,
 * a series of form pages swapped into one shared scroll view. getView inflates the header and
 * calls bindViews. bindViews binds the views and builds the landing page through setStep(0) and
 * loadLanding, asks about screening when the patient is under 30 and not yet allowed, and then
 * resumes any pending follow-up held by PatientLandingFragment. loadLanding queries this
 * individual's health records and screenings and unlocks sections in a chain: CBAC, then personal
 * history and examination, then the disease screens. setStep and the show*Step methods replace the
 * content, set the title bar, stepper and colours, and record the position in the static
 * currentStep that getStep reads.
 */
package app.alvarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import analytics.AnalyticsTracker;
import app.cbac.CbacFieldNames;
import app.cbac.CbacFormView;
import app.util.CipherHelper;
import download.FileDownloadTask;
import logging.ErrorLogger;
import app.help.PatientLandingFragment;
import app.helpers.ScreeningSorter;
import app.events.TelemetrySerializer;
import app.util2.AppConstants;
import app.util2.DatePickerHelper;
import app.util2.SessionPrefs;
import app.util2.ScreeningUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreeningFragment extends Fragment {

	/**
	 * Landing-page status labels. loadLanding rebinds them from each newly inflated layout and
	 * sets the closed text when matching records or screenings exist.
	 */
	private TextView cbacStatus;
	private TextView personalHistoryStatus;
	private TextView personalExamStatus;
	private TextView hypertensionStatus;
	private TextView diabetesStatus;
	private TextView oralStatus;
	private TextView breastStatus;
	private TextView cervicalStatus;
	private TextView generalStatus;
	
	/**
	 * Rescreen lines, one per disease. loadLanding fills each with the localized text that
	 * setStatusText returns.
	 */
	private TextView hypertensionRescreenInfo;
	private TextView diabetesRescreenInfo;
	private TextView oralRescreenInfo;
	private TextView breastRescreenInfo;
	private TextView cervicalRescreenInfo;
	
	/**
	 * Tick images that loadLanding makes visible when a section has records or screenings.
	 */
	private ImageView cbacComplete;
	private ImageView personalHistoryComplete;
	private ImageView personalExamCompleteView;
	private ImageView hypertensionCancerComplete;
	private ImageView diabetesCancerComplete;
	private ImageView oralCancerComplete;
	private ImageView breastCancerComplete;
	private ImageView cervicalCancerComplete;
	private ImageView hypertensionCancerControl;
	private ImageView diabetesCancerControl;
	private ImageView generalDiseaseComplete;
	
	private ImageButton homeButton;
    /**
     * Collapse button and patient-name label. Both toggle the patient info panel on click.
     */
    public ImageButton collapseButton;
    public TextView collapseNameView;
	/**
	 * Static, so every instance shares it. Each bindViews overwrites it, so it points at the views
	 * of the fragment bound last.
	 */
	private static ScrollView contentScroll;
	/**
	 * Workflow position read by getStep: 0 landing, 1 CBAC, 2–3 personal history, 4 personal
	 * examination, 6–9 oral, 10–12 breast, 13–16 cervical, 17 hypertension, 18 diabetes, 19–24
	 * follow-up (general through diabetes), 25 general disease.
	 */
	private static int currentStep = 1;
	private static TextView titleView;
	private static TextView statusView;
	private TextView videoLink;
	private static ScreeningFragment instance;
	private static String videoUrl="";

	private static ImageButton diseaseIcon;
	private static RelativeLayout stepperLayout;
	private View bottomBar;
	
	private static boolean loadingInProgress;
	/**
	 * Outer scroll of the patient landing page, looked up on MainActivity. It may be null, so
	 * every scrollTo on it below is guarded.
	 */
	ScrollView landingScroll;
	
	private Context context;
	/**
	 * Keeps the context for inflating layouts and reading strings. loadLanding and getView cast it
	 * to Activity, so an Activity must be passed. autoOpen is read and cleared by loadLanding.
	 */
	public ScreeningFragment(Context baseContext, boolean autoOpen) {
		context = baseContext;
		autoOpenFirstStep = autoOpen;
	}
	
	/**
	 * Runs on the UI thread, posted by runLoading. Appends the CBAC form to the emptied content
	 * view and scrolls the outer landing page back to the top.
	 */
	private void addIntroView(){
		CbacFormView cbacFormView = new CbacFormView(context);
		View imageView = cbacFormView.createView();
		contentScroll.addView(imageView);
		if(landingScroll!=null){
			landingScroll.scrollTo(0,0);
		}
	}
	/**
	 * Runs on the worker thread that startCbac starts. It waits 500 ms on this fragment's monitor,
	 * posts addIntroView to the UI thread, then waits 2500 ms more before dismissing the dialog.
	 * The spinner therefore stays up about three seconds. An interrupt is logged and the sequence
	 * carries on.
	 */
	private void runLoading(ProgressDialog progressDialog){
		synchronized(this){
			try {
				wait(500);
			} catch (InterruptedException e1) {
				new ErrorLogger("Thread Exception",e1);
			}
			// Views may only be changed on the UI thread, so the form is posted rather than added
			// here.
			MainActivity.getInstance2().runOnUiThread(()->addIntroView());

			try {
				wait(2500);
			} catch (InterruptedException e1) {
				new ErrorLogger("Thread Exception",e1);
			}
			// Reached after both waits, interrupted or not, so the non-cancelable dialog is closed
			// in every case.
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Parsed additional details of the current individual. loadAnswers replaces it and
	 * saveUnderAgeAnswer writes it back to the record.
	 */
	JSONObject answers;
	/*
	 * under age
	 * */
	private void saveUnderAgeAnswer(DialogInterface dia,int which) {
		// If the additional details failed to parse in loadAnswers, answers may still be null
		// here, so an empty object is used instead.
		try {
			if (answers == null) answers = new JSONObject();
			// Once stored, loadAnswers reads this flag into underAgeScreened, which lifts the
			// under-30 gate in bindViews and loadLanding.
			answers.put("screenUnderAge",true);
		} catch (org.json.JSONException e) {
			String error = e.getMessage();
		}
		// The updated JSON is saved together with a fresh transaction stamp: location, subcenter,
		// user, time, a tablet-wide number and a per-individual number.
		individual ind = PatientLandingFragment.getInstance().getIndividual();
		ind.setAdditionalDetails(answers.toString());
		ind.setLatLong(MainActivity.getInstance2().getLocationString());
		ind.setSubcenterId(ScreeningUtils.getSubcenter());
		ind.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
		ind.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
		ind.setTxnTime(new Date());
		ind.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
		// The per-individual number is derived from the individual table name and id, the current
		// user and subcenter, and both transaction-management DAOs.
		ind.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(DatabaseTableConfig.extractTableName(individual.class),ind.getId(),
				ScreeningUtils.getCurrentUser().getId(),ScreeningUtils.getSubcenter(),
				MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
				MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));
		// After createOrUpdate, loadLanding calls loadAnswers, which reads the flag back as true,
		// so the landing sections unlock at once.
		MainActivity.getInstance2().getDatabaseHelper().getIndividualDao().createOrUpdate(ind);

		dia.dismiss();
		loadLanding();
	}
	/**
	 * No button of the under-age prompt. The additional details stay unchanged, so
	 * underAgeScreened stays false and loadLanding keeps every section disabled. The age notice on
	 * the patient panel is shown instead.
	 */
	private static void declineUnderAge(DialogInterface dia,int which) {
		dia.dismiss();
		PatientLandingFragment.getInstance().setAgeLessInfoVisible(true);
	}
  /**
   * Yes button of openVideo's download prompt. It closes the dialog, builds the request address
   * from the video name with .mp4 appended, and hands it to a FileDownloadTask on the main
   * activity.
   */
  private static void downloadVideo(String videoName, DialogInterface dialog,
                                    int id) {
    dialog.cancel();
    String videoURL = "https://media-server.example/getVideo?videoName=" + videoName +".mp4";
    FileDownloadTask fileDownloadTask = new FileDownloadTask(MainActivity.getInstance2());
    // start downloading the video
    fileDownloadTask.execute(videoURL);
  
  }
  /**
   * OK button of showFollowupAction. Emptying followAction keeps the same message from appearing
   * again on a later resumePendingAction.
   */
  private static void clearFollowupAction(DialogInterface dialog,
                                         int id) {
    dialog.cancel();
    PatientLandingFragment.getInstance().followAction = "";
  
  }

    /**
     * Landing-section click handlers. Each toggles the info panel and opens a setStep case:
     * general 1, personal history 16, examination 17, hypertension 7, diabetes 6, oral 2, breast
     * 3, cervical 4.
     */
    private void openPersonalExam(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(17);
	}


    private void openHypertensionScreen(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(7);
	}
    private void openDiabetesScreen(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(6);
	}

    private void openOralScreen(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(2);
	}

    private void openBreastScreen(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(3);
	}
    private void openCervicalScreen(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(4);
	}

    private void openGeneralScreen(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(1);
	}
    private void openPersonalHistory(View view) {
		PatientLandingFragment.getInstance().toggleInfoPanel();
		setStep(16);
	}
	/**
	 * Called last in bindViews, after setStep(0) has run loadLanding, because the branches read
	 * the screening lists that loadLanding fills. The first match wins. followDisease is tested by
	 * substring, so any value containing "Oral" takes the oral branch. With no match, any
	 * followAction message is shown.
	 */
	private void resumePendingAction(){
		// add follow up
		
	    if (PatientLandingFragment.getInstance().isFollowUp()) {
			// The flag is cleared so a later bind does not reopen the follow-up page.
			// followDisease stays set here because setStep(14) reads it to choose the disease,
			// then clears it.
			PatientLandingFragment.getInstance().setFollowUp(false);
			PatientLandingFragment.getInstance().toggleInfoPanel();
			titleView.setText("");
	        setStatusText("");
	        setStep(14);
	      }else if(PatientLandingFragment.getInstance().followDisease.contains("Oral")) {
	        // followDisease is cleared first so this branch runs once. get(0) assumes at least one
	        // oral screening was loaded; the list is newest first. The query keeps this
	        // individual's records for that screening whose ind_state is null or not 2.
	        PatientLandingFragment.getInstance().followDisease = "";
			List<health_record> examrecord = null;
			try {
				examrecord = healthRecordDao.queryBuilder().where().eq("individual_id", PatientLandingFragment.getInstance()
						.getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
						.and().eq("screening_id",oralScreenings.get(0).getId())
						.and().eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Oral")).query();
			} catch (java.sql.SQLException e) {
				String error = e.getMessage();
				throw new RuntimeException(e);
			}
			// Only the first returned record feeds the summary. A JSON parse failure leaves the
			// summary unchanged, and the referral page opens anyway.
			if(examrecord!=null && examrecord.size()>0) {
				try {
					JSONObject jsonObject = new JSONObject(examrecord.get(0).getData());
					buildOralSummary(jsonObject);
				} catch (JSONException e) {
					String error = e.getMessage();
				}
			}
			// Each flow opens its referral page: oral step 4 (after the photo page), breast step
			// 3, cervical step 4 (after the visual inspection page).
			showOralStep(4);
	      }else if(PatientLandingFragment.getInstance().followDisease.contains("Breast")){
	        PatientLandingFragment.getInstance().followDisease = "";
			// Same lookup as the oral branch, using the newest breast screening and the Breast
			// disease code.
			List<health_record> examrecord = null;
			try {
			examrecord = healthRecordDao.queryBuilder().where().eq("individual_id", PatientLandingFragment.getInstance()
					.getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
					.and().eq("screening_id",breastScreenings.get(0).getId())
					.and().eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Breast")).query();
			} catch (java.sql.SQLException e) {
				String error = e.getMessage();
				throw new RuntimeException(e);
			}
			if(examrecord!=null && examrecord.size()>0) {
				try {
					JSONObject jsonObject = new JSONObject(examrecord.get(0).getData());
					buildBreastSummary(jsonObject);
				} catch (JSONException e) {
					String error = e.getMessage();
				}
			}
	        showBreastStep(3);
	      }
	      else if(PatientLandingFragment.getInstance().followDisease.contains("Cervical")){
	        PatientLandingFragment.getInstance().followDisease = "";
			// Same lookup using the newest cervical screening and the Cervical disease code.
			List<health_record> examrecord = null;
			try {
				examrecord = healthRecordDao.queryBuilder().where().eq("individual_id", PatientLandingFragment.getInstance()
						.getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
						.and().eq("screening_id",cervicalScreenings.get(0).getId())
						.and().eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Cervical")).query();
			} catch (java.sql.SQLException e) {
				String error = e.getMessage();
				throw new RuntimeException(e);
			}
			if(examrecord!=null && examrecord.size()>0) {
				try {
					JSONObject jsonObject = new JSONObject(examrecord.get(0).getData());
					buildCervicalSummary(jsonObject);
				} catch (JSONException e) {
					String error = e.getMessage();
				}
			}
			showCervicalStep(4);
	      }
			else if(PatientLandingFragment.getInstance().followDisease.contains("Hypertension")){
				PatientLandingFragment.getInstance().followDisease = "";
				// Hypertension and diabetes have no summary to rebuild. They open their single
				// form page exactly as a landing click would.
				PatientLandingFragment.getInstance().toggleInfoPanel();
				setStep(7);
	      } else if(PatientLandingFragment.getInstance().followDisease.contains("Diabetes")){
	        PatientLandingFragment.getInstance().followDisease = "";
				PatientLandingFragment.getInstance().toggleInfoPanel();
				setStep(6);
	      }
	      else
	        showFollowupAction();
		
	}
  /**
   * Each summary is a JSON string mapping a section code to its joined labels. bindViews resets
   * all three to empty on every bind.
   */
  private String oralSummary = "";
  private String breastSummary = "";
  private String cervicalSummary = "";
  /**
   * Disease 1 is oral, 2 is breast, and any other value returns the cervical summary, the same
   * mapping setSummary uses.
   */
  public String getSummary(int disease){
	  if(disease==1){
		  return oralSummary;
	  }else if(disease==2){
		  return breastSummary;
	  }else
			return cervicalSummary;
  }
	/**
	 * DAOs taken from MainActivity's database helper in bindViews. They must be set before
	 * loadLanding or resumePendingAction runs.
	 */
	RuntimeExceptionDao<screening, Integer> screeningDao = null;
	RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
	/**
	 * cbacRecords and examRecords are static, so their getters return the lists from the last
	 * loadLanding on any instance.
	 */
	static List<health_record> cbacRecords;
	List<health_record> personalHistoryRecords=null;
	List<health_record> historyRecords=null;
	List<health_record> otherRecords=null;
	static List<health_record> examRecords;
	public List<health_record> getCbacRecords(){ return cbacRecords;}
	public List<health_record> getExamRecords(){ return examRecords;}
	public List<health_record> getHistoryRecords(){ return historyRecords;}
	/**
	 * Per-disease screenings filled by loadLanding. All except generalScreenings are ordered
	 * newest screened_date first, so get(0) is the latest.
	 */
	List<screening> oralScreenings=null;
	List<screening> breastScreenings=null;
	List<screening> cervicalScreenings=null;
	List<screening> diabetesScreenings=null;
	List<screening> hypertensionScreenings=null;
	List<screening> generalScreenings=null;
	/**
	 * Order matters here. Everything loadLanding touches (bottom bar, content, stepper, title,
	 * icon, status, video link) is bound before setStep(0). resumePendingAction runs last because
	 * it needs the lists that loadLanding fills.
	 */
	public void bindViews(View view) {
		landingScroll = (ScrollView)MainActivity.getInstance2().findViewById(R.id.scrollPatientLanding);
		screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
		healthRecordDao = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao();
		bottomBar = view.findViewById(R.id.view_bar_bottom);
		contentScroll = (ScrollView) view
				.findViewById(R.id.scrollview_non_communicable_diseases);
		stepperLayout = (RelativeLayout) view
				.findViewById(R.id.non_communicable_health_top_navigation_level1);
		homeButton = (ImageButton) view.findViewById(R.id.screen_home);
		homeButton.setOnClickListener((v)->onHomeClicked(v));
		titleView = (TextView) view.findViewById(R.id.screen_title_bar);
		diseaseIcon = (ImageButton) view
				.findViewById(R.id.screen_disease);
		statusView = (TextView) view.findViewById(R.id.screen_status);
		videoLink = (TextView) view.findViewById(R.id.video_link);
        videoLink.setOnClickListener((v)->onVideoClicked(v));
        // Case 0 runs loadLanding, which queries the database and builds the landing page before
        // the age prompt and follow-up logic below.
        setStep(0);

		collapseButton = (ImageButton) view.findViewById(R.id.collapse_button_inside);
        collapseButton.setOnClickListener((collapse)->onCollapseClicked(collapse));
		collapseNameView = (TextView) view.findViewById(R.id.collapse_name_inside);
        collapseNameView.setOnClickListener((collapse)->onCollapseNameClicked(collapse));
        // Refreshes underAgeScreened for the age check further down.
        loadAnswers();
		collapseNameView.setText(PatientLandingFragment.getInstance().getIndividual().getName());
		// Cleared on every bind. resumePendingAction may rebuild one of them from a stored record.
		oralSummary = "";
	    breastSummary = "";
	    cervicalSummary = "";
		// Example: age 25 with no true screenUnderAge flag gets this non-cancelable yes/no prompt;
		// age 25 with the flag set, or age 30, does not. show returns at once, so
		// resumePendingAction runs while the prompt is still open.
		if( DatePickerHelper.getAgeYears(PatientLandingFragment.getInstance().getIndividual().getDateOfBirth())<30 && !underAgeScreened){
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
			builder.setTitle(MainActivity.getInstance2().getString(R.string.screen_under_age))
					.setMessage(MainActivity.getInstance2().getString(R.string.allow_common))
					.setCancelable(false)
					.setPositiveButton(MainActivity.getInstance2().getString(R.string.yes), (dialogInterface, i) -> saveUnderAgeAnswer(dialogInterface,i))
					.setNegativeButton(MainActivity.getInstance2().getString(R.string.no),(dialogInterface, i) -> declineUnderAge(dialogInterface,i));
			AlertDialog alert = builder.create();
			alert.show();
		}
        //===Managementof followup===========
        resumePendingAction();
	}
	
	private boolean underAgeScreened = false;
	
	/**
	 * Refreshes answers from the individual's additional details; missing details read as an
	 * empty object. On a parse failure, answers keeps its previous value and underAgeScreened
	 * stays as it was. The flag is updated only when the key is present, so it is never reset to
	 * false by a record that lacks the key.
	 */
	private void loadAnswers() {
		try {
				String additionalDetails = PatientLandingFragment.getInstance().getIndividual().getAdditionalDetails();
				answers = new JSONObject(additionalDetails != null ? additionalDetails : "{}");
				
				if(answers.has("screenUnderAge")){
					underAgeScreened = answers.optBoolean("screenUnderAge");
				}
				
		} catch (org.json.JSONException e) {
			String error = e.getMessage();
		}
	}
    public void setStep(int setView) {
		// Any playing video is stopped before the page changes. The show*Step methods and
		// loadLanding do the same.
		if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
			MainActivity.getInstance2().mediaPlayer.stop();
		}
        // Shown for every code. Case 0 and case 14 hide it again, and a code with no case (such as
        // 5) does nothing else.
        diseaseIcon.setVisibility(View.VISIBLE);
		switch (setView) {
			case 0:
			videoLink.setVisibility(View.GONE);
  	// Landing page. loadLanding resets currentStep to 0 and hides the stepper.
  	loadLanding();
			  break;
      case 1:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
        diseaseIcon.setBackgroundResource(R.drawable.general_cancer_screening);
        bottomBar.setBackgroundResource(R.color.darkblue);
				// CBAC. The content is cleared here, and startCbac adds the form later from a
				// worker thread.
				currentStep = 1;
        contentScroll.removeAllViews();
		startCbac();
        break;
			case 2:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
		diseaseIcon.setBackgroundResource(R.drawable.oral_cancer_screening);
		bottomBar.setBackgroundResource(R.color.oral_yellow);
		// The oral flow starts at 6. showOralStep(1) sets the same value again.
		currentStep = 6;
		contentScroll.removeAllViews();
			AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Oral ","Button Pressed " ,""));
		showOralStep(1);
				break;
			case 3:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
		diseaseIcon.setBackgroundResource(R.drawable.breast_cancer_screening);
		bottomBar.setBackgroundResource(R.color.breast_pink);
		currentStep = 10;
		contentScroll.removeAllViews();
		showBreastStep(1);
				break;
			case 4:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
		diseaseIcon.setBackgroundResource(R.drawable.cervical_cancer_screening);
		bottomBar.setBackgroundResource(R.color.cervical_purple);
		currentStep = 13;
		contentScroll.removeAllViews();
		showCervicalStep(1);
				break;
			case 6:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
        diseaseIcon.setBackgroundResource(R.drawable.diabetes);
		bottomBar.setBackgroundResource(R.color.diabets_blue);
		currentStep = 18;
		contentScroll.removeAllViews();
		// Diabetes and hypertension are single pages. setTitleBar shows the header, then the inner
		// stepper row is hidden.
		setTitleBar(context.getString(R.string.diabeties),0,0);
		contentScroll.addView(new DiabetesForm(context).createView());
		AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Diabetic ","Button Pressed " ,""));
		setStepperVisibility(View.GONE);
		if(landingScroll!=null){
			landingScroll.scrollTo(0,0);
		}
				break;
			case 7:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoUrl="https://www.youtube.com/watch?v=UGeSwZ7H3is";
        videoLink.setVisibility(View.GONE);
        diseaseIcon.setBackgroundResource(R.drawable.hypertension);
		bottomBar.setBackgroundResource(R.color.ht_red);
		currentStep = 17;
		contentScroll.removeAllViews();
		setTitleBar(context.getString(R.string.hypertension),0,0);
		contentScroll.addView(new HypertensionScreeningFragment(context).getView());
		AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Hypertension ","Button Pressed " ,""));
		setStepperVisibility(View.GONE);
		if(landingScroll!=null){
			landingScroll.scrollTo(0,0);
		}
				break;
			// Follow-up page. Unlike resumePendingAction, followDisease is compared exactly. Each
			// disease gets its own currentStep, and every disease except General gets a header
			// status taken from its newest screening.
			case 14:
			    PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
			    videoLink.setVisibility(View.GONE);
			    videoUrl="";
      	bottomBar.setBackgroundResource(R.color.body_blue);
			    String disease = "";
			    if (PatientLandingFragment.getInstance().followDisease.equals("General")) {
			        disease = MainActivity.getInstance2().getString(R.string.general_tab);
			        currentStep = 19;
			    } else if (PatientLandingFragment.getInstance().followDisease.equals("Oral")) {
			        disease = MainActivity.getInstance2().getString(R.string.oral_cancer);
			        currentStep = 20;
					// Both ids are strings parsed to int, so a non-numeric id throws. Below the
					// threshold, the status-code key matching the attribute id is shown; at or
					// above it, the action's own text. With a threshold of 5, an action id of 3
					// shows the key and 7 shows the action text.
					if(Integer.parseInt(oralScreenings.get(0).getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
						setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,oralScreenings.get(0).getAttributeId()));
					}else {
						setStatusText(oralScreenings.get(0).getWorkflowActionId().getAction());
					}

			    } else if (PatientLandingFragment.getInstance().followDisease.equals("Breast")) {
			        disease = MainActivity.getInstance2().getString(R.string.breast_cancer);
			        currentStep = 21;
					if(Integer.parseInt(breastScreenings.get(0).getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
						setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,breastScreenings.get(0).getAttributeId()));
					}else {
						setStatusText(breastScreenings.get(0).getWorkflowActionId().getAction());
					}

			    } else if (PatientLandingFragment.getInstance().followDisease.equals("Cervical")) {
			        disease = MainActivity.getInstance2().getString(R.string.cervical_cancer);
			        currentStep = 22;
					if(Integer.parseInt(cervicalScreenings.get(0).getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
						setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,cervicalScreenings.get(0).getAttributeId()));
					}else {
						setStatusText(cervicalScreenings.get(0).getWorkflowActionId().getAction());
					}

			    } else if (PatientLandingFragment.getInstance().followDisease.equals("Hypertension")) {
			        disease = MainActivity.getInstance2().getString(R.string.hypertension);
			        currentStep = 23;
					if(Integer.parseInt(hypertensionScreenings.get(0).getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
						setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,hypertensionScreenings.get(0).getAttributeId()));
					}else {
						setStatusText(hypertensionScreenings.get(0).getWorkflowActionId().getAction());
					}

			    } else if (PatientLandingFragment.getInstance().followDisease.equals("Diabetes")) {
			        disease = MainActivity.getInstance2().getString(R.string.diabeties);
			        currentStep = 24;
					if(Integer.parseInt(diabetesScreenings.get(0).getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
						setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,diabetesScreenings.get(0).getAttributeId()));
					}else {
						setStatusText(diabetesScreenings.get(0).getWorkflowActionId().getAction());
					}

			    }
			    // Cleared after use so the next resume does not reopen this page. An unmatched
			    // value leaves disease empty, so the title begins with " - ".
			    PatientLandingFragment.getInstance().followDisease = "";

			    contentScroll.removeAllViews();
			    setTitleBar(disease + " - "
			            + context.getString(R.string.db_followup),0,0);
			    // The follow-up page shows no disease icon, overriding the visibility set at the
			    // top of setStep.
			    diseaseIcon.setVisibility(View.GONE);

			    FollowUpFragment followup = new FollowUpFragment(context);
			    View followupView = followup.getView();
			    contentScroll.addView(followupView);
			    break;
			case 15:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
        diseaseIcon.setBackgroundResource(R.drawable.diseasegeneral);
      	bottomBar.setBackgroundResource(R.color.diabets_blue);
		currentStep = 25;
		contentScroll.removeAllViews();
		setTitleBar(context.getString(R.string.general_disease),0,0);
		setStepperVisibility(View.GONE);
	    break;

			// Gender ids other than "M" start personal history on the menstrual page. "M" goes
			// straight to the general history page.
			case 16:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);
        diseaseIcon.setBackgroundResource(R.drawable.ic_personal_history);
		bottomBar.setBackgroundResource(R.color.darkblue);
		currentStep = 2;
		contentScroll.removeAllViews();
		// add personal history
		if (!PatientLandingFragment.getInstance().getIndividual().getGenderId()
				.equalsIgnoreCase("M")){
			showPersonalHistory(1);
		}else{
			showPersonalHistory(2);
		}
	    break;
			case 17:
        PatientLandingFragment.getInstance().setAgeLessInfoVisible(false);
        videoLink.setVisibility(View.GONE);

        diseaseIcon.setBackgroundResource(R.drawable.weight);
		bottomBar.setBackgroundResource(R.color.darkblue);
		currentStep = 4;
		contentScroll.removeAllViews();
		// Personal examination is a single page at currentStep 4.
		showPersonalExam();
	    break;
        }

	}

    /**
     * Step 1 is the menstrual history form and step 2 the personal history form. Non-"M" patients
     * see a two-slot stepper; for "M" it is hidden because there is only one page. Other step
     * values only do the header work above the switch.
     */
    protected void showPersonalHistory(int step) {
		if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
			MainActivity.getInstance2().mediaPlayer.stop();
		}
      SessionPrefs.hideKeyboard();
		setStepperVisibility(View.VISIBLE);
        setStatusText("");
	if(!PatientLandingFragment.getInstance().getIndividual().getGenderId()
				.equalsIgnoreCase("M")) {
		  setStepperLabels(16);
	  }else{
		  setStepperVisibility(View.GONE);
	  }
	switch(step){
	case 1:
		setTitleBar(context.getString(R.string.personal_history),1,AppConstants.HistoryType.values().length);
		contentScroll.removeAllViews();
		MenstrualHistoryForm menstrualHistoryView = new MenstrualHistoryForm(context);
		contentScroll.addView(menstrualHistoryView.createView());
		selectStep(1);
		if(landingScroll!=null){
			landingScroll.scrollTo(0,0);
		}
		break;
	case 2:
		if (!PatientLandingFragment.getInstance().getIndividual().getGenderId()
				.equalsIgnoreCase("M")){
			// Non-"M" patients move to 3 for their second page. For "M", currentStep stays 2 from
			// setStep(16).
			currentStep = 3;
		}
		setTitleBar(context.getString(R.string.personal_history),1,AppConstants.HistoryType.values().length);
		contentScroll.removeAllViews();
		PersonalHistoryForm personalHistoryView = new PersonalHistoryForm(context);
		contentScroll.addView(personalHistoryView.createView());
		selectStep(2);
		if(landingScroll!=null){
			landingScroll.scrollTo(0,0);
		}
		break;
	}		
}
	/**
	 * Plays the tutorial video from the NCDGoI videos folder on external storage when the file
	 * exists. If it is missing, the isNetworkAvailable result decides: when false,
	 * playTutorialVideo gets the file name; otherwise a non-cancelable prompt offers downloadVideo
	 * or cancelDialog.
	 */
	protected void openVideo() {
		String filename = ScreeningUtils.getContentPageFile(90,"IEC");
		File path = Environment.getExternalStorageDirectory();
		File file = new File(path + "/NCDGoI/videos/"+filename+".mp4");
		if (!file.exists()) {
			if (!ScreeningUtils.isNetworkAvailable(MainActivity.getInstance2()
					.getApplicationContext())) {
                    MainActivity.getInstance2().playTutorialVideo(filename);           } else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.getInstance2());
				builder.setTitle(MainActivity.getInstance2().getString(R.string.file_unavailable));
				builder.setMessage(MainActivity.getInstance2().getString(R.string.download_now))
						.setCancelable(false)
						.setPositiveButton(
								MainActivity.getInstance2().getResources().getString(R.string.yes),
								(dialog,id) -> downloadVideo(filename,dialog,id));
				builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no),
                        (dialog,id) -> cancelDialog(dialog,id));
				AlertDialog alert = builder.create();
				alert.show();

			}
		}
		else {
		    MainActivity.getInstance2().playVideo(file);
		}

	}
	/*
     * preparation of views
     * */
    private void showPersonalExam() {
  	  // The inner stepper row is hidden while the outer header stays shown, so the title remains
  	  // visible on this single page.
  	  setStepperVisibility(View.GONE);
  	  showStepperLayout();
  	  setStatusText("");
  	  setTitleBar(context.getString(R.string.personal_examination),4,AppConstants.AssessmentStage.values().length);
  	  contentScroll.removeAllViews();
  	  PersonalExamForm personalExamView = new PersonalExamForm(context);
        contentScroll.addView(personalExamView.createView());
  	if(landingScroll!=null){
		landingScroll.scrollTo(0,0);
	}
    }
    /**
     * Turns a stored breast record into label text per section: 211 holds symptom flags, 212
     * examination findings. Each true flag appends its localized label, most followed by ", ".
     * Results collect in one JSON object keyed by section code. setSummary stores the whole object
     * after each section, so when both sections exist the final breast summary holds both keys.
     */
    private void buildBreastSummary(JSONObject examrecord) {
  	    try {
  		  // Stored sections are coded when EHR coding is on; the labels below read plain keys.
  		  if (CipherHelper.isEhrEnabled())
  			  examrecord = CipherHelper.toTerms(examrecord);
  		  JSONObject jsonObject = new JSONObject();
  		  if(examrecord.has("211")) {
  			  String summary ="";
  			  JSONObject breastSymptoms = examrecord.getJSONObject("211");
  			  // Example: {"211":{"lump":true,"size":false}} yields {"211":"<lump label>, "}. A key
  			  // that is absent, or present but false, adds nothing.
  			  if(breastSymptoms.has("lump") && breastSymptoms.optBoolean("lump"))
							  summary+= MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_lump_breast)+", ";
				      if(breastSymptoms.has("size") && breastSymptoms.optBoolean("size"))
							  summary+= MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_size)+", ";
			          if(breastSymptoms.has("shape") && breastSymptoms.optBoolean("shape"))
							  summary+= MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_change_nipple_shape_position)+", ";
			          if(breastSymptoms.has("discharge") && breastSymptoms.optBoolean("discharge"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_discharge)+", ";
			          if(breastSymptoms.has("pain") && breastSymptoms.optBoolean("pain"))
							  summary+=", "+MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_constant_pain);
			          if(breastSymptoms.has("retraction") && breastSymptoms.optBoolean("retraction"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_retraction_nipple)+", ";
			          if(breastSymptoms.has("puckering") && breastSymptoms.optBoolean("puckering"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_puckering)+", ";
			          if(breastSymptoms.has("swell") && breastSymptoms.optBoolean("swell"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_symptoms_swelling);
  			  // Overwrites the key in the shared object, then stores the object as the breast
  			  // summary.
  			  jsonObject.put("211",summary);
  			  setSummary(jsonObject.toString(),2);
  		  }
  		  if(examrecord.has("212")) {
  			  String summary ="";
  			  JSONObject breastExams = examrecord.getJSONObject("212");
  			  if(breastExams.has("lump") && breastExams.optBoolean("lump"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_lump)+", ";
                          // Swelling is added when either side's key is present, whatever its
                          // value, unlike the true-flag checks around it.
                          if(breastExams.has("swelling_left") || breastExams.has("swelling_right"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_swelling)+", ";
                          if(breastExams.has("retraction") && breastExams.optBoolean("retraction"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_nipple_retraction)+", ";
                          if(breastExams.has("dimpling") && breastExams.optBoolean("dimpling"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_skin_dimpling)+", ";
                          if(breastExams.has("ulcer") && breastExams.optBoolean("ulcer"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer)+", ";
                          if(breastExams.has("discharge") && breastExams.optBoolean("discharge"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_discharge);
  			  jsonObject.put("212",summary);
  			  setSummary(jsonObject.toString(),2);
  		  }
  	  } catch (JSONException e) {
  		String error = e.getMessage();
  	  }
  }
    /**
     * Same scheme for cervical sections 311 (symptoms), 312 (examination) and 313 (visual
     * inspection). The object is stored as the cervical summary.
     */
    private void buildCervicalSummary(JSONObject examrecord) {
  	    try {
  		  // Stored sections are coded when EHR coding is on; the labels below read plain keys.
  		  if (CipherHelper.isEhrEnabled())
  			  examrecord = CipherHelper.toTerms(examrecord);
  		  JSONObject jsonObject = new JSONObject();
  		  if(examrecord.has("311")) {
  			  String summary ="";
  			  JSONObject cervicalSymptoms = examrecord.getJSONObject("311");
  			 if(cervicalSymptoms.has("excessive") && cervicalSymptoms.optBoolean("excessive"))
							 summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_excessive_bleeding_period)+", ";
                         if(cervicalSymptoms.has("postMeno") && cervicalSymptoms.optBoolean("postMeno"))
							 summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_postmenopausal_bleeding)+", ";
                         if(cervicalSymptoms.has("intercourse") && cervicalSymptoms.optBoolean("intercourse"))
							 summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_after_intercourse)+", ";
                         if(cervicalSymptoms.has("foulSmell") && cervicalSymptoms.optBoolean("foulSmell"))
							 summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_foul_smelling_discharge)+", ";
                         if(cervicalSymptoms.has("bwPeriod") && cervicalSymptoms.optBoolean("bwPeriod"))
							 summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_symptoms_bleeding_between_period)+", ";
               // Free text under "other" is appended as it is, after any labels and their
               // separators.
               summary += (cervicalSymptoms.has("other") ? (cervicalSymptoms.optString("other")) :"");

  			  jsonObject.put("311",summary);
  			  setSummary(jsonObject.toString(),3);
  		  }
  		  if(examrecord.has("312")) {
  			  String summary ="";
  			  JSONObject cervicalExams = examrecord.getJSONObject("312");
  			  if(cervicalExams.has("polyp") && cervicalExams.optBoolean("polyp"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_polyp)+", ";
                          if(cervicalExams.has("ectopy") && cervicalExams.optBoolean("ectopy"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_ectopy)+", ";
                          if(cervicalExams.has("hypertrophy") && cervicalExams.optBoolean("hypertrophy"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_hypertrophy)+", ";
                          if(cervicalExams.has("bleeds") && cervicalExams.optBoolean("bleeds"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_bleeds)+", ";
                          if(cervicalExams.has("ulcer") && cervicalExams.optBoolean("ulcer"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_breast_exam_ulcer)+", ";
                          if(cervicalExams.has("unhealthy") && cervicalExams.optBoolean("unhealthy"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_unhealthy_cervix)+", ";
                          if(cervicalExams.has("suspecious") && cervicalExams.optBoolean("suspecious"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious)+", ";
                          if(cervicalExams.has("frankMalig") && cervicalExams.optBoolean("frankMalig"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_frank_malignancy)+", ";
                          if(cervicalExams.has("prolapse") && cervicalExams.optBoolean("prolapse"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_prolapse)+", ";
                          if(cervicalExams.has("cervicitis") && cervicalExams.optBoolean("cervicitis"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_cervicitis)+", ";
                          if(cervicalExams.has("excessDis") && cervicalExams.optBoolean("excessDis"))
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_discharge)+", ";
                summary += (cervicalExams.has("other") ? (cervicalExams.optString("other")) :"");

  			  jsonObject.put("312",summary);
  			  setSummary(jsonObject.toString(),3);
  		  }
  		  if(examrecord.has("313")) {
  			  String summary ="";
  			  JSONObject cervicalvia = examrecord.getJSONObject("313");
  			  // Section 313 carries one integer, "via". 1 adds the VIA label and 2 the
  			  // suspicious-cancer label. A missing key reads as 0 through optInt and, like any
  			  // other value, adds nothing.
  			  if(cervicalvia.optInt("via") == 1)
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_via)+", ";
                          if(cervicalvia.optInt("via") == 2)
							  summary+=MainActivity.getInstance2().getString(R.string.cancer_cervix_exam_suspicious_cancer);
  			  jsonObject.put("313",summary);
  			  setSummary(jsonObject.toString(),3);
  		  }
  	  } catch (JSONException e) {
  		String error = e.getMessage();
  	  }
  }
    /**
     * Same scheme for oral sections 111 (symptoms) and 112 (examination). The object is stored as
     * the oral summary.
     */
    private void buildOralSummary(JSONObject examrecord) {
  	    try {
  		  // Stored sections are coded when EHR coding is on; the labels below read plain keys.
  		  if (CipherHelper.isEhrEnabled())
  			  examrecord = CipherHelper.toTerms(examrecord);
  		  JSONObject jsonObject = new JSONObject();
  		  if(examrecord.has("111")) {
  			  String summary ="";
  			  JSONObject oralSymptoms = examrecord.getJSONObject("111");
  			 if(oralSymptoms.has("voice") && oralSymptoms.optBoolean("voice"))
							 summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_change_voice)+", ";
				         // This symptom's key comes from CbacFieldNames rather than a literal, so
				         // it tracks the name defined there.
				         if(oralSymptoms.has(CbacFieldNames.getDiffOpenMouth()) && oralSymptoms.optBoolean(CbacFieldNames.getDiffOpenMouth()))
					summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_difficulty_open_mouth)+", ";
				         if(oralSymptoms.has("ulcer") && oralSymptoms.optBoolean("ulcer"))
				    summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_sour_ulcer)+", ";
				         if(oralSymptoms.has("redPatch") && oralSymptoms.optBoolean("redPatch"))
				    summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_white_redpatch)+", ";
				         if(oralSymptoms.has("spicyFood") && oralSymptoms.optBoolean("spicyFood"))
				    summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_symptoms_spicy_food);
  			  jsonObject.put("111",summary);
  			  setSummary(jsonObject.toString(),1);
  		  }
  		  if(examrecord.has("112")) {
  			  String summary ="";
  			  JSONObject oralExams = examrecord.getJSONObject("112");
  			if(oralExams.has("locked_jaw") && oralExams.optBoolean("locked_jaw"))
							summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_exam_lockedjaw)+", ";
                        if(oralExams.has("ulcer") && oralExams.optBoolean("ulcer"))
							summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_exam_ulcer)+", ";
                        if(oralExams.has("wpatch") && oralExams.optBoolean("wpatch"))
							summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_white)+", ";
                        if(oralExams.has("rpatch") && oralExams.optBoolean("rpatch"))
							summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_exam_patch_red)+", ";
                        if(oralExams.has("growth") && oralExams.optBoolean("growth"))
							summary+=MainActivity.getInstance2().getString(R.string.cancer_oral_exam_growth)+", ";
  			  jsonObject.put("112",summary);
  			  setSummary(jsonObject.toString(),1);
  		  }
  	  } catch (JSONException e) {
  		String error = e.getMessage();
  	  }
  }

    /**
     * The breast flow has three pages, labelled by setStepperLabels(3): symptoms (currentStep 10),
     * examination (11) and referral (12). Each page replaces the content, logs an analytics event,
     * highlights its stepper slot and scrolls the landing page to the top. A step outside 1–3
     * leaves the content as it was.
     */
    protected void showBreastStep(int step) {
		if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
			MainActivity.getInstance2().mediaPlayer.stop();
		}
      // The keyboard is hidden so it does not stay over the new page.
      SessionPrefs.hideKeyboard();
      setStepperVisibility(View.VISIBLE);
  	    setStepperLabels(3);
	  	switch(step){
			case 1:
				videoUrl="https://www.youtube.com/watch?v=F_UH2TAsL4I";
				currentStep = 10;
				setTitleBar(context.getString(R.string.cancer_breast_screening_symptoms),1,AppConstants.BreastStage.values().length);
				contentScroll.removeAllViews();
				BreastSymptomsView breastSymptomsView = new BreastSymptomsView(context);
				contentScroll.addView(breastSymptomsView.buildView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Breast ","Symptoms Screen" ,""));
				selectStep(1);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 2:
				videoUrl="https://www.youtube.com/watch?v=GxT_EHKziGg";
				currentStep = 11;
				setTitleBar(context.getString(R.string.cancer_breast_cancer_breast_examination),2,AppConstants.BreastStage.values().length);
				contentScroll.removeAllViews();
				AlvaRexForm breastForm = new AlvaRexForm(context);
				contentScroll.addView(breastForm.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Breast "," Examination Screen" ,""));
				selectStep(2);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 3:
				videoUrl="https://www.youtube.com/watch?v=GxT_EHKziGg";
				currentStep = 12;
				setTitleBar(context.getString(R.string.cancer_breast_screening_referal_followup),3,AppConstants.BreastStage.values().length);
				contentScroll.removeAllViews();
				BreastCancerReferral breastCancerReferral = new BreastCancerReferral(context);
				contentScroll.addView(breastCancerReferral.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Breast "," Referral followup" ,""));
				selectStep(3);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
		}
	}
    /**
     * The cervical flow has four pages: symptoms (currentStep 13), examination (14), visual
     * inspection (15) and referral (16). Steps outside 1–4 only do the header work.
     */
    protected void showCervicalStep(int step) {
		if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
			MainActivity.getInstance2().mediaPlayer.stop();
		}
      SessionPrefs.hideKeyboard();
      setStepperVisibility(View.VISIBLE);
		setStepperLabels(4);
	  	switch(step){
			case 1:
				videoUrl="https://www.youtube.com/watch?v=8wpfmKifBJA";
				currentStep = 13;
				setTitleBar(context.getString(R.string.cancer_cervical_screening_symptoms),1,AppConstants.CervicalStage.values().length);
				contentScroll.removeAllViews();
				CervicalSymptomsForm cervicalSymptomsView = new CervicalSymptomsForm(context);
				contentScroll.addView(cervicalSymptomsView.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Cervical ","Symptoms Screen" ,""));
				selectStep(1);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 2:
				videoUrl="https://www.youtube.com/watch?v=8wpfmKifBJA";
				currentStep = 14;
				setTitleBar(context.getString(R.string.cancer_cervical_cervical_exam),2,AppConstants.CervicalStage.values().length);
				
				contentScroll.removeAllViews();
			    CervicalExamView cervicalExamView = new CervicalExamView(context);
			    contentScroll.addView(cervicalExamView.createView());
			    AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Cervical ","Examination Screen " ,""));
				selectStep(2);

				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 3:
				videoUrl="https://www.youtube.com/watch?v=8wpfmKifBJA";
				currentStep = 15;
				setTitleBar(context.getString(R.string.cancer_cervical_visual_inspection),3,AppConstants.CervicalStage.values().length);
				contentScroll.removeAllViews();
				CervicalVisualExamPage cervicalVisualExamFormView = new CervicalVisualExamPage(context);
			    contentScroll.addView(cervicalVisualExamFormView.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Cervical ","Visual Inspection Screen" ,""));
				selectStep(3);

				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 4:
				videoUrl="https://www.youtube.com/watch?v=8wpfmKifBJA";
				currentStep = 16;
				setTitleBar(context.getString(R.string.cancer_cervical_screening_referal_followup),4,AppConstants.CervicalStage.values().length);
			
				contentScroll.removeAllViews();
				CancerReferralForm cancerReferralView = new CancerReferralForm(context);
				contentScroll.addView(cancerReferralView.buildView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Cervical ","Referral followup" ,""));
				selectStep(4);

				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
		}
	}
    /**
     * The oral flow has four pages: symptoms (currentStep 6), examination (7), photograph (8) and
     * referral (9). Steps outside 1–4 only do the header work.
     */
    protected void showOralStep(int step) {
	  if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
		  MainActivity.getInstance2().mediaPlayer.stop();
	  }
      SessionPrefs.hideKeyboard();
      setStepperVisibility(View.VISIBLE);
  	    setStepperLabels(2);
	  	switch(step){
			case 1:
				videoUrl="https://www.youtube.com/watch?v=1Awq_6I54uY";
				currentStep = 6;
				setTitleBar(context.getString(R.string.cancer_oral_screening_stepper_title),1,AppConstants.OralStage.values().length);
				contentScroll.removeAllViews();
				OralSymptomsForm oralSymptomsView = new OralSymptomsForm(context);
				contentScroll.addView(oralSymptomsView.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Oral ","Symptoms Screen" ,""));
				selectStep(1);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 2:
				videoUrl="https://www.youtube.com/watch?v=1Awq_6I54uY";
				currentStep = 7;
				setTitleBar(context.getString(R.string.cancer_oral_screening_stepper_title),2,AppConstants.OralStage.values().length);
				contentScroll.removeAllViews();
				OralExamForm oralExamView = new OralExamForm(context);
				contentScroll.addView(oralExamView.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Oral "," Examination Screen" ,""));
				selectStep(2);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 3:
				videoUrl="https://www.youtube.com/watch?v=7P8L6wPSVts";
				currentStep = 8;
				setTitleBar(context.getString(R.string.cancer_oral_screening_stepper_title),3,AppConstants.OralStage.values().length);
				contentScroll.removeAllViews();
				OralPhotoPage oralPhotoPageView = new OralPhotoPage(context);
				contentScroll.addView(oralPhotoPageView.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Oral "," Photograph Screen" ,""));
				selectStep(3);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
			case 4:
				videoUrl="https://www.youtube.com/watch?v=M_fOWjvO1rk";
				currentStep = 9;
				setTitleBar(context.getString(R.string.cancer_oral_screening_stepper_title),4,AppConstants.OralStage.values().length);
				contentScroll.removeAllViews();
				CancerReferralView oralReferralForm = new CancerReferralView(context);
				contentScroll.addView(oralReferralForm.createView());
				AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Screening","Oral "," Referral followup" ,""));
				selectStep(4);
				if(landingScroll!=null){
					landingScroll.scrollTo(0,0);
				}
				break;
		}
	}
    /**
     * CBAC opens behind a progress dialog. The content is cleared here, and the form arrives about
     * half a second later via runLoading and addIntroView. Only the outer header is shown; the
     * inner stepper row stays hidden.
     */
    protected void startCbac() {
		if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
			MainActivity.getInstance2().mediaPlayer.stop();
		}
      SessionPrefs.hideKeyboard();
	  videoLink.setVisibility(View.GONE);
	  setStepperVisibility(View.GONE);
	  showStepperLayout();
      setStatusText("");
      setTitleBar(context.getString(R.string.cbac),4, AppConstants.AssessmentStage.values().length);
		currentStep = 1;
		contentScroll.removeAllViews();
		// The dialog is passed to the worker thread, which dismisses it. Making it non-cancelable
		// stops the user closing it before the form appears.
		ProgressDialog progressDialog = ProgressDialog.show(context, MainActivity.getInstance2().getString(R.string.please_wait), MainActivity.getInstance2().getString(R.string.loading), true);
		progressDialog.setCancelable(false);
		Thread runThread = new Thread(()->runLoading(progressDialog));
		runThread.start();

    }
    /**
     * Shows followAction as a message with a single OK button. An empty followAction shows
     * nothing.
     */
    public void showFollowupAction() {
      if (PatientLandingFragment.getInstance().followAction.isEmpty() == false) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            MainActivity.getInstance2());
        builder.setTitle(
            MainActivity.getInstance2().getResources().getString(R.string.followup_action)).setMessage(
            PatientLandingFragment.getInstance().followAction).setPositiveButton(
            MainActivity.getInstance2().getResources().getString(R.string.ok),
            (dialog,id) -> clearFollowupAction(dialog,id));
        AlertDialog alert = builder.create();
        alert.show();
      }
    }
	
	/** Opens a step as setStep does, for callers that handle a database error. */
	public void openStep(int step) throws java.sql.SQLException {
		setStep(step);
	}

	/**
	 * Static, so it reports the step set last by any instance. 0 means the landing page.
	 */
	public static int getStep(){
		return currentStep;
	}
	
	/**
	 * Highlights one of four stepper slots: enables its title and image, disables the other three,
	 * and scrolls the strip to the chosen image's x position. Example: selectStep(3) enables title
	 * 3 and image 3 and scrolls to image 3. Values other than 1–4 change nothing.
	 */
	private void selectStep(int step) {
		HorizontalScrollView horizontalScroll = (HorizontalScrollView)stepperLayout.findViewById(R.id.stepper_horizantal_scroll);
		if(step==1){
			stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(false);
			horizontalScroll.scrollTo((int)stepperLayout.findViewById(R.id.stepper_image_1).getX(), 0);
		}else if(step==2){
			stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(false);
			  horizontalScroll.scrollTo((int)stepperLayout.findViewById(R.id.stepper_image_2).getX(), 0);
		}else if(step==3){
			stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(false);
			  horizontalScroll.scrollTo((int)stepperLayout.findViewById(R.id.stepper_image_3).getX(), 0);
		}else if(step==4) {
			stepperLayout.findViewById(R.id.stepper_title_1).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_2).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_3).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_title_4).setEnabled(true);
			stepperLayout.findViewById(R.id.stepper_image_1).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_2).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_3).setEnabled(false);
			stepperLayout.findViewById(R.id.stepper_image_4).setEnabled(true);
			horizontalScroll.scrollTo((int) stepperLayout.findViewById(R.id.stepper_image_4).getX(), 0);
		}
	}
	
	/**
	 * Controls only the inner stepper row, and does nothing before stepperLayout is bound. The
	 * outer container is shown by showStepperLayout and setTitleBar.
	 */
	private void setStepperVisibility(int set) {
		if (stepperLayout != null) {
			stepperLayout.findViewById(R.id.stepper_layout).setVisibility(set);
		}
	}

  /**
   * Needs bindViews to have run. Unlike setStepperVisibility, it does not check for null.
   */
  private void showStepperLayout() {
    stepperLayout.setVisibility(View.VISIBLE);
  }

    /**
     * Called by loadLanding when CBAC or personal-history records are missing. It joins the labels
     * of diseases that already have screenings with " , " (oral plus cervical gives "<oral> ,
     * <cervical>") and places the list between the two message halves.
     */
    private void showNoReferralDialog() {
  	  String disease = "";
    	if( (oralScreenings!=null && oralScreenings.size()>0) ){
    		disease = MainActivity.getInstance2().getString(R.string.cancer_oral);
    	}
    	if( (breastScreenings!=null && breastScreenings.size()>0) ){
    		if(!disease.isEmpty())
    			disease += " , "+MainActivity.getInstance2().getString(R.string.cancer_breast);
    		else
    			disease = MainActivity.getInstance2().getString(R.string.cancer_breast);
    	}
    	if( (cervicalScreenings!=null && cervicalScreenings.size()>0) ){
    		if(!disease.isEmpty())
    			disease += " , "+MainActivity.getInstance2().getString(R.string.cancer_cervical);
    		else
    			disease = MainActivity.getInstance2().getString(R.string.cancer_cervical);
    	}
    	String message = MainActivity.getInstance2().getString(R.string.no_screen_referral_1)+" "+disease+" "+MainActivity.getInstance2().getString(R.string.no_screen_referral_2);
 		AlertDialog.Builder builder = new AlertDialog.Builder(
				MainActivity.getInstance2());
		builder.setMessage(message);
		builder.setPositiveButton(
						MainActivity.getInstance2().getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void
							onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		Dialog alert = builder.create();
		// With no oral, breast or cervical screening, the dialog is built but never shown.
		if(!disease.isEmpty()){
			alert.show();
		}
    }
	
	/*
	 * navigation to screen
	 * */
	public void loadLanding(){
      // Rebuilds the landing page from the database: re-reads answers, sets currentStep to 0,
      // hides stepper and video link, toggles the info panel after setting infoHidden, queries
      // records and screenings, inflates a fresh layout and unlocks sections by what exists. Also
      // reached from the home button, from setStep(0) and after saving the under-age answer.
      loadAnswers();
	  currentStep = 0;

	  setStepperVisibility(View.GONE);
	  stepperLayout.setVisibility(View.GONE);
	  videoLink.setVisibility(View.GONE);
		PatientLandingFragment.getInstance().infoHidden = true;
		PatientLandingFragment.getInstance().toggleInfoPanel();
		if(	MainActivity.getInstance2().mediaPlayer!=null && MainActivity.getInstance2().mediaPlayer.isPlaying()){
			MainActivity.getInstance2().mediaPlayer.stop();
		}
      SessionPrefs.hideKeyboard();
      try {
  		  // Each health-record query keeps this individual's rows whose ind_state is null or not
  		  // 2, newest created_time first. They differ only in health_record_type_id: 901 fills
  		  // cbacRecords, 902 personalHistoryRecords, 903 historyRecords, 905 otherRecords and 904
  		  // examRecords.
  		  cbacRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", PatientLandingFragment.getInstance()
  				  .getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
				  .and().eq("health_record_type_id",901).query();

  		  personalHistoryRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", PatientLandingFragment.getInstance()
				  .getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
				  .and().eq("health_record_type_id",902).query();

          historyRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", PatientLandingFragment.getInstance()
				  .getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
				  .and().eq("health_record_type_id",903).query();

			otherRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", PatientLandingFragment.getInstance()
					.getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
					.and().eq("health_record_type_id",905).query();

  		  examRecords = healthRecordDao.queryBuilder().orderBy("created_time", false).where().eq("individual_id", PatientLandingFragment.getInstance()
				  .getIndividual().getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
				  .and().eq("health_record_type_id",904).query();
        // Screening queries exclude rows still at the "Screening Initiated" workflow action. The
        // disease codes and that action come from ScreeningUtils' lookup maps.
        oralScreenings = screeningDao.queryBuilder().orderBy("screened_date", false).where().eq("individual_id", PatientLandingFragment.getInstance()
            .getIndividual().getId()).and()
            .eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Oral")).and()
    		  .ne("workflow_action_id",ScreeningUtils.workflowActions.get("Screening Initiated").getId()).query();
  	      breastScreenings = screeningDao.queryBuilder().orderBy("screened_date", false).where().eq("individual_id", PatientLandingFragment.getInstance()
  				  .getIndividual().getId()).and()
  				  .eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Breast")).and()
  				  .ne("workflow_action_id",ScreeningUtils.workflowActions.get("Screening Initiated").getId()).query();
          cervicalScreenings = screeningDao.queryBuilder().orderBy("screened_date", false).where().eq("individual_id", PatientLandingFragment.getInstance()
  				  .getIndividual().getId()).and()
  				  .eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Cervical")).and()
			  .ne("workflow_action_id",ScreeningUtils.workflowActions.get("Screening Initiated").getId()).query();
          diabetesScreenings = screeningDao.queryBuilder().orderBy("screened_date", false).where().eq("individual_id",
				  PatientLandingFragment.getInstance().getIndividual().getId()).and()
				  .eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Diabetes")).and()
				  .ne("workflow_action_id",ScreeningUtils.workflowActions.get("Screening Initiated").getId()).query();
          hypertensionScreenings = screeningDao.queryBuilder().orderBy("screened_date", false).where().eq("individual_id",
				  PatientLandingFragment.getInstance().getIndividual().getId()).and()
				  .eq("screening_type_id",ScreeningUtils.diseaseCodes.get("Hypertension")).and()
				  .ne("workflow_action_id",ScreeningUtils.workflowActions.get("Screening Initiated").getId()).query();

          // The general query has no ordering; it is only checked for being non-empty.
          generalScreenings = screeningDao.queryBuilder().where().eq("individual_id",
				  PatientLandingFragment.getInstance().getIndividual().getId()).and().eq("screening_type_id",ScreeningUtils.diseaseCodes.get("General")).and()
				  .ne("workflow_action_id",ScreeningUtils.workflowActions.get("Screening Initiated").getId()).query();

  		} catch (java.sql.SQLException e) {
  		  String error = e.getMessage();
  		throw new RuntimeException(e);
  	}

      // A new layout is inflated on every call, so all the status, tick and rescreen fields are
      // rebound to its views below.
      contentScroll.removeAllViews();
	 LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	 NestedScrollView view = (NestedScrollView) inflater.inflate(R.layout.noncommunicable_disease_landingpage, null);
      contentScroll.addView(view);
      // The bottom bar and disease icon belong to form pages, so they are hidden on the landing
      // page.
      bottomBar.setVisibility(View.GONE);
      diseaseIcon.setVisibility(View.GONE);
	  contentScroll.scrollTo(0, 0);
	  final View generalSection = view.findViewById(R.id.relativelayout_general_registraion);
	  final View personalHistorySection = view.findViewById(R.id.relative_layout_personal_history);
	  final View personalExamSection = view.findViewById(R.id.relative_layout_personal_examination);
	  final View hypertensionSection = view.findViewById(R.id.relativelayout_hyper_tension);
	  final View diabetesSection = view.findViewById(R.id.relativelayout_diabetes);
	  final View oralSection = view.findViewById(R.id.relativelayout_oral_screening);
	  final View breastSection = view.findViewById(R.id.relativelayout_breast_cancer);
	  final View cervicelSection = view.findViewById(R.id.relativelayout_cervical_cancer);

	  final TextView cbacTextView = (TextView) view.findViewById(R.id.cbac_history_registration);
	  final TextView personalHistoryTextView= (TextView) view.findViewById(R.id.personal_history_registration);
	  final TextView personalExamTextView= (TextView) view.findViewById(R.id.personal_exam_registration);
	  final TextView hypertensionTextView = (TextView) view.findViewById(R.id.hyper_tension);
	  final TextView diabetesTextView= (TextView) view.findViewById(R.id.diabetes);
	  final TextView oralTextView=(TextView) view.findViewById(R.id.oral_screening);
	  final TextView breastTextView = (TextView) view.findViewById(R.id.breast_cancer);
	  final TextView cervicalTextView =(TextView) view.findViewById(R.id.cervical_cancer);

	  cbacStatus = view.findViewById(R.id.text_cbac_status);
	    personalHistoryStatus= view.findViewById(R.id.text_personal_history_status);
	    personalExamStatus= view.findViewById(R.id.text_perosnal_exam_status);
	    hypertensionStatus= view.findViewById(R.id.text_hyp_status);
	    diabetesStatus= view.findViewById(R.id.text_diab_status);
	    oralStatus= view.findViewById(R.id.text_oral_status);
	    breastStatus= view.findViewById(R.id.text_breast_status);
	    cervicalStatus= view.findViewById(R.id.text_cervix_status);
	    generalStatus = view.findViewById(R.id.text_general_disease_status);

	  hypertensionRescreenInfo = view.findViewById(R.id.hypertension_rescreen_info);
	    diabetesRescreenInfo = view.findViewById(R.id.diabetes_rescreen_info);
	    oralRescreenInfo = view.findViewById(R.id.oral_rescreen_info);
	    breastRescreenInfo = view.findViewById(R.id.breast_rescreen_info);
	    cervicalRescreenInfo = view.findViewById(R.id.cervical_rescreen_info);

	    cbacComplete =  (ImageView) view.findViewById(R.id.cbac_complete);
	    personalHistoryComplete =  (ImageView) view.findViewById(R.id.personal_history_complete);
	    personalExamCompleteView =  (ImageView) view.findViewById(R.id.personal_exam_complete);
	    hypertensionCancerComplete=  (ImageView) view.findViewById(R.id.hypertension_cancer_complete);
	    diabetesCancerComplete =  (ImageView) view.findViewById(R.id.diabetes_cancer_complete);
	    oralCancerComplete =  (ImageView) view.findViewById(R.id.oral_cancer_complete);
	    breastCancerComplete =  (ImageView) view.findViewById(R.id.breast_cancer_complete);
	    cervicalCancerComplete =  (ImageView) view.findViewById(R.id.cervical_cancer_complete);

	    hypertensionCancerControl =  (ImageView) view.findViewById(R.id.hypertension_cancer_control);
	    diabetesCancerControl =  (ImageView) view.findViewById(R.id.diabetes_cancer_control);

	    generalDiseaseComplete =  (ImageView) view.findViewById(R.id.general_disease_complete);

	  // Listeners are attached to every section, but a disabled section does not take clicks, so
	  // the enable calls below decide which ones respond.
	  generalSection.setOnClickListener((g)->openGeneralScreen(g));
	    personalHistorySection.setOnClickListener((p) -> openPersonalHistory(p));
	    personalExamSection.setOnClickListener((p) -> openPersonalExam(p));
	    hypertensionSection.setOnClickListener((h) ->  openHypertensionScreen(h));
	    diabetesSection.setOnClickListener((d) -> openDiabetesScreen(d));
	    oralSection.setOnClickListener((o) -> openOralScreen(o));
	    breastSection.setOnClickListener((b) ->  openBreastScreen(b));
	    cervicelSection.setOnClickListener((c) ->  openCervicalScreen(c));

	  // Every section starts disabled with the primary font colour. The checks below enable
	  // sections and turn their labels white, in unlock order.
	  generalSection.setEnabled(false);
	  cbacTextView.setEnabled(false);
	  cbacTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  personalHistorySection.setEnabled(false);
	  personalHistoryTextView.setEnabled(false);
	  personalHistoryTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  personalExamSection.setEnabled(false);
	  personalExamTextView.setEnabled(false);
	  personalExamTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  hypertensionSection.setEnabled(false);
	  hypertensionTextView.setEnabled(false);
	  hypertensionTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  diabetesSection.setEnabled(false);
	  diabetesTextView.setEnabled(false);
	  diabetesTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  oralSection.setEnabled(false);
	  oralTextView.setEnabled(false);
	  oralTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  breastSection.setEnabled(false);
	  breastTextView.setEnabled(false);
	  breastTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  cervicelSection.setEnabled(false);
	  cervicalTextView.setEnabled(false);
	  cervicalTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.color_primary_font));
	  // Gate: a patient under 30 without the screenUnderAge flag gets the age notice, and every
	  // section stays disabled.
	  if( DatePickerHelper.getAgeYears(PatientLandingFragment.getInstance().getIndividual().getDateOfBirth())<30 && !underAgeScreened){
	  	PatientLandingFragment.getInstance().setAgeLessInfoVisible(true);
	  }else {
	    generalSection.setEnabled(true);
		  cbacTextView.setEnabled(true);
		  cbacTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
	    // Unlock chain: CBAC records plus type 902 records mark CBAC closed and enable personal
	    // history and examination. Examination records then enable hypertension, diabetes and
	    // oral, plus breast and cervical for gender ids other than "M". If either of the first two
	    // lists is empty, the no-referral dialog is shown instead.
	    if (cbacRecords != null && cbacRecords.size() > 0) {
	      if (personalHistoryRecords != null && personalHistoryRecords.size() > 0) {
		      cbacComplete.setVisibility(View.VISIBLE);
		      cbacStatus.setText(R.string.db_closed);
		      personalHistorySection.setEnabled(true);
		      personalHistoryTextView.setEnabled(true);
		      personalHistoryTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
					 // The personal history tick depends on the type 903 list, not on the 902 list
					 // used for unlocking.
					 if(historyRecords!=null && !historyRecords.isEmpty()){
						 personalHistoryComplete.setVisibility(View.VISIBLE);
						 personalHistoryStatus.setText(R.string.db_closed);
						 }
		      personalExamSection.setEnabled(true);
			    personalExamTextView.setEnabled(true);
			    personalExamTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));
		      if (examRecords != null && !examRecords.isEmpty()){
			      personalExamCompleteView.setVisibility(View.VISIBLE);
			      personalExamStatus.setText(R.string.db_closed);

		      hypertensionSection.setEnabled(true);
		      hypertensionTextView.setEnabled(true);
	        hypertensionTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));

		      diabetesSection.setEnabled(true);
		      diabetesTextView.setEnabled(true);
	        diabetesTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));

		      oralSection.setEnabled(true);
		      oralTextView.setEnabled(true);
	        oralTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));

			      if (!PatientLandingFragment.getInstance().getIndividual().getGenderId().equalsIgnoreCase("M")) {
				      breastSection.setEnabled(true);
						  breastTextView.setEnabled(true);
				      breastTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));

							  cervicelSection.setEnabled(true);
						  cervicalTextView.setEnabled(true);
						  cervicalTextView.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.white));

					  }
		      }
	      }else{
		      showNoReferralDialog();
	      }
	    }else{
		      showNoReferralDialog();	    	
	      }
      }

      // Counts diseases with at least one screening among hypertension, diabetes, oral, breast and
      // cervical. General screenings are not counted.
      int screeningTaken = 0;
		if(generalScreenings!=null && generalScreenings.size()>0){
			generalDiseaseComplete.setVisibility(View.VISIBLE);
			generalStatus.setText(R.string.db_closed);
			
		}
		if(hypertensionScreenings!=null && hypertensionScreenings.size()>0){
			// Hypertension and diabetes are re-sorted with ScreeningSorter before get(0) is read.
			// The cancer lists rely on the query's screened_date order.
			hypertensionScreenings.sort(ScreeningSorter.getComparator());
			hypertensionCancerComplete.setVisibility(View.VISIBLE);
			hypertensionStatus.setText(R.string.db_closed);
			// Only the label is enabled here. Whether the section takes clicks still comes from
			// the unlock chain above.
			hypertensionTextView.setEnabled(true);
			// Hypertension and diabetes switch to the action text at the "SHC Examination
			// Initiated" action; the cancers below switch at "PHC Referred By ASHA". setStatusText
			// also writes the header status, which is cleared at the end of this method.
			if(Integer.parseInt(hypertensionScreenings.get(0).getWorkflowActionId().getId())< Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())){
				hypertensionRescreenInfo.setText(setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,hypertensionScreenings.get(0).getAttributeId())));
			}else {
				hypertensionRescreenInfo.setText(setStatusText(hypertensionScreenings.get(0).getWorkflowActionId().getAction()));
			}
            try {
                // needsRescreen decides whether the screen-more button appears. A parse failure is
                // logged and leaves the button hidden; a database error aborts the build.
                if (ScreeningUtils.needsRescreen(hypertensionScreenings.get(0), 1))
                    view.findViewById(R.id.btn_hypertension_screen_more).setVisibility(View.VISIBLE);
            } catch (java.sql.SQLException e) {
                String error = e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException pe) {
                new ErrorLogger("Parse Exception",pe);
            }
            screeningTaken+=1;
		}
		if(diabetesScreenings!=null && diabetesScreenings.size()>0){
			diabetesScreenings.sort(ScreeningSorter.getComparator());
			diabetesCancerComplete.setVisibility(View.VISIBLE);
			diabetesStatus.setText(R.string.db_closed);
			diabetesTextView.setEnabled(true);
			screeningTaken+=1;
			if(Integer.parseInt(diabetesScreenings.get(0).getWorkflowActionId().getId())< Integer.parseInt(ScreeningUtils.workflowActions.get("SHC Examination Initiated").getId())){
				diabetesRescreenInfo.setText(setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,diabetesScreenings.get(0).getAttributeId())));
			}else {
				diabetesRescreenInfo.setText(setStatusText(diabetesScreenings.get(0).getWorkflowActionId().getAction()));
			}
            try {
                if (ScreeningUtils.needsRescreen(diabetesScreenings.get(0), 1))
                    view.findViewById(R.id.btn_diabetes_screen_more).setVisibility(View.VISIBLE);
            } catch (java.sql.SQLException e) {
                String error = e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException pe) {
                new ErrorLogger("Parse Exception",pe);
            }
        }
		if(oralScreenings!=null && oralScreenings.size()>0){
			oralCancerComplete.setVisibility(View.VISIBLE);
			oralStatus.setText(R.string.db_closed);
			oralTextView.setEnabled(true);
			screeningTaken+=1;
			if(Integer.parseInt(oralScreenings.get(0).getWorkflowActionId().getId())< Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
				oralRescreenInfo.setText(setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,oralScreenings.get(0).getAttributeId())));
			}else {
				oralRescreenInfo.setText(setStatusText(oralScreenings.get(0).getWorkflowActionId().getAction()));
			}
            try {
                if (ScreeningUtils.needsRescreen(oralScreenings.get(0), 2)) {
                    view.findViewById(R.id.btn_oral_screen_more).setVisibility(View.VISIBLE);
                }
            } catch (java.sql.SQLException e) {
                String error = e.getMessage();
                throw new RuntimeException(e);
            } catch (ParseException pe) {
                new ErrorLogger("Parse Exception",pe);
            }
        }
        if(breastScreenings!=null && breastScreenings.size()>0){
            breastCancerComplete.setVisibility(View.VISIBLE);
			breastTextView.setEnabled(true);
            breastStatus.setText(R.string.db_closed);
            screeningTaken+=1;
            if(Integer.parseInt(breastScreenings.get(0).getWorkflowActionId().getId())< Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
                breastRescreenInfo.setText(setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,breastScreenings.get(0).getAttributeId())));
            }else {
                breastRescreenInfo.setText(setStatusText(breastScreenings.get(0).getWorkflowActionId().getAction()));
            }
            try {
				if (ScreeningUtils.needsRescreen(breastScreenings.get(0), 2)) {
					view.findViewById(R.id.btn_breast_screen_more).setVisibility(View.VISIBLE);
				}
			} catch (java.sql.SQLException e) {
				String error = e.getMessage();
				throw new RuntimeException(e);
			} catch (ParseException pe) {
				new ErrorLogger("Parse Exception",pe);
			}
        }
        if(cervicalScreenings!=null && cervicalScreenings.size()>0){
            cervicalCancerComplete.setVisibility(View.VISIBLE);
			cervicalTextView.setEnabled(true);
            cervicalStatus.setText(R.string.db_closed);
            screeningTaken+=1;
            if(Integer.parseInt(cervicalScreenings.get(0).getWorkflowActionId().getId())< Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())){
                cervicalRescreenInfo.setText(setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes,cervicalScreenings.get(0).getAttributeId())));
            }else {
                cervicalRescreenInfo.setText(setStatusText(cervicalScreenings.get(0).getWorkflowActionId().getAction()));
            }
            try {
                if (ScreeningUtils.needsRescreen(cervicalScreenings.get(0), 2))
                    view.findViewById(R.id.btn_cervical_screen_more).setVisibility(View.VISIBLE);
            } catch (java.sql.SQLException | ParseException e) {
            	String error = e.getMessage();
            }
        }

		// Example: a patient with gender id "M" screened for hypertension, diabetes and oral
		// reaches 3, so the CS and P follow-ups for the general disease code are both updated. A
		// patient with "F" needs all 5. Any id other than "F" uses the lower bar of 3.
		if ((!PatientLandingFragment.getInstance().getIndividual().getGenderId().equalsIgnoreCase(
                "F") && screeningTaken >= 3) || (PatientLandingFragment.getInstance().getIndividual().getGenderId().equalsIgnoreCase(
                "F") && screeningTaken >= 5)) {
            ScreeningUtils.updateFollowUps(ScreeningUtils.diseaseCodes.get("General").intValue(), AppConstants.ScreeningCategory.CS.toString(),
                    PatientLandingFragment.getInstance().getIndividual().getId(),1);
            ScreeningUtils.updateFollowUps(ScreeningUtils.diseaseCodes.get("General").intValue(), AppConstants.ScreeningCategory.P.toString(),
                    PatientLandingFragment.getInstance().getIndividual().getId(),1);
            
        }
        // Cleared because the setStatusText calls above left the last disease's status in the
        // header, which the landing page should not show.
        titleView.setText("");
        setStatusText("");
        loadingInProgress = false;
		// Set by the constructor: after building the landing page, the CBAC step opens
		// once, as soon as the under-age gate is not blocking.
		if (autoOpenFirstStep && !(DatePickerHelper.getAgeYears(PatientLandingFragment.getInstance().getIndividual().getDateOfBirth())<30 && !underAgeScreened))
			{
            autoOpenFirstStep = false;
            setStep(1);
        }
  }
	/**
	 * Scrolls the content to the top so each new page starts at its beginning, and shows the outer
	 * stepper container. Its inner row is toggled separately by setStepperVisibility.
	 */
	protected void setTitleBar(String title, int stat, int totalStat) {
		SessionPrefs.hideKeyboard();
		contentScroll.scrollTo(0, 0);
		stepperLayout.setVisibility(View.VISIBLE);
		diseaseIcon.setVisibility(View.VISIBLE);
		titleView.setText(title);
	}

	/**
	 * Uses the same disease codes as getSummary. The build*Summary methods call it with the whole
	 * JSON object after each section.
	 */
	public void setSummary(String summary, int disease) {
		if (disease == 1) {
			oralSummary = summary;
		} else if (disease == 2) {
			breastSummary = summary;
		} else {
			cervicalSummary = summary;
		}
	}

	/**
	 * Localizes the status key through ScreeningUtils, shows it in the header and returns the
	 * localized text so loadLanding can reuse it for the rescreen lines.
	 */
	public String setStatusText(String statusText){
		statusText = ScreeningUtils.getInstance().getLocalizedStatus(statusText);
        statusView.setText(statusText);
		return statusText;
	}

    /**
     * The home button returns to the landing page, which re-queries every record and screening.
     */
    private void onHomeClicked(View v) {
		loadLanding();

	}
    private void onVideoClicked(View v) {
		openVideo();
	}
    /**
     * The collapse button and the name label both only toggle the patient info panel.
     */
    private static void onCollapseClicked(View v) {
		 PatientLandingFragment.getInstance().toggleInfoPanel();
	}
    private static void onCollapseNameClicked(View v) {
		 PatientLandingFragment.getInstance().toggleInfoPanel();
	}
  /**
   * No button of the download prompt; only closes it.
   */
  private static void cancelDialog(DialogInterface dialog,
                                  int id) {
    dialog.cancel();
  }

	/**
	 * Labels the stepper for a flow: 2 oral with four slots, 3 breast with three, 4 cervical with
	 * four (the third labelled VIA), 16 personal history with two. Slots and connecting lines past
	 * the last are hidden. Other values leave the stepper as it was.
	 */
	private void setStepperLabels(int view){
		TextView title1 = ((TextView)stepperLayout.findViewById(R.id.stepper_title_1));
		TextView title2 = ((TextView)stepperLayout.findViewById(R.id.stepper_title_2));
		TextView title3 = ((TextView)stepperLayout.findViewById(R.id.stepper_title_3));
		TextView title4 = ((TextView)stepperLayout.findViewById(R.id.stepper_title_4));
		View image3 = stepperLayout.findViewById(R.id.stepper_image_3);
		View image4 = stepperLayout.findViewById(R.id.stepper_image_4);
		View line2 = stepperLayout.findViewById(R.id.stepper_line_2);
		View line3 = stepperLayout.findViewById(R.id.stepper_line_3);

		switch (view){
			case 2:
				title1.setText(context.getString(R.string.symptoms));
				title2.setText(context.getString(R.string.oral_examination));
				title3.setText(context.getString(R.string.photograph));
				title4.setText(context.getString(R.string.referral));
				title3.setVisibility(View.VISIBLE);
				title4.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image4.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				break;
			case 3:
				title1.setText(context.getString(R.string.symptoms));
				title2.setText(context.getString(R.string.examination));
				title3.setText(context.getString(R.string.referral));
				title3.setVisibility(View.VISIBLE);
				title4.setVisibility(View.GONE);
				image3.setVisibility(View.VISIBLE);
				image4.setVisibility(View.GONE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.GONE);
				break;
			case 4:
				title1.setText(context.getString(R.string.symptoms));
				title2.setText(context.getString(R.string.examination));
				title3.setText(context.getString(R.string.cancer_cervix_exam_via));
				title4.setText(context.getString(R.string.referral));
				title3.setVisibility(View.VISIBLE);
				title4.setVisibility(View.VISIBLE);
				image3.setVisibility(View.VISIBLE);
				image4.setVisibility(View.VISIBLE);
				line2.setVisibility(View.VISIBLE);
				line3.setVisibility(View.VISIBLE);
				break;
			case 16:
				title1.setText(context.getString(R.string.menstrual_history));
				title2.setText(context.getString(R.string.personal_history));
				title3.setVisibility(View.GONE);
				title4.setVisibility(View.GONE);
				image3.setVisibility(View.GONE);
				image4.setVisibility(View.GONE);
				line2.setVisibility(View.GONE);
				line3.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Inflates a new header on every call and rebinds, which also reloads the landing page. The
	 * static instance is the fragment built last, the one whose views are on screen.
	 */
	@Override
	public View getView() {
		// instance is set before bindViews, so getInstance already returns this fragment while the
		// landing page, and any page it auto-opens, is being built.
		View view = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.non_communicable_disease_header, null);
		instance = this;
		bindViews(view);
		return view;
	}

	/**
	 * Null until the first getView call. After that, it is the fragment that called getView most
	 * recently.
	 */
	public static ScreeningFragment getInstance() {
		return instance;
	}
	
	private boolean autoOpenFirstStep;
	
}
