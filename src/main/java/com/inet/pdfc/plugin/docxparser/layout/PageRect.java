package com.inet.pdfc.plugin.docxparser.layout;

import java.awt.geom.Rectangle2D;

/**
 * Every {@link LayoutPage} is divided into at least 1 column. Every column can
 * contain multiple {@link LayoutBlock}s. Every such layout block has a
 * dedicated height. These heights are then summed and take up vertical space of
 * the column
 */
public class PageRect extends Rectangle2D.Double {

    /**
     * Only the five-argument constructor sets this, so it defaults to false.
     */
    private boolean endOfSection = false;

    /**
     * The flag is set before the geometry. Both end up on the same instance.
     */
    public PageRect(double x, double y, double w, double h, boolean endOfSection) {
        this.endOfSection = endOfSection;
        setRect(x, y, w, h);
    }

    public PageRect(double x, double y, double w, double h) {
        setRect(x, y, w, h);
    }

    /**
     * @return <code>true</code> if the rectangle has ended due to encountering
     *         a section break in the underlying document, <code>false</code>
     *         otherwise
     */
    public boolean getEndOfSection() {
        return endOfSection;
    }
}
