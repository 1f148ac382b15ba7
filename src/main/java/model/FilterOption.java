/*
 * Mutable holder of one option's label and selected flag; name starts null and selected starts
 * false until the setters are called.
 */
package model;

/** One choice of a dashboard/workplan filter list (a gender, village or user) and whether it is picked. */
public class FilterOption {
    private String name;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
