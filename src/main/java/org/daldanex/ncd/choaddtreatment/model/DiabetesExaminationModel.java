/*
 * Jackson data holder for a diabetes examination tied to an encounter id, split into two nested
 * objects: exam, with the assessment date and blood glucose and HbA1c readings, and DtlExam, with
 * foot, pulse, rhythm and peripheral nervous system findings. exam starts as an empty
 * DiabetesExamination while DtlExam starts null, so a new model writes an exam object, possibly
 * empty, and leaves DtlExam out until one is set. Callers can fill exam through
 * getDiabetesExamination right away, but must create and set a DiabetesDetailExamination before
 * recording detail findings.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesExaminationModel {

    /**
     * JSON keys are case-sensitive, so this one is matched only as DtlExam with a capital D.
     */
    @JsonProperty("DtlExam")
    private DiabetesDetailExamination diabetesDetailExamination;

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * Pre-built so getDiabetesExamination returns non-null unless setDiabetesExamination is given
     * null; with all its fields null it is still written, as an empty object, because NON_NULL
     * only drops null values.
     */
    @JsonProperty("exam")
    private DiabetesExamination diabetesExamination = new DiabetesExamination();

    @JsonProperty("isVitalsEdited")
    private Boolean isVitalsEdited;

    public DiabetesDetailExamination getDiabetesDetailExamination() {
        return diabetesDetailExamination;
    }

    public DiabetesExamination getDiabetesExamination() {
        return diabetesExamination;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public Boolean getVitalsEdited() {
        return isVitalsEdited;
    }

    /**
     * Replaces the whole detail object; passing null drops DtlExam from the written JSON.
     */
    public void setDiabetesDetailExamination(DiabetesDetailExamination diabetesDetailExamination) {
        this.diabetesDetailExamination = diabetesDetailExamination;
    }

    /**
     * Passing null here makes getDiabetesExamination return null and drops exam from the output.
     */
    public void setDiabetesExamination(DiabetesExamination diabetesExamination) {
        this.diabetesExamination = diabetesExamination;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setVitalsEdited(Boolean vitalsEdited) {
        isVitalsEdited = vitalsEdited;
    }


    /**
     * Static nested so Jackson can create it on its own when reading; an inner class would need an
     * enclosing model instance, which Jackson cannot supply.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DiabetesDetailExamination {
        /**
         * Each foot finding is a Boolean keyed by a short ft code; null means not recorded and is
         * omitted, which differs from false.
         */
        @JsonProperty("ftCals")
        private Boolean feetCalluses;

        @JsonProperty("ftEde")
        private Boolean feetEdema;

        @JsonProperty("ftGang")
        private Boolean feetGangrene;

        @JsonProperty("ftInj")
        private Boolean feetInjuries;

        @JsonProperty("ftProVns")
        private Boolean feetProeminentViens;

        @JsonProperty("ftUlc")
        private Boolean feetUlcers;

        @JsonProperty("periNerSys")
        private Boolean peripheralNervousSystem;

        /**
         * The one String among the detail findings; the class accepts any text here.
         */
        @JsonProperty("periPuls")
        private String peripheralPulses;

        @JsonProperty("rglrRhy")
        private Boolean regularRhythm;

        public Boolean getFeetCalluses() {
            return feetCalluses;
        }

        public Boolean getFeetEdema() {
            return feetEdema;
        }

        public Boolean getFeetGangrene() {
            return feetGangrene;
        }

        public Boolean getFeetInjuries() {
            return feetInjuries;
        }

        public Boolean getFeetProeminentViens() {
            return feetProeminentViens;
        }

        public Boolean getFeetUlcers() {
            return feetUlcers;
        }

        public Boolean getPeripheralNervousSystem() {
            return peripheralNervousSystem;
        }

        public String getPeripheralPulses() {
            return peripheralPulses;
        }

        public Boolean getRegularRhythm() {
            return regularRhythm;
        }

        public void setFeetCalluses(Boolean feetCalluses) {
            this.feetCalluses = feetCalluses;
        }

        public void setFeetEdema(Boolean feetEdema) {
            this.feetEdema = feetEdema;
        }

        public void setFeetGangrene(Boolean feetGangrene) {
            this.feetGangrene = feetGangrene;
        }

        public void setFeetInjuries(Boolean feetInjuries) {
            this.feetInjuries = feetInjuries;
        }

        public void setFeetProeminentViens(Boolean feetProeminentViens) {
            this.feetProeminentViens = feetProeminentViens;
        }

        public void setFeetUlcers(Boolean feetUlcers) {
            this.feetUlcers = feetUlcers;
        }

        public void setPeripheralNervousSystem(Boolean peripheralNervousSystem) {
            this.peripheralNervousSystem = peripheralNervousSystem;
        }

        public void setPeripheralPulses(String peripheralPulses) {
            this.peripheralPulses = peripheralPulses;
        }

        public void setRegularRhythm(Boolean regularRhythm) {
            this.regularRhythm = regularRhythm;
        }
    }

    /**
     * Static for the same reason as the detail class; its readings are boxed so each can be absent
     * independently of the others.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class DiabetesExamination {

        /**
         * Same dd-MM-yyyy Kolkata format; a Date set to 19:00 UTC is 00:30 the next day in Kolkata
         * and is written as that next day.
         */
        @JsonProperty("assessDate")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "dd-MM-yyyy",timezone="Asia/Kolkata")
        private Date examDate;

        @JsonProperty("fbs")
        private Integer fastingBloodGlucose;

        /**
         * Float, unlike the whole-number fbs, ppbg and rbs fields, so a reading such as 7.2 keeps
         * its decimal and is written as a JSON number.
         */
        @JsonProperty("hba1c")
        private Float hba1c;

        @JsonProperty("mthdOfBldTstPpbgCapillaryVenous")
        private String mthdOfBldTstPpbgCapillaryVenous;

        @JsonProperty("mthdOfBldTstRbsCapillaryVenous")
        private String mthdOfBldTstRbsCapillaryVenous;

        @JsonProperty("ppbg")
        private Integer postPrandialBloodGlucose;

        @JsonProperty("rbs")
        private Integer randomBloodGlucose;

        public Date getExamDate() {
            return examDate;
        }

        public Integer getFastingBloodGlucose() {
            return fastingBloodGlucose;
        }

        public Float getHba1c() {
            return hba1c;
        }

        public String getMthdOfBldTstPpbgCapillaryVenous() {
            return mthdOfBldTstPpbgCapillaryVenous;
        }

        public String getMthdOfBldTstRbsCapillaryVenous() {
            return mthdOfBldTstRbsCapillaryVenous;
        }

        public Integer getPostPrandialBloodGlucose() {
            return postPrandialBloodGlucose;
        }

        public Integer getRandomBloodGlucose() {
            return randomBloodGlucose;
        }

        public void setExamDate(Date examDate) {
            this.examDate = examDate;
        }

        public void setFastingBloodGlucose(Integer fastingBloodGlucose) {
            this.fastingBloodGlucose = fastingBloodGlucose;
        }

        public void setHba1c(Float hba1c) {
            this.hba1c = hba1c;
        }

        public void setMthdOfBldTstPpbgCapillaryVenous(String mthdOfBldTstPpbgCapillaryVenous) {
            this.mthdOfBldTstPpbgCapillaryVenous = mthdOfBldTstPpbgCapillaryVenous;
        }

        public void setMthdOfBldTstRbsCapillaryVenous(String mthdOfBldTstRbsCapillaryVenous) {
            this.mthdOfBldTstRbsCapillaryVenous = mthdOfBldTstRbsCapillaryVenous;
        }

        public void setPostPrandialBloodGlucose(Integer postPrandialBloodGlucose) {
            this.postPrandialBloodGlucose = postPrandialBloodGlucose;
        }

        public void setRandomBloodGlucose(Integer randomBloodGlucose) {
            this.randomBloodGlucose = randomBloodGlucose;
        }
    }
}
