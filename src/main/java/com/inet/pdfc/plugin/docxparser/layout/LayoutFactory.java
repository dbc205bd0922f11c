package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.table.CellBreak;

/**
 * A factory which creates {@link LayoutResult} instances for specific
 * {@link DocumentElement}s
 */
public interface LayoutFactory<T extends Positioned> {
    /**
     * A non-null next range in the result makes placeBlock call again in the next column with that
     * range. isBlockStart is true when the rect gets all remaining page height.
     */
    LayoutResult<T> layout( CellBreak startRange, CellBreak endRange, PageRect rect, RenderContext currentPage,
            PendingElements pendingElements, boolean isBlockStart);
}
