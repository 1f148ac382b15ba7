/*
 * Maps the program table for ORMLite; fields without accessors are still filled by reflection when
 * rows are read, and only sequence is exposed.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "program")
public class program {
    /**
     * id=true makes this the primary key, and canBeNull=false and unique=true add NOT NULL and
     * UNIQUE to the generated column.
     */
    @DatabaseField(canBeNull = false,id=true,unique = true)
    private String id;

    @DatabaseField(canBeNull = false)
    private int screening_type_id;

    @DatabaseField(canBeNull = false)
    private String program_name;

    @DatabaseField
    private String interval_type;

    @DatabaseField
    private int interval;

    @DatabaseField
    private int sequence;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String created_user;

    @DatabaseField(canBeNull = false)
    private Date txn_time;

    @DatabaseField
    private int indv_txn_num;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String lat_long;

    public int getSequence() {
        return sequence;
    }
}
