/*
 * Turns a laid-out report into a binary stream of records and stores that stream page by page.
 * Most records are a type number, then a length inserted by insertLength, then the payload; each
 * finished stream is closed by an Adler32 checksum. The main report owns the font, style,
 * embedded-font and image tables, and subreports borrow them through initData, getFontData2 and
 * ensureEmbeddedFonts. Drawing goes to footerElements, textBuffer (section backgrounds) or
 * deferredBuffer (deferred lines and boxes), and the color, border and text-color setters skip
 * records that currentState shows are already in effect. writePage puts the header, fonts, styles
 * and the three buffers together. finishData then reopens each stored page, writes the page-list
 * entries into it, embeds the fonts and stores the page again with a new checksum.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.report.biff.ErrorPages;
import com.inet.report.biff.ImageUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.cache.ReportCache;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font2.TrueTypeSubsetWriter;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.BulletChunk;
import com.inet.report.font.Chunk2;
import com.inet.report.font.ChunkLocation;
import com.inet.report.font.DefaultFont;
import com.inet.report.font.EmbeddedFontDefinition;
import com.inet.report.font.FontKey;
import com.inet.report.font.FontStore;
import com.inet.report.font.FontWrapper;
import com.inet.report.font.ImageChunk;
import com.inet.report.font.ListChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.error.Messages;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ImageData;
import com.inet.report.image.ImageIODecoder;
import com.inet.report.image.PngConverter;
import com.inet.report.input.ParameterField;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.FontAttributes;
import com.inet.report.font2.FontContextProvider;
import com.inet.report.font2.TextWidths;
import com.inet.report.font2.UnembeddedFontTracker;
import com.inet.report.crosstab.layout.CellBorderRenderer;
import com.inet.report.crosstab.layout.CrosstabLayout;
import com.inet.report.crosstab.layout.TableBuilder;
import com.inet.report.crosstab.layout.CrosstabPager;
import com.inet.report.crosstab.layout.GridSpec;
import com.inet.report.crosstab.layout.TableBuilderFactory;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.SortKeyBuilder;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;
import com.inet.report.pdf.encrypt.PdfCryptoUtil;
import com.inet.report.graphics.FallbackTextWriter;
import com.inet.viewer.ReportConstants;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.Adler32;

import javax.annotation.Nonnull;

/**
 * Renders a report into a binary stream of drawing records.
 */
public class ReportRendererJava2 extends ReportEngine2 implements ReportConstants, TableBuilderFactory, FallbackTextWriter.ElementSink
{

    /**
     * Factor that packs the baseline mode above the rotation value of a text record.
     */
    private static final int STEP_UNIT = 512;

    /**
     * Read by serializeFont as the flag that says whether embedded font data is built and written
     * compressed.
     */
    private final static ConfigValue<Boolean> embedFonts = new ConfigValue<Boolean>( ConfigProperty.compressFontViewer );

    /**
     * Font table shared by a main report and its subreports; a font's position in this list is the
     * font number written into text records and the order in which writeFonts emits font records.
     */
    private transient ArrayList<FontKey> fontEntries;
    /**
     * Border style definitions of eight ints each, deduplicated by findOrAddStyle; the list index
     * is the border id that setBorderId writes and the order in which writeStyles emits them.
     */
    private transient ArrayList<int[]> styleSets;
    /**
     * Maps a font key string to its index in fontEntries. getFontIndex builds keys as
     * family+size+" "+style, onPageBuffer as name+style+" "+size.
     */
    private transient HashMap<String, Integer> fontMap;

    /**
     * Single snapshot reused for every element: beforeElement and markRowStart fill it, and
     * onElementDone rolls the buffers and states back to it.
     */
    private transient SaveState savedState;
    /**
     * Drawing surface for crosstabs, bullets, images and paints; writePage disposes it so the
     * shapes it still holds are written before the page is put together.
     */
    private transient RendererGraphics graphics;

    /**
     * Only set and read through setCurrentAlpha and getCurrentAlpha in this class.
     */
    private transient int currentAlpha;

    /**
     * Last line width written by setLineWidth, used to skip a record when the width has not
     * changed.
     */
    private transient int currentLineWidth;
    /**
     * Ids and paints last written to the buffer being filled. drawShape and drawTextRect swap
     * deferredState in while they write to deferredBuffer, so each buffer's setters compare
     * against the state of that buffer.
     */
    private transient GraphicsState currentState;
    /** Separate output buffer for section backgrounds. */
    private transient OutputBuffer textBuffer;
    /** Separate output buffer for deferred lines and boxes. */
    private transient OutputBuffer deferredBuffer;
    /**
     * Same bookkeeping as currentState, but for the records in deferredBuffer.
     */
    private transient GraphicsState deferredState;
    /**
     * Fill id at page start; writePage appends it to deferredBuffer so that footerElements, which
     * follows, starts from the state it was recorded against.
     */
    private transient int savedGradientId;
    /**
     * Stroke id at page start; writePage appends it after textBuffer and after deferredBuffer for
     * the same reason.
     */
    private transient int savedPaintId;
    /**
     * Border id at page start; appended to deferredBuffer only when that buffer left a different
     * border active and the saved id is not -1.
     */
    private transient int savedStrokeId;
    /**
     * Lays out text elements for renderBlock and writes their chunks back through drawChunk.
     */
    private transient RichTextLayouter layouter;

    /**
     * Bullet shapes collected while a text element is written; drawShapes paints them after the
     * text and then drops the list.
     */
    private transient List<ChunkLocation> shapes;
    /** Numbered list current value.*/
    private transient String numberPrefix;
    /**
     * Numbering prefix of the list being written: copied from numberPrefix when a list starts and
     * shortened by one level when a list ends.
     */
    private transient String currentNumberPrefix;

    /**
     * Creation date in milliseconds, written at the end of the page-properties record; only the
     * main report sets it.
     */
    private transient long timestamp;
    /**
     * Embedded fonts keyed by font name plus style, with ids handed out in insertion order;
     * created lazily by ensureEmbeddedFonts and used only on the main report.
     */
    private transient HashMap<String, EmbeddedFontDefinition> embeddedFonts;

    /**
     * Passed to font resolution in createField and to the FallbackTextWriter, so that font
     * resolution and text writing use the same objects.
     */
    private transient FontStore fontCatalog;
    private transient Hashtable<String, TrueTypeSubsetWriter> fontCache;
    /**
     * Collects names of fonts that could not be embedded; finishData reports them once before the
     * pages are finished.
     */
    private transient UnembeddedFontTracker resourceTable;
    /**
     * Splits text chunks and hands each piece back to accept; the rotation set in renderBlock is
     * passed to it.
     */
    private transient FallbackTextWriter textRenderer;

    /**
     * Rotation in degrees of the text element being written; accept, drawChunk and renderRecord
     * read it. At 180 the text runs toward smaller x.
     */
    private transient int rotation;
    /**
     * Glyph orientation of the current text element; it becomes the orientation packed into each
     * text record.
     */
    private transient int baseline;

    // underline state
    private transient int lineStartX = -1;
    /**
     * With lineStartX, -1 in lineStartY means no underline is pending; the end, thickness, offset
     * and color fields describe the run merged so far.
     */
    private transient int lineStartY = -1;
    private transient int lineEndX = -1;
    private transient int lineEndY = -1;
    private transient int lineThickness = -1;
    private transient int lineAscent = -1;
    private transient int lineColorIndex = -1;

    // strikethrough state
    private transient int strikeStartX = -1;
    /**
     * strikeStartY of -1 means no strikethrough is pending; the other strike fields mirror the
     * underline fields.
     */
    private transient int strikeStartY = -1;
    private transient int strikeEndX = -1;
    private transient int strikeEndY = -1;
    private transient int strikeThickness = -1;
    private transient int strikeAscent = -1;
    private transient int strikeColorIndex = -1;

    /**
     * Rotation and baseline of the run being collected. Underline and strikethrough share them,
     * and the flush methods use them to place the rectangle.
     */
    private transient int textRotation;
    private transient int textStyle;

    /**
     * Used by writeTextRun when a run has orientation 0; 4 % 4 is 0, so it adds nothing to the
     * packed rotation.
     */
    private static final int DEFAULT_BASELINE = 4;
    /**
     * Font size divided by these gives line thickness and offset; for size 300: underline offset
     * 300/16.437788 = 18, thickness 23 (31 when bold), strike offset 84, strike thickness 14.
     */
    private static final float UNDERLINE_BOLD_THICKNESS_DIVISOR = 9.65334F;
    private static final float UNDERLINE_THICKNESS_DIVISOR = 12.525581F;
    private static final float UNDERLINE_OFFSET_DIVISOR = 16.437788F;
    private static final float STRIKE_OFFSET_DIVISOR = 3.564151F;
    private static final float STRIKE_THICKNESS_DIVISOR = 20.078432F;

    /**
     * Creates a new instance initialized with cloneFrom's data
     * @param cloneFrom original instance to clone.
     */
    protected ReportRendererJava2( ReportRendererJava2 cloneFrom )
    {
        // Only the declared field initializers run for the renderer's own fields; initData creates
        // or borrows the buffers and tables later.
        super( cloneFrom );
    }

    public ReportRendererJava2( ReportEngine report )
    {
        // Binds this renderer to the report it will draw.
        setDocument( report );
    }

    @Override
    protected ReportEngine2 newInstance()
    {
        // Copies of this engine are made through the copy constructor, so they are renderers too.
        return new ReportRendererJava2( this );
    }

    @Override
    protected Object evaluateElement( ReportElement reportElement, TotalPageCountException element ) throws ReportException2
    {
        // Runs before drawing to register the element's border style and fonts, so that
        // writeStyles and writeFonts already list them; the style index returned here is not
        // needed.
        styleIndex( (CellLineFormat) reportElement );
        // Elements whose type code is 36 are treated as TextElement and register a single font.
        if( reportElement.type == 36 )
        {
            TextElement textObj = (TextElement) reportElement;
            int fs = FontAttributes.getFontSize( textObj );
            // For interpretation 3 (RTF_UNICODE) the font size is divided by 15.
            if( textObj.getInterpretation() == 3 )
            {
                // Integer division; a size of 300 becomes 20.
                fs /= 15;
            }
            // createField returns an embeddable font when one is mapped, otherwise a resolved
            // substitute.
            BaseFont2 field = createField( FontAttributes.getFontNameFor( textObj ), textObj.getFontStyle(), fs, "" );
            FontKey pos = new FontKey( field, textObj.getFontColor(), textObj.getFontStyle() );
            // Adds the font to fontEntries only if its name, style and size key is new.
            onPageBuffer( pos );
        }
        else if( reportElement instanceof TextElement2 )
        {
            TextElement2 textBlock = (TextElement2) reportElement;
            // For a TextElement2, each part of each paragraph registers its own font, color and
            // style.
            for( int i = 0; i < textBlock.paragraphs.length; i++ )
            {
                Paragraph paragraph = textBlock.paragraphs[i];
                for( int j = 0; j < paragraph.parts.length; j++ )
                {
                    BaseFontElement textObj = paragraph.parts[j];

                    BaseFont2 field = createField( FontAttributes.getFontNameFor( textObj ), textObj.getFontStyle(), FontAttributes.getFontSize( textObj ), "" );
                    FontKey pos = new FontKey( field, textObj.getFontColor(), textObj.getFontStyle() );
                    onPageBuffer( pos );
                }
            }
        }
        return null;
    }

