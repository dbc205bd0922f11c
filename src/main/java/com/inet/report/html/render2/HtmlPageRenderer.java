/*
 * Lays out report pages into a shared buffer of layout elements (an OperationStack) and hands each
 * finished page to a dispatcher built from the export configuration. The main report creates the
 * writer, settings, dispatcher, builder, image map and buffer in initLayout. Subreport engines,
 * made through newInstance, reuse the parent's writer, dispatcher, image map, buffer, overflow
 * mode and settings, and get their own builder created with the parent's builder. Engine callbacks
 * for rows, cells, bands, charts, images, form fields, signatures and crosstabs either forward to
 * the builder or append commands to the buffer; writePage adds a page end marker and dispatches
 * unless in step mode. Page count references are left in the buffer as marker commands and spliced
 * out in finishData, before the final dispatch.
 */
package com.inet.report.html.render2;

import com.inet.config.ConfigValue;
import com.inet.lib.collections.ObjectList;
import com.inet.lib.layout2.ColorUtils;
import com.inet.report.AbstractSection;
import com.inet.report.BaseFontElement;
import com.inet.report.BoxElement;
import com.inet.report.CellLineFormat;
import com.inet.report.ChartGroup;
import com.inet.report.ReportEnvironment;
import com.inet.report.CrossTab;
import com.inet.report.ElementAccessor;
import com.inet.report.FormField;
import com.inet.report.FormulaValueHelper;
import com.inet.report.AreaPairRenderer;
import com.inet.report.GroupNode;
import com.inet.report.ItemList;
import com.inet.report.JFreeChartElement;
import com.inet.report.JavaBeanElement;
import com.inet.report.LineElement;
import com.inet.report.PictureElement;
import com.inet.report.PictureHelper;
import com.inet.report.ReferenceElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportFactory;
import com.inet.report.ReportHelper;
import com.inet.report.ReportParameters;
import com.inet.report.ReportContainer;
import com.inet.report.ReportSettings;
import com.inet.report.SectionContainer;
import com.inet.report.PdfSignatureField;
import com.inet.report.SignatureLayout;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.TotalPageCountException;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.TextChunk;
import com.inet.report.formula.DefaultScopes;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ErrorImage;
import com.inet.report.image.ImageData;
import com.inet.report.image.ImageIODecoder;
import com.inet.report.image.ImageLayoutDecoder;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.FontAttributes;
import com.inet.report.font2.TextWidths;
import com.inet.report.layout.element.BaseCell;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.layout.element.ElementState;
import com.inet.report.layout.element.SortKeyBuilder;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;
import com.inet.report.layout.element.TableElement;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.DocumentWriter;
import com.inet.report.graphics.FullTableWriter;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.graphics.FallbackTextWriter.ElementSink;
import com.inet.report.crosstab.layout.CrosstabLayout;
import com.inet.report.crosstab.layout.CrosstabPager;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.crosstab.layout.CrosstabCellRenderer;
import com.inet.report.crosstab.layout.CellBorderRenderer;
import com.inet.report.crosstab.layout.TableBuilder;
import com.inet.report.crosstab.layout.TableBuilderFactory;
import com.inet.report.text.layout.TxtLayout;
import com.inet.report.signing.SignerProvider2;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders the report pages into a buffer of layout elements which is dispatched to the writer of the configured export
 * format.
 */
public class HtmlPageRenderer extends ReportEngine2 implements TableBuilderFactory, ElementSink
{

    /**
     * The transformation configuration.
     */
    @Nonnull
    private final ExportFormat config;

    /**
     * The rendered graphics output container.
     */
    private transient DocumentWriter documentWriter;

    /**
     * The settings of the current output document.
     */
    private transient LayoutSettings settings;

    /**
     * The sink receiving the rendered document elements.
     */
    private transient LayoutDispatcher outputSink;

    /**
     * The builder writing document elements.
     */
    private transient PaintSink layoutBuilder;

    /**
     * The buffered elements of the current page.
     */
    @Nullable
    private transient OperationStack elements;

    /**
     * The graphics command of the current canvas.
     */
    private transient GraphicsCommand pendingMarker;

    /**
     * The image data shared with the subreports.
     */
    private transient HashMap<String, byte[]> imageData;

    /**
     * The method how to process cells which will not fit on the page.
     */
    private transient OverflowMode cellDistribution;

    /**
     * Whether a group begin must be written after the current element.
     */
    private transient boolean pendingFlush;

    /**
     * The base document url including the export parameters.
     */
    private transient String baseUrl2;

    private static final Adornment NO_STYLE = new Adornment( -1 );

    /**
     * Configured default overflow mode name, used by initLayout when the document properties have
     * no celldistribution entry; the text must match an OverflowMode constant name for valueOf to
     * accept it.
     */
    private static final ConfigValue<String> DEFAULT_CELL_DISTRIBUTION = new ConfigValue<>( ConfigProperty.xlsCellDistribution );

    /**
     * URL parameter for loading a subreport on demand.
     */
    private static final String SUBREPORT_ONDEMAND_PARAM = "&subreport_ondemand=";

    /**
     * URL parameter for reordering the report.
     */
    private static final String REORDER_PARAM = "&reorder=";

    /**
     * Base URL not set marker.
     */
    private static final String NO_BASE_URL = "no_base_url";

    /**
     * Suppresses document initialization and termination commands when the document container is provided externally.
     */
    private transient boolean skipDocumentOutput;

    /**
     * Suppresses the page terminator command when the document container is provided externally.
     */
    private transient boolean skipPageEnd;

    /**
     * Creates and configures a reporting instance bound to the requested transformation format identifier.
     *
     * @param id
     *            the transformation format identifier
     */
    public HtmlPageRenderer( String id )
    {
        // Wraps the identifier in a new ExportFormat and passes null scopes to the main
        // constructor.
        this( new ExportFormat( id ), null );
    }

    /**
     * Creates and configures a reporting instance bound to the requested transformation configuration.
     *
     * @param config
     *            the transformation configuration
     * @param scopes
     *            the script functions
     */
    public HtmlPageRenderer( @Nonnull ExportFormat config, DefaultScopes scopes )
    {
        super( scopes );
        // config is final and non-null; subreport engines take it from their parent instead of
        // building their own.
        this.config = config;
    }

    /**
     * Creates a subreport producer inheriting configuration from its parent.
     *
     * @param parent
     *            the parent report
     */
    private HtmlPageRenderer( @Nonnull HtmlPageRenderer parent )
    {
        super( parent );
        // Takes the config from the engine returned by getParentReport2, so a subreport uses the
        // same ExportFormat object as its parent.
        this.config = ( (HtmlPageRenderer)getParentReport2() ).config;
    }

    @Override
    @Nonnull
    protected ReportEngine2 newInstance()
    {
        // Subreport engines are created through the private parent constructor, so each one shares
        // this engine's config.
        return new HtmlPageRenderer( this );
    }

    /**
     * Returns the transformation configuration.
     *
     * @return the configuration
     */
    @Nonnull
    public ExportFormat getConfig()
    {
        return config;
    }

    @Override
    public synchronized void run()
    {
        super.run();

        // Only the main report cleans the writer, because subreports hold the same writer object;
        // the null check covers a run in which initLayout never assigned it.
        if( isMainReport() && documentWriter != null )
        {
            documentWriter.clean();
        }
    }

