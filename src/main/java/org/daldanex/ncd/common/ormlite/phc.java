package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * This class represents the table to store phc names.
 *
 *<p>
 * PHC Table Fields: <ul>
 * <li> Id
 * <li> Name
 * <li> alias_id
 * <li> taluka_id -- Foreign key
 * <li> block_id -- Foreign key
 * </ul>
 */
@DatabaseTable(tableName = "phc")
public class phc {
    // Columns
    @DatabaseField(canBeNull = false, unique = true, id = true, columnName = "id")
    private Long id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String name;

    @DatabaseField
    private String alias_id;

    /**
     * Block may be absent; taluka is required.
     */
    @DatabaseField(foreign = true,columnName = "block_id",maxForeignAutoRefreshLevel = 4, foreignAutoRefresh = true)
    private block block_id;

    @DatabaseField(canBeNull = false, foreign = true, columnName = "taluka_id", maxForeignAutoRefreshLevel = 4, foreignAutoRefresh = true)
    private taluka taluka_id;

    public String getName() { return name; }
}
