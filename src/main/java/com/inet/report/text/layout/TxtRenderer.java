package com.inet.report.text.layout;

import com.inet.lib.collections.CharBytesCache;
import com.inet.lib.collections.ObjectList;
import com.inet.report.AbstractSection;
import com.inet.report.CellContainer;
import com.inet.report.ChartGroup;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabCell;
import com.inet.report.CrosstabGridOptions;
import com.inet.report.CrosstabHeader;
import com.inet.report.CrosstabHeaders;
import com.inet.report.GridLineFormat;
import com.inet.report.JFreeChartElement;
import com.inet.report.LineElement;
import com.inet.report.ParagraphFormat;
import com.inet.report.PictureElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportEngine;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportSettings;
import com.inet.report.RichTextLayouter;
import com.inet.report.SectionContainer;
import com.inet.report.TextElement;
import com.inet.report.TextElement2;
import com.inet.report.TextOrientable;
import com.inet.report.TotalPageCountException;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FixedWidthFont;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.image.DecoderFactory;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font2.TextWidths;
import com.inet.report.crosstab.layout.CellBorderRenderer;
import com.inet.report.crosstab.layout.CrosstabLayout;
import com.inet.report.crosstab.layout.CrosstabPager;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.crosstab.layout.TableBuilder;
import com.inet.report.crosstab.layout.TableBuilderFactory;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a report as plain text on a character grid.
 */
public class TxtRenderer extends ReportEngine2 implements TableBuilderFactory {

    /**
     * Output buffer.
     */
    private transient OutputBuffer output;
    private transient RichTextLayouter layoutHelper2;

    /**
     * The byte[] for the linefeed.
     */
    private transient byte[] newlineBytes;

    /**
     * The String for the linefeed.
     */
    private transient String newline;

    /**
     * The font characteristics.
     */
    private transient FixedWidthFont fontMetrics;

    /**
     * Blank row filled with spaces.
     */
    private transient char[] blankRow;

    /**
     * Saved rows.
     */
    private transient char[][] rows;

    /**
     * The default width of a characters
     */
    private transient int charWidth;

    /**
     * The line height of the font
     */
    private transient int lineHeight;

    /**
     * The ascent of the font
     */
    private transient int ascent;

    /**
     * The page break string as bytes.
     */
    private transient byte[] pageBreakBytes;

    /**
     * A list of horizontal lines currently opened
     */
    private transient ObjectList horizontalLines;

    /**
     * A list of vertical lines currently opened
     */
    private transient ObjectList verticalLines;

    /**
     * The character set
     */
    @Nonnull
    private transient CharBytesCache charset;

    /**
     * The position before the print of a section
     */
    private transient int savedColumn, savedRow;
    /**
     * Index of the lowest row written, or -1 after initRows.
     */
    private transient int maxRowUsed;
    private transient int savedVerticalCount, savedHorizontalCount;

    /**
     * State before the render of a subreport.
     */
    private transient int pendingRow = -1;
    /**
     * Line list sizes when the pending subreport started. They are used to remove its lines again
     * if it is skipped.
     */
    private transient int pendingVerticalCount, pendingHorizontalCount;

    /**
     * Flags for the crosstab grid line styles whose width is set to the line height instead of the character width.
     */
    private static final boolean[] CROSSTAB_TALL_COLUMNS =
            new boolean[]{false, true, true, true, false, false, false, true, true, true, false, false, false, true, true, false};

    /**
     * Creates an instance for a subreport, used by <code>newInstance</code>.
     */
    private TxtRenderer( TxtRenderer parent )
    {
        super( parent );
    }

