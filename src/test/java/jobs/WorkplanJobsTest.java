/*
 * Covers the ASHA's home counters, the three workplan pages and the workplan detail, including its
 * search, filter chips and follow-up action dialog. Tests log in as the ASHA, repoint two static
 * query holders at the current activity's database, then seed family, individual, photograph,
 * CBAC, screening and follow-up rows with raw SQL through db(). Screens are found by type or
 * fragment tag and awaited with Driver.await. Their state is read as the texts of tabs and
 * RecyclerView rows, and database effects are checked with device.count.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import anm.village.VillageProfileFragment;

import app.asha.home.HomeFragment;
import app.dashboard.AshaDashboardFragment;
import app.db.DatabaseQueries;
import app.family.form.DashboardFilterFragment;
import app.family.form.FamilyFormFragment;
import app.family.form.IndividualLandingFragment;
import app.workplan2.FollowUpActionFragment;
import app.workplan2.LostPatientsTrackActionFragment;
import app.workplan2.PendingActionFragment;
import app.workplan2.WorkplanFragment;
import app.workplan3.WorkPlanFragment;
import app.workplan3.WorkPlanFragment2;

import me.ReportQueries;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.R;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import start.Driver;

/** The ASHA's home (51), the workplan (62), its detail (63) and the follow-up action, with the ASHA's own people. */
public class WorkplanJobsTest extends OnDevice {
    /**
     * Computed once when the class loads; used as the due date and transaction time of seeded rows
     * and as the expected date of an action's answer.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    @Test
    public void homeShowsADashWithoutPopulationAndTheCountsOfTheAshasPeople() throws Exception {
        // Before any seeding, the home shows a dash for the population with an info icon, and zero
        // enrolled people.
        loginAsAsha();
        awaitHomeCounts();
        assertEquals("-", device.text(R.id.text_total_population_value));
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.image_view_total_population_info).getVisibility());
        device.click(R.id.image_view_total_population_info);
        assertEquals(device.activity.getString(R.string.lbl_village_population_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals("0", device.text(R.id.text_total_enrolled_number));

        // Seeds the people and a population of 1300 for village 6001, then goes home so the counts
        // are read again.
        seedPeople();
        population("6001", "1300");
        goHome();
        assertEquals("1300", device.text(R.id.text_total_population_value));
        assertEquals(View.GONE, device.activity.findViewById(R.id.image_view_total_population_info).getVisibility());
        // Four enrolled people: p1 to p4 of village 6001; p5 lives in 6002 and is not counted.
        assertEquals("4", device.text(R.id.text_total_enrolled_number));
        // 4 without ID or photo + 4 over 30 without screening + 2 open screening follow-ups
        assertEquals("10", device.text(R.id.text_pending_action_number));
        // 1 uncontrolled monthly check-up + 1 referral to a health facility
        assertEquals("2", device.text(R.id.text_follow_up_number));
        assertEquals("0", device.text(R.id.text_lost_patients_number));

        // Each card opens its own screen; goHome returns and waits for the counts before the next
        // card.
        device.click(R.id.card_village_profile);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof VillageProfileFragment);
        goHome();
        device.click(R.id.card_total_enrolled_population);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaDashboardFragment);
        goHome();
        device.click(R.id.card_enrollment);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof FamilyFormFragment);
    }

    @Test
    public void workplanPagesCountPendingFollowUpAndLostPeopleAndARowOpensItsPatients() throws Exception {
        loginAsAsha();
        seedPeople();
        goHome();
        device.click(R.id.card_pending_action);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof WorkplanFragment);
        // Tab texts are compared verbatim, including the newlines and spaces around them; the
        // lost-patients label has no space before its newline.
        assertEquals(List.of("Pending action \n (10)", "Follow up \n (2)", "Lost patients \n(0)"), tabs(device.activity.findViewById(R.id.tab_layout)));
        // The pending rows add up to the home's 10: 4 + 4 + 2.
        assertEquals(List.of("Pending CBAC 4", "Pending Enrollment Info 4", "Pending Screening 2"), pageRows(PendingActionFragment.class));

        ViewPager pager = device.activity.findViewById(R.id.view_pager);
        // Switching the ViewPager page creates its fragment; Driver.idle lets it attach before
        // pageRows looks for it.
        pager.setCurrentItem(1);
        Driver.idle();
        // The follow-up rows add up to the home's 2: 1 + 0 + 1.
        assertEquals(List.of("Monthly Check up - Uncontrolled 1", "Monthly Check up - Controlled 0", "Specialist advised visit 1"),
                pageRows(FollowUpActionFragment.class));
        pager.setCurrentItem(2);
        Driver.idle();
        assertEquals(List.of("Referred not reached 0", "Lost to follow up 0"), pageRows(LostPatientsTrackActionFragment.class));

        pager.setCurrentItem(1);
        Driver.idle();
        // Row 0 of the follow-up page is the uncontrolled check-up, which only p4 has.
        openPageRow(FollowUpActionFragment.class, 0);
        awaitTabs("Monthly Check up - Uncontrolled\n(1)", "Pending action by SHC\n(0)");
        assertEquals(List.of("Kamla"), patients());
    }

    @Test
    public void workplanDetailListsThePatientsRefusesAnEmptySearchFiltersAndOpensAPatient() throws Exception {
        loginAsAsha();
        seedPeople();
        openPendingScreening();
        awaitTabs("Pending Screening\n(2)", "Pending action by SHC\n(0)");
        // The two open screening follow-ups of village 6001, p1 and p2; the default filter chip is
        // THISWEEK.
        assertEquals(List.of("Meena", "Ravi"), patients());
        assertEquals(List.of("THISWEEK"), chips());

        device.click(R.id.work_plan_button_search);
        assertEquals(device.activity.getString(R.string.search_text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // The search matches the lowercase text, leaving only p2.
        device.type(R.id.work_plan_edit_text_search_item, "ravi");
        device.click(R.id.work_plan_button_search);
        awaitTabs("Pending Screening\n(1)", "Pending action by SHC\n(0)");
        assertEquals(List.of("Ravi"), patients());
        // Gita's screening is open too, but in a village that is not the ASHA's
        device.type(R.id.work_plan_edit_text_search_item, "gita");
        device.click(R.id.work_plan_button_search);
        awaitTabs("Pending Screening\n(0)", "Pending action by SHC\n(0)");

        device.click(R.id.work_plan_filter_button);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof DashboardFilterFragment);
        RecyclerView genders = device.activity.findViewById(R.id.gender_list_horizontal);
        // The horizontal list binds items only when they come into view, so it is scrolled and
        // awaited before the click.
        genders.scrollToPosition(1);
        Driver.await("the gender choices", () -> genders.findViewHolderForAdapterPosition(1) != null);
        // Position 1 of the gender list is the choice that then shows as the Female chip.
        genders.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.filter_name).performClick();
        device.click(R.id.apply_button);
        awaitTabs("Pending Screening\n(1)", "Pending action by SHC\n(0)");
        assertEquals(List.of("Female", "THISWEEK"), chips());
        assertEquals(List.of("Meena"), patients());
        RecyclerView chips = detail().getView().findViewById(R.id.work_plan_filter_recycler_view);
        // Chip 0 is Female; removing it brings both patients back.
        chips.getChildAt(0).findViewById(R.id.remove_button_view).performClick();
        awaitTabs("Pending Screening\n(2)", "Pending action by SHC\n(0)");
        assertEquals(List.of("THISWEEK"), chips());

        // Row 0 is p1, whose id the landing receives as cphm_id.
        row(0).performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);
        assertEquals("p1", device.screen().getArguments().getString("cphm_id"));
    }

    @Test
    public void theFollowUpActionCompletesTheAshasScreeningFollowUpAndTheCountsFollow() throws Exception {
        loginAsAsha();
        seedPeople();
        openPendingScreening();
        awaitTabs("Pending Screening\n(2)", "Pending action by SHC\n(0)");

        // The action icon opens the dialog with Screening done preselected.
        row(0).findViewById(R.id.actionIcon).performClick();
        Driver.idle();
        Dialog dialog = Driver.dialog();
        assertEquals(device.activity.getString(R.string.workplan_action_title_pending),
                ((TextView) dialog.findViewById(R.id.info_title)).getText().toString());
        assertEquals("Screening done", ((Spinner) dialog.findViewById(R.id.action_taken_value)).getSelectedItem());
        dialog.findViewById(R.id.button_confirm).performClick();
        Driver.idle();

        assertEquals(device.activity.getString(R.string.followupaction_updated), ShadowToast.getTextOfLatestToast());
        // p1a, the ASHA's copy, is completed with the reason and today's date in its response
        // JSON, while p1b stays open.
        assertEquals(1, device.count("select count(*) from follow_up where id = 'p1a' and completed = 1"
                + " and json_extract(response, '$.reason') = 'Screening done' and json_extract(response, '$.date') = ?", TODAY));
        assertEquals(1, device.count("select count(*) from follow_up where id = 'p1b' and completed = 0"));
        // p1 leaves the pending-screening tab and appears in the SHC tab.
        awaitTabs("Pending Screening\n(1)", "Pending action by SHC\n(1)");
        assertEquals(List.of("Ravi"), patients());

        goHome();
        // The home's pending count drops by one, from 10 to 9.
        assertEquals("9", device.text(R.id.text_pending_action_number));
        device.click(R.id.card_pending_action);
        assertEquals(List.of("Pending CBAC 4", "Pending Enrollment Info 4", "Pending Screening 1"), pageRows(PendingActionFragment.class));
    }

    @Test
    public void theActionDialogRefusesAPatientWithoutCbacOrWithoutAnOpenFollowUpAndNotReachableKeepsItOpen() throws Exception {
        loginAsAsha();
        seedPeople();
        goHome();
        device.click(R.id.card_follow_up);
        openPageRow(FollowUpActionFragment.class, 2);
        awaitTabs("Specialist advised visit\n(1)", "Pending action by SHC\n(0)");
        assertEquals(List.of("Sunil"), patients());
        // p3 has no CBAC health record, so its CBAC score is refused with a toast.
        row(0).findViewById(R.id.cbacScoreText).performClick();
        assertEquals(device.activity.getString(R.string.please_complete_cbac_profile), ShadowToast.getTextOfLatestToast());

        // "Not Reachable" keeps the follow-up open with the answer
        row(0).findViewById(R.id.actionIcon).performClick();
        Driver.idle();
        Spinner actions = Driver.dialog().findViewById(R.id.action_taken_value);
        // Position 1 is Not Reachable; false selects without animation.
        actions.setSelection(1, false);
        Driver.idle();
        assertEquals("Not Reachable", actions.getSelectedItem());
        Driver.dialog().findViewById(R.id.button_confirm).performClick();
        Driver.idle();
        // p3a stays open but now carries the answer in its response.
        assertEquals(1, device.count("select count(*) from follow_up where id = 'p3a' and completed = 0"
                + " and json_extract(response, '$.reason') = 'Not Reachable'"));
        awaitTabs("Specialist advised visit\n(1)", "Pending action by SHC\n(0)");

        // The dialog's answer for a row without an open follow-up (no list the user opens has such a row)
        WorkPlanFragment page = (WorkPlanFragment) detail().getChildFragmentManager().getFragments().get(0);
        // onResult takes the date, the reason, a null third argument and the individual id.
        page.onResult(TODAY, "Visited health facility", null, "p3");
        assertEquals(device.activity.getString(R.string.no_active_followup), ShadowToast.getTextOfLatestToast());
        // Nothing was completed anywhere, and p3a is the only follow-up with a response.
        assertEquals(0, device.count("select count(*) from follow_up where completed = 1 or (response is not null and id <> 'p3a')"));
    }

    private void openPendingScreening() throws Exception {
        goHome();
        device.click(R.id.card_pending_action);
        // Waits until the pending page shows its counts before row 2, Pending Screening, is
        // clicked.
        pageRows(PendingActionFragment.class);
        openPageRow(PendingActionFragment.class, 2);
    }

    private Fragment page(Class<? extends Fragment> type) {
        // Returns the first child fragment of the current screen with the given type, or null when
        // there is none yet.
        for (Fragment f : device.screen().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    /** The title and count of each row of a workplan page, once its counts are read. */
    private List<String> pageRows(Class<? extends Fragment> type) throws InterruptedException {
        // The page must exist, have a view and show at least one row before the texts are read.
        Driver.await("the rows of " + type.getSimpleName(), () -> page(type) != null && page(type).getView() != null
                && ((RecyclerView) page(type).getView().findViewById(R.id.workplan_recycler_view)).getChildCount() > 0);
        RecyclerView rows = page(type).getView().findViewById(R.id.workplan_recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each entry is the title and the count joined by one space, as the tests compare
            // them.
            texts.add(((TextView) row.findViewById(R.id.row_title)).getText() + " " + ((TextView) row.findViewById(R.id.row_count)).getText());
        }
        return texts;
    }

