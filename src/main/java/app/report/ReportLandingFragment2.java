/*
 * onCreateView inflates the layout and hands it to bindViews, which looks up every value view,
 * stores the writable database in dbc and starts LoadCountsTask. On the worker thread, loadCounts
 * stores each query result in an int field; on the UI thread, showCounts copies every field into
 * its view. Most counts come from a single row of sums over a per-person table, where workflow
 * action ids and disease codes taken from ScreeningUtils are pasted into LIKE patterns. The
 * fragment owns the progress dialog and drops it in onDestroyView.
 */
package app.report;

import static app.util2.ScreeningUtils.diseaseCodes;
import static app.util2.ScreeningUtils.workflowActions;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util2.AppConstants;
import me.ReportQueries;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;

/**
 * This fragment fills a dashboard with population, screening, referral, treatment and
 * other-disease counts. Six queries on the encrypted database run in a background task.
 */
public class ReportLandingFragment2 extends Fragment {
	/**
	 * Assigned in bindViews each time a view is created, then read by loadCounts on the worker
	 * thread.
	 */
	SQLiteDatabase dbc;

	/**
	 * total_population comes from ReportQueries.getTotalPopulation, and target_population is
	 * derived from it in loadCounts. Both are recomputed on every run, and they fill the first two
	 * views.
	 */
	private int total_population = 0;
	private int target_population = 0;
	/**
	 * ENROLLEMENT_30_AND_ABOVE holds the 'Enrollment over 30' sum of the first query and is shown
	 * in two views. TO_BE_ENROLLED_30_PLUS is the target minus that sum.
	 */
	private int ENROLLEMENT_30_AND_ABOVE = 0;
	private int TO_BE_ENROLLED_30_PLUS = 0;


	/**
	 * The screening block holds the 'Screened by ANM - All Diseases' and 'Screened by ANM -
	 * Partial' sums, their total in count_screened, and the enrolled 30-plus count minus that
	 * total.
	 */
	private int count_screened = 0;
	private int ENROLLEMENT_30_AND_ABOVE_SCREENED = 0;
	private int ENROLLEMENT_30_AND_ABOVE_PART_SCREENED = 0;
	private int ENROLLEMENT_30_AND_ABOVE_TO_BE_SCREENED = 0;

	/**
	 * count_referred holds 'Referred', which counts a person once for any ANM referral. The five
	 * REFERRED_* fields below it hold the per-disease referral sums, where one person can add to
	 * several diseases.
	 */
	private int count_referred = 0;
	private int REFERRED_HYPERTENSION = 0;
	private int REFERRED_DIABETES = 0;
	private int REFERRED_ORAL = 0;
	private int REFERRED_BREAST = 0;
	private int REFERRED_CERVICAL = 0;

	/**
	 * REFERRED_ANM_NAD_SCREENING holds 'ANM NAD', the people with an unreferred completed
	 * screening for every disease screened for their gender. NAD_HT to NAD_CERVICAL hold the
	 * per-disease 'ANM NAD' sums.
	 */
	private int REFERRED_ANM_NAD_SCREENING = 0;
	private int NAD_HT = 0;
	private int NAD_DM = 0;
	private int NAD_ORAL = 0;
	private int NAD_BREAST = 0;
	private int NAD_CERVICAL = 0;

	/**
	 * REFERRED_SCREENING holds 'Referred For VIA' and REFERRED_EARLY_DETECTION holds 'Referred by
	 * Early Detection', both taken from the first query.
	 */
	private int REFERRED_SCREENING = 0;
	private int REFERRED_EARLY_DETECTION = 0;

	/**
	 * TOTAL_REFERRED holds 'Total Referred' from the first query. The REFERRED_NOT_REACHED_*
	 * fields come from the separate follow-up query, and showCounts writes them into the views
	 * named REFERRED_NOT_NAD_*.
	 */
	private int TOTAL_REFERRED = 0;
	private int REFERRED_NOT_REACHED_HT = 0;
	private int REFERRED_NOT_REACHED_DM = 0;
	private int REFERRED_NOT_REACHED_ORAL = 0;
	private int REFERRED_NOT_REACHED_BREAST = 0;
	private int REFERRED_NOT_REACHED_CERVICAL = 0;

	/**
	 * REFERRED_NOT_NAD_EXAMINED holds 'Examined', and REFERRED_AND_NAD_EXAMINED_* hold the sums
	 * from 'NAD HT' to 'NAD Cervical'. All of them are matched against the person's current
	 * screening list, not the history.
	 */
	private int REFERRED_NOT_NAD_EXAMINED = 0;
	private int REFERRED_AND_NAD_EXAMINED_HT = 0;
	private int REFERRED_AND_NAD_EXAMINED_DM = 0;
	private int REFERRED_AND_NAD_EXAMINED_ORAL = 0;
	private int REFERRED_AND_NAD_EXAMINED_BREAST = 0;
	private int REFERRED_AND_NAD_EXAMINED_CERVICAL = 0;

	/**
	 * DIAGNOSED and UNDER_TREATMENT count each person once across the five diseases; the
	 * NO_TREATMENT_* fields count per disease.
	 */
	private int DIAGNOSED = 0;
	private int UNDER_TREATMENT = 0;
	private int NO_TREATMENT_HT = 0;
	private int NO_TREATMENT_DIABETES = 0;
	private int NO_TREATMENT_ORAL = 0;
	private int NO_TREATMENT_BREAST = 0;
	private int NO_TREATMENT_CERVICAL = 0;

	/**
	 * REFERRED_TO_HIGHER_FACILITY holds 'Referred To Higher', counted once per person, and the
	 * five fields below it hold its per-disease sums.
	 */
	private int REFERRED_TO_HIGHER_FACILITY = 0;
	private int REFERRED_TO_HIGHER_FACILITY_HT = 0;
	private int REFERRED_TO_HIGHER_FACILITY_DIABETES = 0;
	private int REFERRED_TO_HIGHER_FACILITY_ORAL = 0;
	private int REFERRED_TO_HIGHER_FACILITY_BREAST = 0;
	private int REFERRED_TO_HIGHER_FACILITY_CERVICAL = 0;

	/**
	 * The hypertension and diabetes control counts each come from their own query over the
	 * screening table alone.
	 */
	private int BP_CONTROLLED = 0;
	private int BP_UNCONTROLLED = 0;

	private int SUGAR_CONTROLLED = 0;
	private int SUGAR_UNCONTROLLED = 0;
	
	/**
	 * Holds the distinct-person count of the lost-to-follow-up query.
	 */
	private int LTF = 0;

	/**
	 * These hold the 'TB', 'Leprosy', 'COPD', 'Epilepsy' and 'CBAC High' sums of the health_record
	 * query.
	 */
	private int TB_DATA = 0;
	private int LEPROSY_DATA = 0;
	private int COPD_DATA = 0;
	private int EPILEPSY_DATA = 0;
	private int CBAC45_DATA = 0;

