/*
 * Robolectric tests that drive the individual enrolment, search and transfer screens through the
 * inherited device and the Driver helpers, then check the outcome in toasts, views and SQL counts
 * on the app's database. Each test logs in, opens a screen by tapping or by screen number, fills
 * fields and waits with Driver.await where the app finishes its work later. Rows the sync would
 * bring are inserted straight into the database before the screens that read them open.
 * openEnrolmentOfANewFamily is the common starting point, and refused checks that a save attempt
 * is turned down without writing a row.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.family.form.FamilyLandingFragment;
import app.family.form.IndividualEnrolmentFragment;
import app.family.form.IndividualLandingFragment;
import app.family.form.WifiTransferFragment;
import app.help.IndividualSearchFragment;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import start.Driver;

/** Enrolling an individual (54): the checks of each field, the duplicate check, the photo and the ID-dump autofill. */
public class IndividualJobsTest extends OnDevice {
    @Test
    public void eachFieldIsCheckedBeforeTheEnrolmentIsSaved() throws Exception {
        // The steps go field by field. Each refused call clicks save with only the fields filled
        // so far, so the test expects the screen to report the first field still wrong, and every
        // later message shows only once the earlier fields pass.
        openEnrolmentOfANewFamily();

        device.type(R.id.ind_name_edittext, "");
        refused("Name cannot be empty");
        device.type(R.id.ind_name_edittext, "Ramesh Kumar");

        // Spinner position 1 is expected to be PAN and position 2 Voter ID; the value kept for
        // position 2 is later found saved with id_type 52.
        chooseIdType(1);
        device.type(R.id.id_value_edittext, "ABCD12345X");
        refused("PAN is not valid");
        chooseIdType(2);
        device.type(R.id.id_value_edittext, "AB12345678");
        refused("Voter ID is not valid");
        device.type(R.id.id_value_edittext, "ABC1234567");

        refused("Date of birth");
        // 111 is refused against the 110-year limit, and the date picker below must refuse the
        // same way.
        device.type(R.id.age_value_edittext, "111");
        refused("Age must be less than 110 years");
        // A date of birth over 110 years back is refused as it is picked.
        device.click(R.id.dob_value_edittext);
        DatePickerDialog picker = (DatePickerDialog) Driver.dialog();
        // DatePicker months start at zero, so (1900, 0, 1) is 1 January 1900, well over 110 years
        // back.
        picker.updateDate(1900, 0, 1);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Driver.idle();
        assertEquals("Age must be less than 110 years", ShadowToast.getTextOfLatestToast());
        // The refused date is not written into the field, so the age path is used next.
        assertEquals("", device.text(R.id.dob_value_edittext));
        device.type(R.id.age_value_edittext, "45");

        refused("Gender");
        device.click(R.id.enrolment_gender_male);

        // Answering yes to insurance makes the details spinner required; position 1 is later found
        // saved as 'Government'.
        device.click(R.id.bene_yes);
        refused("insurance");
        ((Spinner) device.activity.findViewById(R.id.details_of_spinner)).setSelection(1);
        Driver.idle();

        refused("Mobile number cannot be empty");
        // Nine digits fail the length check, and ten nines pass the length but fail the validity
        // check, so each message is reached in turn.
        device.type(R.id.mobile_edittext, "987650123");
        refused("Mobile number must have 10 digits");
        device.type(R.id.mobile_edittext, "9999999999");
        refused("Enter a valid mobile number");
        device.type(R.id.mobile_edittext, "9876501234");

        device.click(R.id.save_ind_btn);
        // Saving moves to the family landing, and the two queries confirm the individual and its
        // ID row were written with the chosen values.
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
        assertEquals(1, device.count("select count(*) from individual where name = 'Ramesh Kumar' and health_insurance = 1"
                + " and health_insurance_details = 'Government' and mobile_number = '9876501234'"));
        assertEquals(1, device.count("select count(*) from id_mgmt where id_type = 52 and id_no = 'ABC1234567'"));
    }

