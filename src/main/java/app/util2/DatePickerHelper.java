/*
 * Static helpers that open Android date dialogs bound to an EditText, plus formatting, age and
 * date-range utilities and a years/months duration dialog. Each show method captures today's date,
 * positions the picker on the given date or today, sets the selectable bounds and shows the
 * dialog; the matching private handler later may clamp the day, writes dd-MM-yyyy into the
 * EditText and fires the DateListener once before clearing it. All state is static and shared, so
 * a listener must be set before the user picks, and a newer dialog overwrites values an older one
 * still reads. The duration dialog reports through a SizeListener.
 */
package app.util2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.daldanex.ncd.anm.R;

import logging.ErrorLogger;

public class DatePickerHelper {
    /**
     * Receives the years and months from the duration dialog when its set button is pressed;
     * unlike the date listener it is never cleared, only replaced.
     */
    private static SizeListener numberListener;
    /**
     * One-shot: every date handler that accepts a pick calls it and then sets it back to null, so
     * it must be registered again before each dialog whose result is wanted.
     */
    private static DateListener dateListener;
    /**
     * Holds the dialog from the latest showDurationDialog call; the set and cancel buttons dismiss
     * whichever dialog this field holds when they are pressed.
     */
    private static Dialog numberPickerDialog;
    /**
     * Last date stored by the handlers that write it, starting at the instant the class loads. The
     * show methods return this field as it is when they are called; because show() does not block,
     * that is the previous selection, not the one the user is about to make.
     */
    private static Date selectedDate = new Date();
    /**
     * Initial picker position, copied from the given date or today by every show method;
     * onEndDatePicked also reads currentDay at pick time, so a later show call changes that
     * handler's limit.
     */
    private static int currentYear, currentMonth, currentDay;

    /**
     * Pending duration values, seeded by showDurationDialog and overwritten on every picker
     * scroll; onDurationSet reports whatever they hold.
     */
    private static int numberOfYears = 0, numberOfMonths = 0;

    public static Date showDateRangePicker(
            Activity activity, boolean listener, final EditText editText, Date c, Date minDate, Date maxDate) {

        final Locale loc = Locale.ENGLISH;
        // Sets the process-wide default locale to English, which affects every later
        // default-locale formatting in the app, not only this dialog.
        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        // These three hold today's values, read before c is applied; the handler compares the
        // picked date against them rather than against c.
        final int day = calendarDate.get(Calendar.DATE);
        final int month = calendarDate.get(Calendar.MONTH);
        final int year = calendarDate.get(Calendar.YEAR);
        // A null c leaves the Calendar, and so the picker's starting position, on today.
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        // Calendar months are zero-based, which is what DatePickerDialog expects for its initial
        // month.
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);


