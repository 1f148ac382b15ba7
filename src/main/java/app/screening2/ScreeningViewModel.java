/*
 * Loads screening report data from a SQLCipher database off the main thread and hands it to the UI
 * through LiveData. Each public getter creates its LiveData on first use, starts a fresh AsyncTask
 * and returns the LiveData at once. The task runs one or more queries from ReportQueries in
 * doInBackground and turns cursor rows into CategoryItem lists or StatusCount totals, then
 * publishes them in onPostExecute on the main thread. The four list getters share one LiveData
 * that holds a label-to-list map, so whichever of their tasks finishes last sets the value an
 * observer sees. The summary getter feeds a separate LiveData with a list of counts.
 */
package app.screening2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import app.model.StatusCount;
import app.model.CategoryItem;
import me.ReportQueries;

public class ScreeningViewModel extends AndroidViewModel {

    /**
     * Only ever holds an application context or null, so the ViewModel keeps no Activity
     * reference. EnrollmentSummaryTask reads it for label strings and fills it from
     * getApplication() when it is still null.
     */
    private Context context;
    public ScreeningViewModel(Application application) {
        super(application);
    }
    /**
     * Takes an Activity but stores its application context. Passing null clears the field, and the
     * summary task then falls back to getApplication().
     */
    public void setContext(Activity context) {
        this.context = context == null ? null : context.getApplicationContext();
    }
    /**
     * Shared by all four list getters. Each list task publishes a map whose keys are localized
     * section labels and whose values are that section's rows, kept in insertion order by
     * LinkedHashMap.
     */
    private MutableLiveData<LinkedHashMap<String, List<CategoryItem>>> groupedResultsLiveData;
    /**
     * Carries the counts built by EnrollmentSummaryTask and stays null until getEnrollmentSummary
     * first runs.
     */
    private MutableLiveData<ArrayList<StatusCount>> summaryLiveData;

    /**
     * Every call starts a new summary query, so each call refreshes the value. The returned object
     * is the same on every call, so an observer attached once receives each refresh.
     */
    public MutableLiveData<ArrayList<StatusCount>> getEnrollmentSummary() {
        // Creation has to come before loadEnrollmentSummary, because the task's onPostExecute
        // calls setValue on this field.
        if (summaryLiveData == null) {
            summaryLiveData = new MutableLiveData<>();
        }
        loadEnrollmentSummary();
        return summaryLiveData;
    }

    /**
     * Returns the shared map LiveData right away. The map with the oral, breast and cervical
     * sections arrives later, when CancerScreeningTask finishes. selectedVillages is handed to the
     * query builder unchanged.
     */
    public MutableLiveData<LinkedHashMap<String, List<CategoryItem>>> getCancerScreenings(String selectedVillages) {
        // Every list task writes to this field when it finishes, so one of the four getters must
        // run before any public load method is called on its own.
        if (groupedResultsLiveData == null) {
            groupedResultsLiveData = new MutableLiveData<>();
        }
        loadCancerScreenings(selectedVillages);
        return groupedResultsLiveData;
    }

    /**
     * Follows the same pattern as getCancerScreenings but yields a one-section map. Because the
     * LiveData is shared, an observer registered through any list getter also receives this
     * result, replacing the earlier map.
     */
    public MutableLiveData<LinkedHashMap<String, List<CategoryItem>>> getCbacAboveFour(String selectedVillages) {
        if (groupedResultsLiveData == null) {
            groupedResultsLiveData = new MutableLiveData<>();
        }
        loadCbacAboveFour(selectedVillages);
        return groupedResultsLiveData;
    }

    /**
     * Publishes a one-section map keyed by the cbac_completed label into the same shared LiveData.
     */
    public MutableLiveData<LinkedHashMap<String, List<CategoryItem>>> getCbacCompleted(String selectedVillages) {
        if (groupedResultsLiveData == null) {
            groupedResultsLiveData = new MutableLiveData<>();
        }
        loadCbacCompleted(selectedVillages); // Pass selected villages to the method
        return groupedResultsLiveData;
    }

