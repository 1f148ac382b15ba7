/*
 * Lists four facility levels, each pairing a display label with a numeric code from 3100 to 3400.
 */
package app.records;

public enum FacilityLevel {

    SUBCENTER("SUBCENTER", 3100), PHC("PHC", 3200),
    SECONDARY("Secondary", 3300), TERTIARY("Tertiary", 3400);

    private String label;

    private int code;

    FacilityLevel(String label, int code) {
        this.label = label;
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }
}
