package com.inet.pdfc.results;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A page.
 *
 */
@JsonData
@PublicApi
@SuppressWarnings("serial")
public class ResultPage implements Serializable
{
    /** Use serialVersionUID for interoperability. */
    private static final long serialVersionUID = 740494048606944290L;

    /**
     * Width and height are whole units rounded up. A width of 0 marks a placeholder page for
     * addPage.
     */
    private int height;

    private int width;

    private int yOffset;

    private int pageIndex;

    /**
     * Transient, so after deserialization this stays null until setModel is called.
     */
    private transient PageImageCache renderSource;

    private transient ResultModel model;

    private boolean isLeft;

    private transient List<TextInfoImpl> textInfos;

    protected ResultPage( PageData pageData, PageImageCache renderSource, ResultModel model )
    {
        // Must be set before setData, which uses it as part of the cache key.
        this.isLeft = pageData.isFirst();
        this.renderSource = renderSource;
        this.model = model;
        setData( pageData );
    }

    /**
     * Default constructor.
     */
    protected ResultPage()
    {
    }

    protected void setData( PageData pageData )
    {
        this.pageIndex = pageData.getPageIndex();
        // Max keeps the largest size across repeated chunks for the same page. For example, a
        // height of 595.2 becomes 596.
        this.width = Math.max( this.width, (int)Math.ceil( pageData.getWidth() ) );
        this.height = Math.max( this.height, (int)Math.ceil( pageData.getHeight() ) );

        // merge the text infos of the chunk with the text infos stored in the cache
        if( this.renderSource instanceof PdfcRenderCache )
        {
            PdfcRenderCache cache = ((PdfcRenderCache)this.renderSource);
            List<TextInfoImpl> textInfos = (List)pageData.getTextInfos();

            // get the stored text info for this page, if necessary add more text infos to the chunk
            @Nullable
            List<TextInfoImpl> storedTxtInfos = cache.getTextSelectionData( isLeft, pageIndex );
            if( storedTxtInfos != null )
            {
                List<TextInfoImpl> diff = new ArrayList<>();
                for( TextInfoImpl info : storedTxtInfos )
                {
                    // contains uses equals. Stored infos missing from the chunk are appended to
                    // the chunk's own list.
                    if( !textInfos.contains( info ) )
                    {
                        diff.add( info );
                    }
                }
                textInfos.addAll( diff );
            }

            // The cache is written only when its content differs or there was none and the chunk
            // has infos. A copy is stored so later changes to the chunk's list stay out of the
            // cache.
            if( storedTxtInfos != null && !textInfos.equals( storedTxtInfos ) || storedTxtInfos == null && !textInfos.isEmpty() )
            {
                cache.putTextSelectionData( new ArrayList<>( textInfos ), isLeft, pageIndex );
            }
        }
    }

    /**
     * @return the width
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * @return the y offset
     */
    public int getPageOffset()
    {
        return yOffset;
    }

    /**
     * @param yOffset the y offset
     */
    protected void setPageOffset( int yOffset )
    {
        this.yOffset = yOffset;
    }

    /**
     * @return the index
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Get a list of active highlights for this page.
     *
     * @return A List of Highlights to be applied on the rendered result.
     */
    public List<HighlightData.Highlight> getHighlights()
    {
        return model.getHighlightsForPage( pageIndex, isLeft );
    }

    /**
     * Return a BufferedImage of this page scaled by the given factor, rendered by the associated source.
     *
     * @param scale The scaling factor that is used directly as rendering parameter.
     * @return The image of this page or null.
     *
     */
    @Nullable
    public BufferedImage getPageImage( double scale )
    {
        return getPageImage( scale, scale );
    }

    /**
     * Return a BufferedImage of this page scaled by the given factors, rendered by the associated source.
     *
     * @param scaleX The horizontal scaling factor that is used directly as rendering parameter.
     * @param scaleY The vertical scaling factor that is used directly as rendering parameter.
     * @return The image of this page or null.
     *
     */
    @Nullable
    public BufferedImage getPageImage( double scaleX, double scaleY )
    {
        return renderSource.getPageImage( isLeft, pageIndex, scaleX, scaleY );
    }

    /**
     * Render this page using the generator.
     *
     * @param scale the scale
     * @param g the g to paint to
     */
    public void renderPage( double scale, Graphics2D g )
    {
        renderSource.renderPage( isLeft, pageIndex, scale, g );
    }

    /**
     * Gets the size as {@link Dimension}
     *
     * @return the size
     */
    public Dimension getSize()
    {
        return new Dimension( width, height );
    }

    /**
     * Marks if this page has data and can be rendered.
     *
     * @return true: a call of getPageImage will return a rendered page, false: no data available.
     *
     */
    public boolean hasPageImage()
    {
        return renderSource.hasPage( isLeft, pageIndex );
    }

    /**
     * Gets the TextInformation of this page.
     *
     * @return A list of {@link TextInfo}-objects for all the texts on the page. This method will never return null
     */
    protected List<? extends TextInfo> getTextInfos()
    {
        if( this.textInfos != null )
        {
            return this.textInfos;
        }
        // Falls back to the cache and then to a new empty list, so null is never returned.
        @Nullable
        List<TextInfoImpl> textInfos = renderSource.getTextSelectionData( isLeft, pageIndex );
        if( textInfos != null )
        {
            return textInfos;
        }
        return new ArrayList<>();
    }

    /**
     * Is this the left page of the current model.
     *
     * @return true, left
     */
    public boolean isLeft()
    {
        return isLeft;
    }

    /**
     * Set the model of this page.
     *
     * @param model the model
     */
    public void setModel( ResultModel model )
    {
        this.model = model;
        // The render source always follows the model's current cache.
        this.renderSource = model.getPageImageCache();
    }
}
