/*
 * Single-method callback that hands a picked date back to the caller.
 */
package app.util2;

import java.util.Date;

/** Receives the date picked in a DatePickerHelper dialog. */
public interface DateListener {
    void onDate(Date date);
}