    @Test
    public void aPersonAlreadyEnrolledInTheVillageIsOfferedBeforeSavingAndCancellingSavesTheNewOne() throws Exception {
        openEnrolmentOfANewFamily();
        // Leaving the name untouched keeps the head's name 'Ramesh Kumar' that addFamily filled,
        // as the later count by that name shows.
        enrol(null, "45", R.id.enrolment_gender_male, "9876501234");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
        // The soundex row is waited for, not asserted, since the duplicate check in the next step
        // looks for it and appears only once the row exists.
        Driver.await("the name's soundex", () -> device.count("select count(*) from soundex_individual") == 1);

        // The same name and age in the same village: the list of possible duplicates opens.
        device.click(R.id.add_individual);
        // Age 46 against the stored 45 still brings up the stored person as a possible duplicate.
        enrol("Ramesh Kumar", "46", R.id.enrolment_gender_male, "9876501235");
        Dialog duplicates = Driver.dialog();
        ListView list = duplicates.findViewById(R.id.listIndividuals);
        assertEquals(1, list.getAdapter().getCount());
        // While the list is open nothing new is written.
        assertEquals(1, device.count("select count(*) from individual"));

        // Not the same person: cancel saves the new one.
        duplicates.findViewById(R.id.btn_no_cancel).performClick();
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
        // Two rows with the same name now exist, the second saved by the cancel.
        assertEquals(2, device.count("select count(*) from individual where name = 'Ramesh Kumar'"));

        // The same person: tapping the name opens his landing instead of saving.
        device.click(R.id.add_individual);
        enrol("Ramesh Kumar", "45", R.id.enrolment_gender_male, "9876501236");
        list = Driver.dialog().findViewById(R.id.listIndividuals);
        // getView builds the first row directly from the adapter, so no layout pass of the
        // dialog's list is needed to reach its name.
        android.view.View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.lst_name).performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);
        // Picking the existing person opens his landing and saves nothing, so the count stays at
        // two.
        assertEquals(2, device.count("select count(*) from individual"));
    }

    @Test
    public void theCameraThumbnailIsStoredAsTheMembersPhoto() throws Exception {
        openEnrolmentOfANewFamily();
        device.click(R.id.tv_add_photo);
        // The positive button of the photo dialog is the camera choice, as the captured intent's
        // action confirms.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A camera started with ACTION_IMAGE_CAPTURE and no output file returns its thumbnail as a
        // Bitmap in the "data" extra, which is what this fake result supplies.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888));
        shadowOf(device.activity).receiveResult(camera.intent, Activity.RESULT_OK, result);
        Driver.idle();
        // The preview opens; closing it keeps the photo.
        Driver.dialog().findViewById(R.id.numberpicker_cancel).performClick();

        enrol(null, "45", R.id.enrolment_gender_male, "9876501234");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
        // The thumbnail is stored as a non-empty photograph row of type 1 once the member is
        // saved.
        assertEquals(1, device.count("select count(*) from photograph where type = 1 and length(photo) > 0"));
    }

    @Test
    public void aRegistrationNumberFromTheIdDumpFillsNameGenderAndBirthDateAndLocksTheId() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        // The dump of the subcentre's registrations, as the sync brings it, with its ID type code.
        new DatabaseHelper(device.activity).getWritableDb().execSQL("insert into db_codes (id, name, type) values (61, 'RCH ID', 'IdType')");
        // One unused registration for subcentre 5001; its JSON data holds the name, gender and
        // birth date the screen fills in.
        new DatabaseHelper(device.activity).getWritableDb().execSQL("insert into id_data_dump (id, type_id, Registration_no, isUsed,"
                + " subcenter_id, data, txn_time, global_txn_num, indv_txn_num) values ('d1', 61, 'RCH0012345', 0, 5001,"
                + " '{\"Registration_no\":\"RCH0012345\",\"Name_wife\":\"Lakshmi Devi\",\"Gender\":\"F\",\"Date_Of_Birth\":\"1990-05-17\"}', '2026-01-01 00:00:00.000000', 0, 0)");
        // The rows go in between the two logins, so they already exist when the enrolment screens
        // read them.
        device.loginWithPin();
        device.click(R.id.card_enrollment);
        addFamily("Ramesh Kumar", null);
        // With a dump to choose from, the screen clears the fields it fills (the head's name too) as it opens.
        enrol("Ramesh Kumar", "45", R.id.enrolment_gender_male, "9876501234");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);

        device.click(R.id.add_individual);
        AutoCompleteTextView registration = device.activity.findViewById(R.id.search_id_dump_data);
        // Suggestions are loaded after the screen opens, so the test waits for exactly the one
        // registration inserted above.
        Driver.await("the registration numbers", () -> registration.getAdapter() != null && registration.getAdapter().getCount() == 1);
        registration.setText("RCH0012345");
        // The suggestion listener is called directly for position 0 after the text is set,
        // standing in for a tap on the dropdown entry.
        registration.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Driver.idle();

        assertEquals("Lakshmi Devi", device.text(R.id.ind_name_edittext));
        assertTrue(((RadioButton) device.activity.findViewById(R.id.enrolment_gender_female)).isChecked());
        // The stored 1990-05-17 is shown as day-month-year and saved back in its stored form, as
        // the final query checks.
        assertEquals("17-05-1990", device.text(R.id.dob_value_edittext));
        assertEquals("RCH0012345", device.text(R.id.id_value_edittext));
        // The ID number from the dump is locked so it can't be edited away from its registration.
        assertFalse(device.activity.findViewById(R.id.id_value_edittext).isEnabled());
        assertEquals("RCH ID", ((Spinner) device.activity.findViewById(R.id.id_type_spinner)).getSelectedItem().toString());

        device.type(R.id.mobile_edittext, "9876501235");
        device.click(R.id.save_ind_btn);
        // The wait's label carries the latest toast and the current screen, so a save that is
        // refused reports why.
        Driver.await("the family landing (" + ShadowToast.getTextOfLatestToast() + ", " + device.screen() + ")",
                () -> device.screen() instanceof FamilyLandingFragment);
        // ind_state 2 is the deleted mark set by the search test's bin, so the saved ID row must
        // not carry it.
        assertEquals(1, device.count("select count(*) from individual i join id_mgmt m on m.individual_id = i.id"
                + " where i.name = 'Lakshmi Devi' and i.gender_id = 'F' and i.date_of_birth = '1990-05-17' and m.id_no = 'RCH0012345'"
                + " and m.id_type = 61 and (m.ind_state is null or m.ind_state != 2)"));
    }

    @Test
    public void theAnmFindsPeopleByMobileOrNameAndAHundredResultsAskForThePinFirst() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        // People of the subcentre as the sync brings them: Sunita, and a hundred named Ramu.
        net.sqlcipher.database.SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        db.execSQL("insert into family (id, subcenter_id, village_id, head_name, created_user, txn_time, global_txn_num,"
                + " indv_txn_num) values ('f1', '5001', '6001', 'Sunita Devi', '10-anm01', '2026-01-01', 0, 0)");
        // The recursive count runs k from 0 to 100, giving 101 people: k = 0 is Sunita Devi with a
        // mobile number, and k = 1 to 100 are 'Ramu 1' to 'Ramu 100' with none.
        db.execSQL("with recursive n(k) as (select 0 union all select k + 1 from n where k < 100)"
                + " insert into individual (id, name, gender_id, date_of_birth, family_id, subcenter_id, mobile_number,"
                + " created_user, txn_time, global_txn_num, indv_txn_num) select 'i' || k,"
                + " case k when 0 then 'Sunita Devi' else 'Ramu ' || k end, 'F', '1980-01-01', 'f1', '5001',"
                + " case k when 0 then '9876509999' else null end, '10-anm01', '2026-01-01', 0, 0 from n");
        // Each individual gets one type-57 ID whose number is '6001-' plus the individual's id,
        // for example '6001-i0'.
        db.execSQL("insert into id_mgmt (id, individual_id, id_type, id_no, subcenter_id, txn_time, global_txn_num, indv_txn_num)"
                + " select 'm' || id, id, 57, '6001-' || id, '5001', '2026-01-01', 0, 0 from individual");

        device.type(R.id.search_cphmId, "9876509999");
        device.click(R.id.search);
        // A search started from this screen opens the individual search screen, whose list must
        // hold Sunita alone.
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualSearchFragment);
        RecyclerView results = device.activity.findViewById(R.id.recyclerIndividuals);
        Driver.await("the search by mobile", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 1);

        device.type(R.id.search_cphmId, "Ram");
        device.click(R.id.search_search);
        // Three letters are too few for a name search, and the toast is the app's min_letters
        // string.
        assertEquals(device.activity.getString(R.string.min_letters), ShadowToast.getTextOfLatestToast());

        device.type(R.id.search_cphmId, "Ramu");
        device.click(R.id.search_search);
        // A name search matching a hundred people asks for the PIN before showing anything.
        Driver.await("the PIN", () -> Driver.dialog() != null
                && Driver.dialog().findViewById(R.id.cphm_verification_value) != null);
        android.widget.EditText pin = Driver.dialog().findViewById(R.id.cphm_verification_value);
        pin.setText("000000");
        // The PIN is checked as soon as its text is set, with no button, and a wrong one leaves
        // the earlier single result in place.
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(1, results.getAdapter().getItemCount());
        pin.setText("123456");
        Driver.idle();
        // The right PIN lets the search through, and all 100 'Ramu' rows are listed.
        assertEquals(100, results.getAdapter().getItemCount());

        // The microphone at the right of the field: the words picked from what was heard fill it and are searched.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.activityInfo.name = "VoiceSearchActivity";
        // A resolver is registered for the speech intent so the app finds an activity to start for
        // it.
        shadowOf(device.activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        android.widget.EditText search = device.activity.findViewById(R.id.search_cphmId);
        // An ACTION_UP at x = 10 000 and y = 10 falls at the right end of the field, where the
        // microphone is expected to be.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10_000, 10, 0));
        Intent speech = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadowOf(device.activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("Sunita Devi", "Sunita Davy"))));
        Driver.idle();
        // The heard phrases are offered in a list dialog, and item 0 picks 'Sunita Devi'.
        shadowOf((AlertDialog) Driver.dialog()).clickOnItem(0);
        assertEquals("Sunita Devi", search.getText().toString());
        Driver.await("the voice search", () -> results.getAdapter().getItemCount() == 1);

        // Her row's bin, confirmed, marks her and her IDs deleted and the search rerun drops her.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        View bin = results.getChildAt(0).findViewById(R.id.imgDelete);
        assertEquals(View.VISIBLE, bin.getVisibility());
        bin.performClick();
        Driver.idle();
        // The bin asks for confirmation, and the positive button confirms it.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        Driver.await("the list without her", () -> results.getAdapter().getItemCount() == 0);
        assertEquals(1, device.count("select count(*) from individual where id = 'i0' and ind_state = 2"));
        assertEquals(1, device.count("select count(*) from id_mgmt where individual_id = 'i0' and ind_state = 2"));
        // Only Sunita and her ID are marked with state 2, and none of the hundred others is
        // touched.
        assertEquals(0, device.count("select count(*) from individual where id <> 'i0' and ind_state = 2"));
    }

    @Test
    public void aFamilyRestoredFromSavedStateStillEnrolsItsMemberInItsVillage() throws Exception {
        openEnrolmentOfANewFamily();
        // Android hands a restored screen its arguments back through a parcel.
        Parcel parcel = Parcel.obtain();
        device.screen().getArguments().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
        // The class loader lets the bundle read back the family object it carries when it is first
        // accessed.
        restored.setClassLoader(family.class.getClassLoader());
        parcel.recycle();
        // Screen 54 is opened with the rebuilt arguments in place of the ones the family screen
        // passed.
        device.activity.showScreen(54, restored);

        assertEquals("Ramesh Kumar", device.text(R.id.ind_name_edittext));
        enrol(null, "45", R.id.enrolment_gender_male, "9876501234");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
        // The member must still land in the family's village 6001 and subcentre 5001 after the
        // round trip.
        assertEquals(1, device.count("select count(*) from individual i join family f on f.id = i.family_id"
                + " where f.village_id = '6001' and f.subcenter_id = '5001'"));
        // The generated ID keeps the '6001-' village prefix and type 57, as in the seeded search
        // data.
        assertEquals(1, device.count("select count(*) from id_mgmt where id_type = 57 and id_no like '6001-%'"));
    }

    @Test
    public void aSecondDeviceSendsItsIndividualsOverWifiDirectAndTheFirstShowsThem() throws Exception {
        openEnrolmentOfANewFamily();
        enrol(null, "45", R.id.enrolment_gender_male, "9876501234");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);

        // Screen 59 has no caller in the app (no menu item or button opens it): opened as its case does.
        device.activity.showScreen(59, null);
        WifiTransferFragment owner = (WifiTransferFragment) device.screen();
        // The second device is a transfer screen of its own, on the same loopback.
        WifiTransferFragment sender = new WifiTransferFragment();
        // commitNow attaches the second screen at once, so its fields and views exist before the
        // next steps use them.
        device.activity.getSupportFragmentManager().beginTransaction().add(sender, "SECOND_DEVICE").commitNow();
        shadowOf(device.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // The group forms: the first device owns it at 127.0.0.1 and listens, the second connects.
        WifiP2pManager manager = (WifiP2pManager) device.activity.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
        // Connection info is set per channel, so one screen sees itself as group owner and the
        // other as a client.
        shadowOf(manager).setConnectionInfo(channel(owner), group(true));
        shadowOf(manager).setConnectionInfo(channel(sender), group(false));
        Intent connected = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        connected.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.activity.sendBroadcast(connected);
        // Both screens must have opened their data thread before anything is sent.
        Driver.await("the socket between the devices", () -> field(sender, "dataThread") != null && field(owner, "dataThread") != null);

        // The second device sees the first as a peer, picks it and sends.
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "ASHA tablet";
        peer.deviceAddress = "02:00:00:00:00:01";
        ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        peers.add(peer);
        // WifiP2pDeviceList is built by reflection from the list of peers and handed straight to
        // the sender's listener.
        sender.peerListListener.onPeersAvailable(ReflectionHelpers.callConstructor(WifiP2pDeviceList.class,
                ReflectionHelpers.ClassParameter.from(ArrayList.class, peers)));
        ListView peerList = sender.requireView().findViewById(R.id.list);
        // Picking the peer shows its name in a toast, which confirms the pick before sending.
        peerList.performItemClick(peerList, 0, 0);
        assertEquals("ASHA tablet", ShadowToast.getTextOfLatestToast());
        sender.requireView().findViewById(R.id.send).performClick();

        Driver.await("the individuals at the first device", () -> device.text(R.id.msg).contains("Ramesh Kumar"));
        // The owner prefixes what it receives with this text, followed by the individuals, here
        // the member enrolled above.
        assertTrue(device.text(R.id.msg), device.text(R.id.msg).startsWith("Last Message Came at "));
    }

    private static WifiP2pInfo group(boolean owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        return info;
    }

    private static WifiP2pManager.Channel channel(WifiTransferFragment screen) {
        // Each screen's private channel is read out so connection info can be set for that screen
        // alone.
        return (WifiP2pManager.Channel) field(screen, "p2pChannel");
    }

    private static Object field(Object target, String name) {
        return ReflectionHelpers.getField(target, name);
    }

    /**
     * Logs in as the ASHA and adds the family headed by 'Ramesh Kumar', ending on the enrolment
     * screen for its first member.
     */
    private void openEnrolmentOfANewFamily() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        device.click(R.id.card_enrollment);
        addFamily("Ramesh Kumar", null);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualEnrolmentFragment);
    }

    /** Save is refused with a message naming the field; nothing is written. */
    private void refused(String message) {
        device.click(R.id.save_ind_btn);
        // Matching with contains lets callers pass only part of a message, such as 'insurance'.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(message));
        assertTrue(device.screen() instanceof IndividualEnrolmentFragment);
        assertEquals(0, device.count("select count(*) from individual"));
    }

    private void chooseIdType(int position) {
        ((Spinner) device.activity.findViewById(R.id.id_type_spinner)).setSelection(position);
        Driver.idle();
    }
}
