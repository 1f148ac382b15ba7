/*
 * Records a declaration flag, the doctor consulted as text, a facility number and a reference
 * string, each under a JSON key equal to its field name.
 */
package org.daldanex.ncd.choaddtreatment.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * All four fields are wrappers, so unset ones are null and omitted; a false declaration is still
 * written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreatmentAttestation {

    @JsonProperty("declaration")
    private Boolean declaration;

    @JsonProperty("doctorConsulted")
    private String doctorConsulted;

    @JsonProperty("doctorFacility")
    private Integer doctorFacility;

    @JsonProperty("referenceNumber")
    private String referenceNumber;

    public Boolean getDeclaration() {
        return declaration;
    }

    public String getDoctorConsulted() {
        return doctorConsulted;
    }

    public Integer getDoctorFacility() {
        return doctorFacility;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setDeclaration(Boolean declaration) {
        this.declaration = declaration;
    }

    public void setDoctorConsulted(String doctorConsulted) {
        this.doctorConsulted = doctorConsulted;
    }

    public void setDoctorFacility(Integer doctorFacility) {
        this.doctorFacility = doctorFacility;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }
}
