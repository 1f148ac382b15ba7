/*
 * Loads pipe-delimited table text received during sync into the local encrypted SQLite database,
 * and lists which tables take part in each kind of sync. saveTableData parses the text into a
 * header and padded rows and passes them to insertTable, which wraps the load of one table in a
 * transaction and calls insertBucket. insertBucket builds one multi-row "insert or replace" per
 * bucket from formQuery and formValuesQuery and binds every value through bindValues and
 * bindParameter. It then recurses while the shared row iterator still has rows. No method throws:
 * each records a code and message in AppSettings, and callers stop once errorMessage is non-empty,
 * so errorMessage has to be empty before a load starts.
 */
package app.sync3

import android.database.Cursor
import android.util.Base64
import app.settings.AppSettings
import app.sync4.ItemIterator
import app.sync4.SyncErrorCode
import app.sync4.SyncManager
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteStatement
import org.daldanex.ncd.sync_agent.models.QueryAndData
import org.daldanex.ncd.sync_agent.models.WorkInformation

class SyncDataWriter {

    private val db :SQLiteDatabase
    private val workInfo : WorkInformation

    /**
     * Both values are read once, when the writer is built. SyncManager's listener session and
     * stored work information have to be in place before construction, and this instance does not
     * see later changes to them.
     */
    init {
        db = SyncManager.syncListener.sessionConfig.database
        workInfo = SyncManager.getStoredWorkInformation()
    }

    /**
     * columnNames is the matched column list from formQuery's "column" pass, and each row holds
     * its values in that same order, so indexOf picks the value for each column. The parameter
     * index keeps counting across rows: with 2 columns and 3 rows it runs from 1 to 6, matching
     * the placeholders of "(?,?),(?,?),(?,?)".
     */
    private fun bindValues(columnNames: List<Any>, rows: List<List<Any>>, statement: SQLiteStatement) {
        var index = 0
        try {
            val rowsIterator = ItemIterator(rows)
            while (rowsIterator.hasNext()) {
                val row = rowsIterator.next() as List<Any>
                val columnsIterator = ItemIterator(columnNames)
                while (columnsIterator.hasNext()) {
                    val columnName = columnsIterator.next()
                    val value : Any = row.get(columnNames.indexOf(columnName))
                    index = bindParameter(statement, index, columnName as String, value)
                }
            }
        }
        catch (e: Exception) {
            // A failure stops binding at the current value and leaves the statement partly bound;
            // insertBucket sees errorMessage and does not execute it.
            AppSettings.errorCode = SyncErrorCode.DATA_BINDING.code
            AppSettings.errorMessage = "${e.message}"
        }
    }

    /**
     * Returns true when sqlite_master has an entry with exactly this name. A null db, a failed
     * query or no match all give false, and a failure also records WHILE_CHECKING_TABLE_NAME.
     */
    private fun tableExists(db: SQLiteDatabase?, tableName: String): Boolean {
        var mCursor : Cursor? = null
        try {
            mCursor = db?.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
            if (mCursor != null) {
                if (mCursor.count > 0) {
                    mCursor.close()
                    return true
                }
                mCursor.close()
            }
        } catch (e: Exception) {
            AppSettings.errorCode = SyncErrorCode.WHILE_CHECKING_TABLE_NAME.code
            AppSettings.errorMessage = "${e.message}"
        }
        return false
    }

    /**
     * Walks the given names in order and keeps only those the cursor's result set has as columns.
     * For type "row" it emits one "?" per kept column and collects that column's value by the
     * name's position in values. For any other type it emits and collects the names themselves.
     * Example: names [id, name, extra] on a table without extra, with values [7, Bob, x], gives
     * "?,?" and [7, Bob] in row mode, and "id,name" and [id, name] otherwise.
     */
    private fun formQuery(mCursor: Cursor, columnNames: List<String>, values: List<Any>, type: String): QueryAndData {
        val queryString = StringBuffer()
        val dataToInsert: MutableList<List<Any>> = ArrayList()
        var valueList: MutableList<Any> = ArrayList()
        try {
            val columnsIterator = ItemIterator(columnNames)
            while (columnsIterator.hasNext()) {
                var dbColumOrValue = columnsIterator.next() as String
                // only the lookup uses the trimmed name; the query keeps the name as given
                if (mCursor.getColumnIndex(dbColumOrValue.trim { it <= ' ' }) != -1) {
                    var value: Any
                    if (type == "row") {
                        // indexOf finds the first occurrence, so a repeated column name always
                        // takes the value at its first position. Values beyond the header's length
                        // are never read.
                        value = values[columnNames.indexOf(dbColumOrValue)]
                        dbColumOrValue = "?"
                        valueList.add(value)
                    } else {
                        valueList.add(dbColumOrValue)
                    }
                    if (queryString.length > 0) {
                        queryString.append(",")
                            .append(dbColumOrValue)
                    } else {
                        queryString.append(dbColumOrValue)
                    }
                }
            }
            // dataToInsert always holds exactly one list, which callers read as element 0.
            dataToInsert.add(valueList)
        } catch (e: Exception) {
            AppSettings.errorCode = SyncErrorCode.FORMING_QUERY.code
            AppSettings.errorMessage = "${e.message}"
        }
        return QueryAndData(queryString, dataToInsert)
    }

