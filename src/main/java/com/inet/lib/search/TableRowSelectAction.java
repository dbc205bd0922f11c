package com.inet.lib.search;

import com.inet.lib.swing.RowMappingTable;

import javax.swing.JTable;

/**
 * Select or focus a table row
 */
public class TableRowSelectAction implements Activatable {

    private JTable table;
    private int row;
    private int column;

    /**
     * constructor
     *
     * @param table the table containing the row
     * @param col column of the cell to scroll to
     * @param rowNR row to select
     */
    public TableRowSelectAction(JTable table, int col, int rowNR) {
        this.table = table;
        this.column = col;
        this.row = rowNR;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void activate() {
        // Deferred to the event thread, and visibility is checked only when it runs, after events
        // already queued.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (table.isShowing()) {
                    int mappedRow = row;
                    if (table instanceof RowMappingTable) {
                        // RowMappingTable rows go through toModelRow first; other tables use the
                        // row as given.
                        mappedRow = ((RowMappingTable)table).toModelRow(row);
                    }
                    // Selects exactly one row, then scrolls so the cell in the stored column is
                    // visible, spacing included.
                    table.setRowSelectionInterval(mappedRow, mappedRow);
                    table.scrollRectToVisible(table.getCellRect(mappedRow, column, true));
                }
            }
        });
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getLabel() {
        return null;
    }

}
