/*
 * Checks that the long, short and string constants print as Kotlin source text, with a conversion
 * call or quotes, and that two long constants are equal exactly when their values are equal.
 */
package literal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** The printed form of the literal constants, and equality by value from kotlin-reflect's base. */
public class LiteralConstantsTest {

    @Test
    public void constantsPrintAsKotlinSourceAndCompareByValue() {
        assertEquals("5.toLong()", new LongConstant(5L).toString());
        assertEquals("7.toShort()", new ShortConstant((short) 7).toString());
        assertEquals("\"ab\"", new StringConstant("ab").toString());
        assertEquals(new LongConstant(5L), new LongConstant(5L));
        assertNotEquals(new LongConstant(5L), new LongConstant(6L));
    }
}
