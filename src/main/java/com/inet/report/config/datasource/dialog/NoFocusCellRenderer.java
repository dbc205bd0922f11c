/*
 * Renders table cells like the default renderer but always passes hasFocus as false, so selection
 * colors still show while the focused cell gets no focus border.
 */
package com.inet.report.config.datasource.dialog;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A table cell renderer that draws no focus border around the cell with the focus.
 */
class NoFocusCellRenderer extends DefaultTableCellRenderer
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
    {
        return super.getTableCellRendererComponent( table, value, isSelected, false, row, column );
    }
}
