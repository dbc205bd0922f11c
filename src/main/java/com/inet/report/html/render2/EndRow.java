/*
 * Stateless singleton table element whose apply step calls endRowGroup on the given TableBuilder.
 * toString returns the lowercase label endRow, not the class name.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableBuilder;

import javax.annotation.Nonnull;

public class EndRow extends TableElement {

    public static final EndRow INSTANCE = new EndRow();

    private EndRow() {
        // use INSTANCE
    }

    @Override
    void apply( @Nonnull TableBuilder x ) throws ReportException2 {
        x.endRowGroup();
    }

    @Override
    public String toString() {
        return "endRow";
    }
}
