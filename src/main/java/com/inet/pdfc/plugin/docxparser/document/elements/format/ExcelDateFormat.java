package com.inet.pdfc.plugin.docxparser.document.elements.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Used to replicate the Excel option of numbers being used for dates.
 */
public class ExcelDateFormat extends Format
{
    private String pattern;

    private SimpleDateFormat dateFormat;

    /**
     * Shared across parseSerial calls, like the date format, so one instance is not for concurrent
     * use.
     */
    private Calendar calendar;

    /**
     * Constructor
     *
     * @param pattern the excel pattern
     */
    public ExcelDateFormat( String pattern )
    {
        this.pattern = pattern;
        this.dateFormat = new SimpleDateFormat( pattern );
        this.calendar = Calendar.getInstance();
    }

    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
    {
        if( obj instanceof Date )
        {
            toAppendTo.append( this.dateFormat.format( obj ) );
        }
        else if( obj != null && obj.toString().length() > 0 )
        {
            try
            {
                obj = this.parseSerial( obj.toString() );
                toAppendTo.append( this.dateFormat.format( obj ) );
            }
            catch( NumberFormatException e )
            {
                toAppendTo.append( obj.toString() );
            }
        }
        return toAppendTo;
    }

    /**
     * Converts an Excel serial day number into a date.
     *
     * @param obj the number representing a date
     * @return the date
     */
    public Date parseSerial( String obj )
    {
        double serial = Double.parseDouble( obj );
        int serialIntegerPart = (int)serial;

        // Day 0 of January rolls back to 31 December 1899, so after adding serial - 1 days, serial
        // 2 gives 1 January 1900.
        this.calendar.setTimeInMillis( 0 );
        this.calendar.set( Calendar.YEAR, 1900 );
        this.calendar.set( Calendar.MONTH, 0 );
        this.calendar.set( Calendar.DAY_OF_MONTH, 0 );
        this.calendar.set( Calendar.HOUR_OF_DAY, 0 );
        this.calendar.set( Calendar.MINUTE, 0 );
        this.calendar.set( Calendar.SECOND, 0 );

        this.calendar.add( Calendar.DAY_OF_MONTH, serialIntegerPart - 1 );

        // An 'H' or 'h' in the pattern adds the time of day. The fraction is cut to whole
        // minutes, e.g. 2.5 adds 720 minutes.
        if( pattern.indexOf( 'H' ) > -1 || pattern.indexOf( 'h' ) > -1 )
        {
            int serialFractionPart = (int)( ( serial - serialIntegerPart ) * ( 24 * 60 ) ); // minute accuracy only
            this.calendar.add( Calendar.MINUTE, serialFractionPart );
        }

        return this.calendar.getTime();
    }

    @Override
    public Object parseObject( String source, ParsePosition pos )
    {
        return null;
    }
}
