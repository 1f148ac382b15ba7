/*
 * Maps the screening table for ORMLite. The date setters turn a java.util.Date into yyyy-MM-dd
 * HH:mm:ss text, and getFormDate and getScreenedDate parse that text back, falling back to
 * created_time when their own column is null, so the setters and getters rely on sharing one
 * pattern. Four fields hold foreign objects that are stored by id and loaded on query. The rest
 * are plain columns, read and written by reflection through the implicit no-argument constructor.
 */
package org.daldanex.ncd.common.ormlite;

import reporting.CrashReporter;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "screening")
public class screening {


    /**
     * Stored as the hospital's id; foreignAutoRefresh loads the hospital when a screening is
     * queried, and no accessor is declared for it here.
     */
    @DatabaseField(columnName = "hospital_id", foreign = true,
                   foreignAutoRefresh = true)
    private hospital hospital_id;

    @DatabaseField(columnName = "workflow_action_id", foreign = true,
                   foreignAutoRefresh = true)
    private workflow_action workflow_action_id;

    /**
     * Auto-refresh may follow references from the individual up to four levels deep, so one
     * screening query can load a chain of related rows.
     */
    @DatabaseField(columnName = "individual_id", foreign = true,
                   foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private individual individual_id;

    @DatabaseField(id = true)
    private String id;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField(columnName = "subcenter_id", canBeNull = false,
                   foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField
    private String program_id;

    /**
     * canBeNull=false marks the column NOT NULL; as a primitive int it is written as 0 unless
     * setGlobalTxnNum is called.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String form_date;

    @DatabaseField
    private String screened_date;

    @DatabaseField
    private String created_time;

    @DatabaseField
    private int attribute_id;

    @DatabaseField
    private String attribute_history;

    @DatabaseField(canBeNull = false)
    private int screening_type_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String lat_long;

    /**
     * New rows get 1 unless another value is set.
     */
    @DatabaseField(defaultValue = "1")
    private int controlled = 1;

    @DatabaseField
    private String sync_time;
    @DatabaseField(defaultValue = "0")
    private int lost_follow;

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe.
     * Locale.ENGLISH fixes the digits regardless of the device locale, and the default time zone
     * applies.
     */
    public void setTxnTime(Date txn_time){
        this.txn_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
    }

    public Date getFormDate(){

        // Must use the same pattern as setFormDate and setCreatedTime, or the stored strings would
        // fail to parse. The round trip keeps whole seconds only, so a Date set with 500 ms comes
        // back with 0 ms.
        DateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            // Falls back to the creation time when no form date is stored
            date = df.parse(form_date == null ? created_time : form_date);
        } catch (ParseException e) {
            // A malformed string is handed to CrashReporter.CrashReport as a new ParseException
            // with the same message and offset, and the method then returns the null date instead
            // of throwing.
            new CrashReporter.CrashReport("Parse Exception",new ParseException(e.getMessage(),
                    e.getErrorOffset()));
        }
        return  date;
    }

    public Date getScreenedDate(){

        // Uses the same pattern and fallback as getFormDate: when screened_date is null the
        // created_time text is parsed instead, so a screening never given a screened date reports
        // its creation time.
        DateFormat df = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {
            // Falls back to the creation time when no screened date is stored
            date = df.parse(screened_date == null ? created_time : screened_date);
        } catch (ParseException e) {
            new CrashReporter.CrashReport("Parse Exception",new ParseException(e.getMessage(),
                    e.getErrorOffset()));
        }
        return  date;
    }
    public void setCreatedTime(Date created_time){
        this.created_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time);
    }
    /**
     * Stores text to the second in the default time zone, which getFormDate parses back in that
     * same zone.
     */
    public void setFormDate(Date form_date){
        this.form_date =  new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(form_date);
    }
    public void setScreenedDate(Date screened_date){
        this.screened_date =  new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(screened_date);
    }

    public void setScreeningTypeId(int screening_type_id) {
        this.screening_type_id = screening_type_id;
    }

    public void setSubcenterId(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setTxnSubCenter(String txn_sub_center) {
        this.txn_sub_center = txn_sub_center;
    }

    public void setTxnUserId(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }

    public void setWorkflowActionId(workflow_action workflow_action_id) {
        this.workflow_action_id = workflow_action_id;
    }

    public String getAttributeHistory() {
        return attribute_history;
    }

    public int getAttributeId() {
        return attribute_id;
    }

    public String getCreatedTime() {
        return created_time;
    }

    public String getId() {
        return id;
    }

    public individual getIndividualId() {
        return individual_id;
    }

    public int getLostFollow() {
        return lost_follow;
    }

    public String getProgramId() {
        return program_id;
    }

    public int getScreeningTypeId() {
        return screening_type_id;
    }

    public workflow_action getWorkflowActionId() {
        return workflow_action_id;
    }

    public void setAttributeHistory(String attribute_history) {
        this.attribute_history = attribute_history;
    }

    public void setAttributeId(int attribute_id) {
        this.attribute_id = attribute_id;
    }

    /**
     * Unboxes into the primitive attribute_id, so a null Integer throws NullPointerException; an
     * int argument selects the other overload.
     */
    public void setAttributeId(Integer attribute_id) {
        this.attribute_id = attribute_id;
    }

    public void setControlled(int controlled) {
        this.controlled = controlled;
    }

    public void setCreatedUser(String created_user) {
        this.created_user = created_user;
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

    public void setLatLong(String lat_long) {
        this.lat_long = lat_long;
    }

    public void setLostFollow(int lost_follow) {
        this.lost_follow = lost_follow;
    }

    public void setProgramId(String program_id) {
        this.program_id = program_id;
    }

}
