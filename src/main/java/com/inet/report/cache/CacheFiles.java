package com.inet.report.cache;

import com.inet.config.ConfigValue;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Methods to find the files and folders of the disc cache. They depend on the configured cache directory and
 * subdirectory mode.
 *
 */
public class CacheFiles {

    /**
     * Both keys and values are weak. An entry lives only while some caller still holds the string,
     * so the map never keeps paths alive by itself.
     */
    private final static WeakHashMap<String, WeakReference<String>> internMap = new WeakHashMap<>();

    final static ConfigValue<String> cacheDir = new ConfigValue<String>( ConfigProperty.cacheHdRootDirectory )
    {
        @Override
        protected void setValue( String value ) throws IllegalArgumentException
        {
            // An empty setting means a directory named "cc_cache_" plus the user name inside the
            // system temp folder. The temp file is created only to find that folder and is deleted
            // again. If this fails, the error is logged and the empty value is kept.
            if( value.length() == 0 )
            {
                try
                {
                    File dummy = File.createTempFile( "tmp", null );
                    File dir = new File( dummy.getParentFile(), "cc_cache_" + System.getProperty( "user.name" ) );
                    dummy.delete();
                    dir.mkdirs();
                    value = dir.getPath();
                }
                catch( Throwable e )
                {
                    ReportHelper.error( e );
                }
            }
            super.setValue( value );
        }
    };

    final static ConfigValue<Integer> cacheMode = new ConfigValue<>( ConfigProperty.cacheHdSubDirectory );

    @Nonnull
    static String intern( String str )
    {
        // Returns the first instance that is still reachable for an equal string, so equal paths
        // give the same object. A collected instance is replaced by the new one. No thread can be
        // synchronized on an object that nobody references.
        synchronized( internMap )
        {
            WeakReference<String> ref = internMap.get( str );
            if( ref != null )
            {
                String string = ref.get();
                if( string != null )
                {
                    return string;
                }
            }
            internMap.put( str, new WeakReference<>( str ) );
            return str;
        }
    }

    @Nonnull
    static Object indexLock( ReportCacheKey key )
    {
        // Monitor for the index file of the key's directory. It works only because intern returns
        // one shared instance per path.
        return intern( getCacheDirectory( key ) + '/' + "index.idx" );
    }

    /**
     * Get the directory where the cache can read and write files for the specified report.
     *
     * @param key
     *            the cache key of the report
     * @return the directory where to store cache files
     */
    @Nonnull
    static String getCacheDirectory( ReportCacheKey key )
    {
        String dir = cacheDir.get();
        switch( cacheMode.get().intValue() )
        {
            case 1:
                // one directory per hash of report name, format and parameters
                StringBuilder sb = new StringBuilder( ( dir.length() + 1 ) + 8 );
                sb.append( dir ).append( '/' );
                // Report name, format and parameter are hashed together, so different combinations
                // can share one directory.
                sb.append( Integer.toHexString( ( key.getReportName() + key.getFormat() + key.getParameter() ).hashCode() ) );
                return sb.toString();
            case 2:
                // subdirectories for format and parameters
                sb = new StringBuilder( ( dir.length() + 1 ) + 8 + 1 + key.getParameter().length() );
                sb.append( dir ).append( '/' );
                sb.append( Integer.toHexString( key.getReportName().hashCode() ) ).append( '/' );
                // Each '&' in the parameter becomes a directory level. For format "pdf" and
                // parameter "&a=1&b=2" the result is dir/<hash>/pdf/a=1/b=2.
                sb.append( key.getFormat() ).append( key.getParameter().replace( '&', '/' ) );
                String dirName = sb.toString();
                // The limit of 230 characters counts the full path, including the root directory.
                if( dirName.length() > 230 || hasParentSegment( key.getFormat() + key.getParameter() ) )
                {
                    // path too long or leaving the report directory, fall back to a single hashed directory
                    sb = new StringBuilder( ( dir.length() + 1 ) + 8 );
                    sb.append( dir ).append( '/' );
                    sb.append( Integer.toHexString( ( key.getReportName() + key.getFormat() + key.getParameter() ).hashCode() ) );
                    return sb.toString();
                }
                return dirName;
            // Every other mode value, including 0, uses one directory per hash of the report name.
            default:
                // one directory per report name
                sb = new StringBuilder( ( dir.length() + 1 ) + 8 );
                sb.append( dir ).append( '/' );
                sb.append( Integer.toHexString( key.getReportName().hashCode() ) );
                return sb.toString();
        }
    }

