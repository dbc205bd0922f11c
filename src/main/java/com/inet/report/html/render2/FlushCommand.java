package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.FullTableWriter;

/**
 * A layout command which finishes the current rows of the writer.
 */
public class FlushCommand extends StyledElement {



    /** {@inheritDoc} */
    @Override
    void apply(FullTableWriter writer) throws ReportException2 {
        // The command holds no data, so all instances behave the same.
        writer.finishRows();
    }}
