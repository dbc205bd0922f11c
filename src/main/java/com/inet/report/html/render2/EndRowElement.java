package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableWriter;

/**
 * Tells the writer to flush the current page.
 */
class EndRowElement extends ReportElement {

    /**
     * The singleton instance of the element.
     */
    static final EndRowElement INSTANCE = new EndRowElement();

    /**
     * The end of a row is written as a flush of the writer's current page.
     */
    @Override
    void write( TableWriter writer ) throws ReportException2 {
        writer.flushPage();
    }

}
