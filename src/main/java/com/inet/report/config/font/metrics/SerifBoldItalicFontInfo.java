/*
 * Supplies the built-in metrics for style slot 3 from the Times-BoldItalic AFM data.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the bold italic serif font, FontInfo.forStyle(0, 3).
 */
public class SerifBoldItalicFontInfo extends AfmFontInfo
{
    protected SerifBoldItalicFontInfo()
    {
        super( "Times-BoldItalic", 3 );
    }
}
