package com.inet.report;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font2.ElementAttributes;
import com.inet.report.font2.TextWidths;
import com.inet.report.layout.element.RowSource;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html.render2.LayoutListener;
import com.inet.report.rtf.table.RtfRowWriter;
import com.inet.report.layout.rtf.table.SpanCell;
import com.inet.report.layout.rtf.table.VMergeTracker;

import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Insets;

/**
 * Table feature set for RTF.
 *
 */
public class RtfTableWriter implements LayoutListener
{

    /**
     * Debug flag.
     */
    public static final boolean DEBUG = true;

    /**
     * Indent tokens shared by writeBorder and writeTextRun; each is always followed by a number in
     * twips.
     */
    static final byte[] lineLeftToken = ReportHelper.getBytes( "\\lin" );

    static final byte[] lineRightToken = ReportHelper.getBytes( "\\rin" );

    /**
     * Sentinel compared with the result of toColorIndex and with the exporter's current font size.
     */
    static final int NO_VALUE = -1;

    private static final byte[] inTableToken = ReportHelper.getBytes( "\\intbl" );

    private static final byte[] cellToken = ReportHelper.getBytes( "\\cell" );

    private static final byte[] paragraphToken = ReportHelper.getBytes( "\\pard" );

    private static final int ZERO_INDEX = 0;

    // header page properties
    private int originX; // (x,y) is the top left corner of the table origin
    private int originY;

    private int[] rowHeights;

    // active row properties
    private OutputBuffer rowBuffer;

    /**
     * The border and cell buffers hold one row only. endRow appends them to rowBuffer and then
     * resets them.
     */
    private OutputBuffer borderBuffer = new OutputBuffer();

    private OutputBuffer cellBuffer = new OutputBuffer();

    /**
     * Counts the rows since beginTable. endPage sets it back to 0, and endRow uses it as the bound
     * for flushing merged cells.
     */
    private int rowIndex;

    private final RtfRenderer exporter;

    private VMergeTracker cellMerger;

    private RtfRowWriter rowWriter;

    private int[] columnEdges;

    private CellFontStyle cellStyle = new CellFontStyle();

    private String url;

    private String anchor;

    /**
     * Creates a new table writer.
     *
     * @param exporter the RTF exporter
     */
    RtfTableWriter( RtfRenderer exporter )
    {
        this.exporter = exporter;
        this.cellMerger = new VMergeTracker( this );
    }

    @Override
    public void beginTable( int x, int y, int[] columnWidths, int[] rowHeights, Adornment border, String url,
            String anchor )
    {
        // The origin is absolute: the table-relative position plus the exporter position, margin
        // and offset.
        this.originX = x + exporter.getXPosition() + this.exporter.marginLeft + this.exporter.getOffsetX();
        this.originY = y + exporter.getYPosition() + this.exporter.marginTop + this.exporter.getOffsetY();

        // rowHeights will be used at flush time: writeFloatingRow()
        this.rowHeights = rowHeights;

        this.url = url;
        this.anchor = anchor;

        // Opens the RTF group for this table's rows. endPage closes it with '}', so every
        // beginTable needs a matching endPage.
        this.rowBuffer = new OutputBuffer();
        this.rowBuffer.write( '{' );

        this.rowWriter = new RtfRowWriter( this.rowBuffer );

        // an array of the accumulated right edges of the columns
        this.columnEdges = new int[columnWidths.length];
        int edge = 0;
        for( int i = 0; i < columnWidths.length; i++ )
        {
            edge += columnWidths[i];
            this.columnEdges[i] = edge;
        }

        // This push is balanced by popCellStyle in endPage, which keeps the exporter's style stack
        // level.
        exporter.pushCellStyle( cellStyle );
    }

    @Override
    public void endPage()
    {
        // emit the table buffer
        this.rowBuffer.write( '}' );
        exporter.addObject( 0, this.rowBuffer );

        //  reset to the beginTable() state.
        this.rowIndex = 0;
        // Row spans are not carried over a page break; the next page starts with no pending merged
        // cells.
        this.cellMerger.clear();
        // Until the next beginTable, writing a row fails on this null buffer.
        this.rowBuffer = null;

        exporter.popCellStyle( cellStyle );
    }

    @Override
    public void endTable()
    {
        rowWriter.writeFloatingRow( rowIndex, originX, originY, 0, rowHeights[rowIndex] );
    }

