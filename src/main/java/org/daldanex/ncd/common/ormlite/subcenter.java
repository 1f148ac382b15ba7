/*
 * Maps the subcenter table for ORMLite; the health record and screening tables refer to it by its
 * string id, and reading one subcenter auto-loads its phc.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "subcenter")
public class subcenter {

    /**
     * NOT NULL foreign column holding the phc's id; auto-refresh loads the phc and may follow its
     * own references up to four levels deep.
     */
    @DatabaseField(canBeNull = false, columnName = "phc_id", foreign = true,
                   foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private phc phc_id;

    @DatabaseField(canBeNull = false, id = true,unique = true,columnName = "id")
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private long population;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public phc getPhcId() {
        return phc_id;
    }
}
