/*
 * Thin suspend wrappers that pass their arguments straight to SearchCacheDao and return its
 * results, so all query logic lives in that DAO.
 */
package repository

import app.searchcache.SearchCacheDao
import org.daldanex.ncd.common.ormlite.lc_user

/** The search cache (autofill_data) that login and the landing screens fill. */
class LoginRepository(private val searchCacheDao: SearchCacheDao) {

    suspend fun updateSearchCache(individualId: String?, user: lc_user) =
        searchCacheDao.updateSearchCacheTable(individualId, user)

    suspend fun addSearchEntry(individualId: String, value: String) =
        searchCacheDao.insertAutofillEntry(individualId, value)
}
