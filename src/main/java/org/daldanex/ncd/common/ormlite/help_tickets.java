/*
 * Maps a help message in the help_tickets table through ORMLite, keyed by a string id. Each ticket
 * must reference a subcenter, which ORMLite loads on read. Unlike most rows here, the creation
 * time is stored as a Date.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "help_tickets")
public class help_tickets {
    @DatabaseField(id = true, unique = true, canBeNull = false)
    private String id;

    /**
     * Non-null reference, so setSubcenterId must be called before insert.
     */
    @DatabaseField(columnName = "subcenter_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private subcenter subcenter_id;

    @DatabaseField
    private String message;

    /**
     * ORMLite converts the Date to its own column format, so no text pattern is applied here.
     */
    @DatabaseField
    private Date created_time;

    /**
     * ORMLite uses this constructor to create each ticket it reads.
     */
    public help_tickets() {
    }

    public Date getCreatedTime() {
        return created_time;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public subcenter getSubcenterId() {
        return subcenter_id;
    }

    public void setCreatedTime(Date created_time) {
        this.created_time = created_time;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSubcenterId(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }
}
