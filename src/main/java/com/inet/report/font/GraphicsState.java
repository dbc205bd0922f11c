package com.inet.report.font;

/**
 * A styled version of a resolved font, see {@link FontVariant1}.
 */
public class GraphicsState extends FontVariant1 {

    /**
     * @param base the resolved font
     */
    public GraphicsState( BaseFont2 base ) {
        super( base );
    }
}
