package com.inet.lib.layout2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nullable;

import com.inet.lib.util.FileExtensionFilter;
import com.inet.lib.core.ResourceManager;

/**
 * Utilities for the handling of java.io package
 */
public class IoUtils {

    /**
     * Magic value for a ZIP files
     */
    public static final byte[] zipMagic = new byte[] { 0x50, 0x4B };//PK

    /**
     * Marker for error files
     */
    public static final byte[] errorMarker = new byte[] { 0x45, 0x52, 0x52, 0x4F, 0x52 };//ERROR

    /**
     * Forbid instances.
     */
    private IoUtils() {
    }

    /**
     * Close the given InputStream. Catches any exception in case of null object or close error.
     * 
     * @param stream the InputStream. May be null.
     */
    public static final void close( InputStream stream ) {
        if( stream != null ) {
            try {
                stream.close();
            } catch( IOException e ) {
                // Close failures are only logged at debug level and never rethrown, so a call from
                // a finally block cannot replace an exception already in flight.
                String message = ResourceManager.getInstance().getMessage( "inet.lib.closefailed", e.getMessage(),
                        TextUtils.stackTraceToString( e ) );
                ResourceManager.getInstance().getLogHandler().debug( message );
            }
        }
    }

    /**
     * Close the given OutputStream. Catches any exception in case of null object or close error.
     * 
     * @param stream the OutputStream. May be null.
     */
    public static final void close( OutputStream stream ) {
        if( stream != null ) {
            try {
                stream.close();
            } catch( IOException e ) {
                String message = ResourceManager.getInstance().getMessage( "inet.lib.closefailed", e.getMessage(),
                        TextUtils.stackTraceToString( e ) );
                ResourceManager.getInstance().getLogHandler().debug( message );
            }
        }
    }

    /**
     * Close the given Reader. Catches any exception in case of null object or close error.
     * 
     * @param reader the Reader. May be null.
     */
    public static final void close( Reader reader ) {
        if( reader != null ) {
            try {
                reader.close();
            } catch( IOException e ) {
                String message = ResourceManager.getInstance().getMessage( "inet.lib.closefailed", e.getMessage(),
                        TextUtils.stackTraceToString( e ) );
                ResourceManager.getInstance().getLogHandler().debug( message );
            }
        }
    }

    /**
     * Close the given Writer. Catches any exception in case of null object or close error.
     * 
     * @param writer the Writer. May be null.
     */
    public static final void close( Writer writer ) {
        if( writer != null ) {
            try {
                writer.close();
            } catch( IOException e ) {
                String message = ResourceManager.getInstance().getMessage( "inet.lib.closefailed", e.getMessage(),
                        TextUtils.stackTraceToString( e ) );
                ResourceManager.getInstance().getLogHandler().debug( message );
            }
        }
    }

    /**
     * Retrieve all lines of text from the specified file and store them in a new String array. Ignore lines that contain
     * only whitespace characters.
     * 
     * @param file File to read lines from.
     * @return String array of text lines read.
     */
    public static final String[] readLines( File file ) {
        // The result is never null. A missing path, a directory or a read failure all give the
        // lines collected so far, possibly none. FileReader decodes with the platform default
        // charset.
        List<String> lines = new ArrayList<String>();
        if( file.isFile() ) {
            FileReader fileReader = null;
            BufferedReader reader = null;
            try {
                fileReader = new FileReader( file );
                reader = new BufferedReader( fileReader );
                String line = reader.readLine();
                while( line != null ) {
                    // Lines are stored trimmed, so leading and trailing whitespace is lost.
                    // Whitespace-only lines are dropped.
                    String cleaned = line.trim();
                    if( cleaned.length() > 0 ) {
                        lines.add( cleaned );
                    }
                    line = reader.readLine();
                }
            } catch( FileNotFoundException e ) {
                // ignore No logging
            } catch( IOException e ) {
                String message = ResourceManager.getInstance().getMessage( "inet.lib.iofailure", e.getMessage(),
                        TextUtils.stackTraceToString( e ) );
                ResourceManager.getInstance().getLogHandler().debug( message );
            } finally {
                // Closing the BufferedReader also closes fileReader. The second call covers the
                // case where fileReader opened but reader was never created.
                close( reader );
                close( fileReader );
            }
        }
        String[] strings = new String[lines.size()];
        lines.toArray( strings );
        return strings;
    }

