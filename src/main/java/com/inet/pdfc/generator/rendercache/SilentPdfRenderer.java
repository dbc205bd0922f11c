package com.inet.pdfc.generator.rendercache;

import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import inet.elements.DrawableElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * PDFRenderer subclass that neither adds elements to the current page nor copies controls.
 */
class SilentPdfRenderer extends PDFRenderer {

    SilentPdfRenderer(PDFPage page, Graphics2D g, Rectangle deviceRect, Rectangle2D imageRect, Color bgcolor) {
        super(page, g, deviceRect, imageRect, bgcolor);
    }

    @Override
    protected void copyControlsOnInit() {
        // don't do anything for cached renders
    }

    /**
     * A cache render leaves the page's element list and controls unchanged.
     */
    @Override
    public void addToCurrentPage(DrawableElement element) {
        // don't do anything for cached renders
    }
}
