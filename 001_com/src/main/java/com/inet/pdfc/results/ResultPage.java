package com.inet.pdfc.results;

import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageTextMetrics;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.textselection.PdfTextSelection;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This class serves as model of a single page as result of a comparison process.
 */
public class ResultPage
    implements Serializable
{
    private int height;

    private int width;

    private int yOffset;

    private int pageIndex;

    /**
     * Transient, so a deserialized page holds neither the cache nor the model. The image, render,
     * bounds and highlight methods depend on them.
     */
    private transient PageImageCache pageCache;

    private transient ResultModel model;

    private boolean left;

    /**
     * Starts empty with room for one entry. setData replaces it only with a non-empty selection
     * list.
     */
    private List<PdfTextSelection> textInfos = new ArrayList<>( 1 );

    /**
     * default constructor for a result page
     * 
     * @param textData the text data of the page
     * @param left true if this is a page of document 1, otherwise it is document 2
     * @param cache the object that is able to render the page image
     * @param model the parent model
     */
    protected ResultPage( PageTextMetrics textData, boolean left, PageImageCache cache, ResultModel model )
    {
        // Must be set before setData, which reads it to pick the document side of the text data.
        this.left = left;
        setData( textData );
        this.pageCache = cache;
        this.model = model;
    }

    /**
     * constructor for serialization
     */
    protected ResultPage()
    {
    }

    /**
     * set the text data of this page
     * 
     * @param textData the textdata
     */
    protected void setData( PageTextMetrics textData )
    {
        pageIndex = textData.getPageIndex();
        // A null or empty selection list keeps the current textInfos instead of clearing them.
        List textSelections = textData.getTextSelections( left );
        textInfos = textSelections != null && textSelections.size() > 0 ? textData.getTextSelections( left )
                        : textInfos;
        // Width and height only grow. Each call keeps the larger of the stored value and the
        // rounded-up new size, e.g. stored 595 and new 595.2 give 596. Both start at 0, so
        // negative sizes leave 0.
        width = Math.max( width, (int)Math.ceil( textData.getX( left ) ) );
        height = Math.max( height, (int)Math.ceil( textData.getY( left ) ) );
    }

    /**
     * get the width of this page.
     * 
     * @return the width of this page in points.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * get the height of this page.
     * 
     * @return the height of this page in points.
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * get the y-offset value of this page
     * (dy from 0/0 to the begin of the first line of this page).
     * 
     * @return the y-offset
     */
    public int getPageOffset()
    {
        return yOffset;
    }

    /**
     * get the page index, of this page.
     * 
     * @return the index of this page.
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Get the highlights of this page from the model.
     * 
     * @return The list of all highlights
     */
    public List<HighlightData.Highlight> getHighlights()
    {
        // Highlights are not stored on the page. They are looked up in the model by index and side
        // on every call.
        return model.getPageHighlights( pageIndex, left );
    }

    /**
     * set the page offset of this page
     * 
     * @param pageOffset the new pageOffset
     */
    protected void setPageOffset( int pageOffset )
    {
        this.yOffset = pageOffset;
    }

    /**
     * Get the image in the same size as the original PDF-Page * zoom
     * 
     * @param zoom the zoom value
     * @return the image or null
     */
    @Nullable
    public BufferedImage getPageImage( double zoom )
    {
        return getPageImage( zoom, zoom );
    }

    /**
     * Get the image in the same size as the original PDF-Page * zoomX,zoomY
     * 
     * @param zoomX the zoom value in x direction
     * @param zoomY the zoom value in y direction
     * @return the image or null
     */
    @Nullable
    public BufferedImage getPageImage( double zoomX, double zoomY )
    {
        // The cache is keyed by side and page index; the page itself holds no image.
        return pageCache.getPageImage( left, pageIndex, zoomX, zoomY );
    }

    /**
     * Render this page to the given graphics
     * 
     * @param zoom the zoom value
     * @param g the graphics
     */
    public void renderPage( double zoom, Graphics2D g )
    {
        pageCache.renderPage( left, pageIndex, zoom, g );
    }

    /**
     * Get the size of the current page. From model perspective this can differ from the image size.
     * 
     * @return {@link Dimension} of width, height of the page
     */
    public Dimension getSize()
    {
        return new Dimension( width, height );
    }

    /**
     * See if the page cache has bounds for this page image.
     *
     * @return if image is loaded true
     */
    public boolean hasPageImage()
    {
        // Checks whether the cache has bounds for this page, not whether it holds an image.
        return pageCache.getPageBounds( left, pageIndex ) != null;
    }

    protected List<PdfTextSelection> getTextInfos()
    {
        return textInfos;
    }

    /**
     * 
     * @return Returns true if this page is a page of document 1
     */
    public boolean isLeft()
    {
        return left;
    }
}
