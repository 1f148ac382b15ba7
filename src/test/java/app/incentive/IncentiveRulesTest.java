/*
 * Checks two sets of rules the incentive screens rest on. The first test runs IncentiveComparisons
 * with null and boundary values. The second reads database rows, given as string-valued JSON, into
 * IncentiveIndicator, IncentiveConfigureDetail and CodeEntry through Gson. It then round-trips a
 * ProgramMetrics through Gson to show that what is saved reads back.
 */
package app.incentive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics;
import org.junit.Test;

import java.util.List;

import app.compare.IncentiveComparisons;
import app.model.CodeEntry;
import app.model.IncentiveConfigureDetail;
import app.model.IncentiveIndicator;
import app.model.RchMetrics;

/** Rules the incentive colours and amounts rest on: comparisons with missing targets, and the rows read from the database. */
public class IncentiveRulesTest {

    @Test
    public void aMissingTargetOrCountIsNeverReached() {
        // A null on either side makes every comparison false, so a missing target or count never
        // counts as met. At the equal values 90 and 90, isAtLeast and isAtMost hold while
        // isGreaterThan fails, and isBelow holds for 89 against 90.
        IncentiveComparisons c = IncentiveComparisons.INSTANCE;
        assertFalse(c.isAtLeast(5, null));
        assertFalse(c.isAtLeast(null, 0));
        assertFalse(c.isGreaterThan(null, 0));
        assertFalse(c.isBelow(1, null));
        assertTrue(c.isAtLeast(90, 90));
        assertFalse(c.isGreaterThan(90, 90));
        assertTrue(c.isAtMost(90, 90));
        assertTrue(c.isBelow(89, 90));
    }

    @Test
    public void databaseRowsAndSavedMetricsReadBack() {
        // IncentiveQueries.runQueryAsJson gives every column as a string, under its column name
        Gson gson = new Gson();
        IncentiveIndicator indicator = gson.fromJson("{\"indicator_application_name\":\"NCD\",\"indicator_id\":"
                + "\"NCD_DIA_TREAT\",\"year_target_screen\":\"10\",\"incentive_payment_100_percent\":\"60\","
                + "\"incentive_payment_75_percent\":\"40\",\"state_id\":\"\"}", IncentiveIndicator.class);
        assertEquals("NCD_DIA_TREAT", indicator.getIndicatorCode());
        // The target arrives as the string "10" but getTargetPercentage returns the int 10, so
        // Gson turns the numeric text into a number.
        assertEquals(10, indicator.getTargetPercentage());
        // The full-payment column becomes the upper limit and the 75 percent column the lower
        // limit, both kept as text.
        assertEquals("60", indicator.getUpperLimit());
        assertEquals("40", indicator.getLowerLimit());
        IncentiveConfigureDetail config = gson.fromJson("{\"anm_max_no_of_people\":\"2\",\"anm_max_amount\":"
                + "\"30000.0\",\"calc_cutt_off_day\":\"5\"}", IncentiveConfigureDetail.class);
        assertEquals("2", config.getAnmMpwMaxPeople());
        // getValue reads the calc_cutt_off_day column.
        assertEquals("5", config.getValue());
        List<CodeEntry> roles = gson.fromJson("[{\"count\":\"3\",\"userRole\":\"9\"}]",
                new TypeToken<List<CodeEntry>>() { }.getType());
        assertEquals("9", roles.get(0).getUserRole());
        // count comes in as "3" and reads back as the Integer 3.
        assertEquals(Integer.valueOf(3), roles.get(0).getCount());

        // what the container saves is what the tabs read back: the RCH pregnancy entry is slot B
        ProgramMetrics saved = new ProgramMetrics();
        // The RchMetrics is set before its entry B is written, so the numerator has an object to
        // land in.
        saved.getProgramIncentiveMatics().getLatest().setRchMetrics(new RchMetrics());
        saved.getProgramIncentiveMatics().getLatest().getRchMetrics().getEntryB().setNumerator("7");
        ProgramMetrics loaded = gson.fromJson(gson.toJson(saved), ProgramMetrics.class);
        assertEquals("7", loaded.getProgramIncentiveMatics().getLatest().getRchMetrics().pregnancy().getNumerator());
        // Parts that a fresh ProgramMetrics builds for itself, such as diaScreened, are still
        // there after the JSON round trip.
        assertNotNull(loaded.getProgramIncentiveMatics().getNcdIncentiveData().getDiaScreened());
    }
}