    /**
     * Write an array of strings to a text file, each entry in a new line.
     * 
     * @param file File to write to.
     * @param text String array to write.
     */
    public static final void writeLines( File file, String[] text ) {
        // An existing file is truncated. Only a failure to open the file is logged. Text uses the
        // platform default charset and line separator, and a null entry is written as the word
        // null.
        FileOutputStream fileStream = null;
        PrintStream stream = null;
        try {
            fileStream = new FileOutputStream( file );
            stream = new PrintStream( fileStream );
            for( int i = 0; i < text.length; i++ ) {
                stream.println( text[i] );
            }
        } catch( FileNotFoundException e ) {
            String message = ResourceManager.getInstance().getMessage( "inet.lib.iofailure", e.getMessage(),
                    TextUtils.stackTraceToString( e ) );
            ResourceManager.getInstance().getLogHandler().debug( message );
        } finally {
            // Closing the PrintStream closes fileStream too. The second call covers the case where
            // the PrintStream was never created.
            close( stream );
            close( fileStream );
        }
    }

    /**
     * Iterate over all files that match the specified extensions, including the files in sub directories.
     * 
     * @param startDir Directory to start iterating in.
     * @param extensions Array of extensions to match the files with
     * @return Iterator of files.
     */
    public static final Iterator iterateFiles( File startDir, String[] extensions ) {
        return iterateFiles( startDir, new FileExtensionFilter( extensions, "" ), false );
    }

    /**
     * Iterate over all files that match the specified extensions, including the files in sub directories.
     * 
     * @param startDir Directory to start iterating in.
     * @param extensions Array of extensions to match the files with
     * @param deep If true, the directories are included in the result as well.
     * @return Iterator of files.
     */
    public static final Iterator iterateFiles( File startDir, String[] extensions, boolean deep ) {
        return iterateFiles( startDir, new FileExtensionFilter( extensions, "" ), deep );
    }

    /**
     * Iterate over all files that match the given filter, including the files in sub directories.
     * 
     * @param startDir Directory to start iterating in.
     * @param filter Filter to match the files with. If null, no filtering is performed.
     * @return Iterator of files.
     */
    public static final Iterator iterateFiles( File startDir, FileFilter filter ) {
        return iterateFiles( startDir, filter, false );
    }

    /**
     * Iterate over all files that match the given filter, including the files in sub directories.
     * 
     * @param startDir Directory to start iterating in.
     * @param filter Filter to match the files with. If null, all files or directories will match.
     * @param deep If true, the directories are included in the result as well.
     * @return Iterator of files.
     */
    public static final Iterator iterateFiles( File startDir, FileFilter filter, boolean deep ) {
        // The whole tree is collected before the iterator is returned, so later file system
        // changes are not seen and large trees are held in memory.
        ArrayList<File> files = new ArrayList<File>();
        collectFiles( files, startDir, filter, deep );
        return files.iterator();
    }

    /**
     * Collect files.
     * 
     * @param files the list to fill
     * @param startDir the start directory
     * @param filter file filter
     * @param deep add the directories to the list
     */
    private static final void collectFiles( List<File> files, File startDir, FileFilter filter, boolean deep ) {
        // listFiles(filter) applies the filter to directories as well, so with a filter, recursion
        // only reaches directories the filter accepts.
        File[] fileArray = null;
        if( filter != null ) {
            // list files with filter
            fileArray = startDir.listFiles( filter );
        } else {
            // list all files
            fileArray = startDir.listFiles();
        }
        // listFiles returns null when startDir is not a directory or cannot be read. That level is
        // then skipped without error.
        if( fileArray != null ) {
            for( int i = 0; i < fileArray.length; i++ ) {
                // The walk is depth first. With deep set, a directory is added before its
                // contents.
                if( fileArray[i].isDirectory() ) {
                    // directory found
                    if( deep ) {
                        files.add( fileArray[i] );
                    }
                    collectFiles( files, fileArray[i], filter, deep );
                } else {
                    files.add( fileArray[i] );
                }
            }
        }
    }

