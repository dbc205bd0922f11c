package com.inet.docx.layout;

import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.view.PageElement;
import com.inet.docx.view.table.CellPageBreakPosition;

/**
 * Every layout action must return a generic type and infos about the rest of the layout action.
 * @param <T>
 */
public interface LayouterResult<T extends PageElement> {

    /**
     * Returns the element that has been created by the layouter
     * @return the element representing the content that was layout'ed
     */
    T getPageView();

    /**
     * The break position in a cell, if the processing was stopped because of a pagebreak or columnbreak.
     * If the rest of the cell element fits to the page, the breakPosition will be null.
     *
     * @return null or the position that has been skipped because of the column- or pagebreak
     */
    CellPageBreakPosition getBreakPosition();

    /**
     * The type of break that ended this layout step.
     *
     * @return the break type, e.g. a page- or columnbreak
     */
    Break.BreakType getBreakType();

    /**
     * This is a hint for a relayout of the current page.
     *
     * @return true, if the element has to be layouted again
     */
    boolean needPageRelayout();

}
