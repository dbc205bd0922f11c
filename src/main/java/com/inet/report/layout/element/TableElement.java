package com.inet.report.layout.element;

import com.inet.report.TextElement2;

/**
 * Cell for a {@link TextElement2}.
 */
public class TableElement extends BaseCell<TextElement2> {

    /**
     * Initializes the object. Called from
     * {@link SectionLayout#createElement(RenderSession, SectionLayout, com.inet.report.ReportElement)}.
     *
     * @param grid The section this element belongs to, or null.
     * @param element The element this {@link TableElement} represents
     */
    public TableElement( SectionLayout grid, TextElement2 element ) {
        // Adds no state of its own. createElement builds this cell for type 35 and decides the
        // owner's deferral there.
        super( grid, element );
    }
}
