/*
 * Drives the screening screens for an enrolled person from start to finish on the Robolectric
 * device, then checks what they write to the database. Each test logs in, enrols a person through
 * ScreeningSteps and marks the examination done. It then types and clicks through one form and
 * counts rows in screening, follow_up, photograph or health_record. The oral, breast and cervical
 * tests share two helpers: cameraReturnsAPhoto stands in for the camera activity and referToThePhc
 * for the referral step, and phcReferred counts the rows that step leaves. Tests call Driver.idle
 * after actions whose effects are posted, so the assertions read the settled screen.
 */
package jobs;

import static jobs.ScreeningSteps.latestToast;
import static jobs.ScreeningSteps.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import app.family.form.IndividualLandingFragment;
import app.util2.ScreeningUtils;
import cbac.CbacFormFragment;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

import start.Driver;

/** Screening jobs beyond the first screenings: the follow-up visit, oral photographs and referrals, the refer advice, CBAC by the ASHA. */
public class ScreeningFollowUpJobsTest extends OnDevice {
    /**
     * Built on this test's device, so its steps act on the same activity that the assertions read.
     */
    private final ScreeningSteps steps = new ScreeningSteps(device);

    /** The camera the screen started returns its thumbnail. */
    private void cameraReturnsAPhoto() {
        // Takes the intent the screen started for a result and requires the image-capture action,
        // so a screen that asked for anything else fails here.
        Intent camera = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Answers the way a camera would: RESULT_OK with a 60 by 80 bitmap under the "data" extra,
        // which is the thumbnail form of ACTION_IMAGE_CAPTURE. Idling then lets the screen handle
        // the result.
        shadowOf(device.activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
        Driver.idle();
    }

    /** Refers to the first place of the list, the PHC: "PHC Referred" is past the forms' "< PHC Referred By ASHA" check, so no confirmation asks. */
    private void referToThePhc() {
        // Answers yes to referral, picks position 1 of the referred-to list, which the method
        // comment names the PHC, and saves.
        device.click(R.id.cancer_referral_yes);
        steps.select(R.id.referred_to_value, 1);
        device.click(R.id.referral_save);
        // The latest dialog is still the result summary the form opened with, not an "Are you sure".
        assertFalse(Driver.dialog() instanceof AlertDialog);
    }

    /**
     * Counts this person's screening rows of the given type whose workflow action id is '3201',
     * the rows the referral save leaves; each referral test expects exactly 1.
     */
    private int phcReferred(String id, int type) {
        return device.count("select count(*) from screening where individual_id = ? and screening_type_id = ? "
                + "and workflow_action_id = '3201'", id, String.valueOf(type));
    }

    /**
     * Seeds a type-600 screening and a follow-up due today, then opens the follow-up visit
     * directly through ScreenNavigator instead of through the screening list.
     */
    @Test
    public void diabetesFollowUpVisitChecksTheRbsAndSavesItsMedicinesWithThePrescriptionPhoto() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Savitri", "F", 60);
        steps.examDone(id);
        DatabaseHelper db = device.activity.getDatabaseHelper();
        // The completed, At Risk screening dated now is the parent that the due follow-up is
        // created on.
        screening dm = steps.saveScreening(id, 600, "Screening Completed", "At Risk", "0", new Date());
        // dueId is the follow_up row the visit must complete, and its completed flag is the test's
        // measure of a successful save.
        String dueId = steps.dueFollowUp(dm, new Date());

        app.util2.ScreenNavigator.openDiseaseScreen(id, "Diabetes", dueId, "Follow-Up", "Visit", 0, -1);
        Driver.idle();
        steps.pickToday(R.id.followup_date_value);
        device.type(R.id.edittext_measurment_height, "155");
        device.type(R.id.edittext_measurment_weight, "58");
        // An RBS of 30 is refused with a toast and nothing is completed, because the follow-up's
        // completed flag stays at 0.
        device.type(R.id.followup_rbs_value, "30");
        device.click(R.id.followup_save);
        assertTrue(latestToast(), latestToast().endsWith("40"));
        assertEquals(0, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));

        // An RBS of 180 gets past that check; two medicine rows are then added and filled in.
        device.type(R.id.followup_rbs_value, "180");
        LinearLayout medicines = device.activity.findViewById(R.id.linearlayout_followup_rowholder);
        device.click(R.id.button_followup_addnew);
        device.click(R.id.button_followup_addnew);
        // Row n takes the medicine at spinner position n + 1, so the two rows hold different
        // medicines. Both rows get timing position 1 and 30 for duration and quantity given.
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

