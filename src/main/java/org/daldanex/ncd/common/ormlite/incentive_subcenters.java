/*
 * Maps incentive_subcenters rows, keyed by subcenter id, holding status flags and a program start
 * date as plain int and String columns with no accessors.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "incentive_subcenters")
public class incentive_subcenters {
    /**
     * The key is the raw string id, not a foreign subcenter object, so reading a row triggers no
     * auto-refresh.
     */
    @DatabaseField(columnName = "subcenter_id",id = true,unique = true,canBeNull = false)
    private String subcenter_id;

    @DatabaseField(columnName = "state_id")
    private int state_id;

    @DatabaseField(columnName = "incentive_enabled_status")
    private int incentive_enabled_status;

    @DatabaseField(columnName = "non_ncd_save_enable_status")
    private int non_ncd_save_enable_status;

    @DatabaseField(columnName = "program_start_date")
    private String program_start_date;

}
