package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * Marks the end of a text box in the table.
 *
 */
public class EndTextboxElement extends ReportElement {

    /**
     * The shared instance of the class.
     */
    public static final EndTextboxElement INSTANCE = new EndTextboxElement();

    /**
     * The private constructor keeps INSTANCE the only object. The element has no state.
     */
    private EndTextboxElement() {
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        // The end of a text box is written by beginning a new group, not by closing one.
        writer.beginGroup();
    }

    @Override
    public String toString() {
        return "EndTextbox"; //$NON-NLS-1$
    }
}
