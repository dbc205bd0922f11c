/*
 * Models one exported spreadsheet cell and turns it into BIFF worksheet records. writeTo picks a
 * record by contentType: a BLANK record, a BOOLERR record for booleans, RK or NUMBER records for
 * numbers, dates and times, a LABELSST record pointing into the shared string table, or an inline
 * LABEL string. It then writes repeatCount filler blank cells to the right of the value. XF format
 * indices come from xfFormats, with slot 0 for the value and later slots for the fillers. Date
 * conversions share one lazily created GMT calendar through static synchronized methods. Cells can
 * be chained through nextCell, and several fields hold layout state for callers.
 */
package com.inet.report;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.rows.NullMarker;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A single cell of the Excel export that is written as BIFF records.
 */
class ExcelCell implements Serializable
{

    private static final long serialVersionUID = -7504725151218059010L;

    /**
     * Content type for a cell whose text lives in the shared string table; writeTo then expects
     * objValue to be null and writes sstIndex instead.
     */
    static final int TYPE_SHARED_STRING = 51;

    /**
     * Content type of a blank cell; writeTo also uses this value as the fallback XF index when no
     * format array exists.
     */
    static final int TYPE_BLANK = 21;

    // excel cell data:
    private Object objValue;

    /**
     * Selects the record branch in writeTo, and objValue's runtime class must match it, for
     * example a Boolean for 8 or a java.sql.Date for 9, or the cast there fails; other values only
     * log an error.
     */
    private int contentType;

    private String url;

    /**
     * Returned by isVisible; the eight-argument constructor fills it from its printable argument,
     * not from the printable field.
     */
    private boolean visible = true;

    // internal types
    static final int TYPE_STRING_FORMULA = 100;

    static final int TYPE_ERROR = 101;

    /**
     * Shared by all cells and mutated on every conversion, so it is only touched inside the static
     * synchronized converters.
     */
    private static Calendar gmtCalendar;

    /**
     * Upper bound below which a BigInteger still takes the numeric path in writeTo.
     */
    private static final BigInteger MAX_LONG = BigInteger.valueOf( Long.MAX_VALUE );

    int sortKey;

    int sortIndex;

    /**
     * Row written into every record of this cell; copyFrom leaves it unchanged so a copy can be
     * placed on another row.
     */
    int row;

    /**
     * Column of the value record; filler blanks start at col + 1.
     */
    int col;

    /**
     * Number of blank cells written after the value: 0 writes none, 1 writes a single BLANK
     * record, larger counts write one MULBLANK record.
     */
    int repeatCount;

    int mergeSpan;

    ExcelCell parentCell = null;

    /**
     * Slot 0 is the XF index of the value cell and slot i the XF index of the i-th filler cell;
     * writeRepeatedCells may replace this array with a padded one.
     */
    private int[] xfFormats;

    /**
     * XF index used only for a blank cell that has no format array.
     */
    private int defaultFormat;

    /**
     * Index into the shared string table written for TYPE_SHARED_STRING cells.
     */
    int sstIndex;

    boolean printable = true;

    int styleId = 0;

    boolean autoFit = true;

    boolean locked = false;

    /**
     * When set, writeInt, writeDouble and writeFloat negate the value before encoding, which also
     * covers dates and times written through them.
     */
    private boolean negative;

    /**
     * Head of a singly linked chain of further cells; addNext appends at its end, and copyFrom
     * shares the same chain instead of copying it.
     */
    ExcelCell nextCell;

    private int borderLeft;

    private int borderTop;

    private int borderRight;

    private int borderBottom;

    private int level;

    private boolean active;

    ExcelCell()
    {
    }

    /**
     * Stores its arguments as given; row, col and the filler settings keep their defaults until
     * set separately.
     */
    ExcelCell( int sortKey, int sortIndex, int xfFormats[], int contentType, Object objValue )
    {
        this.sortKey = sortKey;
        this.sortIndex = sortIndex;
        this.xfFormats = xfFormats;
        this.contentType = contentType;
        this.objValue = objValue;
    }

