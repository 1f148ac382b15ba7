/*
 * Maps the incentive_configure_details table for ORMLite. The class declares no accessors, so
 * ORMLite sets its private fields through reflection.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "incentive_configure_details")
public class incentive_configure_details {
    /**
     * The primary key comes from the id column even though the field is named stateId.
     */
    @DatabaseField(columnName = "id",id = true,unique = true,canBeNull = false)
    private int stateId;

    @DatabaseField(columnName = "mlhp_max_no_of_people")
    private int mlhp_no_of_people;

    @DatabaseField(columnName = "anm_max_no_of_people")
    private int anm_no_of_people;

    @DatabaseField(columnName = "asha_max_no_of_people")
    private int asha_no_of_people;

    @DatabaseField(columnName = "mlhp_max_amount")
    private double mlhp_max_amount;

    @DatabaseField(columnName = "anm_max_amount")
    private double anm_max_amount;

    @DatabaseField(columnName = "asha_max_amount")
    private double asha_max_amount;

    @DatabaseField(columnName = "no_of_indicators")
    private int no_of_indicators;

    /**
     * Reads column calc_cutt_off_day into cutOffDate as an int; queries must name the column, not
     * the field.
     */
    @DatabaseField(columnName = "calc_cutt_off_day")
    private int cutOffDate;

}
