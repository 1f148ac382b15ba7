/*
 * Plain holder of a chip's key and value, both null until set.
 */
package model;

/**
 * One applied list filter shown as a removable chip: the key says which filter it is (gender,
 * village, user, date_range), the value is the text the user picked, which the chip shows.
 */
public class FilterChip {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The chip's label. */
    public String getName() {
        // Returns value itself, so a chip's label always equals its value and changes with
        // setValue.
        return value;
    }
}
