// Stand-in for the HTML engine of the maker's platform (no registry serves it): CSS length units.
package com.inet.html.parser.converter;

/**
 * The units of CSS lengths; pixel lengths are converted with the resolution of the system.
 */
public class LengthUnit {

    private static float systemDPI = 96f;

    /**
     * @param dpi the resolution used for pixel lengths
     */
    public static void setSystemDPI( float dpi ) {
        systemDPI = dpi;
    }
}
