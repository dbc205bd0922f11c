package com.inet.pdfc.plugin.docxparser.view;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.ElementList;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.PositionedElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.layout.PendingElements;
import com.inet.pdfc.plugin.docxparser.layout.PageBuilder;
import com.inet.pdfc.plugin.docxparser.layout.LayoutBlock;
import com.inet.pdfc.plugin.docxparser.layout.PageRect;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that holds all information for the .docx Layout algorithm.
 * <p>This includes:</p>
 * <ul>
 *   <li>the page properties (like page size, borders, etc.)</li>
 *   <li>the different document columns with their elements</li>
 *   <li>information about the current element-filling process (like column / page position etc)</li>
 *   <li>the header and footer content</li>
 * </ul>
 * <p>The layout content is drawn into a list of {@link DrawableElement}s by calling {@link #createPage(int)}.</p>
 * <p>
 * The rendering algorithm works like this:
 * <ol>
 *   <li>A set of document body elements is fed into instances of this class and stored in an underlying container structure (a list of column list)</li>
 *   <li>In a second iteration (after all element had been updated once with final positions), the document body elements are converted into {@link DrawableElement}s</li>
 * </ol>
 */
public class PageLayout implements RenderContext
{

    private DocumentContext document;

    private PageProperties props;

    /**
     * One list per column set. The last list is the active one that receives new elements.
     */
    private List<List<Column>> columns = new ArrayList<>();

    /**
     * null when the document has no content for that part on this page.
     */
    private LayoutContainer header;
    private LayoutContainer footer;

    /**
     * index for the current column, used to fill all columns as new content is added
     */
    private int columnIndex;
    private Column currentColumn;
    /**
     * the current y offset for the column addition process
     */
    private double yOffset;

    //max y position for columns within a section
    private double maxYOffset;
    //the y position for the current section
    private double sectionStartY = 0;

    /**
     * Copied, not shared, when the page is copied.
     */
    private PendingElements layoutState;

    private int sectionPageNr;

    private int documentPageNr;

    private int totalPageNr;

    /**
     * Decides in reserveSpace whether an empty column may start without shifting.
     */
    private RenderScope sectionType = RenderScope.page;

    /**
     * flag if this page should be considered as "ended" - in this case, this page may not receive another DisplayBlock
     */
    private boolean ended = false;

    /**
     * Next id to hand out; each call to nextElementId advances it.
     */
    private ElementID nextId;

    /**
     * @return true if this render-page has been marked as "ended" (meaning: there are no more elements that should be added)
     * @see #setEnded(boolean)
     */
    public boolean isEnded()
    {
        return ended;
    }

    /**
     * Set if this RenderPage instance should be considered as ended - e.g. have received all of its elements.
     * If this is the case, no DisplayBlocks should be added to this instance.
     * @param ended true if ended: elements should no longer be added to this page
     */
    public void setEnded( boolean ended )
    {
        this.ended = ended;
    }

    /**
     * Create a new RenderPage instance, based on the given RenderContext.
     * Extracts custom header/footerSection information from the pageSection instance.
     * @param context The page properties for the current process.
     */
    public PageLayout( RenderContext context )
    {
        this( context, 0 );
    }

    /**
     * Create a new RenderPage instance, based on the given RenderContext.
     * Extracts custom header/footerSection information from the pageSection instance.
     * @param context The page properties for the current process.
     */
    public PageLayout( RenderContext context, int pageNrOffset )
    {
        this.props = context.getPageProperties();
        this.document = context.getDocument();

        this.sectionPageNr = context.getInSectionPageNumber() + pageNrOffset;
        this.documentPageNr = context.getDisplayPageNumber() + pageNrOffset;
        this.totalPageNr = context.getTotalPageNumber() + pageNrOffset;
        // Consumes one id from the parent context; ids created on this page are descendants of it.
        this.nextId = context.nextElementId().getDescendant();

        this.layoutState = new PendingElements( this );

        // Must run after the page numbers and nextId are set, because header/footer selection and
        // layout read the page numbers and consume ids from this page.
        initHeaderFooter();
        // Needs props; the first column set starts at y 0.
        newColumnSet( props, 0 );
        this.sectionType = context.getScope();
    }

    /**
     * Only for internal use
     */
    private PageLayout()
    {
    }

    /**
     * Create an identical copy of this RenderPage-Instance.
     * Warning: this may leave the current RenderPage in a inconsistent state
     *
     * @return A copy of the current RenderPage
     */
    public PageLayout copy()
    {
        PageLayout copy = new PageLayout();

        copy.props = this.getPageProperties();
        copy.document = this.getDocument();
        copy.sectionPageNr = this.getInSectionPageNumber();
        copy.documentPageNr = this.getDisplayPageNumber();
        copy.totalPageNr = this.getTotalPageNumber();
        // Calling nextElementId here advances this instance's own id counter. The copy starts in a
        // descendant id space of that consumed id.
        copy.nextId = this.nextElementId().getDescendant();

        copy.layoutState = this.layoutState.copy();

        // Header and footer containers are shared with the source, not copied.
        copy.header = this.header;
        copy.footer = this.footer;

        for( List<Column> l : this.columns )
        {
            List<Column> c = new ArrayList<>();
            for( Column col : l )
            {
                Column colCopy = new Column( col.x, col.width );
                // Column lists are new, but the Positioned elements in them are shared with the
                // source.
                colCopy.elements.addAll( col.elements );
                c.add( colCopy );
            }
            copy.columns.add( c );
        }

        copy.sectionStartY = this.sectionStartY;
        copy.maxYOffset = this.maxYOffset;
        copy.yOffset = this.yOffset;

        List<Column> lastColumnSet = copy.columns.get( copy.columns.size() - 1 );

        // The source index can be one past the last column after nextColumn. It is clamped so the
        // copy always has a valid currentColumn.
        copy.columnIndex = Math.min( this.columnIndex, lastColumnSet.size() - 1 );
        copy.currentColumn = lastColumnSet.get( copy.columnIndex );

        copy.sectionType = this.sectionType;

        return copy;
    }

    @Override
    public ElementID nextElementId()
    {
        ElementID nextId = this.nextId;
        this.nextId = this.nextId.getNext();
        return nextId;
    }

    /**
     * Add layout information for a set of columns.
     * Colum properties are created based on the given page properties and there are initially empty.
     * @param props Column setup to add.
     */
    public void addColumns( PageProperties props )
    {
        // The new column set starts below the tallest column of the previous set, including the
        // trailing gap of its last element.
        this.maxYOffset = Math.max( this.maxYOffset, this.yOffset + getLastElementGap() );
        newColumnSet( props, this.maxYOffset );
    }

    private void newColumnSet( PageProperties props, double startY )
    {
        List<Column> columnList = new ArrayList<>();
        this.columns.add( columnList );

        for( int i = 0; i < props.getColumnCount(); i++ )
        {
            // Column.x holds the width and Column.width the start; reserveSpace hands them to
            // PageRect in that order.
            columnList.add( new Column( props.getColumnWidth( i ), props.getColumnStart( i ) ) );
        }

        this.columnIndex = 0;
        this.sectionStartY = startY;
        this.yOffset = this.sectionStartY;
        this.currentColumn = columnList.get( 0 );
    }

    @Override
    public DocumentContext getDocument()
    {
        return document;
    }

    private void initHeaderFooter()
    {
        // Without a document, header and footer stay null and count as empty everywhere.
        if( this.document == null )
            return;

        this.header = buildHeaderFooter( this, document, true );
        this.footer = buildHeaderFooter( this, document, false );
    }

    //TODO: get information about field types from somewhere
    //TODO: merge header/footerSection in section type change
    private static ElementList pickHeaderFooter( Map<String, ElementList> container, int displayPageNr, boolean usePageSpacific, boolean evenAndOdd, boolean showDifferentHeaderFooter )
    {
        if( container == null || container.isEmpty() )
            return null;

        // On the first page of a section with a distinct first page, only the "first" entry is
        // used, with no fallback. It may be null.
        if( usePageSpacific && showDifferentHeaderFooter )
        {
            return container.get( "first" );
        }
        if( evenAndOdd )
        {
            // Odd display pages prefer "odd" and fall back to "default". Even pages use only
            // "even".
            if( displayPageNr % 2 == 1 )
            {
                ElementList list = container.get( "odd" );
                if( list != null )
                {
                    return list;
                }
                return container.get( "default" );
            }
            return container.get( "even" );
        }
        // Without even/odd headers, "odd" is still preferred over "default".
        ElementList list = container.get( "odd" );
        if( list != null )
        {
            return list;
        }
        return container.get( "default" );
    }

    /**
     * Build a header or footer container for the current page
     * @param pageLayout The current page layout context
     * @param document The current {@link DocumentContext}
     * @param header True if the header is built, false if the footer is built
     * @return A {@link LayoutContainer} containing the header or footer content or null if not content is set
     */
    private static LayoutContainer buildHeaderFooter( PageLayout pageLayout, DocumentContext document, boolean header )
    {
        PageProperties props = pageLayout.props;
        // The last argument is true only on the first page within the section.
        ElementList data = pickHeaderFooter( document.mapHeaderFooters( header, header ? props.getHeaderReferences() : props.getFooterReferences() ), pageLayout.getDisplayPageNumber(), props.isTitlePage(), document.isEvenAndOddHeadings(), pageLayout.getInSectionPageNumber() == 1 );

        if( data == null || data.isEmpty() )
        {
            return null;
        }

        List<DocumentElement> elementList = data.getElements();
        LayoutContainer layoutContainer = new LayoutContainer();

        // TODO: Handle pageMargin and add auto-height computation
        //TODO: pageMargin challenge: header can start at pageMargin
        // - expected: header ends in margin (?) (where does header start in this case?)
        // - at header border: header content is cut in two parts then
        int headerHeight = header ? props.getHeaderMargin() : props.getTopMargin();
        int footerHeight = header ? props.getBottomMargin() : props.getFooterMargin();

        // Usable height for the header is the page minus the header margin and bottom margin. For
        // the footer it is the page minus the top margin and footer margin. Left and right margins
        // become the insets.
        int usableHeight = props.getPageHeight() - headerHeight - footerHeight;
        PageProperties pageProperties = new PageProperties( props.getPageWidth(), usableHeight, new Insets( 0, props.getLeftMargin(), 0, props.getRightMargin() ) );

        // Only the first page of the header/footer layout is used. Content laid out onto further
        // pages is dropped.
        PageLayout headerFooterLayout = (PageLayout)PageBuilder.layoutBlocks( elementList, new DefaultRenderContext( document, pageProperties, pageLayout, RenderContext.RenderScope.headerFooter, pageLayout.nextElementId() ) ).get( 0 );
        List<LayoutBlock> positionedList = (List<LayoutBlock>)(List<?>)headerFooterLayout.getElements();
        double contentHeight = headerFooterLayout.getContentBottom();
        // The header top sits at the header margin. The footer bottom sits at the footer margin
        // above the page end. Example in twips: page 15840, footer margin 720 and content 400 give
        // 14720.
        double yOffset = header ? props.getHeaderMargin() : props.getPageHeight() - props.getFooterMargin() - contentHeight;

        for( LayoutBlock layoutItem : positionedList )
        {
            if( layoutItem instanceof PositionedElement )
            {
                ((PositionedElement)layoutItem).move( 0, yOffset );
            }
            else
            {
                // e.g. LayoutContainers
                DocXParserPlugin.LOGGER.error( layoutItem.getClass().getName() );
            }
            layoutContainer.addChild( layoutItem, pageLayout );
        }

        if( header )
        {
            // Writes the rounded-up content height into the page properties shared with this page,
            // where later code can read it.
            props.setHeaderSize( (int)Math.ceil( contentHeight ) );
        }
        else
        {
            props.setFooterSize( (int)Math.ceil( contentHeight ) );
        }

        return layoutContainer;
    }

    @Override
    public PageProperties getPageProperties()
    {
        return props;
    }

    /**
     * @return true iff all columns have been filled with elements up until the end of the usable area. Using the page height, without header/footer sizes.
     */
    public boolean isPageFull()
    {
        // Full either after nextColumn has moved past the last column of the active set, or once
        // yOffset has reached the usable height.
        return this.columnIndex >= getCurrentColumns().size() || getAvailableHeight() <= this.yOffset;
    }

    private List<Column> getCurrentColumns()
    {
        return columns.get( columns.size() - 1 );
    }

    private double getHeaderHeight()
    {
        double headerHeight = 0;
        if( header != null )
        {
            headerHeight = header.getHeight();
        }
        // The header margin is added only when the header has content. The result never drops
        // below the top margin. Example: header 300 plus margin 720 is 1020, so a top margin of
        // 1440 wins.
        if( headerHeight > 0 )
        {
            headerHeight += props.getHeaderMargin();
        }

        return Math.max( props.getTopMargin(), headerHeight );
    }

    private double getFooterHeight()
    {
        double footerHeight = 0;
        if( footer != null )
        {
            footerHeight = footer.getHeight();
        }
        // Unlike the header, the footer margin is always added, even with no footer. The result is
        // at least the bottom margin.
        footerHeight += props.getFooterMargin();

        return Math.max( props.getBottomMargin(), footerHeight );
    }

    public double getAvailableHeight()
    {
        return props.getPageHeight() - getHeaderHeight() - getFooterHeight();
    }

    /**
     * Get the x position of the current column
     * @return the current column's x
     */
    public int getCurrentX()
    {
        return currentColumn.x;
    }

    public int getCurrentWidth()
    {
        return currentColumn.width;
    }

    /**
     * Switch to the next column
     * @throws IllegalStateException if the next column doesn't exist
     */
    public void nextColumn() throws IllegalStateException
    {
        this.columnIndex++;
        // maxYOffset is taken from the column being left, so this must run before currentColumn is
        // switched below.
        this.maxYOffset = Math.max( this.maxYOffset, getContentBottom() );

        int size = getCurrentColumns().size();
        // columnIndex may become equal to size, one past the last column. That state is allowed
        // and makes isPageFull return true; only going further throws.
        if( this.columnIndex > size )
        {
            throw new IllegalStateException( "Cannot switch to column index " + this.columnIndex + " since there are only " + size + " columns available" );
        }

        // When the index is one past the end, currentColumn keeps pointing at the last column.
        if( this.columnIndex < size )
        {
            currentColumn = getCurrentColumns().get( this.columnIndex );
        }

        // Each column of the set restarts at the top of the section, not at 0.
        this.yOffset = this.sectionStartY;
    }

    public double getContentBottom()
    {
        // Bottom of the current column's content, including the gap owed after its last element.
        return this.yOffset + this.getLastElementGap();
    }

    public void addElement( Positioned element )
    {
        currentColumn.elements.add( element );
        // Only the height is added here; the gap after the previous element is applied in
        // reserveSpace.
        this.yOffset += element.getHeight();
    }

    /**
     * All generated (render-ready) elements created for the given document element (and all elements after it) are removed. The current column and y offset are set accordingly.
     * @param element Remove the elements of the given element and all after them. If this is null, all elements are removed
     */
    public void rollbackTo( DocumentElement element )
    {
        // A null element clears only the active column set and resets index and offset to its
        // start.
        if( element == null )
        {
            columnIndex = 0;
            yOffset = sectionStartY;
            currentColumn = getCurrentColumns().get( 0 );
            getCurrentColumns().forEach( c -> c.elements.clear() );

            return;
        }

        Positioned deletionStart = null;

        for( Column column : getCurrentColumns() )
        {
            if( deletionStart != null )
            {
                column.elements.clear();
                continue;
            }

            boolean foundEnd = false;
            List<Positioned> forRemoval = new ArrayList<>();
            for( Positioned renderedElement : column.elements )
            {
                // Matches the first rendered element whose block is identical to the given one. It
                // and everything after it in that column are removed, and all later columns are
                // cleared. If nothing matches, nothing changes.
                if( renderedElement.getBlock() == element )
                {
                    foundEnd = true;
                    deletionStart = renderedElement;
                    columnIndex = getCurrentColumns().indexOf( column );
                    currentColumn = column;
                    // Layout resumes at the top of the first removed element.
                    yOffset = renderedElement.getBounds().getY();
                }

                if( foundEnd )
                {
                    forRemoval.add( renderedElement );
                }
            }
            column.elements.removeAll( forRemoval );
        }
    }

    /**
     * Get the size between the next element to add and the current yOffset for the current column.
     * The gap is determined by the last element in the current column. The size of the header is *not* included in the offset.
     */
    private double getLastElementGap()
    {
        // The gap is the getIndex value of the column's last element; an empty column has no gap.
        if( currentColumn.elements.size() > 0 )
        {
            Positioned lastElement = currentColumn.elements.get( currentColumn.elements.size() - 1 );
            return lastElement.getIndex();
        }

        return 0;
    }

    /**
     * Update the bounds of the current block and shift it according to the already layed-out elements.
     * Also sets the main bounds for the current block.
     */
    public PageRect reserveSpace( double estimatedHeight )
    {
        double yShift;
        //if the current column is empty, we cannot cut the element anyway
        //... unless it is the first page in a section, then we could
        if( !sectionType.isPageBreakable() || currentColumn.elements.size() > 0 || (columnIndex == 0 && getInSectionPageNumber() == 1) )
        {
            yShift = Math.max( estimatedHeight, getLastElementGap() );
        }
        else
        {
            //no shifting, if we can cut the parent element this anyway, unless it would still be the start of the column
            yShift = 0;
        }
        double contentOffset = yOffset + yShift;
        // This local shadows the field and is page-absolute because it adds the header height.
        // Example: header height 1440, yOffset 3000 and shift 200 give a top of 4640.
        double yOffset = getHeaderHeight() + contentOffset;
        // Computed from the field before it is advanced on the next line. Example: available
        // 12000, yOffset 3000 and shift 200 leave 8800.
        double availableHeight = getAvailableHeight() - this.yOffset - yShift;

        this.yOffset += yShift;
        if( currentColumn.elements.size() > 0 )
        {
            return new PageRect( getCurrentWidth(), yOffset, getCurrentX(), availableHeight );
        }
        else
        {
            // Only for an empty column is the rectangle told whether it is the first column of the
            // set.
            return new PageRect( getCurrentWidth(), yOffset, getCurrentX(), availableHeight, columnIndex == 0 );
        }
    }

    /**
     * Container holding information about the current column.
     * This only contains layoutItems. Completely rendered elements (except for header/footer and background elements) are only created in post-processing
     */
    private class Column
    {
        /**
         * The result of the layout-iteration: Positioned element tree.
         */
        private List<Positioned> elements = new ArrayList<>();
        //current x position for the colum (static)
        private int x;

        //current width for the column (static)
        private int width;

        /**
         * Position and width stay fixed for the column's lifetime.
         */
        public Column( int x, int width )
        {
            this.x = x;
            this.width = width;
        }
    }

    @Override
    public int getDisplayPageNumber()
    {
        return this.documentPageNr;
    }

    @Override
    public int getInSectionPageNumber()
    {
        return this.sectionPageNr;
    }

    @Override
    public int getTotalPageNumber()
    {
        return this.totalPageNr;
    }

    /**
     * Create a {@link RenderedPage}, containing all elements for the given document page as layed-out {@link DrawableElement}s.
     * Each positioned element in this page is now converted to its render-ready representation.
     * This is now a list of simple content elements (text, image, ...): Flat hierarchy. Mainly because the related
     * content exporters require the elements to be sorted in order of painting. This sorting is done by the {@link DrawableLayers}.
     * <p>
     * Positions set for the individual elements are used in post-processing only.
     * @param documentPageNr The current document page (in the pageSection).
     * @return A RenderedPage instance, containing all elements that should be rendered for the current page (in order of painting op).
     */
    public RenderedPage createPage( int documentPageNr )
    {
        // Layout values are in twips; the page itself is sized in points.
        RenderedPage renderedPage = new RenderedPage( documentPageNr, (float)DocxConversionUtils.twipsToPoints( props.getPageWidth() ), (float)DocxConversionUtils.twipsToPoints( props.getPageHeight() ), 0 );
        List<DrawableElement> elementList = (List<DrawableElement>)(List<?>)renderedPage.getElementList().getList();

        DrawableLayers layers = new DrawableLayers();

        Color fillColor = document.getBackground();
        // The background is drawn only for a non-white document background.
        if( !Color.WHITE.equals( fillColor ) )
        {
            //TODO: this should be a rectangle shape drawable element...
            BorderDrawer.rectangleElement( new Rectangle2D.Double( 0, 0, props.getPageWidth(), props.getPageHeight() ), document.getBackground() ).paint( layers, new AffineTransform(), this, -1 );
        }

        //Add borders...
        props.drawBorders( layers, this );

        List<PositionedElement> forLayout = new ArrayList<>();
        // Body content of all column sets is collected here but painted after header and footer,
        // below.
        columns.forEach( list -> list.forEach( column -> column.elements.forEach( h -> h.collect( forLayout ) ) ) );

        if( header != null && !header.isEmpty() )
        {
            List<PositionedElement> headerElementList = new ArrayList<>();
            header.collect( headerElementList );

            DrawableLayers headerLayers = new DrawableLayers();
            headerElementList.forEach( (h) -> h.paint( headerLayers, new AffineTransform(), this, -1 ) );
            //in the main document block list, we want to be able to add all document element types as child-elements ...
            StructureElement headerElement = new StructureElement( ElementType.Header, new Rectangle2D.Double( 0, 0, DocxConversionUtils.twipsToPoints( getPageProperties().getPageWidth() ), DocxConversionUtils
                .twipsToPoints( getPageProperties().getHeaderMargin() ) ), headerLayers.getSortedElements(), getTotalPageNumber(), nextElementId() );
            elementList.add( headerElement );
        }
        if( footer != null && !footer.isEmpty() )
        {
            List<PositionedElement> footerElementList = new ArrayList<>();
            footer.collect( footerElementList );

            DrawableLayers footerLayers = new DrawableLayers();
            footerElementList.forEach( (h) -> h.paint( footerLayers, new AffineTransform(), this, -1 ) );
            // The footer structure spans the page width and the footer margin, ending at the page
            // bottom.
            StructureElement footerElement = new StructureElement( ElementType.Footer, new Rectangle2D.Double( 0, DocxConversionUtils.twipsToPoints( getPageProperties().getPageHeight() - getPageProperties().getFooterMargin() ),
                DocxConversionUtils.twipsToPoints( getPageProperties().getPageWidth() ), DocxConversionUtils.twipsToPoints( getPageProperties().getFooterMargin() ) ), footerLayers.getSortedElements(), getTotalPageNumber(), nextElementId() );
            elementList.add( footerElement );
        }

        forLayout.forEach( (h) -> h.paint( layers, new AffineTransform(), this, -1 ) );

        //TODO: set element indices when generating the DrawableElements?
        elementList.addAll( layers.getSortedElements() );

        // Runs last so header, footer and body elements, including nested children, all get this
        // page index.
        assignPageIndex( elementList, documentPageNr );
        return renderedPage;
    }

    /**
     * DrawableElements are created with an invalid pageIndex in mind (-1) since we don't know the current pageIndex in their scope the moment their are generated for a DisplayBlock.
     * This causes problems in a later step if we're only dealing with a single page and don't have a correct pageIndex.
     * Also, indices inside groups should relate to the group (corresponding to the {@link DrawableElement#getIndex()}), which also have to be calculated for each DrawableElement before we know the pageIndex.
     * They should now relate to the page (so they are currently based on an arbitrary border, which is valid after rearranging the structure afterwards).
     * @param elements Drawable elements
     * @param pageIndex The current page index
     */
    private void assignPageIndex( List<DrawableElement> elements, int pageIndex )
    {
        for( DrawableElement element : elements )
        {
            element.setPageIndex( pageIndex );

            if( element instanceof StructureElement )
            {
                //possible todo: currently, we set the page-index of the group to the current page
                //in theory: this can affect multiple pages (due to gaps)
                assignPageIndex( ((StructureElement)element).getChildren(), pageIndex );
            }
        }
    }

    /**
     * A completed RenderPage instance. Contains only the ordered list of elements to paint on this page.
     */
    public class RenderedPage extends Page
    {
        public RenderedPage( int index, float width, float height, int flags )
        {
            super( index, width, height, flags );
        }

        @Override
        public BufferedImage getImage( int width, int height, Rectangle2D clip, boolean drawbg, boolean wait )
        {
            BufferedImage bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D graphics = (Graphics2D)bufferedImage.getGraphics();

            renderPage( graphics, new Rectangle( width, height ) );
            return bufferedImage;
        }

        @Override
        public void renderPage( Graphics2D graphicsOutput, final Rectangle2D imgBounds )
        {
            // The white fill and debug bounds use image pixels. Everything after the scale call
            // uses page units.
            graphicsOutput.setColor( Color.WHITE );
            double scaleFactorX = imgBounds.getWidth() / this.getWidth();
            double scaleFactorY = imgBounds.getHeight() / this.getHeight();

            graphicsOutput.fillRect( 0, 0, (int)imgBounds.getWidth(), (int)imgBounds.getHeight() );
            graphicsOutput.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            graphicsOutput.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );

            drawDebugBounds( graphicsOutput, imgBounds, scaleFactorX, scaleFactorY );
            graphicsOutput.scale( scaleFactorX, scaleFactorY );

            for( DrawableElement renderElement : this.getElementList().getList() )
            {
                if( renderElement instanceof StructureElement )
                {
                    // Top-level structures are unpacked one level here. Deeper structures go
                    // through drawStructure.
                    for( DrawableElement e : ((StructureElement)renderElement).getChildren() )
                    {
                        drawElement( graphicsOutput, e );
                    }
                }
                else
                {
                    drawElement( graphicsOutput, renderElement );
                }
            }
        }

        public void drawElement( Graphics2D g2, DrawableElement element )
        {
            if( element instanceof TextElement )
            {
                drawText( g2, (TextElement)element );
            }
            else if( element instanceof ShapeElement )
            {
                drawShape( g2, (ShapeElement)element );
            }
            else if( element instanceof ImageElement )
            {
                drawImage( g2, (ImageElement)element );
            }
            else if( element.getType().isStructuralType() )
            {
                // The cast relies on every structural type being a StructureElement.
                drawStructure( g2, (StructureElement)element );
            }
            else
            {
                DocXParserPlugin.LOGGER.error( "drawSimpleElements unhandled element type: " + element );
            }
        }

        private void drawStructure( Graphics2D graphicsOutput, StructureElement element )
        {
            List<DrawableElement> flattenedSubElements = new ArrayList<>();
            // Serializes the whole subtree into a flat list so each element is drawn in order.
            element.serialize( flattenedSubElements );

            if( DocxConversionUtils.enabledFlag )
            {
                //debug: highlight the structure bounds
                graphicsOutput.setColor( new Color( 100, 255, 0, 40 ) );
                graphicsOutput.fill( element.getBounds() );
            }
            for( DrawableElement subElement : flattenedSubElements )
            {
                drawElement( graphicsOutput, subElement );
            }
        }

        private void drawImage( Graphics2D graphicsOutput, ImageElement element )
        {
            Object key = element.getCacheKey();
            // Missing key, disabled cache or missing cached image all skip the image with a
            // warning and no exception.
            if( key == null )
            {
                DocXParserPlugin.LOGGER.warn( "Image element at page #" + element.getPageIndex() + " has no content" );
                return;
            }

            SerializableImageCache cache = PdfcSession.getStoreMapFromSession();
            if( cache == null )
            {
                DocXParserPlugin.LOGGER.warn( "Cannot render image in page #" + element.getPageIndex() + " since the internal cache is disabled" );
                return;
            }

            SerializableImage img = cache.getImage( key );
            if( img == null )
            {
                DocXParserPlugin.LOGGER.warn( "Cannot render image in page #" + element.getPageIndex() + " since the internal cache is disabled" );
                return;
            }

            // Drawing into a copy keeps the image transform from leaking into later elements.
            Graphics2D copy = (Graphics2D)graphicsOutput.create();
            copy.transform( element.getRenderTransform() );

            //the render transform maps the unit square onto the image bounds
            copy.drawImage( img, 0, 0, 1, 1, null );
            copy.dispose();
        }

        private void drawShape( Graphics2D graphicsOutput, ShapeElement element )
        {
            Shape shape = element.getShape();
            if( shape == null )
            {
                DocXParserPlugin.LOGGER.warn( "Shape element " + element + " has no shape outline!" );
                return;
            }

            final Paint fillPaint = element.getFillPaint();

            // Fill is drawn before the outline, so the stroke stays visible on top.
            if( fillPaint != null )
            {
                graphicsOutput.setPaint( fillPaint );
                graphicsOutput.fill( shape );
            }

            final Paint paint = element.getStrokePaint();

            if( paint != null )
            {
                graphicsOutput.setPaint( paint );

                BasicStroke stroke = (BasicStroke)graphicsOutput.getStroke();
                // The element's stroke is set only for a positive line width and restored
                // afterwards. Otherwise the current stroke of the graphics is used.
                if( element.getLineWidth() > 0 )
                {
                    graphicsOutput.setStroke( element.getStroke() );
                    graphicsOutput.draw( shape );
                    graphicsOutput.setStroke( stroke );
                }
                else
                {
                    graphicsOutput.draw( shape );
                }
            }
        }

        private void drawText( Graphics2D g2, TextElement element )
        {
            String str;
            Font font;

            g2.setPaint( element.getFillPaint() );

            // The font size is truncated to a whole number.
            font = new Font( element.getFontInfo().getFontName(), element.getFontInfo().getStyle(), (int)element.getFontSize() );

            final double[] kerningArray = element.getKerningArray();
            if( kerningArray != null )
            {
                final Map<TextAttribute, Object> hashMap = new HashMap<>( font.getAttributes() );
                // The negated first kerning value becomes tracking for the whole font.
                hashMap.put( TextAttribute.TRACKING, -kerningArray[0] );
                font = font.deriveFont( hashMap );
            }
            if( element.getStyle().hasStrikethrough() )
            {
                final Map<TextAttribute, Object> hashMap = new HashMap<>( font.getAttributes() );
                hashMap.put( TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON );
                font = font.deriveFont( hashMap );
            }
            final Boolean superSub = element.getStyle().isSubscript() ? Boolean.TRUE : element.getStyle().isSuperscript() ? Boolean.FALSE : null;
            if( superSub != null )
            {
                final Map<TextAttribute, Object> hashMap = new HashMap<>( font.getAttributes() );
                // true selects subscript and false superscript. null leaves the font unchanged.
                hashMap.put( TextAttribute.SUPERSCRIPT, superSub ? TextAttribute.SUPERSCRIPT_SUB : TextAttribute.SUPERSCRIPT_SUPER );
                font = font.deriveFont( hashMap );
            }

            final Color color = (Color)element.getStrokePaint();
            // Text with a stroke paint different from the document background gets that colour as
            // its background attribute.
            if( !color.equals( document.getBackground() ) )
            {
                final Map<TextAttribute, Object> hashMap = new HashMap<>( font.getAttributes() );
                hashMap.put( TextAttribute.BACKGROUND, color );
                font = font.deriveFont( hashMap );
            }

            g2.setFont( font );

            str = element.getText();

            if( element instanceof StyledTextElement )
            {
                //Cut off the trailing character
                str = str.substring( 0, str.length() - 1 );
            }

            if( element.getStyle().getRotation() != 0.0 )
            {
                AffineTransform initTrans = g2.getTransform();

                AffineTransform trans = new AffineTransform( element.getTransformMatrix() );
                // Rotated text is drawn as one string around its translation point, then the
                // previous transform is restored.
                g2.rotate( element.getStyle().getRotation(), trans.getTranslateX(), trans.getTranslateY() );
                g2.drawString( str, (int)trans.getTranslateX(), (int)trans.getTranslateY() );
                g2.setTransform( initTrans );
            }
            else
            {
                char[] charArray = str.toCharArray();
                double[] characterWidths = element.getCharacterWidths();
                double[] kerning = element.getKerningArray();
                if( kerning == null )
                {
                    // Without kerning, zero offsets are used; one extra slot matches the kerning
                    // array layout.
                    kerning = new double[characterWidths.length + 1];
                }
                double lastDist = element.getX();
                for( int i = 0; i < charArray.length; i++ )
                {
                    // Each character gets its kerning offset before it and its width after it.
                    // Example: x 100, kerning [0, 1], widths [6, 5] put the characters at 100 and
                    // 107.
                    lastDist = lastDist + kerning[i];
                    g2.drawString( String.valueOf( charArray[i] ), (float)lastDist, (float)element.getY() );
                    lastDist += characterWidths[i];
                }
            }
        }

        private void drawDebugBounds( Graphics2D graphicsOutput, Rectangle2D imgBounds, double scaleFactorX, double scaleFactorY )
        {
            if( DocxConversionUtils.enabledFlag )
            {
                //draw bound lines
                graphicsOutput.setColor( Color.GREEN );
                //bottom margin line
                int footerYAdd = (int)(imgBounds.getHeight() - props.getBottomMargin() * (scaleFactorY) / (20));
                graphicsOutput.drawLine( 0, footerYAdd, (int)imgBounds.getWidth(), footerYAdd );

                int headerYStart = (int)(props.getTopMargin() * (scaleFactorY) / (20));
                graphicsOutput.drawLine( 0, headerYStart, (int)imgBounds.getWidth(), headerYStart );

                int leftMarginX = (int)(props.getLeftMargin() * (scaleFactorX) / 20);
                graphicsOutput.drawLine( leftMarginX, 0, leftMarginX, (int)imgBounds.getHeight() );

                int rightMarginX = (int)(imgBounds.getWidth() - props.getRightMargin() * (scaleFactorX) / 20);
                graphicsOutput.drawLine( rightMarginX, 0, rightMarginX, (int)imgBounds.getHeight() );

                graphicsOutput.setColor( new Color( 0, 255, 255, 30 ) );
                int headerSize = (int)(props.getHeaderMargin() * (scaleFactorY) / 20);
                //header fillRect
                graphicsOutput.fillRect( 0, 0, (int)imgBounds.getWidth(), headerSize );
                //footer fillRect
                graphicsOutput.fillRect( 0, (int)(imgBounds.getHeight() - props.getFooterMargin() * (scaleFactorY) / 20), (int)imgBounds.getWidth(), (int)imgBounds.getHeight() );
            }
        }

        @Override
        public Exception getRecentError()
        {
            // Always reports no error.
            return null; //TODO: no error handling setup ...
        }

        @Override
        public void releaseResources()
        {
        }
    }

    @Override
    public String toString()
    {
        return "RenderPage{" + "documentProperties=" + document + ", props=" + props + ", columns=" + columns + ", currentColumn=" + currentColumn + ", inSectionPageNr=" + sectionPageNr +
            ", totalPageNumber=" + totalPageNr + ", currentYOffset=" + yOffset + '}';
    }

    public PendingElements getLayoutState()
    {
        return layoutState;
    }

    /**
     * Get the top level positioned elements on this page (in paint order).
     * This should only be used for RenderContext checks.
     * @return An ordered list of all _top_ _level_ PositionedElements for this page.
     */
    public List<Positioned> getElements()
    {
        //TODO: what about ordering?
        ArrayList<Positioned> all = new ArrayList<>();
        // Elements are concatenated in column-set and column order, with no further sorting.
        columns.forEach( l -> l.forEach( column -> all.addAll( column.elements ) ) );
        return all;
    }

    @Override
    public RenderScope getScope()
    {
        return this.sectionType;
    }
}
