package com.inet.report;

import com.inet.report.font.ElementRenderer;
import com.inet.report.font.TextLine;

/**
 * The layout state of a text element that did not fit into the space left on a page: where its layout continues on
 * the next page. Formats that split elements in their own way extend it.
 */
public class ElementState
{
    /**
     * The index of the paragraph where the layout continues.
     */
    int startIndex;

    /**
     * The index of the part of the paragraph where the layout continues.
     */
    int endIndex;

    /**
     * The line that was started but did not fit, or null.
     */
    TextLine style;

    /**
     * The rest of the text of the part that was split, or null.
     */
    String label;

    /**
     * The renderer that wrote the element, so the continued layout writes with the same one.
     */
    ElementRenderer data;

    /**
     * Creates an empty state: the layout starts at the first paragraph.
     */
    public ElementState()
    {
    }
}
