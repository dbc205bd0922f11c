package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.FullTableWriter;

/**
 * A command to set the visible columns.
 */
class ColumnsCommand extends StyledElement {

    private final int[] offsets;

    private final boolean repeat;

    /**
     * A command to set the visible columns.
     *
     * @param start the first shown logical column
     * @param count the number of shown logical columns
     * @param lastCount the number of shown columns of last column
     * @param columnCount the number of logical columns
     * @param repeat <code>true</code> if the column header is repeated; <code>false</code> if the
     *            column header is shown once
     */
    ColumnsCommand(int start, int count, int lastCount, int columnCount, boolean repeat) {
        this.repeat = repeat;

        // Example: columnCount 10, count 3, lastCount 1 gives 3 columns, plus 1 because 10 % 3 = 1
        // >= 1. With start 2 the offsets are 2, 5, 8, 11, 14. A count of 0 throws
        // ArithmeticException.
        int columns = columnCount / count;
        if (columnCount % count >= lastCount) {
            columns++;
        }
        // There are always at least two offsets, so getWidth and getLastOffset always index inside
        // the array.
        offsets = new int[Math.max(1, columns) + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = i * count + start;
        }
    }

    /** {@inheritDoc} */
    @Override
    void apply(FullTableWriter writer) throws ReportException2 {
        writer.setColumnVisibility(offsets, repeat);
    }

    /**
     * @return the index of the first logical column
     */
    int getOffset() {
        return offsets[0];
    }

    /**
     * @return the width of the columns
     */
    int getWidth() {
        return offsets[1] - offsets[0];
    }

    /**
     * @return the index of the last logical column
     */
    int getLastOffset() {
        return offsets[offsets.length - 2];
    }

}
