/*
 * Carries a patient's recorded history as Jackson-mapped Boolean flags, a few text fields and one
 * assessment date, each stored under its own JSON key. Every flag is a Boolean wrapper, so it has
 * three states: true, false, or null when never set, and NON_NULL drops the null ones from output.
 * Many conditions have a matching ReportVerified flag, but the class keeps them as separate fields
 * and neither links nor checks them against each other. Any rule tying a verified flag to its
 * condition is not enforced here.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null wrappers are omitted on output, and keys missing from input leave the field null rather
 * than false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PatientHistory {

    /**
     * Serialized as "diabts"; code reading any of these flags must handle null, because
     * auto-unboxing a null Boolean in an if test throws NullPointerException.
     */
    @JsonProperty("diabts")
    private Boolean diabetes;

    public Boolean getDiabetes() {
        return diabetes;
    }

    public void setDiabetes(Boolean diabetes) {
        this.diabetes = diabetes;
    }

    @JsonProperty("hypertsn")
    private Boolean hypertension;

    public Boolean getHypertension() {
        return hypertension;
    }

    public void setHypertension(Boolean hypertension) {
        this.hypertension = hypertension;
    }

    @JsonProperty("heartDisease")
    private Boolean heartDisease;

    public Boolean getHeartDisease() {
        return heartDisease;
    }

    public void setHeartDisease(Boolean heartDisease) {
        this.heartDisease = heartDisease;
    }

    @JsonProperty("heartAtck")
    private Boolean heartAttack;

    public Boolean getHeartAttack() {
        return heartAttack;
    }

    public void setHeartAttack(Boolean heartAttack) {
        this.heartAttack = heartAttack;
    }

    @JsonProperty("strk")
    private Boolean stroke;

    public Boolean getStroke() {
        return stroke;
    }

    public void setStroke(Boolean stroke) {
        this.stroke = stroke;
    }

    /**
     * Unlike the other keys, this one starts with an upper-case L, and Jackson matches keys
     * case-sensitively by default, so input must use exactly "LiverDiseases".
     */
    @JsonProperty("LiverDiseases")
    private Boolean liverDiseases;

    public Boolean getLiverDiseases() {
        return liverDiseases;
    }

    public void setLiverDiseases(Boolean liverDiseases) {
        this.liverDiseases = liverDiseases;
    }

    @JsonProperty("copd")
    private Boolean copd;

    public Boolean getCopd() {
        return copd;
    }

    public void setCopd(Boolean copd) {
        this.copd = copd;
    }

    @JsonProperty("pvd")
    private Boolean pvd;

    public Boolean getPvd() {
        return pvd;
    }

    public void setPvd(Boolean pvd) {
        this.pvd = pvd;
    }

    /**
     * This flag and the other ReportVerified flags are independent of their condition flag;
     * setting one never changes the other.
     */
    @JsonProperty("strkReportVerified")
    private Boolean strkReportVerified;

    public Boolean getStrkReportVerified() {
        return strkReportVerified;
    }

    public void setStrkReportVerified(Boolean strkReportVerified) {
        this.strkReportVerified = strkReportVerified;
    }

    @JsonProperty("pvdReportVerified")
    private Boolean pvdReportVerified;

    public Boolean getPvdReportVerified() {
        return pvdReportVerified;
    }

    public void setPvdReportVerified(Boolean pvdReportVerified) {
        this.pvdReportVerified = pvdReportVerified;
    }

    @JsonProperty("ckdReportVerified")
    private Boolean ckdReportVerified;

    public Boolean getCkdReportVerified() {
        return ckdReportVerified;
    }

    public void setCkdReportVerified(Boolean ckdReportVerified) {
        this.ckdReportVerified = ckdReportVerified;
    }

    /**
     * The field name and the key "medReprtVerf" differ, so trace this value in JSON by its key.
     */
    @JsonProperty("medReprtVerf")
    private Boolean medicalReportVerified;

    public Boolean getMedicalReportVerified() {
        return medicalReportVerified;
    }

    public void setMedicalReportVerified(Boolean medicalReportVerified) {
        this.medicalReportVerified = medicalReportVerified;
    }

    @JsonProperty("pregnt")
    private Boolean pregnant;

    public Boolean getPregnant() {
        return pregnant;
    }

    public void setPregnant(Boolean pregnant) {
        this.pregnant = pregnant;
    }

    @JsonProperty("heartDiseaseReportVerified")
    private Boolean heartDiseaseReportVerified;

    public Boolean getHeartDiseaseReportVerified() {
        return heartDiseaseReportVerified;
    }

    public void setHeartDiseaseReportVerified(Boolean heartDiseaseReportVerified) {
        this.heartDiseaseReportVerified = heartDiseaseReportVerified;
    }

    @JsonProperty("heartAttackReportVerified")
    private Boolean heartAttackReportVerified;

    public Boolean getHeartAttackReportVerified() {
        return heartAttackReportVerified;
    }

    public void setHeartAttackReportVerified(Boolean heartAttackReportVerified) {
        this.heartAttackReportVerified = heartAttackReportVerified;
    }

    @JsonProperty("diabetesReportVerified")
    private Boolean diabetesReportVerified;

    public Boolean getDiabetesReportVerified() {
        return diabetesReportVerified;
    }

    public void setDiabetesReportVerified(Boolean diabetesReportVerified) {
        this.diabetesReportVerified = diabetesReportVerified;
    }

    @JsonProperty("hypertensionReportVerified")
    private Boolean hypertensionReportVerified;

    public Boolean getHypertensionReportVerified() {
        return hypertensionReportVerified;
    }

    public void setHypertensionReportVerified(Boolean hypertensionReportVerified) {
        this.hypertensionReportVerified = hypertensionReportVerified;
    }

    /**
     * Unlike the flags, this is free text, so any set of allowed values comes from outside this
     * class; an empty string is kept and written, and only null is dropped.
     */
    @JsonProperty("alcohol")
    private String alcoholConsumption;

    public String getAlcoholConsumption() {
        return alcoholConsumption;
    }

    public void setAlcoholConsumption(String alcoholConsumption) {
        this.alcoholConsumption = alcoholConsumption;
    }

    @JsonProperty("fmlyHstryDiabts")
    private Boolean familyHstryDiabetes;

    public Boolean getFamilyHstryDiabetes() {
        return familyHstryDiabetes;
    }

    public void setFamilyHstryDiabetes(Boolean familyHstryDiabetes) {
        this.familyHstryDiabetes = familyHstryDiabetes;
    }

    @JsonProperty("fmlyHstryStrk")
    private Boolean familyHstryStroke;

    public Boolean getFamilyHstryStroke() {
        return familyHstryStroke;
    }

    public void setFamilyHstryStroke(Boolean familyHstryStroke) {
        this.familyHstryStroke = familyHstryStroke;
    }

    @JsonProperty("fmlyHstryPreMI")
    private Boolean familyHstryPrematureMI;

    public Boolean getFamilyHstryPrematureMI() {
        return familyHstryPrematureMI;
    }

    public void setFamilyHstryPrematureMI(Boolean familyHstryPrematureMI) {
        this.familyHstryPrematureMI = familyHstryPrematureMI;
    }

    @JsonProperty("ckd")
    private Boolean ckd;

    public Boolean getCkd() {
        return ckd;
    }

    public void setCkd(Boolean ckd) {
        this.ckd = ckd;
    }

    @JsonProperty("smkng")
    private Boolean smoking;

    public Boolean getSmoking() {
        return smoking;
    }

    public void setSmoking(Boolean smoking) {
        this.smoking = smoking;
    }

    @JsonProperty("smkls")
    private Boolean smokeless;

    public Boolean getSmokeless() {
        return smokeless;
    }

    public void setSmokeless(Boolean smokeless) {
        this.smokeless = smokeless;
    }

    /**
     * Written and read as day-month-year text in the Asia/Kolkata zone, so the time of day is
     * lost. An instant at 20:00 UTC is already the next day at UTC+5:30 and prints as that day.
     * Parsing a date string gives midnight there, which is 18:30 UTC on the previous day.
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

    /**
     * Free text with no checks here; this field and hypertensionHistorySource are not tied to the
     * diabetes or hypertension flags.
     */
    @JsonProperty("diabetesHistorySource")
    private String diabetesHistorySource;

    public String getDiabetesHistorySource() {
        return diabetesHistorySource;
    }

    public void setDiabetesHistorySource(String diabetesHistorySource) {
        this.diabetesHistorySource = diabetesHistorySource;
    }

    @JsonProperty("hypertensionHistorySource")
    private String hypertensionHistorySource;

    public String getHypertensionHistorySource() {
        return hypertensionHistorySource;
    }

    public void setHypertensionHistorySource(String hypertensionHistorySource) {
        this.hypertensionHistorySource = hypertensionHistorySource;
    }

    @JsonProperty("copdReportVerified")
    private Boolean copdReportVerified;

    public Boolean getCopdReportVerified() {
        return copdReportVerified;
    }

    public void setCopdReportVerified(Boolean copdReportVerified) {
        this.copdReportVerified = copdReportVerified;
    }

    @JsonProperty("liverDiseasesReportVerified")
    private Boolean liverDiseasesReportVerified;

    public Boolean getLiverDiseasesReportVerified() {
        return liverDiseasesReportVerified;
    }

    public void setLiverDiseasesReportVerified(Boolean liverDiseasesReportVerified) {
        this.liverDiseasesReportVerified = liverDiseasesReportVerified;
    }
}
