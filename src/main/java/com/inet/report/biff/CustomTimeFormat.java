/*
 * Builds a SimpleDateFormat from numeric time settings: the static pattern method turns the hour,
 * minute and second types into pattern letters joined by quoted separators, adding the AM/PM
 * marker only for a 12-hour base. The constructor then swaps in custom AM/PM texts and sets the
 * zero digit through CustomDateFormat.
 */
package com.inet.report.biff;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

/**
 * A time format built from the separate time properties of a report element (see FormatPropertyAccess).
 */
public class CustomTimeFormat extends SimpleDateFormat {

    /**
     * Creates the format.
     * @param timeBase 2 for 12 hours with AM/PM, other values 24 hours
     * @param amPmOrder 0 AM/PM before the time, 1 after it
     * @param hourType 0 none, 1 numeric, 2 with leading zero
     * @param minuteType 0 none, 1 numeric, 2 with leading zero
     * @param secondType 0 none, 1 numeric, 2 with leading zero
     * @param hourMinuteSeparator the text between hour and minute
     * @param minuteSecondSeparator the text between minute and second
     * @param amString the AM text
     * @param pmString the PM text
     * @param zeroDigit the zero digit of the numbers
     */
    public CustomTimeFormat( int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
                             String hourMinuteSeparator, String minuteSecondSeparator, String amString,
                             String pmString, char zeroDigit ) {
        super( pattern( timeBase, amPmOrder, hourType, minuteType, secondType, hourMinuteSeparator,
                        minuteSecondSeparator ) );
        // Both texts are needed for the two-element array; if either is null the locale's AM/PM
        // texts stay.
        if( amString != null && pmString != null ) {
            // getDateFormatSymbols hands back a copy, so the change only takes effect once it is
            // set again below.
            DateFormatSymbols symbols = getDateFormatSymbols();
            symbols.setAmPmStrings( new String[] { amString, pmString } );
            setDateFormatSymbols( symbols );
        }
        CustomDateFormat.setZeroDigit( this, zeroDigit );
    }

    private static String pattern( int timeBase, int amPmOrder, int hourType, int minuteType, int secondType,
                                   String hourMinuteSeparator, String minuteSecondSeparator ) {
        String hour = timeBase == 2 ? "h" : "H";
        // Each type maps to null (field left out), one letter or a doubled letter; hourType 2
        // gives "hh" with timeBase 2 and "HH" otherwise.
        String[] parts = { hourType == 0 ? null : hourType == 2 ? hour + hour : hour,
                        minuteType == 0 ? null : minuteType == 2 ? "mm" : "m",
                        secondType == 0 ? null : secondType == 2 ? "ss" : "s" };
        String[] separators = { hourMinuteSeparator, minuteSecondSeparator };
        StringBuilder time = new StringBuilder();
        for( int i = 0; i < parts.length; i++ ) {
            if( parts[i] != null ) {
                // The separator before field i is separators[i - 1], so with the minute off the
                // minute-second separator joins hour and second.
                if( time.length() > 0 ) {
                    // a separator always stands between two fields, so two quoted texts never meet
                    time.append( CustomDateFormat.quote( separators[i - 1] ) );
                }
                time.append( parts[i] );
            }
        }
        if( timeBase != 2 ) {
            return time.toString();
        }
        // Example: timeBase 2, amPmOrder 1, hour and minute type 2 and second 0 give "hh", the
        // quoted separator, "mm", then " a".
        return amPmOrder == 0 ? "a " + time : time + " a";
    }
}
