package com.inet.pdfc.generator.message;

import com.inet.pdfc.textselection.PdfTextSelection;

import java.util.List;

/**
 * Chunk for PDFWord text offsets to render text selection.
 *
 */
public interface PageTextMetrics extends Chunk {

    /**
     * Get the pageindex.
     *
     * @return page index
     */
    int getPageIndex();

    /**
     * Get the X position.
     *
     * @param first true to receive data for primary file, false for secondary file
     * @return position or a negative value if there is no position
     */
    float getX(boolean first);

    /**
     * Get the Y position.
     *
     * @param first true to receive data for primary file, false for secondary file
     * @return position or a negative value if there is no position
     */
    float getY(boolean first);

    /**
     * Get a list of text selections for the given page.
     *
     * @param first true to receive data for primary file, false for secondary file
     * @return the text selection list
     */
    List<PdfTextSelection> getTextSelections(boolean first);

}
