package com.inet.pdfc.util;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.GraphicsFilter;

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
        if( type == FILTERTYPES.NO_TEXTELEMENTS )
        {
            return new OCRGraphicsFilter().blockText();
        }
        return null;
    }
}
