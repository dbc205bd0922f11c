package com.inet.report.font3;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.GraphicsProvider;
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
 * Creates the pages of a PDF export and the graphics that draw into them.
 */
public class PdfGraphicsProvider implements GraphicsProvider, FontConfig {

    private final PdfWriter writer;

    private final PdfDocumentContext context;

    private StructTreeBuilder structTree;

    private PdfPage page;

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
        int left = writer.getMarginLeft() + x1;
        int top = writer.getMarginTop() + y1;
        GraphicsPDF g = new GraphicsPDF( page, cs, left / 20.0, (writer.getPage().getPageHeight() - top) / 20.0, x2 - x1, y2 - y1, structTree );
        if( adornment != null && adornment.getBackground() != Adornment.NO_COLOR ) {
            g.setColor( new java.awt.Color( adornment.getBackground() ) );
            g.fillRect( 0, 0, (x2 - x1) / 15, (y2 - y1) / 15 );
        }
        return g;
    }

    @Override
    public byte[] renderImage( Image imageData, byte[] oldImageSource, String altText, Rectangle layoutBounds, Rectangle clipRect, Adornment adornment,
                               String alt, String link, String imageLocation ) throws ReportException2 {
        Graphics2D g = createGraphics( layoutBounds.x, layoutBounds.y, layoutBounds.x + layoutBounds.width, layoutBounds.y + layoutBounds.height, null, link, null );
        if( clipRect != null ) {
            g.clipRect( (clipRect.x - layoutBounds.x) / 15, (clipRect.y - layoutBounds.y) / 15, clipRect.width / 15, clipRect.height / 15 );
        }
        g.drawImage( imageData, 0, 0, layoutBounds.width / 15, layoutBounds.height / 15, null );
        g.dispose();
        return oldImageSource;
    }

    @Override
    public void handleError( Graphics2D g, Exception error ) {
        ReportHelper.error( error );
    }
}
