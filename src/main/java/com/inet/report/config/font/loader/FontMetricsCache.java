/*
 * Caches AWT font metrics per font, so each distinct font queries the toolkit only once; equal
 * Font objects share one entry.
 */
package com.inet.report.config.font.loader;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontMetricsCache
{
    private static final Map<Font, FontMetrics> metricsCache = new ConcurrentHashMap<>( 128 );

    public static final FontMetrics getFontMetrics( Font font )
    {
        FontMetrics metrics = metricsCache.get( font );
        if( metrics == null )
        {
            // Locks and re-checks so that two threads missing at once don't both query the
            // toolkit, while hits skip the lock.
            synchronized( metricsCache )
            {
                metrics = metricsCache.get( font );
                if( metrics == null )
                {
                    metrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
                    metricsCache.put( font, metrics );
                }
            }
        }
        return metrics;
    }

}
