package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.help.PatientLandingFragment;
import app.help.IndividualSearchFragment;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import com.google.gson.JsonObject;

import app.util2.ScreeningUtils;
import start.Driver;
import sync.SyncInfo;
import sync.SyncManager;

/**
 * The CHO's treatment tab of the patient landing (role 25): the current medication from the
 * server, the medicines edited, the proofs, the vitals history and the save pushed by the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class TreatmentJobsTest {
    private static final String CHO = "cho01";
    private static final String CHO_MOBILE = "9876500003";

    private final Driver device = new Driver();
    private String patient;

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
        // The landing keeps the first of its instances until it is destroyed; an earlier test's stays.
        Field instance = PatientLandingFragment.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        device.login(CHO, CHO_MOBILE);
        device.loginWithPin();
        patient = enrolPatient();
    }

    @Test
    public void savingTheTreatmentWritesTheVisitAndTheNextSyncPushesIt() throws Exception {
        String due = dueMonthlyFollowUp();
        openTreatmentTab();
        check(R.id.treatment_hypertension_check);
        device.type(R.id.treatment_systolic_et, "150");
        device.type(R.id.treatment_diastolic_et, "95");
        device.type(R.id.treatment_pulse_et, "80");
        device.type(R.id.treatment_rbs_et, "180");
        addMedicine(1, "Amlodipine 5 mg", "10", 1);
        addMedicine(1, "Telmisartan 40 mg", "30", 2);
        check(R.id.treatment_prescription_check);
        device.type(R.id.treatment_doctor_et, "Dr. Rao");
        check(R.id.treatment_declaration_check);
        device.click(R.id.treatment_save_button);

        assertEquals(device.activity.getString(R.string.treatment_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("select count(*) from screening where individual_id = ? and screening_type_id = 500 and workflow_action_id = '4'"));
        assertEquals(1, count("select count(*) from screening_history where individual_id = ? and workflow_action_id = '4'"));
        // Examination, diagnosis and treatment of the disease, and one vitals record; each with its history.
        assertEquals(3, count("select count(*) from portal_health_record where individual_id = ? and screening_type_id = 500 and health_record_type_id in (946, 947, 948)"));
        assertEquals(1, count("select count(*) from portal_health_record where individual_id = ? and health_record_type_id = 949"));
        assertEquals(4, count("select count(*) from portal_health_record_history where individual_id = ?"));
        String treatment = string("select data from portal_health_record where individual_id = ? and health_record_type_id = 948");
        assertTrue(treatment, treatment.contains("\"name\":\"Telmisartan 40 mg\"") && treatment.contains("\"quan\":60"));
        // The monthly follow-up due now is done; the next ones fall due in 30 days, for the CHO and the ASHA.
        assertEquals(1, count("select count(*) from follow_up where individual_id = ? and id = '" + due + "' and completed = 1"));
        String next = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 30L * 86_400_000));
        assertEquals(2, count("select count(*) from follow_up where individual_id = ? and type in ('M', 'M-ASHA') and completed = 0 and due_date = '" + next + "'"));

        device.menu(R.id.menu_sync);
        Driver.await("the treatment on the server", () -> Driver.server.sync.rows(patient, "portal_health_record").size() == 4);
        assertEquals(4, Driver.server.sync.rows(patient, "portal_health_record_history").size());
        assertEquals(1, Driver.server.sync.rows(patient, "screening").size());
        assertEquals(3, Driver.server.sync.rows(patient, "follow_up").size());
    }

    private int count(String sql) {
        return device.count(sql, patient);
    }

    private String string(String sql) {
        android.database.Cursor c = new DatabaseHelper(device.activity).getWritableDb().rawQuery(sql, new String[]{patient});
        try {
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** Runs the main looper for a while, so that layouts and spinner selections happen. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void check(int id) {
        ((CheckBox) device.activity.findViewById(id)).setChecked(true);
        settle();
    }

    private RecyclerView list(int id) {
        settle();
        return device.activity.findViewById(id);
    }

    /** Adds a new medicine row and fills it: condition position, name, days and frequency position. */
    private void addMedicine(int condition, String name, String days, int frequency) {
        device.click(R.id.add_medicine_button);
        RecyclerView rows = list(R.id.medicine_recycler_view);
        View row = rows.getChildAt(rows.getChildCount() - 1);
        ((Spinner) row.findViewById(R.id.condition_spinner)).setSelection(condition);
        settle();
        ((AutoCompleteTextView) row.findViewById(R.id.medicine_auto_complete)).setText(name, false);
        ((EditText) row.findViewById(R.id.duration_et)).setText(days);
        ((Spinner) row.findViewById(R.id.freq_spinner)).setSelection(frequency);
        settle();
    }

    /** From the landing as the CHO does: search by name, the patient's row, then the treatment tab. */
    private void openTreatmentTab() throws Exception {
        device.type(R.id.search_cphmId, "Ravi");
        device.click(R.id.search);
        Driver.await("the search result", () -> device.screen() instanceof IndividualSearchFragment
                && list(R.id.recyclerIndividuals).getChildCount() == 1);
        list(R.id.recyclerIndividuals).getChildAt(0).findViewById(R.id.search_indv_photo).performClick();
        settle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.add_treatment_layout).getVisibility());
        device.click(R.id.care_area_add_treatment);
        settle();
        assertNotNull(device.activity.findViewById(R.id.treatment_save_button));
    }

    /** The family, individual and id_mgmt rows of a new enrolment in village 6001, as enrolment writes them. */
    private String enrolPatient() throws Exception {
        DatabaseHelper helper = MainActivity.getInstance2().getDatabaseHelper();
        String user = ScreeningUtils.getCurrentUser().getId();
        String id = "IND-" + UUID.randomUUID();
        family home = new family();
        home.setId(UUID.randomUUID().toString());
        home.setVillageId(helper.getVillageDao().queryForEq("id", "6001").get(0));
        home.setAddressDetails("12 Hill Road");
        home.setHeadName("Ravi Kumar");
        home.setCreatedUser(user);
        home.setCreatedTime(new Date());
        home.setSubcenterId(ScreeningUtils.getSubcenter());
        home.setTxnUserId(user);
        home.setTxnTime(new Date());
        SyncInfo txn = SyncManager.getInstance().getSyncInfo("family", 0, id);
        home.setGlobalTxnNum(txn.getGlobalTxnNum());
        home.setIndvTxnNum(txn.getIndvTxnNum());
        helper.getFamilyDao().createOrUpdate(home);

        individual person = new individual();
        person.setId(id);
        person.setName("Ravi");
        person.setSurname("Kumar");
        person.setGenderId("1");
        Calendar born = Calendar.getInstance();
        born.set(1970, Calendar.MARCH, 4);
        person.setDateOfBirth(born.getTime());
        person.setMobileNumber("9876543210");
        person.setFamilyId(home);
        person.setCreatedUser(user);
        person.setCreatedTime(new Date());
        person.setSubcenterId(ScreeningUtils.getSubcenter());
        person.setTxnUserId(user);
        person.setTxnTime(new Date());
        txn = SyncManager.getInstance().getSyncInfo("individual", 0, id);
        person.setGlobalTxnNum(txn.getGlobalTxnNum());
        person.setIndvTxnNum(txn.getIndvTxnNum());
        helper.getIndividualDao().createOrUpdate(person);

        id_mgmt uid = new id_mgmt();
        uid.setId(UUID.randomUUID().toString());
        uid.setIndividualId(person);
        uid.setIdType(57);
        uid.setIdNo("6001-0001");
        uid.setCreatedTime(new Date());
        uid.setCreatedUser(user);
        uid.setSubcenterId(ScreeningUtils.getSubcenter());
        uid.setTxnTime(new Date());
        txn = SyncManager.getInstance().getSyncInfo("id_mgmt", 0, id);
        uid.setGlobalTxnNum(txn.getGlobalTxnNum());
        uid.setIndvTxnNum(txn.getIndvTxnNum());
        helper.getIdMgmtDao().createOrUpdate(uid);
        return id;
    }

    /** A monthly hypertension follow-up of an earlier visit, due today. */
    private String dueMonthlyFollowUp() {
        DatabaseHelper helper = MainActivity.getInstance2().getDatabaseHelper();
        String id = UUID.randomUUID().toString();
        follow_up due = new follow_up();
        due.setId(id);
        due.setIndividualId(helper.getIndividualDao().queryForEq("id", patient).get(0));
        due.setType("M");
        due.setDiseaseTypeId("500");
        due.setActive(true);
        due.setCompleted(false);
        due.setDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        due.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        due.setCreatedTime(new Date());
        due.setTxnTime(new Date());
        due.setSubcenterId(ScreeningUtils.getSubcenter());
        SyncInfo txn = SyncManager.getInstance().getSyncInfo("follow_up", 0, patient);
        due.setGlobalTxnNum(txn.getGlobalTxnNum());
        due.setIndvTxnNum(txn.getIndvTxnNum());
        helper.getFollowUpDao().createOrUpdate(due);
        return id;
    }
}
