/*
 * Each of the four slots is created empty and filled in place. The named accessors return the same
 * objects as the letter getters, in a different order: immunization is A, pregnancy B, hbnc C and
 * anc D. A write made through one name therefore shows through the other.
 */
package app.model;

/**
 * The four RCH indicators, in the slots the container fills from the RCH tab's entries.
 */
public class RchMetrics {
    private IncentiveEntry entryA = new IncentiveEntry();
    private IncentiveEntry entryB = new IncentiveEntry();
    private IncentiveEntry entryC = new IncentiveEntry();
    private IncentiveEntry entryD = new IncentiveEntry();

    public IncentiveEntry getEntryA() { return entryA; }
    public IncentiveEntry getEntryB() { return entryB; }
    public IncentiveEntry getEntryC() { return entryC; }
    public IncentiveEntry getEntryD() { return entryD; }

    /** Pregnancies registered for ANC. */
    public IncentiveEntry pregnancy() { return entryB; }
    /** Pregnant women who received ANC. */
    public IncentiveEntry anc() { return entryD; }
    /** Children fully immunised. */
    public IncentiveEntry immunization() { return entryA; }
    /** Newborns who received the HBNC visits. */
    public IncentiveEntry hbnc() { return entryC; }
}
