/*
 * Keeps the soundex_individual table in step with individual names: each entry stores, under the
 * individual's id, the ScreeningUtils.encodeText result of the name, or of name and surname joined
 * by a space. Rebuilds read individual_lite rows whose ind_state is 0 or null, narrowed by the
 * same village filter as the autofill cache when the user requires it, and upsert one entry per
 * row. upsertSoundexForIndividual skips the query and encodes the names it is given.
 */
package app.searchcache

import com.j256.ormlite.dao.RuntimeExceptionDao
import helpers.VillageFilters
import org.daldanex.ncd.common.ormlite.family
import org.daldanex.ncd.common.ormlite.individual_lite
import org.daldanex.ncd.common.ormlite.lc_user
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping
import org.daldanex.ncd.common.ormlite.soundex_individual
import app.util2.ScreeningUtils

class SoundexDaoImpl(
    private val userRegister: lc_user?,
    private val soundexDao: RuntimeExceptionDao<soundex_individual, Int>,
    private val individualLiteDao: RuntimeExceptionDao<individual_lite, Int>,
    private val villageMappingDao: RuntimeExceptionDao<lc_user_village_mapping, Int>,
    private val familyDao: RuntimeExceptionDao<family, Int>,
) : SoundexDao {

    /**
     * createOrUpdate replaces an entry with the same id, so a rerun rewrites entries instead of
     * duplicating them. Example: name "Ana" with surname null or "" encodes "Ana"; with surname
     * "Ruiz" it encodes "Ana Ruiz".
     */
    private fun upsertSoundex(id: String, name: String, surname: String?) {
        val phoneticName: String = if (surname != null && surname.length > 0) {
            ScreeningUtils.encodeText("$name $surname")
        } else {
            ScreeningUtils.encodeText(name)
        }

        val si = soundex_individual()
        si.setId(id)
        si.setName(phoneticName)

        soundexDao.createOrUpdate(si)
    }

    private fun queryIndividualsForSoundex(individualId: String? = null): List<individual_lite> {
        val individualWhere = individualLiteDao.queryBuilder()
            .selectColumns("id", "name", "surname", "mobile_number", "family_id")
            .where().raw("(ind_state = 0 OR ind_state is NULL)")
        // With no id every matching individual is returned; an empty id is treated the same way,
        // so rebuildSoundexForIndividual("") rebuilds all.
        if (!individualId.isNullOrEmpty()) {
            individualWhere.and().eq("id", individualId)
        }

        if (VillageFilters.needsFilter(userRegister)) {
            VillageFilters.applyFilter(individualWhere, villageMappingDao, familyDao, userRegister)
        }

        return individualWhere.query()
    }

    /**
     * Entries are only added or replaced; entries of individuals no longer selected stay in the
     * table.
     */
    override suspend fun rebuildSoundexIndex() {
        val individuals = queryIndividualsForSoundex()

        for (individual in individuals) {
            val id = individual.id
            val name = individual.name
            val surname = individual.surname

            upsertSoundex(id, name, surname)
        }
    }

    override suspend fun upsertSoundexForIndividual(id: String, firstName: String, lastName: String?) {
        upsertSoundex(id, firstName, lastName)
    }

    override suspend fun rebuildSoundexForIndividual(id: String) {
        val individuals = queryIndividualsForSoundex(id)

        for (individual in individuals) {
            val indId = individual.id
            val name = individual.name
            val surname = individual.surname

            upsertSoundex(indId, name, surname)
        }
    }
}
