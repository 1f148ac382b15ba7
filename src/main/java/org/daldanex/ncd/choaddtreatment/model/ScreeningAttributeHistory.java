/*
 * Groups a list of medicine entries with a source string, a diagnosis stage number, a nested
 * status object under key "chst" and a protocol flag, all mapped to JSON by Jackson. The empty
 * constructor is used for deserialization. The Boolean constructor presets only the protocol flag
 * and leaves the other fields null, so they are dropped from output.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScreeningAttributeHistory {

    /**
     * The list is stored and returned as given, so changes made through the getter affect this
     * object; a null list is omitted, and an empty one is written as [].
     */
    @JsonProperty("medicine")
    private List<MedicineModel> medicineModels;

    @JsonProperty("source")
    private String source;

    @JsonProperty("diagnosisStage")
    private Integer diagnosisStage;

    public Integer getDiagnosisStage() {
        return diagnosisStage;
    }

    public void setDiagnosisStage(Integer diagnosisStage) {
        this.diagnosisStage = diagnosisStage;
    }

    public ScreeningAttributeHistory() {
    }

    public ScreeningAttributeHistory(Boolean isTreatmentOnProtocol) {
        this.isTreatmentOnProtocol = isTreatmentOnProtocol;
    }

    public List<MedicineModel> getMedicineModels() {
        return medicineModels;
    }

    public void setMedicineModels(List<MedicineModel> medicineModels) {
        this.medicineModels = medicineModels;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonProperty("chst")
    private DiseaseStatusModel diseaseStatusModel;

    /**
     * The getter and setter both use the name isTreatmentOnProtocol, so Jackson links them to this
     * field and keeps this key.
     */
    @JsonProperty("isTreatmentOnProtocol")
    private Boolean isTreatmentOnProtocol;

    public DiseaseStatusModel getDiseaseStatusModel() {
        return diseaseStatusModel;
    }

    public void setDiseaseStatusModel(DiseaseStatusModel diseaseStatusModel) {
        this.diseaseStatusModel = diseaseStatusModel;
    }

    public Boolean getIsTreatmentOnProtocol() {
        return isTreatmentOnProtocol;
    }

    public void setIsTreatmentOnProtocol(Boolean treatmentOnProtocol) {
        isTreatmentOnProtocol = treatmentOnProtocol;
    }

}
