/*
 * Keeps session state in private fields: the cached user, subcenter and rules. currentUser
 * refreshes them whenever the signed-in id differs from the cached user's. Queries go through
 * helper(), which prefers MainActivity's database helper and falls back to one created on App. The
 * code tables and rules must be loaded before applyRules, the history checks or the follow-up
 * lookups read them. Each write takes nextTabletTxnNum before nextIndividualTxnNum, which copies
 * the global number just stored.
 */
package app.util2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.DisplayMetrics
import android.view.View
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ToggleButton
import android.widget.Toast
import app.help.PatientLandingFragment
import app.screening3.isScreeningDue
import com.j256.ormlite.dao.RuntimeExceptionDao
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.App
import org.daldanex.ncd.common.ormlite.DatabaseHelper
import org.daldanex.ncd.common.ormlite.db_codes
import org.daldanex.ncd.common.ormlite.district
import org.daldanex.ncd.common.ormlite.health_record
import org.daldanex.ncd.common.ormlite.individual
import org.daldanex.ncd.common.ormlite.individual_txn_mgmt
import org.daldanex.ncd.common.ormlite.screening
import org.daldanex.ncd.common.ormlite.tablet_txn_mgmt
import org.daldanex.ncd.common.ormlite.taluka
import org.daldanex.ncd.common.ormlite.village
import org.daldanex.ncd.common.ormlite.workflow_action
import org.json.JSONException
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.daldanex.ncd.common.ormlite.lc_user as LcUser
import org.daldanex.ncd.common.ormlite.subcenter as Subcenter

/**
 * The session and lookup helpers every screen calls: the signed-in user with their subcenter and
 * district, the code tables and rules read from the database, the transaction numbers each write
 * takes (tablet_txn_mgmt holds the user's global counter, individual_txn_mgmt one row per write
 * with the individual's own counter), screening ids and the rescreen rule, follow-up updates,
 * array lookups, the network check and the server's HMAC header.
 */
object ScreeningUtils {

    /** Code tables from db_codes, by type: "Disease", "Attribute", "HelpSupport", "IdType". */
    @JvmField val diseaseCodes: MutableMap<String, Int> = LinkedHashMap()
    @JvmField val statusCodes: MutableMap<String, Int> = LinkedHashMap()
    /**
     * A plain HashMap, so unlike the other code maps its iteration order is not the order the rows
     * were read.
     */
    @JvmField val helpSupportCodes: HashMap<String, Int> = HashMap()
    @JvmField val extIdTypes: MutableMap<String, Int> = LinkedHashMap()
    /** workflow_action rows by action name. */
    @JvmField val workflowActions: MutableMap<String, workflow_action> = LinkedHashMap()
    /** Rule name to the text shown for it. */
    @JvmField val ruleResults: MutableMap<String, String> = LinkedHashMap()
    /** Recent screenings of one disease from which a referral is required. */
    @JvmField var maxScreenCount: Int = 3
    /** The dialog showAlert has open, if any. */
    @JvmField var dialog: Dialog? = null

    /**
     * Screening type and health record type under which applyRules keeps each individual's single
     * rule record.
     */
    private const val RULE_RECORD_TYPE = 10
    /**
     * One day is 86,400,000 ms. Declaring it Long keeps 365 * DAY_MS from overflowing Int.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000
    /**
     * The id last passed to switchActiveUser. It is used when MainActivity has no signed-in id.
     */
    private var activeUserId: String? = null
    /**
     * Cached by switchActiveUser, together with the subcenter below. currentUser reloads both when
     * the signed-in id changes.
     */
    private var user: LcUser? = null
    private var userSubcenter: Subcenter? = null
    /**
     * Rows of the rule table as loadRules reads them: group, name, condition, display name,
     * gender; kept in priority order.
     */
    private var rules: List<Array<String>> = emptyList()
    /**
     * Created only when no MainActivity exists, then kept so later calls reuse the same helper.
     */
    private var ownHelper: DatabaseHelper? = null

    /**
     * Lets Java code reach the object through an instance-style call.
     */
    @JvmStatic fun getInstance(): ScreeningUtils = this

    /** Null before anyone has signed in: Java callers check for it, Kotlin ones run after sign-in. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> orNull(value: T?): T = value as T

    /**
     * Uses the running MainActivity, or the App instance when there is none.
     */
    private fun context(): Context = MainActivity.getInstance2() ?: App.getInstance()

    /**
     * Returns MainActivity's helper when the activity exists. Otherwise it creates one on App once
     * and reuses it.
     */
    @JvmStatic fun helper(): DatabaseHelper {
        MainActivity.getInstance2()?.let { return it.databaseHelper }
        return ownHelper ?: DatabaseHelper(App.getInstance()).also { ownHelper = it }
    }

