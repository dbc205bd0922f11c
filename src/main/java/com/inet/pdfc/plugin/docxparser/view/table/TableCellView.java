/*
 * Lays out one slice of a table cell's content, between an optional start break and end break, and
 * keeps the resulting positioned views so the table can place and draw them. The constructor runs
 * PageBuilder.layoutRange with a page as wide as the cell and of unlimited height, keeps only the
 * first resulting page, and derives a base height from the content bottom plus the cell insets and
 * the table border insets. alignVertically then applies the row height and shifts the views for
 * bottom or center alignment. setOffset moves the views to the cell's table position, and collect
 * emits the background rectangle plus the paragraph rows and nested tables for drawing.
 */
package com.inet.pdfc.plugin.docxparser.view.table;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ElementStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.table.TableCell;
import com.inet.pdfc.plugin.docxparser.layout.PageBuilder;
import com.inet.pdfc.plugin.docxparser.layout.PendingElements;
import com.inet.pdfc.plugin.docxparser.layout.LayoutBlock;
import com.inet.pdfc.plugin.docxparser.view.ContentBuffer;
import com.inet.pdfc.plugin.docxparser.view.DefaultRenderContext;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.Positioned;
import com.inet.pdfc.plugin.docxparser.view.RenderContext;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;
import com.inet.pdfc.plugin.docxparser.view.paragraph.ParagraphView;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * View for a table cell The cell is similar to a page, it contains elements and {@link BreakDrawer}s.
 */
public class TableCellView implements LayoutBlock
{

    /**
     * Views from the first layout page, moved in place by setOffset and alignVertically and handed
     * out live by getViews.
     */
    private List<Positioned> views = new ArrayList<>();

    private TableCell cell;

    private double x;

    private double y;

    /**
     * Row height set by alignVertically; zero until then, so getHeight falls back to baseHeight.
     */
    private double height;

    /**
     * Border insets from the table grid, added on top of the cell's own insets.
     */
    private Insets padding;

    /**
     * Bottom of the laid-out content from the first page; alignVertically uses it to compute the
     * shift.
     */
    private double contentHeight = 0;

    /**
     * Created only when the layout leaves pending elements; stays null otherwise.
     */
    private ContentBuffer overlay;

    private double baseHeight;

    /**
     * Null means the slice starts at the beginning of the cell content and, for toBreak, runs to
     * its end.
     */
    private CellBreak fromBreak;

    private CellBreak toBreak;

    /**
     * Create a table cell view. Uses the layout engine to render the portion of the cell content as configured by the
     * parameters.
     *
     * @param cell the cell to layout, not null
     * @param fromBreak start break
     * @param toBreak end break
     * @param borders the border settings from the table
     * @param pageContext context for width ranges
     */
    public TableCellView( TableCell cell, CellBreak fromBreak, CellBreak toBreak, TableGridBorders.CellInsets borders,
                          RenderContext pageContext )
    {
        this.cell = cell;
        this.fromBreak = fromBreak;
        this.toBreak = toBreak;
        this.padding = borders.toInsets();

        List<DocumentElement> list = cell.getElements();

        // The layout width is the value from cell.getHeight(), the same value getWidth reports.
        int cellWidth = cell.getHeight();
        // Cloned so that adding the border padding does not change the cell's own Insets object;
        // for example cell top 5 plus border top 2 gives 7. Bottom padding is not added here but
        // in baseHeight.
        Insets intents = (Insets)cell.getInsets().clone();
        intents.top += padding.top;
        intents.right += padding.right;
        intents.left += padding.left;
        // An unbounded page height keeps the content on one page; a second page is only logged.
        final PageProperties columnProps = new PageProperties( cellWidth, Integer.MAX_VALUE, intents );
        List<PageLayout> layoutResult = PageBuilder.layoutRange( list, fromBreak, toBreak,
                                                                          new DefaultRenderContext(
                                                                                  pageContext.getDocument(),
                                                                                  columnProps, pageContext,
                                                                                  RenderContext.RenderScope.tableCell,
                                                                                  pageContext.nextElementId() ),
                                                                          true );
        if( layoutResult.size() > 1 )
        {
            DocXParserPlugin.LOGGER.error( "Cannot split content to pages inside a table cell!" );
        }
        // Only index 0 does work; later pages are dropped after the debug note.
        for( int i = 0; i < layoutResult.size(); i++ )
        {
            PageLayout layout = layoutResult.get( i );
            if( i == 0 )
            {
                this.contentHeight = layout.getContentBottom();
                this.views.addAll( layout.getElements() );
                PendingElements layoutState = layout.getLayoutState();
                if( layoutState.hasElements() )
                {
                    this.overlay = new ContentBuffer();
                    layoutState.applyTo( overlay );
                }
                if( layoutResult.size() > 1 )
                {
                    if( DocXParserPlugin.LOGGER.isDebug() )
                    {
                        DocXParserPlugin.LOGGER.debug( "The table cell '" + cell
                            + "' contains elements that cause a content/page break. Showing only the first part." );
                    }
                }
            }
        }


        // This local shadows the field: it is the cell's own insets, while this.padding holds the
        // table border insets.
        Insets padding = cell.getInsets();
        // The grid span serves as a minimum height only when the view covers the whole cell.
        // Example: content 40, cell insets 5 and 5, borders 1 and 1 give 52, and the larger of
        // that and the span is kept.
        int gridSpan = fromBreak == null && toBreak == null ? cell.getGridSpan() : 0;
        this.baseHeight = Math.max(
                contentHeight + padding.top + padding.bottom + this.padding.top + this.padding.bottom,
                gridSpan );

        // The indices are discarded; these calls only log a warning when a break element has no
        // view, and any runtime exception is logged at debug level so construction still finishes.
        try
        {
            if( toBreak != null )
            {
                findViewIndex( toBreak.getElement() );
            }
            if( fromBreak != null )
            {
                findViewIndex( fromBreak.getElement() );
            }
        }
        catch( RuntimeException e )
        {
            DocXParserPlugin.LOGGER.debug( e );
        }
    }