    @Override
    protected void initData() throws ReportException2
    {
        // Creates the per-renderer objects each time data is initialized, so main reports and
        // subreports get their own buffers and graphics states.
        layouter = RichTextLayouter.create( this );
        graphics = new RendererGraphics( this );
        textBuffer = new OutputBuffer();
        deferredBuffer = new OutputBuffer();
        savedState = new SaveState();
        currentState = new GraphicsState();
        deferredState = new GraphicsState();
        // Clears pending underline and strikethrough so no run continues from an earlier use of
        // this renderer.
        resetLineState();
        resetStrikeState();

        // The main report creates the shared tables. A subreport reuses its parent's, so the font
        // and style numbers it writes point into the tables that the main report's writePage
        // emits.
        if( isMainReport() )
        {
            // Taken once here and written into every page-properties record.
            timestamp = this.getCreationDate().getTime();

            styleSets = new ArrayList<>();
            fontEntries = new ArrayList<>();
            fontMap = new HashMap<>();
            fontCatalog = new FontStore();
            fontCache = new Hashtable<>();
            resourceTable = new UnembeddedFontTracker();
            fontData = new HashMap<>();

            // The text writer gets the same catalog and cache as createField.
            textRenderer = new FallbackTextWriter( true, fontCatalog, fontCache );
        }
        else
        {
            // The parent must be a ReportRendererJava2 whose initData has already run; otherwise
            // the fields copied below are null.
            ReportRendererJava2 parent = (ReportRendererJava2) getParentReport2();
            fontEntries = parent.fontEntries;
            fontMap = parent.fontMap;
            styleSets = parent.styleSets;
            fontCatalog = parent.fontCatalog;
            fontCache = parent.fontCache;
            resourceTable = parent.resourceTable;
            textRenderer = parent.textRenderer;
        }
    }

    /**
     * Reset underline support data.
     */
    private void resetLineState()
    {
        // lineStartY of -1 is what flushUnderline tests; the end point and color need no reset
        // because updateUnderline sets them on each call.
        this.lineAscent = this.lineThickness = this.lineEndX = this.lineStartY = //
            this.lineStartX = -1;
    }

    /**
     * Reset strikethrough support data.
     */
    private void resetStrikeState()
    {
        // strikeStartY of -1 marks "nothing pending" for flushStrikethrough; strikeEndY and the
        // color are set again on every updateStrikethrough call.
        this.strikeAscent = this.strikeThickness = this.strikeStartY = this.strikeStartX = //
            this.strikeEndX = -1;
    }

    private void ensureEmbeddedFonts() throws ReportException2
    {
        // On a subreport the own field stays null; the call only makes sure the main report's map
        // exists, which is the one embedFont uses.
        if( embeddedFonts == null )
        {
            if( isMainReport() )
            {
                embeddedFonts = new HashMap<>();
            }
            else
            {
                ((ReportRendererJava2) getParentReport2()).ensureEmbeddedFonts();
            }
        }
    }

    @Override
    protected void writePage( boolean isFirstPage ) throws ReportException2
    {
        // the shapes still kept by the graphics, such as the grid of a cross-tab, belong to this page
        this.graphics.dispose();
        // drawElement writes stroke colors into textBuffer without updating currentState, so the
        // page-start stroke id is written again before the next buffer follows.
        if( this.textBuffer.size() > 0 )
        {
            writeIntColor( this.textBuffer, 18, savedPaintId );
        }
        // The deferred records ran against deferredState, so fill, stroke and, when it differs,
        // the border are set back to their page-start values before footerElements, which was
        // recorded from those values.
        if( this.deferredBuffer.size() > 0 )
        {
            writeIntColor( this.deferredBuffer, 18, savedPaintId );
            writeIntColor( this.deferredBuffer, 17, savedGradientId );
            if( this.deferredState.borderId != savedStrokeId && savedStrokeId != -1 )
            {
                writeOpWithSize( this.deferredBuffer, 19, savedStrokeId );
            }
        }

        // Only the main report writes a full header and a checksum; a subreport's buffers are
        // joined without them.
        if( isMainReport() )
        {
            OutputBuffer out = this.headerElements;
            writeMagic( out );
            writeVersion( out );
            // The report-info record (type 5) is written only when pageWidth equals 1.
            if( this.pageWidth == 1 )
            {
                out.writeNumber( 5 );
                int before_exportFormats = out.size();
                // The flags word comes from computeFlags; needsSecondPass decides the group-tree
                // bit and a row count of 0 can set the suppress bit.
                out.writeNumber( computeFlags( getDataContext(), needsSecondPass(), this.getDataCursor().getRowCount() ) );
                // export formats
                String[] allowed = getDataContext().getEnabledFormats();
                // A null format list is written as a count of 0; otherwise writeStrings writes the
                // count and each name.
                if( allowed == null )
                {
                    out.writeNumber( 0 );
                }
                else
                {
                    writeStrings( out, allowed );
                }
                // report name
                String reportName = this.baseUrl.getPath();
                int dotPos = reportName.lastIndexOf( '.' );
                if( dotPos > 0 )
                {
                    reportName = reportName.substring( 0, dotPos );
                }

                int divPos = reportName.lastIndexOf( '/' );
                if( divPos > 0 )
                {
                    reportName = reportName.substring( divPos + 1 );
                }

                // report title:
                String title = getVariableStore().getReportTitle();
                // An unset or empty title falls back to the file name derived above.
                if( title == null || title.length() == 0 )
                {
                    title = reportName;
                }
                out.writeUTF( orEmpty( title ) );
                // report name:
                out.writeUTF( orEmpty( reportName ) );
                // close
                out.insertLength( before_exportFormats, out.size() - before_exportFormats );
            }
            // Page-properties record (type 6). Example: page width 12240 with left and right
            // margins of 720 gives a printable width of 10800.
            out.writeNumber( 6 );
            int before_pp = out.size();
            out.writeNumber( this.pageWidth );
            out.writeNumber( getDataContext().getPageWidth() - getDataContext().getMarginLeft() - getDataContext().getMarginRight() );
            out.writeNumber( getDataContext().getPageHeight() - getDataContext().getMarginTop() - getDataContext().getMarginBottom() );
            out.writeNumber( getDataContext().getMarginLeft() );
            out.writeNumber( getDataContext().getMarginRight() );
            out.writeNumber( getDataContext().getMarginTop() );
            out.writeNumber( getDataContext().getMarginBottom() );
            out.writeNumber( getDataContext().getPageOrientation() );
            out.writeLong( this.timestamp );
            out.insertLength( before_pp, out.size() - before_pp );

            // write fonts / styles / texts
            writeFonts( this.headerElements );
            writeStyles( this.headerElements );

            // Section backgrounds come first, then deferred lines and boxes, then the main
            // records; the state records appended above keep this order consistent.
            this.textBuffer.writeTo( this.headerElements );
            this.deferredBuffer.writeTo( this.headerElements );
            this.footerElements.writeTo( this.headerElements );

            // report-part is finished!
            appendChecksum( this.headerElements );
        }
        else
        {
            this.textBuffer.writeTo( this.headerElements );
            this.deferredBuffer.writeTo( this.headerElements );
            this.footerElements.writeTo( this.headerElements );
        }
        // Empties the side buffers for the next page; footerElements is not cleared here.
        this.textBuffer.setLength( 0 );
        this.deferredBuffer.setLength( 0 );

        writePageBuffer( this.headerElements, this.getYPosition() );
    }

    static int computeFlags( ReportSettings rh, boolean headerFooter, int data )
    {
        // Bit layout: 1 form print, 2 printing, 4 clipboard, 8 export, 0x10 group tree, 0x20
        // debug, 0x40 paper size 256, 0x80 AES support, 0x100 suppress with no rows. For example,
        // printing plus export plus AES gives 2|8|0x80 = 138.
        int flags = 0;
        if( rh.isFormPrint() )
        {
            flags |= 1;
        }
        if( rh.isPrintingEnabled() )
        {
            flags |= 2;
        }
        if( rh.isClipboardEnabled() )
        {
            flags |= 4;
        }
        if( rh.isExportEnabled() )
        {
            flags |= 8;
        }
        // The group-tree bit needs both the setting and the headerFooter argument (needsSecondPass
        // in writePage).
        if( rh.isGroupTreeVisible() && headerFooter )
        {
            flags |= 0x10;
        }
        if( ReportEnvironment.isDebugFlag() )
        {
            flags |= 0x20;
        }
        if( rh.getPaperSize() == 256 )
        {
            flags |= 0x40;
        }
        if( PdfCryptoUtil.isAesSupported() )
        {
            flags |= 0x80;
        }
        // Set only when the setting is on and the row count passed in is exactly 0.
        if( rh.isSuppressIfNoRows() && data == 0)
        {
            flags |= 0x100;
        }
        return flags;
    }

    private static void writeVersion( OutputBuffer out )
    {
        // Version record (type 0) holding the engine version and the fixed string "2.1";
        // encodeError writes it too.
        out.writeNumber( 0 );
        int sizePos = out.size();
        // add version info
        out.writeUTF( ReportEngine.getVersion() );
        out.writeUTF( "2.1" );
        out.insertLength( sizePos, out.size() - sizePos );
    }
    
    @Override
    protected void finishData() throws ReportException2
    {
        // Fonts that could not be embedded are reported before any page is finished, even when
        // there is no page list.
        this.resourceTable.reportNotEmbedded();

        if( getPageList() == null )
            return;

        setInitialized( true );
        // Passed to each entry's write method.
        int offsetX = pageWidth - pageHeight;
        try
        {
            final int pageCount = getPageList().size();
            // -1 means no page is open yet; writeFontEnd ignores negative pages, so the first page
            // change stores nothing.
            int currentPage = -1;
            for( int a = 0; a < pageCount; a++ )
            {
                TotalPageCountException element = (TotalPageCountException) getPageList().elementAt( a );
                if( element.getElement() != null )
                {
                    // When the page changes, fonts are embedded, the previous page is closed with
                    // a checksum and stored, and the stored data of the next page is loaded
                    // without its checksum.
                    if( element.getPage() != currentPage )
                    {
                        // embed needed fonts in current page footer
                        embedFonts();
                        // close old page
                        writeFontEnd( this.footerElements, currentPage );
                        // start new on new page.
                        writeFontRef( this.footerElements, currentPage = element.getPage() );
                    }

                    // The ids are set to values that differ from those passed below, so both color
                    // records are always written and each entry starts with fill 0 and stroke -1,
                    // the same values GraphicsState.reset uses. Border and text color are marked
                    // unknown, so their next setter call writes a record.
                    this.currentState.borderId = -1;
                    this.currentState.textColorId = -1;
                    this.currentState.fillPaintId = -1;
                    this.currentState.strokePaintId = 0;
                    setFillColorId( 0, this.footerElements );
                    setStrokeColorId( -1, this.footerElements );
                    element.write( offsetX );
                }
            }
            // Glyphs used by the last page may have changed the fonts, so they are embedded again
            // before the last open page is stored; with no entries currentPage stays -1 and
            // nothing is stored.
            embedFonts();
            // finish last Page
            writeFontEnd( this.footerElements, currentPage );
        }
        catch( ArrayIndexOutOfBoundsException _ex )
        {
        }
        setInitialized( false );
    }

    /**
     * Save a state.
     */
    @Override
    protected void beforeElement( SectionLayout sec, int i )
    {
        // Takes a snapshot of the buffer lengths and states, so onElementDone can drop whatever
        // this element writes.
        super.beforeElement( sec, i );

        saveState( this.savedState );
    }

    /**
     * restore a previous state.
     */
    @Override
    protected void onElementDone( SectionLayout lays, boolean onPageEnd ) throws ReportException2
    {
        // restore save state
        restoreState( this.savedState );
    }

    /**
     * Saves the current state at the start of a section container.
     */
    @Override
    protected void markRowStart( SectionContainer sec )
    {
        super.markRowStart( sec );

        // Row starts take a snapshot into the same savedState, replacing the one from
        // beforeElement.
        saveState( this.savedState );
    }

    /**
     * Loads the stored data of a page into the buffer, without its checksum.
     * @param out
     * @param page
     */
    private void writeFontRef( OutputBuffer out, int page )
    {
        // The stored data ends with the 4-byte Adler32 value written by appendChecksum; it is
        // removed so more records can be appended and a new checksum covers the whole page.
        out.reset();
        out.write( fetchPageData( page ) );
        out.setLength( out.size() - 4 ); // remove checksum
    }

    /**
     * Finishes a page buffer with its checksum and stores it.
     * @param out
     * @param page
     */
    private void writeFontEnd( OutputBuffer out, int page )
    {
        // Negative page numbers, such as the initial -1 in finishData, mean no page is open, and
        // nothing is stored.
        if( page >= 0 )
        {
            appendChecksum( out );
            // store page
            setPageBuffer( page, out );
        }
    }

