/*
 * Base for layout elements applied to a ShapeRenderer; the final getLayoutKind makes every
 * subclass report EditableLayout, and apply takes a non-null renderer.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.ShapeRenderer;

import javax.annotation.Nonnull;

/**
 * Command to write on a ShapeRenderer
 *
 *
 */
public abstract class LayoutCommand implements LayoutElement {

    @Override
    public final LayoutKind getLayoutKind() {
        return LayoutKind.EditableLayout;
    }

    abstract void apply(@Nonnull ShapeRenderer target) throws ReportException2;

}
