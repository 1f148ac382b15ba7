/*
 * Maps incentive_indicators rows for ORMLite. No field is marked as id, so id-based calls such as
 * queryForId, update and delete by object do not work on this class, and rows must be read with
 * queries. Most field names differ from their column names, so query builders must use the column
 * names.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "incentive_indicators")
public class incentive_indicators {

    @DatabaseField(columnName = "state_id")
    private int stateID;

    /**
     * Column incentive_payment_75_percent feeds incentiveAveragePercentage, and
     * incentive_payment_100_percent feeds incentiveFullPercentage, both as ints.
     */
    @DatabaseField(columnName = "incentive_payment_75_percent")
    private int incentiveAveragePercentage;

    @DatabaseField(columnName = "incentive_payment_100_percent")
    private int incentiveFullPercentage;

    @DatabaseField(columnName = "indicator_id")
    private String indicator_id;

    @DatabaseField(columnName = "indicator_name")
    private String indicator_name;

    @DatabaseField(columnName = "proportion_number_or_percent")
    private String proportionNumberOrPercentage;

    @DatabaseField(columnName = "number_or_percent")
    private String numberOfPercentage;

    @DatabaseField(columnName = "year_target_screen")
    private int yearlyTarget;

    @DatabaseField(columnName = "year_number_or_percent")
    private String yearNumberOrPercentage;

    @DatabaseField(columnName = "total_population_above_30_proportion")
    private int totalPopulationAbove30Propostion;

    /**
     * This column is named Numerator with a capital letter, unlike the lower-case denominator
     * column.
     */
    @DatabaseField(columnName = "Numerator")
    private String numerator;

    @DatabaseField(columnName = "denominator")
    private String denominator;

    @DatabaseField(columnName = "indicator_application_name")
    private String indicatorApplicaionName;

}
