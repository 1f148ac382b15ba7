/*
 * Holds one file record for the tele_consult_proofs table: name, type and content as text, plus
 * subcenter and individual links that ORMLite loads on read. The caller supplies the string id.
 * Creation and upload times arrive as Dates and are stored as yyyy-MM-dd HH:mm:ss text in the
 * JVM's default time zone. The class has only setters, so objects are built here and then written.
 */
package org.daldanex.ncd.common.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "tele_consult_proofs")
public class tele_consult_proofs {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(canBeNull = false)
    private String file_name;
    @DatabaseField
    private String file_type;
    @DatabaseField
    private String txn_user_id;
    /**
     * Required link; only the subcenter's id is stored.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "subcenter_id", foreignAutoRefresh = true)
    private subcenter subcenter_id;
    /**
     * Primitive int, so it is 0 unless set.
     */
    @DatabaseField(canBeNull = false)
    private int indv_txn_num;
    /**
     * Optional link, refreshed up to four levels deep when a row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 4, columnName = "individual_id")
    private individual individual_id;
    /**
     * The table default is the literal text SAFE_PARCELABLE_NULL_STRING rather than SQL NULL, so a
     * missing value can read back as that text.
     */
    @DatabaseField(defaultValue = "SAFE_PARCELABLE_NULL_STRING")
    private String encounter_ids;

    @DatabaseField
    private String created_time;
    @DatabaseField
    private String upload_time;
    @DatabaseField
    private String created_user;
    @DatabaseField
    private String file_content;

    /**
     * Only the text is kept, so milliseconds are dropped and seconds are the finest unit; a null
     * Date throws NullPointerException.
     */
    public void setCreatedTime(Date created_time) {
        this.created_time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(created_time);
    }

    /**
     * Uses the same fixed-width pattern as setCreatedTime, with larger units first, so in one time
     * zone the two times sort correctly as plain strings.
     */
    public void setUploadTime(Date uploaded_time) {
        this.upload_time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)).format(uploaded_time);
    }

    public void setCreatedUser(String created_user) {
        this.created_user = created_user;
    }

    public void setEncounterIds(String encounter_ids) {
        this.encounter_ids = encounter_ids;
    }

    public void setFileContent(String file_content) {
        this.file_content = file_content;
    }

    public void setFileName(String file_name) {
        this.file_name = file_name;
    }

    public void setFileType(String file_type) {
        this.file_type = file_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndividualId(individual individual_id) {
        this.individual_id = individual_id;
    }

    public void setIndvTxnNum(int indv_txn_num) {
        this.indv_txn_num = indv_txn_num;
    }

    public void setSubcenterId(subcenter subcenter_id) {
        this.subcenter_id = subcenter_id;
    }

    public void setTxnUserId(String txn_user_id) {
        this.txn_user_id = txn_user_id;
    }
}
