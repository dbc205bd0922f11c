/*
 * Supplies the built-in metrics for style slot 2 from the Helvetica-Oblique AFM data.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the italic sans serif font, FontInfo.forStyle(1, 2).
 */
public class SansItalicFontInfo extends AfmFontInfo
{
    protected SansItalicFontInfo()
    {
        super( "Helvetica-Oblique", 2 );
    }
}
