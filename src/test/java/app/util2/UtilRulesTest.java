/*
 * Checks small helpers used by the forms and lists: DecimalInputFilter, ListSortKt.sortByDate,
 * DebouncedClickListener and NotificationPrefs. It also covers the GenderFilter SQL fragments and
 * the FiscalYearKt year bounds. Each test calls a helper directly, and Robolectric supplies the
 * Android classes such as View, Bundle and Intent.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannedString;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.util.GenderFilter;

/** Rules of the helpers that the forms, lists and notification start rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Simulates typing a single "1" at the end of the given text. Under Android's InputFilter
     * contract, a null return keeps the key and an empty string drops it.
     */
    private static CharSequence typeAfter(DecimalInputFilter f, String already) {
        return f.filter("1", 0, 1, new SpannedString(already), already.length(), already.length());
    }

    @Test
    public void decimalFilterChecksTheTextAlreadyInTheField() {
        // The filter allows up to five digits before the point and two after it.
        DecimalInputFilter f = new DecimalInputFilter(5, 2);
        assertNull(typeAfter(f, ""));
        // Appending gives 12345, five whole digits, which is still allowed.
        assertNull(typeAfter(f, "1234"));
        assertNull(typeAfter(f, "123.4"));
        // 123451 has six whole digits, 12.341 has three decimals and 1a1 is not a number, so each
        // of these is refused.
        assertEquals("", typeAfter(f, "12345"));
        assertEquals("", typeAfter(f, "12.34"));
        assertEquals("", typeAfter(f, "1a"));
    }

    private static HashMap<String, String> row(String date) {
        HashMap<String, String> m = new HashMap<>();
        // Leaving out the key stands for a row with no date.
        if (date != null) m.put("DATE", date);
        return m;
    }

    @Test
    public void sortByDateOrdersByDateInEitherFormWithUndatedFirst() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(row("2024-03-01"));
        rows.add(row(null));
        rows.add(row("15-01-2024"));
        rows.add(row("2023-12-31"));
        List<HashMap<String, String>> sorted = ListSortKt.sortByDate(rows);
        // The undated row sorts first. Dates then ascend whether they are written yyyy-MM-dd or
        // dd-MM-yyyy, so 15-01-2024 falls between 2023-12-31 and 2024-03-01.
        assertNull(sorted.get(0).get("DATE"));
        assertEquals("2023-12-31", sorted.get(1).get("DATE"));
        assertEquals("15-01-2024", sorted.get(2).get("DATE"));
        assertEquals("2024-03-01", sorted.get(3).get("DATE"));
    }

    @Test
    public void secondClickWithinThreeSecondsIsADoubleClick() {
        final StringBuilder seen = new StringBuilder();
        DebouncedClickListener l = new DebouncedClickListener() {
            @Override public void onDoubleClick(View view) { seen.append('D'); }
            @Override public void onSingleClick(View view) { seen.append('S'); }
        };
        View v = new View(RuntimeEnvironment.getApplication());
        l.onClick(v);
        l.onClick(v);
        // The first click runs the single-click action, and a second click right after it runs the
        // double-click one.
        assertEquals("SD", seen.toString());
    }

    @Test
    public void notificationFlagTravelsInBundlesAndIntents() {
        assertFalse(NotificationPrefs.hasNotificationFlag(null));
        assertNull(NotificationPrefs.clearNotificationFlag(null));
        // Given null, setNotificationFlag makes a new Bundle carrying the flag, while clearing
        // null returns null.
        Bundle b = NotificationPrefs.setNotificationFlag(null);
        assertTrue(NotificationPrefs.hasNotificationFlag(b));
        assertFalse(NotificationPrefs.hasNotificationFlag(NotificationPrefs.clearNotificationFlag(b)));
        Intent i = new Intent().putExtras(NotificationPrefs.setNotificationFlag(new Bundle()));
        assertTrue(NotificationPrefs.isLaunchedFromNotification(i));
    }

    @Test
    public void genderFiltersAndFiscalYear() {
        assertEquals("", GenderFilter.genderIdFilter(0));
        // Code 0 adds no filter and 2 limits to 'F'. The spaces around each fragment are part of
        // the expected text.
        assertEquals(" AND gender_id='F' ", GenderFilter.genderIdFilter(2));
        assertEquals(" AND (gender_id = 'M' OR gender_id = 'F' OR gender_id = 'O')", GenderFilter.genderIdClause(0));

        Calendar start = Calendar.getInstance();
        start.setTime(FiscalYearKt.getCurrentFyStartDate());
        Calendar end = Calendar.getInstance();
        end.setTime(FiscalYearKt.getCurrentFyEndDate());
        assertEquals(Calendar.APRIL, start.get(Calendar.MONTH));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MARCH, end.get(Calendar.MONTH));
        // The fiscal year runs from 1 April to March of the next calendar year.
        assertEquals(start.get(Calendar.YEAR) + 1, end.get(Calendar.YEAR));
    }
}
