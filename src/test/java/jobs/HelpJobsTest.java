/*
 * End-to-end Robolectric tests of the help, guideline, IEC and tutorial tabs, help tickets and
 * their upload, and the contributors page. They also cover the subcentre profile with its
 * villages, ASHAs and ANM name, and push messages. Each test logs in through the device driver
 * inherited from OnDevice and works the screens as a user would. It then checks database rows,
 * started intents and services, toasts and what the test server received. freshInstall points
 * external storage at a folder under target and removes the tutorial files, so a file is on the
 * device only when a test writes or downloads it. The private helpers open help tabs, find views
 * by their text, pick a help topic and seed a village's ASHA list.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import app.help.AshaSubcenterFragment;
import app.help.ContributorsFragment;
import app.help.HelpMainFragment;
import app.help.HelpSupportFragment;
import app.help.SubcenterProfileFragment;
import app.report.FcmMessageFragment;
import app.util2.AppConstants;

import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.base.services.FCMService;
import org.daldanex.ncd.base.services.InternetService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import start.Driver;

/** Help, IEC and guidelines, help tickets, contributors, the subcentre profile, push messages and tutorial files. */
public class HelpJobsTest extends OnDevice {
    /**
     * Kept absolute, so the path stays the same whatever directory the app resolves it from.
     */
    private static final java.nio.file.Path STORAGE = Paths.get("target/external-storage").toAbsolutePath();

    @Override
    public void freshInstall() throws Exception {
        // The base class's fresh install runs first.
        super.freshInstall();
        // One external storage for the class: the app keeps its folder in statics.
        Files.createDirectories(STORAGE);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        // Removes each file a test writes or downloads, so a test that expects a download does not
        // find a file left by another test. A file that is already missing is simply not deleted.
        for (String name : new String[]{"app_help.pdf", "hypertension.pdf", "bp_measure.mp4", "bp_salt.mp3", "htn_protocol.pdf"}) {
            new File(AppConstants.videosDir, name).delete();
        }
    }

    @Test
    public void theApplicationHelpTabDownloadsADocumentThatIsNotOnTheDeviceThenOpensIt() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // Opens the general tab and its application help page.
        View pdf = tile(0, 2, "app_help.pdf");

