/*
 * Adds nothing to FontVariant1, so it measures through the wrapped font and only its class
 * differs.
 */
package com.inet.report.font;

/**
 * A styled version of a resolved font, see {@link FontVariant1}.
 */
public class FontVariant5 extends FontVariant1 {

    /**
     * @param base the resolved font
     */
    public FontVariant5( BaseFont2 base ) {
        super( base );
    }
}
