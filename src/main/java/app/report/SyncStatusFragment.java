/*
 * Shows, for hypertension, diabetes, oral, breast and cervical screening, how many screenings the
 * current user created and the total including other users, plus push and pull results, a failure
 * reason for individuals and the last sync time. initViews opens the database, reads the current
 * user id, fills the last-sync label and binds the labels, then starts SyncStatusLoadTask. Its
 * onPreExecute shows a progress dialog, doInBackground runs loadCounts, which fills the count
 * fields off the main thread, and onPostExecute copies those fields into the labels and dismisses
 * the dialog. The fields are the only channel between the two threads, relying on AsyncTask
 * running onPostExecute after doInBackground.
 */
package app.report;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util2.SessionPrefs;
import app.util2.ScreeningUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.R;

public class SyncStatusFragment extends Fragment {

    View rootView;
    private TextView hypertensionSelfLabel, diabetesSelfLabel, oralSelfLabel, breastSelfLabel, cervicalSelfLabel;
    private TextView hypertensionTotalLabel, diabetesTotalLabel, oralTotalLabel, breastTotalLabel, cervicalTotalLabel;
    private ProgressDialog progressDialog;
    /**
     * Set in initViews before the load task starts; loadCounts needs it non-null.
     */
    private SQLiteDatabase database = null;
    private TextView pushSuccessLabel,pushFailedLabel,pullSuccessLabel,pullFailedLabel,failReasonLabel,lastSyncLabel;
    /**
     * Static, so one field is shared by every instance of this fragment and holds the button of
     * the most recently created view.
     */
    private static Button syncButton;
    /**
     * Bound as the single argument of both count queries: one matches screenings whose
     * CREATED_USER equals it, the other those that differ.
     */
    private String currentUser = "";
    /**
     * Each count starts at 0 and is written only when its type appears in a query result, so a
     * type with no matching screenings keeps 0.
     */
    private int hypertensionSelfCount = 0;
    private int diabetesSelfCount = 0;
    private int oralSelfCount = 0;
    private int breastSelfCount = 0;
    private int cervicalSelfCount = 0;
    private int hypertensionOtherCount = 0;
    private int diabetesOtherCount = 0;
    private int oralOtherCount = 0;
    private int breastOtherCount = 0;
    private int cervicalOtherCount = 0;
    /**
     * Filled from the sync_status row for ALL_INDS; pushTotalCount and pullTotalCount hold the
     * push_failed and pull_failed columns.
     */
    private int pushSuccessCount = 0;
    private int pushTotalCount = 0;
    private int pullSuccessCount = 0;
    private int pullTotalCount = 0;
    /**
     * Stays empty when no row matches or its fail_reason is NULL.
     */
    private String failReason = "";

    /**
     * Order matters: the database and currentUser are set before the load task starts at the end,
     * because loadCounts reads both, and every label is bound before then, because onPostExecute
     * writes to them.
     */
    private void initViews(View rootView) {
        this.rootView = rootView;

        //Gets the database from the DatabaseHelper
        database = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
        // The user id is read once here and used as the query argument that splits counts into own
        // and others.
        currentUser  = ScreeningUtils.getCurrentUser().getId();

        //Binding the views from xml
        syncButton = (Button) rootView.findViewById(R.id.buttonSyncService);

        //Setting Listeners
        syncButton.setOnClickListener(SyncStatusFragment::onSyncClick);
        // The stored time in milliseconds is formatted as day-month-year with a 12-hour clock and
        // appended after the sync_not_completed string with a space.
        long lastSyncTimeValue = SessionPrefs.getLongPreference("lastSyncTime");
        String dateFormat = "dd-MM-yyyy hh:mm aa";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
        // Calendar only turns the millisecond value into a Date for the formatter.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastSyncTimeValue);
        String date = simpleDateFormat.format(calendar.getTime());
        lastSyncLabel = (TextView)rootView.findViewById(R.id.last_sync_label);
        String lastSyncText = MainActivity.getInstance2().getString(R.string.sync_not_completed) + " " + date;
        lastSyncLabel.setText(lastSyncText);

        //Initialisation of self textviews
        hypertensionSelfLabel = (TextView) rootView.findViewById(R.id.textview_hypertension_current_self);
        diabetesSelfLabel = (TextView) rootView.findViewById(R.id.textview_diabetes_current_self);
        oralSelfLabel = (TextView) rootView.findViewById(R.id.textview_oral_current_self);
        breastSelfLabel = (TextView) rootView.findViewById(R.id.textview_breast_current_self);
        cervicalSelfLabel = (TextView) rootView.findViewById(R.id.textview_cervical_current_self);

        //Initialisation of total textviews
        hypertensionTotalLabel = (TextView) rootView.findViewById(R.id.textview_hypertension_current_total);
        diabetesTotalLabel = (TextView) rootView.findViewById(R.id.textview_diabetes_current_total);
        oralTotalLabel = (TextView) rootView.findViewById(R.id.textview_oral_current_total);
        breastTotalLabel = (TextView) rootView.findViewById(R.id.textview_breast_current_total);
        cervicalTotalLabel = (TextView) rootView.findViewById(R.id.textview_cervical_current_total);

        //Initialisation of sync status textviews

        pushSuccessLabel = (TextView)rootView.findViewById(R.id.textview_ind_push_success);
        pushFailedLabel = (TextView)rootView.findViewById(R.id.textview_ind_push_failed);
        pullSuccessLabel = (TextView)rootView.findViewById(R.id.textview_ind_pull_success);
        pullFailedLabel = (TextView)rootView.findViewById(R.id.textview_ind_pull_failed);
        failReasonLabel = (TextView)rootView.findViewById(R.id.textview_fail_reason);

        //Calling the async task for database to load the data
        new SyncStatusLoadTask().execute((Long) 0L);
    }

