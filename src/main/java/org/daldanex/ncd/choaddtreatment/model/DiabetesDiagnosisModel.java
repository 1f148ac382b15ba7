/*
 * Jackson data holder for a diabetes diagnosis entry tied to an encounter id, carrying recommended
 * and selected diagnosis, glycaemic control, a comment, a date and whether a prescription is
 * available; null fields are omitted when written.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesDiagnosisModel {

    @JsonProperty("comment")
    private String comment;

    /**
     * Same dd-MM-yyyy format in Asia/Kolkata time; parsing a string gives midnight of that day in
     * that zone, which is 18:30 UTC on the previous day.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy",timezone="Asia/Kolkata")
    @JsonProperty("date")
    private Date date;

    @JsonProperty("encounterId")
    private String encounterId;

    @JsonProperty("glycaemicControl")
    private String glycaemicControl;

    /**
     * Being a Boolean rather than boolean, it has three states; null means not given and is left
     * out of the JSON, which differs from an explicit false.
     */
    @JsonProperty("prescriptionAvailable")
    public Boolean prescriptionAvailable;

    /**
     * The key recomendedDiagnosis is matched exactly as spelled in the annotation; renaming the
     * field leaves the wire key unchanged, but editing the annotation changes what is read and
     * written.
     */
    @JsonProperty("recomendedDiagnosis")
    private String recomendedDiagnosis;

    @JsonProperty("selectedDiagnosis")
    private String selectedDiagnosis;

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public String getGlycaemicControl() {
        return glycaemicControl;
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

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setGlycaemicControl(String glycaemicControl) {
        this.glycaemicControl = glycaemicControl;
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
