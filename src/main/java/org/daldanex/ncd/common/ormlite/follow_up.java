/*
 * Maps one follow-up row through ORMLite: a task or referral for an individual, optionally tied to
 * a screening, and always tied to a subcenter. The string id is the primary key. Referenced
 * screening, subcenter and individual objects are loaded when the row is read. The time setters
 * store a Date as text in one fixed pattern, while due_date is taken as text exactly as given.
 * txn_time is non-null, so setTxnTime must run before insert.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName="follow_up")
public class follow_up {
    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "id")
    private String id;

    /**
     * Nullable foreign key; only the screening's id is stored, and the full screening is fetched
     * on read.
     */
    @DatabaseField(columnName = "screening_id", foreign = true, foreignAutoRefresh = true)
    private screening screening_id;

    /**
     * The only reference declared non-null, so setSubcenterId must be called before insert.
     */
    @DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private subcenter subcenter_id;

    @DatabaseField(columnName = "individual_id", foreign = true, foreignAutoRefresh = true)
    private individual individual_id;

    @DatabaseField
    private String disease_type_id;

    /**
     * Facility values are plain ints, not foreign keys, so no row check ties them to a hospital.
     */
    @DatabaseField
    private int to_facility;

    @DatabaseField
    private int from_facility;

    /**
     * Users are kept as free text ids, not foreign references.
     */
    @DatabaseField(columnName = "to_user")
    private String to_user;

    @DatabaseField(columnName = "from_user")
    private String from_user;

    @DatabaseField
    private String type;

    @DatabaseField
    private String reason;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private String created_time;

    @DatabaseField
    private String due_date;

    @DatabaseField
    private String completed_date;

    @DatabaseField
    private String sync_time;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    /**
     * Both flags default to false when never set, and are stored as ORMLite's boolean column type.
     */
    @DatabaseField
    private boolean completed;

    @DatabaseField
    private boolean active;

    /**
     * Non-null counters. As primitives they are written as 0 if never set.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String frequency;

    @DatabaseField
    private String duration;

    @DatabaseField
    private String attributes;

    @DatabaseField
    private String response;

    public follow_up() {
    }

    /**
     * Uses the device's default time zone with English digits; 2:07:09 pm is stored as 14:07:09
     * after the year-month-day part.
     */
    public void setTxnTime(Date time) {
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }
    /**
     * Uses the same pattern as the other time setters, so stored times sort and compare as text
     * consistently.
     */
    public void setCompletedDate(Date time) {
        this.completed_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    public void setCreatedTime(Date time) {
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    public void setTxnUserId(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDiseaseTypeId(){return disease_type_id;}

    public String getReason(){return reason;}

    public screening getScreeningId(){return screening_id;}

    public individual getIndividualId(){return individual_id;}

    public int getToFacility(){return to_facility;}

    public String getType(){return type;}

    /**
     * Reflects only the completed column; completed_date is set separately through
     * setCompletedDate.
     */
    public boolean isCompleted(){return completed;}


    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setCreatedUser(String created_user) {
        this.created_user = created_user;
    }

    public void setDiseaseTypeId(String disease_type_id) {
        this.disease_type_id = disease_type_id;
    }

    /**
     * Stored verbatim with no formatting, so the caller must supply text in whatever pattern
     * readers expect.
     */
    public void setDueDate(String due_date) {
        this.due_date = due_date;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFromFacility(int from_facility) {
        this.from_facility = from_facility;
    }

    public void setFromUser(String from_user) {
        this.from_user = from_user;
    }

    public void setGlobalTxnNum(int global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndividualId(individual individual_id) {
        this.individual_id = individual_id;
    }

    public void setIndvTxnNum(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setScreeningId(screening screening_id) {
        this.screening_id = screening_id;
    }

    public void setSubcenterId(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setToFacility(int to_facility) {
        this.to_facility = to_facility;
    }

    public void setTxnSubCenter(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }
}
