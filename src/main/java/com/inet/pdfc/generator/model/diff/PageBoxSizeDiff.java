/*
 * Reports a page box whose two coordinates changed; each pair of floats is packed into a
 * Point2D.Float and written out with two decimals next to the localized box name, and
 * PageBoxLocationDiff reuses this with the same message key.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

/**
 * Pages have different PageBox size, used to differ the PageBoxes in the same kind
 */
public class PageBoxSizeDiff extends AttributeDifference<Point2D>
{
    private transient Page.PageBoundaries boundaries;

    /**
     * @param oldX
     * @param oldY
     * @param newX
     * @param newY
     * @param type the PageBox type
     */
    public PageBoxSizeDiff( float oldX, float oldY, float newX, float newY, Page.PageBoundaries type )
    {
        super( TYPE.PAGE_BOX_SIZE, new Point2D.Float( oldX, oldY ), new Point2D.Float( newX, newY ),
               "module.pageproperties.diff.SizeChange" );
        boundaries = type;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMessage()
    {
        String boxName = Msg.getMsg( "module.pageproperties.diff." + boundaries );
        DecimalFormat format = new DecimalFormat( "0.00" );
        // Arguments go as box name, old x, old y, new x, new y; there is no null branch because
        // the constructor builds both points.
        return Msg.getMsg( getMessageKey(), boxName, format.format( getOldValue().getX() ),
                           format.format( getOldValue().getY() ), format.format( getNewValue().getX() ),
                           format.format( getNewValue().getY() ) );
    }

    /**
     * @inheritDoc
     */
    @Override
    public int compareTo( AttributeDifference<?> o )
    {
        int i = super.compareTo( o );
        if( i != 0 )
        {
            return i;
        }
        // Same ordering as the bounds diff: higher box ordinals sort first.
        PageBoxSizeDiff d = (PageBoxSizeDiff)o;
        return d.boundaries.ordinal() - boundaries.ordinal();
    }
}
