/*
 * Maps one row of the portal_health_record table for ORMLite. Each @DatabaseField becomes a column
 * named after its field unless columnName says otherwise, and three fields hold foreign objects
 * that are stored by id. The date and time setters take a java.util.Date and keep it as formatted
 * text, while the other setters and getters copy values straight through. No constructor is
 * declared, so ORMLite builds rows through the implicit no-argument one and fills private fields
 * by reflection, including fields that have no accessors.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "portal_health_record")
public class portal_health_record {

    /**
     * Only the individual's id is written to this column. foreignAutoRefresh loads the referenced
     * object when the row is queried, and the level of 4 lets that loading follow chained foreign
     * references up to four deep.
     */
    @DatabaseField(columnName="individual_id", foreign=true, foreignAutoRefresh=true, maxForeignAutoRefreshLevel=4)
    private individual individual_id;

    @DatabaseField(columnName="screening_id", foreign=true, foreignAutoRefresh=true)
    private screening screening_id;
    
    /**
     * id=true makes this string the primary key, so ORMLite update, delete and queryForId match
     * the row on it.
     */
    @DatabaseField(id=true)
    private String id;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    /**
     * canBeNull=false puts NOT NULL on this id column in the generated table, so a row needs a
     * subcenter attached before it is inserted.
     */
    @DatabaseField(columnName="subcenter_id", canBeNull = false, foreign=true, foreignAutoRefresh=true)
    private subcenter subcenter_id;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String assessment_date;
    
    @DatabaseField
    private int health_record_type_id;
    
    @DatabaseField
    private String data;
    
    @DatabaseField
    private String created_user;
    
    @DatabaseField
    private String txn_user_id;
    
    @DatabaseField
    private String created_time;
    
    @DatabaseField
    private String sync_time;
    
    @DatabaseField(defaultValue = "0")
    private int ind_state;
    
    @DatabaseField
    private String lat_long;

    @DatabaseField
    private Integer screening_type_id;

    @DatabaseField
    private String encounter_id;

    /**
     * Keeps only the calendar day, formatted as yyyy-MM-dd in the default time zone; the time of
     * day in the Date is dropped.
     */
    public void setAssessmentDate(Date assessment_date){
        this.assessment_date = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.ENGLISH).format(assessment_date);
    }

    /**
     * A new SimpleDateFormat on each call avoids sharing that non-thread-safe class, and
     * Locale.ENGLISH keeps the digits independent of the default locale. The pattern is
     * fixed-width, uses a 24-hour clock and stops at seconds, so milliseconds are lost.
     */
    public void setCreatedTime(Date created_time){
        this.created_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(created_time);
    }

    public void setTxnTime(Date txn_time){
        this.txn_time = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txn_time);
    }

    public String getCreatedTime() {
        return created_time;
    }

    public String getData() {
        return data;
    }

    public String getEncounterId() {
        return encounter_id;
    }

    public String getId() {
        return id;
    }

    public int getIndvTxnNum() {
        return indv_txn_num;
    }

    public String getTxnSubCenter() {
        return txn_sub_center;
    }

    public String getTxnTime() {
        return txn_time;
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
