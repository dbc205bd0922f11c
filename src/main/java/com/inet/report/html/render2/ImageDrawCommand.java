package com.inet.report.html.render2;

import com.inet.report.ReportException2;
import com.inet.report.graphics.Adornment;
import com.inet.report.graphics.GraphicsProvider;

import java.awt.Image;
import java.awt.Rectangle;
import java.util.HashMap;

/**
 * Draw an image to a DocumentWriter.
 *
 *
 */
public class ImageDrawCommand extends LayoutOperation {

    private final byte[] imageData;
    private final Image image;
    private final HashMap<String, byte[]> imageCache;
    private final Rectangle bounds;
    private final Rectangle clipBounds;
    private final String cacheKey;
    private final Adornment style;
    private final String url;
    private final String linkTarget;

    /**
     * Constructor
     * 
     * @param image the AWT image
     * @param imageData an imageData
     * @param cacheKey a cache key to reuse the image
     * @param imageCache the cache for images
     * @param bounds the image bounds
     * @param clipBounds the clipping or null
     * @param style the style
     * @param url an hyper link or null
     * @param linkTarget the target for the link or null
     */
    public ImageDrawCommand(Image image, byte[] imageData, String cacheKey, HashMap<String, byte[]> imageCache, Rectangle bounds, Rectangle clipBounds, Adornment style, String url,
            String linkTarget) {
        this.image = image;
        this.imageData = imageData;
        this.cacheKey = cacheKey;
        this.imageCache = imageCache;
        this.bounds = bounds;
        this.clipBounds = clipBounds;
        this.style = style;
        this.url = url;
        this.linkTarget = linkTarget;
    }

    @Override
    void apply(GraphicsProvider target) throws ReportException2 {
        // Bytes given to the constructor win. The cache is only consulted when they are null and a
        // key exists.
        byte[] copy = imageData;
        if (copy == null && (cacheKey != null)) {
            // When cacheKey is not null, imageCache must not be null.
            copy = imageCache.get(cacheKey);
        }
        // The target may return new or converted bytes. Those, not the input, are what gets
        // cached.
        copy = target.renderImage(image, copy, cacheKey, bounds, clipBounds, style, null, url, linkTarget);
        // Stored under the same key, so later commands with that key reuse the bytes. A null
        // result leaves the cache untouched.
        if (copy != null && cacheKey != null) {
            imageCache.put(cacheKey, copy);
        }
    }

    @Override
    public String toString() {
        return "DrawImage[" + bounds + "]";
    }

}
