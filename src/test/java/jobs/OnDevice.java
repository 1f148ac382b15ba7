/*
 * Base for the Robolectric job tests. It starts the server once before a class's tests and stops
 * it after them, and it runs a fresh install before each test. Each test has its own Driver, and
 * leaveApp runs on that Driver after the test. Subclasses fill the family and individual forms
 * through addFamily and enrol, which type and click by view id on the driver's current activity.
 */
package jobs;

import android.widget.Spinner;

import org.daldanex.ncd.anm.R;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Driver;

/** What every job test class stands on: the stand-in server for the class, a fresh install before each test, the device, left after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own Driver and
     * never shares one with another test.
     */
    Driver device = new Driver();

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

    @After
    public void leaveApp() {
        device.leaveApp();
    }

    /** Fills the family form (53): enrolment date, the first village, head, contact (null leaves it empty), and saves. */
    void addFamily(String head, String contact) {
        device.type(R.id.edit_text_enrollment_form_date, "01-12-2026");
        ((Spinner) device.activity.findViewById(R.id.village_name_spinner)).setSelection(1);
        // Idles after the village selection so that what it sets off has run before the head's
        // name is typed.
        Driver.idle();
        device.type(R.id.hof_edittext, head);
        if (contact != null) {
            device.type(R.id.contact_det_edittext, contact);
        }
        device.click(R.id.save_family_btn);
    }

    /** Fills the individual enrolment (54): name (null keeps the one shown), age, gender, mobile, and saves. */
    void enrol(String name, String age, int gender, String mobile) {
        if (name != null) {
            device.type(R.id.ind_name_edittext, name);
        }
        device.type(R.id.age_value_edittext, age);
        // gender is the id of the view to click, for example a radio button, not a gender code.
        device.click(gender);
        device.type(R.id.mobile_edittext, mobile);
        device.click(R.id.save_ind_btn);
    }
}
