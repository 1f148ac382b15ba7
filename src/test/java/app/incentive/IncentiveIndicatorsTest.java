/*
 * Robolectric tests of the incentive queries and calculators. The first test opens the main
 * activity to reach its writable database and seeds a state, a district, two subcenters, users,
 * individuals, screenings and follow-ups through the helper methods. It then checks the monthly
 * counts, indicator colours, role counts, amount shares and start month against those rows. The
 * second test needs no database and checks the validators, percentages and grades on their own.
 * Dates come from the current clock, so the rows for this month and last month fall where the
 * assertions expect on any run date.
 */
package app.incentive;

import static org.junit.Assert.assertEquals;

import app.metrics.PercentageCalculator;
import app.model.CodeEntry;
import app.util.DateUtils;
import app.util2.ScreeningUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules the incentive tabs rest on: the NCD indicators from a month's screenings and follow-ups,
 * the colour of an entered percentage, the amount split between ANM, ASHA and MLHP, and the checks
 * of an entered numerator and denominator.
 */
@RunWith(RobolectricTestRunner.class)
public class IncentiveIndicatorsTest {
    /**
     * The pattern of every date the helpers write; one string serves as screened, created, due and
     * transaction time.
     */
    private static final String NOW = "yyyy-MM-dd HH:mm:ss";
    /**
     * Assigned in the first test; the helpers write through it, so only that test can call them.
     */
    private SQLiteDatabase db;

    /**
     * Every individual lives in subcenter 12; only the id and indState vary.
     */
    private void individual(String id, int indState) {
        db.execSQL("insert into individual (id, name, surname, gender_id, date_of_birth, subcenter_id, ind_state, "
                + "txn_time, global_txn_num, indv_txn_num) values (?, 'Asha', 'Devi', '2', '1970-01-01', '12', ?, "
                + "'2026-01-01', 1, 1)", new Object[]{id, indState});
    }

    /** A screening as the form leaves it: the screening row and its history row of workflow action. */
    private void screening(String id, String individualId, int type, int action, String date) {
        db.execSQL("insert into screening (id, individual_id, subcenter_id, screening_type_id, screened_date, txn_time, "
                + "global_txn_num, indv_txn_num) values (?, ?, '12', ?, ?, ?, 1, 1)",
                new Object[]{id, individualId, type, date, date});
        // The history row's id is the screening id plus "H", and the workflow action is stored
        // only in this row.
        db.execSQL("insert into screening_history (id, screening_id, individual_id, subcenter_id, screening_type_id, "
                + "workflow_action_id, created_time, screened_date, txn_time, global_txn_num, indv_txn_num) "
                + "values (?, ?, ?, '12', ?, ?, ?, ?, ?, 1, 1)",
                new Object[]{id + "H", id, individualId, type, action, date, date, date});
    }

    /**
     * Each follow-up has type 'M' and uses its due date as its transaction time; completed is 1 or
     * 0.
     */
    private void followUp(String id, String individualId, int disease, int completed, String due) {
        db.execSQL("insert into follow_up (id, individual_id, subcenter_id, type, disease_type_id, completed, due_date, "
                + "txn_time, global_txn_num, indv_txn_num) values (?, ?, '12', 'M', ?, ?, ?, ?, 1, 1)",
                new Object[]{id, individualId, disease, completed, due, due});
    }

    @Test
    public void ncdIndicatorsColoursAndSharesFollowTheMonthsRows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = activity.getDatabaseHelper().getWritableDb();
        // State 7 matches the id of the second configuration row inserted further down.
        db.execSQL("insert into state (id) values ('7')");
        db.execSQL("insert into district (id, state_id, name) values ('3', '7', 'Sitapur')");
        db.execSQL("insert into subcenter (id, phc_id, name) values ('12', 'P1', 'Rampur SC')");
        db.execSQL("insert into subcenter (id, phc_id, name) values ('13', 'P1', 'Kheri SC')");
        // Each row is an id, a subcenter and a role id. Subcenter 12 holds one role 4, two role 9
        // and one role 25, while U5 sits in subcenter 13.
        String[][] users = {{"U1", "12", "4"}, {"U2", "12", "9"}, {"U3", "12", "9"}, {"U4", "12", "25"},
                {"U5", "13", "9"}};
        for (String[] user : users) {
            db.execSQL("insert into lc_user (id, subcenter_id, district_id, user_role_id) values (?, ?, '3', ?)", user);
        }
        ScreeningUtils.switchActiveUser("U1");

        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get the month number the queries take.
        int month = today.get(Calendar.MONTH) + 1;
        String now = new SimpleDateFormat(NOW, Locale.ENGLISH).format(today.getTime());
        Calendar before = Calendar.getInstance();
        // Subtracting a month also rolls the year back in January, so lastMonth is always in the
        // calendar month before.
        before.add(Calendar.MONTH, -1);
        String lastMonth = new SimpleDateFormat(NOW, Locale.ENGLISH).format(before.getTime());
        for (String id : new String[]{"I1", "I2", "I3"}) {
            individual(id, 0);
        }
        individual("I4", 1); // left the area: counted nowhere
        // diabetes (600) screened this month: I1, I2 and I4; I3 last month
        screening("S1", "I1", 600, 3102, now);
        screening("S2", "I2", 600, 3102, now);
        screening("S4", "I4", 600, 3102, now);
        screening("S3", "I3", 600, 3102, lastMonth);
        // under treatment before this month: I1 for diabetes, I2 by an action of any type, not I3 (hypertension)
        screening("T1", "I1", 600, 3303, lastMonth);
        screening("T2", "I2", 500, 3255, lastMonth);
        screening("T3", "I3", 500, 3303, lastMonth);
        screening("T4", "I4", 600, 3303, lastMonth);
        followUp("F1", "I1", 600, 1, now);
        followUp("F2", "I2", 600, 0, now);
        followUp("F4", "I4", 600, 1, now);

