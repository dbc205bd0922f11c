/*
 * Stateless singleton report element that closes the current row on the given TableWriter when
 * written. The private constructor makes INSTANCE the one shared object.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

public class EndBand extends ReportElement {

    public static final EndBand INSTANCE = new EndBand();

    private EndBand() {
        // use INSTANCE
    }

    @Override
    void write( TableWriter writer ) throws ReportException2 {
        writer.endRow();
    }

    @Override
    public String toString() {
        return "EndBand";
    }
}
