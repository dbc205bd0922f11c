/*
 * Supplies the built-in metrics for style slot 1 from the Times-Bold AFM data.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the bold serif font, FontInfo.forStyle(0, 1).
 */
public class SerifFontInfo extends AfmFontInfo
{
    protected SerifFontInfo()
    {
        super( "Times-Bold", 1 );
    }
}
