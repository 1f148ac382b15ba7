package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.alvarex.ScreeningFragment;
import app.help.PatientLandingFragment;
import app.util2.ScreeningUtils;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import start.Driver;

/** The screening jobs of an ANM on an enrolled individual's landing (5): CBAC, history, examination, HT, DM. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningJobsTest {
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

    /** The ANM registered on this device, logged in again with the PIN (landing 1). */
    private void loginAnm() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
    }

    /** Writes a family and its member as individual enrolment (54) does, with the enrolment id (57). */
    private String enrol(String name, String gender, int age) {
        DatabaseHelper db = device.activity.getDatabaseHelper();
        String user = ScreeningUtils.getCurrentUser().getId();
        family home = new family();
        home.setId(UUID.randomUUID().toString());
        home.setVillageId(db.getVillageDao().queryForEq("id", "6001").get(0));
        home.setHeadName(name);
        home.setSubcenterId(ScreeningUtils.getSubcenter());
        home.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        home.setTxnUserId(user);
        home.setCreatedUser(user);
        home.setCreatedTime(new Date());
        home.setTxnTime(new Date());
        db.getFamilyDao().create(home);
        individual person = new individual();
        person.setId(UUID.randomUUID().toString());
        person.setFamilyId(home);
        person.setName(name);
        person.setGenderId(gender);
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -age);
        born.add(Calendar.DAY_OF_YEAR, -10);
        person.setDateOfBirth(born.getTime());
        person.setHead(true);
        person.setAdditionalDetails("{}");
        person.setSubcenterId(ScreeningUtils.getSubcenter());
        person.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        person.setTxnUserId(user);
        person.setCreatedUser(user);
        person.setCreatedTime(new Date());
        person.setTxnTime(new Date());
        db.getIndividualDao().create(person);
        id_mgmt uid = new id_mgmt();
        uid.setId(UUID.randomUUID().toString());
        uid.setIndividualId(person);
        uid.setIdType(57);
        uid.setIdNo("T-" + name);
        uid.setSubcenterId(ScreeningUtils.getSubcenter());
        uid.setCreatedUser(user);
        uid.setCreatedTime(new Date());
        uid.setTxnTime(new Date());
        db.getIdMgmtDao().create(uid);
        return person.getId();
    }

    /** From the landing (1): searches the name and presses the row's screening button, opening 5 on its screening tab. */
    private ScreeningFragment openScreening(String name) throws Exception {
        device.type(R.id.search_cphmId, name);
        device.click(R.id.search);
        Driver.await("the search result", () -> {
            RecyclerView list = device.activity.findViewById(R.id.recyclerIndividuals);
            return list != null && list.getChildCount() > 0;
        });
        RecyclerView list = device.activity.findViewById(R.id.recyclerIndividuals);
        list.getChildAt(0).findViewById(R.id.search_result_screening).performClick();
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
        return ScreeningFragment.getInstance();
    }

    private void select(int spinnerId, int position) {
        Spinner spinner = device.activity.findViewById(spinnerId);
        spinner.setSelection(position);
        Driver.idle();
    }

    /** Opens CBAC from the landing's general section: the form is built behind a progress dialog. */
    private void openCbac() throws Exception {
        device.click(R.id.relativelayout_general_registraion);
        Driver.await("the CBAC form", () -> device.activity.findViewById(R.id.cbac_save) != null
                && ((Spinner) device.activity.findViewById(R.id.cbac_smoke_spinner)).getAdapter() != null);
    }

    private JSONObject record(String individualId, int type, String section) throws Exception {
        DatabaseHelper db = device.activity.getDatabaseHelper();
        String data = db.getHealthRecordDao().queryRaw("select data from health_record where individual_id = ? "
                + "and health_record_type_id = ?", individualId, String.valueOf(type)).getFirstResult()[0];
        return new JSONObject(data).getJSONObject(section);
    }

    @Test
    public void cbacScoresPartAAndPhq2AndSavesBothRecordsUnlockingTheHistorySections() throws Exception {
        loginAnm();
        String id = enrol("Sunita", "F", 45);
        openScreening("Sunita");
        openCbac();

        // A Part A answer left out: nothing is saved.
        device.click(R.id.cbac_save);
        assertEquals(device.activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        assertEquals(0, device.count("select count(*) from health_record where individual_id = ?", id));

        select(R.id.cbac_smoke_spinner, 3);          // daily: 2
        select(R.id.cbac_alcohol_spinner, 2);        // yes: 1
        select(R.id.cbac_waist_spinner, 3);          // over 90 cm: 2
        select(R.id.cbac_activity_spinner, 2);       // under 150 minutes: 1
        select(R.id.cbac_family_history_spinner, 2); // yes: 2
        select(R.id.cbac_little_interest_spinner, 4);// nearly every day: 3
        select(R.id.cbac_feeling_down_spinner, 2);   // several days: 1
        // Age 45 scores 2: Part A is 10, above 4 the person is at risk; PHQ-2 is 4.
        assertEquals("10", device.text(R.id.cbac_total_score));
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.cbac_risk_text).getVisibility());
        assertEquals("4", device.text(R.id.cbac_phq_total));

        device.click(R.id.cbac_save);
        JSONObject partA = record(id, 901, "911");
        assertEquals("10", partA.getString("score"));
        assertEquals(3, partA.getInt("smkng"));
        JSONObject partB = record(id, 902, "912");
        assertEquals("4", partB.getString("mentalHealthScore"));
        assertTrue(partB.getBoolean("mentalHealth"));

        // Back on the screening landing: CBAC closed, personal history and examination open.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.cbac_complete).getVisibility());
        assertTrue(device.activity.findViewById(R.id.relative_layout_personal_examination).isEnabled());
        assertTrue(!device.activity.findViewById(R.id.relativelayout_hyper_tension).isEnabled());
    }
}