    @Override
    public void endRow()
    {
        // emit the flushed merged cells. 
        cellMerger.flushBefore( rowIndex + 1, 0 );

        // emit this row to the table object buffer
        borderBuffer.appendTo( rowBuffer );

        cellBuffer.appendTo( rowBuffer );
        rowWriter.writeRowTerminator();

        // maintain the instance fields
        borderBuffer.reset();
        cellBuffer.reset();
        rowIndex++;
    }

    /**
     * Writes a cell. Cells that span multiple rows are also collected in
     * the merge tracker list.
     *
     * @param element the element of the cell
     * @param x the column index
     * @param y the row index
     * @param columnSpan the number of spanned columns
     * @param rowSpan the number of spanned rows
     * @param border the cell border
     * @param insets the cell insets
     */
    @Override
    public void writeCell( ReportElement element, int x, int y, int columnSpan, int rowSpan, Adornment2 border, Insets insets )
            throws ReportException2
    {
        // flush out obstructed row cells
        this.cellMerger.flushBefore( y, x );

        // The element must implement TextOrientable, or the cast throws ClassCastException.
        int textRotation = TextPropertyUtil.computeTextRotation( (TextOrientable)element );

        int rightEdge = this.columnEdges[x + columnSpan - 1];

        // True when the span reaches the last column. With 3 columns, x=1 and columnSpan=2 gives
        // 1+2 == 3.
        boolean columnIsLast = x + columnSpan == this.columnEdges.length;

        // the last column excludes the width of its right border
        if( columnIsLast && border.getRightStyle() != 0 )
        {
            // With an edge of 350 and a right line width of 20, the cell ends at 330.
            rightEdge -= border.getRightLineWidth();
        }

        SpanCell span = new SpanCell( y, x, columnSpan, rowSpan, rightEdge, border );

        // Only cells spanning several rows are tracked. Single-row cells are written once and
        // forgotten.
        if( rowSpan > 1 )
        {
            this.cellMerger.addSpanCells( span );
        }

        // The cell definition goes to borderBuffer; the content below goes to cellBuffer.
        span.writeCell( this.borderBuffer, this.exporter, textRotation );

        // produce standard cell output
        cellBuffer.write( paragraphToken );
        cellBuffer.write( inTableToken );

        // Any other element type gets just the paragraph and cell tokens, which gives an empty
        // cell.
        switch( element.getType() )
        {
            case 35: // TextElement2
                TextElement2 te2 = ((TextElement2)element);

                writeBorder( cellBuffer, te2, insets.left, insets.right );

                url = ElementAttributes.getHyperlinkUrl( element );
                // A link opened here must be closed by HYPERLINK_END below; both steps test the
                // same flag. An empty URL counts as no link.
                boolean hasImage = url != null && url.length() != 0;

                if( hasImage )
                {
                    RtfRenderer.writeImageBytes( cellBuffer, url );
                }

                int cc = te2.getParagraphCount();

                // for each paragraphs of this TextElement2
                for( int i = 0; i < cc; i++ )
                {
                    Paragraph p = te2.getParagraph( i );

                    // writing standard paragraph with newLine && alignment flags
                    int pAlign = p.horizontalAlign;
                    RtfRenderer.writeParagraphAlign( cellBuffer, pAlign, i > 0 );

                    int firstIndent = p.getFirstLineIndent();

                    if( firstIndent != 0 )
                    {
                        this.cellBuffer.writeString( "\\fi" );
                        this.cellBuffer.writeIntAsString( firstIndent );
                    }

                    int pVarLineSpacingType = p.getLineSpacingType();

                    double pSpec;

                    // Integer.MIN_VALUE means a spacing factor is held in pSpec. Any other value
                    // is written directly, and pSpec is set to 1 so the block below is skipped.
                    if( pVarLineSpacingType == Integer.MIN_VALUE )
                    {
                        pSpec = p.getLineSpacing();
                    }
                    else
                    {
                        exporter.writeLineSpacing( this.cellBuffer, pVarLineSpacingType, false, 1 );
                        pSpec = 1f;
                    }

                    int cp = p.getPartCount();

                    // writing all fragments
                    for( int j = 0; j < cp; j++ )
                    {
                        BaseFontElement ele = (BaseFontElement)p.getPart( j );
                        String text = ele.text;

                        // Empty fragments are skipped. If fragment 0 is empty, the j == 0 test
                        // never matches, and no factor spacing is written for this paragraph.
                        if( text == null || text.length() == 0 )
                        {
                            continue;
                        }

                        // a line spacing factor is written as an exact line height for the first fragment
                        if( j == 0 && pVarLineSpacingType == Integer.MIN_VALUE && pSpec != 1 )
                        {
                            FontMetrics fm = ele.getFormattedMetrics( this.exporter );
                            int ascent = fm.getAscent();
                            // pSpec 1.5 with ascent 10, descent 3 and leading 1 gives (int)(1.5 *
                            // 14) = 21.
                            int newHeight = (int)( pSpec * ( ascent + fm.getDescent() + fm.getLeading() ) );

                            exporter.writeLineSpacing( this.cellBuffer, newHeight, false, 1 );

                            // first paragraph is responsible for strict space before
                            if( i == 0 )
                            {
                                // Space before is written only when the line is shorter than the
                                // ascent. pSpec 0.5 gives a height of 7, so sb = 10 - 7 = 3.
                                int sb = ascent - newHeight;
                                if( sb > 0 )
                                {
                                    this.cellBuffer.writeString( "\\sb" );
                                    this.cellBuffer.writeIntAsString( sb );
                                }
                            }

                            // Clearing both values keeps the factor branch from running again in
                            // this paragraph.
                            pVarLineSpacingType = Integer.MIN_VALUE;
                            pSpec = 1;

                        }

                        this.exporter.writeText( this.cellBuffer, ele, hasImage );
                    }
                }

                if( hasImage )
                {
                    cellBuffer.write( RtfRenderer.HYPERLINK_END );
                }

                break;

            case 36: // TextElement
                TextElement text = (TextElement)element;
                String s = null;

                Object value = null;
                try
                {
                    // Any failure in the lookup or formatting is logged and leaves an empty
                    // string, which writeTextRun then skips.
                    value = this.exporter.getDataCursor().lookupValue( false, text.getSection() );
                    value = FormulaValueHelper.getFormObjectIfEnabled( text.getManualFormatFormula(), value,
                            text.getSection() );
                    if( value instanceof String )
                    {
                        s = (String)value;
                    }
                    else
                    {
                        s = text.toText( this.exporter, value );
                    }
                    // Falls back to the element's own text when formatting yields null.
                    if( s == null )
                    {
                        s = text.text;
                    }
                }
                catch( Throwable e )
                {
                    ReportHelper.printStackTrace( e );
                    s = "";
                }

                int left = insets.left;
                int right = insets.right;

                // Integer.MIN_VALUE is never greater than 0, so no indent is written for table
                // cells.
                writeTextRun( cellBuffer, (BaseFontElement)element, s, left, right, Integer.MIN_VALUE, value );
                break;
        }

        cellBuffer.write( cellToken );
        cellBuffer.write( '\n' );
    }

