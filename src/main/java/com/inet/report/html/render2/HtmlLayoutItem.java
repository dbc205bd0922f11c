package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Listener;

import javax.annotation.Nonnull;

/**
 * Base class for layout elements of the HTML layout kind.
 */
abstract class HtmlLayoutItem implements LayoutElement {

    /**
     * Final so every subclass reports the HTML layout kind.
     */
    @Override
    public final LayoutKind getLayoutKind() {
        return LayoutKind.HtmlLayout;
    }

    /**
     * Apply the results of layout to the given writer
     *
     * @param writer an instance that consumes HTML
     * @throws ReportException2 in case of error
     */
    abstract void apply( @Nonnull Listener writer ) throws ReportException2;
}
