package app.db

import android.database.Cursor
import exceptions.AppExceptions
import net.sqlcipher.SQLException
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.anm.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import workplan.WorkplanItem

/**
 * Opened once when this file is first used; every function here shares it, so
 * MainActivity.instance2 and its database helper must already exist.
 */
private val database: SQLiteDatabase = MainActivity.Companion.instance2.databaseHelper.getWritableDb()
/**
 * Row count of the query; an empty result gives 0, and the shown code never returns null.
 */
fun countRows(itemQuery: String): Int? {
    val itemDataset: Cursor = database.rawQuery(itemQuery, null)
    val itemCount = itemDataset.count
    itemDataset.close()
    return itemCount
}

/**
 * The query must select a "controlled" column. A value of 0 counts as uncontrolled, any other
 * value as controlled. type picks which total is returned; any string other than "CONTROLLED" or
 * "UNCONTROLLED" gives 0.
 */
fun countByControlStatus(itemQuery: String, type: String): Int? {
    var totalControlled = 0
    var totalUnControlled = 0
    val itemDataset: Cursor = database.rawQuery(itemQuery, null)

    // moveToFirst is false on an empty result, so both totals stay 0.
    if (itemDataset.moveToFirst())
        while (true) {
            var controlled = itemDataset.getInt(itemDataset.getColumnIndex("controlled"))
            if (controlled == 0) {
                totalUnControlled++
            } else totalControlled++
            if (!itemDataset.moveToNext()) {
                break
            }
        }
    itemDataset.close()
    if (type == "CONTROLLED")
        return totalControlled
    else if (type == "UNCONTROLLED")
        return totalUnControlled
    return 0
}

/**
 * First column of the first row; 0 when the query returns no rows.
 */
fun queryScalarInt(itemQuery: String): Int?{
    var value = 0
    val itemDataset: Cursor = database.rawQuery(itemQuery, null)
    if (itemDataset.moveToFirst())
         value = itemDataset.getInt(0)
    itemDataset.close()
    return value
}

/**
 * Builds one WorkplanItem per row. The query must select name, age, gender_id, mobile_number,
 * photo and id. score, followupId and reason are optional.
 */
fun queryPatients(query: String):MutableList<WorkplanItem>{
    val landingPagePojos: MutableList<WorkplanItem>
    val itemDataset = database.rawQuery(query, null)
    landingPagePojos = ArrayList()

    if (itemDataset != null && itemDataset.moveToFirst()) while (true) {
        val landingPagePojo = WorkplanItem()
        landingPagePojo.name =
            itemDataset.getString(itemDataset.getColumnIndex("name"))
        // age is read as text and parsed; non-numeric text throws NumberFormatException.
        landingPagePojo.age = itemDataset.getString(itemDataset.getColumnIndex("age")).toInt()
        landingPagePojo.genderId =
            itemDataset.getString(itemDataset.getColumnIndex("gender_id"))
        landingPagePojo.mobileNumber =
            itemDataset.getString(itemDataset.getColumnIndex("mobile_number"))
        landingPagePojo.photo = itemDataset.getBlob(itemDataset.getColumnIndex("photo"))
        val patientId: String = itemDataset.getString(itemDataset.getColumnIndex("id"))
        // getColumnIndex returns -1 when a column is not selected, so the field is set only when
        // the query includes it.
        if(itemDataset.getColumnIndex("score")!= -1)
            landingPagePojo.score = itemDataset.getString(itemDataset.getColumnIndex("score"))
        if(itemDataset.getColumnIndex("followupId")!= -1)
            landingPagePojo.followupId = itemDataset.getString(itemDataset.getColumnIndex("followupId"))
        if(itemDataset.getColumnIndex("reason")!= -1)
            landingPagePojo.reason = itemDataset.getString(itemDataset.getColumnIndex("reason"))
        landingPagePojo.id = patientId
        landingPagePojos.add(landingPagePojo)
        if (!itemDataset.moveToNext()) {
            break
        }
    }
    if (!itemDataset.isClosed) itemDataset.close()
    return landingPagePojos
}

/**
 * Same row mapping as queryPatients, but rows are appended to the caller's list and that same list
 * is returned.
 */
fun appendPatients(query: String, landingPagePojos: MutableList<WorkplanItem>):MutableList<WorkplanItem>{
    val itemDataset = database.rawQuery(query, null)

    if (itemDataset != null && itemDataset.moveToFirst()) while (true) {
        val landingPagePojo = WorkplanItem()
        landingPagePojo.name =
            itemDataset.getString(itemDataset.getColumnIndex("name"))
        landingPagePojo.age = itemDataset.getString(itemDataset.getColumnIndex("age")).toInt()
        landingPagePojo.genderId =
            itemDataset.getString(itemDataset.getColumnIndex("gender_id"))
        landingPagePojo.mobileNumber =
            itemDataset.getString(itemDataset.getColumnIndex("mobile_number"))
        landingPagePojo.photo = itemDataset.getBlob(itemDataset.getColumnIndex("photo"))
        val patientId: String = itemDataset.getString(itemDataset.getColumnIndex("id"))
        if(itemDataset.getColumnIndex("score") != -1)
            landingPagePojo.score = itemDataset.getString(itemDataset.getColumnIndex("score"))
        if(itemDataset.getColumnIndex("followupId") != -1)
            landingPagePojo.followupId = itemDataset.getString(itemDataset.getColumnIndex("followupId"))
        if(itemDataset.getColumnIndex("reason") != -1)
            landingPagePojo.reason = itemDataset.getString(itemDataset.getColumnIndex("reason"))
        landingPagePojo.id = patientId
        landingPagePojos.add(landingPagePojo)
        if (!itemDataset.moveToNext()) {
            break
        }
    }
    if (!itemDataset.isClosed) itemDataset.close()
    return landingPagePojos
}

/**
 * One JSONObject per row, keyed by column name, with every value stored as a string.
 */
fun queryJson(query: String): JSONArray {
    val itemDataset = database.rawQuery(query, null)
    val resultSet = JSONArray()

    // A fresh cursor starts before the first row, so moveToNext alone visits every row and an
    // empty result adds nothing.
    while (itemDataset.moveToNext()) {
        val rowObject = JSONObject()
        val totalColumn = itemDataset.columnCount

        for (i in 0 until totalColumn) {
            if (itemDataset.getColumnName(i) != null) {
                try {
                    if (itemDataset.getString(i) != null) {
                        rowObject.put(
                            itemDataset.getColumnName(i),
                            itemDataset.getString(i)
                        )
                    } else {
                        // SQL NULL becomes "" so every selected column appears as a key.
                        rowObject.put(
                            itemDataset.getColumnName(i),
                            ""
                        )
                    }
                } catch (e: SQLException) {
                    // A column that throws is left out of the object; the row is still added.
                    AppExceptions.ExceptionWrapper("SQLException", e)
                }
            }
        }
        resultSet.put(rowObject)
    }
    if (!itemDataset.isClosed) itemDataset.close()
    return resultSet
}
