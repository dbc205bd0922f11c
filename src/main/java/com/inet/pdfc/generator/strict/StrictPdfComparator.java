package com.inet.pdfc.generator.strict;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.generator.ContinuousComparer;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.PageComparer;
import com.inet.pdfc.generator.PdfComparator;
import com.inet.pdfc.generator.ProgressTracker;
import com.inet.pdfc.generator.rendercache.RenderCache;
import com.sun.pdfview.PDFPage;

/**
 * Strict comparison Algorithm, this algorithm just compares all page contents to each other, if one pdf has more pages as the other then
 * the additional pages are marked as removed or added.
 */
public class StrictPdfComparator extends PdfComparator
{


    /**
     * Creates a new instance of this class.
     * @param config the organizer configuration
     */
    public StrictPdfComparator( IConfiguration config )
    {
        super(config);
    }

    @Override
    public PageComparer<PDFPage> createComparer( DataGeneratorListener listener, ProgressTracker tracker, RenderCache renderCache )
    {
        // Each call builds a fresh StrictPageComparer, so its queues and offsets start empty.
        return new ContinuousComparer( getConfig(), new StrictPageComparer( getConfig() ), listener, renderCache );
    }
}
