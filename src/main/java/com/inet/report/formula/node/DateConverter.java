/*
 * Tries the conversions in a fixed order: null and Date pass through, numbers count days from a
 * fixed base, and text is tried first in JDBC escape form, chosen by its shape, then as a short
 * locale date.
 */
package com.inet.report.formula.node;

import com.inet.report.error.ErrorCode;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Converts values of the formula language into dates.
 */
public final class DateConverter {

    private DateConverter() {
    }

    /**
     * Converts a value into a date: a date as it is, a number as days since 30 December 1899, a text in the JDBC
     * escape form or the date form of the locale of the context.
     *
     * @param value the value
     * @param context the context with the locale, may be null
     * @return the date or null for null
     * @throws FormulaException if the value is no date
     */
    public static Date toDate( Object value, EvalContext context ) throws FormulaException {
        if( value == null || value instanceof Date ) {
            return (Date)value;
        }
        if( value instanceof Number ) {
            Calendar c = Calendar.getInstance();
            // clear zeroes the time fields, so the base is midnight in the default time zone.
            c.clear();
            c.set( 1899, Calendar.DECEMBER, 30 );
            // Days become whole seconds before milliseconds: 1.5 gives 129600 s, noon of the day
            // after the base.
            return new Timestamp( c.getTimeInMillis() + Math.round( ((Number)value).doubleValue() * 86400 ) * 1000L );
        }
        String text = value.toString().trim();
        try {
            // Text longer than 10 characters is read as a timestamp, text with a colon as a time,
            // and anything else as a date; any mismatch falls back to the locale form.
            return text.length() > 10 ? Timestamp.valueOf( text ) : text.indexOf( ':' ) > 0 ? Time.valueOf( text ) : java.sql.Date.valueOf( text );
        } catch( IllegalArgumentException e ) {
            Locale locale = context != null ? context.getDateLocale() : Locale.getDefault();
            try {
                // Without a context, the default locale of the JVM decides how the short form is
                // read.
                return new java.sql.Date( DateFormat.getDateInstance( DateFormat.SHORT, locale ).parse( text ).getTime() );
            } catch( ParseException pe ) {
                throw FormulaException.create( ErrorCode.FunctionTypeRequired, null, "cdate", "DATE", text );
            }
        }
    }
}
