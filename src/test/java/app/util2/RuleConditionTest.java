/*
 * Checks RuleCondition.matches, which evaluates a condition string against a screening form's JSON
 * data and returns whether it holds.
 */
package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule conditions applyRules evaluates on the screening forms' data. */
@RunWith(RobolectricTestRunner.class)
public class RuleConditionTest {

    @Test
    public void comparesNumbersAsNumbersAndFindsNestedFields() throws Exception {
        JSONObject data = new JSONObject("{\"511\":{\"systlc\":\"150\",\"dystlc\":85},\"gender\":\"F\"}");
        // systlc sits inside the "511" object and is the string "150", yet it is found and
        // compared as the number 150.
        assertTrue(RuleCondition.matches("systlc >= 140", data));
        assertFalse(RuleCondition.matches("systlc >= 160", data));
        assertTrue(RuleCondition.matches("dystlc < 90", data));
        // 'f' matches "F", so the text comparison ignores case.
        assertTrue(RuleCondition.matches("gender = 'f'", data));
        // A field missing from the data gives false, and so does an empty condition.
        assertFalse(RuleCondition.matches("pulse > 0", data));
        assertFalse(RuleCondition.matches("", data));
    }

    @Test
    public void andBindsBeforeOr() throws Exception {
        JSONObject data = new JSONObject("{\"systlc\":150,\"dystlc\":80,\"fstngBldSgr\":90}");
        assertFalse(RuleCondition.matches("systlc >= 140 && dystlc >= 90", data));
        // This reads as (false && ...) || true, since fstngBldSgr 90 is below 100.
        assertTrue(RuleCondition.matches("systlc >= 140 && dystlc >= 90 || fstngBldSgr < 100", data));
        // The words OR and AND work like || and &&, and false OR (true AND true) gives true.
        assertTrue(RuleCondition.matches("dystlc >= 90 OR systlc >= 140 AND fstngBldSgr != 126", data));
    }
}
