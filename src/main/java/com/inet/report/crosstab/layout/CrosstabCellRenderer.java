package com.inet.report.crosstab.layout;

import com.inet.report.CrossTab;
import com.inet.report.CrosstabSection;
import com.inet.report.ReportElement;
import com.inet.report.ReportException2;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutListener;

import java.awt.Rectangle;

/**
 * Draws a crosstab into a page renderer.
 */
public class CrosstabCellRenderer extends TableBuilder {

    private final LayoutListener renderer; // the page renderer
    private final CrossTab context3;

    /**
     * Constructs the cell renderer for the given crosstab into a page renderer.
     * 
     * @param context3
     *            the content
     * @param model
     *            the crosstab table model instance
     * @param renderer
     *            the page renderer
     */
    public CrosstabCellRenderer( CrossTab context3, CrosstabLayout model, LayoutListener renderer ) {
        super( model );
        this.context3 = context3;
        this.renderer = renderer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int buildCells( CrosstabLayout2 tableView, int rowTop, int columnLeft ) throws ReportException2 {
        // The renderer is initialized with the view's widths and heights before any cell is added,
        // and ended only after all cells.
        drawHeader( tableView, rowTop, columnLeft );
        drawCells( tableView );
        // flush & finish rendering
        prepareRender();
        int height = tableView.getHeight();
        // nothing has been drawn on this page
        if( height == 0 ) {
            return 0;
        }
        // add the space that the renderer needs for the crosstab
        return height + renderer.measure( context3 );
    }

    /**
     * Passes the layout of the view to the page renderer.
     */
    void drawHeader( CrosstabLayout2 tableView, int rowTop, int columnLeft ) {
        // draw the Crosstab header
        int[] widths = tableView.getColumnWidths();
        int[] heights = tableView.getRowHeights();
        renderer.startTable( rowTop, columnLeft, widths, heights, tableView.getCrosstab(),
                ElementAttributes.getHyperlink( context3 ), ElementAttributes.getFormatPattern( context3 ) );
    }

    /**
     * Flush the renderer after the cells are drawn.
     */
    void prepareRender() {
        renderer.endPage();
    }

    /**
     * Draws all cells of the view row by row.
     * 
     * @param tableView
     *            the view to draw
     * @throws ReportException2
     *             thrown by rendering
     */
    void drawCells( CrosstabLayout2 tableView ) throws ReportException2 {
        int[] workingHeights = tableView.getRowHeights();
        int[] workingWidths = tableView.getColumnWidths();
        for( int y = 0; y < workingHeights.length; y++ ) {
            // prepare the next row
            renderer.endTable();
            for( int x = 0; x < workingWidths.length; x++ ) {
                GridCell cell = tableView.getCell( x, y );
                if( cell != null ) {
                    Adornment2 borders = createBorders( cell );
                    if( cell instanceof CrosstabHeaderCell ) {
                        CrosstabHeaderCell hcell = (CrosstabHeaderCell)cell;
                        CrosstabSection crosstab = hcell.getContext();
                        // Header cells are passed at position 0,0 with their own spans.
                        renderer.writeCrosstab( crosstab, 0, 0, hcell.getColumnSpan(), hcell.getRowSpan(), hcell.getHeight(),
                                borders );
                    } else if( cell instanceof LabelElement ) {
                        LabelElement lcell = (LabelElement)cell;
                        int columnSpan = lcell.getColumnSpan();
                        int rowSpan = lcell.getRowSpan();
                        // Width and height are summed over the spanned tracks. With widths
                        // [30,40,50], x 1 and a span of 2, the width is 90.
                        int width = GridArrays.sumRange( workingWidths, x, x + columnSpan );
                        int height = GridArrays.sumRange( workingHeights, y, y + rowSpan );
                        // A span that reaches the last column or row gives up its right or bottom
                        // border width so the border stays inside the table.
                        if( x + columnSpan - 1 == workingWidths.length - 1 ) {
                            width -= lcell.getRightBorderWidth();
                        }
                        if( y + rowSpan - 1 == workingHeights.length - 1 ) {
                            height -= lcell.getBottomBorderWidth();
                        }
                        // The bounds are saved before layoutElement and written back afterwards,
                        // so the cell keeps its bounds for the next view.
                        Rectangle bounds = lcell.getBounds();
                        ReportElement element = lcell.layoutElement( bounds.x, bounds.y, width, height );
                        renderer.writeElement( element, x, y, lcell.getColumnSpan(), lcell.getRowSpan(), borders,
                                lcell.getInsets() );
                        lcell.setBounds( bounds );
                    } else if( cell instanceof CrosstabElementCell ) {
                        CrosstabElementCell elementCell = (CrosstabElementCell)cell;
                        // Element cells always occupy exactly one column and one row.
                        renderer.writeElement( elementCell.createElement(), x, y, 1, 1, borders, elementCell.getInsets() );
                    }
                }
            }
            // finish the row
            renderer.endRow();
        }
    }
}