    /**
     * Creates a new LandingFragment on each click and calls its onSyncRequested; none of this
     * fragment's state is passed.
     */
    private static void onSyncClick(View v) {
        final LandingFragment landingFragment = new LandingFragment();
        landingFragment.onSyncRequested();
    }

    /**
     * Loads the total counts.
     */
    private void loadCounts() {

        //Query for self person count
        String selfPersonQuery = "SELECT screening_type_id,count(distinct screening.id) as cancerCount FROM screening,individual i WHERE individual_id=i.id AND screening.CREATED_USER=? AND (i.IND_STATE <> 2 or i.IND_STATE is NULL)AND  (screening.IND_STATE <> 2 or screening.IND_STATE is NULL) GROUP BY screening.screening_type_id";

        //Cursor for self person count
        Cursor selfPersonCursor = database.rawQuery(selfPersonQuery,new String[]{String.valueOf(currentUser)});

        //Checkning if the cursor has the records
        if(selfPersonCursor != null && selfPersonCursor.moveToFirst()) {
            // Both queries join each screening to its individual and group by screening type,
            // giving at most one row per type with its count of distinct screening ids. The
            // IND_STATE tests keep NULL states explicitly because in SQL NULL <> 2 is not true,
            // and rows with state 2 on either side are left out. A screening with a NULL
            // CREATED_USER matches neither = ? nor <> ?, so it is in neither the own nor the other
            // count.
            do{
                // getString is the null test because getInt returns 0 for a NULL column, so a NULL
                // screening type is skipped instead of being compared as 0.
                if(selfPersonCursor.getString(selfPersonCursor.getColumnIndexOrThrow("screening_type_id")) != null ){
                    // The row's type id is compared with the codes ScreeningUtils.diseaseCodes
                    // gives for the five type names, and an id matching none of them is ignored; a
                    // row holding the code for "Oral" and a count of 4 sets oralSelfCount to 4.
                    if(selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Breast"))
                        breastSelfCount = selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Cervical"))
                        cervicalSelfCount = selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Oral"))
                        oralSelfCount = selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Hypertension"))
                        hypertensionSelfCount = selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Diabetes"))
                        diabetesSelfCount = selfPersonCursor.getInt(selfPersonCursor.getColumnIndexOrThrow("cancerCount"));
                }
            }while(selfPersonCursor.moveToNext());
        }

        //closing the cursor
        selfPersonCursor.close();

        //Query for another person count
        String otherPersonQuery = "SELECT screening_type_id,count(distinct screening.id) as cancerCount FROM screening,individual i WHERE individual_id=i.id AND screening.CREATED_USER <> ? AND (i.IND_STATE <> 2 or i.IND_STATE is NULL) AND (screening.IND_STATE <> 2 or screening.IND_STATE is NULL) GROUP BY screening.screening_type_id";

        //Cursor for another person count
        Cursor otherPersonCursor = database.rawQuery(otherPersonQuery,new String[]{String.valueOf(currentUser)});

        //Checkning if the cursor has the records
        if(otherPersonCursor != null && otherPersonCursor.moveToFirst()) {
            do{
                // Same matching as for the own counts, but filling the other-user fields; the
                // totals add the two, so 3 own and 5 other oral screenings show a total of 8.
                if(otherPersonCursor.getString(otherPersonCursor.getColumnIndexOrThrow("screening_type_id")) != null ){
                    if(otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Breast"))
                        breastOtherCount = otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Cervical"))
                        cervicalOtherCount = otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Oral"))
                        oralOtherCount = otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Hypertension"))
                        hypertensionOtherCount = otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("cancerCount"));
                    else if (otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("screening_type_id")) == ScreeningUtils.diseaseCodes.get("Diabetes"))
                        diabetesOtherCount = otherPersonCursor.getInt(otherPersonCursor.getColumnIndexOrThrow("cancerCount"));
                }
            }while(otherPersonCursor.moveToNext());
        }

        //closing the cursor
        otherPersonCursor.close();

        // Reads the summary stored under the ALL_INDS table name, without filtering by user.
        String indSyncStatusQuery = "SELECT push_success,push_failed,pull_success,pull_failed,fail_reason FROM sync_status WHERE TBL_NAME='ALL_INDS'";

        //Getting the cursor
        Cursor indSyncCursor = database.rawQuery(indSyncStatusQuery,null);

        //Checking if cursor is not null and moved to first
        if(indSyncCursor != null && indSyncCursor.moveToFirst()){
            do{
                // NULL columns become 0 and a NULL fail_reason becomes empty text. If several rows
                // match, each pass overwrites the fields and the last row's values stay; if none
                // match, the fields keep 0 and empty text.
                pushTotalCount = indSyncCursor.getString(indSyncCursor.getColumnIndexOrThrow("push_failed")) == null ? 0 : indSyncCursor.getInt(indSyncCursor.getColumnIndexOrThrow("push_failed"));
                pushSuccessCount = indSyncCursor.getString(indSyncCursor.getColumnIndexOrThrow("push_success")) == null ? 0 : indSyncCursor.getInt(indSyncCursor.getColumnIndexOrThrow("push_success"));
                pullTotalCount = indSyncCursor.getString(indSyncCursor.getColumnIndexOrThrow("pull_failed")) == null ? 0 : indSyncCursor.getInt(indSyncCursor.getColumnIndexOrThrow("pull_failed"));
                pullSuccessCount = indSyncCursor.getString(indSyncCursor.getColumnIndexOrThrow("pull_success")) == null ? 0 : indSyncCursor.getInt(indSyncCursor.getColumnIndexOrThrow("pull_success"));
                failReason = indSyncCursor.getString(indSyncCursor.getColumnIndexOrThrow("fail_reason")) == null ? "" : indSyncCursor.getString(indSyncCursor.getColumnIndexOrThrow("fail_reason"));
            }while (indSyncCursor.moveToNext());
        }

        indSyncCursor.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.sync_status,container, false);

