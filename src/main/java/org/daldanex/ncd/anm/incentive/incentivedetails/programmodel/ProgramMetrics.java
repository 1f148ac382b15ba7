/*
 * Wrapper around a single ProgramIncentiveMatics, created empty so the getter returns an object
 * before any setter call, unless the setter is given null.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel;

/**
 * The incentive state of one month, saved as JSON in subcenter_profile (type 4, id
 * "&lt;subcenter&gt;_&lt;yyyymm&gt;_save").
 */
public class ProgramMetrics {
    private ProgramIncentiveMatics programIncentiveMatics = new ProgramIncentiveMatics();

    public ProgramIncentiveMatics getProgramIncentiveMatics() { return programIncentiveMatics; }
    public void setProgramIncentiveMatics(ProgramIncentiveMatics programIncentiveMatics) {
        this.programIncentiveMatics = programIncentiveMatics;
    }
}
