package com.inet.report.crosstab.layout;

import com.inet.report.CrossTab;
import com.inet.report.ElementAccessor;
import com.inet.report.GroupedDataSource;
import com.inet.report.ReportContainer;
import com.inet.report.ReportContext2;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.crosstab.CrosstabBuilder;
import com.inet.report.font2.TextWidths;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.render.session.RenderSession;
import com.inet.report.render.session.RenderSessionContext;
import com.inet.report.error.ErrorCode;

/**
 * Splits a {@link CrossTab} into multiple pages.
 */
public class CrosstabPager {

    /**
     * Splits a {@link CrossTab} into multiple pages.
     * 
     * @param formula
     *            The display cell of the CrossTab.
     * @param heightLeft
     *            The height left on the layout canvas
     * @param context
     *            The context for rendering
     * @param factory
     *            The factory to create {@link TableBuilder}s
     * @param spec
     *            The specification of the cells
     * @return The height processed. This is used to reduce the the layout canvas.
     * @throws ReportException2
     *             thrown by rendering
     */
    public int layoutPages( DisplayCell formula, int heightLeft, ReportContext2 context, TableBuilderFactory factory,
            GridSpec spec ) throws ReportException2 {
        int result = 0;
        CrossTab crosstab = formula.getCell();
        RenderSession session = RenderSessionContext.current();
        GroupedDataSource dataSource = session.getDataSource( context );
        // The current row of the sort info and the data source are restored in the finally block, because
        // building the crosstab can change them.
        int level = dataSource.getSortInfo().getCurrentRow();
        // the cells move their elements into the grid while they draw them: the layout of the crosstab's design must
        // not follow and move them back (the text and HTML renderers leave it off the same way)
        ReportElementUtils.setPanelEnabled( crosstab, false );
        try {
            CrosstabBuilder builder = formula.getRenderer();
            session.setBuilder( builder );
            // load the Crosstab, if it has not yet been loaded
            TableBuilder builder2 = formula.getValueHolder();
            boolean initalDraw = false;
            // The builder is kept in the display cell across calls and pages. It is created once
            // and cleared when finished.
            if( builder2 == null ) {
                // create the table builder
                builder2 = factory.createTable( crosstab, builder.build( spec ), spec );
                initalDraw = true;
                formula.setValueHolder( builder2 );
            }

            int computedY, computedX;
            // The crosstab's own x is used on the first column page unless suppressed, or always
            // when autosized. Otherwise the right border pixels are used.
            if( builder2.isFirstColumn() && !formula.isSuppressed() || spec.isAutoSize() ) {
                computedX = crosstab.getX();
            } else {
                computedX = TextWidths.getRightBorderPixels( crosstab );
            }

            if( builder2.isFirstRow() && !formula.isPending() ) {
                computedY = crosstab.getY();
            } else {
                // On continuation pages the crosstab starts higher, and the height it gains is
                // added to heightLeft.
                computedY = TextWidths.getLeftBorderPixels( crosstab );
                heightLeft += crosstab.getY() - computedY;
            }
            boolean supportsMultipleRows = crosstab.getSettings().isAllowVerticalSplit();
            ReportContainer container = (ReportContainer)crosstab.getParent();
            int parentY = container.getY();
            if( builder2.isFirstColumn() ) {
                // The first column page stores the height and absolute y, so later column pages
                // reuse the same vertical start.
                formula.setIndex( heightLeft );
                formula.setLevel( parentY + computedY );
            } else if( !builder2.isFirstRow() || builder2.hasOverflowed() || !supportsMultipleRows ) {
                heightLeft = formula.getIndex();
                computedY = formula.getLevel() - parentY;
            }
            int top = computedY; // top of the crosstab when drawing multiple rows
            int width = ReportElementUtils.getWidth( container );

            width -= computedX;

            boolean again; // draw multiple times in the same column
            boolean rendered = false; // if anything has been drawn
            // Views are stacked in one column while vertical split is allowed and the remaining
            // height can hold another view as tall as the last one.
            do {
                // draw crosstab
                again = false;
                int hUsed = 0;
                int heightAvailable = heightLeft - TextWidths.getScaledBorderWidth( crosstab );
                int actualHeight = builder2.buildTable( computedX, computedY, width, heightAvailable );
                if( actualHeight > 0 ) {
                    rendered = true;
                    // hUsed includes the top offset. With actualHeight 200 and top 50, it is 250.
                    hUsed = actualHeight + top;
                    result += hUsed;
                }

                if( supportsMultipleRows &&
                        heightLeft - hUsed >= actualHeight &&
                        builder2.isFirstRow() &&
                        !builder2.hasWideError() &&
                        !builder2.hasHeightError()
                ) {
                    again = true;
                    heightLeft -= hUsed;
                    computedY += hUsed;
                }
            } while( again );
            // The first wide or height failure only sets a flag so the next attempt starts at the
            // border position. A second failure of the same kind throws CrosstabTooLarge.
            if( !rendered ) {
                // if nothing could be rendered, then the crosstab needs one page alone to be printed
                if( builder2.hasWideError() ) {
                    if( formula.isSuppressed() ) {
                        throw ReportExceptions.create( ErrorCode.CrosstabTooLarge );
                    }
                    formula.setSuppressed( true );
                }
                if( builder2.hasHeightError() ) {
                    if( formula.isPending() ) {
                        // if then a second page is not any better, then its not possible to print the crosstab
                        throw ReportExceptions.create( ErrorCode.CrosstabTooLarge );
                    }
                    formula.setPending( true );
                }
            }
            boolean finished = builder2.isFinished();
            // The crosstab becomes visible only once all views have been built.
            ElementAccessor.setVisible( crosstab, finished );
            if( finished ) {
                // if it is ready, the valueholder is no longer needed
                formula.setValueHolder( (TableBuilder)null );
            }
        } finally {
            session.setDataSource( dataSource );
            dataSource.getSortInfo().setCurrentRow( level );
        }
        return result;
    }
}
