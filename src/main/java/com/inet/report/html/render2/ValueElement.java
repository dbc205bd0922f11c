package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TypedValueSink;

/**
 * Write a value.
 */
abstract class ValueElement implements LayoutElement {

    /** {@inheritDoc} */
    @Override
    public final LayoutKind getLayoutKind() {
        // Final, so every value command reports ValueLayout and is applied to a TypedValueSink.
        return LayoutKind.ValueLayout;
    }

    /**
     * Writes the given value.
     *
     * @param writer the writer
     * @throws ReportException2 if writing fails
     */
    abstract void apply(TypedValueSink writer) throws ReportException2;

}
