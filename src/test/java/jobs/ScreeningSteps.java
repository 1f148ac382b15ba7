/*
 * Provides the shared steps of the screening job tests: logging the ANM in, writing the rows that
 * enrolment and the screening forms would write, and driving the screening landing through its
 * widgets. Every step works through one Driver, and the rows are written straight through the
 * activity's DatabaseHelper DAOs, so a test can set up a person's history without filling in each
 * form. The rows need the current user and subcentre from ScreeningUtils, so loginAnm must run
 * before enrol, writeRecord or saveScreening. The usual order is login, enrol, any prior records,
 * openScreening, and then openSection and the answer steps.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import app.help.PatientLandingFragment;
import app.util2.ScreeningUtils;

import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.id_mgmt;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import start.Driver;

/** The steps the screening job tests share: an enrolled person, the screening landing (5), its records. */
final class ScreeningSteps {
    /**
     * The one driver every step uses; it holds the current activity, whose database and views the
     * steps read and write.
     */
    private final Driver device;

    ScreeningSteps(Driver device) {
        this.device = device;
    }

    /** The ANM registered on this device, logged in again with the PIN (landing 1). */
    void loginAnm() throws Exception {
        device.login(Driver.ANM, Driver.ANM_MOBILE);
        device.loginWithPin();
    }

    /** Writes a family and its member as individual enrolment (54) does, with the enrolment id (57). */
    String enrol(String name, String gender, int age) {
        // The village with id "6001" must already be in the database, because get(0) on an empty
        // result throws.
        DatabaseHelper db = device.activity.getDatabaseHelper();
        // The logged-in user's id goes on the created and transaction fields of all three rows, so
        // enrol only works after a login.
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
        // The birth date is set back the given years plus ten days, so the whole-year age is
        // exactly the given age. For example, age 35 gives a birth date 35 years and 10 days ago,
        // which is still 35 even if today's date would have been the birthday.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -age);
        born.add(Calendar.DAY_OF_YEAR, -10);
        person.setDateOfBirth(born.getTime());
        person.setHead(true);
        // The additional details start as an empty JSON object rather than null.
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
        // The id number is "T-" plus the name, so each test name gives a distinct id.
        uid.setIdNo("T-" + name);
        uid.setSubcenterId(ScreeningUtils.getSubcenter());
        uid.setCreatedUser(user);
        uid.setCreatedTime(new Date());
        uid.setTxnTime(new Date());
        db.getIdMgmtDao().create(uid);
        // The returned id is the key that writeRecord, saveScreening and the other steps look the
        // person up by.
        return person.getId();
    }

    /** From the landing (1): searches the name and presses the row's screening button, opening 5 on its screening tab. */
    void openScreening(String name) throws Exception {
        // The name is typed into the landing's search field, so it must be long enough to pass the
        // landing's minimum-length check.
        device.type(R.id.search_cphmId, name);
        device.click(R.id.search);
        // The search result fills in through the looper, so the step waits until the list has at
        // least one row.
        Driver.await("the search result", () -> {
            RecyclerView list = device.activity.findViewById(R.id.recyclerIndividuals);
            return list != null && list.getChildCount() > 0;
        });
        // The list is looked up again outside the lambda, and the first row is pressed, so the
        // enrolled name must be unique among the matches.
        RecyclerView list = device.activity.findViewById(R.id.recyclerIndividuals);
        list.getChildAt(0).findViewById(R.id.search_result_screening).performClick();
        // Idling lets the fragment transaction started by the press finish before the screen type
        // is checked.
        Driver.idle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
    }

    /** Opens a section of the screening landing, which the user can press only once it is enabled. */
    void openSection(int sectionId) {
        // performClick fires even on a disabled view, so this assertion keeps a test from opening
        // a section the user could not press.
        assertTrue(device.activity.findViewById(sectionId).isEnabled());
        device.click(sectionId);
    }

    /**
     * Selects a spinner position as a user pick would, then idles so the selection callback, which
     * Android posts to the main looper, has run before the next step.
     */
    void select(int spinnerId, int position) {
        Spinner spinner = device.activity.findViewById(spinnerId);
        spinner.setSelection(position);
        Driver.idle();
    }

