/*
 * Orders the tiling pattern paints of the PDF parser so that paints which look alike compare as
 * equal. If the horizontal or vertical steps differ by more than 0.01, the comparator orders the
 * paints by cell area. Otherwise drawCell draws one cell of each paint into a small image, and the
 * pixels are compared channel by channel against a threshold taken from the color tolerance of the
 * profile.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.plugin.interfaces.PaintComparatorFactory;
import com.sun.pdfview.pattern.PatternType1.TilingPatternPaint.AWTPaint;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.util.Comparator;

/**
 * Compares the tiling pattern paints of the PDF parser: equal steps and cells that look alike within the color
 * tolerance of the profile.
 */
public class PaintComparatorFactoryImpl implements PaintComparatorFactory
{
    /**
     * Longest side of the cell images that are compared, in pixels.
     */
    private static final int CELL_SIZE = 64;

    /** {@inheritDoc} */
    @Override
    public Class<? extends Paint> getComparableClass()
    {
        return AWTPaint.class;
    }

    /** {@inheritDoc} */
    @Override
    public Comparator<Paint> createComparator( IProfile profile )
    {
        // the tolerance is scaled to the channel range [0,255] like in the paint comparator of the core
        int threshold = (int)Math.round( profile.getDouble( PDFCProperty.TOLERANCE_COLOR ) * 255 );
        // With a tolerance of 0.05 the threshold is round(12.75) = 13, so channel differences of
        // up to 13 are ignored. The casts below assume both paints are of the class that
        // getComparableClass names; any other paint throws ClassCastException.
        return ( p1, p2 ) -> {
            AWTPaint a = (AWTPaint)p1;
            AWTPaint b = (AWTPaint)p2;
            if( Math.abs( a.getXStep() - b.getXStep() ) > 0.01 || Math.abs( a.getYStep() - b.getYStep() ) > 0.01 )
            {
                // For example, steps 10×10 against 20×10 give areas 100 and 200, so the first
                // paint sorts before the second.
                return Double.compare( a.getXStep() * a.getYStep(), b.getXStep() * b.getYStep() ) < 0 ? -1 : 1;
            }
            BufferedImage cellA = drawCell( a );
            BufferedImage cellB = drawCell( b );
            for( int y = 0; y < Math.min( cellA.getHeight(), cellB.getHeight() ); y++ )
            {
                for( int x = 0; x < Math.min( cellA.getWidth(), cellB.getWidth() ); x++ )
                {
                    int rgbA = cellA.getRGB( x, y );
                    int rgbB = cellB.getRGB( x, y );
                    // Shifts 0, 8, 16 and 24 select blue, green, red and alpha of the ARGB int.
                    // The first channel whose difference exceeds the threshold decides the order;
                    // only the pixels both images share are compared.
                    for( int shift = 0; shift < 32; shift += 8 )
                    {
                        int diff = ( ( rgbA >>> shift ) & 0xFF ) - ( ( rgbB >>> shift ) & 0xFF );
                        if( Math.abs( diff ) > threshold )
                        {
                            return diff < 0 ? -1 : 1;
                        }
                    }
                }
            }
            return 0;
        };
    }

    /**
     * @param paint the paint
     * @return one cell, scaled so that its longer side has at most CELL_SIZE pixels
     */
    private static BufferedImage drawCell( AWTPaint paint )
    {
        // For example, steps 200 and 100 give a scale of 0.32 and a 64×32 image, while steps below
        // 64 keep a scale of 1. A step of 0 still yields a width of at least one pixel.
        double scale = Math.min( 1, CELL_SIZE / Math.max( paint.getXStep(), paint.getYStep() ) );
        BufferedImage img = new BufferedImage( (int)Math.max( 1, Math.ceil( paint.getXStep() * scale ) ),
                                               (int)Math.max( 1, Math.ceil( paint.getYStep() * scale ) ), BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = img.createGraphics();
        g.scale( scale, scale );
        paint.draw( g );
        g.dispose();
        return img;
    }
}
