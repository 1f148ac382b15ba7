package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;
import java.util.List;

import o2.i_2;
import o2.p_2;
import o2.s_2;

/**
 * Follow-up record between facilities and users. Every field is boxed or an object, so any one can
 * be null, and fields left null are expected to stay out of the written form.
 */
@p_2(p_2.a_2.NON_NULL)
public class FollowUpModel {

    @s_2("sendMessageToPatient")
    private Boolean sendMessageToPatient;

    /**
     * overdueDays is an Integer and may be null when no count has been set. Callers must not unbox
     * it without checking.
     */
    @s_2("overdueDays")
    private Integer overdueDays;

    @s_2("active")
    private Boolean active;

    @s_2("individualId")
    private String individualId;

    @s_2("subcenterId")
    private Integer subcenterId;

    @s_2("diseaseType")
    private Integer diseaseType;

    /**
     * Screening, follow-up and due dates are day-only and read in the Asia/Kolkata zone. Changing
     * the zone shifts which calendar day a stored value maps to.
     */
    @s_2("lastScreeningDate")
    @i_2(
            pattern = "dd-MM-yyyy",
            shape = i_2.c_2.STRING,
            timezone = "Asia/Kolkata"
    )
    private Date lastScreeningDate;

    @s_2("patientStatus")
    private String patientStatus;

    @s_2("followUpId")
    private String followUpId;

    @s_2("status")
    private String status;

    /**
     * Facility fields are Integer ids. toFacility and fromFacility are kept apart from
     * referredToFacility and referredFromFacility, and nothing here keeps the two pairs in step.
     */
    @s_2("toFacility")
    private Integer toFacility;

    @s_2("patientSummary")
    private String patientSummary;

    @s_2("followUpReason")
    private String followUpReason;

    @s_2("individualName")
    private String individualName;

    @s_2("screeningId")
    private String screeningId;

    @s_2("completed")
    private Boolean completed;

    @s_2("fromUser")
    private String fromUser;

    @s_2("anmUser")
    private String anmUser;

    /**
     * diseaseList holds Integer codes, while diseaseType holds a single code. Nothing here checks
     * that the type appears in the list.
     */
    @s_2("diseaseList")
    private List<Integer> diseaseList;

    @i_2(
            pattern = "dd-MM-yyyy",
            shape = i_2.c_2.STRING,
            timezone = "Asia/Kolkata"
    )
    @s_2("date")
    private Date date;

    /**
     * completedDate has the same pattern as the other dates but no Asia/Kolkata zone, so it can
     * land on a different day than those dates for the same instant.
     */
    @i_2(
            pattern = "dd-MM-yyyy",
            shape = i_2.c_2.STRING
    )
    @s_2("completedDate")
    private Date completedDate;

    @s_2("followUpDuration")
    private String followUpDuration;

    @s_2("referredToFacility")
    private Integer referredToFacility;

    @s_2("enableMessageToPatient")
    private Boolean enableMessageToPatient;

    /**
     * anmUserList sits beside the single anmUser. Neither is derived from the other here.
     */
    @s_2("anmUserList")
    private List<String> anmUserList;

    @s_2("followUpResponse")
    private String followUpResponse;

    @s_2("individualAge")
    private Integer individualAge;

    @s_2("individualGender")
    private String individualGender;

    @i_2(
            pattern = "dd-MM-yyyy",
            shape = i_2.c_2.STRING,
            timezone = "Asia/Kolkata"
    )
    @s_2("followUpDueDate")
    private Date followUpDueDate;

    @s_2("referredFromFacility")
    private Integer referredFromFacility;

    @s_2("type")
    private String type;

    @s_2("village")
    private String village;

    @s_2("fromFacility")
    private Integer fromFacility;

    @s_2("toUser")
    private String toUser;

    @s_2("sendMessageToAnm")
    private Boolean sendMessageToAnm;

    @s_2("enableMessageToAnm")
    private Boolean enableMessageToAnm;

    @s_2("createdUser")
    private String createdUser;

    /**
     * The constructor leaves every field null, including the lists.
     */
    public FollowUpModel() {
    }

    public Boolean getActive() {
        return this.active;
    }

    public String getAnmUser() {
        return this.anmUser;
    }

    public List<String> getAnmUserList() {
        return this.anmUserList;
    }

    public Boolean getCompleted() {
        return this.completed;
    }

    public Date getCompletedDate() {
        return this.completedDate;
    }

    public String getCreatedUser() {
        return this.createdUser;
    }

    public Date getDate() {
        return this.date;
    }

    public List<Integer> getDiseaseList() {
        return this.diseaseList;
    }

    public Integer getDiseaseType() {
        return this.diseaseType;
    }

    public Date getFollowUpDueDate() {
        return this.followUpDueDate;
    }

    public String getFollowUpDuration() {
        return this.followUpDuration;
    }

    public String getFollowUpId() {
        return this.followUpId;
    }