    /**
     * Takes up to bucketSize rows from the iterator it shares with insertBucket and joins one
     * parenthesized placeholder group per row. With bucketSize 2 and rows [r1, r2, r3] left, it
     * returns "(?,?),(?,?)" with two value lists and leaves r3 for the next bucket. bucketSize has
     * to be at least 1 for the iterator to move forward.
     */
    private fun formValuesQuery(mCursor: Cursor, columns : List<String>, bucketSize: Int, valuesIterator: ItemIterator) : QueryAndData {
        val queryStringAllValues = StringBuffer()
        var dataToInsertAllValues: MutableList<List<Any>> = ArrayList()
        try {
            for (i in 0 until bucketSize) {
                if (valuesIterator.hasNext()) {
                    val value = valuesIterator.next()
                    val queryAndData = formQuery(mCursor, columns, value as List<Any>, "row")
                    val queryString = queryAndData.query
                    if (queryStringAllValues.length > 0) {
                        queryStringAllValues.append(",")
                    }
                    queryStringAllValues.append("(").append(queryString).append(")")
                    val dataToInsert = queryAndData.dataToInsert
                    //Inserting data values list to alldataToInsert list
                    dataToInsertAllValues.add(dataToInsert[0])
                }
            }
            mCursor.close()
        } catch (e: Exception) {
            AppSettings.errorCode = SyncErrorCode.FORMING_VALUES_QUERY.code
            AppSettings.errorMessage = "${e.message}"
        }
        return QueryAndData(queryStringAllValues, dataToInsertAllValues)
    }

    /**
     * Binds obj at position cnt + 1 and returns that position so the caller can continue from it.
     * saveTableData only produces strings, so the String branch is the usual case. The literal
     * [NULL] binds SQL NULL, and a non-empty value in a column named exactly photo is
     * Base64-decoded into a blob. Any other string, including an empty one, binds as text.
     * Booleans are stored as the text true or false, while null and unlisted types bind NULL.
     */
    private fun bindParameter(statement: SQLiteStatement, cnt: Int, colNameandType: String, obj: Any?): Int {
        var idx = cnt
        try {
            when (obj) {
                is String -> {
                    if (colNameandType == "photo" && obj.length > 0 && obj != "[NULL]") {
                        val image = Base64.decode(obj, Base64.DEFAULT)
                        statement.bindBlob(++idx, image)
                    } else if (obj == "[NULL]") {
                        statement.bindNull(++idx)
                    } else {
                        statement.bindString(++idx, obj)
                    }
                }
                is Int -> {
                    statement.bindLong(++idx, obj.toLong())
                }
                is Long -> {
                    statement.bindLong(++idx, obj)
                }
                is Double -> {
                    statement.bindDouble(++idx, obj)
                }
                is Boolean -> {
                    statement.bindString(++idx, java.lang.String.valueOf(obj))
                }
                else -> {
                    statement.bindNull(++idx)
                }
            }
        }
        catch (e: Exception) {
            AppSettings.errorCode = SyncErrorCode.DATA_BINDING.code
            AppSettings.errorMessage = "${e.message}"
        }
        return idx
    }

    /**
     * Builds "insert or replace into T(cols) values(...),(...)", so a row that clashes on a
     * primary key or unique constraint replaces the existing row rather than failing. The column
     * list and the placeholder groups are filtered by the same cursor, so each group has as many
     * placeholders as there are names. After executing, it recurses once per further bucket: with
     * 5 rows and bucketSize 2 it runs three statements of 2, 2 and 1 rows.
     */
    private fun insertBucket(cursor: Cursor, tableName: String, columns:List<String>, rows: List<List<String>>,
                             bucketSize: Int, valuesIterator: ItemIterator) {
        try {
            var sqlTokens = StringBuffer("insert or replace into $tableName(")
            val columnsandtypeQueryAndData = formQuery(cursor, columns,
                emptyList(), "column")
            // Each early return leaves the error in AppSettings. insertTable then skips
            // setTransactionSuccessful, so earlier buckets of the same table are rolled back too.
            if (AppSettings.errorMessage.isNotEmpty()) {
                return
            }
            val insertValues = formValuesQuery(cursor, columns, bucketSize, valuesIterator)
            if (AppSettings.errorMessage.isNotEmpty()) {
                return
            }
            sqlTokens.append(columnsandtypeQueryAndData.query).append(") values").append(insertValues.query)

            var statement: SQLiteStatement = db.compileStatement(sqlTokens.toString())
            val columnValues = columnsandtypeQueryAndData.dataToInsert[0]
            val values =  insertValues.dataToInsert
            bindValues(columnValues, values, statement)
            if (AppSettings.errorMessage.isNotEmpty()) {
                return
            }
            statement.execute()
            statement.close()

            if (valuesIterator.hasNext()) {
                insertBucket(cursor, tableName, columns, rows, bucketSize, valuesIterator)
            }
        } catch (e: Exception) {
            AppSettings.errorCode = SyncErrorCode.DB_INSERTION.code
            AppSettings.errorMessage = "${e.message}"
        }
    }

