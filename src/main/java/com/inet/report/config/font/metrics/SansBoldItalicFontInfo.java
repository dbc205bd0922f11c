/*
 * Supplies the built-in metrics for style slot 3 from the Helvetica-BoldOblique AFM data.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the bold italic sans serif font, FontInfo.forStyle(1, 3).
 */
public class SansBoldItalicFontInfo extends AfmFontInfo
{
    protected SansBoldItalicFontInfo()
    {
        super( "Helvetica-BoldOblique", 3 );
    }
}
