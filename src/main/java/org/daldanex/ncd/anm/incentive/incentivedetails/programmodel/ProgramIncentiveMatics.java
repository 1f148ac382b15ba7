/*
 * Holder whose three fields start as an empty object, an empty History and an empty list, so the
 * getters never return null unless setNcdIncentiveData is given null.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel;

import app.model.NcdIncentiveData;
import java.util.ArrayList;
import java.util.List;

/**
 * The NCD indicators, the latest RCH/TB/self-reported entries and the earlier saves of them.
 */
public class ProgramIncentiveMatics {
    private NcdIncentiveData ncdIncentiveData = new NcdIncentiveData();
    /**
     * latest and history have no setters: callers change the returned History and list in place.
     */
    private History latest = new History();
    private List<History> history = new ArrayList<>();

    public NcdIncentiveData getNcdIncentiveData() { return ncdIncentiveData; }
    public void setNcdIncentiveData(NcdIncentiveData ncdIncentiveData) { this.ncdIncentiveData = ncdIncentiveData; }
    public History getLatest() { return latest; }
    public List<History> getHistory() { return history; }
}
