package com.inet.report.crosstab.layout;

import com.inet.report.CellLineFormat;
import com.inet.report.ReportElement;
import com.inet.report.font2.TextWidths;

import java.awt.Insets;
import java.awt.Rectangle;
import java.io.PrintStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grid cell for a cell element.
 */
public class CrosstabElementCell extends GridCell {

    private final Object value;
    private final ReportElement element;
    private final int dataIndex;

    /**
     * Constructor
     * 
     * @param value
     *            the value of the source cell.
     * @param element
     *            a sample element of the source cell.
     * @param dataIndex
     *            the index of the data row in the report data
     */
    public CrosstabElementCell( @Nullable Object value, @Nonnull ReportElement element, int dataIndex ) {
        this.dataIndex = dataIndex;
        // The @Nonnull annotation is not enforced at runtime, so a null element is rejected here
        // with IllegalArgumentException. Only dataIndex is assigned before the throw.
        if( element == null ) {
            throw new IllegalArgumentException( "Parameter 'element' is null." );
        }
        this.element = element;
        this.value = value;
    }

    /**
     * Set the position and the size of a element
     * 
     * @param x
     *            the x position
     * @param y
     *            the y position
     * @param width
     *            the width including the insets
     * @param height
     *            the height including the insets
     * @return the created element
     */
    public ReportElement layoutElement( int x, int y, int width, int height ) {
        // The width and height passed in include the insets, and the element receives only the
        // inner size. For example, width 100 with left inset 2 and right inset 3 gives 95. Nothing
        // clamps the result, so insets larger than the size give a negative value.
        Insets insets = this.getInsets();
        // Position and size are set on the element returned by createElement, not directly on the
        // stored sample element.
        ReportElement re = this.createElement();
        re.setX( x );
        re.setY( y );
        re.setWidth( width - insets.left - insets.right );
        re.setHeight( height - insets.top - insets.bottom );
        return re;
    }

    /**
     * print
     * 
     * @param message
     *            prefix
     * @param out
     *            where to write
     * @param column
     *            currect column
     * @param row
     *            current row
     */
    void printCell( String message, PrintStream out, int column, int row ) {
        out.print( "Cell-" + message );
        out.print( "[" + column + "|" + row + "]" );
        // The value is mapped again only to read the element's size for the debug line.
        ReportElement re = this.createElement();
        out.println( " Element[width: " + re.getWidth() + "|height: " + re.getHeight() + "]" );
    }

    /**
     * @return the value stored in this cell
     */
    public Object getValue() {
        return value;
    }

    int getElementHeight() {
        return element.getHeight();
    }

    void setElementHeight( int height ) {
        element.setHeight( height );
    }

    int getElementWidth() {
        return element.getWidth();
    }

    ReportElement createElement() {
        // Each call maps the sample element with this cell's value and data index through the grid
        // options. This requires the cell to already belong to a grid.
        return getGrid().getOptions().mapCellValue( element, value, dataIndex );
    }

    protected int getDataIndex() {
        return dataIndex;
    }

    // ------------------------------------------------------------------------
    // ReportElement
    // ------------------------------------------------------------------------

    /**
     * @return the bounds of the sample element
     */
    public Rectangle getBounds() {
        // Bounds are read from and written to the sample element, not a mapped copy.
        return new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
    }

    public void setBounds( Rectangle bounds ) {
        element.setX( bounds.x );
        element.setY( bounds.y );
        element.setWidth( bounds.width );
        element.setHeight( bounds.height );
    }

    int measureTopHeight( CellLineFormat borders ) {
        int leftHeight = TextWidths.getLeftBorderWidth( borders );
        // The top and bottom measures pass false. The row height and column width measures pass
        // whether any border is present.
        return getGrid().getOptions().toLayoutIndex( leftHeight, false );
    }

    int measureBottomHeight( CellLineFormat borders ) {
        int topHeight = TextWidths.getTopBorderWidth( borders );
        return getGrid().getOptions().toLayoutIndex( topHeight, false );
    }

    int measureRowHeight( CellLineFormat borders ) {
        int rightHeight = TextWidths.getRightBorderWidth( borders );
        return getGrid().getOptions().toLayoutIndex( rightHeight, TextWidths.hasBorder( borders ) );
    }

    int measureColumnWidth( CellLineFormat borders ) {
        int bottomHeight = TextWidths.getBottomBorderWidth( borders );
        return getGrid().getOptions().toLayoutIndex( bottomHeight, TextWidths.hasBorder( borders ) );
    }

}
