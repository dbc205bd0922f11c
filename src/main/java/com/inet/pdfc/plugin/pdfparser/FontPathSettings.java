package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.config.PDFCProperty;

/**
 * The profile properties of the folders with the fonts that PDF files use but do not embed. Loading the class
 * registers the properties.
 */
public class FontPathSettings
{
    /**
     * Whether the font folders are used.
     */
    public static final PDFCProperty<Boolean> FONT_PATHS_ENABLED = new PDFCProperty<>( "FONT_PATHS_ENABLED", false );

    /**
     * The font folders, separated by ';'.
     */
    public static final PDFCProperty<String> FONT_PATHS = new PDFCProperty<>( "FONT_PATHS", "" );
}
