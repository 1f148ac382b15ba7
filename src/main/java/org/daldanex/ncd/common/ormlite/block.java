/*
 * Maps one row of the block table through ORMLite, keyed by a Long id. Each block must reference a
 * district.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "block")
public class block {

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "id")
    private Long id;
    /**
     * Only the district's id is stored in this column; auto-refresh loads the district object on
     * read, nesting at most four levels deep.
     */
    @DatabaseField(columnName = "district_id", foreign = true, canBeNull = false, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4)
    private district district_id;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private String alias_id;
    @DatabaseField
    private String created_user;
    @DatabaseField
    private Date created_time;
}
