/*
 * Stateless singleton report element that closes the current group on the given TableWriter when
 * written. INSTANCE is the one shared object.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

class EndGroup extends ReportElement {

    static final EndGroup INSTANCE = new EndGroup();

    private EndGroup() {
        // use INSTANCE
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        writer.endGroup();
    }
}
