package com.inet.docx.document.elements.subelements;

import com.inet.docx.document.utilities.Util;

/**
 *  Represents an abstract base class for all elements that are content to some specific position and
 *  relative to some other position
 */
public abstract class Positionable
{

    /**
     * Page positions stay 0 until they are set. The flags record whether a setter has run and are
     * never cleared.
     */
    private double relativeStart;

    private double pageX;

    private double pageY;

    private boolean xSet = false;

    private boolean ySet = false;

    /**
     * @param p the relative start position
     */
    public void setRelativeStart( double p )
    {
        relativeStart = p;
    }

    /**
     * @return the relative start
     */
    public double getRelativeStart()
    {
        return relativeStart;
    }

    /**
     * @return the absolute y-position
     */
    public double getPageY()
    {
        return pageY;
    }

    /**
     * @param pageY the absolute y-position to set
     */
    public void setPageY( double pageY )
    {
        this.pageY = pageY;
        this.ySet = true;
    }

    /**
     * @return the absolute x-position
     */
    public double getPageX()
    {
        return pageX;
    }

    /**
     * @param pageX the absolute x-position to set
     */
    public void setPageX( double pageX )
    {
        this.pageX = pageX;
        this.xSet = true;
    }

    /**
     * @return the height of the object
     */
    public abstract double getHeight();

    /**
     * @return the width of the object
     */
    public abstract double getWidth();

    /**
     * @return the baseline position of an object
     */
    public abstract double getBaseline();

    /**
     * @param dx the delta in x direction
     * @param dy the delta in y direction
     */
    public void move( double dx, double dy )
    {
        // Moving an element without a position only logs an error. It still shifts from 0, so the
        // result is measured from the page origin.
        if( !xSet )
        {
            Util.LOGGER.error( "Cannot move an element that has no X-position yet" );
        }
        if( !ySet )
        {
            Util.LOGGER.error( "Cannot move an element that has no Y-position yet" );
        }
        pageX += dx;
        pageY += dy;
    }
}
