/*
 * Looks up, for the individual held from construction, the most recently created health record of
 * type id 901 whose ind_state is null or not 2. It reads through the app's ORMLite health record
 * DAO.
 */
package app.screening4;

import java.sql.SQLException;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;

public class HealthRecordLookup {
    individual individual;

    public HealthRecordLookup(individual individual) {
        this.individual = individual;
    }

    public health_record findLatestHealthRecord() {
        try {
            List<health_record> healthRecords = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao().queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 901).query();
            // Rows are ordered newest first by created_time, so index 0 is the latest. An empty
            // result gives null, and an SQLException is rethrown unchecked.
            if (healthRecords == null || healthRecords.isEmpty()) return null;
            health_record healthRecord = healthRecords.get(0);
            return healthRecord;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
