/*
 * Turns numeric date properties and literal separators into a SimpleDateFormat pattern, then
 * adjusts the resulting format. The static pattern method lays out fields and literal texts in one
 * alternating list, so literals can be quoted by their position when the list is joined. The
 * constructor hands that pattern to the superclass, swaps in a Japanese or Thai calendar when
 * asked, and finally replaces the zero digit of the number format.
 */
package com.inet.report.biff;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date format built from the separate date properties of a report element (see FormatPropertyAccess): the
 * order, form and separators of year, month and day, the era and the day of week.
 */
public class CustomDateFormat extends SimpleDateFormat {

    /**
     * Creates the format.
     * @param dateOrder 0 month day year, 1 day month year, 2 year month day
     * @param yearType 0 two digits, 2 four digits, other values no year
     * @param monthType 0 none, 1 numeric, 2 with leading zero, 3 short name, 4 long name
     * @param dayType 0 none, 1 numeric, 2 with leading zero
     * @param dayOfWeekType 0 and 2 short name, 1 and 3 long name
     * @param eraType 0 none, 1 short, 2 long
     * @param calendarType 3 Japanese, 7 Thai, other values the calendar of the locale
     * @param zeroSeparator the text before the date
     * @param firstSeparator the text between the first and the second part
     * @param secondSeparator the text between the second and the third part
     * @param thirdSeparator the text after the date
     * @param dayOfWeekSeparator the text between the day of week and the date
     * @param dayOfWeekPosition 0 before the date, 1 after the date, 2 hidden
     * @param dayOfWeekEnclosure 0 none, 1 in parentheses
     * @param locale the locale for names
     * @param zeroDigit the zero digit of the numbers
     */
    public CustomDateFormat( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType, int eraType,
                             int calendarType, String zeroSeparator, String firstSeparator, String secondSeparator,
                             String thirdSeparator, String dayOfWeekSeparator, int dayOfWeekPosition,
                             int dayOfWeekEnclosure, Locale locale, char zeroDigit ) {
        super( pattern( dateOrder, yearType, monthType, dayType, dayOfWeekType, eraType, zeroSeparator, firstSeparator,
                        secondSeparator, thirdSeparator, dayOfWeekSeparator, dayOfWeekPosition, dayOfWeekEnclosure ),
               locale == null ? Locale.getDefault() : locale );
        // The calendar is swapped after the pattern is set: the ja_JP_JP locale gives the JDK's
        // Japanese imperial calendar and th_TH gives its Buddhist calendar, while names still come
        // from the format's locale.
        if( calendarType == 3 ) {
            setCalendar( Calendar.getInstance( new Locale( "ja", "JP", "JP" ) ) );
        } else if( calendarType == 7 ) {
            setCalendar( Calendar.getInstance( new Locale( "th", "TH" ) ) );
        }
        setZeroDigit( this, zeroDigit );
    }

