package com.inet.pdfc.generator.filter;

import com.inet.pdfc.generator.message.HighlightData;

import inet.elements.DrawableElement;

import java.awt.Dimension;
import java.util.List;

/**
 * Simple abstract class for {@link PageFilter} which use only {@link PageFilter#filter(int, List, boolean, List)}.
 */
public abstract class AbstractPageFilter implements PageFilter {

    /**
     * By default the priority is 0, the lifecycle callbacks do nothing, and there is no highlight
     * data. A subclass only has to implement filter.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void startPage(int pageAmount, boolean odd) {
        // do nothing
    }

    @Override
    public HighlightData getHighlightData() {
        return null;
    }

    @Override
    public void endPage(int pageIndex) {
        // empty
    }

    @Override
    public void addPageElements(int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean odd) {
        // empty
    }

}
