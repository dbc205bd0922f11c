package com.inet.report.crosstab.layout;

import com.inet.report.odf.util.OdfUnits;

import java.awt.Dimension;
import java.util.List;

/**
 * Layout of the label cells. The structure is nested.
 */
class NestedLabelLayout extends HeaderLayout
{
    /**
     * Nodes of labels.
     */
    private final List<LabelElement> labels;

    /**
     * Matrix of the cell content.
     */
    private LabelElement[][] cellGrid;

    /**
     * @param labels the labels to lay out
     * @param horizontal layout of the labels
     * @param style the grid style
     * @param context the crosstab layout
     */
    NestedLabelLayout( List<LabelElement> labels, boolean horizontal, GridStyle style, CrosstabLayout context )
    {
        super( horizontal, style, context );
        this.labels = labels;
        // Order matters: measureColumns sets each label's position and span and builds cellGrid,
        // measureRows reads those values, and applyExtras runs last.
        measureColumns();
        measureRows();
        applyExtras();
    }

    /** {@inheritDoc} */
    @Override
    void measureColumns()
    {
        GridStyle styles = getStyle();
        int padding = styles.getPadding();
        // With no labels, or a padding of zero or less, nothing is allocated and cellGrid stays
        // null.
        if( labels == null || labels.isEmpty() || padding <= 0 )
        {
            return;
        }

        // initialize dimension
        Dimension labelSize = measureLabels( labels );
        boolean centered = styles.isCentered();
        int rowPadding = padding;
        int columnPadding = padding;
        int maxColumn = 0;
        int maxRow = 0;
        int initialOffset = 0;
        int step = 0;
        boolean horizontal = isHorizontal();
        // In a horizontal layout leaves run along the columns and depth along the rows; a vertical
        // layout swaps them. The axis carrying the leaves is multiplied by padding when the label
        // is centered (horizontal) or not centered (vertical), so each leaf covers padding matrix
        // cells.
        if( horizontal )
        {
            maxColumn = (int)labelSize.getWidth();
            maxRow = (int)labelSize.getHeight();
            columnPadding = maxColumn;
            rowPadding = maxRow;
            if( centered )
            {
                columnPadding *= padding;
            }
        }
        else
        {
            maxColumn = (int)labelSize.getHeight();
            maxRow = (int)labelSize.getWidth();
            columnPadding = maxColumn;
            rowPadding = maxRow;
            if( !centered )
            {
                rowPadding *= padding;
            }
        }

        // calculate dimension
        allocateColumns( maxColumn );
        allocateRows( maxRow );

        // prepare to fill the matrix
        cellGrid = new LabelElement[ rowPadding ][ columnPadding ];
        layoutChildren( labels, columnPadding, rowPadding, initialOffset, step, horizontal );
    }