    private void embedFonts()
    {
        // Does nothing until writeFonts has embedded at least one font. Afterwards, every
        // embeddable font is handed to embedFont again, which stores new data only if its glyph
        // count has grown since the last time.
        if( this.embeddedFonts != null && this.embeddedFonts.size() > 0 )
        {
            for( int f = 0; f < this.fontEntries.size(); f++ )
            {
                FontKey fd = this.fontEntries.get( f );
                BaseFont2 font = resolveFont( fd );
                if( font instanceof DefaultFont && ((DefaultFont) font).isEmbedded() )
                {
                    try
                    {
                        TrueTypeSubsetWriter usedFont = (TrueTypeSubsetWriter) ((DefaultFont) font).getSubsetWriter();
                        // The key is the font name plus the unmasked style, the same key
                        // writeFonts uses, so the earlier definition is found.
                        embedFont( usedFont, font.getName() + fd.getStyle(), usedFont.getCharCount() );
                    }
                    catch( Throwable e )
                    {
                        // A failing font is logged and skipped; the other fonts and the page are
                        // still processed.
                        ReportHelper.error( "problem while creating embedded font '" + font.getName() + "':" );
                        ReportHelper.error( e );
                    }
                }
            }
        }
    }

    /**
     * Writes the stream signature.
     * @param out output buffer
     */
    public static void writeMagic( OutputBuffer out )
    {
        // Every stream starts with the signature bytes; the header end mark is set right after
        // them.
        out.write( signatureBytes );
        out.markHeaderEnd();
    }

    /**
     * Append a checksum for this output.
     * @param out buffer to add the checksum.
     */
    public static void appendChecksum( OutputBuffer out )
    {
        // add checksum
        out.ensureCapacity( out.size() + 4, 4 );
        // Capacity for the four checksum bytes is reserved first. The checksum covers the whole
        // buffer from offset 0, and the int cast keeps all 32 bits of the value.
        Adler32 check = new Adler32();
        check.update( out.getBuffer(), 0, out.size() );
        int checksum = (int) check.getValue();
        out.writeInt( checksum );

        if( ReportHelper.isDebugEnabled() )
        {
            ReportHelper.logDebug( "Sending checksum: " + checksum + " for bytes:" + out.size() );
        }
    }

    @Override
    protected void onPageStart() throws ReportException2
    {
        // A main-report page starts from reset states. A subreport's records follow its parent's,
        // so both of its states start from the parent's current state and the setters skip records
        // that are already in effect.
        if( isMainReport() )
        {
            this.currentState.reset();
            this.deferredState.reset();
        }
        else
        {
            ((ReportRendererJava2) getParentReport2()).currentState.copyTo( this.currentState );
            this.currentState.copyTo( this.deferredState );
        }
        // These page-start ids are what writePage writes back after textBuffer and deferredBuffer.
        this.savedGradientId = this.currentState.fillPaintId;
        this.savedPaintId = this.currentState.strokePaintId;
        this.savedStrokeId = this.currentState.borderId;

        super.onPageStart();
    }

    @Override
    protected void drawElement( SectionLayout lay, int x, int y )
    {
        ReportContainer sec = lay.getReportElement();

        // The section's gap size is used as the background color; -1 means there is no background
        // to draw.
        int color = lay.getGapSize();
        if( color == -1 )
        {
            return;
        }
        OutputBuffer out = this.textBuffer;
        // Written straight into textBuffer without updating currentState, which is why writePage
        // restores the stroke id afterwards. The x and y arguments become the width and height of
        // the filled rectangle.
        writeIntColor( out, 18, color );
        writeFillRect( out, sec.x + getOffsetX() + getDataContext().getMarginLeft(), sec.y + getOffsetY() + getDataContext().getMarginTop(), x, y );
    }

    @Override
    protected void afterElement( SectionLayout lay, int pageNum )
    {
        // nothing to do here
    }

    /**
     * Writes the font list and embeds the needed fonts.
     * @param out
     */
    private void writeFonts( OutputBuffer out )
    {
        // Font list record (type 10), holding one type-13 record per entry of fontEntries: name,
        // style, size, embedded id and glyph count. A font that is not embedded is written with id
        // 0 and count 0.
        out.writeNumber( 10 );
        int beforeLength = out.size();
        for( int f = 0; f < this.fontEntries.size(); f++ )
        {
            FontKey fd = this.fontEntries.get( f );

            int nr = 0;
            int size = 0;
            int style = fd.getStyle();

            BaseFont2 field = resolveFont( fd );
            if( field instanceof DefaultFont && ((DefaultFont) field).isEmbedded() )
            {
                try
                {
                    // Creates the embedded-font map lazily on the first embeddable font.
                    ensureEmbeddedFonts();
                    String name = field.getName() + style;
                    TrueTypeSubsetWriter usedFont = (TrueTypeSubsetWriter) ((DefaultFont) field).getSubsetWriter();
                    size = usedFont.getCharCount();
                    // A font with no glyphs used is not embedded and keeps id 0.
                    if( size > 0 )
                    {
                        EmbeddedFontDefinition def = embedFont( usedFont, name, size );
                        nr = def.id;
                        // Style bits reported by getEmbeddedStyle are cleared; for example, style
                        // 3 with embedded style 1 is written as 2.
                        style &= ~((DefaultFont) field).getEmbeddedStyle();
                    }
                }
                catch( Throwable e )
                {
                    // On failure the font is logged and written as not embedded, and the remaining
                    // fonts are still listed.
                    ReportHelper.error( "problem while creating embedded font '" + field.getName() + "':" );
                    ReportHelper.error( e );
                    nr = 0;
                    size = 0;
                }
            }
            out.writeNumber( 13 );
            int before = out.size();
            out.writeUTF( orEmpty( field.getName() ) );
            out.writeNumber( style );
            out.writeNumber( field.getSize() );
            out.writeNumber( nr );
            out.writeNumber( size );
            out.insertLength( before, out.size() - before );
        }
        out.insertLength( beforeLength, out.size() - beforeLength );
    }

    private OutputBuffer serializeFont( EmbeddedFontDefinition def ) throws IOException
    {
        // Each font becomes its own stream: signature, id (type 52), glyph count (53), data (54)
        // with compressed flag and byte length, then a checksum. The initial capacity allows 500
        // bytes per glyph.
        OutputBuffer out = new OutputBuffer( def.glyphCount * 500 );
        writeMagic( out );
        out.writeNumber( 52 );
        int section = out.size();
        // store Identifier
        out.writeNumber( def.id );
        out.insertLength( section, out.size() - section );
        // store size
        out.writeNumber( 53 );
        section = out.size();
        out.writeNumber( def.glyphCount );
        out.insertLength( section, out.size() - section );
        // store data
        out.writeNumber( 54 );
        int datapos = out.size();
        boolean isCompressed = embedFonts.get();
        out.writeBoolean( isCompressed );
        byte[] data = def.writer.build( isCompressed, false );
        out.writeNumber( data.length );
        out.write( data );
        out.insertLength( datapos, out.size() - datapos );

        // append checksum
        appendChecksum( out );
        return out;
    }

    private void writeStyles( OutputBuffer out )
    {
        // Style list record (type 12) with one type-15 record per definition, in index order, so
        // each border id points to its definition.
        out.writeNumber( 12 );
        int before = out.size();
        for( int i = 0; i < this.styleSets.size(); i++ )
        {
            int styleDef[] = this.styleSets.get( i );
            out.writeNumber( 15 );
            int beforeStyle = out.size();
            for( int j = 0; j < styleDef.length; j++ )
            {
                out.writeNumber( styleDef[j] );
            }
            out.insertLength( beforeStyle, out.size() - beforeStyle );
        }
        out.insertLength( before, out.size() - before );
    }

    private int styleIndex( CellLineFormat shape )
    {
        // The eight ints are: four per-side values and a line width from TextWidths, the element's
        // sizeHintBackup and sizeHint, and 4 if the shape has a border, otherwise 0.
        // writeStyledShape reads entries 0 to 4 back.
        int[] styleDef = new int[8];
        styleDef[0] = TextWidths.getTopBorderWidth( shape );
        styleDef[1] = TextWidths.getBottomBorderWidth( shape );
        styleDef[2] = TextWidths.getLeftBorderWidth( shape );
        styleDef[3] = TextWidths.getRightBorderWidth( shape );
        styleDef[4] = TextWidths.getLineWidth2( shape );
        styleDef[5] = ((ReportElement) shape).sizeHintBackup;
        styleDef[6] = ((ReportElement) shape).sizeHint;
        styleDef[7] = (TextWidths.hasBorder( shape ) ? 4 : 0);
        return this.findOrAddStyle( styleDef );
    }

    private int findOrAddStyle( int[] s )
    {
        // Searches from the newest definition back and compares element by element. On a mismatch
        // c becomes -1; a full match leaves c at the array length, so an identical definition
        // returns its existing index and no duplicate is added.
        for( int i = this.styleSets.size() - 1; i >= 0; i-- )
        {
            int[] styleDef = (this.styleSets.get( i ));
            int c = 0;
            while( c < styleDef.length )
            {
                if( styleDef[c] != s[c] )
                {
                    c = -1;
                    break;
                }
                c++;
            }
            if( c > 0 )
            {
                return i;
            }
        }

        // A new definition is appended; its index is the new last position, for example 3 when
        // three styles already exist.
        this.styleSets.add( s );
        return this.styleSets.size() - 1;
    }

    /**
     * Dispatch the calculation of render requests of a element.
     * @param re the element
     * @param y the current y position
     * @return size of the element drawn
     * @throws ReportException2 
     */
    final int renderBlock( ReportElement re, int y ) throws ReportException2
    {
        // calculate new drawing position.
        int numberOfLines = this.layouter.layoutElement( re, y, true );
        // A positive layout result is passed on as the height of the box and of the element
        // bounds; the value layoutBox returns is the method's result.
        if( numberOfLines > 0 )
        {
            CellLineFormat fbs = (CellLineFormat) re;

            int h = layoutBox( re.getX(), re.getY(), re.getWidth(), numberOfLines, fbs, this.footerElements );
            onElementBox( re.getX(), re.getY(), re.getWidth(), numberOfLines, re, this.footerElements );

            // set values for the text writer and write the text.
            this.textRenderer.setRotation( this.rotation = TextPropertyUtil.computeTextRotation( (TextOrientable) re ) );
            this.baseline = TextPropertyUtil.computeGlyphOrientation( (TextOrientable) re );
            // writeText calls back drawChunk for each chunk, so text, list and image records are
            // written here.
            this.layouter.writeText( re );
            if( this.shapes != null )
            {
                // Bullets are painted after the text of the element, and pending underline and
                // strikethrough are flushed so they do not join with the next element's runs.
                drawShapes();
            }
            flushUnderline();
            flushStrikethrough();

            writeEndMark( this.footerElements );
            return h;
        }

        // no text: only write the hyperlink.
        String url = ElementAttributes.getHyperlink( re );
        // With nothing laid out, only a link mark (type 1) is written for a hyperlink, and the
        // result is 0.
        if( url != null )
        {
            writeTextMark( re.getX(), re.getY(), re.getWidth(), re.getHeight(), (byte) 1, url, null, this.footerElements );
        }
        return 0;
    }

    @Override
    protected int measureNativeField( TextElement te, int row ) throws ReportException2
    {
        return this.renderBlock( te, row );
    }

    @Override
    public BaseFont2 createField( String name, int style, int size, String extraNode ) throws ReportException2
    {
        boolean substituted = false;
        // An embeddable font from the font map is returned as is. A mapped font that is not
        // embeddable counts as substituted for the final resolveFont call.
        DefaultFont font = FontContextProvider.getProvider().getContext().resolveFontFromMap( name, style, size, this.fontCatalog, this.fontCache );
        if( font != null )
        {
            if( font.isEmbedded() )
            {
                // font can get embedded
                return font;
            }
            else
            {
                substituted = true; // following will not be the font you want to have
            }
        }

        // With the feature enabled, the requested name is kept and recorded so finishData can
        // report it; otherwise it is replaced by its generic family.
        if( ReportEnvironment.isFeatureEnabled() )
        {
            resourceTable.addNotEmbedded( name );
        }
        else
        {
            name = FontUtils.getGenericFamily( name );
        }

        return FontContextProvider.getProvider().getContext().resolveFont( name, style, size, false, substituted );
    }

