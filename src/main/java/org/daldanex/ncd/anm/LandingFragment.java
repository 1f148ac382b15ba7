package org.daldanex.ncd.anm;

import analytics.AnalyticsTracker;
import background.SyncManager;
import logging.ErrorLogger;
import app.sync.SyncListener;
import app.sync.SyncService;
import app.events.TelemetrySerializer;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import app.util2.TxnFixManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LandingFragment extends Fragment implements SyncListener {
    public ProgressDialog syncProgressDialog = null;

    private TextView subcentreView;
    private ProgressDialog loadingDialog;

    private SyncService dbPushService = null;

    /* Search components */
    private Button addFamilyButton;
    private AutoCompleteTextView searchCphmIdInput;
    ArrayAdapter<String> speechResultsAdapter;
    private boolean reRegistrationNeeded = false;
    Bundle arguments = null;

    private static void dismissAndProceed(Dialog dialog, View v) {
        dialog.dismiss();
        TxnFixManager txnFixManager = new TxnFixManager();
        txnFixManager.startTxnFix();
    }

    /* For autofill search */
    private ArrayList<String> autofillData = new ArrayList<>();
    ArrayAdapter<String> autoCompleteAdapter;

    /* Runs the sync in the background; on a certificate error the user is sent to re-registration */
    public class SyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {

            // Cleared on every run so a certificate error from an earlier sync cannot send the
            // user to re-registration again; performSync sets it back to true only when the token
            // call returns exactly "cert_error".
            reRegistrationNeeded = false;
            performSync();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            if (null != syncProgressDialog) {
                syncProgressDialog.dismiss();
                syncProgressDialog = null;
            }

            // Runs on the UI thread after the progress dialog is gone. Marking the install as
            // upgraded and dropping the stored PIN before showing screen 0 makes the user register
            // again rather than retry with the same credentials.
            if (reRegistrationNeeded) {
                SessionPrefs.setBooleanPreference("isUpgraded", true);
                SessionPrefs.removePreference("userPin");

                final Bundle bundle = new Bundle();
                bundle.putBoolean("RE-REGN", true);
                MainActivity.getInstance2().showScreen(0, bundle);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.landing_search, container, false);
        initViews(view);
        return view;
    }

    /* Initialize view with data and events */
    @SuppressLint("SetTextI18n")
    private void initViews(View view) {
        /* App version */
        TextView version = (TextView) view.findViewById(R.ViewIds.version_title);
        /*Command specific changes for landing screen banner*/
        ConstraintLayout command_banner = (ConstraintLayout) view.findViewById(R.ViewIds.llout_landing_image);
        Drawable background = MainActivity.getInstance2().getBackgroundDrawable();
        command_banner.setBackground(background);
        String buildVer = MainActivity.getInstance2().getString(R.string.version) + " 3.4";
        version.setText(buildVer);
        /* Search view */
        addFamilyButton = (Button) view.findViewById(R.ViewIds.add_new_family);
        setupAddFamilyButton();

        Button searchBtn = (Button) view.findViewById(R.ViewIds.search);
        searchBtn.setOnClickListener(this::onSearchClick);

        searchCphmIdInput = (AutoCompleteTextView) view.findViewById(R.ViewIds.search_cphmId);

        searchCphmIdInput.setOnTouchListener(this::handleSearchTouch);

        searchCphmIdInput.setOnEditorActionListener(this::onSearchEditorAction);

        String subCenterTitle = "";
        TextView scanTitle = (TextView) view.findViewById(R.ViewIds.scanmtitle);
        // Role codes 28, 9, 4 and 25 pick their own subcentre label; any other role gets the
        // generic user label.
        switch (SessionPrefs.getIntPreference("healthWorkerRole")) {
            case 28:
                subCenterTitle = U().getString(R.string.landingscr_subcenter_mpw);
                break;
            case 9:
                subCenterTitle = U().getString(R.string.landingscr_subcenter_asha);
                break;
            case 4:
                subCenterTitle = U().getString(R.string.landingscr_subcenter);
                break;
            case 25:
                subCenterTitle = U().getString(R.string.landingscr_subcenter_cho);
                break;
            default:
                subCenterTitle = U().getString(R.string.landingscr_subcenter_user);
                break;
        }
        scanTitle.setText(subCenterTitle);

        TextView districtView = (TextView) view.findViewById(R.ViewIds.district_phc);
        subcentreView = (TextView) view.findViewById(R.ViewIds.subcentre_anm_id);
        String user = ScreeningUtils.getHealthWorker().getName();
        // Only the part after the first "-" in the worker name is shown, for example "12-Asha"
        // shows as "Asha".
        if (user.contains("-")) {
            user = user.substring(user.indexOf("-") + 1); //show only the part after the first "-"
        }
        String subcentre = ScreeningUtils.getSubcenter().getName();

        String subCenterName = ScreeningUtils.getSubcenter().getPhcId().getName();

        districtView.setText(" " + ScreeningUtils.getDistrict().getName() + " / " + subCenterName);
        subcentreView.setText(" " + subcentre + " / " + user);
    }

    /* Start the search layout and store the value if any in arguments */
    private void performSearch(boolean fromAutoComplete) {
        String searchInputValue = searchCphmIdInput.getText().toString();

        if (searchInputValue == null || searchInputValue.isEmpty()) {
            Toast.makeText(MainActivity.getInstance2(), U().getString(R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        } else if ((searchInputValue.length() < 4) && !fromAutoComplete) {
            Toast.makeText(MainActivity.getInstance2(), U().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("SEARCH_CRITERION", searchInputValue);
            // The full autofill list goes with the search so the results screen can use the same
            // cached values.
            bundle.putSerializable("AUTOFILL_DATA", autofillData);
            MainActivity.getInstance2().showScreen(4, bundle);
        }
    }

    private static void dismissSpeechDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissSyncReminder(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void showSyncStatusDialog(boolean isError, String errMessage) {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        if (!dialog.isShowing()) {
            dialog.setContentView(R.layout.popup_message_sync_status);
            TextView title = (TextView) dialog.findViewById(R.ViewIds.cphm_gen_title);
            TextView message = (TextView) dialog.findViewById(R.ViewIds.cphm_gen_message_value);
            Button okBtn = (Button) dialog.findViewById(R.ViewIds.button_cphm_gen_message);
            Button fixTxnBtn = (Button) dialog.findViewById(R.ViewIds.button_cphm_txn_fix);
            title.setText(MainActivity.getInstance2().getString(R.string.sync_status));

            if (isError) {
                MainActivity.getInstance2().menu.findItem(R.ViewIds.menu_sync).setIcon(R.drawable.sync_status_failed);
                // A device clock error is shown as a translated message; other errors are shown
                // with their "server_error" and "client_error" markers taken out.
                if (errMessage.contains("Invalid Device time")) {
                    message.setText(MainActivity.getInstance2().getString(R.string.device_time_is_incorrect) + "\t" + MainActivity.getInstance2().getString(R.string.please_reset_device_time_to_current_time));
                } else {
                    message.setText(errMessage.replaceAll("server_error", "").replaceAll("client_error", ""));
                }
            } else {
                // Only a successful sync records an end time, updates the menu icon and incentive
                // item, and tells ScreeningUtils that sync finished.
                SessionPrefs.setStringPreference("syncEndTime", String.valueOf(System.currentTimeMillis()));
                message.setText(MainActivity.getInstance2().getString(R.string.sync_success));
                MainActivity.getInstance2().menu.findItem(R.ViewIds.menu_sync).setIcon(R.drawable.sync_status_success);

                MainActivity.getInstance2().updateIncentiveItem();
                ScreeningUtils.deleteOldSyncRecords();
            }
            okBtn.setOnClickListener(view -> dismissDialog(dialog, view));

            fixTxnBtn.setOnClickListener(view -> LandingFragment.dismissAndProceed(dialog, view));

            // The fix button stays hidden unless a default transaction error has been recorded and
            // the fix menu has not been turned off.
            if (SessionPrefs.getBooleanPreference("defaultTxnError") && !SessionPrefs.getBooleanPreference("hide_txn_fix_menu")) {
                fixTxnBtn.setVisibility(View.VISIBLE);
            }

            dialog.show();
            MainActivity.getInstance2().refreshSyncStatus();
        }

    }

    /**
     * Where the user searches with phonetics of the name and speaks,
     * the search bar will populate with the results user has spoken
     *
     * @param searchInput The touched view
     * @return true if the user clicked on the mic icon to do a phonetic search
     */
    private boolean handleSearchTouch(View searchInput, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            AutoCompleteTextView cphmInputView = searchCphmIdInput;
            // Index 2 of getCompoundDrawables is the right-hand drawable. A lift inside its width
            // from the right edge counts as a mic tap, and returning true consumes the touch so
            // the field does not take it as normal input. This assumes the field always has a
            // right drawable set.
            if (event.getRawX() >= (cphmInputView.getRight() - cphmInputView.getCompoundDrawables()[2].getBounds().width())) {
                PackageManager pm = MainActivity.getInstance2().getPackageManager();
                List<ResolveInfo> activities = pm.queryIntentActivities(
                        new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
                // With no speech recognizer installed, the user gets a message instead of an
                // intent that cannot be resolved.
                if (activities.size() == 0) {
                    Toast.makeText(MainActivity.getInstance2(),
                            a0(R.string.stt_not_available),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent voiceIntent = new Intent(
                            RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    voiceIntent
                            .putExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                            a0(R.string.pls_say));
                    try {
                        // Request code 1234 must match the check in onActivityResult.
                        U1(voiceIntent, 1234);
                        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Search",
                                "Voice Search ", "Voice Recognize", ""));
                    } catch (ActivityNotFoundException a) {
                        Toast.makeText(MainActivity.getInstance2(), a0(R.string.stt_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch(false);
            return true;
        }
        return false;
    }

    private void onSearchClick(View view) {
        performSearch(false);
    }

    private static void onAddFamilyClick(View view) {
        MainActivity.getInstance2().showScreen(5, null);
    }

    private void setupAddFamilyButton() {
        addFamilyButton.setOnClickListener(LandingFragment::onAddFamilyClick);
    }

    /* Performs some basic setup for autofill data and auto complete adapter */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        SyncManager.getInstance().start();
        ScreeningUtils.initSearchCache();

        // Cached autofill data is used only once the search cache is flagged as loaded; before
        // that the adapter starts with an empty list, and refreshAutofillData fills it later.
        if (SessionPrefs.getBooleanPreference("searchCacheLoaded")) {
            autofillData = ScreeningUtils.getAutofillNames();
        }

        autoCompleteAdapter = new ArrayAdapter<>(A(), android.R.layout.simple_list_item_1, autofillData);
        searchCphmIdInput.setAdapter(autoCompleteAdapter);
        // A threshold of 1 shows suggestions after the first character typed.
        searchCphmIdInput.setThreshold(1);

        searchCphmIdInput.setOnItemClickListener(this::onSearchItemClick);

        autoCompleteAdapter.setNotifyOnChange(true);
        autoCompleteAdapter.notifyDataSetChanged();
    }

    private void onSearchItemClick(AdapterView<?> av, View item, int index, long id) {
        performSearch(true);
    }

    /* Refreshes autocomplete data */
    public void refreshAutofillData() {
        autofillData = ScreeningUtils.getAutofillNames();

        if (null != autoCompleteAdapter) {
            // The adapter keeps its own backing list, so the new data is copied in rather than
            // swapping the field's reference. The null check covers calls made before
            // onViewCreated has built the adapter.
            autoCompleteAdapter.clear();
            autoCompleteAdapter.addAll(autofillData);
            autoCompleteAdapter.notifyDataSetChanged();
        }
    }

    public void showSyncReminder() {
        Long lastSyncTime = SessionPrefs.getLongPreference("lastSyncTime");
        Long currentTime = System.currentTimeMillis();
        // The reminder shows when the last sync did not succeed or is older than three days: 3 *
        // 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int.
        if (!SessionPrefs.getBooleanPreference("syncStatus") || (currentTime - lastSyncTime > (3 * 24 * 60 * 60 * 1000))) {
            long lastSyncTimeMillis = SessionPrefs.getLongPreference("lastSyncTime");
            // The "aa" pattern gives an AM/PM marker with the 12-hour "hh", for example
            // "05-03-2024 02:30 PM"; Locale.US keeps digits and marker in a fixed form.
            SimpleDateFormat sfd2 = new SimpleDateFormat("dd-MM-yyyy hh:mm aa", Locale.US);
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(lastSyncTimeMillis);
            String lastSyncTime2 = sfd2.format(cal2.getTime());

            final Dialog dialog_message_sync = new Dialog(MainActivity.getInstance2());
            dialog_message_sync.setContentView(R.layout.popup_message_sync);
            dialog_message_sync.setCancelable(true);
            TextView textView_PopUp_message_sync = dialog_message_sync.findViewById(R.ViewIds.cphm_gen_message_value);
            String sync_not_completed = MainActivity.getInstance2().getString(R.string.sync_not_completed) + " " + lastSyncTime2 + " " + MainActivity.getInstance2().getString(R.string.sync_not_completed_suffix);
            textView_PopUp_message_sync.setText(sync_not_completed);
            textView_PopUp_message_sync.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.black));

            Button updatebtn_syncnow = (Button) dialog_message_sync.findViewById(R.ViewIds.button_syncnow);
            Button updatebtn_sync_cancel = (Button) dialog_message_sync.findViewById(R.ViewIds.button_sync_cancel);
            TextView syncTitle = (TextView) dialog_message_sync.findViewById(R.ViewIds.cphm_gen_title);
            syncTitle.setText(R.string.sync_details);
            updatebtn_syncnow.setOnClickListener((view) -> onSyncNowClicked(dialog_message_sync, view));
            updatebtn_sync_cancel.setOnClickListener((view) -> LandingFragment.dismissSyncReminder(dialog_message_sync, view));
            dialog_message_sync.show();
        }
    }


    private void onSyncNowClicked(Dialog dialogMessageSync, View view) {
        dialogMessageSync.dismiss();
        if (ScreeningUtils.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            startSync();
        } else {
            ScreeningUtils.showNoNetworkDialog(MainActivity.getInstance2());
        }
    }

    /* Starts the sync when the network is available; results come back through onSyncError */
    public void onSyncRequested() {
        if (ScreeningUtils.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            /* Set the sync start time in session */
            SessionPrefs.setStringPreference("syncStartTime", String.valueOf(System.currentTimeMillis()));
            startSync();
        } else {
            ScreeningUtils.showNoNetworkDialog(MainActivity.getInstance2());
        }
    }

    /* Prepare and start the sync Task*/
    private void startSync() {
        syncProgressDialog = ProgressDialog.show(MainActivity.getInstance2(),
                MainActivity.getInstance2().getResources().getString(R.string.syncdata),
                MainActivity.getInstance2().getResources().getString(R.string.sync_in_progress_new));
        syncProgressDialog.setCancelable(false);
        syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        SyncTask syncTask = new SyncTask();
        syncTask.execute();
    }

    /* Upload and Fetch the sync data from the server */
    private void performSync() {

        // The service is built once and reused, so it keeps the progress dialog it was first
        // given; startSync makes a new dialog on each run, and this class dismisses its own
        // current field rather than the one held by the service.
        if (null == dbPushService) {
            dbPushService = new SyncService(syncProgressDialog, MainActivity.getInstance2());
            dbPushService.setListener(this);
        }

        try {
            // Thread Sleep to display the dialog to show
            Thread.sleep(100);
            //  Fetching Token from server
        } catch (Exception e) {
            new ErrorLogger("Thread Exception Landing dbPushService",e);
        }
        String syncTokenResult = dbPushService.generateSyncToken(MainActivity.getInstance2().getAnmId());
        // Only the exact string "cert_error" leads to re-registration; any other result containing
        // "error" goes to onSyncError, and everything else counts as a valid token.
        if (syncTokenResult.equals("cert_error")) {
            reRegistrationNeeded = true;
        } else if (!syncTokenResult.contains("error")) {

            // The FCM token is pushed only until one push succeeds. A response without
            // "server_error" sets the flag even if it then fails to parse as a JSON array, so
            // channel subscription is not retried on later syncs.
            if(!SessionPrefs.getBooleanPreference("fcm_registration")) {
                String fcmRegResponse = dbPushService.pushFcmToken(MainActivity.getInstance2().getAnmId());
                if (!fcmRegResponse.contains("server_error")) {
                    SessionPrefs.setBooleanPreference("fcm_registration", true);
                    try {
                        JSONArray jsonArray = new JSONArray(fcmRegResponse);
                        MainActivity.getInstance2().subscribeFcmChannels(jsonArray);

                    } catch (JSONException j) {
                        new ErrorLogger("JSON Exception fcmResponse", j);
                    }
                }
                // Upload starts whether or not the FCM push worked, so a failed push never blocks
                // the sync itself.
                dbPushService.startUploadSync("M");
            } else {
                dbPushService.startUploadSync("M");
            }
        } else {
            // Runs on the background thread; onSyncError posts its dialog through runOnUiThread
            // for this reason.
            onSyncError(true, syncTokenResult);
        }
    }

    @Override
    public void y0(Bundle savedInstanceState) {
        // The arguments are read before the superclass call so they are already set for the rest
        // of creation.
        arguments = this.y();
        super.y0(savedInstanceState);
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);

    }

    /* User clicks on the search button and the results comes as suggestion as dialog that has
    the list of spoken text, and click on any text prefills the AutoCompleteSearchTextView  */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            t();
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> textMatchList = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Each spoken result is offered in a picker instead of being searched straight
                // away, so the user picks the right phonetic match.
                if (textMatchList.size() > 0) {
                    speechResultsAdapter = new ArrayAdapter<String>(A(), android.R.layout.simple_list_item_1, textMatchList);
                    AlertDialog.Builder builder = new AlertDialog.Builder(A());
                    builder.setTitle(a0(R.string.select));
                    builder.setNegativeButton(a0(R.string.cancel_caps), (dialog, which) -> LandingFragment.dismissSpeechDialog(dialog, which));
                    builder.setAdapter(speechResultsAdapter, (dialog, which) -> onSuggestionSelected(dialog, which));
                    builder.show();
                }

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onSuggestionSelected(DialogInterface dialog, int which) {
        // The same 4-character minimum as typed search. A shorter pick is placed in the field so
        // the user can add to it.
        if (speechResultsAdapter.getItem(which).length() >= 4) {
            Bundle B = new Bundle();
            B.putString("SEARCH_CRITERION", speechResultsAdapter.getItem(which));
            MainActivity.getInstance2().showScreen(4, B);
        } else {
            searchCphmIdInput.setText(speechResultsAdapter.getItem(which));
            Toast.makeText(MainActivity.getInstance2(), U().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void Y0(Bundle outState) {
        super.Y0(outState);
    }

    @Override
    public void onSyncError(boolean syncStatus, String errMsg) {

        if (null != syncProgressDialog) {
            syncProgressDialog.dismiss();
            syncProgressDialog = null;
        }

        if (null != this.loadingDialog) {
            this.loadingDialog.dismiss();
        }

        // showSyncStatusDialog builds views and may be reached from the background sync thread, so
        // it is posted to the UI thread.
        MainActivity.getInstance2().runOnUiThread(() -> showSyncStatusDialog(syncStatus, errMsg));
    }
}
