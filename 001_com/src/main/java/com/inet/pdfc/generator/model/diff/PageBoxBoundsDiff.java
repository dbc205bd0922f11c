/*
 * Reports a page box, of the type named by boundaries, that changed size or location, appeared, or
 * disappeared. A null old rectangle means the box is new, and a null new rectangle means it was
 * removed. getMessage picks one of three keys based on this. compareTo orders by class name first
 * and then by the boundaries enum.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;
import com.sun.pdfview.PDFPage;

import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

public class PageBoxBoundsDiff extends AttributeDifference<Rectangle2D>
{

    private PDFPage.PageBoundaries boundaries;

    /**
     * @param oldBox the old box
     * @param newBox the new box
     * @param boundaries the page box type
     */
    public PageBoxBoundsDiff( Rectangle2D oldBox, Rectangle2D newBox, PDFPage.PageBoundaries boundaries )
    {
        super( oldBox, newBox );
        this.boundaries = boundaries;
    }

    @Override
    protected String getMessageKey()
    {
        return "module.pageproperties.diff.SizeLocationChange";
    }

    @Override
    public String getMessage()
    {
        // The localized box name comes from a key ending in the enum constant's name.
        String type = Messages.getMsg( "module.pageproperties.diff." + boundaries );

        if( getOldValue() != null && getNewValue() != null )
        {
            // "0.00" always shows two decimals: 595.276 becomes "595.28" and 0 becomes "0.00".
            DecimalFormat format = new DecimalFormat( "0.00" );
            return Messages.getMsg( getMessageKey(), type,
                                    format.format( getOldValue().getX() ), format.format( getOldValue().getY() ),
                                    format.format( getOldValue().getWidth() ), format.format( getOldValue().getHeight() ),
                                    format.format( getNewValue().getX() ), format.format( getNewValue().getY() ),
                                    format.format( getNewValue().getWidth() ), format.format( getNewValue().getHeight() ) );
        }
        else if( getOldValue() == null )
        {
            // Also reached when both rectangles are null, which is reported as a new box.
            return Messages.getMsg( "module.pageproperties.diff.NewBox", type );
        }
        return Messages.getMsg( "module.pageproperties.diff.RemBox", type );
    }

    @Override
    public int compareTo( AttributeDifference<?> ad )
    {
        int i = super.compareTo( ad );
        if( i != 0 )
        {
            return i;
        }
        PageBoxBoundsDiff pd = (PageBoxBoundsDiff)ad;
        // The cast holds because super returns 0 only for the same class. The subtraction is
        // reversed, so a higher ordinal sorts first: with this at 1 and the other at 3, the result
        // is 2 and this sorts after.
        return pd.boundaries.ordinal() - boundaries.ordinal();
    }
}