    private static String pattern( int dateOrder, int yearType, int monthType, int dayType, int dayOfWeekType,
                                   int eraType, String zeroSeparator, String firstSeparator, String secondSeparator,
                                   String thirdSeparator, String dayOfWeekSeparator, int dayOfWeekPosition,
                                   int dayOfWeekEnclosure ) {
        String year = yearType == 0 ? "yy" : yearType == 2 ? "yyyy" : null;
        // Cuts the pattern letters by type: 1 gives M, 2 gives MM, 3 gives MMM and 4 gives MMMM;
        // any other value leaves the month out.
        String month = monthType >= 1 && monthType <= 4 ? "MMMM".substring( 4 - monthType ) : null;
        String day = dayType == 1 ? "d" : dayType == 2 ? "dd" : null;
        String[] parts;
        switch( dateOrder ) {
            case 1:
                parts = new String[] { day, month, year };
                break;
            case 2:
                parts = new String[] { year, month, day };
                break;
            default:
                parts = new String[] { month, day, year };
        }
        // There are only two inner separators, each indexed by the position of the part that
        // follows it.
        String[] separators = { firstSeparator, secondSeparator };
        // fields and literal texts alternate: even indices are literals
        ArrayList<String> date = new ArrayList<>();
        date.add( zeroSeparator );
        for( int i = 0; i < parts.length; i++ ) {
            if( parts[i] != null ) {
                // A separator goes before every present part except the first; the list grows past
                // size 1 only once a part is in, so i is at least 1 here. With order 0, monthType
                // 2 and dayType 0, the list becomes [zero, MM, second, yyyy], so a missing middle
                // part drops firstSeparator, not secondSeparator.
                if( date.size() > 1 ) {
                    date.add( separators[i - 1] );
                }
                date.add( parts[i] );
            }
        }
        // Adding the closing separator leaves the last entry at an even index, which is a literal;
        // with no parts at all, the list holds only zeroSeparator.
        if( date.size() > 1 ) {
            date.add( thirdSeparator );
        }
        if( eraType == 1 || eraType == 2 ) {
            // A space is appended to the last literal, and the empty literal added after the era
            // field keeps fields at odd indices.
            date.set( date.size() - 1, nonNull( date.get( date.size() - 1 ) ) + " " );
            date.add( eraType == 1 ? "G" : "GGGG" );
            date.add( "" );
        }
        if( dayOfWeekPosition == 0 || dayOfWeekPosition == 1 ) {
            String dayOfWeek = dayOfWeekType % 2 == 1 ? "EEEE" : "EEE";
            String open = dayOfWeekEnclosure == 1 ? "(" : "";
            String close = dayOfWeekEnclosure == 1 ? ")" : "";
            String separator = dayOfWeekSeparator == null ? "" : dayOfWeekSeparator;
            if( dayOfWeekPosition == 0 ) {
                // Index 0 becomes the opening bracket; the weekday field and a literal of closing
                // bracket, separator and the old zeroSeparator are inserted after it, shifting
                // later entries by two so the alternation holds.
                date.set( 0, open );
                date.addAll( 1, Arrays.asList( dayOfWeek, close + separator + nonNull( zeroSeparator ) ) );
            } else {
                // The separator and the opening bracket join the last literal, then the weekday
                // field and the closing literal follow it.
                int last = date.size() - 1;
                date.set( last, nonNull( date.get( last ) ) + separator + open );
                date.add( dayOfWeek );
                date.add( close );
            }
        }
        StringBuilder pattern = new StringBuilder();
        for( int i = 0; i < date.size(); i++ ) {
            // Example: order 0, yearType 2, monthType 2, dayType 2, separators null, /, /, null
            // and position 2 give [null, MM, /, dd, /, yyyy, null], which is joined as
            // MM'/'dd'/'yyyy.
            pattern.append( i % 2 == 0 ? quote( date.get( i ) ) : date.get( i ) );
        }
        return pattern.toString();
    }

    private static String nonNull( String text ) {
        return text == null ? "" : text;
    }

    /**
     * @param text a literal text or null
     * @return the text quoted for a date pattern
     */
    static String quote( String text ) {
        // Null and empty text yield nothing, and embedded quotes are doubled, so It's becomes
        // 'It''s'.
        return text == null || text.isEmpty() ? "" : "'" + text.replace( "'", "''" ) + "'";
    }

    /**
     * @param format a date format
     * @param zeroDigit the zero digit for its numbers
     */
    static void setZeroDigit( SimpleDateFormat format, char zeroDigit ) {
        if( format.getNumberFormat() instanceof DecimalFormat ) {
            DecimalFormat numbers = (DecimalFormat)format.getNumberFormat();
            // getDecimalFormatSymbols returns a copy, so the changed symbols must be set back for
            // the new zero digit to take effect; number formats of other types are left unchanged.
            DecimalFormatSymbols symbols = numbers.getDecimalFormatSymbols();
            symbols.setZeroDigit( zeroDigit );
            numbers.setDecimalFormatSymbols( symbols );
        }
    }
}