    /**
     * Check if the given stream contains the zip magic value, here 'PK' as header.
     * 
     * @param bis the stream to check
     * @return true if is a zip stream
     * @throws IOException
     */
    public static boolean hasZipMagic( BufferedInputStream bis ) throws IOException {
        return startsWithBytes( bis, zipMagic );
    }

    /**
     * Check if the given stream starts with the specified magic value.
     * 
     * @param bis the stream to check
     * @param magic the magic value
     * @return true if the stream starts with the magic value
     * @throws IOException
     */
    public static boolean startsWithBytes( BufferedInputStream bis, byte[] magic ) throws IOException {
        // mark/reset returns the stream to where it was, so the caller can still read the header.
        // If the stream is shorter than magic, the unread slots in start stay 0.
        bis.mark( magic.length );
        byte[] start = new byte[magic.length];
        bis.read( start, 0, magic.length );
        bis.reset();
        return Arrays.equals( start, magic );
    }

    /**
     * Check if the given stream contains the zip magic value, here 'PK' as header.
     *
     * @param reader the stream to check.
     * @return true if is a zip stream
     * @throws IOException
     */
    public static boolean hasZipMagic( BufferedReader reader ) throws IOException {
        // This compares decoded chars, not bytes, so the result depends on the reader's charset
        // producing 'P' and 'K'. The reader is moved back to the mark afterwards.
        if( reader == null ) {
            return false;
        }
        reader.mark( 2 );
        char[] start = new char[2];
        reader.read( start, 0, start.length );
        reader.reset();
        char[] zipStart = new char[] { 'P', 'K' };
        return Arrays.equals( start, zipStart );
    }

    /**
     * Checks whether the given URL is a local directory.
     * 
     * @param url URL
     * @return true, if is local directory
     */
    public static boolean isLocalDirectory( URL url ) {
        // Only file URLs touch the file system. Every other protocol returns false.
        if( "file".equals( url.getProtocol() ) ) {
            File file = urlToFile( url );
            return file.isDirectory();
        } else {
            return false;
        }
    }

    /**
     * Deletes a directory recursivly in the file system.
     * 
     * @param dir File
     * @return boolean
     */
    public static boolean deleteDir( File dir ) {
        // Children are deleted first because File.delete fails on a non-empty directory. The walk
        // stops at the first failure, so part of the tree may already be gone. A plain file is
        // deleted directly.
        if( dir.isDirectory() ) {
            String[] children = dir.list();
            for( int i = 0; i < children.length; i++ ) {
                boolean success = deleteDir( new File( dir, children[i] ) );
                if( !success ) {
                    return false;
                }
            }
        }
        return dir.delete(); // The directory is now empty so delete it.
    }

    /**
     * Copies all directories/files recursivly to a given file.
     * 
     * @param in source File
     * @param out destination File
     * @throws IOException any exception on accessing file system
     */
    public static void copyRecursive( File in, File out ) throws IOException {
        // An existing target directory is reused and merged into, and existing target files are
        // overwritten by copy.
        if( in.isDirectory() ) {
            if( !out.exists() ) {
                out.mkdir();
            }
            String[] children = in.list();
            for( int i = 0; i < children.length; i++ ) {
                copyRecursive( new File( in, children[i] ), new File( out, children[i] ) );
            }
        } else {
            copy( in, out );
        }
    }

    /**
     * Retrieves all bytes from an InputStream to a given URL.
     * 
     * @param url URL
     * @return byte[] or null
     * @throws IOException if opening or reading of the stream fails
     */
    public static byte[] readUrlBytes( URL url ) throws IOException {
        InputStream is = url.openStream();
        byte[] result = readBytes( is );
        is.close();
        return result;
    }

