/*
 * The exporter calls newPage, then the drawing calls, then endPage, and every drawing call writes
 * PDF operators into the current page's content stream. A position is the sum of the writer's
 * margins, the band origin from drawCell, the cursor from writeCell, the alternate origin from
 * drawCell inside a cell group, and the local offset. px and py turn that twip sum into points,
 * with y counted up from the page bottom. writeMergedCell leaves a saved clip open until
 * beginGroup or endPage closes it.
 */
package com.inet.report.font3;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.Adornment;
import com.inet.report.font.Chunk2;
import com.inet.report.font.FontKey;
import com.inet.report.font.TextChunk;
import com.inet.report.graphics.TableWriter;
import com.inet.report.pdf.objects.PdfFont;
import com.inet.report.signing.KeyStoreSigner;
import com.inet.report.pdf.objects.ContentStream;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.SignatureDictionary;
import com.inet.report.renderer.pdf.GraphicsPDF;
import com.inet.report.tagging.tree.StructTreeBuilder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Creates the pages of a PDF export and draws the cells, lines and texts of the page layout into them. Positions
 * are twips from the top left of the printable area; a band's cell sets the origin of what follows in it.
 */
public class PdfGraphicsProvider implements TableWriter, FontConfig {

    private final PdfWriter writer;

    private final PdfDocumentContext context;

    private StructTreeBuilder structTree;

    /**
     * Null before newPage and after endPage; only createGraphics checks it, and the other drawing
     * methods use it directly.
     */
    private PdfPage page;

    /** The origin of the current band, of the current group and within the group. */
    private int baseX, baseY, cursorX, cursorY, altX, altY;

    /** False between writeCell and endCellGroup. */
    private boolean directMode = true;

    /** True while the clip of a text box is set. */
    private boolean clipped;

    /**
     * Creates the provider.
     * @param writer the writer of the file
     * @param context the context of the document
     */
    public PdfGraphicsProvider( PdfWriter writer, PdfDocumentContext context ) {
        this.writer = writer;
        this.context = context;
    }

    /**
     * @param structTree the builder of the tagged structure
     */
    public void setStructTreeBuilder( StructTreeBuilder structTree ) {
        this.structTree = structTree;
    }

    /**
     * Starts a page with the size last set at the writer, with an empty content stream.
     * @return the page
     */
    public PdfPage newPage() {
        page = context.getResourcePool().newPage( writer.getPage() );
        page.setGroup( context.getResourcePool().newIndirectArray( false ) );
        writer.getPage().addPage( page );
        // Only a tagged export announces the page to the structure builder.
        if( structTree != null ) {
            structTree.startPage( page );
        }
        return page;
    }

    /**
     * Finishes the last page of the document.
     */
    public void finishPage() {
        // the content of a page is complete when its graphics are disposed
    }

    /**
     * Ends the current page.
     */
    public void endPage() {
        // The clip must be restored while the page is still set, because endClip reads
        // page.getGroup().
        endClip();
        page = null;
    }

    /**
     * @return the signature of the document; this provider places no signature field, so none
     */
    public SignatureDictionary getSignature() {
        return null;
    }

    @Override
    public PdfPage getFontOptions() {
        // Because endPage clears the page, this is also null between pages, not only before the
        // first one.
        return page;
    }

    @Override
    public StructTreeBuilder getFontSource() {
        return structTree;
    }

    @Override
    public Graphics2D createGraphics( int x1, int y1, int x2, int y2, Adornment adornment, String link, String mimeType ) throws ReportException2 {
        if( page == null ) {
            throw new IllegalStateException( "no page started" );
        }
        ContentStream cs = page.getGroup();
        // x2 and y2 are the width and height of the area
        int left = writer.getMarginLeft() + baseX + cursorX + altX + x1;
        int top = writer.getMarginTop() + baseY + cursorY + altY + y1;
        // PDF counts y from the bottom, so the top edge becomes page height minus top; the width
        // and height are passed on unconverted.
        GraphicsPDF g = new GraphicsPDF( page, cs, left / 20.0, (writer.getPage().getPageHeight() - top) / 20.0, x2, y2, structTree );
        if( adornment != null && adornment.getBackground() != Adornment.NO_COLOR ) {
            g.setColor( new java.awt.Color( adornment.getBackground() ) );
            // The fill size is the twip size divided by 15 with integer division, so 1000 twips
            // gives 66 units.
            g.fillRect( 0, 0, x2 / 15, y2 / 15 );
        }
        return g;
    }

