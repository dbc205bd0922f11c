package com.inet.pdfc.comparisonapi.mcp;

import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Downloads PDF files from public HTTPS URLs.
 */
class PdfDownloader {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds( 10 );

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds( 60 );

    /**
     * At most 20 MiB (20 * 1024 * 1024 = 20,971,520 bytes). The limit is applied to Content-Length
     * and again while copying, because the header can be missing.
     */
    private static final long MAX_SIZE = 20L * 1024L * 1024L;

    private static final byte[] PDF_HEADER = "%PDF-".getBytes( StandardCharsets.US_ASCII );

    private final HttpClient httpClient;

    private final Predicate<InetAddress> addressPredicate;

    /**
     * Creates a downloader with defaults.
     */
    PdfDownloader() {
        // Redirects are never followed, so only the host checked by validateUrl is contacted. A
        // 3xx response then fails the status check in download.
        this( HttpClient.newBuilder().followRedirects( HttpClient.Redirect.NEVER ).connectTimeout( CONNECT_TIMEOUT ).build(),
                PdfDownloader::isPublicAddress );
    }

    /**
     * Creates a downloader.
     *
     * @param httpClient HTTP client
     * @param addressPredicate decides whether a resolved address is allowed
     */
    PdfDownloader( @Nonnull HttpClient httpClient, @Nonnull Predicate<InetAddress> addressPredicate ) {
        this.httpClient = Objects.requireNonNull( httpClient );
        this.addressPredicate = Objects.requireNonNull( addressPredicate );
    }

    /**
     * Downloads a PDF to a temporary file.
     *
     * @param url document URL
     * @param fallbackName display name of the document
     * @return downloaded PDF; owner must close it
     * @throws IOException download
     */
    @Nonnull
    DownloadedPdf download( @Nonnull String url, @Nonnull String fallbackName ) throws IOException {
        // The URL and all resolved addresses are checked before any request is sent.
        HttpRequest request = HttpRequest.newBuilder( validateUrl( url ) ).timeout( REQUEST_TIMEOUT ).GET().build();
        HttpResponse<InputStream> response;
        try {
            response = httpClient.send( request, HttpResponse.BodyHandlers.ofInputStream() );
        } catch( InterruptedException e ) {
            // Restores the interrupt flag so callers still see the interruption. The exception is
            // wrapped to fit the IOException signature.
            Thread.currentThread().interrupt();
            throw new IOException( e );
        }
        // The body stream is closed on every path, including a non-200 status.
        try( InputStream in = response.body() ) {
            if( response.statusCode() != 200 ) {
                throw new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.status", response.statusCode() ) );
            }
            // -1 means the length is unknown. Such bodies are bounded only by copyLimited.
            long contentLength = response.headers().firstValueAsLong( "Content-Length" ).orElse( -1 );
            if( contentLength > MAX_SIZE ) {
                throw tooLargeError();
            }
            // The temp file is created only after the cheap checks pass, so a rejected response
            // leaves no file behind.
            Path tempPdf = Files.createTempFile( "mcp-pdf", ".pdf" );
            try {
                copyLimited( in, tempPdf, MAX_SIZE );
                checkPdfHeader( tempPdf, fallbackName );
                return new DownloadedPdf( tempPdf, fallbackName );
            } catch( IOException | RuntimeException e ) {
                Files.deleteIfExists( tempPdf );
                throw e;
            }
        }
    }

    /**
     * Validates the URL and every resolved address of its host before sending.
     */
    @Nonnull
    URI validateUrl( @Nonnull String url ) throws DownloadException {
        URI uri;
        try {
            uri = new URI( url );
        } catch( Exception e ) {
            throw new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.scheme" ) );
        }
        // The scheme is compared case-insensitively, so "HTTPS" also passes. A URI without a host,
        // or with user info, is rejected.
        if( !"https".equals( Objects.toString( uri.getScheme(), "" ).toLowerCase( Locale.ROOT ) ) || uri.getHost() == null || uri.getRawUserInfo() != null ) {
            throw new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.scheme" ) );
        }
        InetAddress[] addresses;
        try {
            // Every address is checked, not only the first, since the connection may use any of
            // them.
            addresses = InetAddress.getAllByName( uri.getHost() );
        } catch( UnknownHostException e ) {
            throw new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.failed" ) );
        }
        for( InetAddress address : addresses ) {
            // A single disallowed address rejects the whole host.
            if( !addressPredicate.test( address ) ) {
                throw new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.host" ) );
            }
        }
        return uri;
    }