    /**
     * The value passed as row reaches the five-argument constructor in its contentType position,
     * so the row field stays zero here, and the printable argument ends up in visible.
     */
    ExcelCell( int sortKey, int sortIndex, int xfFormats[], int row, Object objValue, String url, boolean printable, boolean negative )
    {
        this( sortKey, sortIndex, xfFormats, row, objValue );
        this.url = url;
        visible = printable;
        this.negative = negative;
    }

    /**
     * Creates a blank cell that writes defaultFormat as its XF index when no format array is
     * assigned.
     */
    ExcelCell( int defaultFormat )
    {
        this.defaultFormat = defaultFormat;
        contentType = TYPE_BLANK;
    }

    /**
     * Copies the value, formats, column, layout and border state but not row, printable, active or
     * parentCell, and shares the parent's xfFormats array and nextCell chain by reference.
     */
    void copyFrom( ExcelCell parent )
    {
        contentType = parent.contentType;
        objValue = parent.objValue;
        xfFormats = parent.xfFormats;
        col = parent.col;
        repeatCount = parent.repeatCount;
        sstIndex = parent.sstIndex;
        defaultFormat = parent.defaultFormat;
        styleId = parent.styleId;
        locked = parent.locked;
        sortKey = parent.sortKey;
        sortIndex = parent.sortIndex;
        autoFit = parent.autoFit;
        mergeSpan = parent.mergeSpan;
        url = parent.url;
        visible = parent.visible;
        negative = parent.negative;
        level = parent.level;
        borderLeft = parent.borderLeft;
        borderTop = parent.borderTop;
        nextCell = parent.nextCell;
        borderRight = parent.borderRight;
        borderBottom = parent.borderBottom;
    }

    void setRow( int i )
    {
        row = i;
    }

    int getRow()
    {
        return row;
    }

