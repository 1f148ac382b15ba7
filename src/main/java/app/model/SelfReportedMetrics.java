/*
 * Four slots are created empty and filled in place. The named getters return the same objects as
 * the letter getters: getOpd returns A, getShc B, getVhsnc C and getVhnd D.
 */
package app.model;

/**
 * The four self-reported indicators, in the slots the container fills from the tab's entries.
 */
public class SelfReportedMetrics {
    private IncentiveEntry entryA = new IncentiveEntry();
    private IncentiveEntry entryB = new IncentiveEntry();
    private IncentiveEntry entryC = new IncentiveEntry();
    private IncentiveEntry entryD = new IncentiveEntry();

    public IncentiveEntry getEntryA() { return entryA; }
    public IncentiveEntry getEntryB() { return entryB; }
    public IncentiveEntry getEntryC() { return entryC; }
    public IncentiveEntry getEntryD() { return entryD; }

    public IncentiveEntry getOpd() { return entryA; }
    public IncentiveEntry getVhnd() { return entryD; }
    public IncentiveEntry getVhsnc() { return entryC; }
    public IncentiveEntry getShc() { return entryB; }
}
