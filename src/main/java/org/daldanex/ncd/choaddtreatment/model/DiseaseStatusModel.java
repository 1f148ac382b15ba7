package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import o2.i_2;
import o2.p_2;
import o2.s_2;

/**
 * Status entry with single-letter keys "d", "u" and "s". Those keys are what is stored, so they
 * must not change.
 */
@p_2(p_2.a_2.NON_NULL)
public class DiseaseStatusModel {

    /**
     * This pattern names no time zone, unlike the Asia/Kolkata dates in the follow-up model.
     */
    @i_2(
            pattern = "dd-MM-yyyy",
            shape = i_2.c_2.STRING
    )
    @s_2("d")
    private Date date;

    @s_2("u")
    private String updatedBy;

    /**
     * The field named uncontrolled is an Integer code, not a Boolean, and may be null.
     */
    @s_2("s")
    private Integer uncontrolled;

    public Date getDate() {
        return this.date;
    }

    public Integer getUncontrolled() {
        return this.uncontrolled;
    }

    public String getUpdatedBy() {
        return this.updatedBy;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setUncontrolled(Integer uncontrolled) {
        this.uncontrolled = uncontrolled;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