    public String getFollowUpReason() {
        return this.followUpReason;
    }

    public String getFollowUpResponse() {
        return this.followUpResponse;
    }

    public Integer getFromFacility() {
        return this.fromFacility;
    }

    public String getFromUser() {
        return this.fromUser;
    }

    public Integer getIndividualAge() {
        return this.individualAge;
    }

    public String getIndividualGender() {
        return this.individualGender;
    }

    public String getIndividualId() {
        return this.individualId;
    }

    public String getIndividualName() {
        return this.individualName;
    }

    public Date getLastScreeningDate() {
        return this.lastScreeningDate;
    }

    public Integer getOverdueDays() {
        return this.overdueDays;
    }

    public String getPatientStatus() {
        return this.patientStatus;
    }

    public String getPatientSummary() {
        return this.patientSummary;
    }

    public Integer getReferredFromFacility() {
        return this.referredFromFacility;
    }

    public Integer getReferredToFacility() {
        return this.referredToFacility;
    }

    public String getScreeningId() {
        return this.screeningId;
    }

    public String getStatus() {
        return this.status;
    }

    public Integer getSubcenterId() {
        return this.subcenterId;
    }

    public Integer getToFacility() {
        return this.toFacility;
    }

    public String getToUser() {
        return this.toUser;
    }

    public String getType() {
        return this.type;
    }

    public String getVillage() {
        return this.village;
    }

    /**
     * These is-prefixed getters return a Boolean object, not a primitive, so they can return null.
     * Callers testing them in an if condition must check for null first.
     */
    public Boolean isEnableMessageToAnm() {
        return this.enableMessageToAnm;
    }

    public Boolean isEnableMessageToPatient() {
        return this.enableMessageToPatient;
    }

    public Boolean isSendMessageToAnm() {
        return this.sendMessageToAnm;
    }

    public Boolean isSendMessageToPatient() {
        return this.sendMessageToPatient;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setAnmUser(String anmUser) {
        this.anmUser = anmUser;
    }

    public void setAnmUserList(List<String> anmUserList) {
        this.anmUserList = anmUserList;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setCompletedDate(Date completedDate) {
        this.completedDate = completedDate;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDiseaseList(List<Integer> diseaseList) {
        this.diseaseList = diseaseList;
    }

    public void setDiseaseType(Integer diseaseType) {
        this.diseaseType = diseaseType;
    }

    public void setEnableMessageToAnm(Boolean enableMessageToAnm) {
        this.enableMessageToAnm = enableMessageToAnm;
    }

    public void setEnableMessageToPatient(Boolean enableMessageToPatient) {
        this.enableMessageToPatient = enableMessageToPatient;
    }

    public void setFollowUpDueDate(Date followUpDueDate) {
        this.followUpDueDate = followUpDueDate;
    }

    public void setFollowUpDuration(String followUpDuration) {
        this.followUpDuration = followUpDuration;
    }

    public void setFollowUpId(String followUpId) {
        this.followUpId = followUpId;
    }

    public void setFollowUpReason(String followUpReason) {
        this.followUpReason = followUpReason;
    }

    public void setFollowUpResponse(String followUpResponse) {
        this.followUpResponse = followUpResponse;
    }

    public void setFromFacility(Integer fromFacility) {
        this.fromFacility = fromFacility;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public void setIndividualAge(Integer individualAge) {
        this.individualAge = individualAge;
    }

    public void setIndividualGender(String individualGender) {
        this.individualGender = individualGender;
    }

    public void setIndividualId(String individualId) {
        this.individualId = individualId;
    }

    public void setIndividualName(String individualName) {
        this.individualName = individualName;
    }

    public void setLastScreeningDate(Date lastScreeningDate) {
        this.lastScreeningDate = lastScreeningDate;
    }

    public void setOverdueDays(Integer overdueDays) {
        this.overdueDays = overdueDays;
    }

    public void setPatientStatus(String patientStatus) {
        this.patientStatus = patientStatus;
    }

    public void setPatientSummary(String patientSummary) {
        this.patientSummary = patientSummary;
    }

    public void setReferredFromFacility(Integer referredFromFacility) {
        this.referredFromFacility = referredFromFacility;
    }

    public void setReferredToFacility(Integer referredToFacility) {
        this.referredToFacility = referredToFacility;
    }

    public void setScreeningId(String screeningId) {
        this.screeningId = screeningId;
    }

    public void setSendMessageToAnm(Boolean sendMessageToAnm) {
        this.sendMessageToAnm = sendMessageToAnm;
    }

    public void setSendMessageToPatient(Boolean sendMessageToPatient) {
        this.sendMessageToPatient = sendMessageToPatient;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubcenterId(Integer subcenterId) {
        this.subcenterId = subcenterId;
    }

    public void setToFacility(Integer toFacility) {
        this.toFacility = toFacility;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVillage(String village) {
        this.village = village;
    }
}
