/*
 * Turns staff counts and configured caps into per-role incentive amounts, and turns indicator
 * figures into letter grades, percentages and validation messages. calculateIncentiveMap reads
 * configurations through IncentiveQueries and sends each role's amount through calculatePayout.
 * The grade helpers produce "O", "G" or "A", which getColorPercent maps to a percentage string.
 * The object keeps no state between calls.
 */
package app.incentive

import android.text.TextUtils
import app.compare.IncentiveComparisons
import kotlin.math.roundToInt

object IncentiveCalculator {

    /**
     * Returns a map keyed "MLHP", "ANM/MPW" and "ASHA". A role whose count fails the
     * greater-than-zero check keeps 0. If no configuration exists even after the fallback, the
     * loop never runs and the map comes back empty.
     */
    fun calculateIncentiveMap(
        percentageAmount: Int,
        mTotalNumberOfANM: Int?,
        mTotalNumberOfASHA: Int?,
        mTotalNumberOfMLHP: Int?,
        mTotalNumberOfMPW: Int?
    ): HashMap<String, Int?> {

        // ANM and MPW are paid from one pooled count. It is null when the ANM count is null, and a
        // non-null ANM count with a null MPW count throws at the !! operator.
        var mTotalNumberOfANMMPw = mTotalNumberOfANM?.plus(mTotalNumberOfMPW!!)
        var incentiveConfigurationsForSubcenter = IncentiveQueries.getIncentiveConfigurationsForSubcenter()
        var incentiveMap = HashMap<String, Int?>()
        var anmMPWincentive: Int? =0
        if(incentiveConfigurationsForSubcenter.isEmpty()){
            // Fall back to the default configurations when the subcenter has none
            incentiveConfigurationsForSubcenter = IncentiveQueries.getDefaultIncentiveConfigurations()
        }
        var mlhpIncentive: Int? = 0
        var ashaIncentive: Int? = 0
        // Each pass overwrites all three amounts and map entries, so the returned values come from
        // the last configuration in the list. Every configuration needs non-null max-people
        // fields, or the !! operator throws.
        for (position in incentiveConfigurationsForSubcenter.indices) {
            if (IncentiveComparisons.isGreaterThan(mTotalNumberOfMLHP, 0)) {
                // The divisor is the count itself when it passes the greater-than check against
                // mlhpMaxPeople; otherwise it is mlhpMaxPeople. ANM/MPW and ASHA below follow the
                // same rule with their own fields.
                if (IncentiveComparisons.isGreaterThan(
                        mTotalNumberOfMLHP,
                        incentiveConfigurationsForSubcenter[position].mlhpMaxPeople!!.toInt()
                    )
                ) {
                    mlhpIncentive = calculatePayout(
                        incentiveConfigurationsForSubcenter[position].mlhpMaxAmount,
                        mTotalNumberOfMLHP!!,
                        percentageAmount
                    )
                } else {
                    mlhpIncentive = calculatePayout(
                        incentiveConfigurationsForSubcenter[position].mlhpMaxAmount,
                        incentiveConfigurationsForSubcenter[position].mlhpMaxPeople!!.toInt(),
                        percentageAmount
                    )
                }
            }

            if (IncentiveComparisons.isGreaterThan(mTotalNumberOfANMMPw, 0)) {
                if (IncentiveComparisons.isGreaterThan(
                        mTotalNumberOfANMMPw,
                        incentiveConfigurationsForSubcenter[position].anmMpwMaxPeople!!.toInt()
                    )
                ) {
                    anmMPWincentive = calculatePayout(
                        incentiveConfigurationsForSubcenter[position].anmMpwMaxAmount,
                        mTotalNumberOfANMMPw!!,
                        percentageAmount
                    )
                } else {
                    anmMPWincentive = calculatePayout(
                        incentiveConfigurationsForSubcenter[position].anmMpwMaxAmount,
                        incentiveConfigurationsForSubcenter[position].anmMpwMaxPeople!!.toInt(),
                        percentageAmount
                    )
                }
            }

            if (IncentiveComparisons.isGreaterThan(mTotalNumberOfASHA, 0)) {
                if (IncentiveComparisons.isGreaterThan(
                        mTotalNumberOfASHA,
                        incentiveConfigurationsForSubcenter[position].ashaMaxPeople!!.toInt()
                    )
                ) {
                    ashaIncentive = calculatePayout(
                        incentiveConfigurationsForSubcenter[position].ashaMaxAmount,
                        mTotalNumberOfASHA!!,
                        percentageAmount
                    )
                } else {
                    ashaIncentive = calculatePayout(
                        incentiveConfigurationsForSubcenter[position].ashaMaxAmount,
                        incentiveConfigurationsForSubcenter[position].ashaMaxPeople!!.toInt(),
                        percentageAmount
                    )
                }
            }


            incentiveMap["MLHP"] = mlhpIncentive
            incentiveMap["ANM/MPW"] = anmMPWincentive
            incentiveMap["ASHA"] = ashaIncentive
        }
        return incentiveMap
    }

