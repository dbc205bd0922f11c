/*
 * Routes the engine's diagnostic output to one shared logger and gathers small stateless helpers:
 * charset and hex conversion, URL and class-path lookup, thread shutdown, key store reading and
 * report file type detection. The log methods pass straight through to the logger, except error,
 * which also hands the object to an optional ErrorSink; printStackTrace goes through error so the
 * sink sees stack traces too. The diagnostic stream and the sink are static state shared by all
 * callers, set by setLogStream and setErrorSink. checkKeyStore loads a store from disk and then
 * relies on loadPrivateKeyEntry, turning any failure into a message string.
 */
package com.inet.report;

import com.inet.logging.LogManager;
import com.inet.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * Logging and small utility functions of the report engine.
 */
public final class ReportHelper
{
    /**
     * Class against which the engine's own resources are resolved.
     */
    public static final Class<?> ownerClass = ReportHelper.class;

    /**
     * One logger serves all static methods; the is* checks ask it, so callers can skip building a
     * costly message when the level is off.
     */
    private static final Logger2 LOG = LogManager.getLogger( "ReportEngine" );

    /**
     * Null means no stream was set; getLogStream then answers System.out, and hasLogStream is the
     * only way to tell the two cases apart.
     */
    private static PrintStream logStream;

    private static ErrorSink errorSink;

    /**
     * Receives every Throwable that is logged as an error.
     */
    public interface ErrorSink
    {
        /**
         * Called with the logged object.
         * @param source the logged object
         */
        void error( Object source );
    }

    private ReportHelper()
    {
    }

    /**
     * Sets the receiver of logged errors.
     * @param sink the receiver or null
     */
    public static void setErrorSink( ErrorSink sink )
    {
        errorSink = sink;
    }

    /**
     * Sets the stream for diagnostic output.
     * @param stream the stream or null
     */
    public static void setLogStream( PrintStream stream )
    {
        logStream = stream;
    }

    /**
     * Returns the stream for diagnostic output, System.out if none is set.
     * @return the stream
     */
    public static PrintStream getLogStream()
    {
        return logStream != null ? logStream : System.out;
    }

    /**
     * Returns whether a stream for diagnostic output is set.
     * @return true if set
     */
    public static boolean hasLogStream()
    {
        return logStream != null;
    }

    public static boolean isDebug()
    {
        return LOG.isDebug();
    }

    public static boolean isDebugEnabled()
    {
        return LOG.isDebug();
    }

    public static boolean isInfo()
    {
        return LOG.isInfo();
    }

    public static boolean isInfoEnabled()
    {
        return LOG.isInfo();
    }

    public static boolean isWarning()
    {
        return LOG.isWarning();
    }

    public static boolean isError()
    {
        return LOG.isError();
    }

    public static void debug( Object msg )
    {
        LOG.debug( msg );
    }

    public static void logDebug( Object msg )
    {
        LOG.debug( msg );
    }

    public static void info( Object msg )
    {
        LOG.info( msg );
    }

    public static void warn( Object msg )
    {
        LOG.warn( msg );
    }

    public static void logWarn( Object msg )
    {
        LOG.warn( msg );
    }

    public static void error( Object msg )
    {
        LOG.error( msg );
        // The sink is read into a local once, so a concurrent setErrorSink(null) between the null
        // check and the call cannot cause a NullPointerException.
        ErrorSink sink = errorSink;
        if( sink != null )
        {
            // Every object logged as an error reaches the sink, plain strings as well as
            // Throwables.
            sink.error( msg );
        }
    }

    public static void fatal( Object msg )
    {
        LOG.fatal( msg );
    }

    /**
     * Logs a Throwable with its stack trace as an error.
     * @param th the throwable
     */
    public static void printStackTrace( Throwable th )
    {
        // Going through error rather than the logger directly makes the ErrorSink see the
        // Throwable as well.
        error( th );
    }

    /**
     * Logs the used memory at debug level.
     * @param label text that marks the place
     */
    public static void logMemory( String label )
    {
        // The runtime figures are only read when debug output is on.
        if( isDebug() )
        {
            Runtime rt = Runtime.getRuntime();
            // Shifting right by 10 divides the byte count by 1024, truncating; for example
            // 5,243,000 used bytes give 5120 KB.
            debug( label + ": used memory " + ( ( rt.totalMemory() - rt.freeMemory() ) >> 10 ) + " KB" );
        }
    }

