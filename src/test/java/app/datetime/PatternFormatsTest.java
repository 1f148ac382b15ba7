/*
 * Tests PatternFormats.forPattern, which makes Joda DateTimeFormatters from pattern text. A
 * formatter must parse and print the same text, and asking again with the same text must return
 * the same instance. Quoted literals next to adjacent numeric fields must work both ways. Null,
 * empty text and unknown letters must throw IllegalArgumentException.
 */
package app.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormatter;
import org.junit.Test;

public class PatternFormatsTest {

    @Test
    public void patternParsesAndPrintsDatesAndIsCachedByItsText() {
        DateTimeFormatter f = PatternFormats.forPattern("dd-MM-yyyy");
        assertEquals(new LocalDate(2024, 3, 5), f.parseLocalDate("05-03-2024"));
        assertEquals("05-03-2024", f.print(new LocalDate(2024, 3, 5)));
        assertSame(f, PatternFormats.forPattern("dd-MM-yyyy"));

        // quoted literal text and adjacent numeric fields, as in "yyyyMMdd'T'HH"
        DateTimeFormatter g = PatternFormats.forPattern("yyyyMMdd'T'HH");
        assertEquals("20240305T14", g.print(new org.joda.time.LocalDateTime(2024, 3, 5, 14, 0)));
        assertEquals(new LocalDate(2024, 3, 5), g.parseLocalDate("20240305T14"));
    }

    @Test
    public void emptyTextAndUnknownLettersAreRefused() {
        for (String bad : new String[]{null, "", "yyyy-QQ"}) {
            try {
                PatternFormats.forPattern(bad);
                // fail throws AssertionError, which the catch below does not take, so a pattern
                // that is accepted fails the test.
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