    @Override
    public void accept( @Nonnull TextChunk element, int x, int y, int baseLine )
    {
        String text = element.getText();
        // Empty text and runs of zero width produce no record and do not affect underline or
        // strikethrough.
        if( text == null || text.length() == 0 )
        {
            return;
        }
        int width = element.getWidth();
        if( width == 0 )
        {
            return;
        }
        // The FontKey's getSize value is passed on as the color argument, which becomes the fill
        // color of the run; rotation and baseline come from the fields set in renderBlock.
        int height = element.getFontKey().getSize();
        FontKey font = element.getFontKey();
        drawTextWithDecorations( text, x, y, baseLine, width, rotation, height, baseline, font );
    }

    @Override
    public final void drawChunk( Chunk2 chunk, int x, int y, int baseLine )
    {
        // Chunk types handled: 3 bullet, 4 list marker, 1 text, 6 image; any other type writes
        // nothing.
        switch( chunk.getChunkType() )
        {
            case 3:
                renderRecord( (BulletChunk) chunk, x, y, baseLine );
                break;
            case 4:
                ListChunk lst = (ListChunk) chunk;
                if( lst.isBeginning() )
                {
                    // A list start takes over the last number written by renderRecord, so nested
                    // items can build on it.
                    this.currentNumberPrefix = this.numberPrefix;
                    break;
                }
                // check if current number does contain ".", count
                int value = -1;
                // A list end removes the last numbering level. For "1.2." the scan finds the dot
                // at 3, then the dot at 1, and keeps "1."; for "1." only one dot is found and the
                // prefix becomes "".
                if( this.currentNumberPrefix == null )
                {
                    this.currentNumberPrefix = "";
                }
                int i;
                for( i = this.currentNumberPrefix.length() - 1; i >= 0; i-- )
                {
                    if( this.currentNumberPrefix.charAt( i ) == '.' )
                    {
                        if( value > -1 )
                        {
                            this.currentNumberPrefix = this.currentNumberPrefix.substring( 0, i + 1 );
                            value = -1;
                            break;
                        }
                        value = i;
                    }
                }
                if( i <= 0 )
                {
                    this.currentNumberPrefix = "";
                }
                break;
            case 1:
                // At 180 degrees the run is written from its other end, so x moves right by the
                // chunk width.
                if( this.rotation == 180 )
                {
                    x += chunk.getWidth();
                }
                this.textRenderer.writeText( (TextChunk) chunk, x, y, baseLine, this );
                break;
            case 6:
                ImageChunk image = (ImageChunk) chunk;
                // Image chunk sizes are multiplied by 15, the same factor measureChart uses from
                // pixels to page units; the image is written as PNG data.
                this.drawImage( encodeImage( image.getImage() ), x, y, (image.getWidth() * 15), (image.getHeight() * 15), 1 );
                break;
            default:
        }
    }

    private void updateUnderline( int x, int y, int rotation, FontKey font, int advance, int baseline )
    {
        // Runs are merged into one underline. A vertical run continues when its x matches the
        // start x; any other run continues when its y matches the start y; otherwise the pending
        // line is written first.
        boolean notConnected = (rotation == 90 || rotation == 270);

        if( notConnected )
        {
            notConnected = (this.lineStartX != -1) && (x != this.lineStartX);
            // At 270 degrees with baseline 2 the start x was moved by ascent plus leading, so the
            // same shift is applied before comparing.
            if( rotation == 270 && baseline == 2 )
            {
                // line moved inside font
                notConnected &= (x + font.getFont().getAscent() + font.getFont().getLeading()) != this.lineStartX;
            }
        }
        else
        {
            notConnected = (this.lineStartY != -1) && (y != this.lineStartY);
        }

        if( notConnected )
        {
            flushUnderline();
        }

        if( this.lineStartX == -1 )
        {
            // At 180 degrees the text extends toward smaller x, so the line starts at x + advance
            // and ends at the latest x.
            if( rotation != 180 )
            {
                this.lineStartX = x;
                if( rotation == 270 && baseline == 2 )
                {
                    // line moved inside font
                    this.lineStartX += font.getFont().getAscent() + font.getFont().getLeading();
                }
            }
            else
            {
                this.lineStartX = x + advance;
            }
            this.lineStartY = y;
            this.textRotation = rotation;
            this.textStyle = baseline;
        }

        // The end moves along the run direction: for rotation 0, runs at x=0 with advance 500 and
        // then x=500 with advance 300 on the same y end at 800.
        switch( rotation )
        {
            case 90:
                this.lineEndX = this.lineStartX;
                this.lineEndY = y - advance;
                break;
            case 180:
                this.lineEndX = x;
                this.lineEndY = this.lineStartY;
                break;
            case 270:
                this.lineEndX = this.lineStartX;
                this.lineEndY = y + advance;
                break;
            default:
                this.lineEndX = x + advance;
                this.lineEndY = this.lineStartY;
        }

        // Offset and thickness keep the largest value over all merged runs, so mixed sizes get one
        // line matching the biggest font.
        this.lineAscent = Math.max( this.lineAscent, (int) (font.getFont().getSize() / UNDERLINE_OFFSET_DIVISOR) );

        int aLineThickness = (font.isBold() ? (int) (font.getFont().getSize() / UNDERLINE_BOLD_THICKNESS_DIVISOR) : (int) (font.getFont().getSize() / UNDERLINE_THICKNESS_DIVISOR));
        this.lineThickness = Math.max( this.lineThickness, aLineThickness );
        // The line takes the color of the last run added.
        this.lineColorIndex = font.getSize();
    }

    private void updateStrikethrough( int x, int y, int rotation, FontKey font, int advance, int baseline )
    {
        // Offset above the baseline: size/3.564151, but half the ascent when the baseline is
        // anything other than 0 or 4.
        int onwhat = (int) (font.getFont().getSize() / STRIKE_OFFSET_DIVISOR);
        if( baseline != 4 && baseline != 0 )
        {
            onwhat = font.getFont().getAscent() / 2;
        }
        int aLineThickness = (int) (font.getFont().getSize() / STRIKE_THICKNESS_DIVISOR);
        boolean notConnected = false;
        if( rotation == 90 || rotation == 270 )
        {
            notConnected = (this.strikeStartX != -1) && (x != this.strikeStartX);
            if( rotation == 270 && baseline == 2 )
            {
                // line moved inside font
                notConnected &= (x + font.getFont().getAscent() + font.getFont().getLeading()) != this.strikeStartX;
            }
        }
        else
        {
            notConnected = (this.strikeStartY != -1) && (y != this.strikeStartY);
        }

        // Unlike the underline, a strikethrough is also split when the offset changes, so parts in
        // different font sizes are drawn at their own heights.
        if( notConnected || ((this.strikeStartX != -1) && (onwhat != this.strikeAscent)) )
        {
            flushStrikethrough();
        }

        // Unlike the underline, there is no ascent shift at 270 degrees with baseline 2.
        if( this.strikeStartX == -1 )
        {
            if( rotation == 180 )
            {
                this.strikeStartX = x + advance;
            }
            else
            {
                this.strikeStartX = x;
            }
            this.strikeStartY = y;
            this.textRotation = rotation;
            this.textStyle = baseline;
        }

        switch( rotation )
        {
            case 90:
                this.strikeEndX = this.strikeStartX;
                this.strikeEndY = y - advance;
                break;
            case 180:
                this.strikeEndX = x;
                this.strikeEndY = this.strikeStartY;
                break;
            case 270:
                this.strikeEndX = this.strikeStartX;
                this.strikeEndY = y + advance;
                break;
            default:
                this.strikeEndX = x + advance;
                this.strikeEndY = this.strikeStartY;
        }

        // Offset and thickness come from the last run only, since a change in offset already
        // started a new line.
        this.strikeAscent = onwhat;
        this.strikeThickness = aLineThickness;
        this.strikeColorIndex = font.getSize();
    }

    private void flushUnderline()
    {
        if( this.lineStartY == -1 )
        {
            return;
        }

        // Thickness and offset are raised to at least 15.
        if( this.lineThickness < 15 )
        {
            this.lineThickness = 15;
        }
        if( this.lineAscent < 15 )
        {
            this.lineAscent = 15;
        }

        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

        // Underlines lie below the baseline for rotation 0, above it at 180, and to the side for
        // 90 and 270, using the offset and thickness computed above.
        switch( this.textRotation )
        {
            case 90:
                x1 = this.lineStartX + this.lineAscent;
                y1 = this.lineStartY;
                x2 = this.lineEndX + this.lineAscent;
                y2 = this.lineEndY;
                break;
            case 180:
                x1 = this.lineStartX;
                y1 = this.lineStartY - this.lineAscent - this.lineThickness;
                x2 = this.lineEndX;
                y2 = this.lineEndY - this.lineAscent - this.lineThickness;
                break;
            case 270:
                if( this.textStyle == 2 )
                {
                    x1 = this.lineStartX + this.lineAscent;
                    x2 = this.lineEndX + this.lineAscent;
                }
                else
                {
                    x1 = this.lineStartX - this.lineAscent - this.lineThickness;
                    x2 = this.lineEndX - this.lineAscent - this.lineThickness;
                }
                y1 = this.lineStartY;
                y2 = this.lineEndY;
                break;
            default:
                x1 = this.lineStartX;
                y1 = this.lineStartY + this.lineAscent;
                x2 = this.lineEndX;
                y2 = this.lineEndY + this.lineAscent;
        }

        OutputBuffer out = this.footerElements;
        // The stroke color is set to the run's color, then a type-48 rectangle with the page
        // offsets is written.
        this.setStrokeColorId( this.lineColorIndex, out );
        if( this.textRotation % 180 == 0 )
        {
            // horizontal
            int len = x2 - x1;
            // A reversed run, as at 180 degrees from 900 to 100, gives len -800; x1 becomes 100
            // and len 800.
            if( len < 0 )
            {
                x1 += len;
                len = -len;
            }
            this.writeClipRect( out, x1 + this.getOffsetX2(), y1 + this.getOffsetY2(), len, this.lineThickness );
        }
        else
        {
            // vertical
            int len = y2 - y1;
            if( len < 0 )
            {
                y1 += len;
                len = -len;
            }
            this.writeClipRect( out, x1 + this.getOffsetX2(), y1 + this.getOffsetY2(), this.lineThickness, len );
        }
        // Clears the pending line so the next run starts a new one.
        resetLineState();
    }

    private void flushStrikethrough()
    {
        // Nothing is written if no strikethrough is pending.
        if( this.strikeStartY == -1 )
        {
            return;
        }

        if( this.strikeThickness < 15 )
        {
            this.strikeThickness = 15;
        }
        if( this.strikeAscent < 15 )
        {
            this.strikeThickness = 15;
        }

        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;

        // The strikethrough lies above the baseline for rotation 0 (y minus offset), below it at
        // 180, and on the opposite side to the underline for 90 and 270.
        switch( this.textRotation )
        {
            case 90:
                x1 = this.strikeStartX - this.strikeAscent;
                y1 = this.strikeStartY;
                x2 = this.strikeEndX - this.strikeAscent;
                y2 = this.strikeEndY;
                break;
            case 180:
                x1 = this.strikeStartX;
                y1 = this.strikeStartY + this.strikeAscent - this.strikeThickness;
                x2 = this.strikeEndX;
                y2 = this.strikeEndY + this.strikeAscent - this.strikeThickness;
                break;
            case 270:
                x1 = this.strikeStartX + this.strikeAscent - this.strikeThickness;
                y1 = this.strikeStartY;
                x2 = this.strikeEndX + this.strikeAscent - this.strikeThickness;
                y2 = this.strikeEndY;
                break;
            default:
                x1 = this.strikeStartX;
                y1 = this.strikeStartY - this.strikeAscent;
                x2 = this.strikeEndX;
                y2 = this.strikeEndY - this.strikeAscent;
        }

        OutputBuffer out = this.footerElements;
        this.setStrokeColorId( this.strikeColorIndex, out );
        // Drawn like the underline: color record, then a type-48 rectangle with a positive length
        // along the run.
        if( this.textRotation % 180 == 0 )
        {
            // horizontal
            int len = x2 - x1;
            if( len < 0 )
            {
                x1 += len;
                len = -len;
            }
            this.writeClipRect( out, x1 + this.getOffsetX2(), y1 + this.getOffsetY2(), len, this.strikeThickness );
        }
        else
        {
            // vertical
            int len = y2 - y1;
            if( len < 0 )
            {
                y1 += len;
                len = -len;
            }
            this.writeClipRect( out, x1 + this.getOffsetX2(), y1 + this.getOffsetY2(), this.strikeThickness, len );
        }
        resetStrikeState();
    }