    /**
     * Fills a matrix with cell content.
     * 
     * @param children
     *            initially from the top level.
     * @param columnPadding
     *            total number of columns.
     * @param rowPadding
     *            total number of rows.
     * @param offsetStep
     *            offset from the beginning in axis of direction.
     * @param levelStep
     *            offset orthogonal to the direction.
     * @param horizontal
     *            layout of the labels.
     * @return {@link Dimension} dimension of group
     */
    Dimension layoutChildren( List<LabelElement> children, int columnPadding, int rowPadding, int offsetStep, int levelStep, boolean horizontal )
    {
        // Horizontal example, not centered, with A(a1, a2) and B in a 2 by 3 matrix. a1 and a2
        // take row 1, columns 0 and 1. A takes row 0, column 0 and spans 2 columns. B is a leaf on
        // level 0, so it spans both rows at column 2. The returned width is the number of leaves
        // under the list; the height is the final levelStep.
        int a = 0;
        int b = 0;
        int entireChildrenDimension = 0;
        boolean centered = false;
        boolean fillEmpty = isFillEmpty();
        int anchor = getAnchor();
        GridStyle styles = getStyle();

        int borderDimension = styles.getPadding();
        centered = styles.isCentered();

        // calculate column and row coordinates of cells, cells width and height
        int counter = 0;
        int size = children.size();
        for( int i = 0; i < size; i++ )
        {
            LabelElement child = children.get( i );
            child.setGrid( this );
            child.setLevel( levelStep );
            child.setHorizontal( horizontal );

            // calculate span before recursive call
            a = 0;
            b = 0;
            if( fillEmpty )
            {
                child.setSpan( OdfUnits.blendColors( anchor, child.getSpan() ) );
            }

            // call recursion
            List<LabelElement> entireChildren = child.getChildren();
            if( horizontal )
            {
                child.setLevel( levelStep );
                // A group takes one row and as many columns as it has leaves; its children start
                // one level lower at the same column.
                if( entireChildren != null && !entireChildren.isEmpty() )
                {
                    // have child objects in horizontal layout
                    Dimension groupsDimension = layoutChildren( entireChildren, columnPadding, rowPadding, offsetStep, levelStep + 1, horizontal );
                    a = 1;
                    b = (int)groupsDimension.getWidth();
                    entireChildrenDimension += b;
                }
                else
                {
                    // if have not children
                    a = rowPadding - levelStep;
                    b = 1;
                    counter++;
                }
                // The centered scaling matches the matrix scaling in measureColumns.
                b = Math.max( b, 1 );
                if( centered )
                {
                    b *= borderDimension;
                }
            }
            else
            {
                // layout is vertical
                child.setLevel( offsetStep );
                // Vertical mirror: a group takes one column and as many rows as it has leaves, and
                // its children start one column further on.
                if( entireChildren != null && !entireChildren.isEmpty() )
                {
                    // have child objects in vertical layout
                    Dimension groupsDimension = layoutChildren( entireChildren, columnPadding, rowPadding, offsetStep + 1, levelStep, horizontal );
                    a = (int)groupsDimension.getWidth();
                    b = 1;
                    entireChildrenDimension += a;
                }
                else
                {
                    // does not have children
                    a = 1;
                    b = columnPadding - offsetStep;
                    counter++;
                }
                a = Math.max( a, 1 );
                if( !centered )
                {
                    a *= borderDimension;
                }
            }

            // set calculated values
            child.setColumn( offsetStep );
            child.setColumnSpan( b );
            child.setRow( levelStep );
            child.setRowSpan( a );

            // the corners of the child object correspond to style object
            if( offsetStep == 0 )
            {
                child.setLeftBorder( styles.getLeftBorder() );
            }
            else
            {
                child.setLeftBorder( styles.getOuterStartBorder() );
            }
            if( offsetStep + b == columnPadding )
            {
                child.setRightBorder( styles.getRightBorder() );
            }
            else
            {
                child.setRightBorder( styles.getOuterStartBorder() );
            }
            if( levelStep + a == rowPadding )
            {
                child.setBottomBorder( styles.getBottomBorder() );
            }
            else
            {
                child.setBottomBorder( styles.getOuterEndBorder() );
            }
            if( levelStep == 0 )
            {
                child.setTopBorder( styles.getTopBorder() );
            }
            else
            {
                child.setTopBorder( styles.getOuterEndBorder() );
            }

            // calculate next steps
            if( horizontal )
            {
                offsetStep += b;
            }
            else
            {
                levelStep += a;
            }

            // Needs the spans set above. A span reaching outside the matrix throws
            // ArrayIndexOutOfBoundsException.
            fillCells( child );
        }
        return new Dimension( counter + entireChildrenDimension, levelStep );
    }

