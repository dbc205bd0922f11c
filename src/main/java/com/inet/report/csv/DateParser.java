package com.inet.report.csv;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Finds the date formats that read all analyzed texts: the short and medium date formats, with and without time, of
 * the given locales and the added patterns.
 */
public class DateParser {

    private final List<SimpleDateFormat> formats = new ArrayList<>();

    /**
     * Creates a parser with the date formats of the locales.
     *
     * @param locales the locales
     */
    public DateParser( Locale... locales ) {
        for( Locale locale : locales ) {
            for( int style : new int[] { DateFormat.SHORT, DateFormat.MEDIUM } ) {
                add( DateFormat.getDateTimeInstance( style, DateFormat.MEDIUM, locale ) );
                add( DateFormat.getDateTimeInstance( style, DateFormat.SHORT, locale ) );
                add( DateFormat.getDateInstance( style, locale ) );
            }
        }
    }

    private void add( DateFormat format ) {
        if( format instanceof SimpleDateFormat ) {
            format.setLenient( false );
            formats.add( (SimpleDateFormat)format );
        }
    }

    /**
     * Adds a pattern of SimpleDateFormat.
     *
     * @param pattern the pattern
     * @param locale the locale of the names in the pattern
     */
    public void addPattern( String pattern, Locale locale ) {
        add( new SimpleDateFormat( pattern, locale ) );
    }

    /**
     * Drops the formats that do not read the whole text.
     *
     * @param value the text
     */
    public void analyze( String value ) {
        formats.removeIf( format -> parse( format, value ) == null );
    }

    /**
     * Returns the count of formats that read all analyzed texts.
     *
     * @return the count
     */
    public int getMatchCount() {
        return formats.size();
    }

    /**
     * Reads a text with the first format that reads it whole.
     *
     * @param value the text
     * @return the date
     * @throws IllegalArgumentException if no format reads it
     */
    public Date parse( String value ) {
        for( SimpleDateFormat format : formats ) {
            Date date = parse( format, value );
            if( date != null ) {
                return date;
            }
        }
        throw new IllegalArgumentException( "No date: " + value );
    }

    /**
     * Returns whether the first remaining format has a time.
     *
     * @return true for a date with time
     */
    public boolean hasTime() {
        return !formats.isEmpty() && formats.get( 0 ).toPattern().matches( ".*[HhkKms].*" );
    }

    private static Date parse( SimpleDateFormat format, String value ) {
        ParsePosition pos = new ParsePosition( 0 );
        Date date = format.parse( value.trim(), pos );
        return pos.getIndex() == value.trim().length() ? date : null;
    }
}
