/*
 * Models one hypertension treatment entry for Jackson: vitals, diagnosis and stage values,
 * lifestyle and counselling flags, referral details, selected medicines and dates, each bound to
 * its JSON key and moved by plain accessors. A nested diagnosis object is created with the item,
 * while the medicine list and the follow-up stay null until set. The static comparator orders
 * entries newest first by treatment time. To do so it writes a time into any entry that lacks one,
 * so sorting changes the entries it sorts.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionTreatmentItem {

    /**
     * Boolean wrappers such as this one and smkCtrl stay null when not given and are then omitted,
     * so null, true and false are three distinct states in the JSON.
     */
    @JsonProperty("alcCtrl")
    private Boolean alcoholControlled;

    /**
     * Primitive booleans such as this one, counsellingDone, referralRecommended, smkCtrlVis and
     * treatmentDone default to false. They stay false when the key is absent, and they are always
     * serialized because NON_NULL never drops primitives.
     */
    @JsonProperty("alcCtrlVis")
    private boolean alcoholControlledVisibility;

    @JsonProperty("bloodPressureControl")
    private String bloodPressureControl;

    @JsonProperty("conDn")
    private boolean counsellingDone;

    /**
     * Stage values in this entry are plain Integers with no range check, and they are null when
     * unset.
     */
    @JsonProperty("diagnosedHypertensionStage")
    private Integer diagnosedHypertensionStage;

    /**
     * Null until set; nothing in this class creates it.
     */
    @JsonProperty("docfolUp")
    private FollowUpModel doctorFollowUp;

    @JsonProperty("facility")
    private String facility;

    /**
     * An Integer here, whereas the examination vitals keep heart rate as text, so copying a value
     * between the two needs a parse.
     */
    @JsonProperty("heartRate")
    private Integer heartRate;

    @JsonProperty("diast")
    private Integer diastolic;

    @JsonProperty("hypertensionMedStage")
    private Integer hypertensionMedStage;

    /**
     * The accessors of the three is-prefixed Boolean fields keep the "Is" in their names
     * (getIsDiagnosisConfirmed), so the property name Jackson derives from them matches the JSON
     * key.
     */
    @JsonProperty("isDiagnosisConfirmed")
    private Boolean isDiagnosisConfirmed;

    @JsonProperty("isHypertensive")
    private Boolean isHypertensive;

    @JsonProperty("isTreatmentOnProtocol")
    private Boolean isTreatmentOnProtocol;

    @JsonProperty("medTkn")
    private Boolean medicineTaken;

    @JsonProperty("notes")
    private String notes;

    /**
     * Uses the key "recommendedDiagnosis", which differs by one letter from the key in the
     * diagnosis model, so the two do not map onto each other by name.
     */
    @JsonProperty("recommendedDiagnosis")
    private String recommendedDiagnosis;

    @JsonProperty("recommendedAction")
    private String recommendedAction;

    @JsonProperty("referToFacility")
    private String referToFacility;

    @JsonProperty("referralRecommended")
    private boolean referralRecommended;

    @JsonProperty("referralRecommendedText")
    private String referralRecommendedText;

    /**
     * Same day-month-year, Asia/Kolkata text format as the treatment date.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    @JsonProperty("reviewDate")
    private Date reviewDate;

    @JsonProperty("recommendedHypertensionStage")
    private Integer recommendedHypertensionStage;

    @JsonProperty("reasonForCustomPlan")
    private String reasonForCustomPlan;

    @JsonProperty("removeCurrMedication")
    private Boolean removeCurrMedication;

    @JsonProperty("remarks")
    private String remarks;

    /**
     * Created with the item, so getHypertensionDiagnosis() is non-null until a setter or a JSON
     * "dgns": null replaces it.
     */
    @JsonProperty("dgns")
    private HypertensionDiagnosis hypertensionDiagnosis = new HypertensionDiagnosis();

    /**
     * Null until set, unlike the diagnosis. The getter hands back the stored list itself, so
     * adding to it changes this item.
     */
    @JsonProperty("selMeds")
    private List<MedicineModel> selectedMedicinesCourse;

    @JsonProperty("smkCtrl")
    private Boolean smokingControlled;

    @JsonProperty("smkCtrlVis")
    private boolean smokingControlledVisibility;

    /**
     * Medicine suggestions per stage are plain text, kept apart from the structured list under
     * "selMeds".
     */
    @JsonProperty("stageOneMedSugg")
    private String stageOneMedSugg;

    @JsonProperty("stageTwoMedSugg")
    private String stageTwoMedSugg;

    /**
     * Parsed from day-month-year text in the Asia/Kolkata zone, so a parsed value is midnight of
     * that day there. The comparator falls back to it only when treatDateWithTimeStamp is null.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    @JsonProperty("treatDate")
    private Date treatDate;

    /**
     * Epoch milliseconds used for ordering. Once set, it takes precedence over treatDate in the
     * comparator, which does not recompute it if treatDate later changes.
     */
    @JsonProperty("treatDateWithTimeStamp")
    private Long treatDateWithTimeStamp;

    @JsonProperty("sys")
    private Integer systolic;

    @JsonProperty("trtDn")
    private boolean treatmentDone;

    @JsonProperty("unctrld")
    private Boolean uncontrolled;

    public Boolean getAlcoholControlled() {
        return alcoholControlled;
    }

    public String getBloodPressureControl() {
        return bloodPressureControl;
    }

    public Integer getDiagnosedHypertensionStage() {
        return diagnosedHypertensionStage;
    }

    public Integer getDiastolic() {
        return diastolic;
    }

    public FollowUpModel getDoctorFollowUp() {
        return doctorFollowUp;
    }

    public String getFacility() {
        return facility;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public HypertensionDiagnosis getHypertensionDiagnosis() {
        return hypertensionDiagnosis;
    }

    public Integer getHypertensionMedStage() {
        return hypertensionMedStage;
    }

    public Boolean getIsDiagnosisConfirmed() {
        return isDiagnosisConfirmed;
    }

    public Boolean getIsHypertensive() {
        return isHypertensive;
    }

    public Boolean getIsTreatmentOnProtocol() {
        return isTreatmentOnProtocol;
    }

    public Boolean getMedicineTaken() {
        return medicineTaken;
    }

    public String getNotes() {
        return notes;
    }

    public String getReasonForCustomPlan() {
        return reasonForCustomPlan;
    }

    public String getRecommendedAction() {
        return recommendedAction;
    }

    public String getRecommendedDiagnosis() {
        return recommendedDiagnosis;
    }

    public Integer getRecommendedHypertensionStage() {
        return recommendedHypertensionStage;
    }

    public String getReferToFacility() {
        return referToFacility;
    }

    public String getReferralRecommendedText() {
        return referralRecommendedText;
    }

    public String getRemarks() {
        return remarks;
    }

    public Boolean getRemoveCurrMedication() {
        return removeCurrMedication;
    }

    public Date getReviewDate() {
        return reviewDate;
    }

    public List<MedicineModel> getSelectedMedicinesCourse() {
        return selectedMedicinesCourse;
    }

    public Boolean getSmokingControlled() {
        return smokingControlled;
    }

    public String getStageOneMedSugg() {
        return stageOneMedSugg;
    }

    public String getStageTwoMedSugg() {
        return stageTwoMedSugg;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public Date getTreatDate() {
        return treatDate;
    }

    public Long getTreatDateWithTimeStamp() {
        return treatDateWithTimeStamp;
    }

    public Boolean getUncontrolled() {
        return uncontrolled;
    }

    public boolean isAlcoholControlledVisibility() {
        return alcoholControlledVisibility;
    }

    public boolean isCounsellingDone() {
        return counsellingDone;
    }

    public boolean isReferralRecommended() {
        return referralRecommended;
    }

    public boolean isSmokingControlledVisibility() {
        return smokingControlledVisibility;
    }

    public boolean isTreatmentDone() {
        return treatmentDone;
    }

    public void setAlcoholControlled(Boolean alcoholControlled) {
        this.alcoholControlled = alcoholControlled;
    }

    public void setAlcoholControlledVisibility(boolean alcoholControlledVisibility) {
        this.alcoholControlledVisibility = alcoholControlledVisibility;
    }

    public void setBloodPressureControl(String bloodPressureControl) {
        this.bloodPressureControl = bloodPressureControl;
    }

    public void setCounsellingDone(boolean counsellingDone) {
        this.counsellingDone = counsellingDone;
    }

    public void setDiagnosedHypertensionStage(Integer diagnosedHypertensionStage) {
        this.diagnosedHypertensionStage = diagnosedHypertensionStage;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }

    public void setDoctorFollowUp(FollowUpModel doctorFollowUp) {
        this.doctorFollowUp = doctorFollowUp;
    }

    public void setFacility(String facility) {
        this.facility = facility;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    public void setHypertensionDiagnosis(HypertensionDiagnosis hypertensionDiagnosis) {
        this.hypertensionDiagnosis = hypertensionDiagnosis;
    }

    public void setHypertensionMedStage(Integer hypertensionMedStage) {
        this.hypertensionMedStage = hypertensionMedStage;
    }

    public void setIsDiagnosisConfirmed(Boolean diagnosisConfirmed) {
        isDiagnosisConfirmed = diagnosisConfirmed;
    }

    public void setIsHypertensive(Boolean hypertensive) {
        isHypertensive = hypertensive;
    }

    public void setIsTreatmentOnProtocol(Boolean treatmentOnProtocol) {
        isTreatmentOnProtocol = treatmentOnProtocol;
    }

    public void setMedicineTaken(Boolean medicineTaken) {
        this.medicineTaken = medicineTaken;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setReasonForCustomPlan(String reasonForCustomPlan) {
        this.reasonForCustomPlan = reasonForCustomPlan;
    }

    public void setRecommendedAction(String recommendedAction) {
        this.recommendedAction = recommendedAction;
    }

    public void setRecommendedDiagnosis(String recommendedDiagnosis) {
        this.recommendedDiagnosis = recommendedDiagnosis;
    }

    public void setRecommendedHypertensionStage(Integer recommendedHypertensionStage) {
        this.recommendedHypertensionStage = recommendedHypertensionStage;
    }

    public void setReferToFacility(String referToFacility) {
        this.referToFacility = referToFacility;
    }

    public void setReferralRecommended(boolean referralRecommended) {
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

    public void setReviewDate(Date reviewDate) {
        this.reviewDate = reviewDate;
    }

    public void setSelectedMedicinesCourse(List<MedicineModel> selectedMedicinesCourse) {
        this.selectedMedicinesCourse = selectedMedicinesCourse;
    }

    public void setSmokingControlled(Boolean smokingControlled) {
        this.smokingControlled = smokingControlled;
    }

    public void setSmokingControlledVisibility(boolean smokingControlledVisibility) {
        this.smokingControlledVisibility = smokingControlledVisibility;
    }

    public void setStageOneMedSugg(String stageOneMedSugg) {
        this.stageOneMedSugg = stageOneMedSugg;
    }

    public void setStageTwoMedSugg(String stageTwoMedSugg) {
        this.stageTwoMedSugg = stageTwoMedSugg;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public void setTreatDate(Date treatDate) {
        this.treatDate = treatDate;
    }

    public void setTreatDateWithTimeStamp(Long treatDateWithTimeStamp) {
        this.treatDateWithTimeStamp = treatDateWithTimeStamp;
    }

    public void setTreatmentDone(boolean treatmentDone) {
        this.treatmentDone = treatmentDone;
    }

    public void setUncontrolled(Boolean uncontrolled) {
        this.uncontrolled = uncontrolled;
    }

    /**
     * Diagnosis outcome inside a treatment item. The three stage flags start false and are
     * independent booleans; nothing here keeps at most one of them true, and diagnosisResult is
     * free text not derived from them.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HypertensionDiagnosis {
        @JsonProperty("assessDate")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
        private Date date;

        /**
         * The result key is spelled "diagRresult", and only that exact key binds to this field.
         */
        @JsonProperty("diagRresult")
        private String diagnosisResult;

        @JsonProperty("diagnNad")
        private boolean diagnosisNad = false;

        @JsonProperty("diagnStg1")
        private boolean diagnosisStageOne = false;

        @JsonProperty("diagnStg2")
        private boolean diagnosisStageTwo = false;

        public Date getDate() {
            return date;
        }

        public String getDiagnosisResult() {
            return diagnosisResult;
        }

        public boolean isDiagnosisNad() {
            return diagnosisNad;
        }

        public boolean isDiagnosisStageOne() {
            return diagnosisStageOne;
        }

        public boolean isDiagnosisStageTwo() {
            return diagnosisStageTwo;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setDiagnosisNad(boolean diagnosisNad) {
            this.diagnosisNad = diagnosisNad;
        }

        public void setDiagnosisResult(String diagnosisResult) {
            this.diagnosisResult = diagnosisResult;
        }

        public void setDiagnosisStageOne(boolean diagnosisStageOne) {
            this.diagnosisStageOne = diagnosisStageOne;
        }

        public void setDiagnosisStageTwo(boolean diagnosisStageTwo) {
            this.diagnosisStageTwo = diagnosisStageTwo;
        }
    }

    /**
     * Sorts treatment items newest first. For each side whose treatDateWithTimeStamp is null, it
     * first sets treatDate to the current time if that is null too, then stores treatDate's
     * milliseconds as the timestamp. These writes stay on the items after sorting, so an entry
     * with no date gains the current time and is later serialized with it. It then compares the
     * two timestamps with the right side first, which reverses the natural order. A null element
     * throws NullPointerException.
     */
    public static final Comparator<HypertensionTreatmentItem> treatmentItemComparatorbyDate = (leftside, rightSide) -> {
        if (leftside.getTreatDateWithTimeStamp() == null) {
            if (leftside.treatDate == null)
                leftside.treatDate = new Date();
            // Storing the derived value means each item is converted at most once, on its first
            // comparison. Two items with no dates get current times from separate calls, so their
            // relative order depends on when each was first compared.
            leftside.setTreatDateWithTimeStamp(leftside.treatDate.getTime());
        }
        if (rightSide.getTreatDateWithTimeStamp() == null) {
            if (rightSide.treatDate == null)
                rightSide.treatDate = new Date();
            rightSide.setTreatDateWithTimeStamp(rightSide.treatDate.getTime());
        }

        // Both timestamps are non-null here because the steps above filled any missing one; the
        // Date wrappers only carry the millisecond values into compareTo.
        Date leftSideDate = new Date(leftside.getTreatDateWithTimeStamp());
        Date rightSideDate = new Date(rightSide.getTreatDateWithTimeStamp());

        // Example: left at 1000 ms and right at 2000 ms gives a positive result, so left sorts
        // after right and the list runs 2000 then 1000. Equal timestamps give 0 and keep their
        // relative order in a stable sort.
        return rightSideDate.compareTo(leftSideDate);
    };
}
