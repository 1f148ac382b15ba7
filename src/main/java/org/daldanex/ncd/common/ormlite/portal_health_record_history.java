/*
 * Maps the portal_health_record_history table for ORMLite with the same columns as
 * portal_health_record plus a set of portal_health_record_* columns. Those extra columns take
 * plain strings and ints, so values read through portal_health_record getters such as getId,
 * getTxnTime, getCreatedTime, getTxnSubCenter and getIndvTxnNum can be copied in unchanged. This
 * row's own txn_time, created_time and assessment_date are instead formatted from Date objects.
 * Foreign references store ids only and are loaded on query through foreignAutoRefresh, and all
 * fields are read and written by reflection through the implicit no-argument constructor.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "portal_health_record_history")
public class portal_health_record_history {

    @DatabaseField(columnName="individual_id", foreign=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=4)
    private individual individual_id;

    @DatabaseField(columnName="screening_id", foreign=true, foreignAutoRefresh=true)
    private screening screening_id;
    
    /**
     * Primary key of this history row; ORMLite update, delete and queryForId match on it.
     */
    @DatabaseField(id=true)
    private String id;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField(columnName="subcenter_id", canBeNull = false, foreign=true, foreignAutoRefresh=true)
    private subcenter subcenter_id;

    /**
     * A plain string column rather than a foreign reference, so reading a history row loads no
     * portal_health_record object.
     */
    @DatabaseField
    private String portal_health_record_id;

    @DatabaseField
    private String portal_health_record_txn_time;

    @DatabaseField
    private String portal_health_record_txn_sub_center;

    /**
     * canBeNull=false adds NOT NULL to the column, but as a primitive int the field always holds a
     * value, 0 when it is never set.
     */
    @DatabaseField(canBeNull = false)
    private int portal_health_record_indv_txn_num;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String assessment_date;

    @DatabaseField
    private String portal_health_record_created_time;

    @DatabaseField
    private int health_record_type_id;
    
    @DatabaseField
    private String data;
    
    @DatabaseField
    private String created_user;
    
    @DatabaseField
    private String portal_health_record_created_user;
    
    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private String portal_health_record_txn_user_id;
    
    @DatabaseField
    private String created_time;
    
    @DatabaseField
    private String sync_time;
    
    @DatabaseField
    private String portal_health_record_sync_time;

    @DatabaseField(defaultValue = "0")
    private int ind_state;
    
    @DatabaseField
    private String lat_long;

    @DatabaseField
    private Integer screening_type_id;

    @DatabaseField
    private String encounter_id;

    /**
     * Stores only the day as yyyy-MM-dd, in the default time zone.
     */
    public void setAssessmentDate(Date assessment_date){
        this.assessment_date = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.ENGLISH).format(assessment_date);
    }

    /**
     * Formatted with a new SimpleDateFormat on each call under Locale.ENGLISH, giving 24-hour text
     * to the second; the Date passed in must not be null.
     */
    public void setCreatedTime(Date created_time){
        this.created_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time);
    }

    public void setTxnTime(Date txn_time){
        this.txn_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
    }

    public void setCreatedUser(String created_user) {
        this.created_user = created_user;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setEncounterId(String encounter_id) {
        this.encounter_id = encounter_id;
    }

    public void setHealthRecordTypeId(int health_record_type_id) {
        this.health_record_type_id = health_record_type_id;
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
     * Copied as given, with no formatting or checking, unlike setCreatedTime, so the stored text
     * is whatever the caller passes, such as the value of portal_health_record.getCreatedTime.
     */
    public void setPortalHealthRecordCreatedTime(String
            portal_health_record_created_time) {
        this.portal_health_record_created_time =
                portal_health_record_created_time;
    }

    public void setPortalHealthRecordCreatedUser(String
            portal_health_record_created_user) {
        this.portal_health_record_created_user =
                portal_health_record_created_user;
    }

    public void setPortalHealthRecordId(String portal_health_record_id) {
        this.portal_health_record_id = portal_health_record_id;
    }

    /**
     * Takes an int, matching portal_health_record.getIndvTxnNum, so the source transaction number
     * copies over directly.
     */
    public void setPortalHealthRecordIndvTxnNum(int
            portal_health_record_indv_txn_num ) {
        this.portal_health_record_indv_txn_num =
                portal_health_record_indv_txn_num;
    }

    public void setPortalHealthRecordTxnSubCenter(String
            portal_health_record_txn_sub_center ) {
        this.portal_health_record_txn_sub_center =
                portal_health_record_txn_sub_center;
    }

    /**
     * Stored as given, so passing portal_health_record.getTxnTime keeps the source record's
     * formatted text rather than producing a new timestamp.
     */
    public void setPortalHealthRecordTxnTime(String
            portal_health_record_txn_time ) {
        this.portal_health_record_txn_time =
                portal_health_record_txn_time;
    }

    public void setPortalHealthRecordTxnUserId(String
            portal_health_record_txn_user_id ) {
        this.portal_health_record_txn_user_id =
                portal_health_record_txn_user_id;
    }

    public void setScreeningId(screening screening_id) {
        this.screening_id = screening_id;
    }

    public void setScreeningTypeId(Integer screening_type_id) {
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

}
