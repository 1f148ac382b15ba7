/*
 * Date, month and report-key helpers, plus a loader for the stored subcenter profile and a few
 * small UI helpers for incentive screens. Most helpers read the device clock and default time zone
 * on each call, so results change across midnight or a month boundary. Month numbering differs by
 * method: currentMonthNumber is 1-based, while currentMonthIndex, daysInMonth and getMonthName are
 * 0-based. The object keeps two pieces of shared state: the fixed English month list, and the last
 * profile decoded by loadSubcenterProfile.
 */
package app.util

import android.app.Dialog
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.Window
import androidx.fragment.app.FragmentActivity
import logging.ErrorLogger
import app.model.IncentiveInfo
import app.util2.ScreeningUtils
import app.util2.SessionPrefs
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import com.google.gson.GsonBuilder
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.json.JSONException
import org.json.JSONObject

object DateUtils {
    private val monthNames = arrayListOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December"
    )

    /**
     * This field persists between calls, so a later load that finds no valid row returns the
     * previously cached profile.
     */
    private var cachedSubcenterProfile: IncentiveInfo? = null

    /**
     * Both strings must be yyyy-MM-dd. The result is true only when today is strictly later, so
     * equal dates give false. An unparsable string throws ParseException.
     */
    @JvmStatic
    fun isAfterCutOff(todayDate: String, cutOffDate: String): Boolean {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val today = sdf.parse(todayDate)
        val cutOff = sdf.parse(cutOffDate)
        return today.compareTo(cutOff) > 0
    }

    /**
     * Months 0 to 9 get a leading zero, so month 3 gives "<year>-03" and month 11 gives
     * "<year>-11". A negative month is not padded.
     */
    @JvmStatic
    fun formatMonthYear(year: Int, month: Int): String {
        return if (month >= 0 && month < 10) {
            String.format("%s-0%s", year, month)
        } else {
            String.format("%s-%s", year, month)
        }
    }

    /**
     * The key is the subcenter id, an underscore, the year and the two-digit month, e.g.
     * "<id>_<year>03". buildReportKey produces the same string.
     */
    @JvmStatic
    fun buildUserReportKey(year: Int, month: Int): String {
        return if (month >= 0 && month < 10) {
            String.format("%s_%s0%s", ScreeningUtils.subcenter.id, year, month)
        } else {
            String.format("%s_%s%s", ScreeningUtils.subcenter.id, year, month)
        }
    }


    @JvmStatic
    fun buildReportKey(year: Int, month: Int): String {
        return if (month >= 0 && month < 10) {
            String.format("%s_%s0%s", ScreeningUtils.subcenter.id, year, month)
        } else {
            String.format("%s_%s%s", ScreeningUtils.subcenter.id, year, month)
        }
    }

    @JvmStatic
    fun todayDate(): String {
        return SimpleDateFormat("yyyy-MM-dd").format(Date())
    }

    @JvmStatic
    fun currentMonthNumber(): Int {
        val stringMonth = SimpleDateFormat("MM").format(Date())
        return stringMonth.toInt()
    }

    @JvmStatic
    fun currentYear(): String {
        return SimpleDateFormat("yyyy").format(Date())
    }

    /**
     * The selected first-of-month, e.g. "Y-3-1", is parsed leniently and compared with today as a
     * Joda Period. Only whole years and months are counted: 1 year 2 months 10 days gives 14. A
     * future month yields a negative value.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun monthsBetween(selectedYear: Int, selectedMonth: Int): Int {
        val selectedDate = "$selectedYear-$selectedMonth-1"
        val parser = SimpleDateFormat("yyyy-MM-dd")
        val selectedDateFormat = parser.parse(selectedDate)
        val selectedDateString = parser.format(selectedDateFormat)
        val today = Date()
        val todayDateString = parser.format(today)
        val period = org.joda.time.Period(
            org.joda.time.LocalDate.fromDateFields(selectedDateFormat), org.joda.time.LocalDate.fromDateFields(today)
        )
        return period.years * 12 + period.months
    }

    @JvmStatic
    fun daysInMonth(month: Int): Int {
        // The day is set to 1 before the month. Otherwise, on the 31st, moving to a shorter month
        // would roll into the next one. For example, month 1 returns 28 or 29 depending on the
        // current year.
        val cal: Calendar = Calendar.getInstance()
        // Calendar months are 0-based, so 0 is January; the current year is kept.
        cal[Calendar.DAY_OF_MONTH] = 1
        cal[Calendar.MONTH] = month
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    @JvmStatic
    fun currentMonthYear(): String {
        return android.text.format.DateFormat.format("yyyy-MM", Calendar.getInstance()).toString()
    }

    @JvmStatic
    fun todayDay(): Int {
        val stringDay = SimpleDateFormat("dd").format(Date())
        return stringDay.toInt()
    }

    /**
     * Lists years from 2019 through the current year inclusive, in ascending order, as strings.
     */
    @JvmStatic
    fun yearsSince2019(): ArrayList<String> {
        val yearArray = ArrayList<String>()
        for (year in 2019..Calendar.getInstance().get(Calendar.YEAR)) {
            yearArray.add(year.toString())
        }
        return yearArray
    }

    /**
     * An empty string returns 0. Whitespace or non-digits throw NumberFormatException.
     */
    @JvmStatic
    fun parseIntOrZero(str: String): Int {
        return if (str.isNotEmpty()) str.toInt() else 0
    }

    /**
     * Reads every subcenter_profile row with type_of_update 6 and decodes its "data" JSON. Each
     * row overwrites the cache, so the last row wins. A row with invalid JSON is logged and
     * skipped.
     */
    @JvmStatic
    fun loadSubcenterProfile(): IncentiveInfo? {
        val db = MainActivity.getInstance2().databaseHelper.getWritableDb()
        val cursor = db.rawQuery("select * from subcenter_profile s where s.type_of_update = 6", null)
        while (cursor.moveToNext()) {
            try {
                val obj = JSONObject(cursor.getString(cursor.getColumnIndex("data")))
                val info: IncentiveInfo? = GsonBuilder().create().fromJson(
                    obj.toString(), IncentiveInfo::class.java
                )
                cachedSubcenterProfile = info
            } catch (e: JSONException) {
                ErrorLogger("JSON Exception", e)
            }
        }
        if (!cursor.isClosed) {
            cursor.close()
        }
        return cachedSubcenterProfile
    }

    /**
     * Non-empty text gets a "%" appended, e.g. "45" gives "45%". Null or empty text gives "-".
     */
    @JvmStatic
    fun formatPercentBold(text: String?): String {
        return if (!TextUtils.isEmpty(text)) {
            val spannable = SpannableString(text)
            spannable.setSpan(
                StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length, 0
            )
            "$spannable%"
        } else {
            "-"
        }
    }

    /**
     * Null or empty text gives "-"; otherwise the same characters are returned.
     */
    @JvmStatic
    fun boldText(text: String?): String {
        return if (!TextUtils.isEmpty(text)) {
            val spannable = SpannableString(text)
            spannable.setSpan(
                StyleSpan(android.graphics.Typeface.BOLD), 0, spannable.length, 0
            )
            spannable.toString()
        } else {
            "-"
        }
    }

    /**
     * The activity must be non-null because of the !!. The dialog can be dismissed with back or an
     * outside tap.
     */
    @JvmStatic
    fun showIncentiveDialog(activity: FragmentActivity?) {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.cutsom_incentive_indicator_layout)
        dialog.show()
    }

    @JvmStatic
    fun showScreeningIncentiveDialog(activity: FragmentActivity?) {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.cutsom_screening_incentive_indicator_layout)
        dialog.show()
    }

    //Get Indicator Image
    @JvmStatic
    fun getIndicatorDrawable(colorCode: String?): Int {
        return when (colorCode) {
            "A" -> {
                R.drawable.amber_oval
            }
            "G" -> {
                R.drawable.green_oval
            }
            "O" -> {
                R.drawable.orange_oval
            }
            else -> {
                R.drawable.grey_incentive_oval
            }
        }
    }

    @JvmStatic
    fun currentMonthIndex(): Int {
        return Calendar.getInstance().get(Calendar.MONTH)
    }

    /**
     * The stored lastSyncTime is formatted as, e.g., "05 Mar <year>" in the default locale. A null
     * preference throws at the !!.
     */
    @JvmStatic
    fun lastSyncDate(): String {
        return SimpleDateFormat("dd MMM yyyy").format(
            SessionPrefs.getLongPreference(
                "lastSyncTime"
            )!!
        )
    }

    /**
     * Returns the shared list itself, so any change a caller makes is seen by every later caller.
     */
    @JvmStatic
    fun getMonthNames(): ArrayList<String> {
        return monthNames
    }

    /**
     * The month is 0-based and named in the default locale. Index 12 returns an empty string, and
     * values outside 0 to 12 throw.
     */
    @JvmStatic
    fun getMonthName(month: Int): String {
        return DateFormatSymbols().months[month]
    }
}
