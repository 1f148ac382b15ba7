/*
 * Each function checks both sides for null before comparing, so callers may pass nullable values
 * straight in.
 */
package app.compare

/**
 * Integer comparisons for the incentive rules where either side may be missing: a null on either
 * side makes every comparison false.
 */
object IncentiveComparisons {
    fun isGreaterThan(value: Int?, other: Int?): Boolean =
        value != null && other != null && value > other

    fun isAtLeast(value: Int?, other: Int?): Boolean =
        value != null && other != null && value >= other

    /**
     * isBelow is not the negation of isAtLeast: when either side is null, both return false.
     */
    fun isBelow(value: Int?, other: Int?): Boolean =
        value != null && other != null && value < other

    fun isAtMost(value: Int?, other: Int?): Boolean =
        value != null && other != null && value <= other
}