    /**
     * Returns 0 for a zero percentage before maxAmount is read, and null when maxAmount is null.
     * Integer division truncates at each step. For example, "30000" with 10 people at 75 percent
     * gives 30000/10 = 3000, then 3000.0/15 = 200 after rounding, then 200*75 = 15000, then
     * 15000/100 = 150. Non-numeric text throws NumberFormatException, and zero people throws
     * ArithmeticException.
     */
    fun calculatePayout(maxAmount: String?, numberOfPeople: Int, percentageAmount: Int): Int? {
        if (percentageAmount == 0) {
            return 0
        } else {
            // Per-person amount divided by 15, rounded, then scaled to the given percentage
            return maxAmount?.toDouble()?.toInt()?.div(numberOfPeople)?.toDouble()?.div(15)?.roundToInt()
                ?.times(percentageAmount)?.div(100)
        }
    }

    fun getOpdGrade(opdNumber: Int?, mTotalPopulation: Int?):String {
        // Both thresholds scale with population: 5000 people give avgA = 300 and avgB = 400. A
        // null population leaves both thresholds null.
        val avgA = mTotalPopulation?.toDouble()?.div(1000)?.times(60)?.toInt()
        val avgB = mTotalPopulation?.toDouble()?.div(1000)?.times(80)?.toInt()
        var grade: String
        // The "O" range is tested before "G", so a value meeting both tests grades "O". Every
        // other value grades "A".
        grade = if (IncentiveComparisons.isAtLeast(opdNumber, avgA) && IncentiveComparisons.isAtMost(opdNumber, avgB)) {
            "O"
        } else if (IncentiveComparisons.isAtLeast(opdNumber, avgB)) {
            "G"
        } else if (IncentiveComparisons.isAtMost(opdNumber, avgA) && IncentiveComparisons.isGreaterThan(opdNumber, 0)) {
            "A"
        } else {
            "A"
        }
        return grade
    }

    /**
     * Maps "O" to "75", "G" to "100", and any other code, including "A", to "0".
     */
    fun getColorPercent(colorCode: String):String{
        var percent = "0"
        percent = if (colorCode == "O"){
            "75"
        }else if (colorCode == "G"){
            "100"
        }else{
            "0"
        }
        return percent
    }

    fun getShoGrade(numerator: Int?, denominator: Int?, shoNumerator:String):String {
        var percent = "0"
        if (IncentiveComparisons.isGreaterThan(numerator,0) && IncentiveComparisons.isGreaterThan(denominator,0)) {

            // Integer division drops the fraction before scaling. For example, 3 of 4 gives 0,
            // while 5 of 4 gives 1*100 = 100, so only a numerator at least as large as the
            // denominator reaches 100. If either count fails the greater-than-zero check, the
            // grade is "A".
            val total_percentage = numerator?.div(denominator!!)?.times(100)
            percent = if (IncentiveComparisons.isAtLeast(total_percentage,100)) {
                // At 100 or above, a shoNumerator of at least 2 grades "G", and any other value,
                // including an empty string, grades "O". Non-numeric text throws
                // NumberFormatException from toInt.
                if (shoNumerator!!.length > 0 && IncentiveComparisons.isAtLeast(shoNumerator.toInt(),2)) {
                    "G"
                } else if (shoNumerator!!.length > 0) {
                    if (IncentiveComparisons.isGreaterThan(shoNumerator.toInt(),0)) "O" else "O"
                } else {
                    "O"
                }
            } else {
                "A"
            }
        } else {
            percent = "A"
        }
        return percent
    }

