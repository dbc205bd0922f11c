/*
 * Reports a changed page box size for the box type named by boundaries, storing each width and
 * height pair in a Point2D. PageBoxLocationDiff reuses this packing for x/y coordinates and
 * changes only the key. getMessage prints two-decimal numbers, and compareTo orders by class name,
 * then by descending enum ordinal.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;
import com.sun.pdfview.PDFPage;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;

public class PageBoxSizeDiff extends AttributeDifference<Point2D>
{

    private PDFPage.PageBoundaries boundaries;

    /**
     * @param oldWidth old width
     * @param oldHeight old height
     * @param newWidth new width
     * @param newHeight new height
     * @param boundaries page boundaries
     */
    public PageBoxSizeDiff( float oldWidth, float oldHeight, float newWidth, float newHeight, PDFPage.PageBoundaries boundaries )
    {
        // Width goes into x and height into y, so a 595 by 842 box becomes (595.0, 842.0).
        super( new Point2D.Float( oldWidth, oldHeight ), new Point2D.Float( newWidth, newHeight ) );
        this.boundaries = boundaries;
    }

    @Override
    protected String getMessageKey()
    {
        return "module.pageproperties.diff.SizeChange";
    }

    @Override
    public String getMessage()
    {
        String type = Messages.getMsg( "module.pageproperties.diff." + boundaries );
        DecimalFormat format = new DecimalFormat( "0.00" );
        // Arguments are the box name, old x, old y, new x and new y, each formatted like "842.00".
        return Messages.getMsg( getMessageKey(), type, format.format( getOldValue().getX() ),
                                format.format( getOldValue().getY() ), format.format( getNewValue().getX() ),
                                format.format( getNewValue().getY() ) );
    }

    @Override
    public int compareTo( AttributeDifference<?> ad )
    {
        int i = super.compareTo( ad );
        if( i != 0 )
        {
            return i;
        }
        // Safe to cast because super returns 0 only when both objects share this concrete class. A
        // higher ordinal sorts first.
        PageBoxSizeDiff pd = (PageBoxSizeDiff)ad;
        return pd.boundaries.ordinal() - boundaries.ordinal();
    }
}
