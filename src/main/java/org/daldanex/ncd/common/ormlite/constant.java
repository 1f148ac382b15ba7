/*
 * Maps one row of the constant table through ORMLite, keyed by a string id. Callers read only its
 * value, which is typed text grouped by type and category.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "constant")
public class constant {

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "id")
    private String id;

    @DatabaseField
    private String type;

    @DatabaseField
    private String value;

    @DatabaseField
    private Date txn_time;

    @DatabaseField
    private String txn_user_id;

    /**
     * Declared non-null, but as a primitive int it is written as 0 when never set.
     */
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String category;

    /**
     * ORMLite builds each queried row through this no-argument constructor before filling its
     * fields.
     */
    public constant(){}

    public String getValue() {
        return value;
    }
}