    @Override
    public byte[] renderImage( Image imageData, byte[] oldImageSource, String altText, Rectangle layoutBounds, Rectangle clipRect, Adornment adornment,
                               String alt, String link, String imageLocation ) throws ReportException2 {
        // Passing no adornment means createGraphics paints no background under the image.
        Graphics2D g = createGraphics( layoutBounds.x, layoutBounds.y, layoutBounds.width, layoutBounds.height, null, link, null );
        if( clipRect != null ) {
            // The clip is made relative to the image origin: a clip x of 300 and a layout x of 150
            // give (300 - 150) / 15 = 10.
            g.clipRect( (clipRect.x - layoutBounds.x) / 15, (clipRect.y - layoutBounds.y) / 15, clipRect.width / 15, clipRect.height / 15 );
        }
        g.drawImage( imageData, 0, 0, layoutBounds.width / 15, layoutBounds.height / 15, null );
        // Disposing the graphics completes the drawing; the returned bytes are oldImageSource as
        // it was passed in.
        g.dispose();
        return oldImageSource;
    }

    @Override
    public void handleError( Graphics2D g, Exception error ) {
        // The error is only logged, not rethrown, so the export goes on.
        ReportHelper.error( error );
    }

    /** @return x in points of a position within the current band and group */
    private double px( int x ) {
        return ( writer.getMarginLeft() + baseX + cursorX + altX + x ) / 20.0;
    }

    /** @return y in points, from the bottom of the page, of a position within the current band and group */
    private double py( int y ) {
        // Flips y: with a page height of 16838 and a summed top of 1740, this gives 15098 / 20 =
        // 754.9.
        return ( writer.getPage().getPageHeight() - writer.getMarginTop() - baseY - cursorY - altY - y ) / 20.0;
    }

    /** Fills a rectangle of the current band unless the colour is none. */
    private void fill( int x, int y, int width, int height, int color ) {
        // A fill happens only when the colour is not NO_COLOR and its top byte is not 0xFF:
        // 0x00FF0000 is filled, 0xFF00FF00 is skipped.
        if( color != Adornment.NO_COLOR && ( color & 0xFF000000 ) != 0xFF000000 ) {
            ContentStream cs = page.getGroup();
            cs.setFillColor( color );
            // A PDF rectangle starts at its lower left corner, hence py of the bottom edge y +
            // height.
            cs.appendRect( px( x ), py( y + height ), width / 20.0, height / 20.0 );
            cs.fill( false );
        }
    }

    /** Strokes a line of the current band. */
    private void line( int x1, int y1, int x2, int y2, int width, int color ) {
        ContentStream cs = page.getGroup();
        cs.setStrokeColor( color );
        // A width below 1 twip is raised to 1, so even a border of width zero strokes at 0.05 pt.
        cs.setLineWidth( Math.max( width, 1 ) / 20.0 );
        cs.moveTo( px( x1 ), py( y1 ) );
        cs.lineTo( px( x2 ), py( y2 ) );
        cs.stroke();
    }

    /** Fills the background and strokes the borders of a box. */
    private void box( int x, int y, int width, int height, Adornment border ) {
        fill( x, y, width, height, border.getBackground() );
        // All four sides share one width and one colour; each side is drawn only if its own style
        // is set.
        int w = border.getLineWidth(), c = border.getResolvedBorderColor();
        if( border.getTopStyle() != Adornment.NO_STYLE ) {
            line( x, y, x + width, y, w, c );
        }
        if( border.getBottomStyle() != Adornment.NO_STYLE ) {
            line( x, y + height, x + width, y + height, w, c );
        }
        if( border.getLeftStyle() != Adornment.NO_STYLE ) {
            line( x, y, x, y + height, w, c );
        }
        if( border.getRightStyle() != Adornment.NO_STYLE ) {
            line( x + width, y, x + width, y + height, w, c );
        }
    }

    @Override
    public void setColumnWidths( int columnCount, int[] columnWidths ) {
        // the page places each cell itself
    }

