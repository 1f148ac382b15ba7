/*
 * Every slot starts as an empty IncentiveEntry and has no setter, so callers fill the returned
 * entry in place instead of replacing it.
 */
package app.model;

/**
 * The five NCD indicators of one month, worked out on the device or fetched from the server.
 */
public class NcdIncentiveData {
    private IncentiveEntry oralScreened = new IncentiveEntry();
    private IncentiveEntry htnScreened = new IncentiveEntry();
    private IncentiveEntry diaScreened = new IncentiveEntry();
    private IncentiveEntry htnTreatment = new IncentiveEntry();
    private IncentiveEntry diaTreatment = new IncentiveEntry();

    public IncentiveEntry getOralScreened() { return oralScreened; }
    public IncentiveEntry getHtnScreened() { return htnScreened; }
    public IncentiveEntry getDiaScreened() { return diaScreened; }
    public IncentiveEntry getHtnTreatment() { return htnTreatment; }
    public IncentiveEntry getDiaTreatment() { return diaTreatment; }
}
