/*
 * Drives the CHO's treatment tab end to end under Robolectric. Each test starts from a fresh
 * install with the CHO logged in and unlocked, and with one patient written straight into the
 * local database. The test opens the tab through the name search, fills vitals, medicine rows,
 * proofs and checkboxes, and presses save. Results are read back in two places: from local tables
 * through count and string, which always bind the patient field as their only parameter, and from
 * the test server after the options-menu sync. Most UI steps end in settle, so that queued
 * main-looper work such as layouts and spinner callbacks runs before the next assertion.
 */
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
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;


import app.util2.ScreeningUtils;
import start.Driver;
import sync.SyncInfo;
import sync.SyncManager;

/**
 * The CHO's treatment tab of the patient landing (role 25): the current medication from the
 * server, the medicines edited, the proofs, the vitals history and the save pushed by the sync.
 */
public class TreatmentJobsTest extends OnDevice {
    /**
     * Credentials passed to device.login in freshInstall; the vitals history row later shows this
     * user id at the end of its user column.
     */
    private static final String CHO = "cho01";
    private static final String CHO_MOBILE = "9876500003";

    /**
     * Id of the individual that enrolPatient creates; count and string bind it as their single
     * argument, so every SQL they run must hold exactly one placeholder.
     */
    private String patient;

    /**
     * The base setup runs first. The login and PIN unlock must come before enrolPatient, because
     * it reads the current user and subcentre from ScreeningUtils for its created and transaction
     * columns.
     */
    @Override
    public void freshInstall() throws Exception {
        super.freshInstall();
        device.login(CHO, CHO_MOBILE);
        device.loginWithPin();
        patient = enrolPatient();
    }

    @Test
    public void savingTheTreatmentWritesTheVisitAndTheNextSyncPushesIt() throws Exception {
        // The due follow-up is seeded before the tab opens, so the save has an open monthly
        // follow-up to complete; its id is checked after saving.
        String due = dueMonthlyFollowUp();
        openTreatmentTab();
        // Nothing was treated yet: the server has no current medication.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.no_medicines_text).getVisibility());
        fillHypertensionVisit();
        check(R.id.treatment_prescription_check);
        device.click(R.id.treatment_save_button);

        assertEquals(device.activity.getString(R.string.treatment_saved), ShadowToast.getTextOfLatestToast());
        // One screening of type 500 and one history row show that a single save happened; both are
        // filtered by the patient id bound in count.
        assertEquals(1, count("select count(*) from screening where individual_id = ? and screening_type_id = 500 and workflow_action_id = '3106'"));
        assertEquals(1, count("select count(*) from screening_history where individual_id = ? and workflow_action_id = '3106'"));
        // Examination, diagnosis and treatment of the disease, and one vitals record; each with its history.
        assertEquals(3, count("select count(*) from portal_health_record where individual_id = ? and screening_type_id = 500 and health_record_type_id in (946, 947, 948)"));
        assertEquals(1, count("select count(*) from portal_health_record where individual_id = ? and health_record_type_id = 949"));
        // Four history rows match the four records just counted: three for the condition and one
        // for the vitals.
        assertEquals(4, count("select count(*) from portal_health_record_history where individual_id = ?"));
        // The treatment record's data is JSON text checked by substring, so only the exact
        // key:value spelling matters. The quantity 60 comes from Telmisartan's 30 days at
        // frequency position 2 (30 × 2).
        String treatment = string("select data from portal_health_record where individual_id = ? and health_record_type_id = 948");
        assertTrue(treatment, treatment.contains("\"name\":\"Telmisartan 40 mg\"") && treatment.contains("\"quan\":60"));
        // The monthly follow-up due now is done; the next ones fall due in 30 days, for the CHO and the ASHA.
        assertEquals(1, device.count("select count(*) from follow_up where individual_id = ? and id = ? and completed = 1", patient, due));
        Calendar in30Days = Calendar.getInstance();
        in30Days.add(Calendar.DATE, 30);
        // The next due date is rebuilt in the yyyy-MM-dd text form the follow_up table holds, so
        // it can be compared by equality; the two rows are the M and M-ASHA follow-ups.
        String next = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(in30Days.getTime());
        assertEquals(2, device.count("select count(*) from follow_up where individual_id = ? and type in ('M', 'M-ASHA') and completed = 0 and due_date = ?", patient, next));

        // After the sync the server holds four history rows, one screening and three follow-ups:
        // the completed due one plus the two new ones.
        syncAndAwaitTheTreatment();
        assertEquals(4, Driver.server.sync.rows(patient, "portal_health_record_history").size());
        assertEquals(1, Driver.server.sync.rows(patient, "screening").size());
        assertEquals(3, Driver.server.sync.rows(patient, "follow_up").size());
    }

