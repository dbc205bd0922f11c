package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;

/**
 * Receives the drawings that are pending on a page.
 */
public interface ElementVisitor {

    /**
     * @param drawing a pending drawing
     */
    void visit( Drawing drawing );
}