    /**
     * Reads the data JSON of the individual's health record of the given type and returns one
     * named section of it. The query has no ordering, so with several records of that type it
     * takes whichever row comes first. If there is no such record, the first result is null and
     * indexing it fails.
     */
    JSONObject record(String individualId, int type, String section) throws Exception {
        String data = device.activity.getDatabaseHelper().getHealthRecordDao().queryRaw("select data from health_record "
                + "where individual_id = ? and health_record_type_id = ?", individualId, String.valueOf(type)).getFirstResult()[0];
        return new JSONObject(data).getJSONObject(section);
    }

    /** Writes a health record of the individual as the screening forms write theirs. */
    void writeRecord(String individualId, int type, JSONObject data) {
        DatabaseHelper db = device.activity.getDatabaseHelper();
        health_record record = new health_record();
        record.setId(UUID.randomUUID().toString());
        record.setIndividualId(db.getIndividualDao().queryForEq("id", individualId).get(0));
        // Every record written here carries the "General" screening type, whatever health record
        // type is passed.
        record.setScreeningTypeId(ScreeningUtils.diseaseCodes.get("General"));
        record.setHealthRecordTypeId(type);
        record.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        record.setCreatedTime(new Date());
        record.setTxnTime(new Date());
        record.setSubcenterId(ScreeningUtils.getSubcenter());
        record.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        // The whole JSON object is stored as text, in the shape that record() parses back.
        record.setData(data.toString());
        db.getHealthRecordDao().create(record);
    }

    /** CBAC done (901 and the 902 part-B record, with another section beside "912"). */
    void cbacDone(String individualId) throws Exception {
        // The scores are stored as strings, not numbers.
        writeRecord(individualId, 901, new JSONObject().put("911", new JSONObject().put("score", "3")));
        writeRecord(individualId, 902, new JSONObject()
                .put("912", new JSONObject().put("mentalHealthScore", "1").put("tb", false).put("toneofvoice", false))
                .put("916", new JSONObject().put("kept", true)));
    }

    /** CBAC and the personal examination (904) done: the disease screenings are open. */
    void examDone(String individualId) throws Exception {
        cbacDone(individualId);
        // A height of 160 and a weight of 60 are the only examination values written.
        writeRecord(individualId, 904, new JSONObject().put("914", new JSONObject().put("height", "160").put("weight", "60")));
    }

    /** A screening as the screening forms save it, on the given day, with the result the treatment side keeps on it. */
    screening saveScreening(String individualId, int type, String action, String status, String result, Date day) {
        // The workflow action and status are looked up by name in the ScreeningUtils tables, so
        // the names passed must be keys those tables hold.
        DatabaseHelper db = device.activity.getDatabaseHelper();
        screening done = new screening();
        done.setId(UUID.randomUUID().toString());
        done.setIndividualId(db.getIndividualDao().queryForEq("id", individualId).get(0));
        done.setScreeningTypeId(type);
        done.setWorkflowActionId(ScreeningUtils.workflowActions.get(action));
        done.setAttributeId(ScreeningUtils.statusCodes.get(status));
        // The result text is stored in the attribute history field.
        done.setAttributeHistory(result);
        // The given day is used for the screened, created and transaction times alike, so a test
        // can place a screening in the past.
        done.setScreenedDate(day);
        done.setCreatedTime(day);
        done.setTxnTime(day);
        done.setSubcenterId(ScreeningUtils.getSubcenter());
        db.getScreeningDao().create(done);
        return done;
    }

    /** The screening's routine follow-up ("R"), due today, written on the given day; returns its id. */
    String dueFollowUp(screening of, Date written) {
        // The id is generated first so it can be returned to the test after the row is created.
        String id = UUID.randomUUID().toString();
        follow_up due = new follow_up();
        due.setId(id);
        // The follow-up points at the same individual and screening as the given screening, and
        // takes the screening's type as its disease type, in text form.
        due.setIndividualId(of.getIndividualId());
        due.setScreeningId(of);
        due.setDiseaseTypeId(String.valueOf(of.getScreeningTypeId()));
        due.setType("R");
        due.setActive(true);
        // The due date is today's date in yyyy-MM-dd form. It is formatted in the English locale
        // so the text does not depend on the default locale, which the language test changes.
        due.setDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        due.setCreatedTime(written);
        due.setTxnTime(written);
        due.setSubcenterId(ScreeningUtils.getSubcenter());
        device.activity.getDatabaseHelper().getFollowUpDao().create(due);
        return id;
    }

