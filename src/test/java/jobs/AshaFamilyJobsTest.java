/*
 * Drives the ANM's ASHA format screens and the village ASHA list on the device the OnDevice base
 * provides. Each test logs in, moves through menus, buttons and dialogs by view id, then checks
 * both the screen now showing and the rows the app wrote, using SQLite's JSON functions to look
 * inside stored JSON columns. The first two tests walk the family form, its member dialog and the
 * screens that follow it. The third writes a subcentre profile straight into the database and adds
 * an ASHA to a village through the profile screens. The private member helper fills the member
 * dialog the family form opens.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import app.help.AshaFamilyFragment;
import app.help.AshaSubcenterFragment;
import app.help.AshaFormTwoFragment;
import app.help.IndividualSearchFragment;

import org.daldanex.ncd.anm.LandingFragment;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import start.Driver;

/** The ANM's ASHA formats: the family form with its members (2), each member then going to ASHA form 2 (3). */
public class AshaFamilyJobsTest extends OnDevice {
    @Test
    public void theFamilyFormSavesEveryMemberAndEachGoesOnToFormTwo() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        device.menu(R.id.menu_asha_format);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualSearchFragment);
        device.click(R.id.add_new_family_search);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaFamilyFragment);

        // The family needs its village.
        device.click(R.id.btn_finish);
        // Finishing with no village chosen is refused with a toast, and the form stays open for
        // the steps below.
        assertEquals("Error: Village is required", ShadowToast.getTextOfLatestToast());

        ((Spinner) device.activity.findViewById(R.id.asha_f1_village_name)).setSelection(1);
        // Position 1 is the first real village in the spinner; the later query shows it is stored
        // as village 6001. Driver.idle follows the selection so it is handled before the head's
        // name is typed.
        Driver.idle();
        device.type(R.id.asha_f1_name_head, "Mohan Lal");
        device.click(R.id.btn_addindividual);
        // The head, 25: under 30, so the form asks whether to screen him; not now, back to the family.
        member(null, "25", R.id.indiv_sex_male);
        Driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaFamilyFragment);
        assertEquals("Mohan Lal", device.text(R.id.asha_f1_name_head));

        device.click(R.id.btn_addindividual);
        // At 40 no question is asked, and saving goes straight on to ASHA form 2 for this member.
        member("Sita Lal", "40", R.id.indiv_sex_female);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaFormTwoFragment);

        // Both members must hang off the one family row with the head's name and the chosen
        // village, not off two separate families.
        assertEquals(2, device.count("select count(*) from individual i join family f on f.id = i.family_id"
                + " where f.head_name = 'Mohan Lal' and f.village_id = '6001' and i.name in ('Mohan Lal', 'Sita Lal')"));
        // There is one row of this id type for each member saved, so two here.
        assertEquals(2, device.count("select count(*) from id_mgmt where id_type = 57"));
        // Form 2 receives a member id in its cphm_id argument; matching it against the second
        // member's row shows the form opened for her and not for the head.
        assertEquals(1, device.count("select count(*) from individual where name = 'Sita Lal' and id = ?",
                device.screen().getArguments().getString("cphm_id")));
    }

    @Test
    public void finishingANewFamilyAsksFirstAndYesGoesToTheHomeScreen() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        device.menu(R.id.menu_asha_format);
        device.click(R.id.add_new_family_search);
        ((Spinner) device.activity.findViewById(R.id.asha_f1_village_name)).setSelection(1);
        Driver.idle();
        device.type(R.id.asha_f1_name_head, "Mohan Lal");
        device.click(R.id.btn_finish);
        // Finish now passes validation but first asks for confirmation, and the dialog's message
        // is read through its shadow.
        assertEquals(device.activity.getString(R.string.go_home_screen_from_ashaf1),
                shadowOf((AlertDialog) Driver.dialog()).getMessage().toString());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof LandingFragment);
    }

    @Test
    public void theAshasOfAVillageAreListedAndANewOneIsSavedInTheVillagesProfile() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // The subcentre's profile as the sync brought it: the ANM and an approved village with one ASHA.
        net.sqlcipher.database.SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        // Row a1 (type 1, no village) carries the ANM's details, and row v1 (type 2) is village
        // 6001 with one ASHA in its ASHA array. Both belong to subcentre 5001 and have the same
        // creator id.
        db.execSQL("insert into subcenter_profile (id, type_of_update, approval_status, created_user, subcenter_id, data,"
                + " txn_time, global_txn_num, indv_txn_num) values ('a1', 1, 2, '10-anm01', '5001',"
                + " '{\"anmName\":\"Kamala\",\"anmId\":\"10-anm01\",\"anmPhone\":\"9876500001\"}', '2026-01-01', 0, 0)");
        db.execSQL("insert into subcenter_profile (id, type_of_update, approval_status, created_user, subcenter_id, village_id,"
                + " data, txn_time, global_txn_num, indv_txn_num) values ('v1', 2, 2, '10-anm01', '5001', '6001',"
                + " '{\"NAME\":\"Hilltop\",\"POP\":\"1300\",\"ASHA\":[{\"NAME\":\"Asha One\",\"ID\":\"ND-1\",\"PHONE\":\"9876500002\"}]}',"
                + " '2026-01-01', 0, 0)");
        device.menu(R.id.menu_anm_profile);
        ListView villages = device.activity.findViewById(R.id.subcenter_listview);
        // The adapter builds a fresh row for position 0, and its village name is clicked directly;
        // the row need not be laid out in the list for its click listener to run.
        villages.getAdapter().getView(0, null, villages).findViewById(R.id.village_name).performClick();
        Driver.idle();
        // The ASHA screen is found by its fragment tag rather than through device.screen().
        assertTrue(device.activity.getSupportFragmentManager().findFragmentByTag("ASHA_SCREEN") instanceof AshaSubcenterFragment);
        assertEquals("Hilltop", device.text(R.id.asha_village_name));
        ListView ashas = device.activity.findViewById(R.id.subcenter_listview_asha);
        assertEquals(1, ashas.getAdapter().getCount());

        device.click(R.id.add_asha_txt);
        Dialog add = Driver.dialog();
        add.findViewById(R.id.button_add).performClick();
        // An empty name is refused with this toast, and the dialog stays open for the retry below.
        assertEquals("Name Cant be empty", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.edittext_asha_name)).setText("Asha Two");
        ((EditText) add.findViewById(R.id.edittext_asha_id)).setText("7");
        ((EditText) add.findViewById(R.id.edittext_asha_phone)).setText("9876500003");
        add.findViewById(R.id.button_add).performClick();
        Driver.idle();

        assertEquals("Sub centre profile updated", ShadowToast.getTextOfLatestToast());
        // The ASHA entered with id 7 is appended at index 1 of the village's ASHA array and stored
        // with the ND- prefix, so the array grows from 1 to 2.
        assertEquals(1, device.count("select count(*) from subcenter_profile where id = 'v1'"
                + " and json_array_length(data, '$.ASHA') = 2 and json_extract(data, '$.ASHA[1].ID') = 'ND-7'"
                + " and json_extract(data, '$.ASHA[1].PHONE') = '9876500003'"));
        // This is the same adapter object read before, now counting the new ASHA, so the list is
        // refreshed in place.
        assertEquals(2, ashas.getAdapter().getCount());
    }

    /** Fills the member dialog (name null keeps the head's name shown) and saves it. */
    private void member(String name, String age, int gender) {
        // The member dialog must already be showing when this is called. gender is the id of the
        // radio button to click, and the save button closes the step.
        Dialog dialog = Driver.dialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.indv_name)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.indiv_age)).setText(age);
        dialog.findViewById(gender).performClick();
        dialog.findViewById(R.id.btn_addindi_save).performClick();
        Driver.idle();
    }
}
