/*
 * Fills the autofill_data table with searchable text for individuals: their name, mobile number,
 * their family's contact detail and their non-blank id numbers. updateSearchCacheTable drives the
 * work: it selects individual_lite rows whose ind_state is 0 or null, either the one given id
 * (after deleting that individual's old rows) or every individual not yet present in
 * autofill_data, narrowed by village filters when the user needs them. The selected list is then
 * passed in turn to the name/mobile, family-contact and id-number writers inside one transaction
 * on the SQLCipher database that insertAutofillEntry also writes through. Each inserted row gets a
 * fresh random UUID as its id.
 */
package app.searchcache

import android.util.Log
import com.j256.ormlite.dao.RuntimeExceptionDao
import helpers.VillageFilters
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.common.ormlite.autofill_data
import org.daldanex.ncd.common.ormlite.family
import org.daldanex.ncd.common.ormlite.id_mgmt
import org.daldanex.ncd.common.ormlite.individual_lite
import org.daldanex.ncd.common.ormlite.lc_user
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping
import app.util2.SessionPrefs
import java.sql.SQLException
import java.util.UUID

class SearchCacheDaoImpl(
    private val autoFillDao: RuntimeExceptionDao<autofill_data, Int>,
    private val individualLiteDao: RuntimeExceptionDao<individual_lite, Int>,
    private val villageMappingDao: RuntimeExceptionDao<lc_user_village_mapping, Int>,
    private val familyDao: RuntimeExceptionDao<family, Int>,
    private val idDao: RuntimeExceptionDao<id_mgmt, Int>,
    private val dbInstanceForInsertData: SQLiteDatabase,
) : SearchCacheDao {
    private val logTag = SearchCacheDaoImpl::class.java.simpleName

    /**
     * Collects the non-empty family ids of the individuals and writes one family autofill row per
     * contact detail found. Any exception is logged and swallowed here, so the caller's
     * transaction goes on and can still commit without family rows.
     */
    private fun loadFamilyDetailsForAutoPopulate(
        individuals: List<individual_lite>,
        db: SQLiteDatabase,
        family_dao: RuntimeExceptionDao<family, Int>,
        auto_fill_dao: RuntimeExceptionDao<autofill_data, Int>,
        userRegister: lc_user
    ) {
        try {
            val startTime = System.currentTimeMillis()

            val family_ids = mutableListOf<String>()
            individuals.forEach { individual ->
                individual.familyId?.let {
                    if (it.isNotEmpty()) {
                        family_ids.add(it)
                    }
                }
            }

            // Several individuals of one family give repeated ids in the IN list, but each family
            // row is still returned once.
            val families = family_dao.queryBuilder()
                .selectColumns("contact_detail", "head_name", "id")
                .where().isNotNull("head_name")
                .or().isNotNull("contact_detail")
                .and()
                .`in`("id", family_ids) // only the families of the given individuals
                .query()
            Log.d(logTag, "loadFamilyDetailsForAutoPopulate:families:${families.size}")
            val readingTime = System.currentTimeMillis()
            Log.d(logTag, "loadFamilyDetailsForAutoPopulate:TIME_READING_FAMILY(${families.size}):${readingTime - startTime}")

            families.forEach { f ->
                if (f != null) {
                    val contact = f.contactDetail
                    if (contact != null) {
                        // The case-insensitive check drops empty contacts and contacts stored as
                        // the literal text "null", such as "NULL" or "Null".
                        if (contact.isNotEmpty() && !contact.equals("null", true)) {
                            val fid = f.id
                            insertFamilyAutofill(fid, contact, auto_fill_dao, db)
                        }
                    }
                }
            }

            val writingTime = System.currentTimeMillis() - readingTime
            Log.d(logTag, "loadFamilyDetailsForAutoPopulate:TIME_WRITING_FAMILY:$writingTime")
        } catch (e: Exception) {
            Log.d(logTag, "loadFamilyDetailsForAutoPopulate:exception:${e.message}")
            e.printStackTrace()
        }
    }


    /**
     * Writes each non-blank id_no as an autofill row keyed to its owning individual;
     * insertAutofillEntry swallows its own failures, so one bad row does not stop the loop, but a
     * failing query throws to the caller.
     */
    private suspend fun fetchAndInsertIDsInAutoFillTable(
        individuals: List<individual_lite>,
        idDao: RuntimeExceptionDao<id_mgmt, Int>,
    ) {
        // This query reads the active id records of the given individuals except types 51 and 57;
        // "insert or ignore" keeps duplicates out only when a unique constraint rejects them.
        val ids = idDao.queryBuilder()
            .selectColumns("id_no", "individual_id")
            .where().isNotNull("id_no")
            .and().raw("(ind_state = 0 OR ind_state is NULL)")
            .and().ne("id_type", 51)
            .and().ne("id_type", 57)
            .and().`in`("individual_id", individuals.map { it.id })
            .query()
        Log.d(logTag, "fetchAndInsertIDsInAutoFillTable:ids:" + ids.size)
        // Each row here is an id_mgmt record, not an individual.
        for (individual in ids) {
            val id = individual.idNo
            if (id != null) {
                if (!id.isBlank()) {
                    // individualId is a related object; its id comes from the selected
                    // individual_id column.
                    val individual_id = individual.individualId.id
                    insertAutofillEntry(individual_id, id)
                }
            }
        }
    }

    /**
     * Adds every individual's name and, when present, the mobile number; for individuals "A" and
     * "B" where only "B" has a number, three rows are written.
     */
    private suspend fun insertIndividualsInAutofillTable(
        individuals: List<individual_lite>,
        autoFillDao: RuntimeExceptionDao<autofill_data, Int>,
        dbInstanceForInsertData: SQLiteDatabase,
    ) {
        for (individual in individuals) {
            insertAutofillEntry(individual.id, individual.name)
            if (!individual.mobileNumber.isNullOrEmpty()) {
                insertAutofillEntry(individual.id, individual.mobileNumber)
            }
        }
    }

    /**
     * With a null or empty individualId this fills the cache for every selected individual that
     * has no autofill row yet and then sets the searchCacheLoaded preference; with an id it
     * replaces that individual's rows. Any exception is only logged, so callers see no failure and
     * the preference stays unset; an empty selection also leaves it unset.
     */
    override suspend fun updateSearchCacheTable(individualId: String?, userRegister: lc_user) {
        val startTime = System.currentTimeMillis()
        try {
            var individuals: List<individual_lite>? = null
            val individualWhere = individualLiteDao.queryBuilder()
                .selectColumns("id", "name", "surname", "mobile_number", "family_id")
                .where().raw("(ind_state = 0 OR ind_state is NULL)")
            // Example: if autofill_data holds rows for individuals X and Y, the query becomes id
            // NOT IN (X, Y), so only individuals with no cached row are loaded.
            if (individualId.isNullOrEmpty()) {
                val autofillIds = autoFillDao.queryBuilder()
                    .distinct()
                    .selectColumns("individual_id")
                    .query()
                val ids: MutableList<String?> =
                    java.util.ArrayList()
                if (autofillIds != null) {
                    for (i in autofillIds) {
                        // Family contact rows carry no individual_id; a null in a NOT IN list
                        // would make the SQL comparison never true and select no individual, so
                        // nulls are left out.
                        if (i.individualId != null) {
                            ids.add(i.individualId)
                        }
                    }
                }
                individualWhere.and().notIn("id", ids)
            } else {
                // The delete runs before the transaction, so the old rows are gone even if the
                // later inserts fail. Family rows are keyed by family_id and are not removed.
                deleteAutofillForIndividual(individualId, autoFillDao)
                individualWhere.and().eq("id", individualId)
            }

            // the filtering of individuals by the villages that the user belongs to is done in applyFilter
            if (VillageFilters.needsFilter(userRegister)) {
                VillageFilters.applyFilter(individualWhere, villageMappingDao, familyDao, userRegister)
            }
            individuals = individualWhere.query()



            if (individuals != null && individuals.isNotEmpty()) {
                // All three writers below go through this same database, so their rows commit
                // together.
                dbInstanceForInsertData.beginTransaction()
                try {
                    insertIndividualsInAutofillTable(individuals, autoFillDao, dbInstanceForInsertData)
                    // autofill for family contact details
                    loadFamilyDetailsForAutoPopulate(individuals, dbInstanceForInsertData, familyDao, autoFillDao, userRegister)
                    // autofill for ids
                    fetchAndInsertIDsInAutoFillTable(individuals, idDao)
                    // If a step throws before this point, the transaction is ended without being
                    // marked successful and the catch below only logs.
                    dbInstanceForInsertData.setTransactionSuccessful()
                } finally {
                    dbInstanceForInsertData.endTransaction()
                }
                // Only a full pass marks the cache as loaded; a single-individual refresh leaves
                // the flag as it was.
                if (individualId.isNullOrEmpty()) {
                    SessionPrefs.setBooleanPreference("searchCacheLoaded", true)
                }
            }
        } catch (e: java.lang.Exception) {
            Log.d(logTag, "updateSearchCacheTable:Excpetion:" + e.message)
        }
        // The total is logged on the failure paths as well.
        val totalTime = System.currentTimeMillis() - startTime
        Log.d(logTag, "loadIndividualDetailForAutoPopulate:end:totalTime:$totalTime")
    }




    /**
     * Writes one row with a random UUID id and the value in the name column, binding the values as
     * arguments. Errors are printed and swallowed, so the caller cannot tell whether the row was
     * written.
     */
    override suspend fun insertAutofillEntry(individualId: String, value: String) {
        try {
            val autofillInsertStatement = "insert or ignore into autofill_data (id,individual_id,name) values (?,?,?)"
            val args = arrayOf(UUID.randomUUID().toString(), individualId, value)
            if (dbInstanceForInsertData != null) {
                dbInstanceForInsertData.execSQL(autofillInsertStatement, args)
            } else {
                autoFillDao.executeRaw(autofillInsertStatement, *args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Same pattern as insertAutofillEntry but fills family_id instead of individual_id, so these
     * rows are neither removed by deleteAutofillForIndividual nor counted as cached individuals.
     */
    private fun insertFamilyAutofill(fid: String, contact: String, auto_fill_dao: RuntimeExceptionDao<autofill_data, Int>, db: SQLiteDatabase?) {
        try {
            val autofillInsertStatement = "insert or ignore into autofill_data (id,family_id,name) values (?,?,?)"
            val args = arrayOf(UUID.randomUUID().toString(), fid, contact)
            if (db != null) {
                db.execSQL(autofillInsertStatement, args)
            } else {
                auto_fill_dao.executeRaw(autofillInsertStatement, *args)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes every autofill row with this individual_id; an SQLException is rethrown as
     * RuntimeException, which updateSearchCacheTable catches and logs, skipping that refresh.
     */
    private fun deleteAutofillForIndividual(individualId: String, dao: RuntimeExceptionDao<autofill_data, Int>) {
        val deleteBuilder = dao.deleteBuilder()
        try {
            deleteBuilder.where().eq("individual_id", individualId)
            deleteBuilder.delete()
        } catch (e: SQLException) {
            throw RuntimeException(e)
        }
    }
}