    void writeTo( OutputBuffer out )
    {
        // Starts at TYPE_BLANK so a non-blank cell without formats still gets some XF index after
        // the error is logged.
        int iFormat = TYPE_BLANK;
        if( xfFormats != null && xfFormats.length != 0 )
        {
            iFormat = xfFormats[0];
        }
        else if( contentType != TYPE_BLANK )
        {
            // Only logs; writing continues, and the helpers below read xfFormats[0] themselves.
            ReportHelper.error( "excel export : xf array not defined" );
        }
        else
        {
            iFormat = defaultFormat;
        }
        switch( contentType )
        {
            case TYPE_BLANK:
            {
                // write: blank excel cell
                out.writeInversShort( 0x0201 );
                // Data length of the BLANK record is 6: row, column and XF index.
                out.writeInversShort( 0x6 );
                //                               row     col     value.xfIndex
                out.writeInversShort( row );
                out.writeInversShort( col );
                out.writeInversShort( iFormat );
            }
            break;

            case 8:
            {
                // write: boolean to excel
                boolean value = ( ( Boolean )objValue ).booleanValue();
                writeBoolean( out, value );
            }
            break;

            case 9:
            {
                // write: date to excel
                int value = toExcelDate( ( Date )objValue );
                // A date is a whole day number, so it fits the integer RK form.
                writeInt( out, value );
            }
            break;

            case 10:
            {
                // write: time to excel
                double value = toExcelTime( ( java.util.Date )objValue );
                // Keeps only the fraction of the day, so 06:00 is written as 0.25 with no date
                // part.
                value -= ( int )value;
                writeDouble( out, value );
            }
            break;

            case 15:
            {
                // write: timestamp to excel
                double value = toExcelDateTime( ( java.util.Date )objValue );
                // A date with time needs both the day number and the fraction, so it always goes
                // to a NUMBER record.
                writeDouble( out, value );
            }
            break;

            case TYPE_SHARED_STRING:
            {
                // write: shared string to excel
                if( objValue != null )
                {
                    // Only logs; the string table index is still written.
                    ReportHelper.error( "error objValue!=null" );
                }
                out.writeInversShort( 0xFD );
                // LABELSST data length is 10: three words of position and format plus a four-byte
                // string table index.
                out.writeInversShort( 0x0A );
                //                                 row     col     value.xfIndex  sst
                out.writeInversShort( row );
                out.writeInversShort( col );
                out.writeInversShort( iFormat );
                out.writeInverseInt( sstIndex );
            }
            break;

            case 11:
            {
                // write string to excel
                if( objValue == null || objValue.getClass().equals( NullMarker.class ) )
                {
                    ReportHelper.error( "null or null comparable object found" );
                    // Returning here also skips the filler cells written after the switch.
                    return;
                }
                else if( objValue instanceof String )
                {
                    writeString( out, ( String )objValue, iFormat );
                }
                else
                {
                    throw new RuntimeException( "unknown object type: " + objValue.getClass() + " " + objValue.toString() );
                }
            }
            break;

            case 6:
            {
                // write: number to excel
                if( objValue instanceof Integer )
                {
                    int intVal = ( ( Integer )objValue ).intValue();
                    // An RK integer keeps 30 signed bits, so magnitudes above 0x1FFFFFFF
                    // (536870911) fall back to an 8-byte NUMBER record.
                    if( Math.abs( intVal ) > 0x1FFFFFFF )
                    {
                        writeDouble( out, intVal );
                    }
                    else
                    {
                        writeInt( out, intVal );
                    }
                }
                else if( objValue instanceof Long )
                {
                    writeLong( out, ( ( Long )objValue ).longValue() );
                }
                else if( objValue instanceof Float )
                {
                    float value = ( ( Float )objValue ).floatValue();
                    boolean ok = false;
                    try
                    {
                        // at most two decimals: write the value multiplied by 100 as RK value
                        value *= 100.0f;
                        // Example: 1.5f scales to 150.0, whose double bits 0x4062C00000000000 have
                        // the low 34 bits clear, so the upper 30 bits hold the whole value and it
                        // fits an RK; 1.234f scales to about 123.4, is not integral and goes to
                        // writeDouble.
                        if( Math.abs( value - ( int )value ) < 1e-6 && ( Double.doubleToLongBits( value ) & 0x3FFFFFFFFL ) == 0 )
                        {
                            writeFloat( out, value );
                            ok = true;
                        }
                    }
                    catch( Throwable th )
                    {
                        ReportHelper.warn( "excel export: error by transformation " );
                        ReportHelper.printStackTrace( th );
                    }
                    // A value that failed the test or threw falls back to the double of the
                    // original Float, with no scaling.
                    if( !ok )
                    {
                        writeDouble( out, ( ( Float )objValue ).doubleValue() );
                    }
                }
                else if( objValue instanceof Double )
                {
                    writeDouble( out, ( ( Double )objValue ).doubleValue() );
                }
                else if( objValue instanceof BigDecimal )
                {
                    writeDouble( out, ( ( BigDecimal )objValue ).doubleValue() );
                }
                else if( objValue instanceof BigNumber )
                {
                    writeDouble( out, ( ( BigNumber )objValue ).doubleValue() );
                }
                else if( objValue instanceof Short )
                {
                    writeInt( out, ( ( Short )objValue ).intValue() );
                }
                else if( objValue instanceof Byte )
                {
                    writeInt( out, ( ( Byte )objValue ).byteValue() );
                }
                else if( objValue instanceof BigInteger )
                {
                    BigInteger val = ( BigInteger )objValue;
                    // Only values strictly below Long.MAX_VALUE go through writeLong;
                    // Long.MAX_VALUE and larger are written as a text label, so the cell shows the
                    // digits but holds no number.
                    if( val.compareTo( MAX_LONG ) == -1 )
                    {
                        writeLong( out, val.longValue() );
                    }
                    else
                    {
                        writeString( out, val.toString(), iFormat );
                    }
                }
                else if( objValue != null )
                {
                    // A null number writes no value record, and other types only log.
                    ReportHelper.info( "unexpected type of element " + objValue.getClass() );
                }
            }
            break;

            default:
            {
                ReportHelper.error( "excel export: unknown content type = " + contentType );
            }
        }

        // Filler blanks follow the value record, and they are written even after an unknown
        // content type was logged.
        switch( repeatCount )
        {
            case 0:
            {
                // write nothing
            }
            break;
            case 1:
            {
                writeDefaultCell( out );
            }
            break;
            default:
            {
                writeRepeatedCells( out, repeatCount );
            }
        }
    }

