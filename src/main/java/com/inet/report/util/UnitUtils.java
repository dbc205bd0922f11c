/*
 * Static unit conversions for the report engine; pixelToTwips multiplies by a fixed 15, so 10
 * pixels become 150 twips.
 */
package com.inet.report.util;

/**
 * Converts between the units of the report engine.
 */
public final class UnitUtils {

    /** The number of twips of one pixel at 96 dpi, the resolution of the report engine. */
    private static final int TWIPS_PER_PIXEL = 15;

    /**
     * No instances; only the static methods are used.
     */
    private UnitUtils() {
    }

    /**
     * Converts pixels to twips (1/1440 inch).
     *
     * @param pixel the length in pixels
     * @return the length in twips
     */
    public static int pixelToTwips( int pixel ) {
        // Plain int multiplication, so inputs above Integer.MAX_VALUE / 15 wrap around.
        return pixel * TWIPS_PER_PIXEL;
    }
}
