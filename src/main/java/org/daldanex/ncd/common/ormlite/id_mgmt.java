/*
 * Maps each row of the id_mgmt table through ORMLite: an ID number, its masked form and a numeric
 * type, stored under a string primary key. Each row points to an individual and a subcenter as
 * foreign objects. ORMLite loads these automatically on read, up to four nested levels. Dates
 * arrive as Date objects and are kept as "yyyy-MM-dd HH:mm:ss" text. The shared transaction
 * columns (state, counters, sync and transaction times, user and sub center) travel with every
 * row.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class represents the Id Management table.
 *
 *<p>
 * id_mgmt Table Fields: <ul>
 * <li> Id_no
 * <li> Id_no_masked
 * <li> Individual_id
 * <li> Sub_center_id
 * <li> Txn_sub_center
 * <li> Created_Time
 * <li> Created_User
 * <li> ind_state
 * <li> Global_Txn_Num
 * <li> Indv_Txn_Num
 * <li> Lat_Long
 * <li> Sync_Time
 * <li> Txn_Time
 * <li> Txn_User_id
 * </ul>
 */
@DatabaseTable(tableName = "id_mgmt")
public class id_mgmt {


    @DatabaseField
    private String created_time;
    @DatabaseField
    private String created_user;
    /**
     * The column default of 0 applies to a table created from this class; in Java the int already
     * starts at 0.
     */
    @DatabaseField(defaultValue = "0")
    private int ind_state;
    /**
     * Declared NOT NULL, but a primitive int always has a value, so an unset counter is saved as
     * 0.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private String sync_time;
    /**
     * NOT NULL column that only setTxnTime fills in Java, so that setter must run before the row
     * is created.
     */
    @DatabaseField(canBeNull = false)
    private String txn_time;
    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private String txn_sub_center;
    /**
     * String primary key that ORMLite uses to find and update the row, so setId must run before
     * create.
     */
    @DatabaseField(id = true, unique = true, canBeNull = false)
    private String id;
    @DatabaseField
    private int id_type;
    /**
     * Auto-refresh runs a further query for the individual on each read, and that object refreshes
     * its own foreign fields within the four-level limit.
     */
    @DatabaseField(foreign = true, columnName = "individual_id", maxForeignAutoRefreshLevel = 4, foreignAutoRefresh = true)
    private individual individual_id;
    @DatabaseField
    private String id_no;
    @DatabaseField
    private String id_no_masked;
    /**
     * Not-null foreign key; only the subcenter's id is written to the subcenter_id column.
     */
    @DatabaseField(foreign = true,  columnName = "subcenter_id", maxForeignAutoRefreshLevel = 4, foreignAutoRefresh = true, canBeNull = false)
    private subcenter subcenter_id;

    public void setCreatedTime(Date createdTime){
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // Locale.ENGLISH keeps the digits ASCII, and HH gives a 24-hour clock in the default time
        // zone, so 3:07:05 pm becomes 15:07:05.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(createdTime);
        this.created_time = dateString;
    }

    public void setTxnTime(Date txnTime){
        // Same text format as setCreatedTime; a null Date makes format throw rather than storing
        // null.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txnTime);
        this.txn_time = dateString;
    }


    // GETTERS

    public String getIdNo(){
        return id_no;
    }
    public String getIdNoMasked(){
        return id_no_masked;
    }
    public int getIdType(){
        return id_type;
    }
    public individual getIndividualId(){
        return individual_id;
    }


    // SETTERS

    public void setCreatedUser(String createdUser){
        this.created_user = createdUser;
    }

    public void setGlobalTxnNum(int globalTxnNum){
        this.global_txn_num = globalTxnNum;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setIdNo(String idNo) {
        this.id_no = idNo;
    }

    public void setIdType(int idType){
        this.id_type = idType;
    }

    public void setIndividualId(individual individualId){
        this.individual_id = individualId;
    }

    public void setIndvTxnNum(int indvTxnNum){
        this.indv_txn_num = indvTxnNum;
    }

    public void setLatLong(String latLong){
        this.lat_long = latLong;
    }

    public void setSubcenterId(subcenter subcenterId){
        this.subcenter_id = subcenterId;
    }

    public void setTxnSubCenter(String txnSubCenter){
        this.txn_sub_center = txnSubCenter;
    }

    public void setTxnUserId(String txnUserId){
        this.txn_user_id = txnUserId;
    }

}
