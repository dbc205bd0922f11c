package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableBuilder;

import javax.annotation.Nonnull;

/**
 * A table command which is added at the end of a table.
 */
public class EndTableCommand extends TableElement {

    /** {@inheritDoc} */
    @Override
    void apply(@Nonnull TableBuilder builder) throws ReportException2 {
        // The end of a table is written as the start of a new row group. The command has no state.
        builder.startRowGroup();
    }
}
