/*
 * Two slots are created empty and filled in place. getScreening returns the same object as
 * getEntryA, and getTreatment the same as getEntryB.
 */
package app.model;

/**
 * The two TB indicators, in the slots the container fills from the TB tab's entries.
 */
public class TbMetrics {
    private IncentiveEntry entryA = new IncentiveEntry();
    private IncentiveEntry entryB = new IncentiveEntry();

    public IncentiveEntry getEntryA() { return entryA; }
    public IncentiveEntry getEntryB() { return entryB; }

    /** People referred for TB screening. */
    public IncentiveEntry getScreening() { return entryA; }
    /** TB patients on treatment. */
    public IncentiveEntry getTreatment() { return entryB; }
}