        // The first row's photo button asks first; the positive answer starts the camera, which
        // cameraReturnsAPhoto then answers.
        medicines.getChildAt(0).findViewById(R.id.capture_prescription).performClick();
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        cameraReturnsAPhoto();
        device.type(R.id.followup_remark_editfield, "Feels well");
        // These four yes answers come back in the JSON as phcMedicine, isRefer, exercise and
        // smoking set to true; alcohol is never answered and stays false.
        for (int yes : new int[]{R.id.follow_medicine_phc_yes, R.id.radiobutton_followup_referral_yes,
                R.id.followup_exercise_yes, R.id.followup_rb_smoking_yes}) {
            device.click(yes);
        }
        device.click(R.id.followup_save);
        // The third save completes the follow-up, and the form's answers are read back as JSON
        // from the row's response column.
        assertEquals(1, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));
        JSONObject visit = new JSONObject(db.getFollowUpDao()
                .queryRaw("select response from follow_up where id = ?", dueId).getFirstResult()[0]);
        assertEquals("180", visit.getString("rbs"));
        // medicine_list keeps both rows in order, and row 1's medicine_issued is the quantity
        // typed into it.
        assertEquals(2, visit.getJSONArray("medicine_list").length());
        assertEquals("30", visit.getJSONArray("medicine_list").getJSONObject(1).getString("medicine_issued"));
        assertTrue(!visit.getString("doctor_prescription").isEmpty());
        // Every answer of the form is kept, not only the readings
        assertEquals("155", visit.getString("height"));
        assertEquals("58", visit.getString("weight"));
        // BMI from 58 kg and 155 cm: 58 / (1.55 × 1.55) = 58 / 2.4025 ≈ 24.14, stored as a string
        // with two decimals.
        assertEquals("24.14", visit.getString("bmi"));
        assertEquals("Feels well", visit.getString("remarks"));
        assertTrue(visit.getBoolean("phcMedicine") && visit.getBoolean("isRefer"));
        assertTrue(visit.getBoolean("exercise") && visit.getBoolean("smoking") && !visit.getBoolean("alcohol"));
    }

    /** Oral symptoms (change of voice) and an examination finding an ulcer at a site: the photographs open. */
    private String oralExaminationDone(String name) throws Exception {
        steps.loginAnm();
        String id = steps.enrol(name, "M", 55);
        steps.examDone(id);
        steps.openScreening(name);
        steps.openSection(R.id.relativelayout_oral_screening);
        steps.answerOralSymptoms();
        // Every other finding is answered no, so the ulcer at mouth patch 5 is the only finding;
        // the examination save then leads on to the photographs.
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
    public void oralPhotographsTakeFourAtMostThenTheOralReferralToThePhcIsSavedAtOnce() throws Exception {
        // Each of the four buttons must be visible when its turn comes. Every click starts the
        // camera, and the returned photograph is stored as a row of type 100.
        String id = oralExaminationDone("Hari");
        int[] buttons = {R.id.register_photoClickButton1, R.id.register_photoClickButton2,
                R.id.register_photoClickButton3, R.id.register_photoClickButton4};
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, device.activity.findViewById(buttons[i]).getVisibility());
            device.click(buttons[i]);
            cameraReturnsAPhoto();
        }
        // Four type-100 photographs for this person, one per button.
        assertEquals(4, device.count("select count(*) from photograph where individual_id = ? and type = 100", id));

        // Saving the photographs leads to the referral step. With the PHC chosen it saves without
        // a confirmation, leaving one referred row of type 100.
        device.click(R.id.cancer_oral_photo_save);
        referToThePhc();
        assertEquals(1, phcReferred(id, 100));
    }

    /**
     * The breast path has no photographs: a lump at right patch 2, with every other finding
     * answered no, goes straight from the examination save to the referral.
     */
    @Test
    public void breastReferralToThePhcIsSavedAtOnce() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Kusum", "F", 46);
        steps.examDone(id);
        steps.openScreening("Kusum");
        steps.openSection(R.id.relativelayout_breast_cancer);
        steps.answerBreastSymptoms();
        for (int no : new int[]{R.id.radiogroup_breast_exam_nipple_retraction_no, R.id.radiogroup_breast_exam_ulcer_no,
                R.id.radiogroup_breast_exam_discharge_no, R.id.radiogroup_breast_exam_skin_dimpling_no, R.id.radio_sbe_no}) {
            device.click(no);
        }
        device.click(R.id.radiogroup_breast_exam_lump_yes);
        device.click(R.id.right_patch_2);
        device.click(R.id.cancer_breast_exam_save);

        referToThePhc();
        assertEquals(1, phcReferred(id, 200));
    }

    @Test
    public void cervicalReferralByAViaTrainedWorkerAfterAPositiveViaToThePhcIsSavedAtOnce() throws Exception {
        // Runs the cervical examination through ScreeningSteps with false as the second argument.
        // No frank malignancy and a positive VIA at patch 3 then reach the referral.
        String id = steps.cervicalExamination("Lata", false);
        device.click(R.id.cancer_cervix_exam_frank_malignancy_no);
        device.click(R.id.cancer_cervix_exam_save);
        device.click(R.id.cancer_cervix_exam_via_yes);
        device.click(R.id.patch_3);
        device.click(R.id.cancer_visual_exam_save);

        referToThePhc();
        // The health record of type 301 under "314" holds the referral answers: isRefer is true
        // and refTo is "PHC".
        JSONObject referral = steps.record(id, 301, "314");
        assertTrue(referral.getBoolean("isRefer"));
        assertEquals("PHC", referral.getString("refTo"));
        assertEquals(1, phcReferred(id, 300));
    }

    /**
     * Readings of 190/115 with referral answered no make the form ask to refer. Confirming that
     * dialog saves nothing, so the person has no screening row at all.
     */
    @Test
    public void hypertensionAtTheReferLevelWithoutAReferralOnlyAsksToRefer() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Prakash", "M", 58);
        steps.examDone(id);
        steps.openScreening("Prakash");
        steps.openSection(R.id.relativelayout_hyper_tension);
        steps.pickToday(R.id.hypertension_date_value);
        device.type(R.id.hypertension_systolic_value, "190");
        device.type(R.id.hypertension_diastolic_value, "115");
        device.type(R.id.hypertension_pulse_rate_value, "80");
        device.click(R.id.hypertension_referral_no);
        device.click(R.id.hypertension_save);
        assertEquals(device.activity.getString(R.string.refer_patient), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, device.count("select count(*) from screening where individual_id = ?", id));
    }

    /**
     * A fasting sugar of 150 with no referral shows the recommendation dialog instead of a refer
     * prompt. Confirming it saves an At Risk screening of type 600, the reading in record 601/611,
     * and one open follow-up of type 'R'.
     */
    @Test
    public void diabetesAtRiskSugarAdvisesLifestyleAndSavesAnAtRiskScreeningWithItsFollowUp() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Jaya", "F", 50);
        steps.examDone(id);
        steps.openScreening("Jaya");
        steps.openSection(R.id.relativelayout_diabetes);
        steps.pickToday(R.id.diabetes_date_value);
        device.type(R.id.diabetes_fasting_sugar_value, "150");
        device.click(R.id.diabetes_referral_no);
        device.click(R.id.diabetes_save);
        assertEquals(device.activity.getString(R.string.recommendation), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 600 "
                + "and attribute_id = ?", id, String.valueOf(ScreeningUtils.statusCodes.get("At Risk"))));
        assertEquals("150", steps.record(id, 601, "611").getString("fstngBldSgr"));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'R' "
                + "and disease_type_id = 600 and completed = 0", id));
    }

    /**
     * The same form with a fasting sugar of 250 shows the refer prompt this time, and confirming
     * it saves nothing, as in the hypertension case.
     */
    @Test
    public void diabetesSugarAtTheReferLevelWithoutAReferralOnlyAsksToRefer() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Kiran", "F", 57);
        steps.examDone(id);
        steps.openScreening("Kiran");
        steps.openSection(R.id.relativelayout_diabetes);
        steps.pickToday(R.id.diabetes_date_value);
        device.type(R.id.diabetes_fasting_sugar_value, "250");
        device.click(R.id.diabetes_referral_no);
        device.click(R.id.diabetes_save);
        assertEquals(device.activity.getString(R.string.refer_patient), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, device.count("select count(*) from screening where individual_id = ?", id));
    }

    /**
     * The ASHA reaches CBAC through the individual landing, shown as screen 55 with the person's
     * id under "cphm_id".
     */
    @Test
    public void ashaOpensCbacFromTheIndividualLandingAndSavesItAsAnAshaVisit() throws Exception {
        device.login(Driver.ASHA, Driver.ASHA_MOBILE);
        String id = steps.enrol("Parvati", "F", 45);
        Bundle person = new Bundle();
        person.putString("cphm_id", id);
        device.activity.showScreen(55, person);
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);

        // Stepper 3 opens CBAC. The wait lasts until the smoke spinner has an adapter, the point
        // from which selections can be made on it.
        device.click(R.id.stepper_layout_3);
        Driver.await("the CBAC screen (57)", () -> device.screen() instanceof CbacFormFragment
                && device.activity.findViewById(R.id.cbac_smoke_spinner) != null
                && ((Spinner) device.activity.findViewById(R.id.cbac_smoke_spinner)).getAdapter() != null);
        // Each question takes position 1 of its spinner.
        steps.select(R.id.cbac_smoke_spinner, 1);
        steps.select(R.id.cbac_alcohol_spinner, 1);
        steps.select(R.id.cbac_waist_spinner, 1);
        steps.select(R.id.cbac_activity_spinner, 1);
        steps.select(R.id.cbac_family_history_spinner, 1);
        steps.select(R.id.cbac_little_interest_spinner, 1);
        steps.select(R.id.cbac_feeling_down_spinner, 1);
        // The phone's owner is "Other", described.
        steps.select(R.id.cbac_mobile_owner_spinner, 3);
        device.type(R.id.cbac_mobile_owner_other, "Neighbour");
        device.click(R.id.cbac_save);

        // Part A (record 901/911) carries the ASHA-visit flag. The same save writes one record of
        // type 902, whose "912" entry keeps the owner's description.
        JSONObject partA = steps.record(id, 901, "911");
        assertTrue(partA.getBoolean("isCBacCAshaVisited"));
        assertEquals(1, device.count("select count(*) from health_record where individual_id = ? and health_record_type_id = 902", id));
        assertEquals("Neighbour", steps.record(id, 902, "912").getString("mobileOwnrDesc"));
        // Back to the individual's landing (55).
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof IndividualLandingFragment);

        // Opened again, the form shows the description.
        device.click(R.id.stepper_layout_3);
        // The same wait as before, followed by an idle so the stored answers are loaded into the
        // form before its text is read.
        Driver.await("the CBAC form again", () -> device.screen() instanceof CbacFormFragment
                && device.activity.findViewById(R.id.cbac_smoke_spinner) != null
                && ((Spinner) device.activity.findViewById(R.id.cbac_smoke_spinner)).getAdapter() != null);
        Driver.idle();
        assertEquals("Neighbour", device.text(R.id.cbac_mobile_owner_other));
    }

    @Test
    public void hypertensionRescreenOfALastYearsScreeningSavesANewOneAndClosesTheOldFollowUps() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Naresh", "M", 56);
        steps.examDone(id);
        // The old screening and its follow-up are dated 330 days back, and the hypertension
        // section then offers an enabled rescreen button.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.DATE, -330);
        screening old = steps.saveScreening(id, 500, "Screening Completed", "At Risk", "0", lastYear.getTime());
        String dueId = steps.dueFollowUp(old, lastYear.getTime());

        steps.openScreening("Naresh");
        steps.openSection(R.id.relativelayout_hyper_tension);
        assertTrue(device.activity.findViewById(R.id.hypertension_rescreening).isEnabled());
        // A rescreen at 130/85 with no referral saves a second type-500 row and leaves the old one
        // in place.
        device.click(R.id.hypertension_rescreening);
        steps.pickToday(R.id.hypertension_date_value);
        device.type(R.id.hypertension_systolic_value, "130");
        device.type(R.id.hypertension_diastolic_value, "85");
        device.type(R.id.hypertension_pulse_rate_value, "80");
        device.click(R.id.hypertension_referral_no);
        device.click(R.id.hypertension_save);
        assertEquals(2, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 500", id));
        // The new row, whose id differs from the old one, is Within Normal Range. The old
        // follow-up ends up both completed and inactive.
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 500 "
                + "and id != ? and attribute_id = ?", id, old.getId(), String.valueOf(ScreeningUtils.statusCodes.get("Within Normal Range"))));
        assertEquals(1, device.count("select count(*) from follow_up where id = ? and completed = 1 and active = 0", dueId));
    }
}