    /**
     * Convert a local file path to a file URL.
     * 
     * @param path the path
     * @return the file URL
     * @throws MalformedURLException if the path is not recognized
     */
    public static URL toUrl( String path ) throws MalformedURLException {
        // The prefix check is case-sensitive. The URI round trip only succeeds for well-formed
        // file URLs; otherwise the five characters of "file:" are stripped and the rest is handled
        // as a path. Example: "file:C:/a b" fails toURI because of the space, so "C:/a b" goes to
        // fileToUrl.
        if( path.startsWith( "file:" ) ) {
            try {
                return new URL( path ).toURI().toURL();
            } catch( Exception e ) {
                // fall back to the path after the protocol
                path = path.substring( 5 );
            }
        }
        return fileToUrl( new File( path ) );
    }

    /**
     * Convert a File to URL.
     * 
     * @param outFile the file
     * @return the corresponding URL
     * @throws MalformedURLException if not a URL
     */
    public static URL fileToUrl( File outFile ) throws MalformedURLException {
        // Relative paths stay relative instead of being resolved against the working directory.
        // Example: dir\a b.txt becomes "dir/a b.txt", then the URL path "dir/a%20b.txt". Absolute
        // paths, and paths starting with '/', go through File.toURI.
        try {
            if( !outFile.isAbsolute() ) {
                String path = outFile.getPath().replace( '\\', '/' );
                if( !path.startsWith( "/" ) ) {
                    URI uri = new URI( null, null, path, null );
                    return new URL( "file", "", uri.getRawPath() );
                }
            }
        } catch( URISyntaxException e ) {
            // ignore, handled in fallback
        }
        return outFile.toURI().toURL();
    }

    /**
     * @param url given url
     * @return path of the file
     * @throws IllegalArgumentException if the URL can't be parsed
     */
    public static String getFileName( URL url ) throws IllegalArgumentException {
        return urlToFile( url ).getPath();
    }

    /**
     * @param url the url
     * @return file object
     * @throws IllegalArgumentException if the URL can't be parsed
     */
    public static File urlToFile( URL url ) throws IllegalArgumentException {
        if( !"file".equals( url.getProtocol() ) ) {
            throw new IllegalArgumentException( "Protocol is not file: " + url );
        }
        String path = UrlUtils.toSimplePath( url.getPath() );
        String host = url.getHost();
        if( host != null && host.length() > 0 ) {
            path = "//" + host + path;
        }
        return new File( path );
    }

    /**
     * Parses an URL even if it's only a partial URL
     *
     * @param urlAsString partial url
     * @return URL result
     */
    public static @Nullable URL parseUrl( String urlAsString ) {
        // Attempts run in this order: a file URL via toUrl, a plain URL re-encoded through URI, a
        // URI built from the string, then a local file path. Example: "C:\temp\a.txt" fails new
        // URL because "c" is no known protocol, so it ends as a file URL. Returns null for null
        // input or when every attempt fails.
        if( urlAsString == null ) {
            return null;
        }
        if( urlAsString.toLowerCase().startsWith( "file:" ) ) {
            try {
                return toUrl( urlAsString );
            } catch( Throwable ex ) {
                // ignore
            }
        }
        URL url = null;
        try {
            url = new URL( urlAsString );
        } catch( Throwable e ) {
            // ignore
        }
        if( url != null ) {
            // success - but then convert via URI
            try {
                // toURI rejects characters such as spaces. The next attempt lets the URI
                // constructor quote them, and if that also fails the unconverted URL is returned.
                return url.toURI().toURL();
            } catch( Throwable e1 ) {
                try {
                    // ok then try another thing
                    return new URI( null, urlAsString, null ).toURL();
                } catch( Throwable e2 ) {
                    return url;
                }
            }
        }
        // okay then try another thing
        try {
            return new File( urlAsString ).toURI().toURL();
        } catch( Throwable e1 ) {
            return url;
        }
    }

