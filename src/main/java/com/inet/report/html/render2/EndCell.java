/*
 * Stateless singleton table element whose apply step calls startColumnGroup on the given
 * TableBuilder. toString returns the fixed name EndCell.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.TableBuilder;

import javax.annotation.Nonnull;

public class EndCell extends TableElement {

    /**
     * The only instance, shared by every caller.
     */
    public static final EndCell INSTANCE = new EndCell();

    private EndCell() {
        // use INSTANCE
    }

    @Override
    void apply( @Nonnull TableBuilder x ) throws ReportException2 {
        x.startColumnGroup();
    }

    @Override
    public String toString() {
        return "EndCell";
    }
}
