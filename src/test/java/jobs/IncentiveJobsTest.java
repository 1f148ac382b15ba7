package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.help.SubcenterProfileFragment;
import app.incentive.IncentiveQueries;
import app.incentive2.IncentiveTabsFragment;
import app.incentive2.NcdIncentiveEarnedFragment;
import app.incentive2.NcdIncentiveFragment;
import app.util2.ScreeningUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.BaseActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import start.Driver;

/**
 * The ANM's incentives (screen 18, menu "Incentive earned" on a tablet): the summary of indicator
 * colours, the NCD indicators worked out from the month's screenings and follow-ups, the entered
 * RCH, TB and self-reported figures saved and shown again, and the month choice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class IncentiveJobsTest {
    private static final String DAY = "yyyy-MM-dd HH:mm:ss";
    private final Driver device = new Driver();

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Driver.stopServer();
    }

    /** A fresh install; the app's helpers that keep a database handle get this test's database. */
    @Before
    public void freshInstall() throws Exception {
        Driver.freshInstall();
        Field own = ScreeningUtils.class.getDeclaredField("ownHelper");
        own.setAccessible(true);
        own.set(ScreeningUtils.INSTANCE, null);
        Field db = IncentiveQueries.class.getDeclaredField("dbInstance");
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        unsafe.putObject(unsafe.staticFieldBase(db), unsafe.staticFieldOffset(db),
                new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDb());
    }

    private SQLiteDatabase db() {
        return device.activity.getDatabaseHelper().getWritableDb();
    }

    private static String at(Calendar day) {
        return new SimpleDateFormat(DAY, Locale.ENGLISH).format(day.getTime());
    }

    private static Calendar monthsAgo(int months) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -months);
        return day;
    }

    /** The ANM's first visit (13): a village of the subcenter added with its population. */
    private void addVillage(int position, String population) {
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof SubcenterProfileFragment);
        device.click(R.id.add_village_txt);
        Dialog dialog = Driver.dialog();
        ((Spinner) dialog.findViewById(R.id.spinner_villname)).setSelection(position);
        ((EditText) dialog.findViewById(R.id.edittext_population)).setText(population);
        dialog.findViewById(R.id.button_add).performClick();
        Driver.idle();
    }

    /** A screening as the form leaves it: the individual, the screening and its history row. */
    private void screening(String id, int type, int action, Calendar day) {
        db().execSQL("insert or ignore into individual (id, name, surname, gender_id, date_of_birth, subcenter_id, "
                + "ind_state, txn_time, global_txn_num, indv_txn_num) values (?, 'Asha', 'Devi', '2', '1970-01-01', "
                + "'5001', 0, ?, 1, 1)", new Object[]{"I" + id, at(day)});
        db().execSQL("insert into screening (id, individual_id, subcenter_id, screening_type_id, screened_date, txn_time, "
                + "global_txn_num, indv_txn_num) values (?, ?, '5001', ?, ?, ?, 1, 1)",
                new Object[]{"S" + id + type + action, "I" + id, type, at(day), at(day)});
        db().execSQL("insert into screening_history (id, screening_id, individual_id, subcenter_id, screening_type_id, "
                + "workflow_action_id, created_time, screened_date, txn_time, global_txn_num, indv_txn_num) "
                + "values (?, ?, ?, '5001', ?, ?, ?, ?, ?, 1, 1)",
                new Object[]{"H" + id + type + action, "S" + id + type + action, "I" + id, type, action, at(day), at(day), at(day)});
    }

    private void followUp(String id, int disease, int completed) {
        String due = at(Calendar.getInstance());
        db().execSQL("insert into follow_up (id, individual_id, subcenter_id, type, disease_type_id, completed, due_date, "
                + "txn_time, global_txn_num, indv_txn_num) values (?, ?, '5001', 'M', ?, ?, ?, ?, 1, 1)",
                new Object[]{"F" + id, "I" + id, disease, completed, due, due});
    }

    private MenuItem menuItem(int id) throws Exception {
        Field menu = BaseActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return ((android.view.Menu) menu.get(device.activity)).findItem(id);
    }

    private IncentiveTabsFragment incentives() {
        return (IncentiveTabsFragment) device.activity.getSupportFragmentManager()
                .findFragmentByTag("CPHM_INCENTIVE_FRAGMENT");
    }

    private Fragment tab() {
        return device.activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The ANM opens "Incentive earned" from the options menu. */
    private void openIncentives() throws Exception {
        MenuItem item = menuItem(R.id.menu_incentive_earned);
        assertTrue("the incentive item is shown and enabled", item.isVisible() && item.isEnabled());
        device.menu(R.id.menu_incentive_earned);
        assertTrue(String.valueOf(incentives()), incentives() != null && incentives().isResumed());
    }

    @Test
    public void theSummaryCountsTheColoursAndTheNcdTabWorksThemOutFromTheMonthsScreeningsAndFollowUps() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        Driver.await("the incentive programme of the subcenter",
                () -> device.count("select count(*) from incentive_subcenters where subcenter_id = '5001'") == 1);
        addVillage(1, "1300");
        // diabetes screened this month: 4 people (the month's target is 4); hypertension: 1
        Calendar now = Calendar.getInstance();
        for (String id : new String[]{"1", "2", "3", "4"}) {
            screening(id, 600, 3102, now);
        }
        screening("5", 500, 3102, now);
        // 2 diabetics under treatment before this month, 1 of them followed up this month
        screening("1", 600, 3303, monthsAgo(1));
        screening("2", 600, 3303, monthsAgo(1));
        followUp("1", 600, 1);
        followUp("2", 600, 0);

        device.loginWithPin();
        openIncentives();

        // Summary: diabetes screening G, its treatment O (50%), the other three NCD indicators A
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveEarnedFragment);
        assertEquals("5", device.text(R.id.total_ncd_main_count));
        assertEquals("1", device.text(R.id.fully_achieved_count));
        assertEquals("1", device.text(R.id.partially_achieved_count));
        assertEquals("3", device.text(R.id.not_achieved_count));

        // The NCD card opens the NCD tab with the counts, colours and shares of this month
        device.click(R.id.ncd_cardview);
        assertTrue(String.valueOf(tab()), tab() instanceof NcdIncentiveFragment);
        assertEquals("4", device.text(R.id.txt_screened_diabetes_count));
        assertEquals("4", device.text(R.id.txt_DIA_total_population_count));
        assertEquals("100%", device.text(R.id.ncd_screened_dia_percentage));
        assertEquals("₹1000", device.text(R.id.ncd_screened_dia_anm_value));
        assertEquals("₹0", device.text(R.id.ncd_screened_dia_asha_value));
        assertEquals("₹0", device.text(R.id.ncd_screened_dia_mlhp_value));
        assertEquals("1", device.text(R.id.txt_screened_hypertension_count));
        assertEquals("₹0", device.text(R.id.ncd_screened_htn_anm_value));
        assertEquals("1", device.text(R.id.txt_treatment_DIA_numerator));
        assertEquals("2", device.text(R.id.txt_treatment_DIA_denominator));
        assertEquals("50%", device.text(R.id.ncd_dia_treatment_percentage));
        assertEquals("₹750", device.text(R.id.DM_proportion_anm_value));
        assertTrue(device.text(R.id.ncd_health_worker_number_tv), device.text(R.id.ncd_health_worker_number_tv)
                .endsWith("ANM/MPW = 1 | ASHA = 0 | MLHP = 0"));
        assertEquals("", device.text(R.id.DIA_screened_population_error_message));
    }
}