    /**
     * Test whether a relative path contains a parent directory segment.
     *
     * @param path
     *            the path with '/', '\' or '&amp;' as separators
     * @return true, if one of the segments is ".."
     */
    private static boolean hasParentSegment( String path )
    {
        // Splits on '/', '\' and '&', because mode 2 turns '&' into '/' and '\' is a separator on
        // Windows.
        for( String part : path.split( "[/\\\\&]" ) )
        {
            if( part.equals( ".." ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the index file for a report. Its parent directories are created.
     *
     * @return the index file
     */
    static File getIndexFile( ReportCacheKey key )
    {
        File indexFile = new File( getCacheDirectory( key ) + '/' + "index.idx" );
        indexFile.getParentFile().mkdirs();
        return indexFile;
    }

    /**
     * Read an entry from the index file at the current position.
     *
     * @return the read IndexRecord
     */
    static HDCache.IndexRecord readIndexEntry( RandomAccessFile raf ) throws IOException
    {
        HDCache.IndexRecord record = new HDCache.IndexRecord();

        // Field order must match appendIndexEntry: header length, id, usage time, locked, state,
        // page count, page length, priority, report time and a reserved int. These fixed fields
        // take 45 bytes. Then come three length-prefixed UTF-16 strings, written in the order
        // format, report name, parameter.
        record.headerLength = raf.readInt();
        record.id = raf.readInt();
        record.time = raf.readLong();
        record.locked = raf.readBoolean();
        record.state = raf.readInt();
        record.pageCount = raf.readInt();
        record.pageLength = raf.readInt();
        record.priority = raf.readInt();
        record.reportTime = raf.readLong();

        // Reserved int, skipped.
        raf.readInt();
        byte[] bytesForParameter = new byte[raf.readInt()];
        raf.read( bytesForParameter );
        record.userName = PageWriter.decodeUtf16( bytesForParameter );
        byte[] bytesForParameter2 = new byte[raf.readInt()];
        raf.read( bytesForParameter2 );
        record.reportName = PageWriter.decodeUtf16( bytesForParameter2 );
        byte[] bytesForParameter3 = new byte[raf.readInt()];
        raf.read( bytesForParameter3 );
        record.reportPath = PageWriter.decodeUtf16( bytesForParameter3 );

        return record;
    }

    /**
     * Append a new entry for the given cache entry to the index file and assign it the next free id.
     *
     * @param entry
     *            must not be null
     * @exception IOException
     *                if problems with io
     */
    static void appendIndexEntry( CacheEntry entry ) throws IOException
    {
        ReportCacheKey key = entry.getKey();
        File indexFile = CacheFiles.getIndexFile( key );

        // DiskCacheWriter calls this while holding CacheFiles.indexLock for the key.
        RandomAccessFile raf = new RandomAccessFile( indexFile, "rw" );
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "indexFile: " + indexFile.getAbsolutePath() + " will be appended." );
        }

        int maxId = 0;
        // go to end of file
        while( raf.getFilePointer() < raf.length() )
        {
            int headerLength = raf.readInt(); //headerlength
            int id = raf.readInt(); //id
            maxId = Math.max( maxId, id );
            raf.skipBytes( headerLength - 8 );
        }

        // Ids start at 1 for an empty index file, so this method never assigns 0.
        entry.pageIndex = maxId + 1;

        //set filepointer for rewriting header length
        long indexEntryPointer = raf.length();
        // The first 4 bytes are left free and filled with the record length once the strings are
        // written.
        raf.seek( indexEntryPointer + 4 );

        raf.writeInt( entry.pageIndex ); //id
        raf.writeLong( System.currentTimeMillis() ); //usage time
        raf.writeBoolean( entry.locked ); //locked
        raf.writeInt( entry.getState() ); //state
        // Counters start at 0 and are filled in later by the writer's index update.
        raf.writeInt( 0 ); //pageCount
        raf.writeInt( 0 ); //pageLength
        raf.writeInt( 0 ); //priority
        raf.writeLong( key.getGeneration() ); //reportTime
        raf.writeInt( 0 ); //reserved

        byte[] bytes = PageWriter.encodeUtf16( key.getFormat() );
        raf.writeInt( bytes.length );
        raf.write( bytes );

        bytes = PageWriter.encodeUtf16( key.getReportName() );
        raf.writeInt( bytes.length );
        raf.write( bytes );

        bytes = PageWriter.encodeUtf16( key.getParameter() );
        raf.writeInt( bytes.length );
        raf.write( bytes );

        // The length counts from the length field to the end of the record: 45 fixed bytes plus 4
        // + n for each string of n bytes.
        int headerLength = (int)( raf.length() - indexEntryPointer );
        raf.seek( indexEntryPointer );
        raf.writeInt( headerLength );
        raf.close();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "indexFile: " + indexFile.getAbsolutePath() + " entry appended: " + entry.pageIndex );
        }
    }

}
