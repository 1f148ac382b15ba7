/*
 * Maps the updated_individual_sync table, whose only column is the string id key set through
 * setId.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "updated_individual_sync")
public class updated_individual_sync {

    @DatabaseField(canBeNull = false, id = true, unique = true, columnName = "id")
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
