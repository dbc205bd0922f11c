package com.inet.report.biff;

import com.inet.report.TypedValue;
import com.inet.report.RangeValue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Can be used to convert a value (Object) to String
 *
 */
public class ValueFormatter {

    /**
     * Please don't create. Utilities only defines static methods.
     */
    private ValueFormatter() {
        // nothing to do
    }

    /**
     * Converts an array of values to string.
     *
     * @param values the value to convert
     * @param type   the type of the elements in the array
     * @return the strings
     */
    public static String[] formatAll( Object[] values, int type )
    {
        if( values == null )
        {
            // Null input gives an empty array, never null.
            return new String[0]; // return a empty array instead of null
        }

        String[] r = new String[values.length];
        for( int i = 0; i < values.length; i++ )
        {
            // Array elements are always quoted.
            r[i] = formatValue( values[i], type, true );
        }
        return r;
    }

    /**
     * Converts the default value to string.
     *
     * @param value the value to convert
     * @param type   the type of value
     * @return the string
     */
    public static String formatDefault( Object value, int type )
    {
        // The passed value is discarded, so the result depends only on the type. Types not listed
        // keep the string default.
        value = "";
        // Taking % 128 ignores bit 128 for non-negative types. Example: 137 % 128 = 9, the same
        // case as 9.
        switch( type % 128 )
        {
            case 6:
            case 7:
                value = new Double( 0 );
                break;
            case 8:
                value = Boolean.TRUE;
                break;
            case 9:
                value = new java.sql.Date( System.currentTimeMillis() );
                break;
            case 10:
                value = new Timestamp( System.currentTimeMillis() );
                break;
            case 11:
                value = new String( "" );
                break;
            case 15:
                value = new java.sql.Time( System.currentTimeMillis() );
                break;
        }
        return format( value, type );
    }

    /**
     * Converts the value to string.
     *
     * @param value the value to convert
     * @param type   the type of value
     * @return the string
     */
    public static String format( Object value, int type )
    {
        return formatValue( value, type, false );
    }

    /**
     * Converts the value to string.
     *
     * @param value the value to convert
     * @param type   the type of value
     * @param quoteStringsAndDateTimes true if strings and dateTime must be quoted
     * @return the string
     */
    public static String formatValue( Object value, int type, boolean quoteStringsAndDateTimes )
    {
        if( value instanceof TypedValue )
        {
            // The wrapped value is formatted through format, which never quotes, whatever the flag
            // says.
            return format( ( (TypedValue)value ).getValue(), type );
        }

        // Dates become function-style literals such as "Date(yyyy, MM, dd)". A type matching none
        // of the cases yields an empty string.
        if( value instanceof java.util.Date )
        {
            SimpleDateFormat tf;
            String timeV = "";

            switch( type % 128)
            {
                case 9:
                case 265:
                    tf = new SimpleDateFormat( "yyyy, MM, dd" );
                    timeV = "Date(" + tf.format( value ) + ")";
                    break;
                case 10:
                case 266:
                    tf = new SimpleDateFormat( "H, m, s" );
                    timeV = "Time(" + tf.format( value ) + ")";
                    break;
                case 15:
                case 271:
                    tf = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
                    timeV = "DateTime(" + tf.format( value ) + ")";
                    break;
            }
            return timeV;
        }

        // Arrays become "[a,b,c]", with each element formatted quoted and recursively.
        if( value instanceof Object[] )
        {
            Object[] o = (Object[])value;
            StringBuilder s = new StringBuilder( "[" );
            for( int i = 0; i < o.length; i++ )
            {
                Object o2 = o[i];
                if( i != 0 )
                {
                    s.append( "," );
                }
                s.append( formatValue( o2, type, true ) );
            }
            s.append( "]" );
            return s.toString();
        }

        if( value instanceof String )
        {
            String val = (String)value;
            // Strings are always quoted, and embedded quotes are doubled. Example: it's becomes
            // 'it''s'.
            val = val.replace( "'", "''" );
            String ret = '\'' + val + '\'';
            return ret;
        }

        if( value instanceof RangeValue )
        {
            RangeValue rv = (RangeValue)value;
            if( rv.getStartValue() == null )
            {
                // An open start gives " upto " when inclusive and " upto_ " when exclusive. A
                // string end value forces quoting.
                String s = " upto" + ( rv.isEndInclusive() ? " " : "_ " );
                return s + formatValue( rv.getEndValue(), type % 128, quoteStringsAndDateTimes || rv.getEndValue() instanceof String );
            }
            else if( rv.getEndValue() == null )
            {
                String s = " upfrom" + ( rv.isStartInclusive() ? " " : "_ " );
                return s + formatValue( rv.getStartValue(), type % 128, quoteStringsAndDateTimes || rv.getStartValue() instanceof String );
            }
            else
            {
                // A closed range gives, for example, "1 to 5". An exclusive start or end adds an
                // underscore: "1 _to_ 5".
                String s = ( rv.isStartInclusive() ? " " : " _" ) + "to" + ( rv.isEndInclusive() ? " " : "_ " );
                return formatValue( rv.getStartValue(), type % 128, quoteStringsAndDateTimes || rv.getStartValue() instanceof String ) + s
                    + formatValue( rv.getEndValue(), type % 128, quoteStringsAndDateTimes || rv.getEndValue() instanceof String );
            }
        }

        if( value instanceof byte[] )
        {
            return StreamUtils.encodeBytes( ( (byte[])value ) );
        }

        // Every other value, including null, goes through String.valueOf, so null becomes "null".
        return String.valueOf( value );
    }


    /**
     * Converts the value to string, when value is null, the default value is converted.
     *
     * @param value the value to convert
     * @param type   the type of value
     * @return the string
     */
    public static String formatOrDefault( Object value, int type )
    {
        if( value != null )
        {
            return format( value, type );
        }
        // A null value is replaced by the default for its type.
        return formatDefault( value, type );
    }

    /**
     * Checks whether bit 256 is set in the type.
     *
     * @param i the type
     * @return true if the type is not negative and bit 256 is set
     */
    public static final boolean hasBit256( int i )
    {
        // Negative types never count as having the bit.
        if( i < 0 )
        {
            return false;
        }
        if( ( i & 256 ) > 0 )
        {
            return true;
        }
        return false;
    }

    /**
     * Checks whether bit 128 is set in the type.
     *
     * @param i the type
     * @return true if the type is not negative and bit 128 is set
     */
    public static final boolean hasBit128( int i )
    {
        if( i < 0 )
        {
            return false;
        }
        if( ( i & 128 ) > 0 )
        {
            return true;
        }
        return false;
    }
}