        // Only I1 and I2 count: S3 falls last month and I4 is excluded by its state. Type 500 has
        // no screening this month.
        assertEquals("2", IncentiveQueries.INSTANCE.countScreenedPatientsInMonth("12", 600, year, month));
        assertEquals("0", IncentiveQueries.INSTANCE.countScreenedPatientsInMonth("12", 500, year, month));
        assertEquals("2", IncentiveQueries.INSTANCE.countScreeningsBeforeMonth("12", 600, year, month));
        // Only F1 counts: F2 is not completed and F4 belongs to the excluded individual.
        assertEquals("1", IncentiveQueries.INSTANCE.countFollowUpsForMonth("12", 600, year, month));

        // screening: the year's target (10% of the population) or this month's twelfth of it gives G
        ProgramMetrics metrics = new ProgramMetrics();
        // The three calls share one metrics object, so each assertion reads what the latest call
        // wrote.
        IncentiveStatusUpdater.INSTANCE.applyIndicatorStatus600(metrics, 1200, 10, 2);
        assertEquals("A", metrics.getProgramIncentiveMatics().getNcdIncentiveData().getDiaScreened().getIndicator());
        IncentiveStatusUpdater.INSTANCE.applyIndicatorStatus600(metrics, 240, 10, 2);
        assertEquals("G", metrics.getProgramIncentiveMatics().getNcdIncentiveData().getDiaScreened().getIndicator());
        IncentiveStatusUpdater.INSTANCE.applyIndicatorStatus600(metrics, 20, 10, 0);
        assertEquals("G", metrics.getProgramIncentiveMatics().getNcdIncentiveData().getDiaScreened().getIndicator());
        // treatment: 1 follow-up of 2 under treatment is 50%, O from the 75% limit, G from the full one
        String[][] bands = {{"60", "40", "O"}, {"50", "40", "G"}, {"80", "60", "A"}};
        // Each row holds the two strings passed to the updater and the colour expected for the
        // diabetes treatment indicator.
        for (String[] band : bands) {
            IncentiveStatusUpdater.INSTANCE.applyIndicatorStatusWithPeriod600(metrics, band[0], band[1], year, month);
            assertEquals(band[2], metrics.getProgramIncentiveMatics().getNcdIncentiveData().getDiaTreatment().getIndicator());
        }

        // an entered percentage's colour from incentive_indicators
        db.execSQL("insert into incentive_indicators (indicator_id, year_target_screen, incentive_payment_100_percent, "
                + "incentive_payment_75_percent) values ('RCH_PREGNT_REG', '0', '90', '75')");
        // Both limits are inclusive: exactly 90 is G and exactly 75 is O. An indicator without a
        // row is A.
        assertEquals("G", PercentageCalculator.INSTANCE.getIndicatorKey(90, "RCH_PREGNT_REG"));
        assertEquals("O", PercentageCalculator.INSTANCE.getIndicatorKey(75, "RCH_PREGNT_REG"));
        assertEquals("A", PercentageCalculator.INSTANCE.getIndicatorKey(74, "RCH_PREGNT_REG"));
        assertEquals("A", PercentageCalculator.INSTANCE.getIndicatorKey(100, "TB_NOT_CONFIGURED"));