    /**
     * Create an empty table cell view.
     *
     * @param cell the cell to layout, not null
     * @param borders the border settings from the table
     */
    public TableCellView( TableCell cell, TableGridBorders.CellInsets borders )
    {
        this.cell = cell;
        this.padding = borders.toInsets();

        Insets padding = cell.getInsets();
        // An empty cell is as tall as its insets or its grid span, whichever is larger, plus the
        // borders; insets 3 and 3, span 2, borders 1 and 1 give 8.
        this.baseHeight = Math.max( padding.top + padding.bottom, cell.getGridSpan() ) + this.padding.top
            + this.padding.bottom;
    }

    /**
     * @return the height of the cell.
     */
    @Override
    public double getHeight()
    {
        return Math.max( height, baseHeight );
    }

    /**
     * Collect the drawer for the background and the child elements.
     *
     * @param drawables the list to add to
     */
    @Override
    public void collect( List<PositionedElement> drawables )
    {
        // collect walks every view, without the break-based range that setOffset and
        // alignVertically use.
        int start = 0;
        int end = views.size() - 1;

        Rectangle2D bounds = getBounds();
        // The background fill is added before any content drawables and only when the style has a
        // color.
        if( cell.getStyle().getColor() != null )
        {
            drawables.add( BorderDrawer.rectangleElement( bounds, cell.getStyle().getColor() ));
        }

        for( int i = start; i <= end; i++ )
        {
            LayoutBlock lineView = views.get( i );
            // Paragraphs contribute each of their rows separately; nested tables are added whole,
            // and other view types are not collected.
            if( lineView instanceof ParagraphView )
            {
                ParagraphView pv = (ParagraphView)lineView;
                for( int p = 0, rows = pv.getRowCount(); p < rows; p++ )
                {
                    pv.getRow( p ).collect( drawables );
                }
            }
            if( lineView instanceof TableLayout  )
            {
                drawables.add( (TableLayout)lineView );
            }
        }
    }

    /**
     * Matches by identity against each view's block and returns the first hit; when none matches
     * it warns and returns 0.
     */
    private int findViewIndex( DocumentElement toElement )
    {
        for( int i = 0; i < views.size(); i++ )
        {
            Positioned view = views.get( i );
            if( view.getBlock() == toElement )
            {
                return i;
            }
        }
        DocXParserPlugin.LOGGER.warn( "Break Consistency error in table cell '" + cell
            + "', unable to find view for child element '" + toElement + "'" );
        return 0;
    }

