/*
 * Computes financial-year bounds, which run from 1 April to 31 March, from the current date, and
 * shifts or tests dates against them. The start and end functions choose the year from the current
 * month. The shift functions move a given date by exactly one calendar year. isWithinFy tests a
 * date against both bounds.
 */
package app.util2

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

fun getCurrentFyEndDate(): Date {
    // In February 2024 the month is before April, so the year-end falls in 2024 (31 March 2024);
    // in May 2024 it falls in 2025.
    val currentYear =
        if (Calendar.getInstance()[Calendar.MONTH] < Calendar.APRIL) Calendar.getInstance()[Calendar.YEAR] else Calendar.getInstance()[Calendar.YEAR] + 1
    val lastApril = Calendar.getInstance()
    // The indexed set assigns year, March, day 31, hour 23 and minute 59, and the value 59 becomes
    // the seconds.
    lastApril[currentYear, Calendar.MARCH, 31, 23, 59] = 59
    lastApril.set(Calendar.MILLISECOND, 59)
    return lastApril.time
}

fun getCurrentFyStartDate(): Date {
    // In February 2024 the start is 1 April 2023; in May 2024 it is 1 April 2024.
    val currentYear =
        if (Calendar.getInstance()[Calendar.MONTH] < Calendar.APRIL) GregorianCalendar().get(Calendar.YEAR)-1 else GregorianCalendar().get(
            Calendar.YEAR
        )
    val lastApril = Calendar.getInstance()
    lastApril[currentYear, Calendar.APRIL, 1, 0, 0] = 0
    lastApril.set(Calendar.MILLISECOND, 0)
    return lastApril.time
}

fun getNextFyStartDate(currentFYStartDate: Date): Date {
    val nextFYStartDate=Calendar.getInstance()
    nextFYStartDate.time=currentFYStartDate
    nextFYStartDate.add(Calendar.YEAR, 1)
    return nextFYStartDate.time
}

fun getPreviousFyEndDate(currentFYEndDate: Date): Date {
    val previousFYEndDateDate=Calendar.getInstance()
    previousFYEndDateDate.time=currentFYEndDate
    previousFYEndDateDate.add(Calendar.YEAR, -1)
    return previousFYEndDateDate.time
}

fun getPreviousFyStartDate(currentFYStartDate: Date): Date {
    val previousFYStartDateDate= Calendar.getInstance()
    previousFYStartDateDate.time=currentFYStartDate
    previousFYStartDateDate.add(Calendar.YEAR, -1)
    return previousFYStartDateDate.time
}

fun isWithinFy(lastCBACDate:Date, currentFYStartDate:Date,currentFYEndDate:Date):Boolean {
    // Both bounds are inclusive, so a date equal to the start or the end counts as inside.
    return (lastCBACDate.after(currentFYStartDate) || lastCBACDate == currentFYStartDate) && (lastCBACDate.before(
        currentFYEndDate
    ) || lastCBACDate == currentFYEndDate)
}