	/**
	 * One TextView per count. bindViews finds each one in fragment_dashboard_telangana, and only
	 * showCounts writes to them, on the UI thread.
	 */
	private TextView totalPopulationText;
	private TextView targetPopulationText;
	private TextView iEnrollement30AndAboveText;
	private TextView tobeEnrolledText;
	private TextView iEnrollement30AndAboveText2;
	private TextView screenedText;
	private TextView screenedAllDiseaseText;
	private TextView screenedPartialText;
	private TextView tobeScreenedText;
	private TextView referredText;
	private TextView referredHTText;
	private TextView referredDMText;
	private TextView referredOralText;
	private TextView referredBreastText;
	private TextView referredCervicalText;
	private TextView NADText;
	private TextView NADHtnText;
	private TextView NADDmText;
	private TextView NADOralText;
	private TextView NADBreastText;
	private TextView NADCervicalText;
	private TextView referredScreeningText;
	private TextView referredEarlyDetectionText;
	private TextView totalReferredText;
	private TextView REFERRED_NOT_NAD_HT;
	private TextView REFERRED_NOT_NAD_DM;
	private TextView REFERRED_NOT_NAD_ORAL;
	private TextView REFERRED_NOT_NAD_BREAST;
	private TextView REFERRED_NOT_NAD_CERVICAL;
	private TextView referredNadExaminedText;
	private TextView referredAndNadExaminedHt;
	private TextView referredAndNadExaminedDm;
	private TextView referredAndNadExaminedOral;
	private TextView referredAndNadExaminedBreast;
	private TextView referredAndNadExaminedCervical;
	private TextView diagnosedText;
	private TextView treatmentText;
	private TextView noTreatmentHtnText;
	private TextView noTreatmentDmText;
	private TextView noTreatmentOralText;
	private TextView noTreatmentBreastText;
	private TextView noTreatmentCervicalText;
	private TextView referredToHigherFacilityText;
	private TextView RTHFHtnText;
	private TextView RTHFDmText;
	private TextView RTHFOralText;
	private TextView RTHFBreastText;
	private TextView RTHFCervicalText;
	private TextView putOnTreatmentText;
	private TextView BPControlledText;
	private TextView BPUnControlledText;
	private TextView SugarControlledText;
	private TextView SugarUnControlledText;
	private TextView LTFText;
	private TextView leprosyDataText;
	private TextView tbDataText;
	private TextView copdDataText;
	private TextView epilepsyDataText;
	private TextView cbac45DataText;

	/**
	 * Created on first use in onPreExecute, with MainActivity.getInstance2() as its context rather
	 * than the fragment's context.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The task runs loadCounts on a worker thread and showCounts on the UI thread. The counts
	 * therefore move between threads only through the fields, written before onPostExecute reads
	 * them.
	 */
	private class LoadCountsTask extends AsyncTask<String, String, String> {
		/**
		 * Runs on the UI thread after loadCounts returns and writes every view before the dialog
		 * is dismissed.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			showCounts();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Runs on the UI thread before doInBackground, so the dialog is already showing when the
		 * first query starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A single dialog is created once per view and reused each time the task runs. Its title
			// and message are reset on every run.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(MainActivity.getInstance2());
			}
			progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.please_wait));
			progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.loading));
			progressDialog.show();
		}

		/**
		 * Runs on AsyncTask's background executor, so every query in loadCounts stays off the UI
		 * thread.
		 */
		@Override
		protected String doInBackground(String... urls) {
			// The returned string is always null. onPostExecute ignores it and reads the fields
			// instead.
			loadCounts();
			return null;
		}
	}

	/**
	 * Kept public and without arguments because the fragment framework recreates fragments through
	 * this constructor.
	 */
	public ReportLandingFragment2() {

	}
	
