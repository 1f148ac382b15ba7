/*
 * Maps lc_user_village_mapping rows, each linking a user, a village and a subcenter under a string
 * id with an is_active flag; all three links are auto-refreshed on read.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "lc_user_village_mapping")
public class lc_user_village_mapping {

    // foreign keys
    @DatabaseField(foreign = true, columnName = "lc_user_id",  foreignAutoRefresh = true )
    private lc_user lc_user_id;

    @DatabaseField(foreign = true, columnName = "village_id",  foreignAutoRefresh = true )
    private village village_id;

    @DatabaseField(foreign = true, columnName = "subcenter_id", foreignAutoRefresh = true)
    private subcenter subcenter_id;

    @DatabaseField(canBeNull = false, id = true, unique = true, columnName = "id")
    private String id;

    @DatabaseField
    private Boolean is_active;

    // getters
    public village getVillageId(){
        // Returns the village loaded by auto-refresh, or null when the village_id column is empty.
        return village_id;
    }
}
