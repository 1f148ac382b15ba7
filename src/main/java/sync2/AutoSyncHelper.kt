/*
 * Works out the auto-sync interval in minutes from local ORMLite tables, stores it in session
 * preferences, and converts elapsed milliseconds to minutes. updateAutoSyncInterval runs both
 * queries and keeps the last value from each result. It prefers the constant row over the
 * subcenter profile JSON and writes the result under state_auto_sync_cut_off_time, resetting
 * job_started when that value changes.
 */
package sync2

import android.text.TextUtils
import app.util2.ScreeningUtils
import app.util2.SessionPrefs
import com.j256.ormlite.dao.RuntimeExceptionDao
import org.daldanex.ncd.common.ormlite.constant
import org.daldanex.ncd.common.ormlite.subcenter_profile
import org.json.JSONException
import org.json.JSONObject
import logging.ErrorLogger
import java.util.concurrent.TimeUnit

object AutoSyncHelper {

    /**
     * Both DAOs are fetched once, when this object is first initialised, from ScreeningUtils'
     * helper, which the background sync worker has without MainActivity.
     */
    private var subcenterDao: RuntimeExceptionDao<subcenter_profile, Int>? = ScreeningUtils.helper().getSubcenterProfileDao()
    private var constantDao: RuntimeExceptionDao<constant, Int>? = ScreeningUtils.helper().getConstantDao()

    @JvmStatic
    fun updateAutoSyncInterval() {
        var constantValueMins = ""
        var profileValueMins = ""

        val constantList: List<constant>? = queryAutoSyncConstants()
        val profileList: List<subcenter_profile>? = querySubcenterProfiles()

        if (constantList != null && !constantList.isEmpty()) {
            // Each pass overwrites the value, so only the last row's value is kept.
            for (i in 0 until constantList.size) {
                constantValueMins = constantList.get(i).value
            }
        }

        if (profileList != null && !profileList.isEmpty()) {
            for (i in 0 until profileList.size) {
                val profileData: String = profileList.get(i).data
                try {
                    val jsonObj = JSONObject(profileData)
                    profileValueMins = jsonObj.getString("auto_sync")
                } catch (e: JSONException) {
                    ErrorLogger(e.message)
                }
            }
        }

        // The constant value takes precedence; the subcenter profile value is only used when no constant is set.
        val timeMins = if (constantValueMins != null && !TextUtils.isEmpty(constantValueMins) && constantValueMins !="null") {
            // Values below 1 map to 0, so "15" gives 15 while "0" or "-3" give 0; the result is
            // also 0 when neither source has a value.
            if (constantValueMins.toInt() >= 1) constantValueMins.toInt() else 0
        } else if (profileValueMins != null && !TextUtils.isEmpty(profileValueMins) && profileValueMins !="null") {
            if (profileValueMins.toInt() >= 1) profileValueMins.toInt() else 0
        } else {
            0
        }

        // The compare must run before the write below; otherwise the stored value would always
        // match and job_started would never be cleared.
        if (SessionPrefs.getIntPreference("state_auto_sync_cut_off_time") != timeMins) {
            SessionPrefs.setBooleanPreference("job_started", false)
        }
        SessionPrefs.setIntPreference("state_auto_sync_cut_off_time", timeMins)
    }

    @JvmStatic
    fun queryAutoSyncConstants() : List<constant>? {
        // Returns null if the DAO is null; otherwise it returns rows of type AUTO_SYNC_MINUTE
        // whose value is not null.
        return constantDao?.queryBuilder()?.where()?.eq("type","AUTO_SYNC_MINUTE")?.and()?.isNotNull("value")?.query()
    }

    @JvmStatic
    fun querySubcenterProfiles() : List<subcenter_profile>? {
        return subcenterDao?.queryBuilder()?.where()?.eq("type_of_update", "8")?.and()?.eq("subcenter_id", SessionPrefs.getStringPreference("SCKey"))?.query()
    }

    @JvmStatic
    fun elapsedMinutes(lastSyncTime:Long,currentSystemTime:Long):Long{
        val timeDifference = currentSystemTime - lastSyncTime
        return millisToMinutes(timeDifference)
    }

    @JvmStatic
    fun millisToMinutes(differenceInTime:Long):Long{
        // Truncates toward zero, so a difference of 150000 ms gives 2 minutes.
        return TimeUnit.MILLISECONDS.toMinutes(differenceInTime)
    }

}
