/*
 * Lays out crosstab header labels as a single line of cells. The constructor flattens the nested
 * label tree into one list, then places each label in its own column (horizontal) or row
 * (vertical) with borders and indent. It then sizes the grid from the label elements and applies
 * extras. measureColumns must run before measureRows, because measureRows reads the indents and
 * positions set there. The list passed in is rewritten in place with the flattened order, and
 * getCell later maps grid coordinates back to entries of that list by index.
 */
package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.odf.util.OdfUnits;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of the label cells. The structure is flat.
 */
class FlatLabelLayout extends HeaderLayout
{
    /**
     * Nodes of the labels.
     */
    private final List<LabelElement> labels;

    /**
     * Indent of the labels.
     */
    private final int indentStep;

    /**
     * The order of the three calls matters: positions, indents and grid size from measureColumns
     * feed the fitting in measureRows, and applyExtras runs last.
     */
    FlatLabelLayout( List<LabelElement> labels, boolean horizontal, int indentStep, GridStyle style, CrosstabLayout context )
    {
        super( horizontal, style, context );
        this.labels = labels;
        this.indentStep = indentStep;
        measureColumns();
        measureRows();
        applyExtras();
    }

    /** {@inheritDoc} */
    @Override
    GridCell getCell( int x, int y )
    {
        // find corresponding node
        GridStyle style = getStyle();
        // Step between label origins; a coordinate that is not a multiple of it lies inside a
        // label's span rather than at its start.
        int padding = style.isCentered() ? style.getColumnRepeat() : style.getRowRepeat();
        if( x > 0 )
        {
            // Only row 0 holds labels on this branch; for example, padding 2 gives label 1 at x 2,
            // while x 3 returns null.
            if( y != 0 || x < 0 || x >= getColumnCount() * padding || x % padding != 0 )
            {
                return null;
            }
            return labels.get( x / padding );
        }
        else if( x == 0 )
        {
            // Column 0 serves both the vertical stack and the first horizontal label at (0,0); for
            // example, y 4 with padding 2 gives label 2.
            if( y < 0 || y >= getRowCount() * padding || y % padding != 0 )
            {
                return null;
            }
            return labels.get( y / padding );
        }
        // A negative x has no label.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    GridCell getCellRight( int x, int y )
    {
        // Right-edge lookup uses the same origin-only mapping as getCell.
        return getCell( x, y );
    }

    /** {@inheritDoc} */
    @Override
    void measureColumns()
    {
        GridStyle styles = getStyle();
        int borderDimension = styles.getPadding();
        // With no labels or a non-positive padding, nothing is allocated; measureRows returns
        // early on the same test.
        if( labels == null || labels.isEmpty() || borderDimension <= 0 )
        {
            return;
        }
        // Flattening comes first so that count below is the number of flattened entries, not the
        // number of top-level nodes.
        flattenLabels( labels );

        int count = labels.size();
        if( count > 0 )
        {
            if( isHorizontal() )
            {
                allocateColumns( count );
                allocateRows( 1 );
            }
            else
            {
                allocateColumns( 1 );
                allocateRows( count );
            }
        }

        GridLineFormat top = styles.getTopBorder();
        GridLineFormat bottom = styles.getBottomBorder();
        GridLineFormat left = styles.getLeftBorder();
        GridLineFormat right = styles.getRightBorder();
        GridLineFormat outerStart = styles.getOuterStartBorder();
        GridLineFormat outerEnd = styles.getOuterEndBorder();

        boolean fillEmpty = isFillEmpty();
        int anchor = getAnchor();
        boolean horizontal = isHorizontal();
        boolean centered = styles.isCentered();

        for( int i = 0; i < count; i++ )
        {
            LabelElement label = labels.get( i );
            label.setGrid( this );
            // Each label is oriented across the layout direction, so a horizontal line of labels
            // holds vertically set elements.
            label.setHorizontal( !horizontal );
            // For example, indentStep 10 and level 2 give an indent of 20.
            label.setIndent( indentStep * label.getLevel() );
            if( fillEmpty )
            {
                // When empty cells are filled, the label's span value is combined with the layout
                // anchor through OdfUnits.blendColors.
                label.setSpan( OdfUnits.blendColors( anchor, label.getSpan() ) );
            }
            int x = 0;
            int y = 0;
            int w = 1;
            int h = 1;
            if( horizontal )
            {
                x = i;
                // Centered horizontal labels each cover padding columns; for example, padding 3
                // puts label 2 at column 6 with width 3.
                if( centered )
                {
                    x *= borderDimension;
                    w = borderDimension;
                }
                label.setTopBorder( top );
                label.setBottomBorder( bottom );
                // Only the first and last labels take the left and right borders; inner joins use
                // the outer-start line on both sides.
                if( i == 0 )
                {
                    label.setLeftBorder( left );
                }
                else
                {
                    label.setLeftBorder( outerStart );
                }
                if( i == count - 1 )
                {
                    label.setRightBorder( right );
                }
                else
                {
                    label.setRightBorder( outerStart );
                }
            }
            else
            {
                y = i;
                // When not centered, vertical labels stretch over padding rows; for example,
                // padding 2 puts label 3 at row 6 with height 2.
                if( !centered )
                {
                    y *= borderDimension;
                    h = borderDimension;
                }
                label.setLeftBorder( left );
                label.setRightBorder( right );
                // Only the first and last stacked labels take the top and bottom borders; inner
                // joins use the outer-end line.
                if( i == 0 )
                {
                    label.setTopBorder( top );
                }
                else
                {
                    label.setTopBorder( outerEnd );
                }
                if( i == count - 1 )
                {
                    label.setBottomBorder( bottom );
                }
                else
                {
                    label.setBottomBorder( outerEnd );
                }
            }
            label.setColumn( x );
            label.setRow( y );
            label.setColumnSpan( w );
            label.setRowSpan( h );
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

        int size = labels.size();
        for( int i = 0; i < size; i++ )
        {
            LabelElement child = labels.get( i );
            if( isHorizontal() )
            {
                // Fits the label to its own column i and the single row 0.
                fitRowTop( child, 0 );
                fitColumnLeft( child, i );
                fitRowBottom( child, 0 );
                fitColumnRight( child, i );
                // The column extra takes the element width, and the row extra takes the indent
                // plus the element height, because these elements are set vertically and
                // LabelElement then adds the indent to the top inset.
                int h = child.getElementWidth();
                int w = child.getIndent() + child.getElementHeight();
                raiseColumnExtra( h, i );
                raiseRowExtra( w, 0 );
            }
            else
            {
                fitRowTop( child, i );
                fitColumnLeft( child, 0 );
                fitRowBottom( child, i );
                fitColumnRight( child, 0 );
                // When stacked vertically, the indent widens column 0 and each element height
                // raises its own row i.
                int w = child.getIndent() + child.getElementWidth();
                int h = child.getElementHeight();
                raiseColumnExtra( w, 0 );
                raiseRowExtra( h, i );
            }

        }
    }

    /**
     * Converts the nested labels.
     *
     * @param nodes
     *            labels.
     */
    private void flattenLabels( List<LabelElement> nodes )
    {
        // Collecting into a fresh list keeps the input unchanged while the recursion walks it.
        ArrayList<LabelElement> flattenedLabels = new ArrayList<LabelElement>();
        flattenInto( flattenedLabels, nodes, 0, null );

        // Exchange sequence
        nodes.clear();
        // Callers holding the same list see the flattened order afterwards.
        nodes.addAll( flattenedLabels );
    }

    /**
     * Converts the structure of labels.
     *
     * @param result the flat list to fill
     * @param children the labels of the current level
     * @param level the current level
     * @param base the parent label or null
     */
    private void flattenInto( List<LabelElement> result, List<LabelElement> children, int level, LabelElement base )
    {
        // Check for spanning elements in the current list
        if( level == 0 )
        {
            // If any top-level label is spanning, all levels shift down by one, so a spanning
            // label can sit at level - 1 without going negative.
            for( int i = children.size() - 1; i >= 0; --i )
            {
                if( children.get( i ).isSpanning() )
                {
                    // Spanning element exists, increase the level
                    ++level;
                    break;
                }
            }
        }

        // Process labels in list
        for( int i = 0; i < children.size(); ++i )
        {
            LabelElement labelElement = children.get( i );
            List<LabelElement> haveChildren = labelElement.getChildren();
            if( haveChildren != null && !haveChildren.isEmpty() )
            {
                // Recursive call
                flattenInto( result, haveChildren, level + 1, labelElement );
            }
            else
            {
                // A spanning leaf under a parent is replaced by that parent, one level up and with
                // the leaf's height; for example, a parent at level 1 with a spanning child at
                // level 2 is added at level 1.
                if( labelElement.isSpanning() && base != null )
                {
                    // Adjust dimensions of base element
                    // Keep height of current spanning element
                    result.add( base );
                    base.setLevel( level - 1 );
                    base.setElementHeight( labelElement.getElementHeight() );
                }
                else
                {
                    result.add( labelElement );
                    if( labelElement.isSpanning() && base == null )
                    {
                        // A top-level spanning leaf goes to level - 1, which is 0 after the shift
                        // above.
                        labelElement.setLevel( level - 1 );
                    }
                    else
                    {
                        labelElement.setLevel( level );
                    }
                }
            }
        }
    }

    /**
     * @return the indentStep
     */
    int getIndentStep()
    {
        return indentStep;
    }

    /** {@inheritDoc} */
    @Override
    GridCell findCell( int x, int y )
    {
        // Flat labels offer no split cells, so callers always get null here and in findCellRight.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    GridCell findCellRight( int x, int y )
    {
        return null;
    }
}