    @Test
    public void theNextVisitShowsTheSyncedMedicinesAndTheLastVitals() throws Exception {
        openTreatmentTab();
        fillHypertensionVisit();
        // Diabetes too, in the same visit: its own treatment record.
        check(R.id.treatment_diabetes_check);
        // Thirty days at frequency position 2 give a quantity of 60 for this row, as with
        // Telmisartan.
        addMedicine(2, "Metformin 500 mg", "30", 2);
        check(R.id.treatment_prescription_check);
        device.click(R.id.treatment_save_button);
        syncAndAwaitTheTreatment();

        // Going to another tab and back rebuilds the treatment tab so it fetches the synced
        // medication; the helper waits until the prescribed list has rows.
        reopenTreatmentTab();
        // Three current medicines: the two hypertension rows plus Metformin; the title repeats the
        // count in parentheses.
        assertEquals(3, rows(R.id.prescribed_recycler_view));
        assertEquals("Current medications (3)", device.text(R.id.current_medications_title));
        StringBuilder names = new StringBuilder();
        View first = null;
        // Row order from the server is not asserted, so the loop collects every name and keeps the
        // row whose name starts with Amlodipine. If no row matches, first stays null and the cast
        // below fails.
        for (int i = 0; i < 3; i++) {
            View row = list(R.id.prescribed_recycler_view).getChildAt(i);
            String name = text(row, R.id.medicine_auto_complete);
            names.append(name).append(';');
            first = name.startsWith("Amlodipine") ? row : first;
        }
        assertTrue(names.toString(), names.toString().contains("Metformin 500 mg;") && names.toString().contains("Telmisartan 40 mg;"));
        assertEquals("Amlodipine 5 mg", ((TextView) first.findViewById(R.id.medicine_auto_complete)).getText().toString());
        // Amlodipine was entered for 10 days at frequency position 1, so its days and quantity are
        // both 10 (10 × 1).
        assertEquals("10", ((TextView) first.findViewById(R.id.duration_et)).getText().toString());
        assertEquals("10", ((TextView) first.findViewById(R.id.quant_used_et)).getText().toString());
        // A prescribed medicine keeps its condition.
        assertFalse(first.findViewById(R.id.condition_spinner).isEnabled());

        device.click(R.id.treatment_history_button);
        DialogFragment history = historyDialog();
        // The dialog fills its list asynchronously; the test waits for exactly one row, the vitals
        // saved by this visit.
        Driver.await("the vitals history", () -> history.requireView().<RecyclerView>findViewById(R.id.historyList).getChildCount() == 1);
        View row = history.requireView().<RecyclerView>findViewById(R.id.historyList).getChildAt(0);
        // Each value carries a trailing space as the row shows it; the pulse and RBS come from
        // fillHypertensionVisit.
        assertEquals("150/95 ", text(row, R.id.bp_value_text));
        assertEquals("80 ", text(row, R.id.pulse_value_text));
        assertEquals("180 ", text(row, R.id.rbs_value_text));
        assertEquals("10-cho01", text(row, R.id.user_id_text));
        // Today's date, in the same yyyy-MM-dd form, since the visit was saved during this run.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()), text(row, R.id.date_text));
        assertEquals(View.GONE, history.requireView().findViewById(R.id.noHistoryText).getVisibility());
    }

