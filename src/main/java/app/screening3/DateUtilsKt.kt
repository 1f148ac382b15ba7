@file:JvmName("DateUtilsKt")

package app.screening3

import app.util2.AppConstants
import logging.ErrorLogger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

fun parseDate(dateString: String, formatPattern: String): Date? {
    // A fixed English locale keeps month and day names parseable whatever the device language is.
    // Returns null on any parse failure.
    val format = SimpleDateFormat(formatPattern, Locale.ENGLISH)
    return try {
        format.parse(dateString)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun daysBetween(date1Str: Date, date2Str: Date): Long {
    return try {
        val differenceInMillis = date2Str.time - date1Str.time
        // toDays truncates toward zero, so 47 hours gives 1. The result is negative when date2 is
        // before date1.
        val differenceInDays = TimeUnit.MILLISECONDS.toDays(differenceInMillis)

        println("The difference between the two dates is $differenceInDays days.")
        differenceInDays
    } catch (e: Exception) {
        println("Error parsing dates: ${e.message}")
        0
    }
}

fun toDate(timestamp: Long?): Date? {
    return timestamp?.let { Date(it) }
}

@Throws(ParseException::class)
fun formatScreenedDate(screenedDate: Date): String {
    val item = getFinancialYearStartDate(screenedDate)
    return SimpleDateFormat("dd-MM-yyyy").format(item)
}

/**
 * Check if the screening is due
 * */
@Throws(ParseException::class)
fun isScreeningDue(screeningCompletedDate: Long, cancerOrHTDM: Int): Boolean {
    val mScreeningDueDate = getFinancialYearStartDate(toDate(screeningCompletedDate))
    // A due date of today gives 0, so the result is already true on that day.
    return getDaysOverdue(mScreeningDueDate) >= 0
}

/**
 * Get the screening due date for a completed screening: six months after it, or
 * 1 April of the next financial year if the six months stay within the same financial year.
 * */
@Throws(ParseException::class)
fun getFinancialYearStartDate(screeningCompletedDate: Date?): Date {
    val financialYearNew = getFinancialYear(screeningCompletedDate)
    val sixMonthsAddedScreenedDateCalendar = Calendar.getInstance()

    if (screeningCompletedDate != null)
        sixMonthsAddedScreenedDateCalendar.time = screeningCompletedDate

    sixMonthsAddedScreenedDateCalendar.add(Calendar.MONTH, 6)
    // add 6 month to check if the screening date is from current financial year or next financial year.
    val monthPeriod = getFinancialYear(sixMonthsAddedScreenedDateCalendar.time)
    // If the date six months on is still in the same financial year, the due date becomes 1 April
    // of the next one. For example, 10 May 2023 plus six months is 10 Nov 2023, still in
    // "2023-2024", so the result is 01-04-2024. From 15 Dec 2023 it is 15 Jun 2024, in
    // "2024-2025", so that date is kept.
    return if (financialYearNew.equals(monthPeriod, ignoreCase = true)) {
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        // Due date is 1 April, the start of the next financial year.
        val next6MonthDate =
            "01-04-" + financialYearNew.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
        println("financial year start date $next6MonthDate")
        sdf.parse(next6MonthDate)!!
    } else {
        // Due date will be 6 month from screening completed date in current financial year.
        sixMonthsAddedScreenedDateCalendar.time
    }
}

/**
 * Get the days from the screening due date to today.
 * Returns -1 if the due date is still ahead, otherwise the number of days since it.
 * */
@Throws(ParseException::class)
fun getDaysOverdue(mScreeningDueDate: Date?): Int {
    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
    // Formatting and then parsing with a day-only pattern drops the time of day, so the difference
    // counts whole calendar days.
    val today = simpleDateFormat.parse(simpleDateFormat.format(Date()))
    val dueDate: Date?
    dueDate = mScreeningDueDate?.let {
        simpleDateFormat.parse(simpleDateFormat.format(mScreeningDueDate))
    }
    val diff = dueDate?.let { TimeUnit.DAYS.convert(today.time - it.time, TimeUnit.MILLISECONDS) }
        ?.toInt()
    // diff is null when the due date is null, and !! then throws NullPointerException. A due date
    // of today gives 0, not -1.
    return if (diff!! < 0) -1 else diff
}

//Example Result: 2022-2023
fun getFinancialYear(screeningCompletedDate: Date?): String {

    val calendar = Calendar.getInstance()
    if (screeningCompletedDate != null) {
        calendar.time = screeningCompletedDate
    }

    // consider the financial year from April 1 to Mar 31;
    var year1 = calendar[Calendar.YEAR]
    var year2 = year1
    // Calendar.MONTH is zero-based, so +1 gives 1..12. From April on, the date belongs to
    // year..year+1, and before April to year-1..year. For example, February of 2023 gives
    // "2022-2023" and May of 2023 gives "2023-2024".
    if (calendar[Calendar.MONTH] + 1 >= 4) year2 = year1 + 1 else year1--
    return "$year1-$year2"
}

/** The earliest date the picker may show is `today - (maxAgeDays - 1)` days,
 * or the enrollment date if that is later.
 *
 * */
fun getMinDateForDatePicker(individualEnrollmentDate: String?): Date? {
    val calendar: Calendar = Calendar.getInstance()
    val maxAgeInDays: Int = AppConstants.maxAgeDays
    // Going back maxAgeDays - 1 days makes a window of maxAgeDays days including today. For
    // example, 30 gives 29 days back.
    calendar.add(Calendar.DAY_OF_YEAR, (maxAgeInDays - 1) * -1)
    var minDateForDatePicker: Date = calendar.time
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    // convert enrollment date string to date object
    var enrollmentDate: Date? = null
    if (individualEnrollmentDate != null) {
        try {
            // On a parse failure enrollmentDate stays null, so the age-based minimum is returned.
            enrollmentDate = sdf.parse(individualEnrollmentDate)
        } catch (e: ParseException) {
            ErrorLogger(
                "Parse Exception",
                ParseException(e.message, e.errorOffset)
            )
        }
    }
    // if enrollmentdate is not null then compare enrollmentdate with minDateForDatePicker. If enrollment date is greater then
    // assign enrollmentdate to minDateForDatePicker.
    if (enrollmentDate != null && minDateForDatePicker.before(enrollmentDate)) {
        minDateForDatePicker = enrollmentDate
    }
    return minDateForDatePicker
}