    /**
     * Write generic int cell value
     */
    private void writeInt( OutputBuffer out, int value )
    {
        // Reads xfFormats[0] directly, so this needs a non-empty format array.
        int iFormat = xfFormats[0];
        if( negative )
        {
            value = -value;
        }
        // write a RK value:
        out.writeInversShort( 0x027E );
        out.writeInversShort( 10 );
        out.writeInversShort( row );
        out.writeInversShort( col );
        out.writeInversShort( iFormat );
        // The value moves two bits left, and bit 1 flags an integer RK; bit 0 stays clear, meaning
        // no division by 100. Example: 5 is written as 22, and with negative set as -18.
        out.writeInverseInt( ( value << 2 ) + 2 );

    }

    /**
     * Write generic double cell value
     */
    private void writeDouble( OutputBuffer out, double value )
    {
        // write: number record
        int iFormat = xfFormats[0];
        // NUMBER record data length is 14: row, column, XF index and an 8-byte double.
        out.writeInversShort( 0x0203 );
        out.writeInversShort( 14 );
        out.writeInversShort( row );
        out.writeInversShort( col );
        out.writeInversShort( iFormat );
        if( negative )
        {
            value = -value;
        }
        out.writeInverseDouble( value );
    }

    /**
     * Write generic float cell value
     */
    private void writeFloat( OutputBuffer out, float value )
    {
        // write: RK value with the "divided by 100" flag
        int iFormat = xfFormats[0];
        if( negative )
        {
            value = -value;
        }
        // Takes the upper 32 bits of the double, clears the two flag bits and sets bit 0 so the
        // reader divides by 100; 150.0 gives 0x4062C001, which reads back as 1.5. The caller's
        // mask test ensures that the cleared bits were already zero.
        int iVal = ( int )( ( Double.doubleToLongBits( value ) >> 32 ) & 0xFFFFFFFFFFFFFFFCL );
        iVal |= 1;
        out.writeInversShort( 0x027E );
        out.writeInversShort( 10 );
        out.writeInversShort( row );
        out.writeInversShort( col );
        out.writeInversShort( iFormat );
        out.writeInverseInt( iVal );
    }

    /**
    * Write String in BIFF format:
    * (1) <length:word>
    * (2) 0x000 <option flags:byte>
    * (3) <string>
    */
    private static int writeBytes( OutputBuffer out, byte[] value, boolean utf16 )
    {
        int length = value.length;

        // string length
        int sLen = length + ( utf16 ? 1 : 0 );

        // An empty string writes a zero length word and the flag byte and counts 3 bytes.
        if( length == 0 )
        {
            out.writeInversShort( 0 );
            out.write( 0x000 );
            return 3;
        }

        int bytes = 0;

        // Returns two length bytes plus one flag byte plus the string; "abc" as three bytes writes
        // length 3 and returns 6.
        out.writeInversShort( sLen );
        bytes += 2;

        out.write( 0x000 ); // (2)
        bytes++;

        out.write( value );

        return sLen + bytes;
    }

    /**
     * Write string in UTF16 format
     */
    static int writeUnicodeString( OutputBuffer out, String s )
    {
        int length = s.length();
        // Three header bytes plus two bytes per char, so "ab" returns 7; the length word counts
        // characters, not bytes.
        int size = 3 + length * 2;
        out.writeInversShort( length ); // <length:word>
        // Flag byte 0x01 marks 16-bit characters.
        out.write( 0x01 ); // <utf 16 - encoding:byte>
        for( int i = 0; i < length; i++ )
        { // <characters:word*>     
            // Each char, including each half of a surrogate pair, is written as one word.
            out.writeInversShort( ( short )s.charAt( i ) );
        }
        return size;
    }

    /**
     * Converts the Date date to the day number used by Excel.
     *
     */
    private static synchronized int toExcelDate( Date date )
    {
        Calendar ca = getGmtCalendar();
        // The date's calendar fields, read in the JVM default time zone, are set again as GMT
        // fields, so the serial keeps the same wall-clock day whatever the zone or daylight-saving
        // offset.
        ca.set( 1900 + date.getYear(), date.getMonth(), date.getDate(), 0, 0, 0 );
        ca.set( Calendar.MILLISECOND, 0 );
        // 25569 is the Excel serial of 1970-01-01, so adding that many days to the epoch
        // milliseconds and dividing by one day gives the serial; 1970-01-02 yields 25570.
        return ( int )( ( ca.getTime().getTime() + 25569L * 24L * 3600L * 1000L ) / ( 24L * 3600L * 1000L ) );
    }

