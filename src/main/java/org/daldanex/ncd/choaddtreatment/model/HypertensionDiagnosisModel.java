/*
 * Carries one encounter's hypertension diagnosis between JSON and Java through Jackson. Every
 * field binds to the key in its @JsonProperty and is read and written by plain accessors, with no
 * checks or derived values. Null fields are left out of serialized JSON, so output holds only what
 * was set.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionDiagnosisModel {

    /**
     * Written and parsed as day-month-year text in the Asia/Kolkata zone, so a parsed value is
     * midnight of that day there, whatever the server's zone. The time of day is lost on output,
     * and text in another layout fails deserialization.
     */
    @JsonProperty("assessmentDate")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    private Date assessmentDate;

    @JsonProperty("bloodPressureControl")
    private String bloodPressureControl;

    @JsonProperty("comment")
    private String comment;

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * A Boolean rather than a boolean, so null means not stated and the key is then omitted
     * instead of being sent as false.
     */
    @JsonProperty("prescriptionAvailable")
    public Boolean prescriptionAvailable;

    /**
     * Only this exact key spelling binds to the field; the treatment item uses the key
     * "recommendedDiagnosis" for its own recommended diagnosis.
     */
    @JsonProperty("recomendedDiagnosis")
    private String recomendedDiagnosis;

    @JsonProperty("selectedDiagnosis")
    private String selectedDiagnosis;

    public Date getAssessmentDate() {
        return assessmentDate;
    }

    public String getBloodPressureControl() {
        return bloodPressureControl;
    }

    public String getComment() {
        return comment;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public Boolean getPrescriptionAvailable() {
        return prescriptionAvailable;
    }

    public String getRecomendedDiagnosis() {
        return recomendedDiagnosis;
    }

    public String getSelectedDiagnosis() {
        return selectedDiagnosis;
    }

    public void setAssessmentDate(Date assessmentDate) {
        this.assessmentDate = assessmentDate;
    }

    public void setBloodPressureControl(String bloodPressureControl) {
        this.bloodPressureControl = bloodPressureControl;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setPrescriptionAvailable(Boolean prescriptionAvailable) {
        this.prescriptionAvailable = prescriptionAvailable;
    }

    public void setRecomendedDiagnosis(String recomendedDiagnosis) {
        this.recomendedDiagnosis = recomendedDiagnosis;
    }

    public void setSelectedDiagnosis(String selectedDiagnosis) {
        this.selectedDiagnosis = selectedDiagnosis;
    }
}
