/*
 * Maps the db_codes table through ORMLite. It declares no primary-key field; id and name together
 * form the unique pair.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "db_codes")
public class db_codes {

    @DatabaseField(canBeNull = false, columnName = "id", uniqueCombo = true)
    private Long id;

    @DatabaseField(uniqueCombo = true)
    private String name;

    @DatabaseField
    private String type;
}
