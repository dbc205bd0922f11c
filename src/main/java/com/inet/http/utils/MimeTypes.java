/*
 * Maps file extensions to MIME type strings and back, and guesses a MIME type from the first bytes
 * of file content. A single insertion-ordered static table from lowercase extension to type serves
 * three lookups: extension to type (falling back to the platform content-type probe), type to its
 * first extension, and type to glob filters. Content sniffing does not use the table. It skips
 * leading whitespace, XML comments and processing instructions, then compares bytes at the current
 * offset against fixed signatures and returns UNKNOWN when nothing matches. All members are static
 * and the table is filled once in the static initializer.
 */
package com.inet.http.utils;

import com.inet.annotations.InternalApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class helps to get and work with mime types.
 *
 */
@InternalApi
public class MimeTypes {

    /**
     * The default mimetype if no information where found
     */
    public final static String UNKNOWN = "application/octet-stream";

    public final static String BIN = "application/crystalclear";
    public final static String PDF = "application/pdf";
    public final static String PS = "application/ps";
    public final static String RTF = "application/msword";
    public final static String XLS = "application/vnd.ms-excel";
    public final static String XLSX =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public final static String CSV = "text/x-comma-separated-values";
    /**
     * Text types carry a charset parameter, so reverse lookups must pass the full string;
     * getFileExtension("text/xml") returns null, while "text/xml; charset=utf-8" returns "xml".
     */
    public final static String XML = "text/xml; charset=utf-8";
    public final static String TXT = "text/plain; charset=utf-8";
    public final static String HTM = "text/html; charset=utf-8";
    public final static String ICS = "text/calendar; charset=UTF-8";
    public final static String JPEG = "image/jpeg";
    /**
     * JPG and JPEG hold the same value, so a reverse lookup of image/jpeg returns whichever key
     * was inserted first, here "jpg".
     */
    public final static String JPG = "image/jpeg";
    public final static String JP2 = "image/jp2";
    public final static String PNG = "image/png";
    public final static String GIF = "image/gif";
    public final static String BMP = "image/bmp";
    public final static String SVG = "image/svg+xml";
    public final static String ICO = "image/x-icon";
    public final static String WEBP = "image/webp";

    public final static String AVIF = "image/avif";
    public final static String EMF = "image/emf";
    public final static String WMF = "image/wmf";
    public final static String CSS = "text/css";
    public final static String ODS = "application/vnd.oasis.opendocument.spreadsheet";
    public final static String ODT = "application/vnd.oasis.opendocument.text";
    public final static String JSON = "application/json; charset=utf-8";
    public final static String JAVASCRIPT = "application/javascript; charset=utf-8";
    public final static String WOFF = "application/font-woff";
    public final static String MARKDOWN = "text/x-markdown";
    public final static String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public final static String JRA = "application/jra";
    public final static String JAR = "application/java-archive";
    public final static String ZIP = "application/zip";
    public final static String JSON_BINARY = "application/binary-json";
    public final static String JSON_ERROR = "application/error-json";
    public final static String JSON_HELPDESK = "application/helpdesk-json";
    public final static String JSON_HELPDESK_ERROR = "application/helpdesk-error-json";
    public final static String MSI = "application/x-msi";
    public final static String DMG = "application/x-apple-diskimage";
    public final static String RPM = "application/x-redhat-package";
    public final static String DEB = "application/vnd.debian.binary-package";

    /**
     * Keys must be lowercase and without the dot, because getMimeType lowercases the extracted
     * extension before lookup.
     */
    private static final LinkedHashMap<String, String> MAP = new LinkedHashMap<>(); // ordered to have the first entry as preferred one
    static {
        MAP.put( "pdf", PDF );
        MAP.put( "ps", PS );
        MAP.put( "rtf", RTF );
        MAP.put( "xls", XLS );
        MAP.put( "xlsx", XLSX );
        MAP.put( "csv", CSV );
        MAP.put( "xml", XML );
        MAP.put( "txt", TXT );
        MAP.put( "ics", ICS );
        MAP.put( "html", HTM );
        // html is inserted before htm, so getFileExtension(HTM) returns "html".
        MAP.put( "htm", HTM );
        MAP.put( "jpg", JPG );
        MAP.put( "jpeg", JPEG );
        MAP.put( "jp2", JP2 );
        MAP.put( "png", PNG );
        MAP.put( "gif", GIF );
        MAP.put( "bmp", BMP );
        MAP.put( "ico", ICO );
        MAP.put( "webp", WEBP );
        MAP.put( "avif", AVIF );
        MAP.put( "emf", EMF );
        MAP.put( "wmf", WMF );
        MAP.put( "css", CSS );
        MAP.put( "svg", SVG );
        MAP.put( "ods", ODS );
        MAP.put( "odt", ODT );
        MAP.put( "json", JSON );
        MAP.put( "js", JAVASCRIPT );
        MAP.put( "woff", WOFF );
        MAP.put( "jra", JRA );
        MAP.put( "jar", JAR );
        MAP.put( "zip", ZIP );
        MAP.put( "docx", DOCX );
        MAP.put( "md", MARKDOWN );
        MAP.put( "msi", MSI );
        MAP.put( "dmg", DMG );
        MAP.put( "rpm", RPM );
        MAP.put( "deb", DEB );
        // Because pom follows xml, getFileExtension(XML) still returns "xml", while
        // getFileFilters(XML) yields both "*.xml" and "*.pom".
        MAP.put( "pom", XML ); // Maven POM
    }

