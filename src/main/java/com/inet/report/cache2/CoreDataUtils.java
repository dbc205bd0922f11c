/*
 * Shared constants and static helpers for the core data cache format: entry names, value type tags
 * and the naming scheme that ties cached data to a report id and its prompt values. isCoreDataFile
 * probes a zip for that format. applyUserProperties replays stored front-end parameters on an
 * engine and records the source file in the report properties. copyCoreDataFiles later reads that
 * property to copy the core data folder into another zip. OrderedProperties keeps entry order for
 * properties read back from the cache.
 */
package com.inet.report.cache2;

import com.inet.lib.layout2.IoUtils;
import com.inet.report.DatabaseTables;
import com.inet.report.PromptField;
import com.inet.report.ReportEngine;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.export.ZipReportFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * static helper functions
 */
public class CoreDataUtils
{
    /**
     * Entry version
     */
    public static final int VERSION = 2;

    /**
     * Every cache entry lives under this folder, joined with "/".
     */
    public static final String CORE_DATA_FOLDER = "CoreData";

    /**
     * Entry holding the id of the time zone that stored dates were written in.
     */
    public static final String TIMEZONE_ENTRY = "timezone";

    public static final String MAIN_DATA_ENTRY = "maindata";

    /**
     * Prefix for data of reports whose id is not 0; see getDataEntryName.
     */
    public static final String SUB_DATA_PREFIX = "subdata_";

    /**
     * Appended to a data entry name to find its properties, such as the sort flag.
     */
    public static final String PROPERTIES_SUFFIX = ".properties";

    /**
     * The value "true" marks that sorting was done by the database.
     */
    public static final String SORT_EXECUTED_ON_DB_KEY = "sortExecutedOnDB";

    public static final String USER_PROPERTIES_ENTRY = "user.properties";

    /**
     * Data source name given to every connection once user properties are applied.
     */
    public static final String CORE_NAME = "Core";

    /**
     * One-byte tags that precede each serialized value and select its decoder in
     * CoreDataReader.readValue; TYPE_PAIR wraps two further tagged values.
     */
    public static final int TYPE_NULL = 0;
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_FLOAT = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_BYTE = 4;
    public static final int TYPE_SHORT = 5;
    public static final int TYPE_INT = 6;
    public static final int TYPE_LONG = 7;
    public static final int TYPE_STRING = 8;
    public static final int TYPE_TIME = 9;
    public static final int TYPE_TIMESTAMP = 10;
    public static final int TYPE_DATE = 11;
    public static final int TYPE_BYTES = 12;
    public static final int TYPE_BIG_DECIMAL = 14;
    public static final int TYPE_FORMULA = 16;
    public static final int TYPE_PAIR = 32;

    /**
     * Create a key for a double value where
     * <code>scale = ceil(log10(abs(value))) - scaleDigits</code>
     *
     * @param value the double number to create the key for
     * @param scaleDigits the amount of digits to keep
     * @return the key with the scale in the high and the rounded number in the low 32 bits
     */
    public static long encodeDoubleKey( double value, int scaleDigits )
    {
        // Magnitude uses the absolute value, so negative numbers get the same scale as positive
        // ones and a negative number part.
        double scaleValue = Math.log10( Math.abs( value ) );
        // log10 of 0 is negative infinity; such values and those below 1e-300 all share one key,
        // scale 1 with number 0.
        if( scaleValue == Double.NEGATIVE_INFINITY || scaleValue < -300 )
        {
            // 0.0 or a very small value
            return 0x100000000l;
        }
        // Example: 1234.5 with 8 digits gives ceil(3.09) = 4 and scale -4, then number
        // round(1234.5 * 10^4) = 12345000, key (-4 << 32) | 12345000. The number stays below
        // 10^scaleDigits in magnitude, so with 8 digits it fits the low 32 bits. Its sign bits are
        // masked off so they do not overwrite the scale.
        int scale = (int)Math.ceil( scaleValue ) - scaleDigits;
        // round the value to the given amount of digits
        long number = Math.round( value / Math.exp( scale * Math.log( 10 ) ) );
        // store the scale and number to a long value
        return ( ( (long)scale ) << 32 ) | ( number & 0xFFFFFFFFL );
    }

    /**
     * Prompt numbers equal in their first 8 significant digits contribute the same hash part.
     */
    private static final int HASH_SCALE_DIGITS = 8;

