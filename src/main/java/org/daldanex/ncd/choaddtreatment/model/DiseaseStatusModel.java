/*
 * Records a status entry with a date, the user who updated it and an Integer status, under the
 * one-letter keys "d", "u" and "s". Null fields are left out of the output.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiseaseStatusModel {

    /**
     * No timezone is set, so the day written comes from the mapper's default zone. It can differ
     * from the Asia/Kolkata fields for the same instant.
     */
    @JsonFormat(
            pattern = "dd-MM-yyyy",
            shape = JsonFormat.Shape.STRING
    )
    @JsonProperty("d")
    private Date date;

    @JsonProperty("u")
    private String updatedBy;

    @JsonProperty("s")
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