    /**
     * Get file name filters for a mime type
     *
     * @param mimeType the mime type
     * @return the filters for the mime type
     */
    public static @Nonnull Set<String> getFileFilters( String mimeType ) {
        // Matching is exact and case-sensitive on the whole value including any charset; a null or
        // unlisted type yields an empty set, and the HashSet does not keep the table order.
        HashSet<String> filters = new HashSet<>();
        for( Map.Entry<String, String> entry : MAP.entrySet() ) {
            if( entry.getValue().equals( mimeType ) ) {
                filters.add( "*." + entry.getKey() );
            }
        }
        return filters;
    }

    /**
     * Find the first known extension for a mime type
     * 
     * @param mimeType the mime type
     * @return the extension or null if the mime type is unknown
     */
    public static @Nullable String getFileExtension( @Nonnull String mimeType ) {
        // A linear scan in insertion order where the first match wins; comparison ignores case, so
        // "IMAGE/PNG" gives "png".
        for( Map.Entry<String, String> entry : MAP.entrySet() ) {
            if( entry.getValue().equalsIgnoreCase( mimeType ) ) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Get the mime type of a file
     *
     * @param name the full filename
     * @return the mimetype of the file
     */
    public static @Nonnull String getMimeType( String name ) {
        if( name == null || name.isEmpty() ) {
            return UNKNOWN;
        }
        // lastIndexOf returns -1 without a dot, so the whole name becomes the extension;
        // "report.PDF" gives "PDF", lowercased to "pdf" and mapped to PDF, "a.tar.gz" gives "gz",
        // and a bare "pdf" also maps to PDF.
        String mimeType = name.substring( name.lastIndexOf( '.' ) + 1 );
        mimeType = MAP.get( mimeType.toLowerCase() );
        if( mimeType == null ) {
            try {
                // Without a dot the name itself is treated as an extension, so "foo" is probed as
                // "x.foo".
                if( !name.contains( "." ) ) {
                    name = "x." + name;
                }
                // A null result or any exception from building the path or probing falls through
                // to UNKNOWN below.
                mimeType = Files.probeContentType( Path.of( name ) );
            } catch( Exception e ) {
                // content type probing may not be supported on this system
            }
            if( mimeType == null ) {
                mimeType = UNKNOWN;
            }
        }
        return mimeType;
    }

    /**
     * Try to get the mime type of a file using it's binary content.
     * 
     * @param data the content of the file as binary data
     * @return the mime type of the file. Application octet stream if unknown.
     */
    public static @Nonnull String getMimeTypeFromData( byte[] data ) {
        // A null array or one shorter than five bytes yields UNKNOWN.
        return getMimeTypeFromData( data, 0 );
    }

    private static @Nonnull String getMimeTypeFromData( byte[] data, int offset ) {
        // Each pass needs five bytes from offset, so reads up to offset + 4 stay in bounds; only
        // whitespace and comment skipping continue the loop, and a break from the outer switch
        // reaches the UNKNOWN return below.
        while( data != null && data.length >= 5 + offset ) {
            switch( data[offset] ) {
            case (byte)0: // jp2
                // check box type
                if( data[offset + 4] == 0x6A ) {
                    return JP2;
                }
                break;
            // The first non-whitespace byte alone decides JSON; the rest of the content is not
            // checked.
            case (byte)'{': // json
            case (byte)'[':
                return JSON;
            case (byte)'<':
                switch( data[offset + 1] ) {
                case (byte)'!':
                    // The case-insensitive search covers at most 50 bytes from the '<', and svg is
                    // tested before html; "<!DOCTYPE html>" gives HTM and a DOCTYPE naming neither
                    // gives XML.
                    if( startsWith( data, offset + 2, "DOCTYPE" ) ) { // XML DOCTYPE
                        if( containsIgnoreCase( data, offset, "svg" ) ) {
                            return SVG;
                        }
                        if( containsIgnoreCase( data, offset, "html" ) ) {
                            return HTM;
                        }
                        return XML;
                    }
                    // The scan jumps past the next '>' and restarts; "<!-- a -->\n<svg" ends the
                    // comment at its '>', skips the newline and returns SVG.
                    if( data[offset + 2] == '-' ) { // HTML or comment
                       offset += 3;
                       while( data.length > offset && data[offset] != '>' ) {
                           offset++;
                       }
                       // HTML or comment OR next - continue loop
                       offset++;
                       continue;
                    }
                    break;
                case (byte)'h': // html
                case (byte)'H':
                    return HTM;
                case (byte)'?':
                    // Starting at the '<', this advances to the first '>' so the recursive call
                    // sees what follows the processing instruction.
                    while( data.length > offset && data[offset] != '>' ) {
                        offset++;
                    }
                    String str = getMimeTypeFromData(data, offset + 1); // xml or continue if array ends before we find an XML > tag (partial content)
                    // The reference comparison works because the method returns the UNKNOWN
                    // constant itself; "<?xml ...?><svg" gives SVG, while nothing recognisable or
                    // fewer than five bytes after the '>' gives XML.
                    return str == UNKNOWN ? XML : str;
                case (byte)'s': // svg
                    return SVG;
                default:
                    // Only 'h', 'H', 's', '?' and '!' after '<' are recognised; "<p>" gives
                    // UNKNOWN.
                    return UNKNOWN;
                }
                // Reached only from a "<!" that is neither DOCTYPE nor '-', such as "<!foo", which
                // is reported as HTML.
                return HTM;
            case (byte)'P':
                // Bytes "PK" 03 04; JAR, DOCX and XLSX content shares this signature and so also
                // reports ZIP.
                if( data[offset + 1] == 0x4B && data[offset + 2] == 0x03 && data[offset + 3] == 0x04 ) {
                    return ZIP;
                }
                break;
            case (byte)'G':
                // Bytes "GIF8" match both GIF87a and GIF89a.
                if( data[offset + 1] == 0x49 && data[offset + 2] == 0x46 && data[offset + 3] == 0x38 ) {
                    return GIF;
                }
                break;
            // Only carriage return, space and line feed are skipped; a tab ends the scan as
            // UNKNOWN.
            case (byte)'\r':
            case (byte)' ':
            case (byte)'\n':
                // just try it again with next char
                offset++;
                continue;
            case (byte)0xFF:
                if( data[offset + 1] == (byte)0xD8 && data[offset + 2] == (byte)0xFF ) {
                    return JPEG;
                }
                break;
            case (byte)0x89: // PNG 89 50 4E 47 0D 0A 1A 0A
                if( data[offset + 1] == 0x50 && data[offset + 2] == 0x4E && data[offset + 3] == 0x47 ) {
                    return PNG;
                }
                break;
            case (byte)0x52: // WEBP 52 49 46 46   ?? ?? ?? ?? 57 45 42 50
                // Only the "RIFF" tag in the first four bytes is compared.
                if( data[offset + 1] == 0x49 && data[offset + 2] == 0x46 && data[offset + 3] == 0x46 ) {
                    return WEBP;
                }
                break;
            case (byte)0x01: // EMF (could be PS-Adobe, but this use %!PS )
                // This needs at least 44 bytes and compares bytes 40 to 43 against " EMF".
                if( data.length > offset + 43 && data[offset + 40] == (byte)0x20 && data[offset + 41] == 0x45 && data[offset + 42] == 0x4D && data[offset + 43] == 0x46 ) {
                    return EMF;
                }
                break;
            case (byte)0xd7: // WMF
                // The four bytes D7 CD C6 9A open a placeable WMF header.
                if( data[offset + 1] == (byte)0xcd && data[offset + 2] == (byte)0xc6 && data[offset + 3] == (byte)0x9a ) {
                    return WMF;
                }
                break;
            default:
            }
            // Any other leading byte, or a signature whose remaining bytes did not match, ends the
            // scan here.
            return UNKNOWN;
        }
        return UNKNOWN;
    }

    private static boolean containsIgnoreCase( byte[] data, int offset, String search ) {
        // At most 50 bytes are decoded with the platform default charset, so a search term further
        // into the content is not seen.
        String snippet = new String( data, offset, Math.min(50, data.length - offset) ).toLowerCase();
        return snippet.contains( search.toLowerCase() );
    }

    private static boolean startsWith( byte[] data, int offset, String test ) {
        if( data == null || test == null ) {
            return false;
        }

        int n = test.length();
        if( offset < 0 || offset + n > data.length ) {
            return false;
        }

        for( int i = 0; i < n; i++ ) {
            // Each char is cast to a byte, so the comparison is reliable only for ASCII test
            // strings such as "DOCTYPE".
            if( data[offset + i] != (byte)test.charAt(i) ) {
                return false;
            }
        }

        return true;
    }
}
