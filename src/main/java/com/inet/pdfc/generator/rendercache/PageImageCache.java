package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.textselection.TextInfoImpl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * This class is used to cache valid answers in a cache object. It is used to prevent concurrent access for simultaneously
 * running {@link Worker}s, but also to prevent multiple computations of the same {@link Worker}s.
 *
 * Certain {@link PDFCTask}s such as {@link ImageDiffTask} may want to cache their results in order to save computation resources.
 * In the context of ImageDiffTask, this contains the {@link BufferedImage}s for each page that were already rendered.
 * Since rendering those {@link BufferedImage}s is the most time-intense part of the task, it is worthwhile to cache these to
 * save computation resources for other {@link PDFCTask}s that depend on the same {@link BufferedImage}s.
 *
 */
@InternalApi
public interface PageImageCache extends Serializable
{

    /**
     * Checks if there exists a cached page. Use this function to make sure, that a page exists for a fact and then do a check
     * on the result of {@link #getPageImage(boolean, int, double, double)} using a <code>null</code> check.
     *
     * @param original true, if the page should be the original from the original document, otherwise (false) it is the page
     *            from the modified document.
     * @param pageNumber number of the page that shall be returned. The first page is represented by number 0. If the given
     *            page number is invalid, the result is undefined.
     * @return true, if there is an cache entry, otherwise false.
     */
    boolean hasPage( boolean original, int pageNumber );

    /**
     * This function retrieves a cached image of a page. Make sure, that the image exists in the cache by checking using the
     * {@link #hasPage(boolean, int)} function.
     *
     * @param original true, if the page should be the original from the original document, otherwise (false) it is the page
     *            from the modified document.
     * @param pageNumber number of the page that shall be returned. The first page is represented by number 0. If the given
     *            page number is invalid, the result is undefined.
     * @param resolutionX the horizontal resolution which shall be used for rendering. The given value is the pixel size in mm.
     * @param resolutionY the vertical resolution which shall be used for rendering. The given value is the pixel size in mm.
     * @return the image of the page for the given arguments. If there is no image matching the given arguments as well as
     *         "true" than <code>null</code> is returned.
     */
    @Nullable
    BufferedImage getPageImage( boolean original, int pageNumber, double resolutionX, double resolutionY );

    /**
     * Render a page using the cached image of that page.
     *
     * @param original true, if the page should be the original from the original document, otherwise (false) it is the page
     *                 from the modified document.
     * @param pageIndex number of the page, of the page that shall be rendered. The first page is represented by number 0. If the given
     *                  page number is invalid, the result is undefined.
     * @param resolution the horizontal resolution which shall be used for rendering. The whole rendering should be
     *                   symmetric, therefore the scaling factor is calculated by using the smaller of both. The given
     *                   value is the pixel size in mm.
     * @param graphics rendering target, where the page content should be written.
     */
    void renderPage( boolean original, int pageIndex, double resolution, Graphics2D graphics );

    /**
     * Render a page using the cached image of that page.
     *
     * @param page alternative key to identify a page by custom reference
     * @param graphics rendering target, where the page content should be written.
     */
    void renderPage( Object page, Graphics2D graphics );

    /**
     * Releases all resources. After this you can not use it any more.
     */
    void clear();

    /**
     * Returns the text of a page for text selection.
     *
     * @param first true for a page of the first document
     * @param pageIndex the index of the page
     * @return the texts of the page or null if this cache does not hold them
     */
    @Nullable
    default List<TextInfoImpl> getTextSelectionData( boolean first, int pageIndex )
    {
        return null;
    }
}
