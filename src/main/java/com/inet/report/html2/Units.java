package com.inet.report.html2;

/**
 * Constants for measurements.
 *
 */
public class Units {

    /**
     * Twips per pixel
     */
    public static final int TWIPS_PER_PIXEL = 15;

    /**
     * Value indicating this property is not defined.
     */
    public static final int NOT_DEFINED = -1;

    /**
     * Twips per point
     */
    static final float TWIPS_PER_POINT = 20f;

    /**
     * Twips per pixel
     */
    static final float PIXEL_TWIPS_FACTOR = TWIPS_PER_PIXEL;

    /**
     * Twips per cm
     */
    static final float TWIPS_PER_CM = 566.92913385826771653543307086614173228f;

    /**
     * Default twips
     */
    static final int DEFAULT_TWIPS_PER_PIXEL = 15;

    /**
     * No Border
     */
    static final int MIN_BORDER = 0;

    /**
     * Thin border
     */
    static final int BORDER_THIN = 1;

    /**
     * medium border
     */
    static final int BORDER_MEDIUM = 3;

    /**
     * thick border
     */
    static final int BORDER_THICK = 7;

    /**
     * Crystal offset to mean no offset
     */
    static final int OFFSET_NONE = -2;

    /**
     * Crystal type to indicate no font effect
     */
    static final int STYLE_NONE = 1;

    /**
     * Default Crystal type modifier
     */
    static final int STYLE_DEFAULT = 3;

    /**
     * The pixel unit suffix
     */
    static final byte[] PIXEL_SUFFIX = "px".getBytes(); //$NON-NLS-1$

    /**
     * Twips per pixel
     */
    public static final int TWIPS_PER_PIXEL_ALT = 15;

    /**
     * Crystal line factor
     */
    static float LINE_SCALE = 0.3f;

    /**
     * Convert twips to pixel. But round to next pixel count.
     *
     * @param twips int
     * @return int
     */
    static int snapToPixel( int twips ) {
        // Rounds to whole pixels but returns twips: 20 gives 15, 23 gives 30 and 7 gives 0. The
        // division is done in float.
        return Math.round( twips / PIXEL_TWIPS_FACTOR ) * TWIPS_PER_PIXEL;
    }

    /**
     * Convert twips to pixel.
     *
     * @param twips int
     * @return int
     */
    static int toPixels( int twips ) {
        // Rounds to the nearest pixel, with halves rounded up. For example, 1000 twips give 67 px,
        // 7 give 0 and 8 give 1.
        return Math.round( twips / PIXEL_TWIPS_FACTOR );
    }
}
