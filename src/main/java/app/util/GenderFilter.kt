/*
 * Builds SQL fragments that restrict a query by gender_id. Each non-empty fragment starts with "
 * AND ", so callers append it to an existing WHERE clause.
 */
package app.util

object GenderFilter {
    /** Returns the gender_id SQL condition for the selected filter position */
    @JvmStatic
    fun genderIdFilter(position: Int): String {
        lateinit var genderType: String
        // The position must be 0 to 3. Any other value reaches the return with genderType
        // unassigned and throws.
        when (position) {
            0 -> {
                genderType = ""
            }

            1 -> {
                genderType = " AND gender_id='M' "
            }

            2 -> {
                genderType = " AND gender_id='F' "
            }

            3 -> {
                genderType = " AND gender_id='O' "
            }
        }
        return genderType

    }

    /**
     * Values 1 to 3 select M, F or O. Any other value, including 0, yields a clause matching all
     * three codes, whereas genderIdFilter returns an empty string for 0.
     */
    @JvmStatic
    fun genderIdClause(genderType: Int): String {
        return when (genderType) {
            1 -> " AND gender_id= 'M' "
            2 -> " AND gender_id= 'F' "
            3 -> " AND gender_id= 'O' "
            else -> " AND (gender_id = 'M' OR gender_id = 'F' OR gender_id = 'O')"
        }
    }
}
