package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.FullTableWriter;

/**
 * Processes elements regarding style independendly of the row (render2)
 */
public abstract class StyledElement implements LayoutElement {

    /** {@inheritDoc} */
    @Override
    public final LayoutKind getLayoutKind() {
        // Final, so subclasses cannot report another kind. This kind goes with the FullTableWriter
        // signature of apply.
        return LayoutKind.StyledLayout;
    }

    /**
     * Applies this layout element to the writer.
     *
     * @param writer the writer
     * @throws ReportException2 if writing fails
     */
    abstract void apply(FullTableWriter writer) throws ReportException2;

   
}
