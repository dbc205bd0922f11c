package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * Marks the end of a cell group in the table.
 *
 */
public class EndGroupElement extends ReportElement {

    /**
     * The shared instance of the class.
     */
    public static final EndGroupElement INSTANCE = new EndGroupElement();

    /**
     * The private constructor keeps INSTANCE the only object. The element has no state.
     */
    private EndGroupElement() {
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        // Closes the writer's current cell group.
        writer.endCellGroup();
    }

}
