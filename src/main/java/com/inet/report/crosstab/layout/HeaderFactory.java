package com.inet.report.crosstab.layout;

import com.inet.report.GridLineFormat;
import com.inet.report.ReportHelper;

import java.util.List;

/**
 * Creates the header layouts of a crosstab.
 */
class HeaderFactory
{
    /**
     * Creates a header label layout.
     *
     * @param headers the header labels
     * @param top <code>true</code> to create a top header layout,
     * <code>false</code> to create a left header layout
     * @param count the number of columns for a top header or of rows for a left header
     * @param spec the table specification, used to keep or hide header labels,
     * not <code>null</code>
     * @param context the crosstab layout
     * @param transposeHeader passed to the header style
     * @return the header
     */
    static HeaderLayout createHeader( List<LabelElement> headers, boolean top, int count, TableSettings spec, CrosstabLayout context, boolean transposeHeader )
    {
        // Margins are taken only in fit-to-page mode; otherwise both stay 0.
        boolean fitToPage = false;
        int topMargin = 0;
        int leftmargin = 0;
        if( spec.isFitToPage() )
        {
            fitToPage = true;
            topMargin = spec.getTopMargin();
            leftmargin = spec.getLeftMargin();
        }

        GridLineFormat ltLine = null;
        GridLineFormat rtLine = null;
        GridLineFormat lbLine = null;
        GridLineFormat rbLine = null;
        GridLineFormat lLine = null;
        GridLineFormat rLine = null;
        // Without a grid all six lines stay null. A top header reads border styles 6 to 11 and a
        // left header reads 0 to 5, so the array needs at least 12 entries for a top header.
        if( spec.isShowGrid() )
        {
            GridLineFormat[] gridStyle2 = spec.getBorderStyles();
            if( top )
            {
                lLine = gridStyle2[10];
                rLine = gridStyle2[11];
                lbLine = gridStyle2[8];
                rbLine = gridStyle2[9];
                ltLine = gridStyle2[6];
                rtLine = gridStyle2[7];
            }
            else
            {
                lLine = gridStyle2[4];
                rLine = gridStyle2[5];
                lbLine = gridStyle2[2];
                rbLine = gridStyle2[3];
                ltLine = gridStyle2[0];
                rtLine = gridStyle2[1];
            }
        }

        // A top header has count columns and one row, and a left header has count rows and one
        // column.
        int cols = 1;
        int rows = 1;
        boolean hide = false;
        int maxDepth = 0;
        if( top )
        {
            cols = count;
            // For a top header, isHidden chooses the flat layout with getMaxDepth. For a left
            // header, isVisible chooses it with getIndentLevel. Otherwise the nested layout is
            // used and maxDepth stays 0.
            if( spec.isHidden() )
            {
                hide = true;
                maxDepth = spec.getMaxDepth();
            }
        }
        else
        {
            rows = count;
            if( spec.isVisible() )
            {
                hide = true;
                maxDepth = spec.getIndentLevel();
            }
        }

        GridStyle style = new GridStyle( cols, rows, count, spec.isTransposed(), lLine, rLine, lbLine, rbLine, ltLine, rtLine, fitToPage, topMargin, leftmargin, transposeHeader );
        HeaderLayout result;
        if( hide )
        {
            result = new FlatLabelLayout( headers, top, maxDepth, style, context );
        }
        else
        {
            result = new NestedLabelLayout( headers, top, style, context );
        }
        // The debug label combines layout kind and side, for example "PlainHeaderTop".
        if( ReportHelper.isDebug() )
        {
            String prefix = null;
            String label;
            if( hide )
            {
                prefix = "PlainHeader";
            }
            else
            {
                prefix = "HierarchicalHeader";
            }
            if( top )
            {
                label = prefix + "Top";
            }
            else
            {
                label = prefix + "Left";
            }
            result.print( label, ReportHelper.getLogStream() );
        }
        return result;
    }
}
