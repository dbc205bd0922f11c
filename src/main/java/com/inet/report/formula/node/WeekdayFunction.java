/*
 * Numbers a date's weekday from a chosen first day, shifting Calendar's Sunday-based count.
 */
package com.inet.report.formula.node;

import java.util.Calendar;
import java.util.Date;

/**
 * The day of the week of a date, counted from a chosen first day.
 */
final class WeekdayFunction {

    private WeekdayFunction() {
    }

    /**
     * Returns the day of the week.
     *
     * @param date the date
     * @param firstDayOfWeek the first day, 1 for Sunday to 7 for Saturday; null for Sunday
     * @return 1 for the first day to 7 for the last
     */
    static Integer weekday( Date date, Number firstDayOfWeek ) {
        Calendar c = Calendar.getInstance();
        c.setTime( date );
        int first = firstDayOfWeek == null || firstDayOfWeek.intValue() < 1 ? Calendar.SUNDAY : firstDayOfWeek.intValue();
        // Wednesday is 4 and Monday is 2, so (4 - 2 + 7) % 7 + 1 = 3; adding 7 keeps the dividend
        // positive.
        return Integer.valueOf( (c.get( Calendar.DAY_OF_WEEK ) - first + 7) % 7 + 1 );
    }
}