    /**
     * The argument reaches EnrolledByAgeTask as params[0], where it is used as selectedVillages,
     * and the result is a map with up to two sections.
     */
    public MutableLiveData<LinkedHashMap<String, List<CategoryItem>>> getEnrolledByAge(String village) {
        if (groupedResultsLiveData == null) {
            groupedResultsLiveData = new MutableLiveData<>();
        }
        loadEnrolledByAge(village);
        return groupedResultsLiveData;
    }

    /**
     * No task is cancelled here, so a task that is already running still writes to its LiveData
     * when it finishes.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once. The
     * string travels to doInBackground as params[0].
     */
    public void loadCancerScreenings(String selectedVillages) {
        new CancerScreeningTask().execute(selectedVillages);
    }

    public void loadCbacAboveFour(String selectedVillages) {
        new CbacAboveFourTask().execute(selectedVillages);
    }

    public void loadCbacCompleted(String selectedVillages) {
        new CbacCompletedTask().execute(selectedVillages);
    }

    /**
     * execute() gets no arguments here. EnrollmentSummaryTask never reads params and passes null
     * as the village selection to every query builder.
     */
    private void loadEnrollmentSummary() {
        new EnrollmentSummaryTask().execute();
    }

    public void loadEnrolledByAge(String selectedVillages) {
        new EnrolledByAgeTask().execute(selectedVillages);
    }

    /**
     * Builds a three-section map in a fixed order: oral, breast, cervical. Each section comes from
     * its own query, and the three queries differ only in the numeric code passed to
     * buildEarlyDetectionReferralQuery: 100, 200 or 300.
     */
    public class CancerScreeningTask extends AsyncTask<String, Integer, Integer> {
        /** Each task fills its own map, so every task publishes the map it built itself. */
        private LinkedHashMap<String, List<CategoryItem>> groupedResults;
        @Override
        protected Integer doInBackground(String... params) {
            // params[0] has to exist. The load methods always pass exactly one string, which may
            // itself be null and is forwarded unchanged.
            String selectedVillages = params[0];

            groupedResults = new LinkedHashMap<>();

            // Fetch Oral Ca
            String oralCancer = MainActivity.getInstance2().getString(R.string.cancer_oral);
            // Used as a scratch reference. A new CategoryItem is created for every row, so no item
            // is shared between rows or sections.
            CategoryItem categoryItem = null;
            // This list object becomes the oral section's value. It is replaced by a new list
            // before the next section, so rows from different queries never end up in one list.
            List<CategoryItem> categoryItemArrayList = new ArrayList<>();
            // One database handle serves all three queries. It is fetched through the static
            // MainActivity instance while on the background thread.
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
            // With false, the result is read row by row through named columns.
            // EnrollmentSummaryTask passes true to the same builders and reads only column 0 of
            // the first row as a count.
            String selectEnrolledPeopleWithNcdScreeningOralCa =
                    ReportQueries.buildEarlyDetectionReferralQuery(false, 100, selectedVillages);
            Cursor cursorEnrolledPeopleWithNcdScreeningOralCa =
                    db.rawQuery(selectEnrolledPeopleWithNcdScreeningOralCa, null);
            // A null cursor skips the section, so the map then has no oral key at all. A cursor
            // with no rows still adds the key, with an empty list.
            if (cursorEnrolledPeopleWithNcdScreeningOralCa != null) {
                if (cursorEnrolledPeopleWithNcdScreeningOralCa.moveToFirst()) {
                    // moveToFirst has already placed the cursor on the first row, so the do-while
                    // reads that row before moveToNext advances. The loop ends when moveToNext
                    // returns false after the last row.
                    do {
                        categoryItem = new CategoryItem();
                        categoryItem.setName(cursorEnrolledPeopleWithNcdScreeningOralCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("name")));

                        // Score is read only in the oral section. The breast and cervical items
                        // leave it unset.
                        categoryItem.setScore(cursorEnrolledPeopleWithNcdScreeningOralCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("score")));

                        // Age is read as a string and parsed. A null or non-numeric value throws
                        // NumberFormatException, which ends doInBackground, so onPostExecute is
                        // not called and nothing is published for this run.
                        categoryItem.setAge(Integer.parseInt(cursorEnrolledPeopleWithNcdScreeningOralCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("age"))));

                        categoryItem.setGenderId(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getString(
                                        cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("gender_id")));

                        categoryItem.setMobileNumber(cursorEnrolledPeopleWithNcdScreeningOralCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("mobile_number")));

