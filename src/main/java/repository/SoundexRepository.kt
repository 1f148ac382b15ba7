/*
 * Suspend wrappers over SoundexDao: a full rebuild, an upsert from given names and a rebuild for
 * one individual, each returning the DAO's result.
 */
package repository

import app.searchcache.SoundexDao

/** The phonetic name index (soundex_individual). */
class SoundexRepository(private val soundexDao: SoundexDao) {

    suspend fun rebuildIndex() = soundexDao.rebuildSoundexIndex()

    suspend fun addSoundex(id: String, firstName: String, lastName: String?) =
        soundexDao.upsertSoundexForIndividual(id, firstName, lastName)

    suspend fun updateSoundex(id: String) = soundexDao.rebuildSoundexForIndividual(id)
}
