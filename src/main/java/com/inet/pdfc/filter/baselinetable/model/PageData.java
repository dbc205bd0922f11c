package com.inet.pdfc.filter.baselinetable.model;

import com.inet.pdfc.model.DrawableElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Data of a Page during the processing
 */
public class PageData
{

    /**
     * Stored exactly as passed to the constructor, with no offset applied.
     */
    private int                     pageNumber   = 0;

    /**
     * Null until setFirstElement is called.
     */
    private DrawableElement         firstElement = null;

    private DrawableElement         lastElement  = null;

    /**
     * getElements returns this same list, so elements that callers add to it are what toString
     * counts.
     */
    List<DrawableElement>           elements     = new ArrayList<>();

    /**
     * Constructor
     * 
     * @param iPageIndex number of the page
     */
    public PageData( int iPageIndex )
    {
        pageNumber = iPageIndex;
    }

    @Override
    public String toString()
    {
        return "Data, page #" + getPageNumber() + ", " + elements.size() + " elements";
    }

    /**
     * Get the list of collected elements for this page
     * 
     * @return the list, never <null>
     */
    @Nonnull
    public List<DrawableElement> getElements()
    {
        return elements;
    }

    /**
     * @return the firstElement
     */
    public DrawableElement getFirstElement()
    {
        return firstElement;
    }

    /**
     * @param firstElement the firstElement to set
     */
    public void setFirstElement( DrawableElement firstElement )
    {
        this.firstElement = firstElement;
    }

    /**
     * @return the lastElement
     */
    public DrawableElement getLastElement()
    {
        return lastElement;
    }

    /**
     * @param lastElement the lastElement to set
     */
    public void setLastElement( DrawableElement lastElement )
    {
        this.lastElement = lastElement;
    }

    /**
     * Return the index of the page in the document
     * 
     * @return index
     */
    public int getPageNumber()
    {
        return pageNumber;
    }

}
