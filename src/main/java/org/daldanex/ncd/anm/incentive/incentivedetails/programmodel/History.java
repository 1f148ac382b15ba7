/*
 * Holder of one set of RCH, TB and self-reported metrics, with a getter and setter per field. All
 * three start null, and ProgramIncentiveMatics creates an empty one for latest, so readers must
 * expect null for any part never set; each setter replaces the whole object.
 */
package org.daldanex.ncd.anm.incentive.incentivedetails.programmodel;

import app.model.RchMetrics;
import app.model.SelfReportedMetrics;
import app.model.TbMetrics;

/**
 * One save of the RCH, TB and self-reported metrics.
 */
public class History {
    private RchMetrics rchMetrics;
    private TbMetrics tbMetrics;
    private SelfReportedMetrics selfReportedMetrics;

    public RchMetrics getRchMetrics() { return rchMetrics; }
    public void setRchMetrics(RchMetrics rchMetrics) { this.rchMetrics = rchMetrics; }
    public TbMetrics getTbMetrics() { return tbMetrics; }
    public void setTbMetrics(TbMetrics tbMetrics) { this.tbMetrics = tbMetrics; }
    public SelfReportedMetrics getSelfReportedMetrics() { return selfReportedMetrics; }
    public void setSelfReportedMetrics(SelfReportedMetrics selfReportedMetrics) {
        this.selfReportedMetrics = selfReportedMetrics;
    }
}