    /** A woman due for cervical screening by a VIA-trained worker, through the symptoms step to the examination. */
    String cervicalExamination(String name, boolean pregnant) throws Exception {
        // The order matters here: login supplies the user and subcentre for enrol, and the CBAC
        // and examination records must exist before the screening landing opens.
        loginAnm();
        String id = enrol(name, "F", 35);
        examDone(id);
        // The 905 record carries the pregnancy answer in its "915" section.
        writeRecord(id, 905, new JSONObject().put("915", new JSONObject().put("prgnt", pregnant)));
        // The VIA-trained flag is set before the landing opens.
        app.util2.SessionPrefs.setBooleanPreference("isVIATrained", true);
        openScreening(name);
        openSection(R.id.relativelayout_cervical_cancer);
        pickToday(R.id.cervix_symptom_visit_date_input);
        device.click(R.id.cervix_symptoms_related_symptoms_no);
        device.click(R.id.cancer_cervix_symptoms_save);
        // Saving the symptoms step alone creates exactly one screening of type 300 for the person,
        // which this assertion checks before the examination is answered.
        assertEquals(1, device.count("select count(*) from screening where individual_id = ? and screening_type_id = 300", id));
        // Every examination finding is answered no; the step returns without saving, so the caller
        // chooses the save.
        for (int no : new int[]{R.id.cancer_cervix_exam_polyp_no, R.id.cancer_cervix_exam_ectopy_no,
                R.id.cancer_cervix_exam_hypertrophy_no, R.id.cancer_cervix_exam_bleeds_no, R.id.cancer_cervix_exam_unhealthy_cervix_no,
                R.id.cancer_cervix_exam_suspicious_no, R.id.cancer_cervix_exam_prolapse_no, R.id.cancer_cervix_exam_discharge_no}) {
            device.click(no);
        }
        return id;
    }

    /** Oral symptoms: change of voice only, on today's visit. */
    void answerOralSymptoms() {
        pickToday(R.id.oral_symptom_visit_date_input);
        // Mouth issues must be answered yes before the change-of-voice answer applies; all the
        // other oral questions are answered no.
        device.click(R.id.mouth_issues_yes);
        device.click(R.id.chage_voice_yes);
        device.click(R.id.difficulty_open_mouth_no);
        device.click(R.id.sour_ulcer_no);
        device.click(R.id.white_red_patch_no);
        device.click(R.id.spicy_food_no);
        device.click(R.id.oral_symptoms_save);
    }

    /** Breast symptoms: a lump only, on today's visit. */
    void answerBreastSymptoms() {
        pickToday(R.id.breast_symptom_visit_date_input);
        // Related symptoms are answered yes so the lump question applies; all the other breast
        // questions in the loop are answered no.
        device.click(R.id.related_symptoms_yes);
        device.click(R.id.lump_yes);
        for (int no : new int[]{R.id.size_change_no, R.id.chage_shape_no, R.id.discharge_no, R.id.constant_pain_no,
                R.id.retraction_nipple_no, R.id.puckering_no, R.id.swelling_no, R.id.redness_no, R.id.erosion_no}) {
            device.click(no);
        }
        device.click(R.id.cancer_breast_symptoms_save);
    }

    /** Picks today in the date picker the field opens. */
    void pickToday(int fieldId) {
        // The click opens a date picker whose preset date is today, and the positive button
        // accepts it unchanged.
        device.click(fieldId);
        Driver.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** Lets the save buttons' double-click guard (3 whole seconds of the wall clock) pass before the next press. */
    static void waitPastDoubleClick() throws InterruptedException {
        // Sleeping 4000 ms leaves a full second beyond the 3-second guard. Real wall-clock time is
        // used because the guard reads the wall clock, not the looper's clock.
        Thread.sleep(4000);
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so comparisons fail on the value
     * instead of throwing.
     */
    static String latestToast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * The current dialog must be an AlertDialog, or the cast throws. Its title is read through the
     * Robolectric shadow.
     */
    static String title() {
        return String.valueOf(shadowOf((AlertDialog) Driver.dialog()).getTitle());
    }
}
