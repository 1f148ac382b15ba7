package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.asha.home.HomeFragment;
import app.db.DatabaseQueries;
import app.family.form.DashboardFilterFragment;
import app.family.form.IndividualLandingFragment;
import app.workplan2.WorkplanFragment;
import app.workplan3.WorkPlanFragment2;

import me.ReportQueries;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.R;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
@RunWith(RobolectricTestRunner.class)
public class WorkplanJobsTest {
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    private final Driver device = new Driver();

    @BeforeClass
    public static void startServer() throws Exception {
        Driver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        Driver.stopServer();
    }

    @Before
    public void freshInstall() throws Exception {
        Driver.freshInstall();
    }

    @Test
    public void homeShowsADashWithoutPopulationAndTheCountsOfTheAshasPeople() throws Exception {
        loginAsAsha();
        awaitHomeCounts();
        assertEquals("-", device.text(R.id.text_total_population_value));
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.image_view_total_population_info).getVisibility());
        device.click(R.id.image_view_total_population_info);
        assertEquals(device.activity.getString(R.string.lbl_village_population_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals("0", device.text(R.id.text_total_enrolled_number));

        seedPeople();
        population("6001", "1300");
        goHome();
        assertEquals("1300", device.text(R.id.text_total_population_value));
        assertEquals(View.GONE, device.activity.findViewById(R.id.image_view_total_population_info).getVisibility());
        assertEquals("4", device.text(R.id.text_total_enrolled_number));
        // 4 without ID or photo + 4 over 30 without screening + 2 open screening follow-ups
        assertEquals("10", device.text(R.id.text_pending_action_number));
        // 1 uncontrolled monthly check-up + 1 referral to a health facility
        assertEquals("2", device.text(R.id.text_follow_up_number));
        assertEquals("0", device.text(R.id.text_lost_patients_number));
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
        return device.activity.getDatabaseHelper().getWritableDb();
    }

    private void awaitHomeCounts() throws InterruptedException {
        Driver.await("the home counts", () -> device.activity.findViewById(R.id.progressFollowUp) != null
                && device.activity.findViewById(R.id.progressFollowUp).getVisibility() == View.GONE);
    }

    /** The home button of the action bar, confirmed. */
    private void goHome() throws InterruptedException {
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
        followUp("p1a", "p1", "CS-ASHA", 3100);
        followUp("p1b", "p1", "CS", 3100);
        person("p2", "6001", "Ravi", "M", 52, "9876522222");
        cbac("p2", 3);
        screening("p2", 0);
        followUp("p2a", "p2", "CS-ASHA", 3100);
        followUp("p2b", "p2", "CS", 3100);
        person("p3", "6001", "Sunil", "M", 35, "");
        screening("p3", 0);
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
        String dob = (Calendar.getInstance().get(Calendar.YEAR) - age) + "-01-01";
        db().execSQL("insert into family (id, subcenter_id, village_id, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, '5001', ?, ?, 0, 0)", new Object[]{"f" + id, village, TODAY});
        db().execSQL("insert into individual (id, name, gender_id, date_of_birth, mobile_number, family_id, subcenter_id,"
                + " created_time, txn_time, global_txn_num, indv_txn_num) values (?, ?, ?, ?, ?, ?, '5001', ?, ?, 0, 0)",
                new Object[]{id, name, gender, dob, mobile, "f" + id, TODAY, TODAY});
        db().execSQL("insert into photograph (id, individual_id, subcenter_id, type, txn_time, global_txn_num, indv_txn_num)"
                + " values (?, ?, '5001', 1, ?, 0, 0)", new Object[]{"ph" + id, id, TODAY});
    }

    private void cbac(String id, int score) {
        db().execSQL("insert into health_record (id, individual_id, subcenter_id, health_record_type_id, data, txn_time,"
                + " global_txn_num, indv_txn_num) values (?, ?, '5001', 901, ?, ?, 0, 0)",
                new Object[]{"h" + id, id, "{\"911\":{\"score\":" + score + "}}", TODAY});
    }

    private void screening(String id, int controlled) {
        db().execSQL("insert into screening (id, individual_id, subcenter_id, screening_type_id, controlled, txn_time,"
                + " global_txn_num, indv_txn_num) values (?, ?, '5001', 100, ?, ?, 0, 0)", new Object[]{"s" + id, id, controlled, TODAY});
    }

    private void followUp(String followUpId, String id, String type, int toFacility) {
        db().execSQL("insert into follow_up (id, screening_id, subcenter_id, individual_id, type, to_facility, due_date,"
                + " completed, active, txn_time, global_txn_num, indv_txn_num) values (?, ?, '5001', ?, ?, ?, ?, 0, 1, ?, 0, 0)",
                new Object[]{followUpId, "s" + id, id, type, toFacility, TODAY, TODAY});
    }

    /** The village population as the subcentre profile writes it. */
    private void population(String village, String population) {
        db().execSQL("insert into subcenter_profile (id, subcenter_id, village_id, type_of_update, data, txn_time,"
                + " global_txn_num, indv_txn_num) values (?, '5001', ?, 2, ?, ?, 0, 0)",
                new Object[]{"sp" + village, village, "{\"NAME\":\"Hilltop\",\"POP\":\"" + population + "\"}", TODAY});
    }
}
