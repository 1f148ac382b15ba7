/*
 * Maps one row of the id_data_dump table through ORMLite, keyed by a string id. Only its data text
 * is exposed to callers.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "id_data_dump")
public class id_data_dump {

    @DatabaseField(id = true, unique = true, canBeNull = false)
    private String id;

    @DatabaseField
    private int type_id;

    /**
     * The capitalised field name becomes the column name as written, since no columnName is given.
     */
    @DatabaseField
    private String Registration_no;
    @DatabaseField
    private String individual_id;
    @DatabaseField
    private boolean isUsed;

    /**
     * A plain int column, not a foreign reference to a subcenter.
     */
    @DatabaseField
    private int subcenter_id;

    @DatabaseField
    private String data;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private Date sync_time;

    /**
     * Non-null Date column, converted by ORMLite's date handling.
     */
    @DatabaseField(canBeNull = false)
    private Date txn_time;

    @DatabaseField(canBeNull = false)
    private int global_txn_num;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String created_user;

    @DatabaseField
    private Date created_time;

    public String getData() {
        return data;
    }
}
