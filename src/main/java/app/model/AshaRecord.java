/*
 * Immutable holder: every field is final and set once by the constructor. Several getters return
 * one field under two names, so code written against either name sees the same values.
 */
package app.model;

/**
 * One ASHA row of a village in the subcentre profile (subcenter_profile.data ASHA[]), or a
 * village's placeholder row with empty name, id and phone. The village is the chosen village, or
 * "Other" with the other village's name beside it; indState is the profile row's ind_state
 * (1 = delete pending) and approvalStatus its approval (2 approved, 1 pending).
 */
public class AshaRecord {
    private final String name;
    private final String id;
    private final String phone;
    private final String population;
    private final String village;
    private final String otherVillageName;
    private final int indState;
    private final int approvalStatus;

    /**
     * Arguments are stored as given and not checked, so a null comes back unchanged from its
     * getter.
     */
    public AshaRecord(String name, String id, String phone, String population, String village,
            String otherVillageName, int indState, int approvalStatus) {
        this.name = name;
        this.id = id;
        this.phone = phone;
        this.population = population;
        this.village = village;
        this.otherVillageName = otherVillageName;
        this.indState = indState;
        this.approvalStatus = approvalStatus;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getPopulation() {
        return population;
    }

    public String getVillage() {
        return village;
    }

    /**
     * Returns the same field as getVillage.
     */
    public String getVillageName() {
        return village;
    }

    public String getOtherVillageName() {
        return otherVillageName;
    }

    /**
     * Returns otherVillageName, the same field as getOtherVillageName.
     */
    public String getParentVillage() {
        return otherVillageName;
    }

    /**
     * Returns indState; the class has no separate update-type field.
     */
    public int getTypeOfUpdate() {
        return indState;
    }

    public int getApprovalStatus() {
        return approvalStatus;
    }
}