    /**
     * Uses the same whole-number ratio as getShoGrade, but ignores shoNumerator and returns 100 or
     * 0.
     */
    fun getShoPercent(numerator: Int?, denominator: Int?, shoNumerator:String):Int {
        var percent = 0
        if (IncentiveComparisons.isGreaterThan(numerator,0) && IncentiveComparisons.isGreaterThan(denominator,0)) {
            val total_percentage = numerator?.div(denominator!!)?.times(100)
            percent = if (IncentiveComparisons.isAtLeast(total_percentage,100)) {
                100
            } else {
                0
            }
        }

        return percent
    }

    /**
     * Returns "pass", "0" for two empty fields, or a message for the user. The emptiness checks
     * run first, so later toInt calls only see non-empty strings; whitespace or non-numeric text
     * still throws. For example, "0" over "0" passes through the equality test, "5" over "0" is a
     * zero denominator, "3" over "5" passes, and "5" over "3" is rejected.
     */
    fun validateNumeratorDenominator(numerator: String, denominator: String):String {
        if (TextUtils.isEmpty(numerator) && TextUtils.isEmpty(denominator)) {
            return "0"
        } else  if (!TextUtils.isEmpty(numerator) && TextUtils.isEmpty(denominator)) {
            return "Denominator cannot be empty"
        } else if (TextUtils.isEmpty(numerator) && !TextUtils.isEmpty(denominator)) {
            return "Numerator cannot be empty"
        } else if (denominator!!.length>0 && denominator.toInt() == 0 && numerator!!.toInt() > 0) {
            return "Denominator cannot be 0"
        } else if (!denominator.isBlank() && !numerator.isBlank() && numerator.toInt() > denominator.toInt()) {
            return "Numerator cannot be greater than denominator"
        } else if (!denominator.isBlank() && !numerator.isBlank() && denominator.toInt() > numerator.toInt()) {
            return "pass"
        } else if (numerator.toInt() == denominator.toInt()) {
            return "pass"
        } else if (numerator.isBlank()) {
            return "numerator cannot be empty"
        }
        return "wrong entry"
    }

    /**
     * Runs the same checks as validateNumeratorDenominator, except that a numerator greater than
     * the denominator also returns "pass", so "5" over "3" passes here.
     */
    fun validateNumeratorDenominatorRange(numerator: String, denominator: String):String {
        if (TextUtils.isEmpty(numerator) && TextUtils.isEmpty(denominator)) {
            return "0"
        } else  if (!TextUtils.isEmpty(numerator) && TextUtils.isEmpty(denominator)) {
            return "Denominator cannot be empty"
        } else if (TextUtils.isEmpty(numerator) && !TextUtils.isEmpty(denominator)) {
            return "Numerator cannot be empty"
        } else if (denominator!!.length>0 && denominator.toInt() == 0 && numerator!!.toInt() > 0) {
            return "Denominator cannot be 0"
        } else if (!denominator.isBlank() && !numerator.isBlank() && numerator.toInt() > denominator.toInt()) {
            return "pass"
        } else if (!denominator.isBlank() && !numerator.isBlank() && denominator.toInt() > numerator.toInt()) {
            return "pass"
        } else if (numerator.toInt() == denominator.toInt()) {
            return "pass"
        } else if (numerator.isBlank()) {
            return "numerator cannot be empty"
        }
        return "wrong entry"
    }

}
