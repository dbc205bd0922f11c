package com.inet.report;

/**
 * Constants for text rotation and glyph orientation.
 */
public interface TextOrientationConstants
{
    /**
     * The possible values for text rotation and glyph direction are represented by constants.<br>
     * Default value: no rotation / reading direction.
     * @see #ORIENTATION_90
     * @see #ORIENTATION_DEFAULT
     * @see #ORIENTATION_180
     * @see #ORIENTATION_270
     */
    static final int ORIENTATION_0 = 0;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_90 = 90;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_180 = 180;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_270 = 270;

    /** @see #ORIENTATION_0 */
    static final int ORIENTATION_DEFAULT = ORIENTATION_0;

    /**
     * Orientations for Glyph Direction
    
     * @see #GLYPH_DOWN
     * @see #GLYPH_LEFT
     * @see #GLYPH_RIGHT
     * @see #GLYPH_UP
     */

    static final int GLYPH_RIGHT = 1;

    /**
     * Validation uses these constants and the writer uses TextOrientable's, so the values must
     * match in both interfaces.
     */
    static final int GLYPH_LEFT = 2;

    static final int GLYPH_DOWN = 3;

    static final int GLYPH_UP = 4;

}
