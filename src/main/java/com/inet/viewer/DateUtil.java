package com.inet.viewer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import com.inet.viewer.messages.Messages;

/**
 * Utility methods to support date handling
 */
public class DateUtil {

    /**
     * A local date format may not use four digits for the year (like 98 instead of
     * 1998 for English). This extends a two digit year pattern to four digits.
     *
     * @param fmt
     *            the date format to fix
     */
    public static void fixYearPattern(DateFormat fmt) {
        // Only a SimpleDateFormat exposes a pattern; any other format is left unchanged.
        if (fmt instanceof SimpleDateFormat) {
            String pat = ((SimpleDateFormat) fmt).toPattern();
            // check whether four digits pattern is there
            if (pat.indexOf("yyyy") == -1) {
                int idx = pat.indexOf("yy");
                if (idx != -1) {
                    // Doubles the first "yy", so "M/d/yy" becomes "M/d/yyyy"; a pattern with no
                    // "yy" or already holding "yyyy" stays as it is.
                    pat = pat.substring(0, idx) + "yy" + pat.substring(idx);
                    ((SimpleDateFormat) fmt).applyPattern(pat);
                }
            }
        }
    }

    /**
     * Returns an array with week numbers for the given year.
     * The count is the week number of the 31st of December, or 52 if that
     * day already belongs to the first week of the next year.
     *
     * @param year
     *            the year to create week numbers for
     * @return non-null Integer[], each values is of type Integer
     */
    static Integer[] weeksOfYear(int year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        int c = cal.get(Calendar.WEEK_OF_YEAR);
        // 31 December reports week 1 when it lies in the first week of the next year; the count
        // falls back to 52 then.
        if (c == 1)
            c = 52;
        Integer[] r = new Integer[c];
        for (int i = 1; i <= c; i++) {
            r[i - 1] = new Integer(i);
        }
        return r;
    }

    /**
     * Returns an array with decremented years, the first
     * item will be the current year.
     *
     * @param years
     *            the length of the array and the number of years going back
     * @return non-null Integer[], length == years, each values is of type Integer
     */
    static Integer[] yearsBack(int years) {
        // A negative count throws NegativeArraySizeException; zero gives an empty array.
        Integer[] r = new Integer[years];
        Calendar cal = Calendar.getInstance();
        int c = cal.get(Calendar.YEAR);
        for (int i = 0; i < years; i++) {
            r[i] = new Integer(c - i);
        }
        return r;
    }

    /**
     * Builds seven ranges in this order: year to date, this year, last year, this month, last
     * month, this week, last week. Each starts at midnight. When isDate is 9 the end is the last
     * day of the period, inclusive; otherwise it is the start of the next period, exclusive.
     */
    static Vector buildDateRanges(int isDate) {
        Calendar cal = Calendar.getInstance();
        Vector range = new Vector();
        long origDate = cal.getTimeInMillis();
        int year;
        Date from, to;
        //
        // This year
        //
        year = cal.get(Calendar.DAY_OF_YEAR);
        // Year to date ends at the current instant, time of day included.
        to = cal.getTime();
        //    clear time to get the start of the day
        clearTime(cal);
        cal.set(Calendar.DAY_OF_YEAR, 1);
        from = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.YearToDate"),
            from, to, isDate));
        // Starting again from 1 January, one year later is 1 January of the next year, or 31
        // December of this year when isDate is 9.
        cal.setTime(from);
        cal.add(Calendar.YEAR, 1);
        if (isDate == 9)
            cal.add(Calendar.DAY_OF_YEAR, -1);
        to = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.ThisYear"),
            from, to, isDate));
        // Last year
        cal.setTime(from);
        cal.add(Calendar.YEAR, -1);
        from = cal.getTime();
        cal.add(Calendar.YEAR, 1);
        if (isDate == 9)
            cal.add(Calendar.DAY_OF_YEAR, -1);
        to = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.LastYear"),
            from, to, isDate));

        // Restores today, because the year ranges left the calendar on a 1 January.
        cal.setTimeInMillis(origDate);
        //
        // This month
        //
        clearTime(cal);
        cal.set(Calendar.DAY_OF_YEAR, year);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        from = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        if (isDate == 9)
            cal.add(Calendar.DAY_OF_YEAR, -1);
        to = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.ThisMonth"),
            from, to, isDate));
        // Last month
        cal.setTime(from);    // values are still cleared
        // Last month runs from the first of the previous month to the first of this month, or to
        // the previous month's last day when isDate is 9.
        cal.add(Calendar.MONTH, -1);
        from = cal.getTime();
        cal.add(Calendar.MONTH, 1);
        if (isDate == 9)
            cal.add(Calendar.DAY_OF_YEAR, -1);
        to = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.LastMonth"),
            from, to, isDate));
        //
        // This week
        //
        cal.setTimeInMillis(origDate);
        clearTime(cal);
        // Moves back to the locale's first day of this week: with weeks starting Monday, a
        // Thursday becomes the Monday before it.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        from = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, 7);
        if (isDate == 9)
            cal.add(Calendar.DAY_OF_YEAR, -1);
        to = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.ThisWeek"),
            from, to, isDate));
        // Last week
        cal.setTime(from);    // values are still cleared
        // Going back one week and then forward 7 days makes the start of this week the exclusive
        // end of last week.
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        from = cal.getTime();
        cal.add(Calendar.DAY_OF_YEAR, +7);
        if (isDate == 9)
            cal.add(Calendar.DAY_OF_YEAR, -1);
        to = cal.getTime();
        range.add(createRange(Messages.getMsg("prompt.LastWeek"),
            from, to, isDate));
        cal.setTimeInMillis(origDate);
        return range;
    }

    /**
     * Creates a date time interval using the given values for from and to.
     *
     * @param descr
     *            a description for this interval, may be null
     * @param from
     *            the lower bound
     * @param to
     *            the upper bound
     * @param isDate
     *            the type of date+time to use
     * @return an Interval using the given values
     */
    static Interval createRange(String descr, Date from, Date to, int isDate) {
        Interval r = new Interval(isDate);
        if (descr != null)
            r.setDescription(descr);
        // The upper bound is inclusive only for isDate 9, which matches the callers that subtract
        // a day in that case. The lower bound is always inclusive.
        r.setToInclusive(isDate == 9);
        r.setFromInclusive(true);
        r.setBalanced(true);
        Calendar fcal = Calendar.getInstance();
        fcal.setTime(from);
        Calendar tcal = Calendar.getInstance();
        tcal.setTime(to);
        r.setFrom(new TypedValue(fcal, null, isDate));
        r.setTo(new TypedValue(tcal, null, isDate));
        return r;
    }

    /**
     * Clears the time of the given calendar, resetting the hour, minute, second and millisecond to
     * zero.
     *
     * @param calendar
     *            the calender to clear the time for, not null
     */
    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY is used rather than HOUR, so afternoon times also reset to midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
