/*
 * Maps the sync_last table as annotated fields with no accessors, so values are filled by
 * ORMLite's reflection when rows are read.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "sync_last")
public class sync_last {
    @DatabaseField(id = true, unique = true, columnName = "id")
    private String id;
    @DatabaseField
    private String created_user;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "subcenter_id")
    private subcenter subcenter_id;
    /**
     * Unlike the text timestamps elsewhere, these two times are stored as Date columns.
     */
    @DatabaseField
    private Date txn_time;
    @DatabaseField
    private String lat_long;
    @DatabaseField
    private int indv_txn_num;
    @DatabaseField
    private String txn_user_id;
    @DatabaseField
    private Date created_time;
    @DatabaseField
    private String txn_sub_center;
}
