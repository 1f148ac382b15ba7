/*
 * Holds one row of an individual list as eleven values set at construction and read through
 * getters. Nine of the values can be read under two names, one for a visit listing and one for the
 * family member listing, so each screen reads the same slot under its own meaning.
 */
package app.records;

import java.util.Date;

public class IndividualListItem {

    /**
     * The constructor takes visitDate as its sixth argument, between phc and block, not in
     * declaration order. Swapping two String arguments still compiles, so the order must be kept
     * by hand.
     */
    private Date visitDate;
    private String code, name, village, subcentre, phc, block, ward, district, state, remarks;

    public IndividualListItem(String code, String name, String village, String subcentre, String phc,
                              Date visitDate, String block, String ward, String district, String state,
                              String remarks) {
        this.code = code;
        this.name = name;
        this.village = village;
        this.subcentre = subcentre;
        this.phc = phc;
        this.visitDate = visitDate;
        this.block = block;
        this.ward = ward;
        this.district = district;
        this.state = state;
        this.remarks = remarks;
    }

    public String getVillage() {
        return village;
    }

    public String getBlock() {
        return block;
    }

    public String getRemarks() {
        return remarks;
    }

    public Date getVisitDate() {
        return visitDate;
    }

    public String getPhc() {
        return phc;
    }

    public String getSubcentre() {
        return subcentre;
    }

    public String getDistrict() {
        return district;
    }

    public String getWard() {
        return ward;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    /*
     * The family member list (AshaFamilyFragment, IndividualListAdapter) fills the same positions
     * with ("CBAC", name, ID number, health id, gender, date of birth, age text, marital status,
     * insurance type, residence, individual id) and reads them under these names.
     */
    public String getAdharId() {
        // Changing what a constructor position holds changes both getters that read it, so both
        // list screens have to agree on that position.
        return village;
    }

    public String getHealthId() {
        return subcentre;
    }

    public String getGender() {
        return phc;
    }

    public Date getDob() {
        return visitDate;
    }

    public String getAgeApprox() {
        return block;
    }

    public String getMaritalStatus() {
        return ward;
    }

    public String getHealthInsurance() {
        return district;
    }

    public String getResidence() {
        return state;
    }

    public String getIndividualId() {
        return remarks;
    }
}