    /**
     * Returns whether an address may be a document server.
     */
    static boolean isPublicAddress( @Nonnull InetAddress address ) {
        if( address.isAnyLocalAddress() // wildcard address
                || address.isLoopbackAddress() // localhost
                || address.isLinkLocalAddress() // fe80::/10, 169.254.0.0/16
                || address.isSiteLocalAddress() // RFC1918, fec0::/10
                || address.isMulticastAddress() ) {
            return false;
        }
        // Disallow the carrier address space that Inet4Address.isSiteLocalAddress() does not see.
        byte[] bytes = address.getAddress();
        if( address instanceof Inet4Address ) {
            return !((bytes[0] & 0xff) == 100 && (bytes[1] & 0xc0) == 64);
        }
        // Disallow unique local IPv6 addresses fc00::/7
        if( address instanceof Inet6Address ) {
            // Masking the lowest bit matches both fc and fd as the first byte, so fd12::1 is
            // rejected.
            return (bytes[0] & 0xfe) != 0xfc;
        }
        // Address types other than IPv4 and IPv6 are never allowed.
        return false;
    }

    /**
     * Copies the stream and stops as soon as the limit is exceeded, also for streams without Content-Length.
     */
    static void copyLimited( @Nonnull InputStream in, @Nonnull Path target, long maxSize ) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        try( OutputStream out = Files.newOutputStream( target ) ) {
            int read;
            while( (read = in.read( buffer )) >= 0 ) {
                total += read;
                // The size is checked before writing, so at most maxSize bytes reach the file.
                // Exactly maxSize bytes is still accepted.
                if( total > maxSize ) {
                    throw tooLargeError();
                }
                out.write( buffer, 0, read );
            }
        }
    }

    /**
     * Checks for the PDF magic within the first 1024 bytes of the file.
     */
    static void checkPdfHeader( @Nonnull Path file, @Nonnull String displayName ) throws IOException {
        byte[] header;
        try( InputStream in = Files.newInputStream( file ) ) {
            // Shorter files yield fewer bytes, and an empty file always fails the check.
            header = in.readNBytes( 1024 );
        }
        // The marker may start at any offset up to 1019, so leading bytes before "%PDF-" are
        // tolerated.
        for( int offset = 0; offset + PDF_HEADER.length <= header.length; offset++ ) {
            boolean matches = true;
            for( int i = 0; i < PDF_HEADER.length && matches; i++ ) {
                matches = header[offset + i] == PDF_HEADER[i];
            }
            if( matches ) {
                return;
            }
        }
        throw new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.notPdf", displayName ) );
    }

    /**
     * Chooses a file name from the last path segment of the URL, with a ".pdf" suffix.
     */
    @Nonnull
    static String deriveFileName( @Nullable String url, @Nonnull String fallbackName ) {
        String path = url == null ? "" : url;
        int pathStart = path.lastIndexOf( '/' );
        int windowsPathStart = path.lastIndexOf( '\\' );
        String name = path.substring( Math.max( pathStart, windowsPathStart ) + 1 ).replaceAll( "\\p{Cntrl}", "" ).trim();
        if( name.isEmpty() ) {
            return fallbackName;
        }
        // The suffix check ignores case, so "Scan.PDF" is kept unchanged.
        return name.toLowerCase( Locale.ROOT ).endsWith( ".pdf" ) ? name : name + ".pdf";
    }

    @Nonnull
    private static DownloadException tooLargeError() {
        // The size is reported in whole MiB, which is 20 for the current limit.
        return new DownloadException( ComparisonAPIPlugin.MSG.getMsg( "mcp.download.tooLarge", MAX_SIZE / 1024 / 1024 ) );
    }

    /**
     * Downloaded file.
     *
     * @param path local file
     * @param name display name
     */
    record DownloadedPdf( @Nonnull Path path, @Nonnull String name ) implements AutoCloseable {

        DownloadedPdf {
            Objects.requireNonNull( path );
            Objects.requireNonNull( name );
        }

        @Override
        public void close() throws IOException {
            // deleteIfExists makes a second close, or a close after the file is gone, harmless.
            Files.deleteIfExists( path );
        }

        @Nonnull
        public Path getPath() {
            return path;
        }

        @Nonnull
        public String getName() {
            return name;
        }
    }

    /**
     * Error while downloading a PDF.
     */
    static class DownloadException extends IOException {

        DownloadException( @Nonnull String message ) {
            super( message );
        }
    }
}
