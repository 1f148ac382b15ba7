/*
 * Maps the state table for ORMLite with a Long primary key and exposes only its id and name; the
 * other columns are filled by reflection when rows are read.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "state")
public class state {

    @DatabaseField(canBeNull = false, id = true,unique = true,columnName = "id")
    private Long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String lat_long;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