    @Override
    protected void initLayout() throws ReportException2
    {
        // The main report owns every output object. The writer must exist before the settings,
        // dispatcher and builder are derived from it, and the fresh buffer is handed to the
        // builder before any element is added.
        if( isMainReport() )
        {
            documentWriter = config.getWriter();
            // With document output switched off through setOutputFlags, the writer is neither
            // begun nor given the document properties, because the container comes from outside
            // this engine.
            if( !skipDocumentOutput )
            {
                documentWriter.begin( getPageStore() );
                documentWriter.setProperties( getDocument().getProperties() );
            }
            // settings is queried for nearly every feature switch later in this class, so it has
            // to be set before the indentation switch at the end of this method.
            settings = documentWriter.getTableWriter();
            outputSink = config.createPass( documentWriter );
            layoutBuilder = config.createCommand( this, documentWriter, null );
            imageData = new HashMap<>();
            elements = new OperationStack();
            layoutBuilder.applyStyle( elements );

            Properties props = getDocument().getProperties();
            // With null properties the overflow mode is left as it was; otherwise the
            // celldistribution property wins over the configured default.
            if( props != null )
            {
                // A name that matches no OverflowMode constant makes valueOf throw, and the catch
                // keeps the earlier value; for example celldistribution=foo leaves
                // cellDistribution unchanged.
                try
                {
                    if( props.getProperty( "celldistribution" ) != null )
                    {
                        setCellDistribution( OverflowMode.valueOf( props.getProperty( "celldistribution" ) ) );
                    }
                    else
                    {
                        setCellDistribution( OverflowMode.valueOf( DEFAULT_CELL_DISTRIBUTION.get() ) );
                    }
                }
                catch( Exception e )
                {
                    // an invalid or missing distribution value is ignored.
                }
            }
        }
        else
        {
            // A subreport takes the parent's writer, dispatcher, image map, buffer, overflow mode
            // and settings, so its output lands in the same page buffer; only the builder is new,
            // built with the parent's builder as its third argument.
            HtmlPageRenderer parent = (HtmlPageRenderer)getParentReport2();
            documentWriter = parent.documentWriter;
            outputSink = parent.outputSink;
            imageData = parent.imageData;
            elements = parent.elements;
            setCellDistribution( parent.getCellDistribution() );
            settings = parent.settings;
            layoutBuilder = config.createCommand( this, documentWriter, parent.layoutBuilder );
            layoutBuilder.applyStyle( elements );
        }

        // Runs for main and subreport engines once settings is in place; Pixel aligns heights
        // through HeightRounder, ResetGroupIntendation zeroes each group's indentation, Text lays
        // out the rows on the writer, and any other mode changes nothing.
        switch( settings.getIndentationMode() )
        {
            case Pixel:
                HeightRounder.alignAll( this );
                break;
            case ResetGroupIntendation:
                // use 0 as the indentation for all groups.
                AreaPairRenderer[] groups = getGroups();
                // A null group array is skipped.
                if( groups != null )
                {
                    for( int i = 0; i < groups.length; i++ )
                    {
                        groups[i].setIndentation( 0 );
                    }
                }
                break;
            case Text:
                new TxtLayout( documentWriter ).layoutRows( getReportElements() );
                break;
            default:
                break;
        }
    }

    @Override
    protected void initData() throws ReportException2
    {
        // Only the main report starts the document and the first page; subreports write into the
        // page already open in the shared writer.
        if( isMainReport() )
        {
            if( !skipDocumentOutput )
            {
                // ReportInfo receives the overflow mode chosen in initLayout, so initLayout has to
                // run before initData.
                documentWriter.setDocumentInfo( new ReportInfo( this, cellDistribution, config.getFormat() ) );
            }
            // This local ReportSettings hides the LayoutSettings field within the block; the page
            // size and margins below come from the data context, not from the layout settings.
            ReportSettings settings = getDataContext();
            // initialize the content of the first page.
            documentWriter.startPage( settings.getPageWidth(), settings.getPageHeight(),
                settings.getPageOrientation() == 2, settings.getMarginTop(), settings
                .getMarginLeft(), settings.getMarginBottom(), settings.getMarginRight() );
            // startPage comes before startDocument here, so the writer has the first page's
            // geometry before the document start command.
            if( !skipDocumentOutput )
            {
                documentWriter.startDocument();
            }
        }
    }

    @Override
    protected boolean allowsOverflow()
    {
        // Overflow is allowed exactly when the layout settings report visible; measureTable uses
        // the same flag to let a crosstab split vertically.
        return settings.isVisible();
    }

    @Override
    protected void onPageStart() throws ReportException2
    {
        if( isMainReport() )
        {
            // The main report appends an EndBandCommand to its buffer at each new page.
            elements.add( EndBandCommand.INSTANCE );
        }
        else
        {
            // use the element buffer of the parent report.
            elements = ( (HtmlPageRenderer)getParentReport2() ).elements;
            // The parent replaces its buffer after each dispatched page in writePage, so the
            // subreport re-reads the parent's current buffer and passes it to its builder; without
            // this it would keep appending to a buffer already sent.
            layoutBuilder.applyStyle( elements );
        }
    }

    @Override
    protected void writePage( boolean frameState ) throws ReportException2
    {
        // beginPaint is called on every page write, for main and subreport engines alike, before
        // the buffer is touched.
        layoutBuilder.beginPaint();
        if( isMainReport() )
        {
            // add the page ending marker and dispatch the pending elements if not in step mode.
            elements.add( EndPage.INSTANCE );
            // In step mode the buffer is kept and grows over several pages, keeping its EndPage
            // markers, so trimToMarker can later cut after the last one.
            if( !isStepMode() )
            {
                // output the current elements.
                outputSink.dispatch( elements );
                // reset the elements buffer.
                elements = new OperationStack();
                // The new buffer is handed to the builder again so it stops writing into the
                // dispatched one.
                layoutBuilder.applyStyle( elements );
            }
        }
        else
        {
            // A subreport dispatches nothing; it writes the inherited footer elements at its
            // current y position.
            writePageBuffer( footerElements, getYPosition() );
        }
    }

    @Override
    protected void finishOutput( boolean pageState )
    {
        // Ignores the incoming state and passes whether page ends may be written, as set by
        // setOutputFlags; for example setOutputFlags(true, false) makes this pass false.
        super.finishOutput( !skipPageEnd );
    }

    @Override
    protected void finishData() throws ReportException2
    {
        // elements is null once the main report has dispatched here, so a repeated call does
        // nothing.
        if( elements != null )
        {
            if( isMainReport() )
            {
                // Drops what follows the last completed page, adds the document end marker unless
                // page ends are suppressed, replaces page count markers, and only then dispatches
                // once.
                trimToMarker();
                if( !skipPageEnd )
                {
                    elements.add( EndDocument.INSTANCE );
                }
                resolveNestedElements();
                // output the page block.
                try
                {
                    // The finally block releases the buffer and builder even when dispatch throws,
                    // so later calls see a null buffer and skip this block.
                    outputSink.dispatch( elements );
                }
                finally
                {
                    // release the data.
                    elements = null;
                    layoutBuilder = null;
                }
            }
            else
            {
                // Subreports replace their page count markers in the shared buffer but leave
                // dispatching to the main report.
                resolveNestedElements();
            }
        }
    }