        // the amount split: staff of the subcenter, the state's limits before the default ones
        Map<String, Integer> staff = new HashMap<>();
        // Counts roles in subcenter 12 only, which leaves U5 out.
        List<CodeEntry> roles = IncentiveQueries.INSTANCE.getUserRoleCounts("12");
        for (CodeEntry role : roles) {
            staff.put(role.getUserRole(), role.getCount());
        }
        assertEquals(Map.of("4", 1, "9", 2, "25", 1), staff);
        // Row 0 holds the default limits and row 7 those of state 7; the expected shares below
        // come from row 7.
        db.execSQL("insert into incentive_configure_details (id, mlhp_max_no_of_people, mlhp_max_amount, "
                + "anm_max_no_of_people, anm_max_amount, asha_max_no_of_people, asha_max_amount) "
                + "values (0, '1', '99000', '1', '99000', '1', '99000'), (7, '1', '15000', '2', '30000', '5', '15000')");
        Map<String, Integer> shares = IncentiveCalculator.INSTANCE.calculateIncentiveMap(75, 1, 6, 1, 0);
        // MLHP 15000/1/15*75%, ANM 30000 over at least 2 people, ASHA 15000 over the 6 who share it
        assertEquals(Map.of("MLHP", 750, "ANM/MPW", 750, "ASHA", 125), shares);
        // A percentage of 0 gives every share as 0.
        assertEquals(Map.of("MLHP", 0, "ANM/MPW", 0, "ASHA", 0), IncentiveCalculator.INSTANCE.calculateIncentiveMap(0, 1, 6, 1, 0));
        // A null count leaves the ANM share at 0.
        assertEquals(0, (int) IncentiveCalculator.INSTANCE.calculateIncentiveMap(100, null, 6, 1, 0).get("ANM/MPW"));
        // the month choice starts at the subcenter's programme start, else at this month
        assertEquals(DateUtils.currentMonthYear(), PercentageCalculator.INSTANCE.getIncentiveStartDate());
        db.execSQL("insert into incentive_subcenters (subcenter_id, program_start_date) values ('12', ?)",
                new Object[]{lastMonth});
        // The stored start is cut to its first seven characters, in the form yyyy-MM.
        assertEquals(lastMonth.substring(0, 7), PercentageCalculator.INSTANCE.getIncentiveStartDate());
    }

    @Test
    public void enteredFiguresAreCheckedAndGraded() {
        IncentiveCalculator c = IncentiveCalculator.INSTANCE;
        // Two empty fields pass as "0", not as an error.
        assertEquals("0", c.validateNumeratorDenominator("", ""));
        assertEquals("Denominator cannot be empty", c.validateNumeratorDenominator("3", ""));
        assertEquals("Numerator cannot be empty", c.validateNumeratorDenominator("", "4"));
        // The empty checks come before the zero check, and the zero check before the size check; 0
        // over 0 passes even though 3 over 0 does not.
        assertEquals("Denominator cannot be 0", c.validateNumeratorDenominator("3", "0"));
        assertEquals("Numerator cannot be greater than denominator", c.validateNumeratorDenominator("5", "4"));
        assertEquals("pass", c.validateNumeratorDenominator("3", "4"));
        assertEquals("pass", c.validateNumeratorDenominator("0", "0"));
        // registered pregnancies may exceed the estimate
        assertEquals("pass", c.validateNumeratorDenominatorRange("5", "4"));
        // The range check still refuses a zero denominator.
        assertEquals("Denominator cannot be 0", c.validateNumeratorDenominatorRange("5", "0"));
        // 3 of 4 is 75; a zero denominator gives 0 rather than throwing.
        assertEquals(75, PercentageCalculator.INSTANCE.calculatePercentage(3, 4));
        assertEquals(0, PercentageCalculator.INSTANCE.calculatePercentage(3, 0));

        // self-reported: OPD per 1000 population (60 to 80 is O), meetings held and SHO visits
        assertEquals("O", c.getOpdGrade(300, 5000));
        assertEquals("G", c.getOpdGrade(401, 5000));
        assertEquals("A", c.getOpdGrade(299, 5000));
        // 4 of 4 grades G with "2" and O with "1"; 3 of 4 is A.
        assertEquals("G", c.getShoGrade(4, 4, "2"));
        assertEquals("O", c.getShoGrade(4, 4, "1"));
        assertEquals("A", c.getShoGrade(3, 4, "2"));
        // Only a full match gives 100; 3 of 4 gives 0, not 75.
        assertEquals(100, c.getShoPercent(4, 4, ""));
        assertEquals(0, c.getShoPercent(3, 4, ""));
        // Maps a colour back to the percentage it stands for, as a string.
        assertEquals("75", c.getColorPercent("O"));
        assertEquals("100", c.getColorPercent("G"));
        assertEquals("0", c.getColorPercent("A"));
    }
}
