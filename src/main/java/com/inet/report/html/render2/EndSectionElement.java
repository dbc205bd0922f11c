package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * Marks the end of a report section in the table.
 *
 */
public class EndSectionElement extends ReportElement {

    /**
     * The shared instance of the class.
     */
    public static final EndSectionElement INSTANCE = new EndSectionElement();

    /**
     * The private constructor keeps INSTANCE the only object. It has no state, so sharing it is
     * enough.
     */
    private EndSectionElement() {
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        // A section end is written as the start of a new row on the writer.
        writer.beginRow();
    }

    @Override
    public String toString() {
        return "EndSection"; //$NON-NLS-1$
    }
}
