/*
 * Reports a change between two integer points. The message receives old x, old y, new x and new y
 * as separate int arguments, so both values must be non-null when getMessage runs.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;

import java.awt.Point;

public class PageMarginDiff extends AttributeDifference<Point>
{

    /**
     * @param oldValue the old point
     * @param newValue the new point
     */
    public PageMarginDiff( Point oldValue, Point newValue )
    {
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "reportrunner.diff.leftcorner";
    }

    @Override
    public String getMessage()
    {
        return Messages.getMsg( getMessageKey(), getOldValue().x, getOldValue().y, getNewValue().x, getNewValue().y );
    }

}
