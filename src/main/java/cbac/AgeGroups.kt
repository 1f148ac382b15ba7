/*
 * Maps an age to numbered brackets and a list position to a label. Touching the object first
 * fetches two DAOs from MainActivity's database helper, so that instance must exist by then.
 */
package cbac

import org.daldanex.ncd.anm.MainActivity

object AgeGroups {
    private val subcenterDao = MainActivity.getInstance2().databaseHelper
        .getSubcenterProfileDao()
    private val individualDao = MainActivity.getInstance2().databaseHelper
        .getIndividualDao()

    fun ageCategory(age: Int): Int {
        // Ten-year brackets from 30: age 35 gives 1, 60 or more gives 4, under 30 gives 0.
        return if (age in 30..<40) 1 else if (age in 40..<50) 2 else if (age in 50..<60) 3 else if (age >= 60) 4 else 0
    }

    fun ageSubgroup(age: Int): Int {
        // For example, 45 gives 1, 72 gives 2 and 39 gives 0.
        return if (age in 40..<50) 1 else if (age >= 50) 2 else 0
    }

    @JvmStatic
    fun positionLabel(position: Int): String {
        // Positions 2 and 3 give "1" and "2", and any other position gives an empty string.
        when (position) {
            2 -> return "1"
            3 -> return "2"
            else -> return ""
        }
    }
}