    /**
     * Loads a whole table in one transaction, so if any bucket fails, nothing from this call is
     * committed. A table that tableExists does not find is skipped without recording an error.
     */
    private fun insertTable(tableName: String, columns:List<String>, rows: List<List<String>>,
                            bucketSize: Int) {
        if (tableExists(db, tableName)) {
            db.beginTransaction()
            try {
                // LIMIT 0 returns no rows; the cursor serves only to look up which column names
                // the table has.
                val cursor = db.rawQuery("SELECT * FROM $tableName LIMIT 0", null)
                val valuesIterator = ItemIterator(rows)
                if (valuesIterator.hasNext()) {
                    insertBucket(cursor, tableName, columns, rows, bucketSize, valuesIterator)
                }
                // Commit depends on the shared errorMessage rather than on an exception, because
                // the helpers swallow their own exceptions.
                if (AppSettings.errorMessage.isEmpty()) {
                    db.setTransactionSuccessful()
                }
            }
            catch (e : Exception) {
                AppSettings.errorCode = SyncErrorCode.DB_INSERTION.code
                AppSettings.errorMessage = "${e.message}"
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns the names of tables whose SYNC_DIRECTION is exactly push+pull, or an empty list when
     * there are none. If the query fails, it records an error and returns null.
     */
    fun getIncrementalDataTables() : List<String>? {
        var tableList = ArrayList<String>()
        try {
            val selectIncrementaltables = "select table_name from SYNC_TABLE_LIST where SYNC_DIRECTION" +
                    " in ('push+pull')"

            val incrTableCursor = db.rawQuery(selectIncrementaltables, null)
            if (incrTableCursor.moveToFirst()) {
                do {
                    val table_name = incrTableCursor.getString(0)
                    tableList.add(table_name)
                } while (incrTableCursor.moveToNext())
            }
            incrTableCursor.close()
            return tableList
        }
        catch (e: Exception) {
            e.printStackTrace()
            AppSettings.errorCode = SyncErrorCode.WHILE_FETCHING_INCREMENTAL_DATA_TABLES.code
            AppSettings.errorMessage = "${e.message}"
        }
        return null
    }

    /**
     * Follows the same pattern, selecting pull-only tables that are active and refreshed in full;
     * a caller can tell failure (null) from no tables (an empty list).
     */
    fun getMetadataTables(): List<String>? {
        var tableList = ArrayList<String>()
        try {
            val selectMetadatatables = "select table_name from sync_table_list where " +
                    "sync_direction ='pull' and sync_status = 'active' and sync_refresh_type='full'"
            val metadataTableCursor = db.rawQuery(selectMetadatatables, null)
            if (metadataTableCursor.moveToFirst()) {
                do {
                    val table_name = metadataTableCursor.getString(0)
                    tableList.add(table_name)
                } while (metadataTableCursor.moveToNext())
            }
            metadataTableCursor.close()
            return tableList
        }
        catch (e: Exception) {
            e.printStackTrace()
            AppSettings.errorCode = SyncErrorCode.WHILE_FETCHING_META_DATA_TABLES.code
            AppSettings.errorMessage = "${e.message}"
        }
        return null
    }

    /**
     * Expects lines separated by newlines with | between fields, the first line being the header.
     * Empty lines are skipped, and short rows are padded with empty strings up to the header's
     * length. So "id|name\n1|Bob\n2" yields the rows [1, Bob] and [2, ""], and the empty name
     * binds as empty text, not NULL.
     */
    fun saveTableData(tableName : String, tableData : String, type : String) {
        try {
            val data = tableData.split("\n")
            val columns : List<String> = data[0].split("|")
            val rows = mutableListOf<List<String>>()
            val valuesIterator = ItemIterator(data)
            // the first line holds the column names
            val value = valuesIterator.next()
            while (valuesIterator.hasNext()) {
                val itemValue = valuesIterator.next() as String
                if (itemValue.length > 0) {
                    val rowValues = itemValue.split("|")
                    val rowValuesList = rowValues as MutableList<String>
                    while(rowValuesList.size < columns.size) {
                        rowValuesList.add("")
                    }
                    rows.add(rowValuesList)
                }
            }
            // Only the exact type "incremental data" uses incrementalBucketSize; every other type
            // uses metadataBucketSize, each converted with toInt.
            insertTable(tableName, columns, rows,
                (if (type == "incremental data") workInfo.incrementalBucketSize
                else workInfo.metadataBucketSize).toInt())
        }
        catch (e:Exception) {
            AppSettings.errorCode = SyncErrorCode.DATA_STRUCTURING.code
            AppSettings.errorMessage = "${e.message}"
        }
    }

}
