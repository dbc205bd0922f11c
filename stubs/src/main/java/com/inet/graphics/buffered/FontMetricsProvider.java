// Stand-in for the platform's interface com.inet.graphics.buffered.FontMetricsProvider (the maker's platform is not served by any registry).
package com.inet.graphics.buffered;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Provides the font metrics of the device a recording is made for.
 */
public interface FontMetricsProvider {

    /**
     * @param font a font
     * @return the metrics of the font on the device
     */
    FontMetrics getFontMetrics( Font font );
}
