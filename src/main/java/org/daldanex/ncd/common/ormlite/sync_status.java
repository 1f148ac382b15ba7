/*
 * Records, per table name, pull and push outcomes and a failure reason in the sync_status table.
 * The table name is the primary key, so there is at most one status row for each name. The setters
 * store whatever text they are given.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sync_status")
public class sync_status {
    @DatabaseField(id = true, canBeNull = false, unique = true)
    private String TBL_NAME;
    /**
     * Explicitly nullable; the other non-key columns are also nullable by ORMLite default.
     */
    @DatabaseField (canBeNull = true)
    private String fail_reason;
    /**
     * The four outcome columns are strings, and each one's table default is the text 0.
     */
    @DatabaseField(defaultValue = "0")
    private String pull_failed;
    @DatabaseField(defaultValue = "0")
    private String pull_success;
    @DatabaseField(defaultValue = "0")
    private String push_failed;
    @DatabaseField(defaultValue = "0")
    private String push_success;

    public void setFailReason(String fail_reason) {
        this.fail_reason = fail_reason;
    }

    public void setPullFailed(String pull_failed) {
        this.pull_failed = pull_failed;
    }

    public void setPullSuccess(String pull_success) {
        this.pull_success = pull_success;
    }

    public void setPushFailed(String push_failed) {
        this.push_failed = push_failed;
    }

    public void setPushSuccess(String push_success) {
        this.push_success = push_success;
    }

    public void setTblName(String TBL_NAME) {
        this.TBL_NAME = TBL_NAME;
    }
}
