package com.inet.pdfc.results;

import java.awt.Rectangle;

/**
 * A sub class that supports a second bounding box.
 */
@Deprecated
public class LocationDifference extends Difference
{
    private final Rectangle secondOutline;

    /**
     * Kept alongside the copy in Difference; getDescription returns this one.
     */
    private String description;

    public LocationDifference( String description, Rectangle outline, Rectangle secondOutline )
    {
        // The type is always 3, which Difference labels Modified. The super constructor checks the
        // first outline, so a null first outline fails before the second is checked.
        super( description, outline, 3 );
        this.description = description;
        if( secondOutline == null )
        {
            throw new NullPointerException( "A LocationDifference must have an second (non null) outline!" );
        }
        this.secondOutline = secondOutline;
    }

    /**
     * @return Returns the difference rect of the left page.
     */
    @Override
    public Rectangle getDifferenceRect()
    {
        return super.getDifferenceRect();
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the difference rect on the right side
     *
     * @return the second rect
     */
    public Rectangle getSecondOutline()
    {
        return secondOutline;
    }
}
