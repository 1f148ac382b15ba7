/*
 * Exercises an ANM's task lists, NCD dashboard, new dashboard and register summary, and an ASHA's
 * enrolment dashboard. Rows are written straight into the app's SQLCipher database through
 * DatabaseHelper, and the tests then read counts, page labels and table cells off the screens.
 * anmWithTasks and task seed thirteen referral follow-ups between device.login and loginWithPin;
 * record and inline inserts add health_record and screening_history rows. Screens are driven by
 * taps, menus and spinner choices. Each step that loads a list is followed by settle, which waits
 * for that list's loading ProgressDialog to close, or by later, which runs work posted up to 500
 * ms ahead on the main looper. choose stands in for a user's spinner pick and calls the screen's
 * listener itself when no layout reports the pick.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.dashboard.AshaDashboardFragment;
import app.dashboard.DashboardTabsFragment;
import app.help.PatientLandingFragment;
import app.report.DashboardFragment;
import app.report.PatientSearchFragment;
import app.report.PatientSearchFragment2;
import app.report.RegisterSummaryFragment;
import app.report.ReportFragment;
import app.report.ReportLandingFragment;
import app.report.ReportLandingFragment2;
import app.util.SettingsDialogs;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import start.Driver;

/** The task lists, dashboards and register summary of an ANM, and the ASHA's enrolment dashboard. */
public class ReportJobsTest extends OnDevice {
    @Test
    public void theWorkplanIconOpensThisWeeksTasksAndTheLandingOpensTodaysAndMissedOnes() throws Exception {
        anmWithTasks();
        workplanIcon();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientSearchFragment);
        // This week: the 12 due today and the one due five days ago.
        assertEquals("1 - 10 Of 13", device.text(R.id.search_result_info));

