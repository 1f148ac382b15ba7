/*
 * Immutable: the count, label and colour resource are set once by the constructor and only read
 * afterwards, so a changed count needs a new instance.
 */
package app.model;

/**
 * One row of the enrolment summary: a count, its label and the colour resource its number is
 * drawn on.
 */
public class StatusCount {
    private final int count;
    private final String label;
    private final int colorRes;

    public StatusCount(int count, String label, int colorRes) {
        this.count = count;
        this.label = label;
        this.colorRes = colorRes;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public int getColorRes() {
        return colorRes;
    }
}
