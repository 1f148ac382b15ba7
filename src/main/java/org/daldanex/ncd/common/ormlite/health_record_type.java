/*
 * Maps the health_record_type table through ORMLite, keyed by a Long id, with short and long
 * descriptions. json_structure is stored as an int.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "health_record_type")
public class health_record_type {

    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String short_description;

    @DatabaseField
    private String long_description;

    @DatabaseField
    private int json_structure;
}
