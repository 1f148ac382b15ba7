/*
 * Maps the soundex_individual table for ORMLite as a string primary key and one name column, both
 * set through plain setters.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "soundex_individual")
public class soundex_individual {
    @DatabaseField(canBeNull = false,id = true,unique = true,columnName = "id")
    private String id;

    @DatabaseField
    private String name;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
