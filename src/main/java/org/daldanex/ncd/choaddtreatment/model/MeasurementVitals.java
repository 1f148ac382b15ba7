/*
 * Holds one set of measured body vitals for Jackson: weight, height and BMI as Float, waist
 * circumference as text, an assessment date under the key "assesDate", plus savelinkId and
 * vitalsSourceType as given. BMI is stored, not computed from weight and height, so setting either
 * of those leaves bmi unchanged.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MeasurementVitals {
    /**
     * Float wrappers, so an unmeasured value stays null and is left out of JSON rather than sent
     * as 0.
     */
    @JsonProperty("weight")
    private Float weight;

    @JsonProperty("height")
    private Float height;

    @JsonProperty("bmi")
    private Float bmi;

    @JsonProperty("savelinkId")
    private Long savelinkId;

    /**
     * Day-month-year text in the Asia/Kolkata zone; the key is spelled "assesDate", unlike
     * "assessDate" in the examination vitals.
     */
    @JsonProperty("assesDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    private Date assessmentDate;

    @JsonProperty("wstCirmfnc")
    private String waistCircumference;

    @JsonProperty("vitalsSourceType")
    private Integer vitalsSourceType;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public Float getBmi() {
        return bmi;
    }

    public Float getHeight() {
        return height;
    }

    public Long getSavelinkId() {
        return savelinkId;
    }

    public String getWaistCircumference() {
        return waistCircumference;
    }

    public Float getWeight() {
        return weight;
    }

    public Integer getVitalsSourceType() {
        return vitalsSourceType;
    }

    public void setVitalsSourceType(Integer vitalsSourceType) {
        this.vitalsSourceType = vitalsSourceType;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    public void setBmi(Float bmi) {
        this.bmi = bmi;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public void setSavelinkId(Long savelinkId) {
        this.savelinkId = savelinkId;
    }

    public void setWaistCircumference(String waistCircumference) {
        this.waistCircumference = waistCircumference;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }
}
