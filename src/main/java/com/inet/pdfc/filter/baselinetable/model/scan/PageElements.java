/*
 * Collects the drawable elements of one page together with its page index and optional start and
 * end elements. Callers fill the list returned by getElements directly, because it is the live
 * backing list.
 */
package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.pdfc.model.DrawableElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class PageElements
{
    private DrawableElement startElement;

    private DrawableElement endElement;

    @Nonnull
    private List<@Nonnull DrawableElement> elements = new ArrayList<>();

    private int page;

    public PageElements( int page )
    {
        this.page = page;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public @Nonnull String toString()
    {
        return "Data, page #" + getPage() + ", " + elements.size() + " elements";
    }

    /**
     * @return the elements of the page
     */
    public @Nonnull List<@Nonnull DrawableElement> getElements()
    {
        // Returns the live list, not a copy, so additions by the caller change this object and the
        // count shown by toString.
        return elements;
    }

    public void setStartElement( DrawableElement startElement )
    {
        this.startElement = startElement;
    }

    public void setEndElement( DrawableElement endElement )
    {
        this.endElement = endElement;
    }

    public int getPage()
    {
        return page;
    }

}
