/*
 * Supplies the built-in metrics for style slot 0 from the Helvetica AFM data, through AfmFontInfo.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the regular sans serif font, FontInfo.forStyle(1, 0). Its char map (charMap2) is shared with StyledFontInfo.
 */
public class SansFontInfo extends AfmFontInfo
{
    protected SansFontInfo()
    {
        super( "Helvetica", 0 );
    }
}
