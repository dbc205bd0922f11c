package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.GraphicsProvider;

/**
 * Base class for layout elements of the kind {@link LayoutKind#Layout}, which can be applied to any layout.
 */
public abstract class LayoutOperation implements LayoutElement {

    /**
     * These elements take the layout uncast, so they work with any GraphicsProvider.
     */
    @Override
    public LayoutKind getLayoutKind() {
        return LayoutKind.Layout;
    }

    /**
     * Applies this element to the given layout.
     */
    abstract void apply(GraphicsProvider layout) throws ReportException2;
}
