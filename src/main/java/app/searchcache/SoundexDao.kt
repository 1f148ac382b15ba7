/*
 * Declares rebuilding and updating stored encoded-name entries for all or single individuals.
 */
package app.searchcache

interface SoundexDao {

    suspend fun rebuildSoundexIndex()

    suspend fun upsertSoundexForIndividual(id: String, firstName: String, lastName: String?)

    suspend fun rebuildSoundexForIndividual(id: String)
}
