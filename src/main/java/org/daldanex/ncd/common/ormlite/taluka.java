/*
 * Maps the taluka table with a Long key, descriptive columns and a required district link that
 * ORMLite refreshes up to four levels deep; only the name has a getter.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "taluka")
public class taluka {

    /**
     * Boxed Long key with no setter, so it is filled by ORMLite on read.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true, columnName = "id")
    private Long id;
    @DatabaseField
    private String alias_id;
    @DatabaseField
    private String created_user;
    @DatabaseField
    private Date created_time;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "district_id", maxForeignAutoRefreshLevel = 4,canBeNull = false)
    private district district_id;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private String name;

    public String getName() {
        return name;
    }
}