    /**
     * Fills the matrix cells covered by the label.
     * 
     * @param child
     *            label.
     */
    private void fillCells( LabelElement child )
    {
        // Every covered matrix cell points to the same label; getCell uses the label's origin to
        // tell covered cells apart.
        int col = child.getColumn();
        int row = child.getRow();
        int colSpanLabels = child.getColumnSpan();
        int rowSpanLabels = child.getRowSpan();
        for( int r = row; r < row + rowSpanLabels; r++ )
        {
            for( int i = col; i < col + colSpanLabels; i++ )
            {
                cellGrid[r][i] = child;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    void measureRows()
    {

        int borderDimension = getStyle().getPadding();

        if( labels == null || labels.isEmpty() || borderDimension <= 0 )
        {
            return;
        }

        // place the labels
        applySpans( labels );
    }

    /**
     * Set the content of the grid.
     * 
     * @param children
     *            root children.
     */
    private void applySpans( List<LabelElement> children )
    {
        if( children == null || children.isEmpty() )
        {
            return;
        }

        int size = children.size();
        for( int i = 0; i < size; i++ )
        {
            LabelElement child = children.get( i );
            List<LabelElement> entireChildren = child.getChildren();
            if( !entireChildren.isEmpty() )
            {
                // Children are placed before their parent.
                applySpans( entireChildren );
            }
            placeLabel( child );
        }
    }

    /**
     * Sets the label in the cell.
     * 
     * @param child the label
     */
    private void placeLabel( LabelElement child )
    {
        boolean centered = getStyle().isCentered();
        int borderDimension = getStyle().getPadding();

        int col = child.getColumn();
        int colSpanLabels = child.getColumnSpan();
        int row = child.getRow();
        int rowSpanLabels = child.getRowSpan();
        // Turns matrix coordinates back into allocated column and row indices. Example, padding 2:
        // column 4 with span 4 becomes column 2 with span 2. A span of 1 stays 1.
        if( isHorizontal() && centered )
        {
            col /= borderDimension;
            if( colSpanLabels > 1 )
            {
                colSpanLabels /= borderDimension;
            }
        }
        if( !isHorizontal() && !centered )
        {
            row /= borderDimension;
            if( rowSpanLabels > 1 )
            {
                rowSpanLabels /= borderDimension;
            }
        }
        fitRowTop( child, row );
        fitColumnLeft( child, col );
        fitRowBottom( child, row + rowSpanLabels - 1 );
        fitColumnRight( child, col + colSpanLabels - 1 );

        // size depends on the view mode
        if( colSpanLabels == 1 && ( !child.isSpanning() || ( child.isSpanning() && getColumnCount() == 1 ) ) )
        {
            fitColumnExtra( child, col );
        }
        if( rowSpanLabels == 1 && ( !child.isSpanning() || ( child.isSpanning() && getRowCount() == 1 ) ) )
        {
            fitRowExtra( child, row );
        }
    }

    /** {@inheritDoc} */
    @Override
    GridCell getCell( int x, int y )
    {
        // search cell in the child cell matrix
        LabelElement found = cellGrid[y][x];

        // check if this is the first cell of the "spanning" cell
        if( found.getColumn() != x || found.getRow() != y )
        {
            // Only the origin cell returns the label, so a spanning label is emitted once; covered
            // cells give null.
            return null;
        }
        return found;
    }

    /** {@inheritDoc} */
    @Override
    GridCell getCellRight( int x, int y )
    {
        // Returns the covering label for every cell, origin or not.
        return cellGrid[y][x];
    }

    /**
     * Measures the labels.
     * 
     * @param nodes
     *            labels.
     * @return a {@link Dimension} with the rows and columns.
     */
    static Dimension measureLabels( List<LabelElement> nodes )
    {
        Dimension dimension = new Dimension();
        return measureTree( dimension, nodes, 0 );
    }

    /**
     * Calculates the dimensions.
     * 
     * @param dimension
     *            {@link Dimension}
     * @param children
     *            labels.
     * @param level
     *            current level.
     * @return a {@link Dimension} with the rows and columns.
     */
    static Dimension measureTree( Dimension dimension, List<LabelElement> children, int level )
    {
        if( children == null || children.isEmpty() )
        {
            return dimension;
        }
        // The top level counts as depth 1. A null or empty list adds nothing.
        level++;
        if( level > dimension.getHeight() )
        {
            dimension.setSize( dimension.getWidth(), level );
        }

        for( int i = 0; i < children.size(); i++ )
        {
            LabelElement child = children.get( i );
            List<LabelElement> entireChildren = child.getChildren();
            if( entireChildren == null || entireChildren.isEmpty() )
            {
                // Each leaf adds one to the width; a group adds the leaves below it.
                dimension.setSize( dimension.getWidth() + 1, dimension.getHeight() );
            }
            else
            {
                dimension = measureTree( dimension, entireChildren, level );
            }
        }

        return dimension;
    }

    /** {@inheritDoc} */
    @Override
    GridCell findCell( int x, int y )
    {
        // search cell in the child cell matrix
        LabelElement found = cellGrid[y][x];

        // only the first row of the "spanning" cell is split
        LabelElement result = null;
        // Splitting happens only in the label's first row; below it null is returned. The new span
        // runs from x to the label's right edge: a label at column 1 with span 4, split at x = 3,
        // gives span 2.
        if( y == found.getRow() )
        {
            // resolves span
            int spanLabels = found.getColumnSpan() - ( x - found.getColumn() );
            result = found.splitCell( x, y, spanLabels, found.getRowSpan() );
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    GridCell findCellRight( int x, int y )
    {
        // search cell in the child cell matrix
        LabelElement found = cellGrid[y][x];

        // only the first column of the "spanning" cell is split
        LabelElement result = null;
        // Splitting happens only in the label's first column. The new row span runs from y to the
        // label's bottom edge.
        if( x == found.getColumn() )
        {
            // resolves span
            int spanLabels = found.getRowSpan() - ( y - found.getRow() );
            result = found.splitCell( x, y, found.getColumnSpan(), spanLabels );
        }
        return result;
    }
}