    final int getFontIndex( String family, int size, int style ) throws ReportException2
    {
        // Repeated requests for the same family, size and style return the same index; a new font
        // is added with color 0.
        String key = family + size + " " + style;
        Integer t = this.fontMap.get( key );
        if( t != null )
        {
            return t;
        }
        BaseFont2 field = createField( family, style, size, null );
        this.fontEntries.add( new FontKey( field, 0, style ) );
        int pos = this.fontEntries.size() - 1;
        this.fontMap.put( key, pos );
        return pos;
    }

    private int onPageBuffer( FontKey pos )
    {
        // For name "Arial", style 1, size 200 the key is "Arial1 200". The color is not part of
        // the key, so the first FontKey stored for a key supplies the index for every later color.
        BaseFont2 font2 = pos.getFont();
        String key = font2.getName() + pos.getStyle() + " " + font2.getSize();
        Integer t = this.fontMap.get( key );
        if( t != null )
        {
            return t;
        }
        this.fontEntries.add( pos );
        int value = this.fontEntries.size() - 1;
        this.fontMap.put( key, new Integer( value ) );
        return value;
    }

    private void drawShapes()
    {
        if( this.shapes != null )
        {
            // Bullets are drawn in black through the graphics: index 1 is a filled 75 square, 2 an
            // outlined 90 circle, and any other index a filled 90 circle, each raised by the
            // bullet size.
            this.graphics.setColor( Color.BLACK );
            int offsetX = this.getOffsetX2();
            int offsetY = this.getOffsetY2();
            for( ChunkLocation shape : this.shapes )
            {
                int x = shape.getX() + offsetX;
                int y = shape.getY() - shape.getChunk().getBulletSize() + offsetY;
                switch( shape.getIndex() )
                {
                    case 1:
                        this.graphics.fillRect( x, y, 75, 75 );
                        break;
                    case 2:
                        this.graphics.drawArc( x, y, 90, 90, 0, 360 );
                        break;
                    default:
                        this.graphics.fillArc( x, y, 90, 90, 0, 360 );
                }
            }
            // Clearing the list here keeps the bullets of one element from being drawn again with
            // the next.
            this.shapes.clear();
            this.shapes = null;
        }
    }

    private void addShape( BulletChunk lis, int x, int y, int type )
    {
        // The list is created on the first bullet and set to null again by drawShapes.
        if( this.shapes == null )
        {
            this.shapes = new ArrayList<>();
        }
        this.shapes.add( new ChunkLocation( lis, x, y, type ) );
    }

    private void renderRecord( BulletChunk lis, int x, int y, int jst )
    {
        // Levels 5 to 9 are numbered: the formatted number plus "." is remembered as numberPrefix,
        // and a space is added before it is written as a text run. Any other level becomes a
        // bullet shape drawn after the text.
        switch( lis.getLevel() )
        {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                FontKey pos = lis.getFont();
                String val = ListChunk.formatNumber( lis.getValue(), lis.getLevel() ) + ".";
                this.numberPrefix = val;
                val = val + " ";
                int fontCode2;
                int val2;
                int advanceX;
                // With a font, the run gets its font index, its color from getSize, and its string
                // width as advance; without one, index 0, color 0 and the bullet width are used.
                if( pos != null )
                {
                    fontCode2 = onPageBuffer( pos );
                    val2 = pos.getSize();
                    advanceX = pos.getFont().stringWidth( val );
                }
                else
                {
                    fontCode2 = 0;
                    val2 = 0;
                    advanceX = lis.getBulletWidth();
                }
                writeTextRun( val, x, y, (byte) jst, (short) rotation, (short) fontCode2, val2, advanceX, advanceX, 0, this.footerElements );
                break;
            default:
                addShape( lis, x, y, lis.getLevel() );
        }
    }

    @Override
    protected int measureLabel( TextElement2 te, int pos ) throws ReportException2
    {
        return this.renderBlock( te, pos );
    }

    /**
     * Draw a rectangular shaped area.
     * @param x x-location
     * @param y y-location
     * @param width width of area
     * @param height height of area
     * @param shape source element
     */
    @Override
    public void onElementRect( int x, int y, int width, int height, ReportElement shape )
    {
        // Writes the bounds record, then an end mark.
        writeObjectBounds( x, y, width, height, shape, this.footerElements );
        writeEndMark( this.footerElements );
    }

    private void writeObjectBounds( int posx, int posy, int width, int height, ReportElement data, OutputBuffer out )
    {
        // A null element or one without a format pattern writes an empty string.
        String addMark = data == null ? null : ElementAttributes.getFormatPattern( data );
        // Type-30 record: position with the page offsets, width, height, then the pattern.
        out.writeNumber( 30 );
        int over = out.size();
        out.writeNumber( posx + this.getOffsetX2() );
        out.writeNumber( posy + this.getOffsetY2() );
        out.writeNumber( width );
        out.writeNumber( height );
        out.writeUTF( orEmpty( addMark ) );
        out.insertLength( over, out.size() - over );
    }

    private void writeEndMark( OutputBuffer out )
    {
        // End mark: type 28 followed by 0, with no inserted length and no payload.
        out.writeNumber( 28 );
        out.writeNumber( 0 );
    }

    private void writeTextMark( int x, int y, int width, int height, byte linkType, String text, String linkName, OutputBuffer out )
    {
        // Type-29 mark: position with the page offsets, size, link type, text and name. Callers
        // use 1 for hyperlinks, 0 for on-demand subreports and 2 for reorder commands.
        out.writeNumber( 29 );
        int over = out.size();
        out.writeNumber( x + this.getOffsetX2() );
        out.writeNumber( y + this.getOffsetY2() );
        out.writeNumber( width );
        out.writeNumber( height );
        out.writeNumber( linkType );
        out.writeUTF( orEmpty( text ) );
        out.writeUTF( orEmpty( linkName ) );
        out.insertLength( over, out.size() - over );
    }

    @Override
    protected void onPrepareDraw()
    {
        writeEndMark( this.footerElements );
    }

    @Override
    protected void onElementBox( int x, int y, int width, int height, ReportElement element, OutputBuffer out )
    {
        // A null buffer means footerElements. The link mark always goes to footerElements, even
        // when the bounds go to another buffer.
        if( out == null )
        {
            out = this.footerElements;
        }
        writeObjectBounds( x, y, width, height, element, out );

        String link = ElementAttributes.getHyperlink( element );
        // The margins added here are subtracted again in drawText, so the mark ends up at the
        // element's own position.
        this.drawText( x + getDataContext().getMarginLeft(), y + getDataContext().getMarginTop(), width, height, link, null );
    }

    @Override
    public void drawText( int x, int y, int width, int height, String linkType, String linkTarget )
    {
        // The value named linkType is written as the mark's text with link type 1; without it
        // nothing is written.
        if( linkType != null )
        {
            writeTextMark( x - getDataContext().getMarginLeft(), y - getDataContext().getMarginTop(), width, height, (byte) 1, linkType, linkTarget, this.footerElements );
        }
    }

    void writeTextRun( String value, int x, int y, int jst, int rotation, int font, int fontId, int advanceX, int advanceY, int orientation, OutputBuffer out )
    {
        // encode text
        if( orientation == 0 )
        {
            orientation = DEFAULT_BASELINE;
        }
        // change number if needed:
        this.setTextColorId( font, out );
        this.setFillColorId( fontId, out );
        out.writeNumber( 31 );
        // store
        int beforeElement = out.size();
        out.writeNumber( x + this.getOffsetX2() );
        out.writeNumber( y + this.getOffsetY2() );
        out.writeNumber( jst );
        // Orientation is packed above the rotation: rotation 90 with orientation 2 gives 90 +
        // 2*512 = 1114, while the default orientation 4 adds nothing.
        out.writeNumber( rotation + orientation % 4 * STEP_UNIT );
        out.writeNumber( advanceX );
        out.writeNumber( advanceY );
        out.writeUTF( orEmpty( value ) );
        out.insertLength( beforeElement, out.size() - beforeElement );
    }

    @Override
    protected void drawShape( int drawX, int drawY, int destX, int destY, LineElement src, boolean deferred )
    {
        // Deferred lines go to deferredBuffer with deferredState swapped in, so redundant records
        // are skipped against that buffer's own state; the finally block puts currentState back
        // even if writing fails.
        if( deferred )
        {
            GraphicsState tmp = this.currentState;
            try
            {
                this.currentState = this.deferredState;
                writeLineTo( this.deferredBuffer, drawX, drawY, destX, destY, src );
            }
            finally
            {
                this.currentState = tmp;
            }
        }
        else
        {
            writeLineTo( this.footerElements, drawX, drawY, destX, destY, src );
        }
    }

    private void writeLineTo( OutputBuffer output, int srcX, int srcY, int destX, int destY, LineElement src )
    {
        // Only the far ends are clamped. For the main report the limit is the printable size: with
        // page width 12240 and margins of 720, srcX 11000 gives 11720 > 11520 and becomes 10800.
        // Subreports clamp to the page size.
        int pageWidth = getDataContext().getPageWidth();
        int pageHeight = getDataContext().getPageHeight();
        int marginTop = getDataContext().getMarginTop();
        int marginRight = getDataContext().getMarginRight();
        int marginBottom = getDataContext().getMarginBottom();
        int marginLeft = getDataContext().getMarginLeft();

        // Clamp the line positions to the page area.
        if( isMainReport() )
        {
            if( srcX + marginLeft > pageWidth - marginRight )
            {
                srcX = pageWidth - marginLeft - marginRight;
            }
            if( destX + marginLeft > pageWidth - marginRight )
            {
                destX = pageWidth - marginLeft - marginRight;
            }

            if( srcY + marginTop > pageHeight - marginBottom )
            {
                srcY = pageHeight - marginTop - marginBottom;
            }
            if( destY + marginTop > pageHeight - marginBottom )
            {
                destY = pageHeight - marginTop - marginBottom;
            }
        }
        else
        {
            if( srcX > pageWidth )
            {
                srcX = pageWidth;
            }
            if( destX > pageWidth )
            {
                destX = pageWidth;
            }

            if( srcY > pageHeight )
            {
                srcY = pageHeight;
            }
            if( destY > pageHeight )
            {
                destY = pageHeight;
            }
        }

        int lineWidth = TextWidths.getLineWidth2( src );

        // Shift horizontal and vertical lines by half the line width, so that
        // the center of the line is at the given position.
        if( srcX == destX )
        {
            srcX = destX = srcX + lineWidth / 2;
        }
        else if( srcY == destY )
        {
            srcY = destY = srcY + lineWidth / 2;
        }
        // Each line starts with an end mark and a fill color before its type-45 record.
        writeEndMark( output );
        this.setFillColorId( TextWidths.getBottomPadding( src ), output );
        output.writeNumber( 45 );
        int over = output.size();
        int offsetX = this.getOffsetX2();
        // y gets only the offset and top margin, not getYPosition, whereas x uses the full
        // getOffsetX2.
        int offsetY = this.getOffsetY() + marginTop;
        output.writeNumber( srcX + offsetX );
        output.writeNumber( srcY + offsetY );
        output.writeNumber( destX + offsetX );
        output.writeNumber( destY + offsetY );
        // The payload ends with the top-border value from TextWidths and the line width.
        output.writeNumber( TextWidths.getTopBorderWidth( src ) );
        output.writeNumber( lineWidth );
        output.insertLength( over, output.size() - over );
    }