    /**
     * Converts the Date date to the Double date time value used by Excel.
     *
     */
    private static synchronized double toExcelDateTime( java.util.Date date )
    {
        Calendar ca = getGmtCalendar();

        ca.set( 1900 + date.getYear(), date.getMonth(), date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds() );
        // Only a Timestamp adds sub-second precision, taken from its nanos; other Dates are cut to
        // whole seconds.
        ca.set( Calendar.MILLISECOND, date instanceof Timestamp ? ( ( Timestamp )date ).getNanos() / 1000000 : 0 );
        // Floating division keeps the time as a fraction; 1970-01-01 12:00 gives 25569.5.
        return ( ca.getTime().getTime() + 25569L * 24L * 3600L * 1000L ) / ( 24.0 * 3600.0 * 1000.0 );
    }

    /**
     * Converts the time of the Date date to the Double time value used by Excel.
     *
     */
    private static synchronized double toExcelTime( java.util.Date date )
    {
        Calendar ca = getGmtCalendar();
        // Pinning the date to the epoch day leaves just the fraction of a day; 18:00 gives 0.75.
        ca.set( 1970, 0, 1, date.getHours(), date.getMinutes(), date.getSeconds() );
        ca.set( Calendar.MILLISECOND, date instanceof Timestamp ? ( ( Timestamp )date ).getNanos() / 1000000 : 0 );
        return ( ca.getTime().getTime() ) / ( 24.0 * 3600.0 * 1000.0 );
    }

    private void writeDefaultCell( OutputBuffer out )
    {
        int iFormat;
        // Without formats the filler gets TYPE_BLANK as its XF index; with only one slot it reuses
        // the value's format.
        if( xfFormats == null || xfFormats.length == 0 )
        {
            ReportHelper.error( "excel export: cell format not defined" );
            iFormat = TYPE_BLANK;
        }
        else if( xfFormats.length < 2 )
        {
            ReportHelper.error( "excel export: empty cell format not defined" );
            iFormat = xfFormats[0];
        }
        else
        {
            iFormat = xfFormats[1];
        }
        out.writeInversShort( 0x0201 ); // empty cell
        out.writeInversShort( 0x6 );
        //                                 row     col     xfIndex
        out.writeInversShort( row );
        // The single filler sits directly right of the value.
        out.writeInversShort( col + 1 );
        out.writeInversShort( iFormat );
    }

    private void writeRepeatedCells( OutputBuffer out, int length )
    {
        if( length == 0 )
        {
            return;
        }

        if( xfFormats == null || xfFormats.length == 0 )
        {
            ReportHelper.error( "excel export : cell format not defined" );
            // Missing formats are replaced by TYPE_BLANK entries, one per cell including slot 0.
            xfFormats = new int[length + 1];
            for( int i = 0; i < length + 1; i++ )
            {
                xfFormats[i] = TYPE_BLANK;
            }
        }
        else if( xfFormats.length < length + 1 )
        {
            ReportHelper.error( "excel export : empty cells formats not defined: " + xfFormats.length + "<" + ( length + 1 ) );
            // A short array is widened by repeating its first entry in every slot, so all fillers
            // take the value's format; the field keeps the new array for later writes.
            int[] tmp = xfFormats;
            xfFormats = new int[length + 1];
            xfFormats[0] = tmp[0];
            for( int i = 1; i < length + 1; i++ )
            {
                xfFormats[i] = tmp[0];
            }
        }

        out.writeInversShort( 0xBE ); // MulBlank
        // MULBLANK data holds the row, the first column, one XF word per cell and the last column,
        // so 6 + 2 * length bytes. Example: col 3 with length 2 covers columns 4 and 5 using
        // xfFormats[1] and xfFormats[2].
        out.writeInversShort( 6 + 2 * length );
        out.writeInversShort( row );
        out.writeInversShort( col + 1 );
        for( int i = 1; i < length + 1; i++ )
        {
            out.writeInversShort( xfFormats[i] );
        }
        out.writeInversShort( col + length );
    }

