/*
 * Jackson data holder for one blood-pressure reading, mapping fields to short JSON keys such as
 * sys and diast; every field is a boxed type, so an unset value stays null and, under NON_NULL, is
 * left out of the written JSON rather than sent as 0.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BPVitals {

    /**
     * Read and written as a dd-MM-yyyy string in Asia/Kolkata time, so time of day is lost: a Date
     * at 20:00 UTC is 01:30 the next day there and is written as that next day.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy",timezone="Asia/Kolkata")
    @JsonProperty("assesDate")
    private Date assessmentDate;

    @JsonProperty("diast")
    private Integer diastolic;

    @JsonProperty("heartRate")
    private Integer heartRate;

    @JsonProperty("savelinkId")
    private Long savelinkId;

    @JsonProperty("sys")
    private Integer systolic;

    @JsonProperty("vitalsSourceType")
    private Integer vitalsSourceType;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public Integer getDiastolic() {
        return diastolic;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public Long getSavelinkId() {
        return savelinkId;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public Integer getVitalsSourceType() {
        return vitalsSourceType;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public void setSavelinkId(Long savelinkId) {
        this.savelinkId = savelinkId;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public void setVitalsSourceType(Integer vitalsSourceType) {
        this.vitalsSourceType = vitalsSourceType;
    }
}
