/*
 * Base activity for the app's screens that builds the action-bar menu, applies role and device
 * rules to which menu items are shown, and sends each menu choice to the matching screen, dialog
 * or sync routine. onCreateOptionsMenu inflates the menu, keeps it in the shared menu field and
 * wires three custom action views: the workplan badge, the sync icon and the search box. Search
 * runs through the SearchView or its suggestion drop-down into performSearch, which opens screen
 * 52 on MainActivity. Orientation choices are saved in SessionPrefs as "device_configuration" and
 * "anm_mobile", and configureOrientation reads them back. Methods that touch menu, syncIcon or
 * searchAutoComplete depend on onCreateOptionsMenu having run first.
 */
package org.daldanex.ncd.anm;

import app.util.ActionDialogs;
import app.util.DateUtils;
import app.util.SettingsDialogs;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import app.util2.TxnFixManager;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.IncentiveInfo;

import download.FileDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.lc_user;

public class BaseActivity extends AppCompatActivity {


    /**
     * Badge inside the workplan item's action view, filled with the follow-up count in
     * onCreateOptionsMenu.
     */
    TextView workplanBadge;
    ImageView syncIcon;
    TextView syncBadge;
    SearchView searchView;
    SearchView.SearchAutoComplete searchAutoComplete;
    ArrayAdapter<String> suggestionAdapter;
    /**
     * Last created instance, set in onCreate and returned by getInstance; it stays null until the
     * first onCreate.
     */
    private static BaseActivity instance;
    /**
     * Bundle handed to the ASHA workplan screen from the menu; it stays null until
     * setPendingBundle is called.
     */
    private Bundle pendingBundle;
    android.view.Menu menu;
    /**
     * Menu ids that applyMenuVisibility makes visible again before hiding; it is filled in
     * onCreateOptionsMenu, so applyMenuVisibility must not run before that.
     */
    int[] menuIds;

    /**
     * Hides the menu items that applyRoleMenuVisibility keeps off a non-ASHA user's menu when the
     * device is set up as mobile (portrait).
     */
    private void hideRestrictedItems() {
        menu.findItem(R.id.menu_asha_format).setVisible(false);
        menu.findItem(R.id.menu_new_dashboard).setVisible(false);
        menu.findItem(R.id.menu_incentive_earned).setVisible(false);
        menu.findItem(R.id.menu_video).setVisible(false);
        menu.findItem(R.id.menu_workplan).setVisible(false);
        menu.findItem(R.id.menu_iec_guidelines).setVisible(false);
        menu.findItem(R.id.menu_help_and_support).setVisible(false);
        menu.findItem(R.id.menu_report).setVisible(false);
        menu.findItem(R.id.menu_incentive_earned).setVisible(false);
    }

    /**
     * Submitted searches need at least 4 characters; a suggestion tap passes fromHystory as true
     * and skips every check. For example "Ram" shows the min_letters toast, "Ramesh" opens screen
     * 52 with SEARCH_CRITERION "Ramesh", and empty text shows the minimumOneField toast.
     */
    private void performSearch(boolean fromHystory) {
        String query = searchAutoComplete.getText().toString();
        if (!fromHystory) {
            if (query != null && !query.isEmpty()) {
                if (query.length() < 4) {
                    Toast.makeText(BaseActivity.this, getResources().getString(R.string.min_letters), Toast.LENGTH_SHORT).show();
                } else {
                    Bundle b = new Bundle();
                    b.putString("SEARCH_CRITERION", query);
                    MainActivity.getInstance2().showScreen(52, b);
                }
            } else
                Toast.makeText(BaseActivity.this, getResources().getString(R.string.minimumOneField), Toast.LENGTH_SHORT).show();
        } else {
            Bundle b = new Bundle();
            b.putString("SEARCH_CRITERION", query);
            MainActivity.getInstance2().showScreen(52, b);
        }

    }

