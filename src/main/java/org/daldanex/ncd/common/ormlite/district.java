/*
 * Maps one row of the district table through ORMLite, keyed by a Long id. Each district may
 * reference its state, which is loaded with the row, and the district can be read back by name,
 * alias code or state.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName="district")
public class district {

    /**
     * Nullable foreign key; only the state's id is stored, and ORMLite fetches the state object
     * when the district is read.
     */
    @DatabaseField(columnName = "state_id", foreign = true, foreignAutoRefresh = true)
    private state state_id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName ="id")
    private Long id;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    /**
     * Required by ORMLite, which instantiates rows through it before setting fields.
     */
    public district() {
    }

    /** The district's location code (ASHA ids are this code, "-", and the typed id). */
    public String getAliasId() {
        return alias_id;
    }

    public String getName() {
        return name;
    }

    public state getStateId() {
        return state_id;
    }
}
