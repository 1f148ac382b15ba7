/*
 * Maps each synced database table name to a fixed short code, numbered consecutively from 14800 to
 * 14813. fromCode does the reverse lookup.
 */
package app.util2;

public enum SyncTable {
    INDIVIDUAL_TXN_MGMT("individual_txn_mgmt", (short)14800),
    FAMILY("family", (short)14801),
    INDIVIDUAL("individual", (short)14802),
    ID_MGMT("id_mgmt", (short)14803),
    PHOTOGRAPH("photograph", (short)14804),
    HEALTH_RECORD("health_record", (short)14805),
    SCREENING("screening", (short)14806),
    SCREENING_HISTORY("screening_history", (short)14807),
    PORTAL_HEALTH_RECORD("portal_health_record", (short)14808),
    FOLLOW_UP("follow_up", (short)14809),
    SUBC_PROFILE("subcenter_profile", (short) 14810),
    ID_DATA_DUMP("id_data_dump", (short) 14811),
    PORTAL_HEALTH_RECORD_HISTORY("portal_health_record_history", (short) 14812),
    TELE_CONSULT_PROOFS("tele_consult_proofs", (short) 14813);

    private Short code;
    private String tableName;

    SyncTable(String tableName, Short code) {
        this.tableName = tableName;
        this.code = code;
    }

    /**
     * Scans the constants linearly and returns the table name, e.g. 14805 gives health_record; any
     * other code gives null. The Short from getCode is unboxed before the comparison.
     */
    public static String fromCode(short code){
        for(SyncTable ele:values()){
            if(ele.getCode() == code){
                return ele.getTableName();
            }
        }
        return null; // not found
    }

    public Short getCode() {
        return code;
    }

    public String getTableName() {
        return tableName;
    }
}
