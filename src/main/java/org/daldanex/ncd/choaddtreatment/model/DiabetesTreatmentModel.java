/*
 * Wraps a diabetes treatment entry together with an attestation, attached files and an encounter
 * id. It also supplies a comparator that sorts these wrappers by the date on the nested
 * DiabetesTreatmentItem. The constructor fills the three nested objects, so on a fresh instance
 * the getter chain the comparator walks starts from non-null parts.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Comparator;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiabetesTreatmentModel {

    // Orders by treatment date (timestamp preferred), newest first
    public static final Comparator<DiabetesTreatmentModel> treatmentItemComparatorbyDate =
            (firstModel, secondModel) -> {
                // Each side walks model, treatment and item with null checks at every step. It
                // takes the timestamp when present and otherwise the date-only treatDate; any
                // missing link leaves that side's date null.
                Date secondDate = null;
                Date firstDate;
                if (firstModel != null && firstModel.getDiabetesTreatment() != null && firstModel.getDiabetesTreatment().getDiabetesTreatmentItem() != null) {
                    DiabetesTreatmentItem firstItem = firstModel.getDiabetesTreatment().getDiabetesTreatmentItem();
                    firstDate = firstItem.getTreatDateWithTimeStamp() == null ? firstItem.getTreatDate() : firstItem.getTreatDateWithTimeStamp();
                } else {
                    firstDate = null;
                }

                if (secondModel != null && secondModel.getDiabetesTreatment() != null && secondModel.getDiabetesTreatment().getDiabetesTreatmentItem() != null) {
                    DiabetesTreatmentItem secondItem = secondModel.getDiabetesTreatment().getDiabetesTreatmentItem();
                    if (secondItem.getTreatDateWithTimeStamp() == null) {
                        secondDate = secondItem.getTreatDate();
                    } else {
                        secondDate = secondItem.getTreatDateWithTimeStamp();
                    }
                }

                // Comparing second to first reverses the natural order. If the first model's
                // instant is earlier, compareTo returns a positive number and the first sorts
                // after the second. A date-only value is midnight in Asia/Kolkata, so a timestamp
                // from later that same day sorts ahead of it. When either date is null, the pair
                // counts as equal.
                return secondDate != null && firstDate != null ? secondDate.compareTo(firstDate) : 0;
            }
            ;

    @JsonProperty("treatmentAttestation")
    private TreatmentAttestation treatmentAttestation;

    @JsonProperty("treat")
    private DiabetesTreatment diabetesTreatment;

    @JsonProperty("treatmentFiles")
    private TreatmentFiles treatmentFiles;

    @JsonProperty("encounterId")
    private String encounterId;

    /**
     * These objects start non-null, so the NON_NULL rule still writes them out unless a setter
     * replaces one with null.
     */
    public DiabetesTreatmentModel() {
        this.diabetesTreatment = new DiabetesTreatment();
        this.treatmentAttestation = new TreatmentAttestation();
        this.treatmentFiles = new TreatmentFiles();
    }

    public DiabetesTreatment getDiabetesTreatment() {
        return this.diabetesTreatment;
    }

    public String getEncounterId() {
        return this.encounterId;
    }

    public TreatmentAttestation getTreatmentAttestation() {
        return this.treatmentAttestation;
    }

    public TreatmentFiles getTreatmentFiles() {
        return this.treatmentFiles;
    }

    public void setDiabetesTreatment(DiabetesTreatment diabetesTreatment) {
        this.diabetesTreatment = diabetesTreatment;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public void setTreatmentAttestation(TreatmentAttestation treatmentAttestation) {
        this.treatmentAttestation = treatmentAttestation;
    }

    public void setTreatmentFiles(TreatmentFiles treatmentFiles) {
        this.treatmentFiles = treatmentFiles;
    }
}
