/*
 * Drives the ANM's incentive screens end to end on a large landscape device. Each test logs in so
 * that sync brings the seeded server data, writes screenings and follow-ups straight into the
 * app's database, opens the incentive tabs from the options menu, and checks the counts,
 * percentages, rupee values and colour totals shown. Every test starts from a fresh install, and
 * the override below points the static database handles of ScreeningUtils and IncentiveQueries at
 * the new database before either is used. Seed changes are made before the first login so that
 * sync picks them up, and rows written after login are read by starting again with the PIN. Saved
 * month figures are checked in subcenter_profile under an id built from the subcenter and the
 * month.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import app.help.SubcenterProfileFragment;
import app.incentive.IncentiveQueries;
import app.incentive2.IncentiveTabsFragment;
import app.incentive2.NcdIncentiveEarnedFragment;
import app.incentive2.NcdIncentiveFragment;
import app.incentive2.RchIncentiveFragment;
import app.incentive2.SelfReportedFragment;
import app.incentive2.TbIncentiveFragment;
import app.util.DateUtils;
import app.util2.ScreeningUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import start.Driver;

/**
 * The ANM's incentives (screen 18, menu "Incentive earned" on a tablet): the summary of indicator
 * colours, the NCD indicators worked out from the month's screenings and follow-ups, the entered
 * RCH, TB and self-reported figures saved and shown again, and the month choice.
 */
@Config(qualifiers = "xlarge-land")
public class IncentiveJobsTest extends OnDevice {
    /**
     * Timestamp pattern for every date column the helpers write, so screened, due and transaction
     * times all compare as text in one format.
     */
    private static final String DAY = "yyyy-MM-dd HH:mm:ss";

    /**
     * A fresh install; the app's helpers that keep a database handle get this test's database
     * (IncentiveQueries holds the one of its first use in a static final field).
     */
    @Override
    public void freshInstall() throws Exception {
        // The base install runs first, so the new database exists before the handles below are
        // pointed at it.
        super.freshInstall();
        // Clearing ScreeningUtils' own helper drops the handle a previous test left in the shared
        // singleton.
        Field own = ScreeningUtils.class.getDeclaredField("ownHelper");
        own.setAccessible(true);
        own.set(ScreeningUtils.INSTANCE, null);
        // Field.set cannot change a static final field, so the handle is written through Unsafe at
        // the field's static base and offset instead.
        Field db = IncentiveQueries.class.getDeclaredField("dbInstance");
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // The helper is built on the Robolectric application, so it opens the same database file
        // the activity uses in this test.
        unsafe.putObject(unsafe.staticFieldBase(db), unsafe.staticFieldOffset(db),
                new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDb());
    }

    /**
     * All direct inserts go through the activity's own writable database, so the screens later
     * read exactly these rows.
     */
    private SQLiteDatabase db() {
        return device.activity.getDatabaseHelper().getWritableDb();
    }

    /**
     * Locale.ENGLISH keeps the digits and separators of the formatted time independent of the
     * device's default locale.
     */
    private static String at(Calendar day) {
        return new SimpleDateFormat(DAY, Locale.ENGLISH).format(day.getTime());
    }

    /**
     * Returns the first of the month that lies the given number of months back, at the current
     * time of day; on the 15th, monthsAgo(2) is the 1st of the month two before.
     */
    private static Calendar monthsAgo(int months) {
        Calendar day = Calendar.getInstance();
        // Moving to day 1 before subtracting means the result never depends on how many days the
        // target month has.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -months);
        return day;
    }

