/*
 * Draws pages of a comparison from the render cache of the current session, optionally through a
 * GraphicsFilter that leaves out parts of the page. getGraphicsFilterForName turns a FILTERTYPES
 * value into a filter. usageFilter fetches the cached page graphics, filling the cache first when
 * needed, and draws them to the caller's Graphics2D.
 */
package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphics;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The filters for rendering only parts of a page from the render cache.
 */
@InternalApi
public class FilteredGraphics
{
    /**
     * The parts of a page that can be left out.
     */
    public enum FILTERTYPES
    {
        /** the page without its text, e.g. to read the text of its images with OCR */
        NO_TEXTELEMENTS
    }

    /**
     * Returns the filter for a type.
     * @param type the type, null for none
     * @return the filter, null to draw everything
     */
    public static GraphicsFilter getGraphicsFilterForName( FILTERTYPES type )
    {
        // Any value other than NO_TEXTELEMENTS, null included, yields null.
        if( type == FILTERTYPES.NO_TEXTELEMENTS )
        {
            return new OCRGraphicsFilter().blockText();
        }
        return null;
    }

    /**
     * Draws a page with a filter. The page is taken from the render cache of the current session, and put into it
     * first if it is not cached yet.
     * @param page the page
     * @param first true for a page of the first document
     * @param filter the filter, null to draw everything
     * @param g the graphics to draw to, with the scale already set
     */
    public static void usageFilter( Page page, boolean first, GraphicsFilter filter, Graphics2D g )
    {
        // Requires a current PdfcSession whose store map holds the cached pages.
        PdfcRenderCache cache = PdfcSession.getSession().getStoreMap();
        try
        {
            RenderCacheBufferedGraphics graphics = cache.getPageGraphics( page.getPageIndex(), first );
            // A cache miss stores the page and reads it back once; the page index and document
            // side must match between both calls.
            if( graphics == null )
            {
                cache.putPage( page, first );
                graphics = cache.getPageGraphics( page.getPageIndex(), first );
            }
            graphics.drawTo( g, filter );
        }
        catch( IOException e )
        {
            // I/O errors from the cache are rethrown unchecked, so callers need no throws clause
            // but still see the failure.
            throw new UncheckedIOException( e );
        }
    }
}
