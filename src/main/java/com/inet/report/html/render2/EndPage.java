/*
 * Stateless singleton document command that ends the current page on the given DocumentWriter when
 * written. INSTANCE is the one shared object.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DocumentWriter;

class EndPage extends DocumentCommand {

    static final EndPage INSTANCE = new EndPage();

    private EndPage() {
        // use INSTANCE
    }

    @Override
    void write( DocumentWriter writer ) throws ReportException2 {
        writer.endPage();
    }
}
