/*
 * Runs the login screen from first device registration with an OTP through routine PIN login and
 * password re-entry after seven days, plus PIN and password resets, and then starts a data sync
 * before moving to the home screens. Views are bound once in setupViews. Text watchers reveal
 * fields one step at a time and call setLoginEnabled. The login button's single listener picks a
 * path from resetPasswordMode, resetPinMode, the stored-user list and SessionPrefs flags such as
 * isUpgraded and syncStatusLogin. Network work runs in LoginTask, OtpTask and SyncTask, or through
 * SyncService and SyncStarter callbacks, which report back through progressDialog, waitDialog,
 * SyncCallbacks and the SyncListener method onSyncFinished. State shared between steps lives in
 * userKey, scKey, captchaText, the wrong-attempt counters and preferences that persist across
 * launches.
 */
package app.login;

import app.sync.SyncListener;
import app.sync.SyncService;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.events.TelemetrySerializer;

import app.util2.CaptchaGenerator;
import app.util2.DebouncedClickListener;
import app.util2.DialogUtils;
import app.util2.FontLoader;
import app.util2.InputValidator;
import app.util2.NotificationPrefs;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import util.SyncStarter;

import repository.LoginRepository;
import viewmodel.LoginViewModel;
import factory.LoginViewModelFactory;
import app.api.ApiClient;
import app.searchcache.SearchCacheDaoImpl;
import reporting.CrashReporter;
import analytics.AnalyticsTracker;
import logging.ErrorLogger;
import syncapi.SessionConfig;
import syncapi.SyncCallbacks;
import background.SyncManager;
import keystore.KeyStoreManager;
import keystore.OtpEncryptor;
import keystore.RequestSigner;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SyncListener so that SyncService can call onSyncFinished; startSync registers this
 * fragment through setListener(this).
 */
public class LoginFragment extends Fragment implements SyncListener {
    /**
     * Static, so every instance shares it. It is assigned in onCreateView and again in
     * saveUserCredentials after the database is re-keyed and reopened, so that later queries use
     * the DAO from the reopened database.
     */
    private static RuntimeExceptionDao<lc_user, Integer> userDao;
    private static final String TAG = "t";
    /**
     * Set to true in startSync. It goes back to false whenever a non-null progressDialog is
     * dismissed after a sync, in SyncTask.onPostExecute or in onSyncFinished; being public static,
     * it can be read outside this fragment.
     */
    public static boolean syncInProgress;
    /**
     * Captured in onCreate. goToHome reads it for a notification flag and then replaces it with a
     * copy that has the flag cleared, so a notification opens its screen only once.
     */
    Bundle arguments;
    ArrayAdapter<CharSequence> stateAdapter;
    ArrayAdapter<CharSequence> languageAdapter;
    /**
     * Filled in renderCaptcha from the image view's measured size. Both stay zero until layout has
     * run, which is why regenerateCaptcha posts the render instead of calling it directly.
     */
    private int captchaHeight;
    private int captchaWidth;
    /**
     * Spinner dialog created by showProgress and handed to each SyncService. The tasks and sync
     * callbacks dismiss it, and the null checks around it cover paths where it was never created
     * or was already cleared.
     */
    public ProgressDialog progressDialog;
    Button loginButton;
    /**
     * Static values read here but not written. rcValue is compared with the rc a verification
     * response returns, and ivKey is used with the AES key to sign rcValue in submitRegistration.
     */
    public static String rcValue;
    public static String ivKey;
    /**
     * Comes from the stored user's subcenter id, the SCKey preference or the location field of a
     * verified registration reply. It is sent with OTP requests and with the download sync.
     */
    private String scKey = "";
    /**
     * Built as state key, a hyphen and the user id; for example state key "AB" and user "1234"
     * give "AB-1234". loadSavedUser and LoginTask split it on the hyphen to get both parts back.
     */
    private String userKey = "";
    /**
     * Holds the response text of a server sync that completed without success. SyncTask later
     * sends it as "M-" plus this text when it runs the download sync.
     */
    private String syncStatus = "";
    /**
     * Stored users: the unlocked rows at setup, re-queried by userKey after a sync. A non-empty
     * list is what the click, OTP and button-state logic treat as an already registered device.
     */
    List<lc_user> userList;
    private TextView stateStar;
    private TextView userIdStar;
    private TextView passwordStar;
    private TextView captchaStar;
    private TextView welcomeText;
    private TextView appPurposeText;
    private TextView getOtpText;
    private TextView forgotPinText;
    private TextView forgotPasswordText;
    private TextView passwordLabel;
    private TextView passwordTitle;
    private TextView newPasswordMessage;
    private TextView resetPinMessage;
    private TextView captchaLabel;
    private TextView goBackText;
    private TextView userIdLabel;
    private TextView stateLabel;
    private Spinner languageSpinner;
    private Spinner stateSpinner;
    private ImageView deviceIdView;
    private ImageView manualLoginView;
    private ImageView captchaImage;
    private Dialog waitDialog;
    private ProgressBar progressBar;
    private TextView progressMessage;
    private LoginViewModel viewModel;
    /**
     * Set once a server sync completes without success. It switches SyncTask from the upload
     * branch to the download branch and stops SyncTask's onPostExecute from completing the login
     * itself.
     */
    private boolean dataDownloaded;
    /**
     * True while the 30-second timer runs. The captcha watcher keeps the OTP link dimmed and
     * disabled while it is set, even after six captcha characters.
     */
    private boolean otpCooldown = false;
    /**
     * Starts a 30,000 ms timer that ticks every 1,000 ms. Ticks keep otpCooldown true, and
     * onFinish clears it and restores the OTP link to enabled at full opacity. Only onTermsAgreed
     * starts it, so it covers the first OTP sent during registration.
     */
    private void startOtpCooldown() {
        new CountDownTimer(30_000, 1_000) { /* 30 seconds */
            public void onTick(long millis) {
                otpCooldown = true;
            }
            public void onFinish() {
                otpCooldown = false;
                getOtpText.setEnabled(true);
                getOtpText.setAlpha(1f);
            }
        }.start();
    }