    private void openPageRow(Class<? extends Fragment> type, int position) throws InterruptedException {
        // Waits for the rows, clicks the given position, then asserts that the detail fragment
        // opened.
        pageRows(type);
        ((RecyclerView) page(type).getView().findViewById(R.id.workplan_recycler_view)).getChildAt(position).performClick();
        Driver.idle();
        assertTrue(String.valueOf(detail()), detail() instanceof WorkPlanFragment2);
    }

    private Fragment detail() {
        return device.activity.getSupportFragmentManager().findFragmentByTag("WORKPLAN_DETAIL_FRAGMENT");
    }

    private static List<String> tabs(TabLayout tabLayout) {
        List<String> texts = new ArrayList<>();
        // String.valueOf turns a tab without text into "null" instead of throwing.
        for (int i = 0; i < tabLayout.getTabCount(); i++) texts.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        return texts;
    }

    private void awaitTabs(String... expected) throws InterruptedException {
        // The whole list of tab labels must match in order; the counts in the labels change as the
        // data loads.
        Driver.await("the tabs " + List.of(expected), () -> detail() != null && detail().getView() != null
                && tabs(detail().getView().findViewById(R.id.work_plan_action_tab)).equals(List.of(expected)));
    }

    /** The row of the shown tab of the workplan detail. */
    private View row(int position) {
        ViewPager2 pager = detail().getView().findViewById(R.id.work_plan_action_view_pager);
        // ViewPager2 holds its pages in an inner RecyclerView, its first child. The shown page's
        // view holder is null when that page is not bound, and the lookup then throws.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        View page = pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        RecyclerView rows = page.findViewById(R.id.workplan_recycler_view);
        return rows.getChildAt(position);
    }

