/*
 * Formats Date values as group captions by first moving each value back onto its period boundary
 * in one shared Calendar, then printing it with a cached DateFormat. There are three public entry
 * points: formatField takes a report field, formatValue takes a raw value type, and formatWithType
 * takes a cell style or cell format. Each builds its own formatter on demand and stores it in the
 * one shared formatter field. Each keeps its own cache key and clears the other entry points' keys
 * when it rebuilds, so their next call rebuilds too. Period codes 0 to 7 carry a date part and 8
 * to 11 only a time.
 */
package com.inet.report.rows;

import com.inet.report.ReportField;
import com.inet.report.biff.CellFormatDateFormat;
import com.inet.report.biff.CellStyleDateFormat;
import com.inet.report.biff.FormatFactory;
import com.inet.report.format.FormatProperties;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.Styled;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A helper for formatting field values that are Date objects.
 */
public class DateValueFormatter
{
    /**
     * Shared by all three entry points; which one built it is tracked only through the last* key
     * fields below.
     */
    private DateFormat formatter;

    /**
     * Mutable working calendar for truncation; each truncation starts with setTime, so no state
     * from an earlier call leaks into the result.
     */
    private final Calendar calendar;

    /**
     * Starts at -1, which is not a period code, so the first formatField or formatValue call
     * always builds a formatter.
     */
    private int lastPeriod = -1;

    private String lastFieldName;

    /**
     * Integer.MIN_VALUE is the "no value type cached" marker that formatField and formatWithType
     * write to force formatValue to rebuild.
     */
    private int lastValueType = Integer.MIN_VALUE;

    private boolean lastIsDate;

    /**
     * Null means no style is cached; formatWithType compares with equals, and a non-null style
     * never equals null.
     */
    private Styled lastFormatType;

    private final FormatProperties settings;

    public DateValueFormatter( FormatProperties settings )
    {
        // The calendar uses the settings' time zone and locale, matching the time zone
        // configureFormat later sets on every formatter.
        calendar = Calendar.getInstance( settings.getTimeZone(), settings.getLocale() );
        int firstDayOfWeek = settings.getFirstDayOfWeek();
        // Only the Calendar day constants 1 (Sunday) to 7 (Saturday) are applied; any other value
        // keeps the locale's default first day.
        if( firstDayOfWeek > 0 && firstDayOfWeek <= 7 )
        {
            calendar.setFirstDayOfWeek( firstDayOfWeek );
        }
        // With one minimal day, week 1 of the year is the week holding January 1; this decides
        // WEEK_OF_YEAR in the two-week truncation.
        calendar.setMinimalDaysInFirstWeek( 1 );
        this.settings = settings;
    }

    /**
     * Format date value according specified grouping.
     * 
     * @param field The grouped field
     * @param period The date period
     * @param value the value to format
     * @return the formatted value, or null if the value is null
     */
    public String formatField( ReportField field, int period, Date value )
    {
        // The field is checked before the value, so a null field throws even when the value is
        // null.
        if( field == null )
        {
            throw new IllegalArgumentException( "Parameter 'field' is null" );
        }
        if( value == null )
        {
            return null;
        }
        // The cache key here is period plus field name; a rebuild clears the value-type and style
        // keys so formatValue and formatWithType rebuild on their next call.
        if( period != lastPeriod || !field.getName().equals( lastFieldName ) )
        {
            lastPeriod = period;
            lastFieldName = field.getName();
            formatter = createPeriodFormat( period, field.getValueType() );
            lastFormatType = null;
            lastValueType = Integer.MIN_VALUE;
        }
        Date start = adjustDate( period, value );
        // Because the date is truncated first, every value in one period prints the same text. For
        // example, with period 5, any day in months 6 to 8 prints as the month 6 caption.
        return formatter.format( start );
    }

    /**
     * Truncates the date to the start of the period.
     * 
     * @param period the date period
     * @param value the date to truncate
     * @return the truncated date
     */
    private Date adjustDate( int period, Date value )
    {
        // The calendar is left holding the truncated time, and getTime returns it as a new Date.
        truncateDate( value, period );
        return calendar.getTime();
    }

