/*
 * Counts screened, referred, treated and followed-up individuals of one subcenter and disease type
 * with raw SQL, and loads incentive settings, indicators, user-role counts and subcenter profile
 * updates as model lists. All queries run on one shared database handle. Each count method reads
 * one aggregate row, closes its cursor and returns the count as a string, and the wrapper
 * functions only forward to these. The list loaders go through runQueryAsJson, which turns every
 * column into a string, and Gson then maps those JSON rows onto the model classes. The two helpers
 * at the end turn a percentage of a population into yearly and monthly targets.
 */
package app.incentive

import app.model.CodeEntry
import app.model.HealthWorkerRecord
import app.model.IncentiveConfigureDetail
import app.model.IncentiveIndicator
import app.util.DateUtils
import app.util2.ScreeningUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.sqlcipher.database.SQLiteDatabase
import org.daldanex.ncd.anm.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

object IncentiveQueries {

/**
 * Taken once, on first access to the object, so MainActivity.getInstance2() must already return an
 * activity whose database helper is ready; every query below reuses this handle.
 */
private val dbInstance: SQLiteDatabase = MainActivity.getInstance2().databaseHelper.getWritableDb()

// ─── Date helpers ─────────────────────────────────────────────────────────

/**
 * Returns the start of the current financial year as an ISO date string (YYYY-MM-DD).
 * The financial year runs April 1 → March 31.
 */
fun getFinancialYearStartDate(): String {
    // Months 1 to 3 belong to the year that began the previous April: in February 2025 this
    // returns 2024-04-01, while in May 2025 it returns 2025-04-01.
    return if (DateUtils.currentMonthNumber() <= 3) {
        "${DateUtils.currentYear().toInt() - 1}-04-01"
    } else {
        "${DateUtils.currentYear()}-04-01"
    }
}

// ─── Core screening-count queries ─────────────────────────────────────────

fun countTreatmentScreeningsBeforeMonth(
    subcenterID: String,
    diseasesID: Int,
    selectedYear: Int,
    selectedMonth: Int
): String {
    // An individual is counted once if any history row matches. The first two action ids count
    // whatever the screening type, and the other three count only for diseasesID. Rows must belong
    // to the subcenter, and the individual's ind_state must be 0 or null. The '%Y-%m' text of
    // created_time is compared with the formatMonthYear string using <, so only earlier months
    // count and the selected month is left out.
    val query = "select count(distinct sh.individual_id) as total " +
            "from screening_history  sh INNER JOIN individual ind on ind.id = sh.individual_id " +
            "where ( " +
            "(sh.workflow_action_id = 3255 or  sh.workflow_action_id = 3256 )  " +
            "or (sh.screening_type_id = $diseasesID and sh.workflow_action_id = 3303) " +
            " or (sh.screening_type_id = $diseasesID and sh.workflow_action_id = 3403) " +
            " or (sh.screening_type_id = $diseasesID and sh.workflow_action_id = 3503) " +
            " ) " +
            " AND strftime ('%Y-%m',sh.created_time) <  '${DateUtils.formatMonthYear(selectedYear, selectedMonth)}' " +
            " AND sh.subcenter_id = $subcenterID AND (ind.ind_state = 0 OR ind.ind_state is NULL) "

    val cursor = dbInstance.rawQuery(query, null)
    var result = 0
    // COUNT without GROUP BY yields a single row, so this loop reads that one value; result stays
    // 0 only if no row comes back.
    while (cursor.moveToNext()) {
        result = cursor.getInt(0)
    }
    if (!cursor.isClosed) cursor.close()
    // Returned as text; IncentiveStatusUpdater turns it back into a number with toInt.
    return result.toString()
}

fun countReferralScreeningsBeforeMonth(
    subcenterID: String,
    diseasesID: Int,
    selectedYear: Int,
    selectedMonth: Int
): String {
    // Same shape as the treatment count, but the action ids counted for any screening type are
    // four different ones, so the two methods give different totals for the same month.
    val query = "select count(distinct sh.individual_id) as total " +
            "from screening_history  sh INNER JOIN individual ind on ind.id = sh.individual_id " +
            "where ( " +
            "(sh.workflow_action_id = 3207 or  sh.workflow_action_id = 3208 or " +
            " sh.workflow_action_id = 3209 or  sh.workflow_action_id = 3294) " +
            "or (sh.screening_type_id = $diseasesID and sh.workflow_action_id = 3303)" +
            " or (sh.screening_type_id = $diseasesID and sh.workflow_action_id = 3403)" +
            " or (sh.screening_type_id = $diseasesID and sh.workflow_action_id = 3503)" +
            " )  AND strftime ('%Y-%m',sh.created_time) <  '${DateUtils.formatMonthYear(selectedYear, selectedMonth)}' " +
            " AND sh.subcenter_id = $subcenterID AND (ind.ind_state = 0 OR ind.ind_state is NULL) "

    val cursor = dbInstance.rawQuery(query, null)
    var result = 0
    while (cursor.moveToNext()) {
        result = cursor.getInt(0)
    }
    if (!cursor.isClosed) cursor.close()
    return result.toString()
}

fun countCompletedFollowUps(subcenterID: String, diseasesID: Int, selectedYear: Int, selectedMonth: Int): String {
    // The inner query yields one row per individual, so the outer COUNT gives distinct individuals
    // with a completed 'M' follow-up due in the selected month.
    val query = "SELECT COUNT(followUp.individual_id) as followUp from" +
            " " +
            " (SELECT distinct f.individual_id  from follow_up f " +
            " inner join individual ind on ind.id = f.individual_id" +
            " where f.`type` = 'M' " +
            " AND (ind.ind_state = 0 OR ind.ind_state is NULL) " +
            " AND f.disease_type_id = $diseasesID AND f.subcenter_id = $subcenterID" +
            " AND f.completed = 1 " +
            " AND strftime ('%Y-%m',f.due_date) =  " +
            " '${DateUtils.formatMonthYear(selectedYear, selectedMonth)}' " +
            " group by f.individual_id, f.disease_type_id ) followUp "

    val cursor = dbInstance.rawQuery(query, null)
    var result = 0
    while (cursor.moveToNext()) {
        result = cursor.getInt(0)
    }
    if (!cursor.isClosed) cursor.close()
    return result.toString()
}

fun countScreenedPatientsInFinancialYear(
    subcenterID: String,
    diseasesID: Int,
    financialYear: String
): String {
    // The start bound is a full date such as 2024-04-01, compared with the screening date; the
    // end bound compares the screening month with today's date.
    val query = "select count(distinct sh.individual_id) as screened_patient_count " +
            "from screening s  " +
            "inner join screening_history sh on s.id = sh.screening_id  " +
            "inner join individual ind on ind.id = sh.individual_id  " +
            "where sh.workflow_action_id = 3102 AND (ind.ind_state = 0 OR ind.ind_state is NULL) " +
            " AND sh.screening_type_id = $diseasesID AND sh.subcenter_id = $subcenterID " +
            "AND DATE(s.screened_date) >= '$financialYear' " +
            "AND strftime ('%Y-%m',s.screened_date) <= '${DateUtils.todayDate()}'"

    val cursor = dbInstance.rawQuery(query, null)
    var result = 0
    while (cursor.moveToNext()) {
        result = cursor.getInt(0)
    }
    if (!cursor.isClosed) cursor.close()
    return result.toString()
}

fun countScreenedPatientsInMonth(
    subcenterID: String,
    diseasesID: Int,
    selectedYear: Int,
    selectedMonth: Int
): String {
    // Unlike the financial-year count, the screening month here must equal the selected month
    // exactly.
    val query = "select count(distinct sh.individual_id) as screened_patient_count " +
            "from screening s  " +
            "inner join screening_history sh on s.id = sh.screening_id  " +
            "inner join individual ind on ind.id = sh.individual_id  " +
            "where (ind.ind_state = 0 OR ind.ind_state is NULL) " +
            " AND sh.workflow_action_id = 3102 AND sh.screening_type_id = $diseasesID " +
            "AND sh.subcenter_id = $subcenterID " +
            "AND strftime ('%Y-%m',s.screened_date) = '${DateUtils.formatMonthYear(selectedYear, selectedMonth)}'"

    val cursor = dbInstance.rawQuery(query, null)
    var result = 0
    while (cursor.moveToNext()) {
        result = cursor.getInt(0)
    }
    if (!cursor.isClosed) cursor.close()
    return result.toString()
}

// ─── Convenience wrappers (current financial year / selected month) ────────

fun countScreenedPatientsThisFinancialYear(subcenterID: String, diseasesID: Int): String =
    countScreenedPatientsInFinancialYear(subcenterID, diseasesID, getFinancialYearStartDate())

/**
 * Pure pass-through; the completed follow-ups of the month serve as the numerator of both
 * treatment percentages.
 */
fun countFollowUpsForMonth(subcenterID: String, diseasesID: Int, selectedYear: Int, selectedMonth: Int): String =
    countCompletedFollowUps(subcenterID, diseasesID, selectedYear, selectedMonth)

/**
 * Forwards to the treatment count, not a screening count, and serves as the denominator of the
 * disease-600 treatment percentage.
 */
fun countScreeningsBeforeMonth(
    subcenterID: String,
    diseasesID: Int,
    selectedYear: Int,
    selectedMonth: Int
): String {
    return countTreatmentScreeningsBeforeMonth(subcenterID, diseasesID, selectedYear, selectedMonth)
}

/**
 * Forwards to the referral count, which serves as the denominator of the disease-500 treatment
 * percentage.
 */
fun countReferralScreeningsForPeriod(
    subcenterID: String,
    diseasesID: Int,
    selectedYear: Int,
    selectedMonth: Int
): String = countReferralScreeningsBeforeMonth(subcenterID, diseasesID, selectedYear, selectedMonth)

// ─── Query runners ────────────────────────────────────────────────────────

/** Runs an arbitrary SELECT query and returns results as a JSONArray. */
fun runQueryAsJson(query: String): JSONArray {
    // Each cursor row becomes one JSONObject keyed by column name. Every value is read with
    // getString, so numbers reach Gson as strings. An empty result gives an empty array, which
    // Gson maps to an empty list.
    val cursor = dbInstance.rawQuery(query, null)
    val resultSet = JSONArray()
    val columnCount = cursor.columnCount

    while (cursor.moveToNext()) {
        val row = JSONObject()
        for (i in 0 until columnCount) {
            // Columns whose name comes back null are skipped entirely.
            if (cursor.getColumnName(i) != null) {
                if (cursor.getString(i) != null) {
                    row.put(cursor.getColumnName(i), cursor.getString(i))
                } else {
                    // A null value is stored as an empty string rather than left out, so every
                    // named column appears as a key in every row.
                    row.put(cursor.getColumnName(i), "")
                }
            }
        }
        resultSet.put(row)
    }

    if (!cursor.isClosed) cursor.close()
    return resultSet
}

/** Returns the lc_user counts per user_role_id for the given subcenter. */
fun getUserRoleCounts(subcenterID: String): List<CodeEntry>? {
    // Only user roles 4, 9, 25 and 28 are counted, one row per role that has users. A role with no
    // users in the subcenter has no row at all, so callers get fewer entries rather than a zero.
    // Here the subcenter id is quoted as text, unlike in the count queries.
    val query = "select COUNT( u.user_role_id) as count, " +
            "u.user_role_id as userRole from lc_user u " +
            "where u.subcenter_id = '$subcenterID' " +
            "AND u.user_role_id in (4, 9 , 25, 28) group by user_role_id"

    val jsonArray = runQueryAsJson(query)
    // The anonymous TypeToken subclass keeps the generic list type at runtime, which Gson needs to
    // build CodeEntry objects instead of plain maps.
    val listType = object : TypeToken<List<CodeEntry?>?>() {}.type
    return Gson().fromJson(jsonArray.toString(), listType)
}

/** Returns the profile updates of the current subcenter. */
fun getSubcenterProfileUpdates(): List<HealthWorkerRecord>? {
    // The subcenter comes from ScreeningUtils.subcenter rather than a parameter, and only rows
    // whose type_of_update is 2 or 3 are returned.
    val query = "select * from subcenter_profile s where " +
            "( s.type_of_update = 3 OR s.type_of_update = 2 )" +
            "AND s.subcenter_id = ${ScreeningUtils.subcenter.id}"

    val jsonArray = runQueryAsJson(query)
    val listType = object : TypeToken<List<HealthWorkerRecord?>?>() {}.type
    return Gson().fromJson(jsonArray.toString(), listType)
}

/** Returns all IncentiveIndicator rows. */
fun getIncentiveIndicators(): List<IncentiveIndicator> {
    val jsonArray = runQueryAsJson("select * from incentive_indicators ")
    val listType = object : TypeToken<List<IncentiveIndicator?>?>() {}.type
    return Gson().fromJson<List<IncentiveIndicator>>(jsonArray.toString(), listType)
}

// ─── Incentive configuration loaders ─────────────────────────────────────

fun getIncentiveConfigurationsForSubcenter(): List<IncentiveConfigureDetail> {
    // Compares the row id with the state id of the district returned by
    // ScreeningUtils.getDistrict(); no separate state column is used.
    val query =
        "SELECT  * FROM incentive_configure_details i WHERE i.id = '${ScreeningUtils.getDistrict().stateId.id}'"
    val jsonArray = runQueryAsJson(query)
    val listType = object : TypeToken<List<IncentiveConfigureDetail?>?>() {}.type
    return Gson().fromJson<List<IncentiveConfigureDetail>>(jsonArray.toString(), listType)
}

/**
 * Same mapping as the state loader above, but fixed to the rows whose id is 0.
 */
fun getDefaultIncentiveConfigurations(): List<IncentiveConfigureDetail> {
    val jsonArray =
        runQueryAsJson("SELECT  * FROM incentive_configure_details i WHERE i.id = 0 ")
    val listType = object : TypeToken<List<IncentiveConfigureDetail?>?>() {}.type
    return Gson().fromJson<List<IncentiveConfigureDetail>>(jsonArray.toString(), listType)
}

// ─── Conversion helpers ───────────────────────────────────────────────────

fun toMonthlyShare(mNumerator: Int?): Int? =
    mNumerator?.let { (it.toDouble() / 12).roundToInt() }

/**
 * Gives numerator percent of the population, rounded: 2000 people at 30 gives 600. toMonthlyShare
 * above splits a yearly figure into twelfths, so 600 becomes 50 and 605 becomes 50.42, rounded to
 * 50. A null numerator gives null from both helpers.
 */
fun calculateTargetShare(mTargetPopulation: Int, mNumerator: Int?): Int? =
    mNumerator?.let { (mTargetPopulation.toDouble() / 100) * it }?.roundToInt()
}