    /** The ANM's first visit (13): a village of the subcenter added with its population. */
    private void addVillage(int position, String population) {
        // Adding a village is only possible from the subcenter profile, which is the screen shown
        // on the ANM's first visit.
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof SubcenterProfileFragment);
        device.click(R.id.add_village_txt);
        Dialog dialog = Driver.dialog();
        ((Spinner) dialog.findViewById(R.id.spinner_villname)).setSelection(position);
        ((EditText) dialog.findViewById(R.id.edittext_population)).setText(population);
        // Idling afterwards lets the dialog's save and any fragment work finish before the caller
        // checks the screen.
        dialog.findViewById(R.id.button_add).performClick();
        Driver.idle();
    }

    /** A screening as the form leaves it: the individual, the screening and its history row. */
    private void screening(String id, int type, int action, Calendar day) {
        // insert or ignore lets one person be screened several times; test one screens person 1
        // twice, with different types and actions.
        db().execSQL("insert or ignore into individual (id, name, surname, gender_id, date_of_birth, subcenter_id, "
                + "ind_state, txn_time, global_txn_num, indv_txn_num) values (?, 'Asha', 'Devi', '2', '1970-01-01', "
                + "'5001', 0, ?, 1, 1)", new Object[]{"I" + id, at(day)});
        // The screening id joins the person, type and action, so screening("1", 600, 3303, …)
        // gives S16003303 and never clashes with S16003102.
        db().execSQL("insert into screening (id, individual_id, subcenter_id, screening_type_id, screened_date, txn_time, "
                + "global_txn_num, indv_txn_num) values (?, ?, '5001', ?, ?, ?, 1, 1)",
                new Object[]{"S" + id + type + action, "I" + id, type, at(day), at(day)});
        // The history row carries the workflow action, which is what separates a plain screening
        // from one that puts the person under treatment in these tests.
        db().execSQL("insert into screening_history (id, screening_id, individual_id, subcenter_id, screening_type_id, "
                + "workflow_action_id, created_time, screened_date, txn_time, global_txn_num, indv_txn_num) "
                + "values (?, ?, ?, '5001', ?, ?, ?, ?, ?, 1, 1)",
                new Object[]{"H" + id + type + action, "S" + id + type + action, "I" + id, type, action, at(day), at(day), at(day)});
    }

    private void followUp(String id, int disease, int completed, Calendar day) {
        String due = at(day);
        // The due date doubles as the transaction time; completed is 1 for a follow-up done and 0
        // for one still open, and the month of the due date decides which month it counts for.
        db().execSQL("insert into follow_up (id, individual_id, subcenter_id, type, disease_type_id, completed, due_date, "
                + "txn_time, global_txn_num, indv_txn_num) values (?, ?, '5001', 'M', ?, ?, ?, ?, 1, 1)",
                new Object[]{"F" + id, "I" + id, disease, completed, due, due});
    }

    /**
     * The activity keeps its options menu in a private field, so it is read by reflection to check
     * the item's state before tapping it.
     */
    private MenuItem menuItem(int id) throws Exception {
        Field menu = BaseActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return ((android.view.Menu) menu.get(device.activity)).findItem(id);
    }

    /**
     * The cast assumes the fragment under this tag is the incentive tabs screen; it is null until
     * that screen has been opened.
     */
    private IncentiveTabsFragment incentives() {
        return (IncentiveTabsFragment) device.activity.getSupportFragmentManager()
                .findFragmentByTag("CPHM_INCENTIVE_FRAGMENT");
    }

    /**
     * The fragment in the frame container is the content of the selected tab, which the tests
     * check by its class.
     */
    private Fragment tab() {
        return device.activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The ANM opens "Incentive earned" from the options menu. */
    private void openIncentives() throws Exception {
        MenuItem item = menuItem(R.id.menu_incentive_earned);
        // The item must be both visible and enabled, otherwise tapping it through the menu would
        // prove nothing.
        assertTrue("the incentive item is shown and enabled", item.isVisible() && item.isEnabled());
        device.menu(R.id.menu_incentive_earned);
        // Being resumed shows the tab screen actually came to the front, not only that it was
        // added.
        assertTrue(String.valueOf(incentives()), incentives() != null && incentives().isResumed());
    }

    private void selectTab(int position) {
        ((TabLayout) device.activity.findViewById(R.id.tab_layout)).getTabAt(position).select();
        // Idling runs the fragment change that selecting the tab starts.
        Driver.idle();
    }

    private void choose(int spinnerId, int position) {
        Spinner spinner = device.activity.findViewById(spinnerId);
        spinner.setSelection(position);
        // The listener is called directly after setSelection so the screen has handled the choice
        // before the next step runs.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** Chooses a month in the NCD tab and searches, as the ANM does. */
    private void searchMonth(Calendar month) {
        // The year position is the year's index in the list that DateUtils.yearsSince2019 gives,
        // so it follows that list's order.
        choose(R.id.yearSpinner, DateUtils.yearsSince2019().indexOf(String.valueOf(month.get(Calendar.YEAR))));
        // Calendar months are zero-based, so January is spinner position 0.
        choose(R.id.monthSpinner, month.get(Calendar.MONTH));
        device.click(R.id.searchIncentive);
    }

    private String string(int id) {
        return device.activity.getString(id);
    }

    /** The message of the dialog on top, which is then closed. */
    private String dialogMessage() {
        // Checking that the dialog is showing guards against reading a dialog that was already
        // closed.
        Dialog dialog = Driver.dialog();
        assertTrue("a dialog is shown", dialog != null && dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing and idling leaves no dialog on top, so the next call reads the next save's
        // dialog and not this one.
        dialog.dismiss();
        Driver.idle();
        return message;
    }

    @Test
    public void theSummaryCountsTheColoursAndTheNcdTabWorksThemOutFromTheMonthsScreeningsAndFollowUps() throws Exception {
        // Logging in runs the first sync; the await holds the test until the subcenter's incentive
        // programme has arrived.
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        Driver.await("the incentive programme of the subcenter",
                () -> device.count("select count(*) from incentive_subcenters where subcenter_id = '5001'") == 1);
        // A village with a population is needed before NCD targets can be worked out; the last
        // test shows the error when there is none.
        addVillage(1, "1300");
        // diabetes screened this month: 4 people (the month's target is 4); hypertension: 1
        Calendar now = Calendar.getInstance();
        // Four diabetes screenings this month against a target of four give 4 of 4, which is 100%.
        for (String id : new String[]{"1", "2", "3", "4"}) {
            screening(id, 600, 3102, now);
        }
        screening("5", 500, 3102, now);
        // 2 diabetics under treatment before this month, 1 of them followed up this month
        screening("1", 600, 3303, monthsAgo(1));
        screening("2", 600, 3303, monthsAgo(1));
        // Only person 1's follow-up is completed, so the treatment share is 1 of 2.
        followUp("1", 600, 1, now);
        followUp("2", 600, 0, now);

        // Starting again with the PIN makes the screens read the rows inserted after the first
        // login.
        device.loginWithPin();
        openIncentives();

        // Summary: diabetes screening G, its treatment O (50%), the other three NCD indicators A
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveEarnedFragment);
        // Five NCD indicators in all: screening of diabetes at 100% is the one G, treatment at 50%
        // the one O, and the other three are A.
        assertEquals("5", device.text(R.id.total_ncd_main_count));
        assertEquals("1", device.text(R.id.fully_achieved_count));
        assertEquals("1", device.text(R.id.partially_achieved_count));
        assertEquals("3", device.text(R.id.not_achieved_count));

        // The NCD card opens the NCD tab with the counts, colours and shares of this month
        device.click(R.id.ncd_cardview);
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveFragment);
        // Screened count and target are both 4, which is where the 100% and the ANM's ₹1000 come
        // from; ASHA and MLHP get ₹0, as the worker line shows none of them.
        assertEquals("4", device.text(R.id.txt_screened_diabetes_count));
        assertEquals("4", device.text(R.id.txt_DIA_total_population_count));
        assertEquals("100%", device.text(R.id.ncd_screened_dia_percentage));
        assertEquals("₹1000", device.text(R.id.ncd_screened_dia_anm_value));
        assertEquals("₹0", device.text(R.id.ncd_screened_dia_asha_value));
        assertEquals("₹0", device.text(R.id.ncd_screened_dia_mlhp_value));
        // One hypertension screening earns the ANM ₹0.
        assertEquals("1", device.text(R.id.txt_screened_hypertension_count));
        assertEquals("₹0", device.text(R.id.ncd_screened_htn_anm_value));
        // 1 of 2 followed up gives 50%, which pays the ANM ₹750.
        assertEquals("1", device.text(R.id.txt_treatment_DIA_numerator));
        assertEquals("2", device.text(R.id.txt_treatment_DIA_denominator));
        assertEquals("50%", device.text(R.id.ncd_dia_treatment_percentage));
        assertEquals("₹750", device.text(R.id.DM_proportion_anm_value));
        assertTrue(device.text(R.id.ncd_health_worker_number_tv), device.text(R.id.ncd_health_worker_number_tv)
                .endsWith("ANM/MPW = 1 | ASHA = 0 | MLHP = 0"));
        // An empty error shows that the population entered with the village was used.
        assertEquals("", device.text(R.id.DIA_screened_population_error_message));
    }

    @Test
    public void lastMonthBeforeItsCutOffIsWorkedOutFromThatMonthsFollowUps() throws Exception {
        // A cut-off on the 31st keeps last month open whatever the day today
        Driver.server.seed.find("incentive_configure_details", "id", "10").addProperty("calc_cutt_off_day", 31);
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        Driver.await("the incentive programme of the subcenter",
                () -> device.count("select count(*) from incentive_subcenters where subcenter_id = '5001'") == 1);
        addVillage(1, "1300");
        // 3 diabetics under treatment before last month: 1 followed up last month, the other 2 this month
        for (String id : new String[]{"1", "2", "3"}) {
            // Three diabetics put under treatment two months ago form last month's denominator.
            screening(id, 600, 3303, monthsAgo(2));
        }
        // Only person 1's follow-up falls in last month; the two dated today must not count for
        // it.
        followUp("1", 600, 1, monthsAgo(1));
        followUp("2", 600, 1, Calendar.getInstance());
        followUp("3", 600, 1, Calendar.getInstance());

        device.loginWithPin();
        openIncentives();
        // Last month chosen in the TB tab: the summary works out its NCD colours, diabetes treatment
        // 33% is A like the other four
        Calendar last = monthsAgo(1);
        // The month is chosen in the TB tab; going back to the summary afterwards shows that it
        // works out its colours for that month too.
        device.click(R.id.tb_cardview);
        choose(R.id.tb_yearSpinner, DateUtils.yearsSince2019().indexOf(String.valueOf(last.get(Calendar.YEAR))));
        choose(R.id.tb_monthSpinner, last.get(Calendar.MONTH));
        device.click(R.id.search_tb_Incentive);
        selectTab(0);
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveEarnedFragment);
        // With diabetes treatment at 33%, all five NCD indicators are A and none is G.
        assertEquals("0", device.text(R.id.fully_achieved_count));
        assertEquals("5", device.text(R.id.not_achieved_count));

        device.click(R.id.ncd_cardview);
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveFragment);
        // 1 of 3 followed up is shown as 33%.
        assertEquals("1", device.text(R.id.txt_treatment_DIA_numerator));
        assertEquals("3", device.text(R.id.txt_treatment_DIA_denominator));
        assertEquals("33%", device.text(R.id.ncd_dia_treatment_percentage));
    }

    @Test
    public void theRchTbAndSelfReportedFiguresAreCheckedSavedAndShownAgainWhenTheMonthIsReopened() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        openIncentives();
        // The saved month's row id is the subcenter, the current year and month as yyyyMM, and
        // "_save".
        String saved = "5001_" + new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(new Date()) + "_save";

        // RCH: an estimate of 0 and more women with ANC than at high risk are refused, nothing is saved
        device.click(R.id.rch_cardview);
        assertTrue(String.valueOf(tab()), tab() instanceof RchIncentiveFragment);
        // An estimate of 0 is an empty denominator, and 5 women with ANC against 4 at high risk
        // puts a numerator above its denominator.
        device.type(R.id.rch_pregnant_registered_for_ANC, "5");
        device.type(R.id.rch_number_estimated_pregnancies, "0");
        device.type(R.id.rch_pregnant_women_received__ANC, "5");
        device.type(R.id.rch_pregnant_high_risk_received__follow_up, "4");
        device.click(R.id.RCHDataSave);
        assertEquals("Denominator cannot be 0", device.text(R.id.rch_number_estimated_pregnancies_error_message));
        // Both errors show at once; a single save checks all fields before refusing.
        assertEquals("Numerator cannot be greater than denominator", device.text(R.id.rch_ANC_error_message));
        assertEquals(string(R.string.incentive_validation_error_info), dialogMessage());
        // No row for the month proves a refused save writes nothing.
        assertEquals(0, device.count("select count(*) from subcenter_profile where id = ?", saved));

        // 90% of the estimate registered is G, 75% O; 3 of 4 children immunised counts as 90% (G);
        // 1 of 2 newborns visited is A
        device.type(R.id.rch_pregnant_registered_for_ANC, "9");
        device.type(R.id.rch_number_estimated_pregnancies, "10");
        // The high-risk figure of 4 stays from the refused attempt, so 3 with ANC gives 3 of 4,
        // which is 75%.
        device.type(R.id.rch_pregnant_women_received__ANC, "3");
        device.type(R.id.rch_children_received_immunization, "3");
        device.type(R.id.rch_children_registered_immunization, "4");
        device.type(R.id.rch_received_hbnc_schedule, "1");
        device.type(R.id.rch_total_number_new_born, "2");
        // Registered 9 of 10 estimated gives 90% (G, ₹1000); newborns visited 1 of 2 gives 50% (A,
        // ₹0).
        device.click(R.id.RCHDataSave);
        assertEquals(string(R.string.saved_successfully), dialogMessage());
        assertEquals("90%", device.text(R.id.pregnancy_registered_percentage));
        assertEquals("₹1000", device.text(R.id.rch_pregnant_registered_for_ANC_anm_value));
        assertEquals("75%", device.text(R.id.pregnant_women_received_anc_percentage));
        assertEquals("₹750", device.text(R.id.rch_pregnant_women_received_ANC_anm_value));
        assertEquals("90%", device.text(R.id.children_immunization_percentage));
        assertEquals("₹1000", device.text(R.id.rch_children_received_immunization_anm_value));
        assertEquals("50%", device.text(R.id.hbnc_visits_percentage));
        assertEquals("₹0", device.text(R.id.rch_received_hbnc_schedule_anm_value));
        // The month's figures are stored as JSON with type_of_update 4; the await matches the
        // numerator "9" inside that text.
        Driver.await("the month's metrics saved", () -> device.count("select count(*) from subcenter_profile "
                + "where id = ? and type_of_update = 4 and data like '%\"numerator\":\"9\"%'", saved) == 1);

        // TB: a screening count with no one referred is refused, then 80% (O) and 100% (G)
        selectTab(3);
        assertTrue(String.valueOf(tab()), tab() instanceof TbIncentiveFragment);
        // With the screening denominator still empty, the whole TB save is refused.
        device.type(R.id.tb_screening_numerator, "8");
        device.type(R.id.treatment_tb_numerator, "10");
        device.type(R.id.treatment_tb_denominator, "10");
        device.click(R.id.TbDataSave);
        assertEquals("Denominator cannot be empty", device.text(R.id.txtTBScreeningErrorMessage));
        assertEquals(string(R.string.incentive_validation_error_info), dialogMessage());
        // After the denominator is filled, 8 of 10 gives 80% (O, ₹750) and 10 of 10 gives 100% (G,
        // ₹1000).
        device.type(R.id.tb_screening_denominator, "10");
        device.click(R.id.TbDataSave);
        assertEquals(string(R.string.saved_successfully), dialogMessage());
        assertEquals("80%", device.text(R.id.tb_screening_percentage));
        assertEquals("₹750", device.text(R.id.tb_referred_for_screening_anm_value));
        assertEquals("100%", device.text(R.id.treatment_tb_percentage));
        assertEquals("₹1000", device.text(R.id.tb_patients_treatment_anm_value));
        Driver.await("the TB figures saved", () -> device.count("select count(*) from subcenter_profile "
                + "where id = ? and data like '%\"numerator\":\"8\"%'", saved) == 1);

        // Self-reported: no approved population for OPD; VHND held as planned with 2 SHO visits is G
        selectTab(4);
        assertTrue(String.valueOf(tab()), tab() instanceof SelfReportedFragment);
        // A VHND denominator of 0 is refused the same way as in RCH.
        device.type(R.id.vhnd_numerator, "4");
        device.type(R.id.vhnd_denominator, "0");
        device.click(R.id.SelfReportedDataSave);
        assertEquals("Denominator cannot be 0", device.text(R.id.VHND_error_message));
        assertEquals(string(R.string.incentive_validation_error_info), dialogMessage());
        // 4 of 4 sessions held with two SHO visits gives 100% and the ANM ₹1000.
        device.type(R.id.vhnd_denominator, "4");
        device.type(R.id.vhnd_sho_monitor_number, "2");
        device.type(R.id.shc_numerator, "2");
        device.click(R.id.SelfReportedDataSave);
        assertEquals(string(R.string.saved_successfully), dialogMessage());
        // No village was added in this test, so OPD shows the approved-population error even
        // though the save succeeded.
        assertEquals(string(R.string.approved_population_error_message), device.text(R.id.txtOpdErrorMessage));
        assertEquals("100%", device.text(R.id.VHND_planned_percentage));
        assertEquals("₹1000", device.text(R.id.VHND_planned_anm_value));
        assertEquals("100%", device.text(R.id.SHC_meeting_percentage));
        Driver.await("the self-reported figures saved", () -> device.count("select count(*) from subcenter_profile "
                + "where id = ? and data like '%\"shoNumber\":\"2\"%'", saved) == 1);

        // The next start shows the month's saved figures again; saved once more, with the colours the
        // tab worked out from them, the summary counts those colours
        device.loginWithPin();
        // After the restart the RCH fields are filled from the month's saved row, percentages
        // included.
        openIncentives();
        device.click(R.id.rch_cardview);
        assertEquals("9", device.text(R.id.rch_pregnant_registered_for_ANC));
        assertEquals("10", device.text(R.id.rch_number_estimated_pregnancies));
        assertEquals("90%", device.text(R.id.pregnancy_registered_percentage));
        assertEquals("3", device.text(R.id.rch_children_received_immunization));
        // Saving again stores the colours the tab worked out, which the summary then counts.
        device.click(R.id.RCHDataSave);
        assertEquals(string(R.string.saved_successfully), dialogMessage());
        selectTab(0);
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveEarnedFragment);
        // The four RCH indicators give 2 G (registration and immunisation), 1 O (ANC) and 1 A
        // (newborn visits).
        assertEquals("2", device.text(R.id.txt_rch_green_count));
        assertEquals("1", device.text(R.id.txt_rch_orange_count));
        assertEquals("1", device.text(R.id.txt_rch_amber_count));
        assertEquals("4", device.text(R.id.rch_total_indicator_count));
    }

    @Test
    public void eachSaveKeepsTheFiguresItReplacesAndTheLastThreeOfThemAreKept() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
        openIncentives();
        String saved = "5001_" + new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(new Date()) + "_save";
        device.click(R.id.rch_cardview);
        // Five saves in a row, each with a new registered count from 1 to 5 over an estimate of
        // 10.
        for (int registered = 1; registered <= 5; registered++) {
            String latest = String.valueOf(registered);
            device.type(R.id.rch_pregnant_registered_for_ANC, latest);
            device.type(R.id.rch_number_estimated_pregnancies, "10");
            device.click(R.id.RCHDataSave);
            assertEquals(string(R.string.saved_successfully), dialogMessage());
            // Each save is awaited by its latest numerator, so the next save only starts once the
            // previous one is stored.
            Driver.await("the figures " + latest + " saved", () -> device.count("select count(*) from subcenter_profile where id = ? and "
                    + "json_extract(data, '$.programIncentiveMatics.latest.rchMetrics.entryB.numerator') = ?", saved, latest) == 1);
        }
        // The newest replaced figures come first
        assertEquals(1, device.count("select count(*) from subcenter_profile where id = ? "
                + "and json_array_length(data, '$.programIncentiveMatics.history') = 3 "
                + "and json_extract(data, '$.programIncentiveMatics.history[0].rchMetrics.entryB.numerator') = '4'", saved));
    }

    @Test
    public void theMonthChoiceShowsAFetchedMonthAndRefusesAMonthBeforeTheStartAFutureMonthAndAnOldYear() throws Exception {
        // The server's programme start (three months ago) and its approved NCD figures of two months ago
        Calendar start = monthsAgo(3);
        // The programme starts three months ago; the server's approved NCD figures belong to the
        // month two months ago.
        Calendar fetched = monthsAgo(2);
        JsonObject programme = Driver.server.seed.find("incentive_subcenters", "subcenter_id", "5001");
        programme.addProperty("program_start_date", at(start));
        // The seeded fetched row gets the id of that month, built as subcenter, yyyyMM and
        // "_fetch".
        Driver.server.seed.find("subcenter_profile", "type_of_update", "5").addProperty("id",
                "5001_" + new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(fetched.getTime()) + "_fetch");
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // The await waits for the fetched row to arrive through sync before the screens are
        // opened.
        Driver.await("the fetched month", () -> device.count("select count(*) from subcenter_profile where type_of_update = 5") == 1);
        device.loginWithPin();
        openIncentives();

        // No village population yet: this month's NCD indicators cannot be worked out
        device.click(R.id.ncd_cardview);
        // Without a village population, this month's diabetes target cannot be worked out and the
        // error shows instead.
        assertEquals(string(R.string.approved_population_error_message), device.text(R.id.DIA_screened_population_error_message));

        // The month choice compares month numbers within this calendar year
        int thisMonth = Calendar.getInstance().get(Calendar.MONTH);
        // From May on, both the fetched month and the month four months back fall in the current
        // calendar year.
        if (thisMonth >= 4) {
            // The fetched month shows its stored figures: 12 of 15 is 80%, which pays the ANM
            // ₹750.
            searchMonth(fetched);
            assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveFragment);
            assertEquals("12", device.text(R.id.txt_oral_numerator));
            assertEquals("15", device.text(R.id.txt_oral_denominator));
            assertEquals("80%", device.text(R.id.ncd_oral_percentage));
            assertEquals("₹750", device.text(R.id.oral_anm_value));
            assertEquals("750 approved", device.text(R.id.txt_oral_screened_approved));

            // Four months ago lies before the programme start, so it is refused with a dialog and
            // the no-incentive toast.
            searchMonth(monthsAgo(4));
            assertEquals(string(R.string.incentive_year_selection_error_message), dialogMessage());
            assertEquals(string(R.string.message_no_incentive), ShadowToast.getTextOfLatestToast());
        }
        // Before December, next month still falls in this year; it is refused as a future month.
        if (thisMonth < 11) {
            Calendar next = Calendar.getInstance();
            next.add(Calendar.MONTH, 1);
            searchMonth(next);
            assertEquals(string(R.string.incentive_year_selection_error_message), dialogMessage());
            assertEquals(string(R.string.incentive_month_selection_error_message), ShadowToast.getTextOfLatestToast());
        }
        Calendar old = Calendar.getInstance();
        // A month of 2019 is refused for its year; the time of day is kept and does not matter.
        old.set(2019, Calendar.JUNE, 1);
        searchMonth(old);
        assertEquals(string(R.string.incentive_year_selection_error_message), dialogMessage());
        assertEquals(string(R.string.incentive_year_selection_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFetchedMonthOfTheYearBeforeIsShownWithoutAnError() throws Exception {
        // The programme started thirteen months ago; the month a year ago has this month's number
        Calendar yearAgo = monthsAgo(12);
        // The programme start thirteen months ago places the month a year ago inside the
        // programme.
        Driver.server.seed.find("incentive_subcenters", "subcenter_id", "5001").addProperty("program_start_date", at(monthsAgo(13)));
        Driver.server.seed.find("subcenter_profile", "type_of_update", "5").addProperty("id",
                "5001_" + new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(yearAgo.getTime()) + "_fetch");
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        Driver.await("the fetched month", () -> device.count("select count(*) from subcenter_profile where type_of_update = 5") == 1);
        device.loginWithPin();
        openIncentives();
        device.click(R.id.ncd_cardview);

        // The month a year ago has this month's number, but in the year before, and is still
        // accepted.
        searchMonth(yearAgo);
        Dialog dialog = Driver.dialog();
        // The dialog check accepts either no dialog at all or one already closed.
        assertTrue("no error dialog", dialog == null || !dialog.isShowing());
        // The figures come from the fetched row: 12 over 15 shown as 80%.
        assertEquals("12", device.text(R.id.txt_oral_numerator));
        assertEquals("80%", device.text(R.id.ncd_oral_percentage));
    }
}
