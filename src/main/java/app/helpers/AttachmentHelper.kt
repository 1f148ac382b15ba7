/*
 * Builds the medicine suggestion list from medicine_general through an ORMLite DAO taken from
 * MainActivity's database helper. The rows are filtered by the state of the district that
 * ScreeningUtils holds when the method is called, and nothing is cached between calls.
 */
package app.helpers

import app.util2.ScreeningUtils
import com.j256.ormlite.dao.RuntimeExceptionDao
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.common.ormlite.medicine_general

/**
 * Reads the medicine master list (medicine_general) that the medicine name fields suggest from.
 */
class AttachmentHelper {

    /**
     * Names of the medicines of the user's state and of those kept for every state (state_id 0),
     * in table order.
     */
    fun getMedicineNames(): List<String> {
        val dao: RuntimeExceptionDao<medicine_general, Int> =
            MainActivity.getInstance2().databaseHelper.getRuntimeExceptionDao(medicine_general::class.java)
        val stateId = ScreeningUtils.getDistrict().stateId.id
        // Both state conditions sit in one query joined with OR, so rows for state 0 come back
        // together with the user's state. Rows without a medicine name are dropped, and duplicate
        // names are kept.
        return dao.queryBuilder().where().eq("state_id", stateId).or().eq("state_id", 0).query()
            .mapNotNull { it.medicineName }
    }
}
