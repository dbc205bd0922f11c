/*
 * Reports a page box whose bounds were added, removed or changed; the box kind is kept beside the
 * two rectangles and drives both the localized box name in the message and the sort order among
 * diffs of this class.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;

import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * Pages have different PageBoxBounds used to visually differ the PageBoxes in the same kind
 */
public class PageBoxBoundsDiff extends AttributeDifference<Rectangle2D>
{
    /**
     * Box kind, transient like the inherited values, so it is not serialized.
     */
    private transient Page.PageBoundaries boundaries;

    /**
     * Create instance
     *
     * @param oldBounds the old bounds (or <code>null</code>)
     * @param newBounds the new bounds (or <code>null</code>)
     * @param type the PageBox type
     */
    public PageBoxBoundsDiff( Rectangle2D oldBounds, Rectangle2D newBounds, Page.PageBoundaries type )
    {
        super( TYPE.PAGE_BOX_BOUNDS, oldBounds, newBounds, "module.pageproperties.diff.SizeLocationChange" );
        boundaries = type;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String getMessage()
    {
        String boxName = Msg.getMsg( "module.pageproperties.diff." + boundaries );
        // With both rectangles present the message gets the box name plus x, y, width and height
        // of old and then new, each with two decimals, so 612 becomes "612.00".
        if( getOldValue() != null && getNewValue() != null )
        {
            DecimalFormat format = new DecimalFormat( "0.00" );
            return Msg.getMsg( getMessageKey(), boxName,
                               format.format( getOldValue().getX() ),
                               format.format( getOldValue().getY() ),
                               format.format( getOldValue().getWidth() ),
                               format.format( getOldValue().getHeight() ),
                               format.format( getNewValue().getX() ),
                               format.format( getNewValue().getY() ),
                               format.format( getNewValue().getWidth() ),
                               format.format( getNewValue().getHeight() ) );
        }
        else if( getOldValue() == null )
        {
            // A missing old rectangle is reported as an added box; the else branch covers an old
            // rectangle without a new one, a removed box.
            return Msg.getMsg( "module.pageproperties.diff.NewBox", boxName );
        }
        else
        {
            return Msg.getMsg( "module.pageproperties.diff.RemBox", boxName );
        }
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
        PageBoxBoundsDiff d = (PageBoxBoundsDiff)o;
        // Reached only for the same class, so the cast holds; subtracting this ordinal from the
        // other's sorts higher ordinals first, e.g. ordinals 1 and 3 give 2, placing this one
        // after.
        return d.boundaries.ordinal() - boundaries.ordinal();
    }
}
