/*
 * Checks MultiSelectionSpinner as a form uses it: setItems fills the list, setSelection restores a
 * saved choice, and the result is read back three ways, as the joined string, as item 0 of the
 * adapter and as indices. One test has a Select header as the first item; the other has no header.
 */
package org.daldanex.ncd.common.utils;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import org.daldanex.ncd.anm.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** A form restores a saved multiple choice into the spinner and reads it back. */
@RunWith(RobolectricTestRunner.class)
public class MultiSelectionSpinnerTest {

    /**
     * Built with the app theme wrapped around the Robolectric application and a null attribute
     * set, since the widget is created outside any layout; every test gets its spinner here.
     */
    private static MultiSelectionSpinner spinner(String... items) {
        MultiSelectionSpinner spinner = new MultiSelectionSpinner(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        spinner.setItems(items, true);
        return spinner;
    }

    @Test
    public void savedChoicesAreCheckedPastTheSelectHeaderWhateverTheirCaseAndLeadingSpace() {
        MultiSelectionSpinner spinner = spinner("Select", "Fever", "Cough", "Other");

        // " fever" still matches Fever, while Rash is not among the items and is dropped, so only
        // two choices end up checked.
        spinner.setSelection(new String[]{" fever", "Other", "Rash"});

        assertEquals("Fever, Other", spinner.getSelectedItemsAsString());
        // Item 0 of the adapter holds the same joined text as getSelectedItemsAsString, in place
        // of the header.
        assertEquals("Fever, Other", spinner.getAdapter().getItem(0));
        // indices count from the first choice, the header left out
        assertEquals(Arrays.asList(0, 2), spinner.getSelectedIndicies());
    }

    @Test
    public void withoutAHeaderEveryItemIsAChoiceAndIndexZeroOfSetSelectionChecksNothing() {
        MultiSelectionSpinner spinner = spinner("Fever", "Cough");

        spinner.setSelection(1);
        assertEquals("Fever", spinner.getSelectedItemsAsString());

        // Index 0 clears every choice, and the adapter falls back to the text Select even though
        // no item carries it.
        spinner.setSelection(0);
        assertEquals("", spinner.getSelectedItemsAsString());
        assertEquals("Select", spinner.getAdapter().getItem(0));
    }
}
