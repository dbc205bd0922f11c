package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableBuilder;

import javax.annotation.Nonnull;

/**
 * A layout element which is processed by the table builder.
 */
public abstract class TableElement implements LayoutElement {

    /** {@inheritDoc} */
    @Override
    public final LayoutKind getLayoutKind() {
        // Final, so subclasses cannot report another kind. This kind goes with the TableBuilder
        // signature of apply.
        return LayoutKind.TableLayout;
    }

    /**
     * Applies this layout element to the builder.
     *
     * @param writer the builder
     * @throws ReportException2 if writing fails
     */
    abstract void apply(@Nonnull TableBuilder writer) throws ReportException2;

   
}
