/*
 * Creating a FontPathSettings instance loads that class, which creates its two static profile
 * properties.
 */
package com.inet.pdfc.plugin.pdfparser;

/**
 * Prepares the PDF parser before its extensions are registered: the profile properties of the parser exist from then
 * on.
 */
public class PdfParserInitializer
{
    /**
     * Register the properties of the parser.
     */
    public PdfParserInitializer()
    {
        new FontPathSettings();
    }
}
