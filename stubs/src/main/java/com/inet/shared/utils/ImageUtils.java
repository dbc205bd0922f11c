// Stand-in for the platform's class com.inet.shared.utils.ImageUtils (the maker's platform is not served by any registry).
package com.inet.shared.utils;

/**
 * Helpers for image data.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Detect the format of image data by its first bytes.
     * @param header the first bytes of the image data, 12 or more
     * @return the name of the format, for example "PNG", or "unknow" if the format is not known
     */
    public static String detectImageFormat( byte[] header ) {
        if( startsWith( header, 0x89, 'P', 'N', 'G' ) ) {
            return "PNG";
        }
        if( startsWith( header, 0xFF, 0xD8, 0xFF ) ) {
            return "JPEG";
        }
        if( startsWith( header, 'G', 'I', 'F', '8' ) ) {
            return "GIF";
        }
        if( startsWith( header, 'B', 'M' ) ) {
            return "BMP";
        }
        if( startsWith( header, 'I', 'I', 42, 0 ) || startsWith( header, 'M', 'M', 0, 42 ) ) {
            return "TIFF";
        }
        if( startsWith( header, 0, 0, 0, 0x0C, 'j', 'P' ) || startsWith( header, 0xFF, 0x4F, 0xFF, 0x51 ) ) {
            return "JPEG 2000";
        }
        if( startsWith( header, 'R', 'I', 'F', 'F' ) && header.length >= 12 && header[8] == 'W' && header[9] == 'E' && header[10] == 'B' && header[11] == 'P' ) {
            return "WEBP";
        }
        return "unknow";
    }

    private static boolean startsWith( byte[] data, int... prefix ) {
        if( data == null || data.length < prefix.length ) {
            return false;
        }
        for( int i = 0; i < prefix.length; i++ ) {
            if( (data[i] & 0xFF) != prefix[i] ) {
                return false;
            }
        }
        return true;
    }
}
