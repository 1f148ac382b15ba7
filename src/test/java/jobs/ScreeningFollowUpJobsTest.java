package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.family.form.IndividualLandingFragment;
import app.help.PatientLandingFragment;
import app.util2.ScreeningUtils;
import cbac.CbacFormFragment;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import start.Driver;

/** Screening jobs beyond the first screenings: the follow-up visit, oral photographs and referrals, the refer advice, CBAC by the ASHA. */
@RunWith(RobolectricTestRunner.class)
public class ScreeningFollowUpJobsTest {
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
        // The landing keeps its first instance until it is destroyed; the last test's activity never is.
        Field landing = PatientLandingFragment.class.getDeclaredField("instance");
        landing.setAccessible(true);
        landing.set(null, null);
    }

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
    private void openScreening(String name) throws Exception {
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
    }

    private void openSection(int sectionId) {
        assertTrue(device.activity.findViewById(sectionId).isEnabled());
        device.click(sectionId);
    }

    private void select(int spinnerId, int position) {
        Spinner spinner = device.activity.findViewById(spinnerId);
        spinner.setSelection(position);
        Driver.idle();
    }

    private JSONObject record(String individualId, int type, String section) throws Exception {
        String data = device.activity.getDatabaseHelper().getHealthRecordDao().queryRaw("select data from health_record "
                + "where individual_id = ? and health_record_type_id = ?", individualId, String.valueOf(type)).getFirstResult()[0];
        return new JSONObject(data).getJSONObject(section);
    }

    private void writeRecord(String individualId, int type, JSONObject data) {
        DatabaseHelper db = device.activity.getDatabaseHelper();
        health_record record = new health_record();
        record.setId(UUID.randomUUID().toString());
        record.setIndividualId(db.getIndividualDao().queryForEq("id", individualId).get(0));
        record.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
        record.setHealthRecordTypeId(type);
        record.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        record.setCreatedTime(new Date());
        record.setTxnTime(new Date());
        record.setSubcenterId(ScreeningUtils.getSubcenter());
        record.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        record.setData(data.toString());
        db.getHealthRecordDao().create(record);
    }

    /** CBAC (901, 902) and the personal examination (904) done: the disease screenings are open. */
    private void examDone(String individualId) throws Exception {
        writeRecord(individualId, 901, new JSONObject().put("911", new JSONObject().put("score", "3")));
        writeRecord(individualId, 902, new JSONObject()
                .put("912", new JSONObject().put("mentalHealthScore", "1").put("tb", false).put("toneofvoice", false)));
        writeRecord(individualId, 904, new JSONObject().put("914", new JSONObject().put("height", "160").put("weight", "60")));
    }

    private void pickToday(int fieldId) {
        device.click(fieldId);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void waitPastDoubleClick() throws InterruptedException {
        Thread.sleep(4000);
    }

    private String latestToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private String title() {
        return String.valueOf(shadowOf((AlertDialog) Driver.dialog()).getTitle());
    }

    /** The camera the screen started returns its thumbnail. */
    private void cameraReturnsAPhoto() {
        Intent camera = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(device.activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
        Driver.idle();
    }

    /** Refers to the first place of the list and confirms. */
    private void referAndConfirm() {
        device.click(R.id.cancer_referral_yes);
        select(R.id.referred_to_value, 1);
        device.click(R.id.referral_save);
        assertEquals(device.activity.getString(R.string.are_you_sure), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void diabetesFollowUpVisitChecksTheRbsAndSavesItsMedicinesWithThePrescriptionPhoto() throws Exception {
        loginAnm();
        String id = enrol("Savitri", "F", 60);
        examDone(id);
        DatabaseHelper db = device.activity.getDatabaseHelper();
        screening dm = new screening();
        dm.setId(UUID.randomUUID().toString());
        dm.setIndividualId(db.getIndividualDao().queryForEq("id", id).get(0));
        dm.setScreeningTypeId(600);
        dm.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
        dm.setAttributeId(ScreeningUtils.statusCodes.get("At Risk"));
        dm.setAttributeHistory("0");
        dm.setScreenedDate(new Date());
        dm.setCreatedTime(new Date());
        dm.setTxnTime(new Date());
        dm.setSubcenterId(ScreeningUtils.getSubcenter());
        db.getScreeningDao().create(dm);
        String dueId = UUID.randomUUID().toString();
        follow_up due = new follow_up();
        due.setId(dueId);
        due.setIndividualId(dm.getIndividualId());
        due.setScreeningId(dm);
        due.setDiseaseTypeId("600");
        due.setType("R");
        due.setActive(true);
        due.setDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        due.setCreatedTime(new Date());
        due.setTxnTime(new Date());
        due.setSubcenterId(ScreeningUtils.getSubcenter());
        db.getFollowUpDao().create(due);

        app.util2.ScreenNavigator.openDiseaseScreen(id, "Diabetes", dueId, "Follow-Up", "Visit", 0, -1);
        Driver.idle();
        pickToday(R.id.followup_date_value);
        device.type(R.id.edittext_measurment_height, "155");
        device.type(R.id.edittext_measurment_weight, "58");
        device.type(R.id.followup_rbs_value, "30");
        device.click(R.id.followup_save);
        assertTrue(latestToast(), latestToast().endsWith("40"));
        assertEquals(0, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));

        device.type(R.id.followup_rbs_value, "180");
        LinearLayout medicines = device.activity.findViewById(R.id.linearlayout_followup_rowholder);
        device.click(R.id.button_followup_addnew);
        device.click(R.id.button_followup_addnew);
        for (int row = 0; row < 2; row++) {
            View medicine = medicines.getChildAt(row);
            ((Spinner) medicine.findViewById(R.id.medicine_name)).setSelection(row + 1);
            ((Spinner) medicine.findViewById(R.id.spinner_managment_timing)).setSelection(1);
            ((EditText) medicine.findViewById(R.id.edittext_managment_duration)).setText("30");
            ((EditText) medicine.findViewById(R.id.medicine_quantity_given)).setText("30");
        }
        // The first row needs the doctor's prescription photographed.
        device.click(R.id.followup_save);
        assertEquals("Error: Upload prescription", latestToast());
        assertEquals(0, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));

        medicines.getChildAt(0).findViewById(R.id.capture_prescription).performClick();
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        cameraReturnsAPhoto();
        device.click(R.id.followup_save);
        assertEquals(1, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));
        JSONObject visit = new JSONObject(db.getFollowUpDao()
                .queryRaw("select response from follow_up where id = ?", dueId).getFirstResult()[0]);
        assertEquals("180", visit.getString("rbs"));
        assertEquals(2, visit.getJSONArray("medicine_list").length());
        assertEquals("30", visit.getJSONArray("medicine_list").getJSONObject(1).getString("medicine_issued"));
        assertTrue(!visit.getString("doctor_prescription").isEmpty());
    }

    /** Oral symptoms (change of voice) and an examination finding an ulcer at a site: the photographs open. */
    private String oralExaminationDone(String name) throws Exception {
        loginAnm();
        String id = enrol(name, "M", 55);
        examDone(id);
        openScreening(name);
        openSection(R.id.relativelayout_oral_screening);
        pickToday(R.id.oral_symptom_visit_date_input);
        device.click(R.id.mouth_issues_yes);
        device.click(R.id.chage_voice_yes);
        device.click(R.id.difficulty_open_mouth_no);
        device.click(R.id.sour_ulcer_no);
        device.click(R.id.white_red_patch_no);
        device.click(R.id.spicy_food_no);
        device.click(R.id.oral_symptoms_save);
        for (int no : new int[]{R.id.radiogroup_oral_exam_lockedjaw_no, R.id.radiobutton_oral_exam_patch_white_no,
                R.id.radiobutton_oral_exam_patch_red_no, R.id.radiogroup_oral_exam_growth_no}) {
            device.click(no);
        }
        device.click(R.id.radiobutton_oral_exam_ulcer_yes);
        device.click(R.id.mouth_patch_5);
        device.click(R.id.cancer_oral_exam_save);
        return id;
    }

    @Test
    public void oralPhotographsTakeFourAtMostThenTheOralReferralRefersWithItsFollowUp() throws Exception {
        String id = oralExaminationDone("Hari");
        int[] buttons = {R.id.register_photoClickButton1, R.id.register_photoClickButton2,
                R.id.register_photoClickButton3, R.id.register_photoClickButton4};
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, device.activity.findViewById(buttons[i]).getVisibility());
            device.click(buttons[i]);
            cameraReturnsAPhoto();
        }
        assertEquals(4, device.count("select count(*) from photograph where individual_id = ? and type = 100", id));

        device.click(R.id.cancer_oral_photo_save);
        referAndConfirm();
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 100 "
                + "and attribute_id = 11", id));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'S' "
                + "and disease_type_id = 100 and completed = 0", id));
    }

    @Test
    public void breastReferralRefersThePersonWithAFollowUp() throws Exception {
        loginAnm();
        String id = enrol("Kusum", "F", 46);
        examDone(id);
        openScreening("Kusum");
        openSection(R.id.relativelayout_breast_cancer);
        pickToday(R.id.breast_symptom_visit_date_input);
        device.click(R.id.related_symptoms_yes);
        device.click(R.id.lump_yes);
        for (int no : new int[]{R.id.size_change_no, R.id.chage_shape_no, R.id.discharge_no, R.id.constant_pain_no,
                R.id.retraction_nipple_no, R.id.puckering_no, R.id.swelling_no, R.id.redness_no, R.id.erosion_no}) {
            device.click(no);
        }
        device.click(R.id.cancer_breast_symptoms_save);
        for (int no : new int[]{R.id.radiogroup_breast_exam_nipple_retraction_no, R.id.radiogroup_breast_exam_ulcer_no,
                R.id.radiogroup_breast_exam_discharge_no, R.id.radiogroup_breast_exam_skin_dimpling_no, R.id.radio_sbe_no}) {
            device.click(no);
        }
        device.click(R.id.radiogroup_breast_exam_lump_yes);
        device.click(R.id.right_patch_2);
        device.click(R.id.cancer_breast_exam_save);

        referAndConfirm();
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 200 "
                + "and attribute_id = 11", id));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'S' "
                + "and disease_type_id = 200 and completed = 0", id));
    }

    @Test
    public void hypertensionAtTheReferLevelWithoutAReferralOnlyAsksToRefer() throws Exception {
        loginAnm();
        String id = enrol("Prakash", "M", 58);
        examDone(id);
        openScreening("Prakash");
        openSection(R.id.relativelayout_hyper_tension);
        pickToday(R.id.hypertension_date_value);
        device.type(R.id.hypertension_systolic_value, "190");
        device.type(R.id.hypertension_diastolic_value, "115");
        device.type(R.id.hypertension_pulse_rate_value, "80");
        device.click(R.id.hypertension_referral_no);
        device.click(R.id.hypertension_save);
        assertEquals(device.activity.getString(R.string.refer_patient), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, device.count("select count(*) from screening where individual_id = ?", id));
    }

    @Test
    public void diabetesAtRiskSugarAdvisesLifestyleAndSavesAnAtRiskScreeningWithItsFollowUp() throws Exception {
        loginAnm();
        String id = enrol("Jaya", "F", 50);
        examDone(id);
        openScreening("Jaya");
        openSection(R.id.relativelayout_diabetes);
        pickToday(R.id.diabetes_date_value);
        device.type(R.id.diabetes_fasting_sugar_value, "150");
        device.click(R.id.diabetes_referral_no);
        device.click(R.id.diabetes_save);
        assertEquals(device.activity.getString(R.string.recommendation), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 600 "
                + "and attribute_id = ?", id, String.valueOf(ScreeningUtils.statusCodes.get("At Risk"))));
        assertEquals("150", record(id, 601, "611").getString("fstngBldSgr"));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'R' "
                + "and disease_type_id = 600 and completed = 0", id));
    }

    @Test
    public void diabetesSugarAtTheReferLevelWithoutAReferralOnlyAsksToRefer() throws Exception {
        loginAnm();
        String id = enrol("Kiran", "F", 57);
        examDone(id);
        openScreening("Kiran");
        openSection(R.id.relativelayout_diabetes);
        pickToday(R.id.diabetes_date_value);
        device.type(R.id.diabetes_fasting_sugar_value, "250");
        device.click(R.id.diabetes_referral_no);
        device.click(R.id.diabetes_save);
        assertEquals(device.activity.getString(R.string.refer_patient), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, device.count("select count(*) from screening where individual_id = ?", id));
    }

    @Test
    public void ashaOpensCbacFromTheIndividualLandingAndSavesItAsAnAshaVisit() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        String id = enrol("Parvati", "F", 45);
        Bundle person = new Bundle();
        person.putString("cphm_id", id);
        device.activity.showScreen(55, person);
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);

        device.click(R.id.stepper_layout_3);
        Driver.await("the CBAC screen (57)", () -> device.screen() instanceof CbacFormFragment
                && device.activity.findViewById(R.id.cbac_smoke_spinner) != null
                && ((Spinner) device.activity.findViewById(R.id.cbac_smoke_spinner)).getAdapter() != null);
        select(R.id.cbac_smoke_spinner, 1);
        select(R.id.cbac_alcohol_spinner, 1);
        select(R.id.cbac_waist_spinner, 1);
        select(R.id.cbac_activity_spinner, 1);
        select(R.id.cbac_family_history_spinner, 1);
        select(R.id.cbac_little_interest_spinner, 1);
        select(R.id.cbac_feeling_down_spinner, 1);
        device.click(R.id.cbac_save);

        JSONObject partA = record(id, 901, "911");
        assertTrue(partA.getBoolean("isCBacCAshaVisited"));
        assertEquals(1, device.count("select count(*) from health_record where individual_id = ? and health_record_type_id = 902", id));
        // Back to the individual's landing (55).
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);
    }

    @Test
    public void hypertensionRescreenOfALastYearsScreeningSavesANewOneAndClosesTheOldFollowUps() throws Exception {
        loginAnm();
        String id = enrol("Naresh", "M", 56);
        examDone(id);
        DatabaseHelper db = device.activity.getDatabaseHelper();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.DATE, -330);
        screening old = new screening();
        old.setId(UUID.randomUUID().toString());
        old.setIndividualId(db.getIndividualDao().queryForEq("id", id).get(0));
        old.setScreeningTypeId(500);
        old.setWorkflowActionId(ScreeningUtils.workflowActions.get("Screening Completed"));
        old.setAttributeId(ScreeningUtils.statusCodes.get("At Risk"));
        old.setAttributeHistory("0");
        old.setScreenedDate(lastYear.getTime());
        old.setCreatedTime(lastYear.getTime());
        old.setTxnTime(lastYear.getTime());
        old.setSubcenterId(ScreeningUtils.getSubcenter());
        db.getScreeningDao().create(old);
        String dueId = UUID.randomUUID().toString();
        follow_up due = new follow_up();
        due.setId(dueId);
        due.setIndividualId(old.getIndividualId());
        due.setScreeningId(old);
        due.setDiseaseTypeId("500");
        due.setType("R");
        due.setActive(true);
        due.setDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        due.setCreatedTime(lastYear.getTime());
        due.setTxnTime(lastYear.getTime());
        due.setSubcenterId(ScreeningUtils.getSubcenter());
        db.getFollowUpDao().create(due);

        openScreening("Naresh");
        openSection(R.id.relativelayout_hyper_tension);
        assertTrue(device.activity.findViewById(R.id.hypertension_rescreening).isEnabled());
        device.click(R.id.hypertension_rescreening);
        pickToday(R.id.hypertension_date_value);
        device.type(R.id.hypertension_systolic_value, "130");
        device.type(R.id.hypertension_diastolic_value, "85");
        device.type(R.id.hypertension_pulse_rate_value, "80");
        device.click(R.id.hypertension_referral_no);
        device.click(R.id.hypertension_save);
        assertEquals(2, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 500", id));
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 500 "
                + "and id != ? and attribute_id = ?", id, old.getId(), String.valueOf(ScreeningUtils.statusCodes.get("Within Normal Range"))));
        assertEquals(1, device.count("select count(*) from follow_up where id = ? and completed = 1 and active = 0", dueId));
    }
}
