/*
 * Narrows an ORMLite query of individual_lite rows by nesting two subqueries: first the user's
 * village ids from the mapping table, then the ids of families in those villages, which the
 * caller's where must then contain as family_id.
 */
package helpers

import com.j256.ormlite.dao.RuntimeExceptionDao
import com.j256.ormlite.stmt.Where
import org.daldanex.ncd.common.ormlite.family
import org.daldanex.ncd.common.ormlite.individual_lite
import org.daldanex.ncd.common.ormlite.lc_user
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping

/**
 * Restricts queries of individuals to the villages mapped to the user in
 * lc_user_village_mapping (through the individual's family), as the village lists and reports do.
 */
object VillageFilters {

    /** Individuals are restricted whenever the user is known. */
    fun needsFilter(user: lc_user?): Boolean = user != null

    /** Adds "family_id in (families of the user's villages)" to the where clause. */
    fun applyFilter(
        where: Where<individual_lite, Int>,
        villageMappingDao: RuntimeExceptionDao<lc_user_village_mapping, Int>,
        familyDao: RuntimeExceptionDao<family, Int>,
        user: lc_user?,
    ) {
        // where must already hold a clause, since and() joins the clause before it with the in()
        // added last; both subqueries are embedded in the caller's one query and do not run here.
        val villages = villageMappingDao.queryBuilder().selectColumns("village_id")
        villages.where().eq("lc_user_id", user?.id)
        val families = familyDao.queryBuilder().selectColumns("id")
        families.where().`in`("village_id", villages)
        where.and().`in`("family_id", families)
    }
}
