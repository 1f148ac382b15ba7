/*
 * Maps a household row of the family table through ORMLite and carries it between Android
 * components as a Parcelable. The string id is the primary key, and every family must reference a
 * subcenter and a village, which ORMLite loads when the row is read. The time setters turn a Date
 * into text in one fixed pattern before storage. txn_time is a non-null column, so setTxnTime must
 * run before the row is inserted. writeToParcel writes the plain fields in a fixed order that the
 * Parcel constructor reads back in the same order.
 */
package org.daldanex.ncd.common.ormlite;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "family")
public class family implements Parcelable {

    /**
     * No columnName is given, so ORMLite names the column after the field.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;

    @DatabaseField(canBeNull = false, columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    /**
     * Loaded up to four levels of nested references on read, so the village's own parents arrive
     * with it.
     */
    @DatabaseField(columnName = "village_id", foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4, canBeNull = false)
    private village village_id;

    @DatabaseField
    private String address_details;

    @DatabaseField
    private String landmark;

    @DatabaseField
    private String village_other;

    @DatabaseField
    private String head_name;

    @DatabaseField
    private String contact_detail;

    @DatabaseField
    private String additional_details;

    /**
     * Rows inserted outside ORMLite get 0 from the column default; objects saved through ORMLite
     * write this field's value, which is also 0 unless set.
     */
    @DatabaseField(defaultValue = "0")
    private int ind_state;

    @DatabaseField
    private String created_user;

    /**
     * Stored as text and filled by setCreatedTime, so it always matches the setter's pattern
     * unless set from a parcel.
     */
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

    /**
     * Non-null counters. As primitives they are written as 0 when never set, so the constraint
     * alone does not force a value.
     */
    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String sync_time;

    public family() {
    }

    /**
     * Formats in the device's default time zone with English digits; an afternoon time of 2:07:09
     * pm is stored as 14:07:09 after the year-month-day part.
     */
    public void setTxnTime(Date time) {
        this.txn_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    /**
     * Builds the address from address_details followed by the village's name. When the village is
     * named "Other", the typed village_other is used instead. For example, details "A" with an
     * "Other" village and village_other "B" give "A, B"; details "A" with no village give "A, ";
     * neither gives "".
     */
    public String getFullAddress() {
        String addr = "";
        String vil = "";
        // An empty or null address contributes nothing, so no separator appears before the
        // village.
        if(getAddressDetails() == null || getAddressDetails().isEmpty()) {
            addr = "";
        } else {
            addr = getAddressDetails() + ", ";
        }
        // A family rebuilt from a parcel has no village object, so this branch yields no village
        // text for it, even when villageName holds one.
        if(getVillageId() == null) {
            vil = "";
        } else {
            // The literal "Other" is matched case-sensitively against the referenced village's
            // name.
            if(getVillageId().getName().equals("Other")) {
                vil = getVillageOther();
            } else {
                vil = getVillageId().getName();
            }
        }
        return addr + vil;
    }

    public void setCreatedTime(Date time) {
        this.created_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    /**
     * Subcenter and village references are not written, so a family rebuilt from a parcel has both
     * as null; the village's name is written instead, read back as villageName.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.address_details);
        dest.writeString(this.landmark);
        dest.writeString(this.village_other);
        dest.writeString(this.head_name);
        dest.writeString(this.contact_detail);
        dest.writeString(this.additional_details);
        dest.writeInt(this.ind_state);
        dest.writeString(this.created_user);
        dest.writeString(this.created_time);
        dest.writeString(this.lat_long);
        dest.writeString(this.txn_sub_center);
        dest.writeString(this.txn_user_id);
        dest.writeString(this.txn_time);
        dest.writeInt(this.global_txn_num);
        dest.writeInt(this.indv_txn_num);
        dest.writeString(this.sync_time);
        // Falls back to villageName when no village object is set, so a family that was itself
        // rebuilt from a parcel keeps the name when it is parceled again.
        dest.writeString(this.village_id == null ? this.villageName : this.village_id.getName());
    }

    /**
     * Reads every value in exactly the order writeToParcel wrote it. Adding, removing or
     * reordering a field on one side without the other shifts every later value.
     */
    protected family(Parcel in) {
        this.id = in.readString();
        this.address_details = in.readString();
        this.landmark = in.readString();
        this.village_other = in.readString();
        this.head_name = in.readString();
        this.contact_detail = in.readString();
        this.additional_details = in.readString();
        this.ind_state = in.readInt();
        this.created_user = in.readString();
        this.created_time = in.readString();
        this.lat_long = in.readString();
        this.txn_sub_center = in.readString();
        this.txn_user_id = in.readString();
        this.txn_time = in.readString();
        this.global_txn_num = in.readInt();
        this.indv_txn_num = in.readInt();
        this.sync_time = in.readString();
        // The last value written is the village's name, so it lands in villageName rather than in
        // a village object.
        this.villageName = in.readString();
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

    public void setVillageId(village village_id) {
        this.village_id = village_id;
    }

    public void setVillageOther(String village_other) {
        this.village_other = village_other;
    }

    public String getAdditionalDetails() {
        return additional_details;
    }

    public String getAddressDetails() {
        return address_details;
    }

    public String getContactDetail() {
        return contact_detail;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getHeadName() {
        return head_name;
    }

    public String getId() {
        return id;
    }

    public String getLandmark() {
        return landmark;
    }

    public village getVillageId() {
        return village_id;
    }

    public String getVillageOther() {
        return village_other;
    }

    public void setAdditionalDetails(String additional_details) {
        this.additional_details = additional_details;
    }

    public void setAddressDetails(String address_details) {
        this.address_details = address_details;
    }

    public void setContactDetail(String contact_detail) {
        this.contact_detail = contact_detail;
    }

    public void setCreatedUser(String created_user) {
        this.created_user = created_user;
    }

    public void setGlobalTxnNum(int global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public void setHeadName(String head_name) {
        this.head_name = head_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndvTxnNum(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setLandmark(String landmark) {
        this.landmark = landmark;
    }

    public void setLatLong(String lat_long) {
        this.lat_long = lat_long;
    }

    /**
     * Android uses this field to rebuild families and arrays of them from a parcel. It must stay
     * public, static and named CREATOR.
     */
    public static final Creator<family> CREATOR = new Creator<family>() {
        @Override
        public family createFromParcel(Parcel source) {
            return new family(source);
        }

        @Override
        public family[] newArray(int size) {
            return new family[size];
        }
    };

    /** The search list reads the village's name with the row; it is no column of this table. */
    private String villageName;

    /**
     * Set only by setVillageName or by the Parcel constructor; rows read by ORMLite leave it null.
     */
    public String getVillageName() {
        return villageName;
    }

    public void setVillageName(String villageName) {
        this.villageName = villageName;
    }
}
