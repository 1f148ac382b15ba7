/*
 * Maps the screening_history table for ORMLite with the same columns as screening plus
 * screening_id, a foreign reference to a screening row. Its date setters format java.util.Date
 * values with the same yyyy-MM-dd HH:mm:ss pattern that screening uses, so a history row's text
 * dates have the same shape as the screening's. No getters are declared, and ORMLite reads all
 * fields by reflection through the implicit no-argument constructor.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "screening_history")
public class screening_history {

    @DatabaseField(columnName = "hospital_id", foreign = true,
                   foreignAutoRefresh = true)
    private hospital hospital_id;

    /**
     * Primary key of the history row, separate from screening_id.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField(columnName = "individual_id", foreign = true,
                   foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private individual individual_id;

    /**
     * Only the screening's id is stored. When a history row is queried, foreignAutoRefresh loads
     * that screening, which may in turn auto-refresh its own foreign fields.
     */
    @DatabaseField(columnName = "screening_id", foreign = true,
            foreignAutoRefresh = true)
    private screening screening_id;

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
     * NOT NULL in the schema; as a primitive it is 0 unless setGlobalTxnNum is called.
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

    /**
     * Stored as the workflow_action's id and loaded when the row is queried.
     */
    @DatabaseField(columnName = "workflow_action_id", foreign = true,
                   foreignAutoRefresh = true)
    private workflow_action workflow_action_id;

    @DatabaseField
    private String sync_time;

    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String lat_long;

    /**
     * New rows get 1 unless another value is set, and lost_follow below gets 0.
     */
    @DatabaseField(defaultValue = "1")
    private int controlled = 1;
    @DatabaseField(defaultValue = "0")
    private int lost_follow;

    /**
     * A new formatter on each call avoids sharing the non-thread-safe SimpleDateFormat. Output
     * uses a 24-hour clock, stops at seconds and uses the default time zone, and the Date must not
     * be null.
     */
    public void setCreatedTime(Date created_time){
        this.created_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time);
    }
    public void setFormDate(Date form_date){
        this.form_date =  new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(form_date);
    }
    public void setScreenedDate(Date screened_date){
        this.screened_date =  new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(screened_date);
    }
    public void setTxnTime(Date txn_time){
        this.txn_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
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

    /**
     * Holds the whole screening object, but only its id is written to the screening_id column, so
     * that screening needs its id set first.
     */
    public void setScreeningId(screening screening_id) {
        this.screening_id = screening_id;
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
}