    /**
     * Copies the tapped suggestion into the search box first, because performSearch reads the
     * query from the box rather than from the adapter.
     */
    private void onSuggestionClicked(AdapterView<?> parent, View view, int position, long id) {
        String selected = (String) parent.getItemAtPosition(position);
        searchAutoComplete.setText(selected);
        performSearch(true);
    }

    /**
     * An empty choice changes nothing. Text that matches the localized landscape label locks the
     * screen to landscape; any other text locks it to portrait. The choice is saved as
     * "anm_mobile" and "device_configuration" so configureOrientation finds it on the next start.
     */
    private void applyOrientation(String newOri) {

        if (!newOri.isEmpty()) {

            if (newOri.equalsIgnoreCase(getResources().getString(R.string.orientation_landscape))) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                SessionPrefs.setBooleanPreference("anm_mobile", false);
                SessionPrefs.setStringPreference("device_configuration", "Landscape");

                MainActivity.getInstance2().setBackgroundDrawable(new BitmapDrawable(ScreeningUtils.decodeScaledBitmap(this.getResources(), R.drawable.landing_page_bg, 2000, 1000)));
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                SessionPrefs.setBooleanPreference("anm_mobile", true);
                SessionPrefs.setStringPreference("device_configuration", "Portrait");
                MainActivity.getInstance2().setBackgroundDrawable(new BitmapDrawable(ScreeningUtils.decodeScaledBitmap(this.getResources(), R.drawable.landing_bg_mobile, 1000, 500)));
            }
            // After the background is swapped, screen 1 is shown again with it.
            MainActivity.getInstance2().showScreen(1, null);
        }
    }

    /**
     * Null check covers calls made before onCreateOptionsMenu has given the activity a menu.
     */
    public void closeMenu() {
        if (menu != null) {
            menu.close();
        }
    }

    /**
     * Shows the due icon and a count badge when records wait for sync, for example 3 pending shows
     * "3"; at zero it shows the success icon and removes the badge. syncIcon and syncBadge come
     * from onCreateOptionsMenu, so this must run after it.
     */
    @SuppressLint("SetTextI18n")
    public void refreshSyncStatus() {
        int pendingSync = ScreeningUtils.getPendingSyncCount();
        if (pendingSync > 0) {
            syncIcon.setImageResource(R.drawable.sync_staus_due);
            syncBadge.setText(Integer.toString(pendingSync));
            syncBadge.setVisibility(View.VISIBLE);
        } else {
            SessionPrefs.getBooleanPreference("syncStatus");
            syncIcon.setImageResource(R.drawable.sync_status_success);
            syncBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Decides whether the device is treated as mobile and returns that flag. This method does not
     * lock the orientation itself. A saved "device_configuration" always wins; only when none is
     * saved is the screen measured and the result saved for later starts.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    protected boolean configureOrientation() {
        String deviceConfiguration = SessionPrefs.getStringPreference("device_configuration");
        if (!deviceConfiguration.isEmpty()) {
            // Any saved value other than "Landscape" counts as mobile.
            if (deviceConfiguration.equalsIgnoreCase("Landscape")) {
                SessionPrefs.setBooleanPreference("anm_mobile", false);
            } else {
                SessionPrefs.setBooleanPreference("anm_mobile", true);
            }
        } else {
            int screenSize = getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            double screenInches = ScreeningUtils.getScreenInches(this);
            // Either test is enough for landscape. An 8-inch tablet passes on size in inches, and
            // any device whose layout class is above LARGE passes even with a smaller measured
            // size; a 5.5-inch phone with a normal layout class falls through to portrait.
            if (screenInches >= 6.99 || screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                SessionPrefs.setBooleanPreference("anm_mobile", false);
                SessionPrefs.setStringPreference("device_configuration", "Landscape");
            } else {
                // possibly mobile
                SessionPrefs.setBooleanPreference("anm_mobile", true);
                SessionPrefs.setStringPreference("device_configuration", "Portrait");
            }
        }
        return SessionPrefs.getBooleanPreference("anm_mobile");
    }

    /**
     * Enables the incentive item only when the subcenter profile loads and its status is "1" in
     * any letter case; a missing profile or any other status disables it.
     */
    public void updateIncentiveItem() {
        IncentiveInfo iInfo = DateUtils.loadSubcenterProfile();
        if (iInfo != null && iInfo.getStatus().equalsIgnoreCase("1")) {
            menu.findItem(R.id.menu_incentive_earned).setEnabled(true);
        } else {
            menu.findItem(R.id.menu_incentive_earned).setEnabled(false);
        }
    }

    /**
     * Without an ANM id the menu is left exactly as it is. With one, role 9 gets the ASHA item
     * set, with the ANM items hidden, and every other role gets the ANM set, with the ASHA items
     * hidden. The bioauth and report items are hidden in both cases, including when no current
     * user is found.
     */
    public void applyRoleMenuVisibility() {
        if (MainActivity.getInstance2().getAnmId() == null || MainActivity.getInstance2().getAnmId().isEmpty()) {
        } else {
            lc_user user = ScreeningUtils.getCurrentUser();
            if (user != null) {
                if (user.getUserRoleId() == 9) {
                    menu.findItem(R.id.menu_asha_format).setVisible(false);
                    menu.findItem(R.id.menu_video).setVisible(false);
                    menu.findItem(R.id.menu_sync).setVisible(false);
                    menu.findItem(R.id.menu_workplan).setVisible(false);
                    menu.findItem(R.id.menu_dashboard).setVisible(false);
                    menu.findItem(R.id.menu_new_dashboard).setVisible(false);
                    menu.findItem(R.id.menu_sync_status).setVisible(false);
                    menu.findItem(R.id.menu_anm_profile).setVisible(false);
                    menu.findItem(R.id.menu_incentive_earned).setVisible(false);
                    menu.findItem(R.id.menu_report).setVisible(false);
                    menu.findItem(R.id.menu_via_trained).setVisible(false);
                    menu.findItem(R.id.menu_iec_guidelines).setVisible(false);
                    menu.findItem(R.id.menu_help_and_support).setVisible(false);
                    menu.findItem(R.id.menu_change_lang).setVisible(false);
                    menu.findItem(R.id.menu_contributor).setVisible(false);
                    menu.findItem(R.id.menu_logout).setVisible(false);
                    menu.findItem(R.id.menu_orientation).setVisible(false);
                } else {
                    menu.findItem(R.id.menu_asha_search).setVisible(false);
                    menu.findItem(R.id.menu_asha_change_lang).setVisible(false);
                    menu.findItem(R.id.menu_asha_dashboard).setVisible(false);
                    menu.findItem(R.id.menu_asha_logout).setVisible(false);
                    menu.findItem(R.id.menu_asha_village_prof).setVisible(false);
                    menu.findItem(R.id.menu_asha_workplan).setVisible(false);
                    // On a device set up as mobile, non-ASHA users also lose the items in
                    // hideRestrictedItems.
                    if (SessionPrefs.getBooleanPreference("anm_mobile")) {
                        hideRestrictedItems();
                    }
                }
            }
            menu.findItem(R.id.menu_enable_bioauth).setVisible(false);
            menu.findItem(R.id.menu_report).setVisible(false);
        }
    }

    /**
     * Resets every id in menuIds to visible, then hides the ids in hide (null hides none), then
     * reapplies the role rules, so role hiding always has the last word. Ids outside menuIds, such
     * as menu_logout, menu_via_trained and menu_txn_fix, keep whatever visibility they had before.
     */
    protected void applyMenuVisibility(int[] hide) {
        for (int i = 0; i < menuIds.length; i++) {
            menu.findItem(menuIds[i]).setVisible(true);
        }
        for (int i = 0; hide != null && i < hide.length; i++) {
            menu.findItem(hide[i]).setVisible(false);
        }
        applyRoleMenuVisibility();
    }

    /**
     * Records this activity as the shared instance before the action bar is styled.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Stores the menu so that the visibility and refresh methods can reach it later.
        this.menu = menu;
        // Locale is applied before inflating, so the menu titles come out in the user's chosen
        // language.
        setLocale(SessionPrefs.getStringPreference("language")); // setting user preferred language
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        menuIds = new int[]{R.id.menu_asha_format, R.id.menu_video,
                R.id.menu_sync, R.id.menu_workplan,
                R.id.menu_dashboard, R.id.menu_anm_profile,
                R.id.menu_change_lang, R.id.menu_report,
                R.id.menu_contributor, R.id.menu_settings, R.id.menu_new_dashboard,
                R.id.menu_sync_status, R.id.menu_incentive_earned,
                R.id.menu_iec_guidelines, R.id.menu_fcm_messages,
                R.id.menu_help_and_support, R.id.menu_orientation,
                R.id.menu_asha_search, R.id.menu_asha_village_prof,
                R.id.menu_asha_dashboard, R.id.menu_asha_workplan,
                R.id.menu_asha_change_lang, R.id.menu_asha_logout};


        // setup workplan badge
        View workplanActionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_workplan));
        // These items use custom action views, and taps land on the view rather than reaching
        // onOptionsItemSelected, so each view gets its own click listener below.
        workplanBadge = (TextView) workplanActionView.findViewById(R.id.workplan_badge);
        int fcount = ScreeningUtils.countFollowUps();
        // A zero count hides the badge instead of showing "0".
        if (fcount > 0) {
            workplanBadge.setText(Integer.toString(fcount));
        } else {
            workplanBadge.setVisibility(View.GONE);
        }
        workplanActionView.setOnClickListener(v ->
                onWorkplanClicked(v)
        );

        // setup sync status
        View syncActionView = MenuItemCompat.getActionView(menu.findItem(R.id.menu_sync));
        syncIcon = (ImageView) syncActionView.findViewById(R.id.iv_sync_option);
        syncBadge = (TextView) syncActionView.findViewById(R.id.sync_badge);
        refreshSyncStatus();

        // Role visibility is applied only after the sync views are bound, and before the incentive
        // check that follows.
        applyRoleMenuVisibility();

        syncActionView.setOnClickListener(v -> {
            onSyncClicked(v);
        });

        // The incentive item is checked only when an ANM id exists, matching the guard in
        // applyRoleMenuVisibility.
        if (MainActivity.getInstance2().getAnmId() == null || MainActivity.getInstance2().getAnmId().isEmpty()) {
        } else {
            updateIncentiveItem();
        }


        MenuItem searchMenuItem = menu.findItem(R.id.menu_asha_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        // Integer.MAX_VALUE removes the width cap, so the expanded search box can fill the action
        // bar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setMaxWidth(Integer.MAX_VALUE);
        searchAutoComplete.setHint(getString(R.string.search_by));
        searchAutoComplete.setDropDownBackgroundResource(R.color.white);
        searchAutoComplete.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(parent, view, position, id));

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem menuItem) {
                // Suggestions are reloaded each time the search item expands, and a null list
                // becomes empty so the adapter always has data. The new adapter is kept in
                // suggestionAdapter so refreshSearchAdapter can update it later.
                ArrayList<String> suggestions = ScreeningUtils.getAutofillNames();
                if (suggestions == null) {
                    suggestions = new ArrayList<String>();
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>
                        (BaseActivity.this, android.R.layout.simple_list_item_1, suggestions);
                BaseActivity.this.searchAutoComplete.setAdapter(adapter);
                suggestionAdapter = adapter;
                if (suggestions.size() > 0) {
                    suggestionAdapter.setNotifyOnChange(true);
                    suggestionAdapter.notifyDataSetChanged();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem menuItem) {
                // Returning true lets the search item collapse normally.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled here, so SearchView does not fire its
                // own search intent.
                performSearch(false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;

            }
        });


        getSupportActionBar().setIcon(R.drawable.home_icon);

        return true;
    }

    /**
     * Kept static because it uses nothing from the activity and only opens the workplan screen
     * through SettingsDialogs.
     */
    private static void onWorkplanClicked(View v) {
        SettingsDialogs.navigateToScreen8();
    }

    private static void onSyncClicked(View v) {
        new LandingFragment().onSyncRequested();
    }

    /**
     * Reapplies the saved locale before acting, so screens and dialogs opened from the menu use
     * the chosen language. Most cases return true to mark the tap as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        setLocale(SessionPrefs.getStringPreference("language")); // setting user preferred language
        switch (item.getItemId()) {

            case R.id.menu_anm_profile:
                SettingsDialogs.navigateToScreen13();
                return true;
            case R.id.menu_enable_bioauth:
                SettingsDialogs.showBioAuthPrompt();
                return true;

            case R.id.menu_video:
                SettingsDialogs.reloadMainScreen();
                return true;
            case R.id.menu_dashboard:
                SettingsDialogs.navigateToScreen10();
                return true;
            case R.id.menu_new_dashboard:
                SettingsDialogs.navigateToScreen20();
                return true;
            case R.id.menu_fcm_messages:
                SettingsDialogs.navigateToScreen23();
                return true;
            case R.id.menu_help_and_support:
                SettingsDialogs.navigateToScreen19();
                return true;
            case R.id.menu_report:
                SettingsDialogs.navigateToScreen11();
                return true;
            case R.id.menu_iec_guidelines:
                SettingsDialogs.navigateToScreen17();
                return true;
            case R.id.menu_asha_logout:
            // Both logout items share one confirmation dialog.
            case R.id.menu_logout:
                SettingsDialogs.showLogoutConfirm();
                return true;
            case R.id.menu_sync:
                new LandingFragment().onSyncRequested();
                return true;
            case R.id.menu_incentive_earned:
                SettingsDialogs.navigateToScreen18();
                return true;
            case R.id.menu_change_lang:
                SettingsDialogs.openLanguageDialogWithContext(getBaseContext());
                return true;
            case R.id.menu_via_trained:
                SettingsDialogs.showViaPopup();
                return true;
            case R.id.menu_sync_status:
                SettingsDialogs.navigateToScreen14();
                return true;
            case R.id.menu_contributor:
                SettingsDialogs.navigateToScreen12();
                return true;
            case R.id.menu_orientation:
                showOrientationPicker();
                return true;
            case R.id.menu_txn_fix:
                TxnFixManager txnManager = new TxnFixManager();
                txnManager.startTxnFix();
                return true;
            case R.id.menu_asha_village_prof:
                // This case has no return of its own and falls through into the search case below,
                // which returns true.
                SettingsDialogs.navigateToScreen58();
            case R.id.menu_asha_search:
                // do nothing
                return true;
            case R.id.menu_asha_dashboard:
                SettingsDialogs.navigateToScreen60();
                // The two ASHA cases below open their screen and then also pass the item to the
                // superclass, returning its result.
                return super.onOptionsItemSelected(item);
            case R.id.menu_asha_workplan:
                // Passes the bundle stored by setPendingBundle, which may be null if nothing was
                // stored.
                SettingsDialogs.navigateToScreen62(pendingBundle);
                return super.onOptionsItemSelected(item);
            case R.id.menu_asha_change_lang:
                SettingsDialogs.openLanguageDialog();
                return true;
            case R.id.menu_asha_format:
                Bundle bundle = new Bundle();
                bundle.putString("FOR_SCREEN", "ASHA");
                // Opens screen 4 marked FOR_SCREEN "ASHA", then sets the selected index to the
                // ASHA format entry.
                MainActivity.getInstance2().showScreen(4, bundle);
                SettingsDialogs.setSelectedIndex(R.string.search_individual_asha_format);
                return true;
            // Tapping the home/up arrow enabled in setupActionBar asks for confirmation before
            // going home.
            case android.R.id.home:
                SettingsDialogs.showGoHomeConfirm();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The dialog is built on MainActivity's instance rather than on this activity. The placeholder
     * covers the video until playback is prepared, and the dialog closes itself when the video
     * ends.
     */
    public void playVideo(File videofile) {
        android.app.Dialog videoDialog = new android.app.Dialog(MainActivity.getInstance2());
        videoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        videoDialog.setContentView(R.layout.video_alert_layout);
        android.widget.VideoView vv = (android.widget.VideoView) videoDialog.findViewById(R.id.video_tutorial);
        FrameLayout placeholder = (FrameLayout) videoDialog.findViewById(R.id.placeholder);
        vv.setVideoURI(Uri.fromFile(videofile));
        vv.setKeepScreenOn(true);
        // Z-order on top draws the VideoView surface above the dialog window.
        vv.setZOrderOnTop(true);
        videoDialog.show();
        vv.setZOrderOnTop(true);
        vv.start();
        vv.setOnPreparedListener(mediaPlayer -> onVideoPrepared(placeholder, mediaPlayer));
        vv.setOnCompletionListener(mediaPlayer -> onVideoCompleted(videoDialog, mediaPlayer));
    }

    private static void onVideoPrepared(FrameLayout placeholder, MediaPlayer mediaPlayer) {
        placeholder.setVisibility(View.GONE);
    }

    private static void onVideoCompleted(android.app.Dialog videoDialog, MediaPlayer mediaPlayer) {
        videoDialog.cancel();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void showOrientationPicker() {


        // The dialog returns the picked label to applyOrientation, which compares it with the
        // localized landscape string.
        new ActionDialogs().showOrientationDialog(MainActivity.getInstance2(), getResources().getString(R.string.change_orientation), newOri -> applyOrientation(newOri));
    }


    /**
     * Does nothing until the search item has been expanded once, because suggestionAdapter is
     * created on the first expand.
     */
    public void refreshSearchAdapter() {
        if (suggestionAdapter != null) {
            suggestionAdapter.clear();
            suggestionAdapter.addAll(ScreeningUtils.getAutofillNames());
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    public void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Elevation and background are set on every call, so screens that call this again get the
        // same styling.
        actionBar.setElevation(-10);
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.tab_bar_color)));
        actionBar.show();
    }

    /**
     * Changes the process-wide default locale and the base context's resource configuration, so
     * resources looked up after this call resolve in lang.
     */
    public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }


    /**
     * A local copy at NCDGoI/videos/<name>.mp4 on external storage plays at once. Otherwise, with
     * a network, a download task is started for the server URL, and this method starts no playback
     * in that branch; without a network a long toast reports the missing connection.
     */
    public void playTutorialVideo(String videoName) {
        File file = new File(Environment.getExternalStorageDirectory() + "/NCDGoI/videos/" + videoName + ".mp4");
        if (file.exists()) {
            playVideo(file);

        } else {
            boolean networkAvailable = ScreeningUtils.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext());
            if (networkAvailable) {
                String videoURL = App.serverUrl("https://health-portal.example/getVideo?videoName=" + videoName + ".mp4");
                FileDownloadTask fileDownloadTask = new FileDownloadTask(MainActivity.getInstance2());
                fileDownloadTask.execute(videoURL);
            } else {
                Toast.makeText(this, MainActivity.getInstance2().getString(R.string.internet_connection_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    /**
     * Returns the most recently created BaseActivity, or null if none has been created.
     */
    public static BaseActivity getInstance() {
        return instance;
    }

    /**
     * menu must already exist. menu_txn_fix is not in menuIds, so applyMenuVisibility will not
     * show it again.
     */
    public void hideTxnFixItem() {
        menu.findItem(R.id.menu_txn_fix).setVisible(false);
    }

    /**
     * The stored bundle is only read when the ASHA workplan item is chosen.
     */
    public void setPendingBundle(Bundle b) {
        pendingBundle = b;
    }

    public void showActionBar() {
        getSupportActionBar().show();
    }
}