                        // The photo column is read as a byte array. If the query result lacks any
                        // named column, getColumnIndexOrThrow throws IllegalArgumentException,
                        // with the same effect as a parse failure.
                        categoryItem.setPhoto(cursorEnrolledPeopleWithNcdScreeningOralCa.getBlob(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("photo")));

                        categoryItem.setId(
                                cursorEnrolledPeopleWithNcdScreeningOralCa.getString(
                                        cursorEnrolledPeopleWithNcdScreeningOralCa.getColumnIndexOrThrow("id")));
                        // Every row from these queries is marked enrolled. No task in this class
                        // sets false.
                        categoryItem.setEnrolled(true);
                        categoryItemArrayList.add(categoryItem);
                    } while (cursorEnrolledPeopleWithNcdScreeningOralCa.moveToNext());
                    // Both branches store the same list, so the key is present whether or not the
                    // cursor had rows.
                    groupedResults.put(oralCancer, categoryItemArrayList);
                } else {
                    groupedResults.put(oralCancer, categoryItemArrayList);
                }
                // Closing is safe at this point, because each CategoryItem already holds values
                // read out of the cursor rather than positions in it.
                cursorEnrolledPeopleWithNcdScreeningOralCa.close();
            }


            // Fetch Breast Ca
            String breastCancer = MainActivity.getInstance2().getString(R.string.cancer_breast);
            // A fresh list is needed because the oral list is already stored in the map, and
            // adding breast rows to it would change that section.
            categoryItemArrayList = new ArrayList<>();
            String selectEnrolledPeopleWithNcdScreeningBreastCa =
                    ReportQueries.buildEarlyDetectionReferralQuery(false, 200, selectedVillages);
            Cursor cursorEnrolledPeopleWithNcdScreeningBreastCa =
                    db.rawQuery(selectEnrolledPeopleWithNcdScreeningBreastCa, null);
            if (cursorEnrolledPeopleWithNcdScreeningBreastCa != null) {
                if (cursorEnrolledPeopleWithNcdScreeningBreastCa.moveToFirst()) {
                    do {
                        categoryItem = new CategoryItem();
                        // Unlike the oral section, no score column is read for these rows.
                        categoryItem.setName(cursorEnrolledPeopleWithNcdScreeningBreastCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningBreastCa.getColumnIndexOrThrow("name")));

                        categoryItem.setAge(Integer.parseInt(cursorEnrolledPeopleWithNcdScreeningBreastCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningBreastCa.getColumnIndexOrThrow("age"))));

                        categoryItem.setGenderId(cursorEnrolledPeopleWithNcdScreeningBreastCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningBreastCa.getColumnIndexOrThrow("gender_id")));

                        categoryItem.setMobileNumber(cursorEnrolledPeopleWithNcdScreeningBreastCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningBreastCa.getColumnIndexOrThrow("mobile_number")));

                        categoryItem.setPhoto(cursorEnrolledPeopleWithNcdScreeningBreastCa.getBlob(
                                cursorEnrolledPeopleWithNcdScreeningBreastCa.getColumnIndexOrThrow("photo")));

                        categoryItem.setId(
                                cursorEnrolledPeopleWithNcdScreeningBreastCa.getString(
                                        cursorEnrolledPeopleWithNcdScreeningBreastCa.getColumnIndexOrThrow("id")));
                        categoryItem.setEnrolled(true);

                        categoryItemArrayList.add(categoryItem);
                    } while (cursorEnrolledPeopleWithNcdScreeningBreastCa.moveToNext());
                    groupedResults.put(breastCancer, categoryItemArrayList);
                } else {
                    groupedResults.put(breastCancer, categoryItemArrayList);
                }
                cursorEnrolledPeopleWithNcdScreeningBreastCa.close();
            }

            // Fetch Cervical Ca
            String cervicalCancer = MainActivity.getInstance2().getString(R.string.cancer_cervical);
            // A fresh list again, for the same reason as before the breast section.
            categoryItemArrayList = new ArrayList<>();
            String selectEnrolledPeopleWithNcdScreeningCervicalCa =
                    ReportQueries.buildEarlyDetectionReferralQuery(false, 300, selectedVillages);
            Cursor cursorEnrolledPeopleWithNcdScreeningCervicalCa =
                    db.rawQuery(selectEnrolledPeopleWithNcdScreeningCervicalCa, null);
            if (cursorEnrolledPeopleWithNcdScreeningCervicalCa != null) {
                if (cursorEnrolledPeopleWithNcdScreeningCervicalCa.moveToFirst()) {
                    do {
                        categoryItem = new CategoryItem();
                        categoryItem.setName(cursorEnrolledPeopleWithNcdScreeningCervicalCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningCervicalCa.getColumnIndexOrThrow("name")));
                        categoryItem.setAge(Integer.parseInt(cursorEnrolledPeopleWithNcdScreeningCervicalCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningCervicalCa.getColumnIndexOrThrow("age"))));
                        categoryItem.setGenderId(cursorEnrolledPeopleWithNcdScreeningCervicalCa.getString(
                                cursorEnrolledPeopleWithNcdScreeningCervicalCa.getColumnIndexOrThrow("gender_id")));
                        categoryItem.setMobileNumber(
                                cursorEnrolledPeopleWithNcdScreeningCervicalCa.getString(
                                        cursorEnrolledPeopleWithNcdScreeningCervicalCa.getColumnIndexOrThrow("mobile_number")));
                        categoryItem.setPhoto(        cursorEnrolledPeopleWithNcdScreeningCervicalCa.getBlob(
                                                cursorEnrolledPeopleWithNcdScreeningCervicalCa.getColumnIndexOrThrow("photo")));
                        categoryItem.setId(
                                cursorEnrolledPeopleWithNcdScreeningCervicalCa.getString(
                                        cursorEnrolledPeopleWithNcdScreeningCervicalCa.getColumnIndexOrThrow("id")));
                        categoryItem.setEnrolled(true);
                        categoryItemArrayList.add(categoryItem);
                    } while (cursorEnrolledPeopleWithNcdScreeningCervicalCa.moveToNext());
                    groupedResults.put(cervicalCancer, categoryItemArrayList);
                } else {
                    groupedResults.put(cervicalCancer, categoryItemArrayList);
                }
                cursorEnrolledPeopleWithNcdScreeningCervicalCa.close();
            }

            // The return value is not read by onPostExecute. The map is published through the
            // task's own field instead.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // This runs on the main thread after doInBackground. It publishes this task's own
            // map.
            groupedResultsLiveData.setValue(groupedResults);
        }
    }

    /**
     * Produces a one-entry map keyed by the cbac_above_four label, filled from
     * buildCbacHighScoreQuery with the selected villages.
     */
    public class CbacAboveFourTask extends AsyncTask<String, Integer, Integer> {
        private LinkedHashMap<String, List<CategoryItem>> groupedResults;
        @Override
        protected Integer doInBackground(String... params) {
            String selectedVillages = params[0];

            groupedResults = new LinkedHashMap<>();

            String cbacAboveFour = MainActivity.getInstance2().getString(R.string.cbac_above_four);
            CategoryItem categoryItem = null;
            List<CategoryItem> categoryItemArrayList = new ArrayList<>();
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
            String selectEnrolledPeopleWithCBACGreaterThanEqualToFour =
                    ReportQueries.buildCbacHighScoreQuery(false, selectedVillages);
            // Passing null as selection arguments means rawQuery substitutes nothing, so any
            // village values must already be inside the query string.
            Cursor cursorCbacAboveFour = db.rawQuery(selectEnrolledPeopleWithCBACGreaterThanEqualToFour, null);

            if (cursorCbacAboveFour != null) {
                if (cursorCbacAboveFour.moveToFirst()) {
                    do {
                        categoryItem = new CategoryItem();
                        categoryItem.setName(cursorCbacAboveFour.getString(
                                cursorCbacAboveFour.getColumnIndexOrThrow("name")));
                        categoryItem.setAge(Integer.parseInt(cursorCbacAboveFour.getString(
                                cursorCbacAboveFour.getColumnIndexOrThrow("age"))));
                        categoryItem.setGenderId(cursorCbacAboveFour.getString(
                                cursorCbacAboveFour.getColumnIndexOrThrow("gender_id")));
                        categoryItem.setMobileNumber(cursorCbacAboveFour.getString(
                                cursorCbacAboveFour.getColumnIndexOrThrow("mobile_number")));

                        categoryItem.setPhoto(cursorCbacAboveFour.getBlob(
                                cursorCbacAboveFour.getColumnIndexOrThrow("photo")));

                        // The id goes into a local before the score is read. The order of these
                        // reads is free, since each one reads the current row.
                        String hhId =
                                cursorCbacAboveFour.getString(
                                        cursorCbacAboveFour.getColumnIndexOrThrow("id"));
                        // Score is kept as the raw cursor string and not parsed, so a null score
                        // stays null instead of throwing.
                        categoryItem.setScore(cursorCbacAboveFour.getString(
                                cursorCbacAboveFour.getColumnIndexOrThrow("score")));
                        categoryItem.setId(hhId);
                        categoryItem.setEnrolled(true);

                        categoryItemArrayList.add(categoryItem);
                    } while (cursorCbacAboveFour.moveToNext());
                    groupedResults.put(cbacAboveFour, categoryItemArrayList);
                } else {
                    groupedResults.put(cbacAboveFour, categoryItemArrayList);
                }
                cursorCbacAboveFour.close();
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Replaces whatever map an earlier list task published, since all list tasks share
            // this LiveData.
            groupedResultsLiveData.setValue(groupedResults);
        }
    }

    /**
     * Follows the same flow as CbacAboveFourTask but is fed by buildIndividualListQuery. No score
     * is read, so the items carry name, age, gender id, mobile number, photo and id.
     */
    public class CbacCompletedTask extends AsyncTask<String, Integer, Integer> {
        private LinkedHashMap<String, List<CategoryItem>> groupedResults;
        @Override
        protected Integer doInBackground(String... params) {
            String selectedVillages = params[0];
            groupedResults = new LinkedHashMap<>();

            String cbacCompleted = MainActivity.getInstance2().getString(R.string.cbac_completed);
            CategoryItem categoryItem = null;
            List<CategoryItem> categoryItemArrayList = new ArrayList<>();
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
            // EnrollmentSummaryTask calls this same builder with true for its cbac_completed
            // count, so the list here and that count come from one query builder.
            String selectEnrolledPeopleWithCBACCompleted =
                    ReportQueries.buildIndividualListQuery(false, selectedVillages);
            Cursor cursorEnrolledPeopleWithCBACCompleted = db.rawQuery(selectEnrolledPeopleWithCBACCompleted, null);
            if (cursorEnrolledPeopleWithCBACCompleted != null) {
                if (cursorEnrolledPeopleWithCBACCompleted.moveToFirst()) {
                    do {
                        categoryItem = new CategoryItem();
                        categoryItem.setName(cursorEnrolledPeopleWithCBACCompleted.getString(
                                cursorEnrolledPeopleWithCBACCompleted.getColumnIndexOrThrow("name")));
                        categoryItem.setAge(Integer.parseInt(cursorEnrolledPeopleWithCBACCompleted.getString(
                                cursorEnrolledPeopleWithCBACCompleted.getColumnIndexOrThrow("age"))));
                        categoryItem.setGenderId(cursorEnrolledPeopleWithCBACCompleted.getString(
                                cursorEnrolledPeopleWithCBACCompleted.getColumnIndexOrThrow("gender_id")));
                        categoryItem.setMobileNumber(cursorEnrolledPeopleWithCBACCompleted.getString(
                                cursorEnrolledPeopleWithCBACCompleted.getColumnIndexOrThrow("mobile_number")));
                        categoryItem.setPhoto(cursorEnrolledPeopleWithCBACCompleted.getBlob(
                                cursorEnrolledPeopleWithCBACCompleted.getColumnIndexOrThrow("photo")));
                        categoryItem.setId(
                                cursorEnrolledPeopleWithCBACCompleted.getString(
                                        cursorEnrolledPeopleWithCBACCompleted.getColumnIndexOrThrow("id")));
                        categoryItem.setEnrolled(true);
                        categoryItemArrayList.add(categoryItem);
                    } while (cursorEnrolledPeopleWithCBACCompleted.moveToNext());
                    groupedResults.put(cbacCompleted, categoryItemArrayList);
                } else {
                    groupedResults.put(cbacCompleted, categoryItemArrayList);
                }
                cursorEnrolledPeopleWithCBACCompleted.close();
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            groupedResultsLiveData.setValue(groupedResults);
        }
    }

    /**
     * Splits people into two sections, above-thirty first and under-thirty second. It runs
     * buildAgeRangeQuery twice, with the bounds 30 and 200 and then 0 and 30.
     */
    public class EnrolledByAgeTask extends AsyncTask<String, Integer, Integer> {
        private LinkedHashMap<String, List<CategoryItem>> groupedResults;
        @Override
        protected Integer doInBackground(String... params) {
            String selectedVillages = params[0];

            groupedResults = new LinkedHashMap<>();

            // Both labels are resolved up front and become the map keys in insertion order.
            String enrolledByAbove30 = MainActivity.getInstance2().getString(R.string.enrolled_above_thirty);
            String enrolledByBelow30 = MainActivity.getInstance2().getString(R.string.under_thirty);

            CategoryItem categoryItem = null;
            List<CategoryItem> categoryItemArrayList = new ArrayList<>();
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();

            // Fetch above 30
            String selectEnrolled = ReportQueries.buildAgeRangeQuery(false, selectedVillages, 30, 200);

            // The bounds 30 and 200 are passed as given. Both ranges name the value 30, and
            // whether a person aged exactly 30 lands here, in the next section or in both is
            // decided inside ReportQueries.
            Cursor cursorEnrolled = db.rawQuery(selectEnrolled, null);
            if (cursorEnrolled != null) {
                if (cursorEnrolled.moveToFirst()) {
                    do {
                        categoryItem = new CategoryItem();
                        categoryItem.setName(cursorEnrolled.getString(cursorEnrolled.getColumnIndexOrThrow("name")));

                        categoryItem.setAge(Integer.parseInt(cursorEnrolled.getString(
                                cursorEnrolled.getColumnIndexOrThrow("age"))));

                        categoryItem.setGenderId(cursorEnrolled.getString(cursorEnrolled.getColumnIndexOrThrow("gender_id")));

                        categoryItem.setMobileNumber(cursorEnrolled.getString(cursorEnrolled.getColumnIndexOrThrow("mobile_number")));

                        categoryItem.setPhoto(cursorEnrolled.getBlob(cursorEnrolled.getColumnIndexOrThrow("photo")));

                        categoryItem.setId(cursorEnrolled.getString(cursorEnrolled.getColumnIndexOrThrow("id")));
                        categoryItem.setEnrolled(true);

                        categoryItemArrayList.add(categoryItem);
                    } while (cursorEnrolled.moveToNext());
                    groupedResults.put(enrolledByAbove30, categoryItemArrayList);
                } else {
                    groupedResults.put(enrolledByAbove30, categoryItemArrayList);
                }
                cursorEnrolled.close();
            }

            // Fetch below 30
            List<CategoryItem> belowThirtyList = new ArrayList<>();
            // Uses its own list instead of reusing categoryItemArrayList, which is already stored
            // as the above-thirty value in the map.
            String selectEnrolledBelow30 = ReportQueries.buildAgeRangeQuery(false, selectedVillages, 0, 30);

            Cursor cursorEnrolledBelow30 = db.rawQuery(selectEnrolledBelow30, null);
            if (cursorEnrolledBelow30 != null) {
                if (cursorEnrolledBelow30.moveToFirst()) {
                    do {
                        categoryItem = new CategoryItem();
                        categoryItem.setName(cursorEnrolledBelow30.getString(
                                cursorEnrolledBelow30.getColumnIndexOrThrow("name")));

                        categoryItem.setAge(Integer.parseInt(cursorEnrolledBelow30.getString(
                                cursorEnrolledBelow30.getColumnIndexOrThrow("age"))));

                        categoryItem.setGenderId(cursorEnrolledBelow30.getString(
                                cursorEnrolledBelow30.getColumnIndexOrThrow("gender_id")));

                        categoryItem.setMobileNumber(cursorEnrolledBelow30.getString(
                                cursorEnrolledBelow30.getColumnIndexOrThrow("mobile_number")));

                        categoryItem.setPhoto(cursorEnrolledBelow30.getBlob(
                                cursorEnrolledBelow30.getColumnIndexOrThrow("photo")));

                        categoryItem.setId(cursorEnrolledBelow30.getString(
                                cursorEnrolledBelow30.getColumnIndexOrThrow("id")));
                        categoryItem.setEnrolled(true);

                        belowThirtyList.add(categoryItem);
                    } while (cursorEnrolledBelow30.moveToNext());
                    groupedResults.put(enrolledByBelow30, belowThirtyList);
                } else {
                    groupedResults.put(enrolledByBelow30, belowThirtyList);
                }
                cursorEnrolledBelow30.close();
            }

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Publishes a map with at most two keys, because a null cursor on either query leaves
            // that key out.
            groupedResultsLiveData.setValue(groupedResults);
        }
    }

    /**
     * Collects up to four totals in a fixed order: enrolled, cbac_completed, cbac_above_four,
     * referred_by_early_detection. Each becomes a StatusCount with the count, a localized label
     * and the darkgreen color resource id.
     */
    public class EnrollmentSummaryTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Starts as an empty list so the field is never null. doInBackground replaces it whole at
         * the end.
         */
        private ArrayList<StatusCount> enrollmentSummaries = new ArrayList<>();

        @Override
        protected Integer doInBackground(String... params) {
            // The list is built in a local and assigned to the field only after all four queries
            // have finished.
            ArrayList<StatusCount> summaries = new ArrayList<>();
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
            // Falls back to the Application when setContext was never called or was given null.
            // This writes the outer field, so later runs reuse that value.
            if (context == null) context =  getApplication();
            // Fetch enrollment data
            String selectEnrolledPeople = ReportQueries.buildAgeRangeQuery(true, null, 0,200);

            // Called with true, a 0 to 200 range and null villages. Only column 0 of the first row
            // is read, as the enrolled count.
            Cursor cursorEnrolledPeople = db.rawQuery(selectEnrolledPeople, null);
            if (cursorEnrolledPeople != null) {
                // A cursor with no row gives a count of 0. A null cursor adds no entry, so the
                // list can hold fewer than four items and the later entries move up. For example,
                // if only the enrolled cursor is null, the list starts with the cbac_completed
                // count.
                if (cursorEnrolledPeople.moveToFirst()) {
                    summaries.add(new StatusCount(cursorEnrolledPeople.getInt(0), context.getString(R.string.enrolled), R.color.darkgreen));
                } else {
                    summaries.add(new StatusCount(0, context.getString(R.string.enrolled), R.color.darkgreen));
                }
                cursorEnrolledPeople.close();
            }
            Cursor cursorEnrolledPeopleWithCBACCompleted;
            // Fetch CBAC completed data
            String selectEnrolledPeopleWithCBACCompleted =
                    ReportQueries.buildIndividualListQuery(true, null);
            cursorEnrolledPeopleWithCBACCompleted = db.rawQuery(selectEnrolledPeopleWithCBACCompleted, null);
            if (cursorEnrolledPeopleWithCBACCompleted != null) {
                if (cursorEnrolledPeopleWithCBACCompleted.moveToFirst()) {
                    summaries.add(new StatusCount(cursorEnrolledPeopleWithCBACCompleted.getInt(0), context.getString(R.string.cbac_completed), R.color.darkgreen));
                } else {
                    summaries.add(new StatusCount(0,  context.getString(R.string.cbac_completed), R.color.darkgreen));
                }
                cursorEnrolledPeopleWithCBACCompleted.close();
            }

            Cursor cursorEnrolledPeopleWithCBACCompletedAboveFour;
            // Fetch CBAC score greater than four data
            String selectEnrolledPeopleWithCBACCompletedGreaterThanEqualToFour =
                    ReportQueries.buildCbacHighScoreQuery(true, null);

            cursorEnrolledPeopleWithCBACCompletedAboveFour = db.rawQuery(selectEnrolledPeopleWithCBACCompletedGreaterThanEqualToFour, null);
            if (cursorEnrolledPeopleWithCBACCompletedAboveFour != null) {
                if (cursorEnrolledPeopleWithCBACCompletedAboveFour.moveToFirst()) {
                    summaries.add(new StatusCount(cursorEnrolledPeopleWithCBACCompletedAboveFour.getInt(0), context.getString(R.string.cbac_above_four), R.color.darkgreen));
                } else {
                    summaries.add(new StatusCount(0, context.getString(R.string.cbac_above_four), R.color.darkgreen));
                }
                cursorEnrolledPeopleWithCBACCompletedAboveFour.close();
            }

            // Fetch Referred Persons
            String selectEnrolledPeopleWithManyRiskFactors =
                    ReportQueries.buildEarlyDetectionReferralQuery(true, 0, null);
            // Uses code 0 here, where CancerScreeningTask uses 100, 200 and 300. The resulting
            // count is labeled referred_by_early_detection.
            Cursor cursor =
                    db.rawQuery(selectEnrolledPeopleWithManyRiskFactors, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    summaries.add(new StatusCount(cursor.getInt(0), context.getString(R.string.referred_by_early_detection), R.color.darkgreen));
                } else {
                    summaries.add(new StatusCount(0, context.getString(R.string.referred_by_early_detection), R.color.darkgreen));
                }
                cursor.close();
            }

            // The field is assigned on the worker thread and read in onPostExecute on the main
            // thread. AsyncTask orders the two calls, so the whole list is seen there.
            enrollmentSummaries = summaries;
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Relies on getEnrollmentSummary having created summaryLiveData, which it does before
            // starting this task. loadEnrollmentSummary is private, so that getter is the only
            // starting path inside this class.
            summaryLiveData.setValue(enrollmentSummaries);
        }
    }
}
