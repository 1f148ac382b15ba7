package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class represents the table of general medicine names.
 *<p>
 * medicine_general Table Fields: <ul>
 * <li> Id
 * <li> State_Id
 * <li> Medicine_Name
 * <li> Report_Display_Text
 * </ul>
 */
@DatabaseTable(tableName = "medicine_general")
public class medicine_general {

    /**
     * An int key; rows are identified by it, with state_id kept separately.
     */
    @DatabaseField(columnName = "id", canBeNull = false, unique = true, id = true)
    private int id;
    @DatabaseField
    private String medicine_name;
    @DatabaseField
    private String report_display_text;
    @DatabaseField
    private int state_id;

    public String getMedicineName(){
        return medicine_name;
    }

    public void setMedicineName(String medicineName){
        this.medicine_name = medicineName;
    }

}