    /**
     * Opened from the OTP link when there is no stored user. The dialog cannot be cancelled, so
     * the user must choose agree or disagree, and each choice is tracked before it acts.
     */
    private void showTermsDialog() {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Terms and condition", "first time login process", "Terms and condition screen shown", "")
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(getResources().getString(R.string.terms_and_condition_title))
                .setMessage(getResources().getString(R.string.terms_and_condition))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.agree), (dialog, which) -> onTermsAgreed(dialog, which))
                .setNegativeButton(getResources().getString(R.string.disagree), (dialog, which) -> onTermsDeclined(dialog, which));
        Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setLayout(1000, 700);
        dialog.show();
    }

    /**
     * Agreeing closes the dialog, starts the OTP cooldown and builds userKey from the selected
     * state's key and the typed user id, then registers the device. In registration mode the
     * password field holds the mobile number, so the SHA-256 hex passed to LoginTask is the hash
     * of that number.
     */
    private void onTermsAgreed(DialogInterface dialog, int which) {
        dialog.cancel();

        startOtpCooldown();

        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Terms and condition", "accept", "Button Pressed", "")
        );

        // The state key array is indexed by the spinner position. It must therefore stay in the
        // same order as the state_names array that fills the spinner.
        userKey = ScreeningUtils.getArrayItem(requireActivity(), R.array.state_names_key,
                stateSpinner.getSelectedItemPosition())
                + "-" + userNameInput.getText().toString();
        startLogin(keystore.KeyStoreManager.getInstance()
                .sha256Hex(passwordInput.getText().toString()));
    }

    /**
     * Disagreeing resets the form to its first step. The state goes back to the placeholder at
     * position 0, which lets the spinner listener disable the user id when the selection changes.
     * User id, password and captcha are cleared, the default-password block is hidden and a new
     * captcha is drawn.
     */
    private void onTermsDeclined(DialogInterface dialog, int which) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Terms and condition", "Disagree", "Button Pressed", "")
        );
        stateSpinner.setSelection(0);
        Objects.requireNonNull(userNameInput.getText()).clear();
        clearCredentials();
        defaultPasswordLayout.setVisibility(View.GONE);
        dialog.cancel();
        regenerateCaptcha();
    }

    /**
     * Shows the blocking spinner first, so LoginTask has a dialog to dismiss in onPostExecute.
     * params[0] is userKey and params[1] is the password hash.
     */
    private void startLogin(String passwordHash) {
        showProgress();
        new LoginTask().execute(new String[]{userKey, passwordHash});
    }

    /**
     * Handles SyncService's result on the UI thread. On success only a status dialog is shown,
     * with the server_error and client_error markers stripped from the message. On failure the
     * search cache is built once, guarded by the searchCacheLoaded flag, and its LiveData drives
     * onSyncProgress; if the cache is already loaded, the no-argument onSyncFinished completes the
     * login.
     */
    private void showSyncResult(boolean success, String message) {
        if (success) {
            Dialog builder = new Dialog(MainActivity.getInstance2());
            builder.setContentView(R.layout.popup_message_sync_status);
            TextView titleView = builder.findViewById(R.id.cphm_gen_title);
            TextView messageValue = builder.findViewById(R.id.cphm_gen_message_value);
            Button button = builder.findViewById(R.id.button_cphm_gen_message);
            titleView.setText(MainActivity.getInstance2().getString(R.string.sync_status));
            messageValue.setTextColor(MainActivity.getInstance2().getResources().getColor(R.color.tab_bar_color));
            // replaceAll takes a regex, but these markers contain no regex metacharacters, so they
            // are removed literally. For example "server_errorTimeout" is shown as "Timeout".
            String cleanMessage = message.replaceAll("server_error", "").replaceAll("client_error", "");
            messageValue.setText(cleanMessage);
            button.setOnClickListener(v -> dismissResultDialog(builder, v));
            builder.show();
        } else {
            if (!SessionPrefs.getBooleanPreference("searchCacheLoaded")) {
                getLoginViewModel().loadSearchCache(ScreeningUtils.getCurrentUser());
            } else {
                onSyncFinished();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. getArguments only returns the bundle set on
        // the fragment, so this order does not change the value.
        arguments = getArguments();
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the view model on first use only. This keeps the search-cache observer registration
     * in initViewModel to a single call.
     */
    private LoginViewModel getLoginViewModel() {
        if (viewModel == null) {
            initViewModel();
        }
        return viewModel;
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the hosting activity. The role
     * label fills the header's placeholder and every placeholder of the message.
     */
    private void showUninstallDialog(String roleName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setTitle(getContext().getString(R.string.uninstall_old_header, roleName));
        alertDialogBuilder.setMessage(getContext().getString(R.string.uninstall_old_message, roleName, roleName, roleName, roleName, roleName, roleName, roleName, roleName, roleName, roleName, roleName));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, id) -> finishAfterDismiss(dialog, id));
        alertDialogBuilder.show();
    }

    private void finishAfterDismiss(DialogInterface dialog, int id) {
        dialog.dismiss();
        requireActivity().finish();
    }

    /**
     * Runs the sync for an already stored user off the UI thread. Before any server sync has
     * completed, it uploads local data behind the spinner and completes the login afterwards. Once
     * dataDownloaded is set, it runs the download sync, moves the wait-dialog bar to 96%, and its
     * onPostExecute does nothing further.
     */
    public class SyncTask extends AsyncTask<SyncService, Void, Void> {
        @Override
        protected Void doInBackground(SyncService... params) {
            // params[0] is the SyncService built in startSync, which already has this fragment set
            // as its listener.
            if (!dataDownloaded)
                params[0].startUploadSync("M");
            else
                params[0].runDownloadSync(userKey, scKey, "M-" + syncStatus, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (!dataDownloaded) {
                if (progressDialog != null) {
                    syncInProgress = false;
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                completeLogin();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!dataDownloaded) {
                showProgress();
            } else {
                // The bar and message belong to the wait dialog from startServerSync. That dialog
                // exists here because dataDownloaded is set only inside that method's completion
                // callback.
                progressBar.setProgress(96);
                progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getResources().getString(R.string.almost_done), 96));
            }
        }
    }

    /**
     * Maps a sync error code to a dialog by its leading decimal digit. Codes starting with 1 are
     * server errors with a message per code, and codes starting with 2 other than 2000 are
     * application errors, with 2094 shown as server busy. All others, including 2000, 0 and
     * negative codes, get the combined server/application message. For example 1007 shows the
     * parallel-threshold text and 1011 the contact-admin text; the code is always passed as the
     * sub-message.
     */
    private void showSyncError(int errorCode) {
        if (String.valueOf(errorCode).startsWith("1")) {
            if (errorCode == 1007) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.parallel_threshold_reach_exception), String.valueOf(errorCode));
            } else if (errorCode == 1001) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.user_not_eligible_exception), String.valueOf(errorCode));
            } else if (errorCode == 1010) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.io_exception), String.valueOf(errorCode));
            } else if (errorCode == 1008) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.invalid_sync_identifier), String.valueOf(errorCode));
            } else if (errorCode == 1009) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.user_not_found_exception), String.valueOf(errorCode));
            } else if (errorCode == 1003) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.call_to_security_service_failed), String.valueOf(errorCode));
            } else if (errorCode == 1004) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.error_occurred_server), String.valueOf(errorCode));
            } else if (errorCode == 1006) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.error_occurred_server), String.valueOf(errorCode));
            } else if (errorCode == 1002) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.app_version_not_supported), String.valueOf(errorCode));
            } else if (errorCode == 1005) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.default_server_error), String.valueOf(errorCode));
            } else if (errorCode == 1000) {
                showErrorDialog(getString(R.string.server_error), getString(R.string.default_server_error), String.valueOf(errorCode));
            } else {
                showErrorDialog(getString(R.string.server_error), getString(R.string.contact_admin), String.valueOf(errorCode));
            }
        } else if (String.valueOf(errorCode).startsWith("2") && errorCode != 2000) {
            // The prefix test is on the decimal text, so 2 and 20 also count as application
            // errors, while 2000 falls to the last branch.
            if (errorCode == 2094) {
                showErrorDialog(getString(R.string.sync_status), getString(R.string.server_busy), String.valueOf(errorCode));
            } else {
                showErrorDialog(getString(R.string.application_error), getString(R.string.error_occurred_application), String.valueOf(errorCode));
            }
        } else {
            showErrorDialog(getString(R.string.server_application_error), getString(R.string.error_occurred_server_application), String.valueOf(errorCode));
        }
    }

    /**
     * Entry point for every sync after login. It sets syncInProgress, builds a SyncService that
     * reports back to this fragment, and first gets a sync token for userKey. A cert_error answer
     * flags the app as upgraded and reopens screen 0 with RE-REGN, so registration starts over.
     */
    private void startSync() {
        if (!ScreeningUtils.isNetworkAvailable(getContext())) {
            showErrorDialog(getString(R.string.network_error), getString(R.string.no_internet_connection), "");
            return;
        }

        syncInProgress = true;
        final SyncService syncService = new SyncService(progressDialog, requireActivity());
        syncService.setListener(this);
        try {
            String featureResponse = syncService.generateSyncToken(userKey);
            if (featureResponse.equals("cert_error")) {
                SessionPrefs.setBooleanPreference("isUpgraded", true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("RE-REGN", true);
                MainActivity.getInstance2().showScreen(0, bundle);
            } else if (!featureResponse.contains("error")) {
                // Any other answer containing "error" takes neither branch. A stored user with
                // ftsSyncStatus set syncs through SyncTask; otherwise the server sync with its
                // wait dialog runs.
                if (userList != null && userList.size() > 0 && SessionPrefs.getBooleanPreference("ftsSyncStatus"))
                    new SyncTask().execute(syncService);
                else
                    startServerSync();
            }
        } catch (Exception exception) {
            // Exceptions from the token call or from starting the task are only passed to
            // ErrorLogger.
            new ErrorLogger("Exception ", exception);
        }
    }

    /**
     * Runs the first full sync through SyncStarter with a callback object. The wait dialog is
     * created before the callbacks, so progressBar and progressMessage exist when onSyncStarted
     * and onProgress write to them. A failure re-enables login and shows the mapped error.
     * Completion either finishes the login or, when not successful, chains into startSync for the
     * download pass.
     */
    private void startServerSync() {
        showWaitDialog();

        SyncCallbacks listener = new SyncCallbacks() {
            @Override
            public void onSyncStarted() {
                // The login button stays disabled until onSyncFailed, or the success branch of
                // onSyncComplete, re-enables it.
                setLoginEnabled(false);
                progressMessage.setText(R.string.connecting_to_server);
            }

            @Override
            public void onSyncFailed(String errorMessage, int errorCode) {
                setLoginEnabled(true);
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
                showSyncError(errorCode);
            }

            // Swaps the bar's drawable to show whether data is arriving over a WebSocket or
            // through plain API calls.
            @Override
            public void onConnectionModeChanged(boolean isWebSocketActive) {
                if (isWebSocketActive) {
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_for_websocket));
                } else {
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.progress_bar_for_api));
                }
            }

            // buildAuthHeader returns two values joined by "@". The part before the first "@"
            // becomes Authorization and the next part becomes Date. The user id is rebuilt from
            // the stateKey and userName preferences, not taken from userKey.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new java.util.HashMap<>();
                String authHeader = ScreeningUtils.buildAuthHeader(SessionPrefs.getStringPreference("stateKey") + "-" + SessionPrefs.getStringPreference("userName"));
                String[] parts = authHeader.split("@");
                headers.put("Authorization", parts[0]);
                headers.put("Date", parts[1]);
                return headers;
            }

            // The incoming message is replaced by a fixed text for the step reached: 40 and above
            // reads downloading, 20–39 data prepared, 10–19 request initiated, and below 10 the
            // caller's message is kept. For example, progress 25 shows the data-prepared text with
            // 25%.
            @Override
            public void onProgress(int progress, String message) {
                progressBar.setProgress(progress);
                if (progress >= 40)
                    message = getString(R.string.downloading_the_data);
                else if (progress >= 20)
                    message = getString(R.string.data_prepared);
                else if (progress >= 10)
                    message = getString(R.string.request_initiated);
                progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, message, progress));
            }

            // Reaching here means the data arrived, so the bar jumps to 95% and transaction
            // numbers are checked with a new SyncService and dialog. The user row is then
            // re-queried by userKey. With no row, the wait dialog closes and the user is asked to
            // clear storage.
            @Override
            public void onSyncComplete(boolean success, String responseText) {
                progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getString(R.string.data_downloaded_successfully), 95));
                progressBar.setProgress(95);

                new SyncService(new ProgressDialog(getContext()), getContext()).verifyTxnNumbers(userKey);
                userList = userDao.queryForEq("id", userKey);

                if (userList != null && userList.size() > 0) {
                    MainActivity.getInstance2().onLoginSuccess(userKey);
                    if (success) {
                        // The first sync is done: completeLogin goes home instead of back to login.
                        SessionPrefs.setBooleanPreference("syncStatusLogin", true);
                        setLoginEnabled(true);
                        if (waitDialog != null) {
                            waitDialog.dismiss();
                        }
                        completeLogin();
                    } else {
                        // A result without success still carries data. The response text is kept
                        // for SyncTask's download pass, and startSync runs again with
                        // dataDownloaded set.
                        dataDownloaded = true;
                        syncStatus = responseText;
                        startSync();
                    }
                } else {
                    waitDialog.dismiss();
                    showErrorDialog(getString(R.string.server_error), getString(R.string.clear_storage), "");
                }
            }

            // Builds the request from saved preferences: stateKey as the stateCode metadata, SCKey
            // as the single id in scIds, the writable database, and a Retrofit client for the base
            // URL, with "3.4" and "production" passed as given. Long.valueOf throws
            // NumberFormatException if SCKey is empty or not a number.
            @Override
            public SessionConfig getSessionConfig() {
                Map<String, String> metadata = new HashMap<>();
                metadata.put("stateCode", SessionPrefs.getStringPreference("stateKey"));

                List<Long> scIds = new ArrayList<>();
                scIds.add(Long.valueOf(SessionPrefs.getStringPreference("SCKey")));

                return new SessionConfig.SyncRequestBuilder(
                        requireContext(),
                        MainActivity.getInstance2(),
                        App.getInstance().getBaseUrl(),
                        metadata,
                        SessionPrefs.getStringPreference("stateKey") + "-" + SessionPrefs.getStringPreference("userName"),
                        scIds,
                        MainActivity.getInstance2().getDatabaseHelper().getWritableDb(),
                        new ApiClient(App.getInstance().getBaseUrl()).provideRetrofit(),
                        "3.4",
                        "production"
                ).build();
            }
        };

        if (ScreeningUtils.isNetworkAvailable(requireContext())) {
            SyncStarter starter = new SyncStarter(listener);
            starter.startSync();
        } else {
            showErrorDialog(getString(R.string.network_error), getString(R.string.no_internet_connection), "");
        }
    }


    private static void dismissResultDialog(Dialog builder, View v) {
        builder.dismiss();
    }

    /**
     * Without syncStatusLogin, no first sync has been recorded, so the user is sent to screen 0.
     * Otherwise the user row is reloaded by userKey and the role stored. Each row that is not
     * locked becomes the active user and goes home, while a locked row only shows a toast. A null
     * list clears password and captcha and reports a mismatch.
     */
    private void completeLogin() {
        if (SessionPrefs.getBooleanPreference("syncStatusLogin")) {

            userList = userDao.queryForEq("id", userKey);
            showUserRole();
            if (userList != null) {
                for (int user_mapping = 0; user_mapping < userList.size(); user_mapping++) {
                    // Objects.equals against Boolean.TRUE treats a null locked value as not
                    // locked.
                    if (!Objects.equals(userList.get(user_mapping).getLocked(), Boolean.TRUE)) {
                        ScreeningUtils.switchActiveUser(userKey);
                        goToHome();
                    } else {
                        Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.login_screen_acc_locked), Toast.LENGTH_SHORT).show();
                    }

                }
            } else {
                clearCredentials();
                regenerateCaptcha();
                Toast.makeText(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.login_screen_username_passowrd_not_match), Toast.LENGTH_SHORT).show();
            }
        } else
            MainActivity.getInstance2().showScreen(0, null);

    }

    /**
     * Looks up the saved language code in the language_option_key array. A code that is not found,
     * or a null preference, gives defaultValue, the first entry. The key array must stay in the
     * same order as language_option, which fills the spinner.
     */
    private int getLanguageIndex() {
        String[] languages = requireActivity().getResources().getStringArray(R.array.language_option_key);
        String current = SessionPrefs.getStringPreference("language");
        for (int i = 0; i < languages.length; i++) {
            if (Objects.equals(languages[i], current)) return i;
        }
        return defaultValue;
    }

    /**
     * Requests an OTP for userKey off the UI thread and handles the response in onPostExecute. The
     * response is checked in turn for an invalid device time, cert_error and the server_error
     * marker. Anything else is parsed as JSON, and its mobile field is shown.
     */
    public class OtpTask extends AsyncTask<Void, Void, Void> {
        String response = "";

        @Override
        protected Void doInBackground(Void... params) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userKey);

            } catch (JSONException e) {
                new ErrorLogger("JSON Exception ", e);
            }
            response = new SyncService(progressDialog, requireActivity()).getOtp(jsonObject, scKey, userKey);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // The device-time check matches anywhere in the response, while cert_error and
            // server_error must be the whole response.
            if (response.contains("Invalid Device time")) {

                // Show an AlertDialog with an error message
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(getString(R.string.device_time_is_incorrect));
                builder.setMessage(getString(R.string.please_reset_device_time_to_current_time));
                builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dismissOtpDialog(dialogInterface, i));
                AlertDialog deviceTime = builder.create();
                deviceTime.show();
            } else if (response.equals("cert_error")) {
                SessionPrefs.setBooleanPreference("isUpgraded", true);
                Bundle bundle = new Bundle();
                bundle.putBoolean("RE-REGN", true);
                MainActivity.getInstance2().showScreen(0, bundle);
            } else if (response.equals(SERVER_ERROR)) {
                Toast.makeText(requireActivity(), getString(R.string.server_connection_failed), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // On success the OTP field is enabled and focused, and the link turns into
                    // resend, disabled at 0.5 alpha. The captcha watcher or the cooldown timer can
                    // enable it again.
                    JSONObject jsonObject = new JSONObject(response);
                    String mobile = jsonObject.optString("mobile");
                    Toast.makeText(requireActivity(), "OTP Sent To" + mobile, Toast.LENGTH_SHORT).show();
                    otpInput.setEnabled(true);
                    otpInput.requestFocus();
                    getOtpText.setText(getString(R.string.resend_OTP));
                    getOtpText.setEnabled(false);    // Disable
                    getOtpText.setAlpha(0.5f);

                } catch (JSONException e) {
                    // A response that is not JSON is reported as a failed connection and logged.
                    Toast.makeText(requireActivity(), getString(R.string.server_connection_failed), Toast.LENGTH_LONG).show();
                    String stackTrace = ScreeningUtils.logStackTrace(e);
                    new ErrorLogger("JSON Exception ", e);
                }
            }

            // The spinner from requestOtp is dismissed after every branch above.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        private static void dismissOtpDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Markers that SyncService responses can carry. LoginTask matches SERVER_ERROR and strips both
     * markers before showing the message.
     */
    private static final String SERVER_ERROR = "server_error";
    private static final String CLIENT_ERROR = "client_error";

    /**
     * Reuses the generic pop-up from DialogUtils. The icon and title are forced visible, the
     * cancel button is hidden and OK dismisses. The error-code line becomes visible only for a
     * non-empty subMessage, so the network-error calls that pass "" show no code, although its
     * text is set either way.
     */
    private void showErrorDialog(String title, String message, String subMessage) {
        Dialog errorDialog = DialogUtils.Companion.showMessageDialog(message, R.layout.generic_pop_up, false);
        ImageView errorIcon = errorDialog.findViewById(R.id.error_icon);
        TextView errorTitle = errorDialog.findViewById(R.id.cphm_gen_title);
        TextView errorCodeText = errorDialog.findViewById(R.id.error_code);

        errorIcon.setVisibility(View.VISIBLE);
        errorTitle.setVisibility(View.VISIBLE);

        if (!subMessage.isEmpty())
            errorCodeText.setVisibility(View.VISIBLE);

        errorIcon.setImageResource(R.drawable.error_icon);
        errorTitle.setTextColor(getResources().getColor(R.color.generic_title));
        errorTitle.setText(title);
        errorCodeText.setText(getResources().getString(R.string.error_code_msg, getString(R.string.error_code), subMessage));
        errorDialog.findViewById(R.id.button_cancel).setVisibility(View.GONE);
        errorDialog.findViewById(R.id.button_ok).setOnClickListener(v -> dismissErrorDialog(errorDialog, v));
    }

    private static void dismissErrorDialog(Dialog errorDialog, View v) {
        errorDialog.dismiss();
    }

    /**
     * SyncListener callback. It clears the spinner and the syncInProgress flag, then runs
     * showSyncResult on the UI thread through runOnUiThread, since that method builds dialogs and
     * touches views. The second parameter is shown as message text, not read as a number.
     */
    @Override
    public void onSyncFinished(boolean success, String errorCode) {
        if (progressDialog != null) {
            syncInProgress = false;
            progressDialog.dismiss();
            progressDialog = null;
        }
        MainActivity.getInstance2().runOnUiThread(() -> showSyncResult(success, errorCode));
    }

    /**
     * Draws captchaText at the image view's current measured size. It runs through
     * captchaImage.post so the view has been measured first; before measurement both sizes would
     * be zero.
     */
    private void renderCaptcha() {
        captchaHeight = captchaImage.getMeasuredHeight();
        captchaWidth = captchaImage.getMeasuredWidth();
        CaptchaGenerator captchaGenerator = new CaptchaGenerator(requireActivity(), captchaWidth, captchaHeight, captchaText);
        captchaImage.setImageBitmap(captchaGenerator.createCaptchaImage());
    }

    /**
     * The locale is applied before inflating, so the layout's strings resolve in the saved
     * language. The static userDao is refreshed from the activity's database helper each time the
     * view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setLocale(SessionPrefs.getStringPreference("language"));
        View view =
                inflater.inflate(R.layout.login, container, false);
        userDao = MainActivity.getInstance2().getDatabaseHelper().getLcUserDao();
        setupViews(view);
        return view;
    }

    /**
     * The password is required again once 7 days have passed since lastPasswordLoginTime (7 × 24 ×
     * 60 × 60 × 1000 = 604,800,000 ms). A difference equal to the period counts as expired. A
     * stored time of 0 is expired for any current clock, and a time in the future gives a negative
     * difference that is not expired.
     */
    private boolean isPasswordExpired() {
        Long lastLoginTime = SessionPrefs.getLongPreference("lastPasswordLoginTime");
        long currentTime = System.currentTimeMillis();
        Long timeDifference = currentTime - lastLoginTime;
        long passwordExpiryPeriod = 7L * 24 * 60 * 60 * 1000;
        return !(timeDifference < passwordExpiryPeriod);
    }


    /**
     * Order matters here. The RE-REGN flag is stored before anything reads isUpgraded, the views
     * are bound before any listener uses them, and the saved language is applied to the spinner
     * only after setupAllComponents has given it an adapter.
     */
    private void setupViews(View view) {
        Bundle bundle = getArguments();

        if (bundle != null && bundle.containsKey("RE-REGN") && bundle.getBoolean("RE-REGN")) {
            SessionPrefs.setBooleanPreference("isUpgraded", true);
        }
        // Only rows whose locked column is FALSE are loaded. A device whose only user is locked
        // therefore follows the no-stored-user paths.
        userList = userDao.queryForEq("locked", java.lang.Boolean.FALSE);

        bindAllViews(view);

        if (logoImage != null)
            setLogoBackground();
        // The version label uses a fixed "3.4", the same value sent as the version in
        // getSessionConfig.
        String str = requireActivity().getString(R.string.app_version) + " : 3.4";
        appPurposeText.setText(str);

        deviceIdView.setOnClickListener(this::onDeviceIdClick);
        if (manualLoginView != null)
            manualLoginView.setOnClickListener(LoginFragment::openHelp);

        setupAllComponents();

        // Puts the spinner on the saved language code; an unknown code leaves it as it is. The
        // positions must match the order of the language_option array. Selecting the saved
        // language does not reload the fragment, because the spinner listener acts only when the
        // code differs from the preference.
        switch (SessionPrefs.getStringPreference("language")) {
            case "en":
                languageSpinner.setSelection(0);
                break;
            case "hn":
                languageSpinner.setSelection(1);
                break;
            case "kn":
                languageSpinner.setSelection(2);
                break;
            case "te":
                languageSpinner.setSelection(3);
                break;
            case "mr":
                languageSpinner.setSelection(4);
                break;
            case "pj":
                languageSpinner.setSelection(5);
                break;
            case "gu":
                languageSpinner.setSelection(6);
                break;
            case "tn":
                languageSpinner.setSelection(7);
                break;
            case "ml":
                languageSpinner.setSelection(8);
                break;
            case "bn":
                languageSpinner.setSelection(9);
                break;
            case "as":
                languageSpinner.setSelection(10);
                break;
        }
        // Cancels the shared inactivity timer each time the login views are set up.
        InactivityTimer.timer.cancel();
        // A non-empty userPin preference means a PIN change is required. The mandatory message is
        // shown, reset-PIN mode is entered and Go back is hidden. submitResetPin removes this
        // preference once the new PIN is saved.
        if (!SessionPrefs.getStringPreference("userPin").isEmpty()) {
            resetPinMessage = view.findViewById(R.id.reset_pin_mandatory_message);
            resetPinMessage.setVisibility(View.VISIBLE);
            resetPinMessage.setText(requireActivity().getString(R.string.pin_change_message));
            enterResetPinMode();
            goBackText.setVisibility(View.GONE);

        }
    }

    /**
     * Must run before any setup method, because every view field it fills starts as null.
     */
    private void bindAllViews(View view) {
        bindLogoViews(view);
        bindStateViews(view);
        bindLoginViews(view);
        bindOtpViews(view);
        bindPinViews(view);
        bindLanguageViews(view);
    }

    /**
     * Builds the view model with a repository over the search-cache DAOs and the writable
     * database. Its loading LiveData drives onSyncProgress: true moves the bar to 98%, and false
     * finishes the login.
     */
    private void initViewModel() {
        viewModel = ViewModelProviders.of(this, new LoginViewModelFactory(new LoginRepository(
                new SearchCacheDaoImpl(MainActivity.getInstance2().getDatabaseHelper().getAutofillDataDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getIndividualLiteDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getLcUserVillageMappingDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getFamilyDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getIdMgmtDao(),
                        MainActivity.getInstance2().getDatabaseHelper().getWritableDb())))).get(LoginViewModel.class);
        viewModel.getSearchCacheLoading().observe(this, loading -> onSyncProgress(loading));
    }

    /**
     * Chooses between the password and PIN layouts. After seven days, or on an upgrade, the
     * password and captcha rows are shown with forgot-password; otherwise only PIN entry is shown,
     * with forgot-PIN. A registered device hides the state and user id rows and shows a welcome
     * line with the role label and userKey. A device that needs registration gets the register
     * label and no default-password block.
     */
    private void updateLayoutForMode() {
        if (isPasswordExpired() || SessionPrefs.getBooleanPreference("isUpgraded")) {
            passwordInput.setVisibility(View.VISIBLE);
            passwordInputLayout.setVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);
            passwordStar.setVisibility(View.VISIBLE);
            captchaInput.setVisibility(View.VISIBLE);
            captchaLabel.setVisibility(View.VISIBLE);
            captchaStar.setVisibility(View.VISIBLE);
            captchaLayout.setVisibility(View.VISIBLE);
            forgotPinText.setVisibility(View.GONE);
            forgotPasswordText.setVisibility(View.VISIBLE);
        } else {
            passwordInput.setVisibility(View.GONE);
            passwordInputLayout.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            passwordStar.setVisibility(View.GONE);
            captchaInput.setVisibility(View.GONE);
            captchaLabel.setVisibility(View.GONE);
            captchaStar.setVisibility(View.GONE);
            captchaLayout.setVisibility(View.GONE);
            forgotPinText.setVisibility(View.VISIBLE);
            forgotPasswordText.setVisibility(View.GONE);
        }
        if (!needsRegistration()) {
            stateLabel.setVisibility(View.GONE);
            stateStar.setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            welcomeText.setVisibility(View.VISIBLE);
            // This local variable shadows the welcomeText field, hence this.welcomeText on the
            // next line.
            String welcomeText = getString(R.string.welcome) + " " + ScreeningUtils.getHealthWorkerRoleLabel(requireActivity()) + "-" + userKey;
            this.welcomeText.setText(welcomeText);
            userNameInput.setVisibility(View.GONE);
            userNameLayout.setVisibility(View.GONE);
            userIdLabel.setVisibility(View.GONE);
            userIdStar.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            pinInputLayout.setVisibility(View.VISIBLE);
            loginPinInput.setEnabled(true);
            loginButton.setText(R.string.cphm_login);
        } else {
            loginButton.setText(R.string.register);
            forgotPasswordText.setVisibility(View.GONE);
            defaultPasswordLayout.setVisibility(View.GONE);
        }
    }

    /**
     * True when either stored credential is absent, judged by its saved IV under the userPassword
     * or userPin alias, or when the upgrade flag asks for registration again.
     */
    private boolean needsRegistration() {
        return !InputValidator.hasStoredIv("userPassword")
                || !InputValidator.hasStoredIv("userPin")
                || SessionPrefs.getBooleanPreference("isUpgraded");
    }

    private void bindLogoViews(View view) {
        logoImage = view.findViewById(R.id.image_view_icon);
        welcomeText = view.findViewById(R.id.welcome_text);
        appPurposeText = view.findViewById(R.id.app_purpose);
    }

    /**
     * Binds the first-step rows: state, user id, password and captcha, together with their labels
     * and stars.
     */
    private void bindStateViews(View view) {
        stateSpinner = view.findViewById(R.id.state_name);
        stateLabel = view.findViewById(R.id.tv_state);
        userNameInput = view.findViewById(R.id.userName);
        userNameLayout = view.findViewById(R.id.userNameLayout);
        userIdLabel = view.findViewById(R.id.tv_user_Id);
        passwordLabel = view.findViewById(R.id.tv_pass);
        passwordInput = view.findViewById(R.id.password);
        passwordInputLayout = view.findViewById(R.id.passwordLayout);
        captchaInput = view.findViewById(R.id.text_captcha_value);
        stateStar = view.findViewById(R.id.tv_state_star);
        userIdStar = view.findViewById(R.id.tv_user_Id_star);
        passwordStar = view.findViewById(R.id.tv_pass_star);
        captchaStar = view.findViewById(R.id.tv_captcha_star);
        captchaImage = view.findViewById(R.id.captchaImage);
        captchaLabel = view.findViewById(R.id.tv_captcha);
        captchaLayout = view.findViewById(R.id.layout_captcha);
    }

    /**
     * Binds the PIN login row, the Go back link, the login button and defaultPasswordLayout, whose
     * visibility the mode methods and updateLoginButton switch.
     */
    private void bindLoginViews(View view) {
        pinLayout = view.findViewById(R.id.pin_layout);
        pinInputLayout = view.findViewById(R.id.pin_textInput);
        loginPinInput = view.findViewById(R.id.pin);
        goBackText = view.findViewById(R.id.text_go_back);
        loginButton = view.findViewById(R.id.logIn);
        defaultPasswordLayout = view.findViewById(R.id.layout_default_password);
    }

    /**
     * Binds the reset-password views: the OTP link and field, the new and confirm password fields,
     * and their layouts.
     */
    private void bindOtpViews(View view) {
        newPasswordMessage = view.findViewById(R.id.password_new_message);
        forgotPasswordText = view.findViewById(R.id.text_forgot_password);
        otpLayout = view.findViewById(R.id.otp_layout);
        passwordFieldsLayout = view.findViewById(R.id.password_layout);
        confirmPasswordLayout = view.findViewById(R.id.confirm_password_layout);
        getOtpText = view.findViewById(R.id.text_getOTP);
        otpInput = view.findViewById(R.id.enter_otp);
        newPasswordField = view.findViewById(R.id.enter_password);
        confirmPasswordField = view.findViewById(R.id.enter_confirm_password);
        otpInputLayout = view.findViewById(R.id.otp_textInput);
        newPasswordInputLayout = view.findViewById(R.id.new_password_textInput);
        confirmPasswordInputLayout = view.findViewById(R.id.confirm_password_textInput);
        passwordTitle = view.findViewById(R.id.tv_password);
    }

    /**
     * Binds the new-PIN and confirm-PIN views used by both reset flows and by registration.
     */
    private void bindPinViews(View view) {
        forgotPinText = view.findViewById(R.id.text_forgot_pin);
        enterPinInputLayout = view.findViewById(R.id.enter_pin_textInput);
        confirmPinInputLayout = view.findViewById(R.id.confirm_pin_textInput);
        enterPinInput = view.findViewById(R.id.enter_pin);
        confirmPinInput = view.findViewById(R.id.confirm_pin);
        enterPinLayout = view.findViewById(R.id.enter_pin_layout);
        confirmPinLayout = view.findViewById(R.id.confirm_pin_layout);
    }

    /**
     * Binds the language spinner and the two image buttons for the device id and for help.
     */
    private void bindLanguageViews(View view) {
        languageSpinner = view.findViewById(R.id.change_lang);
        deviceIdView = view.findViewById(R.id.login_dev_id);
        manualLoginView = view.findViewById(R.id.login_manual);
    }

    /**
     * Runs the setup groups in a fixed order: form, reset watchers, navigation, then login and
     * saved user. loadSavedUser comes last because it selects a state in the spinner, which needs
     * the adapter in place. Its setText on the user id also fires the watcher that enables the
     * password field.
     */
    private void setupAllComponents() {
        setupLoginForm();
        setupResetFlow();
        setupNavigation();
        setupLoginAndSync();
    }

    private void setupLoginForm() {
        setupLanguageSpinner();
        setupStateSpinner();
        regenerateCaptcha();
    }

    private void setupResetFlow() {
        setupForgotPasswordClick();
        setupGetOtpClick();
        setupResetWatchers();
    }

    private void setupNavigation() {
        setupForgotPinClick();
        setupGoBackClick();
    }

    private void setupLoginAndSync() {
        setupLoginClick();
        loadSavedUser();
    }

    /**
     * One debounced listener serves every mode, and the first matching branch wins. The order is
     * upgrade re-registration, password reset, PIN reset, stored-user login, first registration,
     * then a plain PIN check. validateResetFields sets field errors as a side effect, so in the
     * first two branches it runs only when the flag before it is true.
     */
    private void setupLoginClick() {
        DebouncedClickListener loginClickListener = new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                // An upgraded install registers again online, using the new password and PIN
                // entered in the reset fields.
                if (SessionPrefs.getBooleanPreference("isUpgraded") && validateResetFields()) {
                    if (ScreeningUtils.isNetworkAvailable(getContext()))
                        submitRegistration(true, false);
                    else
                        Toast.makeText(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
                } else if (resetPasswordMode && validateResetFields()) {
                    verifyOtpOnline();
                } else if (resetPinMode) {
                    submitResetPin();
                } else if (userList != null && userList.size() > 0) {
                    // Password expired: the lockout window is checked first, then password,
                    // captcha and PIN in that order, and each failure has its own handler.
                    if (isPasswordExpired()) {
                        Long lastAttemptTime = SessionPrefs.getLongPreference("lastLoginTime");
                        Long currentTime = System.currentTimeMillis();

                        // 60 × 60 × 1000 × 5 / 60 = 300,000 ms, so a lockout lasts five minutes
                        // from lastLoginTime. The wait shown is 5 minus the whole minutes elapsed:
                        // 130,000 ms elapsed gives 5 − 2 = 3 minutes.
                        if (currentTime - lastAttemptTime < 60 * 60 * 1000 * 5 / 60) {
                            Long waitTime = 5 - (currentTime - lastAttemptTime) / (60 * 1000);
                            // The typed PIN and password are cleared so neither stays in the form
                            // during the lockout.
                            if (!Objects.equals(loginPinInput.getText().toString(), ""))
                                loginPinInput.getText().clear();
                            if (!Objects.equals(passwordInput.getText().toString(), ""))
                                passwordInput.getText().clear();

                            Toast.makeText(requireActivity(), "Please try after " + waitTime + " minutes", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (verifyPassword(passwordInput.getText().toString())) {
                            if (isCaptchaValid(captchaInput.getText().toString())) {
                                if (verifyPin(loginPinInput.getText().toString())) {
                                    // A correct password restarts the seven-day period before the
                                    // sync-or-home decision.
                                    SessionPrefs.setStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
                                    // Home is reached directly only when syncStatusLogin is set
                                    // and isFirstTimeRegn is not; otherwise a sync runs first.
                                    if (SessionPrefs.getBooleanPreference("syncStatusLogin") && !SessionPrefs.getBooleanPreference("isFirstTimeRegn")) {
                                        goToHome();
                                        return;
                                    }
                                    startSync();
                                } else {
                                    onWrongPin();
                                }
                            } else {
                                showCaptchaError(requireActivity().getResources().getString(R.string.login_captcha_validation));
                            }
                        } else {
                            onWrongPassword();
                        }
                    } else {
                        // PIN-only login uses the same five-minute window but leaves the PIN field
                        // as typed.
                        Long lastAttemptTime = SessionPrefs.getLongPreference("lastLoginTime");
                        Long currentTime = System.currentTimeMillis();

                        if (currentTime - lastAttemptTime < 60 * 60 * 1000 * 5 / 60) {
                            long waitTime = 5 - (currentTime - lastAttemptTime) / (60 * 1000);
                            Toast.makeText(requireActivity(), "Please try after " + waitTime + " minutes", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The typed PIN is hashed and compared with the stored userPin hash; a
                        // match goes home or syncs by the same flags as the password path.
                        if (verifyPin(loginPinInput.getText().toString())) {
                            if (SessionPrefs.getBooleanPreference("syncStatusLogin") && !SessionPrefs.getBooleanPreference("isFirstTimeRegn")) {
                                goToHome();
                            } else {
                                startSync();
                            }
                        } else {
                            onWrongPin();
                        }
                    }
                } else if (validateResetFields()) {
                    // No stored user: valid reset fields carry the new password and PIN of a first
                    // registration, which needs the network.
                    if (ScreeningUtils.isNetworkAvailable(getContext())) {
                        submitRegistration(true, false);
                    } else {
                        Toast.makeText(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
                    }
                } else if (verifyPin(loginPinInput.getText().toString())) {

                    // Last branch: no stored user and invalid registration fields, but the typed
                    // PIN matches the stored hash, so a sync is started when online.
                    if (ScreeningUtils.isNetworkAvailable(getContext()))
                        startSync();
                    else

                        Toast.makeText(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();

                } else

                    onWrongPin();

            }

            // Called instead of onSingleClick for a repeated tap, and it only shows a warning.
            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(requireActivity(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        };
        loginButton.setOnClickListener(loginClickListener);

    }


    /**
     * Leaves either reset mode by clearing both flags and rebuilding the fragment, which rebinds
     * the views in the normal login layout.
     */
    private void onGoBackClick(View v) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Go Back to Login", "Button Pressed", "screen shown", "")
        );
        resetPinMode = false;
        resetPasswordMode = false;
        reloadFragment();

    }

    /**
     * Shows the device's Android id in a long toast and records the tap.
     */
    private void onDeviceIdClick(View v) {
        Toast.makeText(requireActivity(), "Device Id: " + MainActivity.getInstance2().getAndroidId(), Toast.LENGTH_LONG).show();
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Device ID", "button clicked", "ID shown", "")
        );
    }

    private static void openHelp(View view) {
        MainActivity.getInstance2().showHelpDialog();
    }


    /**
     * Builds a new six-character numeric captcha into captchaText, then renders it after layout
     * through post. Each call replaces the expected value, so text typed for the old image no
     * longer matches in isCaptchaValid.
     */
    private void regenerateCaptcha() {
        String chars = "0123456789";
        captchaText = "";
        for (int i = 0; i < 6; i++) {
            captchaText = new StringBuilder(captchaText)
                    .append(chars.charAt((int) (Math.random() * 8)))
                    .toString();
        }
        captchaImage.post(this::renderCaptcha);
    }

    /**
     * Sets up the first step: state spinner, user id, password (a mobile number when registering)
     * and captcha, with each field's watcher enabling the next one. The password field's input
     * rules are chosen once here from needsRegistration.
     */
    private void setupStateSpinner() {
        userNameInput.setTypeface(FontLoader.getRobotoLightFont(requireActivity()));
        passwordInput.setTypeface(FontLoader.getRobotoLightFont(requireActivity()));

        stateAdapter = ArrayAdapter.createFromResource(requireActivity(), R.array.state_names, R.layout.spinner_textview);
        stateSpinner.setAdapter(stateAdapter);
        stateAdapter.notifyDataSetChanged();
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder entry. It disables the user id and clears the
                // captcha, so the later steps cannot be completed without a state.
                stateSpinner.setBackgroundResource(0);
                if (stateSpinner.getSelectedItemPosition() > 0) {
                    userNameInput.setEnabled(true);
                } else {
                    userNameInput.setEnabled(false);
                    Objects.requireNonNull(captchaInput.getText()).clear();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        userNameInput.setHint(getResources().getString(R.string.login_enterusername_validation));
        userNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty user id shows the mandatory error. afterTextChanged enables the
                // password field and refreshes the default-password block only while text is
                // present.
                if (s.length() == 0) {
                    userNameLayout.setErrorEnabled(true);
                    userNameLayout.setError(requireActivity().getResources().getString(R.string.user_id_mandatory_check));
                } else userNameLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    passwordInput.setEnabled(true);
                    updateLoginButton();
                } else
                    passwordInput.setEnabled(false);
            }
        });
        // hides the toggle-drawable
        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // While registering, the password field takes a 10-digit mobile number: numeric input, a
        // length filter of 10, and only the digits 0–9 accepted.
        if (needsRegistration()) {
            passwordLabel.setText(requireActivity().getString(R.string.mobileNumber));
            passwordInput.setHint(requireActivity().getString(R.string.mobileNumber_hint));
            passwordInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            passwordInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            passwordInput.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            passwordInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // start == 0 covers any edit at the first position, including the first digit
                    // typed, so the error shows at once and afterTextChanged decides whether it
                    // stays.
                    if (start == 0) {
                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.mobile_max_length));
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Checked in order: fewer than 10 digits, then the allowed leading digits per
                    // InputValidator. Only a full, valid number enables the captcha field and
                    // clears the error.
                    if (s.length() < 10) {
                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.mobile_max_length));
                    } else if (!InputValidator.isValidMobileStart(passwordInput.getText().toString())) {

                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(getResources().getString(R.string.login_mobile_validation));

                    } else {
                        captchaInput.setEnabled(true);
                        passwordInputLayout.setErrorEnabled(false);
                        updateLoginButton();
                    }
                }
            });
        } else {
            passwordInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An edit starting at the first position resets the background to the normal
                    // selector.
                    if (start == 0)
                        passwordInput.setBackgroundResource(R.drawable.textfield_selector);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!passwordInput.getText().toString().isEmpty()) {
                        captchaInput.setEnabled(true);
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                    } else {
                        passwordVisible[0] = false;
                        passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        // Emptying the field resets it to masked input and clears the shared
                        // visibility flag.
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    // In reset-PIN mode the current password is part of isResetPinValid, so the
                    // button is re-evaluated on every change.
                    if (resetPinMode) {
                        setLoginEnabled(isResetPinValid());
                    }
                }
            });
        }

        // Tapping the eye icon toggles masking. The handler shares passwordVisible with the other
        // two password fields.
        passwordInput.setOnTouchListener(this::onLoginPasswordTouch);
        captchaInput.setHint(requireActivity().getString(R.string.captcha_hint));
        captchaInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the captcha marks the field and disables the OTP link until six
                // characters are typed again.
                if (s.length() == 0) {
                    captchaInput.setBackgroundResource(R.drawable.textfield_error);
                    getOtpText.setEnabled(false); // Disable
                    getOtpText.setAlpha(0.5f);
                } else
                    captchaInput.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    // With text present in reset-password mode, the OTP input and link are
                    // disabled first; the six-character check below can re-enable the link.
                    if (resetPasswordMode) {
                        otpInput.setEnabled(false);
                        getOtpText.setEnabled(false);
                        getOtpText.setAlpha(0.5f);
                    } else if (loginPinInput.getVisibility() == View.VISIBLE
                            && captchaInput.getText().toString().length() == 6) {
                        // In the PIN layout, a full six-character captcha unlocks the PIN field.
                        loginPinInput.setEnabled(true);
                        updateLoginButton();
                    } else {
                        // Any other case resets the captcha background and hides the new-PIN rows.
                        captchaInput.setBackgroundResource(R.drawable.textfield_selector);
                        updateLoginButton();
                        enterPinInputLayout.setVisibility(View.GONE);
                        enterPinLayout.setVisibility(View.GONE);
                    }
                    // At exactly six characters the OTP link is enabled unless the cooldown is
                    // running. For example, within 30 seconds after agreeing to the terms it stays
                    // dimmed.
                    if (Objects.requireNonNull(captchaInput.getText()).toString().length() == 6) {
                        if (!otpCooldown) {
                            getOtpText.setEnabled(true);
                            getOtpText.setAlpha(1f);
                        } else {
                            getOtpText.setEnabled(false);
                            getOtpText.setAlpha(0.5f);
                        }
                    }
                } else
                    otpInput.setEnabled(false);
            }
        });

    }

    /**
     * Creates the sync progress dialog, resized by DialogUtils with a factor of 0.7, and caches
     * its bar and message views in the fields the sync callbacks write to.
     */
    private void showWaitDialog() {
        waitDialog = DialogUtils.Companion.showMessageDialog(getResources().getString(R.string.please_wait), R.layout.progress_bar_alert_dialog, false);
        waitDialog = DialogUtils.Companion.resizeDialog(getContext(), waitDialog, 0.7f);
        progressBar = waitDialog.findViewById(R.id.progressbar);
        progressMessage = waitDialog.findViewById(R.id.progress_message_text_view);
    }

    private void setupGoBackClick() {
        goBackText.setOnClickListener(this::onGoBackClick);
    }

    /**
     * The OTP link first requires the exact captcha; a wrong one is cleared and a new one drawn.
     * With the get-OTP label it requests a reset OTP, registers a stored user's device directly,
     * or shows the terms to a new user. With any other label, meaning resend, it requests an OTP
     * again.
     */
    private void setupGetOtpClick() {
        getOtpText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (Objects.requireNonNull(captchaInput.getText()).toString().isEmpty()) {
                    showCaptchaError(requireActivity().getResources().getString(R.string.login_captcha_empty));
                } else if (!isCaptchaValid(captchaInput.getText().toString())) {
                    showCaptchaError(requireActivity().getResources().getString(R.string.login_captcha_validation));
                } else if (getOtpText.getText().equals(getString(R.string.get_otp))) {
                    if (resetPasswordMode) {
                        requestOtp();
                    } else if (userList != null && userList.size() > 0) {
                        // A stored user skips the terms dialog; the password field's text is
                        // hashed as typed.
                        startLogin(KeyStoreManager.getInstance().sha256Hex(passwordInput.getText().toString()));
                    } else {
                        showTermsDialog();
                    }
                } else {
                    requestOtp();
                }
            }

            @Override
            public void onDoubleClick(View v) {
                Toast.makeText(requireActivity(), getString(R.string.avoid_double_click), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setupForgotPinClick() {
        forgotPinText.setOnClickListener(this::onForgotPinClick);
    }

    /**
     * PIN reset is allowed only after registration. Before that, a toast points the user to
     * registering with the default password.
     */
    private void onForgotPinClick(View v) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Reset PIN", "Button Pressed", "screen shown", "")
        );
        if (needsRegistration()) {
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.finish_registration_first_with_your_default_password), Toast.LENGTH_SHORT).show();
        } else {
            enterResetPinMode();
        }
    }

    /**
     * Shows the spinner and runs OtpTask only when online; OtpTask dismisses the spinner when it
     * finishes.
     */
    private void requestOtp() {
        if (ScreeningUtils.isNetworkAvailable(getContext())) {
            showProgress();
            new OtpTask().execute();
        } else {
            Toast.makeText(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    private void setupForgotPasswordClick() {
        forgotPasswordText.setOnClickListener(this::onForgotPasswordClick);
    }

    private void setLogoBackground() {
        logoImage.setBackgroundResource(R.drawable.ic_anm_logo);
    }


    /**
     * Clearing fires each field's TextWatcher, so the PIN watchers react as if the user had erased
     * the text.
     */
    private void clearLoginFields() {
        passwordInput.getText().clear();
        enterPinInput.getText().clear();
        confirmPinInput.getText().clear();
    }

    /**
     * Clearing the captcha here also runs its watcher, which marks the field and disables the OTP
     * link.
     */
    private void clearResetFields() {
        captchaInput.getText().clear();
        otpInput.getText().clear();
        newPasswordField.getText().clear();
        confirmPasswordField.getText().clear();
        enterPinInput.getText().clear();
        confirmPinInput.getText().clear();
    }

    /**
     * Switches the layout to OTP-based password reset. The password and PIN-login rows are hidden,
     * and the captcha, OTP link and new password and PIN rows are shown, with the link disabled
     * until six captcha characters are typed. A new captcha is drawn last, after the fields are
     * cleared.
     */
    private void enterResetPasswordMode() {
        resetPasswordMode = true;
        resetPinMode = false;
        clearResetFields();
        goBackText.setVisibility(View.VISIBLE);
        forgotPasswordText.setVisibility(View.GONE);
        loginButton.setText(R.string.reset_password);
        passwordInput.setVisibility(View.GONE);
        passwordInputLayout.setVisibility(View.GONE);
        passwordLabel.setVisibility(View.GONE);
        passwordStar.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        pinInputLayout.setVisibility(View.GONE);
        captchaInput.setVisibility(View.VISIBLE);
        captchaLabel.setVisibility(View.VISIBLE);
        captchaStar.setVisibility(View.VISIBLE);
        captchaLayout.setVisibility(View.VISIBLE);
        defaultPasswordLayout.setVisibility(View.VISIBLE);
        captchaInput.setEnabled(true);
        captchaInput.setFocusable(true);
        getOtpText.setVisibility(View.VISIBLE);
        getOtpText.setEnabled(false);
        getOtpText.setAlpha(0.5f);
        otpLayout.setVisibility(View.VISIBLE);
        passwordFieldsLayout.setVisibility(View.VISIBLE);
        confirmPasswordLayout.setVisibility(View.VISIBLE);
        otpInputLayout.setVisibility(View.VISIBLE);
        newPasswordInputLayout.setVisibility(View.VISIBLE);
        confirmPasswordInputLayout.setVisibility(View.VISIBLE);
        enterPinLayout.setVisibility(View.GONE);
        enterPinInput.setVisibility(View.GONE);
        enterPinInputLayout.setVisibility(View.GONE);
        regenerateCaptcha();
    }

    /**
     * Switches to PIN reset: the current password plus a new PIN and its confirmation, with the
     * OTP and new-password rows hidden. The forgot-password link stays visible, so the user can
     * move to password reset instead.
     */
    private void enterResetPinMode() {
        resetPinMode = true;
        resetPasswordMode = false;
        clearLoginFields();
        goBackText.setVisibility(View.VISIBLE);
        forgotPinText.setVisibility(View.GONE);
        forgotPasswordText.setVisibility(View.VISIBLE);
        loginButton.setText(R.string.reset_pin);
        passwordInput.setVisibility(View.VISIBLE);
        passwordInput.setFocusable(true);
        passwordInputLayout.setVisibility(View.VISIBLE);
        passwordInput.setHint(R.string.login_password_hint);
        passwordLabel.setVisibility(View.VISIBLE);
        passwordStar.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.GONE);
        pinInputLayout.setVisibility(View.GONE);
        defaultPasswordLayout.setVisibility(View.VISIBLE);
        getOtpText.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        passwordFieldsLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
        otpInputLayout.setVisibility(View.GONE);
        newPasswordInputLayout.setVisibility(View.GONE);
        confirmPasswordInputLayout.setVisibility(View.GONE);
        enterPinLayout.setVisibility(View.VISIBLE);
        enterPinInput.setVisibility(View.VISIBLE);
        enterPinInput.setHint(getResources().getString(R.string.enter_pin));
        enterPinInput.setAlpha(1f);
        enterPinInput.setEnabled(true);
        enterPinInputLayout.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(true);
    }

    /**
     * Exact, case-sensitive match against the most recently generated captcha.
     */
    private boolean isCaptchaValid(String value) {
        return captchaText.equals(value);
    }

    /**
     * Guards loginWithOtp with a network check; offline, only a toast is shown.
     */
    private void verifyOtpOnline() {
        if (ScreeningUtils.isNetworkAvailable(getContext())) {
            loginWithOtp();
        } else {
            Toast.makeText(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Before registration, a toast says the first password is the phone number; after
     * registration, reset-password mode is entered.
     */
    private void onForgotPasswordClick(View v) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Reset Password", "Button Pressed", "Screen shown", "")
        );
        if (needsRegistration()) {
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.first_time_password_is_your_phone_number), Toast.LENGTH_SHORT).show();
        } else {
            enterResetPasswordMode();
        }
    }

    /**
     * Checks every reset-password input at once: a six-character OTP, non-empty new and confirm
     * passwords and PINs, and both pairs equal according to InputValidator.isEqual.
     */
    private boolean isResetPasswordValid() {
        return !otpInput.getText().toString().isEmpty()
                && otpInput.getText().toString().length() == 6
                && !newPasswordField.getText().toString().isEmpty()
                && !confirmPasswordField.getText().toString().isEmpty()
                && !enterPinInput.getText().toString().isEmpty()
                && !confirmPinInput.getText().toString().isEmpty()
                && InputValidator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString())
                && InputValidator.isEqual(confirmPinInput.getText().toString(), enterPinInput.getText().toString());
    }

    /**
     * Reset-PIN readiness: a current password and two equal, non-empty PINs. The six-character
     * rule is checked separately in validateLoginFields.
     */
    private boolean isResetPinValid() {
        return !passwordInput.getText().toString().isEmpty()
                && !enterPinInput.getText().toString().isEmpty()
                && !confirmPinInput.getText().toString().isEmpty()
                && InputValidator.isEqual(enterPinInput.getText().toString(), confirmPinInput.getText().toString());
    }

    /**
     * Sets the default-password block's visibility from how far the form is filled, then sets the
     * login button state.
     */
    private void updateLoginButton() {
        if (userList != null && userList.size() > 0) {
            // Stored user on an upgraded install: the block appears once both password and captcha
            // hold text.
            if (SessionPrefs.getBooleanPreference("isUpgraded")) {
                if (TextUtils.isEmpty(passwordInput.getText().toString()) || TextUtils.isEmpty(captchaInput.getText().toString()))
                    defaultPasswordLayout.setVisibility(View.GONE);
                else
                    defaultPasswordLayout.setVisibility(View.VISIBLE);
            } else
                defaultPasswordLayout.setVisibility(View.GONE);
        } else {
            // No stored user: the block appears only once state, user id, password and captcha are
            // all filled.
            if (stateSpinner.getSelectedItemPosition() == 0
                    || TextUtils.isEmpty(userNameInput.getText().toString())
                    || TextUtils.isEmpty(passwordInput.getText().toString())
                    || TextUtils.isEmpty(captchaInput.getText().toString()))
                defaultPasswordLayout.setVisibility(View.GONE);
            else
                defaultPasswordLayout.setVisibility(View.VISIBLE);
        }
        // Login is enabled when every reset field is valid or when the login PIN has any text. For
        // example, typing "123456" in the login PIN enables it even with all reset fields empty,
        // because the final OR term is true.
        setLoginEnabled(!(TextUtils.isEmpty(otpInput.getText().toString())
                || otpInput.getText().toString().length() != 6
                || TextUtils.isEmpty(newPasswordField.getText().toString())
                || TextUtils.isEmpty(confirmPasswordField.getText().toString())
                || TextUtils.isEmpty(enterPinInput.getText().toString())
                || TextUtils.isEmpty(confirmPinInput.getText().toString())
                || !InputValidator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString())
                || !InputValidator.isEqual(confirmPinInput.getText().toString(), enterPinInput.getText().toString()))
                || !(loginPinInput.getText().toString().isEmpty()));
    }

    /**
     * LiveData observer for the search-cache load: true shows 98% with the almost-done text, and
     * false hands over to onSyncFinished. The Boolean is unboxed in the if, so a null value would
     * throw NullPointerException. With no wait dialog the bar is null and the update is skipped.
     */
    private void onSyncProgress(Boolean shouldNotify) {
        if (shouldNotify) {
            // A stored user's sync (SyncTask) shows no wait dialog, so there is no bar to move.
            if (progressBar == null) return;
            progressBar.setProgress(98);
            progressMessage.setText(getResources().getString(R.string.progress_message_progress_percentage, getString(R.string.almost_done_search), 98));
        } else {
            onSyncFinished();
        }
    }

    /**
     * No-argument overload, separate from the SyncListener callback. It re-enables login, closes
     * the wait dialog if one was created, and completes the login.
     */
    private void onSyncFinished() {
        setLoginEnabled(true);
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        completeLogin();
    }

    /**
     * Assigns a new spinner that cannot be cancelled, so the user waits for the task or callback
     * that dismisses it.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(requireActivity(), requireActivity().getApplicationContext().getResources().getString(R.string.please_wait), requireActivity().getApplicationContext().getResources().getString(R.string.login_uservarification_valid));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Verifies the reset OTP and, on success, stores the new password and PIN hashes. The request
     * carries userKey, the encrypted OTP, and a challenge encrypted with the RSA public key. The
     * verifyOtp call runs on the calling thread.
     */
    public void loginWithOtp() {
        SyncService syncService = new SyncService(progressDialog, requireActivity());
        JSONObject jsonObject = new JSONObject();
        String rc = keystore.KeyStoreManager.getInstance().encryptWithRsaPublicKey(
                keystore.KeyStoreManager.getInstance().generateChallenge());
        try {
            jsonObject.put("userName", userKey);
            jsonObject.put("otpStr", OtpEncryptor.getInstance().encrypt(otpInput.getText().toString()));
            jsonObject.put("rc", rc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = syncService.verifyOtp(jsonObject, userKey);
        if (response.contains("Invalid Device time")) {

            // Show an AlertDialog with an error message
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.device_time_is_incorrect));
            builder.setMessage(getString(R.string.please_reset_device_time_to_current_time));
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dismissDeviceTimeDialog(dialogInterface, i));
            AlertDialog deviceTime = builder.create();
            deviceTime.show();

        } else if (response.equals("cert_error")) {
            SessionPrefs.setBooleanPreference("isUpgraded", true);
            Bundle bundle = new Bundle();
            bundle.putBoolean("RE-REGN", true);
            MainActivity.getInstance2().showScreen(0, bundle);
        } else if (response.contains("error") || !response.contains("true")) {
            // A response containing "error", or lacking "true", is a failed verification. The OTP,
            // new password and PIN fields are cleared.
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
            otpInput.getText().clear();
            clearNewPasswordFields();
            clearPinFields();
        } else {
            // A success response is split on ":", and its second part must equal rcValue. For
            // example, "true:abc" passes only when rcValue is "abc".
            String[] resp = response.split(":");
            if (resp.length > 1 && resp[1].equals(rcValue)) {
                saveUserCredentials(keystore.KeyStoreManager.getInstance().sha256Hex(newPasswordField.getText().toString()), true, "");
                KeyStoreManager.getInstance().encryptAndSave(
                        KeyStoreManager.getInstance().sha256Hex(enterPinInput.getText().toString()),
                        "userPin");
                // Setting lastLoginTime to "0" ends any lockout, and the seven-day password period
                // restarts now.
                SessionPrefs.setStringPreference("lastLoginTime", "0");
                SessionPrefs.setStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
                if (SessionPrefs.getBooleanPreference("syncStatusLogin")) {
                    goToHome();
                } else
                    startSync();
                Toast.makeText(requireActivity(), getResources().getString(R.string.login_success_validation), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
                Objects.requireNonNull(otpInput.getText()).clear();
                clearNewPasswordFields();
                clearPinFields();
            }
        }
    }

    /**
     * setSelection with animate false places the saved language before the listener is attached.
     * The listener acts only when the chosen code differs from the saved one. It then leaves both
     * reset modes, clears their fields, switches the locale, saves it and rebuilds the fragment so
     * that every string reloads.
     */
    private void setupLanguageSpinner() {
        languageAdapter = ArrayAdapter.createFromResource(requireActivity().getApplicationContext(), R.array.language_option, R.layout.spinner_language);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setSelected(false);
        languageSpinner.setSelection(getLanguageIndex(), false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String lang = String.valueOf(ScreeningUtils.getArrayItem(requireActivity(), R.array.language_option_key, languageSpinner.getSelectedItemPosition()));
                if (!(SessionPrefs.getStringPreference("language").equals(lang))) {
                    if (resetPinMode) {
                        resetPinMode = false;
                    }
                    if (resetPasswordMode) {
                        resetPasswordMode = false;
                    }
                    clearAllResetFields();
                    AnalyticsTracker.tracker.track(
                            TelemetrySerializer.buildTelemetryJson("Change Language", "Selected Language", "", "")
                    );
                    setLocale(lang);
                    SessionPrefs.setStringPreference("language", lang);
                    setFieldsEnabled(true);
                    Objects.requireNonNull(captchaInput.getText()).clear();
                    reloadFragment();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * One switch for two phases. true makes the first-step fields focusable and the state spinner
     * active, while disabling OTP, password and confirm password; false does the reverse.
     * LoginTask calls it with false to lock the first step once an OTP is sent.
     */
    private void setFieldsEnabled(boolean enabled) {
        userNameInput.setFocusable(enabled);
        passwordInput.setFocusable(enabled);
        captchaInput.setFocusable(enabled);
        stateSpinner.setEnabled(enabled);
        otpInput.setEnabled(!enabled);
        passwordInput.setEnabled(!enabled);
        confirmPasswordField.setEnabled(!enabled);
    }

    /**
     * Resets the PIN after checking the field rules and the current password's hash. On success, a
     * forced-reset userPin preference is removed, the lockout cleared and the new PIN hash saved,
     * then the user goes home or syncs. Any failure, including the field rules, goes through
     * onWrongPassword and counts toward its lockout.
     */
    private void submitResetPin() {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson("Reset PIN", "PIN", "Button Pressed", "")
        );
        if (validateLoginFields() && verifyPassword(passwordInput.getText().toString())) {
            if (!SessionPrefs.getStringPreference("userPin").isEmpty()) {
                SessionPrefs.removePreference("userPin");
                resetPinMessage.setVisibility(View.GONE);
            }
            SessionPrefs.setStringPreference("lastLoginTime", "0");
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.login_success_pin_valid), Toast.LENGTH_SHORT).show();
            keystore.KeyStoreManager.getInstance().encryptAndSave(
                    KeyStoreManager.getInstance().sha256Hex(enterPinInput.getText().toString()),
                    "userPin");
            if (SessionPrefs.getBooleanPreference("syncStatusLogin")) {
                goToHome();
            } else
                startSync();
        } else {
            onWrongPassword();
            setLoginEnabled(false);
        }
    }

    /**
     * With stored users, each row sets userKey, scKey and the role, fills and locks the state and
     * user id from userKey, and updates the layout; with several rows, the last row's values
     * remain. With no stored user, a saved SCKey rebuilds userKey from preferences. The login-PIN
     * watcher is attached in both cases.
     */
    private void loadSavedUser() {
        if (userList != null && userList.size() > 0) {
            for (
                    int user_mapping = 0; user_mapping < userList.size(); user_mapping++) {
                userKey = userList.get(user_mapping).getId();
                scKey = userList.get(user_mapping).getSubcenterId().getId();
                showUserRole();
                // A userKey of "AB-1234" gives state key "AB", whose index in state_names_key
                // selects the spinner entry, and user id "1234".
                String[] split = userKey.split("-");
                int index = ScreeningUtils.indexInArray(requireActivity(), R.array.state_names_key, split[0]);
                stateSpinner.setSelection(index);
                stateSpinner.setEnabled(false);
                userNameInput.setText(split[1]);
                userNameInput.setEnabled(false);
                userNameInput.setFocusable(false);
                updateLayoutForMode();
            }
        } else {
            if (!SessionPrefs.getStringPreference("SCKey").isEmpty()) {
                userKey = SessionPrefs.getStringPreference("stateKey") + "-" + SessionPrefs.getStringPreference("userName");
                scKey = SessionPrefs.getStringPreference("SCKey");
                updateLayoutForMode();
            }
        }
        setupLoginPinWatcher();
    }

    /**
     * Fewer than six PIN characters disable login and show the minimum-length error. Six or more
     * enable login and refresh the default-password block.
     */
    private void setupLoginPinWatcher() {
        loginPinInput.setHint(getResources().getString(R.string.enter_pin));
        loginPinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    pinInputLayout.setErrorEnabled(true);
                    pinInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    pinInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() < 6) {
                    pinInputLayout.setErrorEnabled(true);
                    pinInputLayout.setError(getResources().getString(R.string.pin_minimum));
                    setLoginEnabled(false);
                } else {
                    pinInputLayout.setErrorEnabled(false);
                    setLoginEnabled(true);
                    updateLoginButton();
                }
            }
        });
    }

    /**
     * Chains the reset fields so each one reveals the next. A six-character OTP opens the new
     * password, a strong new password opens its confirmation, a matching confirmation opens the
     * new PIN, and a six-character PIN opens its confirmation. Each step recomputes the login
     * button for the active mode.
     */
    private void setupResetWatchers() {
        otpInput.setHint(getResources().getString(R.string.login_otp_validation));
        otpInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    otpInputLayout.setErrorEnabled(true);
                    otpInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    otpInputLayout.setErrorEnabled(false);
                }
                // onTextChanged enables login early when everything is already valid;
                // afterTextChanged below sets the final state.
                if (isResetPasswordValid()) {
                    setLoginEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any length other than six disables login; exactly six reveals the new-password
                // row.
                if (s.length() != 6) {
                    otpInputLayout.setErrorEnabled(true);
                    otpInputLayout.setError(getResources().getString(R.string.otp_6_digits));
                    setLoginEnabled(false);
                } else {
                    otpInputLayout.setErrorEnabled(false);
                    passwordFieldsLayout.setVisibility(View.VISIBLE);
                    newPasswordInputLayout.setVisibility(View.VISIBLE);
                    newPasswordField.setAlpha(1f);
                    newPasswordField.setEnabled(true);
                    if (!resetPasswordMode)
                        updateLoginButton();
                    else if (isResetPasswordValid())
                        setLoginEnabled(true);
                }
            }
        });
        newPasswordField.setHint(getResources().getString(R.string.login_password_hint));
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    newPasswordInputLayout.setErrorEnabled(true);
                    newPasswordInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    newPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!newPasswordField.getText().toString().isEmpty()) {
                    newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                } else {
                    passwordVisible[0] = false;
                    newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // A weak password clears the confirmation field, which runs that field's watcher
                // too, so the later steps must be completed again.
                if (!InputValidator.isStrongPassword(newPasswordField.getText().toString())) {
                    newPasswordInputLayout.setErrorEnabled(false);
                    newPasswordMessage.setVisibility(View.VISIBLE);
                    Objects.requireNonNull(confirmPasswordField.getText()).clear();
                    setLoginEnabled(false);
                } else {
                    // A non-empty matching confirmation disables login here. The setLoginEnabled
                    // or updateLoginButton call at the end of this branch then sets the state for
                    // the mode.
                    if (!confirmPasswordField.getText().toString().isEmpty() &&
                            InputValidator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString())) {
                        setLoginEnabled(false);
                    }
                    confirmPasswordLayout.setVisibility(View.VISIBLE);
                    confirmPasswordInputLayout.setVisibility(View.VISIBLE);
                    confirmPasswordField.setAlpha(1f);
                    confirmPasswordField.setEnabled(true);
                    newPasswordInputLayout.setErrorEnabled(false);
                    newPasswordMessage.setVisibility(View.GONE);
                    if (!resetPasswordMode)
                        updateLoginButton();
                    else
                        setLoginEnabled(isResetPasswordValid());
                }
            }
        });
        newPasswordField.setOnTouchListener((v, event) -> onNewPasswordTouch(v, event));
        confirmPasswordField.setHint(getResources().getString(R.string.login_confirm_password_hint));
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    confirmPasswordInputLayout.setErrorEnabled(true);
                    confirmPasswordInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    confirmPasswordInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!confirmPasswordField.getText().toString().isEmpty()) {
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                } else {
                    passwordVisible[0] = false;
                    confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // A mismatch shows the error and disables login, while a match reveals the new-PIN
                // row. setLoginEnabled(isResetPasswordValid()) runs last in every mode, so that
                // check decides the button.
                if (!InputValidator.isEqual(confirmPasswordField.getText().toString(), newPasswordField.getText().toString())) {
                    confirmPasswordInputLayout.setErrorEnabled(true);
                    confirmPasswordInputLayout.setError(getResources().getString(R.string.password_not_matched));
                    setLoginEnabled(false);
                } else {
                    confirmPasswordInputLayout.setErrorEnabled(false);
                    enterPinLayout.setVisibility(View.VISIBLE);
                    enterPinInputLayout.setVisibility(View.VISIBLE);
                    enterPinInput.setVisibility(View.VISIBLE);
                    enterPinInput.setAlpha(1f);
                    enterPinInput.setEnabled(true);
                    if (!resetPasswordMode && !resetPinMode) {
                        updateLoginButton();
                    }
                    setLoginEnabled(isResetPasswordValid());

                }
            }
        });
        confirmPasswordField.setOnTouchListener((v, event) -> onConfirmPasswordTouch(v, event));
        enterPinInput.setHint(getResources().getString(R.string.enter_pin));
        enterPinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    enterPinInputLayout.setErrorEnabled(true);
                    enterPinInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    enterPinInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fewer than six PIN characters clear the confirmation and disable login.
                if (enterPinInput.getText().toString().length() < 6) {
                    enterPinInputLayout.setErrorEnabled(true);
                    enterPinInputLayout.setError(getResources().getString(R.string.pin_minimum));
                    Objects.requireNonNull(confirmPinInput.getText()).clear();
                    setLoginEnabled(false);
                } else {
                    confirmPinLayout.setVisibility(View.VISIBLE);
                    confirmPinInputLayout.setVisibility(View.VISIBLE);
                    enterPinInputLayout.setErrorEnabled(false);
                    confirmPinInput.setAlpha(1f);
                    confirmPinInput.setEnabled(true);
                    if (!resetPasswordMode && !resetPinMode) {
                        updateLoginButton();
                    }
                    // Each reset mode sets the button from its own check; outside both modes,
                    // updateLoginButton decides.
                    if (resetPasswordMode)
                        setLoginEnabled(isResetPasswordValid());
                    if (resetPinMode)
                        setLoginEnabled(isResetPinValid());
                }
            }
        });
        confirmPinInput.setHint(getResources().getString(R.string.confirm_pin));
        confirmPinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    confirmPinInputLayout.setErrorEnabled(true);
                    confirmPinInputLayout.setError(getResources().getString(R.string.mandatory));
                } else {
                    confirmPinInputLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // On a match the error text is removed but error spacing stays enabled. The mode
                // checks that follow override the plain enable above.
                if (!InputValidator.isEqual(confirmPinInput.getText().toString(), enterPinInput.getText().toString())) {
                    confirmPinInputLayout.setErrorEnabled(true);
                    confirmPinInputLayout.setError(getResources().getString(R.string.pin_not_matched));
                    setLoginEnabled(false);
                } else {
                    confirmPinInputLayout.setError(null);
                    confirmPinInputLayout.setErrorEnabled(true);
                    setLoginEnabled(true);
                    if (!resetPasswordMode && !resetPinMode) {
                        updateLoginButton();
                    }
                    if (resetPasswordMode)
                        setLoginEnabled(isResetPasswordValid());
                    if (resetPinMode) {
                        setLoginEnabled(isResetPinValid());
                    }
                }
            }
        });
    }

    private void clearNewPasswordFields() {
        newPasswordField.getText().clear();
        confirmPasswordField.getText().clear();
    }

    /**
     * Used on a language change: empties every reset input, running their watchers, and hides the
     * default-password block.
     */
    private void clearAllResetFields() {
        otpInput.getText().clear();
        newPasswordField.getText().clear();
        confirmPasswordField.getText().clear();
        enterPinInput.getText().clear();
        confirmPinInput.getText().clear();
        defaultPasswordLayout.setVisibility(View.GONE);
    }

    /**
     * The only place the login button's enabled state is set. It also reapplies a fixed background
     * drawable and uses alpha 1.0 when enabled and 0.5 when disabled.
     */
    private void setLoginEnabled(boolean enabled) {
        loginButton.setEnabled(enabled);
        loginButton.setBackground(ContextCompat.getDrawable(requireActivity(), R.drawable.button_state_search));
        if (enabled)
            loginButton.setAlpha(1f);
        else
            loginButton.setAlpha(0.5f);
    }

    private static void dismissPasswordDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void dismissTimeErrorDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

    }

    private static void dismissDeviceTimeDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();

    }

    /**
     * Checked in order: password present, new PIN present, new PIN exactly six characters, and PIN
     * equal to its confirmation. The first failure clears both PIN fields, shows its toast and
     * returns false.
     */
    private boolean validateLoginFields() {
        if (Objects.requireNonNull(passwordInput.getText()).toString().isEmpty()) {
            clearPinFields();
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + requireActivity().getString(R.string.password) + requireActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (Objects.requireNonNull(enterPinInput.getText()).toString().isEmpty()) {
            clearPinFields();
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.pin_number) + getResources().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (enterPinInput.getText().toString().length() != 6) {
            clearPinFields();
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + requireActivity().getString(R.string.pin_4_digits), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!enterPinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
            clearPinFields();
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + requireActivity().getString(R.string.pin_not_matched), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Hashes the typed text to SHA-256 hex and compares it with the value saved under the
     * userPassword alias. verifyPin does the same with the userPin alias, matching how
     * encryptAndSave stores the hashes.
     */
    private boolean verifyPassword(String password) {
        String keyHash = KeyStoreManager.getInstance().sha256Hex(password);
        return InputValidator.passwordMatches(keyHash, "userPassword");
    }

    private boolean verifyPin(String pin) {
        String pinHash = KeyStoreManager.getInstance().sha256Hex(pin);
        return InputValidator.passwordMatches(pinHash, "userPin");
    }

    /**
     * The pre-increment means the sixth wrong PIN in this fragment instance starts the lockout.
     * lastLoginTime becomes now, the login click compares against that for its five-minute window,
     * and the counter starts again from 0.
     */
    private void onWrongPin() {
        Toast.makeText(requireActivity(), getString(R.string.pin_incorrect), Toast.LENGTH_LONG).show();
        Objects.requireNonNull(loginPinInput.getText()).clear();
        // Too many wrong attempts start the lockout period
        if (++pinAttempts > 5) {
            SessionPrefs.setStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis()));
            Toast.makeText(requireActivity(), getString(R.string.invalid_try_for) + " " + pinAttempts + " " + getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            pinAttempts = 0;
        }
    }

    /**
     * Same rule as onWrongPin, with its own counter. It also refocuses the password field and
     * clears the new-PIN fields.
     */
    private void onWrongPassword() {
        Toast.makeText(requireActivity(), getString(R.string.login_screen_username_passowrd_not_match), Toast.LENGTH_LONG).show();
        Objects.requireNonNull(passwordInput.getText()).clear();
        passwordInput.requestFocus();
        // Too many wrong attempts start the lockout period
        if (++passwordAttempts > 5) {
            SessionPrefs.setStringPreference("lastLoginTime", String.valueOf(System.currentTimeMillis()));
            Toast.makeText(requireActivity(), getString(R.string.invalid_try_for) + " " + passwordAttempts + " " + getString(R.string.logging_out), Toast.LENGTH_SHORT).show();
            passwordAttempts = 0;
        }
        clearPinFields();
    }

    /**
     * Resets the form after a failed registration answer: password and captcha cleared and a new
     * captcha drawn, then the message shown.
     */
    private void showLoginError(String message) {
        clearCredentials();
        regenerateCaptcha();
        Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void clearCredentials() {
        Objects.requireNonNull(passwordInput.getText()).clear();
        Objects.requireNonNull(captchaInput.getText()).clear();
    }

    private void clearPinFields() {
        Objects.requireNonNull(enterPinInput.getText()).clear();
        Objects.requireNonNull(confirmPinInput.getText()).clear();
    }


    /**
     * Final step of the login paths that reach the home screens. It clears the lockout and
     * biometric-failure flags, tells the activity about userKey, saves the login state and starts
     * the session before picking a screen. A notification flag in the fragment arguments takes
     * priority and is cleared after use. Otherwise role id 9 goes to screen 51, the first visit
     * goes to screen 13 once, and later visits go to screen 1.
     */
    void goToHome() {

        SessionPrefs.setStringPreference("lastLoginTime", "0");
        SessionPrefs.setBooleanPreference("bioAuthFailed", false);
        MainActivity.getInstance2().onLoginSuccess(userKey);
        NotificationPrefs.saveLoginState(requireActivity().getApplicationContext(), true, userKey);
        MainActivity.getInstance2().initializeSession();
        if (NotificationPrefs.hasNotificationFlag(arguments)) {
            MainActivity.getInstance2().showScreen(23, arguments);
            arguments = NotificationPrefs.clearNotificationFlag(arguments);
        } else {
            if (ScreeningUtils.getCurrentUser().getUserRoleId() == 9)
                MainActivity.getInstance2().showScreen(51, null);
            else if (!SessionPrefs.getBooleanPreference("APP_SUBCENTER_PROF_VISITED_PREFERENCES")) {

                MainActivity.getInstance2().showScreen(13, null);
                SessionPrefs.setBooleanPreference("APP_SUBCENTER_PROF_VISITED_PREFERENCES", true);
            } else
                MainActivity.getInstance2().showScreen(1, null);
        }

    }


    /**
     * Shows the uninstall dialog when this app runs under the package name
     * of an older ANM or ASHA app.
     */
    @Override
    public void onResume() {
        super.onResume();
        String[] anmPackages = {
                "com.gov.ncd",
                "com.gov.ncd.staging"
        };

        String[] ashaPackages = {
                "com.gov.asha",
                "com.gov.asha.staging",
                "org.daldanex.ncd.asha",
                "org.daldanex.ncd.asha.staging",
                "org.daldanex.hwc.asha",
                "org.daldanex.hwc.asha.staging"
        };
        // Get the current application's package name
        String packageName = ScreeningUtils.getAppPackage(requireActivity());

        // The ANM list is checked first. A match shows the uninstall dialog labelled with that
        // role, and its OK closes the activity.
        if (Arrays.asList(anmPackages).contains(packageName)) {
            showUninstallDialog(getContext().getString(R.string.lbl_health_worker_anm_label));
        } else if (Arrays.asList(ashaPackages).contains(packageName)) {
            showUninstallDialog(getContext().getString(R.string.lbl_health_worker_asha_label));
        }
    }

    /**
     * Checks if the app has been upgraded and displays an alert if necessary.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (SessionPrefs.getBooleanPreference("isUpgraded")) {
            ScreeningUtils.getInstance().showAlert(requireActivity(),
                    requireActivity().getString(R.string.ncd_app_is_updated),
                    requireActivity().getString(R.string.please_register_using_your_default_password));
        }
    }

    /**
     * The fragment is detached, the pending transaction is executed, and then the same instance is
     * attached again. This rebuilds the views with the new locale and resets the form state.
     */
    private void reloadFragment() {
        // The instance is looked up by its fragment tag, so both transactions act on the fragment
        // as the manager has it registered.
        Fragment currentFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");

        FragmentTransaction removeTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        removeTransaction.detach(currentFragment);
        removeTransaction.commit();

        // Pending transactions are run here so the detach is finished before the attach; otherwise
        // both could be applied in one pass.
        requireActivity().getSupportFragmentManager().executePendingTransactions();

        FragmentTransaction addTransaction = requireActivity().getSupportFragmentManager().beginTransaction();
        addTransaction.attach(currentFragment);
        addTransaction.commit();

    }

    /**
     * If there is a shared alert dialog, it will be dismissed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (ScreeningUtils.getInstance().dialog != null)
            ScreeningUtils.getInstance().dialog.dismiss();

    }

    /**
     * Called when the fragment's view has been created.
     * Schedules the background sync.
     *
     * @param view               The View returned by onCreateView.
     * @param savedInstanceState The saved instance state of the fragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SyncManager.getInstance().scheduleSync();
    }

    @Override
    public void onDestroy() {
        // SessionPrefs is released before the superclass call when the fragment is destroyed.
        SessionPrefs.release();
        super.onDestroy();
    }


    /**
     * Saves the password hash under the userPassword alias. When registerUser is false, it first
     * stores the mobile value as userName. In one immediate transaction it then sets key and rekey
     * to the current database password, closes and reopens the database, and refreshes userDao.
     */
    public void saveUserCredentials(String sha256Hex, boolean registerUser, String mobile) {
        if (!registerUser) {
            SQLiteDatabase db = MainActivity.getInstance2().getDatabaseHelper().getWritableDatabase(SessionPrefs.getDbPassword());
            String sqlCode = String.format("PRAGMA key = \"%s\";", SessionPrefs.getDbPassword());
            SessionPrefs.setStringPreference("userName", mobile);
            String sqlQuery = String.format("PRAGMA rekey = \"%s\";", SessionPrefs.getDbPassword());
            db.rawExecSQL("BEGIN IMMEDIATE TRANSACTION;");
            db.rawExecSQL(sqlCode);
            db.rawExecSQL(sqlQuery);
            db.rawExecSQL("COMMIT;");
            db.close();
            MainActivity.getInstance2().reopenDatabase();
            userDao = MainActivity.getInstance2().getDatabaseHelper().getLcUserDao();
        }
        KeyStoreManager.getInstance().encryptAndSave(sha256Hex, "userPassword");

    }

    /**
     * Completes device registration after OTP entry. It marks isFirstTimeRegn and runs
     * validateNewPassword, which only reports problems in the UI. It then signs rcValue with the
     * AES key and ivKey and sends userName, the encrypted OTP and the signature for verification.
     * A verified reply must echo rcValue in its rc field before any state is saved.
     */
    private void submitRegistration(boolean syncStatus, boolean isPasswordMode) {
        SyncService
                syncService = new SyncService(null, requireActivity());
        SessionPrefs.setBooleanPreference("isFirstTimeRegn", true);
        validateNewPassword();
        JSONObject jsonObject = new JSONObject();
        try {
            byte[] newKey = new byte[12];
            System.arraycopy(ivKey.getBytes(), 0, newKey, 0, 12);
            String response = RequestSigner.sign(rcValue, KeyStoreManager.getInstance().getAesKey(), ivKey);
            jsonObject.put("userName", userKey);
            jsonObject.put("otpStr", OtpEncryptor.getInstance().encrypt(otpInput.getText().toString()));
            jsonObject.put("rc", response);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception occur ", e);
        }
        String verificationRes = syncService.verifyOtpDeviceReg(jsonObject);
        // The response checks follow loginWithOtp: device time first, then "error" or a missing
        // "true" as a failed OTP, which clears the OTP, password and PIN fields.
        if (verificationRes.contains("Invalid Device time")) {

            // Show an AlertDialog with an error message
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.device_time_is_incorrect));
            builder.setMessage(getString(R.string.please_reset_device_time_to_current_time));
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dismissTimeErrorDialog(dialogInterface, i));
            AlertDialog deviceTime = builder.create();
            deviceTime.show();
        } else if (verificationRes.contains("error") || !verificationRes.contains("true")) {
            {
                Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
                otpInput.setText("");
                clearNewPasswordFields();
                clearPinFields();
                return;
            }
        } else {
            try {
                JSONObject json = new JSONObject(verificationRes);
                // A JSON reply without rc takes no action. One with a different rc clears the
                // fields and resets isAesKeyGenerated.
                if (json.has("rc")) {
                    if (json.get("rc").equals(rcValue)) {
                        // The location field becomes the new scKey, saved as SCKey, and the state
                        // key is the part of userKey before the hyphen.
                        scKey = json.get("location").toString();
                        SessionPrefs.setStringPreference("ncdPubKey", json.optString("publicKey"));
                        SessionPrefs.setBooleanPreference("isUpgraded", false);
                        regenerateCaptcha();
                        SessionPrefs.setStringPreference("SCKey", scKey);
                        String[] userValues = userKey.split("-");
                        SessionPrefs.setStringPreference("stateKey", userValues[0]);
                        // An empty userName preference leads to the re-keying branch of
                        // saveUserCredentials, which saves the user part of userKey as userName.
                        // Otherwise only the password hash is replaced.
                        if (SessionPrefs.getStringPreference("userName").isEmpty()) {
                            saveUserCredentials(KeyStoreManager.getInstance().sha256Hex(newPasswordField.getText().toString()), false, userValues[1]);
                        } else {
                            saveUserCredentials(KeyStoreManager.getInstance().sha256Hex(newPasswordField.getText().toString()), true, "");
                        }
                        Toast.makeText(requireActivity(), requireActivity().getString(R.string.login_success_validation), Toast.LENGTH_SHORT).show();
                        KeyStoreManager.getInstance().encryptAndSave(
                                KeyStoreManager.getInstance().sha256Hex(enterPinInput.getText().toString()),
                                "userPin");
                        SessionPrefs.setStringPreference("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
                        // Both callers in this fragment pass syncStatus true and isPasswordMode
                        // false, so a first sync follows. The other combinations go straight home.
                        if (syncStatus) {
                            if (!isPasswordMode) {
                                startSync();
                            } else
                                goToHome();
                        } else {
                            goToHome();
                        }
                    } else {
                        Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.invalid_mobile), Toast.LENGTH_SHORT).show();
                        otpInput.setText("");
                        clearNewPasswordFields();
                        clearPinFields();
                        SessionPrefs.setBooleanPreference("isAesKeyGenerated", false);
                    }
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON resets isAesKeyGenerated and is logged.
                String stackTrace = ScreeningUtils.logStackTrace(e);
                SessionPrefs.setBooleanPreference("isAesKeyGenerated", false);
                new ErrorLogger("JSON Exception ", e);
            }
        }
    }

    /**
     * Checked in order: password present, strong, equal to its confirmation, then PIN present,
     * confirmation present, and PINs equal. The first failure clears the affected pair, marks the
     * layouts and shows a toast, or an alert for a weak password. It returns nothing.
     */
    private void validateNewPassword() {
        String enteredPassword = newPasswordField.getText().toString();
        if (enteredPassword.isEmpty()) {
            clearNewPasswordFields();
            newPasswordInputLayout.setErrorEnabled(true);
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + requireActivity().getString(R.string.password) + requireActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!InputValidator.isStrongPassword(enteredPassword)) {
            clearNewPasswordFields();
            newPasswordInputLayout.setErrorEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(getString(R.string.error_common));
            builder.setMessage(getString(R.string.password_validation));
            builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dismissPasswordDialog(dialogInterface, i));
            AlertDialog validatePassword = builder.create();
            validatePassword.show();
            return;
        }
        if (!enteredPassword.equals(confirmPasswordField.getText().toString())) {
            clearNewPasswordFields();
            newPasswordInputLayout.setErrorEnabled(true);
            confirmPasswordInputLayout.setErrorEnabled(true);
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.password_mismatched), Toast.LENGTH_SHORT).show();
            return;
        }
        if (enterPinInput.getText().toString().isEmpty()) {
            clearPinFields();
            enterPinInputLayout.setErrorEnabled(true);
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + requireActivity().getString(R.string.pin_number) + requireActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (confirmPinInput.getText().toString().isEmpty()) {
            clearPinFields();
            confirmPinInputLayout.setErrorEnabled(true);
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + requireActivity().getString(R.string.confirm_pin) + requireActivity().getString(R.string.is_required), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!enterPinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
            clearPinFields();
            enterPinInputLayout.setErrorEnabled(true);
            confirmPinInputLayout.setErrorEnabled(true);
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.error_common) + " " + getResources().getString(R.string.pin_not_matched), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Returns false at the first failure. A weak password shows the rules message; after that, a
     * password mismatch, a PIN that is not six characters, and a PIN mismatch each set an error on
     * their layout.
     */
    private boolean validateResetFields() {
        if (!InputValidator.isStrongPassword(Objects.requireNonNull(newPasswordField.getText()).toString())) {
            newPasswordInputLayout.setErrorEnabled(false);
            newPasswordMessage.setVisibility(View.VISIBLE);
            return false;
        }
        if (!InputValidator.isEqual(newPasswordField.getText().toString(), Objects.requireNonNull(confirmPasswordField.getText()).toString())) {
            confirmPasswordInputLayout.setErrorEnabled(true);
            confirmPasswordInputLayout.setError(getResources().getString(R.string.password_not_matched));
            return false;
        }
        if (Objects.requireNonNull(enterPinInput.getText()).toString().length() != 6) {
            enterPinInputLayout.setErrorEnabled(true);
            enterPinInputLayout.setError(getResources().getString(R.string.pin_4_digits));
            return false;
        }
        if (!InputValidator.isEqual(Objects.requireNonNull(confirmPinInput.getText()).toString(), enterPinInput.getText().toString())) {
            confirmPinInputLayout.setErrorEnabled(true);
            confirmPinInputLayout.setError(getResources().getString(R.string.pin_not_matched));
            return false;
        }
        return true;

    }

    /**
     * On ACTION_UP it toggles masking when the tap lands on the right-hand drawable (index 2 of
     * getCompoundDrawables): within that drawable's width of the field's right edge, with raw X
     * above 850. Returning true consumes the tap; any other touch returns false and is handled
     * normally. The flag is shared with the other two password fields.
     */
    private boolean onNewPasswordTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (newPasswordField.getCompoundDrawables()[2] != null) {
                if (event.getRawX() >= (newPasswordField.getRight() - newPasswordField.getCompoundDrawables()[2].getBounds().width())) {
                    if (event.getRawX() > 850) {
                        if (!passwordVisible[0]) {
                            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide_masked, 0);
                            passwordVisible[0] = true;
                        } else {
                            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                            passwordVisible[0] = false;
                        }
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Same toggle as onNewPasswordTouch, applied to the login password field.
     */
    private boolean onLoginPasswordTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (this.passwordInput.getCompoundDrawables()[2] != null) {
                if (event.getRawX() >= (this.passwordInput.getRight() - this.passwordInput.getCompoundDrawables()[2].getBounds().width())) {
                    if (event.getRawX() > 850) {
                        if (!passwordVisible[0]) {
                            this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                            this.passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide_masked, 0);
                            passwordVisible[0] = true;
                        } else {
                            this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            this.passwordInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                            passwordVisible[0] = false;
                        }
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Same toggle as onNewPasswordTouch, applied to the confirm-password field.
     */
    private boolean onConfirmPasswordTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (confirmPasswordField.getCompoundDrawables()[2] != null) {
                if (event.getRawX() >= (confirmPasswordField.getRight() - confirmPasswordField.getCompoundDrawables()[2].getBounds().width())) {
                    if (event.getRawX() > 850) {
                        if (!passwordVisible[0]) {
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT);
                            confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.hide_masked, 0);
                            passwordVisible[0] = true;
                        } else {
                            confirmPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_masked, 0);
                            passwordVisible[0] = false;
                        }
                        return true;
                    }

                }
            }
        }
        return false;
    }


    /**
     * Sets the default locale and updates the activity resources' configuration, so later
     * getString calls and newly inflated layouts use lang. Views that already exist keep their
     * text until reloadFragment rebuilds them.
     */
    void setLocale(String lang) {
        requireActivity().invalidateOptionsMenu();
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        requireActivity().getResources().updateConfiguration(config, requireActivity().getResources().getDisplayMetrics());
    }

    /**
     * Every captcha failure clears the input, marks it, shows the message and draws a new captcha,
     * so each retry is against a fresh image.
     */
    private void showCaptchaError(String message) {
        captchaInput.setText("");
        captchaInput.setBackgroundResource(R.drawable.textfield_error);
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
        regenerateCaptcha();
    }

    /**
     * Registers the device for the user in the background and routes the server answer in
     * onPostExecute. Known failures are found by substring: invalid device id, invalid user info,
     * invalid device time, user not found, and the server_error marker. Each clears password and
     * captcha and draws a new captcha before its dialog. Anything else must be JSON with status
     * "true" to move on to OTP entry.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {
        /**
         * This userKey shadows the fragment's field; the task keeps its own copy from params[0].
         */
        String result = "", userKey = "", encryptedKey = "";

        @Override
        protected Void doInBackground(String... params) {
            // isFirstTimeRegn is set before the request, whatever the result.
            SessionPrefs.setBooleanPreference("isFirstTimeRegn", true);
            userKey = params[0];
            encryptedKey = params[1];
            result = new SyncService(progressDialog, requireActivity())
                    .registerDevice(userKey, encryptedKey);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (result.contains("Invalid Device Id")) {
                regenerateCaptcha();
                clearCredentials();
                Objects.requireNonNull(userNameInput.getText()).clear();
                // The dialog names the user part of the key, the text after the hyphen.
                String[] userName = userKey.split("-");
                AlertDialog.Builder builder1 = new AlertDialog.Builder(requireActivity());
                builder1.setMessage(getString(R.string.device_id_mismatch) + " " + userName[1]);
                builder1.setPositiveButton(getString(R.string.ok), LoginTask::dismissDeviceIdDialog);
                AlertDialog alert11 = builder1.create();
                alert11.show();
            } else if (result.contains("Invalid user info")) {
                regenerateCaptcha();
                clearCredentials();
                AlertDialog.Builder builder2 = new AlertDialog.Builder(requireActivity());
                builder2.setMessage(getString(R.string.login_screen_username_mobile_not_match));
                builder2.setPositiveButton(getString(R.string.ok), LoginTask::dismissUserInfoDialog);
                AlertDialog alert2 = builder2.create();
                alert2.show();
            } else if (result.contains("Invalid Device time")) {
                regenerateCaptcha();
                clearCredentials();
                // Show an AlertDialog with an error message
                AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
                builder.setTitle(getString(R.string.device_time_is_incorrect));
                builder.setMessage(getString(R.string.please_reset_device_time_to_current_time));
                builder.setPositiveButton(getString(R.string.ok), LoginTask::dismissLoginTimeDialog);
                AlertDialog deviceTime = builder.create();
                deviceTime.show();
            } else if (result.contains("User Not Found")) {
                regenerateCaptcha();
                clearCredentials();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(requireActivity());
                builder1.setMessage(getString(R.string.login_user_not_found));
                builder1.setPositiveButton(getString(R.string.ok), LoginTask::dismissUserNotFoundDialog);
                AlertDialog alert11 = builder1.create();
                alert11.show();
            } else if (result.contains(SERVER_ERROR)) {
                regenerateCaptcha();
                clearCredentials();
                AlertDialog.Builder builder1 = new AlertDialog.Builder(requireActivity());
                // The server_error and client_error markers are stripped, and the remaining text
                // is shown as the message.
                builder1.setMessage(result.replaceAll(SERVER_ERROR, "").replaceAll(CLIENT_ERROR, ""));
                builder1.setPositiveButton(getString(R.string.ok), LoginTask::dismissServerErrorDialog);
                AlertDialog alert11 = builder1.create();
                alert11.show();
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.has("status")) {
                        // A status of "true" in any letter case locks the first-step fields, hides
                        // the OTP link, shows the OTP row and names the mobile number from
                        // otpResponse.
                        if (jsonObj.get("status").toString().equalsIgnoreCase("true")) {

                            stateSpinner.setEnabled(false);
                            JSONObject jsonObject = jsonObj.getJSONObject("otpResponse");
                            String mobile = jsonObject.optString("mobile");
                            setFieldsEnabled(false);
                            otpInput.requestFocus();

                            getOtpText.setVisibility(View.INVISIBLE);
                            otpLayout.setVisibility(View.VISIBLE);
                            otpInputLayout.setVisibility(View.VISIBLE);
                            Toast.makeText(requireActivity(), "OTP Sent To " + mobile, Toast.LENGTH_SHORT).show();

                        } else {
                            String operator=requireActivity().getApplicationContext().getResources().getString(R.string.login_screen_username_mobile_not_match);
                            showLoginError(operator);
                        }
                    } else {
                        showLoginError(result);
                    }

                } catch (JSONException e) {
                    // Text that is not JSON is shown as it is through showLoginError. On API 27
                    // and above it is also sent to the crash reporter.
                    showLoginError(result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                        new CrashReporter.CrashReport("JSONException", new JSONException(e.getMessage(), e.getCause()));
                    new ErrorLogger("JSON Exception fcmChannelList", e);
                }
            }
            // The spinner from startLogin is dismissed after every branch.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        private static void dismissDeviceIdDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        private static void dismissUserInfoDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();

        }

        private static void dismissLoginTimeDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        private static void dismissUserNotFoundDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }

        private static void dismissServerErrorDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Uses only the first stored row: its role id is saved as healthWorkerRole and chooses the
     * label for the user id field.
     */
    private void showUserRole() {
        if (userList != null && userList.size() > 0) {
            SessionPrefs.setIntPreference("healthWorkerRole", userList.get(0).getUserRoleId());
            userIdLabel.setText(ScreeningUtils.getUserIdLabel(
                    userList.get(0).getUserRoleId()));
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Start value 0 for both attempt counters and the fallback index in getLanguageIndex.
     */
    private final int defaultValue = 0x0;
    /**
     * Wrong-attempt counters for onWrongPin and onWrongPassword; each returns to 0 once it passes
     * 5.
     */
    private int pinAttempts = defaultValue;
    private int passwordAttempts = defaultValue;
    private ImageView logoImage = null;
    private TextInputLayout userNameLayout = null;
    private TextInputLayout passwordInputLayout = null;
    private final TextInputLayout spareInputLayout = null;
    private TextInputLayout otpInputLayout = null;
    private TextInputLayout newPasswordInputLayout = null;
    private TextInputLayout confirmPasswordInputLayout = null;
    private TextInputLayout enterPinInputLayout = null;
    private TextInputLayout confirmPinInputLayout = null;
    private TextInputLayout pinInputLayout = null;
    private TextInputEditText userNameInput = null;
    private TextInputEditText passwordInput = null;
    private TextInputEditText captchaInput = null;
    /**
     * The expected captcha text. Each regenerateCaptcha call replaces it, and isCaptchaValid
     * compares against it.
     */
    private String captchaText = "";
    private TextInputEditText otpInput = null;
    private TextInputEditText newPasswordField = null;
    private TextInputEditText confirmPasswordField = null;
    private TextInputEditText enterPinInput = null;
    private TextInputEditText confirmPinInput = null;
    private TextInputEditText loginPinInput = null;
    /**
     * Shared show-password state for the three password fields' touch handlers. Their watchers set
     * it back to false when a field is emptied.
     */
    boolean[] passwordVisible = {false};
    private LinearLayout otpLayout;
    private LinearLayout passwordFieldsLayout;
    private LinearLayout confirmPasswordLayout;
    private LinearLayout enterPinLayout;
    private LinearLayout confirmPinLayout;
    private LinearLayout pinLayout;
    private LinearLayout captchaLayout;
    /**
     * updateLoginButton sets its visibility from the filled fields; both reset modes show it, and
     * registration mode hides it.
     */
    ConstraintLayout defaultPasswordLayout;
    /**
     * Each enter method sets one flag and clears the other, and Go back and a language change
     * clear both. The login click and the watchers branch on these flags.
     */
    private boolean resetPasswordMode = false, resetPinMode = false;

}