    @Override
    public void drawCell( int x, int y, int width, int height, int color, boolean breakable ) {
        // Outside a cell group the cell sets the band origin. After writeCell it sets the
        // alternate origin instead, which adds to the band and cursor origins rather than
        // replacing them.
        if( directMode ) {
            baseX = x;
            baseY = y;
        } else {
            altX = x;
            altY = y;
        }
        fill( 0, 0, width, height, color );
    }

    @Override
    public void writeCell( int x, int y, int width, int height, Adornment border, String link ) {
        cursorX = x;
        cursorY = y;
        // From here on drawCell moves the alternate origin until endCellGroup.
        directMode = false;
        box( 0, 0, width, height, border );
    }

    @Override
    public void endCellGroup() {
        // Only the group origins are cleared; the band origin stays for the rest of the band.
        cursorX = cursorY = altX = altY = 0;
        directMode = true;
    }

    @Override
    public void writeMergedCell( int x, int y, int width, int height, boolean visible, Adornment border, int rotation, int orientation,
                                 String link, String toolTip, boolean wrapped ) {
        box( x, y, width, height, border );
        ContentStream cs = page.getGroup();
        cs.saveState();
        cs.appendRect( px( x ), py( y + height ), width / 20.0, height / 20.0 );
        // The graphics state is saved and left open so that the following text is cut to the box;
        // beginGroup or endPage restores it.
        cs.clip();
        // In PDF a clip takes effect only with the path-ending operator that follows it.
        cs.endPath();
        clipped = true;
    }

    @Override
    public void beginGroup() {
        endClip();
    }

    /**
     * Ends the clip of the last text box, if one is set.
     */
    private void endClip() {
        if( clipped ) {
            page.getGroup().restoreState();
            clipped = false;
        }
    }

    @Override
    public void writeText( int x, int y, int width, int height, Adornment border, String link, String toolTip, boolean spanning ) {
        // Only the frame is drawn here; the characters arrive through writeNumber.
        box( x, y, width, height, border );
    }

    @Override
    public void writeEmptyCell( int x, int y, int width, int height, Adornment border ) {
        // Draws a diagonal from the top left to the bottom right corner; a zero width gives a
        // vertical line, and both zero draws nothing.
        if( width != 0 || height != 0 ) {
            line( x, y, x + width, y + height, border.getLineWidth(), border.getResolvedBorderColor() );
        }
    }

    /**
     * Writes a text chunk at its base line; other chunks are not drawn.
     */
    @Override
    public void writeNumber( Chunk2 chunk, int x, int y, int align ) {
        // The type test comes first, so the cast to TextChunk is only reached for chunks of type
        // 1.
        if( chunk.getChunkType() != 1 || ( (TextChunk)chunk ).getText().isEmpty() ) {
            return;
        }
        TextChunk text = (TextChunk)chunk;
        FontKey key = text.getFontKey();
        PdfFont font = context.getObjectFactory().getFont( text.getFont().getName(), key.getStyle(), 0, text.getText(), page );
        double size = text.getFont().getSize() / 20.0;
        ContentStream cs = page.getGroup();
        cs.beginText();
        cs.setFillColor( key.getSize() ); // the key keeps the colour as its size
        cs.setFont( font.getKey(), 1 );
        // The font is set at size 1 and the matrix scales it to the chunk size (twips / 20, so 200
        // gives 10 pt), placing the base line at px(x), py(y).
        cs.setTextMatrix( size, 0, 0, size, px( x ), py( y ) );
        cs.showText( text.getText(), font );
        cs.endText();
    }

    @Override
    public void writeLink( int x, int y, int width, int height, Adornment border, String linkText, String linkTarget, boolean mayWrap,
                           boolean forCSVcopy ) {
        // links are not written
    }

    @Override
    public void writeImageCell( int firstRow, int firstColumn, int lastRow, int lastColumn, Adornment adornment, KeyStoreSigner image )
                    throws ReportException2 {
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    @Override
    public void writeList( int x, int y, int width, int height, Adornment border, int align, String[] items, FontKey font, String link )
                    throws ReportException2 {
        throw new ReportException2( "Feature not supported for this format", 0 );
    }

    @Override
    public void beginRow() {
        // the band's cell sets the origin
    }

    @Override
    public void endRow() {
        // nothing is open per row
    }

    @Override
    public void addBookmark( int level, String text, String link ) {
        // no outline is written
    }

    @Override
    public void endGroup() {
        // groups are not marked in the page
    }

    @Override
    public void flushPage() {
        // pages are written by the exporter
    }
}
