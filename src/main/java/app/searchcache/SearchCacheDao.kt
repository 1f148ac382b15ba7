/*
 * Declares the autofill cache operations: add one value for an individual, or refresh rows from
 * stored individuals.
 */
package app.searchcache

import org.daldanex.ncd.common.ormlite.lc_user

interface SearchCacheDao {

    suspend fun insertAutofillEntry(individualId: String, value: String)

    suspend fun updateSearchCacheTable(individualId: String?, userRegister: lc_user)
}
