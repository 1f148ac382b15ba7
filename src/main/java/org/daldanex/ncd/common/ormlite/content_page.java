/*
 * Maps one row of the content_page table through ORMLite, keyed by a string id, and exposes the
 * language, name and file type for reading and writing. Each page may reference a state, loaded
 * with the row.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "content_page")
public class content_page {

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "id")
    private String id;
    @DatabaseField
    private String lang;
    /**
     * Only the state's id is stored; with auto-refresh ORMLite queries the state when the page is
     * read, and a null column leaves this field null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "state_id")
    private state state_id;
    @DatabaseField
    private String disease;
    @DatabaseField
    private String category;
    @DatabaseField
    private String desc;
    @DatabaseField
    private String name;
    @DatabaseField
    private String file_type;
    @DatabaseField
    private int screen_num;
    @DatabaseField
    private String status;
    @DatabaseField
    private String ext_data;

    /**
     * Kept empty because ORMLite creates instances this way and then sets the fields by
     * reflection.
     */
    public content_page() {

    }

    public String getFileType() {
        return file_type;
    }
    public String getLang() {
        return lang;
    }

    public String getName(){return name;}
    /**
     * Changes only this object; the row is unchanged until the object is saved through a DAO.
     */
    public void setFileType(String file_type) {
        this.file_type = file_type;
    }

    public void setLang(String lang){this.lang = lang;}

    public void setName(String name) {
        this.name = name;
    }

}