        // Each tap waits for its list before the screen type is checked.
        tap(R.id.screen_home);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof ReportLandingFragment);
        tap(R.id.report_today_task);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof ReportFragment);
        tap(R.id.screen_home);
        tap(R.id.report_missed_task);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientSearchFragment2);
        // The missed list holds only the follow-up whose due date has passed: Missed Mala, at −5
        // days.
        assertEquals(List.of("Missed Mala"), names());
        tap(R.id.screen_home);
        tap(R.id.report_weekly_task);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientSearchFragment);
    }

    @Test
    public void todaysTasksFilterByVillageDiseaseAndGenderPageByTenAndOpenThePatient() throws Exception {
        anmWithTasks();
        openToday();
        // All twelve people due today fall in the general category; priority has none, so the all
        // count equals the general count.
        assertEquals("12", device.text(R.id.general_count));
        assertEquals("0", device.text(R.id.priority_count));
        assertEquals("12", device.text(R.id.all_count));
        // Pages hold ten rows: 12 rows give 1 - 10, then 11 - 12 with 2 names.
        assertEquals("1 - 10 Of 12", device.text(R.id.search_result_info));
        assertEquals(10, names().size());
        tap(R.id.search_result_next);
        assertEquals("11 - 12 Of 12", device.text(R.id.search_result_info));
        assertEquals(2, names().size());
        // Past the last page: a toast, the page stays.
        tap(R.id.search_result_next);
        assertEquals(device.activity.getString(R.string.individual_search_screen_no_more_next_results),
                ShadowToast.getTextOfLatestToast());
        assertEquals("11 - 12 Of 12", device.text(R.id.search_result_info));

        // Lakeside is village 6002, which holds Person 10 and Person 11 among today's tasks;
        // Missed Mala lives there too but is not due today.
        choose(R.id.search_village, "Lakeside");
        tap(R.id.search_search);
        assertEquals(List.of("Person 10", "Person 11"), sorted(names()));
        choose(R.id.search_village, "All");
        choose(R.id.search_disease, "Diabetes");
        choose(R.id.cancer_db_gender_change, device.activity.getString(R.string.gender_female));
        // sorted() uses String order, so the expected list puts Person 11 before Person 3.
        tap(R.id.search_search);
        // Diabetes for the odd numbers, women for the odd numbers.
        assertEquals(List.of("Person 1", "Person 11", "Person 3", "Person 5", "Person 7", "Person 9"), sorted(names()));

        // The priority category has none of them.
        tap(R.id.list_priority_layout);
        // Tapping a category layout switches the list; back on general, the six filtered rows
        // return, so the filters survive the switch.
        assertEquals(List.of(), names());
        tap(R.id.list_general_layout);
        assertEquals(6, names().size());

        // Opens the patient from the row's name text; the cphm_id argument is the individual id
        // that task wrote, p3.
        nameView("Person 3").performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
        assertEquals("p3", device.screen().getArguments().getString("cphm_id"));
    }

    @Test
    public void theFrequencyChoiceCarriesTheFiltersToTheMissedTasks() throws Exception {
        anmWithTasks();
        openToday();
        choose(R.id.search_village, "Lakeside");
        // Choosing Missed opens the missed-task screen with the village picked on today's list
        // already selected.
        choose(R.id.spinner_task_frequency, "Missed");
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientSearchFragment2);
        assertEquals("Lakeside", ((Spinner) device.activity.findViewById(R.id.search_village)).getSelectedItem());
        assertEquals(List.of("Missed Mala"), names());
        // Another village has no missed task.
        choose(R.id.search_village, "Hilltop");
        // Hilltop has no past-due follow-up, so the search shows an empty list.
        tap(R.id.search_search);
        assertEquals(List.of(), names());
    }

    @Test
    public void peopleWithNoPhotographRowStayInTodaysAndMissedTasks() throws Exception {
        anmWithTasks();
        SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        // Removes the photograph rows of one person due today and of the missed one; both lists
        // must still show them.
        db.execSQL("delete from photograph where individual_id in ('p0', 'm1')");
        openToday();
        assertEquals("12", device.text(R.id.general_count));
        tap(R.id.screen_home);
        tap(R.id.report_missed_task);
        assertEquals(List.of("Missed Mala"), names());
    }

    @Test
    public void theNcdDashboardCountsTheEnrolledListsThemByTenAndExpandsADiseaseByVillageWithNoDatesPicked() throws Exception {
        anmWithTasks();
        device.menu(R.id.menu_dashboard);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof DashboardFragment);
        // 13 enrolled: the twelve due today plus Missed Mala.
        Driver.await("the counts", () -> "13".equals(device.text(R.id.enrolled_total)));

        // A tile counting nobody opens no list.
        assertEquals("0", device.text(R.id.screened_total_full));
        // The dialog from before the tap is kept; an unchanged result means the zero tile opened
        // no new dialog.
        Dialog before = Driver.dialog();
        device.click(R.id.screened_total_full);
        later();
        assertEquals(before, Driver.dialog());

        device.click(R.id.enrolled_total);
        later();
        Dialog list = Driver.dialog();
        assertTrue(list.isShowing());
        // Dashboard lists also page by ten: 13 rows give 10 on the first page and 3 on the second;
        // this label writes "of" in lower case.
        assertEquals("1 - 10 of 13", ((TextView) list.findViewById(R.id.search_result_info)).getText().toString());
        assertEquals(10, ((ListView) list.findViewById(R.id.lstViewZoneDrivers)).getAdapter().getCount());
        list.findViewById(R.id.search_result_next).performClick();
        later();
        assertEquals("11 - 13 of 13", ((TextView) list.findViewById(R.id.search_result_info)).getText().toString());
        assertEquals(3, ((ListView) list.findViewById(R.id.lstViewZoneDrivers)).getAdapter().getCount());
        list.findViewById(R.id.dashboard_backbtn).performClick();
        Driver.idle();

        // Hypertension (disease 500) went to the even numbers: 0, 2, 4, 6 and 8 in Hilltop and 10
        // in Lakeside, so there are two village rows, with Hilltop first.
        device.click(R.id.ht_expand);
        LinearLayout villages = device.activity.findViewById(R.id.hypertension_village_wise);
        assertEquals(2, villages.getChildCount());
        assertEquals("Hilltop", ((TextView) villages.getChildAt(0).findViewById(R.id.village_name)).getText().toString());
    }

    @Test
    public void aNameInTheNcdDashboardsListOpensThatPatient() throws Exception {
        anmWithTasks();
        device.menu(R.id.menu_dashboard);
        Driver.await("the counts", () -> "13".equals(device.text(R.id.enrolled_total)));
        device.click(R.id.enrolled_total);
        later();
        Dialog list = Driver.dialog();
        ListView people = list.findViewById(R.id.lstViewZoneDrivers);
        // Builds the first row's view straight from the adapter and clicks its name.
        TextView name = people.getAdapter().getView(0, null, people).findViewById(R.id.lst_name);
        String shown = name.getText().toString();
        name.performClick();
        Driver.idle();
        assertFalse(list.isShowing());
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
        // The expected id follows the naming in anmWithTasks: Missed Mala is m1, and Person N is
        // pN.
        assertEquals(shown.equals("Missed Mala") ? "m1" : "p" + shown.substring("Person ".length()),
                device.screen().getArguments().getString("cphm_id"));
    }

    @Test
    public void theNcdDashboardsListOpensInTheAppStartedAgain() throws Exception {
        anmWithTasks();
        device.menu(R.id.menu_dashboard);
        Driver.await("the counts", () -> "13".equals(device.text(R.id.enrolled_total)));
        device.click(R.id.enrolled_total);
        later();
        Driver.dialog().findViewById(R.id.dashboard_backbtn).performClick();
        Driver.idle();
        // Leaves and re-enters the app, so a new activity serves the dashboard afterwards.
        device.leaveApp();

        device.loginWithPin();
        device.menu(R.id.menu_dashboard);
        Driver.await("the counts", () -> "13".equals(device.text(R.id.enrolled_total)));
        device.click(R.id.enrolled_total);
        later();
        Dialog list = Driver.dialog();
        assertTrue(list.isShowing());
        // The list belongs to the activity on screen, not to the one whose window is gone.
        assertSame(device.activity, ((ContextWrapper) list.getContext()).getBaseContext());
    }

    @Test
    public void theNcdDashboardSearchCountsOnlyTheScreeningsInThePickedRangeAndWantsAStartDateFirst() throws Exception {
        anmWithTasks();
        // Three men screened for hypertension by the ANM (3102): Person 0 in January, 2 and 4 today.
        SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        // Today's date in yyyy-MM-dd, the form written into form_date and the time columns.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new java.util.Date());
        // Each row gets id sh-<individual>, and its form_date, created_time and txn_time all hold
        // the row's date.
        for (String[] row : new String[][]{{"p0", "2026-01-01"}, {"p2", today}, {"p4", today}}) {
            db.execSQL("insert into screening_history (id, individual_id, subcenter_id, screening_type_id, workflow_action_id, form_date,"
                    + " created_time, txn_time, global_txn_num, indv_txn_num) values (?, ?, '5001', 500, 3102, ?, ?, ?, 1, 1)",
                    new Object[]{"sh-" + row[0], row[0], row[1], row[1], row[1]});
        }
        device.menu(R.id.menu_dashboard);
        Driver.await("the counts", () -> "13".equals(device.text(R.id.enrolled_total)));
        // With no dates picked, all three screenings count.
        assertEquals("3", device.text(R.id.cancer_hypertension_screened));

        // An end date with no start date is refused.
        calendarIcon(R.id.cancer_db_end_date_value);
        // Presses OK on the end-date picker while no start date is set.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(device.activity.getString(R.string.please_select_the_start_date), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals("", device.text(R.id.cancer_db_end_date_value));

        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DATE, -7);
        calendarIcon(R.id.cancer_db_start_date_value);
        ((DatePickerDialog) Driver.dialog()).updateDate(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DATE));
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(weekAgo.getTime()), device.text(R.id.cancer_db_start_date_value));
        calendarIcon(R.id.cancer_db_end_date_value);
        // The end picker is accepted as it opens.
        Driver.press(AlertDialog.BUTTON_POSITIVE);

        device.click(R.id.cancer_db__search);
        // Only p2 and p4, dated today, are in range, so the count drops from 3 to 2.
        Driver.await("the searched counts", () -> "2".equals(device.text(R.id.cancer_hypertension_screened)));
        // The top row keeps the counts of the whole period.
        assertEquals("13", device.text(R.id.enrolled_total));
    }

    @Test
    public void hypertensionScreeningsSavedByTheFormCountOnTheDashboardsTileAndVillageRowAndAReferralIsReferredInTheRegister() throws Exception {
        // ScreeningSteps enrols each woman, completes her exam and opens her screening form
        // through the app's own screens.
        ScreeningSteps steps = new ScreeningSteps(device);
        steps.loginAnm();
        for (String name : new String[]{"Kamala", "Lakshmi"}) {
            String id = steps.enrol(name, "F", 52);
            steps.examDone(id);
            // Enrolment (54) writes the person's photograph row, which the village rows join.
            new DatabaseHelper(device.activity).getWritableDb().execSQL("insert into photograph (id, individual_id, subcenter_id,"
                    + " type, photo, txn_time, global_txn_num, indv_txn_num) values (?, ?, '5001', 1, ?, '2026-01-01', 1, 1)",
                    new Object[]{"ph-" + id, id, new byte[]{1}});
            steps.openScreening(name);
            steps.openSection(R.id.relativelayout_hyper_tension);
            steps.pickToday(R.id.hypertension_date_value);
            // Both women get readings of 150/95 with pulse 80; only Lakshmi is referred.
            device.type(R.id.hypertension_systolic_value, "150");
            device.type(R.id.hypertension_diastolic_value, "95");
            device.type(R.id.hypertension_pulse_rate_value, "80");
            device.click(name.equals("Kamala") ? R.id.hypertension_referral_no : R.id.hypertension_referral_yes);
            if (name.equals("Lakshmi")) {
                steps.select(R.id.hypertension_referred_to_value, 1); // PHC
            }
            device.click(R.id.hypertension_save);
            Driver.press(AlertDialog.BUTTON_POSITIVE); // lifestyle advice, or sure to refer
            // Goes back from the form and accepts the dialog that follows.
            device.menu(android.R.id.home);
            Driver.press(AlertDialog.BUTTON_POSITIVE);
        }

        device.menu(R.id.menu_dashboard);
        // The two saves give two screened and one referred.
        Driver.await("the counts", () -> "2".equals(device.text(R.id.cancer_hypertension_screened)));
        assertEquals("1", device.text(R.id.cancer_hypertension_referred));
        device.click(R.id.ht_expand);
        // The first village row is Hilltop, with both screenings and the one ANM referral.
        View hilltop = ((LinearLayout) device.activity.findViewById(R.id.hypertension_village_wise)).getChildAt(0);
        assertEquals("Hilltop", ((TextView) hilltop.findViewById(R.id.village_name)).getText().toString());
        assertEquals("2", ((TextView) hilltop.findViewById(R.id.village_screened)).getText().toString());
        assertEquals("1", ((TextView) hilltop.findViewById(R.id.village_referred_anm)).getText().toString());

        device.menu(R.id.menu_report);
        // Register choices do not wait through settle; the page label is awaited instead.
        choose(R.id.spinner_care_area, "Non-communicable diseases", false);
        choose(R.id.spinner_register, "Hypertension", false);
        Driver.await("the register", () -> "1 - 2 Of 2".equals(device.text(R.id.search_result_info)));
        choose(R.id.spinner_status, "Referred", false);
        // Filtering by Referred leaves only Lakshmi's record.
        Driver.await("the referred", () -> "1 - 1 Of 1".equals(device.text(R.id.search_result_info)));
    }

    /** Taps the calendar icon at the right end of a date field. */
    private void calendarIcon(int fieldId) {
        View field = device.activity.findViewById(fieldId);
        // Only an ACTION_UP is sent, with x at the field's right coordinate and y at 1; the event
        // comes from MotionEvent's pool, so it is recycled after dispatch.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight(), 1, 0);
        field.dispatchTouchEvent(up);
        up.recycle();
        Driver.idle();
    }

    @Test
    public void theRegisterSummaryListsARegisterByDurationPagesByTenAndDeletesARow() throws Exception {
        anmWithTasks();
        SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Calendar halfYearAgo = Calendar.getInstance();
        halfYearAgo.add(Calendar.MONTH, -6);
        // Twelve hypertension records dated now, for p0 to p11, and below them one six months back
        // for m1.
        for (int i = 0; i < 12; i++) {
            record(db, "hr" + i, "p" + i, time.format(new java.util.Date()));
        }
        record(db, "hr-old", "m1", time.format(halfYearAgo.getTime()));

        device.menu(R.id.menu_report);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof RegisterSummaryFragment);
        // The register screen's selections set off one another's loads, which may overlap: one
        // loading dialog can stay open (the user closes it), so the rows are awaited instead.
        choose(R.id.spinner_care_area, "Non-communicable diseases", false);
        // A register with no records: a toast.
        choose(R.id.spinner_register, "Diabetes", false);
        Driver.await("no data", () -> device.activity.getString(R.string.no_data).equals(ShadowToast.getTextOfLatestToast()));
        choose(R.id.spinner_register, "Hypertension", false);
        // All durations: 13 records, with the first page holding 10 rows.
        Driver.await("the register", () -> "1 - 10 Of 13".equals(device.text(R.id.search_result_info))
                && registerRows().getChildCount() == 10);

        choose(R.id.spinner_duration, "Last month", false);
        // Last month leaves out m1's half-year-old record, so 12 remain and the second page has 2
        // rows.
        Driver.await("a month of the register", () -> "1 - 10 Of 12".equals(device.text(R.id.search_result_info)));
        device.click(R.id.search_result_next);
        Driver.await("the second page", () -> "11 - 12 Of 12".equals(device.text(R.id.search_result_info))
                && registerRows().getChildCount() == 2);

        TableRow last = (TableRow) registerRows().getChildAt(1);
        // The last cell of a row deletes it; OK on the confirmation marks that record with
        // ind_state 2.
        last.getChildAt(last.getChildCount() - 1).performClick();
        Driver.idle();
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        // One record is marked deleted and twelve are untouched.
        assertEquals(1, device.count("select count(*) from health_record where ind_state = 2"));
        assertEquals(12, device.count("select count(*) from health_record where ind_state is null or ind_state != 2"));

        // The follow-up register: Person 0's due follow-up, its latest visit by the follow-up form's fields.
        String now = time.format(new java.util.Date());
        // data holds two visits as a JSON array; the register must show the later entry, not the
        // first one with systlc 160.
        db.execSQL("insert into health_record (id, individual_id, subcenter_id, screening_type_id, health_record_type_id, data,"
                + " txn_time, created_time, global_txn_num, indv_txn_num) values ('hr-fu', 'p0', '5001', 1000, 1000, ?, ?, ?, 1, 1)",
                new Object[]{"[{\"date\":\"01-01-2026\",\"systlc\":\"160\"},{\"date\":\"01-02-2026\",\"systlc\":\"138\",\"dystlc\":\"88\","
                        + "\"rbs\":\"160\",\"hba1c\":\"\",\"mo\":true,\"private\":false,\"pTreat\":false,\"reachable\":false,\"willing\":false}]", now, now});
        choose(R.id.spinner_register, "Follow-up", false);
        Driver.await("the follow-up register", () -> "1 - 1 Of 1".equals(device.text(R.id.search_result_info))
                && registerRows().getChildCount() == 1);
        TableRow head = (TableRow) ((TableLayout) device.screen().getView().findViewById(R.id.tablepreview_tablelayout_header)).getChildAt(0);
        // Column 8 of the header is the RBS column.
        assertEquals(device.activity.getString(R.string.col_rbs), ((TextView) head.getChildAt(8)).getText().toString());
        TableRow row = (TableRow) registerRows().getChildAt(0);
        StringBuilder shown = new StringBuilder(((TextView) row.getChildAt(1)).getText());
        // Joins the name in cell 1 with cells 5 to 14: the later visit's date, 138, 88, 160, "-"
        // for the empty hba1c, Yes for mo true, and No for each of the four false flags.
        for (int c = 5; c < 15; c++) {
            shown.append('|').append(((TextView) row.getChildAt(c)).getText());
        }
        assertEquals("Person 0|01-02-2026|138|88|160|-|Yes|No|No|No|No", shown.toString());
    }

    @Test
    public void aRemarkWithASemicolonIsShownInTheRegister() throws Exception {
        anmWithTasks();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new java.util.Date());
        // A hypertension record of type 511 whose remarks hold a semicolon.
        new DatabaseHelper(device.activity).getWritableDb().execSQL("insert into health_record (id, individual_id, subcenter_id,"
                + " screening_type_id, health_record_type_id, data, txn_time, created_time, global_txn_num, indv_txn_num)"
                + " values ('hr0', 'p0', '5001', 500, 511, ?, ?, ?, 1, 1)",
                new Object[]{"{\"511\":{\"date\":\"" + now.substring(0, 10) + "\",\"systlc\":\"150\",\"dystlc\":\"95\","
                        + "\"remarks\":\"Tired; dizzy\"}}", now, now});
        device.menu(R.id.menu_report);
        choose(R.id.spinner_care_area, "Non-communicable diseases", false);
        choose(R.id.spinner_register, "Hypertension", false);
        Driver.await("the register", () -> "1 - 1 Of 1".equals(device.text(R.id.search_result_info))
                && registerRows().getChildCount() == 1);
        TableRow row = (TableRow) registerRows().getChildAt(0);
        List<String> cells = new ArrayList<>();
        // Only TextView cells are collected; the remark must appear whole in one of them.
        for (int c = 0; c < row.getChildCount(); c++) {
            if (row.getChildAt(c) instanceof TextView) {
                cells.add(((TextView) row.getChildAt(c)).getText().toString());
            }
        }
        assertTrue(String.valueOf(cells), cells.contains("Tired; dizzy"));
    }

    @Test
    public void theNewDashboardCountsTheEnrolledOverThirtyAndShowsNaForNoneLeftToEnrol() throws Exception {
        anmWithTasks();
        device.menu(R.id.menu_new_dashboard);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof ReportLandingFragment2);
        // The date_of_birth that task writes puts all thirteen over thirty.
        Driver.await("the counts", () -> "13".equals(device.text(R.id.enrollment_30_plus_value)));
        // No village population is known, so the target is 0 and those to be enrolled fall below it.
        assertEquals("0", device.text(R.id.txt_total_population_value));
        assertEquals("NA", device.text(R.id.to_be_enrolled_value));
        assertEquals("0", device.text(R.id.txt_screened_value));
    }

    @Test
    public void theAshasDashboardCountsHerVillagesEnrolmentAndARowOpensItsCategory() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        // Twelve people: p0 to p9 in 6001 and p10 and p11 in 6002, all with disease 500 and due
        // today.
        for (int i = 0; i < 12; i++) {
            task(db, "p" + i, "Person " + i, i < 10 ? "6001" : "6002", i % 2 == 1 ? "F" : "M", "500", 0);
        }
        device.menu(R.id.menu_asha_dashboard);
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof AshaDashboardFragment);
        // Only the ten in 6001 are counted as enrolled.
        Driver.await("the counts", () -> "10".equals(device.text(R.id.enrolled_count_tv)));
        // No village population is known yet: no target.
        assertEquals("-", device.text(R.id.target_population_count_tv));

        RecyclerView rows = device.activity.findViewById(R.id.dashboard_recycler_view);
        // Lays the RecyclerView out by hand at 1000 × 2000 so its row views exist; measure(0, 0)
        // passes two UNSPECIFIED specs.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        View enrolled = rows.getChildAt(0);
        assertEquals(device.activity.getString(R.string.enrolled),
                ((TextView) enrolled.findViewById(R.id.txt_workplan_name)).getText().toString());
        // The enrolled row opens the tabs screen with tab_type 0.
        enrolled.performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof DashboardTabsFragment);
        assertEquals(0, device.screen().getArguments().getInt("tab_type"));
        TabLayout tabs = device.screen().getView().findViewById(R.id.tabs);
        Driver.await("the tabs", () -> tabs.getTabCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Tab titles carry their count on a second line: ten aged 30 and above, none below.
        assertEquals(List.of("30 years and above\n(10)", "Below 30 years\n(0)"), titles);
    }

    /** The workplan icon of the action bar opens this week's tasks (8). */
    private void workplanIcon() throws InterruptedException {
        // Calls the navigation the icon would trigger directly, then waits for the list.
        SettingsDialogs.navigateToScreen8();
        settle();
    }

    /** Today's tasks, from this week's through the report landing. */
    private void openToday() throws InterruptedException {
        workplanIcon();
        tap(R.id.screen_home);
        tap(R.id.report_today_task);
    }

    /** Runs what the screen posted for later (the dashboard shows its lists 300 ms on). */
    private static void later() {
        // 500 ms covers the 300 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Taps the view and waits for the list it loads. */
    private void tap(int id) throws InterruptedException {
        device.click(id);
        settle();
    }

    /** Waits until the loading dialog of a list is gone (a background sync may keep its own open). */
    private void settle() throws InterruptedException {
        String loading = device.activity.getString(R.string.loading);
        // Only a showing ProgressDialog whose message matches the loading text blocks;
        // contentEquals compares the String with the CharSequence message, so other progress
        // dialogs, such as a sync's, are ignored.
        Driver.await("the list", () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog
                && d.isShowing() && loading.contentEquals(shadowOf((ProgressDialog) d).getMessage())));
    }

    /**
     * An ANM whose subcentre has twelve referral follow-ups due today (Person 0..11: 0-9 in Hilltop,
     * 10-11 in Lakeside; odd numbers women with diabetes, even men with hypertension) and one due
     * five days ago (Missed Mala, Lakeside), written as the app writes them: family, individual,
     * photograph and follow_up rows.
     */
    private void anmWithTasks() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        // Opens the app's encrypted database through the app's own helper.
        SQLiteDatabase db = new DatabaseHelper(device.activity).getWritableDb();
        for (int i = 0; i < 12; i++) {
            // For example, i = 3 gives p3, Person 3, village 6001, F and disease 600; i = 10 gives
            // p10, village 6002, M and disease 500.
            task(db, "p" + i, "Person " + i, i < 10 ? "6001" : "6002", i % 2 == 1 ? "F" : "M", i % 2 == 1 ? "600" : "500", 0);
        }
        task(db, "m1", "Missed Mala", "6002", "F", "600", -5);
        // The PIN login comes after the writes, so the screens opened next read them.
        device.loginWithPin();
    }

    private static void task(SQLiteDatabase db, String id, String name, String village, String gender, String disease, int dueDay) {
        // All rows share one fixed txn_time; only the follow-up's due date moves with dueDay.
        String now = "2026-01-01 10:00:00";
        Calendar due = Calendar.getInstance();
        // due is today plus dueDay days: 0 for today's tasks, −5 for the missed one.
        due.add(Calendar.DATE, dueDay);
        // Rows are linked by id prefixes: family f-<id>, photograph ph-<id>, screening s-<id> and
        // follow-up fu-<id>.
        db.execSQL("insert into family (id, subcenter_id, village_id, head_name, ind_state, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, '5001', ?, ?, 0, ?, 1, 1)", new Object[]{"f-" + id, village, name, now});
        db.execSQL("insert into individual (id, name, gender_id, date_of_birth, family_id, subcenter_id, ind_state, marital_status,"
                + " additional_details, txn_time, global_txn_num, indv_txn_num) values (?, ?, ?, '1970-05-01', ?, '5001', 0, 'M', '{}', ?, 1, 1)",
                new Object[]{id, name, gender, "f-" + id, now});
        db.execSQL("insert into photograph (id, individual_id, subcenter_id, type, photo, ind_state, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, ?, '5001', 1, ?, 0, ?, 1, 1)", new Object[]{"ph-" + id, id, new byte[]{1}, now});
        // The screening that referred the person (workflow action 3201, PHC Referred) and its follow-up.
        db.execSQL("insert into screening (id, individual_id, subcenter_id, screening_type_id, workflow_action_id, attribute_id,"
                + " screened_date, created_time, ind_state, controlled, lost_follow, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, ?, '5001', ?, '3201', 11, ?, ?, 0, 0, 0, ?, 1, 1)", new Object[]{"s-" + id, id, disease, now, now, now});
        // The follow-up points at screening s-<id>, is open (completed 0, active 1) and is due on
        // the yyyy-MM-dd form of due.
        db.execSQL("insert into follow_up (id, individual_id, screening_id, subcenter_id, disease_type_id, to_facility, from_facility,"
                + " type, due_date, completed, active, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, ?, ?, '5001', ?, 3100, 3100, 'S', ?, 0, 1, ?, 1, 1)",
                new Object[]{"fu-" + id, id, "s-" + id, disease, new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(due.getTime()), now});
    }

    private static void record(SQLiteDatabase db, String id, String individual, String time) {
        // A type-511 record whose JSON is keyed by 511, holding the first ten characters of time
        // and a 150/95 reading; created_time and txn_time hold the full time.
        db.execSQL("insert into health_record (id, individual_id, subcenter_id, screening_type_id, health_record_type_id, data,"
                + " txn_time, created_time, global_txn_num, indv_txn_num) values (?, ?, '5001', 500, 511, ?, ?, ?, 1, 1)",
                new Object[]{id, individual, "{\"511\":{\"date\":\"" + time.substring(0, 10) + "\",\"systlc\":\"150\",\"dystlc\":\"95\"}}", time, time});
    }

    private TableLayout registerRows() {
        // The register's body rows; the header row lives in a separate table.
        return device.screen().getView().findViewById(R.id.tablepreview_tablelayout);
    }

    /**
     * Chooses the spinner's item as the user does. Its listener hears of it on the next layout; if
     * no layout passes (Robolectric lays out on frames), it is told as the layout would tell it.
     */
    private void choose(int spinnerId, String item) throws InterruptedException {
        choose(spinnerId, item, true);
    }

    /** The same, waiting for the list it loads or not. */
    private void choose(int spinnerId, String item, boolean waitForList) throws InterruptedException {
        // Items are matched by String.valueOf and the first match wins; a missing item fails the
        // test.
        Spinner spinner = device.activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
                AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
                // A one-element array, so the anonymous listener can flag that it was called.
                boolean[] heard = {false};
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        heard[0] = true;
                        if (listener != null) {
                            listener.onItemSelected(parent, view, position, id);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // setSelection may not reach the listener until a layout; later() runs what was
                // posted before the original listener is put back.
                spinner.setSelection(i);
                later();
                spinner.setOnItemSelectedListener(listener);
                if (!heard[0] && listener != null) {
                    // When the wrapped listener heard nothing, the original is called with the
                    // position as both position and id.
                    listener.onItemSelected(spinner, spinner.getSelectedView(), i, i);
                }
                // Selections the screen makes in turn are heard on the next layouts.
                for (int pass = 0; pass < 3; pass++) {
                    // Three rounds of idle, an optional settle and later let selections the screen
                    // makes in reply take effect.
                    Driver.idle();
                    if (waitForList) {
                        settle();
                    }
                    later();
                }
                if (waitForList) {
                    settle();
                }
                return;
            }
        }
        throw new AssertionError("no item " + item + " in the spinner");
    }

    /** The names on the page of the task list shown. */
    private List<String> names() {
        // Column 1 of each row is a LinearLayout whose first child is the name TextView.
        List<String> names = new ArrayList<>();
        TableLayout table = device.screen().getView().findViewById(R.id.search_patient_resultSet);
        for (int i = 0; i < table.getChildCount(); i++) {
            names.add(((TextView) ((LinearLayout) ((TableRow) table.getChildAt(i)).getChildAt(1)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    private TextView nameView(String name) {
        // Follows the same path as names() and returns the first row whose name matches exactly.
        TableLayout table = device.screen().getView().findViewById(R.id.search_patient_resultSet);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView view = (TextView) ((LinearLayout) ((TableRow) table.getChildAt(i)).getChildAt(1)).getChildAt(0);
            if (view.getText().toString().equals(name)) {
                return view;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        // A null comparator sorts by String natural order; the copy leaves the list read from the
        // screen untouched.
        copy.sort(null);
        return copy;
    }
}
