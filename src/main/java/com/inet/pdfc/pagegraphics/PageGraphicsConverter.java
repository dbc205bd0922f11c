/*
 * Defines converters that turn the recorded graphics of a page into displayable data. They are
 * ordered so that sorting a list puts the highest priority first.
 */
package com.inet.pdfc.pagegraphics;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.rendercache.RenderCacheBufferedGraphicsWithSize;

import java.io.IOException;

/**
 * Extension that converts the recorded graphics of a page into {@link PageGraphicsData}. The converters are tried by
 * their priority, the highest first, and the first result is used.
 */
@InternalApi
public interface PageGraphicsConverter extends Comparable<PageGraphicsConverter>
{
    /**
     * Convert the page.
     *
     * @param page the recorded graphics of the page with its size
     * @param zoom the scale, 1 means 72 DPI
     * @return the data of the page or null if this converter can not convert the page
     * @throws IOException if the conversion fails
     */
    public PageGraphicsData convert( RenderCacheBufferedGraphicsWithSize page, double zoom ) throws IOException;

    /**
     * @return the priority of this converter; a converter with a higher priority is tried first
     */
    public int getPriority();

    @Override
    public default int compareTo( PageGraphicsConverter other )
    {
        // The operands are swapped to give descending order. For priorities 5 and 0, comparing the
        // converter with 5 to the one with 0 gives Integer.compare(0, 5) < 0, so 5 sorts first.
        // Equal priorities compare as 0.
        return Integer.compare( other.getPriority(), getPriority() );
    }
}