    /**
     * Returns the indent of the given level for XML output: one tab per level.
     * @param level the nesting level
     * @return the indent
     */
    public static String getIndent( int level )
    {
        // Math.max keeps the capacity non-negative, since a negative capacity would throw
        // NegativeArraySizeException; for a negative level the loop does not run and the result is
        // empty.
        StringBuilder sb = new StringBuilder( Math.max( level, 0 ) );
        for( int i = 0; i < level; i++ )
        {
            sb.append( '\t' );
        }
        return sb.toString();
    }

    /**
     * Returns the bytes of a text of the output formats (one byte per char, ISO-8859-1).
     * @param text the text
     * @return the bytes
     */
    public static byte[] getBytes( String text )
    {
        // ISO-8859-1 maps each char from 0 to 255 to one byte and replaces every other char with
        // '?', so the byte count always equals the char count.
        return text.getBytes( StandardCharsets.ISO_8859_1 );
    }

    /**
     * Returns the UTF-8 bytes of a string.
     * @param text the text
     * @return the bytes
     */
    public static byte[] stringToBytes( String text )
    {
        return text.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Returns the string of UTF-8 bytes.
     * @param data the bytes
     * @return the string
     */
    public static String bytesToString( byte[] data )
    {
        return new String( data, StandardCharsets.UTF_8 );
    }

    /**
     * Returns the string of a range of UTF-8 bytes.
     * @param data the bytes
     * @param offset start of the range
     * @param length length of the range
     * @return the string
     */
    public static String bytesToStringRange( byte[] data, int offset, int length )
    {
        // offset and length must lie inside data, otherwise the String constructor throws
        // IndexOutOfBoundsException.
        return new String( data, offset, length, StandardCharsets.UTF_8 );
    }

    /**
     * Decodes a value that is stored as hex digits of its UTF-8 bytes. A value that is no hex string is
     * returned unchanged.
     * @param value the stored value
     * @return the decoded value
     */
    public static String decodeHexString( String value )
    {
        // Null, empty and odd-length values cannot be pairs of hex digits and are returned as
        // given.
        if( value == null || value.length() == 0 || ( value.length() & 1 ) != 0 )
        {
            return value;
        }
        byte[] data = new byte[value.length() / 2];
        for( int i = 0; i < data.length; i++ )
        {
            // Character.digit answers -1 for a char that is no hex digit in either case; one such
            // char makes the whole value count as plain text and it is returned unchanged.
            int hi = Character.digit( value.charAt( 2 * i ), 16 );
            int lo = Character.digit( value.charAt( 2 * i + 1 ), 16 );
            if( hi < 0 || lo < 0 )
            {
                return value;
            }
            // The high digit fills the upper four bits: for "41", 4 << 4 | 1 gives 0x41, so "4142"
            // decodes to the bytes 0x41 0x42 and the text "AB".
            data[i] = (byte)( ( hi << 4 ) | lo );
        }
        // The bytes are read as UTF-8; invalid sequences become the replacement character U+FFFD
        // rather than causing an error.
        return bytesToString( data );
    }

    /**
     * Returns the given string; texts are kept as they are given.
     * @param value the text
     * @return the same text
     */
    public static String unwrapString( String value )
    {
        return value;
    }

    /**
     * Returns the version of the report engine.
     * @return the version
     */
    public static String getVersion()
    {
        return ReportEngine.getVersion();
    }

    /**
     * Creates a new factory for DOM parsers.
     * @return the factory
     */
    public static DocumentBuilderFactory getDocumentBuilderFactory()
    {
        return DocumentBuilderFactory.newInstance();
    }

    /**
     * Creates a new factory for SAX parsers.
     * @return the factory
     */
    public static SAXParserFactory getSaxParserFactory()
    {
        return SAXParserFactory.newInstance();
    }

    /**
     * Converts a URL or a file path to a URL.
     * @param location URL or file path
     * @return the URL or null
     */
    public static URL getURL( String location )
    {
        if( location == null )
        {
            return null;
        }
        try
        {
            // new URL throws MalformedURLException, a subclass of IOException, for a string
            // without a known protocol, such as a plain path like "reports/a.rpt"; that case falls
            // through to the file conversion below.
            return new URL( location );
        }
        catch( IOException e )
        {
            try
            {
                // toURI makes a relative path absolute against the working directory and escapes
                // characters such as spaces.
                return new File( location ).toURI().toURL();
            }
            catch( IOException ex )
            {
                // Null only when the text is neither a URL nor a usable file path.
                return null;
            }
        }
    }

    /**
     * Returns the folder, ending with a separator, that holds the jar or class folder of the engine.
     * @return the folder or an empty string
     */
    public static String getLibraryPath()
    {
        try
        {
            // The code source location is the jar or class folder this class was loaded from;
            // toURI undoes URL escapes such as %20. A missing code source throws
            // NullPointerException, which the catch below turns into "".
            File file = new File( ReportHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
            // For a jar the containing folder is used, for a class folder the folder itself.
            File dir = file.isFile() ? file.getParentFile() : file;
            return dir.getAbsolutePath() + File.separator;
        }
        catch( Exception e )
        {
            return "";
        }
    }

    /**
     * Returns the URLs of the jar and zip files in the given folders.
     * @param path folders, separated by the path separator
     * @return the URLs
     */
    public static List<URL> collectJarUrls( String path )
    {
        // The list is never null; a null path or folders without matching files give an empty
        // list.
        List<URL> urls = new ArrayList<>();
        if( path == null )
        {
            return urls;
        }
        // Entries are split with the platform path separator; a missing entry or one that is no
        // folder makes listFiles return null, and it is skipped.
        for( String dirName : path.split( File.pathSeparator ) )
        {
            File[] files = new File( dirName ).listFiles();
            if( files == null )
            {
                continue;
            }
            for( File file : files )
            {
                // Lower-casing lets ".JAR" and ".Zip" match as well.
                String name = file.getName().toLowerCase();
                if( file.isFile() && ( name.endsWith( ".jar" ) || name.endsWith( ".zip" ) ) )
                {
                    try
                    {
                        urls.add( file.toURI().toURL() );
                    }
                    catch( IOException e )
                    {
                        // A file whose URL cannot be built is only logged at debug level, and the
                        // others are still collected.
                        debug( e );
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Waits for the end of a thread: first up to one second, then it is interrupted and waited for up to
     * five seconds.
     * @param thread the thread or null
     */
    public static void waitForThread( Thread thread )
    {
        // A thread cannot wait for its own end, so the current thread returns at once instead of
        // waiting out the timeouts and interrupting itself.
        if( thread == null || thread == Thread.currentThread() )
        {
            return;
        }
        try
        {
            // The thread gets one second to end on its own before it is interrupted; the total
            // wait is at most about six seconds, and the thread may still be running afterwards.
            thread.join( 1000 );
            if( thread.isAlive() )
            {
                thread.interrupt();
                thread.join( 5000 );
            }
        }
        catch( InterruptedException e )
        {
            // The interrupt flag is set again so the caller can still see that the waiting thread
            // was interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the private key and the certificates of an entry of a loaded key store.
     * @param keyStore the loaded key store
     * @param storePassword password of the key store
     * @param alias the alias of the entry or null for the first key entry
     * @param keyPassword password of the key
     * @param storePath path of the key store, for messages
     * @param storeType type of the key store, for messages
     * @param allowMissing true to return null instead of throwing if no key is found
     * @return the credentials
     */
    public static SigningCredentials loadPrivateKeyEntry( KeyStore keyStore, String storePassword, String alias, String keyPassword,
                                                          String storePath, String storeType, boolean allowMissing )
    {
        try
        {
            // With no alias, the first alias in the order KeyStore.aliases enumerates them that is
            // a key entry is taken; if there is none, alias stays null.
            if( alias == null || alias.length() == 0 )
            {
                Enumeration<String> aliases = keyStore.aliases();
                while( aliases.hasMoreElements() )
                {
                    String name = aliases.nextElement();
                    if( keyStore.isKeyEntry( name ) )
                    {
                        alias = name;
                        break;
                    }
                }
            }
            // The key password falls back to the store password and then to an empty password.
            char[] pwd = ( keyPassword != null ? keyPassword : storePassword != null ? storePassword : "" ).toCharArray();
            // A null alias skips the lookup; getKey also answers null for an unknown alias, so
            // both cases reach the missing-key branch.
            PrivateKey key = alias == null ? null : (PrivateKey)keyStore.getKey( alias, pwd );
            if( key == null )
            {
                if( allowMissing )
                {
                    return null;
                }
                // The message names the alias, path and type so a failed configuration can be
                // traced to its store.
                throw new RuntimeException( "no private key with alias '" + alias + "' in key store " + storePath + " (" + storeType + ")" );
            }
            Certificate certificate = keyStore.getCertificate( alias );
            return new SigningCredentials( key, certificate, keyStore.getCertificateChain( alias ) );
        }
        catch( RuntimeException e )
        {
            // RuntimeExceptions, including the missing-key error above, pass through unchanged so
            // their message is not wrapped a second time.
            throw e;
        }
        catch( Exception e )
        {
            // Checked key store errors, for example a wrong key password, become an unchecked
            // exception that keeps the original as its cause.
            throw new RuntimeException( "reading key '" + alias + "' from key store " + storePath + " failed: " + e.getMessage(), e );
        }
    }

    /**
     * Checks that a key store can be loaded and holds a key for the alias.
     * @param storePath path of the key store
     * @param alias alias of the key
     * @param keyPassword password of the key
     * @param storePassword password of the key store
     * @param storeType type of the key store, the default type if empty
     * @return null if valid, else the error message
     */
    public static String checkKeyStore( String storePath, String alias, String keyPassword, String storePassword, String storeType )
    {
        try
        {
            // Null or empty type selects the platform default key store type.
            KeyStore keyStore = KeyStore.getInstance( storeType == null || storeType.length() == 0 ? KeyStore.getDefaultType() : storeType );
            // A null store password becomes an empty array rather than null.
            char[] pwd = storePassword == null ? new char[0] : storePassword.toCharArray();
            // The file is closed even when load throws, for example for a wrong password or type.
            try( InputStream in = new java.io.FileInputStream( storePath ) )
            {
                keyStore.load( in, pwd );
            }
            // An empty key password is replaced by the store password, and allowMissing is false,
            // so a store without a matching key entry ends up as an error message.
            loadPrivateKeyEntry( keyStore, storePassword, alias, keyPassword == null || keyPassword.length() == 0 ? storePassword : keyPassword,
                                 storePath, storeType, false );
            return null;
        }
        catch( Throwable e )
        {
            // Throwable is caught, so Errors also become a message; when the message is null,
            // toString at least gives the class name.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * Returns the type of a report file from its first bytes: 1 for a ZIP file, 2 for XML, 0 for no report.
     * @param data the first bytes or the whole file
     * @return the type
     */
    public static int detectFileType( byte[] data )
    {
        // Fewer than two bytes are not enough to tell the type, so 0 is returned.
        if( data == null || data.length < 2 )
        {
            return 0;
        }
        // ZIP files begin with the local header signature "PK".
        if( data[0] == 'P' && data[1] == 'K' )
        {
            return 1;
        }
        int i = 0;
        // skip a byte order mark and white space
        if( data.length >= 3 && ( data[0] & 0xFF ) == 0xEF && ( data[1] & 0xFF ) == 0xBB && ( data[2] & 0xFF ) == 0xBF )
        {
            // These three bytes are the UTF-8 byte order mark, so checking starts after them.
            i = 3;
        }
        // Character.isWhitespace receives the byte widened to int; bytes of 0x80 and above are
        // negative and never count as white space.
        while( i < data.length && Character.isWhitespace( data[i] ) )
        {
            i++;
        }
        // For example the bytes EF BB BF 20 3C skip the mark to index 3, the space to index 4,
        // find '<' and answer 2; data made only of white space answers 0.
        return i < data.length && data[i] == '<' ? 2 : 0;
    }

    /**
     * Returns the type of a report file from the first bytes of a stream, see {@link #detectFileType(byte[])}.
     * @param in the stream
     * @return the type
     * @throws IOException if reading fails
     */
    public static int detectStreamFileType( InputStream in ) throws IOException
    {
        // 64 bytes are enough for a byte order mark, leading white space and the first tag or the
        // ZIP signature.
        byte[] head = new byte[64];
        int count = 0;
        int n;
        // read may deliver fewer bytes than asked for, so the loop continues until 64 bytes are
        // read or the stream ends; the stream stays advanced by the bytes read.
        while( count < head.length && ( n = in.read( head, count, head.length - count ) ) > 0 )
        {
            count += n;
        }
        byte[] data = new byte[count];
        // The copy is trimmed to the bytes actually read, so the unused zero bytes of the buffer
        // are never examined.
        System.arraycopy( head, 0, data, 0, count );
        return detectFileType( data );
    }
}
