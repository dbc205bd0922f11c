// Stand-in for the PDF library's class com.sun.pdfview.PDFRenderer; the drawing is handed on to Apache PDFBox.
package com.sun.pdfview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Draws a page into a graphics, or feeds its content to a listener.
 */
public class PDFRenderer
{
    private final PDFPage page;

    private final Graphics2D g;

    private final Rectangle2D imgBounds;

    private final Color bgColor;

    private boolean scaleDown = true;

    /**
     * @param page the page, for {@link #setParserListener(ParserListener)}
     */
    public PDFRenderer( PDFPage page )
    {
        this( page, null, null, null );
    }

    /**
     * @param page the page
     * @param g the graphics to draw into
     * @param imgBounds the area of the graphics that the page fills
     * @param bgColor the background, or null for none
     */
    public PDFRenderer( PDFPage page, Graphics2D g, Rectangle2D imgBounds, Color bgColor )
    {
        this.page = page;
        this.g = g;
        this.imgBounds = imgBounds;
        this.bgColor = bgColor;
    }

    /**
     * Feed the content of the page to a listener, without starting a page.
     *
     * @param listener the listener
     */
    public void setParserListener( ParserListener listener )
    {
        new PDFParser( page ).parse( listener, false );
    }

    /**
     * @param scaleDown true, if big images may be drawn with less pixels
     */
    public void setShouldScaleDown( boolean scaleDown )
    {
        this.scaleDown = scaleDown;
    }

    /**
     * Draw the page. An error is logged and kept in the page.
     *
     * @param wait not used, the page is drawn at once
     */
    public void go( boolean wait )
    {
        if( g == null )
        {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        try
        {
            // PDFBox clears the area of the page with the background of the graphics
            g2.setBackground( bgColor != null ? bgColor : new Color( 0, 0, 0, 0 ) );
            g2.translate( imgBounds.getX(), imgBounds.getY() );
            page.render( g2, (float)( imgBounds.getWidth() / page.getWidth() ), (float)( imgBounds.getHeight() / page.getHeight() ), scaleDown );
        }
        catch( IOException | RuntimeException ex )
        {
            page.setRecentError( ex );
            PDFParser.LOGGER.warn( "Cannot draw page " + ( page.getPageIndex() + 1 ) + ": " + ex );
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * Draw a page that belongs to no document, for example the cell of a pattern.
     *
     * @param content the page
     * @param g the graphics, its origin at the top left of the page
     * @param scaleX the horizontal scale
     * @param scaleY the vertical scale
     * @throws IOException if the page cannot be drawn
     */
    public static void renderContent( PDPage content, Graphics2D g, float scaleX, float scaleY ) throws IOException
    {
        try( PDDocument doc = new PDDocument() )
        {
            doc.addPage( content );
            TextPageDrawer.createRenderer( doc ).renderPageToGraphics( 0, g, scaleX, scaleY );
        }
    }
}
