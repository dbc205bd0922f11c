/*
 * Adds nothing to FontVariant1, so it measures through the wrapped font and only its class
 * differs.
 */
package com.inet.report.font;

/**
 * A styled version of a resolved font, see {@link FontVariant1}.
 */
public class FontVariant7 extends FontVariant1 {

    /**
     * @param base the resolved font
     */
    public FontVariant7( BaseFont2 base ) {
        super( base );
    }
}