        initViews(rootView);

        // Calls showSyncReminder on a newly created LandingFragment each time this view is
        // created.
        final LandingFragment landingFragment = new LandingFragment();
        landingFragment.showSyncReminder();

        return rootView;
    }


    /**
     * Loads the counts from the database in the background.
     */
    private class SyncStatusLoadTask extends AsyncTask<Long, Void, Cursor> {

        /**
         * The Long parameter and the null result carry nothing; the work is loadCounts filling the
         * fragment's fields. This runs on a background thread, so it must not touch views.
         */
        @Override
        protected Cursor doInBackground(Long... params) {

            loadCounts();

            return null;

        }

        /**
         * Runs on the main thread after doInBackground, so it reads the fields written there; the
         * Cursor argument is always null.
         */
        @Override
        protected void onPostExecute(final Cursor s) {

            super.onPostExecute(s);

            // Own counts are shown as stored; the totals below add the other-user counts.
            hypertensionSelfLabel.setText(hypertensionSelfCount+"");
            diabetesSelfLabel.setText(diabetesSelfCount+"");
            oralSelfLabel.setText(oralSelfCount+"");
            breastSelfLabel.setText(breastSelfCount+"");
            cervicalSelfLabel.setText(cervicalSelfCount+"");

            //Setting the total count value to the views
            hypertensionTotalLabel.setText(Integer.toString(hypertensionSelfCount+hypertensionOtherCount));
            diabetesTotalLabel.setText(Integer.toString(diabetesSelfCount+diabetesOtherCount));
            oralTotalLabel.setText(Integer.toString(oralSelfCount+oralOtherCount));
            breastTotalLabel.setText(Integer.toString(breastSelfCount+breastOtherCount));
            cervicalTotalLabel.setText(Integer.toString(cervicalSelfCount+cervicalOtherCount));


            // The failed figure is the push_failed or pull_failed value minus the success value,
            // floored at zero: 10 and 7 show 3, while 5 and 7 show 0 rather than -2.
            int pushCount = pushTotalCount - pushSuccessCount;
            int pullCount = pullTotalCount - pullSuccessCount;
            //Setting the push and pull success and failed
            pushSuccessLabel.setText(Integer.toString(pushSuccessCount));
            pushFailedLabel.setText(Integer.toString(pushCount < 0 ? 0 : pushCount));
            pullSuccessLabel.setText(Integer.toString(pullSuccessCount));
            pullFailedLabel.setText(Integer.toString(pullCount < 0 ? 0 : pullCount));

            //Setting the Failure Reason
            failReasonLabel.setText( failReason !=null ? failReason : "" );


            //Dismiss the progress dialog
            progressDialog.dismiss();

        }

        /**
         * Runs on the main thread before doInBackground, so the dialog exists by the time
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(MainActivity.getInstance2().getResources().getString(R.string.please_wait));
            progressDialog.setMessage(MainActivity.getInstance2().getResources().getString(R.string.loading));
            // The user can close the dialog with back while loading; the labels are still filled
            // when the task ends.
            progressDialog.setCancelable(true);
            progressDialog.show();

        }
    }
}
