/*
 * Covers how the diabetes rescreen date is chosen. ScreeningSorter puts screenings newest first,
 * and falls back to the creation time when no screened date is set. DateUtilsKt maps a screened
 * date to its April-to-March financial year and to the date the next screening falls due. It also
 * tells whether a screening is due and how many days it is overdue.
 */
package app.screening3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.daldanex.ncd.common.ormlite.screening;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.helpers.ScreeningSorter;

/** The diabetes form's rescreen rules: its latest screening, and when the next one falls due. */
public class RescreenRulesTest {

    private static Date day(String ddMMyyyy) throws Exception {
        return new SimpleDateFormat("dd-MM-yyyy").parse(ddMMyyyy);
    }

    /**
     * Leaves the screened date unset when screenedOn is null, so the sorter has to fall back to
     * createdOn.
     */
    private static screening screened(String screenedOn, String createdOn) throws Exception {
        screening s = new screening();
        s.setCreatedTime(day(createdOn));
        if (screenedOn != null) {
            s.setScreenedDate(day(screenedOn));
        }
        return s;
    }

    @Test
    public void latestScreeningComesFirst() throws Exception {
        // a screening without a screened date counts from its creation time
        screening old = screened("10-05-2022", "12-05-2022"), created = screened(null, "01-01-2023"),
                latest = screened("15-12-2023", "01-12-2023");
        List<screening> list = new ArrayList<>(Arrays.asList(old, created, latest));
        list.sort(ScreeningSorter.getComparator());
        // The dates used are 15-12-2023, 01-01-2023 and 10-05-2022, which gives this order. The
        // 12-05-2022 creation time of old plays no part, since its screened date is set.
        assertEquals(Arrays.asList(latest, created, old), list);
    }

    @Test
    public void rescreenFallsDueSixMonthsOnOrAtTheNextFinancialYear() throws Exception {
        // February 2023 still belongs to the year that began in April 2022.
        assertEquals("2022-2023", DateUtilsKt.getFinancialYear(day("28-02-2023")));
        assertEquals("2023-2024", DateUtilsKt.getFinancialYear(day("10-05-2023")));
        // six months on is still 2023-2024: due on 1 April 2024
        assertEquals(day("01-04-2024"), DateUtilsKt.getFinancialYearStartDate(day("10-05-2023")));
        // six months on is in 2024-2025: due then
        assertEquals(day("15-06-2024"), DateUtilsKt.getFinancialYearStartDate(day("15-12-2023")));
        // formatScreenedDate gives the same due date as dd-MM-yyyy text.
        assertEquals("01-04-2024", DateUtilsKt.formatScreenedDate(day("10-05-2023")));
    }

    @Test
    public void screeningIsDueOnceItsDueDateHasCome() throws Exception {
        long now = System.currentTimeMillis();
        // A screening 400 days old is due, while one made now is not yet due.
        assertTrue(DateUtilsKt.isScreeningDue(now - 400L * 24 * 3600 * 1000, 0));
        assertFalse(DateUtilsKt.isScreeningDue(now, 0));
        // A date still three days ahead gives -1, while one three days past gives 3.
        assertEquals(-1, DateUtilsKt.getDaysOverdue(new Date(now + 3L * 24 * 3600 * 1000)));
        assertEquals(3, DateUtilsKt.getDaysOverdue(new Date(now - 3L * 24 * 3600 * 1000)));
    }
}
