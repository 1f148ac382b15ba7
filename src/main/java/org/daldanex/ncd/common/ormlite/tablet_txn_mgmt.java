/*
 * Keeps two counters in tablet_txn_mgmt, one row per txn_user_id, with the linked subcenter loaded
 * on read. The counters are longs that callers read and overwrite through the getters and setters.
 * Nothing here increments them, so any read-then-write happens in calling code.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tablet_txn_mgmt")
public class tablet_txn_mgmt {

    @DatabaseField(id = true, unique = true, canBeNull = false, columnName = "txn_user_id")
    private String txn_user_id;
    /**
     * Primitive long, so it is 0 until set and is never null.
     */
    @DatabaseField(canBeNull = false)
    private long cphm_id_count;
    @DatabaseField(foreign = true, canBeNull = false, foreignAutoRefresh = true, columnName = "subcenter_id")
    private subcenter subcenter_id;
    @DatabaseField(canBeNull = false)
    private long global_txn_num;


    /**
     * Empty constructor that ORMLite uses to create an object for each row it reads.
     */
    public tablet_txn_mgmt() {
    }

    public long getCphmIdCount() {
        return this.cphm_id_count;
    }

    public long getGlobalTxnNum() {
        return this.global_txn_num;
    }

    public void setCphmIdCount(long cphm_id_count) {
        this.cphm_id_count = cphm_id_count;
    }

    public void setGlobalTxnNum(long global_txn_num) {
        this.global_txn_num = global_txn_num;
    }

    public void setSubcenterId(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setTxnUserId(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }
}
