/*
 * Maps the same individual table as the full individual class, but family_id is a plain String
 * column and there are no foreign fields. Reading rows through this class therefore runs no extra
 * queries for family or subcenter. There is no subcenter_id field, so that column is neither read
 * nor written here. Getters cover only id, name, surname, mobile number and family id, and dates
 * remain their stored text.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "individual")
public class individual_lite {
    @DatabaseField
    private String created_time;
    @DatabaseField
    private String created_user;
    @DatabaseField(defaultValue = "0")
    private int ind_state;
    @DatabaseField(canBeNull = false)
    private int global_txn_num;
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private String sync_time;
    @DatabaseField(canBeNull = false)
    private String txn_time;
    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private String txn_sub_center;
    /**
     * Same string primary key as individual, so both classes address the same rows.
     */
    @DatabaseField(canBeNull = false, unique = true, id = true, columnName = "id")
    private String id;
    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField
    private String surname;
    @DatabaseField(canBeNull = false)
    private String gender_id;
    @DatabaseField(canBeNull = false)
    private String date_of_birth;
    @DatabaseField
    private int approximate_age;
    @DatabaseField
    private String father_name;
    @DatabaseField
    private String mobile_number;
    @DatabaseField
    private String email_id;
    @DatabaseField
    private String health_id;
    /**
     * Holds the raw key from the family_id column, the same value the individual class resolves
     * into a family object.
     */
    @DatabaseField
    private String family_id;
    @DatabaseField(columnName = "health_insurance")
    private Boolean health_insurance;
    @DatabaseField(columnName = "health_insurance_details")
    private String health_insurance_details;
    @DatabaseField(columnName = "marital_status")
    private String marital_status;
    @DatabaseField(columnName = "head")
    private boolean head;
    @DatabaseField(columnName = "additional_details")
    private String additional_details;
    @DatabaseField
    private boolean temp_user;

    public String getFamilyId() {
        return family_id;
    }

    public String getId() {
        return id;
    }

    public String getMobileNumber() {
        return mobile_number;
    }

    public String getName(){
        return name;
    }

    public String getSurname() {
        return surname;
    }
}