    @Override
    protected void onFieldRect( int x, int y, int width, int height, CellLineFormat rect )
    {
        // Fill, stroke and border style are set first (each only if changed), then a type-34
        // rectangle with the page offsets.
        OutputBuffer out = this.footerElements;
        this.setFillColorId( TextWidths.getTopPadding( rect ), out );
        this.setStrokeColorId( TextWidths.getBottomPadding( rect ), out );
        this.setBorderId( this.styleIndex( rect ), out );
        out.writeNumber( 34 );
        this.writeRectFields( out, x + this.getOffsetX2(), y + this.getOffsetY2(), width, height );
    }

    int getOffsetX2()
    {
        // Converts element coordinates to page coordinates: current x position plus offset plus
        // left margin. Most record writers add it.
        return this.getXPosition() + this.getOffsetX() + getDataContext().getMarginLeft();
    }

    int getOffsetY2()
    {
        return this.getYPosition() + this.getOffsetY() + getDataContext().getMarginTop();
    }

    @Override
    protected void drawTextRect( int destX, int destY, int docX, int docY, AbstractSection sec, boolean deferred )
    {
        OutputBuffer out;
        // The deferred path swaps in deferredState like drawShape and restores it in finally.
        if( deferred )
        {
            GraphicsState tmp = this.currentState;
            try
            {
                this.currentState = this.deferredState;
                out = this.deferredBuffer;
                writeStyledShape( out, destX, destY, docX, docY, sec );
            }
            finally
            {
                this.currentState = tmp;
            }
        }
        else
        {
            out = this.footerElements;
            writeStyledShape( out, destX, destY, docX, docY, sec );
        }
    }

    private void writeStyledShape( OutputBuffer out, int destX, int destY, int docX, int docY, CellLineFormat sec )
    {
        writeEndMark( out );
        this.setFillColorId( TextWidths.getTopPadding( sec ), out );
        this.setStrokeColorId( TextWidths.getBottomPadding( sec ), out );
        int myStyle = this.styleIndex( sec );
        this.setBorderId( myStyle, out );
        // bs holds the definition built by styleIndex. The border is entry 4 (line width) when
        // entry 0 is non-zero, otherwise 0.
        int[] bs = this.styleSets.get( myStyle );
        int border = bs[0] == 0 ? 0 : bs[4];
        // A side whose entry is 2 is pulled inward by twice the border: with border 20 and entry 0
        // equal to 2, destX grows by 40.
        if( bs[0] == 2 )
        {
            destX += 2 * border;
        }
        if( bs[1] == 2 )
        {
            docX -= 2 * border;
        }
        if( bs[2] == 2 )
        {
            destY += 2 * border;
        }
        if( bs[3] == 2 )
        {
            docY -= 2 * border;
        }
        // destY already includes the y position, so it is subtracted here; writeObjectBounds adds
        // getOffsetY2, which contains it again.
        onElementBox( destX + border / 2, destY - this.getYPosition() + border / 2, docX - destX - border, docY - destY - border, (ReportElement) sec, out );

        writeEndMark( out );
        out.writeNumber( 34 );
        // The rectangle is inset by half the border, and width and height are kept at 0 or more
        // when the insets exceed the box.
        this.writeRectFields( out, destX + getOffsetX2() + border / 2, destY + getOffsetY() + getDataContext().getMarginTop() + border / 2, Math.max( 0, docX - destX - border ),
                              Math.max( 0, docY - destY - border ) );
    }

    @Override
    protected int measureNoteRow( RowSource source, int lineHeight ) throws ReportException2
    {
        // Draws a picture element's image, reusing encoded bytes where it can. The value layoutBox
        // returns is the result.
        EmbeddedPictureElement pic = (EmbeddedPictureElement) source.getCell();
        OutputBuffer out = this.footerElements;

        ImageData ict = PictureHelper.getEmbeddingDecoder( pic );
        Image img = PictureHelper.getPictureImage( pic );
        Image tmp = img;
        // first scale to container size.
        Rectangle s = new Rectangle( pic.x, pic.y, pic.getWidth(), pic.getHeight() );
        Image drawImg = PictureHelper.cropImageByMargins( img, pic );
        Rectangle newSize = PictureHelper.computeImageBounds( source, drawImg, s );

        int h = layoutBox( s.x, s.y, s.width, s.height, (CellLineFormat) pic, out );

        // confine to inner size:
        newSize.setBounds( Math.max( newSize.x, s.x ), Math.max( newSize.y, s.y ), Math.min( newSize.width, s.width ), Math.min( newSize.height, s.height ) );

        drawImg = scaleImage( drawImg, s, newSize );

        if( drawImg != null )
        {
            // Boxes smaller than 15 in either direction draw no image, but bounds and the end mark
            // are still written.
            if( s.width >= 15 && s.height >= 15 )
            {
                // crop to fit!
                boolean crop = (pic.getBorderWidth() != 0 && pic.getBorderWidth() != 6) && !ElementAttributes.isWrapped( pic );
                if( crop )
                {
                    drawImg = PictureHelper.getViewportImage( //
                                                              drawImg, //
                                                              (int) Math.round( s.width / pic.getScaledWidth() / 15.0 ), //
                                                              (int) Math.round( s.height / pic.getScaledHeight() / 15.0 ), //
                                                              ElementAttributes.getAlignment( pic ), //
                                                              PictureHelper.getOffsetX( pic ) //
                    );
                }

                String url = PictureHelper.getDisplayText( pic );
                byte[] data = null;
                if( url != null )
                {
                    // Bytes already encoded for the same display text are taken from the main
                    // report's cache.
                    data = getFontData2().get( url );
                }
                if( data == null )
                {
                    String file = PictureHelper.getImageSource( pic );
                    // The decoder's original bytes are used only if the image is unchanged, no
                    // image source is set and the decoder needed no fallback; otherwise a PNG is
                    // used.
                    if( ict instanceof ImageIODecoder && drawImg == tmp && (file == null || file.length() == 0) && !((ImageIODecoder) ict).wasFallbackUsed() )
                    {
                        // use the original image data
                        data = ict.getBuffer();
                    }
                    else
                    {
                        // store this image rescaled as PNG for later use.
                        if( pic.pictureBytes == null || (file != null && file.length() > 0) || drawImg != tmp )
                        {
                            pic.pictureBytes = encodeImage( drawImg );
                        }
                        if( pic.pictureBytes != null )
                        {
                            data = pic.pictureBytes;
                        }
                    }
                    // Newly found bytes are cached under the display text for later rows and
                    // pages.
                    if( url != null && data != null )
                    {
                        getFontData2().put( url, data );
                    }
                }

                if( data != null )
                {
                    drawImage( data, newSize.x, newSize.y, newSize.width, newSize.height, pic.zeroValue() );
                }
            }
        }
        onElementBox( s.x, s.y, s.width, s.height, (ReportElement) pic, out );

        writeEndMark( out );
        return h;
    }

    @Override
    protected Graphics2D getGraphics()
    {
        return this.graphics.getGraphics2D();
    }

    /**
     * Draws a chart.
     * @param chart the chart element
     */
    @Override
    protected int measureChart( JFreeChartElement chart )
    {
        OutputBuffer out = this.footerElements;
        // A bounds record is written first only when the chart has a format pattern.
        if( ElementAttributes.getFormatPattern( chart ) != null )
        {
            writeObjectBounds( chart.x, chart.y, chart.getWidth(), chart.getHeight(), chart, out );
            writeEndMark( out );
        }

        // If layout or drawing throws, this bottom edge is returned instead and the error is added
        // to the document's messages.
        int y2 = chart.y + chart.getHeight();
        try
        {
            y2 = this.layoutBox( chart.x, chart.y, chart.getWidth(), chart.getHeight(), (CellLineFormat) chart, this.footerElements );
            // the chart draws in pixels from its top left corner onto the page graphics, which is in twips
            Graphics2D g = getGraphics();
            AffineTransform page = g.getTransform();
            g.translate( chart.x + getDataContext().getMarginLeft() + getOffsetX(), chart.y + getDataContext().getMarginTop() + getOffsetY() );
            g.scale( 15, 15 );
            try
            {
                chart.draw( g );
            }
            finally
            {
                // The transform is restored even if drawing fails, so later drawing on the page
                // graphics is not shifted or scaled.
                g.setTransform( page );
            }
        }
        catch( Throwable e )
        {
            getDocument().addErrorMessage( e.getMessage() );
            ReportHelper.printStackTrace( e );
        }
        onElementBox( chart.x, chart.y, chart.getWidth(), chart.getHeight(), (ReportElement) chart, out );

        writeEndMark( out );
        return y2;
    }

    @Override
    protected void restoreFrom( ReportEngine2 parent, ChartGroup sub )
    {
        // Only subreports with a border write fill, stroke and border style here.
        super.restoreFrom( parent, sub );
        if( TextWidths.hasAnyBorder( sub ) )
        {
            setFillColorId( TextWidths.getTopPadding( sub ), this.footerElements );
            setStrokeColorId( TextWidths.getBottomPadding( sub ), this.footerElements );
            setBorderId( styleIndex( (CellLineFormat) sub ), this.footerElements );
        }
    }

    @Override
    protected void renderSubreport( ReportEngine2 parent, ChartGroup sub, int width, boolean onDemand, byte[] content ) throws ReportException2
    {
        OutputBuffer out = this.footerElements;
        // The width argument is used as the height of the box.
        this.layoutBox( sub.x, sub.y, sub.getWidth(), width, (CellLineFormat) sub, out );
        if( sub.onDemand )
        {
            TextElement2 def = createSubreportLabel( sub );
            // Clearing the url keeps the label from getting a hyperlink mark of its own; the
            // on-demand mark written below covers it.
            def.url = null; // no link here!
            this.renderBlock( def, sub.getHeight() );
            String tabName = null;
            if( sub.onDemandTabLabel != null )
            {
                // The tab label formula is evaluated without a field or value; if it fails, the
                // error is printed and the parent's report title is used.
                try
                {
                    tabName = (String) sub.onDemandTabLabel.evaluate( (ReportField) null, (Object) null );
                }
                catch( Exception ex )
                {
                    ReportHelper.printStackTrace( ex );
                }
            }
            if( tabName == null )
            {
                tabName = parent.getVariableStore().getReportTitle();
            }
            // The on-demand mark has link type 0, with the subreport url as text and the tab name
            // as name.
            writeTextMark( sub.x, sub.y, sub.getWidth(), width, (byte) 0, sub.url, tabName, out );
        }
        else
        {
            if( ElementAttributes.getFormatPattern( sub ) != null )
            {
                writeObjectBounds( sub.x, sub.y, sub.getWidth(), width, sub, out );
                writeEndMark( out );
            }

            if( content != null )
            {
                // The bytes are appended as they are. Afterwards this renderer's currentState is
                // replaced by that of the renderer passed as parent, so later setters compare
                // against that state.
                out.write( content );
                ((ReportRendererJava2) parent).currentState.copyTo( this.currentState );
            }

        }
    }

    @Override
    protected int measureTableRow( RowSource source, int lineHeight ) throws ReportException2
    {
        PictureElement pic = source.getCell();
        OutputBuffer out = this.footerElements;

        // get the Blob
        Object data = null;
        // A failure to read the value leaves data null and is not reported.
        try
        {
            data = this.getDataCursor().getGroupValue( false, pic.getSection() );
        }
        catch( ReportException2 e )
        {
        }

        ImageData ict = DecoderFactory.decodeObject( data );
        // Without a decoder the method returns 0 and writes no box, bounds or end mark.
        if( ict == null )
        {
            return 0;
        }
        // The image is decoded at pixel size, the twip size divided by 15.
        Image img = ict.getImage( pic.getWidth() / 15, pic.getHeight() / 15 );
        source.setImageResolution( ict );
        if( img == null )
        {
            // Data that decodes to no image is shown as an image of the "UnknownBlobData" message
            // text.
            String unknownBlobData = Messages.getMsg( "UnknownBlobData" );
            img = DecoderFactory.createWrappedTextImage( unknownBlobData, pic.getWidth() / 15, pic.getHeight() / 15 );
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( unknownBlobData );
            }
        }