    /**
     * Views from 0 to end are moved. With five views, toBreak at index 3 and fromBreak at index 1,
     * end is 3 minus 1, so views 0 to 2 move.
     */
    public void setOffset( double x, double y )
    {
        int start = 0;
        int end = views.size() - 1;

        if( toBreak != null )
        {
            end = findViewIndex( toBreak.getElement() );
        }
        if( fromBreak != null )
        {
            end -= findViewIndex( fromBreak.getElement() );
        }

        // The move is the difference from the stored position, so the first call from 0,0 moves by
        // the full amount and later calls move only by the change.
        double offsetX = x - this.x;
        double offsetY = y - this.y;
        this.x = x;
        this.y = y;
        // x and y are updated before this return, so the bounds of an empty cell still follow the
        // new position.
        if( views.size() == 0 )
        {
            return;
        }
        for( int i = start; i <= end; i++ )
        {
            LayoutBlock lineView = views.get( i );
            if( lineView instanceof PositionedElement )
            {
                ( (PositionedElement)lineView ).move( offsetX, offsetY );
            }
            else
            {
                // should never happen
                DocXParserPlugin.LOGGER.error( lineView.getClass().getName() );
            }
        }
    }

    /**
     * Rectangle at the current offset with the cell width and the effective height; collect uses
     * it for the background.
     */
    private Rectangle2D getBounds()
    {
        double height = getHeight();
        double width = getWidth();
        double x2 = x;
        double y2 = y;
        return new Rectangle2D.Double( x2, y2, width, height );
    }

    /**
     * @return the x
     */
    public double getX()
    {
        return x;
    }

    /**
     * @return the y
     */
    public double getY()
    {
        return y;
    }

    /**
     * @return the width
     */
    public double getWidth()
    {
        return cell.getHeight();
    }

    /**
     * The number of columns in the table grid that the cell spans.
     *
     * @return the columnSpan
     */
    public int getColumnSpan()
    {
        // The spanned columns are counted from the initial to the current x position; initial 2
        // and position 4 give 3.
        return cell.getPositionX() - cell.getInitialX() + 1;
    }

    /**
     * @return the rowSpan
     */
    public int getRowSpan()
    {
        // Row span is computed the same way from the y positions.
        return cell.getPositionY() - cell.getInitialY() + 1;
    }

    /**
     * Layout the cell with the expected parameters.
     *
     * @param rowHeight the minimum height of the cell (for row span &gt; 1)
     */
    public void alignVertically( double rowHeight )
    {
        this.height = rowHeight;
        ElementStyle style = cell.getStyle();
        Insets padding2 = cell.getInsets();
        // Top alignment keeps dy at 0. Bottom: height 100, content 40, bottom insets 5 and 1 give
        // 54. Center: (100 - 40 - 6 - 6) / 2 + 6 gives 30.
        double dy = 0;
        if( STVerticalJc.BOTTOM == style.getVerticalAlign() )
        {
            dy = getHeight() - contentHeight - padding2.bottom - this.padding.bottom;
        }
        else if( STVerticalJc.CENTER == style.getVerticalAlign() )
        {
            dy = ( getHeight() - contentHeight - padding2.top - this.padding.top - padding2.bottom - this.padding.bottom )
                / 2.0 + padding2.top + this.padding.top;
        }
        // else STVerticalJc.TOP or default
        int start = 0;
        // The view range follows the same break rule as setOffset.
        int end = views.size() - 1;

        if( toBreak != null )
        {
            end = findViewIndex( toBreak.getElement() );
        }
        if( fromBreak != null )
        {
            end -= findViewIndex( fromBreak.getElement() );
        }
        if( views.size() == 0 )
        {
            return;
        }
        // dy is applied as a delta, as in setOffset, so each call shifts the views again.
        for( int i = start; i <= end; i++ )
        {
            LayoutBlock lineView = views.get( i );
            if( lineView instanceof PositionedElement )
            {
                ( (PositionedElement)lineView ).move( 0, dy );
            }
            else
            {
                // should never happen
                DocXParserPlugin.LOGGER.error( lineView.getClass().getName() );
            }
        }
    }

    /**
     * Get the view objects for content.
     *
     * @return the views.
     */
    public List<Positioned> getViews()
    {
        // The live list is returned, so callers see and share later moves.
        return views;
    }
}
