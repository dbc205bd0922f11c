/*
 * Stateless singleton styled element whose apply step calls startTable on the given
 * FullTableWriter. toString returns the fixed name EndMultiColumn.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.FullTableWriter;

class EndMultiColumn extends StyledElement {

    static final EndMultiColumn INSTANCE = new EndMultiColumn();

    private EndMultiColumn() {
        // use INSTANCE
    }

    @Override
    void apply( FullTableWriter x ) throws ReportException2 {
        x.startTable();
    }

    @Override
    public String toString() {
        return "EndMultiColumn";
    }
}
