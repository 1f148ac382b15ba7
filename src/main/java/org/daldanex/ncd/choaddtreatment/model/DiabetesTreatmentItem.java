/*
 * Holds one diabetes treatment entry as a Jackson-mapped bean: readings, blood pressure,
 * diagnosis, medicine lists, referral choices and follow-ups. Each value is read and written
 * through its own getter and setter, with no logic between them. The JSON keys come from the
 * @JsonProperty annotations, and several differ from the Java names. A field can therefore be
 * renamed in Java without changing the payload, but editing a key changes the wire format. The
 * constructor creates the doctor follow-up object; every other field starts null.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null fields are left out of serialized output, so an unset reading or flag is absent rather than
 * written as null. Every field is a wrapper or reference type, so null marks a value that was not
 * recorded, which is different from false or zero.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesTreatmentItem {

    /**
     * The trailing Z writes a numeric UTC offset and milliseconds are kept. No timezone is set
     * here, so Jackson formats in the mapper's default zone, but the text carries its own offset
     * and parses back to the same instant.
     */
    @JsonProperty("treatDateWithTimeStamp")
    @JsonFormat(
            pattern = "dd-MM-yyyy HH:mm:ss.SSSZ",
            shape = JsonFormat.Shape.STRING
    )
    private Date treatDateWithTimeStamp;

    @JsonProperty("docfolUp")
    private FollowUpModel doctorFollowUp;

    /**
     * The readings are Integer, not int, so a missing value stays null. Auto-unboxing a null
     * reading throws NullPointerException, so callers must check before doing arithmetic or
     * comparisons.
     */
    @JsonProperty("rbs")
    private Integer randomBloodGlucose;

    @JsonProperty("fbs")
    private Integer fastingBloodSugar;

    @JsonProperty("ppbg")
    private Integer postPrandialBloodSugar;

    @JsonProperty("conDn")
    private Boolean counsellingDone;

    @JsonProperty("diabetesDiagnosisModel")
    private DiabetesDiagnosisModel diabetesDiagnosisModel;

    @JsonProperty("recommendedAction")
    private String recommendedAction;

    @JsonProperty("referralRecommendedText")
    private String referralRecommendedText;

    /**
     * isDiabetic, isDiagnosisConfirmed and isProtocolOverriden are set independently. Nothing here
     * keeps them consistent with each other or with the readings.
     */
    @JsonProperty("isDiabetic")
    private Boolean isDiabetic;

    @JsonProperty("isDiagnosisConfirmed")
    private Boolean isDiagnosisConfirmed;

    @JsonProperty("isProtocolOverriden")
    private Boolean isProtocolOverriden;

    @JsonProperty("reasonForCustomPlan")
    private String reasonForCustomPlan;

    @JsonProperty("reasonForCustomPlanRemark")
    private String reasonForCustomPlanRemark;

    /**
     * The selected and alternate medicine lists are separate fields with no link between them. The
     * getters return the stored list itself, so changes made through a getter's result change this
     * item.
     */
    @JsonProperty("selMeds")
    private List<MedicineModel> selectedMedicinesCourse;

    @JsonProperty("glycaemicControl")
    private String glycaemicControl;

    @JsonProperty("diast")
    private Integer diastolic;

    @JsonProperty("mthdOfBldTstRbsCapillaryVenous")
    private String mthdOfBldTstRbsCapillaryVenous;

    @JsonProperty("mthdOfBldTstPpbgCapillaryVenous")
    private String mthdOfBldTstPpbgCapillaryVenous;

    @JsonProperty("sys")
    private Integer systolic;

    @JsonProperty("unctrld")
    private Boolean uncontrolled;

    /**
     * referralRecommended, referralRecommendedText and referToFacility are separate fields. The
     * class does not require any of them to be set when another one is.
     */
    @JsonProperty("referralRecommended")
    private Boolean referralRecommended;

    /**
     * Stored as Float, so a value such as 7.2 is held as about 7.1999998. Round it when showing or
     * comparing.
     */
    @JsonProperty("hba1c")
    private Float hba1c;

    @JsonProperty("remarks")
    private String remarks;

    @JsonProperty("alternateMeds")
    private List<MedicineModel> alternateMedicines;

    @JsonProperty("removeCurrMedication")
    private Boolean removeCurrMedication;

    @JsonProperty("facility")
    private String facility;

    /**
     * A date-only pattern read and written in Asia/Kolkata. Parsing a day string gives midnight of
     * that day in that zone, and formatting drops the time. Kolkata is five and a half hours ahead
     * of UTC, so an instant at 20:00 UTC prints as the following calendar day.
     */
    @JsonFormat(
            pattern = "dd-MM-yyyy",
            shape = JsonFormat.Shape.STRING,
            timezone = "Asia/Kolkata"
    )
    @JsonProperty("treatDate")
    private Date treatDate;

    /**
     * Unlike doctorFollowUp, this follow-up is not created in the constructor. It stays null, and
     * is left out of JSON, until it is set.
     */
    @JsonProperty("docfolUpCdssInsu")
    private FollowUpModel doctorFollowUpCdssInsulin;

    @JsonProperty("notes")
    private String notes;

    @JsonProperty("referToFacility")
    private String referToFacility;

    /**
     * Because the follow-up is created here, getDoctorFollowUp returns non-null on a new item.
     * FollowUpModel also drops null fields, so an untouched follow-up is still written as an empty
     * "docfolUp" object. When the JSON supplies "docfolUp", Jackson replaces this instance through
     * the setter rather than merging into it; an explicit JSON null sets it to null.
     */
    public DiabetesTreatmentItem() {
        this.doctorFollowUp = new FollowUpModel();
    }

    public List<MedicineModel> getAlternateMedicines() {
        return this.alternateMedicines;
    }

    public Boolean getCounsellingDone() {
        return this.counsellingDone;
    }

    public DiabetesDiagnosisModel getDiabetesDiagnosisModel() {
        return this.diabetesDiagnosisModel;
    }

    public Integer getDiastolic() {
        return this.diastolic;
    }

    public FollowUpModel getDoctorFollowUp() {
        return this.doctorFollowUp;
    }

    public FollowUpModel getDoctorFollowUpCdssInsulin() {
        return this.doctorFollowUpCdssInsulin;
    }

    public String getFacility() {
        return this.facility;
    }

    public Integer getFastingBloodSugar() {
        return this.fastingBloodSugar;
    }

    public String getGlycaemicControl() {
        return this.glycaemicControl;
    }

    public Float getHba1c() {
        return this.hba1c;
    }

    public Boolean getIsDiabetic() {
        return this.isDiabetic;
    }

    public Boolean getIsDiagnosisConfirmed() {
        return this.isDiagnosisConfirmed;
    }

    public Boolean getIsProtocolOverriden() {
        return this.isProtocolOverriden;
    }

    public String getMthdOfBldTstPpbgCapillaryVenous() {
        return this.mthdOfBldTstPpbgCapillaryVenous;
    }

    public String getMthdOfBldTstRbsCapillaryVenous() {
        return this.mthdOfBldTstRbsCapillaryVenous;
    }

    public String getNotes() {
        return this.notes;
    }

    public Integer getPostPrandialBloodSugar() {
        return this.postPrandialBloodSugar;
    }

    public Integer getRandomBloodGlucose() {
        return this.randomBloodGlucose;
    }

    public String getReasonForCustomPlan() {
        return this.reasonForCustomPlan;
    }

    public String getReasonForCustomPlanRemark() {
        return this.reasonForCustomPlanRemark;
    }

    public String getRecommendedAction() {
        return this.recommendedAction;
    }

    public String getReferToFacility() {
        return this.referToFacility;
    }

    public Boolean getReferralRecommended() {
        return this.referralRecommended;
    }

    public String getReferralRecommendedText() {
        return this.referralRecommendedText;
    }

    public String getRemarks() {
        return this.remarks;
    }

    public Boolean getRemoveCurrMedication() {
        return this.removeCurrMedication;
    }

    public List<MedicineModel> getSelectedMedicinesCourse() {
        return this.selectedMedicinesCourse;
    }

    public Integer getSystolic() {
        return this.systolic;
    }

    public Date getTreatDate() {
        return this.treatDate;
    }

    public Date getTreatDateWithTimeStamp() {
        return this.treatDateWithTimeStamp;
    }

    public Boolean getUncontrolled() {
        return this.uncontrolled;
    }

    public void setAlternateMedicines(List<MedicineModel> alternateMedicines) {
        this.alternateMedicines = alternateMedicines;
    }

    public void setCounsellingDone(Boolean counsellingDone) {
        this.counsellingDone = counsellingDone;
    }

    public void setDiabetesDiagnosisModel(DiabetesDiagnosisModel diabetesDiagnosisModel) {
        this.diabetesDiagnosisModel = diabetesDiagnosisModel;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }

    /**
     * Accepts null, which undoes the constructor's default and removes the follow-up from
     * serialized output.
     */
    public void setDoctorFollowUp(FollowUpModel doctorFollowUp) {
        this.doctorFollowUp = doctorFollowUp;
    }

    public void setDoctorFollowUpCdssInsulin(FollowUpModel doctorFollowUpCdssInsulin) {
        this.doctorFollowUpCdssInsulin = doctorFollowUpCdssInsulin;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public void setFastingBloodSugar(Integer fastingBloodSugar) {
        this.fastingBloodSugar = fastingBloodSugar;
    }

    public void setGlycaemicControl(String glycaemicControl) {
        this.glycaemicControl = glycaemicControl;
    }

    public void setHba1c(Float hba1c) {
        this.hba1c = hba1c;
    }

    public void setIsDiabetic(Boolean isDiabetic) {
        this.isDiabetic = isDiabetic;
    }

    public void setIsDiagnosisConfirmed(Boolean isDiagnosisConfirmed) {
        this.isDiagnosisConfirmed = isDiagnosisConfirmed;
    }

    public void setIsProtocolOverriden(Boolean isProtocolOverriden) {
        this.isProtocolOverriden = isProtocolOverriden;
    }

    public void setMthdOfBldTstPpbgCapillaryVenous(String mthdOfBldTstPpbgCapillaryVenous) {
        this.mthdOfBldTstPpbgCapillaryVenous = mthdOfBldTstPpbgCapillaryVenous;
    }

    public void setMthdOfBldTstRbsCapillaryVenous(String mthdOfBldTstRbsCapillaryVenous) {
        this.mthdOfBldTstRbsCapillaryVenous = mthdOfBldTstRbsCapillaryVenous;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setPostPrandialBloodSugar(Integer postPrandialBloodSugar) {
        this.postPrandialBloodSugar = postPrandialBloodSugar;
    }

    public void setRandomBloodGlucose(Integer randomBloodGlucose) {
        this.randomBloodGlucose = randomBloodGlucose;
    }

    public void setReasonForCustomPlan(String reasonForCustomPlan) {
        this.reasonForCustomPlan = reasonForCustomPlan;
    }

    public void setReasonForCustomPlanRemark(String reasonForCustomPlanRemark) {
        this.reasonForCustomPlanRemark = reasonForCustomPlanRemark;
    }

    public void setRecommendedAction(String recommendedAction) {
        this.recommendedAction = recommendedAction;
    }

    public void setReferToFacility(String referToFacility) {
        this.referToFacility = referToFacility;
    }

    public void setReferralRecommended(Boolean referralRecommended) {
        this.referralRecommended = referralRecommended;
    }

    public void setReferralRecommendedText(String referralRecommendedText) {
        this.referralRecommendedText = referralRecommendedText;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setRemoveCurrMedication(Boolean removeCurrMedication) {
        this.removeCurrMedication = removeCurrMedication;
    }

    public void setSelectedMedicinesCourse(List<MedicineModel> selectedMedicinesCourse) {
        this.selectedMedicinesCourse = selectedMedicinesCourse;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public void setTreatDate(Date treatDate) {
        this.treatDate = treatDate;
    }

    public void setTreatDateWithTimeStamp(Date treatDateWithTimeStamp) {
        this.treatDateWithTimeStamp = treatDateWithTimeStamp;
    }

    public void setUncontrolled(Boolean uncontrolled) {
        this.uncontrolled = uncontrolled;
    }
}
