/*
 * Bundles one encounter's treatment payload for Jackson: the treatment details under the key
 * "treat", an attestation and a set of files. The three member objects are created with the
 * wrapper, so getters return a usable instance until a setter or a JSON null replaces it. Null
 * members, the encounter id included, are left out of serialized JSON.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class HypertensionTreatment {
    /**
     * Maps the short key "treat" to the full treatment item, including its nested diagnosis.
     */
    @JsonProperty("treat")
    private HypertensionTreatmentItem hypertensionTreatmentItem = new HypertensionTreatmentItem();
    @JsonProperty("encounterId")
    private String encounterId;
    @JsonProperty("treatmentAttestation")
    private TreatmentAttestation treatmentAttestation = new TreatmentAttestation();
    @JsonProperty("treatmentFiles")
    private TreatmentFiles treatmentFiles = new TreatmentFiles();

    public String getEncounterId() {
        return encounterId;
    }

    public HypertensionTreatmentItem getHypertensionTreatmentItem() {
        return hypertensionTreatmentItem;
    }

    public TreatmentAttestation getTreatmentAttestation() {
        return treatmentAttestation;
    }

    public TreatmentFiles getTreatmentFiles() {
        return treatmentFiles;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setHypertensionTreatmentItem(HypertensionTreatmentItem hypertensionTreatmentItem) {
        this.hypertensionTreatmentItem = hypertensionTreatmentItem;
    }

    public void setTreatmentAttestation(TreatmentAttestation treatmentAttestation) {
        this.treatmentAttestation = treatmentAttestation;
    }

    public void setTreatmentFiles(TreatmentFiles treatmentFiles) {
        this.treatmentFiles = treatmentFiles;
    }
}
