/*
 * Maps a workflow action row: a required id, facility and action text, plus status, group,
 * description, rule and screening type columns. Only id, action and tablet_status have accessors,
 * and the rest are filled by ORMLite when rows are read.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "workflow_action")
public class workflow_action {

    @DatabaseField(canBeNull = false, id = true, unique = true)
    private String id;
    /**
     * Primitive int, so it is 0 unless set and is never stored as NULL.
     */
    @DatabaseField(canBeNull = false)
    private int facility;

    @DatabaseField(canBeNull = false)
    private String action;
    @DatabaseField
    private String tablet_status;
    @DatabaseField
    private String portal_status;
    @DatabaseField
    private String group_type;
    @DatabaseField
    private int action_change_rule;

    @DatabaseField
    private String description;

    @DatabaseField
    private int screening_type_id;

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public String getTabletStatus() {
        return tablet_status;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTabletStatus(String tablet_status) {
        this.tablet_status = tablet_status;
    }
}
