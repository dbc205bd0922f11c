/*
 * Supplies fixed pitch metrics from the Courier AFM data, registered as style slot 0.
 */
package com.inet.report.config.font.metrics;

/**
 * Metrics of the fixed pitch font, FontInfo.forStyle(2, style): all styles share its widths.
 */
public class SymbolFontInfo extends AfmFontInfo
{
    protected SymbolFontInfo()
    {
        super( "Courier", 0 );
    }
}
