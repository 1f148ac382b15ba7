/*
 * Searches locally stored individuals by mobile number, family contact, name prefix or ID number,
 * and lists the matches with photo, age, village, IDs and row actions. A search can come from the
 * search button, the keyboard search key, an autocomplete pick, voice recognition or the fragment
 * arguments. Each one runs through SearchTask, which fills the shared individuals list via
 * queryIndividuals. It then shows the results, or first asks for a six-digit PIN when there are
 * 100 or more matches. SearchAdapter renders the rows, loads stored photos in one query and offers
 * deletion only for individuals without referral IDs or pending screenings. Confirming a deletion
 * marks the person's rows with state 2 and reruns the same search.
 */
package app.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util.FragmentMarker;
import app.util.SettingsDialogs;
import app.util2.InputValidator;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import app.events.TelemetrySerializer;
import analytics.AnalyticsTracker;
import keystore.KeyStoreManager;
import logging.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;

/**
 * State is held in fields shared by the UI callbacks, the background SearchTask and the inner
 * adapter, so the views must be bound before any search runs.
 */
public class IndividualSearchFragment extends Fragment
{
    /**
     * Request code passed to startActivityForResult for speech recognition; onActivityResult only
     * handles results that carry this same code.
     */
    private final int voiceRequestCode = 1234;
    /**
     * Consecutive wrong PINs in the PIN dialog. It is reset on a correct PIN, on lockout and after
     * a deletion, and the sixth wrong entry in a row triggers logout.
     */
    private int failedPinAttempts = 0;
    /**
     * Names for the autocomplete dropdown, taken from the fragment arguments or from
     * ScreeningUtils. It stays null when no arguments were given, until reloadSuggestions runs.
     */
    private ArrayList<String> autofillData;

    /**
     * Opens screen 2 when the fragment was opened with FOR_SCREEN "ASHA" and screen 5 otherwise,
     * passing no arguments.
     */
    private void openAddFamily(View v) {
        if (ashaMode) {
            MainActivity.getInstance2().showScreen(2, null);
        } else {
            MainActivity.getInstance2().showScreen(5, null);
        }
    }

