/*
 * Outcome of one layout call: the placed block, the range still left to lay out, a break kind, and
 * whether earlier blocks need relayout.
 */
package com.inet.pdfc.plugin.docxparser.layout;

import com.inet.pdfc.plugin.docxparser.document.elements.subelements.BreakElement;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.table.CellBreak;

/**
 * Result of the current layout call
 */
public interface LayoutResult<T extends Positioned> {
    CellBreak getNextRange();

    T getBlock();

    boolean needsRelayout();

    BreakElement.BreakKind getBreakKind();
}
