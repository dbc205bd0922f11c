/*
 * Gives the drawing code of a writer a Graphics2D for one area of the current page by passing the
 * request on to the GraphicsProvider of the writer.
 */
package com.inet.report.renderer.doc;

import com.inet.report.ReportException;
import com.inet.report.graphics.GraphicsProvider;

import java.awt.Graphics2D;

/**
 * The drawing surface of the current page of a {@link DocumentWriter}.
 */
public class Layout {

    private final GraphicsProvider provider;

    /**
     * Creates the layout for the renderer of a writer.
     * @param provider the renderer of the writer
     */
    Layout( GraphicsProvider provider ) {
        this.provider = provider;
    }

    /**
     * Creates a graphics that draws into an area of the current page.
     * @param x the left edge in twips
     * @param y the top edge in twips
     * @param width the width in twips
     * @param height the height in twips
     * @param adornment the style of the area
     * @param link a link of the area or null
     * @param mimeType the mime type or null
     * @return the graphics, to dispose after drawing
     * @throws ReportException if the writer can not draw
     */
    public Graphics2D createGraphics( int x, int y, int width, int height, Adornment adornment, String link, String mimeType ) throws ReportException {
        // The size becomes right and bottom edges: x 100 with width 50 gives 100 to 150, and y 200
        // with height 30 gives 200 to 230.
        return provider.createGraphics( x, y, x + width, y + height, adornment, link, mimeType );
    }
}
