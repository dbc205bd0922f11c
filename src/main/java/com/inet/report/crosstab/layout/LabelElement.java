package com.inet.report.crosstab.layout;

import com.inet.report.ReportElement;

import java.awt.Insets;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Object displaying a label in the crosstab is not necessary the one-to-one relation.
 * The label may extend over two or more cells. Combines elements of the grid.
 */
public class LabelElement extends CrosstabElementCell
{
    /**
     * List of the nested tags.
     */
    private List<LabelElement> children = new ArrayList<LabelElement>();

    /**
     * Flag element display single string from the list of labels.
     */
    private boolean spanning;

    /**
     * Level of element in the nested structure.
     */
    private int level;

    /**
     * Number of columns that can take an item.
     */
    private int columnSpan = 1;

    /**
     * Number of rows that can take an item.
     */
    private int rowSpan = 1;

    /**
     * Indent from the edge of the cell.
     */
    private int indent;

    /**
     * The scheme of the label.
     */
    private boolean horizontal;

    /**
     * Stays -1 until setLabelIndex is called.
     */
    private int labelIndex = -1;

    /**
     * @param value the value of the label
     * @param element the report element
     * @param grouping the grouping
     */
    public LabelElement( Object value, ReportElement element, int grouping )
    {
        super( value, element, grouping );
    }

    /** {@inheritDoc} */
    @Override
    public ReportElement layoutElement( int xoffset, int yoffset, int gridWidth, int gridHeight )
    {
        // Without an indent, the element fills the cell inside the insets along the label axis.
        // With an indent, it keeps its own size and the far inset takes the rest. Example: cell
        // width 100 and left inset 30 including the indent, with element width 50, give a right
        // inset of 20.
        Insets ins = getInsets();
        ReportElement element = createElement();

        // Initialize location
        element.setX( xoffset );
        element.setY( yoffset );

        // Calculate layout
        if( horizontal )
        {
            // Calculate inner width for element location
            if( indent == 0 )
            {
                element.setWidth( gridWidth - ins.left - ins.right );
            }
            else
            {
                ins.right = gridWidth - ins.left - element.getWidth();
            }
            element.setHeight( gridHeight - ins.top - ins.bottom );
        }
        else
        {
            // Calculate inner height for element location
            if( indent == 0 )
            {
                element.setHeight( gridHeight - ins.top - ins.bottom );
            }
            else
            {
                ins.bottom = gridHeight - ins.top - element.getHeight();
            }
            element.setWidth( gridWidth - ins.left - ins.right );
        }
        return element;
    }

    /** {@inheritDoc} */
    @Override
    Insets computeInsets()
    {
        LayoutGrid grid = getGrid();

        // Define dimension
        int col = getColumn();
        int row = getRow();

        // Top and left from cell start
        Insets insets = grid.computeInsets( col, row );
        int top = insets.top;
        int left = insets.left;
        int bottom = insets.bottom;
        int right = insets.right;
        // A spanning label takes top and left from its first cell, right from its last column and
        // bottom from its last row.
        if( columnSpan > 1 )
        {
            // find the dimension of in top right corner
            insets = grid.computeInsets( col + columnSpan - 1, row );
            right = insets.right;
        }

        if( rowSpan > 1 )
        {
            // find the dimension of down left corner
            insets = grid.computeInsets( col, row + rowSpan - 1 );
            bottom = insets.bottom;
        }

        // The indent sits on the left for horizontal labels and on top otherwise, matching
        // layoutElement.
        if( indent > 0 )
        {
            // Indent available
            if( horizontal )
            {
                left += indent;
            }
            else
            {
                top += indent;
            }
        }
        return new Insets( top, left, bottom, right );
    }

    /**
     * Copies the cell.
     *
     * @param x the column
     * @param y the row
     * @param gridWidth the column span
     * @param gridHeight the row span
     * @return a {@link LabelElement}.
     */
    LabelElement splitCell( int x, int y, int gridWidth, int gridHeight )
    {
        // All other properties come from copy(); only position and span change.
        LabelElement result = (LabelElement)this.copy();
        result.setColumn( x );
        result.setRow( y );
        result.setColumnSpan( gridWidth );
        result.setRowSpan( gridHeight );
        return result;
    }

    void print( String pref, PrintStream os )
    {
        os.print( "Label-" + pref );
        os.print( "[" + getColumn() + "|" + getRow() + "]" );
        ReportElement report = createElement();
        os.println( " Element[width: " + report.getWidth() + "|height: " + report.getHeight() + "]" );
    }

    /**
     * @return Returns the rowSpan.
     */
    public int getRowSpan()
    {
        return rowSpan;
    }

    /**
     * @param rowSpan The rowSpan to set.
     */
    void setRowSpan( int rowSpan )
    {
        this.rowSpan = rowSpan;
    }

    /**
     * @return Returns the columnSpan.
     */
    public int getColumnSpan()
    {
        return columnSpan;
    }

    /**
     * @param columnSpan The columnSpan to set.
     */
    void setColumnSpan( int columnSpan )
    {
        this.columnSpan = columnSpan;
    }

    /**
     * @return the children
     */
    public List<LabelElement> getChildren()
    {
        return children;
    }

    /**
     * @param children the children to set
     */
    void setChildren( List<LabelElement> children )
    {
        // May be set to null; hasChildren checks for that.
        this.children = children;
    }

    /**
     * @return has children
     */
    boolean hasChildren()
    {
        return children != null && !children.isEmpty();
    }

    /**
     * @return the spanning
     */
    boolean isSpanning()
    {
        return spanning;
    }

    /**
     * @param spanning the spanning to set
     */
    public void setSpanning( boolean spanning )
    {
        this.spanning = spanning;
    }

    /**
     * @return the level
     */
    int getLevel()
    {
        return level;
    }

    /**
     * @param level the level to set
     */
    void setLevel( int level )
    {
        this.level = level;
    }

    /**
     * @return the indent
     */
    int getIndent()
    {
        return indent;
    }

    /**
     * @param indent the indent to set
     */
    void setIndent( int indent )
    {
        this.indent = indent;
    }

    /**
     * @param horizontal the horizontal to set
     */
    void setHorizontal( boolean horizontal )
    {
        this.horizontal = horizontal;
    }

    public int getLabelIndex()
    {
        return labelIndex;
    }

    public void setLabelIndex( int labelIndex )
    {
        this.labelIndex = labelIndex;
    }
}
