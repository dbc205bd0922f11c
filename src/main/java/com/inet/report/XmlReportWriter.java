package com.inet.report;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.XmlUtil;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.Chunk2;
import com.inet.report.font.LineBreakChunk;
import com.inet.report.font.TextChunk;
import com.inet.report.font2.TextWidths;
import com.inet.report.layout.element.BufferState;
import com.inet.report.layout.element.DisplayCell;
import com.inet.report.layout.element.RowSource;
import com.inet.report.layout.element.SectionLayout;
import com.inet.report.layout.element.StateBase;

/**
 * A layout engine that writes the report as an XML document.
 */
final class XmlReportWriter extends ReportEngine2 {

    /** The header and footer elements for the XML documents (UTF-8). */
    private static final byte[] XML_HEADER = ReportHelper.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<FormatedReport xmlns=\"www.vendor.example\">" ); //$NON-NLS-1$

    private static final byte[] XML_FOOTER = ReportHelper.getBytes( "</FormatedReport>\n" ); //$NON-NLS-1$

    /** The element that represents a section in the report. */
    private static final byte[] SECTION_OPEN = ReportHelper.getBytes( "<section>\n" ); //$NON-NLS-1$

    private static final byte[] SECTION_CLOSE = ReportHelper.getBytes( "</section>\n" ); //$NON-NLS-1$

    /**
     * Closes the text start tag, which stays open so that an optional name attribute can be added.
     */
    private static final byte[] TAG_END = ReportHelper.getBytes( ">" ); //$NON-NLS-1$

    /** The XML tags for elements. */
    private static final byte[] ELEMENT_OPEN = ReportHelper.getBytes( "<Element>\n" ); //$NON-NLS-1$

    private static final byte[] ELEMENT_CLOSE = ReportHelper.getBytes( "</Element>\n" ); //$NON-NLS-1$

    /** The XML tags for paragraphs. */
    private static final byte[] PARAGRAPH_OPEN = ReportHelper.getBytes( "<p>\n" ); //$NON-NLS-1$

    private static final byte[] PARAGRAPH_CLOSE = ReportHelper.getBytes( "</p>\n" ); //$NON-NLS-1$

    /** The XML tags for text chunks. */
    private static final byte[] TEXT_OPEN = ReportHelper.getBytes( "<text" ); //$NON-NLS-1$

    private static final byte[] TEXT_CLOSE = ReportHelper.getBytes( "</text>" ); //$NON-NLS-1$

    /** The XML tags for lines. */
    private static final byte[] LINE_OPEN = ReportHelper.getBytes( "<line>\n" ); //$NON-NLS-1$

    private static final byte[] LINE_CLOSE = ReportHelper.getBytes( "</line>\n" ); //$NON-NLS-1$

    private static final byte[] BOX_OPEN = ReportHelper.getBytes( "<box>\n" ); //$NON-NLS-1$

    private static final byte[] BOX_CLOSE = ReportHelper.getBytes( "</box>\n" ); //$NON-NLS-1$

    /** The XML tags for subreports. */
    private static final byte[] SUBREPORT_OPEN = ReportHelper.getBytes( "<subreport>\n" ); //$NON-NLS-1$

    private static final byte[] SUBREPORT_CLOSE = ReportHelper.getBytes( "</subreport>\n" ); //$NON-NLS-1$

    /** The XML tags for formats and fonts. */
    private static final byte[] FONT_OPEN = ReportHelper.getBytes( "<Font" ); //$NON-NLS-1$

    private static final byte[] BORDER_OPEN = ReportHelper.getBytes( "<Border" ); //$NON-NLS-1$

    private static final byte[] BOUNDS_OPEN = ReportHelper.getBytes( "<Bounds" ); //$NON-NLS-1$

    /**
     * Closes the self-closing Font, Border and Bounds elements.
     */
    private static final byte[] EMPTY_TAG_END = ReportHelper.getBytes( " />\n" ); //$NON-NLS-1$

    /** The XML tag attributes. */
    private static final byte[] SIZE_ATTR = ReportHelper.getBytes( " size=\"" ); //$NON-NLS-1$

    private static final byte[] NAME_ATTR = ReportHelper.getBytes( " name=\"" ); //$NON-NLS-1$

    private static final byte[] COLOR_ATTR = ReportHelper.getBytes( " color=\"" ); //$NON-NLS-1$

    private static final byte[] ITALIC_ATTR = ReportHelper.getBytes( " italic=\"true\"" ); //$NON-NLS-1$

    private static final byte[] BOLD_ATTR = ReportHelper.getBytes( " bold=\"true\"" ); //$NON-NLS-1$

    private static final byte[] UNDERLINE_ATTR =
        ReportHelper.getBytes( " underline=\"true\"" ); //$NON-NLS-1$

    private static final byte[] STRIKEOUT_ATTR =
        ReportHelper.getBytes( " strikeout=\"true\"" ); //$NON-NLS-1$

    private static final byte[] X1_ATTR = ReportHelper.getBytes( " x1=\"" ); //$NON-NLS-1$

    private static final byte[] X2_ATTR = ReportHelper.getBytes( " x2=\"" ); //$NON-NLS-1$

    private static final byte[] Y1_ATTR = ReportHelper.getBytes( " y1=\"" ); //$NON-NLS-1$

    private static final byte[] Y2_ATTR = ReportHelper.getBytes( " y2=\"" ); //$NON-NLS-1$

    private static final byte[] STYLE_LEFT_ATTR = ReportHelper.getBytes( " StyleLeft=\"" ); //$NON-NLS-1$

    private static final byte[] STYLE_RIGHT_ATTR = ReportHelper.getBytes( " StyleRight=\"" ); //$NON-NLS-1$

    private static final byte[] STYLE_TOP_ATTR = ReportHelper.getBytes( " StyleTop=\"" ); //$NON-NLS-1$

    private static final byte[] STYLE_BOTTOM_ATTR = ReportHelper.getBytes( " StyleBottom=\"" ); //$NON-NLS-1$

    private static final byte[] WIDTH_ATTR = ReportHelper.getBytes( " width=\"" ); //$NON-NLS-1$

    private static final byte[] CORNER_WIDTH_ATTR = ReportHelper.getBytes( " CornerEllipseWidth=\"" ); //$NON-NLS-1$

    private static final byte[] CORNER_HEIGHT_ATTR = ReportHelper.getBytes( " CornerEllipseHeight=\"" ); //$NON-NLS-1$

    private static final byte[] NO_SHADOW_ATTR = ReportHelper.getBytes( " shadow=\"false\"" ); //$NON-NLS-1$

    private static final byte[] SHADOW_ATTR = ReportHelper.getBytes( " shadow=\"true\"" ); //$NON-NLS-1$

    /** The buffer where data is written. */
    private OutputBuffer buffer;

    /** The layouter for the text of the elements. */
    private transient RichTextLayouter layout;

    /**
     * Creates a new <code>XmlReportWriter</code> for the specified document.
     * 
     * @param report The document which gets read.
     */
    public XmlReportWriter( ReportEngine report ) {
        // Used for the main report. Subreports use the private constructor through newInstance.
        setDocument( report );
    }

    /**
     * Creates a new instance. This constructor is used for the subreports.
     * 
     * @param parentWriter the parent ReportWriter.
     */
    private XmlReportWriter( ReportEngine2 parentWriter ) {
        super( parentWriter );
    }

    /** Nothing is drawn here for the XML output. */
    @Override
    protected void drawElement( SectionLayout section, int skipX, int skipY ) {
    }

    /** Writes the bounds of the section and closes it.
     * @param section the section
     * @param blockSize the height of the section
     */
    @Override
    protected void afterElement( SectionLayout section, int blockSize ) {
        ReportContainer element = section.getReportElement();
        // The section width and the block height are passed as right and bottom.
        writeBoundsRect( getXPosition(), getYPosition(), element.width, blockSize );
        // SECTION_CLOSE follows the bounds, so bounds are the last child of a section.
        footerElements.write( SECTION_CLOSE );
    }

    /** Writes a line with its bounds. */
    @Override
    protected void drawShape( int left, int top, int right, int bottom, LineElement line, boolean paintArea ) {
        // Only the bounds are written. The line's own format is not written.
        footerElements.write( LINE_OPEN );
        writeBoundsRect( left, top, right, bottom );
        footerElements.write( LINE_CLOSE );
    }

    /** The main report collects the data in its buffer and flushes it in blocks. */
    @Override
    protected void writePage( boolean usePrintResolution ) throws ReportException2 {
        if( isMainReport() ) {
            // Each page's section data is appended to the main buffer, so the output stays in page
            // order.
            footerElements.writeTo( buffer );
            // Once more than 100000 bytes have collected, the buffer is handed on as one block and
            // emptied. Smaller amounts wait for later pages or for finishData, which always writes
            // the rest.
            if( buffer.size() > 100000 ) {
                writePageBuffer( buffer, getYPosition() );
                buffer.setLength( 0 );
            }
        } else {
            // A subreport has no buffer of its own. Its page data goes straight from
            // footerElements.
            writePageBuffer( footerElements, getYPosition() );
        }
    }

    /** Writes a box with its bounds. */
    @Override
    protected void drawTextRect( int left, int top, int right, int bottom, AbstractSection section,
                                 boolean paintScaled ) {
        // Only the bounds are written. The section and the scaling flag have no effect here.
        footerElements.write( BOX_OPEN );
        writeBoundsRect( left, top, right, bottom );
        footerElements.write( BOX_CLOSE );
    }

    /** Creates the layouter and, for the main report, the buffer with the XML header. */
    @Override
    protected void initData() {
        // Every writer, including a subreport's, creates its own layouter. Only the main report
        // creates the buffer and writes the XML header.
        layout = RichTextLayouter.create( this );
        if( isMainReport() ) {
            buffer = new OutputBuffer( 2048 );
            // The header is written once at the start, and the footer only in finishData.
            buffer.write( XML_HEADER );
        }
    }

    /** @see com.inet.report.ReportEngine2#newInstance() */
    @Override
    protected ReportEngine2 newInstance() {
        return new XmlReportWriter( this );
    }

    /** @see com.inet.report.ReportEngine2#finishData() */
    @Override
    protected void finishData() throws ReportException2 {
        if( isMainReport() ) {
            // The buffer is only created in initData. It stays null if that never ran, and then no
            // footer is written.
            if( buffer != null ) {
                buffer.write( XML_FOOTER );
                writePageBuffer( buffer, getYPosition() );
            }
        }
    }

    /** The start size of the buffer. */
    private transient int sectionStart;

    /** Remembers the start of the section and opens it. */
    @Override
    protected void beforeElement( SectionLayout section, int length ) {
        super.beforeElement( section, length );
        // The start is taken before SECTION_OPEN is written, so a later rollback also removes the
        // opening tag.
        sectionStart = footerElements.size();
        footerElements.write( SECTION_OPEN );
    }

    /** Drops everything written since the last remembered start. */
    @Override
    protected void onElementDone( SectionLayout sectiondata, boolean anyPartPrinted ) throws ReportException2 {
        // If nothing was written after the remembered start, the buffer is left unchanged.
        if( sectionStart < footerElements.size() ) {
            footerElements.setLength( sectionStart );
        }
    }

    /** @see com.inet.report.ReportEngine2#markRowStart(SectionContainer) */
    @Override
    protected void markRowStart( SectionContainer element ) {
        super.markRowStart( element );
        // Moves the rollback point to the start of this row. Rows finished earlier are no longer
        // dropped by onElementDone.
        sectionStart = footerElements.size();
    }

    @Override
    protected void renderSubreport( ReportEngine2 engine, ChartGroup chartGroup, int mode, boolean skip, byte[] alias ) {
        // A subreport without an alias writes nothing. Its output comes through its own writer.
        if( alias != null ) {
            // write the XML alias
            footerElements.write( SUBREPORT_OPEN );
            // The alias bytes are written as they are, without escaping.
            footerElements.write( alias );
            footerElements.write( SUBREPORT_CLOSE );
        }
    }

    @Override
    protected int measureNoteRow( RowSource row, int skipY ) {
        // A fixed height of 1 is reported, and nothing is written for note rows.
        return 1;
    }

    @Override
    protected int measureChart( JFreeChartElement chartElement ) {
        return 1;
    }

    @Override
    protected int measureTable( DisplayCell table, int skipY ) {
        // Tables report a height of 0 and write nothing themselves.
        return 0;
    }

    @Override
    protected int measureTableRow( RowSource row, int skipY ) {
        return 1;
    }

    /** Flag indicating whether we are in a paragraph or not. */
    private boolean inParagraph = false;

    private final int writeElement( ReportElement element ) throws ReportException2 {
        setCurrentElement( element );
        footerElements.write( ELEMENT_OPEN );
        writeBorder( ( CellLineFormat )element, footerElements );

        try {
            // An unlimited height lets the element be laid out in one piece. A height of 0 or less
            // writes no text, but the element is still closed with its bounds.
            int height = layout.layoutElement( element, Integer.MAX_VALUE, false );
            if( height > 0 ) {
                layout.writeText( element );
            }
            return height;
        } finally {
            // Runs even if layout or writing throws, so an open paragraph and the Element tag are
            // always closed.
            if( inParagraph ) {
                // end potential paragraph
                footerElements.write( PARAGRAPH_CLOSE );
                inParagraph = false;
            }

            // Bounds come after the text, so they are the last child of each Element.
            writeBounds( element, footerElements );
            footerElements.write( ELEMENT_CLOSE );
        }
    }

    /** Pushes the label element to the document. */
    @Override
    protected int measureLabel( TextElement2 label, int skipY ) throws ReportException2 {
        return writeElement( label );
    }

    @Override
    protected int measureNativeField( TextElement db, int skipY ) throws ReportException2 {
        return writeElement( db );
    }

    @Override
    public void drawBackground( Chunk2 chunk, int xPos, int yPos, int baseLine ) {
        OutputBuffer buffer = footerElements;
        switch( chunk.getChunkType() ) {
            case 1 :
                // text chunk; elements of type 36 also write a name attribute
                buffer.write( TEXT_OPEN );
                // Only for this element type, the name of the element's section is added as a name
                // attribute.
                if( getCurrentElement().type == 36 ) {
                    buffer.write( NAME_ATTR );
                    writeUtf8String( buffer, getCurrentElement().getSection().getName() );
                    buffer.write( '\"' );
                }
                // Closes the text start tag after the optional name attribute. The Font element
                // then comes before the escaped text.
                buffer.write( TAG_END );
                writeFont( ( TextChunk )chunk, buffer );
                writeUtf8String( buffer, ( ( TextChunk )chunk ).getText() );
                buffer.write( TEXT_CLOSE );
                break;
            case 2 :
                // line break
                if( inParagraph == true ) {
                    buffer.write( PARAGRAPH_CLOSE );
                }
                // A break that was not caused by wrapping also writes an empty paragraph, so a
                // hard break stays visible in the output.
                if( ( ( LineBreakChunk )chunk ).isWrapped() == false ) {
                    buffer.write( PARAGRAPH_OPEN );
                    buffer.write( PARAGRAPH_CLOSE );
                }
                buffer.write( PARAGRAPH_OPEN );
                // This paragraph stays open until the next line break or the end of writeElement.
                inParagraph = true;
                break;
            default :
                // other chunks are not written
                break;
        }
    }

    /** Writes the settings for a font.
     * @param chunk the TextChunk
     * @param buffer the target for the data */
    private void writeFont( TextChunk chunk, OutputBuffer buffer ) {
        BaseFont2 font = chunk.getFontInfo().getFont();
        buffer.write( FONT_OPEN );

        buffer.write( NAME_ATTR );
        writeUtf8String( buffer, font.getName() );
        buffer.write( '\"' );

        buffer.write( SIZE_ATTR );
        buffer.writeIntAsString( font.getPointSize() );
        buffer.write( '\"' );

        int color = chunk.getColor();
        // A color of 0 writes no color attribute.
        if( color != 0 ) {
            buffer.write( COLOR_ATTR );
            buffer.writeIntAsString( color );
            buffer.write( '\"' );
        }

        // Style bits: 1 bold, 2 italic, 4 underline, 8 strikeout. For example, flags 3 writes both
        // italic and bold, in that order.
        int flags = chunk.getFontInfo().getStyle();
        boolean italic = ( flags & 2 ) > 0;
        boolean bold = ( flags & 1 ) > 0;
        boolean underline = ( flags & 4 ) > 0;
        boolean strikethrough = ( flags & 8 ) > 0;

        if( italic ) {
            buffer.write( ITALIC_ATTR );
        }
        if( bold ) {
            buffer.write( BOLD_ATTR );
        }
        if( underline ) {
            buffer.write( UNDERLINE_ATTR );
        }
        if( strikethrough ) {
            buffer.write( STRIKEOUT_ATTR );
        }

        buffer.write( EMPTY_TAG_END );
    }

    private void writeBorder( CellLineFormat format, OutputBuffer buffer ) {
        int top = TextWidths.getTopBorderWidth( format );
        int bottom = TextWidths.getBottomBorderWidth( format );
        int left = TextWidths.getLeftBorderWidth( format );
        int right = TextWidths.getRightBorderWidth( format );
        boolean shadow = TextWidths.hasBorder( format );
        // The Border element is written only if some side width is not 0 or hasBorder is true.
        // Otherwise nothing is written.
        if( top != 0 || bottom != 0 || left != 0 || right != 0 || shadow ) {
            buffer.write( BORDER_OPEN );
            if( top != 0 ) {
                buffer.write( STYLE_LEFT_ATTR );
                buffer.writeIntAsString( top );
                buffer.write( '\"' );
            }
            if( bottom != 0 ) {
                buffer.write( STYLE_RIGHT_ATTR );
                buffer.writeIntAsString( bottom );
                buffer.write( '\"' );
            }
            if( left != 0 ) {
                buffer.write( STYLE_TOP_ATTR );
                buffer.writeIntAsString( left );
                buffer.write( '\"' );
            }
            if( right != 0 ) {
                buffer.write( STYLE_BOTTOM_ATTR );
                buffer.writeIntAsString( right );
                buffer.write( '\"' );
            }
            // Width and both corner attributes are always written once the Border element is
            // present.
            buffer.write( WIDTH_ATTR );
            buffer.writeIntAsString( TextWidths.getLineWidth2( format ) );
            buffer.write( '\"' );

            buffer.write( CORNER_WIDTH_ATTR );
            buffer.writeIntAsString( ( ( ReportElement )format ).sizeHintBackup );
            buffer.write( '\"' );

            buffer.write( CORNER_HEIGHT_ATTR );
            buffer.writeIntAsString( ( ( ReportElement )format ).sizeHint );
            buffer.write( '\"' );

            buffer.write( shadow ? SHADOW_ATTR : NO_SHADOW_ATTR );

            buffer.write( EMPTY_TAG_END );
        }
    }

    private void writeBounds( ReportElement element, OutputBuffer buffer ) {
        // Width and height are turned into right and bottom coordinates. For example, x 10 with
        // width 50 gives x2 60.
        writeBoundsRect( element.x, element.y, element.x + element.getWidth(), element.y + element.getHeight() );
    }

    private void writeBoundsRect( int left, int top, int right, int bottom ) {
        OutputBuffer buffer = footerElements;
        buffer.write( BOUNDS_OPEN );

        buffer.write( X1_ATTR );
        buffer.writeIntAsString( left );
        buffer.write( '\"' );

        buffer.write( Y1_ATTR );
        buffer.writeIntAsString( top );
        buffer.write( '\"' );

        buffer.write( X2_ATTR );
        buffer.writeIntAsString( right );
        buffer.write( '\"' );

        buffer.write( Y2_ATTR );
        buffer.writeIntAsString( bottom );
        buffer.write( '\"' );

        buffer.write( EMPTY_TAG_END );
    }

    private void writeUtf8String( OutputBuffer buffer, String string ) {
        try {
            // The text is escaped before it is encoded as UTF-8. If that fails, the stack trace is
            // printed and the string is left out, while the surrounding tags are still written.
            byte[] data = XmlUtil.escape( string ).getBytes( "UTF8" ); //$NON-NLS-1$ // escape for invalid characters
            buffer.write( data );
        } catch( Exception e ) {
            ReportHelper.printStackTrace( e );
        }
    }

    @Override
    protected boolean isPrintable( FormatProperties properties ) {
        return true;
    }

    @Override
    protected boolean supportsGraphics() {
        // No graphics are produced. Output consists only of text, bounds and borders.
        return false;
    }

    /** Creates the state that holds the writing position. */
    @Override
    protected StateBase createState() {
        return new BufferState();
    }

    /** Saves the current writing position in the state. */
    @Override
    protected void onStateSaved( StateBase state ) {
        ( ( BufferState )state ).position = footerElements.size();
    }

    /** Restores a previous saved position. This works only if the buffer was not shrunk below that position.
     *
     * @param state The state for the restore. */
    @Override
    protected void onStateRestored( StateBase state ) {
        BufferState savedState = ( BufferState )state;
        // A position beyond the current size can't be restored, because that data has already been
        // cut off or flushed.
        if( savedState.position > footerElements.size() ) {
            throw new RuntimeException( "restore impossible, data lost" ); //$NON-NLS-1$
        }
        // Setting a lower length throws away everything written after the saved position.
        footerElements.setLength( savedState.position );
    }

    @Override
    protected boolean canRestore() {
        return false;
    }

    @Override
    protected boolean usesVisitors() {
        return false;
    }

    @Override
    public boolean isDataMode() {
        return false;
    }
}
