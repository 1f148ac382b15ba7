/*
 * Describes one table taking part in sync, keyed by its name, with its refresh type, direction,
 * status, primary key column, pull query and order, all held as text.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sync_table_list")
public class sync_table_list {

    @DatabaseField(id = true, columnName = "table_name")
    private String table_name;
    @DatabaseField
    private String sync_refresh_type;
    @DatabaseField
    private String sync_direction;

    @DatabaseField
    private String sync_status;

    @DatabaseField
    private String primary_key;
    @DatabaseField
    private String pull_query;
    @DatabaseField
    private String sync_order;

    /**
     * No-argument constructor that ORMLite uses to build objects when reading rows.
     */
    public sync_table_list() {
    }


    /**
     * Sets five of the seven columns; pull_query and sync_order stay null.
     */
    public sync_table_list(String table_name, String sync_refresh_type, String sync_direction, String sync_status, String primary_key) {
        this.table_name = table_name;
        this.sync_refresh_type = sync_refresh_type;
        this.sync_direction = sync_direction;
        this.sync_status = sync_status;
        this.primary_key = primary_key;
    }
}
