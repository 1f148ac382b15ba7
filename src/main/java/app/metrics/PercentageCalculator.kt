/*
 * Keeps no state. The percentage and band functions are plain arithmetic over the indicator list.
 * The two loaders each take the writable database from MainActivity's helper, read one row with a
 * bound argument, and close the cursor before returning. getIndicatorKey relies on the limits that
 * IncentiveQueries.getIncentiveIndicators supplies, and loadMetrics relies on ProgramMetrics JSON
 * saved under the given key.
 */
package app.metrics

import app.incentive.IncentiveQueries
import app.util.DateUtils
import app.util2.ScreeningUtils
import com.google.gson.Gson
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics

/**
 * Percentages and colour bands of the incentive indicators, and the saved metrics of a month.
 */
object PercentageCalculator {

    /** numerator as a whole percent of denominator, truncated; 0 when the denominator is 0. */
    fun calculatePercentage(numerator: Int, denominator: Int): Int =
        if (denominator == 0) 0 else numerator * 100 / denominator

    /**
     * "G" at or above the indicator's full-payment limit, "O" at or above its 75% limit, else "A"
     * (also when incentive_indicators has no row for the code).
     */
    fun getIndicatorKey(percent: Int, indicatorCode: String): String {
        // getIncentiveIndicators is called on every lookup, and the first entry with a matching
        // code wins.
        val indicator = IncentiveQueries.getIncentiveIndicators()
            .firstOrNull { it.indicatorCode == indicatorCode } ?: return "A"
        return when {
            // A limit that is null or not a whole number never matches. With limits 80 and 60, a
            // percent of 85 gives "G", 70 gives "O" and 50 gives "A".
            indicator.upperLimit?.toIntOrNull()?.let { percent >= it } == true -> "G"
            indicator.lowerLimit?.toIntOrNull()?.let { percent >= it } == true -> "O"
            else -> "A"
        }
    }

    /**
     * The month the subcenter's incentive programme started, as "yyyy-MM"
     * (incentive_subcenters.program_start_date); the current month when none is recorded.
     */
    fun getIncentiveStartDate(): String {
        val db = MainActivity.getInstance2().databaseHelper.getWritableDb()
        val cursor = db.rawQuery(
            "select program_start_date from incentive_subcenters where subcenter_id = ?",
            arrayOf(ScreeningUtils.subcenter.id.toString())
        )
        var start: String? = null
        if (cursor.moveToFirst()) start = cursor.getString(0)
        cursor.close()
        // Keeps the first seven characters, which are the year and month of a yyyy-MM-dd text. A
        // null or shorter value falls back to the current month.
        return if (start != null && start.length >= 7) start.substring(0, 7) else DateUtils.currentMonthYear()
    }

    /** The metrics saved under key (subcenter_profile type 4), or empty metrics when none are. */
    fun loadMetrics(key: String): ProgramMetrics {
        val db = MainActivity.getInstance2().databaseHelper.getWritableDb()
        val cursor = db.rawQuery(
            "select data from subcenter_profile where type_of_update = 4 AND id = ?", arrayOf(key)
        )
        var data: String? = null
        if (cursor.moveToFirst()) data = cursor.getString(0)
        cursor.close()
        // Gson throws on malformed JSON instead of falling back. Only a missing row or null data
        // gives empty metrics.
        return data?.let { Gson().fromJson(it, ProgramMetrics::class.java) } ?: ProgramMetrics()
    }
}
