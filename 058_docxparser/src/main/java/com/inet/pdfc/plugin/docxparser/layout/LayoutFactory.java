package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.view.LayoutContext;
import com.inet.pdfc.plugin.docxparser.view.ViewBlock;
import com.inet.pdfc.plugin.docxparser.view.table.TableRange;

/**
 * A factory which creates {@link LayoutResult} instances for specific
 * {@link DocumentElement}s
 */
public interface LayoutFactory<T extends ViewBlock> {
    /**
     * A non-null next range in the result makes placeBlock call again in the next column with that
     * range. isBlockStart is true when the rect gets all remaining page height.
     */
    LayoutResult<T> layout( TableRange startRange, TableRange endRange, PageRect rect, LayoutContext currentPage,
            PendingElements pendingElements, boolean isBlockStart);
}