    @Test
    public void offlineTheTabStartsWithoutMedicinesAndTheHistoryTellsItCannotBeFetched() throws Exception {
        // Clearing the active network info makes the device look offline before the tab opens, so
        // neither the medication fetch nor the history fetch gets an answer.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        openTreatmentTab();
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.no_medicines_text).getVisibility());
        // Without an answer the title carries no count; compare the "(3)" of the synced case.
        assertEquals("Current medications", device.text(R.id.current_medications_title));

        device.click(R.id.treatment_history_button);
        DialogFragment history = historyDialog();
        assertEquals(View.VISIBLE, history.requireView().findViewById(R.id.noNetworkText).getVisibility());
        assertEquals(0, history.requireView().<RecyclerView>findViewById(R.id.historyList).getChildCount());
    }

    @Test
    public void aMedicineRowTakesItsQuantityFromDaysAndFrequencyAndAnIncompleteRowIsRefused() throws Exception {
        openTreatmentTab();
        check(R.id.treatment_hypertension_check);
        device.click(R.id.add_medicine_button);
        // The new empty row is the only child of the medicine list.
        View row = list(R.id.medicine_recycler_view).getChildAt(0);
        // The empty row blocks a second one and is marked.
        device.click(R.id.add_medicine_button);
        assertEquals(1, list(R.id.medicine_recycler_view).getChildCount());
        assertTrue(marked(row.findViewById(R.id.condition_spinner)));
        assertTrue(marked(row.findViewById(R.id.medicine_auto_complete)));
        assertTrue(marked(row.findViewById(R.id.duration_et)));
        assertTrue(marked(row.findViewById(R.id.freq_spinner)));

        ((EditText) row.findViewById(R.id.duration_et)).setText("10");
        ((Spinner) row.findViewById(R.id.freq_spinner)).setSelection(3);
        settle();
        assertEquals("30", ((EditText) row.findViewById(R.id.quant_used_et)).getText().toString());
        ((EditText) row.findViewById(R.id.duration_et)).setText("7");
        assertEquals("21", ((EditText) row.findViewById(R.id.quant_used_et)).getText().toString());

        // Without a name and a condition the row stays incomplete: nothing is saved.
        device.type(R.id.treatment_systolic_et, "150");
        device.type(R.id.treatment_diastolic_et, "95");
        check(R.id.treatment_prescription_check);
        check(R.id.treatment_declaration_check);
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_fill_medicine_rows), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select count(*) from screening where individual_id = ?"));

        // The delete icon removes the row; unchecking the condition drops its new medicines.
        row.findViewById(R.id.delete_iv).performClick();
        assertEquals(0, list(R.id.medicine_recycler_view).getChildCount());
        addMedicine(1, "Amlodipine 5 mg", "10", 1);
        assertEquals(1, list(R.id.medicine_recycler_view).getChildCount());
        ((CheckBox) device.activity.findViewById(R.id.treatment_hypertension_check)).setChecked(false);
        assertEquals(0, list(R.id.medicine_recycler_view).getChildCount());
    }

    @Test
    public void proofsAreAttachedAndDeletedAndTheSavedOnesJoinTheTreatment() throws Exception {
        openTreatmentTab();
        // Each attach adds one row to tele_consult_proofs at once, before any save.
        attach("prescription.pdf", "first page");
        attach("report.jpg", "second page");
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.treatment_file_upload_text).getVisibility());
        assertEquals(2, count("select count(*) from tele_consult_proofs where individual_id = ?"));
        // file_content holds the file's bytes encoded with the standard Base64 encoder; getBytes
        // uses the platform charset, as attach did when it wrote the file.
        assertEquals(Base64.getEncoder().encodeToString("first page".getBytes()),
                string("select file_content from tele_consult_proofs where individual_id = ? and file_name = 'prescription.pdf'"));
        RecyclerView files = list(R.id.treatment_uploaded_files);
        assertEquals("prescription.pdf", text(files.getChildAt(0), R.id.file_name_text));

        // Removing a file deletes both its list row and its stored proof.
        files.getChildAt(0).findViewById(R.id.remove_file_button).performClick();
        assertEquals(1, list(R.id.treatment_uploaded_files).getChildCount());
        assertEquals(0, count("select count(*) from tele_consult_proofs where individual_id = ? and file_name = 'prescription.pdf'"));

        // No medicine rows are added, so the prescription box can stay unchecked and the save
        // still succeeds.
        check(R.id.treatment_hypertension_check);
        device.type(R.id.treatment_systolic_et, "130");
        device.type(R.id.treatment_diastolic_et, "85");
        check(R.id.treatment_declaration_check);
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_saved), ShadowToast.getTextOfLatestToast());
        // The remaining proof is tied to the saved treatment: its encounter_ids equals the
        // treatment record's encounter_id. string reads only the first row, and only one proof is
        // left.
        assertEquals(string("select encounter_id from portal_health_record where individual_id = ? and health_record_type_id = 948"),
                string("select encounter_ids from tele_consult_proofs where individual_id = ?"));
    }

    @Test
    public void theSaveRefusesAMissingConditionBloodPressurePrescriptionOrDeclaration() throws Exception {
        openTreatmentTab();
        // Checks run in order. With no condition checked, the save stops at the first check and
        // shows a toast.
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_select_condition_first), ShadowToast.getTextOfLatestToast());

        check(R.id.treatment_hypertension_check);
        // With a condition checked but no systolic value, the error goes on the field itself
        // rather than in a toast.
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_value_required),
                ((EditText) device.activity.findViewById(R.id.treatment_systolic_et)).getError().toString());

        // A new medicine of a condition not under treatment needs a prescription.
        device.type(R.id.treatment_systolic_et, "150");
        device.type(R.id.treatment_diastolic_et, "95");
        addMedicine(1, "Amlodipine 5 mg", "10", 1);
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_prescription_needed), ShadowToast.getTextOfLatestToast());

        // With the prescription confirmed, only the declaration is still missing; nothing has been
        // written after four refused saves.
        check(R.id.treatment_prescription_check);
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_declaration_needed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select count(*) from screening where individual_id = ?"));
        assertEquals(0, count("select count(*) from portal_health_record where individual_id = ?"));
    }

    @Test
    public void underTreatmentANewMedicineNeedsNoPrescriptionButAChangedPrescribedOneDoes() throws Exception {
        openTreatmentTab();
        fillHypertensionVisit();
        check(R.id.treatment_prescription_check);
        device.click(R.id.treatment_save_button);
        // The first visit is saved and synced, so the condition is under treatment when the tab is
        // built again.
        syncAndAwaitTheTreatment();

        reopenTreatmentTab();
        check(R.id.treatment_hypertension_check);
        device.type(R.id.treatment_systolic_et, "140");
        device.type(R.id.treatment_diastolic_et, "90");
        check(R.id.treatment_declaration_check);
        // Changing the days of a prescribed medicine makes it a changed prescription, which the
        // save refuses without the prescription box.
        EditText days = list(R.id.prescribed_recycler_view).getChildAt(0).findViewById(R.id.duration_et);
        days.setText("20");
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_prescription_needed), ShadowToast.getTextOfLatestToast());
        // Only the first visit's history row exists, so the refused save wrote nothing.
        assertEquals(1, count("select count(*) from screening_history where individual_id = ?"));

        // With the days back at 10 the prescribed row is unchanged. The added medicine is new
        // under an existing treatment, so the save passes without the prescription box.
        days.setText("10");
        addMedicine(1, "Hydrochlorothiazide 12.5 mg", "30", 1);
        device.click(R.id.treatment_save_button);
        assertEquals(device.activity.getString(R.string.treatment_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(2, count("select count(*) from screening_history where individual_id = ?"));
        assertTrue(string("select data from portal_health_record where individual_id = ? and health_record_type_id = 948")
                .contains("Hydrochlorothiazide 12.5 mg"));
    }

    private int count(String sql) {
        // The patient id is bound as the single parameter of sql.
        return device.count(sql, patient);
    }

    private String string(String sql) {
        // Opens a fresh DatabaseHelper on the activity for every call. The assertion fails when
        // the query returns no row, and the value is the first column of the first row. The cursor
        // is closed even when that assertion fails.
        android.database.Cursor c = new DatabaseHelper(device.activity).getWritableDb().rawQuery(sql, new String[]{patient});
        try {
            assertTrue(sql, c.moveToFirst());
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** Hypertension with today's BP, pulse and RBS, two new medicines, the doctor and the declaration. */
    private void fillHypertensionVisit() {
        check(R.id.treatment_hypertension_check);
        device.type(R.id.treatment_systolic_et, "150");
        device.type(R.id.treatment_diastolic_et, "95");
        device.type(R.id.treatment_pulse_et, "80");
        device.type(R.id.treatment_rbs_et, "180");
        // Quantities follow days × frequency position: Amlodipine 10 × 1 = 10 and Telmisartan 30 ×
        // 2 = 60.
        addMedicine(1, "Amlodipine 5 mg", "10", 1);
        addMedicine(1, "Telmisartan 40 mg", "30", 2);
        device.type(R.id.treatment_doctor_et, "Dr. Rao");
        check(R.id.treatment_declaration_check);
    }

    /** The sync of the options menu, until the server has the treatment's portal records (four for one condition). */
    private void syncAndAwaitTheTreatment() throws Exception {
        device.menu(R.id.menu_sync);
        // Waits for the server's records first, then for the success message, since the records
        // can land before the sync dialog reports its end.
        Driver.await("the treatment on the server", () -> Driver.server.sync.rows(patient, "portal_health_record").size() >= 4);
        String success = device.activity.getString(R.string.sync_success);
        // The message view must be present and show sync_success; any other message keeps the wait
        // going.
        Driver.await("the sync's end", () -> Driver.dialog() != null && Driver.dialog().isShowing()
                && Driver.dialog().findViewById(R.id.cphm_gen_message_value) != null
                && success.equals(((TextView) Driver.dialog().findViewById(R.id.cphm_gen_message_value)).getText().toString()));
        // Closes the message dialog and settles before the next step touches the activity.
        Driver.dialog().findViewById(R.id.button_cphm_gen_message).performClick();
        settle();
    }

    /** Another tab and back: the treatment tab is built again and fetches the current medication. */
    private void reopenTreatmentTab() throws Exception {
        device.click(R.id.care_area_profile);
        device.click(R.id.care_area_add_treatment);
        settle();
        // rows gives -1 while the list is absent and 0 while it is empty, so > 0 waits for the
        // fetched medicines themselves.
        Driver.await("the current medication", () -> rows(R.id.prescribed_recycler_view) > 0);
    }

    private DialogFragment historyDialog() {
        settle();
        // The history dialog is found by its fragment tag; the assertion fails if the button did
        // not show it.
        DialogFragment dialog = (DialogFragment) device.activity.getSupportFragmentManager().findFragmentByTag("vitals_history");
        assertNotNull(dialog);
        return dialog;
    }

    /** Picks a file for the upload as the system's file chooser returns it. */
    private void attach(String name, String content) throws Exception {
        device.click(R.id.treatment_upload_button);
        // Takes the intent the upload button started for a result and answers it with OK and a
        // file Uri. The Uri points at a real cache file holding the content, as a system chooser
        // would return it.
        Intent chooser = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        shadowOf(device.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    private boolean marked(View field) {
        // The same ConstantState means the background was inflated from the error selector;
        // drawables from one resource share it, so identity is a valid check.
        return field.getBackground().getConstantState()
                == device.activity.getDrawable(R.drawable.textfield_selector_error).getConstantState();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for a while, so that layouts and spinner selections happen. */
    private static void settle() {
        // Advances the main looper's clock by 50 ms and runs what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private void check(int id) {
        ((CheckBox) device.activity.findViewById(id)).setChecked(true);
        settle();
    }

    /** The rows a list shows; -1 while the list itself is not there (a row of its parent list not laid out). */
    private int rows(int id) {
        RecyclerView list = list(id);
        return list == null ? -1 : list.getChildCount();
    }

    private RecyclerView list(int id) {
        // Settles first so the lookup sees the current layout; returns null when the list is not
        // in it.
        settle();
        return device.activity.findViewById(id);
    }

    /** Adds a new medicine row and fills it: condition position, name, days and frequency position. */
    private void addMedicine(int condition, String name, String days, int frequency) {
        device.click(R.id.add_medicine_button);
        RecyclerView rows = list(R.id.medicine_recycler_view);
        // The row just added is taken as the last child, which holds while the list lays out every
        // row.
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
        // The search runs asynchronously; the wait needs the search screen with exactly one
        // result, the enrolled patient.
        Driver.await("the search result", () -> device.screen() instanceof IndividualSearchFragment
                && list(R.id.recyclerIndividuals).getChildCount() == 1);
        // Tapping the photo of the result opens the patient landing.
        list(R.id.recyclerIndividuals).getChildAt(0).findViewById(R.id.search_indv_photo).performClick();
        settle();
        assertTrue(String.valueOf(device.screen()), device.screen() instanceof PatientLandingFragment);
        // The add-treatment area must be visible to the CHO for the tab button below to be
        // reachable.
        assertEquals(View.VISIBLE, device.activity.findViewById(R.id.add_treatment_layout).getVisibility());
        device.click(R.id.care_area_add_treatment);
        settle();
        assertNotNull(device.activity.findViewById(R.id.treatment_save_button));
        // rows stays -1 until the medicine list is in the layout, so this waits for the list to
        // appear, not for any rows.
        Driver.await("the current medication's answer", () -> rows(R.id.medicine_recycler_view) >= 0);
    }

    /** The family, individual and id_mgmt rows of a new enrolment in village 6001, as enrolment writes them. */
    private String enrolPatient() throws Exception {
        // Writes the family, the individual and its id_mgmt row through the helper's DAOs. Each
        // row takes its transaction numbers from SyncManager.getSyncInfo for its table and the
        // same new individual id.
        DatabaseHelper helper = MainActivity.getInstance2().getDatabaseHelper();
        String user = ScreeningUtils.getCurrentUser().getId();
        // Random, so each fresh install enrols a distinct id.
        String id = "IND-" + UUID.randomUUID();
        family home = new family();
        home.setId(UUID.randomUUID().toString());
        // Village 6001 must already exist in the local database; get(0) throws otherwise.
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
        // A fixed date of birth; the hour fields keep the current clock's values.
        born.set(1970, Calendar.MARCH, 4);
        person.setDateOfBirth(born.getTime());
        person.setMobileNumber("9876543210");
        // The individual refers to the family object created above, so the family row must be
        // written first.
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
        // The id row refers to the individual created above, so it must be written after the
        // individual.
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
        // Needs the patient field set by enrolPatient, since it looks the individual up by that id
        // and get(0) throws if it is missing.
        DatabaseHelper helper = MainActivity.getInstance2().getDatabaseHelper();
        String id = UUID.randomUUID().toString();
        follow_up due = new follow_up();
        due.setId(id);
        due.setIndividualId(helper.getIndividualDao().queryForEq("id", patient).get(0));
        due.setType("M");
        due.setDiseaseTypeId("500");
        due.setActive(true);
        due.setCompleted(false);
        // Due today in yyyy-MM-dd text, the form the first test also uses for the next due date.
        due.setDueDate(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date()));
        due.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        due.setCreatedTime(new Date());
        due.setTxnTime(new Date());
        due.setSubcenterId(ScreeningUtils.getSubcenter());
        // The transaction numbers are keyed by the patient's id, like those of the enrolment rows.
        SyncInfo txn = SyncManager.getInstance().getSyncInfo("follow_up", 0, patient);
        due.setGlobalTxnNum(txn.getGlobalTxnNum());
        due.setIndvTxnNum(txn.getIndvTxnNum());
        helper.getFollowUpDao().createOrUpdate(due);
        return id;
    }
}