    /**
     * Removes all elements after the last page end marker, or all elements if there is no such marker.
     */
    private void trimToMarker()
    {
        // Example: for [A, EndPage, B, C] the marker is at 1, so C and then B are removed, leaving
        // [A, EndPage]; with no EndPage the whole buffer is cleared.
        int state = elements.lastIndexOf( EndPage.INSTANCE );
        if( state < 0 )
        {
            // no page ended.
            elements.clear();
        }
        else
        {
            int i = elements.size() - 1;
            if( state >= 0 )
            {
                // Removing from the end backward keeps the lower indices stable while the loop
                // runs.
                while( i > state )
                {
                    elements.remove( i-- );
                }
            }
        }
    }

    /**
     * Replaces the page reference markers with the elements written for these references.
     *
     * @throws ReportException2
     *             if writing a reference fails
     */
    private void resolveNestedElements() throws ReportException2
    {
        // Each entry of the page list is cast to TotalPageCountException; a null list means there
        // is nothing to replace and the initialized flag is not touched.
        ObjectList list = getPageList();
        if( list == null )
        {
            return;
        }

        // The initialized flag is set to true while references are written and set back to false
        // after the loop.
        setInitialized( true );

        // The count of the pages from the first page number, and every reference is written with
        // this same value.
        int page = currentPageNumber - firstPageNumber + 1;

        // resolve the source and target element lists.
        OperationStack bottom = elements;
        // The buffer is swapped for an empty one so output produced while a reference is written
        // lands in top, which is then spliced into bottom; with firstPageNumber 3 and
        // currentPageNumber 7 every reference writes page 5.
        elements = new OperationStack();
        OperationStack top = elements;
        layoutBuilder.applyStyle( elements );
        // The size is read once, while the loop fetches each entry from getPageList again.
        int size = list.size();
        try
        {
            for( int index = 0; index < size; index++ )
            {
                TotalPageCountException reference = (TotalPageCountException)getPageList().elementAt( index );
                // References without an element are skipped and their markers remain in the
                // buffer.
                if( reference.getElement() != null )
                {
                    // find the marker position in the elements list.
                    int state = bottom.indexOf( reference.getUserData() );
                    // indexOf looks up the MarkerCommand that evaluateElement stored as user data;
                    // a marker no longer in the buffer, such as one trimmed after the last page,
                    // gives -1 and is skipped.
                    if( state >= 0 )
                    {
                        reference.write( page );
                        // replace the marker with the written elements.
                        bottom.remove( state );
                        // Example: bottom [X, M, Y] with marker M at 1 and top [T1, T2] becomes
                        // [X, T1, T2, Y]; top is cleared for the next reference.
                        bottom.addAll( state, top );
                        top.clear();
                        // With underlining set, the scan walks back from the first spliced element
                        // to the nearest StartBand and resets it, stopping at the first one found.
                        if( settings.isUnderlined() )
                        {
                            // reset the nearest band start before the marker.
                            while( state >= 0 )
                            {
                                LayoutElement element = bottom.get( state-- );
                                if( element instanceof StartBand )
                                {
                                    ( (StartBand)element ).reset();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch( ArrayIndexOutOfBoundsException mayHappen )
        {
            // ignored
        }
        // reset the system state.
        elements = bottom;
        // The page buffer is restored as the current buffer and handed back to the builder, also
        // when the loop ended early on a caught index error.
        layoutBuilder.applyStyle( elements );
        setInitialized( false );
    }

    @Override
    protected Object evaluateElement( ReportElement element, TotalPageCountException reference ) throws ReportException2
    {
        // Adds a placeholder at the current end of the buffer instead of a value;
        // resolveNestedElements later finds it through the user data and replaces it with the
        // output written once the page count is known.
        MarkerCommand cmd = new MarkerCommand();
        elements.add( cmd );
        reference.setUserData( cmd ); // is used to find the index in resolveNestedElements().
        return null;
    }

    @Override
    protected StateBase createState()
    {
        // States are RowState objects, which the save and restore hooks cast back.
        return new RowState();
    }

    @Override
    protected boolean canRestore()
    {
        // Always true, so the base engine may save and restore row states through the hooks below.
        return true;
    }

    @Override
    protected void onStateRestored( StateBase state )
    {
        RowState row = (RowState)state;
        // The buffer contents held in the state are restored before the builder redraws the item,
        // so the builder works on the rolled-back buffer.
        row.restoreElements( elements );
        layoutBuilder.drawItem( row );
    }

    @Override
    protected void onStateSaved( StateBase state )
    {
        RowState row = (RowState)state;
        // The buffer contents are captured into the state before the item border is drawn.
        row.saveElements( elements );
        layoutBuilder.drawItemBorder( row );
    }

    @Override
    protected void onElementDone( SectionLayout layout, boolean isLast ) throws ReportException2
    {
        super.onElementDone( layout, isLast );
        // beforeElement sets this flag; after the element finishes the builder begins one group
        // and the flag is cleared so later elements do not repeat it.
        if( pendingFlush )
        {
            layoutBuilder.beginGroup();
            pendingFlush = false;
        }
    }

    @Override
    protected void markRowStart( SectionContainer row )
    {
        super.markRowStart( row );
        // A new row clears any group start requested earlier, so no group begin is written for it.
        pendingFlush = false;
    }

    /**
     * Adds lines and boxes for registered multi-section elements that cross the given band, placed
     * in coordinates relative to that band.
     */
    private void addOverlayItems( Band start, List<LayoutElement> operations, @Nullable ReportContainer row )
    {
        // Nothing is added when the settings are auto sized.
        if( settings.isAutoSized() )
        {
            return;
        }
        // the index of the last inserted box.
        int index = -1;
        // horizontal widens the accepted x range beyond the band width.
        final int horizontal = getDataContext().getHorizontal();
        ItemList list = getElementRegistry();
        int size = list.size();
        for( int i = 0; i < size; i++ )
        {
            ElementState wrapper = list.getItem( i );
            AbstractSection section = wrapper.getElement();
            // Skips elements owned by the given row, single-section elements, and those whose page
            // changed.
            if( section.getParentRef() != row && section.isMultisection() && !wrapper.isPageChanged() )
            {
                // Passes when no row is given, when the row's type is not 1, or when the element's
                // parent container has type 1 or 0.
                if( row == null || row.getType() != 1 ||
                    ( ( (ReportContainer)section.getParent() ).getType() == 1 || ( (ReportContainer)section
                    .getParent() ).getType() == 0 ) )
                {
                    int left = section.getX();
                    int top = wrapper.getPosition();
                    final int width = section.getRightX() - left;
                    // A negative position or depth means the element is not placed, so it is
                    // skipped.
                    if( top >= 0 && wrapper.getDepth() >= 0 )
                    {
                        // adjust the position relative to the current band.
                        left += ( ( (ReportContainer)section.getParent() ).getX() - start.getX() );
                        // Example: section x 100, parent x 50 and band x 20 give left 130, which
                        // is kept when it lies between 0 and the band width plus horizontal.
                        if( left < 0 || left > start.getWidth() + horizontal )
                        {
                            continue;
                        }

                        int height;
                        boolean isContinue;
                        // An element starting at or below the band top is drawn from its offset to
                        // the band bottom and marked as continuing; one starting above fills the
                        // whole band from 0. Example: band y 1000, height 400 and element top 1150
                        // give top 150 and height 250.
                        if( top >= start.getY() )
                        {
                            // draw down to the bottom of the band.
                            height = start.getY() + start.getHeight() - top;
                            top = top - start.getY();
                            isContinue = true;
                        }
                        else
                        {
                            top = 0;
                            height = start.getHeight();
                            isContinue = false;
                        }

                        // Type 37 becomes a Line with the default style, added only when the
                        // border color's alpha is not 0; type 38 becomes a Box2.
                        if( section.getType() == 37 )
                        {
                            Adornment style = buildDefaultStyle( section );
                            if( ColorUtils.getAlpha( style.getResolvedBorderColor() ) != 0 )
                            {
                                Line line = new Line( left, top, width, height, style );
                                operations.add( line );
                            }
                            continue;
                        }
                        if( section.getType() == 38 )
                        {
                            Adornment style = buildStyle( section, isContinue, false );
                            String hyperlink = ElementAttributes.getHyperlink( section );
                            String tooltip = ElementAttributes.getFormatPattern( section );
                            Box2 box = new Box2( left, top, width, height, style, hyperlink, tooltip, true );
                            // The box is also stored on the wrapper as its source spec.
                            wrapper.setSourceSpec( box );

                            // place boxes after the specified start item
                            if( index < 0 )
                            {
                                // Boxes go right after the last occurrence of start, in order;
                                // with start at 4 they land at 5, 6, 7, and with start absent the
                                // first box goes to index 0.
                                index = operations.lastIndexOf( start );
                            }
                            operations.add( ++index, box );
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void positionElements( SectionLayout layout ) throws ReportException2
    {
        // The builder's group is closed before the base engine positions the elements.
        layoutBuilder.endGroup();
        super.positionElements( layout );
    }

    @Override
    protected void beforeElement( SectionLayout layout, int rowIndex )
    {
        super.beforeElement( layout, rowIndex );
        layoutBuilder.drawRow( layout, rowIndex );

        // Each row draw requests a group begin, which onElementDone writes once the element is
        // done.
        pendingFlush = true;
    }

    @Override
    protected void drawElement( SectionLayout layout, int rowIndex, int cellIndex ) throws ReportException2
    {
        layoutBuilder.drawCell( layout, rowIndex, cellIndex );
    }

    @Override
    protected void onDetailSpace( int x, int y, int maxY )
    {
        layoutBuilder.drawBand( x, y, maxY );
    }

    @Override
    protected void onReset()
    {
        layoutBuilder.endBand();
    }

    @Override
    protected void afterElement( SectionLayout layout, int rowIndex )
    {
        layoutBuilder.drawRowBorder( layout, rowIndex );
    }

    @Override
    public void drawBackground( Chunk2 chunks, int top, int left, int width )
    {
        layoutBuilder.drawImageBlock( chunks, top, left, width );
    }

    @Override
    public void accept( TextChunk chunk, int xOffset, int page, int color )
    {
        // Text chunks from the fallback text writer go straight to the buffer as ImageCommand
        // objects, not through the builder.
        ImageCommand cmd = new ImageCommand( chunk, xOffset, page, color );
        elements.add( cmd );
    }

    @Override
    protected void drawTextRect( int top, int left, int w, int h, AbstractSection element, boolean isContinue )
    {
        layoutBuilder.drawBox( top, left, w, h, element, isContinue );
    }

    @Override
    protected void drawElementRegion( @Nonnull ElementState element, int y, int x, int width, int height,
                                      @Nonnull AbstractSection section ) throws ReportException2
    {
        layoutBuilder.drawFrame( element, y, x, width, height, section );
    }

    @Override
    protected int measureChart( JFreeChartElement chart )
    {
        // Style, link and tooltip are computed before the attempt so the bitmap fallback can reuse
        // them.
        Adornment style = buildDefaultStyle( chart );
        String hyperlink = ElementAttributes.getHyperlink( chart );
        String tooltip = ElementAttributes.getFormatPattern( chart );
        try
        {
            // The chart is first painted into a Painter built on the settings and handed to the
            // builder as drawn content.
            Painter graphics = new Painter( settings );
            ReportEnvironment.drawElement( chart, graphics );
            layoutBuilder.createPainter( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight(), style, graphics,
                hyperlink, tooltip );
        }
        catch( Throwable e )
        {
            // Any throwable, errors included, is recorded on the document and logged before the
            // bitmap attempt.
            getDocument().addErrorMessage( e.getMessage() );
            ReportHelper.printStackTrace( e );
            try
            {
                // fall back to a bitmap of the chart
                BufferedImage image =
                    new BufferedImage( chart.getWidth() / 15, chart.getHeight() / 15, BufferedImage.TYPE_INT_ARGB );
                // Sizes are divided by 15, so a chart 3000 by 1500 gives a 200 by 100 pixel image,
                // while the bounds passed to the builder stay in element units.
                Graphics2D g = image.createGraphics();
                ReportEnvironment.drawElement( chart, g );
                g.dispose();
                Rectangle bounds = new Rectangle( chart.getX(), chart.getY(), chart.getWidth(), chart.getHeight() );
                layoutBuilder.drawImage( image, null, null, imageData, bounds, bounds, style, hyperlink, tooltip );
            }
            catch( ReportException2 ex )
            {
                ReportHelper.printStackTrace( ex );
            }
        }
        // The bottom is returned for either path and includes the right border spacing added by
        // getBottomWithSpacing.
        return getBottom( chart );
    }

    @Override
    protected int measureTable( DisplayCell cell, int width ) throws ReportException2
    {
        layoutBuilder.endLayer();
        // With visible settings the crosstab cell may split vertically, matching allowsOverflow;
        // this engine is passed twice, as table factory and as element sink.
        if( settings.isVisible() )
        {
            cell.getCell().getSettings().setAllowVerticalSplit( true );
        }
        // The callbacks read the settings and the sink of this engine at call time. endLayer and
        // beginLayer bracket the layout in the builder.
        int bottom = new CrosstabPager().layoutPages( cell, width, this, this, new GridSpec()
        {
            @Override
            public boolean isAutoSize()
            {
                return HtmlPageRenderer.this.settings.isClipped();
            }

            @Override
            public boolean isFillEmpty()
            {
                // Fill-empty holds only when the dispatcher lays out with the graphics
                // TableBuilder, the same test createTable uses to pick a renderer.
                return HtmlPageRenderer.this.outputSink.isLayoutOf( com.inet.report.graphics.TableBuilder.class );
            }

            @Override
            public int getSize( int borderWidth, boolean hasBorder )
            {
                // Border width and presence are measured through measureText, as in
                // getBottomWithSpacing.
                return HtmlPageRenderer.this.settings.measureText( borderWidth, hasBorder );
            }
        } );
        layoutBuilder.beginLayer();
        return bottom;
    }

    @Override
    public TableBuilder createTable( CrossTab crossTab, CrosstabLayout layout, GridSpec spec )
    {
        // The graphics TableBuilder needs its full name because TableBuilder is imported from the
        // crosstab package as the return type; such a dispatcher gets a CrosstabCellRenderer with
        // commands, any other a CellBorderRenderer painting through a VectorPainter.
        if( outputSink.isLayoutOf( com.inet.report.graphics.TableBuilder.class ) )
        {
            return new CrosstabCellRenderer( crossTab, layout, new CommandEmitter( this, spec ) );
        }
        return new CellBorderRenderer( crossTab, layout, new VectorPainter( this ) );
    }

    @Override
    protected int measureLabel( TextElement2 paragraph, int width ) throws ReportException2
    {
        // The handler resolved for the text element is laid out through the builder with no
        // content line.
        return layoutItem( CommandEmitter.resolveHandler( paragraph ), width, null );
    }

    @Override
    protected void drawShape( int x, int y, int height, int width, LineElement element, boolean isContinue )
    {
        layoutBuilder.drawShape( x, y, height, width, element, isContinue );
    }

    @Override
    protected int measureNativeField( TextElement element, int width ) throws ReportException2
    {
        // The resolved handler must be a FormatCache, since it is cast before layoutBox.
        return layoutBox( (FormatCache)CommandEmitter.resolveHandler( element ), width, null );
    }

    int layoutBox( FormatCache line, int width, CellCommand text ) throws ReportException2
    {
        // Package access lets other code lay out a format cache through whichever builder this
        // engine currently holds.
        return layoutBuilder.drawSection( line, width, text );
    }

    @Override
    protected int measureHeaderElement( BaseCell line ) throws IllegalStateException,
                    ReportException2
    {
        // Only when settings use group names is the cell treated as a signature field; otherwise
        // nothing is drawn and 0 is returned.
        if( settings.usesGroupNames() )
        {
            PdfSignatureField cell = (PdfSignatureField)line.getCell();

            Adornment style = buildDefaultStyle( cell );

            SignerProvider2 signerProvider = ReportFactory.getContext();
            // check if certificate exists
            if( signerProvider == null )
            {
                // Without a signer provider an error is logged and 0 is returned before any box is
                // added.
                ReportHelper.error( "There is no certificate in configuration or the configured certificate is invalid." );
                return 0;
            }

            int top = cell.getY();
            int left = cell.getX();
            int height = cell.getHeight();
            int width = cell.getWidth();

            // draw the signature box
            elements.add( new BoxCommand( left, top, width, height, style, signerProvider.getSigner( getDocument() ) ) );

            // draw the content
            final List<TableElement> content = SignatureLayout.createSignatureBlocks( cell, this );
            // Each signature block's text is laid out and then drawn by the builder at its element
            // height, after the box in buffer order.
            for( final TableElement paragraph : content )
            {
                final ReportElement signatureElement = paragraph.getCell();
                SignatureLayout.layoutText( signatureElement, this );
                layoutBuilder.drawTable( paragraph, signatureElement.getHeight(), null );
            }
            // mark the end of the row
            elements.add( EndRowElement.INSTANCE );
            // The bottom is top plus height, without the border spacing getBottom adds.
            return top + height;
        }

        return 0;
    }

    @Override
    protected int measureFooterElement( BaseCell cell ) throws ReportException2
    {
        // Form fields are written only when the settings have HTML enabled.
        if( settings.isHtmlEnabled() )
        {
            final FormField field = (FormField)cell.getCell();
            Adornment box = buildDefaultStyle( field );

            final List labels = field.getItemLabels();
            // Item labels are copied into an array, or null when there are none, for the items
            // formula.
            final String[] _labels = labels == null ? null : (String[])labels.toArray( new String[labels.size()] );
            Object r = FormulaValueHelper.getFormObject( field.getFormFieldItemsFormula(), _labels, null );
            final String[] items;
            // The formula result becomes a String array: an object array is converted item by item
            // keeping nulls, a single value becomes a one-item array, and a String array or null
            // passes through. E.g. Integer[]{1, null} gives {"1", null} and 7 gives {"7"}.
            if( r != null && !( r instanceof String[] ) )
            {
                if( r.getClass().isArray() )
                {
                    Object[] arr = (Object[])r;
                    items = new String[arr.length];
                    for( int i = 0; i < items.length; i++ )
                    {
                        items[i] = toStringOrNull( arr[i] );
                    }
                }
                else
                {
                    items = new String[] { toStringOrNull( r ) };
                }
            }
            else
            {
                items = (String[])r;
            }
            boolean wrapped = ElementAttributes.isWrapped( field );
            int height = field.getHeight();
            int fieldType = field.getFieldType();
            // The font is cached on the cell by getOrCreateSpec with an empty mode.
            FontKey line = getOrCreateSpec( cell, "" );
            // A wrapped field's height is recomputed from the items and font through
            // getGroupSpacing; otherwise the element height is kept.
            if( wrapped )
            {
                height = settings.getGroupSpacing( height, fieldType, items, line );
            }
            FieldCommand2 formfield =
                new FieldCommand2( field.getX(), field.getY(), field.getWidth(), height, box, fieldType, items,
                    line, field.getName() );
            elements.add( formfield );
            return field.getY() + height;
        }
        return 0;
    }

    @Nullable
    private String toStringOrNull( Object value )
    {
        return value == null ? null : value.toString();
    }

    @Override
    protected int measureFrame( SortKeyBuilder cell ) throws ReportException2
    {
        resolveBaseUrl();
        // The reference comparison works because baseUrl2 holds the constant itself when no URL is
        // available.
        if( baseUrl2 == NO_BASE_URL )
        {
            // this is a standalone report. Can't add links.
            return 0;
        }

        StringBuilder builder = new StringBuilder( 64 );
        // The link is the base URL followed by &reorder= and the cell's sort key; a sort key s1
        // gives the base plus &reorder=s1.
        builder.append( baseUrl2 ).append( REORDER_PARAM ).append( cell.buildSortKey( this ) );

        ReferenceElement reference = cell.getCell();
        Adornment box = buildDefaultStyle( reference );
        String tooltip = ElementAttributes.getFormatPattern( reference );

        RegionCommand region =
            new RegionCommand( reference.getX(), reference.getY(), reference.getWidth(), reference.getHeight(), box,
                builder.toString(), tooltip, cell.isNotReversed(), cell.isSpecial() );
        elements.add( region );
        // The bottom is returned without border spacing.
        return reference.getY() + reference.getHeight();
    }

    /**
     * Returns the bottom position of the requested report element.
     *
     * @param element
     *            the content element
     * @return the bottom position
     */
    private int getBottom( ReportElement element )
    {
        // Every element passed here is cast to CellLineFormat, so callers must pass elements of
        // that type.
        return getBottomWithSpacing( (CellLineFormat)element, element.getY(), element.getHeight() );
    }

    /**
     * Returns the bottom position of the requested report element for the supplied y and height.
     *
     * @param line
     *            the content element
     * @param y
     *            the top position of the element
     * @param height
     *            the element height
     * @return the bottom position
     */
    int getBottomWithSpacing( CellLineFormat line, int y, int height )
    {
        // Example: y 500 and height 300 give 800 plus whatever measureText returns for the right
        // border width and border flag.
        return y + height + settings.measureText( TextWidths.getRightBorderWidth( line ), TextWidths.hasBorder( line ) );
    }

    /**
     * Create a border for full size elements like image or form field
     */
    @Nonnull
    Adornment buildDefaultStyle( @Nonnull CellLineFormat line )
    {
        // Full size elements paint both the left and the right border.
        return buildStyle( line, true, true );
    }

    /**
     * Create a frame for section border
     */
    @Nonnull
    Adornment buildStyle( @Nonnull CellLineFormat format, boolean paintLeft, boolean paintRight )
    {
        // Sides not painted get width 0, so a caller can suppress a side border while top and
        // bottom always come from the format.
        int left = paintLeft ? TextWidths.getLeftBorderWidth( format ) : 0;
        int right = paintRight ? TextWidths.getRightBorderWidth( format ) : 0;
        int top = TextWidths.getTopBorderWidth( format );
        int bottom = TextWidths.getBottomBorderWidth( format );
        int lineWidth = TextWidths.getLineWidth2( format );
        int paddingRight = TextWidths.getBottomPadding( format );
        int paddingLeft = TextWidths.getTopPadding( format );

        int cornerRadius = 0;
        int cornerEdges = 0;
        int cornerSize = 0;
        // borderType starts at 1 with a border and 0 without; for a bordered BoxElement, left only
        // gives 5, right only 7, neither 6, and both keeps 1.
        int borderType = TextWidths.hasBorder( format ) ? 1 : 0;
        if( format instanceof BoxElement )
        {
            cornerRadius = ( (BoxElement)format ).getCornerHeight();
            cornerSize = ( (BoxElement)format ).getCornerWidth();
            // cornerEdges packs the painted sides, 1 for left and 2 for right, so both give 3.
            cornerEdges = ( ( paintLeft ? 1 : 0 ) + ( paintRight ? 2 : 0 ) );

            if( borderType == 1 )
            {
                if( paintLeft )
                {
                    if( !paintRight )
                    {
                        // start segment
                        borderType = 5;
                    }
                }
                else
                {
                    if( paintRight )
                    {
                        // end segment
                        borderType = 7;
                    }
                    else
                    {
                        // middle segment
                        borderType = 6;
                    }
                }
            }
        }

        return new Adornment( left, top, right, bottom, lineWidth, paddingRight, paddingLeft, borderType, cornerRadius,
            cornerSize, cornerEdges );

    }

    int layoutItem( BaseCell<? extends ReportElement> cell, int width, CellCommand contentLine ) throws ReportException2
    {
        // Forwards to the builder's drawTable; measureLabel and the signature blocks draw through
        // the same call.
        return layoutBuilder.drawTable( cell, width, contentLine );
    }

    /**
     * Returns the font information of the requested element and stores it in the cell on first use.
     *
     * @param labelCell
     *            the element layout cell
     * @param mode
     *            the mode passed to the font creation
     * @return the font information
     */
    @Nonnull
    FontKey getOrCreateSpec( BaseCell<? extends ReportElement> labelCell, String mode ) throws ReportException2
    {
        // The font key is cached on the cell, so later calls skip createFontInfo and the mode only
        // matters on the first call for a cell.
        FontKey spec = labelCell.getCellStyle();
        if( spec == null )
        {
            final BaseFontElement cell = (BaseFontElement)labelCell.getCell();
            final int style = FontAttributes.getFontStyle( cell );
            final BaseFont2 fontInfo =
                settings.createFontInfo( FontAttributes.getFontNameFor( cell ), style,
                    FontAttributes.getFontHeight( cell ), mode );

            spec = new FontKey( fontInfo, FontAttributes.getFontColor( cell ), style );
            labelCell.setCellStyle( spec );
        }
        return spec;
    }

    @Override
    protected int measureTableRow( RowSource table, int width ) throws ReportException2
    {
        // A decoder left on the row by an earlier partial paint is reused; otherwise the group
        // value is read and decoded.
        final PictureElement element = table.getCell();
        ImageData decoder = table.getImageResolution();
        if( decoder == null )
        {
            // only draw an image if the input type is supported.
            Object value = null;
            try
            {
                value = getFieldProvider().getGroupValue( false, element.getSection() );
            }
            catch( ReportException2 ex )
            {
                // ignore invalid images
            }

            decoder = DecoderFactory.decodeObject( value );
            // If no decoder results, for instance after a failed read leaves the value null, 0 is
            // returned and nothing is drawn.
            if( decoder == null )
            {
                return 0;
            }
        }
        // Layout decoders paint in slices through drawPagedImage; other decoders produce one
        // image.
        if( decoder instanceof ImageLayoutDecoder )
        {
            return drawPagedImage( table, width, element, (ImageLayoutDecoder)decoder );
        }

        // Sizes divided by 15: an element 1500 by 750 requests a 100 by 50 image.
        Image image = decoder.getImage( element.getWidth() / 15, element.getHeight() / 15 );
        if( image == null )
        {
            // When the decoder gives no image, a text image showing the localized UnknownBlobData
            // message takes its place at the same size.
            String name = ErrorCode.UnknownBlobData.name();
            String info = Messages.getMsg( name );
            image =
                DecoderFactory.createWrappedTextImage( info, element.getWidth() / 15, element.getHeight()
                    / 15 );
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( info );
            }
        }

        // direct is false here, so an unchanged ImageIO image may pass its original bytes in
        // drawImage.
        return drawImage( table, image, decoder, false );
    }

    /**
     * Paints a layout decoder's image in slices, each below the previous, until it finishes,
     * paints nothing, or the last slice is not smaller than the height left.
     */
    private int drawPagedImage( RowSource table, int available, PictureElement element, ImageLayoutDecoder decoder )
    {
        Adornment box = buildDefaultStyle( element );

        int x = element.getX();
        int y = element.getY();
        int outX = element.getWidth();
        int outY = element.getHeight();
        String hyperlink = ElementAttributes.getHyperlink( element );
        String tooltip = ElementAttributes.getFormatPattern( element );

        int paintedHeight;
        boolean state;
        do
        {
            Painter out = new Painter( settings );
            out.setBounds( new Rectangle( outX, outY ) );
            int maxWidth = ( (ReportContainer)element.getParent() ).getWidth();
            // The width offered is the parent container width minus x; the height is what remains
            // of available.
            Point size = decoder.paintImage( out, element, maxWidth - x, available );
            int paintedWidth = size.x;
            paintedHeight = size.y;
            // only draw if something was painted.
            if( paintedWidth > 0 && paintedHeight > 0 )
            {
                layoutBuilder.createPainter( x, y, paintedWidth, paintedHeight, box, out, hyperlink, tooltip );
            }

            // Example: available 1000 with slices of 300 leaves 700 and 400, both above 300, so it
            // continues; after the third slice 100 remains and the loop stops.
            y += paintedHeight;
            available -= paintedHeight;
            state = decoder.isFinished();
        }
        while( !state && paintedHeight > 0 && paintedHeight < available );

        // Visibility is set to whether the decoder finished.
        ElementAccessor.setVisible( element, state );
        // update the state for future reentries
        if( state )
        {
            table.setImageResolution( null );
            decoder.reset();
        }
        else
        {
            table.setImageResolution( decoder );
        }
        // Returns the y below the last slice.
        return y;
    }

    @Override
    protected int measureNoteRow( RowSource shape, int width ) throws ReportException2
    {
        final PictureElement element = shape.getCell();
        ImageData decoder = shape.loadImageResolution();
        // Unlike measureTableRow, a missing decoder is replaced by an ErrorImage for UnknownImage,
        // so the picture area still gets content.
        if( decoder == null )
        {
            if( ReportHelper.isWarning() )
            {
                ReportHelper.warn( "Could not create decoder for picture " + shape.getCell() );
            }
            decoder = new ErrorImage( null, 0, 0, ErrorCode.UnknownImage );
        }
        if( decoder instanceof ImageLayoutDecoder )
        {
            return drawPagedImage( shape, width, element, (ImageLayoutDecoder)decoder );
        }
        Image image = PictureHelper.extractImage( decoder, element.getWidth(), element.getHeight() );
        // The row's encoded flag is passed as direct.
        return drawImage( shape, image, decoder, shape.isEncoded() );
    }

    /**
     * @param shape
     *            the image data row
     * @param image
     *            the created viewport image
     * @param decoder
     *            the image decoder
     * @param direct
     *            if true the original image data is not reused
     * @return the bottom position of the picture element
     * @throws ReportException2
     *             for invalid reports
     */
    private int drawImage( RowSource shape, Image image, ImageData decoder, boolean direct ) throws ReportException2
    {
        final PictureElement element = shape.getCell();
        // The decoder sits on the row while drawing and is cleared at the end.
        shape.setImageResolution( decoder );
        Rectangle linearBody = new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );

        // remove padding and scale the original image.
        Image cropped = PictureHelper.cropImageByMargins( image, element );
        // compute the image position and the remaining image size.
        Rectangle body = PictureHelper.computeImageBounds( shape, cropped, linearBody );

        // The computed bounds are clamped into the element rectangle; body x 80 with element x 100
        // becomes 100, and body width 5000 with element width 3000 becomes 3000.
        body.x = Math.max( body.x, linearBody.x );
        body.y = Math.max( body.y, linearBody.y );
        body.width = Math.min( body.width, linearBody.width );
        body.height = Math.min( body.height, linearBody.height );

        // crop and scale the image to the target area.
        Image output = cropImage( cropped, linearBody, body );

        Adornment box = buildDefaultStyle( element );
        String hyperlink = ElementAttributes.getHyperlink( element );
        String tooltip = ElementAttributes.getFormatPattern( element );
        // When there is no output image or the element is under 15 units in width or height, the
        // builder is called only if background and resolved border color both differ from -1, and
        // with no bytes or alt text.
        if( output == null || linearBody.width < 15 || linearBody.height < 15 )
        {
            if( box.getBackground() != -1 && box.getResolvedBorderColor() != -1 )
            {
                layoutBuilder.drawImage( output, null, null, imageData, linearBody, body, box, hyperlink, tooltip );
            }
        }
        else
        {
            // Border widths 0 and 6 are compared as they stand; otherwise an unwrapped image is
            // cut to a viewport of element size over scale over 15, e.g. width 3000 with scaled
            // width 2.0 gives 100.
            boolean wrap =
                element.getBorderWidth() != 0 && element.getBorderWidth() != 6 && !ElementAttributes.isWrapped( element );
            if( wrap )
            {
                output =
                    PictureHelper.getViewportImage( output, (int)Math.round( linearBody.width
                        / shape.getScaledWidth()
                        / 15.0 ), (int)Math.round( linearBody.height / shape.getScaledHeight()
                            / 15.0 ), ElementAttributes.getAlignment( element ),
                        PictureHelper.getOffsetX( element ) );
            }

            // reuse the original image data if the image was not changed.
            byte[] stream;
            // Original bytes pass only for an ImageIO decoder whose image came through as the same
            // object and when direct is false; any crop or viewport yields a new object and a null
            // stream.
            if( decoder instanceof ImageIODecoder && output == image && !direct )
            {
                stream = decoder.getBuffer();
            }
            else
            {
                stream = null;
            }

            String alt = PictureHelper.getDisplayText( element );
            layoutBuilder.drawImage( output, stream, alt, imageData, linearBody, body, box, hyperlink, tooltip );
        }
        // allow the garbage collector to release the decoder.
        shape.setImageResolution( null );
        return getBottom( element );
    }

    @Override
    protected Graphics2D getGraphics()
    {
        // Returns null without graphics support; otherwise a GraphicsCommand with bounds of -1
        // wraps a new Painter and is added now, so its buffer position is fixed before drawCanvas
        // completes it through pendingMarker.
        if( !supportsGraphics() )
        {
            return null;
        }
        Painter canvas = new Painter( settings );
        pendingMarker = new GraphicsCommand( -1, -1, -1, -1, null, canvas, null, null );
        elements.add( pendingMarker );
        return canvas;
    }

    @Override
    public Graphics2D createGraphics( ReportElement chart, int contentWidth )
    {
        // The chart and width are ignored; each call adds a new marker and replaces pendingMarker.
        return getGraphics();
    }

    @Override
    protected boolean supportsGraphics()
    {
        return settings.isCollapsible();
    }

    /**
     * Copies the state of the nested subreport and draws the subreport element.
     *
     * @param engine
     *            the rendering engine
     * @param chart
     *            the subreport element
     */
    protected void renderNestedSubreport( HtmlPageRenderer engine, ChartGroup chart )
    {
        super.copySubreportState( engine, chart );
        // The base state copy runs first, then the builder draws the text of the subreport
        // element.
        layoutBuilder.drawText( chart );
    }

    /**
     * Renders a subreport. A subreport loaded on demand is rendered as a link label, otherwise the page offset is
     * passed to the builder.
     *
     * @param engine
     *            the rendering engine
     * @param chart
     *            the subreport element
     * @param nestedPageIndex
     *            the page offset
     * @param drillable
     *            not used
     * @param tree
     *            not used
     * @throws ReportException2
     *             if the label could not be rendered
     */
    @Override
    protected void renderSubreport( ReportEngine2 engine, ChartGroup chart, int nestedPageIndex, boolean drillable,
                                    byte[] tree ) throws ReportException2
    {
        // A subreport whose isHidden2 flag is set is shown as a label linking to an on-demand load
        // instead of its pages.
        if( chart.isHidden2() )
        {
            TextElement2 tmp = createSubreportLabel( chart );
            resolveBaseUrl();

            if( baseUrl2 == NO_BASE_URL )
            {
                // this is a standalone report. Can't add links.
                tmp.setText2( null );
                tmp.setLabel( Messages.getMsg( "NoSubReportLink" ) );
            }
            else
            {
                String tab = "";
                // A non-empty result of the second link formula becomes a &tabname= suffix, e.g.
                // Sales gives &tabname=Sales; a null or empty result gives no suffix.
                if( chart.getSecondLink() != null )
                {
                    tab = FormulaValueHelper.getFormString( chart.getSecondLink(), null, null );
                    if( tab != null && !tab.isEmpty() )
                    {
                        tab = "&tabname=" + tab;
                    }
                    else
                    {
                        tab = "";
                    }
                }

                StringBuilder builder = new StringBuilder( 64 );
                builder.append( baseUrl2 ).append( SUBREPORT_ONDEMAND_PARAM );
                // The link is the base URL, &subreport_ondemand=, the subreport text, then any tab
                // suffix.
                builder.append( chart.getText2() ).append( tab );
                tmp.setText2( builder.toString() );
                tmp.setLabel( ElementAttributes.getFormatPattern( chart ) );
            }

            measureLabel( tmp, chart.getHeight() );
        }
        else
        {
            // An embedded subreport only passes its page offset to the builder.
            layoutBuilder.setOffset( nestedPageIndex );
        }
    }

    /**
     * Resolves the base URL from the document properties, or sets the marker if there is none.
     *
     * @throws ReportException2
     *             for internal errors
     */
    private void resolveBaseUrl() throws ReportException2
    {
        // Resolved once per engine; after that baseUrl2 holds either the URL or NO_BASE_URL and
        // later calls return at once.
        if( baseUrl2 == null )
        {
            Properties props = getDocument().getProperties();
            if( props != null )
            {
                String base = props.getProperty( "http_server_port" );
                // A URL is built only when http_server_port is set and cmd is not export;
                // otherwise the marker is stored.
                if( base != null && !"export".equals( props.get( "cmd" ) ) )
                {
                    StringBuilder builder = new StringBuilder( 128 );
                    boolean formulaField = settings.isSelectable();
                    // Server, application context and context are prepended only when the settings
                    // are selectable; otherwise the URL starts with ?init=.
                    if( formulaField )
                    {
                        builder.append( base ).append( props.getProperty( "application_context", "" ) );
                        builder.append( props.getProperty( "context", "/" ) );
                    }
                    baseUrl2 = builder.toString();

                    // The properties are cloned so removing export_fmt and reorder leaves the
                    // document's own properties untouched, and each reorder link appends its own
                    // value.
                    props = (Properties)props.clone();
                    props.remove( "export_fmt" );
                    props.remove( "reorder" );
                    builder = new StringBuilder( 128 );

                    // Example: base B, empty application context, context /r and format F give
                    // B/r?init=F& followed by the remaining properties as a query string.
                    builder.append( baseUrl2 ).append( "?init=" ).append( config.getFormat() ).append( "&" );
                    builder.append( ReportParameters.toQueryStringUnsorted( props ) );
                    baseUrl2 = builder.toString();
                }
                else
                {
                    baseUrl2 = NO_BASE_URL;
                }
            }
            else
            {
                baseUrl2 = NO_BASE_URL;
            }
        }
    }

    @Override
    protected void onSubreportSkipped( ReportEngine2 engine, ChartGroup chart )
    {
        // A skipped subreport ends the builder's current page.
        layoutBuilder.endPage();
    }

    @Override
    protected void drawCanvas( JavaBeanElement canvas )
    {
        // Nothing is drawn without graphics support, matching getGraphics; after the base drawing
        // the builder completes the marker last set by getGraphics, and the marker is cleared so
        // it is not used twice.
        if( !supportsGraphics() )
        {
            return;
        }
        super.drawCanvas( canvas );
        layoutBuilder.drawPainted( pendingMarker, canvas, canvas.getHeight() );
        pendingMarker = null;
    }

    @Override
    protected boolean usesVisitors()
    {
        // Visitors are used unless the dispatcher reports a value layout.
        return !outputSink.isValueLayout();
    }

    @Override
    public boolean allowsReflow()
    {
        return settings.isRepeatable();
    }

    @Override
    protected void onLayoutElement( GroupNode groupTree )
    {
        // Each group tree node is added to the buffer as a FieldCommand.
        elements.add( new FieldCommand( groupTree ) );
    }

    @Override
    protected void onGroupChanged()
    {
        // Example: [A, B, EndPage] gets EndGroup at index 2, giving [A, B, EndGroup, EndPage],
        // while [A, B] gets it at the end, so the group end stays inside its page.
        int index = elements.size();

        // insert the end tag before the page end tag
        if( index > 0 && elements.get( index - 1 ) == EndPage.INSTANCE )
        {
            --index;
        }
        elements.add( index, EndGroup.INSTANCE );
    }

    /**
     * Sets the overflow behavior for the current engine instance. The subreport engines take it from the main report.
     *
     * @param value
     *            the distribution method
     */
    public void setCellDistribution( @Nullable final OverflowMode value )
    {
        // No check is made; null is accepted.
        cellDistribution = value;
    }

    /**
     * Returns the overflow behavior for the current engine instance.
     *
     * @return the overflow behaviour for the given engine instance
     */
    @Nullable
    public OverflowMode getCellDistribution()
    {
        return cellDistribution;
    }

    void addElement( LayoutElement operation )
    {
        // Appends to the current buffer, which the main report replaces after each dispatched
        // page.
        elements.add( operation );
    }

    @Override
    protected void onPageBuffer( OutputBuffer page ) throws ReportException2
    {
        // The watermark is rendered here when multi-line is set and in renderWatermark otherwise,
        // so exactly one of the two paths runs it.
        if( settings.isMultiLine() )
        {
            super.renderWatermark( page );
        }
    }

    @Override
    protected void renderWatermark( OutputBuffer page ) throws ReportException2
    {
        if( !settings.isMultiLine() )
        {
            super.renderWatermark( page );
        }
    }

    @Override
    public BaseFont2 createField( String defaultTextColor, int align, int horizontalAlignment, String format )
                    throws ReportException2
    {
        // Forwards to createFontInfo with the arguments in the same order.
        return settings.createFontInfo( defaultTextColor, align, horizontalAlignment, format );
    }

    @Override
    public boolean supportsPaging()
    {
        return settings.isKeepTogether();
    }

    LayoutSettings getRenderSettings()
    {
        return settings;
    }

    @Override
    protected void renderPendingRange( final int maxPage, final int minPage, final boolean flush ) throws ReportException2
    {
        super.renderPendingRange( maxPage, minPage, flush );
        // Dispatchers laying out with FullTableWriter get a FlushCommand after each rendered
        // range.
        if( outputSink.isLayoutOf( FullTableWriter.class ) )
        {
            elements.add( new FlushCommand() );
        }
    }

    // The following overrides make the inherited methods accessible within this package.

    @Override
    protected int getXPosition()
    {
        return super.getXPosition();
    }

    @Override
    protected int getYPosition()
    {
        return super.getYPosition();
    }

    @Override
    protected void setYPosition( int yp )
    {
        super.setYPosition( yp );
    }

    @Override
    protected ItemList getElementRegistry()
    {
        return super.getElementRegistry();
    }

    protected void layoutMarkedItem( @Nonnull ElementState element, int y, int x, int width, int height,
                                     @Nonnull AbstractSection section ) throws ReportException2
    {
        // Calls the inherited drawElementRegion directly, bypassing this class's override that
        // sends regions to the builder.
        super.drawElementRegion( element, y, x, width, height, section );
    }

    /**
     * Enables or disables document, page, or both elements support. This is used where the container is given outside
     * the current document engine.
     *
     * @param document
     *            if false the document initialization and termination is not written
     * @param page
     *            if false the page terminator is suppressed
     */
    public void setOutputFlags( boolean document, boolean page )
    {
        // Flags are stored inverted, so both outputs are written unless this is called;
        // setOutputFlags(false, true) skips begin, properties, document info and startDocument but
        // keeps page ends.
        skipDocumentOutput = !document;
        skipPageEnd = !page;
    }

    @Override
    protected void copySubreportState( ReportEngine2 engine, ChartGroup chart )
    {
        // The engine must be an HtmlPageRenderer; the copy runs through renderNestedSubreport,
        // which copies through the base class and then draws the subreport text.
        renderNestedSubreport( (HtmlPageRenderer)engine, chart );
    }
}