        // The file is absent, so the tap asks to download it first.
        pdf.performClick();
        Driver.idle();
        assertEquals(device.activity.getString(R.string.download_now), message(Driver.dialog()));
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        File file = new File(AppConstants.videosDir, "app_help.pdf");
        // Polls until the download has written the file.
        Driver.await("the download", file::exists);
        // The file must match the test server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin/server/data/files/app_help.pdf")),
                Files.readAllBytes(file.toPath()));

        // Now that the file is on the device, the same tile opens a PDF viewer on it instead of
        // asking.
        pdf.performClick();
        Intent viewer = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(file.getPath(), viewer.getData().getPath());
    }

    @Test
    public void theGuidelinesTabListsOnlyTheDiseasesGuidelinesAndOpensOne() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // freshInstall deletes files but does not create the folder, so it is made here.
        new File(AppConstants.videosDir).mkdirs();
        File file = new File(AppConstants.videosDir, "htn_protocol.pdf");
        // One byte is enough: the tap below expects a viewer at once, with no download prompt.
        Files.write(file.toPath(), new byte[]{1});

        // Opens the hypertension tab and its guidelines page.
        View guideline = tile(2, 0, "htn_protocol.pdf");
        // One tile with its language; hypertension's IEC files are not among the guidelines.
        ViewGroup rows = (ViewGroup) guideline.getParent().getParent();
        assertEquals(1, rows.getChildCount());
        assertEquals(1, ((ViewGroup) rows.getChildAt(0)).getChildCount());
        assertNotNull(find(guideline, "en"));
        assertNull(find(rows, "hypertension.pdf"));

        guideline.performClick();
        Intent viewer = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(file.getPath(), viewer.getData().getPath());
    }

    @Test
    public void tutorialsOnTheDevicePlayAndOneMissingIsRefusedOffline() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        new File(AppConstants.videosDir).mkdirs();
        File video = new File(AppConstants.videosDir, "bp_measure.mp4");
        File audio = new File(AppConstants.videosDir, "bp_salt.mp3");
        Files.write(video.toPath(), new byte[]{1});
        Files.write(audio.toPath(), new byte[]{1});
        for (File file : new File[]{video, audio}) {
            // ShadowMediaPlayer needs media info registered for a data source before it can be
            // prepared; 1000 is the duration in milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device.activity, android.net.Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        // A video opens in a dialog that holds the video view.
        tile(2, 1, "bp_measure.mp4").performClick();
        Driver.idle();
        assertNotNull(Driver.dialog().findViewById(R.id.video_tutorial));
        assertTrue(Driver.dialog().isShowing());

        // Audio plays through the activity's media player rather than in a dialog.
        tile(2, 1, "bp_salt.mp3").performClick();
        Driver.idle();
        assertTrue(device.activity.mediaPlayer.isPlaying());

        // Kept to show that the offline tap below opens no new dialog.
        Dialog before = Driver.dialog();
        // With no active network, the app sees itself as offline.
        shadowOf((ConnectivityManager) device.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tile(2, 1, "hypertension.pdf").performClick();
        Driver.idle();
        assertEquals(device.activity.getString(R.string.internet_connection_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(before, Driver.dialog());
        // The file is refused before any download starts.
        assertFalse(new File(AppConstants.videosDir, "hypertension.pdf").exists());
    }

    @Test
    public void aHelpTicketWithTopicAndSpokenCommentIsSavedUploadedAndDeletedOnTheServersOk() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.menu(R.id.menu_help_and_support);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof HelpSupportFragment);

        // No topic: nothing is saved.
        device.click(R.id.button_report);
        // The toast asks for a selection, and no ticket row exists.
        assertEquals(device.activity.getString(R.string.select), ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.count("select count(*) from help_tickets"));

        ListView topics = device.activity.findViewById(R.id.helpSupport_listview);
        // Two topics are offered.
        assertEquals(2, topics.getAdapter().getCount());
        // A ListView creates its child rows only on layout; without these calls getChildCount is
        // 0.
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 1000);
        for (int i = 0; i < topics.getChildCount(); i++) {
            View row = topics.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textview_help_support)).getText().toString().equals("Sync of data")) {
                row.findViewById(R.id.rdbtn_help_support).performClick();
            }
        }
        // The microphone at the right of the comment field asks for speech; the words heard are picked from a list.
        EditText comment = device.activity.findViewById(R.id.edittext_comment);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP two pixels in from the field's right edge lands on the microphone drawable.
        comment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, comment.getRight() - 2, 5, 0));
        Intent speech = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("sync stops at ten percent", "sink stops")));
        shadowOf(device.activity).receiveResult(speech, Activity.RESULT_OK, heard);
        Driver.idle();
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(0);
        Driver.idle();
        assertEquals("sync stops at ten percent", comment.getText().toString());

        device.click(R.id.button_report);
        assertEquals(device.activity.getString(R.string.issue_reported), ShadowToast.getTextOfLatestToast());
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
        // The stored message carries the subcenter, supportKey 1002 for this topic, the spoken
        // comment and the ANM id.
        assertEquals(1, device.count("select count(*) from help_tickets where subcenter_id = '5001'"
                + " and json_extract(message, '$.supportKey') = 1002 and json_extract(message, '$.comments') = ?"
                + " and json_extract(message, '$.anmId') = '10-anm01'", "sync stops at ten percent"));

        // The app asked the system to start the upload service: it sends the tickets and deletes them on the OK.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services may have been started first; the loop skips them until it reaches the
        // upload intent.
        while (!InternetService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Robolectric does not run started services itself, so the service is built from that
        // intent and started by hand.
        Robolectric.buildService(InternetService.class, upload).create().startCommand(0, 1);
        // Waits for both conditions: the server holds the ticket, and the local row has been
        // deleted after the server's OK.
        Driver.await("the upload", () -> Driver.server.portal.tickets().size() == 1
                && device.count("select count(*) from help_tickets") == 0);
        com.google.gson.JsonObject sent = Driver.server.portal.tickets().values().iterator().next();
        assertEquals("5001", sent.get("subcenter_id").getAsString());
        assertTrue(sent.get("message").toString().contains("sync stops at ten percent"));
    }

    @Test
    public void aTicketReportedWhileTheUploadRunsIsKeptForTheNextUpload() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        helpTopic("Sync of data");
        device.type(R.id.edittext_comment, "first sync failed");
        device.click(R.id.button_report);
        // The second ticket is typed here but not yet reported.
        helpTopic("Sync of data");
        device.type(R.id.edittext_comment, "second sync failed");

        // The upload of the first ticket starts; the second is reported before the server answers.
        Robolectric.buildService(InternetService.class).create().startCommand(0, 1);
        device.activity.findViewById(R.id.button_report).performClick();

        String comment = "select count(*) from help_tickets where json_extract(message, '$.comments') = ?";
        // The first ticket's row goes once the server answers.
        Driver.await("the upload", () -> device.count(comment, "first sync failed") == 0);
        assertTrue(Driver.server.portal.tickets().values().stream()
                .anyMatch(sent -> sent.get("message").toString().contains("first sync failed")));
        // The second ticket stays for a later upload instead of being deleted with the first.
        assertEquals(1, device.count(comment, "second sync failed"));
    }

    @Test
    public void theContributorsPageOpensFromTheMenu() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.menu(R.id.menu_contributor);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof ContributorsFragment);
    }

    @Test
    public void theSubcentreProfileShowsThePlaceAddsEditsAndDeletesAVillageAndRenamesTheAnm() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // Login lands on this ANM's subcentre profile.
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof SubcenterProfileFragment);
        View profile = device.screen().getView();
        assertEquals("Demo State", ((TextView) profile.findViewById(R.id.state_name)).getText().toString());
        assertEquals("Riverside Subcenter", ((TextView) profile.findViewById(R.id.subc_name)).getText().toString());

        profile.findViewById(R.id.add_village_txt).performClick();
        Driver.idle();
        Dialog add = Driver.dialog();
        Spinner villages = add.findViewById(R.id.spinner_villname);
        // The village spinner has three entries, and position 1 is chosen.
        assertEquals(3, villages.getCount());
        villages.setSelection(1);
        Driver.idle();
        // A population of 0 is refused.
        ((EditText) add.findViewById(R.id.edittext_population)).setText("0");
        add.findViewById(R.id.button_add).performClick();
        Driver.idle();
        assertEquals(device.activity.getString(R.string.zero_population), ShadowToast.getTextOfLatestToast());
        // No village row (type_of_update 2) is written for a refused population.
        assertEquals(0, device.count("select count(*) from subcenter_profile where type_of_update = 2"));

        ((EditText) add.findViewById(R.id.edittext_population)).setText("1300");
        add.findViewById(R.id.button_add).performClick();
        Driver.idle();
        String village = (String) villages.getItemAtPosition(1);
        // The population is stored in the row's JSON data as the string POP.
        assertEquals(1, device.count("select count(*) from subcenter_profile p join village v on v.id = p.village_id"
                + " where p.type_of_update = 2 and v.name = ? and json_extract(p.data, '$.POP') = '1300'", village));
        ListView list = device.screen().getView().findViewById(R.id.subcenter_listview);
        assertEquals(1, list.getAdapter().getCount());
        // With one village, the total equals its population.
        assertEquals("1300", ((TextView) device.screen().getView().findViewById(R.id.total_population)).getText().toString());

        // The village row's pencil edits its population, in the same row.
        villageRow(list).findViewById(R.id.edit_subcenter).performClick();
        Driver.idle();
        Dialog edit = Driver.dialog();
        // The edit dialog opens with the saved population.
        assertEquals("1300", ((EditText) edit.findViewById(R.id.edittext_population)).getText().toString());
        ((EditText) edit.findViewById(R.id.edittext_population)).setText("1500");
        edit.findViewById(R.id.button_add).performClick();
        Driver.idle();
        // There is still one village row, so the edit updates it rather than adding another.
        assertEquals(1, device.count("select count(*) from subcenter_profile where type_of_update = 2"));
        assertEquals(1, device.count("select count(*) from subcenter_profile p join village v on v.id = p.village_id"
                + " where p.type_of_update = 2 and v.name = ? and json_extract(p.data, '$.POP') = '1500'", village));
        assertEquals("1500", ((TextView) device.screen().getView().findViewById(R.id.total_population)).getText().toString());

        // Its bin asks first, then marks the village for deletion.
        View row = villageRow(list);
        row.findViewById(R.id.delete_subcenter).performClick();
        Driver.idle();
        // Confirms the deletion prompt.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(device.activity.getString(R.string.subcenter_approval_status_delete_pending),
                ((TextView) row.findViewById(R.id.approval_status)).getText().toString());
        // The row stays in the table, marked with ind_state 1 and approval_status 1.
        assertEquals(1, device.count("select count(*) from subcenter_profile p join village v on v.id = p.village_id"
                + " where v.name = ? and p.ind_state = 1 and p.approval_status = 1", village));

        // On a later visit the pencil by the ANM's name edits it; the profile row keeps the name.
        device.menu(R.id.menu_anm_profile);
        profile = device.screen().getView();
        profile.findViewById(R.id.edit_anm_name).performClick();
        Driver.idle();
        ((EditText) Driver.dialog().findViewById(R.id.edt_anm_name)).setText("Meena Kumari");
        Driver.dialog().findViewById(R.id.button_add).performClick();
        Driver.idle();
        assertEquals("Meena Kumari", ((TextView) profile.findViewById(R.id.anm_name)).getText().toString());
        assertEquals(1, device.count("select count(*) from subcenter_profile where type_of_update = 1"
                + " and json_extract(data, '$.anmName') = 'Meena Kumari' and json_extract(data, '$.anmId') = '10-anm01'"));
        // The landing greets her by that name.
        device.menu(android.R.id.home);
        // Leaving the profile asks for confirmation.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
        // The title shows the new name followed by the ANM id.
        assertEquals("Hi, Meena Kumari (10-anm01)", String.valueOf(device.activity.getSupportActionBar().getTitle()));
    }

    @Test
    public void anAnmRenamedRightAfterAVillageIsAddedIsSavedInHerProfileAndTheVillageKeepsItsRow() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        View profile = device.screen().getView();
        profile.findViewById(R.id.add_village_txt).performClick();
        Driver.idle();
        Dialog add = Driver.dialog();
        ((Spinner) add.findViewById(R.id.spinner_villname)).setSelection(1);
        Driver.idle();
        ((EditText) add.findViewById(R.id.edittext_population)).setText("1300");
        add.findViewById(R.id.button_add).performClick();
        Driver.idle();

        profile.findViewById(R.id.edit_anm_name).performClick();
        Driver.idle();
        ((EditText) Driver.dialog().findViewById(R.id.edt_anm_name)).setText("Meena Kumari");
        Driver.dialog().findViewById(R.id.button_add).performClick();
        Driver.idle();
        // The name goes to its own row without a village, and the village row gets no anmName, so
        // neither row overwrites the other.
        assertEquals(1, device.count("select count(*) from subcenter_profile where type_of_update = 1"
                + " and json_extract(data, '$.anmName') = 'Meena Kumari' and village_id is null"));
        assertEquals(1, device.count("select count(*) from subcenter_profile where type_of_update = 2"
                + " and village_id is not null and json_extract(data, '$.POP') = '1300' and json_extract(data, '$.anmName') is null"));
    }

    @Test
    public void aVillageWhoseLastAshaHasNoNameListsTheNamedAshasOnly() throws Exception {
        // The second ASHA has only empty fields.
        openVillageWithAshas("[{\"NAME\":\"Sita Devi\",\"ID\":\"D-7\",\"PHONE\":\"9876500011\"},{\"NAME\":\"\",\"ID\":\"\",\"PHONE\":\"\"}]");
        ListView list = device.activity.findViewById(R.id.subcenter_listview_asha);
        // Only the named ASHA is listed and counted; the count text ends with a space.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 ", device.text(R.id.number_of_asha_present));
    }

    @Test
    public void anAshaRowReusedForAnAshaWithoutAPhoneShowsAndEditsNoPhone() throws Exception {
        // The second ASHA has no PHONE key.
        openVillageWithAshas("[{\"NAME\":\"Sita Devi\",\"ID\":\"D-7\",\"PHONE\":\"9876500011\"},{\"NAME\":\"Gita Devi\",\"ID\":\"D-8\"}]");
        ListView list = device.activity.findViewById(R.id.subcenter_listview_asha);
        // Passing the view made for row 0 as the convert view imitates ListView recycling, so row
        // 1 must clear the phone left over from row 0.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("Gita Devi", ((TextView) row.findViewById(R.id.asha_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.asha_phone)).getText().toString());
        row.findViewById(R.id.icon_asha_edit).performClick();
        Driver.idle();
        // The edit dialog also shows an empty phone.
        assertEquals("", ((EditText) Driver.dialog().findViewById(R.id.edittext_asha_phone)).getText().toString());
    }

    /** Adds a village of 1300 people, opens its ASHA screen, gives it the ASHAs as the sync brings them and shows the screen again. */
    private void openVillageWithAshas(String ashas) throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.click(R.id.add_village_txt);
        Dialog add = Driver.showing(R.id.spinner_villname);
        ((Spinner) add.findViewById(R.id.spinner_villname)).setSelection(1);
        Driver.idle();
        ((EditText) add.findViewById(R.id.edittext_population)).setText("1300");
        add.findViewById(R.id.button_add).performClick();
        Driver.idle();
        // Tapping the village name opens its ASHA screen, whose arguments identify the village.
        villageRow(device.activity.findViewById(R.id.subcenter_listview)).findViewById(R.id.village_name).performClick();
        Driver.idle();
        Bundle village = device.activity.getSupportFragmentManager().findFragmentById(R.id.frame).getArguments();
        // json(?) stores the text as a JSON array, not a string, under $.ASHA of every village
        // row; a separate helper writes to the same database.
        new org.daldanex.ncd.common.ormlite.DatabaseHelper(device.activity).getWritableDb().execSQL("update subcenter_profile"
                + " set data = json_set(data, '$.ASHA', json(?)) where type_of_update = 2", new Object[]{ashas});
        // The screen is shown again with the same arguments so it reads the new ASHA list.
        device.activity.showScreen(16, village);
        Driver.idle();
        Fragment shown = device.activity.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(String.valueOf(shown), shown instanceof AshaSubcenterFragment);
    }

    private static View villageRow(ListView list) {
        // A null convert view makes the adapter build a new row on each call.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void aPushMessageIsSavedAndNotifiedAndItsNotificationOpensTheInbox() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        Bundle fcm = new Bundle();
        fcm.putString("google.message_id", "m-1");
        // The gcm.n keys give the message a notification payload, unlike the data-only message in
        // the next test.
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "NCD camp");
        fcm.putString("title", "NCD camp");
        fcm.putString("body", "Screening camp on Monday at Hilltop");
        // The service's handler is called directly, as if the message had arrived.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(fcm));

        assertEquals(1, device.count("select count(*) from fcm_messages where id = 'm-1' and title = 'NCD camp'"));
        NotificationManager notifications = (NotificationManager) device.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = new ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Only notifications on channel-01 count, so any others the app posts are left out.
            if ("channel-01".equals(n.getChannelId())) {
                posted.add(n);
            }
        }
        assertEquals(1, posted.size());
        Notification message = posted.get(0);
        assertEquals("Screening camp on Monday at Hilltop", shadowOf(message).getContentText().toString());

        // The user taps the notification later: the app starts from it, and the PIN login opens the inbox.
        Intent tap = shadowOf(message.contentIntent).getSavedIntent();
        device.activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Driver.idle();
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        // After this PIN login the app opens the inbox rather than the landing screen.
        device.type(R.id.pin, "123456");
        device.click(R.id.logIn);
        Driver.await("the inbox", () -> device.screen() instanceof FcmMessageFragment);
        RecyclerView inbox = device.activity.findViewById(R.id.fcm_messages_recycle_view);
        assertEquals(1, inbox.getAdapter().getItemCount());
        // Layout lets the RecyclerView bind its first row.
        inbox.measure(0, 0);
        inbox.layout(0, 0, 1000, 1000);
        assertEquals("NCD camp", ((TextView) inbox.getChildAt(0).findViewById(R.id.fcm_title)).getText().toString());
    }

    @Test
    public void aDataOnlyPushMessageIsSavedAndNotifiedToo() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // The server's message with a data payload only, no notification payload.
        Bundle fcm = new Bundle();
        fcm.putString("google.message_id", "m-2");
        fcm.putString("title", "NCD camp");
        fcm.putString("body", "Screening camp on Tuesday at Riverside");
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(fcm));

        assertEquals(1, device.count("select count(*) from fcm_messages where id = 'm-2' and title = 'NCD camp'"));
        NotificationManager notifications = (NotificationManager) device.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches by content text only, on any channel.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "Screening camp on Tuesday at Riverside".equals(String.valueOf(shadowOf(n).getContentText()))));
    }

    /**
     * Opens help (17) from the menu, a disease tab (0 general, 2 hypertension, ...) and one of its
     * tabs (0 guidelines, 1 IEC, 2 application help), and returns the tile showing the file name.
     */
    private View tile(int diseaseTab, int tab, String fileName) {
        // Help is opened only when it is not already shown, so later calls switch tabs on the same
        // screen.
        if (!(device.screen() instanceof HelpMainFragment)) {
            device.menu(R.id.menu_iec_guidelines);
        }
        Fragment help = device.screen();
        TabLayout tabs = help.getView().findViewById(R.id.tabs);
        tabs.getTabAt(diseaseTab).select();
        Driver.idle();
        // Pages are found by FragmentPagerAdapter's tag: android:switcher:, then the container id
        // and the page position.
        Fragment disease = help.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + diseaseTab);
        TabLayout inner = disease.getView().findViewById(R.id.dummy_tabs);
        inner.getTabAt(tab).select();
        Driver.idle();
        Fragment page = disease.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.dummy_container + ":" + tab);
        View tile = find(page.getView(), fileName);
        assertNotNull("no tile " + fileName, tile);
        // The parent of the text is the tile that takes the tap.
        return (View) tile.getParent();
    }

    /**
     * A depth-first search that returns the first TextView, in child order, whose text equals the
     * given one, or null if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens help and support from the menu and chooses the topic. */
    private void helpTopic(String topic) {
        device.menu(R.id.menu_help_and_support);
        ListView topics = device.activity.findViewById(R.id.helpSupport_listview);
        // Layout is needed for the rows to exist, as in the ticket test.
        topics.measure(0, 0);
        topics.layout(0, 0, 1000, 1000);
        for (int i = 0; i < topics.getChildCount(); i++) {
            View row = topics.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textview_help_support)).getText().toString().equals(topic)) {
                row.findViewById(R.id.rdbtn_help_support).performClick();
            }
        }
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