	/**
	 * dbc must be assigned before the task starts, because loadCounts queries it. The task is
	 * started last so that every TextView is bound before showCounts writes to it.
	 */
	private void bindViews(View v){
		// The handle is taken here on the UI thread and then used by loadCounts on the worker
		// thread.
		dbc = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
		// Every id must exist in fragment_dashboard_telangana. A missing id leaves its field null,
		// and showCounts then throws NullPointerException on the UI thread.
		totalPopulationText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.txt_total_population_value);
		targetPopulationText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.target_population_value);
		iEnrollement30AndAboveText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.enrollment_30_plus_value);
		tobeEnrolledText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.to_be_enrolled_value);
		iEnrollement30AndAboveText2 = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.enrolled_30_plus_value);
		screenedText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.txt_screened_value);
		screenedAllDiseaseText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.fully_screened_value);
		screenedPartialText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.partially_screened_value);
		tobeScreenedText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.txt_to_be_screened_value);
		referredText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_value);
		referredHTText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.htn_value);
		referredDMText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.dia_value);
		referredOralText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.oral_cancer_value);
		referredBreastText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.breast_cancer_value);
		referredCervicalText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.cervical_cancer_value);
		NADText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.nad_value);
		NADHtnText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.nad_htn_value);
		NADDmText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.nad_dm_value);
		NADOralText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.nad_oral_value);
		NADBreastText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.nad_breast_value);
		NADCervicalText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.nad_cervical_value);
		referredScreeningText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_via_screening_value);
		referredEarlyDetectionText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_CBAC_screening_value);
		totalReferredText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.total_referred_value);
		// Despite their names, these views are bound to the referred_not_reached ids and show the
		// counts of the follow-up query.
		REFERRED_NOT_NAD_HT = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_not_reached_htn_value);
		REFERRED_NOT_NAD_DM = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_not_reached_dia_value);
		REFERRED_NOT_NAD_ORAL = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_not_reached_oral_cancer_value);
		REFERRED_NOT_NAD_BREAST = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_not_reached_breast_cancer_value);
		REFERRED_NOT_NAD_CERVICAL = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_not_reached_cervical_cancer_value);
		// Bound to examined_value, which shows the 'Examined' sum.
		referredNadExaminedText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.examined_value);
		referredAndNadExaminedHt = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_nad_htn_value);
		referredAndNadExaminedDm = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_nad_dia_value);
		referredAndNadExaminedOral = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_nad_oral_cancer_value);
		referredAndNadExaminedBreast = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_nad_breast_cancer_value);
		referredAndNadExaminedCervical = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_nad_cervical_cancer_value);
		diagnosedText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.diagnosed_value);
		treatmentText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.treatment_value);
		noTreatmentHtnText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.treatment_htn_value);
		noTreatmentDmText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.treatment_dia_value);
		noTreatmentOralText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.treatment_oral_cancer_value);
		noTreatmentBreastText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.treatment_breast_cancer_value);
		noTreatmentCervicalText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.treatment_cervical_cancer_value);
		referredToHigherFacilityText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_higher_value);
		RTHFHtnText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_higher_htn_value);
		RTHFDmText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_higher_dia_value);
		RTHFOralText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_higher_oral_cancer_value);
		RTHFBreastText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_higher_breast_cancer_value);
		RTHFCervicalText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.referred_higher_cervical_cancer_value);
		putOnTreatmentText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.put_on_treatment_value);
		BPControlledText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.controlled_htn_value);
		BPUnControlledText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.uncontrolled_htn_value);
		SugarControlledText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.controlled_dia_value);
		SugarUnControlledText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.uncontrolled_dia_value);
		LTFText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.lost_to_follow_up_value);
		// The other-disease views take the health_record sums: leprosy, TB, epilepsy, COPD and
		// 'CBAC High'.
		leprosyDataText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.other_disease_leprosy_value);
		tbDataText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.other_disease_tb_value);
		epilepsyDataText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.other_disease_epilepsy_value);
		copdDataText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.other_disease_COPD_value);
		cbac45DataText = (TextView) v.findViewById(org.daldanex.ncd.anm.R.id.other_disease_CBAC_value);

		(new LoadCountsTask()).execute();
	}
	
	/**
	 * This method runs off the UI thread and must not touch views. It only fills the int fields.
	 */
	private void loadCounts() {
		// sql and cursor are reused across the queries, and the two controlled queries use a
		// separate local, SQL. In the first query, screening and screening_history are both
		// left-joined on the person, so each pair list repeats once per row of the other table,
		// and a person with neither gets an empty list. Repeats do not change any LIKE result. An
		// empty list sets every flag to 0, while the person still counts in 'Enrollment over 30'.
		String sql;
		Cursor cursor;

		// The population count is read through the helper's getDatabase(), not through dbc. Every
		// later query runs on dbc.
		total_population = ReportQueries.getTotalPopulation();
		// Target is 37% of the total population, truncated toward zero by the int cast. For
		// example, 1000 gives 370 and 1001 gives 370 as well, because 370.37 drops its fraction.
		target_population = (int) (total_population * 0.37);

		// In the first query, currentWorkflow lists the person's screening pairs and allWorkflows
		// lists their screening_history pairs, each as comma-separated '<action id>:<disease
		// code>' items. The middle level turns these lists into 0/1 flags using LIKE '%<action
		// id>:<disease code>%', with the ids and codes pasted in from
		// ScreeningUtils.workflowActions and diseaseCodes when the string is built. Most flags
		// test allWorkflows; examined, nad_*, under_treatment_* and referred_higher_* test
		// currentWorkflow. The outer level sums the flags into the named columns read below.
		System.currentTimeMillis();
		// This single aggregate query yields exactly one row. Each Sum covers every active
		// individual, because the inner query groups by ind.id. Each per-person flag is 0 or 1, so
		// summing a flag counts people, not workflow entries.
		sql = "SELECT Sum(cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) >= 30) AS 'Enrollment over 30'\n"
				+"	,Sum(CASE \n"
				+"			WHEN (\n"
				+"					(\n"
				+"						gender_id = 'M'\n"
				+"						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1\n"
				+"							AND 2\n"
				+"						)\n"
				+"					OR (\n"
				+"						gender_id = 'F'\n"
				+"						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) BETWEEN 1\n"
				+"							AND 4\n"
				+"						)\n"
				+"					OR (\n"
				+"						gender_id = 'O'\n"
				+"						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) BETWEEN 1\n"
				+"							AND 2\n"
				+"						)\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Screened by ANM - Partial'\n"
				+"	,Sum(CASE \n"
				+"			WHEN (\n"
				+"					(\n"
				+"						gender_id = 'M'\n"
				+"						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) = 3\n"
				+"						)\n"
				+"					OR (\n"
				+"						gender_id = 'F'\n"
				+"						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral + anm_screened_breast + (anm_screened_cervical)) >= 5\n"
				+"						)\n"
				+"					OR (\n"
				+"						gender_id = 'O'\n"
				+"						AND (anm_screened_ht + anm_screened_dm + anm_screened_oral) = 3\n"
				+"						)\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Screened by ANM - All Diseases'\n"
				+"	,Sum(CASE \n"
				+"			WHEN referred_by_anm_ht_phc\n"
				+"				OR referred_by_anm_dm_phc\n"
				+"				OR referred_by_anm_oral_phc\n"
				+"				OR referred_by_anm_breast_phc\n"
				+"				OR referred_by_anm_cervical_phc\n"
				+"				OR referred_by_anm_ht_higherfacility\n"
				+"				OR referred_by_anm_dm_higherfacility\n"
				+"				OR referred_by_anm_oral_higherfacility\n"
				+"				OR referred_by_anm_breast_higherfacility\n"
				+"				OR referred_by_anm_cervical_higherfacility\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Referred'\n"
				+"	,Sum(referred_by_anm_ht_phc\n"
				+"		OR referred_by_anm_ht_higherfacility) AS 'Referred HT'\n"
				+"	,Sum(referred_by_anm_dm_phc\n"
				+"		OR referred_by_anm_dm_higherfacility) AS 'Referred DM'\n"
				+"	,Sum(referred_by_anm_oral_phc\n"
				+"		OR referred_by_anm_oral_higherfacility) AS 'Referred Oral'\n"
				+"	,Sum(referred_by_anm_breast_phc\n"
				+"		OR referred_by_anm_breast_higherfacility) AS 'Referred Breast'\n"
				+"	,Sum(referred_by_anm_cervical_phc\n"
				+"		OR referred_by_anm_cervical_higherfacility) AS 'Referred Cervical'\n"
				+"	,Sum(CASE \n"
				+"			WHEN (\n"
				+"					(\n"
				+"						gender_id = 'M'\n"
				+"						AND (anm_nad_ht + anm_nad_dm + anm_nad_oral) = 3\n"
				+"						)\n"
				+"					OR (\n"
				+"						gender_id = 'F'\n"
				+"						AND (anm_nad_ht + anm_nad_dm + anm_nad_oral + anm_nad_breast + anm_nad_cervical) = 5\n"
				+"						)\n"
				+"					OR (\n"
				+"						gender_id = 'O'\n"
				+"						AND (anm_nad_ht + anm_nad_dm + anm_nad_oral) = 3\n"
				+"						)\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'ANM NAD'\n"
				+"	,Sum(anm_nad_ht) AS 'ANM NAD HT'\n"
				+"	,Sum(anm_nad_dm) AS 'ANM NAD DM'\n"
				+"	,Sum(anm_nad_oral) AS 'ANM NAD Oral'\n"
				+"	,Sum(anm_nad_breast) AS 'ANM NAD Breast'\n"
				+"	,Sum(anm_nad_cervical) AS 'ANM NAD Cervical'\n"
				+"	,Sum(referred_for_screening_cervical) AS 'Referred For VIA'\n"
				+"	,Sum(CASE \n"
				+"			WHEN phc_referred_by_asha_ht\n"
				+"				OR phc_referred_by_asha_dm\n"
				+"				OR phc_referred_by_asha_oral\n"
				+"				OR phc_referred_by_asha_breast\n"
				+"				OR phc_referred_by_asha_cervical\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Referred by Early Detection'\n"
				+"	,Sum(CASE \n"
				+"			WHEN referred_by_anm_ht_phc\n"
				+"				OR referred_by_anm_dm_phc\n"
				+"				OR referred_by_anm_oral_phc\n"
				+"				OR referred_by_anm_breast_phc\n"
				+"				OR referred_by_anm_cervical_phc\n"
				+"				OR referred_by_anm_ht_higherfacility\n"
				+"				OR referred_by_anm_dm_higherfacility\n"
				+"				OR referred_by_anm_oral_higherfacility\n"
				+"				OR referred_by_anm_breast_higherfacility\n"
				+"				OR referred_by_anm_cervical_higherfacility\n"
				+"				OR phc_referred_by_asha_ht\n"
				+"				OR phc_referred_by_asha_dm\n"
				+"				OR phc_referred_by_asha_oral\n"
				+"				OR phc_referred_by_asha_breast\n"
				+"				OR phc_referred_by_asha_cervical\n"
				+"				OR referred_for_screening_cervical\n"
				+"				OR total_examined\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Total Referred'\n"
				+"	,Sum(examined) AS 'Examined'\n"
				+"	,Sum(nad_ht) AS 'NAD HT'\n"
				+"	,Sum(nad_dm) AS 'NAD DM'\n"
				+"	,Sum(nad_oral) AS 'NAD Oral'\n"
				+"	,Sum(nad_breast) AS 'NAD Breast'\n"
				+"	,Sum(nad_cervical) AS 'NAD Cervical'\n"
				+"	,Sum(CASE \n"
				+"			WHEN diagnosed_ht\n"
				+"				OR diagnosed_dm\n"
				+"				OR diagnosed_oral\n"
				+"				OR diagnosed_breast\n"
				+"				OR diagnosed_cervical\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Diagnosed'\n"
				+"	,Sum(CASE \n"
				+"			WHEN under_treatment_ht\n"
				+"				OR under_treatment_dm\n"
				+"				OR under_treatment_oral\n"
				+"				OR under_treatment_breast\n"
				+"				OR under_treatment_cervical\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Under Treatment'\n"
				+"	,Sum(no_treatment_ht) AS 'No Treatment HT'\n"
				+"	,Sum(no_treatment_dm) AS 'No Treatment DM'\n"
				+"	,Sum(no_treatment_oral) AS 'No Treatment Oral'\n"
				+"	,Sum(no_treatment_breast) AS 'No Treatment Breast'\n"
				+"	,Sum(no_treatment_cervical) AS 'No Treatment Cervical'		\n"
				+"	,Sum(CASE \n"
				+"			WHEN referred_higher_ht\n"
				+"				OR referred_higher_dm\n"
				+"				OR referred_higher_oral\n"
				+"				OR referred_higher_breast\n"
				+"				OR referred_higher_cervical\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END) AS 'Referred To Higher'\n"
				+"	,Sum(referred_higher_ht) AS 'Referred To Higher HT'\n"
				+"	,Sum(referred_higher_dm) AS 'Referred To Higher DM'\n"
				+"	,Sum(referred_higher_oral) AS 'Referred To Higher Oral'\n"
				+"	,Sum(referred_higher_breast) AS 'Referred To Higher Breast'\n"
				+"	,Sum(referred_higher_cervical) AS 'Referred To Higher Cervical'\n"
				+"FROM (\n"
				+"	SELECT t1.id\n"
				+"		,t1.subcenter_id\n"
				+"		,t1.gender_id\n"
				+"		,t1.date_of_birth\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Hypertension")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_screened_ht\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Diabetes")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_screened_dm\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Oral")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_screened_oral\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Breast")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_screened_breast\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("PHC Referred For Screening").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_screened_cervical\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred For Screening").getId()+":"+diseaseCodes.get("Cervical")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_for_screening_cervical\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Hypertension")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS phc_referred_by_asha_ht\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Diabetes")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS phc_referred_by_asha_dm\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Oral")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS phc_referred_by_asha_oral\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Breast")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS phc_referred_by_asha_breast\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Cervical")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS phc_referred_by_asha_cervical\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_ht_phc\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_dm_phc\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Oral")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_oral_phc\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Breast")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_breast_phc\n"
				+"		,CASE \n"
				+"			WHEN (allworkflows LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Cervical")+"%')\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_cervical_phc\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_ht_higherfacility\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_dm_higherfacility\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_oral_higherfacility\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_breast_higherfacility\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_by_anm_cervical_higherfacility\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Hypertension")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_nad_ht\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Diabetes")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_nad_dm\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Oral")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_nad_oral\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Breast")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_nad_breast\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					(allworkflows LIKE '%"+workflowActions.get("Screening Completed").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					OR allworkflows LIKE '%"+workflowActions.get("PHC Referred For Screening").getId()+":"+diseaseCodes.get("Cervical")+"%')\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred By ASHA").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("PHC Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Secondary Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("DH Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					AND allworkflows NOT LIKE '%"+workflowActions.get("Tertiary Referred").getId()+":"+diseaseCodes.get("Cervical")+"%'\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS anm_nad_cervical\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS examined\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Screened'\n"
				+"					AND id NOT IN ("+workflowActions.get("Screening Initiated").getId()+","+workflowActions.get("Screening Completed").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS total_examined\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Completed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS nad_ht\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Completed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS nad_dm\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Completed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS nad_oral\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Completed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS nad_breast\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Completed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS nad_cervical\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS diagnosed_ht\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS diagnosed_dm\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS diagnosed_oral\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS diagnosed_breast\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS diagnosed_cervical\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS under_treatment_ht\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS under_treatment_dm\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS under_treatment_oral\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS under_treatment_breast\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS under_treatment_cervical\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				AND NOT EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS no_treatment_ht\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				AND NOT EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS no_treatment_dm\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				AND NOT EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS no_treatment_oral\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				AND NOT EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS no_treatment_breast\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Confirmed'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				AND NOT EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Under Treatment'\n"
				+"					GROUP BY tes\n"
				+"					HAVING allWorkflows LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS no_treatment_cervical\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Hypertension")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Referred'\n"
				+"					AND id NOT IN ("+workflowActions.get("PHC Referred").getId()+","+workflowActions.get("Secondary Referred").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_higher_ht\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Diabetes")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Referred'\n"
				+"					AND id NOT IN ("+workflowActions.get("PHC Referred").getId()+","+workflowActions.get("Secondary Referred").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_higher_dm\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Oral")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Referred'\n"
				+"					AND id NOT IN ("+workflowActions.get("PHC Referred").getId()+","+workflowActions.get("Secondary Referred").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_higher_oral\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Breast")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Referred'\n"
				+"					AND id NOT IN ("+workflowActions.get("PHC Referred").getId()+","+workflowActions.get("Secondary Referred").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_higher_breast\n"
				+"		,CASE \n"
				+"			WHEN EXISTS (\n"
				+"					SELECT '%' || id || ':' || "+diseaseCodes.get("Cervical")+" || '%' AS tes\n"
				+"					FROM workflow_action\n"
				+"					WHERE tablet_status = 'Referred'\n"
				+"					AND id NOT IN ("+workflowActions.get("PHC Referred").getId()+","+workflowActions.get("Secondary Referred").getId()+")\n"
				+"					GROUP BY tes\n"
				+"					HAVING currentWorkflow LIKE tes\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS referred_higher_cervical\n"
				+"		,t1.created_time AS created_time\n"
				+"	FROM (\n"
				+"		SELECT ind.id\n"
				+"			,ind.subcenter_id\n"
				+"			,ind.gender_id\n"
				+"			,ind.date_of_birth\n"
				+"			,Group_concat(Ifnull(s.workflow_action_id || ':' || s.screening_type_id, '')) AS currentWorkflow\n"
				+"			,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n"
				+"			,sh.created_time AS created_time\n"
				+"		FROM individual ind\n"
				+"		INNER JOIN family fam ON fam.id = ind.family_id\n"
				+"		INNER JOIN village vil ON vil.id = fam.village_id\n"
				+"		LEFT JOIN screening_history sh ON sh.individual_id = ind.id\n"
				+"		LEFT JOIN screening s ON s.individual_id = ind.id\n"
				+"		WHERE (ind.ind_state = 0 OR ind.ind_state is NULL)\n"
				+"		GROUP BY ind.id\n"
				+"		) t1\n"
				+"	) t2\n";

		// An aggregate query without GROUP BY always returns one row, so the count check passes.
		// When no individual matches, each Sum is NULL, and getInt then reads 0 for that column.
		cursor = dbc.rawQuery(sql, null);
		// Each column is looked up by its alias. If an alias is renamed in the SQL without the
		// same change here, getColumnIndexOrThrow throws IllegalArgumentException on the worker
		// thread.
		cursor.moveToFirst();
		// If a query ever returned no rows, the fields would keep their earlier values, starting
		// from 0.
		if (cursor.getCount() > 0) {
			// 'Enrollment over 30' subtracts two strftime('%Y.%m%d') texts, which SQLite turns
			// into numbers: the year is the whole part and the month and day are the fraction. The
			// cast to INT drops the fraction, leaving the years between birth and now, one fewer
			// when this year's month and day come before the birth month and day. The comparison
			// gives 1 or 0 per person and Sum counts the ones. A null date_of_birth gives null and
			// adds nothing.
			ENROLLEMENT_30_AND_ABOVE = cursor.getInt(cursor
					.getColumnIndexOrThrow("Enrollment over 30"));
			// This value goes negative once more people aged 30 or over are enrolled than the
			// target allows. showCounts then displays "NA" instead of the number.
			TO_BE_ENROLLED_30_PLUS = target_population - ENROLLEMENT_30_AND_ABOVE;

			// 'Screened by ANM - All Diseases' needs every disease screened for the gender. For
			// 'M' and 'O' the hypertension, diabetes and oral flags must add to 3; for 'F' all
			// five flags must add to 5. The cervical flag is also set by a PHC Referred For
			// Screening cervical pair, so a woman with that referral who was screened for the
			// other four counts here. A gender_id other than M, F or O counts in neither screening
			// sum.
			ENROLLEMENT_30_AND_ABOVE_SCREENED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Screened by ANM - All Diseases"));
			// 'Screened by ANM - Partial' uses the same flag totals with at least one disease
			// missing: 1 or 2 for 'M' and 'O', and 1 to 4 for 'F'. A man screened only for
			// hypertension and diabetes adds up to 2 and lands here, while a person with no flag
			// set lands in neither sum. The flags come from the history list, so a screening stays
			// counted after the person's current screening changes.
			ENROLLEMENT_30_AND_ABOVE_PART_SCREENED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Screened by ANM - Partial"));
			// For example, 50 fully and 30 partly screened give count_screened 80; with 200
			// enrolled aged 30 or over, 120 are left to be screened.
			count_screened = ENROLLEMENT_30_AND_ABOVE_SCREENED
					+ ENROLLEMENT_30_AND_ABOVE_PART_SCREENED;
			// Anyone counted as fully or partially screened is removed from the enrolled-30-plus
			// figure. The difference is negative if screened people under 30 outnumber the
			// unscreened people aged 30 or over, because the screening columns do not filter on
			// age.
			ENROLLEMENT_30_AND_ABOVE_TO_BE_SCREENED = ENROLLEMENT_30_AND_ABOVE
					- count_screened;

			// 'Referred' is 1 for a person whose history list holds any of the ten ANM referral
			// flags. Each flag is either a PHC Referred pair for one of the five diseases, or a
			// Secondary, DH or Tertiary Referred pair for that disease. A person referred for both
			// hypertension and diabetes adds 1 here but also 1 to each of 'Referred HT' and
			// 'Referred DM', so the disease sums can add up to more than count_referred.
			count_referred = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred"));
			// Each per-disease referral sum ORs the PHC flag and the higher-facility flag for that
			// disease. A person referred to both for hypertension therefore still adds only 1 to
			// 'Referred HT'.
			REFERRED_HYPERTENSION = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred HT"));
			REFERRED_DIABETES = cursor.getInt(cursor.getColumnIndexOrThrow("Referred DM"));
			REFERRED_ORAL = cursor
					.getInt(cursor.getColumnIndexOrThrow("Referred Oral"));
			REFERRED_BREAST = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred Breast"));
			REFERRED_CERVICAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred Cervical"));

			// 'ANM NAD' uses the anm_nad_* flags. A disease's flag is 1 when the history holds its
			// Screening Completed pair and none of its PHC Referred By ASHA, PHC Referred,
			// Secondary, DH or Tertiary Referred pairs. The person counts only when every disease
			// for the gender has the flag: 3 for 'M' and 'O', 5 for 'F'. A man screened for all
			// three and referred for diabetes is left out here, yet he still adds to the
			// hypertension and oral sums below.
			REFERRED_ANM_NAD_SCREENING = cursor.getInt(cursor
					.getColumnIndexOrThrow("ANM NAD"));
			// The per-disease NAD sums ignore gender. Anyone whose history holds that disease's
			// completed screening and none of its referrals adds 1, whether or not they count in
			// 'ANM NAD'.
			NAD_HT = cursor.getInt(cursor
					.getColumnIndexOrThrow("ANM NAD HT"));
			NAD_DM = cursor.getInt(cursor
					.getColumnIndexOrThrow("ANM NAD DM"));
			NAD_ORAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("ANM NAD Oral"));
			NAD_BREAST = cursor.getInt(cursor
					.getColumnIndexOrThrow("ANM NAD Breast"));
			// For cervical, a PHC Referred For Screening pair also counts as screened. A woman
			// with only that pair, and no cervical referral pair, therefore adds 1 to 'ANM NAD
			// Cervical'.
			NAD_CERVICAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("ANM NAD Cervical"));

			// 'Referred For VIA' sums referred_for_screening_cervical, which is 1 when the history
			// holds a PHC Referred For Screening pair for the cervical code. referredScreeningText
			// shows it.
			REFERRED_SCREENING = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred For VIA"));

			// 'Referred by Early Detection' is 1 per person whose history holds a PHC Referred By
			// ASHA pair for any of the five diseases. A person with ASHA referrals for two
			// diseases still adds only 1.
			REFERRED_EARLY_DETECTION = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred by Early Detection"));

			// 'Total Referred' is 1 per person who meets any referral rule in this query: an ANM
			// referral flag, an ASHA referral flag, the cervical referral for screening, or
			// total_examined. total_examined is set when the history holds any pair whose action
			// has tablet_status 'Screened', leaving out Screening Initiated and Screening
			// Completed. A person referred by both ASHA and ANM adds only 1, so this total can be
			// smaller than 'Referred' plus 'Referred by Early Detection'.
			TOTAL_REFERRED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Total Referred"));

			// 'Examined' works like total_examined but tests currentWorkflow. Each EXISTS builds
			// one '%<action id>:<disease code>%' pattern for every workflow_action row with
			// tablet_status 'Screened', other than Screening Initiated and Screening Completed.
			// HAVING keeps the patterns that the person's list matches, and a match for any of the
			// five diseases sets the flag. A person whose current list lacks such a pair adds 0,
			// even when their history has one.
			REFERRED_NOT_NAD_EXAMINED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Examined"));
			// The sums from 'NAD HT' to 'NAD Cervical' set a disease's flag when the current list
			// holds a pair whose action has tablet_status 'Completed'. Unlike the ANM NAD flags,
			// they do not look at the referral pairs.
			REFERRED_AND_NAD_EXAMINED_HT = cursor.getInt(cursor
					.getColumnIndexOrThrow("NAD HT"));
			REFERRED_AND_NAD_EXAMINED_DM = cursor.getInt(cursor
					.getColumnIndexOrThrow("NAD DM"));
			REFERRED_AND_NAD_EXAMINED_ORAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("NAD Oral"));
			REFERRED_AND_NAD_EXAMINED_BREAST = cursor.getInt(cursor
					.getColumnIndexOrThrow("NAD Breast"));
			REFERRED_AND_NAD_EXAMINED_CERVICAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("NAD Cervical"));

			// 'Diagnosed' is 1 per person whose history holds a pair with tablet_status
			// 'Confirmed' for any of the five diseases. Because it reads the history, a diagnosis
			// keeps counting after the current screening moves on.
			DIAGNOSED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Diagnosed"));

			// 'Under Treatment' instead tests the current list for a pair with tablet_status
			// 'Under Treatment', for any disease, counting each person once.
			UNDER_TREATMENT = cursor.getInt(cursor
					.getColumnIndexOrThrow("Under Treatment"));

			// Each 'No Treatment' sum counts people whose history holds a 'Confirmed' pair for
			// that disease and no 'Under Treatment' pair for it; both tests read the history list.
			// A person confirmed for hypertension and diabetes but treated only for diabetes adds
			// 1 to 'No Treatment HT' and 0 to 'No Treatment DM'.
			NO_TREATMENT_HT = cursor.getInt(cursor
					.getColumnIndexOrThrow("No Treatment HT"));
			NO_TREATMENT_DIABETES = cursor.getInt(cursor
					.getColumnIndexOrThrow("No Treatment DM"));
			NO_TREATMENT_ORAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("No Treatment Oral"));
			NO_TREATMENT_BREAST = cursor.getInt(cursor
					.getColumnIndexOrThrow("No Treatment Breast"));
			NO_TREATMENT_CERVICAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("No Treatment Cervical"));

			// 'Referred To Higher' tests the current list for a pair whose action has
			// tablet_status 'Referred', other than PHC Referred and Secondary Referred, for any of
			// the five diseases, and counts each person once. The per-disease sums apply the same
			// rule to one disease each. This differs from the higher-facility flags in 'Referred',
			// which name Secondary, DH and Tertiary Referred and read the history.
			REFERRED_TO_HIGHER_FACILITY = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred To Higher"));
			REFERRED_TO_HIGHER_FACILITY_HT = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred To Higher HT"));
			REFERRED_TO_HIGHER_FACILITY_DIABETES = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred To Higher DM"));
			REFERRED_TO_HIGHER_FACILITY_ORAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred To Higher Oral"));
			REFERRED_TO_HIGHER_FACILITY_BREAST = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred To Higher Breast"));
			REFERRED_TO_HIGHER_FACILITY_CERVICAL = cursor.getInt(cursor
					.getColumnIndexOrThrow("Referred To Higher Cervical"));
		}

		// Each cursor is closed before the next query reuses the variable.
		cursor.close();
		// The follow-up query groups by person, and disease is a bare column, so SQLite takes it
		// from one of the person's matching follow-up rows. Each person therefore adds 1 to at
		// most one RNR sum: someone with open follow-ups for both hypertension and diabetes counts
		// under only one of them. A disease code outside the five adds to no sum.
		System.currentTimeMillis();
		// The WHERE clause filters on f columns, so the LEFT JOIN to follow_up behaves like an
		// inner join. Only individuals with an open, active follow-up of category S or RS remain.
		sql = "SELECT Sum(RNRHT) AS 'RNR HT'\n"
				+"	,Sum(RNRDM) AS 'RNR DM'\n"
				+"	,Sum(RNRORAL) AS 'RNR Oral'\n"
				+"	,Sum(RNRBREAST) AS 'RNR Breast'\n"
				+"	,Sum(RNRCERVICAL) AS 'RNR Cervical'\n"
				+"FROM (SELECT CASE \n"
				+"		WHEN (disease = '"+diseaseCodes.get("Hypertension")+"')\n"
				+"			THEN 1\n"
				+"		ELSE 0\n"
				+"		END AS RNRHT\n"
				+"	,CASE \n"
				+"		WHEN (disease = '"+diseaseCodes.get("Diabetes")+"')\n"
				+"			THEN 1\n"
				+"		ELSE 0\n"
				+"		END AS RNRDM\n"
				+"	,CASE \n"
				+"		WHEN (disease = '"+diseaseCodes.get("Oral")+"')\n"
				+"			THEN 1\n"
				+"		ELSE 0\n"
				+"		END AS RNRORAL\n"
				+"	,CASE \n"
				+"		WHEN (disease = '"+diseaseCodes.get("Breast")+"')\n"
				+"			THEN 1\n"
				+"		ELSE 0\n"
				+"		END AS RNRBREAST\n"
				+"	,CASE \n"
				+"		WHEN (disease = '"+diseaseCodes.get("Cervical")+"')\n"
				+"			THEN 1\n"
				+"		ELSE 0\n"
				+"		END AS RNRCERVICAL\n"
				+"FROM (\n"
				+"	SELECT f.disease_type_id AS disease\n"
				+"		,ind.id\n"
				+"	FROM individual ind\n"
				+"	INNER JOIN family fam ON fam.id = ind.family_id\n"
				+"	INNER JOIN village vil ON vil.id = fam.village_id\n"
				+"	LEFT JOIN follow_up f ON f.individual_id = ind.id\n"
				+"	WHERE f.type IN (\n"
				+"			'"+AppConstants.ScreeningCategory.S.toString()+"'\n"
				+"			,'"+AppConstants.ScreeningCategory.RS.toString()+"'\n"
				+"			)\n"
				+"		AND f.completed = 0\n"
				+"		AND f.active = 1\n"
				+"		AND (ind.ind_state = 0 OR ind.ind_state is NULL)\n"
				+"	GROUP BY ind.id\n"
				+"	))";

		cursor = dbc.rawQuery(sql, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// The RNR sums fill the REFERRED_NOT_REACHED_* fields, which showCounts writes into
			// the views named REFERRED_NOT_NAD_*.
			REFERRED_NOT_REACHED_HT = cursor.getInt(cursor.getColumnIndexOrThrow("RNR HT"));
			REFERRED_NOT_REACHED_DM = cursor.getInt(cursor.getColumnIndexOrThrow("RNR DM"));
			REFERRED_NOT_REACHED_ORAL = cursor.getInt(cursor.getColumnIndexOrThrow("RNR Oral"));
			REFERRED_NOT_REACHED_BREAST = cursor.getInt(cursor.getColumnIndexOrThrow("RNR Breast"));
			REFERRED_NOT_REACHED_CERVICAL = cursor.getInt(cursor.getColumnIndexOrThrow("RNR Cervical"));
		}
		cursor.close();

		// The controlled queries read the screening table alone, with no join to individual,
		// family or village, so unlike the other queries they do not filter on ind_state or
		// require family rows. A controlled value other than 0 or 1, such as null, gives 0 to both
		// flags. For example, with 10 people under treatment and 2 such values, Controlled plus
		// Uncontrolled comes to 8.
		System.currentTimeMillis();
		// Only screening rows whose action has tablet_status 'Under Treatment' are included.
		// Grouping by individual yields one row per person, so each person is either controlled or
		// uncontrolled, taken from one of their rows.
		String SQL = "SELECT sum(ctrl) AS 'Controlled'\n"
				+"	,sum(uctrl) AS 'Uncontrolled'\n"
				+"FROM (\n"
				+"	SELECT CASE \n"
				+"			WHEN (s.controlled = 1)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS ctrl\n"
				+"		,CASE \n"
				+"			WHEN (s.controlled = 0)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS uctrl\n"
				+"	FROM screening s\n"
				+"	WHERE s.screening_type_id = '"+diseaseCodes.get("Hypertension")+"'\n"
				+"		AND s.workflow_action_id IN (\n"
				+"			SELECT id\n"
				+"			FROM workflow_action w\n"
				+"			WHERE w.tablet_status = 'Under Treatment'\n"
				+"			)\n"
				+"	GROUP BY s.individual_id\n"
				+"	)";
		cursor = dbc.rawQuery(SQL, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// Both columns come from the single result row. When no screening rows match, each sum
			// is null and both fields become 0.
			BP_CONTROLLED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Controlled"));
			BP_UNCONTROLLED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Uncontrolled"));
		}
		cursor.close();

		System.currentTimeMillis();
		// The diabetes query matches the hypertension one except for the screening type. Keep the
		// two in step when either changes.
		SQL = "SELECT sum(ctrl) AS 'Controlled'\n"
				+"	,sum(uctrl) AS 'Uncontrolled'\n"
				+"FROM (\n"
				+"	SELECT CASE \n"
				+"			WHEN (s.controlled = 1)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS ctrl\n"
				+"		,CASE \n"
				+"			WHEN (s.controlled = 0)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS uctrl\n"
				+"	FROM screening s\n"
				+"	WHERE s.screening_type_id = '"+diseaseCodes.get("Diabetes")+"'\n"
				+"		AND s.workflow_action_id IN (\n"
				+"			SELECT id\n"
				+"			FROM workflow_action w\n"
				+"			WHERE w.tablet_status = 'Under Treatment'\n"
				+"			)\n"
				+"	GROUP BY s.individual_id\n"
				+"	)";
		// Fills SUGAR_CONTROLLED and SUGAR_UNCONTROLLED the same way as the BP pair.
		cursor = dbc.rawQuery(SQL, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			SUGAR_CONTROLLED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Controlled"));
			SUGAR_UNCONTROLLED = cursor.getInt(cursor
					.getColumnIndexOrThrow("Uncontrolled"));
		}
		cursor.close();
		
		// Like the controlled queries, this one does not join family or village, so a person
		// counts even without those rows; only ind_state is checked on the individual. The
		// screening row is reached through the follow-up's screening_id, not through the person.
		System.currentTimeMillis();
		// count(DISTINCT ind.id) counts a person once, however many lost-to-follow-up rows they
		// have. The filters on f and s turn both LEFT JOINs into inner joins. lost_follow values 1
		// and 3 are the only ones counted.
		sql = "SELECT count(DISTINCT ind.id) AS LTF\n"
				+"	FROM individual ind\n"
				+"	LEFT JOIN follow_up f ON f.individual_id = ind.id\n"
				+"	LEFT JOIN screening s on f.screening_id = s.id\n"
				+"	WHERE f.type = '"+AppConstants.ScreeningCategory.LA.toString()+"'\n"
				+"		AND f.completed = 0\n"
				+"		AND f.active = 1\n"
				+"		AND (s.lost_follow = 1 or s.lost_follow = 3)\n"
				+"		AND (ind.ind_state = 0 OR ind.ind_state is NULL)";

		cursor = dbc.rawQuery(sql, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// count returns exactly one row, so LTF becomes 0, rather than keeping its earlier
			// value, when nobody matches.
			LTF = cursor.getInt(cursor.getColumnIndexOrThrow("LTF"));
		}
		cursor.close();

		// Each record's '$.912' object is read for the keys tested for TB, epilepsy, COPD and
		// leprosy, and its '$.911' object for the score. A missing key gives null from
		// json_extract, so the CASE falls through to 0. Both objects come from the same row, so
		// one record can add to several sums.
		System.currentTimeMillis();
		// The inner query has no GROUP BY. A person with several health_record rows of type 901 or
		// 902 adds one to each sum per row, not per person.
		sql = "SELECT Sum(ind_tb) AS 'TB'\n"
				+"	,Sum(ind_epilepsy) AS 'Epilepsy'\n"
				+"	,Sum(ind_copd) AS 'COPD'\n"
				+"	,Sum(ind_leprosy) AS 'Leprosy'\n"
				+"	,Sum(cbac) AS 'CBAC High'\n"
				+"FROM (\n"
				+"	SELECT CASE \n"
				+"			WHEN (\n"
				+"					json_extract(healthRecord, '$.coughingmore2weeks') = 1\n"
				+"					OR json_extract(healthRecord, '$.bldinsputum') = 1\n"
				+"					OR json_extract(healthRecord, '$.fever') = 1\n"
				+"					OR json_extract(healthRecord, '$.weight_loss') = 1\n"
				+"					OR json_extract(healthRecord, '$.night_sweat') = 1\n"
				+"					OR json_extract(healthRecord, '$.antiTB') = 1\n"
				+"					OR json_extract(healthRecord, '$.familyTB') = 1\n"
				+"					OR json_extract(healthRecord, '$.hstryTB') = 1\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS ind_tb\n"
				+"		,CASE \n"
				+"			WHEN (json_extract(healthRecord, '$.hstryfits') = 1)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS ind_epilepsy\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					json_extract(healthRecord, '$.srtnessofbreath') = 1\n"
				+"					OR json_extract(healthRecord, '$.coughingmore2weeks') = 1\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS ind_copd\n"
				+"		,CASE \n"
				+"			WHEN (\n"
				+"					json_extract(healthRecord, '$.skinPatch') = 1\n"
				+"					OR json_extract(healthRecord, '$.diffHolding') = 1\n"
				+"					OR json_extract(healthRecord, '$.lossSensation') = 1\n"
				+"					)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS ind_leprosy\n"
				+"		,CASE \n"
				+"			WHEN (json_extract(rec, '$.score') >= 4)\n"
				+"				THEN 1\n"
				+"			ELSE 0\n"
				+"			END AS cbac\n"
				+"	FROM (\n"
				+"		SELECT json_extract(h.data, '$.912') AS healthRecord\n"
				+"			,json_extract(h.data, '$.911') AS rec\n"
				+"			,ind.id\n"
				+"		FROM individual ind\n"
				+"		INNER JOIN family fam ON fam.id = ind.family_id\n"
				+"		INNER JOIN village vil ON vil.id = fam.village_id\n"
				+"		LEFT JOIN health_record h ON h.individual_id = ind.id\n"
				+"		WHERE h.health_record_type_id IN (\n"
				+"				901\n"
				+"				,902\n"
				+"				)\n"
				+"				 AND h.data IS NOT NULL\n"
				+"				 AND h.data <> ''\n"
				+"			AND (ind.ind_state = 0 OR ind.ind_state is NULL)\n"
				+"		)\n"
				+"	)";

		cursor = dbc.rawQuery(sql, null);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			// TB is 1 when any of its eight keys equals 1. A JSON true also matches, because
			// json_extract returns true as 1.
			TB_DATA = cursor.getInt(cursor.getColumnIndexOrThrow("TB"));
			EPILEPSY_DATA = cursor.getInt(cursor
					.getColumnIndexOrThrow("Epilepsy"));
			// COPD also tests coughingmore2weeks, which TB tests too, so a record with only that
			// key set to 1 adds 1 to both 'TB' and 'COPD'.
			COPD_DATA = cursor.getInt(cursor.getColumnIndexOrThrow("COPD"));
			// Leprosy counts records where any of skinPatch, diffHolding or lossSensation equals
			// 1.
			LEPROSY_DATA = cursor.getInt(cursor
					.getColumnIndexOrThrow("Leprosy"));
			// 'CBAC High' counts records whose '$.911' score is 4 or more: scores of 4 or 7 count
			// and 3 does not. Rows of both 901 and 902 contribute when they carry that key.
			CBAC45_DATA = cursor.getInt(cursor
					.getColumnIndexOrThrow("CBAC High"));
		}
		cursor.close();

	}

	/**
	 * Every count below zero is shown as "NA". Only the derived differences can actually go below
	 * zero, since each query sum is zero or more.
	 */
	private void showCounts() {
		// String.valueOf receives either "NA" or the boxed int, so -30 shows as "NA" and 12 as
		// "12".
		totalPopulationText.setText(String.valueOf( total_population < 0 ? "NA" : total_population));
		targetPopulationText.setText(String.valueOf( target_population < 0 ? "NA" : target_population));
		iEnrollement30AndAboveText.setText(String.valueOf( ENROLLEMENT_30_AND_ABOVE < 0 ? "NA" : ENROLLEMENT_30_AND_ABOVE));
		// With a target of 370 and 400 people enrolled aged 30 or over, the difference is -30 and
		// this view shows "NA".
		tobeEnrolledText.setText(String.valueOf(TO_BE_ENROLLED_30_PLUS < 0 ? "NA" : TO_BE_ENROLLED_30_PLUS));
		// This second view shows the same enrolled-30-plus count as the first.
		iEnrollement30AndAboveText2.setText(String.valueOf(ENROLLEMENT_30_AND_ABOVE < 0 ? "NA" : ENROLLEMENT_30_AND_ABOVE));

		screenedText.setText(String.valueOf(count_screened < 0 ? "NA" : count_screened));
		screenedAllDiseaseText.setText(String.valueOf(ENROLLEMENT_30_AND_ABOVE_SCREENED < 0 ? "NA" : ENROLLEMENT_30_AND_ABOVE_SCREENED));
		screenedPartialText.setText(String.valueOf(ENROLLEMENT_30_AND_ABOVE_PART_SCREENED < 0 ? "NA" : ENROLLEMENT_30_AND_ABOVE_PART_SCREENED));
		tobeScreenedText.setText(String.valueOf(ENROLLEMENT_30_AND_ABOVE_TO_BE_SCREENED < 0 ? "NA" : ENROLLEMENT_30_AND_ABOVE_TO_BE_SCREENED));

		referredText.setText(String.valueOf(count_referred < 0 ? "NA" : count_referred));
		referredHTText.setText(String.valueOf(REFERRED_HYPERTENSION < 0 ? "NA" : REFERRED_HYPERTENSION));
		referredDMText.setText(String.valueOf(REFERRED_DIABETES < 0 ? "NA" : REFERRED_DIABETES));
		referredOralText.setText(String.valueOf(REFERRED_ORAL < 0 ? "NA" : REFERRED_ORAL));
		referredBreastText.setText(String.valueOf(REFERRED_BREAST < 0 ? "NA" : REFERRED_BREAST));
		referredCervicalText.setText(String.valueOf(REFERRED_CERVICAL < 0 ? "NA" : REFERRED_CERVICAL));
		NADText.setText(String.valueOf(REFERRED_ANM_NAD_SCREENING < 0 ? "NA" : REFERRED_ANM_NAD_SCREENING));
		NADHtnText.setText(String.valueOf(NAD_HT < 0 ? "NA" : NAD_HT));
		NADDmText.setText(String.valueOf(NAD_DM < 0 ? "NA" : NAD_DM));
		NADOralText.setText(String.valueOf(NAD_ORAL < 0 ? "NA" : NAD_ORAL));
		NADBreastText.setText(String.valueOf(NAD_BREAST < 0 ? "NA" : NAD_BREAST));
		NADCervicalText.setText(String.valueOf(NAD_CERVICAL < 0 ? "NA" : NAD_CERVICAL));

		referredScreeningText.setText(String.valueOf(REFERRED_SCREENING < 0 ? "NA" : REFERRED_SCREENING));
		referredEarlyDetectionText.setText(String.valueOf(REFERRED_EARLY_DETECTION < 0 ? "NA" : REFERRED_EARLY_DETECTION));
		totalReferredText.setText(String.valueOf(TOTAL_REFERRED < 0 ? "NA" : TOTAL_REFERRED));
		// These views, whatever their names, show the per-disease counts of people with an open
		// follow-up from the follow-up query.
		REFERRED_NOT_NAD_HT.setText(String.valueOf(REFERRED_NOT_REACHED_HT < 0 ? "NA" : REFERRED_NOT_REACHED_HT));
		REFERRED_NOT_NAD_DM.setText(String.valueOf(REFERRED_NOT_REACHED_DM < 0 ? "NA" : REFERRED_NOT_REACHED_DM));
		REFERRED_NOT_NAD_ORAL.setText(String.valueOf(REFERRED_NOT_REACHED_ORAL < 0 ? "NA" : REFERRED_NOT_REACHED_ORAL));
		REFERRED_NOT_NAD_BREAST.setText(String.valueOf(REFERRED_NOT_REACHED_BREAST < 0 ? "NA" : REFERRED_NOT_REACHED_BREAST));
		REFERRED_NOT_NAD_CERVICAL.setText(String.valueOf(REFERRED_NOT_REACHED_CERVICAL < 0 ? "NA" : REFERRED_NOT_REACHED_CERVICAL));


		// This view shows the current-list "Examined" sum, not total_examined.
		referredNadExaminedText.setText(String.valueOf(REFERRED_NOT_NAD_EXAMINED < 0 ? "NA" : REFERRED_NOT_NAD_EXAMINED));

		referredAndNadExaminedHt.setText(String.valueOf(REFERRED_AND_NAD_EXAMINED_HT < 0 ? "NA" : REFERRED_AND_NAD_EXAMINED_HT));
		referredAndNadExaminedDm.setText(String.valueOf(REFERRED_AND_NAD_EXAMINED_DM < 0 ? "NA" : REFERRED_AND_NAD_EXAMINED_DM));
		referredAndNadExaminedOral.setText(String.valueOf(REFERRED_AND_NAD_EXAMINED_ORAL < 0 ? "NA" : REFERRED_AND_NAD_EXAMINED_ORAL));
		referredAndNadExaminedBreast.setText(String.valueOf(REFERRED_AND_NAD_EXAMINED_BREAST < 0 ? "NA" : REFERRED_AND_NAD_EXAMINED_BREAST));
		referredAndNadExaminedCervical.setText(String.valueOf(REFERRED_AND_NAD_EXAMINED_CERVICAL < 0 ? "NA" : REFERRED_AND_NAD_EXAMINED_CERVICAL));

		diagnosedText.setText(String.valueOf(DIAGNOSED < 0 ? "NA" : DIAGNOSED));

		treatmentText.setText(String.valueOf(UNDER_TREATMENT < 0 ? "NA" : UNDER_TREATMENT));

		noTreatmentHtnText.setText(String.valueOf(NO_TREATMENT_HT < 0 ? "NA" : NO_TREATMENT_HT));
		noTreatmentDmText.setText(String.valueOf(NO_TREATMENT_DIABETES < 0 ? "NA" : NO_TREATMENT_DIABETES));
		noTreatmentOralText.setText(String.valueOf(NO_TREATMENT_ORAL < 0 ? "NA" : NO_TREATMENT_ORAL));
		noTreatmentBreastText.setText(String.valueOf(NO_TREATMENT_BREAST < 0 ? "NA" : NO_TREATMENT_BREAST));
		noTreatmentCervicalText.setText(String.valueOf(NO_TREATMENT_CERVICAL < 0 ? "NA" : NO_TREATMENT_CERVICAL));

		referredToHigherFacilityText.setText(String.valueOf(REFERRED_TO_HIGHER_FACILITY < 0 ? "NA" : REFERRED_TO_HIGHER_FACILITY));
		RTHFHtnText.setText(String.valueOf(REFERRED_TO_HIGHER_FACILITY_HT < 0 ? "NA" : REFERRED_TO_HIGHER_FACILITY_HT));
		RTHFDmText.setText(String.valueOf(REFERRED_TO_HIGHER_FACILITY_DIABETES < 0 ? "NA" : REFERRED_TO_HIGHER_FACILITY_DIABETES));
		RTHFOralText.setText(String.valueOf(REFERRED_TO_HIGHER_FACILITY_ORAL < 0 ? "NA" : REFERRED_TO_HIGHER_FACILITY_ORAL));
		RTHFBreastText.setText(String.valueOf(REFERRED_TO_HIGHER_FACILITY_BREAST < 0 ? "NA" : REFERRED_TO_HIGHER_FACILITY_BREAST));
		RTHFCervicalText.setText(String.valueOf(REFERRED_TO_HIGHER_FACILITY_CERVICAL < 0 ? "NA" : REFERRED_TO_HIGHER_FACILITY_CERVICAL));

		// This view shows the same under-treatment count as treatmentText.
		putOnTreatmentText.setText(String.valueOf(UNDER_TREATMENT < 0 ? "NA" : UNDER_TREATMENT));
		BPControlledText.setText(String.valueOf(BP_CONTROLLED < 0 ? "NA" : BP_CONTROLLED));
		BPUnControlledText.setText(String.valueOf(BP_UNCONTROLLED < 0 ? "NA" : BP_UNCONTROLLED));
		SugarControlledText.setText(String.valueOf(SUGAR_CONTROLLED < 0 ? "NA" : SUGAR_CONTROLLED));
		SugarUnControlledText.setText(String.valueOf(SUGAR_UNCONTROLLED < 0 ? "NA" : SUGAR_UNCONTROLLED));
		LTFText.setText(String.valueOf(LTF < 0 ? "NA" : LTF));
		leprosyDataText.setText(String.valueOf(LEPROSY_DATA < 0 ? "NA" : LEPROSY_DATA));
		tbDataText.setText(String.valueOf(TB_DATA < 0 ? "NA" : TB_DATA));
		epilepsyDataText.setText(String.valueOf(EPILEPSY_DATA < 0 ? "NA" : EPILEPSY_DATA));
		copdDataText.setText(String.valueOf(COPD_DATA < 0 ? "NA" : COPD_DATA));
		cbac45DataText.setText(String.valueOf(CBAC45_DATA < 0 ? "NA" : CBAC45_DATA));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is not attached to container here. The fragment manager attaches the
		// returned view.
		View v = inflater.inflate(
				org.daldanex.ncd.anm.R.layout.fragment_dashboard_telangana, container,
				false);
		// bindViews runs every time the view is created, so each return to this screen reruns all
		// the queries, shows the dialog again and overwrites the fields.
		bindViews(v);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Dismissing here keeps the dialog from outliving its view while the task may still be
		// running.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// With the field cleared, the next view's onPreExecute builds a fresh dialog, and a task
		// that finishes after this point skips the dismiss through the null check in
		// onPostExecute.
		progressDialog = null;
		super.onDestroyView();
	}

}
