/*
 * Maps one row of the subcenter_profile table for ORMLite, holding a text payload in data along
 * with approval, transaction and location columns. The subcenter and village columns store only
 * the linked rows' ids, and ORMLite loads those objects whenever a row is read. Time columns hold
 * text, and the Date-taking setters format a Date into that text in the JVM's default time zone.
 * Only annotated fields reach the database, so the two Date fields are null on any row read back.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "subcenter_profile")
public class subcenter_profile {

    /**
     * Primary key supplied by the caller through setId rather than generated, so it has to be set
     * before the row is created.
     */
    @DatabaseField(id = true, canBeNull = false, unique = true)
    private String id;
    @DatabaseField
    private int approval_status;
    @DatabaseField
    private String created_time; //yyyy-MM-dd HH:mm:ss
    @DatabaseField
    private String created_user;
    @DatabaseField
    private String data;
    /**
     * Primitive int, so it is 0 when never set and can never be null.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;
    @DatabaseField
    private String individual_id;
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField
    private String lat_long;

    @DatabaseField
    private int type_of_update;

    /**
     * Stored as the subcenter's id and may not be null.
     */
    @DatabaseField(foreign = true, columnName = "subcenter_id", canBeNull = false, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField
    private String txn_sub_center;
    @DatabaseField(canBeNull = false)
    private String txn_time;   //yyyy-MM-dd HH:mm:ss
    @DatabaseField
    private String txn_user_id;

    /**
     * Optional link; ORMLite refreshes the village and its own links up to four levels deep on
     * read.
     */
    @DatabaseField(foreign = true,columnName = "village_id" ,foreignAutoRefresh = true,maxForeignAutoRefreshLevel = 4)
    private village village_id;

    /**
     * Not annotated, so never stored; it is set only by setCreatedDate and setTxnDate.
     */
    private Date createdDate;
    private Date txnDate;

    /**
     * The table default is 0 for rows inserted without this column.
     */
    @DatabaseField(defaultValue = "0")
    private int ind_state;


    /**
     * Updates only the text column and leaves createdDate as it was; HH is the 0-23 hour, so 2 pm
     * is written as 14, and a null date throws NullPointerException.
     */
    public void setCreatedTimeFromDate(Date date) {
        this.created_time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(date);
    }

    /**
     * Sets the in-memory Date and its text form together, so both agree; use this when later code
     * reads createdDate.
     */
    public void setCreatedDate(Date date) {
        this.createdDate = date;
        this.created_time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(date);
    }

    public void setTxnTimeFromDate(Date date) {
        this.txn_time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(date);
    }

    public void setTxnDate(Date date) {
        this.txnDate = date;
        this.txn_time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(date);
    }

    public int getApprovalStatus() {
        return approval_status;
    }

    public String getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public int getIndState() {
        return ind_state;
    }

    public village getVillageId() {
        return village_id;
    }

    public void setApprovalStatus(int approval_status) {
        this.approval_status = approval_status;
    }

    public void setCreatedTime(String created_time) {
        this.created_time = created_time;
    }

    public void setCreatedUser(String created_user) {
        this.created_user = created_user;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGlobalTxnNum(int global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndState(int ind_state) {
        this.ind_state = ind_state;
    }

    public void setIndividualId(String individual_id) {
        this.individual_id = individual_id;
    }

    public void setIndvTxnNum(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setLatLong(String lat_long) {
        this.lat_long = lat_long;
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

    public void setTypeOfUpdate(int type_of_update) {
        this.type_of_update = type_of_update;
    }

    public void setVillageId(village village_id) {
        this.village_id = village_id;
    }
}