    /**
     * Returns the first column of the first row, or null when there is no row. use closes the raw
     * results afterwards.
     */
    private fun firstValue(dao: RuntimeExceptionDao<*, *>, sql: String, vararg args: String): String? =
        dao.queryRaw(sql, *args).use { it.firstResult?.get(0) }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", the form in which the txn, completion and sync time
     * columns are written here.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())

    // ---- the signed-in user ----

    @JvmStatic val currentUser: LcUser
        get() {
            // A non-empty anmId from MainActivity wins; otherwise the last id given to
            // switchActiveUser is used. A change of id reloads the user and subcenter, so a new
            // sign-in is picked up on the next read.
            val id = MainActivity.getInstance2()?.anmId?.takeIf { it.isNotEmpty() } ?: activeUserId
            if (id != null && user?.id != id) switchActiveUser(id)
            return orNull(user)
        }

    @JvmStatic val subcenter: Subcenter
        get() {
            // Read only for its side effect, which reloads userSubcenter when the signed-in user
            // has changed.
            currentUser
            return orNull(userSubcenter)
        }

    /** Makes userId the current user and returns the id of their subcenter ("" when unknown). */
    @JvmStatic fun switchActiveUser(userId: String): String {
        val h = helper()
        activeUserId = userId
        // Null when no lc_user row has the id.
        user = h.lcUserDao.queryForEq("id", userId).firstOrNull()
        // The subcenter id comes from the lc_user column by raw SQL, not from the loaded user
        // object.
        val subcenterId = firstValue(h.lcUserDao, "SELECT subcenter_id FROM lc_user WHERE id = ?", userId)
        userSubcenter = subcenterId?.let { h.subcenterDao.queryForEq("id", it).firstOrNull() }
        // A user with no subcenter_id gives "" and leaves the cached subcenter null.
        return subcenterId ?: ""
    }

    @JvmStatic fun getDistrict(): district = orNull(currentUser?.let {
        // Reads district_id from the current user's row and loads that district. The result is
        // null when either row is missing.
        val id = firstValue(helper().lcUserDao, "SELECT district_id FROM lc_user WHERE id = ?", it.id)
        id?.let { d -> helper().districtDao.queryForEq("id", d).firstOrNull() }
    })

    @JvmStatic fun getTaluka(): taluka = orNull(currentUser?.let {
        // Same lookup as getDistrict, through the taluka_id column.
        val id = firstValue(helper().lcUserDao, "SELECT taluka_id FROM lc_user WHERE id = ?", it.id)
        id?.let { t -> helper().talukaDao.queryForEq("id", t).firstOrNull() }
    })

    /** The signed-in worker; the name is the user id ("<state>-<user name>"). */
    class HealthWorker(val name: String)

    /**
     * The name is "" when no user is cached.
     */
    @JvmStatic fun getHealthWorker(): HealthWorker = HealthWorker(currentUser?.id ?: "")

    /**
     * Ids of all lc_user rows whose locked column is false.
     */
    @JvmStatic fun getUnlockedUserIds(): Array<String> =
        helper().lcUserDao.queryForEq("locked", false).map { it.id }.toTypedArray()

    /**
     * Role codes 9, 4, 25 and 28 pick the ASHA, ANM, CHO and MPW strings. Any other code, null
     * included, gets the generic one.
     */
    private fun roleLabel(role: Int?, asha: Int, anm: Int, cho: Int, mpw: Int, other: Int): String =
        context().getString(when (role) { 9 -> asha; 4 -> anm; 25 -> cho; 28 -> mpw; else -> other })

    /**
     * The role comes from the healthWorkerRole preference.
     */
    @JvmStatic fun getHealthWorkerRoleLabel(activity: Activity): String =
        roleLabel(SessionPrefs.getIntPreference("healthWorkerRole"), R.string.role_asha, R.string.role_anm,
            R.string.role_cho, R.string.role_mpw, R.string.role_user)

    /**
     * The user id label for a role, e.g. 25 gives user_id_cho.
     */
    @JvmStatic fun getUserIdLabel(role: Int?): String =
        roleLabel(role, R.string.user_id_asha, R.string.user_id_anm, R.string.user_id_cho, R.string.user_id_mpw,
            R.string.user_id_user)

    @JvmStatic fun getAppPackage(activity: Activity): String = activity.packageName

    /**
     * versionName of the app's own package, or "" when none is set.
     */
    @JvmStatic fun getAppVersion(): String = context().let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName ?: ""
    }

    // ---- code tables and rules ----

    /** Reloads the code tables from db_codes and workflow_action. */
    @JvmStatic fun loadCodeTables() {
        val h = helper()
        // Maps each db_codes type to the map it fills. Rows of any other type are ignored.
        val tables = mapOf("Disease" to diseaseCodes, "Attribute" to statusCodes,
            "HelpSupport" to helpSupportCodes, "IdType" to extIdTypes)
        // The maps are cleared first so that codes removed from the database do not linger.
        tables.values.forEach { it.clear() }
        // Rows whose id is not an integer are skipped. A name repeated within one type keeps the
        // last id read.
        h.getRuntimeExceptionDao(db_codes::class.java).queryRaw("SELECT type, name, id FROM db_codes").use { rows ->
            for (row in rows) row[2]?.toIntOrNull()?.let { tables[row[0]]?.put(row[1], it) }
        }
        workflowActions.clear()
        // Keyed by action name, so a repeated name keeps the last row read.
        for (action in h.workflowActionDao.queryForAll()) workflowActions[action.action] = action
    }

    /** Loads the code tables and rules the landing's search and lists read, once after a restart. */
    @JvmStatic fun initSearchCache() {
        // An empty workflowActions counts as "not loaded". If that table has no rows, the load
        // therefore repeats on every call.
        if (workflowActions.isEmpty()) {
            loadCodeTables()
            loadRules()
        }
    }

    /** Reads the rules in priority order; false when they cannot be read. */
    @JvmStatic fun loadRules(): Boolean = try {
        // results reads every row into a list, so rules keeps them after the raw results are
        // closed.
        rules = helper().ruleDao.queryRaw("SELECT rule_group, rule_name, rule_condition, display_rule_name, "
                + "whichgender FROM rule ORDER BY priority").use { it.results }
        ruleResults.clear()
        // A rule without a display name shows its rule name. A name used in several groups keeps
        // the display text of the lowest-priority one, which is read last.
        for (r in rules) ruleResults[r[1]] = r[3] ?: r[1]
        true
    } catch (e: RuntimeException) {
        false
    }

    /**
     * Evaluates the rules of one group on the form data and stores which fired (1) or not (0) in
     * the individual's rule record (health record type 10): {group: {rule name: 0|1}}.
     */
    @JvmStatic fun applyRules(person: individual, data: JSONObject, group: String) {
        val h = helper()
        // The gender id as text, or "" when unset.
        val gender = person.genderId ?: ""
        val outcome = JSONObject()
        for (r in rules.filter { it[0] == group }) {
            // A rule applies when its gender column is empty, "All" in any case, or contains the
            // individual's gender id. A rule that does not apply records 0. With an empty gender,
            // contains("") is true, so every rule applies.
            val forGender = r[4].isNullOrEmpty() || r[4].equals("All", true) || r[4].contains(gender)
            // A rule with no condition gets "", which RuleCondition.matches treats as false.
            outcome.put(r[1], if (forGender && RuleCondition.matches(r[2] ?: "", data)) 1 else 0)
        }
        val dao = h.healthRecordDao
        // Looks up the individual's existing rule record, so each individual keeps only one.
        val id = firstValue(dao, "SELECT id FROM health_record WHERE individual_id = ? AND screening_type_id = ?",
            person.id, RULE_RECORD_TYPE.toString())
        // If the row id is found but the row cannot be loaded, a fresh object is filled and saved
        // under that same id.
        val record = id?.let { dao.queryBuilder().where().eq("id", it).queryForFirst() } ?: health_record()
        val stored = JSONObject()
        if (id != null) {
            record.setId(id)
            // Copies every group already stored, so running one group again replaces only that
            // group. {"A":..., "B":...} run again for B keeps A as it was.
            firstValue(dao, "SELECT data FROM health_record WHERE id = ?", id)?.let { d ->
                JSONObject(d).let { old -> old.keys().forEach { k -> stored.put(k, old.get(k)) } }
            }
        } else {
            // A new record gets a random UUID and the creation time and user. An existing record
            // keeps its own.
            record.setId(UUID.randomUUID().toString())
            record.setCreatedTime(Date())
            record.setCreatedUser(currentUser.id)
        }
        stored.put(group, outcome)
        record.setData(stored.toString())
        record.setIndividualId(person)
        record.setScreeningTypeId(RULE_RECORD_TYPE)
        record.setHealthRecordTypeId(RULE_RECORD_TYPE)
        record.setSubcenterId(subcenter)
        record.setTxnSubCenter(subcenter.id)
        record.setTxnUserId(currentUser.id)
        record.setTxnTime(Date())
        // The global number is taken before the individual one, because nextIndividualTxnNum
        // copies the global number just stored.
        record.setGlobalTxnNum(nextTabletTxnNum())
        record.setIndvTxnNum(nextIndividualTxnNum("health_record", person.id, currentUser.id, subcenter, null, null))
        // createOrUpdate inserts the record or overwrites the row with the same id.
        dao.createOrUpdate(record)
    }

    /**
     * Returns the first key mapped to the value, or "" when there is none. With duplicates, a
     * LinkedHashMap's insertion order decides.
     */
    @JvmStatic fun findKeyByValue(map: Map<String, Int>, value: Int): String =
        map.entries.firstOrNull { it.value == value }?.key ?: ""

    /** The status text in the user's language when the app has it, else as stored. */
    @JvmStatic fun getLocalizedStatus(status: String): String {
        val ctx = context()
        // Builds a string resource name: "Under Treatment" becomes status_under_treatment. Each
        // run of characters other than a-z and 0-9 becomes a single underscore.
        val key = "status_" + status.lowercase(Locale.ENGLISH).replace(Regex("[^a-z0-9]+"), "_")
        val id = ctx.resources.getIdentifier(key, "string", ctx.packageName)
        // getIdentifier returns 0 when no such string resource exists, and the stored text is then
        // shown unchanged.
        return if (id != 0) ctx.getString(id) else status
    }

    /** File name (without ".pdf") of the content page of a screen and category, in the app language. */
    @JvmStatic fun getContentPageFile(screen: Int, category: String): String {
        // An unset language preference counts as "en".
        val lang = SessionPrefs.getStringPreference("language").ifEmpty { "en" }
        // Pages in the app language sort first. Otherwise the first page in another language is
        // used, and "" when the screen and category have none.
        return firstValue(helper().contentPageDao, "SELECT name FROM content_page WHERE screen_num = ? AND "
                + "category = ? ORDER BY CASE WHEN lang = ? THEN 0 ELSE 1 END", screen.toString(), category, lang) ?: ""
    }

    /** Stores the VIA training flag of the user's subcenter profile; false when it cannot be read. */
    @JvmStatic fun syncViaTrainingStatus(): Boolean = try {
        // Takes the first type 1 profile whose JSON anmId equals the user id. json_extract is
        // SQLite's JSON function.
        val data = firstValue(helper().subcenterProfileDao, "SELECT data FROM subcenter_profile WHERE "
                + "type_of_update = 1 AND json_extract(data, '$.anmId') = ?", currentUser?.id ?: "")
        // Without such a profile the preference is left unchanged. A profile lacking isVIATrained
        // stores false.
        if (data != null) SessionPrefs.setBooleanPreference("isVIATrained", JSONObject(data).optBoolean("isVIATrained"))
        true
    } catch (e: Exception) {
        false
    }

    // ---- transaction numbers ----

    /** Takes the user's next global transaction number (tablet_txn_mgmt). */
    @JvmStatic @Synchronized fun nextTabletTxnNum(): Int {
        val dao = helper().tabletTxnMgmtDao
        val userId = currentUser.id
        // null before the user's first write. A stored 41 makes the new row hold 42, and 42 is
        // returned.
        val last = firstValue(dao, "SELECT global_txn_num FROM tablet_txn_mgmt WHERE txn_user_id = ?", userId)
        val row = tablet_txn_mgmt()
        row.setTxnUserId(userId)
        row.setSubcenterId(subcenter)
        // cphm_id_count is read and copied into the new row, so writing the row keeps its current
        // value.
        row.setCphmIdCount(firstValue(dao, "SELECT cphm_id_count FROM tablet_txn_mgmt WHERE txn_user_id = ?", userId)
            ?.toLong() ?: 0L)
        row.setGlobalTxnNum((last?.toLong() ?: 0L) + 1)
        dao.createOrUpdate(row)
        return (last?.toInt() ?: 0) + 1
    }

    /**
     * Records one write of table for the individual in individual_txn_mgmt, under the global
     * number last taken by nextTabletTxnNum, and returns the individual's next transaction number.
     * The two DAO arguments are the callers' tablet and individual txn DAOs; the helper's own are used.
     */
    @JvmStatic @Synchronized fun nextIndividualTxnNum(table: String, individualId: String, userId: String,
                                                      sub: Subcenter?, txnDao: Any?, otherTxnDao: Any?): Int {
        val h = helper()
        val dao = h.individualTxnMgmtDao
        // The MAX over the individual's rows is null when there are none and then counts as 0, so
        // an individual's first write gets 1.
        val last = firstValue(dao, "SELECT MAX(indv_txn_num) FROM individual_txn_mgmt WHERE individual_id = ?",
            individualId)?.toInt() ?: 0
        // Reads the global number nextTabletTxnNum stored last, so that method must be called
        // first for the same user.
        val global = firstValue(h.tabletTxnMgmtDao, "SELECT global_txn_num FROM tablet_txn_mgmt WHERE txn_user_id = ?",
            userId)?.toLong() ?: 0L
        val row = individual_txn_mgmt()
        row.setId(UUID.randomUUID().toString())
        row.setIndividualId(individualId)
        // The table id is the code of the SyncTable whose tableName matches. An unknown table name
        // gives 0.
        row.setTableId(SyncTable.values().firstOrNull { it.tableName == table }?.code?.toInt() ?: 0)
        row.setTxnUserId(userId)
        row.setSubcenterId(sub)
        row.setTxnTime(Date())
        row.setGlobalTxnNum(global)
        row.setIndvTxnNum((last + 1).toLong())
        // Inserts one new row per write with a fresh UUID. sync_time is not set here, so
        // deleteOldSyncRecords later marks the row.
        dao.create(row)
        return last + 1
    }

    /** The highest global number this user's writes carry. */
    @JvmStatic fun getMaxGlobalTxnNum(userId: String): Int = firstValue(helper().individualTxnMgmtDao,
        "SELECT MAX(global_txn_num) FROM individual_txn_mgmt WHERE txn_user_id = ?", userId)?.toInt() ?: 0

    /** Writes not yet synced, counted per individual. */
    @JvmStatic fun getPendingSyncCount(): Int = firstValue(helper().individualTxnMgmtDao,
        "SELECT COUNT(DISTINCT individual_id) FROM individual_txn_mgmt WHERE sync_time IS NULL OR sync_time = ''")
        ?.toInt() ?: 0

    /**
     * After an upload: marks the writes synced and drops those synced over 30 days ago, keeping each
     * individual's latest so its numbers go on from there.
     */
    @JvmStatic fun deleteOldSyncRecords() {
        val dao = helper().individualTxnMgmtDao
        // This format sorts as text in time order, which the sync_time < ? comparison below relies
        // on.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        // Marks every unsynced row with the current time before the delete, so those rows are
        // judged by this sync.
        dao.updateRaw("UPDATE individual_txn_mgmt SET sync_time = ? WHERE sync_time IS NULL OR sync_time = ''", now())
        // Deletes rows synced over 30 days ago unless the row holds its individual's highest
        // indv_txn_num. If rows 1-5 of a person are all old, only 5 is kept, and the next write
        // gets 6.
        dao.updateRaw("DELETE FROM individual_txn_mgmt WHERE sync_time < ? AND indv_txn_num < (SELECT MAX(t.indv_txn_num) "
                + "FROM individual_txn_mgmt t WHERE t.individual_id = individual_txn_mgmt.individual_id)",
            format.format(Date(System.currentTimeMillis() - 30 * DAY_MS)))
    }

    /** Open follow-ups, for the workplan badge. */
    @JvmStatic fun countFollowUps(): Int = firstValue(helper().followUpDao,
        "SELECT COUNT(*) FROM follow_up WHERE active = 1 AND completed = 0")?.toInt() ?: 0

    @JvmStatic fun getLastSyncTime(): String {
        // syncEndTime holds epoch milliseconds as text. An empty or non-numeric value gives "".
        val millis = SessionPrefs.getStringPreference("syncEndTime").toLongOrNull() ?: return ""
        return SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH).format(Date(millis))
    }

    // ---- screenings and follow-ups ----

    /** "<disease>-<cycle>-<variant>": cycle counts the individual's screenings of the disease, variant 2 a rescreen with a reason. */
    @JvmStatic fun generateScreeningId(individualId: String, disease: Int, variant: Int): String {
        // Counts existing screenings of the disease. Disease 3 with two earlier screenings and
        // variant 1 gives "3-3-1", and a first screening gives "<disease>-1-<variant>".
        val done = firstValue(helper().screeningDao, "SELECT COUNT(*) FROM screening WHERE individual_id = ? AND "
                + "screening_type_id = ?", individualId, disease.toString())?.toInt() ?: 0
        return "$disease-${done + 1}-$variant"
    }

    /**
     * Whether a new screening may start: not while under treatment, and once the due date after
     * the last screening (six months on, at least the next financial year) has come.
     */
    @JvmStatic @Throws(SQLException::class, ParseException::class)
    fun needsRescreen(last: screening, group: Int): Boolean {
        // A last screening whose workflow action id is in ProcedureCodes.codes blocks a new one.
        if (ProcedureCodes.codes.contains(last.workflowActionId?.id)) return false
        // A screening with no date counts as due.
        val date = last.screenedDate ?: return true
        // isScreeningDue decides from the date in milliseconds and the group.
        return isScreeningDue(date.time, group)
    }

    /**
     * Counts screening_history rows of the screening with any of the action ids, using one ? per
     * id. An empty id list gives false without a query.
     */
    private fun historyWith(screeningId: String, actionIds: List<String>): Boolean = actionIds.isNotEmpty() &&
        (firstValue(helper().screeningHistoryDao, "SELECT COUNT(*) FROM screening_history WHERE screening_id = ? AND "
                + "workflow_action_id IN (" + actionIds.joinToString(",") { "?" } + ")", screeningId, *actionIds.toTypedArray())
            ?.toInt() ?: 0) > 0

    @JvmStatic fun hasCompletedScreening(screeningId: String): Boolean =
        historyWith(screeningId, listOfNotNull(workflowActions["Screening Completed"]?.id))

    @JvmStatic fun hasReferralHistory(screeningId: String): Boolean =
        historyWith(screeningId, workflowActions.filterKeys { it.contains("Referred") }.values.map { it.id })

    /** The individual's screenings of the disease in the last year. */
    @JvmStatic fun countRecentScreenings(disease: Int, individualId: String): Int {
        // A year is taken as 365 days back from now. The result is compared as text with
        // created_time.
        val since = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date(System.currentTimeMillis() - 365 * DAY_MS))
        return firstValue(helper().screeningDao, "SELECT COUNT(*) FROM screening WHERE individual_id = ? AND "
                + "screening_type_id = ? AND created_time >= ?", individualId, disease.toString(), since)?.toInt() ?: 0
    }

    private fun closeFollowUps(where: String, global: Int, indv: Int, active: Boolean, vararg args: String) {
        // Only rows still open (completed = 0) change. They are marked completed with the current
        // time, user and given numbers, and active is set as asked. The where text comes from the
        // callers in this object, and its values bind after the fixed ones.
        helper().followUpDao.updateRaw("UPDATE follow_up SET completed = 1, active = ?, completed_date = ?, txn_time = ?, "
                + "txn_user_id = ?, global_txn_num = ?, indv_txn_num = ? WHERE completed = 0 AND $where",
            if (active) "1" else "0", now(), now(), currentUser.id, global.toString(), indv.toString(), *args)
    }

    /** Completes the individual's open follow-ups of a type and disease under the given numbers (flag 1 keeps them active). */
    @JvmStatic fun updateFollowUpTxn(individualId: String, type: String, disease: Int, global: Int, indv: Int, flag: Int) =
        closeFollowUps("individual_id = ? AND type = ? AND disease_type_id = ?", global, indv, flag == 1,
            individualId, type, disease.toString())

    /** Completes the individual's open follow-ups of a disease and type; status 2 also closes them. */
    @JvmStatic fun updateFollowUps(disease: Int, type: String, individualId: String, status: Int) =
        closeFollowUps("individual_id = ? AND type = ? AND disease_type_id = ?", nextTabletTxnNum(),
            nextIndividualTxnNum("follow_up", individualId, currentUser.id, subcenter, null, null), status != 2,
            individualId, type, disease.toString())

    /** Closes the open follow-ups of a screening that a rescreen replaced. */
    @JvmStatic fun deactivateFollowUps(screeningId: String) {
        // An unknown screening id returns without taking numbers or changing rows.
        val individualId = firstValue(helper().screeningDao, "SELECT individual_id FROM screening WHERE id = ?", screeningId)
            ?: return
        // The individual id is needed only for the individual transaction number. The follow-ups
        // are matched by screening id and made inactive.
        closeFollowUps("screening_id = ?", nextTabletTxnNum(),
            nextIndividualTxnNum("follow_up", individualId, currentUser.id, subcenter, null, null), false, screeningId)
    }

    /** Opens the individual's landing with the follow-up of the disease. */
    @JvmStatic fun sendFollowUpNotification(activity: Activity, individualId: String, disease: Int) {
        val bundle = Bundle()
        bundle.putString("cphm_id", individualId)
        // The disease name is its key in diseaseCodes, or "" when the codes are not loaded.
        bundle.putString("followDisease", findKeyByValue(diseaseCodes, disease))
        PatientLandingFragment.getInstance()?.followDisease = findKeyByValue(diseaseCodes, disease)
        (activity as MainActivity).showScreen(5, bundle)
    }

    private fun showMessage(message: Int) {
        // Does nothing when no MainActivity exists.
        val activity = MainActivity.getInstance2() ?: return
        AlertDialog.Builder(activity).setMessage(message)
            .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }.create().show()
    }

    @JvmStatic fun showRescreenPeExamDialog() = showMessage(R.string.rescreen_needs_physical_exam)

    @JvmStatic fun showRescreenCbacDialog() = showMessage(R.string.rescreen_needs_cbac)

    @JvmStatic fun showAlert(activity: Activity, title: String, message: String) {
        // Kept in dialog so other code can dismiss it. A second call replaces the reference
        // without closing the first dialog.
        dialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }.create().also { it.show() }
    }

    /** Whether two form sections hold the same answers; a form with no stored section yet (null) differs. */
    @JvmStatic @Throws(JSONException::class)
    fun jsonEquals(a: JSONObject, b: JSONObject?): Boolean {
        // Objects with different key counts differ at once. Nested objects compare recursively.
        // Anything else, arrays included, compares by toString, so 1 and "1" count as equal.
        if (b == null || a.length() != b.length()) return false
        for (key in a.keys()) {
            if (!b.has(key)) return false
            val x = a.get(key)
            val y = b.get(key)
            if (if (x is JSONObject && y is JSONObject) !jsonEquals(x, y) else x.toString() != y.toString()) return false
        }
        return true
    }

    // ---- arrays and views ----

    @JvmStatic fun getArrayItem(context: Context, arrayRes: Int, position: Int): String =
        context.resources.getStringArray(arrayRes).getOrNull(position) ?: ""

    /**
     * indexOf gives -1 for a missing or null value, and getArrayItem turns -1 into "".
     */
    @JvmStatic fun indexInArray(context: Context, arrayRes: Int, value: String?): Int =
        context.resources.getStringArray(arrayRes).indexOf(value)

    /** Code (keyArray) of a gender or marital status code's label. */
    @JvmStatic fun getGenderOrMaritalLabel(code: String?, isGender: Boolean): String {
        val ctx = context()
        // Finds the code's position in the key array and returns the label at that position, so
        // the key and label arrays must be in the same order.
        return if (isGender) getArrayItem(ctx, R.array.genderNames, indexInArray(ctx, R.array.genderNames_key, code))
        else getArrayItem(ctx, R.array.maritalStatus, indexInArray(ctx, R.array.maritalStatus_key, code))
    }

    /** The codes of the labels a MultiSelectionSpinner shows selected ("a, b" to "1,2"). */
    @JvmStatic fun toCodeList(context: Context, labels: String, keyArray: Int, labelArray: Int): String =
        labels.split(", ").filter { it.isNotEmpty() }
            .map { getArrayItem(context, keyArray, indexInArray(context, labelArray, it)) }.joinToString(",")

    /** Selects the labels of the stored codes in the spinner. */
    @JvmStatic fun setSpinnerSelection(context: Context, codes: String, spinner: org.daldanex.ncd.common.utils.MultiSelectionSpinner,
                                       keyArray: Int, labelArray: Int) {
        // Trims each stored code and drops codes with no label. With no key 9, "1, 9" selects only
        // the label of 1.
        val labels = codes.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .map { getArrayItem(context, labelArray, indexInArray(context, keyArray, it)) }.filter { it.isNotEmpty() }
        spinner.setSelection(labels.toTypedArray())
    }

    @JvmStatic fun findToggleByValue(buttons: Map<ToggleButton, String>, value: String): ToggleButton =
        orNull(buttons.entries.firstOrNull { it.value == value }?.key)

    /** Sizes a list inside a scroll view to show all its rows. */
    @JvmStatic fun fitListViewHeight(listView: ListView, adapter: ListAdapter) {
        var height = 0
        for (i in 0 until adapter.count) {
            val row = adapter.getView(i, null, listView)
            // UNSPECIFIED lets each row take its natural height with no size limit.
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            height += row.measuredHeight
        }
        listView.layoutParams = listView.layoutParams.also {
            // Adds one divider between each pair of rows. Three 100 px rows with 2 px dividers
            // give 304. With no rows the divider count is clamped to 0.
            it.height = height + listView.dividerHeight * (adapter.count - 1).coerceAtLeast(0)
        }
        listView.requestLayout()
    }

    @JvmStatic fun decodeScaledBitmap(res: Resources, resId: Int, width: Int, height: Int): Bitmap {
        val options = BitmapFactory.Options()
        // The first decode reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)
        var sample = 1
        // Doubles the sample size while halving again would still cover the target in both
        // dimensions. A 4000x3000 image for 500x500 stops at 4 (3000/8 = 375 < 500) and decodes as
        // 1000x750.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        return BitmapFactory.decodeResource(res, resId, options)
    }

    @JvmStatic fun getScreenInches(activity: Activity): Double {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        // The diagonal in inches, from the pixel sizes and each axis's dpi.
        return Math.hypot(metrics.widthPixels / metrics.xdpi.toDouble(), metrics.heightPixels / metrics.ydpi.toDouble())
    }

    @JvmStatic fun startSpeechInput(requestCode: Int, prompt: String, activity: Activity) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
        // When no app handles speech recognition, a toast is shown instead of throwing.
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.speech_not_supported, Toast.LENGTH_SHORT).show()
        }
    }

    // ---- villages, names, dates ----

    /**
     * The user's villages after the "--Select--" placeholder, whatever the flag: the report screens
     * (false) remove the placeholder themselves and the ASHA list (false) refuses item 0 as unchosen.
     */
    @JvmStatic fun getVillageNames(withSelect: Boolean): Array<String> {
        // Villages mapped to the current user through lc_user_village_mapping. With no user, the
        // id "" matches none.
        val names = helper().villageDao.queryRaw("SELECT v.name FROM village v JOIN lc_user_village_mapping m ON "
                + "m.village_id = v.id WHERE m.lc_user_id = ?", currentUser?.id ?: "").use { r -> r.map { it[0] } }
        return (listOf("--Select--") + names).toTypedArray()
    }

    @JvmStatic fun findVillage(name: String): village = orNull(helper().villageDao.queryForEq("name", name).firstOrNull())

    /** Names of the individuals the search suggests. */
    @JvmStatic fun getAutofillNames(): ArrayList<String> =
        helper().autofillDataDao.queryForAll().mapNotNullTo(ArrayList()) { it.name }

    @JvmStatic fun deleteAutofillData(individualId: String) {
        // Removes one individual's search suggestions.
        helper().autofillDataDao.updateRaw("DELETE FROM autofill_data WHERE individual_id = ?", individualId)
    }

    /** American Soundex of each word, for the duplicate search ("Robert Rupert" gives "R163 R163"). */
    @JvmStatic fun encodeText(text: String): String = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        .joinToString(" ") { word ->
            val letters = word.uppercase(Locale.ENGLISH).filter { it in 'A'..'Z' }
            // A word with no letters contributes "" to the joined text.
            if (letters.isEmpty()) return@joinToString ""
            val code = StringBuilder().append(letters[0])
            // A digit equal to the previous letter's is skipped, and vowels (0) separate repeats.
            // H and W do not separate them, because last is not updated for them.
            var last = soundexDigit(letters[0])
            for (c in letters.drop(1)) {
                val d = soundexDigit(c)
                if (d != '0' && d != last) code.append(d)
                if (c != 'H' && c != 'W') last = d
                if (code.length == 4) break
            }
            // Short codes are padded with zeros: "Lee" gives L000.
            code.toString().padEnd(4, '0')
        }

    /**
     * Vowels, H, W and Y map to 0, which is never appended.
     */
    private fun soundexDigit(c: Char): Char = when (c) {
        'B', 'F', 'P', 'V' -> '1'
        'C', 'G', 'J', 'K', 'Q', 'S', 'X', 'Z' -> '2'
        'D', 'T' -> '3'
        'L' -> '4'
        'M', 'N' -> '5'
        'R' -> '6'
        else -> '0'
    }

    /** Voter id: three letters then seven digits. */
    @JvmStatic fun isValidIdFormat(id: String): Boolean = Regex("[A-Za-z]{3}[0-9]{7}").matches(id)

    /** "dd-MM-yyyy" to a date, null when it is not one. */
    @JvmStatic fun parseDate(text: String?): Date? = try {
        // Non-lenient parsing rejects impossible days, such as 31 in February. Null text returns
        // null.
        text?.let { SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).apply { isLenient = false }.parse(it) }
    } catch (e: ParseException) {
        null
    }

    /** "dd-MM-yyyy" to "yyyy-MM-dd"; anything else is returned as given. */
    @JvmStatic fun convertDateFormat(text: String): String =
        parseDate(text)?.let { SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(it) } ?: text

    /**
     * The full stack trace as text.
     */
    @JvmStatic fun logStackTrace(e: Throwable): String = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()

    // ---- network and server ----

    @Suppress("DEPRECATION")
    @JvmStatic fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    @JvmStatic fun showNoNetworkDialog(activity: Activity) {
        AlertDialog.Builder(activity).setTitle(R.string.no_network_title)
            .setMessage(R.string.internet_connection_not_found)
            .setPositiveButton(android.R.string.ok) { d, _ -> d.dismiss() }.create().show()
    }

    /**
     * The legacy server's "Authorization@Date" pair: Date in RFC 1123 and Authorization
     * "HMAC <user>:<base64 HMAC-SHA256(key, user + "\n" + Date)>", keyed with the key the server
     * issued at registration (preference ncdPubKey).
     */
    @JvmStatic fun buildAuthHeader(userId: String?): String {
        // Locale.US and the GMT zone keep the names in English and the time in GMT whatever the
        // device settings.
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        val date = format.format(Date())
        val user = userId ?: ""
        val key = SessionPrefs.getStringPreference("ncdPubKey")
        var signature = ""
        // Without the ncdPubKey preference the signature stays empty, giving "HMAC
        // <user>:@<date>".
        if (key.isNotEmpty()) {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            // NO_WRAP keeps the Base64 text on a single line, as a header value needs.
            signature = Base64.encodeToString(mac.doFinal("$user\n$date".toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }
        // HistoryRepository.authHeaders splits this at "@" into the Authorization and Date
        // headers.
        return "HMAC $user:$signature@$date"
    }
}
