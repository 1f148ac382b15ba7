/*
 * Maps photograph rows: an image held as raw bytes, a photo number and a type. Each row links to
 * an individual, a subcenter and an optional screening, and carries the shared transaction
 * columns. Times are set from Date objects and stored as "yyyy-MM-dd HH:mm:ss" text. equals and
 * hashCode both use the string id, so separate instances of the same row count as one in
 * hash-based collections, provided the id is set before hashing.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class represents the Photograph table.
 *
 *<p>
 * Photograph Table Fields: <ul>
 * <li> Photo_Number
 * <li> Type
 * <li> Photo
 * <li> Individual_Id
 * <li> Screening_Id
 * <li> Subcenter_Id
 * <li> Txn_Sub_Center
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
@DatabaseTable(tableName = "photograph")
public class photograph {

    // Foreign keys
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName= "individual_id", maxForeignAutoRefreshLevel = 4)
    private individual individual_id;

    // Basic Foreign keys
    @DatabaseField(canBeNull = false, foreign = true,  columnName = "subcenter_id", foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField
    private int photo_number;

    /**
     * Declared NOT NULL, but as an int it is saved as 0 when setType was never called.
     */
    @DatabaseField(canBeNull = false)
    private int type;

    /**
     * Stored as a binary column. The getter and setter pass the same array reference, so changing
     * the array after setPhoto changes what the entity saves.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] photo;


    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String sync_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField(canBeNull = false)
    private String txn_time;

    /**
     * Primary key; equals and hashCode depend on it, so set it before the object goes into a hash
     * set or map.
     */
    @DatabaseField(id = true)
    private String id;

   /**
    * Nullable foreign screening, refreshed on read at ORMLite's default depth.
    */
   @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "screening_id")
   private screening screening_id;

    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private String txn_sub_center;
    @DatabaseField
    private String created_time;
    @DatabaseField
    private String created_user;

    // Setter
    public void setTxnTime(Date txnTime){
        // Must be called before create, since txn_time is NOT NULL; 3:07:05 pm becomes 15:07:05 in
        // the default time zone.
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(txnTime);
        this.txn_time = dateString;
    }

    public void setCreatedTime(Date createdTime) {
        String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(createdTime);
        this.created_time = dateString;
    }

    // GETTERS

    public String getId(){ return id; }
    /**
     * Returns the individual loaded by auto-refresh, within four nested levels, or null when the
     * column is empty.
     */
    public individual getIndividualId(){ return individual_id; }
    public byte[] getPhoto(){ return photo; }
    public int getPhotoNumber(){ return photo_number; }

    /**
     * Two photographs are equal when they are the same object or share the same non-null id;
     * false for null or any other type.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        // A null id never matches, even another photograph with a null id, so unsaved instances
        // equal only themselves.
        return id != null && id.equals(((photograph) other).id);
    }


    public void setCreatedUser(String createdUser){
        this.created_user = createdUser;
    }

    public void setGlobalTxnNum(int globalTxnNum){
        this.global_txn_num = globalTxnNum;
    }

    public void setId(String id){
        this.id = id;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal photographs share an id and therefore a hash. A null
        // id makes this call throw NullPointerException.
        return getId().hashCode();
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

    public void setPhoto(byte[] photo){
        this.photo = photo;
    }

    public void setPhotoNumber(int photo_number){
        this.photo_number = photo_number;
    }

    public void setScreeningId(screening screeningId){
        this.screening_id = screeningId;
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

    public void setType(int type){
        this.type = type;
    }



}
