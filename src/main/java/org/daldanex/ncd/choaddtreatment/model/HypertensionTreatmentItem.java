package org.daldanex.ncd.choaddtreatment.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import o2.i_2;
import o2.p_2;
import o2.s_2;

/**
 * Serialized record of one treatment visit. Nullable wrapper fields are dropped when null.
 * Primitive boolean fields can never be null, so they are always written, false by default.
 */
@p_2(p_2.a_2.NON_NULL)
public class HypertensionTreatmentItem {

    @s_2("alcCtrl")
    private Boolean alcoholControlled;

    /**
     * The visibility flags, counselling, referral and done flags are primitives. An absent value
     * therefore reads as false and cannot be told apart from an explicit false.
     */
    @s_2("alcCtrlVis")
    private boolean alcoholControlledVisibility;

    @s_2("bloodPressureControl")
    private String bloodPressureControl;

    @s_2("conDn")
    private boolean counsellingDone;

    @s_2("diagnosedHypertensionStage")
    private Integer diagnosedHypertensionStage;

    @s_2("docfolUp")
    private FollowUpModel doctorFollowUp;

    @s_2("facility")
    private String facility;

    @s_2("heartRate")
    private Integer heartRate;

    @s_2("diast")
    private Integer diastolic;

    @s_2("hypertensionMedStage")
    private Integer hypertensionMedStage;

    @s_2("isDiagnosisConfirmed")
    private Boolean isDiagnosisConfirmed;

    @s_2("isHypertensive")
    private Boolean isHypertensive;

    @s_2("isTreatmentOnProtocol")
    private Boolean isTreatmentOnProtocol;

    @s_2("medTkn")
    private Boolean medicineTaken;

    @s_2("notes")
    private String notes;

    @s_2("recommendedDiagnosis")
    private String recommendedDiagnosis;

    @s_2("recommendedAction")
    private String recommendedAction;

    @s_2("referToFacility")
    private String referToFacility;

    @s_2("referralRecommended")
    private boolean referralRecommended;

    @s_2("referralRecommendedText")
    private String referralRecommendedText;

    /**
     * Review and treatment dates are sent as "dd-MM-yyyy" strings in the Asia/Kolkata zone. The
     * time of day is dropped, which is why treatDateWithTimeStamp carries the full instant.
     */
    @i_2(shape = i_2.c_2.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    @s_2("reviewDate")
    private Date reviewDate;

    @s_2("recommendedHypertensionStage")
    private Integer recommendedHypertensionStage;

    @s_2("reasonForCustomPlan")
    private String reasonForCustomPlan;

    @s_2("removeCurrMedication")
    private Boolean removeCurrMedication;

    @s_2("remarks")
    private String remarks;

    /**
     * Diagnosis starts non-null so callers can set its flags directly.
     */
    @s_2("dgns")
    private HypertensionDiagnosis hypertensionDiagnosis = new HypertensionDiagnosis();

    /**
     * The medicine list is not initialised. Callers must expect null when no medicines were
     * chosen.
     */
    @s_2("selMeds")
    private List<MedicineModel> selectedMedicinesCourse;

    @s_2("smkCtrl")
    private Boolean smokingControlled;

    @s_2("smkCtrlVis")
    private boolean smokingControlledVisibility;

    @s_2("stageOneMedSugg")
    private String stageOneMedSugg;

    @s_2("stageTwoMedSugg")
    private String stageTwoMedSugg;

    @i_2(shape = i_2.c_2.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
    @s_2("treatDate")
    private Date treatDate;

    /**
     * Epoch milliseconds of the treatment time. The comparator orders items by this value and
     * derives it from treatDate when it is missing.
     */
    @s_2("treatDateWithTimeStamp")
    private Long treatDateWithTimeStamp;

    @s_2("sys")
    private Integer systolic;

    @s_2("trtDn")
    private boolean treatmentDone;

    @s_2("unctrld")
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

    @p_2(p_2.a_2.NON_NULL)
    public static class HypertensionDiagnosis {
        @s_2("assessDate")
        @i_2(shape = i_2.c_2.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
        private Date date;

        /**
         * The key "diagRresult" is spelled as it is. Keep it unchanged so existing data still
         * matches.
         */
        @s_2("diagRresult")
        private String diagnosisResult;

        /**
         * The three diagnosis flags are separate booleans. Nothing here stops more than one from
         * being true at the same time.
         */
        @s_2("diagnNad")
        private boolean diagnosisNad = false;

        @s_2("diagnStg1")
        private boolean diagnosisStageOne = false;

        @s_2("diagnStg2")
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
     * Orders items newest first. For example, timestamps 2000 and 1000 place the 2000 item before
     * the 1000 item. The comparator mutates its arguments: when the timestamp is null, it fills it
     * from treatDate. If treatDate is also null, it first sets treatDate to the current time.
     * After one sort, such items keep that stamp.
     */
    public static final Comparator<HypertensionTreatmentItem> treatmentItemComparatorbyDate = (leftside, rightSide) -> {
        if (leftside.getTreatDateWithTimeStamp() == null) {
            // Because the current time is taken on each call, two undated items compared at
            // different moments get different stamps. The order among them depends on when they
            // were first compared.
            if (leftside.treatDate == null)
                leftside.treatDate = new Date();
            leftside.setTreatDateWithTimeStamp(leftside.treatDate.getTime());
        }
        if (rightSide.getTreatDateWithTimeStamp() == null) {
            if (rightSide.treatDate == null)
                rightSide.treatDate = new Date();
            rightSide.setTreatDateWithTimeStamp(rightSide.treatDate.getTime());
        }

        Date leftSideDate = new Date(leftside.getTreatDateWithTimeStamp());
        Date rightSideDate = new Date(rightSide.getTreatDateWithTimeStamp());

        // The arguments are reversed on purpose, giving descending order. Swapping them would sort
        // oldest first.
        return rightSideDate.compareTo(leftSideDate);
    };
}