        // The lambda forwards the picked values (month zero-based) to onRangeDatePicked together
        // with today's fields and this same Calendar, whose time of day survives when the handler
        // overwrites only the date fields.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity, DatePickerDialog.THEME_HOLO_DARK, (datePicker, year1, month1, dayOfMonth) ->
                onRangeDatePicked(day, month, year, calendarDate, editText, datePicker, year1, month1, dayOfMonth), currentYear, currentMonth, currentDay);
        if (maxDate != null) {

            // Adds one second of slack above maxDate so the maxDate instant stays inside the
            // range.
            datePickerDialog.getDatePicker().setMaxDate(maxDate.getTime() + 1000);
        } else {
            // 1000 * 60 * 60 * 24 = 86,400,000 ms, so without a maxDate tomorrow is the last
            // selectable day.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + (1000 * 60 * 60 * 24));
        }
        if (minDate != null) {

            // Without a minDate the picker has no lower bound.
            datePickerDialog.getDatePicker().setMinDate(minDate.getTime());
        }
        datePickerDialog.show();
        // Returns the static field as it stands now; the user's choice arrives only through the
        // DateListener or through the field after the handler runs.
        return selectedDate;
    }

    public static Date showDatePickerToToday(
            Activity activity, boolean listener, Date maxDate, final EditText editText, Date c) {
        final Locale loc = Locale.ENGLISH;
        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        final int day = calendarDate.get(Calendar.DATE);
        final int month = calendarDate.get(Calendar.MONTH);
        final int year = calendarDate.get(Calendar.YEAR);
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);

        // This local Date, not the static field, is handed to onEndDatePicked and mutated there
        // when the pick is accepted, so the returned reference takes on the chosen date later; if
        // the pick is rejected it keeps the time of this call.
        final Date selectedDate = new Date();
        Locale.setDefault(loc);
        // The maxDate argument goes into the minDate position of onEndDatePicked, where it becomes
        // the earliest accepted date; the picker itself gets no minimum, so earlier dates are
        // rejected only after picking.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity,DatePickerDialog.THEME_HOLO_DARK, (datePicker, year1, monthOfYear, dayOfMonth) ->
                onEndDatePicked(day,month,year,maxDate,activity,editText,selectedDate,datePicker,year1,monthOfYear,dayOfMonth), currentYear, currentMonth, currentDay);

        // 86,400,000 ms is one day, so the picker allows dates up to tomorrow.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 86400000);
        datePickerDialog.show();

        return selectedDate;

    }

    /**
     * Formats as yyyy-MM-dd in the default time zone; a new SimpleDateFormat per call means no
     * formatter instance is shared between threads.
     */
    public static String formatApiDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        return sdf.format(date);
    }

    public static Date showDatePickerUntilNow(
            Activity activity, boolean listener, final EditText editText, Date c) {
        final Locale loc = Locale.ENGLISH;
        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        final int day = calendarDate.get(Calendar.DATE);
        final int month = calendarDate.get(Calendar.MONTH);
        final int year = calendarDate.get(Calendar.YEAR);
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);


        Locale.setDefault(loc);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity, DatePickerDialog.THEME_HOLO_DARK, (datePicker, year1, monthOfYear, dayOfMonth) ->
                onPastDatePicked(day,month,year,calendarDate,editText,datePicker,year1,monthOfYear,dayOfMonth), currentYear, currentMonth, currentDay);


        // The upper bound is the current instant, so no future day can be chosen; there is no
        // lower bound.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance(loc).getTimeInMillis());
        datePickerDialog.show();
        return selectedDate;

    }

    public static Date showDatePickerLastYears(
            final Activity activity, final EditText editText, Date c, final int years) {
        Locale loc = Locale.ENGLISH;
        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        final int day = calendarDate.get(Calendar.DATE);
        final int month = calendarDate.get(Calendar.MONTH);
        final int year = calendarDate.get(Calendar.YEAR);
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity, DatePickerDialog.THEME_HOLO_DARK, (datePicker, year1, monthOfYear, dayOfMonth) ->
                onPastYearsDatePicked(day,month,year,calendarDate,editText,datePicker,year1,monthOfYear,dayOfMonth), currentYear, currentMonth, currentDay);

         // One Calendar is reused: the maximum must be set from it before the year subtraction
         // below moves the same object back.
         Calendar beforeYears = Calendar.getInstance();
        beforeYears.setTime(new Date());
        datePickerDialog.getDatePicker().setMaxDate(beforeYears.getTimeInMillis());
        beforeYears.add(Calendar.YEAR, -years);
        // Example: with years = 18 the minimum is 18 years before now minus one second, so the
        // boundary instant itself stays inside the range; years = 0 leaves only today.
        beforeYears.setTimeInMillis(beforeYears.getTimeInMillis() - 1000);
        datePickerDialog.getDatePicker().setMinDate(beforeYears.getTimeInMillis());
        datePickerDialog.show();
        return selectedDate;

    }

 public static Date showFutureDatePicker(
            Activity activity,
            boolean listener,
            final EditText editText,
            Date c
    ) {

        final Locale loc = Locale.ENGLISH;
        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        final int day = calendarDate.get(Calendar.DATE);
        final int month = calendarDate.get(Calendar.MONTH);
        final int year = calendarDate.get(Calendar.YEAR);
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);


        Locale.setDefault(loc);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity, DatePickerDialog.THEME_HOLO_DARK, (datePicker, year1, monthOfYear, dayOfMonth) ->
                onFutureDatePicked(day,month,year,calendarDate,editText,datePicker,year1,monthOfYear,dayOfMonth), currentYear, currentMonth, currentDay);

        // One second below now, so today stays selectable while earlier days do not.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        // about two years in milliseconds
        long twoYear = 63113852000L;
        // 63,113,852,000 ms divided by 86,400,000 ms per day is about 730.5 days past now.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + twoYear);
        datePickerDialog.show();
        return selectedDate;

    }

    public static Date showEndDatePicker(
            final Activity activity, final EditText editText, Date c, final Date minDate) {
        final Locale loc = Locale.ENGLISH;
        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        final int day = calendarDate.get(Calendar.DATE);
        final int month = calendarDate.get(Calendar.MONTH);
        final int year = calendarDate.get(Calendar.YEAR);
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);


        Locale.setDefault(loc);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity, DatePickerDialog.THEME_HOLO_DARK, (datePicker, year1, monthOfYear, dayOfMonth) ->
                onMinDatePicked(day,month,year,calendarDate,editText,datePicker,year1,monthOfYear,dayOfMonth), currentYear, currentMonth, currentDay);


        if (minDate != null) {
            // calendarDate is the same object the handler later fills, so setting it to minDate
            // here also makes minDate's time of day the time stored with the picked date.
            calendarDate.setTime(minDate);
            datePickerDialog.getDatePicker().setMinDate(calendarDate.getTimeInMillis());
        }
        // Upper bound is one day past whichever is later, now or calendarDate; without a minDate
        // calendarDate still holds c or today, so a future c sets the limit instead.
        if (System.currentTimeMillis() < calendarDate.getTimeInMillis()) {
            datePickerDialog.getDatePicker().setMaxDate((calendarDate.getTimeInMillis() + 86400000));
        } else {
            datePickerDialog.getDatePicker().setMaxDate((System.currentTimeMillis() + 86400000));
        }
        datePickerDialog.show();

        return selectedDate;

    }
    public static Date showDatePickerWithMin(
            Activity activity,
            final EditText editText,
            Date c, Date... minDate
    ) {
        final Locale loc = Locale.ENGLISH;

        Locale.setDefault(loc);
        final Calendar calendarDate = Calendar.getInstance(loc);
        // No today values are captured here because onDatePicked applies no clamping.
        if (c != null) {
            calendarDate.setTime(c);
        }
        currentYear = calendarDate.get(Calendar.YEAR);
        currentMonth = calendarDate.get(Calendar.MONTH);
        currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);

        Locale.setDefault(loc);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                activity, DatePickerDialog.THEME_HOLO_DARK, (datePicker, year, monthOfYear, dayOfMonth) ->
                onDatePicked(calendarDate,editText,datePicker,year,monthOfYear,dayOfMonth), currentYear, currentMonth, currentDay);

        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // Only the first vararg is used; later arguments are ignored, and passing none leaves the
        // picker without a lower bound.
        if (minDate.length>0)
        datePickerDialog.getDatePicker().setMinDate(minDate[0].getTime());
        datePickerDialog.show();
        return selectedDate;
    }



    private static void onRangeDatePicked(int day,int month,int year,Calendar calendarDate, EditText editText, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        int current_month = month1 + 1;
        String mont = String.valueOf(current_month);
        String dy = String.valueOf(dayOfMonth);
        // Clamp example: today is day 10 of month index 5; picking day 15 of month 5 or of month 7
        // in the same year gives day 10 because the month test is >=, while a day 15 in an earlier
        // year is kept.
        if ((dayOfMonth > day && (month1 >= month && year1 >= year))) {
            dayOfMonth = day;
        }
        if ((dayOfMonth / 10) != 0) {
            dy = String.valueOf(dayOfMonth);
        }
        // Only year, month and day change; hour, minute and second stay as the dialog's Calendar
        // held them.
        calendarDate.set(year1, month1, dayOfMonth);
        // Replacing the static field makes this date the value the next show call returns.
        selectedDate = calendarDate.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        editText.setText(sdf.format(selectedDate));
        editText.clearFocus();

        // The listener runs before it is cleared, so a listener that registers a new one from
        // inside onDate has it removed at once.
        notifyDateListener(selectedDate);
        DatePickerHelper.clearDateListener();

    }


    private static void onEndDatePicked(int day,int month,int year,Date minDate, Activity activity,EditText editText,Date selectedDate, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        int current_month = month1 + 1;
        String mont = String.valueOf(current_month);
        String dy = String.valueOf(dayOfMonth);
        // Pads one-digit months: month1 = 2 gives current_month 3 and "03", while 12 stays "12".
        if ((current_month / 10) == 0) {
            mont = "0" + current_month;
        }
        // The day is lowered only when it exceeds both currentDay (the picker's initial day from
        // the latest show call) and today's day, and it is then set to currentDay.
        if ((dayOfMonth > currentDay && dayOfMonth > day && (month1 >= month && year1 >= year))) {
            dayOfMonth = currentDay;
        }
        if ((dayOfMonth / 10) == 0) {
            dy = "0" + dayOfMonth;
        }
        if (minDate != null && !TextUtils.isEmpty(minDate.toString())) {
            final Locale loc = Locale.ENGLISH;
            String minDateString = new SimpleDateFormat("yyyyMMdd", loc).format(minDate);
            // year1 + mont + dy concatenates as text because mont is a String; month1 = 0 and day
            // 3 give year1 followed by "0103". With a four-digit year both sides are eight digits,
            // so compareTo orders them as dates.
            String setDate = year1 + mont + dy;
            // An earlier date is rejected: toast, field cleared, no listener call, and the
            // listener stays registered for the next attempt.
            if (setDate.compareTo(minDateString) < 0) {
                Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.start_date_cannot_be_greater_than_end_date), Toast.LENGTH_SHORT).show();
                editText.setText("");
                editText.clearFocus();
                return;
            } else {
                // The hand-built dd-MM-yyyy text matches the other handlers' formatter output for
                // four-digit years.
                editText.setText(String.format(loc, "%s-%s-%d", dy, mont, year1));
                editText.clearFocus();
                // Date.setYear takes the year minus 1900. This Date is the caller's object; the
                // parameter shadows the static selectedDate, which this handler leaves unchanged.
                selectedDate.setYear(year1 - 1900);
                selectedDate.setMonth(month1);
                selectedDate.setDate(dayOfMonth);

                notifyDateListener(selectedDate);
                DatePickerHelper.clearDateListener();

            }
        } else {
            // With no lower bound at all, the pick is refused and the user is asked for the start
            // date first.
            Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.please_select_the_start_date), Toast.LENGTH_SHORT).show();
            editText.setText("");
            editText.clearFocus();
            return;
        }
    }

    private static void onPastDatePicked(int day,int month,int year,Calendar calendarDate, EditText editText, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        int current_month = month1 + 1;
        String mont = String.valueOf(current_month);
        String dy = String.valueOf(dayOfMonth);
        if ((current_month / 10) == 0) {
            mont = "0" + current_month;
        }
        // Same clamp rule as onRangeDatePicked: a day past today's day in the current or a later
        // month of the current or a later year becomes today's day.
        if ((dayOfMonth > day && (month1 >= month && year1 >= year))) {
            dayOfMonth = day;
        }
        if ((dayOfMonth / 10) != 0) {
            dy = String.valueOf(dayOfMonth);
        }
        calendarDate.set(year1, month1, dayOfMonth);
        selectedDate = calendarDate.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        editText.setText(sdf.format(selectedDate));
        editText.clearFocus();

        notifyDateListener(selectedDate);
        DatePickerHelper.clearDateListener();
    }
    private static void onPastYearsDatePicked(int day,int month,int year,Calendar calendarDate, EditText editText, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        int current_month = month1 + 1;
        String mont = String.valueOf(current_month);
        String dy = String.valueOf(dayOfMonth);
        if ((current_month / 10) == 0) {
            mont = "0" + current_month;
        }
        // Same clamp as onPastDatePicked, which together with the picker's bounds keeps the stored
        // day from passing today's day number.
        if ((dayOfMonth > day && (month1 >= month && year1 >= year))) {
            dayOfMonth = day;
        }
        if ((dayOfMonth / 10) != 0) {
            dy = String.valueOf(dayOfMonth);
        }
        calendarDate.set(year1, month1, dayOfMonth);
        selectedDate = calendarDate.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        editText.setText(sdf.format(selectedDate));
        editText.clearFocus();
        notifyDateListener(selectedDate);
        DatePickerHelper.clearDateListener();
    }

    private static void onFutureDatePicked(int day,int month,int year,Calendar calendarDate, EditText editText, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        int current_month = month1 + 1;
        String mont = String.valueOf(current_month);
        String dy = String.valueOf(dayOfMonth);
        if ((current_month / 10) == 0) {
            mont = "0" + current_month;
        }
        // Raises rather than lowers: with today at day 20 of month index 3, picking day 5 of month
        // 3 in the same year gives 20, as does day 20 of month 1, while day 25 of month 1 is kept
        // because 25 > 20.
        if ((dayOfMonth <= day && (month1 <= month && year1 <= year))) {
            dayOfMonth = day;
        }
        if ((dayOfMonth / 10) != 0) {
            dy = String.valueOf(dayOfMonth);
        }
        calendarDate.set(year1, month1, dayOfMonth);
        selectedDate = calendarDate.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        editText.setText(sdf.format(selectedDate));
        editText.clearFocus();

        notifyDateListener(selectedDate);
        DatePickerHelper.clearDateListener();
    }

    private static void onMinDatePicked(int day,int month,int year,Calendar calendar, EditText editText, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        int current_month = month1 + 1;
        String mont = String.valueOf(current_month);
        if ((current_month / 10) == 0) {
            mont = "0" + current_month;
        }
        if ((dayOfMonth / 10) != 0) {
            mont = String.valueOf(dayOfMonth);
        }
        // No clamping; the calendar carries the time of day of minDate, c or today from
        // showEndDatePicker.
        calendar.set(year1, month1, dayOfMonth);
        selectedDate = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        editText.setText(sdf.format(selectedDate));
        editText.clearFocus();

        notifyDateListener(selectedDate);
        DatePickerHelper.clearDateListener();
    }
    /**
     * Handler for showDatePickerWithMin: stores the picked day unchanged, writes it as dd-MM-yyyy
     * and fires the one-shot listener.
     */
    private static void onDatePicked(Calendar calendar,EditText editText, DatePicker datePicker, int year1, int month1, int dayOfMonth) {
        calendar.set(year1, month1, dayOfMonth);
        selectedDate = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        editText.setText(sdf.format(selectedDate));
        editText.clearFocus();
        notifyDateListener(selectedDate);
        DatePickerHelper.clearDateListener();
    }

    /**
     * Describes how long ago the date was in the largest non-zero unit only: whole years, else
     * months, else days, each followed by a space, or "0 Yrs" for today; null gives an empty
     * string.
     */
    public static String formatElapsed(Date selectedDate) {
        if (selectedDate == null) {
            return "";
        }

        final Locale locale = Locale.ENGLISH;

        Calendar cal = Calendar.getInstance(locale);
        cal.setTime(selectedDate);
        // Here dobCal holds now and cal holds the given date.
        Calendar dobCal = Calendar.getInstance(locale);
        int age = dobCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        int months = 0;
        int days = 0;

        // Drops one year when this year's anniversary of the date is still ahead, but only while
        // age > 0.
        if ((dobCal.get(Calendar.MONTH) < cal.get(Calendar.MONTH) && age > 0) ||
                (dobCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                        dobCal.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH) && age > 0)) {
            age--;
        }
        // A date in a later year keeps a negative count, giving for example "-1 Yrs ".
        String ago = age + " Yrs ";

        if (age == 0) {
            // At age 0 the years differ by 0 or 1, so the year term adds 0 or 12. Example: date at
            // month index 10, day 15 of last year, now month index 2, day 10: age 1 drops to 0,
            // months = 12 + 2 - 10 = 4, and 10 < 15 lowers it to 3, giving "3 Months ".
            months = (dobCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR)) * 12
                    + dobCal.get(Calendar.MONTH) - cal.get(Calendar.MONTH);

            if (dobCal.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH)) {
                months--;
            }
            ago = months + " Months ";
        }

        // days are only shown when neither years nor months are set
        if (age == 0 && months == 0) {
            days = dobCal.get(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH);
            if (days < 0) {
                // Adds the length of the given date's month. Example: date at month index 4, day
                // 20, now month index 5, day 5 of the same year: months 1 drops to 0, days = 5 -
                // 20 = -15, plus 31 gives "16 Days ".
                days += cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            ago = days + " Days ";
        }

        if (age == 0 && months == 0 && days == 0) {
            ago = "0 Yrs";
        }

        return ago;
    }

    public static Integer getAgeYears(Date selectedDate) {
        // A null date returns 0, the same as a date in the current year.
        if (selectedDate == null) {
            return 0;
        }

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTime(selectedDate);
        Calendar dobCal = Calendar.getInstance();
        int age = dobCal.get(Calendar.YEAR) - cal.get(Calendar.YEAR);

        // The month check matches the check in formatElapsed.
        if ((age != 0 && (dobCal.get(Calendar.MONTH) < cal.get(Calendar.MONTH))) ||
                (age != 0 && dobCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                        dobCal.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))) {

            // Example: a date 30 years back in month index 8, with now in month index 3, gives 30
            // - 1 = 29. The test is age != 0 here, unlike the age > 0 in formatElapsed.
            age--;

        }

        return age;
    }

    /**
     * Reports the tracked values, which reflect picker scrolls or else the arguments of
     * showDurationDialog, then dismisses the dialog.
     */
    private static void onDurationSet(View v) {
        notifyNumberListener(numberOfYears, numberOfMonths);
        numberPickerDialog.dismiss();
    }
    private static void onDurationCancel(View v) {
        numberPickerDialog.dismiss();
    }

    /**
     * Called by the month NumberPicker on every value change, including each step of a scroll.
     */
    private static void onMonthChanged(NumberPicker picker, int oldVal, int newVal) {
        numberOfMonths = newVal;
    }
    private static void onYearChanged(NumberPicker picker, int oldVal, int newVal) {
        numberOfYears = newVal;
    }

    private static void notifyNumberListener(int years, int months) {
        // No-op when no SizeListener is registered.
        if (null != numberListener) {
            numberListener.onSizeSet(years, months);
        }
    }

    private static void notifyDateListener(Date selectedDate) {
        // No-op when no listener is registered, which is the case after any accepted pick until
        // setDateListener is called again.
        if (null != dateListener) {
            dateListener.onDate(selectedDate);
        }
    }
    /**
     * Replaces any previous listener; call it before the user picks, since an accepted pick clears
     * it.
     */
    public static void setDateListener(DateListener listener) {
        dateListener = listener;
    }
    public static void clearDateListener() {
        dateListener = null;
    }
    public static void setNumberListener(SizeListener listener) {
        numberListener = listener;
    }


    public static void showDurationDialog(Activity activity, int years, int months) {
        // Seeding the fields means pressing set without scrolling reports the passed values
        // exactly as given.
        numberOfYears = years;
        numberOfMonths = months;
        numberPickerDialog = new Dialog(activity);

        Window window = numberPickerDialog.getWindow();
        // Window.setLayout takes pixels, so the dialog is 600 by 220 px on every screen density.
        window.setLayout(600, 220);
        numberPickerDialog.setContentView(R.layout.view_number_dialog);
        NumberPicker yearPicker = numberPickerDialog.findViewById(R.id.yearPicker);
        // The range is set before the value so the initial value is judged against this range;
        // years run 0 to 35 and months 0 to 11.
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(35);
        yearPicker.setValue(years);
        // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner text field from taking focus, so values
        // change only by scrolling, not by typing.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        yearPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onYearChanged(picker, oldVal, newVal));

        NumberPicker monthPicker = numberPickerDialog.findViewById(R.id.monthPicker);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setValue(months);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> onMonthChanged(picker, oldVal, newVal));
        // The layout must contain these ids; otherwise findViewById returns null and the next call
        // throws.
        Button cancel = numberPickerDialog.findViewById(R.id.numberpicker_cancel);
        cancel.setOnClickListener(v -> onDurationCancel(v));
        Button set = numberPickerDialog.findViewById(R.id.numberpicker_set);
        set.setOnClickListener(v -> onDurationSet(v));

        numberPickerDialog.setTitle("Duration");
        numberPickerDialog.show();
        SessionPrefs.hideKeyboard();

    }
    /**
     * Example: (1, 3) gives "1 Year, 3 Months", (2, 0) gives "2 Years", and zero or negative
     * counts are left out, so (0, 0) gives an empty string.
     */
    public static String formatDuration(int numberOfYears, int numberOfMonths) {
        StringBuilder duration = new StringBuilder();
        boolean hasYears = false;
        if (numberOfYears > 0) {
            hasYears = true;
            if (numberOfYears > 1) {
                duration.append(numberOfYears).append(" Years");
            } else {
                duration.append(numberOfYears).append(" Year");
            }
        }
        if (numberOfMonths > 0) {
            if (hasYears) {
                duration.append(", ");
            }
            if (numberOfMonths > 1) {
                duration.append(numberOfMonths).append(" Months");
            } else {
                duration.append(numberOfMonths).append(" Month");
            }
        }
       return duration.toString();
    }
    /**
     * Maps a DateRange value to start_date and end_date in yyyy-MM-dd. The checks are separate
     * ifs, each clearing the map before filling it, so only one range is left; an unmatched value
     * returns an empty map.
     */
    public static Map<String, String> getDateRangeParams(int selectedDate) {
        final Locale locale = Locale.ENGLISH;
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
        final Map<String, String> eventParams = new HashMap<>();

        if (AppConstants.DateRange.THISWEEK.getValue() == selectedDate) {
            Calendar calendar = Calendar.getInstance(locale);
            // Moves to Monday of the current week (weeks start on Monday, so a Sunday keeps the
            // Monday before it), and the end is six days later.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            eventParams.put("start_date", sdf.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 6);
            eventParams.put("end_date", sdf.format(calendar.getTime()));
        } if(AppConstants.DateRange.LASTWEEK.getValue() == selectedDate) {
            eventParams.clear();
            Calendar calendar = Calendar.getInstance(locale);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            // Lowers WEEK_OF_MONTH by one from the computed Monday; the lenient Calendar carries a
            // week 0 into the previous month, so the start is the Monday seven days earlier.
            calendar.set(Calendar.WEEK_OF_MONTH, calendar.get(Calendar.WEEK_OF_MONTH) - 1);
            eventParams.put("start_date", sdf.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 6);
            eventParams.put("end_date", sdf.format(calendar.getTime()));
        }  if(AppConstants.DateRange.NEXTWEEK.getValue() == selectedDate) {
            eventParams.clear();
            Calendar calendar = Calendar.getInstance(locale);
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, 2);
            // Same as last week but one week later; a week past the month's end rolls into the
            // next month.
            calendar.set(Calendar.WEEK_OF_MONTH, calendar.get(Calendar.WEEK_OF_MONTH) + 1);
            eventParams.put("start_date", sdf.format(calendar.getTime()));
            calendar.add(Calendar.DATE, 6);
            eventParams.put("end_date", sdf.format(calendar.getTime()));
        } if (AppConstants.DateRange.THISMONTH.getValue() == selectedDate) {
            eventParams.clear();

            Calendar calendar = Calendar.getInstance(locale);

            // Read before moving to day 1, from the current month; in a 30-day month the end is
            // day 1 plus 29, day 30.
            int numDaysInMonth = calendar.getActualMaximum(Calendar.DATE);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            eventParams.put("start_date", sdf.format(calendar.getTime()));

            calendar.add(Calendar.DATE, numDaysInMonth - 1);
            eventParams.put("end_date", sdf.format(calendar.getTime()));
        } if (AppConstants.DateRange.MISSED.getValue() == selectedDate) {
            eventParams.clear();

            Calendar calendar = Calendar.getInstance(locale);
            eventParams.put("end_date", sdf.format(calendar.getTime()));
            // The end is today and the start 30 days earlier.
            calendar.add(Calendar.DATE, -30);
            eventParams.put("start_date", sdf.format(calendar.getTime()));
        } if (AppConstants.DateRange.TODAY.getValue() == selectedDate) {
            eventParams.clear();
            Calendar calendar = Calendar.getInstance(locale);
            eventParams.put("start_date", sdf.format(calendar.getTime()));

            eventParams.put("end_date", sdf.format(calendar.getTime()));
        } if (AppConstants.DateRange.LAST12MONTHS.getValue() == selectedDate) {
            eventParams.clear();
            Calendar calendar = Calendar.getInstance(locale);

            eventParams.put("end_date", sdf.format(calendar.getTime()));

            // Calendar.add keeps the day of month and clamps it when last year's month is shorter.
            calendar.add(Calendar.YEAR, -1);
            eventParams.put("start_date", sdf.format(calendar.getTime()));
        }

        return eventParams;
    }
    public static String convertDateToApi(String date) {
        String formattedDate= date;
        // Only strings shaped like dd-MM-yyyy are converted; null and any other shape are returned
        // unchanged.
        if (date != null && date.matches("\\d{2}-\\d{2}-\\d{4}")) {
            SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            try {
               // The parser is lenient by default, so out-of-range digits such as a day of 32 roll
               // into the next month instead of failing.
               formattedDate = outputFormat.format(inputFormat.parse(date));
            } catch (ParseException ex) {
                    // On a ParseException an ErrorLogger is built with the exception and the
                    // original string is returned.
                    new ErrorLogger("Parse Exception", ex);
            }
        }
        return formattedDate;
    }




}
