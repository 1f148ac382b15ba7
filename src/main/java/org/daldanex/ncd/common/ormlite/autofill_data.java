/*
 * Maps one row of the autofill_data table through ORMLite. The string id is the primary key, and
 * individual_id with name form a unique pair, so one individual cannot hold two rows with the same
 * name.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "autofill_data")
public class autofill_data {

    @DatabaseField(columnName = "individual_id", uniqueCombo = true)
    private String individual_id;

    @DatabaseField(columnName = "name", uniqueCombo = true, canBeNull = false)
    private String name;

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "id")
    private String id;

    @DatabaseField(columnName = "family_id")
    private String familyId;

    public String getIndividualId() {
        return individual_id;
    }

    public String getName() {
        return name;
    }

}
