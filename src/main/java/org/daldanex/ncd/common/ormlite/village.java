/*
 * Maps a village row with population, name and a required subcenter link that ORMLite refreshes up
 * to eight levels deep on read. The class has no setters, so its values come from ORMLite reads;
 * only id, name and subcenter have getters.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "village")
public class village {
    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;
    @DatabaseField
    private Date created_time;
    @DatabaseField
    private String created_user;
    /**
     * Primitive long, so it reads as 0 when never set.
     */
    @DatabaseField
    private long population;
    @DatabaseField
    private String alias_id;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 8, columnName = "subcenter_id")
    private subcenter subcenter_id;
    @DatabaseField
    private String lat_long;
    @DatabaseField(canBeNull = false)
    private String name;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public subcenter getSubcenter() {
        return this.subcenter_id;
    }
}
