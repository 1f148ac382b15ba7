/*
 * Maps the rule table for ORMLite and exposes five of its text columns read-only. Other columns,
 * such as priority, status and isindividual, are filled by reflection when rows are read but have
 * no accessors here.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "rule")
public class rule {
    /**
     * Primary key; ORMLite queryForId, update and delete match on it.
     */
    @DatabaseField(canBeNull = false,id=true,unique = true)
    private String id;

    /**
     * canBeNull=false makes rule_name, rule_group and rule_screen NOT NULL in the generated table,
     * while display_rule_name, rule_condition and whichgender may come back null from their
     * getters.
     */
    @DatabaseField(canBeNull = false)
    private String rule_name;

    @DatabaseField(canBeNull = false)
    private String rule_group;

    @DatabaseField(canBeNull = false)
    private String rule_screen;

    @DatabaseField
    private String display_rule_name;

    @DatabaseField
    private String rule_note;

    @DatabaseField
    private String rule_condition;

    @DatabaseField
    private int priority;

    @DatabaseField
    private Date created_time;

    @DatabaseField
    private String created_user;

    @DatabaseField(canBeNull = false)
    private Date txn_time;

    @DatabaseField(canBeNull = false)
    private int indv_txn_num;

    @DatabaseField
    private String txn_sub_center;

    @DatabaseField
    private String txn_user_id;

    @DatabaseField
    private String lat_long;

    @DatabaseField
    private boolean isindividual;

    @DatabaseField
    private int status;

    @DatabaseField
    private String whichgender;

    public String getDisplayRuleName() {
        return display_rule_name;
    }

    public String getRuleCondition() {
        return rule_condition;
    }

    public String getRuleGroup() {
        return rule_group;
    }

    public String getRuleName() {
        return rule_name;
    }

    public String getWhichgender() {
        return whichgender;
    }
}