        Image tmp = img;
        // crop image to sizing settings.
        Image drawImg = PictureHelper.cropImageByMargins( img, pic );
        // crop container to Grow-Size settings.
        Rectangle s = new Rectangle( pic.x, pic.y, pic.getWidth(), pic.getHeight() );

        // confine to container size:
        Rectangle newSize = PictureHelper.computeImageBounds( source, drawImg, s );

        // confine to inner size:
        newSize.setBounds( Math.max( newSize.x, s.x ), Math.max( newSize.y, s.y ), Math.min( newSize.width, s.width ), Math.min( newSize.height, s.height ) );

        drawImg = scaleImage( drawImg, s, newSize );

        // draw the box before to allow fitting
        int h = layoutBox( s.x, s.y, s.width, s.height, (CellLineFormat) pic, out );
        onElementBox( s.x, s.y, s.width, s.height, (ReportElement) pic, out );

        if( s.width >= 15 && s.height >= 15 && drawImg != null )
        {
            String url = PictureHelper.getDisplayText( pic );
            byte[] imageData = null;
            if( url != null )
            {
                // Cached bytes for the same display text are drawn directly, skipping cropping and
                // encoding, and the method returns early with its end mark.
                imageData = getFontData2().get( url );
                if( imageData != null )
                {
                    drawImage( imageData, newSize.x, newSize.y, newSize.width, newSize.height, pic.zeroValue() );
                    writeEndMark( out );
                    return h;
                }
            }

            // crop to fit!
            boolean crop = (pic.getBorderWidth() != 0 && pic.getBorderWidth() != 6) && !ElementAttributes.isWrapped( pic );
            if( crop )
            {
                drawImg = PictureHelper.getViewportImage( drawImg, //
                                                          (int) Math.round( s.width / source.getScaledWidth() / 15.0 ), //
                                                          (int) Math.round( s.height / source.getScaledHeight() / 15.0 ), //
                                                          ElementAttributes.getAlignment( pic ), //
                                                          PictureHelper.getOffsetX( pic ) );
            }
            // The decoder's bytes are used only when the image was not changed and no fallback was
            // used; anything else is encoded as PNG and then cached under the display text.
            if( ict instanceof ImageIODecoder && tmp == drawImg && !((ImageIODecoder) ict).wasFallbackUsed() )
            {
                // raster data can be used
                imageData = ict.getBuffer();
            }
            else
            {
                imageData = encodeImage( drawImg );
            }

            if( imageData != null )
            {
                drawImage( imageData, newSize.x, newSize.y, newSize.width, newSize.height, pic.zeroValue() );
                if( url != null )
                {
                    getFontData2().put( url, imageData );
                }
            }
        }

