/*
 * Supplies the built-in metrics for style slot 2 from the Times-Italic AFM data.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the italic serif font, FontInfo.forStyle(0, 2).
 */
public class SerifItalicFontInfo extends AfmFontInfo
{
    protected SerifItalicFontInfo()
    {
        super( "Times-Italic", 2 );
    }
}
