package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.model.Page;

/**
 * Pages have different PageBox locations.
 */
public class PageBoxLocationDiff extends PageBoxSizeDiff
{
    /**
     * This is the same as {@link PageBoxSizeDiff}. See the translated messages for the different cases.
     */
    public PageBoxLocationDiff( float oldX, float oldY, float newX, float newY, Page.PageBoundaries type )
    {
        // Type and message key are those of PageBoxSizeDiff; only the class differs, which keeps
        // equals and compareTo apart.
        super( oldX, oldY, newX, newY, type );
    }
}
