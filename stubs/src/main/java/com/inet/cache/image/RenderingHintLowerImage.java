// Stand-in for the platform's class com.inet.cache.image.RenderingHintLowerImage (the maker's platform is not served by any registry).
package com.inet.cache.image;

import java.awt.RenderingHints;

/**
 * A rendering hint that allows to keep images in a cache at a lower resolution than their pixels, as far as they
 * are drawn smaller. The value is an Integer level, 0 keeps all pixels.
 */
public class RenderingHintLowerImage extends RenderingHints.Key {

    /**
     * The key of the hint.
     */
    public static final RenderingHintLowerImage KEY = new RenderingHintLowerImage();

    private RenderingHintLowerImage() {
        super( 0x1ace );
    }

    @Override
    public boolean isCompatibleValue( Object val ) {
        return val instanceof Integer && (Integer)val >= 0;
    }
}