    /**
     * Handles a pick from the voice-result list. The chosen phrase fills the search box, and a
     * search runs only when it has at least four characters, the same minimum the typed search
     * paths enforce.
     */
    private void onSuggestionSelected(DialogInterface dialog, int index) {
        searchInput.setText(voiceResultAdapter.getItem(index));
        if (voiceResultAdapter.getItem(index).length() >= 4) {
            new SearchTask().execute(voiceResultAdapter.getItem(index));
        } else {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.min_letters), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A fresh adapter is built on every call, so its constructor reloads photos for the current
     * individuals list; the layout manager is replaced each time as well.
     */
    private void showResults(){
        final RecyclerView.Adapter adapter = new SearchAdapter(individuals);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getInstance2()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Gate shown instead of the results when a search returns 100 or more rows. The dialog is
     * shown before findViewById is called because its content view exists only once it is shown.
     */
    private void showPinDialog() {
        View titleView = MainActivity.getInstance2().getLayoutInflater().inflate(org.daldanex.ncd.anm.R.layout.custom_title_alert, null);

        TextView titleText = (TextView) titleView.findViewById(org.daldanex.ncd.anm.R.id.exemptionSubHeading4);
        titleText.setText(
                MainActivity.getInstance2().getString(org.daldanex.ncd.anm.R.string.second_step_auth) + " "
                        + MainActivity.getInstance2().getString(org.daldanex.ncd.anm.R.string.individual)
        );

        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.getInstance2())
                .setCustomTitle(titleView)
                .setView(org.daldanex.ncd.anm.R.layout.popup_menu)
                .setCancelable(true)
                .create();

        alertDialog.show();

        final EditText verificationInput = alertDialog.findViewById(org.daldanex.ncd.anm.R.id.cphm_verification_value);

        verificationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // A toast is built on every text change, so it can be shown on a miss or cancelled
                // on success or lockout.
                final Toast pinToast = Toast.makeText(
                        MainActivity.getInstance2(),
                        MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.second_step_auth_failed),
                        Toast.LENGTH_SHORT
                );

                // Nothing is checked until exactly six characters are entered. The SHA-256 hex of
                // the entry, not the plain text, is compared by InputValidator against its
                // "userPin" entry.
                if (verificationInput.getText().toString().length() == 6) {
                    if (InputValidator.passwordMatches(
                            KeyStoreManager.getInstance().sha256Hex(verificationInput.getText().toString()),
                            "userPin"
                    )) {
                        // On success no new query runs; the results already loaded by SearchTask
                        // are shown.
                        pinToast.cancel();
                        alertDialog.dismiss();
                        failedPinAttempts = 0;
                        showResults();
                    } else {
                        // Clearing the field fires afterTextChanged again, but with zero
                        // characters it does nothing.
                        verificationInput.setText("");
                        pinToast.show();
                        failedPinAttempts++;
                        // The count is checked after it is incremented, so the first five misses
                        // only clear the field and the sixth (count 6) logs out.
                        if (failedPinAttempts > 5) {
                            pinToast.cancel();
                            // Stores the current time in milliseconds as the string preference
                            // lastLoginTime before the activity is closed.
                            SessionPrefs.setStringPreference(
                                    "lastLoginTime",
                                    "" + System.currentTimeMillis()
                            );
                            Toast.makeText(
                                    MainActivity.getInstance2(),
                                    getString(org.daldanex.ncd.anm.R.string.invalid_try_for) + " "
                                            + failedPinAttempts + " "
                                            + getString(org.daldanex.ncd.anm.R.string.logging_out),
                                    Toast.LENGTH_SHORT
                            ).show();
                            failedPinAttempts = 0;
                            alertDialog.dismiss();
                            // The activity finishes two seconds later so the logout toast can be
                            // read. The TimerTask runs on the Timer's own thread, not the UI
                            // thread.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    MainActivity.getInstance2().finish();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs queryIndividuals off the UI thread, with a non-cancelable progress dialog opened in
     * onPreExecute and closed in onPostExecute. The returned count decides whether results appear
     * at once or behind the PIN dialog.
     */
    private class SearchTask extends AsyncTask<String, Void, Integer> {
        ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Writes the fragment's shared individuals field, which showResults reads later.
                // The input is trimmed first, so " 1234 " is searched as "1234". If this call
                // throws, the previous list stays and its size is returned.
                individuals = queryIndividuals(params[0].trim());
            } catch (Exception e) {
                e.getMessage();
            }
            return individuals.size();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The header becomes the search-results label plus the search box text in quotes. The
            // box is read when the task completes, not when it started.
            SettingsDialogs.setSelectedKey(
                    getString(org.daldanex.ncd.anm.R.string.search_results_for)
                            + " \"" + searchInput.getText() + "\""
            );
            SessionPrefs.hideKeyboard();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // With 100 or more matches the PIN is asked for first; with 99 or fewer the list is
            // shown at once.
            if (result >= 100) {
                showPinDialog();
            } else {
                showResults();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setTitle(
                    MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.please_wait)
            );
            progressDialog.setMessage(
                    MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.loading)
            );
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds a confirmation dialog titled with the full name, with the surname appended only when
     * it is non-empty. Back and outside taps do not dismiss it, so the user must press Delete or
     * Cancel.
     */
    private void showDeleteDialog(individual individual) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        String name = individual.getName();
        if (!TextUtils.isEmpty(individual.getSurname())) {
            name = name + " " + individual.getSurname();
        }
        LayoutInflater inflater =
                (LayoutInflater) MainActivity.getInstance2()
                        .getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(org.daldanex.ncd.anm.R.layout.dialog_title, null);
        TextView titleText = (TextView) titleView.findViewById(org.daldanex.ncd.anm.R.id.tvDialogTitle);
        titleText.setText(
                MainActivity.getInstance2()
                        .getResources()
                        .getString(org.daldanex.ncd.anm.R.string.delete_beneficiary_popup_title, name)
        );
        builder.setCustomTitle(titleView);
        builder.setMessage(
                MainActivity.getInstance2()
                        .getResources()
                        .getString(org.daldanex.ncd.anm.R.string.delete_beneficiary_popup_message)
        );
        builder.setCancelable(false);
        // The Delete label is wrapped in bold tags and rendered through Html.fromHtml.
        builder.setPositiveButton(
                Html.fromHtml(
                        "<b>"
                                + MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.delete)
                                + "</b>"
                ),
                (dialog, which) -> onDeleteConfirmed(individual, dialog, which)
        );
        builder.setNegativeButton(
                MainActivity.getInstance2().getResources().getString(org.daldanex.ncd.anm.R.string.cancel),
                (dialog, which) -> cancelDialog(dialog, which)
        );
        builder.create().show();
    }

    /**
     * Soft delete that sets ind_state to 2 in both tables; the search query then skips the person
     * because it accepts only state 0 or NULL. Each update asks ScreeningUtils for its own
     * individual and tablet transaction numbers and stamps the current user's id. The id_mgmt
     * update matches on individual_id, so every ID row of the person is marked.
     */
    private void markIndividualDeleted(String individualId, SQLiteDatabase sqLiteDatabase) {
        String query =
                "UPDATE individual SET ind_state=2,indv_txn_num=?"
                        + ",global_txn_num=?"
                        + ",txn_user_id=? WHERE id=?";
        // Values follow the placeholder order: individual transaction number, global (tablet)
        // transaction number, user id, then the individual id.
        sqLiteDatabase.execSQL(query, new Object[]{
                ScreeningUtils.nextIndividualTxnNum(
                        DatabaseTableConfig.extractTableName(individual.class),
                        individualId,
                        ScreeningUtils.getCurrentUser().getId(),
                        ScreeningUtils.getSubcenter(),
                        MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
                ),
                ScreeningUtils.nextTabletTxnNum(),
                ScreeningUtils.getCurrentUser().getId(),
                individualId
        });

        // This update also passes the individual table name to nextIndividualTxnNum, so its number
        // is drawn against the individual record.
        sqLiteDatabase.execSQL(
                "UPDATE id_mgmt SET ind_state=2,indv_txn_num=?"
                        + ",global_txn_num=?"
                        + ",txn_user_id=? WHERE individual_id=?",
                new Object[]{
                        ScreeningUtils.nextIndividualTxnNum(
                                DatabaseTableConfig.extractTableName(individual.class),
                                individualId,
                                ScreeningUtils.getCurrentUser().getId(),
                                ScreeningUtils.getSubcenter(),
                                MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                                MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
                        ),
                        ScreeningUtils.nextTabletTxnNum(),
                        ScreeningUtils.getCurrentUser().getId(),
                        individualId
                }
        );
    }

    /**
     * Builds one SQL query whose OR clause depends on the input, runs it on the writable database
     * and maps each row to an individual holding a family with address and village. Errors are
     * logged and the rows read before the error are kept. The soft keyboard is hidden before
     * returning.
     */
    private List queryIndividuals(String inputText) {
        List<individual> results = new ArrayList<>();
        String whereCondition = null;
        String[] queryArgs;
        // Any digit switches to exact matching on the person's mobile number or the family's
        // contact detail; otherwise the text is a name prefix. For example "ram" becomes name LIKE
        // 'ram%', while "ram1" is treated as a number search.
        if (inputText.matches(".*\\d.*")) {
            whereCondition =
                    "\t\t i.mobile_number = ?\n"
                            + "\t\tOR f.contact_detail = ?\n";
            // Three values for the three placeholders: mobile number, contact detail and the ID
            // number clause appended below.
            queryArgs = new String[]{inputText, inputText, inputText};
        } else {
            whereCondition =
                    "\t\t i.name like ? || '%'\n";
            // Two values: the name prefix and the ID number clause appended below.
            queryArgs = new String[]{inputText, inputText};
        }
        // Every search also matches an exact ID number, so a typed ID finds its owner in either
        // branch.
        String joinedCondition =
                whereCondition
                        + "\t\tOR im.id_no = ?\n";
        // Inner joins return only individuals with a family, a village and an id_mgmt row with a
        // non-null id_no. GROUP BY i.id keeps one row per person even when several ID rows match,
        // and SQLite picks which ID is shown. Age subtracts dates formatted as year.monthday and
        // truncates: Y.0315 minus (Y-34).0520 gives 33.97, so 33.
        String query =
                "SELECT i.id AS ind_id\n"
                        + "\t,f.id AS fam_id\n"
                        + "\t,i.name\n"
                        + "\t,surname\n"
                        + "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n"
                        + "\t,gender_id\n"
                        + "\t,mobile_number\n"
                        + "\t,i.created_user\n"
                        + "\t,id_no\n"
                        + "\t,id_type\n"
                        + "\t,address_details\n"
                        + "\t,v.name as vil_name\n"
                        + "\t,village_other\n"
                        + "FROM individual i\n"
                        + "INNER JOIN family f ON i.family_id = f.id\n"
                        + "INNER JOIN id_mgmt im ON im.individual_id = i.id\n"
                        + "INNER JOIN village v ON f.village_id = v.id\n"
                        + "WHERE (i.ind_state = 0 or i.ind_state is NULL)\n"
                        + "\tAND im.id_no IS NOT NULL\n"
                        + "\tAND (\n"
                        + joinedCondition
                        + ")\n"
                        + "\t\tGROUP BY i.id";

                Cursor cursor = null;
        try {
            // The input is bound through queryArgs as parameters rather than being spliced into
            // the SQL text.
            cursor = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery(query, queryArgs);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    individual ind = new individual();
                    family fam = new family();
                    // Columns are read by their SELECT aliases, so ind_id, fam_id and vil_name
                    // must stay in step with the query. getColumnIndexOrThrow throws on a missing
                    // column, and the catch below then keeps only the earlier rows.
                    ind.setId(cursor.getString(cursor.getColumnIndexOrThrow("ind_id")));
                    ind.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    ind.setSurname(cursor.getString(cursor.getColumnIndexOrThrow("surname")));
                    ind.setApproximateAge(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
                    ind.setGenderId(cursor.getString(cursor.getColumnIndexOrThrow("gender_id")));
                    ind.setMobileNumber(cursor.getString(cursor.getColumnIndexOrThrow("mobile_number")));
                    ind.setIdType(cursor.getString(cursor.getColumnIndexOrThrow("id_type")));
                    ind.setIdNo(cursor.getString(cursor.getColumnIndexOrThrow("id_no")));
                    ind.setCreatedUser(cursor.getString(cursor.getColumnIndexOrThrow("created_user")));
                    fam.setId(cursor.getString(cursor.getColumnIndexOrThrow("fam_id")));
                    fam.setAddressDetails(cursor.getString(cursor.getColumnIndexOrThrow("address_details")));
                    fam.setVillageName(cursor.getString(cursor.getColumnIndexOrThrow("vil_name")));
                    fam.setVillageOther(cursor.getString(cursor.getColumnIndexOrThrow("village_other")));
                    // The family object carries the joined address and village values; the adapter
                    // reads them back through getFamilyId.
                    ind.setFamilyId(fam);
                    results.add(ind);
                }
            }
        } catch (Exception e) {
            new ErrorLogger(e.getMessage());
        } finally {
            // The cursor is closed whether or not mapping threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Hides the keyboard from the focused view's window. Without a focused view there is no
        // window token and nothing happens.
        InputMethodManager imm =
                (InputMethodManager) MainActivity.getInstance2().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (MainActivity.getInstance2().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(
                    MainActivity.getInstance2().getCurrentFocus().getWindowToken(),
                    0
            );
        }
        return results;
    }

    private AutoCompleteTextView searchInput;
    private Button searchButton;
    private Button addFamilyButton;

    private RecyclerView recyclerView;


    /**
     * Looks up and wires the views from the inflated layout. It must run before onViewCreated,
     * which uses searchInput.
     */
    private void bindViews(View view) {
        recyclerView = view.findViewById(org.daldanex.ncd.anm.R.id.recyclerIndividuals);
        searchButton = view.findViewById(org.daldanex.ncd.anm.R.id.search_search);
        searchButton.setOnClickListener(this::onSearchClick);
        // Replaces the listener set just above
        searchButton.setOnClickListener(this::onSearchButtonClick);

        searchInput = view.findViewById(org.daldanex.ncd.anm.R.id.search_cphmId);
        searchInput.setOnTouchListener(this::onVoiceTouch); // voice input and clear handling
        searchInput.setOnEditorActionListener(this::onSearchEditorAction);
        // Picking an autocomplete suggestion searches right away, without the four-character
        // check.
        searchInput.setOnItemClickListener(this::onItemClick);

        addFamilyButton = view.findViewById(org.daldanex.ncd.anm.R.id.add_new_family_search);
        addFamilyButton.setOnClickListener(this::openAddFamily);
    }
    /**
     * The steps run in order: close the dialog and hide the keyboard, apply the soft delete
     * synchronously on the UI thread, remove the name from the autofill data, then rerun the
     * search with the box text so the list refreshes without the deleted row. Resetting
     * failedPinAttempts gives a fresh count if the rerun again exceeds 99 results.
     */
    private void onDeleteConfirmed(individual individual, DialogInterface dialog, int which) {
        dialog.cancel();
        SessionPrefs.hideKeyboard();
        SQLiteDatabase sqLiteDatabase = MainActivity.getInstance2().getDatabaseHelper().getWritableDb();
        markIndividualDeleted(individual.getId(), sqLiteDatabase);
        ScreeningUtils.deleteAutofillData(individual.getId());
        failedPinAttempts = 0;
        new SearchTask().execute(searchInput.getText().toString());
    }
    private void onSearchClick(View view) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson(
                        "Individual Search",
                        "Search Initiated ",
                        "Button Pressed",
                        ""
                )
        );
        String searchText = searchInput.getText().toString();
        if (searchText == null || searchText.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        } else if (searchText.length() < 4) {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.min_letters), Toast.LENGTH_SHORT).show();
        } else {
            new SearchTask().execute(searchText);
        }
    }
    /**
     * Sends a telemetry event, then validates the input. Empty text shows the one-field message,
     * one to three characters show the minimum-letters message, and four or more start SearchTask.
     * For example "abc" is rejected and "abcd" is searched.
     */
    private void onSearchButtonClick(View view) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson(
                        "Individual Search",
                        "Search Initiated ",
                        "Button Pressed",
                        ""
                )
        );
        String searchText = searchInput.getText().toString();
        if (searchText == null || searchText.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        } else if (searchText.length() < 4) {
            Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.min_letters), Toast.LENGTH_SHORT).show();
        } else {
            new SearchTask().execute(searchText);
        }
    }

    /**
     * Touch handler for the search box's compound drawables, relying on both the left and right
     * drawables being set. A release over the right drawable starts speech recognition, and a
     * touch within the left drawable's width clears the text. Returning true consumes the event;
     * false lets normal editing proceed.
     */
    private boolean onVoiceTouch(View v, MotionEvent event) {
        final int DRAWABLE_RIGHT = 2;
        final int DRAWABLE_LEFT = 0;
        // Index 2 of getCompoundDrawables is the right drawable. The raw screen X is compared with
        // the view's right edge minus the drawable width, and only ACTION_UP counts here.
        if (event.getAction() == MotionEvent.ACTION_UP
                && event.getRawX() >= (searchInput.getRight() - searchInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // queryIntentActivities checks that some activity can recognise speech; the try/catch
            // below still handles a failed launch.
            if (MainActivity.getInstance2().getPackageManager().queryIntentActivities(speechIntent, 0).size() == 0) {
                Toast.makeText(MainActivity.getInstance2(), getString(org.daldanex.ncd.anm.R.string.stt_not_available), Toast.LENGTH_SHORT).show();
            } else {
                speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(org.daldanex.ncd.anm.R.string.pls_say));
                try {
                    // The recognised text comes back through this fragment's onActivityResult
                    // under voiceRequestCode.
                    startActivityForResult(speechIntent, voiceRequestCode);
                    AnalyticsTracker.tracker.track(
                            TelemetrySerializer.buildTelemetryJson(
                                    "Individual Search",
                                    "Voice Search ",
                                    "Voice Recognize",
                                    ""
                            )
                    );
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.getInstance2(), getString(org.daldanex.ncd.anm.R.string.stt_not_available), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        // Tapping the left drawable clears the input
        if (event.getRawX() <= (searchInput.getCompoundDrawables()[DRAWABLE_LEFT].getBounds().width())) {
            searchInput.setText("");
            return true;
        }
        return false;
    }

    /**
     * Reacts only to the keyboard Search action, with the same empty and four-character checks as
     * the button. Other actions return false so default handling runs.
     */
    private boolean onSearchEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean handled = false;
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            String searchText = searchInput.getText().toString();
            if (searchText == null || searchText.isEmpty()) {
                Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.minimumOneField), Toast.LENGTH_SHORT).show();
            } else if (searchText.length() < 4) {
                Toast.makeText(MainActivity.getInstance2(), getResources().getString(org.daldanex.ncd.anm.R.string.min_letters), Toast.LENGTH_SHORT).show();
            } else {
                new SearchTask().execute(searchText);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Value of FOR_SCREEN from the arguments; only "ASHA", in any letter case, changes behaviour.
     */
    String forScreen="";
    /**
     * The suggestion text at the clicked position is searched as it is.
     */
    private void onItemClick(android.widget.AdapterView adapterView, View view, int i, long l) {
        new SearchTask().execute(suggestionAdapter.getItem(i));
    }
    private int defaultState=1;
    /**
     * Backs the autocomplete dropdown. It is created in onViewCreated, so reloadSuggestions has no
     * effect before then.
     */
    ArrayAdapter<String> suggestionAdapter;
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    View rootView;

    /**
     * Fetched in onCreateView; photographDao is read by SearchAdapter's constructor, so no adapter
     * can be built before onCreateView.
     */
    RuntimeExceptionDao<individual,Integer> individualDao;
    RuntimeExceptionDao<id_mgmt,Integer>  idMgmtDao;
    RuntimeExceptionDao<photograph,Integer>  photographDao;
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Inflates the layout, fetches the DAOs from the activity's database helper and binds the
     * views; argument handling waits for onViewCreated.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(org.daldanex.ncd.anm.R.layout.individual_search, container, false);
        individualDao = MainActivity.getInstance2().getDatabaseHelper().getIndividualDao();
        idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();
        photographDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        bindViews(rootView);
        SessionPrefs.hideKeyboard();
        return rootView;
    }

    /**
     * Reloads the autofill names and refills the existing adapter in place, so the attached search
     * box shows the new suggestions.
     */
    public void reloadSuggestions() {
        autofillData = ScreeningUtils.getAutofillNames();
        if (suggestionAdapter != null) {
            suggestionAdapter.clear();
            suggestionAdapter.addAll(autofillData);
            suggestionAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Set from the ASHA argument. It switches the add-family button and the row photo tap from
     * screen 5 to screen 2.
     */
    boolean ashaMode=false;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments nothing is searched and autofillData keeps its current value, so the
        // dropdown may start empty.
        Bundle bundle = getArguments();
        if (bundle != null) {
            forScreen = bundle.getString("FOR_SCREEN");
            // ASHA mode skips the automatic search; any other FOR_SCREEN value, or none, searches
            // SEARCH_CRITERION at once.
            if (forScreen != null && forScreen.equalsIgnoreCase("ASHA")) {
                ashaMode = true;
            } else {
                String key = bundle.getString("SEARCH_CRITERION");
                searchInput.setText(key);
                new SearchTask().execute(key);
            }
            if (bundle.containsKey("AUTOFILL_DATA")) {
                autofillData = (ArrayList<String>) bundle.getSerializable("AUTOFILL_DATA");
            } else {
                autofillData = ScreeningUtils.getAutofillNames();
            }
        }
        // A null list falls back to an empty one. Threshold 1 shows suggestions after a single
        // typed character.
        suggestionAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, autofillData != null ? autofillData : new ArrayList<String>());
        suggestionAdapter.setNotifyOnChange(true);
        suggestionAdapter.notifyDataSetChanged();
        searchInput.setAdapter(suggestionAdapter);
        searchInput.setThreshold(1);
    }


    /**
     * Holds the views of one searchindividual_row; onBindViewHolder fills them.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {
        LinearLayout individualLayout;
        ImageView photoView;
        ImageView deleteView;
        TextView nameView;
        TextView ageView;
        TextView villageView;
        TextView addressView;
        TextView genderView;
        View phoneRow;
        TextView mobileView;
        TextView createdByView;
        TextView aadhaarView;
        Button screeningButton;
        ImageView deleteIcon;
        public SearchViewHolder(View itemView) {
            super(itemView);
            this.individualLayout = (LinearLayout) itemView.findViewById(org.daldanex.ncd.anm.R.id.individualSearchLayout);
            this.photoView = (ImageView) itemView.findViewById(org.daldanex.ncd.anm.R.id.search_indv_photo);
            this.deleteView = (ImageView) itemView.findViewById(org.daldanex.ncd.anm.R.id.search_indv_delete);
            this.nameView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.search_indv_name);
            this.ageView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.age);
            this.villageView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.tv_vilage);
            this.addressView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.search_indv_address);
            this.genderView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.searchindv_gender);
            this.phoneRow = itemView.findViewById(org.daldanex.ncd.anm.R.id.lin2);
            this.mobileView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.searchindv_mobileNo);
            this.createdByView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.search_indv_createdby);
            this.aadhaarView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.tv_aadhar);
            this.screeningButton = (Button) itemView.findViewById(org.daldanex.ncd.anm.R.id.search_result_screening);
            this.deleteIcon = (ImageView) itemView.findViewById(org.daldanex.ncd.anm.R.id.imgDelete);
        }
    }

    /**
     * Binds a list of individuals to rows. It keeps the list reference it was given, so a later
     * SearchTask that replaces the fragment's list only affects adapters that showResults builds
     * afterwards.
     */
    private class SearchAdapter extends RecyclerView.Adapter<SearchViewHolder> {
        List<individual> individuals;
        /**
         * Photo bytes keyed by individual id, loaded once per adapter.
         */
        HashMap<String, byte[]> photoCache = new HashMap<>();
        public SearchAdapter(List<individual> u) {
            this.individuals = u;
            try {
                // One query fetches every type-1 photograph with non-null photo data for the
                // listed individuals, instead of one query per row. If an individual has several,
                // the last one returned replaces the earlier ones in the map.
                List<photograph> photographs = photographDao.queryBuilder().selectColumns("photo", "individual_id")
                        .where()
                        .eq("type", 1)
                        .and()
                        .in("individual_id",u)
                        .and()
                        .isNotNull("photo").query();
                if (photographs != null && photographs.size() > 0) {
                    for (photograph p : photographs) {
                        this.photoCache.put(p.getIndividualId().getId(), p.getPhoto());
                    }
                }
            } catch (SQLException localSQLException) {
                new ErrorLogger(localSQLException.getMessage());
            }
        }
        /**
         * Opens the individual's record with its id and family id, on screen 2 in ASHA mode and on
         * screen 5 otherwise.
         */
        private void openIndividual(String cphmId, String familyId, View view) {
            Bundle params = new Bundle();
            params.putString("cphm_id", cphmId);
            params.putString("family_id", familyId);
            if(ashaMode){
                MainActivity.getInstance2().showScreen(2, params);}
            else {
                MainActivity.getInstance2().showScreen(5, params);}
        }

        /**
         * Always targets screen 5 and adds to_screen "screening", whatever the mode.
         */
        private void openScreening(String cphmId, String familyId, View view) {
            Bundle params = new Bundle();
            params.putString("cphm_id", cphmId);
            params.putString("family_id", familyId);
            params.putString("to_screen", "screening");
            MainActivity.getInstance2().showScreen(5, params);
        }

        /**
         * Fills one row. Rows are recycled, so the text, visibility and listeners set here replace
         * whatever the row showed for an earlier individual.
         */
        @Override
        public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
            individual currentIndividual = this.individuals.get(position);
            final String individualId = currentIndividual.getId();
            final String familyId = currentIndividual.getFamilyId().getId();
            String mobileNo = currentIndividual.getMobileNumber();
            String aadharNo = currentIndividual.getIdNo();
            String gender = currentIndividual.getGenderId();
            String individualName = currentIndividual.getName();
            // Names longer than 15 characters keep their first 12 plus "...", so a 20-character
            // name shows as 15 characters. A non-empty surname gets the same rule and goes on a
            // second line.
            if (individualName.length() > 15) {
                individualName = individualName.substring(0, 12) + "...";
            }
            String lastName = currentIndividual.getSurname() == null ? "" : currentIndividual.getSurname();
            if (!lastName.isEmpty()) {
                if (lastName.length() > 15) {
                    lastName = lastName.substring(0, 12) + "...";
                }
                individualName = individualName + "\n" + lastName;
            }
            String address = currentIndividual.getFamilyId().getAddressDetails();
            // A non-null village_other is shown in place of the joined village name.
            String villageName = currentIndividual.getFamilyId().getVillageOther() == null ? currentIndividual.getFamilyId().getVillageName() : currentIndividual.getFamilyId().getVillageOther();
            holder.villageView.setText(getResources().getString(org.daldanex.ncd.anm.R.string.villageName) + " : " + villageName);
            // Stored bytes are decoded, re-encoded as JPEG at quality 100 and decoded again before
            // display. Without stored bytes, Glide loads a circle-cropped icon chosen by gender:
            // "M", "F", or anything else including null.
            if (this.photoCache != null && this.photoCache.containsKey(individualId) && this.photoCache.get(individualId).length > 0) {
                Bitmap localBitmap = BitmapFactory.decodeByteArray(this.photoCache.get(individualId), 0, this.photoCache.get(individualId).length);
                ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
                localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localByteArrayOutputStream);
                byte[] ab = localByteArrayOutputStream.toByteArray();
                Bitmap localBitmap1 = BitmapFactory.decodeByteArray(ab, 0, ab.length);
                holder.photoView.setImageBitmap(localBitmap1);
            } else {
                switch (gender == null ? "" : gender) {
                    case "M":
                        Glide.with(getActivity()).load(org.daldanex.ncd.anm.R.drawable.icon_male).circleCrop().placeholder(org.daldanex.ncd.anm.R.drawable.add_photo_new).into(holder.photoView);
                        break;
                    case "F":
                        Glide.with(getActivity()).load(org.daldanex.ncd.anm.R.drawable.icon_female).circleCrop().placeholder(org.daldanex.ncd.anm.R.drawable.add_photo_new).into(holder.photoView);
                        break;
                    default:
                        Glide.with(getActivity()).load(org.daldanex.ncd.anm.R.drawable.icon_transgender).circleCrop().placeholder(org.daldanex.ncd.anm.R.drawable.add_photo_new).into(holder.photoView);
                        break;
                }
            }
            if (individualName != null) {
                holder.nameView.setText(individualName);
            }
            holder.ageView.setText(currentIndividual.getApproximateAge() + "");
            if (gender != null && !gender.isEmpty()) {
                holder.genderView.setText(gender);
            } else {
                holder.genderView.setText("");
            }
            if (mobileNo != null && !mobileNo.isEmpty()) {
                holder.mobileView.setText("Ph : " + mobileNo);
                holder.phoneRow.setVisibility(View.VISIBLE);
            } else {
                holder.phoneRow.setVisibility(View.GONE);
            }
            holder.aadhaarView.setText("");
            if (aadharNo != null && !aadharNo.isEmpty()) {
                // The id_type text is parsed as a number and mapped to a FragmentMarker label: 52
                // voter ID, 53 SECC, 54 licence, 55 PAN, 56 NPR. Any other type hides the line.
                int idType = Integer.parseInt(currentIndividual.getIdType());
                holder.aadhaarView.setVisibility(View.VISIBLE);
                if (idType == 52)
                    holder.aadhaarView.setText(FragmentMarker.labelVoterId + ": " + aadharNo);
                else if (idType == 55)
                    holder.aadhaarView.setText(FragmentMarker.labelPan + ": " + aadharNo);
                else if (idType == 54)
                    holder.aadhaarView.setText(FragmentMarker.labelLicense + ": " + aadharNo);
                else if (idType == 56)
                    holder.aadhaarView.setText(FragmentMarker.labelNpr + ": " + aadharNo);
                else if (idType == 53)
                    holder.aadhaarView.setText(FragmentMarker.labelSecc + ": " + aadharNo);
                else
                    holder.aadhaarView.setVisibility(View.GONE);
            } else {
                // Hidden here; a referral line below re-shows it when present.
                holder.aadhaarView.setVisibility(View.GONE);
            }
            String createdBy = currentIndividual.getCreatedUser();
            // Only the text between the first and second hyphen is shown, so "x-name-y" shows
            // "name"; a value without a hyphen is shown whole.
            if (currentIndividual.getCreatedUser().contains("-")) {
                createdBy = currentIndividual.getCreatedUser().split("-")[1];
            }
            holder.createdByView.setText(createdBy);
            if (address != null && !address.isEmpty()) {
                holder.addressView.setVisibility(View.VISIBLE);
                holder.addressView.setText(address);
            }
            holder.deleteView.setContentDescription("searchDelete");
            // Listeners are set again on each bind so a recycled row acts on its current
            // individual.
            holder.photoView.setOnClickListener(view -> openIndividual(individualId, familyId, view));
            holder.screeningButton.setOnClickListener(view -> openScreening(individualId, familyId, view));
            RuntimeExceptionDao<screening, Integer> screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
            RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao = MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao();
            try {
                // Counts this individual's screenings whose workflow action is neither "Screening
                // Initiated" nor "Screening Completed", with both ids looked up by name in
                // ScreeningUtils.workflowActions.
                long screeningListForReferral = screeningDao.queryBuilder()
                        .where()
                        .eq("individual_id", individualId)
                        .and()
                        .ne("workflow_action_id", Integer.parseInt(ScreeningUtils.workflowActions.get("Screening Initiated").getId()))
                        .and()
                        .ne("workflow_action_id", Integer.parseInt(ScreeningUtils.workflowActions.get("Screening Completed").getId()))
                        .countOf();
                // ID rows of type 58 are treated as referral numbers and shown under the health ID
                // label.
                List<id_mgmt> id_mgmts = idMgmtDao.queryBuilder()
                        .where()
                        .eq("individual_id", individualId)
                        .and()
                        .eq("id_type", 58)
                        .query();
                boolean isReferralPresent = id_mgmts.size() > 0;
                boolean isScreeningPending = screeningListForReferral > 0;

                // The first non-empty referral number is added on a new line after any ID text set
                // above. It makes the line visible even if it was hidden there.
                if (isReferralPresent) {
                    String referralNo = "";
                    for (id_mgmt id : id_mgmts) {
                        if (id.getIdNo() != null && !id.getIdNo().isEmpty()) {
                            referralNo = id.getIdNo();
                            break;
                        }
                    }
                    if (!referralNo.isEmpty()) {
                        String aadhaarText = holder.aadhaarView.getText().toString();
                        if (aadhaarText != null && !aadhaarText.isEmpty()) {
                            aadhaarText = aadhaarText + "\n" + FragmentMarker.labelHealthId + ": " + referralNo;
                        } else {
                            aadhaarText = FragmentMarker.labelHealthId + ": " + referralNo;
                        }
                        holder.aadhaarView.setText(aadhaarText);
                        holder.aadhaarView.setVisibility(View.VISIBLE);
                    }
                }
                StringBuilder sb = new StringBuilder();
                sb.append("individualId:");
                sb.append(individualId);
                sb.append(":screeningListForReferral:");
                sb.append(screeningListForReferral);
                // Delete is offered only when there is no type-58 ID row and no counted screening.
                // A count of 1, or a single referral row, hides the icon.
                if (!isReferralPresent && !isScreeningPending) {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

            } catch (SQLException localSQLException3) {
                new ErrorLogger(localSQLException3.getMessage());
            }
            // The click handler is set even while the icon is hidden; it opens the confirmation
            // dialog for this row's individual.
            holder.deleteIcon.setOnClickListener(view -> onDeleteClick(currentIndividual, view));
        }
        @NonNull
        @Override
        public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int x) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(org.daldanex.ncd.anm.R.layout.searchindividual_row, parent, false);
            return new SearchViewHolder(itemView);
        }

        private void onDeleteClick(individual individual, View view) {
            showDeleteDialog(individual);
        }

        @Override
        public int getItemCount() {
            return this.individuals.size();
        }
    }

    ArrayAdapter<String> voiceResultAdapter;

    /**
     * On RESULT_OK the recognised phrases fill a list dialog, and a pick there goes to
     * onSuggestionSelected. Cancelled or failed recognition shows nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == voiceRequestCode) {
            getActivity();
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                voiceResultAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, result);
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                alertDialog.setTitle(getString(org.daldanex.ncd.anm.R.string.select));
                alertDialog.setNegativeButton(getString(org.daldanex.ncd.anm.R.string.cancel_caps),
                        (dialog, id) -> dismissDialog(dialog, id));
                alertDialog.setAdapter(voiceResultAdapter,
                        (dialog, id) -> onSuggestionSelected(dialog, id));
                alertDialog.show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Current search results, replaced by each SearchTask and read whenever a new SearchAdapter is
     * built; starts empty.
     */
    List<individual>  individuals = new ArrayList<>();

}
