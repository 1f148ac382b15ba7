/*
 * Drives the ANM's screening landing for an enrolled person through each task it offers. These are
 * CBAC scoring and its two records, menstrual and personal history, the personal examination with
 * BMI, and the hypertension and diabetes screenings with their at-risk and referral outcomes. They
 * also cover the oral, breast and cervical steps, consent for people under thirty, general disease
 * visits and referrals, the summary tab and follow-up visits opened from the workplan. Most tests
 * first enter something incomplete or out of range and use a toast, a field error or an SQL count
 * to show that nothing was saved. They then correct the entry and read the stored JSON back
 * through steps.record. Where a save is retried, waitPastDoubleClick is called between the refused
 * save and the retry.
 */
package jobs;

import static jobs.ScreeningSteps.latestToast;
import static jobs.ScreeningSteps.title;
import static jobs.ScreeningSteps.waitPastDoubleClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.help.PatientLandingFragment;
import app.util2.ScreeningUtils;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import start.Driver;

/** The screening jobs of an ANM on an enrolled individual's landing (5): CBAC, history, examination, HT, DM. */
public class ScreeningJobsTest extends OnDevice {
    /**
     * Shares the device inherited from OnDevice, so the helpers work on the same activity and
     * database as the tests.
     */
    private final ScreeningSteps steps = new ScreeningSteps(device);

    /** Opens CBAC from the landing's general section: the form is built behind a progress dialog. */
    private void openCbac() throws Exception {
        // The general section opens CBAC. The wait needs both the save button and the smoke
        // spinner's adapter, because selecting an answer before the adapter is set has nothing to
        // select.
        steps.openSection(R.id.relativelayout_general_registraion);
        Driver.await("the CBAC form", () -> device.activity.findViewById(R.id.cbac_save) != null
                && ((Spinner) device.activity.findViewById(R.id.cbac_smoke_spinner)).getAdapter() != null);
    }

    /** Answers every Part A and PHQ-2 question of the open CBAC form. */
    private void answerCbac() {
        // Each trailing comment gives the answer's score. The five Part A answers add 2+1+2+1+2 =
        // 8, and the two PHQ-2 answers add 3+1 = 4.
        steps.select(R.id.cbac_smoke_spinner, 3);          // daily: 2
        steps.select(R.id.cbac_alcohol_spinner, 2);        // yes: 1
        steps.select(R.id.cbac_waist_spinner, 3);          // over 90 cm: 2
        steps.select(R.id.cbac_activity_spinner, 2);       // under 150 minutes: 1
        steps.select(R.id.cbac_family_history_spinner, 2); // yes: 2
        steps.select(R.id.cbac_little_interest_spinner, 4);// nearly every day: 3
        steps.select(R.id.cbac_feeling_down_spinner, 2);   // several days: 1
    }

    @Test
    public void cbacScoresPartAAndPhq2AndSavesBothRecordsUnlockingTheHistorySections() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Sunita", "F", 45);
        String next = steps.enrol("Lalita", "F", 45);
        steps.openScreening("Sunita");
        openCbac();

        // A Part A answer left out: nothing is saved.
        device.click(R.id.cbac_save);
        assertEquals(device.activity.getString(R.string.mandatory_data), ShadowToast.getTextOfLatestToast());
        // No health_record of any type exists for the person after the refused save.
        assertEquals(0, device.count("select count(*) from health_record where individual_id = ?", id));

        answerCbac();
        // Age 45 scores 2: Part A is 10, above 4 the person is at risk; PHQ-2 is 4.
        assertEquals("10", device.text(R.id.cbac_total_score));
        // The risk text shows because Part A is above 4.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.cbac_risk_text).getVisibility());
        assertEquals("4", device.text(R.id.cbac_phq_total));

        device.click(R.id.cbac_save);
        JSONObject partA = steps.record(id, 901, "911");
        assertEquals("10", partA.getString("score"));
        // smkng stores 3, the chosen spinner position, not its score of 2.
        assertEquals(3, partA.getInt("smkng"));
        JSONObject partB = steps.record(id, 902, "912");
        assertEquals("4", partB.getString("mentalHealthScore"));
        // mentalHealth is true together with a PHQ-2 score of 4.
        assertTrue(partB.getBoolean("mentalHealth"));