    /**
     * {@link DateFormat} to use for formatting.
     * 
     * @param period the date period
     * @param valueType the value type of the field
     * @return The format for the current settings
     */
    private DateFormat createPeriodFormat( int period, int valueType )
    {
        // Throws before any format is built when the value type is not 9, 15 or 10, or when a
        // time-only field (type 10) is given a date period.
        checkPeriod( valueType, period );

        DateFormat dateObject = null;
        // value type 10 is a time without date
        boolean isTime = valueType == 10;
        Locale locale = settings.getLocale();
        // Periods 0 to 3 get a short date, 4 to 6 month and year, 7 the year, 8 date with seconds,
        // 9 and 10 date with minutes, and 11 the hour. For a time field (type 10) the time-only
        // variants are used.
        switch( period )
        {
            case 0:
            case 1:
            case 2:
            case 3:
                dateObject = DateFormat.getDateInstance( DateFormat.SHORT, locale );
                break;
            case 4:
            case 5:
            case 6:
                dateObject = new SimpleDateFormat( "MMMM yyyy", locale );
                break;
            case 7:
                dateObject = new SimpleDateFormat( "yyyy", locale );
                break;
            case 8:
                if( isTime )
                {
                    dateObject = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                }
                else
                {
                    dateObject = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale );
                }
                break;
            case 9:
            case 10:
                if( isTime )
                {
                    dateObject = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                }
                else
                {
                    dateObject = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale );
                }
                break;
            case 11:
                if( isTime )
                {
                    dateObject = new SimpleDateFormat( "HH" );
                }
                else
                {
                    // The locale's short date pattern is read as text so " HH" can be appended,
                    // giving date plus two-digit hour.
                    String datePart =
                        ( (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, locale ) ).toPattern();
                    dateObject = new SimpleDateFormat( datePart + " HH" );
                }
                break;
            default:
                throw new IllegalStateException( "Unsupported date/time period: " + period );
        }
        // Every new format gets the same week start, time zone and digits as the others.
        configureFormat( dateObject );
        return dateObject;
    }

    /**
     * 
     * @param resetTo the calendar date to truncate
     * @param period the date period
     */
    private void truncateDate( Date resetTo, int period )
    {
        calendar.setTime( resetTo );
        // The cases fall through from coarse to fine, so each period clears every smaller field it
        // passes. Period 7 sets month 0, day 1 and hour, minute and second 0; period 4 starts at
        // the day; period 0 at the hour; 10 at the minute; and 9 at the second.
        switch( period )
        {
            case 7:
                calendar.set( Calendar.MONTH, 0 );
                // fall through
            case 4:
                calendar.set( Calendar.DAY_OF_MONTH, 1 );
                // fall through
            case 0:
                calendar.set( Calendar.HOUR_OF_DAY, 0 );
                // fall through
            case 10:
                calendar.set( Calendar.MINUTE, 0 );
                // fall through
            case 9:
                calendar.set( Calendar.SECOND, 0 );
                break;
            // Steps back to the configured first day of the week. For example, with Monday (2) as
            // the first day, a Thursday (5) moves back (5 - 2 + 7) % 7 = 3 days.
            case 1:
                // Moves back to the configured first day of week. For example,
                // with Monday (2) as first day, a Thursday (5) moves back 3 days.
                calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );
                break;
            case 2:
                calendar.add( Calendar.DAY_OF_WEEK, -( ( calendar.get( Calendar.DAY_OF_WEEK ) - calendar.getFirstDayOfWeek() + 7 ) % 7 ) );
                int week = calendar.get( Calendar.WEEK_OF_YEAR );
                // After moving to the week start, an even week number steps back one more week, so
                // pairs start on odd weeks. For example, week 14 moves back to week 13, while week
                // 13 stays.
                if( week % 2 == 0 )
                {
                    calendar.add( Calendar.DAY_OF_YEAR, -7 );
                }
                break;
            case 3:
                // Half-month periods: days 1 to 15 move to day 1 and days 16 onward move to day
                // 16. For example, day 20 becomes 16.
                if( calendar.get( Calendar.DAY_OF_MONTH ) < 16 )
                {
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                }
                else
                {
                    calendar.set( Calendar.DAY_OF_MONTH, 16 );
                }
                break;
            case 5:
                // Calendar months are zero-based, so quarters start at months 0, 3, 6 and 9. For
                // example, month 7 moves to 6.
                int month = calendar.get( Calendar.MONTH );
                if( month < 3 )
                {
                    calendar.set( Calendar.MONTH, 0 );
                }
                else if( month < 6 )
                {
                    calendar.set( Calendar.MONTH, 3 );
                }
                else if( month < 9 )
                {
                    calendar.set( Calendar.MONTH, 6 );
                }
                else
                {
                    calendar.set( Calendar.MONTH, 9 );
                }
                break;
            case 6:
                // Half-years start at month 0 or month 6.
                if( calendar.get( Calendar.MONTH ) < 6 )
                {
                    calendar.set( Calendar.MONTH, 0 );
                }
                else
                {
                    calendar.set( Calendar.MONTH, 6 );
                }
                break;
            case 11:
                if( calendar.get( Calendar.HOUR ) < 12 )
                {
                    calendar.set( Calendar.HOUR, 0 );
                }
                else
                {
                    calendar.set( Calendar.HOUR, 12 );
                }
                break;
            default:
                break;
        }
    }

    private void checkPeriod( int valueType, int period ) throws IllegalStateException
    {
        // Only value types 9, 15 and 10 are accepted; any other type fails with
        // IllegalStateException.
        if( valueType != 9 && valueType != 15 && valueType != 10 )
        {
            throw new IllegalStateException( "The group field has wrong value type." );
        }
        if( valueType == 10 && isDatePeriod( period ) )
        {
            throw new RowStateException( "Date period " + period + " is unsupported for field with value type Time." );
        }
    }

    /**
     * Check if an time period contains date objects.
     * 
     * @param period the date period
     * @return <code>true</code> if the period has date parts
     */
    public static boolean isDatePeriod( final int period )
    {
        // Codes 0 to 7 report true and 8 to 11 false. Any other code throws RowStateException,
        // which lets checkPeriod reject an unknown period before createPeriodFormat reaches its
        // own default branch.
        switch( period )
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            case 8:
            case 9:
            case 10:
            case 11:
                return false;
            default:
                throw new RowStateException( "Unsupported date/time period " + period );
        }
    }

    public String formatValue( int period, int valueType, boolean isDate, Object value )
    {
        // Value type 2 is rejected outright, before the null check.
        if( valueType == 2 )
        {
            throw new IllegalStateException( "Wrong using - this method is for system stadard format only." );
        }
        if( value == null )
        {
            return "";
        }
        Date date = null;
        if( value instanceof Date )
        {
            date = (Date)value;
        }
        else if( value instanceof Number )
        {
            // A Number is read as milliseconds since the epoch; any fraction is dropped by
            // longValue.
            date = new Date( ( (Number)value ).longValue() );
        }
        else
        {
            throw new IllegalArgumentException( "Cannot format given Object as a Date" );
        }
        // The cache key is valueType, period and isDate. The formatter and lastPeriod are shared
        // with formatField and formatWithType; a rebuild here clears lastFieldName and
        // lastFormatType, so their next call takes its rebuild branch.
        if( valueType != lastValueType || period != lastPeriod || isDate != lastIsDate )
        {
            // The date flag picks the builder: a date format that depends on value type, or a time
            // format that depends only on the period.
            if( isDate )
            {
                formatter = createValueFormat( period, valueType );
            }
            else
            {
                formatter = createTimeFormat( period );
            }
            lastValueType = valueType;
            lastPeriod = period;
            lastIsDate = isDate;
            lastFieldName = null;
            lastFormatType = null;
        }
        if( formatter != null )
        {
            Date start = adjustDate( period, date );
            return formatter.format( start );
        }
        return "";
    }

    /**
     * Builds its formatter from a CellStyle or CellFormat, using the locale's zero digit. It
     * reapplies configureFormat on every call, not only when the formatter is built.
     */
    public String formatWithType( int period, Styled styled, Object value )
    {
        if( value == null )
        {
            return "";
        }
        Date date = null;
        if( value instanceof Date )
        {
            date = (Date)value;
        }
        else if( value instanceof Number )
        {
            date = new Date( ( (Number)value ).longValue() );
        }
        else
        {
            throw new IllegalArgumentException( "Cannot format given Object as a Date" );
        }
        // The style is compared with equals, and a null formatter also forces a build. If the
        // style is neither a CellStyle nor a CellFormat, the formatter field keeps whatever it
        // held, while the style is still recorded as the key.
        if( formatter == null || !styled.equals( lastFormatType ) )
        {
            if( styled instanceof CellStyle )
            {
                formatter =
                    new CellStyleDateFormat(
                        (CellStyle)styled,
                        settings.getLocale(),
                        FormatFactory.getZeroDigit( settings.getLocale(), settings.getDayOfWeekSetting() ) );
            }
            else if( styled instanceof CellFormat )
            {
                formatter =
                    new CellFormatDateFormat(
                        (CellFormat)styled,
                        FormatFactory.getZeroDigit( settings.getLocale(), settings.getDayOfWeekSetting() ) );
            }
            lastFormatType = styled;
            lastValueType = Integer.MIN_VALUE;
            lastFieldName = null;
        }
        if( formatter != null )
        {
            configureFormat( formatter );
            Date start = adjustDate( period, date );
            return formatter.format( start );
        }
        return "";
    }

    /**
     * {@link DateFormat} to use for formatting.
     * 
     * @param period the date period
     * @param valueType the value type
     * @return The format for the current settings
     */
    private DateFormat createValueFormat( int period, int valueType )
    {
        DateFormat dateFormat = null;
        Locale locale = settings.getLocale();
        // Periods 4 to 6 use month and year, and 7 uses the year alone. Value type 0 picks the
        // longest form and 3 the abbreviated one, so for period 4, type 0 gives "MMMM yyyy", type
        // 3 "MMM yyyy", and any other type "MM.yy". All other periods use a locale date style
        // chosen by dateStyleOf.
        switch( period )
        {
            case 4:
            case 5:
            case 6:
                switch( valueType )
                {
                    case 0:
                        dateFormat = new SimpleDateFormat( "MMMM yyyy", locale );
                        break;
                    case 3:
                        dateFormat = new SimpleDateFormat( "MMM yyyy", locale );
                        break;
                    default:
                        dateFormat = new SimpleDateFormat( "MM.yy", locale );
                }
                break;
            case 7:
                switch( valueType )
                {
                    case 0:
                    case 3:
                        dateFormat = new SimpleDateFormat( "yyyy", locale );
                        break;
                    default:
                        dateFormat = new SimpleDateFormat( "yy", locale );
                }
                break;
            default:
                dateFormat = DateFormat.getDateInstance( dateStyleOf( valueType ), locale );
        }
        configureFormat( dateFormat );
        return dateFormat;
    }

    /**
     * {@link DateFormat} to use for formatting.
     * 
     * @param period the date period
     * @return The format for the current settings
     */
    private DateFormat createTimeFormat( int period )
    {
        DateFormat dateObject = null;
        Locale locale = settings.getLocale();
        // Period 8 shows seconds (medium style) and 11 shows only the two-digit hour; every other
        // period, including the date periods, falls back to short time.
        switch( period )
        {
            case 8:
                dateObject = DateFormat.getTimeInstance( DateFormat.MEDIUM, locale );
                break;
            case 11:
                dateObject = new SimpleDateFormat( "HH", locale );
                break;
            default:
                dateObject = DateFormat.getTimeInstance( DateFormat.SHORT, locale );
                break;
        }
        configureFormat( dateObject );
        return dateObject;
    }

    /**
     * Maps value type 0 to LONG and 3 to MEDIUM; every other type, including negative values, maps
     * to SHORT.
     */
    private int dateStyleOf( int valueType )
    {
        if( valueType == 0 )
        {
            return DateFormat.LONG;
        }
        else if( valueType == 3 )
        {
            return DateFormat.MEDIUM;
        }
        else
        {
            return DateFormat.SHORT;
        }
    }

    private void configureFormat( DateFormat f )
    {
        // The first day of week is the one of the formula period calculations, not from the settings used for the
        // calendar. The time zone matches the calendar used for truncation.
        f.getCalendar().setFirstDayOfWeek( com.inet.report.formula.ValueComparator.getFirstDayOfWeek() );
        f.setTimeZone( settings.getTimeZone() );
        // Applies the locale's zero digit to the format's number formatter, so digits in the
        // output follow the same digit setting that formatWithType passes to its cell formats.
        FormatFactory.applyZeroDigit( f.getNumberFormat(), settings.getLocale(), settings.getDayOfWeekSetting() );
    }
}
