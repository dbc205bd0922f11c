/*
 * Stateless singleton document command that ends the document on the given DocumentWriter when
 * written. The private constructor makes INSTANCE the one shared object.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.DocumentWriter;

class EndDocument extends DocumentCommand {

    static final EndDocument INSTANCE = new EndDocument();

    private EndDocument() {
        // use INSTANCE
    }

    @Override
    void write( DocumentWriter writer ) throws ReportException2 {
        writer.endDocument();
    }
}
