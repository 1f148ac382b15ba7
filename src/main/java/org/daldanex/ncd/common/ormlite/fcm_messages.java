/*
 * Maps a received push message, stored in the fcm_messages table through ORMLite, with a title,
 * body, optional image bytes and a receive time. The string id is the primary key. setReceivedTime
 * turns a Date into text before storage, so the received time is read back as a string in that
 * fixed pattern.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "fcm_messages")
public class fcm_messages {

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "id")
    private String id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String body;

    /**
     * Stored as a raw blob column; the getter and setter hand over the same array reference rather
     * than a copy.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] attached_image;

    /**
     * Non-null column, so setReceivedTime must be called before the message is inserted.
     */
    @DatabaseField(canBeNull = false)
    private String received_time;

    /**
     * Uses the device's default time zone with English digits; 9:05:03 pm becomes 21:05:03 after
     * the year-month-day part.
     */
    public void setReceivedTime(Date time) {
        this.received_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(time);
    }

    public byte[] getAttachedImage() {
        return attached_image;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the formatted text, not a Date; callers comparing times must parse it with the same
     * pattern.
     */
    public String getReceivedTime() {
        return received_time;
    }

    public String getTitle() {
        return title;
    }

    public void setAttachedImage(byte[] attached_image) {
        this.attached_image = attached_image;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
