/*
 * Holds one medicine entry as a Jackson-mapped bean: each field carries a short JSON key through
 * @JsonProperty, and plain getters and setters expose it to Java code. The class-level NON_NULL
 * rule drops unset object fields from serialized output, but the two primitive flags are always
 * written. The five-argument constructor fills the id, name, dose, full-dose flag and class for
 * code that builds entries by hand. The empty constructor lets Jackson create an instance before
 * filling its fields from JSON.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Only null values are omitted, so empty strings and zero counts still appear in the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MedicineModel {

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    /**
     * Here and in most fields below, the JSON key differs from the Java name, so renaming a key
     * changes the JSON format without any change for Java callers.
     */
    @JsonProperty("strngth")
    private String strength;

    @JsonProperty("medCl")
    private String medClass;

    @JsonProperty("lvl")
    private Integer level;

    @JsonProperty("lbl")
    private String label;

    /**
     * Being primitive, this flag and fulldose default to false and are always serialized, unlike
     * the Integer and String fields, which vanish when null; a key missing on input leaves false.
     */
    @JsonProperty("preSel")
    private boolean preSelected;

    @JsonProperty("fulDos")
    private boolean fulldose;

    /**
     * Jackson pairs this is-style getter with the annotated field, so the value is written only
     * under "preSel" and not under a second name.
     */
    public boolean isPreSelected() {
        return preSelected;
    }

    public void setPreSelected(boolean preSelected) {
        this.preSelected = preSelected;
    }

    public boolean isFulldose() {
        return fulldose;
    }

    public void setFulldose(boolean fulldose) {
        this.fulldose = fulldose;
    }

    @JsonProperty("condition")
    private String condition;

    @JsonProperty("dose")
    private String dose;

    @JsonProperty("freq")
    private String frequency;

    /**
     * duration holds a number while durationStr holds text; the two are set independently and
     * nothing here keeps them in step.
     */
    @JsonProperty("dur")
    private Integer duration;

    @JsonProperty("durStr")
    private String durationStr;

    @JsonProperty("spInst")
    private String specialInstructions;

    @JsonProperty("quan")
    private Integer quantity;

    @JsonProperty("issuedQuan")
    private Integer issuedQuantity;

    @JsonProperty("prscrbdStrngth")
    private Integer prescribedStrngth;

    @JsonProperty("initDose")
    private String initiationDose;

    @JsonProperty("maxDose")
    private String maximumDose;


    /**
     * id is taken as int and boxed, so this constructor can never leave id null; every field it
     * does not set stays null and is left out of the JSON, and preSelected starts false.
     */
    public MedicineModel(int id, String name, String dose, boolean fulldose, String medClass) {
        this.id = id;
        this.name = name;
        this.dose = dose;
        this.fulldose = fulldose;
        this.medClass = medClass;
    }

    /**
     * Jackson needs this constructor to deserialize, since it builds the object empty and then
     * fills fields by key.
     */
    public MedicineModel() {
    }

    public String getCondition() {
        return condition;
    }

    public String getDose() {
        return dose;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getDurationStr() {
        return durationStr;
    }

    public String getFrequency() {
        return frequency;
    }

    public Integer getId() {
        return id;
    }

    public String getInitiationDose() {
        return initiationDose;
    }

    public Integer getIssuedQuantity() {
        return issuedQuantity;
    }

    public String getLabel() {
        return label;
    }

    public Integer getLevel() {
        return level;
    }

    public String getMaximumDose() {
        return maximumDose;
    }

    public String getMedClass() {
        return medClass;
    }

    public String getName() {
        return name;
    }

    public Integer getPrescribedStrngth() {
        return prescribedStrngth;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public String getSpecialInstructions() {
        return specialInstructions;
    }

    public String getStrength() {
        return strength;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setDose(String dose) {
        this.dose = dose;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setInitiationDose(String initiationDose) {
        this.initiationDose = initiationDose;
    }

    public void setIssuedQuantity(Integer issuedQuantity) {
        this.issuedQuantity = issuedQuantity;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setMaximumDose(String maximumDose) {
        this.maximumDose = maximumDose;
    }

    public void setMedClass(String medClass) {
        this.medClass = medClass;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrescribedStrngth(Integer prescribedStrngth) {
        this.prescribedStrngth = prescribedStrngth;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setSpecialInstructions(String specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }
}