        writeEndMark( out );
        return h;
    }

    private byte[] encodeImage( Image img )
    {
        // Every image written by this renderer as converted data goes through this PNG encoding.
        return PngConverter.toPngBytes( img );
    }

    private final void writeFillRect( OutputBuffer out, int x, int y, int width, int height )
    {
        // Type-35 filled rectangle; drawElement passes fully offset coordinates.
        out.writeNumber( 35 );
        this.writeRectFields( out, x, y, width, height );
    }

    /**
     * Writes a rectangle record as used for underline and strikethrough lines.
     * @param out output buffer
     * @param x x-position
     * @param y y-position
     * @param width width of the rectangle
     * @param height height of the rectangle
     */
    private final void writeClipRect( OutputBuffer out, int x, int y, int width, int height )
    {
        // Type-48 rectangle; callers add the page offsets themselves.
        out.writeNumber( 48 );
        this.writeRectFields( out, x, y, width, height );
    }

    final void writeRectFields( OutputBuffer out, int x, int y, int width, int height )
    {
        // Writes the four numbers and inserts their length in front of them; the caller has
        // already written the type number.
        int rectSize = out.size();
        out.writeNumber( x );
        out.writeNumber( y );
        out.writeNumber( width );
        out.writeNumber( height );
        out.insertLength( rectSize, out.size() - rectSize );
    }

    private void drawImage( byte[] buffer, int x0, int y0, int width, int height, int scale )
    {
        // Images go through the graphics, at page coordinates.
        this.graphics.writeImage( buffer, x0 + this.getOffsetX2(), y0 + this.getOffsetY2(), width, height, scale );
    }

    @Override
    protected StateBase createState()
    {
        // Save points created here carry their own SaveState, which onStateSaved and
        // onStateRestored fill and read.
        return new RendererJava2SavePoint();
    }

    @Override
    protected void onStateSaved( StateBase savePoint )
    {
        // Only save points made by createState are accepted; any other StateBase is rejected.
        if( !(savePoint instanceof RendererJava2SavePoint) )
        {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        // Uses the same snapshot as beforeElement, but stored in the save point, so several save
        // points can exist at once.
        saveState( ((RendererJava2SavePoint) savePoint).saveState );
    }

    @Override
    protected void onStateRestored( StateBase savePoint )
    {
        if( !(savePoint instanceof RendererJava2SavePoint) )
        {
            throw new IllegalArgumentException( "expected RendererJava2SavePoint" );
        }
        // Cuts the buffers back to the save point's lengths and restores both graphics states.
        restoreState( ((RendererJava2SavePoint) savePoint).saveState );
    }

    @Override
    protected boolean canRestore()
    {
        return true;
    }

    @Override
    protected boolean usesVisitors()
    {
        return true;
    }

    @Override
    protected int measureTable( DisplayCell displayCell, int lineHeight ) throws ReportException2
    {
        CrosstabPager pager = new CrosstabPager();
        // The crosstab is paged with this renderer passed twice, and with a grid that is neither
        // auto-sized nor filled when empty and takes its sizes from SpacingCalculator.
        int h = pager.layoutPages(
                                   displayCell, //
                                   lineHeight, //
                                   this, //
                                   this, //
                                   new GridSpec()
                                   {
                                       @Override
                                       public boolean isAutoSize()
                                       {
                                           return false;
                                       }

                                       @Override
                                       public boolean isFillEmpty()
                                       {
                                           return false;
                                       }

                                       @Override
                                       public int getSize( int idx, boolean horizontal )
                                       {
                                           return SpacingCalculator.computeSpacing( idx, horizontal );
                                       }
                                   } );

        return h;
    }

    @Override
    public TableBuilder createTable( CrossTab ct, CrosstabLayout model, GridSpec grid )
    {
        // Cell borders are drawn through a Graphics2DRenderer on this renderer's graphics, whose
        // shapes writePage disposes at page end.
        return new CellBorderRenderer( ct, model, new Graphics2DRenderer( this.graphics, this ) );
    }

    private final class RendererJava2SavePoint extends StateBase
    {
        /**
         * Each save point gets its own snapshot, separate from savedState.
         */
        private final SaveState saveState = new SaveState();
    }

    private static class GraphicsState
    {

        /**
         * Ids last written, plus the paint of an active gradient. A non-null paint means a
         * gradient is in effect, so setting a plain color writes a record even when the id
         * matches.
         */
        private int textColorId;
        private int fillPaintId;
        private Paint fillPaint;
        private int strokePaintId;
        private Paint strokePaint;
        private int borderId;

        /**
         * Copies this state into the given one.
         * @param copied the target state
         */
        void copyTo( GraphicsState copied )
        {
            // Paint references are copied, not the paints themselves.
            copied.textColorId = this.textColorId;
            copied.fillPaintId = this.fillPaintId;
            copied.fillPaint = this.fillPaint;
            copied.strokePaintId = this.strokePaintId;
            copied.strokePaint = this.strokePaint;
            copied.borderId = this.borderId;
        }

        void reset()
        {
            // The start values assumed for a page: fill 0, everything else -1 with no paints.
            // finishData writes the same fill and stroke before each entry.
            this.textColorId = -1;
            this.fillPaintId = 0;
            this.fillPaint = null;
            this.strokePaintId = -1;
            this.strokePaint = null;
            this.borderId = -1;
        }
    }

    private final class SaveState
    {

        /**
         * Lengths of footerElements, textBuffer and deferredBuffer at snapshot time; restoreState
         * cuts the buffers back to them.
         */
        private int mainBufferSize;
        private int textBufferSize;
        private int deferredBufferSize;

        private GraphicsState graphicsState = new GraphicsState();
        private GraphicsState deferredGraphicsState = new GraphicsState();
    }

    @Override
    protected int measureFrame( SortKeyBuilder pageReordererElement ) throws ReportException2
    {
        // Draws a reorder arrow and a type-2 mark whose text is "reorder=" plus the element's sort
        // key.
        String cmd = "reorder=" + pageReordererElement.buildSortKey( this );

        final ReferenceElement ref = pageReordererElement.getCell();

        int px = ref.getX();
        int py = ref.getY();

        int h = ref.getHeight();
        int w = ref.getWidth();

        // Build the image
        BufferedImage img = ImageUtils.createArrowImage( w / 15, h / 15, ReportFactory.toColor( TextWidths.getBottomPadding( ref ) ), pageReordererElement.isNotReversed(), pageReordererElement.isSpecial() );

        // update the layout box
        layoutBox( px//
        , py//
        , w, h, (CellLineFormat) ref, this.footerElements );

        // draw image.
        this.drawImage( encodeImage( img ), px, py, w, h, 1 );

        // write the element bounds and the reorder link
        this.writeObjectBounds( px, py, w, h, ref, this.footerElements );

        // The mark's name is the reference's format pattern, which may be null and is then written
        // as "".
        this.writeTextMark( px, py, w, h, (byte) 2, cmd, ElementAttributes.getFormatPattern( ref ), this.footerElements );

        writeEndMark( this.footerElements );

        // Returns the bottom edge of the element rather than the value layoutBox returns.
        return py + h;
    }

    void setCurrentLineWidth( int currentLineWidth )
    {
        // setLineWidth reads this value to decide whether to write a record.
        this.currentLineWidth = currentLineWidth;
    }

    int getCurrentLineWidth()
    {
        return this.currentLineWidth;
    }

    void setCurrentAlpha( int currentAlpha )
    {
        this.currentAlpha = currentAlpha;
    }

    int getCurrentAlpha()
    {
        return this.currentAlpha;
    }

    final void setFillGradient( int contrastColorOfPaint, GradientPaint paint, OutputBuffer out )
    {
        // Without a gradient, the id alone is set as a plain fill color.
        if( paint == null )
        {
            setFillColorId( contrastColorOfPaint, out );
            return;
        }

        // A gradient different from the current one is written through graphics.writePaint as a
        // type-20 paint, not into out; id and paint are then remembered.
        if( !paint.equals( this.currentState.fillPaint ) )
        {
            this.graphics.writePaint( 20, paint );
            this.currentState.fillPaintId = contrastColorOfPaint;
            this.currentState.fillPaint = paint;
        }
    }

    private final void setFillColorId( int contrastColorOfPaint, OutputBuffer out )
    {
        // A fill record (type 17) is written when the id differs or a gradient is active. With id
        // 5 and no gradient, calling again with 5 writes nothing.
        if( this.currentState.fillPaintId != contrastColorOfPaint || this.currentState.fillPaint != null )
        {
            writeIntColor( out, 17, contrastColorOfPaint );
            this.currentState.fillPaintId = contrastColorOfPaint;
            this.currentState.fillPaint = null;
        }
    }

    final void setStrokeGradient( int contrastColorOfPaint, GradientPaint paint, OutputBuffer out )
    {
        // Works like setFillGradient but for the stroke, writing a type-21 paint.
        if( paint == null )
        {
            setStrokeColorId( contrastColorOfPaint, out );
            return;
        }

        if( !paint.equals( this.currentState.strokePaint ) )
        {
            this.graphics.writePaint( 21, paint );
            this.currentState.strokePaintId = contrastColorOfPaint;
            this.currentState.strokePaint = paint;
        }
    }

    private void setStrokeColorId( int contrastColorOfPaint, OutputBuffer out )
    {
        // A stroke record (type 18) is written when the id differs or a gradient is active; the
        // paint is then cleared.
        if( this.currentState.strokePaintId != contrastColorOfPaint || this.currentState.strokePaint != null )
        {
            writeIntColor( out, 18, contrastColorOfPaint );
            this.currentState.strokePaintId = contrastColorOfPaint;
            this.currentState.strokePaint = null;
        }
    }

    void setTextColorId( int contrastColorOfText, OutputBuffer out )
    {
        // Record 16 carries the font index of text runs and is written only on change.
        if( this.currentState.textColorId != contrastColorOfText )
        {
            writeOpWithSize( out, 16, contrastColorOfText );
            this.currentState.textColorId = contrastColorOfText;
        }
    }

    void setBorderId( int border, OutputBuffer out )
    {
        // Record 19 carries an index into styleSets and is written only on change.
        if( this.currentState.borderId != border )
        {
            writeOpWithSize( out, 19, border );
            this.currentState.borderId = border;
        }
    }

    void setLineWidth( int width, OutputBuffer out )
    {
        // A negative width throws; otherwise record 102 is written only when the width changes.
        if( width < 0 )
        {
            throw new RuntimeException( "Graphics allready disposed" );
        }
        if( getCurrentLineWidth() != width )
        {
            writeOpWithSize( out, 102, width );
            setCurrentLineWidth( width );
        }
    }

    /**
     * Writes a color record with inverted alpha and swapped red and blue.
     * @param out output
     * @param type operation
     * @param color
     */
    private final void writeIntColor( OutputBuffer out, int type, int color )
    {
        // Color record: type, length 4, then the int. The alpha byte is inverted and the lowest
        // and third bytes are swapped: 0x00112233 becomes 0xFF332211, and -1 becomes 0x00FFFFFF.
        out.writeNumber( type );
        out.writeNumber( 4 );
        int alpha = ((color >> 24) & 0xFF);
        alpha = 0xFF - alpha; // invert
        color = //
        (alpha << 24) & 0xFF000000// alpha
            | ((color << 16) & 0xFF0000) // red
            | (color & 0xFF00)// green
            | ((color >> 16) & 0xFF) // blue
        ;
        out.writeInt( color );
    }

    private final void writeOpWithSize( OutputBuffer out, int type, int width )
    {
        // A record with a single number: type, inserted length, then the value.
        out.writeNumber( type );
        int data = out.size();
        out.writeNumber( width );
        out.insertLength( data, out.size() - data );
    }

    public static final byte[] encodeError( Throwable ex, Properties options )
    {
        // A prompt request produces a form-fields stream instead of an error stream.
        if( ex instanceof PromptRequestException )
        {
            return encodeFormFields( (PromptRequestException) ex );
        }

        // prepare buffer
        OutputBuffer out = new OutputBuffer();
        writeMagic( out );

        writeVersion( out );
        // Error record (type 1): code, message, export format, engine version, Java and OS
        // information, cache type, stack trace and extra information, followed by a checksum.
        out.writeNumber( 1 );
        int sizePos = out.size();

        // adds the exception information
        if( ex instanceof ReportException2 )
        {
            ReportException2 errBase = (ReportException2) ex;
            out.writeInt( errBase.getErrorCode() );
            out.writeUTF( orEmpty( errBase.getMessage() ) );
        }
        else
        {
            // Other exceptions have code 0. A null message or one under 20 characters is prefixed
            // with the simple class name: "bad" from an IllegalStateException becomes
            // "IllegalStateException: bad".
            out.writeInt( 0 );
            String msg = ex.getMessage();
            if( msg == null || msg.length() < 20 )
            {
                String name = ex.getClass().getName();
                name = name.substring( name.lastIndexOf( '.' ) + 1 );
                msg = msg == null ? name : name + ": " + msg;
            }
            out.writeUTF( msg );
        }
        // The export format is taken from "export_fmt", otherwise from "init", otherwise "".
        String fmt = options.getProperty( "export_fmt", options.getProperty( "init", "" ) );
        out.writeUTF( fmt );

        // add Viewer Info
        out.writeUTF( ReportEngine.getVersion() );

        String info;

        // add java information.
        try
        {
            info = "" + System.getProperty( "java.version", "" ) + "; " + System.getProperty( "java.vm.name", "" ) + "; " + System.getProperty( "java.vendor" );
        }
        catch( Throwable t )
        {
            info = "";
        }
        out.writeUTF( info );

        // add OS information.
        try
        {
            info = "" + System.getProperty( "os.name", "" ) + " " + System.getProperty( "os.version", "" );
        }
        catch( Throwable t )
        {
            info = "";
        }
        out.writeUTF( info );

        // add cache type info
        ReportCache cache = ReportCache.getInstance();
        int cacheType;
        if( cache != null )
        {
            cacheType = cache.getType();
        }
        else
        {
            // -1 means no report cache is present.
            cacheType = -1;
        }
        out.writeNumber( cacheType );

        // add stack trace
        StringWriter sw = new StringWriter();
        ex.printStackTrace( new PrintWriter( sw ) );
        out.writeUTF( sw.toString() );

        // add extra information
        out.writeUTF( orEmpty( ErrorPages.extraInfoSetting.get() ) );

        out.insertLength( sizePos, out.size() - sizePos );

        // report part is finished!
        appendChecksum( out );

        return out.toByteArray();
    }

    private static final byte[] encodeFormFields( PromptRequestException ex )
    {
        // prepare buffer
        OutputBuffer out = new OutputBuffer();
        writeMagic( out );

        // Form record (type 80); unlike an error stream, no version record comes before it.
        out.writeNumber( 80 );
        int sizePos = out.size();

        ParameterField[] mpf = ex.getPrompts();
        out.writeNumber( mpf.length );
        // One entry per prompt: 0 for hidden prompts, otherwise 1 followed by texts, choice and
        // allowed lists, decimals, six flags as 0 or 1, and five more texts.
        for( int i = 0; i < mpf.length; i++ )
        {
            ParameterField field = mpf[i];
            if( field.isHidden() )
            {
                out.writeNumber( 0 );
            }
            else
            {
                out.writeNumber( 1 );
                out.writeUTF( orEmpty( field.getName() ) );
                out.writeUTF( orEmpty( field.getDefaultText() ) );
                out.writeUTF( orEmpty( field.getDescription() ) );
                writeStrings( out, field.getChoices() );
                writeStrings( out, field.getAllowedValues() );
                out.writeNumber( field.getDecimals() );
                out.writeNumber( field.isOptional() ? 1 : 0 );
                out.writeNumber( field.isInvalid() ? 1 : 0 );
                out.writeNumber( field.isMulti() ? 1 : 0 );
                out.writeNumber( field.isEditable() ? 1 : 0 );
                out.writeNumber( field.isRequired() ? 1 : 0 );
                out.writeNumber( field.isReadOnly() ? 1 : 0 );
                out.writeUTF( orEmpty( field.getEditMask() ) );
                out.writeUTF( orEmpty( field.getPrompt() ) );
                out.writeUTF( orEmpty( field.getUnit() ) );
                out.writeUTF( orEmpty( field.getHelpText() ) );
                out.writeUTF( orEmpty( field.getDisplayName() ) );
            }
        }
        out.insertLength( sizePos, out.size() - sizePos );

        // report part is finished!
        appendChecksum( out );

        // return and send
        return out.toByteArray();
    }

    private static final void writeStrings( OutputBuffer out, String[] choices )
    {
        // Count, then each string, with nulls written as empty. The array itself must not be null,
        // which is why writePage checks the format list first.
        out.writeNumber( choices.length );
        for( int t = 0; t < choices.length; t++ )
        {
            out.writeUTF( orEmpty( choices[t] ) );
        }
    }

    /**
     * The string as writeUTF takes it: null becomes "".
     */
    private static String orEmpty( String s )
    {
        return s == null ? "" : s;
    }

    final void saveState( SaveState saveState )
    {
        // Records the lengths of all three buffers and copies of both states, so restoreState can
        // roll all of them back together.
        saveState.mainBufferSize = this.footerElements.size();
        saveState.textBufferSize = this.textBuffer.size();
        saveState.deferredBufferSize = this.deferredBuffer.size();
        this.currentState.copyTo( saveState.graphicsState );
        this.deferredState.copyTo( saveState.deferredGraphicsState );
    }

    void restoreState( SaveState saveState )
    {
        // Records appended since the snapshot are dropped by cutting each buffer back to its saved
        // length.
        this.footerElements.setLength( saveState.mainBufferSize );
        this.textBuffer.setLength( saveState.textBufferSize );
        this.deferredBuffer.setLength( saveState.deferredBufferSize );
        saveState.graphicsState.copyTo( this.currentState );
        saveState.deferredGraphicsState.copyTo( this.deferredState );
    }

    private EmbeddedFontDefinition embedFont( TrueTypeSubsetWriter font, String name, int numOfGlyphs ) throws IOException
    {
        // The key is the font name plus its style, so the same font in two styles gets two
        // definitions and ids.
        EmbeddedFontDefinition def = this.embeddedFonts.get( name );
        if( def == null )
        {
            // Ids start at 1 and follow insertion order. Each new font is appended to the fonts of
            // the page store, so the font with id n is stored at font index n - 1, which
            // setFontData2 depends on below.
            int id = this.embeddedFonts.size() + 1;
            def = new EmbeddedFontDefinition( font, id, numOfGlyphs );
            this.embeddedFonts.put( name, def );
            getPageStore().addFont( serializeFont( def ).toByteArray() );
        }
        else
        {
            // A font that is seen again with more glyphs is serialized again and replaces its
            // earlier data. A font with the same or fewer glyphs keeps the data it already has.
            if( def.glyphCount < numOfGlyphs )
            {
                def.glyphCount = numOfGlyphs;
                getPageStore().setFontData2( serializeFont( def ).toByteArray(), def.id - 1 );
            }
        }
        return def;
    }

    private BaseFont2 resolveFont( FontKey fd )
    {
        // Removes one wrapper layer so embedding checks see the actual font.
        BaseFont2 font = fd.getFont();
        if( font instanceof FontWrapper )
        {
            font = ((FontWrapper) font).getWrappedFont();
        }
        return font;
    }

    /**
     * Writes a text run and collects its underline and strikethrough.
     * @return the width of the text in the font
     */
    private int drawTextWithDecorations( String text, int x, int y, int baseLine, int width, int rotation, int color, int baseline, FontKey font )
    {
        // Underline and strikethrough are collected only for baseline 4, where the run advances by
        // the font's string width; other baselines flush pending lines and use the given width.
        int stringWidth = font.getFont().stringWidth( text );
        int advanceX;
        if( baseLine == 4 )
        {
            advanceX = stringWidth;
            boolean decorated = false;
            if( font.isUnderline() )
            {
                decorated = true;
                updateUnderline( x, y, rotation, font, advanceX, baseline );
            }
            else
            {
                flushUnderline();
            }
            if( font.isStrikethrough() )
            {
                decorated = true;
                updateStrikethrough( x, y, rotation, font, advanceX, baseline );
            }
            else
            {
                flushStrikethrough();
            }
            // A decorated run is written with style bits 4 and 8 cleared, so style 13 becomes 1.
            // The cleared style gives a different font key, so onPageBuffer can add a separate
            // entry.
            if( decorated )
            {
                // the lines are drawn separately
                font = new FontKey( font.getFont(), font.getSize(), font.getStyle() & ~4 & ~8 );
            }
        }
        else
        {
            flushUnderline();
            flushStrikethrough();
            advanceX = width;
        }
        // The color argument is written as the run's fill color, and orientation 0 becomes the
        // default baseline in writeTextRun.
        writeTextRun( text, x, y, (byte) baseLine, (short) rotation, (short) onPageBuffer( font ), color, advanceX, width, baseline, this.footerElements );
        return stringWidth;
    }

    @Override
    public boolean allowsReflow()
    {
        return true;
    }

    /**
     * Maps a picture's display text to its encoded image bytes; only the main report's map is
     * used.
     */
    private transient HashMap<String, byte[]> fontData;

    HashMap<String, byte[]> getFontData2()
    {
        // Subreports delegate to their parent until the main report is reached, so every level
        // shares one cache.
        if( isMainReport() )
        {
            return this.fontData;
        }
        return ((ReportRendererJava2) getParentReport2()).getFontData2();
    }
}