    /**
     * Folds every prompt value into one long as hash * 2777 + part, in prompt order, with silent
     * overflow; a null value or null array element adds no step and leaves the hash unchanged.
     */
    private static long hashPrompts( ReportEngine2<?> reportEngine )
    {
        long hash = 0;
        PromptField[] promptFields = ReportElementUtils.getFunctions( reportEngine );
        for( int i = 0; i < promptFields.length; i++ )
        {
            PromptField promptField = promptFields[i];
            // the Prompt must be debugable, to find easy the difference
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[CCcore] Prompt[" + i + "]=" + promptField.getValue() );
            }

            Object value = promptField.getValue();
            if( value instanceof Number )
            {
                // value must always the same hash code, also when type is changed
                double valueNum = ( (Number)value ).doubleValue();
                // Going through encodeDoubleKey makes Integer 5 and Double 5.0 hash alike.
                hash = hash * 2777L + encodeDoubleKey( valueNum, HASH_SCALE_DIGITS );
            }
            else if( value instanceof String )
            {
                String textValue = (String)value;
                for( int j = 0; j < textValue.length(); j++ )
                {
                    // Characters are folded one by one, independently of String.hashCode.
                    hash = hash * 2777L + textValue.charAt( j );
                }
            }
            else if( value instanceof Object[] )
            {
                Object[] multiValues = (Object[])value;
                for( int j = 0; j < multiValues.length; j++ )
                {
                    if( multiValues[j] != null )
                    {
                        // Array elements use their own hashCode, so numbers inside arrays are not
                        // normalized like single numbers.
                        hash = hash * 2777L + multiValues[j].hashCode();
                    }
                }
            }
            else if( value instanceof Date )
            {
                // Dates hash through toString, whose text depends on the JVM default zone.
                hash = hash * 2777L + value.toString().hashCode();
            }
            else if( value != null )
            {
                hash = hash * 2777L + value.hashCode();
            }
        }
        return hash;
    }

    /**
     * Get the data entry name for a specified engine. The name is combined out
     * of the report-document-id and a hash of the prompt values.
     *
     * @param engine the report engine
     * @return the entry name
     */
    public static final String getDataEntryName( ReportEngine2<?> engine )
    {
        // Example: report id 3 with prompt hash 255 gives "subdata_3_ff"; a negative hash prints
        // as 16 hex digits of its two's complement.
        int reportId = engine.getDocument().getReportId();
        if( reportId == 0 )
        {
            // Id 0 ignores prompt values and always maps to the single main entry.
            return MAIN_DATA_ENTRY;
        }
        return SUB_DATA_PREFIX + reportId + "_" + Long.toHexString( hashPrompts( engine ) );
    }

    /**
     * Check if a file is a core data file.
     *
     * @param file the file to check
     * @return true, if it is a core data file
     */
    public static boolean isCoreDataFile( File file )
    {
        try( ZipFile zipFile = new ZipFile( file ) )
        {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while( entries.hasMoreElements() )
            {
                ZipEntry entry = entries.nextElement();
                // A prefix test, so any entry starting with the folder name counts; a file that is
                // not a readable zip gives false.
                if( entry.getName().startsWith( CoreDataUtils.CORE_DATA_FOLDER ) )
                {
                    return true;
                }
            }
        }
        catch( IOException e )
        {
            return false;
        }
        return false;
    }

    /**
     * Merge the user properties read from a core data file with the report
     * properties. User property parameters and those from a
     * 'subreport_ondemand' parameter replace those in the report properties.
     *
     * @param engine the main report engine
     * @param zipFile the core data file
     * @param sourceFile the source file
     */
    public static void applyUserProperties( ReportEngine engine, ZipReportFile zipFile, URL sourceFile )
    {

        // Without this entry the engine is not rerun, but the source file is still recorded below.
        byte[] data = zipFile.getEntry( CORE_DATA_FOLDER + "/" + USER_PROPERTIES_ENTRY );
        if( data != null )
        {
            try
            {
                Properties frontendParams = new Properties();
                frontendParams.load( new ByteArrayInputStream( data ) );
                // Holds a nested query string whose parameters override the plain ones; its
                // "subreport" key is dropped, and the wrapper key is removed before runReport.
                String subreportParam = frontendParams.getProperty( "subreport_ondemand" );
                if( subreportParam != null )
                {
                    Properties pp = new Properties();
                    ReportEnvironment.parseQueryString( subreportParam, pp, false );
                    pp.remove( "subreport" );
                    frontendParams.putAll( pp );
                    frontendParams.remove( "subreport_ondemand" );
                    // Areas 1 and 4 are suppressed only when this parameter is present.
                    engine.getArea( 1 ).setSuppressed( true );
                    engine.getArea( 4 ).setSuppressed( true );
                }
                ReportEnvironment.runReport( null, engine, frontendParams, null, null, true );

                // After the run every connection, in the main report and in each subreport, is
                // renamed to CORE_NAME.
                int count = engine.getDataSources().getConnectionCount();
                for( int i = 0; i < count; i++ )
                {
                    engine.getDataSources().getConnection( i ).setDataSourceName( CORE_NAME );
                }

                count = engine.getSubreportCount();
                for( int i = 0; i < count; i++ )
                {
                    DatabaseTables subTables = engine.getSubreport( i ).getDataSources();
                    for( int j = 0; j < subTables.getConnectionCount(); j++ )
                    {
                        subTables.getConnection( j ).setDataSourceName( CORE_NAME );
                    }
                }
            }
            catch( IOException | ReportException2 e )
            {
                // Failures are logged and the method still goes on to record the source file.
                ReportHelper.warn( e );
            }
        }

        try
        {
            Properties properties = engine.getProperties();
            // Empty properties are created and loaded when the engine has none, so the source
            // property is always set; sourceFile must not be null.
            if( properties == null )
            {
                properties = new Properties();
                engine.loadProperties( properties );
            }
            properties.setProperty( SOURCE_FILE_PROPERTY, sourceFile.toString() );
        }
        catch( ReportException2 e )
        {
            ReportHelper.warn( e );
        }
    }

    /**
     * Key under which applyUserProperties stores, and copyCoreDataFiles reads, the core data
     * source URL.
     */
    private static final String SOURCE_FILE_PROPERTY = "coreDataSourceFile";

    /**
     * Copy the core data files from the stored core data source into a file.
     *
     * @param engine the main report engine
     * @param targetFile the file to read from if the stored source is the sourceFile
     * @param sourceFile the file to copy the core data into
     */
    public static void copyCoreDataFiles( ReportEngine engine, File targetFile, File sourceFile )
    {
        URI coreFile = null;
        try
        {
            // Any failure resolving the stored URL is logged and leaves coreFile null, so nothing
            // is copied.
            if( engine.getProperties() != null )
            {
                coreFile = IoUtils.toUrl( engine.getProperties().getProperty( SOURCE_FILE_PROPERTY ) ).toURI();
            }
        }
        catch( Exception e )
        {
            ReportHelper.error( e );
        }
        if( coreFile != null )
        {
            // When the stored source is the very file being copied into, the data is read from
            // targetFile instead, since sourceFile is the destination.
            if( targetFile != null && coreFile.equals( sourceFile.toURI() ) )
            {
                coreFile = targetFile.toURI();
            }
            // Both zips are opened as zip file systems; changes to the destination are written
            // when dstZipFs closes.
            try( FileSystem srcZipFs = FileSystems.newFileSystem( Paths.get( coreFile ), (ClassLoader)null ) )
            {
                try( FileSystem dstZipFs = FileSystems.newFileSystem( sourceFile.toPath(), (ClassLoader)null ) )
                {
                    Files.walkFileTree( srcZipFs.getPath( CORE_DATA_FOLDER ), new SimpleFileVisitor<Path>()
                    {

                        @Override
                        public FileVisitResult visitFile( Path file, BasicFileAttributes attrs ) throws IOException
                        {
                            return copyPath( file );
                        }

                        @Override
                        public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attrs )
                                throws IOException
                        {
                            // Directories are visited before their contents, creating each folder
                            // in the destination so the later file copies have a parent.
                            return copyPath( dir );
                        }

                        private FileVisitResult copyPath( Path path ) throws IOException
                        {
                            Path newPath = dstZipFs.getPath( path.toString() );
                            // Without REPLACE_EXISTING an existing destination entry throws
                            // FileAlreadyExistsException, which ends the walk and is logged below.
                            Files.copy( path, newPath );
                            return FileVisitResult.CONTINUE;
                        }

                    } );
                }
            }
            catch( IOException | IllegalArgumentException e )
            {
                // Copy failures are only logged; the caller is not told.
                ReportHelper.warn( e );
            }
        }
    }

    /**
     * There are less restrictions then the entry names accepted for SQL. to
     * allow any table name we simple remove all special chars from the table
     * name for the columns information table.
     *
     * @param tableName the table name
     * @return The name of the columns information table.
     */
    public static String getColumnsTableName( String tableName )
    {
        // Every run of non-word characters is removed, e.g. "my table-1" gives
        // "table_mytable1.columns", so names differing only in such characters map to the same
        // entry.
        return "table_" + tableName.replaceAll( "\\W+", "" ) + ".columns";
    }

    /**
     * Properties that keep the order in which the entries were put.
     */
    public static class OrderedProperties extends Properties
    {
        /**
         * The real storage. The inherited table stays empty because put is redirected here, so
         * inherited methods not overridden, such as keySet, do not see these entries.
         */
        private Map<Object, Object> map = new LinkedHashMap<Object, Object>();

        @Override
        public synchronized Object put( Object key, Object value )
        {
            // Properties.load stores each pair through put, so loaded entries keep file order.
            return map.put( key, value );
        }

        @Override
        public synchronized boolean contains( Object value )
        {
            return map.containsValue( value );
        }

        @Override
        public boolean containsValue( Object value )
        {
            return map.containsValue( value );
        }

        @Override
        public synchronized Enumeration<Object> elements()
        {
            // Values must be read through entrySet or get instead.
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<Map.Entry<Object, Object>> entrySet()
        {
            // Iterates in insertion order; this is how callers walk entries in file order.
            return map.entrySet();
        }

        @Override
        public synchronized void clear()
        {
            map.clear();
        }

        @Override
        public synchronized boolean containsKey( Object key )
        {
            return map.containsKey( key );
        }

        @Override
        public synchronized Object get( Object key )
        {
            return map.get( key );
        }

        @Override
        public String getProperty( String key )
        {
            Object oval = map.get( key );
            String sval = oval instanceof String ? (String)oval : null;
            // A non-String value counts as absent and falls back to defaults, as in Properties.
            return sval == null && defaults != null ? defaults.getProperty( key ) : sval;
        }

        @Override
        public synchronized Object remove( Object key )
        {
            return map.remove( key );
        }

        @Override
        public synchronized int size()
        {
            return map.size();
        }

    }
}
