/*
 * Reads a zip-based core data cache back into report engine data. The constructor opens the zip
 * and reads the stored time zone. loadInto then finds the entry for the engine and decodes it
 * through readTable and readValue into column names and typed row values. It hands these to the
 * engine document and applies the sort flag from a companion properties entry. Date and time
 * values pass through two calendars shared by the whole instance, so one reader must not decode on
 * several threads at once.
 */
package com.inet.report.cache2;

import com.inet.report.ReportElementUtils;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.RangeValue;
import com.inet.report.formula.numeric.BigNumber;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reader to open cached data
 */
public class CoreDataReader implements CoreDataSource
{
    /**
     * Calendar fields copied by toLocalMillis; fields not listed here, such as the zone offset,
     * come from the local calendar.
     */
    private static final int[] TIME_FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };

    /**
     * A DataTable stored in core cache
     */
    public static class DataTable
    {
        /**
         * Column names in stored order.
         */
        private String[] columns;

        /**
         * Row-major values, one array per row; cells may be null and need not share a type within
         * a column.
         */
        private Object[][] rows;

        /**
         * @return the columns
         */
        public String[] getColumns()
        {
            return columns;
        }

        /**
         * @return the rows
         */
        public Object[][] getRows()
        {
            return rows;
        }

    }

    /**
     * Data input stream with support for packed numbers and strings.
     */
    public static class PackedDataInputStream extends DataInputStream
    {
        /**
         * @param in the stream to read from
         */
        private PackedDataInputStream( InputStream in )
        {
            super( in );
        }

        /**
         * Reads a packedInt value.
         * <p>
         * The value is stored very compressed. First Byte is the header where
         * the highest bits are used to identify the value size. Bytes are
         * following until the value is completed.
         *
         * @return the read integer, or -1 if the header is 0
         * @throws IOException if reading failed
         */
        protected final int readPackedInt() throws IOException
        {
            // End of stream reads as -1, which masks to 0xFF and is decoded as an ordinary header
            // giving 127, not as the null marker.
            int header = read() & 0xFF;
            if( header == 0 )
            {
                return -1;
            }
            // The highest set header bit gives the total byte count: 0x80 means one byte, 0x40
            // two, down to 0x10 for four; with 0x08 or lower the value is negative and spans
            // length minus four bytes.
            int bits = 0x80;
            int length = 1;
            // find the size from the highest set bit of the header
            for( ; length < 8; length++ )
            {
                if( ( header & bits ) == bits )
                {
                    break;
                }
                bits >>= 1;
            }
            int ret;
            if( length > 4 )
            {
                // 4byte is the biggest int
                length -= 4;
                // Example: header 0x0F has bit 0x08 at length 5, so one byte in total and ret is
                // 0x07 minus 0x08, giving -1; header 0x01 ends the loop at length 8 and reads
                // three more bytes.
                ret = ( header ^ bits ) - bits; // negate
            }
            else
            {
                // Example: header 0x85 yields 5 with no more bytes; header 0x41 followed by 0x02
                // yields (1 << 8) | 2 = 258.
                ret = header ^ bits; // remove high bit
            }
            // read Byte for integer
            for( int i = 1; i < length; i++ )
            {
                // Following bytes are appended big-endian below the bits kept from the header.
                ret = ( ret << 8 ) | ( read() & 0xFF );
            }
            return ret;
        }

        /**
         * Reads an packedString from the stream.
         * <p>
         * The PackedString is stored are packedInt with the length followed by
         * the Unicode Bytes of the String.
         *
         * @return the read string
         * @throws IOException if reading failed
         */
        public String readString() throws IOException
        {
            // A zero header gives -1 and so null, while an empty string is stored as header 0x80,
            // keeping null and empty distinct.
            int length = readPackedInt();
            if( length < 0 )
            {
                return null;
            }
            char[] sa = new char[length];
            for( int i = 0; i < length; i++ )
            {
                // Each char is two bytes, high byte first; surrogate pairs arrive as two separate
                // code units.
                int ch1 = read() & 0xFF;
                int ch2 = read() & 0xFF;
                sa[i] = (char)( ( ch1 << 8 ) | ch2 );
            }
            return new String( sa );
        }
    }

    /**
     * Stays open for the lifetime of this reader; every entry read goes through it until close.
     */
    private ZipFile zipFile;

    /**
     * In the JVM default zone; reused by every toLocalMillis call.
     */
    private Calendar localCalendar;

    /**
     * In the stored zone; reused by every toLocalMillis call.
     */
    private Calendar zoneCalendar;

    private TimeZone timeZone;

    /**
     * Constructs a reader that reads the contents of the specified zip file.
     *
     * @param coreFile the file which is a zip file
     * @throws IOException if opening the file failed
     */
    public CoreDataReader( File coreFile ) throws IOException
    {
        // Throws if the file is not a readable zip; otherwise the zip stays open until close.
        zipFile = new ZipFile( coreFile );
        try
        {
            // Each byte becomes one char, so the zone id is read as single-byte text, and an
            // unknown id makes TimeZone.getTimeZone return GMT. A missing entry throws
            // FileNotFoundException, caught below to fall back to the JVM default zone; other read
            // errors propagate.
            InputStream is = openEntry( CoreDataUtils.TIMEZONE_ENTRY );
            StringBuilder sb = new StringBuilder();
            int ch;
            while( ( ch = is.read() ) != -1 )
            {
                sb.append( (char)ch );
            }
            is.close();
            timeZone = TimeZone.getTimeZone( sb.toString() );
        }
        catch( FileNotFoundException e )
        {
            // it can happen that no time Zone entry exists
            timeZone = TimeZone.getDefault();
        }

        zoneCalendar = Calendar.getInstance( timeZone );
        localCalendar = Calendar.getInstance();
    }

    /**
     * Reads the data entry first and its properties entry second; both must exist.
     */
    @Override
    public void loadInto( ReportEngine2<?> engine ) throws ReportException2
    {
        // Cleared before the new data is set, so no cursor over the previous data survives.
        engine.setCursor( null ); // reset the cursor

        try
        {
            // The name depends on the report id and the current prompt values, so data cached for
            // other prompt values is never picked up.
            String entryName = CoreDataUtils.getDataEntryName( engine );
            try( InputStream inputStream = openEntry( entryName ) )
            {
                //read in maindata
                DataTable dataTable = readTable( inputStream );
                engine.getDocument().setData( dataTable.columns, dataTable.rows, false );

                // mark as cached data
                engine.getDataCursor().setSorted( true );
            }

            //read in sorting setting
            try( InputStream inputStream = openEntry( entryName + CoreDataUtils.PROPERTIES_SUFFIX ) )
            {
                // If this properties entry is absent, the resulting IOException is wrapped after
                // the data was already set. A missing key defaults to "false", and only the exact
                // text "true" sets the flag.
                Properties pp = new Properties();
                pp.load( inputStream );
                String sortDBValue = pp.getProperty( CoreDataUtils.SORT_EXECUTED_ON_DB_KEY, "false" );
                ReportElementUtils.setFlagged( engine.getDocument().getDataSources(), "true".equals( sortDBValue ) );
            }
        }
        catch( IOException e )
        {
            // Every IO failure, including a missing entry, reaches the caller as ReportException2.
            throw ReportExceptions.wrap( e );
        }
    }

    @Override
    public CoreDataUtils.OrderedProperties readProperties( String name ) throws IOException
    {
        // The returned properties keep the order of the stored file through OrderedProperties.
        try( InputStream is = openEntry( name ) )
        {
            CoreDataUtils.OrderedProperties pp = new CoreDataUtils.OrderedProperties();
            pp.load( is );
            return pp;
        }
    }

    @Override
    public void close()
    {
        try
        {
            // Close errors are swallowed, so close never throws and fits cleanup paths.
            zipFile.close();
        }
        catch( IOException e )
        {
            // ignore
        }
    }

    private InputStream openEntry( String entryName ) throws IOException
    {
        // Names are relative to the core data folder, e.g. "maindata" resolves to
        // "CoreData/maindata".
        ZipEntry entry = zipFile.getEntry( CoreDataUtils.CORE_DATA_FOLDER + "/" + entryName );
        if( entry == null )
        {
            // FileNotFoundException lets callers tell a missing entry from other IO errors, as the
            // constructor does.
            throw new FileNotFoundException( "Entry not found: " + entryName );
        }
        return zipFile.getInputStream( entry );
    }

    private DataTable readTable( InputStream inputStream ) throws IOException
    {
        // After a 16-byte header come an int column count, that many modified-UTF-8 names, an int
        // row count, another int column count and then row-major tagged values.
        PackedDataInputStream dis = new PackedDataInputStream( new BufferedInputStream( inputStream ) );
        // skip the 16 byte header
        dis.skipBytes( 16 );

        DataTable result = new DataTable();

        //read in column names
        int columnCount = dis.readInt();
        result.columns = new String[columnCount];
        for( int i = 0; i < columnCount; i++ )
        {
            result.columns[i] = dis.readUTF();
        }

        //read in rows
        int rowCount = dis.readInt();
        // Rows are sized by this second count, not by the number of names read above.
        columnCount = dis.readInt();
        Object[][] rows = new Object[rowCount][columnCount];
        result.rows = rows;

        for( int i = 0; i < rowCount; i++ )
        {
            Object[] row = rows[i];
            for( int j = 0; j < columnCount; j++ )
            {
                // Each cell carries its own type tag and is decoded independently.
                row[j] = readValue( dis );
            }
        }
        return result;
    }

    /**
     * Reads a single table from the specified file. When reading core data
     * use loadInto().
     * <p>
     * This function is not safe for multi-threaded access.
     *
     * @param entryName the name of the table to read
     * @return a DataTable containing the columns and row-data.
     * @throws IOException if reading failed
     */
    public DataTable readTableEntry( String entryName ) throws IOException
    {
        // Same decoding as loadInto but without an engine; the entry stream is closed even when
        // decoding fails.
        try( InputStream inputStream = openEntry( entryName ) )
        {
            return readTable( inputStream );
        }
    }

    /**
     * Reads a single value from a stream.
     *
     * @param dis a stream positioned at a serialized value
     * @return the read object
     * @throws IOException if reading failed
     */
    @SuppressWarnings("deprecation")
    private Object readValue( PackedDataInputStream dis ) throws IOException
    {
        // One tag byte precedes each value; end of stream gives -1, which matches no case and ends
        // in the IOException below.
        int valueType = dis.read();
        switch( valueType )
        {
            case CoreDataUtils.TYPE_DOUBLE:
                return new Double( dis.readDouble() );
            case CoreDataUtils.TYPE_STRING:
                return dis.readString();
            case CoreDataUtils.TYPE_NULL:
                return null;
            case CoreDataUtils.TYPE_INT:
                return new Integer( dis.readInt() );
            case CoreDataUtils.TYPE_PAIR:
                {
                    // A pair holds two nested tagged values, key first; nesting can recurse to any
                    // depth.
                    Object key = readValue( dis );
                    Object value = readValue( dis );
                    return new RangeValue( key, value );
                }
            case CoreDataUtils.TYPE_BOOLEAN:
                return Boolean.valueOf( dis.readBoolean() );
            case CoreDataUtils.TYPE_FORMULA:
                // Formula values are stored as plain doubles and rebuilt as BigNumber.
                return BigNumber.create( dis.readDouble(), true );
            case CoreDataUtils.TYPE_BIG_DECIMAL:
                {
                    // Scale comes first, then a length-prefixed two's complement unscaled value;
                    // e.g. scale 2 with bytes 0x04 0xD2 gives 1234 scaled to 12.34.
                    int scale = dis.readInt();
                    byte[] val = new byte[dis.readInt()];
                    dis.readFully( val );
                    return new BigDecimal( new BigInteger( val ), scale );
                }
            case CoreDataUtils.TYPE_BYTES:
                {
                    byte[] value = new byte[dis.readInt()];
                    dis.readFully( value );
                    return value;
                }
            case CoreDataUtils.TYPE_FLOAT:
                return new Float( dis.readFloat() );
            case CoreDataUtils.TYPE_LONG:
                return new Long( dis.readLong() );
            case CoreDataUtils.TYPE_SHORT:
                return new Short( dis.readShort() );
            case CoreDataUtils.TYPE_BYTE:
                return new Byte( dis.readByte() );
            case CoreDataUtils.TYPE_DATE:
                // Date, Time and Timestamp all go through toLocalMillis, so their wall-clock
                // fields stay as stored.
                return new Date( toLocalMillis( dis.readLong() ) );
            case CoreDataUtils.TYPE_TIME:
                return new Time( toLocalMillis( dis.readLong() ) );
            case CoreDataUtils.TYPE_TIMESTAMP:
                return new Timestamp( toLocalMillis( dis.readLong() ) );
        }
        throw new IOException( "Datatype not supported! :" + valueType );
    }

    private long toLocalMillis( long millis )
    {
        // Example: a value written as 10:00 in the stored zone becomes 10:00 of the same day in
        // the JVM default zone, so the instant shifts by the offset between the zones.
        zoneCalendar.setTimeInMillis( millis );
        for( int field : TIME_FIELDS )
        {
            // Every listed field is overwritten on each call, so nothing from a previous value
            // leaks into them.
            localCalendar.set( field, zoneCalendar.get( field ) );
        }
        return localCalendar.getTimeInMillis();
    }
}
