/*
 * Maps individual_txn_mgmt rows. Each row ties an individual, held by string id, to a table id, a
 * group type, and global and per-individual transaction counters. The subcenter is a not-null
 * foreign object refreshed on read. The transaction time is set from a Date and kept as
 * "yyyy-MM-dd HH:mm:ss" text. The counters here are long, while individual and id_mgmt store
 * theirs as int.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class represents the Individual transaction management table.
 *
 *<p>
 * individual_txn_mgmt Table Fields: <ul>
 * <li> Id
 * <li> Txn_Time
 * <li> Txn_User_id
 * <li> Subcenter_Id
 * <li> Group_Type
 * <li> Table_id
 * <li> Individual_Id
 * <li> Global_Txn_Num
 * <li> Indv_Txn_Num
 * <li> Sync_Time
 * </ul>
 */
@DatabaseTable(tableName = "individual_txn_mgmt")
public class individual_txn_mgmt {

    @DatabaseField
    private String sync_time;
    @DatabaseField(canBeNull = false)
    private String txn_time;
    @DatabaseField
    private String txn_user_id;
    @DatabaseField(canBeNull = false, foreign = true, columnName = "subcenter_id",  foreignAutoRefresh = true )
    private subcenter subcenter_id;
    @DatabaseField
    private int group_type;
    @DatabaseField
    private int table_id;
    @DatabaseField(canBeNull = false, unique = true, id = true)
    private String id;
    /**
     * A plain string, not a foreign key, so ORMLite neither loads the individual nor checks that
     * it exists.
     */
    @DatabaseField(canBeNull = false)
    private String individual_id;
    /**
     * A primitive long, so a counter that was never set is saved as 0.
     */
    @DatabaseField
    private long global_txn_num;
    @DatabaseField
    private long indv_txn_num;




    // SETTER

    public void setTxnTime(Date txnTime) {
        // Must be called before create, since txn_time is NOT NULL; a time of 3:07:05 pm is
        // written as 15:07:05.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txnTime);
        this.txn_time = dateString;
    }

    // GETTER

    public String getId(){
        return id;
    }

    public String getIndividualId(){ return individual_id; }

    public int getTableId(){
        return table_id;
    }

    public void setGlobalTxnNum(long globalTxnNum){
        this.global_txn_num = globalTxnNum;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setIndividualId(String individualId){ this.individual_id = individualId; }

    public void setIndvTxnNum(long indvTxnNum){
        this.indv_txn_num = indvTxnNum;
    }

    public void setSubcenterId(subcenter subcenterId){
        this.subcenter_id = subcenterId;
    }

    public void setTableId(int tableId){
        this.table_id = tableId;
    }

    public void setTxnUserId(String txnUserId){
        this.txn_user_id = txnUserId;
    }

}
