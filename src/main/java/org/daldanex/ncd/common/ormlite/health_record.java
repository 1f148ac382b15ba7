/*
 * Maps one health_record row through ORMLite: a typed data string for an individual, optionally
 * linked to a screening, and always linked to a subcenter. The string id is the primary key. The
 * individual is loaded with up to four nested reference levels, and the screening and subcenter
 * are loaded on read. The time setters store a Date as text in one fixed pattern, and txn_time is
 * non-null, so setTxnTime must run before insert.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "health_record")
public class health_record {

    @DatabaseField(id = true, unique = true, canBeNull = false)
    private String id;

    /**
     * Both type ids are plain ints, not foreign keys, so ORMLite does not check them against any
     * table.
     */
    @DatabaseField
    private int screening_type_id;

    @DatabaseField
    private String data;

    /**
     * The deep refresh level lets the individual's own references load along with the record, at
     * the cost of extra queries per row.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4, columnName = "individual_id")
    private individual individual_id;

    /**
     * Nullable; a record saved without setScreeningId stores no screening id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "screening_id")
    private screening screening_id;

    @DatabaseField
    private int health_record_type_id;

    /**
     * Non-null reference, so setSubcenterId must be called before insert.
     */
    @DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private subcenter subcenter_id;

    /**
     * The column default of 0 applies only to inserts outside ORMLite; ORMLite writes this field,
     * which is 0 unless set.
     */
    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private String created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    /**
     * Non-null counters. As primitives they are written as 0 when never set.
     */
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String sync_time;

    /**
     * Formats in the device's default time zone with English digits; 2:07:09 pm becomes 14:07:09
     * after the year-month-day part.
     */
    public void setCreatedTime(Date time) {
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    public void setTxnTime(Date time) {
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    /**
     * Returns the stored text rather than a Date, so callers must parse it with the same pattern.
     */
    public String getCreatedTime() {
        return created_time;
    }

    public String getTxnTime() {
        return txn_time;
    }

    public String getData() {
        return data;
    }

    public String getId() {
        return id;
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

    @Override
    public String toString() {
        // Embeds the referenced individual, screening and subcenter through their own toString
        // output and prints data in full, so the result can be long.
        return "health_record{" +
                "id='" + id + '\'' +
                ", screening_type_id=" + screening_type_id +
                ", data='" + data + '\'' +
                ", individual_id=" + individual_id +
                ", screening_id=" + screening_id +
                ", health_record_type_id=" + health_record_type_id +
                ", subcenter_id=" + subcenter_id +
                ", ind_state=" + ind_state +
                ", created_user='" + created_user + '\'' +
                ", created_time=" + created_time +
                ", lat_long='" + lat_long + '\'' +
                ", txn_sub_center='" + txn_sub_center + '\'' +
                ", txn_user_id='" + txn_user_id + '\'' +
                ", txn_time=" + txn_time +
                ", global_txn_num=" + global_txn_num +
                ", indv_txn_num=" + indv_txn_num +
                ", sync_time=" + sync_time +
                '}';
    }
}