    /**
     * Delete the given temporal file and create a directory with the same name.
     * 
     * @param temp the temporal file
     * @return the directory
     * @throws IOException if creation failed
     */
    public static File replaceWithDirectory( File temp ) throws IOException {
        // This suits a name reserved as a temp file: the file is removed and a directory takes its
        // name. deleteOnExit only removes the directory if it is empty at exit.
        if( !temp.delete() ) {
            throw new IOException( "Could not delete temp file: " + temp.getAbsolutePath() );
        } else if( !temp.mkdir() ) {
            throw new IOException( "Could not create temp directory: " + temp.getAbsolutePath() );
        }
        temp.deleteOnExit();
        return temp;
    }

    /**
     * Copy the content of one file into another
     * 
     * @param from the file to copy
     * @param to the file to fill
     * @throws IOException if one stream could not be opened
     */
    public static void copy( File from, File to ) throws IOException {
        // An existing target file is truncated and overwritten.
        InputStream is = new FileInputStream( from );
        OutputStream os = new FileOutputStream( to );
        copyStream( is, os );
        is.close();
        os.close();
    }

    /**
     * Returns a {@link InputStream} with pure Ascii content of the given String.
     * 
     * @param script the script as java string to create a raw InputStream from
     * @return InputStream
     */
    public static InputStream getAsciiStream( String script ) {
        // The deprecated getBytes keeps only the low 8 bits of each char, one byte per char: 'A'
        // gives 0x41, U+20AC gives 0xAC.
        byte[] bytes = new byte[script.length()];
        script.getBytes( 0, bytes.length, bytes, 0 );
        return new ByteArrayInputStream( bytes );
    }

    /**
     * Read all text content from a stream and return as string.
     * 
     * @param stream the stream to read from
     * @return the text as string
     * @throws IOException if the read failed
     */
    public static String readString( InputStream stream ) throws IOException {
        // The deprecated constructor reverses getAsciiStream: each byte becomes one char with high
        // byte 0, so 0xE9 reads as U+00E9.
        byte[] bytes = readBytes( stream );
        //noinspection deprecation -- deprecated but still the way to go to get Ascii
        return new String( bytes, 0 );
    }

    /**
     * Read all bytes from a given file.
     *
     * @param file given file
     * @return array of bytes
     * @throws IOException
     */
    public static byte[] readFileBytes( File file ) throws IOException {
        // A null file fails fast with IllegalArgumentException. The stream is closed even when
        // reading fails.
        if( file == null ) {
            throw new IllegalArgumentException( "file is null" );
        }
        FileInputStream is = new FileInputStream( file );
        try {
            return readBytes( is );
        } finally {
            close( is );
        }
    }

    /**
     * Read all bytes from the given stream.
     * 
     * @param stream the stream to read from
     * @return the data or null
     * @throws IOException if a error occurred
     */
    public static byte[] readBytes( InputStream stream ) throws IOException {
        if( stream == null ) {
            return null;
        }
        // available() only sizes the initial buffer. It may be 0, and the buffer grows as needed.
        // The stream is read to its end but not closed.
        ByteArrayOutputStream bout = new ByteArrayOutputStream( stream.available() );
        copyStream( stream, bout );
        return bout.toByteArray();
    }

    /**
     * Copy all data from one stream into another.
     * 
     * @param stream in
     * @param stream2 out
     * @throws IOException if copying failed
     */
    public static void copyStream( InputStream stream, OutputStream stream2 ) throws IOException {
        // Reads until read returns -1 (or 0). Neither stream is closed or flushed; that stays with
        // the caller.
        byte[] b = new byte[4096];
        int read;
        while( ( read = stream.read( b ) ) > 0 ) {
            stream2.write( b, 0, read );
        }
    }

