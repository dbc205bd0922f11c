package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * Base of the fixed layout elements that are written to a {@link TableWriter}.
 */
public abstract class ReportElement implements LayoutElement {

    /**
     * Declared final so that every subclass reports fixed layout. Subclasses differ only in write.
     */
    @Override
    public final LayoutKind getLayoutKind() {
        return LayoutKind.FixedLayout;
    }

    abstract void write( TableWriter writer ) throws ReportException2;
}
