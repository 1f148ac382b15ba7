package org.daldanex.ncd.choaddtreatment.model;

import o2.p_2;
import o2.s_2;

/**
 * A declaration never set is left out of the output instead of being sent as false, since the
 * field is a boxed Boolean.
 */
@p_2(p_2.a_2.NON_NULL)
public class TreatmentAttestation {

    @s_2("declaration")
    private Boolean declaration;

    @s_2("doctorConsulted")
    private String doctorConsulted;

    /**
     * The facility is a number, while the doctor is named only by free text.
     */
    @s_2("doctorFacility")
    private Integer doctorFacility;

    @s_2("referenceNumber")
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
