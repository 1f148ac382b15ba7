/*
 * Checks the app shell around the forms, with each test starting from a fresh login on the
 * Robolectric device. It covers the landing's labels and search, the options menu and the screen
 * each item opens, and the orientation and language choices with the preferences they write. It
 * also covers logout, home and the back key with their confirmations, the idle logout, camp mode,
 * the login help download, the device-time dialog, speech input and the VIA training answer.
 * anmOnLanding and landscapeAnmOnLanding give the common starting points. optionsMenu reads the
 * menu the activity inflated by reflection, back sends the key straight to the activity, and
 * string resolves resources so toasts and dialog text can be compared.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.speech.RecognizerIntent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.help.ContributorsFragment;
import app.help.HelpMainFragment;
import app.help.HelpSupportFragment;
import app.help.IndividualSearchFragment;
import app.help.PatientLandingFragment;
import app.help.SubcenterProfileFragment;
import app.login.LoginFragment;
import app.report.FcmMessageFragment;
import app.report.ReportLandingFragment2;
import app.report.SyncStatusFragment;
import app.util2.SessionPrefs;

import family.AshaIndividualSearchFragment;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.PdfReaderFragment;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import start.Driver;

/** The shell around the screens: landing (1), options menu, orientation, language, logout/home, inactivity, back key, camp mode, help, device time. */
public class ShellJobsTest extends OnDevice {
    @Test
    public void landingShowsTheWorkerAndSubcentreAndItsSearchOpensTheSearchScreen() throws Exception {
        // Both labels begin with a space and read district / PHC and subcentre / ANM id for the
        // seeded worker.
        anmOnLanding();
        assertEquals(" North District / Riverside PHC", device.text(R.id.district_phc));
        assertEquals(" Riverside Subcenter / anm01", device.text(R.id.subcentre_anm_id));

        // An empty search is refused with minimumOneField and three letters with min_letters; in
        // both cases the landing stays in place.
        device.type(R.id.search_cphmId, "");
        device.click(R.id.search);
        assertEquals(string(R.string.minimumOneField), ShadowToast.getTextOfLatestToast());
        device.type(R.id.search_cphmId, "Ram");
        device.click(R.id.search);
        assertEquals(string(R.string.min_letters), ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof LandingFragment);

        // Six letters open the search screen, which receives the typed text under
        // SEARCH_CRITERION.
        device.type(R.id.search_cphmId, "Ramesh");
        device.click(R.id.search);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualSearchFragment);
        assertEquals("Ramesh", device.screen().getArguments().getString("SEARCH_CRITERION"));
    }

    @Test
    public void addNewFamilyOpensThePatientLanding() throws Exception {
        anmOnLanding();
        device.click(R.id.add_new_family);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
    }

    @Test
    public void ashaQuickSearchNeedsFourLettersThenOpensTheAshaSearch() throws Exception {
        // For the ASHA the search item is shown and the plain logout is hidden.
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.menu_asha_search).isVisible());
        assertFalse(menu.findItem(R.id.menu_logout).isVisible());
        menu.findItem(R.id.menu_asha_search).expandActionView();
        SearchView search = (SearchView) menu.findItem(R.id.menu_asha_search).getActionView();

        // Submitting two letters is refused with the same min_letters toast the landing uses.
        search.setQuery("Ra", true);
        Driver.idle();
        assertEquals(string(R.string.min_letters), ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof app.asha.home.HomeFragment);

        // Typing alone searches nothing; the submit does.
        search.setQuery("Rama", false);
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof app.asha.home.HomeFragment);
        search.setQuery("Rama", true);
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaIndividualSearchFragment);
        assertEquals("Rama", device.screen().getArguments().getString("SEARCH_CRITERION"));

        // An ASHA's back key leaves the search for her home (51).
        back();
        // The back key asks first, and the positive answer goes home.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof app.asha.home.HomeFragment);
    }

    @Test
    public void eachOptionsMenuItemOpensItsScreenFromTheLandingAndAshaItemsAreHiddenFromTheAnm() throws Exception {
        // Landscape is needed here because some of these items are hidden in portrait.
        landscapeAnmOnLanding();
        Menu menu = optionsMenu();
        assertFalse(menu.findItem(R.id.menu_asha_search).isVisible());
        assertFalse(menu.findItem(R.id.menu_asha_logout).isVisible());

        // LinkedHashMap keeps insertion order, so the items are tried in a fixed order and a
        // failure names the resource entry.
        Map<Integer, Class<? extends Fragment>> screens = new LinkedHashMap<>();
        screens.put(R.id.menu_anm_profile, SubcenterProfileFragment.class);
        screens.put(R.id.menu_sync_status, SyncStatusFragment.class);
        screens.put(R.id.menu_contributor, ContributorsFragment.class);
        screens.put(R.id.menu_new_dashboard, ReportLandingFragment2.class);
        screens.put(R.id.menu_fcm_messages, FcmMessageFragment.class);
        screens.put(R.id.menu_help_and_support, HelpSupportFragment.class);
        screens.put(R.id.menu_iec_guidelines, HelpMainFragment.class);
        screens.put(R.id.menu_asha_format, IndividualSearchFragment.class);
        for (Map.Entry<Integer, Class<? extends Fragment>> item : screens.entrySet()) {
            String name = device.activity.getResources().getResourceEntryName(item.getKey());
            assertTrue(name, menu.findItem(item.getKey()).isVisible());
            // Each item must put its fragment in R.id.frame. Home then asks for confirmation and
            // returns to the landing before the next item.
            device.menu(item.getKey());
            assertEquals(name, item.getValue(), device.activity.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
            device.menu(android.R.id.home);
            Driver.press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(device.screen() instanceof LandingFragment);
        }

        // The Tutorial fetches the PDF that the synced pdf_details name from the server. Robolectric
        // cannot render a PDF, so the reader's download is let run once the reader is left.
        List<Runnable> download = new ArrayList<>();
        // The reader's AsyncTask is captured instead of run while the menu item opens it; null
        // then hands later tasks back to the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        assertTrue(menu.findItem(R.id.menu_video).isVisible());
        device.menu(R.id.menu_video);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PdfReaderFragment);
        device.menu(android.R.id.home);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        // Exactly one download was queued. Running it after the reader is left writes the file,
        // which must match the server stub's copy byte for byte.
        assertEquals(1, download.size());
        download.get(0).run();
        Driver.idle();
        File pdf = new File(app.util2.AppConstants.videosDir, "hypertension_IEC.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin/server/data/files/hypertension_IEC.pdf")), Files.readAllBytes(pdf.toPath()));
    }

    @Test
    public void theTutorialOpensWhenItsDetailsGiveNoPageDelay() throws Exception {
        landscapeAnmOnLanding();
        // Strips the drn entry from the pdf_details constant and checks that no row mentions it,
        // so the reader opens without that value; the queued download is discarded.
        new DatabaseHelper(device.activity).getWritableDb()
                .execSQL("update constant set value = replace(value, ', \"drn\": \"5000\"', '') where type = 'pdf_details'");
        assertEquals(0, device.count("select count(*) from constant where value like '%drn%'"));
        ShadowPausedAsyncTask.overrideExecutor(download -> { });
        device.menu(R.id.menu_video);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PdfReaderFragment);
    }

    @Test
    public void orientationChoiceTurnsTheScreenAndIsKept() throws Exception {
        anmOnLanding();
        // Portrait hides help and support. Choosing landscape stores "Landscape" under
        // device_configuration and sets anm_mobile to false, and the rebuilt menu then shows the
        // item.
        assertFalse(optionsMenu().findItem(R.id.menu_help_and_support).isVisible());
        device.menu(R.id.menu_orientation);
        Dialog dialog = Driver.dialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_choose_orientation)).check(R.id.rd_action_landscape);
        dialog.findViewById(R.id.button_action_ok).performClick();
        Driver.idle();
        assertEquals("Landscape", SessionPrefs.getStringPreference("device_configuration"));
        assertFalse(SessionPrefs.getBooleanPreference("anm_mobile"));
        // The landscape menu has the items that portrait leaves out.
        assertTrue(optionsMenu().findItem(R.id.menu_help_and_support).isVisible());
        assertTrue(device.screen() instanceof LandingFragment);
    }

    @Test
    public void languageChosenFromTheMenuIsSavedAfterTheConfirmation() throws Exception {
        anmOnLanding();
        device.menu(R.id.menu_change_lang);
        Dialog dialog = Driver.dialog();
        ListView languages = dialog.findViewById(R.id.lv_language);
        // Clicks the selector of the adapter's row 1, then OK, then the confirmation that follows.
        // The choice is stored as "hn" and becomes the default locale's language.
        View hindi = languages.getAdapter().getView(1, null, languages);
        hindi.findViewById(R.id.language_selector).performClick();
        dialog.findViewById(R.id.btnOk).performClick();
        Driver.idle();
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("hn", SessionPrefs.getStringPreference("language"));
        assertEquals("hn", java.util.Locale.getDefault().getLanguage());
        assertTrue(device.screen() instanceof LandingFragment);
    }

    @Test
    public void logoutOpensLoginAndHomeReturnsToLanding() throws Exception {
        anmOnLanding();
        // Home from an inner screen asks first and returns to the landing. Logout asks too: the
        // negative answer stays on the landing and the positive one opens the login.
        device.menu(R.id.menu_sync_status);
        device.menu(android.R.id.home);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);

        device.menu(R.id.menu_logout);
        Driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(device.screen() instanceof LandingFragment);
        device.menu(R.id.menu_logout);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LoginFragment);
    }

    @Test
    public void fifteenIdleMinutesLogTheUserOut() throws Exception {
        anmOnLanding();
        // Fourteen idle minutes on the main looper keep the landing; one more minute makes fifteen
        // and logs the user out.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertTrue(device.screen() instanceof LandingFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LoginFragment);
    }

    @Test
    public void backKeyAsksFirstThenLeavesAnInnerScreenForTheLanding() throws Exception {
        anmOnLanding();
        // On the landing the back key asks to exit, and the negative answer stays. On an inner
        // screen it asks to go back, and the positive answer returns to the landing.
        back();
        assertEquals(string(R.string.want_to_go_exit), shadowOf((AlertDialog) Driver.dialog()).getMessage().toString());
        Driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(device.screen() instanceof LandingFragment);

        device.menu(R.id.menu_sync_status);
        back();
        assertEquals(string(R.string.want_to_go_back), shadowOf((AlertDialog) Driver.dialog()).getMessage().toString());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
    }

    @Test
    public void campModeAsksForTheSubcentreOnTheFirstLanding() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // Switches enrollMode to CAMP_MODE between the login and the PIN login, so the first
        // landing after the PIN shows the subcentre dialog.
        new DatabaseHelper(device.activity).getWritableDb()
                .execSQL("update constant set value = 'CAMP_MODE' where type = 'enrollMode'");
        device.loginWithPin();
        Dialog camp = Driver.showing(R.id.popup_subcenter_value);
        assertTrue("the camp-mode dialog", camp != null);
        Spinner subcentres = camp.findViewById(R.id.popup_subcenter_value);
        // The spinner has two entries. Saving at position 0 is refused with a composed "required"
        // toast, and the dialog stays up with camp mode off.
        assertEquals(2, subcentres.getCount());
        camp.findViewById(R.id.anc_pnc_date_save).performClick();
        Driver.idle();
        assertEquals(string(R.string.error_common) + " " + string(R.string.sub_center) + " " + string(R.string.is_required),
                ShadowToast.getTextOfLatestToast());
        assertTrue(camp.isShowing());
        assertFalse(device.activity.isCampMode());

        // Selecting position 1 and saving closes the dialog and turns camp mode on.
        subcentres.setSelection(1);
        Driver.idle();
        camp.findViewById(R.id.anc_pnc_date_save).performClick();
        Driver.idle();
        assertFalse(camp.isShowing());
        assertTrue(device.activity.isCampMode());
    }

    @Test
    public void helpOnTheLoginScreenDownloadsTheAppHelpFromTheServer() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // startApp brings back the login screen. Deleting the help file first means the first
        // click, once confirmed, must download it.
        device.startApp();
        File help = new File(app.util2.AppConstants.videosDir, "app_help.pdf");
        help.delete();
        device.click(R.id.login_manual);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        Driver.await("the help file", help::exists);

        // With the file now present, a second click opens it in a viewer through ACTION_VIEW on
        // the file's path.
        device.click(R.id.login_manual);
        Intent reader = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        assertEquals(help.getPath(), reader.getData().getPath());
    }

    @Test
    public void deviceTimeDialogOpensTheDateSettingsWhenTheTimeIsWrong() {
        // Builds a fresh MainActivity without a login. Its first dialog is the device-time one,
        // and the negative button starts the date settings.
        device.activity = org.robolectric.Robolectric.buildActivity(org.daldanex.ncd.anm.MainActivity.class).setup().get();
        Driver.idle();
        AlertDialog time = (AlertDialog) Driver.dialog();
        assertEquals(string(R.string.device_time), shadowOf(time).getTitle().toString());
        Driver.press(AlertDialog.BUTTON_NEGATIVE);
        Intent started = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_DATE_SETTINGS, started.getAction());
    }

    @Test
    public void speechFillsTheRemarksOfTheHelpAndSupportForm() throws Exception {
        // Help and support appears only in the landscape menu, so the test starts there.
        landscapeAnmOnLanding();
        device.menu(R.id.menu_help_and_support);
        EditText remarks = device.activity.findViewById(R.id.edittext_comment);
        // A touch-up at x 10 000, y 10 on the remarks field makes the screen start speech
        // recognition for a result.
        remarks.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10_000, 10, 0));
        Intent speech = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());

        // Recognition returns two candidates. The screen lists them in a dialog, and picking item
        // 0 puts that text into the remarks.
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("sync fails at night", "sink fails at night")));
        shadowOf(device.activity).receiveResult(speech, Activity.RESULT_OK, said);
        Driver.idle();
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(0);
        Driver.idle();
        assertEquals("sync fails at night", remarks.getText().toString());
    }

    @Test
    public void viaTrainingAnsweredFromTheMenuIsStoredInTheProfileAndSyncedAndATrainedAnswerIsFinal() throws Exception {
        anmOnLanding();
        device.menu(R.id.menu_via_trained);
        // The popup opens with neither answer checked. Answering no stores isVIATrained as false
        // in the default preferences and writes one profile row holding 0.
        Dialog via = Driver.dialog();
        assertFalse(((RadioButton) via.findViewById(R.id.popup_via_yes)).isChecked());
        assertFalse(((RadioButton) via.findViewById(R.id.popup_via_no)).isChecked());
        via.findViewById(R.id.popup_via_no).performClick();
        via.findViewById(R.id.button_via_ok).performClick();
        Driver.idle();
        assertFalse(via.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.activity).contains("isVIATrained"));
        assertFalse(SessionPrefs.getBooleanPreference("isVIATrained"));
        assertEquals(1, viaRows(0));

        // "Not trained" stays open to change: the ANM answers yes, which updates the same row.
        device.menu(R.id.menu_via_trained);
        // On the second opening no is preselected; answering yes turns the row holding 0 into one
        // holding 1 and adds no row.
        via = Driver.dialog();
        assertTrue(((RadioButton) via.findViewById(R.id.popup_via_no)).isChecked());
        via.findViewById(R.id.popup_via_yes).performClick();
        via.findViewById(R.id.button_via_ok).performClick();
        Driver.idle();
        assertTrue(SessionPrefs.getBooleanPreference("isVIATrained"));
        assertEquals(0, viaRows(0));
        assertEquals(1, viaRows(1));

        // The sync hands the answer to the server.
        device.menu(R.id.menu_sync);
        // Waits for the sync result dialog. The server's subcenter_profile rows for no_ind5001
        // must then carry isVIATrained true in their escaped JSON.
        Driver.await("the sync result", () -> Driver.showing(R.id.button_cphm_txn_fix) != null);
        assertTrue(String.valueOf(Driver.server.sync.rows("no_ind5001", "subcenter_profile")),
                Driver.server.sync.rows("no_ind5001", "subcenter_profile").toString().contains("isVIATrained\\\":true"));
        Driver.showing(R.id.button_cphm_txn_fix).dismiss();

        // Once trained, the popup shows the answer and cannot undo it.
        device.menu(R.id.menu_via_trained);
        // After a yes, reopening shows yes checked, and both radio buttons are disabled.
        via = Driver.dialog();
        assertTrue(((RadioButton) via.findViewById(R.id.popup_via_yes)).isChecked());
        assertFalse(via.findViewById(R.id.popup_via_yes).isEnabled());
        assertFalse(via.findViewById(R.id.popup_via_no).isEnabled());
    }

    /** This ANM's VIA rows (subcenter_profile of type 1) holding the answer (0 or 1). */
    private int viaRows(int trained) {
        // Filters on type_of_update 1, approval_status 2 and the anmId '10-anm01' inside the data
        // JSON through SQLite's json_extract; trained is concatenated into the query as 0 or 1.
        return device.count("select count(*) from subcenter_profile where type_of_update = 1 and approval_status = 2"
                + " and json_extract(data, '$.anmId') = '10-anm01' and json_extract(data, '$.isVIATrained') = " + trained);
    }

    private void anmOnLanding() throws Exception {
        // Logs in with the ANM's credentials and then the PIN, and requires the landing as the
        // starting point.
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
    }

    /** An ANM on a tablet, whose menu holds the items that portrait leaves out. */
    private void landscapeAnmOnLanding() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // The orientation preference is set before the PIN login, so the landing and its menu are
        // built in landscape.
        SessionPrefs.setStringPreference("device_configuration", "Landscape");
        device.loginWithPin();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
    }

    /** The options menu as the app inflated it (Robolectric's shadow does not keep it). */
    private Menu optionsMenu() throws Exception {
        // Reads BaseActivity's private menu field by reflection; if the field is renamed, this
        // fails with NoSuchFieldException.
        Field menu = BaseActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(device.activity);
    }

    private void back() {
        // Calls onKeyDown directly with a back key-down, then idles so the confirmation dialog is
        // shown before the test reads it.
        device.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Driver.idle();
    }

    private static String string(int id) {
        // Resolves through the application, so it still works after a test replaces
        // device.activity.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
