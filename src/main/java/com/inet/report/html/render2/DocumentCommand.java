/*
 * Base for layout elements that write straight to a DocumentWriter; the final getLayoutKind makes
 * every subclass report the DocumentWriter kind.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DocumentWriter;

/**
 * Command to write in the DocumentWriter
 *
 *
 */
abstract class DocumentCommand implements LayoutElement {

    @Override
    public final LayoutKind getLayoutKind() {
        return LayoutKind.DocumentWriter;
    }

    abstract void write(DocumentWriter target) throws ReportException2;

}
