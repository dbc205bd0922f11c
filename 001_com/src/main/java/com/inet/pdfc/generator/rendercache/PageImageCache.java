package com.inet.pdfc.generator.rendercache;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.annotation.Nullable;

/**
 * A cache for rendered pages.
 */
public interface PageImageCache {
    /**
     * first and index follow the same convention as getPageImage.
     */
    Rectangle2D getPageBounds(boolean first, int index);

    /**
     * retrieve an image of the page; can be rendered at custom resolutions
     *
     * @param first  true for the first document, false for the second document
     * @param index  the index of the page to retrieve, starting at 0
     * @param width  the desired width of the image in pixels
     * @param height the desired height of the image in pixels
     * @return an image of the page rendered at the desired dimensions, or <code>null</code>
     */
    @Nullable
    BufferedImage getPageImage(boolean first, int index, double width, double height);

    /**
     * Render a page of this cache into the given <code>graphics</code>.
     *
     * @param graphics the output graphics to render into
     */
    void renderPage(boolean first, int index, double scale, Graphics2D graphics);

    void renderPage(String id, Graphics2D graphics);

    void clear();
}
