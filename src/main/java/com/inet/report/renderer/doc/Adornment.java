package com.inet.report.renderer.doc;

/**
 * The style of an area that a {@link Layout} creates a graphics for: here its background colour.
 */
public class Adornment extends com.inet.report.graphics.Adornment {

    /**
     * Creates a style with only a background.
     * @param background the background colour as 0xRRGGBB
     */
    public Adornment( int background ) {
        super( background );
    }
}
