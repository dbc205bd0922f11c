package com.inet.pdfc.generator.model.diff;

import com.sun.pdfview.PDFPage;

/**
 * Reuses the size diff's storage: x and y hold the corner location instead of width and height;
 * only the key differs.
 */
public class PageBoxLocationDiff extends PageBoxSizeDiff
{

    /**
     * @param oldX old x of top left corner
     * @param oldY old y of top left corner
     * @param newX new x of top left corner
     * @param newY new y of top left corner
     * @param boundaries page boundaries
     */
    public PageBoxLocationDiff( float oldX, float oldY, float newX, float newY, PDFPage.PageBoundaries boundaries )
    {
        super( oldX, oldY, newX, newY, boundaries );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.pageproperties.diff.LocationChange";
    }
}
