/*
 * Maps workflow_action_id_priority, pairing a workflow_action_id key with a text priority; it
 * declares no accessors.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "workflow_action_id_priority")
public class workFlowActionIDPriority {

    @DatabaseField(canBeNull = false, id = true, unique = true, columnName = "workflow_action_id")
    private String id;
    @DatabaseField
    private String priority;

}