    private List<String> patients() throws InterruptedException {
        // Lets pending list updates run before the adapter is read.
        Driver.idle();
        ViewPager2 pager = detail().getView().findViewById(R.id.work_plan_action_view_pager);
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        View page = pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
        RecyclerView rows = page.findViewById(R.id.workplan_recycler_view);
        return bound(rows, R.id.nameText);
    }

    /** The text of each item as the adapter binds it, shown on the screen or not. */
    private static List<String> bound(RecyclerView list, int textId) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for every adapter position, so items outside the
            // visible area are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(((TextView) holder.itemView.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private List<String> chips() {
        // The filter chips' labels as their adapter binds them.
        return bound(detail().getView().findViewById(R.id.work_plan_filter_recycler_view), R.id.filter_name_button);
    }

    private void loginAsAsha() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof HomeFragment);
        // The query helpers keep the database of the first test's activity in statics.
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field database = DatabaseQueries.class.getDeclaredField("database");
        unsafe.putObject(unsafe.staticFieldBase(database), unsafe.staticFieldOffset(database), db());
        Field dao = ReportQueries.class.getDeclaredField("followUpDao");
        unsafe.putObject(unsafe.staticFieldBase(dao), unsafe.staticFieldOffset(dao), device.activity.getDatabaseHelper().getFollowUpDao());
    }

    private SQLiteDatabase db() {
        // Goes through the current activity's helper on every call, so the seeding writes to the
        // database the screens read.
        return device.activity.getDatabaseHelper().getWritableDb();
    }

    private void awaitHomeCounts() throws InterruptedException {
        // The home's counts are loaded once its follow-up progress view exists and is gone.
        Driver.await("the home counts", () -> device.activity.findViewById(R.id.progressFollowUp) != null
                && device.activity.findViewById(R.id.progressFollowUp).getVisibility() == View.GONE);
    }

    /** The home button of the action bar, confirmed. */
    private void goHome() throws InterruptedException {
        // The home action asks for confirmation; the positive button accepts it, then the counts
        // are awaited.
        device.menu(android.R.id.home);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof HomeFragment);
        awaitHomeCounts();
    }

    /**
     * The ASHA's village 6001: Meena (45) and Ravi (52) with a CBAC score and an open screening
     * follow-up, Sunil (35) without CBAC referred to a health facility, Kamla (60) with an open
     * uncontrolled monthly check-up; Gita lives in 6002, which is not the ASHA's.
     */
    private void seedPeople() {
        person("p1", "6001", "Meena", "F", 45, "9876511111");
        cbac("p1", 6);
        screening("p1", 0);
        // Each open screening follow-up comes as a pair, the ASHA's -ASHA copy and a plain one;
        // the action on the copy leaves the other open.
        followUp("p1a", "p1", "CS-ASHA", 3100);
        followUp("p1b", "p1", "CS", 3100);
        person("p2", "6001", "Ravi", "M", 52, "9876522222");
        cbac("p2", 3);
        screening("p2", 0);
        followUp("p2a", "p2", "CS-ASHA", 3100);
        followUp("p2b", "p2", "CS", 3100);
        person("p3", "6001", "Sunil", "M", 35, "");
        screening("p3", 0);
        // p3 has two E follow-ups that differ only in to_facility.
        followUp("p3a", "p3", "E", 3100);
        followUp("p3b", "p3", "E", 3200);
        person("p4", "6001", "Kamla", "F", 60, "9876544444");
        cbac("p4", 8);
        screening("p4", 0);
        followUp("p4a", "p4", "M-ASHA", 3100);
        followUp("p4b", "p4", "M", 3100);
        person("p5", "6002", "Gita", "F", 40, "9876555555");
        cbac("p5", 7);
        screening("p5", 0);
        followUp("p5a", "p5", "CS-ASHA", 3100);
        followUp("p5b", "p5", "CS", 3100);
    }

    private void person(String id, String village, String name, String gender, int age, String mobile) {
        // The birth date is January 1st of the current year minus age, so the computed age equals
        // the given number.
        String dob = (Calendar.getInstance().get(Calendar.YEAR) - age) + "-01-01";
        // Each person gets their own family, with id "f" plus the person id. Each person also gets
        // a photograph, with id "ph" plus the person id. No id_mgmt row is written.
        db().execSQL("insert into family (id, subcenter_id, village_id, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, '5001', ?, ?, 0, 0)", new Object[]{"f" + id, village, TODAY});
        db().execSQL("insert into individual (id, name, gender_id, date_of_birth, mobile_number, family_id, subcenter_id,"
                + " created_time, txn_time, global_txn_num, indv_txn_num) values (?, ?, ?, ?, ?, ?, '5001', ?, ?, 0, 0)",
                new Object[]{id, name, gender, dob, mobile, "f" + id, TODAY, TODAY});
        db().execSQL("insert into photograph (id, individual_id, subcenter_id, type, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, ?, '5001', 1, ?, 0, 0)", new Object[]{"ph" + id, id, TODAY});
    }

    private void cbac(String id, int score) {
        // One record per person, with id "h" plus the person id; the score sits inside the data
        // JSON. p3 gets none, which is why its CBAC click is refused.
        db().execSQL("insert into health_record (id, individual_id, subcenter_id, health_record_type_id, data, txn_time,"
                + " global_txn_num, indv_txn_num) values (?, ?, '5001', 901, ?, ?, 0, 0)",
                new Object[]{"h" + id, id, "{\"911\":{\"score\":" + score + "}}", TODAY});
    }

    private void screening(String id, int controlled) {
        // The screening id is "s" plus the person id, which followUp links to; every seeded
        // screening has controlled 0.
        db().execSQL("insert into screening (id, individual_id, subcenter_id, screening_type_id, controlled, txn_time,"
                + " global_txn_num, indv_txn_num) values (?, ?, '5001', 100, ?, ?, 0, 0)", new Object[]{"s" + id, id, controlled, TODAY});
    }

    private void followUp(String followUpId, String id, String type, int toFacility) {
        // Every seeded follow-up is open, active and due today, and points at its person's
        // screening.
        db().execSQL("insert into follow_up (id, screening_id, subcenter_id, individual_id, type, to_facility, due_date,"
                + " completed, active, txn_time, global_txn_num, indv_txn_num) values (?, ?, '5001', ?, ?, ?, ?, 0, 1, ?, 0, 0)",
                new Object[]{followUpId, "s" + id, id, type, toFacility, TODAY, TODAY});
    }

    /** The village population as the subcentre profile writes it. */
    private void population(String village, String population) {
        // One row per village, with id "sp" plus the village id; the population sits in the data
        // JSON as text, which the home shows as given.
        db().execSQL("insert into subcenter_profile (id, subcenter_id, village_id, type_of_update, data, txn_time,"
                + " global_txn_num, indv_txn_num) values (?, '5001', ?, 2, ?, ?, 0, 0)",
                new Object[]{"sp" + village, village, "{\"NAME\":\"Hilltop\",\"POP\":\"" + population + "\"}", TODAY});
    }
}
