package com.inet.report.crosstab.layout;

import com.inet.report.CrosstabSection;
import com.inet.report.rows.RowSource;

import java.util.List;

/**
 * This class solves the requirements to reduce the layout for hiding empty
 * rows or columns.
 *
 * see CrosstabLayout
 */
public class GridLayoutFactory
{
    /**
     * Creates the CrosstabLayout for the specified label and cell elements.
     * This method does solve the requirements to reduce the layout for hiding
     * empty rows or columns.
     *
     * @param context the crosstab section form the report
     * @param rowheader the row header labels
     * @param columnHeader the column header labels
     * @param cells the cells
     * @param maxDepth the depth passed to the layout
     * @param settings the settings
     * @param rowSource the row source
     * @param spec the grid specification
     * @return the crosstab layout
     */
    public static CrosstabLayout create( CrosstabSection context, List<LabelElement> rowheader, List<LabelElement> columnHeader, CellHolder[][] cells, int maxDepth, TableSettings settings, RowSource rowSource, GridSpec spec )
    {
        // Row trimming follows isPrintFooters and column trimming follows isPrintHeaders. If both
        // are false, the inputs pass through unchanged.
        boolean missedRow = settings.isPrintFooters();
        boolean missedColumn = settings.isPrintHeaders();
        if( missedRow || missedColumn )
        {
            // Rows are trimmed before columns. The trimmed rows, columns and cells then replace
            // all three inputs together so they stay consistent.
            EmptyRowColumnRemover erc = new EmptyRowColumnRemover( rowheader, columnHeader, cells );
            if( missedRow )
            {
                //hide empty rows if they should not be printed
                erc.trimEmptyRows();
            }
            if( missedColumn )
            {
                //hide empty columns if they should not be printed
                erc.trimEmptyColumns();
            }
            rowheader = erc.getRows();
            columnHeader = erc.getColumns();
            cells = erc.getCells();
        }
        return new CrosstabLayout( context, rowheader, columnHeader, cells, maxDepth, settings, rowSource, spec );
    }
}
