// Stand-in for the PDF library's class com.sun.pdfview.PDFPage; it wraps a page that Apache PDFBox has read.
package com.sun.pdfview;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import com.sun.pdfview.decrypt.PDFDecrypter;

/**
 * A page of a PDF file, or a form XObject drawn as a page. The displayed page has its origin at the top left of the
 * crop box, y downwards and the page rotation applied.
 */
public class PDFPage
{
    private final int pageIndex;

    private final int rotation;

    private final AffineTransform initialTransform;

    private final float width;

    private final float height;

    private final Rectangle2D bbox;

    private final ParserListener listener;

    private final AffineTransform xform = new AffineTransform();

    private PDFFile file;

    private PDPage source;

    private int documentIndex = -1;

    private Exception recentError;

    /**
     * A page of its own, whose content a {@link PDFParser} sets.
     *
     * @param pageIndex the index of the page
     * @param bbox the bounds in PDF space
     * @param rotation the clockwise rotation, a multiple of 90
     * @param decrypter the security handler; PDFBox has decrypted the file already
     * @param cache the caches of the file, not needed
     * @param listener the listener that {@link PDFParser#go(boolean)} feeds, can be null
     */
    public PDFPage( int pageIndex, Rectangle2D bbox, int rotation, PDFDecrypter decrypter, CacheAccess cache, ParserListener listener )
    {
        this.pageIndex = pageIndex;
        this.rotation = ( ( rotation % 360 ) + 360 ) % 360 / 90 * 90;
        this.listener = listener;
        this.bbox = bbox;
        double x = bbox.getX(), y = bbox.getY(), w = bbox.getWidth(), h = bbox.getHeight();
        switch( this.rotation )
        {
            case 90:
                initialTransform = new AffineTransform( 0, 1, 1, 0, -y, -x );
                break;
            case 180:
                initialTransform = new AffineTransform( -1, 0, 0, 1, w + x, -y );
                break;
            case 270:
                initialTransform = new AffineTransform( 0, -1, -1, 0, h + y, w + x );
                break;
            default:
                initialTransform = new AffineTransform( 1, 0, 0, -1, -x, h + y );
        }
        boolean swap = this.rotation % 180 != 0;
        width = (float)( swap ? h : w );
        height = (float)( swap ? w : h );
    }

    /**
     * A page of a file.
     */
    PDFPage( PDFFile file, int index, PDPage page )
    {
        this( index, toRect( page.getCropBox() ), page.getRotation(), null, null, null );
        this.file = file;
        this.source = page;
        this.documentIndex = index;
    }

    private static Rectangle2D toRect( PDRectangle r )
    {
        return new Rectangle2D.Float( r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight() );
    }

    /**
     * @param file the file whose objects the content uses
     * @param page the content as page of PDFBox
     */
    void setSource( PDFFile file, PDPage page )
    {
        this.file = file;
        this.source = page;
    }

    Rectangle2D getBox()
    {
        return bbox;
    }

    PDFFile getFile()
    {
        return file;
    }

    PDPage getSource()
    {
        return source;
    }

    ParserListener getListener()
    {
        return listener;
    }

    AffineTransform getXform()
    {
        return xform;
    }

    void setRecentError( Exception ex )
    {
        recentError = ex;
    }

    /**
     * Draw the page.
     *
     * @param g the graphics, its origin at the top left of the page
     * @param scaleX the horizontal scale
     * @param scaleY the vertical scale
     * @param subsampling true, if big images may be drawn with less pixels
     * @throws IOException if the page cannot be drawn
     */
    void render( Graphics2D g, float scaleX, float scaleY, boolean subsampling ) throws IOException
    {
        if( documentIndex >= 0 )
        {
            file.render( documentIndex, g, scaleX, scaleY, subsampling );
        }
        else if( source != null )
        {
            PDFRenderer.renderContent( source, g, scaleX, scaleY );
        }
    }

    /**
     * @return the index of the page
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * @return the last error while parsing or drawing, or null
     */
    public Exception getRecentError()
    {
        return recentError;
    }

    /**
     * @return the width of the displayed page
     */
    public float getWidth()
    {
        return width;
    }

    /**
     * @return the height of the displayed page
     */
    public float getHeight()
    {
        return height;
    }

    /**
     * @return the clockwise rotation: 0, 90, 180 or 270
     */
    public int getRotation()
    {
        return rotation;
    }

    /**
     * @return the bounds of the displayed page
     */
    public Rectangle2D getBounds()
    {
        return new Rectangle2D.Float( 0, 0, width, height );
    }

    /**
     * @param name MediaBox, CropBox, BleedBox, TrimBox or ArtBox
     * @return the box on the displayed page, or null
     */
    public Rectangle2D getPageBounds( String name )
    {
        if( source == null )
        {
            return "MediaBox".equals( name ) || "CropBox".equals( name ) ? getBounds() : null;
        }
        PDRectangle box;
        switch( name )
        {
            case "MediaBox":
                box = source.getMediaBox();
                break;
            case "CropBox":
                box = source.getCropBox();
                break;
            case "BleedBox":
                box = source.getBleedBox();
                break;
            case "TrimBox":
                box = source.getTrimBox();
                break;
            case "ArtBox":
                box = source.getArtBox();
                break;
            default:
                return null;
        }
        // PDFBox gives no trim box where the file has none; its default is the crop box
        if( box == null )
        {
            box = source.getCropBox();
        }
        return initialTransform.createTransformedShape( toRect( box ) ).getBounds2D();
    }

    /**
     * @return the transform from PDF space to the displayed page
     */
    public AffineTransform getInitialTransform()
    {
        return new AffineTransform( initialTransform );
    }

    /**
     * @param at a transform to apply to the content before it is parsed
     */
    public void addXform( AffineTransform at )
    {
        xform.concatenate( at );
    }
}