    /**
     * Compares two IP addresses.
     * 
     * @param address1 first address
     * @param address2 second address
     * @return the value <code>0</code> if the <code>address1</code> is equal to <code>address2</code>; a value less
     *         than <code>0</code> if <code>address1</code> is numerically less than <code>address2</code>; and a value
     *         greater than <code>0</code> if <code>address1</code> is numerically greater than <code>address2</code>.
     */
    public static int compareAddresses( String address1, String address2 ) throws Exception {
        if( address1 == null || address2 == null || address1.length() == 0 || address2.length() == 0 ) {
            throw new Exception( "comparing address \"" + address1 + "\" with \"" + address2 + "\" is not possible" );
        }
        int[] parsed1 = parseAddress( address1 );
        int[] parsed2 = parseAddress( address2 );
        for( int i = 0; i < parsed2.length; i++ ) {
            if( parsed1[i] < parsed2[i] ) {
                return -1;
            } else if( parsed1[i] > parsed2[i] ) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Fills 10 int slots: IPv6 groups are parsed as hex, IPv4 parts as decimal. More than 10
     * values overflow the array and, like a non-numeric part, are reported as an invalid address.
     */
    private static int[] parseAddress( String address ) throws Exception {
        // array to compare the addresses: IPv6 groups at index 0 to 7, IPv4 parts at index 6 to 9
        int[] parsedAddress = new int[10];
        try {
            // cut of Zone identifier if exists first since it can contain one '/' (IPv6 and IPv4)
            int allZone = address.lastIndexOf( '%' );
            if( allZone != -1 ) {
                address = address.substring( 0, allZone );
            }
            int allSplit = address.indexOf( '/' );
            if( allSplit != -1 ) {
                String subnet = address.substring( allSplit + 1, address.length() );
                int subnetMask = -1;
                try {
                    subnetMask = Integer.parseInt( subnet );
                } catch( NumberFormatException e ) {
                    /* ignore */
                }
                if( subnetMask < 0 || subnetMask > 128 ) {
                    // the part after '/' cannot be a subnet, use it as the address
                    address = address.substring( allSplit + 1, address.length() );
                } else {
                    address = address.substring( 0, allSplit );
                }
            }

            // detect if there are dots in the address
            int dot = address.indexOf( '.' );
            int colan = address.indexOf( ':' );
            // A dotted address without colons fills slots 6 to 9. Fewer than four parts leave the
            // rest 0.
            if( dot != -1 && colan == -1 ) {
                // address does not contain any colans -> it is full IPv4 address
                StringTokenizer addressTokenizer = new StringTokenizer( address, "." );
                int parsedAddrIdx = 6;
                while( addressTokenizer.hasMoreElements() ) {
                    parsedAddress[parsedAddrIdx] = Integer.parseInt( addressTokenizer.nextToken() );
                    parsedAddrIdx++;
                }
            } else if( colan == -1 ) {
                // address does not contain any colans -> it is no IPv6 address
                throw new Exception( "Address \"" + address + "\" is neither an Internet Protocol version 4"
                        + " (IPv4) address nor an Internet Protocol version 6 (IPv6) address." );
            } else {
                // extend the address if necessary
                address = expandIpv6( address );

                //  separate the parts seperated by colans and parse the numbers to int
                StringTokenizer addressTokenizer = new StringTokenizer( address, ":" );
                int parsedAddrIdx = 0;
                while( addressTokenizer.hasMoreElements() ) {
                    String hexNumber = addressTokenizer.nextToken();
                    // expandIpv6 leaves six groups before an embedded IPv4 address, so its four
                    // parts land in slots 6 to 9.
                    if( hexNumber.indexOf( '.' ) != -1 ) {
                        // if there is a dot it's a mixed address (IPv6 and IPv4)
                        StringTokenizer embeddedIpv4 = new StringTokenizer( hexNumber, "." );
                        while( embeddedIpv4.hasMoreElements() ) {
                            String token = embeddedIpv4.nextToken();
                            parsedAddress[parsedAddrIdx] = Integer.parseInt( token );
                            parsedAddrIdx++;
                        }
                    } else {
                        parsedAddress[parsedAddrIdx] = Integer.parseInt( hexNumber, 16 );
                        parsedAddrIdx++;
                    }
                }
            }
        } catch( NumberFormatException e ) {
            throw new Exception( "Address \"" + address + "\" is invalid" );
        } catch( ArrayIndexOutOfBoundsException e ) {
            throw new Exception( "Address \"" + address + "\" is invalid" );
        }
        return parsedAddress;
    }

    /**
     * If it's a short notation of an IPv6 address the address is extended otherwise remained same.
     * 
     * @param address the small address
     * @return extended address
     */
    public static String expandIpv6( String address ) {
        // String.split drops trailing empty parts, so "1::" gives only ["1"]. The missing groups
        // then stay 0 in parseAddress.
        String[] split = address.split( ":" );
        StringBuilder expandedAddress = new StringBuilder();
        for( int i = 0; i < split.length; i++ ) {
            if( split[i].length() == 0 && i > 0 ) {
                // workaround for IPv4 addresses embedded in IPv6 address
                int missingGroups = 8 - ( split.length - 1 );
                // check if there are embedded IPv4 address parts
                String last = split[split.length - 1];
                if( missingGroups > 0 && last != null && last.indexOf( '.' ) != -1 ) {
                    // ex.: 1::1.1.1.1
                    // this string contains and embedded IPv4 address
                    missingGroups = missingGroups - 1;
                }
                for( int j = 0; j < missingGroups; j++ ) {
                    if( expandedAddress.length() > 0 ) {
                        expandedAddress.append( ":" );
                    }
                    expandedAddress.append( "0" );
                }
            } else {
                if( expandedAddress.length() > 0 ) {
                    expandedAddress.append( ":" );
                }
                // Only i == 0 arrives here with an empty part, from a leading "::". It becomes one
                // "0", and the empty part that follows inserts the rest.
                if( split[i].length() == 0 ) {
                    // string ends with empty part
                    expandedAddress.append( "0" );
                } else {
                    expandedAddress.append( split[i] );
                }
            }
        }
        return expandedAddress.toString();
    }

    /**
     * Prevents the stack trace should be cut so that the serialization is successful.
     * 
     * @param throwable Throwable
     * @return the Throwable serialzed as byte array
     */
    public static byte[] serializeThrowable( Throwable throwable ) {
        // Each failed attempt drops the innermost cause and retries, so the recursion ends once
        // the chain is empty. The caller's throwable is changed in place.
        try {
            return toSerializedBytes( throwable );
        } catch( IOException e ) {
            if( trimCauseChain( throwable ) ) {
                // try again
                return serializeThrowable( throwable );
            }
            try {
                // if no trim is possible, replace by something that is hopefully serializable
                Exception newException = new Exception( throwable.toString() );
                newException.setStackTrace( throwable.getStackTrace() );
                return toSerializedBytes( newException );
            } catch( Exception e1 ) {
                RuntimeException re = new RuntimeException();
                re.initCause( e1 );
                throw re;
            }
        }
    }

    /**
     * Trim the chain and return true if something was cut.
     * <p>
     * Attention: If a stack trace extraction is done after this method, the stack trace is corrupted!
     *
     * @param throwable the throwable
     * @return true if trimmed
     */
    private static boolean trimCauseChain( Throwable throwable ) {
        try {
            // Throwable marks "no cause" by its cause field pointing to itself, so setting it to
            // current makes getCause return null. If reflective access is refused, for example by
            // module restrictions, the catch returns false.
            Field field = Throwable.class.getDeclaredField( "cause" );
            field.setAccessible( true );
            Throwable current = throwable;
            while( true ) {
                // Walks to the second-to-last link: in A -> B -> C, B's cause is cleared, leaving
                // A -> B. A throwable with no cause returns false.
                Throwable cause = current.getCause();
                if( cause == null ) {
                    return false;
                }
                Throwable sub = cause.getCause();
                if( sub == null ) {
                    field.set( current, current );
                    return true;
                }
                current = cause;
            }
        } catch( Exception e ) {
            // no trim possible
            return false;
        }
    }

    private static byte[] toSerializedBytes( Throwable t ) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( bao );
        oos.writeObject( t );
        // close flushes the object stream's buffered data into bao. Reading the bytes before that
        // could give an incomplete stream.
        oos.close();
        return bao.toByteArray();
    }
}
