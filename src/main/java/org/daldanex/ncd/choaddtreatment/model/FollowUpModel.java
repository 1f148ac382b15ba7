/*
 * Carries one follow-up record between JSON and Java: the users and facilities it is from and to,
 * the patient it concerns, disease codes, dates, status text and messaging flags. Each field has a
 * plain getter and setter with no validation, defaults or derived values, so values such as
 * overdueDays are only stored and never computed from the dates. A new instance has every field
 * null. With null fields omitted, it serializes as an empty JSON object, which is what
 * DiabetesTreatmentItem writes for its default follow-up.
 */
package org.daldanex.ncd.choaddtreatment.model;

import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FollowUpModel {

    @JsonProperty("sendMessageToPatient")
    private Boolean sendMessageToPatient;

    /**
     * Stored as given. Nothing here recalculates it when followUpDueDate changes, so the two can
     * disagree unless the caller updates both.
     */
    @JsonProperty("overdueDays")
    private Integer overdueDays;

    @JsonProperty("active")
    private Boolean active;

    @JsonProperty("individualId")
    private String individualId;

    @JsonProperty("subcenterId")
    private Integer subcenterId;

    @JsonProperty("diseaseType")
    private Integer diseaseType;

    /**
     * A date-only field with the Asia/Kolkata zone, so a day string parses as midnight in that
     * zone. lastScreeningDate, date and followUpDueDate share this setting, so they print the same
     * calendar day for the same instant.
     */
    @JsonProperty("lastScreeningDate")
    @JsonFormat(
            pattern = "dd-MM-yyyy",
            shape = JsonFormat.Shape.STRING,
            timezone = "Asia/Kolkata"
    )
    private Date lastScreeningDate;

    @JsonProperty("patientStatus")
    private String patientStatus;

    @JsonProperty("followUpId")
    private String followUpId;

    /**
     * status, patientStatus and type are free text; no allowed set of values is checked here.
     */
    @JsonProperty("status")
    private String status;

    /**
     * Facility and subcenter ids here are Integer, whereas DiabetesTreatmentItem keeps facility
     * and referToFacility as String. Moving a value between them needs an explicit conversion, and
     * Integer.parseInt throws NumberFormatException on non-numeric text.
     */
    @JsonProperty("toFacility")
    private Integer toFacility;

    @JsonProperty("patientSummary")
    private String patientSummary;

    @JsonProperty("followUpReason")
    private String followUpReason;

    @JsonProperty("individualName")
    private String individualName;

    @JsonProperty("screeningId")
    private String screeningId;

    @JsonProperty("completed")
    private Boolean completed;

    @JsonProperty("fromUser")
    private String fromUser;

    /**
     * anmUser and anmUserList are independent: setting one neither adds to nor clears the other.
     */
    @JsonProperty("anmUser")
    private String anmUser;

    /**
     * Integer codes with no range check. diseaseList and diseaseType are not kept in step with
     * each other.
     */
    @JsonProperty("diseaseList")
    private List<Integer> diseaseList;

    @JsonFormat(
            pattern = "dd-MM-yyyy",
            shape = JsonFormat.Shape.STRING,
            timezone = "Asia/Kolkata"
    )
    @JsonProperty("date")
    private Date date;

    /**
     * Unlike the other date fields, this one has no timezone, so its day is formatted in the
     * mapper's default zone. Near midnight the same instant can print a day apart from the Kolkata
     * fields; for example, 20:00 UTC is already the next day in Kolkata.
     */
    @JsonFormat(
            pattern = "dd-MM-yyyy",
            shape = JsonFormat.Shape.STRING
    )
    @JsonProperty("completedDate")
    private Date completedDate;

    @JsonProperty("followUpDuration")
    private String followUpDuration;

    @JsonProperty("referredToFacility")
    private Integer referredToFacility;

    @JsonProperty("enableMessageToPatient")
    private Boolean enableMessageToPatient;

    /**
     * The getter returns the stored list itself, so adding to its result changes this record. A
     * null list is left out of the output rather than written as an empty array.
     */
    @JsonProperty("anmUserList")
    private List<String> anmUserList;

    @JsonProperty("followUpResponse")
    private String followUpResponse;

    /**
     * A stored Integer, not derived from any date in this class.
     */
    @JsonProperty("individualAge")
    private Integer individualAge;

    @JsonProperty("individualGender")
    private String individualGender;

    @JsonFormat(
            pattern = "dd-MM-yyyy",
            shape = JsonFormat.Shape.STRING,
            timezone = "Asia/Kolkata"
    )
    @JsonProperty("followUpDueDate")
    private Date followUpDueDate;

    @JsonProperty("referredFromFacility")
    private Integer referredFromFacility;

    @JsonProperty("type")
    private String type;

    @JsonProperty("village")
    private String village;

    @JsonProperty("fromFacility")
    private Integer fromFacility;

    @JsonProperty("toUser")
    private String toUser;

    /**
     * The send and enable flags for the patient and for the anm user are four separate Boolean
     * fields. The class does not stop sendMessageToAnm being true while enableMessageToAnm is
     * false or null.
     */
    @JsonProperty("sendMessageToAnm")
    private Boolean sendMessageToAnm;

    @JsonProperty("enableMessageToAnm")
    private Boolean enableMessageToAnm;

    @JsonProperty("createdUser")
    private String createdUser;

    /**
     * The explicit no-argument constructor gives Jackson an instance to fill field by field. It
     * stays available even if other constructors are added.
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

    /**
     * Setters accept null, which removes the property from serialized output rather than writing
     * false or an empty value.
     */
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
