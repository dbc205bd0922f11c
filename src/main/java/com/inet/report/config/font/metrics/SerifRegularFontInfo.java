/*
 * Supplies the built-in metrics for style slot 0 from the Times-Roman AFM data.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the regular serif font, FontInfo.forStyle(0, 0).
 */
public class SerifRegularFontInfo extends AfmFontInfo
{
    protected SerifRegularFontInfo()
    {
        super( "Times-Roman", 0 );
    }
}