        // Back on the screening landing: CBAC closed, personal history and examination open.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.cbac_complete).getVisibility());
        assertTrue(device.activity.findViewById(R.id.relative_layout_personal_examination).isEnabled());
        // Hypertension stays locked until the personal examination is saved, as the next test
        // shows.
        assertTrue(!device.activity.findViewById(R.id.relativelayout_hyper_tension).isEnabled());

        // The next patient, opened as the user does (home, the landing search, her row's screening button), gets her own CBAC.
        device.menu(android.R.id.home);
        // Leaving through home raises a dialog whose positive button has to be pressed before the
        // landing search can be used.
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        steps.openScreening("Lalita");
        openCbac();
        answerCbac();
        device.click(R.id.cbac_save);
        // One 901 record for each person shows the second save neither reused nor replaced the
        // first person's record.
        assertEquals(1, device.count("select count(*) from health_record where health_record_type_id = 901 and individual_id = ?", next));
        assertEquals(1, device.count("select count(*) from health_record where health_record_type_id = 901 and individual_id = ?", id));
    }

    @Test
    public void personalExaminationChecksHeightAndSavesTheExamWithItsBmiOpeningTheDiseaseScreenings() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Meena", "F", 50);
        // cbacDone seeds the CBAC records so the examination section is open.
        steps.cbacDone(id);
        steps.openScreening("Meena");
        steps.openSection(R.id.relative_layout_personal_examination);

        steps.pickToday(R.id.personal_examination_visit_date_input);
        device.type(R.id.height_input, "45");
        device.type(R.id.weight_input, "60");
        device.click(R.id.personal_examination_save);
        assertEquals(device.activity.getString(R.string.mandatory_data), latestToast());
        // No 904 record exists for anyone after the refused save.
        assertEquals(0, device.count("select count(*) from health_record where health_record_type_id = 904"));

        waitPastDoubleClick();
        device.type(R.id.height_input, "160");
        assertEquals("23.44", device.text(R.id.personal_exam_bmi));
        device.click(R.id.personal_examination_save);
        JSONObject exam = steps.record(id, 904, "914");
        assertEquals("160", exam.getString("height"));
        assertEquals("23.44", exam.getString("bmi"));
        assertTrue(device.activity.findViewById(R.id.relativelayout_hyper_tension).isEnabled());
        assertTrue(device.activity.findViewById(R.id.relativelayout_cervical_cancer).isEnabled());
    }

    @Test
    public void hypertensionScreeningChecksTheReadingsAndSavesAnAtRiskScreeningWithItsFollowUp() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Kamala", "F", 52);
        steps.examDone(id);
        steps.openScreening("Kamala");
        steps.openSection(R.id.relativelayout_hyper_tension);

        steps.pickToday(R.id.hypertension_date_value);
        device.type(R.id.hypertension_systolic_value, "120");
        device.type(R.id.hypertension_diastolic_value, "130");
        device.type(R.id.hypertension_pulse_rate_value, "80");
        device.click(R.id.hypertension_referral_no);
        device.click(R.id.hypertension_save);
        // Diastolic above systolic: nothing is saved.
        assertEquals(device.activity.getString(R.string.mandatory_data), latestToast());
        assertEquals(0, device.count("select count(*) from screening where individual_id = ?", id));

        waitPastDoubleClick();
        device.type(R.id.hypertension_systolic_value, "150");
        device.type(R.id.hypertension_diastolic_value, "95");
        device.click(R.id.hypertension_save);
        // 150/95 fires the at-risk rule: lifestyle advice, then the screening is saved "At Risk".
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 500 "
                + "and attribute_id = 12 and workflow_action_id = '3102'", id));
        // The reading is kept under key "511" of the person's 501 record, as the strings typed.
        JSONObject reading = steps.record(id, 501, "511");
        assertEquals("150", reading.getString("systlc"));
        assertEquals("95", reading.getString("dystlc"));
        // One save writes two screening_history rows for the person.
        assertEquals(2, device.count("select count(*) from screening_history where individual_id = ?", id));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'R' "
                + "and disease_type_id = 500 and completed = 0", id));
        // Back on the landing, hypertension shows done.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.hypertension_cancer_complete).getVisibility());
    }

    @Test
    public void hypertensionUnderTreatmentIsReferredWithItsSuspectedFollowUp() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Parvati", "F", 54);
        steps.examDone(id);
        steps.openScreening("Parvati");
        steps.openSection(R.id.relativelayout_hyper_tension);

        steps.pickToday(R.id.hypertension_date_value);
        device.type(R.id.hypertension_systolic_value, "150");
        device.type(R.id.hypertension_diastolic_value, "95");
        // Under treatment answers the referral Yes and locks it.
        device.click(R.id.hypertension_under_treatment_yes);
        assertTrue(!device.activity.findViewById(R.id.hypertension_referral_yes).isEnabled());
        steps.select(R.id.hypertension_referred_to_value, 1);
        device.click(R.id.hypertension_save);
        Driver.press(AlertDialog.BUTTON_POSITIVE); // sure to refer
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 500 "
                + "and attribute_id = 11 and workflow_action_id = '3201'", id));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'S' "
                + "and disease_type_id = 500 and completed = 0", id));
    }

    @Test
    public void diabetesScreeningChecksTheSugarAndSavesAReferralToThePhcWithItsFollowUp() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Lakshmi", "F", 55);
        steps.examDone(id);
        steps.openScreening("Lakshmi");
        steps.openSection(R.id.relativelayout_diabetes);

        steps.pickToday(R.id.diabetes_date_value);
        device.type(R.id.diabetes_fasting_sugar_value, "650");
        device.type(R.id.diabetes_hba1c_value, "8.5");
        device.click(R.id.diabetes_save);
        assertEquals(device.activity.getString(R.string.mandatory_data), latestToast());

        // A referral needs its place.
        waitPastDoubleClick();
        device.type(R.id.diabetes_fasting_sugar_value, "250");
        device.click(R.id.diabetes_referral_yes);
        device.click(R.id.diabetes_save);
        assertEquals(0, device.count("select count(*) from screening where individual_id = ?", id));

        waitPastDoubleClick();
        steps.select(R.id.diabetes_referred_to_value, 1);
        device.click(R.id.diabetes_save);
        Driver.press(AlertDialog.BUTTON_POSITIVE); // sure to refer
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 600 "
                + "and attribute_id = 11 and workflow_action_id = '3201'", id));
        JSONObject reading = steps.record(id, 601, "611");
        assertEquals("250", reading.getString("fstngBldSgr"));
        assertEquals("8.5", reading.getString("hba1c"));
        assertTrue(reading.getBoolean("isRefer"));
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'S' "
                + "and disease_type_id = 600 and completed = 0", id));
    }

    @Test
    public void oralSymptomsSaveTheirFlagsIntoThe902RecordKeepingItsOtherAnswersAndSections() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Ravi", "M", 48);
        steps.examDone(id);
        steps.openScreening("Ravi");
        steps.openSection(R.id.relativelayout_oral_screening);

        device.click(R.id.oral_symptoms_save);
        assertTrue(latestToast(), latestToast().contains(device.activity.getString(R.string.mandatory_common)));

        steps.answerOralSymptoms();

        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 100", id));
        assertTrue(steps.record(id, 101, "111").getBoolean("voice"));
        JSONObject partB = steps.record(id, 902, "912");
        assertTrue(partB.getBoolean("toneofvoice"));
        assertEquals("1", partB.getString("mentalHealthScore"));
        assertTrue(steps.record(id, 902, "916").getBoolean("kept"));
        // The next oral step, the examination, is open.
        assertNotNull(device.activity.findViewById(R.id.cancer_oral_exam_save));
    }

    @Test
    public void underThirtyScreeningWaitsForConsentWhichIsSavedOnTheIndividual() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Pooja", "F", 25);
        steps.openScreening("Pooja");

        // No: the sections stay locked and the age notice shows.
        Driver.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.age_less_info).getVisibility());
        assertTrue(!device.activity.findViewById(R.id.relativelayout_general_registraion).isEnabled());

        // The next visit asks again; yes is kept on the individual and opens CBAC.
        device.click(R.id.care_area_screening);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        // The LIKE matches the exact text "screenUnderAge":true, with no space after the colon.
        assertEquals(1, device.count("select count(*) from individual where id = ? and additional_details like '%\"screenUnderAge\":true%'", id));
        assertTrue(device.activity.findViewById(R.id.relativelayout_general_registraion).isEnabled());
    }

    @Test
    public void underThirtyWithoutAdditionalDetailsShowsHerSummaryAndSavesHerConsent() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Kavya", "F", 24);
        // As an individual synced without additional details.
        device.activity.getDatabaseHelper().getIndividualDao().updateRaw("update individual set additional_details = null where id = ?", id);
        steps.openScreening("Kavya");
        Driver.press(AlertDialog.BUTTON_NEGATIVE);

        device.click(R.id.care_area_summary);
        assertEquals(View.GONE, device.activity.findViewById(R.id.summary_hypertension_layout).getVisibility());

        device.click(R.id.care_area_screening);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, device.count("select count(*) from individual where id = ? and additional_details like '%\"screenUnderAge\":true%'", id));
        assertTrue(device.activity.findViewById(R.id.relativelayout_general_registraion).isEnabled());
    }

    @Test
    public void menstrualHistoryKeepsMenarcheBetweenSixAndFortyFiveAndNotAboveAgeThenOpensPersonalHistory() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Anita", "F", 32);
        steps.cbacDone(id);
        steps.openScreening("Anita");
        steps.openSection(R.id.relative_layout_personal_history);

        EditText menarche = device.activity.findViewById(R.id.age_at_menarche_input);
        for (String wrong : new String[]{"5", "46", "40"}) {  // under 6, over 45, over her age
            menarche.setText(wrong);
            // The check runs in the focus listener, so the test calls it directly with hasFocus
            // false, as leaving the field would.
            menarche.getOnFocusChangeListener().onFocusChange(menarche, false);
            assertEquals(wrong, "", menarche.getText().toString());
            assertNotNull(menarche.getError());
        }
        menarche.setText("13");
        menarche.getOnFocusChangeListener().onFocusChange(menarche, false);
        device.click(R.id.menopause_no);
        device.click(R.id.menstrual_history_save);

        assertEquals("13", steps.record(id, 905, "915").getString("menrch"));
        assertNotNull(device.activity.findViewById(R.id.personal_history_save));
    }

    @Test
    public void personalHistoryNeedsTheOtherDiseaseNamedAndSavesTheAnswers() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Suresh", "M", 47);
        steps.cbacDone(id);
        steps.openScreening("Suresh");
        steps.openSection(R.id.relative_layout_personal_history);

        device.click(R.id.hypertension_yes);
        device.click(R.id.hypertension_under_treatment_yes);
        device.click(R.id.diabeties_no);
        device.click(R.id.other_yes);
        device.click(R.id.personal_history_save);
        assertTrue(latestToast(), latestToast().contains(device.activity.getString(R.string.other_details)));
        assertEquals(0, device.count("select count(*) from health_record where health_record_type_id = 903"));

        waitPastDoubleClick();
        device.type(R.id.personal_history_other, "Thyroid");
        device.click(R.id.personal_history_save);
        JSONObject history = steps.record(id, 903, "913");
        assertTrue(history.getBoolean("prsnlBp"));
        assertTrue(history.getBoolean("prsnlBpUT"));
        assertTrue(!history.getBoolean("prsnlDibts"));
        assertEquals("Thyroid", history.getString("othrDtls"));
        // Back on the landing, personal history shows done.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.personal_history_complete).getVisibility());
    }

    /** Fills a row of the general medicines: name, frequency and instruction positions, duration. */
    private void fillMedicine(View row, int name, int frequency, String days, int instruction) {
        ((Spinner) row.findViewById(R.id.general_medicine_name)).setSelection(name);
        ((Spinner) row.findViewById(R.id.general_medicine_frequency)).setSelection(frequency);
        ((EditText) row.findViewById(R.id.general_medicine_duration)).setText(days);
        ((Spinner) row.findViewById(R.id.general_medicine_instruction)).setSelection(instruction);
    }

    @Test
    public void generalDiseaseVisitNeedsAComplaintTakesTenCompleteMedicineRowsAtMostAndSavesTheVisit() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Geeta", "F", 40);
        steps.openScreening("Geeta");
        device.click(R.id.care_area_general);

        steps.pickToday(R.id.general_disease_date_value);
        device.click(R.id.general_disease_save);
        assertNotNull(((EditText) device.activity.findViewById(R.id.general_disease_complaint_value)).getError());

        android.widget.LinearLayout medicines = device.activity.findViewById(R.id.general_manage_medicine_layout);
        for (int i = 0; i < 11; i++) device.click(R.id.button_general_addnew);
        assertEquals("Error: Cannot add more than 10 medicines", latestToast());
        // Child 0 of the layout is not a medicine row: rows start at index 1, so ten rows give
        // eleven children.
        assertEquals(1 + 10, medicines.getChildCount());

        device.type(R.id.general_disease_complaint_value, "Fever");
        fillMedicine(medicines.getChildAt(1), 1, 2, "", 2);   // no duration
        device.click(R.id.general_disease_save);
        // The message counts rows from 1, matching the child index of the row that was filled; the
        // double space is part of the expected text.
        assertEquals("Error: Enter  medicine duration at row 1", latestToast());
        assertEquals(0, device.count("select count(*) from health_record where health_record_type_id = 906"));

        fillMedicine(medicines.getChildAt(1), 1, 2, "5", 2);
        fillMedicine(medicines.getChildAt(2), 2, 1, "30", 1);
        device.click(R.id.general_disease_save);
        JSONObject visit = steps.record(id, 906, "910");
        assertEquals("Fever", visit.getString("complaints"));
        // Each row is written as name;frequency;duration;instruction;^. Positions 1, 2 and 2 give
        // Amlodipine 5 mg, BD and After food; positions 2, 1 and 1 give Metformin 500 mg, OD and
        // Before food.
        assertEquals("Amlodipine 5 mg;BD;5;After food;^Metformin 500 mg;OD;30;Before food;^", visit.getString("medicine"));
        // The landing opens again on the screening tab.
        assertTrue(device.screen() instanceof PatientLandingFragment);
        assertNotNull(device.activity.findViewById(R.id.relativelayout_general_registraion));
    }

    @Test
    public void generalReferralRefersThePersonToThePhcWithAFollowUpInThirtyDays() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Mohan", "M", 60);
        steps.openScreening("Mohan");
        device.click(R.id.care_area_general);
        device.click(R.id.general_referral);

        device.click(R.id.cancer_referral_yes);
        device.click(R.id.referral_save);
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 900 "
                + "and workflow_action_id = '3201' and attribute_id = 11", id));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, 30);
        // due_date is compared as yyyy-MM-dd text, so only the day has to match.
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and type = 'S' and due_date = ?",
                id, new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(due.getTime())));
        assertTrue(device.screen() instanceof PatientLandingFragment);
    }

    @Test
    public void summaryShowsEachDiseasesStatusReadingsDiagnosisAndTreatment() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Devi", "F", 58);
        DatabaseHelper db = device.activity.getDatabaseHelper();
        // A hypertension screening referred to the PHC, with the result the treatment side keeps on it.
        screening ht = steps.saveScreening(id, 500, "PHC Referred", "Suspected And Referred", new JSONObject()
                .put("diagnosis", "Stage 2 hypertension")
                .put("medicine", new org.json.JSONArray().put(new JSONObject().put("name", "Amlodipine 5 mg"))).toString(), new Date());
        // The reading gets the same individual and screening type 500 as ht and is linked to it
        // through setScreeningId; its data keeps the pressures under key "511".
        health_record reading = new health_record();
        reading.setId(UUID.randomUUID().toString());
        reading.setIndividualId(ht.getIndividualId());
        reading.setScreeningTypeId(500);
        reading.setHealthRecordTypeId(501);
        reading.setScreeningId(ht);
        reading.setCreatedTime(new Date());
        reading.setTxnTime(new Date());
        reading.setSubcenterId(ScreeningUtils.getSubcenter());
        reading.setData(new JSONObject().put("511", new JSONObject().put("systlc", "170").put("dystlc", "105")).toString());
        db.getHealthRecordDao().create(reading);

        steps.openScreening("Devi");
        device.click(R.id.care_area_summary);
        assertEquals("Suspected And Referred", device.text(R.id.summary_hypertension_patient_status));
        assertEquals("170", device.text(R.id.summary_hypertension_systolic));
        assertEquals("105", device.text(R.id.summary_hypertension_diastolic));
        assertEquals("•Stage 2 hypertension", device.text(R.id.summary_hypertension_diagnosis));
        assertEquals("•Amlodipine 5 mg", device.text(R.id.summary_hypertension_treatment));
    }

    @Test
    public void followUpVisitFromTheWorkplanNeedsItsDateAndReadingsAndCompletesTheFollowUp() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Usha", "F", 62);
        steps.examDone(id);
        screening ht = steps.saveScreening(id, 500, "Screening Completed", "At Risk", "0", new Date());
        String dueId = steps.dueFollowUp(ht, new Date());

        // The workplan's due row opens the patient on the follow-up visit.
        app.util2.ScreenNavigator.openDiseaseScreen(id, "Hypertension", dueId, "Follow-Up", "Visit", 0, -1);
        Driver.idle();
        device.click(R.id.followup_save);
        assertTrue(latestToast(), latestToast().contains(device.activity.getString(R.string.date)));

        steps.pickToday(R.id.followup_date_value);
        device.type(R.id.edittext_measurment_height, "155");
        device.type(R.id.edittext_measurment_weight, "58");
        device.type(R.id.edittext_measurment_blood_pressure_systolic, "150");
        device.type(R.id.edittext_measurment_blood_pressure_diastolic, "160");
        device.click(R.id.followup_save);
        assertEquals(0, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));

        device.type(R.id.edittext_measurment_blood_pressure_diastolic, "96");
        device.click(R.id.followup_save);
        assertEquals(1, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));
        JSONObject visit = new JSONObject(device.activity.getDatabaseHelper().getFollowUpDao()
                .queryRaw("select response from follow_up where id = ?", dueId).getFirstResult()[0]);
        assertEquals("150", visit.getString("systlc"));
        assertEquals("96", visit.getString("dystlc"));
        // Above 140/90 the screening is no longer counted as controlled.
        assertEquals(1, device.count("select count(*) from screening where id = ? and controlled = 0", ht.getId()));
    }

    @Test
    public void followUpVisitTakesTheDurationAndFrequencyOfAMedicineTheTreatmentGaveWithoutThem() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Shanti", "F", 61);
        steps.examDone(id);
        screening ht = steps.saveScreening(id, 500, "Screening Completed", "At Risk", new JSONObject()
                .put("medicine", new org.json.JSONArray().put(new JSONObject().put("name", "Amlodipine 5 mg"))).toString(), new Date());
        String dueId = steps.dueFollowUp(ht, new Date());

        app.util2.ScreenNavigator.openDiseaseScreen(id, "Hypertension", dueId, "Follow-Up", "Visit", 0, -1);
        Driver.idle();
        steps.pickToday(R.id.followup_date_value);
        device.type(R.id.edittext_measurment_height, "155");
        device.type(R.id.edittext_measurment_weight, "58");
        device.type(R.id.edittext_measurment_blood_pressure_systolic, "130");
        device.type(R.id.edittext_measurment_blood_pressure_diastolic, "85");
        View medicine = ((android.widget.LinearLayout) device.activity.findViewById(R.id.linearlayout_followup_rowholder)).getChildAt(0);
        EditText duration = medicine.findViewById(R.id.edittext_managment_duration);
        Spinner frequency = medicine.findViewById(R.id.spinner_managment_timing);
        assertTrue(duration.isEnabled() && frequency.isEnabled());
        duration.setText("30");
        frequency.setSelection(1);
        ((EditText) medicine.findViewById(R.id.medicine_quantity_given)).setText("30");
        device.click(R.id.followup_save);
        assertEquals(1, device.count("select count(*) from follow_up where id = ? and completed = 1", dueId));
    }

    @Test
    public void cervicalExaminationOfAPregnantWomanAsksBeforeViaWhichNeedsTheSitesOfAPositiveResult() throws Exception {
        String id = steps.cervicalExamination("Rekha", true);
        device.click(R.id.cancer_cervix_exam_frank_malignancy_no);
        device.click(R.id.cancer_cervix_exam_save);
        assertEquals(device.activity.getString(R.string.cancer_pregnant),
                String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) Driver.dialog()).getMessage()));
        Driver.press(AlertDialog.BUTTON_POSITIVE);  // VIA all the same

        device.click(R.id.cancer_cervix_exam_via_yes);
        device.click(R.id.cancer_visual_exam_save);
        assertTrue(latestToast(), latestToast().startsWith(device.activity.getString(R.string.cancer_patch)));
        // The match on the quoted key "313" in any health_record shows nothing was written by the
        // refused save.
        assertEquals(0, device.count("select count(*) from health_record where data like '%\"313\"%'"));

        device.click(R.id.patch_1);
        device.click(R.id.patch_1);  // unchecked again
        device.click(R.id.patch_3);
        device.click(R.id.cancer_visual_exam_save);
        JSONObject via = steps.record(id, 301, "313");
        assertEquals(1, via.getInt("via"));
        assertTrue(via.getString("via_details"), !via.getString("via_details").isEmpty());
        assertEquals("CPS3", via.getString("via_details"));
        // Then the referral.
        assertNotNull(device.activity.findViewById(R.id.cancer_referral_yes));
    }

    @Test
    public void cervicalExaminationFindingFrankMalignancyGoesStraightToReferral() throws Exception {
        steps.cervicalExamination("Sarita", false);
        device.click(R.id.cancer_cervix_exam_frank_malignancy_yes);
        device.click(R.id.cancer_cervix_exam_save);
        assertEquals(device.activity.getString(R.string.frank_malignancy_found), title());
        Driver.press(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(device.activity.findViewById(R.id.cancer_referral_yes));
        assertEquals(null, device.activity.findViewById(R.id.cancer_visual_exam_save));
    }

    @Test
    public void oralExaminationNeedsASiteForEachFindingAndSavesItThenOpensThePhotographs() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Gopal", "M", 55);
        steps.examDone(id);
        steps.openScreening("Gopal");
        steps.openSection(R.id.relativelayout_oral_screening);
        steps.answerOralSymptoms();

        for (int no : new int[]{R.id.radiogroup_oral_exam_lockedjaw_no, R.id.radiobutton_oral_exam_patch_white_no,
                R.id.radiobutton_oral_exam_patch_red_no, R.id.radiogroup_oral_exam_growth_no}) {
            device.click(no);
        }
        device.click(R.id.radiobutton_oral_exam_ulcer_yes);
        device.click(R.id.cancer_oral_exam_save);
        assertTrue(latestToast(), latestToast().startsWith(device.activity.getString(R.string.cancer_patch)));
        assertEquals(0, device.count("select count(*) from health_record where data like '%\"112\"%'"));

        device.click(R.id.mouth_patch_5);
        device.click(R.id.cancer_oral_exam_save);
        JSONObject exam = steps.record(id, 101, "112");
        assertTrue(exam.getBoolean("ulcer"));
        assertTrue(exam.getString("ulcer_details"), !exam.getString("ulcer_details").isEmpty());
        assertNull(device.activity.findViewById(R.id.cancer_oral_exam_save));
    }

    @Test
    public void breastSymptomsThenExaminationNeedingAPatchForALumpThenTheReferral() throws Exception {
        steps.loginAnm();
        String id = steps.enrol("Radha", "F", 44);
        steps.examDone(id);
        steps.openScreening("Radha");
        steps.openSection(R.id.relativelayout_breast_cancer);

        steps.answerBreastSymptoms();
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 200", id));
        assertEquals("1", steps.record(id, 902, "912").getString("mentalHealthScore"));

        for (int no : new int[]{R.id.radiogroup_breast_exam_nipple_retraction_no, R.id.radiogroup_breast_exam_ulcer_no,
                R.id.radiogroup_breast_exam_discharge_no, R.id.radiogroup_breast_exam_skin_dimpling_no, R.id.radio_sbe_no}) {
            device.click(no);
        }
        device.click(R.id.radiogroup_breast_exam_lump_yes);
        device.click(R.id.cancer_breast_exam_save);
        assertTrue(latestToast(), latestToast().startsWith(device.activity.getString(R.string.cancer_patch)));

        device.click(R.id.right_patch_1);
        device.click(R.id.right_patch_10);
        device.click(R.id.right_patch_1);  // unchecked again: R10 stays whole
        device.click(R.id.right_patch_2);
        device.click(R.id.cancer_breast_exam_save);
        JSONObject exam = steps.record(id, 201, "212");
        assertTrue(exam.getBoolean("lump"));
        assertTrue(exam.getString("lump_details"), !exam.getString("lump_details").isEmpty());
        // Leading commas are stripped before the comparison, so the test accepts a stored value
        // that begins with empty entries.
        assertEquals("R10,R2", exam.getString("lump_details").replaceAll("^,+", ""));
        assertNotNull(device.activity.findViewById(R.id.cancer_referral_yes));
    }
}
