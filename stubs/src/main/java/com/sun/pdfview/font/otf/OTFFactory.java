// Stand-in for the PDF library's class com.sun.pdfview.font.otf.OTFFactory; the PDF fonts are read by Apache PDFBox.
package com.sun.pdfview.font.otf;

/**
 * Holds the pool of font files for fonts that a PDF file uses but does not embed.
 */
public class OTFFactory
{
    private static final OTFFactory INSTANCE = new OTFFactory();

    private final OTFPool pool = new OTFPool();

    /**
     * @return the factory
     */
    public static OTFFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the pool of font files
     */
    public OTFPool getPool()
    {
        return pool;
    }
}
