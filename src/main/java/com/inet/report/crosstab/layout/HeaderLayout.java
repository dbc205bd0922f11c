package com.inet.report.crosstab.layout;

import java.awt.Insets;

/**
 * A header layout is a group of LabelElement components. The labels are
 * positioned and sized in a grid.
 *
 * @see NestedLabelLayout
 */
abstract class HeaderLayout extends LayoutGrid
{
    private final boolean horizontal;

    /**
     * Creates a new HeaderLayout.
     *
     * @param horizontal <code>true</code> for horizontal header groups
     * @param style the holder for all header style related settings
     * @param context the crosstab layout
     */
    HeaderLayout( boolean horizontal, GridStyle style, CrosstabLayout context )
    {
        super( style, context );
        this.horizontal = horizontal;
    }

    /**
     * A horizontal centered header divides xzero by padding, and a vertical header that is not
     * centered divides yzero. Padding must be non-zero in those cases, and integer division
     * truncates, so 7 / 2 gives 3.
     */
    @Override
    Insets computeInsets( int xzero, int yzero )
    {
        boolean centered = getStyle().isCentered();
        int padding = getStyle().getPadding();

        if( isHorizontal() && centered )
        {
            xzero /= padding;
        }
        if( !isHorizontal() && !centered )
        {
            yzero /= padding;
        }

        int top = getRowTopSize( yzero );
        int left = getColumnLeftSize( xzero );
        int bottom = getRowBottomSize( yzero );
        int right = getColumnRightSize( xzero );
        return new Insets( top, left, bottom, right );
    }

    /**
     * When centered, the start is scaled down by padding before the search and the result is
     * scaled back up. For example, padding 2, xzero 6, search from 3, split index 5 returns 10.
     */
    int columnExtent( int xzero, int maxWidth, int col1, int col2 )
    {
        GridStyle style = getStyle();
        int padding = style.getPadding();
        boolean centered = style.isCentered();
        if( centered )
        {
            xzero /= padding;
        }

        int xend = GridArrays.findSplitIndex( getColumnWidths(), xzero, maxWidth, style.getLeftBorderWidth(), style.getOuterStartBorderWidth(), style.getRightBorderWidth(), col1, col2 );
        if( centered )
        {
            xend *= padding;
        }

        return xend;
    }

    /**
     * Mirrors columnExtent, but the scaling by padding applies when the style is not centered.
     */
    int rowExtent( int yzero, int maxHeight, int row1, int row2 )
    {
        GridStyle style = getStyle();
        int padding = style.getPadding();
        boolean centered = style.isCentered();

        if( !centered )
        {
            yzero /= padding;
        }

        int yend = GridArrays.findSplitIndex( getRowHeights(), yzero, maxHeight, style.getTopBorderWidth(), style.getOuterEndBorderWidth(), style.getBottomBorderWidth(), row1, row2 );
        if( !centered )
        {
            yend *= padding;
        }
        return yend;
    }

    boolean isHorizontal()
    {
        return horizontal;
    }
}
