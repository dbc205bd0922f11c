// Stand-in for the platform's class com.inet.lib.util.IOFunctions (the maker's platform is not served by any registry).
package com.inet.lib.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Helpers for streams and files.
 */
public class IOFunctions {

    /**
     * Copies a stream into another; neither is closed.
     *
     * @param in the source
     * @param out the target
     * @throws IOException if reading or writing fails
     */
    public static void copyData( InputStream in, OutputStream out ) throws IOException {
        in.transferTo( out );
    }

    /**
     * @param file a file
     * @return the content
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( File file ) throws IOException {
        return Files.readAllBytes( file.toPath() );
    }

    /**
     * Reads a stream to its end; it is not closed.
     *
     * @param in the stream
     * @return the content
     * @throws IOException if reading fails
     */
    public static byte[] readBytes( InputStream in ) throws IOException {
        return in.readAllBytes();
    }

    /**
     * @param location a URL or the path of a file
     * @return the URL
     * @throws MalformedURLException if the path of the file can not be written as URL
     */
    public static URL getURLFromString( String location ) throws MalformedURLException {
        try {
            return new URL( location.trim() );
        } catch( MalformedURLException ex ) {
            return new File( location.trim() ).toURI().toURL();
        }
    }

    /**
     * @param url a URL
     * @return the file of a "file" URL, else null
     */
    @Nullable
    public static File getFile( URL url ) {
        if( url == null || !"file".equals( url.getProtocol() ) ) {
            return null;
        }
        try {
            return new File( url.toURI() );
        } catch( URISyntaxException | IllegalArgumentException ex ) {
            return new File( url.getPath() );
        }
    }

    /**
     * Deletes a folder with its content.
     *
     * @param dir the folder
     * @throws IOException if a file can not be deleted
     */
    public static void deleteDir( Path dir ) throws IOException {
        try {
            deleteDir( dir.toFile() );
        } catch( UncheckedIOException ex ) {
            throw ex.getCause();
        }
    }

    /**
     * Deletes a folder with its content.
     *
     * @param dir the folder
     */
    public static void deleteDir( File dir ) {
        if( !dir.exists() ) {
            return;
        }
        try( Stream<Path> paths = Files.walk( dir.toPath() ) ) {
            for( Path path : (Iterable<Path>)paths.sorted( Comparator.reverseOrder() )::iterator ) {
                Files.deleteIfExists( path );
            }
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * @param address an IPv6 address in any of its forms
     * @return the address in its full form, the given text if it is no address
     */
    public static String normalizeIPv6( String address ) {
        String plain = address.startsWith( "[" ) && address.endsWith( "]" ) ? address.substring( 1, address.length() - 1 ) : address;
        if( !plain.matches( "[0-9a-fA-F:.%a-zA-Z0-9]+" ) ) {
            return address;
        }
        try {
            return InetAddress.getByName( plain ).getHostAddress();
        } catch( UnknownHostException ex ) {
            return address;
        }
    }
}
