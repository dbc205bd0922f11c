package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * Interface solely for highlighting additional annotation areas
 */
@InternalApi
public interface AnnotationDrawer
{
    /**
     * Create a new HIGHLIGHT annotation for a text span with given position
     * 
     * @param area positions of the overlay in page coordinates
     * @param text a comment for this overlay
     * @param color the color used for highlighting
     */
    void annotateHighlight( Rectangle2D[] area, String text, Color color );
}
