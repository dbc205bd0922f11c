package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableBuilder;

import javax.annotation.Nonnull;

/**
 * Marks the end of a table in the output stream.
 *
 */
public class EndTableElement extends TableElement {

    /**
     * The shared instance of the class.
     */
    public static final EndTableElement INSTANCE = new EndTableElement();

    private EndTableElement() {
    }

    /**
     * As a TableElement, it is applied to the table builder rather than written to a TableWriter,
     * and it ends the current table there.
     */
    @Override
    void apply( @Nonnull TableBuilder htmlviewSink ) throws ReportException2 {
        htmlviewSink.endTable();
    }

    @Override
    public String toString() {
        return "EndTable"; //$NON-NLS-1$
    }
}
