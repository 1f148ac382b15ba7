/*
 * Maps one row of the hospital table through ORMLite, keyed by a Long id, with a name, facility
 * type, location and transaction fields.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "hospital")
public class hospital {

    @DatabaseField(id = true)
    private Long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int facility_type;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String alias_id;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String txn_user_id;

    /**
     * Non-null Date column; unlike other tables, it is stored through ORMLite's date handling
     * rather than as formatted text.
     */
    @DatabaseField(canBeNull = false)
    private Date txn_time;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
}
