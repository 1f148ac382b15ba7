/*
 * Holds the examination recorded for one encounter, split into a vitals part under the key "exam"
 * and an auscultation part under "detlExam", each a nested static class that Jackson writes as a
 * JSON object. Both parts are created with the outer object, so a caller can fill them through the
 * getters at once. A setter call or a JSON null can still swap either part for another instance or
 * for null. Null fields at every level are dropped from output.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionExaminationModel {

    @JsonProperty("actionMessage")
    private String actionMessage;

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * Starts as true, so an object made in code, or parsed from JSON without this key, counts the
     * vitals as edited. Only an explicit false or null changes it, and because the default is
     * non-null the key is normally written.
     */
    @JsonProperty("isVitalsEdited")
    private Boolean isVitalsEdited = true;

    /**
     * Created eagerly so getHypertensionExamination() is non-null until replaced; a JSON "exam":
     * null sets it to null, and the key then disappears from output.
     */
    @JsonProperty("exam")
    private HypertensionExamination hypertensionExamination = new HypertensionExamination();

    @JsonProperty("detlExam")
    private HypertensionDetailExamination hypertensionDetailExamination = new HypertensionDetailExamination();


    public String getActionMessage() {
        return actionMessage;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public HypertensionDetailExamination getHypertensionDetailExamination() {
        return hypertensionDetailExamination;
    }

    public HypertensionExamination getHypertensionExamination() {
        return hypertensionExamination;
    }

    public Boolean getVitalsEdited() {
        return isVitalsEdited;
    }

    public void setActionMessage(String actionMessage) {
        this.actionMessage = actionMessage;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setHypertensionDetailExamination(HypertensionDetailExamination hypertensionDetailExamination) {
        this.hypertensionDetailExamination = hypertensionDetailExamination;
    }

    public void setHypertensionExamination(HypertensionExamination hypertensionExamination) {
        this.hypertensionExamination = hypertensionExamination;
    }

    public void setVitalsEdited(Boolean vitalsEdited) {
        isVitalsEdited = vitalsEdited;
    }

    /**
     * Vitals snapshot. Systolic and diastolic pressure are Integers, while BMI, heart rate,
     * height, waist circumference and weight are kept as unparsed text, so no numeric or range
     * check happens here and any string round-trips as given.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HypertensionExamination {
        /**
         * Uses the key "assessDate", unlike "assessmentDate" in the diagnosis model, with the same
         * day-month-year, Asia/Kolkata text format.
         */
        @JsonProperty("assessDate")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy", timezone = "Asia/Kolkata")
        private Date assessmentDate;

        @JsonProperty("bmi")
        private String bmi;

        /**
         * The JSON keys are the short forms "diast" and "sys" (below), not the Java field names,
         * so clients must send those.
         */
        @JsonProperty("diast")
        private Integer diastolic;

        @JsonProperty("heartRate")
        private String heartRate;

        @JsonProperty("height")
        private String height;

        @JsonProperty("sys")
        private Integer systolic;

        @JsonProperty("wstCirc")
        private String waistCircumference;

        @JsonProperty("weight")
        private String weight;

        public Date getAssessmentDate() {
            return assessmentDate;
        }

        public String getBmi() {
            return bmi;
        }

        public Integer getDiastolic() {
            return diastolic;
        }

        public String getHeartRate() {
            return heartRate;
        }

        public String getHeight() {
            return height;
        }

        public Integer getSystolic() {
            return systolic;
        }

        public String getWaistCircumference() {
            return waistCircumference;
        }

        public String getWeight() {
            return weight;
        }

        public void setAssessmentDate(Date assessmentDate) {
            this.assessmentDate = assessmentDate;
        }

        public void setBmi(String bmi) {
            this.bmi = bmi;
        }

        public void setDiastolic(Integer diastolic) {
            this.diastolic = diastolic;
        }

        public void setHeartRate(String heartRate) {
            this.heartRate = heartRate;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public void setSystolic(Integer systolic) {
            this.systolic = systolic;
        }

        public void setWaistCircumference(String waistCircumference) {
            this.waistCircumference = waistCircumference;
        }

        public void setWeight(String weight) {
            this.weight = weight;
        }
    }

    /**
     * Auscultation findings as five Boolean flags, where null means not recorded and is omitted
     * from JSON. No rule between the flags is kept here; clear lungs and rhonchi, for example, may
     * both be true at once.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class HypertensionDetailExamination {


        @JsonProperty("ausHrtRhy")
        private Boolean auscultateHeartIrregularRhythm;

        @JsonProperty("ausHrtMur")
        private Boolean auscultateHeartMurmur;

        @JsonProperty("ausLngBiCp")
        private Boolean auscultateLungsBilateralBasalCrp;

        @JsonProperty("ausLngBi")
        private Boolean auscultateLungsBilateralClear;

        @JsonProperty("ausLngRnchi")
        private Boolean auscultateLungsRhonchi;

        public Boolean getAuscultateHeartIrregularRhythm() {
            return auscultateHeartIrregularRhythm;
        }

        public Boolean getAuscultateHeartMurmur() {
            return auscultateHeartMurmur;
        }

        public Boolean getAuscultateLungsBilateralBasalCrp() {
            return auscultateLungsBilateralBasalCrp;
        }

        public Boolean getAuscultateLungsBilateralClear() {
            return auscultateLungsBilateralClear;
        }

        public Boolean getAuscultateLungsRhonchi() {
            return auscultateLungsRhonchi;
        }

        public void setAuscultateHeartIrregularRhythm(Boolean auscultateHeartIrregularRhythm) {
            this.auscultateHeartIrregularRhythm = auscultateHeartIrregularRhythm;
        }

        public void setAuscultateHeartMurmur(Boolean auscultateHeartMurmur) {
            this.auscultateHeartMurmur = auscultateHeartMurmur;
        }

        public void setAuscultateLungsBilateralBasalCrp(Boolean auscultateLungsBilateralBasalCrp) {
            this.auscultateLungsBilateralBasalCrp = auscultateLungsBilateralBasalCrp;
        }

        public void setAuscultateLungsBilateralClear(Boolean auscultateLungsBilateralClear) {
            this.auscultateLungsBilateralClear = auscultateLungsBilateralClear;
        }

        public void setAuscultateLungsRhonchi(Boolean auscultateLungsRhonchi) {
            this.auscultateLungsRhonchi = auscultateLungsRhonchi;
        }
    }

}
