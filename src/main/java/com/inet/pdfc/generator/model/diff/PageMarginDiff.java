/*
 * Reports differing page margins, each held as an integer Point.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;

import java.awt.Point;

/**
 * The page margins differ.
 */
public class PageMarginDiff extends AttributeDifference<Point>
{

    /**
     * @param oldMargin
     * @param newMargin
     */
    public PageMarginDiff( Point oldMargin, Point newMargin )
    {
        super( TYPE.PAGE_MARGIN, oldMargin, newMargin, "reportrunner.diff.leftcorner" );
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMessage()
    {
        // The four ints reach the message unformatted, in the order old x, old y, new x, new y.
        return Msg.getMsg( getMessageKey(), getOldValue().x, getOldValue().y, getNewValue().x, getNewValue().y );
    }

}