    /**
     * Creates the renderer for the given engine.
     */
    public TxtRenderer( ReportEngine engine )
    {
        initEngine( engine );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isDataMode()
    {
        return false;
    }

    /**
     * Creates a new output format.
     */
    @Override
    protected void initData()
    {
        // create buffer
        output = new OutputBuffer();

        // create new instance of layout helper
        layoutHelper2 = RichTextLayouter.create( this );
        if( isMainReport() )
        {
            String fontName = ReportEnvironment.config.get( ConfigProperty.txtFontName.getKey(), "MONOSPACED" );
            if( fontName.length() == 0 )
            {
                fontName = "MONOSPACED"; // is a known font name
            }

            // the configured font size is multiplied by 15 to get twips, with a minimum of 45 twips
            int fontSize;

            try
            {
                // The configured size is multiplied by 15 and rounded to get twips. A size of 10
                // gives 150 twips, and a size of 2 gives 30, which is raised to 45. A value that
                // cannot be parsed is logged and 200 twips is used.
                fontSize = (int)Math.round( Double.parseDouble( ReportEnvironment.config.get( ConfigProperty.txtFontSize.getKey(), ConfigProperty.txtFontSize.getDefault() ) ) * 15 );
                if( fontSize < 45 ) // 3 pixel
                {
                    fontSize = 45;
                }
            }
            catch( Throwable ignored )
            {
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( ignored );
                }
                fontSize = 200; // default
            }

            // fontSize is in twips /1440 = inch
            BaseFont2 baseFont = FontContextProvider.getProvider().getContext().createFont( fontName, java.awt.Font.PLAIN, fontSize,
                                                                                                             false );
            fontMetrics = new FixedWidthFont( baseFont );

            Properties properties = getDocument().getProperties();

            // see if there is a different newline char(s) requested, or initiate
            // it from system properties
            newline = System.getProperty( "line.separator", "\n" );
            if( properties != null )
            {
                newline = properties.getProperty( "newline", newline );
            }

            // compute dimensions
            charWidth = fontMetrics.charWidth( ' ' );
            // The +1 adds one extra column. A 12240-twip page with 720-twip side margins and
            // charWidth 120 gives 10800 / 120 + 1 = 91 columns.
            int charPerLine = ( getDataContext().getPageWidth() - getDataContext().getMarginLeft() -
                                getDataContext().getMarginRight() ) / charWidth + 1;

            // init blank row, used to clear or copy rows
            blankRow = new char[charPerLine];
            Arrays.fill( blankRow, 0, charPerLine, ' ' );

            // compute line height and row count
            ascent = fontMetrics.getAscent();
            lineHeight = ascent + fontMetrics.getDescent() + fontMetrics.getLeading();

            // we compute a grid of cells to put the text in
            ReportSettings settings = getDataContext();
            // Division rounds down, so a partial line at the bottom of the page is dropped.
            int numLines = ( settings.getPageHeight() - settings.getMarginTop() - settings.getMarginBottom() ) /
                           lineHeight;

            // if no line fits on the page, the page height is reduced to the margins
            if( numLines <= 0 )
            {
                // With no full line, the page height is reduced to the sum of the margins and the
                // row grid is empty.
                numLines = 0;
                settings.setPageHeight(
                    numLines * lineHeight + settings.getMarginTop() + settings.getMarginBottom() );
            }

            // init rows, used for rendering and inserting text until we save the buffer
            rows = new char[numLines][];
            initRows();

            // create character set
            String charsetName = System.getProperty( "file.encoding" );
            if( properties != null )
            {
                charsetName = properties.getProperty( "encoding", charsetName );
            }
            try
            {
                // If the requested encoding is unsupported, the file.encoding property is tried
                // instead. The encoding actually used is written back to the properties.
                charset = new CharBytesCache( charsetName );
            }
            catch( UnsupportedEncodingException ex )
            {
                try
                {
                    // try to fall back to default characterset
                    charset = new CharBytesCache( System
                        .getProperty( "file.encoding" ) );
                }
                catch( UnsupportedEncodingException ignored )
                {
                    ReportHelper.printStackTrace( ignored );
                }
            }
            if( properties != null )
            {
                properties.setProperty( "encoding", charset.getCharsetName() );
            }

            String pageBreak = null;
            if( properties != null )
            {
                pageBreak = properties.getProperty( "pagebreak" );
            }
            if( pageBreak == null )
            {
                // The default break is a line of '=' as wide as the page.
                char[] line = new char[charPerLine];
                Arrays.fill( line, 0, charPerLine, '=' );
                pageBreak = new String( line );
            }
            // A newline is appended only when the break ends in a printable character (code 32 or
            // higher). A break ending in a control character is used unchanged. An empty break
            // produces no output.
            if( pageBreak.length() > 0 && pageBreak.charAt( pageBreak.length() - 1 ) >= 32 )
            {
                pageBreak = pageBreak + newline;
            }
            pageBreakBytes = charset.encode( pageBreak );
            newlineBytes = charset.encode( newline );

            horizontalLines = new ObjectList();
            verticalLines = new ObjectList();

            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "TXT Font:       \t" + fontName );
                ReportHelper.debug( "TXT char width: \t" + charWidth + " twips" );
                ReportHelper.debug( "TXT char height:\t" + lineHeight + " twips" );
                ReportHelper.debug( "TXT row count:  \t" + numLines );
                ReportHelper.debug( "TXT char per line:\t" + charPerLine );
            }
        }
        else
        {
            // A subreport shares the parent's font, grid, row arrays and line lists, so its output
            // is written directly into the parent's page.
            TxtRenderer parent = (TxtRenderer)getParentReport2();

            // use the parents fields
            fontMetrics = parent.fontMetrics;
            newlineBytes = parent.newlineBytes;
            charWidth = parent.charWidth;
            ascent = parent.ascent;
            lineHeight = parent.lineHeight;
            blankRow = parent.blankRow;
            rows = parent.rows;
            horizontalLines = parent.horizontalLines;
            verticalLines = parent.verticalLines;
            charset = parent.charset;
        }
        // Runs for the main report and for subreports. It rounds every element to the character
        // grid before any layout happens.
        alignRowsToGrid( getReportElements() );
    }

    private final void alignRowsToGrid( ArrayList<SectionContainer> elements )
    {
        // Each value below is rounded to the nearest multiple of lineHeight by adding half a line
        // and then dividing down. With lineHeight 240, 350 becomes 240 and 370 becomes 480.
        int offset = lineHeight / 2;
        int escapementY, height;
        ReportElement element;
        AbstractSection section;
        for( int i = 0, len = elements.size(); i < len; i++ )
        {
            SectionContainer sc = elements.get( i );
            int validHeight = 0;
            boolean fixedHeight = false;
            for( int j = 0, l2 = sc.getElementCount(); j < l2; j++ )
            {
                element = sc.getElement( j );
                switch( element.getType() )
                {
                    case 35:
                    {
                        TextElement2 t = (TextElement2)element;
                        t.setTextRotation( 0 );
                        for( int p = 0; p < t.getParagraphCount(); p++ )
                        {
                            normalizeScale( t.getParagraph( p ) );
                        }
                        break;
                    }
                    case 36:
                    {
                        // set proper line spacing
                        TextElement t = (TextElement)element;
                        // There is no break here, so the code continues into the next case and the
                        // rotation is reset as well.
                        normalizeScale( t );
                    }
                    case 39:
                    {
                        TextOrientable d = (TextOrientable)element;
                        d.setTextRotation( 0 );
                        break;
                    }
                    case 37:
                    case 38:
                    {
                        // snap the section bottom to the line grid
                        section = (AbstractSection)element;
                        section.setBottomY( ( section.getBottomY() + offset ) / lineHeight * lineHeight );
                        // Once set, fixedHeight stays true for the remaining elements of this
                        // container, and their heights are then not rounded.
                        fixedHeight = section.getParentRef() != null && section.getParent() != section.getParentRef();
                        break;
                    }
                    case 49:
                    {
                        CrossTab crosstab = (CrossTab)element;
                        CrosstabGridOptions settings = crosstab.getSettings();
                        settings.setRowHeight( 0 );
                        settings.setColumnWidth( 0 );
                        // The X position is rounded to the nearest column. With charWidth 120, 170
                        // becomes 120 and 190 becomes 240.
                        crosstab.setX( ( crosstab.getX() + charWidth / 2 ) / charWidth * charWidth );
                        // set the grid line widths to the character grid
                        GridLineFormat[] styles = crosstab.getLineStyles();
                        // A set flag in CROSSTAB_TALL_COLUMNS gives that line style the line
                        // height as its width. Any other style gets the character width. Styles
                        // past the end of the flag table are left unchanged.
                        for( int m = 0; m < styles.length && m < CROSSTAB_TALL_COLUMNS.length; m++ )
                        {
                            GridLineFormat gl = styles[m];
                            gl.width = CROSSTAB_TALL_COLUMNS[m] ? lineHeight : charWidth;
                            if( gl.style == 2 )
                            {
                                gl.style = 1;
                            }
                        }
                        crosstab.setLineStyles( styles );

                        CrosstabHeaders rows = crosstab.getRows();
                        for( int m = 0; m < rows.size(); m++ )
                        {
                            CrosstabHeader ch = rows.getHeader( m );
                            clearElementStyle( ch.getFieldElement() );
                            clearElementStyle( ch.getTextElement() );
                        }
                        CrosstabHeaders columns = crosstab.getColumns();
                        for( int m = 0; m < columns.size(); m++ )
                        {
                            CrosstabHeader ch = columns.getHeader( m );
                            clearElementStyle( ch.getFieldElement() );
                            clearElementStyle( ch.getTextElement() );
                        }
                        CellContainer cells = crosstab.getCells();
                        for( int m = 0; m < cells.getGroupCount(); m++ )
                        {
                            CrossTabCell group = cells.getCellGroup( m );
                            int cellCount = group.getCellCount();
                            for( int k = 0; k < cellCount; k++ )
                            {
                                clearElementStyle( group.getCell( k ) );
                            }
                        }

                        // Panel mode is switched on only while the header and cell sizes are
                        // rounded, then switched off again.
                        ReportElementUtils.setPanelEnabled( crosstab, true );
                        for( int m = rows.size() - 1; m >= 0; m-- )
                        {
                            CrosstabHeader ch = rows.getHeader( m );
                            snapSizeToGrid( ch.getFieldElement() );
                            // When the rows are collapsed, only the first row header's text
                            // element is resized.
                            if( m == 0 || !rows.isCollapsed() )
                            {
                                snapSizeToGrid( ch.getTextElement() );
                            }
                        }
                        for( int m = columns.size() - 1; m >= 0; m-- )
                        {
                            CrosstabHeader ch = columns.getHeader( m );
                            snapSizeToGrid( ch.getFieldElement() );
                            snapSizeToGrid( ch.getTextElement() );
                        }
                        for( int m = 0; m < cells.getGroupCount(); m++ )
                        {
                            CrossTabCell group = cells.getCellGroup( m );
                            int cellCount = group.getCellCount();
                            for( int k = 0; k < cellCount; k++ )
                            {
                                snapSizeToGrid( cells.getCellGroup( m ).getCell( k ) );
                            }
                        }
                        ReportElementUtils.setPanelEnabled( crosstab, false );
                        break;
                    }
                }
                escapementY = element.getY();
                escapementY = ( escapementY + offset );
                escapementY = escapementY / lineHeight * lineHeight;
                // A negative Y is logged and the element keeps its old Y.
                if( escapementY >= 0 )
                {
                    element.setY( escapementY );
                }
                else
                {
                    ReportHelper.error( "Element Y < 0: " + escapementY + " - " + element );
                }
                if( !fixedHeight )
                {
                    try
                    {
                        height = element.getHeight();
                        height = ( height + offset ) / lineHeight * lineHeight;
                        element.setHeight( height );
                        // validHeight tracks the lowest snapped element bottom. The container
                        // height is set to the larger of this and its own rounded height, so
                        // snapped elements are never cut off. An element whose height cannot be
                        // read or set is skipped.
                        validHeight = Math.max( validHeight, escapementY + height );
                    }
                    catch( Exception ex )
                    {
                        // eat it
                    }
                }
            }
            // align section height to the line grid
            sc.setHeight( Math.max( validHeight, ( sc.getHeight() + offset ) / lineHeight * lineHeight ) );
        }
    }

    private final void normalizeScale( ParagraphFormat pf )
    {
        double spacing = pf.getLineSpacing();
        // -Double.MAX_VALUE means no relative spacing is set, and the ratio is derived from the
        // spacing type and the font size.
        if( spacing == -Double.MAX_VALUE )
        {
            // no relative spacing set, compute it from the font size
            spacing = (double)pf.getLineSpacingType() / fontMetrics.getSize();
        }
        double newValue;
        // Line spacing is rounded down to whole lines, with a minimum of one. For example, 0.8
        // becomes 1, 1.5 becomes 1, and 2.7 becomes 2.
        if( spacing < 1 )
        {
            newValue = 1;
        }
        else
        {
            newValue = Math.floor( spacing );
        }
        pf.setLineSpacing( newValue );
    }

    private final void clearElementStyle( ReportElement element )
    {
        if( element == null )
        {
            return;
        }
        if( element instanceof TextOrientable )
        {
            ( (TextOrientable)element ).setTextRotation( 0 );
        }
        element.setRightLineVisible( false );
        element.setRightLineColor( null );

        element.setShadowStyle( 0 );
        element.setFillColor( null );
        element.setFillStyle( 0 );
        element.setPatternColor( null );

        element.setDiagonalStyle( 0 );
        element.setShadowColor( null );
        element.setLeftLineStyle( 0 );
        element.setDiagonalColor( null );
    }

    /**
     * Sets the element height to fit multiple rows and width as fit multiple characters.
     *
     * @param element the element to resize
     */
    private final void snapSizeToGrid( ReportElement element )
    {
        if( element == null )
        {
            return;
        }
        int currentHeight = element.getHeight();
        if( currentHeight > 0 )
        {
            // A positive height becomes at least one line. With lineHeight 240, a height of 100
            // becomes 240.
            element.setHeight(
                Math.max( ( currentHeight + ( lineHeight / 2 ) ) / lineHeight * lineHeight, lineHeight ) );
        }
        currentHeight = element.getWidth();
        if( currentHeight > 0 )
        {
            // The width is rounded to the nearest column and can become 0. With charWidth 120, a
            // width of 50 becomes 0.
            element.setWidth( ( currentHeight + ( charWidth / 2 ) ) / charWidth * charWidth );
        }
    }

    /**
     * Prepare the text rows for printing.
     */
    private final void initRows()
    {
        // fill every row with blanks
        int len = rows.length;
        for( int i = 0; i < len; i++ )
        {
            // Each row gets its own copy of blankRow so the shared blank row is never written
            // into.
            rows[i] = (char[])blankRow.clone();
        }
        maxRowUsed = -1;
    }

    /**
     * State for page restore.
     */
    static final class PageState extends StateBase
    {
        /**
         * Saved state.
         */
        private int savedColumn, savedRow;
        private int savedVerticalCount, savedHorizontalCount;
    }

    /**
     * @return a new report state instance, used to record and restore an report positions.
     */
    @Override
    protected final StateBase createRecord()
    {
        PageState ps = new PageState();
        onStateSaved( ps );
        return ps;
    }

    /**
     * Saves the state. The values that needs to be
     * saved must be copied into the PageState object.
     *
     * @param state the reportState returned by createRecord()
     */
    @Override
    protected final void onStateSaved( StateBase state )
    {
        PageState ps = (PageState)state;
        ps.savedColumn = savedColumn;
        ps.savedRow = savedRow;
        ps.savedVerticalCount = verticalLines.size();
        ps.savedHorizontalCount = horizontalLines.size();
    }

    /**
     * TXT pages can always be restored.
     */
    @Override
    protected final boolean canRestore()
    {
        return true;
    }

    /**
     * Resets the position only.
     *
     * @param state the reportState returned by createRecord()
     */
    @Override
    protected final void onStateRestored( StateBase state )
    {
        PageState ps = (PageState)state;
        // Removes the text drawn since the state was saved, and truncates both line lists back to
        // their sizes at save time.
        clearRange( ps.savedColumn, ps.savedRow );
        verticalLines.setSize( ps.savedVerticalCount );
        horizontalLines.setSize( ps.savedHorizontalCount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final ReportEngine2 newInstance()
    {
        return new TxtRenderer( this );
    }

    /**
     * This method is called, after the data has been rendered. All necessary data to
     * write a page have to be fetched from the pageList.
     */
    @Override
    protected final void finishData()
    {
        if( getPageList() == null )
        {
            return; // no pages
        }
        int pageCount = getPageList().size();
        if( pageCount == 0 )
        {
            return; // no pages
        }
        setInitialized( true );
        int holesoffset = pageWidth - pageHeight;
        try
        {
            int currentPage = -1;
            // iterate over pageList and handle TotalPageCounts
            for( int i = 0; i < pageCount; i++ )
            {
                try
                {
                    // Every page list entry is treated as a TotalPageCountException. Consecutive
                    // entries for the same page share a single read and write. If an entry fails,
                    // it is logged and the loop continues with the next entry.
                    TotalPageCountException tpce = (TotalPageCountException)getPageList().elementAt( i );
                    if( tpce.getElement() != null )
                    {
                        if( tpce.getPage() != currentPage )
                        {
                            if( currentPage >= 0 )
                            {
                                // store last modified page
                                writePage( currentPage );
                                setPageBuffer( currentPage, output );
                            }
                            // read the page
                            currentPage = tpce.getPage();
                            readPage( currentPage );
                        }
                        tpce.write( holesoffset );
                    }
                }
                catch( Exception ex2 )
                {
                    ReportHelper.printStackTrace( ex2 );
                }
            }
            // store last modified page
            writePage( currentPage );
            setPageBuffer( currentPage, output );
        }
        catch( ArrayIndexOutOfBoundsException ex )
        {
            // ignore
        }
        setInitialized( false );
        // Releases the grid. The rows array is also shared with subreports.
        rows = null;
    }

    /**
     * @see ReportEngine2#writePage(boolean)
     */
    @Override
    protected final void writePage( boolean eof ) throws ReportException2
    {
        if( isMainReport() )
        {
            // write buffer into page
            writePage( getNextPageNumber() );
            // store page as dummy into pagesList
            writePageBuffer( output, getYPosition() );
            // init rows for next page
            initRows();
        }
        else
        {
            writePageBuffer( output, getYPosition() );
        }
    }

    /**
     * Write a page (= vector of rows).
     *
     * @param pageNumber the page to render
     */
    private final void writePage( int pageNumber )
    {
        // clear output buffer
        output.reset();

        // write pagebreak
        if( pageNumber > 1 )
        {
            // Every page after the first starts with the page-break bytes. readPage skips the same
            // length when it parses the page back.
            output.write( pageBreakBytes );
        }
        // Vertical lines are burned into the rows before the rows are written.
        drawVerticalLines();

        int len = rows.length;
        for( int i = 0; i < len; i++ )
        {
            // horizontalLines is kept sorted by startRow (see addRule), so only the front of the
            // list needs checking. Rules for row i are merged into one extra output line written
            // before the row, and they are removed from the list once written.
            if( horizontalLines.size() > 0 && ( (TextSpan)horizontalLines.elementAt( 0 ) ).startRow == i )
            {
                char[] row = (char[])blankRow.clone();
                while( horizontalLines.size() > 0 )
                {
                    TextSpan span = (TextSpan)horizontalLines.elementAt( 0 );
                    if( span.startRow == i )
                    {
                        horizontalLines.removeElementAt( 0 );
                        Arrays.fill( row, span.startColumn, span.endColumn, '-' );
                    }
                    else
                    {
                        break;
                    }
                }
                writeRow( row );
            }
            writeRow( rows[i] );
        }
    }

    /**
     * Parse from a page to a vector of rows.
     *
     * @param pageNumber the page to read
     * @throws Exception if an error occurs
     */
    private final void readPage( int pageNumber ) throws Exception
    {
        byte[] bytearr = fetchPageData( pageNumber );
        String pageAsString = new String( bytearr, charset.getCharsetName() );

        // parse from string to vector of rows
        int position = 0;
        // skip page_break
        if( pageNumber > 1 )
        {
            position += pageBreakBytes.length;
        }
        // cycle through lines
        int len = rows.length;
        char[] row;
        for( int i = 0; i < len; i++ )
        {
            // read row
            int endPosition = pageAsString.indexOf( newline, position );
            // A row missing from the stored page stays blank.
            row = (char[])blankRow.clone();

            // check if row exists
            if( endPosition >= position )
            {
                copyChars( row, 0, pageAsString, position, endPosition );
                position = endPosition + newline.length();

                if( isRuleRow( row ) )
                {
                    // record all rules in row
                    recordRules( row, i );
                    // A row made only of '-' and blanks was written by writePage as an extra rule
                    // line that is not part of the grid. Its spans are recorded in horizontalLines
                    // under index i, and the next text line is read into the same row i. This
                    // matches writePage, which writes the rule line just before rows[i].
                    i--; // the rule row does not occupy a row, read the next line into the same row
                    continue;
                }
            }
            rows[i] = row;
        }
    }

    /**
     * Parses a char line for rules only (-)
     *
     * @param row the row to parse
     * @return boolean true if only rules exists
     */
    private final boolean isRuleRow( char[] row )
    {
        // A blank row is not treated as a rule row, because it needs at least one '-'.
        boolean hasData = false;
        int cLen = row.length;
        for( int i = 0; i < cLen; i++ )
        {
            switch( row[i] )
            {
                case ' ':
                    break; // ignore
                case '-':
                    hasData = true;
                    break;
                default:
                    return false;
            }
        }
        return hasData;
    }

    /**
     * Reads the content of a row and saves all rules.
     *
     * @param row the row to parse
     * @param rowIndex the row index of teh row
     */
    private final void recordRules( char[] row, int rowIndex )
    {
        TextSpan span = null;
        for( int i = 0; i < row.length; i++ )
        {
            switch( row[i] )
            {
                case ' ':
                    // end processing
                    if( span != null )
                    {
                        // A span ends at the first blank after a run of '-'. endColumn is
                        // exclusive.
                        span.endColumn = i;
                        horizontalLines.addElement( span );
                        span = null;
                    }
                    break;
                case '-':
                    if( span == null )
                    {
                        // start processing
                        span = new TextSpan();
                        span.startRow = span.endRow = rowIndex;
                        span.startColumn = i;
                    }
                    break;
                default:
                    // just ignore
                    break;
            }
        }
    }

    /**
     * Draws the recorded vertical lines.
     */
    private final void drawVerticalLines()
    {
        TextSpan span;
        int currentX;
        for( int i = 0; i < verticalLines.size(); i++ )
        {
            span = (TextSpan)verticalLines.elementAt( i );
            currentX = span.startColumn;
            // draw the line char only on blank positions
            for( int y = span.startRow; y < span.endRow; y++ )
            {
                // endRow is exclusive. The '|' only fills blank cells, so text is never
                // overwritten. The list is cleared after drawing, so each vertical line is drawn
                // onto one page only.
                if( rows[y][currentX] == ' ' )
                {
                    rows[y][currentX] = '|';
                }
            }
        }
        verticalLines.clear();
    }

    /**
     * Position X and Y before an element is printed.
     *
     * @param table is the table to render
     * @param rowY is the y offset of the row
     */
    @Override
    protected void beforeElement( SectionLayout table, int rowY )
    {
        super.beforeElement( table, rowY );
        // The saved column and row are what clearRange blanks from. The list sizes are what the
        // lists are truncated to later.
        savedColumn = toColumn( getXPosition() );
        savedRow = toRow( getYPosition() );
        savedVerticalCount = verticalLines.size();
        savedHorizontalCount = horizontalLines.size();
    }

    /**
     * Restores the saved position and line counts.
     */
    @Override
    protected void onElementDone( SectionLayout table, boolean stretched ) throws ReportException2
    {
        // Blanks the text from the saved column and row, and truncates the line lists to their
        // counts recorded in beforeElement or markRowStart.
        clearRange( savedColumn, savedRow );
        verticalLines.setSize( savedVerticalCount );
        horizontalLines.setSize( savedHorizontalCount );
    }

    /**
     * Remembers position needed for text overflow, spanning sections.
     */
    @Override
    protected void markRowStart( SectionContainer sc )
    {
        super.markRowStart( sc );
        savedColumn = toColumn( getXPosition() );
        savedRow = toRow( getYPosition() );
        savedVerticalCount = verticalLines.size();
        savedHorizontalCount = horizontalLines.size();
    }

    /**
     * Will clear all text spanning columns below the rendered element.
     *
     * @param x the x offset to start removing
     * @param y the y offset to start removing
     */
    private final void clearRange( int x, int y )
    {
        // Blanks every row from y to maxRowUsed, from column x to the row end, then sets
        // maxRowUsed to y. If y is past maxRowUsed, no row is touched.
        maxRowUsed = Math.min( maxRowUsed, rows.length - 1 );
        for( int i = y; i <= maxRowUsed; i++ )
        {
            char[] row = rows[i];
            if( x < row.length )
            {
                Arrays.fill( row, x, row.length, ' ' );
            }
        }
        maxRowUsed = y;
    }

    /**
     * Writes a row to the output buffer. Truncates trailing spaces to raise
     * performance if a row contains lots of unused characters.
     *
     * @param row The row to write into the output
     */
    private final void writeRow( char[] row )
    {
        // search for last non-space character
        int len = row.length;
        int lastCharacterIndex;
        // Trailing blanks are not written. A row with no other content becomes a bare newline, so
        // the row count is kept.
        for( lastCharacterIndex = len - 1; lastCharacterIndex >= 0; lastCharacterIndex-- )
        {
            // lastCharacter not a space
            if( row[lastCharacterIndex] != ' ' )
            {
                break;
            }
        }

        // write rows
        if( lastCharacterIndex >= 0 )
        {
            writeChars( row, lastCharacterIndex + 1 );
        }

        // write newline
        output.write( newlineBytes );
    }

    /**
     * Writes a row to the output buffer as bytes.
     *
     * @param row The row to write into the output
     * @param len The amount of characters out write
     */
    private final void writeChars( char[] row, int len )
    {
        for( int i = 0; i < len; i++ )
        {
            char c = row[i];
            // 0 chars are the second halves of wide characters and are skipped.
            if( c > 0 )
            {
                byte[] oneByte = charset.encode( c );
                output.write( oneByte );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void drawElement( SectionLayout table, int rowX, int rowY )
    {
        // draw only text
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void afterElement( SectionLayout table, int rowY )
    {
        // do nothing
    }

    /**
     * Lays out and writes a text element.
     */
    @Override
    protected int measureLabel( TextElement2 t, int rowY ) throws ReportException2
    {
        int height = layoutHelper2.layoutElement( t, rowY, true );
        if( height > 0 )
        {
            layoutHelper2.writeText( t );
            // Returns the bottom Y of the laid-out text, or 0 when nothing was laid out.
            return t.getY() + height;
        }
        return 0;
    }

    /**
     * Prints a native field.
     */
    @Override
    protected int measureNativeField( TextElement field, int rowY ) throws ReportException2
    {
        int height = layoutHelper2.layoutElement( field, rowY, true );
        if( height > 0 )
        {
            layoutHelper2.writeText( field );
            return field.getY() + height;
        }
        return 0;
    }

    /**
     * Adds a line.
     *
     * @param startX the start X (twips)
     * @param startY the start Y (twips)
     * @param endX the end X (twips)
     * @param endY the end Y (twips)
     * @param width the line width
     */
    private final void addRule( int startX, int startY, int endX, int endY, int width )
    {
        // line with zero thickness gets ignored
        if( width == 0 )
        {
            // A line of width 0 is not recorded.
            return;
        }
        TextSpan txtSpan = new TextSpan();
        txtSpan.startColumn = toColumn( startX );
        txtSpan.startRow = toRowClamped( startY );
        txtSpan.endColumn = toColumn( endX );
        txtSpan.endRow = toRowClamped( endY );
        // The lowest row reached by a line also extends the range that clearRange blanks.
        if( txtSpan.endRow > maxRowUsed )
        {
            maxRowUsed = txtSpan.endRow;
        }
        // simple cases
        if( txtSpan.startColumn == txtSpan.endColumn )
        {
            // toColumn can return blankRow.length, one past the last column. Such a vertical span
            // would index outside the row in drawVerticalLines, so it is dropped.
            if( txtSpan.startColumn < blankRow.length )
            {
                // add never outside of row
                verticalLines.addElement( txtSpan );
            }
            // Only vertical spans (same column) and horizontal spans (same row) are recorded. A
            // span that is neither is not recorded.
            return;
        }
        else if( txtSpan.startRow == txtSpan.endRow )
        {
            TextSpan tmp;
            // Inserts after the last span whose startRow is not greater than the new one. This
            // keeps the list sorted by startRow with insertion order among equal rows, which
            // writePage relies on.
            for( int i = horizontalLines.size() - 1; i >= 0; i-- )
            {
                tmp = (TextSpan)horizontalLines.elementAt( i );
                if( txtSpan.startRow >= tmp.startRow )
                {
                    // append in the list
                    horizontalLines.insertElementAt( txtSpan, i + 1 );
                    return;
                }
            }
            // insert on start
            horizontalLines.insertElementAt( txtSpan, 0 );
            return;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void drawShape( int x1, int y1, int x2, int y2, LineElement resultElement, boolean isHole )
    {
        addRule( x1, y1, x2, y2, TextWidths.getLineWidth2( resultElement ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void drawTextRect( int left, int top, int right, int bottom, AbstractSection section, boolean b )
    {
        // left line
        addRule( left, top, left, bottom, TextWidths.getLeftBorderWidth( section ) );
        // right line
        addRule( right - charWidth, top, right - charWidth, bottom, TextWidths.getRightBorderWidth( section ) );
        // top line
        addRule( left, top, right, top, TextWidths.getTopBorderWidth( section ) );
        // bottom line
        addRule( left, bottom, right, bottom, TextWidths.getBottomBorderWidth( section ) );
    }

    /**
     * @param element the row source
     * @return always 1
     */
    @Override
    protected final int measureNoteRow( RowSource element, int limitY )
    {
        return 1;
    }

    /**
     * @return always 1
     */
    @Override
    protected final int measureChart( JFreeChartElement chart )
    {
        return 1;
    }

    /**
     * Returns 1 if the picture of the row can be decoded, else 0.
     * @param element info for layouting and rendering the images
     */
    @Override
    protected final int measureTableRow( RowSource element, int limitY ) throws ReportException2
    {
        PictureElement pe = element.getPictureElement();
        Object o = null;
        try
        {
            // An evaluation error counts as no picture. The row counts as 1 only when the value
            // decodes as an image.
            o = getDataCursor().evaluate( false, pe.getSourceField() );
        }
        catch( ReportException2 uoe )
        {
            // ignore
        }
        if( o != null && DecoderFactory.decodeObject( o ) != null )
        {
            return 1;
        }
        return 0;
    }

    /**
     * Saves the drawing state before starting to render a subreport, so it can be undone later by
     * {@link #onSubreportSkipped(ReportEngine2, ChartGroup)}.
     * @param sub the subreport engine
     * @param image the chart group
     */
    protected final void copyPendingState( TxtRenderer sub, ChartGroup image )
    {
        super.copySubreportState( sub, image );
        // TXT subreports start at 0,0 but with an offset, so we decrement the offset while passing it on
        sub.setOffsetX( sub.getOffsetX() - getDataContext().getMarginLeft() );
        sub.setOffsetY( sub.getOffsetY() - getDataContext().getMarginTop() );
        // save the drawing position for the removal of the drawing on overflow
        pendingRow = toRowClamped( getYPosition() + image.getY() );
        // pendingRow and these counts let onSubreportSkipped remove everything the subreport drew.
        // A pendingRow of -1 means no subreport is pending.
        pendingVerticalCount = verticalLines.size();
        pendingHorizontalCount = horizontalLines.size();
    }

    /**
     * finishes rendering of a subreport
     */
    @Override
    protected final void renderSubreport( ReportEngine2 sub, ChartGroup image, int y, boolean overflow, byte[] holes )
    {
        // copy the max row used for the background filling
        maxRowUsed = Math.max( maxRowUsed, ( (TxtRenderer)sub ).maxRowUsed );
    }

    /**
     * Removes the drawing of a skipped subreport.
     */
    @Override
    protected final void onSubreportSkipped( ReportEngine2 sub, ChartGroup image )
    {
        if( pendingRow == -1 )
        {
            return; // not in subreport
        }

        verticalLines.setSize( pendingVerticalCount );
        horizontalLines.setSize( pendingHorizontalCount );

        // fill the background up to the max row used of the subreport
        int fromColumn = toColumn( image.getX() );
        // Blanks the columns covered by the subreport image, from pendingRow down to the lowest
        // row used by either report. maxRowUsed is limited to the last row so the loop stays in
        // bounds.
        int toColumn = toColumn( image.getX() + image.getWidth() );
        maxRowUsed = Math.max( maxRowUsed, ( (TxtRenderer)sub ).maxRowUsed );
        maxRowUsed = Math.min( maxRowUsed, rows.length - 1 );
        for( int i = pendingRow; i <= maxRowUsed; i++ )
        {
            char[] chars = rows[i];
            Arrays.fill( chars, fromColumn, toColumn, ' ' );
        }
        // Reset so that a second skip notice for the same subreport does nothing.
        pendingRow = -1;
    }

    /**
     * Lays out a crosstab.
     */
    @Override
    protected int measureTable( DisplayCell table, int limitY ) throws ReportException2
    {
        // The grid spec reports no fill, no auto size and a size of 0 for every row and column.
        return new CrosstabPager().layoutPages( table, limitY, this, this, new GridSpec()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isFillEmpty()
                {
                    return false;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isAutoSize()
                {
                    return false;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public int getSize( int pos, boolean isRow )
                {
                    return 0;
                }

            } );
    }
    @Override
    @Nullable
    public TableBuilder createTable( CrossTab element, CrosstabLayout layout, GridSpec gridSpec )
    {
        // Crosstab borders are drawn as text through TxtBorderDrawer.
        return new CellBorderRenderer( element, layout, new TxtBorderDrawer( this ) );
    }

    /**
     * @return the charset
     */
    @Nonnull
    CharBytesCache getCharset()
    {
        return charset;
    }

    @Override
    protected int getYPosition()
    {
        return super.getYPosition();
    }

    int toColumn( int x )
    {
        // Converts twips to a column, relative to the current X position and offset, limited to
        // 0..blankRow.length. With charWidth 120 and a total of 250 the result is column 2.
        return Math.max( Math.min( ( x + getXPosition() + getOffsetX() ) / charWidth, blankRow.length ), 0 );
    }

    int toRow( int y )
    {
        // Integer division rounds down. With lineHeight 240, y + offset 479 gives row 1.
        return ( y + getOffsetY() )/ lineHeight;
    }

    /**
     * Limits the row to rows.length, which is valid as an exclusive end row but is one past the
     * last row index.
     */
    private final int toRowClamped( int y )
    {
        return Math.min( toRow( y ), rows.length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawBackground( Chunk2 chunk, int x, int y, int width )
    {
        switch( chunk.getChunkType() )
        {
            case 1:
            {
                // write text chunk as a part
                int cX, cY;
                // y is the text baseline, so the ascent is subtracted to get the top of the line
                // before it is turned into a row. With ascent 180, lineHeight 240 and a baseline
                // at 600 twips (no offset), the row is (600 - 180) / 240 = 1.
                cX = toColumn( x );
                // Round down y
                cY = toRow( y + getYPosition() - ascent );
                // Chunks above or below the row grid, or left of column 0, are not written. A
                // column past the right edge is limited by toColumn, and copyChars then writes
                // nothing.
                if( cY >= rows.length || cY < 0 || cX < 0 )
                {
                    // outside of the page rows
                    break;
                }
                // maxRowUsed is the lowest row written so far. clearRange and onSubreportSkipped
                // only blank rows down to this index.
                if( cY > maxRowUsed )
                {
                    maxRowUsed = cY;
                }
                String cT = ( (TextChunk)chunk ).getText();
                writeText( cX, cY, cT, 0, cT.length() );
                break;
            }
            case 3:
            {
                writeSymbol( (BulletChunk)chunk, x, y );
                break;
            }
        }
    }

    /**
     * Writes a piece of text on a row.
     *
     * @param column The column where to write the text start
     * @param row The row index where to write the text
     * @param text The text to write
     * @param start the start postion in the text
     * @param end the exclusive end in the text
     */
    void writeText( int column, int row, String text, int start, int end )
    {
        char[] chars = rows[row];
        copyChars( chars, column, text, start, end );
    }

    /**
     * Copies text[start..end) into chars from the given column and stops at the array end, so text
     * running past the right edge is cut off. Each wide character takes two columns, which shifts
     * every later character one column right.
     */
    private void copyChars( char[] chars, int column, String text, int start, int end )
    {
        int toColumn = column - start;
        for( int i = start; i < end; i++ )
        {
            char ch = text.charAt( i );
            int pos = i + toColumn;
            if( pos >= chars.length )
            {
                break;
            }
            chars[pos] = ch;
            if( !isWideChar( ch ) )
            {
                continue;
            }

            // a wide character takes two columns, the following column is marked with a 0 char
            toColumn++;
            pos = i + toColumn;
            if( pos >= chars.length )
            {
                break;
            }
            // The 0 marks the second half of a wide character, and writeChars never writes a 0. If
            // "W" is wide and "Wa" is copied at column 3, column 3 holds 'W', column 4 holds 0 and
            // column 5 holds 'a'.
            chars[pos] = 0; // skipped when writing the row
        }
    }

    /**
     * Checks whether the character is wider than a single column.
     */
    boolean isWideChar(char ch)
    {
        // Any character wider than a space counts as taking two columns.
        return fontMetrics.charWidth( ch ) > charWidth;
    }

    /**
     * Writes the bullet or number of a list item.
     */
    private void writeSymbol( BulletChunk sc, int x, int y )
    {
        // Level 1 gives "#", level 2 gives "o", levels 5 to 9 give a formatted number, and every
        // other level gives "*". The symbol is drawn as an ordinary text chunk.
        String str = "";
        switch( sc.getLevel() )
        {
            case 1:
            {
                str = "#";
                break;
            }
            case 2:
            {
                str = "o";
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            {
                str = ListChunk.formatNumber( sc.getValue(), sc.getLevel() );
                break;
            }
            default:
            {
                str = "*";
                break;
            }
        }
        TextChunk bullet = new TextChunk( str, null );
        drawBackground( bullet, x, y, 0 );
    }

    @Override
    public final BaseFont2 createField( String fontFamily, int style, int size, String encoding )
    {
        // Every font request gets the same fixed-width font, so all text is measured against one
        // column width.
        return this.fontMetrics;
    }

    @Override
    protected boolean supportsGraphics()
    {
        return false;
    }

    @Override
    protected boolean usesVisitors()
    {
        return true;
    }

    @Override
    protected void copySubreportState( ReportEngine2 sub, ChartGroup element )
    {
        copyPendingState( (TxtRenderer)sub, element );
    }

    /**
     * A line span in columns and rows.
     */
    static final class TextSpan
    {
        private int startColumn, startRow;
        private int endColumn, endRow;
    }
}
