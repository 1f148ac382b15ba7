package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import o2.i_2;
import o2.p_2;
import o2.s_2;

/**
 * Serialized type for the hypertension diagnosis step. Null fields are dropped from the output by
 * the class-level inclusion setting, so an unset value is absent rather than sent as null.
 */
@p_2(p_2.a_2.NON_NULL)
public class HypertensionDiagnosisModel {

    /**
     * Assessment date travels as a "dd-MM-yyyy" string read in the Asia/Kolkata zone. The time of
     * day is lost, and a Date near midnight in another zone can shift by one day.
     */
    @s_2("assessmentDate")
    @i_2(shape = i_2.c_2.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    private Date assessmentDate;

    @s_2("bloodPressureControl")
    private String bloodPressureControl;

    @s_2("comment")
    private String comment;

    @s_2("encounterId")
    private String encounterId;

    /**
     * This field is public while its siblings are private, so it can be set directly as well as
     * through the setter.
     */
    @s_2("prescriptionAvailable")
    public Boolean prescriptionAvailable;

    /**
     * The key keeps the spelling "recomendedDiagnosis". Renaming it would break the match with
     * data already written under that key.
     */
    @s_2("recomendedDiagnosis")
    private String recomendedDiagnosis;

    @s_2("selectedDiagnosis")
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
