/*
 * Finds a cached core data file for a report and loads its column names and value table into the
 * report engine. loadInto builds a key from the report name and prompt values with buildCoreKey,
 * and findCoreFile and resolveCoreFile look for that key in several directories. If nothing is
 * found, loadInto retries with the unhashed form of the key. loadCoreFile reads the first bytes to
 * choose between a Java serialization reader limited to value types and a tagged binary reader
 * built on readValue. Both readers hand the data to setData and then mark the root report's data
 * cursor as sorted; the class keeps no per-instance state.
 */
package com.inet.report;

import com.inet.report.cache2.CoreDataSource;
import com.inet.report.cache2.CoreDataUtils;
import com.inet.report.cache2.CoreFileConfig;
import com.inet.report.formula.numeric.BigNumber;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Class used to read COR files for a given context.
 *
 *
 */
public class CoreFileLoader implements CoreDataSource
{

    /**
     * The hex digits
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                                              'e', 'f'};

    /**
     * Number 16 as radix
     */
    private static final int HEX_RADIX = 16;

    /**
     * Orders objects by descending hash code.
     */
    private static final Comparator<Object> HASH_ORDER_COMPARATOR = new Comparator<Object>()
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Returns 1 when o1 has the smaller hash, so sorting puts larger hash codes first;
            // keys with hashes 5 and 9 come out as 9, then 5.
            if( o1.hashCode() < o2.hashCode() )
            {
                return 1;
            }
            if( o1.hashCode() == o2.hashCode() )
            {
                return 0;
            }
            return -1;
        }
    };

    /**
     * Holder for one decoded core file: the name array, the two-dimensional value table and the
     * trailing flag word, filled only by readCoreData.
     */
    private static class CoreData
    {

        private String[] names;

        private Object[][] values;

        /**
         * Bit 0x10 of this word is handed to setData as the fromHash flag.
         */
        private int flags;
    }

    /**
     * Lookup table of parameters that are not included in the core key.
     * Lookups are case-sensitive.
     */
    private static final HashMap RESERVED_KEYS = new HashMap( 25 );
    /**
     * Each key is stored as its own value, so a non-null get means the key is reserved;
     * buildSortedQuery depends on that check. Matching is exact, and 'PropertyChecker' is the only
     * mixed-case entry.
     */
    static
    {
        RESERVED_KEYS.put( "context", "context" );
        RESERVED_KEYS.put( "grouptree", "grouptree" );
        RESERVED_KEYS.put( "cmd", "cmd" );
        RESERVED_KEYS.put( "init", "init" );
        RESERVED_KEYS.put( "vgen", "vgen" );
        RESERVED_KEYS.put( "locale", "locale" );
        RESERVED_KEYS.put( "vfmt", "vfmt" );
        RESERVED_KEYS.put( "page", "page" );
        RESERVED_KEYS.put( "viewer", "viewer" );
        RESERVED_KEYS.put( "pversion", "pversion" );
        RESERVED_KEYS.put( "promptonrefresh", "promptonrefresh" );
        RESERVED_KEYS.put( "incomplete_page", "incomplete_page" );
        RESERVED_KEYS.put( "incomplete_page_count", "incomplete_page_count" );
        RESERVED_KEYS.put( "ttl_info", "ttl_info" );
        RESERVED_KEYS.put( "content", "content" );
        RESERVED_KEYS.put( "http_server", "http_server" );
        RESERVED_KEYS.put( "http_server_port", "http_server_port" );
        RESERVED_KEYS.put( "http_server_base", "http_server_base" );
        RESERVED_KEYS.put( "application_context", "application_context" );
        RESERVED_KEYS.put( "selectprompt", "selectprompt" );
        RESERVED_KEYS.put( "http_method", "http_method" );
        RESERVED_KEYS.put( "http_url", "http_url" );
        RESERVED_KEYS.put( "cookie", "cookie" );
        RESERVED_KEYS.put( "clientadress", "clientadress" );
        RESERVED_KEYS.put( "getscheduleinprocessreport", "getscheduleinprocessreport" );
        RESERVED_KEYS.put( "PropertyChecker", "PropertyChecker" );
    }

    /**
     * Resolves the core file for this report and loads it into the report engine. The main report
     * (id 0) searches relative to its own location; a subreport searches relative to its parent
     * report.
     */
    @Override
    public void loadInto( ReportEngine2<?> rstmp ) throws ReportException2
    {
        final ReportEngine report = rstmp.getReportEngine();
        // Clears any existing cursor before the core data is loaded.
        rstmp.setCursor( null );
        // First try uses cache=true, where a subreport's prompt values are summed into a single
        // hashed 'h' entry.
        String core = buildCoreKey( rstmp, true );
        ReportEngine loc = report.getReportId() == 0 ? report : rstmp.getParentReport2().getReportEngine();
        File coreFile = findCoreFile( loc, report.getReportId(), core );
        if( coreFile == null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "core file: " + core + " not found. Try old core names" );
            }
            // Fallback key lists each prompt value as p, p1, p2 and so on. The cache flag is only
            // read in the subreport branch of buildCoreKey.
            core = buildCoreKey( rstmp, false ); // workaround if core key
                                               // changed
            coreFile = findCoreFile( loc, report.getReportId(), core );
        }
        if( coreFile == null )
        {
            // Both keys failed, so the missing file is reported as a wrapped
            // FileNotFoundException.
            throw ReportExceptions.wrap( new FileNotFoundException( "core file: " + core ) );
        }
        try
        {
            // Read or format errors in the file are wrapped as ReportException2 below.
            loadCoreFile( report, coreFile );
        }
        catch( IOException e )
        {
            throw ReportExceptions.wrap( e );
        }
        return;
    }

    private static File resolveCoreFile( String file )
    {
        File coreFile = new File( file );
        if( !coreFile.exists() || !coreFile.isFile() )
        {
            // retry with the path as a file URI
            try
            {
                URI fi = new URI( "file:///" + file ); //$NON-NLS-1$
                coreFile = new File( fi );
            }
            catch( URISyntaxException | IllegalArgumentException e )
            {
                // file can't be converted to an URI, error is ignored
            }
        }
        // Checked again because the URI retry may also point to nothing, or may not have run at
        // all.
        if( !coreFile.exists() || !coreFile.isFile() )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "not found: " + coreFile );
            }
            return null;
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "using file: " + coreFile );
        }
        return coreFile;
    }

    /**
     * Tries up to four candidates in order and returns the first existing file: prefix + id.key,
     * then dir/id.key, dir/CCcore.id.key and dir/core/CCcore.id.key, where dir is the report's
     * directory. For id 2, key abc and a report at /r/sales.rpt, the directory candidates are
     * /r/2.abc, /r/CCcore.2.abc and /r/core/CCcore.2.abc. Only the second candidate URL-decodes
     * the path; the last two use it as is, so an escape such as %20 stays in them.
     */
    private static File findCoreFile( ReportEngine report, int reportId, String key )
    {
        File coreFile = resolveCoreFile( CoreFileConfig.getPrefix() + reportId + "." + key );
        if( coreFile == null )
        {
            // look in the directory of the report
            String docBase = report.reportData.baseUrl.getPath();
            try
            {
                // Decodes escapes such as %20 so the path matches the file system name.
                docBase = URLDecoder.decode( docBase, "UTF-8" );
            }
            catch( UnsupportedEncodingException e )
            {
                ReportHelper.printStackTrace( e );
            }
            // Strips the file name and keeps the directory; a path without '/' is kept whole.
            int pos = docBase.lastIndexOf( '/' );
            if( pos != -1 )
            {
                docBase = docBase.substring( 0, pos );
            }
            coreFile = resolveCoreFile( docBase + "/" + reportId + "." + key );
        }
        if( coreFile == null )
        {
            String docBase = report.reportData.baseUrl.getPath();
            int pos = docBase.lastIndexOf( '/' );
            if( pos != -1 )
            {
                docBase = docBase.substring( 0, pos );
            }
            coreFile = resolveCoreFile( docBase + "/CCcore." + reportId + "." + key );
        }
        if( coreFile == null )
        {
            String docBase = report.reportData.baseUrl.getPath();
            int pos = docBase.lastIndexOf( '/' );
            if( pos != -1 )
            {
                docBase = docBase.substring( 0, pos );
            }
            coreFile = resolveCoreFile( docBase + "/core/CCcore." + reportId + "." + key );
        }
        return coreFile;
    }

    /**
     * Load/parse a whole core file
     * 
     * @param report The main report the file is loaded for
     * @param file The core file
     * @throws IOException if the file or it's content can't be read
     * @throws ReportException2 if the data can't be loaded
     */
    private void loadCoreFile( ReportEngine report, File file ) throws IOException, ReportException2
    {
        DataInputStream in;
        int version = 0;

        in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
        // Marks the start so the sniffing reads below can be undone with reset whenever the chosen
        // reader needs the leading bytes.
        in.mark( 8 );
        // A first byte of 0 selects version 2 (tagged binary), 172 selects version 1 (Java
        // serialization), and 'CORE' followed by an int states the version outright. Anything else
        // is version 0, which is rejected below.
        switch( in.read() )
        {
            case 0:
                version = 2;
                // The leading 0 is kept because it is the high byte of the name count int that
                // readCoreData reads first.
                in.reset();
                break;
            case 172:
                version = 1;
                in.reset();
                break;
            case 'C':
                if( in.read() == 'O' && in.read() == 'R' && in.read() == 'E' )
                {
                    // After an explicit header the stream is not reset, so the body follows the
                    // version int. Any number other than 1 or 2 reaches the unknown-format error.
                    version = in.readInt();
                }
                else
                {
                    // A partial match such as 'CO' followed by other bytes is treated as an
                    // invalid file.
                    version = 0;
                    in.reset();
                }
                break;
            default:
                version = 0;
                in.reset();
                break;
        }

        switch( version )
        {
            case 0:
                in.close();
                throw new IOException( "Invalid Core File" );
            case 1:
                loadFromObjectStream( report, in );
                break;
            case 2:
                loadFromDataStream( report, in );
                break;
            default:
                in.close();
                throw new IOException( "Unknown Core File format (version " + version + ")" );
        }
        in.close();
    }

    /**
     * Load the core file from a stream of Java Serialization format
     * 
     * @param report The main report the file is loaded for
     * @param in The input stream
     * @throws IOException if the file or it's content can't be read
     * @throws ReportException2 if the data can't be loaded
     */
    private void loadFromObjectStream( ReportEngine report, InputStream in ) throws IOException, ReportException2
    {
        // resolveClass is overridden so that only types approved by isCoreValueClass are resolved.
        // Any other class in the stream raises InvalidClassException while its descriptor is read,
        // before an instance is built.
        ObjectInputStream oin = new ObjectInputStream( in )
        {
            @Override
            protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
            {
                Class<?> cl = super.resolveClass( desc );
                if( !isCoreValueClass( cl ) )
                {
                    throw new InvalidClassException( desc.getName(), "Unsupported type in core file" );
                }
                return cl;
            }
        };
        try
        {
            // read Data
            String[] names = (String[])oin.readObject();
            // Expected order in the stream: the name array, the two-dimensional value array, then
            // an int flag word, the same fields readCoreData reads in binary form.
            Object[][] values = (Object[][])oin.readObject();
            // Only bit 0x10 is tested; flags 0x12 give true and 0x02 give false.
            boolean fromHash = ( oin.readInt() & 0x10 ) == 16;
            report.setData( names, values, fromHash );
            // report now from core file
            ReportEnvironment.getReportRoot( report ).getDataCursor().setSorted( true );
        }
        catch( ClassNotFoundException e )
        {
            throw ReportExceptions.wrap( e );
        }
        catch( OutOfMemoryError oom )
        {
            // An OutOfMemoryError from a very large table is turned into a report exception
            // instead of leaving as an Error.
            throw ReportExceptions.wrap( oom );
        }
        finally
        {
            // Closing oin also closes the wrapped stream.
            oin.close();
        }
    }

    /**
     * Checks whether the class can occur as names or values in a core file.
     * 
     * @param cl the class to check
     * @return true if the class is a supported core value type
     */
    private static boolean isCoreValueClass( Class<?> cl )
    {
        // Array types are unwrapped to their element type first, so String[] is checked as String.
        // Because isAssignableFrom is asked of cl, any supertype of BigNumber or RangeValue also
        // passes, and this is how Object, the element type of the Object[][] value table, is
        // accepted.
        while( cl.isArray() )
        {
            cl = cl.getComponentType();
        }
        return cl.isPrimitive() || cl == String.class || cl == Boolean.class || cl == Number.class
                        || cl == Byte.class || cl == Short.class || cl == Integer.class || cl == Long.class
                        || cl == Float.class || cl == Double.class || cl == BigDecimal.class
                        || cl == BigInteger.class || cl == Date.class || cl == Time.class || cl == Timestamp.class
                        || cl.isAssignableFrom( BigNumber.class ) || cl.isAssignableFrom( RangeValue.class );
    }

    /**
     * Load the core file from a data stream
     * 
     * @param report The main report the file is loaded for
     * @param in The input stream
     * @throws IOException if the file or it's content can't be read
     * @throws ReportException2 if the data can't be loaded
     */
    private void loadFromDataStream( ReportEngine report, DataInputStream in ) throws IOException, ReportException2
    {
        try
        {
            // read Data
            CoreData data = readCoreData( in );
            // Same flag rule as the serialized path: bit 0x10 sets fromHash.
            boolean fromHash = ( data.flags & 0x10 ) == 16;
            report.setData( data.names, data.values, fromHash );
            // report now from core file
            ReportEnvironment.getReportRoot( report ).getDataCursor().setSorted( true );
        }
        catch( OutOfMemoryError oom )
        {
            throw ReportExceptions.wrap( oom );
        }
    }

    /**
     * Reads the names, values and flags of a core file.
     * @param in The input stream
     * @throws IOException If the file or it's content can't be read
     * @return The core data
     */
    private CoreData readCoreData( DataInputStream in ) throws IOException
    {
        CoreData data = new CoreData();
        // Layout: an int name count and that many UTF strings, then two ints for the outer and
        // inner sizes of the value table, each cell as a tagged value in outer-then-inner order,
        // and finally an int flag word.
        int numNames = in.readInt();
        data.names = new String[numNames];
        for( int i = 0; i < numNames; i++ )
        {
            data.names[i] = in.readUTF();
        }

        // Java evaluates the two readInt calls left to right, so the first int is the outer
        // length; sizes 3 and 2 make the loop read six values.
        Object[][] values = new Object[in.readInt()][in.readInt()];
        data.values = values;
        for( int l = 0; l < values.length; l++ )
        {
            // values[0].length serves every row because all rows were given the same length; with
            // an outer length of 0 the body never runs.
            for( int k = 0; k < values[0].length; k++ )
            {
                values[l][k] = readValue( in );
            }
        }
        data.flags = in.readInt();
        return data;
    }

    /**
     * Read a object value from the input stream.
     * 
     * @param in The input stream
     * @return the value object
     * @throws IOException If the file or it's content can't be read
     */
    public static Object readValue( DataInputStream in ) throws IOException
    {
        // Each value begins with one tag byte that selects how the following bytes are read. Tag 0
        // means null and has no payload.
        int type = in.read();
        switch( type )
        {
            case 0:
                return null;
            case 1:
                return Boolean.valueOf( in.readBoolean() );
            case 2:
                return new Float( in.readFloat() );
            case 3:
                return new Double( in.readDouble() );
            case 4:
                return new Byte( in.readByte() );
            case 5:
                return new Short( in.readShort() );
            case 6:
                return new Integer( in.readInt() );
            case 7:
                return new Long( in.readLong() );
            case 8:
                return in.readUTF();
            case 9:
                return new Time( in.readLong() );
            case 10:
                return new Timestamp( in.readLong() );
            case 11:
                return new Date( in.readLong() );
            case 12:
                // Byte arrays carry an int length before the raw bytes.
                byte[] data = new byte[in.readInt()];
                in.read( data );
                return data;
            case 13:
                // Uses the BigDecimal(double) constructor, which keeps the exact binary value of
                // the double.
                return new BigDecimal( in.readDouble() );
            case 14:
                // An exact decimal is stored as its scale, then length-prefixed two's-complement
                // bytes of the unscaled value; scale 2 with unscaled 12345 gives 123.45.
                int scale = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.read( bytes );
                return new BigDecimal( new BigInteger( bytes ), scale );
            case 16: // BigNumber
                return BigNumber.valueOf( in.readDouble(), true );
            case 32: // RangeValue
                // Reads two nested tagged values, upper bound first, in the constructor's argument
                // order; a nested tag 0 yields a null bound.
                Object upperBound = readValue( in );
                Object lowerBound = readValue( in );
                return new RangeValue( upperBound, lowerBound );
            default:
                // Unknown tags, including the -1 that read returns at end of stream, end the read
                // with an IOException.
                throw new IOException( "Datatype not supported! :" + type );
        }
    }

    //
    // Helper method to calculate CoreFile name
    //
    /**
     * Helper method to build the name of the core file that belongs to
     * <code>rstmp</code>.
     * 
     * @param rstmp the report
     * @return the name of the core file
     * @param cache If true the prompt values of a subreport are hashed
     */
    public final static String buildCoreKey( ReportEngine2<?> rstmp, boolean cache )
    {
        // Collects r (report name) and either p, p1, p2... (prompt values) or h (hashed prompt
        // values), orders them with buildSortedQuery and encodes the result.
        Properties parameters = new Properties();
        // Null prompt values add this constant instead of a hash, so a null still changes the sum.
        int emptyprompt = "CCEmptyPrompt".hashCode(); //$NON-NLS-1$
        // get report name
        if( rstmp.id == 0 )
        {
            try
            {
                // The main report's key uses only the file name, so the same report file in two
                // directories gives the same r.
                parameters.put( "r",
                                new File( rstmp.getReportEngine().getReportUrl().getFile() ).getName() );
            }
            catch( Throwable e )
            {
                ReportHelper.printStackTrace( e );
                parameters.put( "r", rstmp.baseUrl.getFile() );
            }

            // Prompt values enter the main report key only when isSuppressed is true; otherwise
            // the key depends on the report name alone.
            if( rstmp.isSuppressed() )
            {
                // get Prompt Values;
                for( int i = 0; i < rstmp.getFormulaDefinitions().length; i++ )
                {
                    PromptField df = rstmp.getFormulaDefinitions()[i];
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "Prompt[" + i + "]=" + df.getValue() ); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // The first prompt is keyed 'p' and later ones 'p1', 'p2' and so on; a null
                    // value becomes the string 'null'.
                    parameters.put( i == 0 ? "p" : "p" + i, String.valueOf( df.getValue() ) ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        else
        {
            try
            {
                // A subreport's r joins its report title with the parent report's file name.
                parameters.put(
                                "r",
                                rstmp.getVariableStore().getReportTitle()
                                        + new File( rstmp.getParentReport2().getReportEngine().getReportUrl().getFile() ).getName() );
            }
            catch( Throwable e )
            {
                ReportHelper.printStackTrace( e );
                parameters.put(
                                "r",
                                rstmp.getVariableStore().getReportTitle()
                                        + ( (ReportEngine2<?>)rstmp.getParentReport2() ).baseUrl.getFile() );
            }
            if( cache )
            {
                // The sum ignores prompt order and int addition wraps around on overflow. Prompt
                // values with hash codes 10 and 5 give 15, written as 'f'.
                int result = 0;
                for( int i = 0; i < rstmp.getFormulaDefinitions().length; i++ )
                {
                    PromptField df = rstmp.getFormulaDefinitions()[i];
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( "[CCcore] Prompt[" + i + "]="
                                + df.getValue() ); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    Object value = df.value;
                    // Array values add each element separately, so an array holding a and null
                    // adds a's hash plus the empty-prompt constant.
                    if( value instanceof Object[] )
                    {
                        Object[] arr = (Object[])value;
                        for( int j = 0; j < arr.length; j++ )
                        {
                            if( arr[j] == null )
                            {
                                result += emptyprompt;
                            }
                            else
                            {
                                result += arr[j].hashCode();
                            }
                        }
                    }
                    else
                    {
                        if( value == null )
                        {
                            result += emptyprompt;
                        }
                        else
                        {
                            result += value.hashCode();
                        }
                    }
                }
                // Integer.toHexString writes negative sums in two's complement, so -1 becomes
                // ffffffff.
                parameters.put( "h", Integer.toHexString( result ) );
            }
            else
            {
                // Unhashed form used for the fallback lookup in loadInto.
                for( int i = 0; i < rstmp.getFormulaDefinitions().length; i++ )
                {
                    parameters.put( i == 0 ? "p" : "p" + i, String.valueOf( rstmp.getFormulaDefinitions()[i].getValue() ) ); //$NON-NLS-1$
                }
            }
        }
        String ret = encode( buildSortedQuery( parameters ).toString() );
        // encode leaves '*' as is; here each one is turned into 'A' so the key contains no '*'.
        ret = ret.replace( '*', 'A' );
        if( ReportHelper.isInfoEnabled() )
        {
            ReportHelper.info( "get binary core called: " + ret ); //$NON-NLS-1$
        }
        return ret;
    }

    /**
     * Encodes the given string (get request).
     * 
     * @param s String to encode
     * @return String with encoded symbols
     */
    public static String encode( String s )
    {
        // Letters, digits, '-', '_', '.' and '*' pass unchanged and a space becomes '+'. Other
        // ASCII characters become % plus two lowercase hex digits, so '/' gives %2f.
        StringBuilder writer = new StringBuilder();
        for( int i = 0, len = s.length(); i < len; i++ )
        {
            char c = s.charAt( i );
            switch( c )
            {
                case ' ':
                    writer.append( '+' );
                    break;
                case '-':
                case '_':
                case '.':
                case '*':
                    writer.append( c );
                    break;
                default:
                    if( ( '0' <= c && c <= '9' ) || ( 'a' <= c && c <= 'z' ) || ( 'A' <= c && c <= 'Z' ) )
                    {
                        writer.append( c );
                    }
                    else
                    {
                        if( c < 0x80 )
                        {
                            writer.append( '%' );
                            writer.append( HEX_DIGITS[( c >> 4 ) & 0x0F] );
                            writer.append( HEX_DIGITS[c & 0x0F] );
                        }
                        else
                        {
                            // Non-ASCII characters become an encoded numeric character reference:
                            // 'é' (233) is written as %26%23233%3B.
                            writer.append( "%26%23" );
                            writer.append( (int)c );
                            writer.append( "%3B" );
                        }
                    }
                    break;
            }
        }
        return writer.toString();
    }

    /**
     * Builds a StringBuilder with the given properties, sorted by the hash code of
     * their keys. The password and reserved keys are left out. Format:
     * [key][value][key][value]...
     */
    static StringBuilder buildSortedQuery( Properties p )
    {
        // objArr is sized for all keys, but skipped keys leave trailing slots empty, so the sort
        // and the append stop at counter.
        StringBuilder ret = new StringBuilder();
        int counter = 0;
        Object[] objArr = new Object[p.size()];
        Enumeration keys = p.keys();
        while( keys.hasMoreElements() )
        {
            Object key = keys.nextElement();
            // skip the password and reserved keys
            if( key.equals( "password" ) || RESERVED_KEYS.get( key ) != null )
            {
                continue;
            }
            objArr[counter++] = key;
        }// while
        // Keys are ordered by descending hash code. Keys with equal hashes keep their enumeration
        // order, since Arrays.sort on objects is stable.
        Arrays.sort( objArr, 0, counter, HASH_ORDER_COMPARATOR );
        for( int i = 0; i < counter; i++ )
        {
            // Keys and values are joined with no separator. r=a.rpt and p=5 give 'ra.rptp5',
            // because "r" hashes to 114 and "p" to 112.
            ret.append( objArr[i] ).append( p.get( objArr[i] ) );
        }

        return ret;
    }

    /**
     * Core files keep no properties, so callers always receive null.
     */
    @Override
    public CoreDataUtils.OrderedProperties readProperties( String coreName ) throws IOException
    {
        return null;
    }

    /**
     * loadCoreFile opens and closes its own stream, so nothing is held here to release.
     */
    @Override
    public void close()
    {
        // nothing
    }

}
