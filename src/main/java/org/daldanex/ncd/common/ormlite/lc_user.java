/*
 * Maps lc_user rows keyed by a string id, linking a user to state, district, taluka, block,
 * village, phc and subcenter rows. All seven links are auto-refreshed, so reading one user runs a
 * further query for each non-null link. Unlike the other tables, created_time is a Date column
 * that ORMLite converts itself, not preformatted text.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/*
* Basic User info
* */
@DatabaseTable(tableName = "lc_user")
public class lc_user {

    @DatabaseField(id = true, columnName = "id", unique = true, canBeNull = false)
    private String id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private Boolean locked;

    @DatabaseField
    private String num_invalid_attempts;

    /**
     * Boxed Integer columns like this one can read back null, whereas location_id is a primitive
     * int and reads 0 instead.
     */
    @DatabaseField
    private Integer facility_id;

    @DatabaseField
    private int location_id;

    @DatabaseField
    private Integer location_type;

    @DatabaseField
    private Integer hospital_id;

    @DatabaseField
    private Integer user_role_id;

    @DatabaseField(columnName = "state_id", foreign = true, foreignAutoRefresh = true)
    private state state_id;

    @DatabaseField(columnName = "district_id", foreign = true, foreignAutoRefresh = true)
    private district district_id;

    @DatabaseField(columnName = "taluka_id", foreign = true, foreignAutoRefresh = true)
    private taluka taluka_id;

    @DatabaseField(columnName = "block_id", foreign = true, foreignAutoRefresh = true)
    private block block_id;

    @DatabaseField(columnName = "village_id", foreign = true, foreignAutoRefresh = true)
    private village village_id;

    @DatabaseField(columnName = "phc_id", foreign = true, foreignAutoRefresh = true)
    private phc phc_id;

    @DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true)
    private subcenter subcenter_id;

    public String getId() { return id; }

    /**
     * Returns null when the locked column is null, so compare with Boolean.TRUE rather than
     * unboxing.
     */
    public Boolean getLocked() {
        return locked;
    }

    public subcenter getSubcenterId() { return subcenter_id; }

    /**
     * Returns null when no role is stored; unboxing that null into an int throws
     * NullPointerException.
     */
    public Integer getUserRoleId(){
        return user_role_id;
    }

}
