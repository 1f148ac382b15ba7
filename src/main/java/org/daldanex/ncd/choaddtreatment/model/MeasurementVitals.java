package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import o2.i_2;
import o2.p_2;
import o2.s_2;

/**
 * Body measurements as numbers, with nulls left out of the output. Waist circumference stays a
 * string, unlike the Float weight, height and BMI.
 */
@p_2(p_2.a_2.NON_NULL)
public class MeasurementVitals {
    @s_2("weight")
    private Float weight;

    @s_2("height")
    private Float height;

    /**
     * BMI is stored as given. Nothing here computes it from weight and height or checks that the
     * three agree.
     */
    @s_2("bmi")
    private Float bmi;

    @s_2("savelinkId")
    private Long savelinkId;

    /**
     * The key is spelled "assesDate" and differs from the other models. The date is a "dd-MM-yyyy"
     * string in the Asia/Kolkata zone.
     */
    @s_2("assesDate")
    @i_2(shape = i_2.c_2.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    private Date assessmentDate;

    @s_2("wstCirmfnc")
    private String waistCircumference;

    @s_2("vitalsSourceType")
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