    /**
     * Writes a text with its indents, color, line format, alignment and an optional hyperlink.
     *
     * @param buffer the destination buffer
     * @param text the element of the text
     * @param value the text to write
     * @param left the left indent
     * @param right the right indent
     * @param indent an indent that is written only if it is greater than 0
     * @param nValue the raw value, numbers are right aligned by default
     */
    private void writeTextRun( OutputBuffer buffer, BaseFontElement text, String value, int left, int right, int indent,
            Object nValue )
    {
        // Null or empty text writes nothing at all: no indents, color or alignment.
        if( value == null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "text=null" );
            }
            return;
        }

        if( value.length() == 0 )
        {
            return;
        }

        if( indent > 0 )
        {
            buffer.write( RtfRenderer.INDENT );
            buffer.writeIntAsString( indent );
        }

        buffer.write( lineLeftToken );
        buffer.writeIntAsString( left );
        buffer.write( lineRightToken );
        buffer.writeIntAsString( right );

        int foregroundColor = TextWidths.getForegroundColor( (CellLineFormat)text );
        int iFore = exporter.toColorIndex( foregroundColor );

        buffer.write( RtfRenderer.COLOR );
        if( iFore != NO_VALUE )
        {
            buffer.writeIntAsString( exporter.getColorIndex( iFore ) );
        }
        else
        {
            buffer.writeIntAsString( exporter.addColor( foregroundColor, false ) );
        }

        exporter.writeLineFormat( (CellLineFormat)text, buffer, false );

        // horizontal alignment always needed (default=left)
        int hAlignment = ElementAttributes.getElementAlignment( text );

        // legacy: numbers are right aligned by default
        if( hAlignment == 0 && (nValue instanceof Number) )
        {
            // 3 selects ALIGN_RIGHT in the switch below.
            hAlignment = 3;
        }

        // Values other than 2, 3 and 4 write left alignment, so an alignment control is always
        // present.
        switch( hAlignment )
        {
            case 2:
                buffer.write( RtfRenderer.ALIGN_CENTER );
                break;

            case 3:
                buffer.write( RtfRenderer.ALIGN_RIGHT );
                break;

            case 4:
                buffer.write( RtfRenderer.ALIGN_JUSTIFY );
                break;

            default:
                buffer.write( RtfRenderer.ALIGN_LEFT );
                break;
        }

        String url = ElementAttributes.getHyperlinkUrl( text );
        // Unlike writeCell, only null counts as no link here; an empty URL still opens a link
        // group.
        if( url != null )
        {
            RtfRenderer.writeImageBytes( buffer, url );
        }

        // The last argument tells the writer whether a hyperlink group is open.
        this.exporter.writeFormattedText( buffer, text, value, url != null );

        if( url != null )
        {
            buffer.write( RtfRenderer.HYPERLINK_END );
        }
    }

    /*
     * Crosstab support
     */

    @Override
    public void writeCellContent( CrosstabSection section, int x, int y, int columnSpan, int rowSpan, int rightEdge,
            Adornment2 border ) throws ReportException2
    {
        // the span cell ends at the right edge of its last column
        SpanCell sc = new SpanCell( y, x, columnSpan, rowSpan, this.columnEdges[x + columnSpan - 1], border );

        // As in writeCell, only multi-row spans go to the merge tracker.
        if( rowSpan > 1 )
        {
            this.cellMerger.addSpanCells( sc );
        }

        sc.writeCell( this.borderBuffer, this.exporter, 0 );

        // A null section always yields an empty cell. The span definition above has already been
        // written.
        if( section == null )
        {
            if( border.getBackground() == -1
                    && this.exporter.getCurrentFontSize() != NO_VALUE )
            {
                this.cellBuffer.write( RtfRenderer.PARAGRAPH );
                this.cellBuffer.write( RtfRenderer.COLOR );
                this.cellBuffer.writeIntAsString( NO_VALUE );

                this.cellBuffer.write( inTableToken );
                this.cellBuffer.write( cellToken );
            }
            else
            {
                writeEmptyCell( this.cellBuffer );
            }
        }
        else
        {
            ReportElement[] elements = section.getElements();
            boolean contentWritten = false;
            // The loop stops after the first text, box or picture element. Lines do not set
            // contentWritten, so elements after a line are still written.
            for( int i = 0; i < elements.length && !contentWritten; i++ )
            {
                ReportElement re = elements[i];

                // Suppressed elements are skipped and do not count as content.
                if( FormulaValueHelper.getFormBoolean( re.getSuppressFormula(), re.isSuppress(), re.getSection() ) )
                {
                    continue;
                }

                boolean column2pass = false;

                switch( re.type )
                {
                    case 35: // TextElement2
                    case 36: // TextElement
                        this.exporter.writeCellElement( re, this.cellBuffer, rightEdge, column2pass );
                        contentWritten = true;
                        break;

                    case 37: // LineElement
                        LineElement le = (LineElement)re;

                        int x0 = le.x;
                        int y0 = le.y;
                        int xR = le.getRightX();
                        int yB = le.getBottomY();

                        int lineColor = TextWidths.getLineColor( le );
                        int lineColorIndex = exporter.toColorIndex( lineColor );

                        int lineStyle = le.getLineStyle();
                        int lineWidth = le.getLineWidth();

                        // Lines go through the exporter, not into cellBuffer.
                        exporter.writeLine( 1, x0, y0, xR, yB, lineColorIndex, lineStyle, lineWidth );

                        break;

                    case 38: // BoxElement
                        BoxElement be = (BoxElement)re;

                        int cornerArc = TextWidths.getBoxBorderWidth( be );

                        x0 = be.x;
                        y0 = be.y;
                        xR = be.getRightX();
                        yB = be.getBottomY();

                        int boxLineColor = TextWidths.getLineColor( be );
                        int boxForeColor = TextWidths.getForegroundColor( be );

                        boxLineColor = exporter.toColorIndex( boxLineColor );
                        boxForeColor = exporter.toColorIndex( boxForeColor );

                        exporter.writeBox(
                                x0, y0, xR, yB, boxLineColor, boxForeColor, cornerArc, be.getLineWidth(),
                                TextWidths.hasBoxBorder( be ), this.cellBuffer, false );

                        contentWritten = true;
                        break;

                    case 46:
                        EmbeddedPictureElement imgae = (EmbeddedPictureElement)re;

                        try
                        {
                            Image image = PictureHelper.getPictureImage( imgae );
                            if( image != null )
                            {
                                this.exporter.writeImage( image, new RowSource( null, imgae ), true, true,
                                        this.cellBuffer );
                            }
                            // Counts as content even when no image was returned. If an exception
                            // is thrown, the flag stays false and the next element is tried.
                            contentWritten = true;
                        }
                        catch( Throwable ignore )
                        {
                            this.exporter.getReport().logError( ignore.getMessage() );
                        }

                        break;

                    default:
                        break;
                }
            }

            // Closes the cell whether or not any element wrote content.
            cellBuffer.write( inTableToken );
            cellBuffer.write( cellToken );
        }
    }

    @Override
    public int measure( CrossTab le )
    {
        return TextWidths.getCrossTabBorderWidth( le );
    }

    public OutputBuffer getBorderBuffer()
    {
        return this.borderBuffer;
    }

    public OutputBuffer getCellBuffer()
    {
        return this.cellBuffer;
    }

    public RtfRenderer getExporter()
    {
        return exporter;
    }

    /**
     * Write an empty table cell to the buffer.
     * 
     * @param buffer
     *            the destination buffer
     */
    public static void writeEmptyCell( OutputBuffer buffer )
    {
        buffer.write( RtfRenderer.PARAGRAPH );
        buffer.write( inTableToken );
        buffer.write( cellToken );
    }

    /**
     * Writes the indents, the color and the line format of the element.
     * 
     * @param buffer
     *            the destination buffer
     * @param element
     *            the element
     * @param left
     *            position in twips
     * @param right
     *            position in twips
     */
    private void writeBorder( OutputBuffer buffer, CellLineFormat element, int left, int right )
    {
        buffer.write( lineLeftToken );
        buffer.writeIntAsString( left );
        buffer.write( lineRightToken );
        buffer.writeIntAsString( right );

        int foregroundColor = TextWidths.getForegroundColor( element );
        int iFore = exporter.toColorIndex( foregroundColor );

        buffer.write( RtfRenderer.COLOR );
        if( iFore != NO_VALUE )
        {
            buffer.writeIntAsString( exporter.getColorIndex( iFore ) );
        }
        else
        {
            buffer.writeIntAsString( exporter.addColor( foregroundColor, false ) );
        }

        exporter.writeLineFormat( element, buffer, false );
    }

    /**
     * Stores the style properties of text in a main or subreport.
     * <ul>
     * <li>bold</li>
     * <li>italic</li>
     * <li>underline</li>
     * <li>strikeout</li>
     * </ul>
     * This class is a helper class for the {@link RtfTableWriter}.
     */
    static class CellFontStyle
    {

        /**
         * The style properties of the text to export.
         */
        private boolean isBold, isItalic, underlined, strikeout;

        /**
         * Set the style properties of the text to export.
         * 
         * @param bold
         *            bold
         * @param italic
         *            italic
         * @param underline
         *            underline
         * @param strikeout
         *            strikeout
         */
        void setStyle( boolean bold, boolean italic, boolean underline, boolean strikeout )
        {
            this.isBold = bold;
            this.isItalic = italic;
            this.underlined = underline;
            this.strikeout = strikeout;
        }

        /**
         * Returns the state of bold.
         * 
         * @return true if text should be written in bold
         */
        boolean getBold()
        {
            return isBold;
        }

        /**
         * Returns the state of italic.
         * 
         * @return true if text should be written in italic
         */
        boolean getItalic()
        {
            return isItalic;
        }

        /**
         * Returns the state of underline.
         * 
         * @return true if text should be written underlined
         */
        boolean getUnderline()
        {
            return underlined;
        }

        /**
         * Returns the state of strikeout.
         * 
         * @return true if text should be written with strikeout
         */
        boolean getStrikeout()
        {
            return strikeout;
        }

    }

}
