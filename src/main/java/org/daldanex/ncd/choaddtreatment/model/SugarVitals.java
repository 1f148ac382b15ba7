/*
 * Holds one set of blood glucose readings along with their test methods, a source type code, a
 * glucose type string, a link id and an assessment date, mapped to short JSON keys by Jackson.
 * Readings are whole-number Integers except hba1c, which is a Float. Every field is a nullable
 * wrapper, so a reading that was not taken stays null and is left out of output rather than sent
 * as zero.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SugarVitals {

    /**
     * Integer keeps only whole values; by default Jackson truncates a JSON input such as 95.5 to
     * 95.
     */
    @JsonProperty("fastngBldGlc")
    private Integer fastingBloodGlucose;

    public Integer getFastingBloodGlucose() {
        return fastingBloodGlucose;
    }

    public void setFastingBloodGlucose(Integer fastingBloodGlucose) {
        this.fastingBloodGlucose = fastingBloodGlucose;
    }

    @JsonProperty("postPradBldGlc")
    private Integer postPradinalBloodGlucose;

    public Integer getPostPradinalBloodGlucose() {
        return postPradinalBloodGlucose;
    }

    public void setPostPradinalBloodGlucose(Integer postPradinalBloodGlucose) {
        this.postPradinalBloodGlucose = postPradinalBloodGlucose;
    }


    /**
     * Long rather than Integer, so ids above 2147483647 still fit.
     */
    @JsonProperty("savelinkId")
    private Long savelinkId;

    public Long getSavelinkId() {
        return savelinkId;
    }

    public void setSavelinkId(Long savelinkId) {
        this.savelinkId = savelinkId;
    }

    @JsonProperty("mthdOfBldTstRbsCapillaryVenous")
    private String mthdOfBldTstRbsCapillaryVenous;

    public String getMthdOfBldTstRbsCapillaryVenous() {
        return mthdOfBldTstRbsCapillaryVenous;
    }

    public void setMthdOfBldTstRbsCapillaryVenous(String mthdOfBldTstRbsCapillaryVenous) {
        this.mthdOfBldTstRbsCapillaryVenous = mthdOfBldTstRbsCapillaryVenous;
    }

    @JsonProperty("mthdOfBldTstPpbgCapillaryVenous")
    private String mthdOfBldTstPpbgCapillaryVenous;

    public String getMthdOfBldTstPpbgCapillaryVenous() {
        return mthdOfBldTstPpbgCapillaryVenous;
    }

    public void setMthdOfBldTstPpbgCapillaryVenous(String mthdOfBldTstPpbgCapillaryVenous) {
        this.mthdOfBldTstPpbgCapillaryVenous = mthdOfBldTstPpbgCapillaryVenous;
    }

    /**
     * Stored as a bare integer code; no meanings for its values are defined in this class.
     */
    @JsonProperty("vitalsSourceType")
    private Integer vitalsSourceType;

    public Integer getVitalsSourceType() {
        return vitalsSourceType;
    }

    public void setVitalsSourceType(Integer vitalsSourceType) {
        this.vitalsSourceType = vitalsSourceType;
    }

    @JsonProperty("glucoseType")
    private String glucoseType;

    public String getGlucoseType() {
        return glucoseType;
    }

    public void setGlucoseType(String glucoseType) {
        this.glucoseType = glucoseType;
    }

    /**
     * Uses the same day-month-year, Asia/Kolkata format as PatientHistory, so a value passed
     * between the two keeps its calendar day.
     */
    @JsonFormat(pattern = "dd-MM-yyyy", shape = JsonFormat.Shape.STRING, timezone = "Asia/Kolkata")
    @JsonProperty("assesDate")
    private Date assessmentDate;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    @JsonProperty("rndBldGlc")
    private Integer randomBloodGlucose;

    public Integer getRandomBloodGlucose() {
        return randomBloodGlucose;
    }

    public void setRandomBloodGlucose(Integer randomBloodGlucose) {
        this.randomBloodGlucose = randomBloodGlucose;
    }

    /**
     * Float holds about seven significant digits, which covers one decimal place such as 6.5,
     * though not every decimal is stored exactly.
     */
    @JsonProperty("hba1c")
    private Float hba1c;

    public Float getHba1c() {
        return hba1c;
    }

    public void setHba1c(Float hba1c) {
        this.hba1c = hba1c;
    }
}
