/*
 * Exercises the ASHA's family work end to end: a family is saved and its members enrolled, then
 * the family landing, member search, member landing, village profile and dashboard filter are each
 * driven by view ids. Every step is checked against the screen shown and the rows written to the
 * family, individual and related tables. Tests that need a ready family start from enrolHead,
 * which ends on the family landing with one male head. The helpers at the end read what the
 * screens show: texts lays a view out at a fixed size and collects every TextView's text depth
 * first, and dump prints the rows of a query for use as an assertion message.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import anm.village.VillageProfileFragment;
import cbac.CbacFormFragment;
import family.AshaIndividualSearchFragment;

import app.dashboard.DashboardTabsFragment;
import app.family.form.DashboardFilterFragment;
import app.family.form.FamilyFormFragment;
import app.family.form.FamilyLandingFragment;
import app.family.form.IndividualEnrolmentFragment;
import app.family.form.IndividualLandingFragment;

import org.daldanex.ncd.anm.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import start.Driver;

/** The ASHA's family jobs: add a family (53), enrol its members (54), the family landing (56). */
public class FamilyJobsTest extends OnDevice {
    @Test
    public void anAshaAddsAFamilyEnrolsTwoMembersAndTheFamilyLandingListsThemWithTheirCbacScores() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        device.click(R.id.card_enrollment);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof FamilyFormFragment);

        // Without the enrolment date the family is refused.
        device.click(R.id.save_family_btn);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Enrollment date"));
        assertTrue(device.screen() instanceof FamilyFormFragment);

        addFamily("Ramesh Kumar", "9876512345");
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualEnrolmentFragment);
        // The first member of a new family is its head.
        assertEquals("Ramesh Kumar", device.text(R.id.ind_name_edittext));
        enrol(null, "45", R.id.enrolment_gender_male, "9876501234");
        // The family landing is waited for rather than checked at once after the member is saved.
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);

        // The dump of the family table is the failure message, so a mismatch shows what was
        // actually stored. The family's additional_details must carry the logged-in ASHA's id
        // under the ASHA key.
        assertEquals(dump("select village_id, head_name, contact_detail, additional_details from family"), 1, device.count("select count(*) from family where village_id = '6001' and head_name = 'Ramesh Kumar'"
                + " and contact_detail = '9876512345' and json_extract(additional_details, '$.ASHA') = '10-asha01'"));
        // An age typed as 45 is stored as a birth date on January 1, 45 years before the current
        // year, with approximate_age set to 1. If currentYear() returns Y, the pattern is
        // (Y-45)-01-01 followed by anything, which allows a time part.
        assertEquals(dump("select name, gender_id, mobile_number, approximate_age, date_of_birth from individual"), 1, device.count("select count(*) from individual i join family f on f.id = i.family_id"
                + " where i.name = 'Ramesh Kumar' and i.gender_id = 'M' and i.mobile_number = '9876501234'"
                + " and i.approximate_age = 1 and i.date_of_birth like ?", (currentYear() - 45) + "-01-01%"));
        // The family's id number starts with its village id followed by a dash.
        assertEquals(1, device.count("select count(*) from id_mgmt where id_type = 57 and id_no like '6001-%'"));
        assertEquals(1, device.count("select count(*) from photograph where type = 1"));
        assertEquals(1, members().getAdapter().getItemCount());

        // A CBAC form scored the head; the next member is added from the family landing.
        new org.daldanex.ncd.common.ormlite.DatabaseHelper(device.activity).getWritableDb().execSQL(
                "insert into health_record (id, health_record_type_id, individual_id, subcenter_id, data, txn_time,"
                        + " global_txn_num, indv_txn_num) select 'hr1', 901, id, '5001', '{\"911\":{\"score\":\"6\"}}',"
                        + " '2026-01-01', 0, 0 from individual where name = 'Ramesh Kumar'");
        device.click(R.id.add_individual);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualEnrolmentFragment);
        // A member added from the family landing opens with an empty name, unlike the family's
        // first member.
        assertEquals("", device.text(R.id.ind_name_edittext));
        enrol("Sita Kumar", "40", R.id.enrolment_gender_female, "9876501235");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);

        assertEquals(2, device.count("select count(*) from individual i join family f on f.id = i.family_id"
                + " where f.head_name = 'Ramesh Kumar'"));
        // The second member joins the existing family; no new family row is made.
        assertEquals(1, device.count("select count(*) from family"));
        List<String> shown = texts(members());
        assertTrue(shown.toString(), shown.contains("Ramesh Kumar") && shown.contains("Sita Kumar"));
        // Each row shows its score after the label with a trailing space; the member without a
        // record shows a dash.
        assertTrue(shown.toString(), shown.contains("CBAC score: 6 ") && shown.contains("CBAC score: - "));
    }

    @Test
    public void theAshaFindsAMemberFromTheActionBarAndEditsHisFamilyFromHisLanding() throws Exception {
        enrolHead("Ramesh Kumar", "45");

        // The action bar's search field (the menu item's action view).
        SearchView search = ReflectionHelpers.getField(device.activity, "searchView");
        // Submitting a partial name opens the search results, where the head is found by the start
        // of his name.
        search.setQuery("Rame", true);
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaIndividualSearchFragment);
        RecyclerView found = device.activity.findViewById(R.id.search_result_list);
        // texts also lays out the RecyclerView, and that layout pass is what creates the row
        // clicked next.
        assertTrue(texts(found).contains("Ramesh Kumar"));
        found.getChildAt(0).performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);
        assertEquals("Ramesh Kumar", device.text(R.id.ind_firstName));
        assertEquals("45", device.text(R.id.individual_age));

        // Part A opens his family for editing: the stored answers are shown and a change is written.
        device.click(R.id.stepper_layout_1);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof FamilyFormFragment);
        assertEquals("Ramesh Kumar", device.text(R.id.hof_edittext));
        assertEquals("01-12-2026", device.text(R.id.edit_text_enrollment_form_date));
        device.type(R.id.contact_det_edittext, "9876512399");
        device.click(R.id.save_family_btn);
        // The family count stays at 1, so the save updated the existing row rather than inserting
        // a new family.
        assertEquals(1, device.count("select count(*) from family where contact_detail = '9876512399' and village_id = '6001'"));
        assertEquals(1, device.count("select count(*) from family"));
        // ... and his own details follow, for editing.
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualEnrolmentFragment);
        assertEquals("Ramesh Kumar", device.text(R.id.ind_name_edittext));
    }

    @Test
    public void screeningAMemberUnder30NeedsConsentWhichIsStoredBeforeTheCbacFormOpens() throws Exception {
        enrolHead("Ravi Kumar", "25");
        // This call is made only for its layout pass: without it the member list has no child
        // views and getChildAt(0) would return null.
        texts(members());
        members().getChildAt(0).performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);

        device.click(R.id.stepper_layout_3);
        // For a member under 30, the third step first asks for consent in a dialog with this
        // title.
        assertEquals("Person under 30 years", shadowOf((AlertDialog) Driver.dialog()).getTitle().toString());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        // The consent flag is asserted as soon as the button is pressed, before the CBAC form is
        // awaited.
        assertEquals(1, device.count("select count(*) from individual where name = 'Ravi Kumar'"
                + " and json_extract(additional_details, '$.screenUnderAge') = 1"));
        Driver.await("the CBAC form", () -> device.screen() instanceof CbacFormFragment);
    }

    @Test
    public void aMemberTheAnmHasEditedOpensLockedAndKeepsTheAnmsMarkWhenSavedAgain() throws Exception {
        enrolHead("Ramesh Kumar", "45");
        // The ANM edited him on her device; the sync brought her mark.
        new org.daldanex.ncd.common.ormlite.DatabaseHelper(device.activity).getWritableDb().execSQL(
                "update individual set additional_details = json_set(additional_details, '$.anmEdited', json('true'))");
        texts(members());
        members().getChildAt(0).performClick();
        Driver.idle();
        device.click(R.id.stepper_layout_1);
        // Saving the family unchanged moves on to the member's enrolment screen, where the name
        // field opens disabled.
        device.click(R.id.save_family_btn);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualEnrolmentFragment);
        assertFalse(device.activity.findViewById(R.id.ind_name_edittext).isEnabled());

        device.type(R.id.mobile_edittext, "9876501299");
        device.click(R.id.save_ind_btn);
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
        // The ANM's mark survives the edit: the new mobile number and anmEdited read as 1 in the
        // same row.
        assertEquals(1, device.count("select count(*) from individual where mobile_number = '9876501299'"
                + " and json_extract(additional_details, '$.anmEdited') = 1"));
    }

    @Test
    public void theVillageProfileShowsTheVillagesPopulationsAndCallsTheAnm() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        // The subcentre's profile as the ANM saved it and the sync brought it: a village and the ANM.
        net.sqlcipher.database.SQLiteDatabase db = new org.daldanex.ncd.common.ormlite.DatabaseHelper(device.activity).getWritableDb();
        // Row p1 (type 2) is village 6001 with its name and population; p2 (type 1, no village)
        // holds the ANM's name, id and phone. Both belong to subcentre 5001.
        db.execSQL("insert into subcenter_profile (id, type_of_update, village_id, subcenter_id, data, txn_time, global_txn_num,"
                + " indv_txn_num) values ('p1', 2, '6001', '5001', '{\"NAME\":\"Hilltop\",\"POP\":\"1300\"}', '2026-01-01', 0, 0)");
        db.execSQL("insert into subcenter_profile (id, type_of_update, subcenter_id, data, txn_time, global_txn_num, indv_txn_num)"
                + " values ('p2', 1, '5001', '{\"anmName\":\"Kamala\",\"anmId\":\"10-anm01\",\"anmPhone\":\"9876500001\"}',"
                + " '2026-01-01', 0, 0)");

        device.click(R.id.card_village_profile);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof VillageProfileFragment);
        // The village appears as its name, a tab, and its population in brackets.
        assertTrue(texts(device.activity.findViewById(R.id.home_dashboard_layout)).contains("Hilltop\t (1300)"));
        RecyclerView anms = device.activity.findViewById(R.id.village_recycler_view);
        List<String> shown = texts(anms);
        assertTrue(shown.toString(), shown.contains("Kamala") && shown.contains("9876500001"));

        // The call button asks for the permission first; once granted, the ANM's number is called.
        anms.getChildAt(0).findViewById(R.id.call_button).performClick();
        Driver.idle();
        // Robolectric records a runtime permission request as a started activity with this action,
        // so it is read from the queue of started activities.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(device.activity).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(device.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Granting the permission on the application's shadow makes later permission checks pass;
        // the result callback is still delivered by hand below.
        shadowOf(device.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant as the framework hands it back to the screen that asked (code 1001).
        device.screen().onRequestPermissionsResult(1001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Driver.idle();
        // The next activity started after the permission request is the call itself.
        Intent call = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876500001", call.getData().toString());
    }

    @Test
    public void theDashboardFilterNeedsBothDatesInOrderAndHandsTheRangeToTheList() throws Exception {
        enrolHead("Ramesh Kumar", "45");
        // Leaving through home asks for confirmation first; the positive button goes on to the
        // dashboard.
        device.menu(android.R.id.home);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        device.click(R.id.card_total_enrolled_population);
        RecyclerView rows = device.activity.findViewById(R.id.dashboard_recycler_view);
        // The rows arrive later, so the wait is for the adapter to be set and hold at least one
        // item.
        Driver.await("the dashboard rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        texts(rows);
        // The layout pass above creates the rows; the first row opens the list whose filter button
        // leads to the filter screen.
        rows.getChildAt(0).performClick();
        Driver.idle();
        device.click(R.id.filter_button);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof DashboardFilterFragment);

        pickDate(R.id.start_date_value, 2026, 10, 10);
        device.click(R.id.apply_button);
        // With only a start date chosen, apply is refused.
        assertEquals("Please select the end date", ShadowToast.getTextOfLatestToast());
        // Month 9 counted from 0 falls before the start's month 10, so the pair is out of order
        // and refused, and the filter screen stays.
        pickDate(R.id.end_date_value, 2026, 9, 1);
        device.click(R.id.apply_button);
        assertEquals("The start date cannot be after the end date", ShadowToast.getTextOfLatestToast());
        assertTrue(device.screen() instanceof DashboardFilterFragment);

        // Month 11 counted from 0 puts the end after the start, so apply succeeds and the tabs
        // screen receives the range.
        pickDate(R.id.end_date_value, 2026, 11, 1);
        device.click(R.id.apply_button);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof DashboardTabsFragment);
        // The start comes back in year-month-day form under the key start_end, with month 10
        // counted from 0 written as 11; the end's month 11 likewise becomes 12 under end_date.
        assertEquals("2026-11-10", device.screen().getArguments().getString("start_end"));
        assertEquals("2026-12-01", device.screen().getArguments().getString("end_date"));
    }

    /** Taps the calendar icon at the field's right end and picks the date (month from 0). */
    private void pickDate(int field, int year, int month, int day) {
        View view = device.activity.findViewById(field);
        // An ACTION_UP at x one pixel inside the right edge and y 1 lands on the calendar icon;
        // the down time, event time and meta state are all 0.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getRight() - 1, 1, 0);
        view.dispatchTouchEvent(up);
        Driver.idle();
        // The tap opens a DatePickerDialog. Its date is set directly and confirmed with the
        // positive button, which hands it to the field.
        DatePickerDialog picker = (DatePickerDialog) Driver.dialog();
        picker.updateDate(year, month, day);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Driver.idle();
    }

    /** A new family with its head enrolled; ends on the family landing. */
    private void enrolHead(String head, String age) throws Exception {
        // This is the same start as the first test, with a fixed contact number and a male head;
        // the age chosen decides later branches such as the under-30 consent.
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        device.click(R.id.card_enrollment);
        addFamily(head, "9876512345");
        enrol(null, age, R.id.enrolment_gender_male, "9876501234");
        Driver.await("the family landing", () -> device.screen() instanceof FamilyLandingFragment);
    }


    /**
     * Every column is read as a string, and a null column appends the text null. Columns are
     * joined by " | ", each row ends with a newline, and the cursor is closed by
     * try-with-resources.
     */
    private String dump(String sql) {
        StringBuilder out = new StringBuilder();
        try (android.database.Cursor c = new org.daldanex.ncd.common.ormlite.DatabaseHelper(device.activity).getWritableDb().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    out.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? " | " : "\n");
                }
            }
        }
        return out.toString();
    }

    private RecyclerView members() {
        // The list is looked up afresh on each call, so it always belongs to the screen showing at
        // that moment.
        return device.activity.findViewById(R.id.family_info_recycler);
    }

    private static int currentYear() {
        // The year is read at run time, so the expected birth year moves with the current year.
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    /** The texts the list shows, after a layout pass. */
    private static List<String> texts(View root) {
        // A width of exactly 1080 and a height of at most 4000 give a RecyclerView room to bind
        // and lay out its rows, which do not exist as child views until a layout pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Buttons and EditTexts are TextViews too, so their texts are collected as well; a
        // parent's text comes before its children's.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