    static boolean isZeroValue( Object objValue )
    {
        // BigNumber answers through its own isZero before the generic Number test; other numbers
        // compare their double value, so -0.0 counts as zero, while null and non-numbers give
        // false.
        if( objValue instanceof BigNumber )
        {
            return ( ( BigNumber )objValue ).isZero();
        }
        if( objValue instanceof Number )
        {
            return ( ( Number )objValue ).doubleValue() == 0;
        }
        return false;
    }

    // ************************************************************************

    private void writeBoolean( OutputBuffer out, boolean value )
    {
        int iFormat = xfFormats[0];
        // write: boolean to excel
        out.writeInversShort( 0x0205 );
        // BOOLERR record data length is 8: row, column, XF index and a word holding 1 for true or
        // 0 for false.
        out.writeInversShort( 0x0008 );
        out.writeInversShort( row );
        out.writeInversShort( col );
        out.writeInversShort( iFormat );
        out.writeInversShort( value ? 0x0001 : 0x0000 );

    }

    String getURL()
    {
        return url;
    }

    boolean isVisible()
    {
        return visible;
    }

    void setLevel( int i )
    {
        level = i;
    }

    int getLevel()
    {
        return level;
    }

    void reset()
    {
        active = false;
    }

    void setActive()
    {
        active = true;
    }

    boolean isActive()
    {
        return active;
    }

    int getValueType()
    {
        return contentType;
    }

    void setBorderLeft( int position )
    {
        borderLeft = position;
    }

    int getBorderLeft()
    {
        return borderLeft;
    }

    void setBorderTop( int position )
    {
        borderTop = position;
    }

    int getBorderTop()
    {
        return borderTop;
    }

    /**
     * Appends the cell at the end of the chain of next cells.
     */
    void addNext( ExcelCell cell )
    {
        if( nextCell == null )
        {
            nextCell = cell;
        }
        else
        {
            // Walks to the last cell so the new cell becomes the tail; the cost grows with the
            // chain length.
            ExcelCell last = this;
            ExcelCell next = nextCell;
            while( next != null )
            {
                last = next;
                next = next.nextCell;
            }
            last.nextCell = cell;
        }

    }

    void setBorderRight( int position )
    {
        borderRight = position;
    }

    int getBorderRight()
    {
        return borderRight;
    }

    void setBorderBottom( int position )
    {
        borderBottom = position;
    }

    int getBorderBottom()
    {
        return borderBottom;
    }

    private static Calendar getGmtCalendar()
    {
        // Lazy creation has no lock of its own; every caller is a static synchronized method,
        // which serializes it on the class lock.
        if( gmtCalendar == null )
        {
            gmtCalendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        }
        return gmtCalendar;
    }

    private void writeString( OutputBuffer out, String s, int iFormat )
    {
        // write: string to excel
        boolean isWideChar = ExcelSectionRenderer.hasWideChars( s );
        // Wide characters force the UTF-16 form; otherwise the bytes from ReportHelper.getBytes
        // are written after a zero flag byte.
        out.writeInversShort( 0x0204 ); // LABEL
        // The record length is unknown until the string is written, so its position is remembered
        // and a zero placeholder is patched afterwards.
        int lengthPos = out.size();
        out.writeInversShort( 0 ); // = mark point
        out.writeInversShort( row );
        out.writeInversShort( col );
        out.writeInversShort( iFormat );
        int length;
        if( isWideChar )
        {
            length = writeUnicodeString( out, s );
        }
        else
        {
            length = writeBytes( out, ReportHelper.getBytes( s ), false );
        }
        // The length is 6 bytes of row, column and XF index plus the string part; "abc" in byte
        // form gives 12.
        out.writeInversShortAt( 6 + length, lengthPos );
    }

    private void writeLong( OutputBuffer out, long val )
    {
        // Same 30-bit RK limit as for Integer; larger magnitudes become a NUMBER record, whose
        // double may round values beyond 2^53.
        if( Math.abs( val ) > 0x1FFFFFFF )
        {
            writeDouble( out, val );        
        }
        else
        {
            writeInt( out, ( int )val );
        }
    }
}
