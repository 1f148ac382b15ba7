/*
 * Supplies only the window values that PatientSearchFragment2 reads through these overrides. -21
 * and 1 are day offsets from today, and CBAC rows get the same end offset as the other rows.
 */
package app.report;

import app.screening3.ScreeningQueryKt;

/**
 * Screen 8, this week's tasks: the task list of the missed-task screen (PatientSearchFragment2)
 * for the rows due from three weeks ago up to today, rescreens included
 * (ScreeningQueryKt.dueWithinLastThreeWeeksFilter). Frequency position 0.
 */
public class PatientSearchFragment extends PatientSearchFragment2 {

    @Override
    protected int frequencyPosition() {
        return 0;
    }

    @Override
    protected int firstDueDay() {
        return -21;
    }

    @Override
    protected int endDueDay() {
        return 1;
    }

    @Override
    protected int cbacEndDueDay() {
        return 1;
    }

    @Override
    protected String rescreenFilter() {
        return ScreeningQueryKt.dueWithinLastThreeWeeksFilter();
    }
}
