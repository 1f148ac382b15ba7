/*
 * Mutable holder for a referral's label, alias and note, set one at a time; each stays null until
 * its setter is called.
 */
package app.records;

public class Referral {

    private String label, alias, note;

    public String getLabel() {

        return label;
    }

    public String getAlias() {
        return alias;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
