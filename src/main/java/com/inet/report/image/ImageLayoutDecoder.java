package com.inet.report.image;

import com.inet.report.ElementLayout;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportAnnotation;
import com.inet.report.config.font.FontRegistry;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * ImageDecoder with support for ElementLayout for better painting.
 *
 * @see EncodedImage
 */
@ReportAnnotation
public abstract class ImageLayoutDecoder extends EncodedImage
{

    /**
     * @see EncodedImage#EncodedImage()
     */
    protected ImageLayoutDecoder()
    {
    }


    /**
     * @see EncodedImage#EncodedImage(byte[], int, int)
     */
    public ImageLayoutDecoder( byte[] data, int offset, int length )
    {
        super( data, offset, length );
    }


    /**
     * Paint the image at the graphics with the given ElementLayout informations.
     *
     * @param g the graphic to paint the image
     * @param layout the layout of the element
     * @param width the max width
     * @param height the max height
     * @return the point where the next element can be painted
     */
    public abstract Point paintImage( Graphics2D g, ElementLayout layout, int width, int height );


    /**
     * Check if it is possible to paint more images with
     * {@link #paintImage(java.awt.Graphics2D, ElementLayout, int, int)}.
     *
     * @return true if not more images will follow
     */
    public abstract boolean isFinished();

    /**
     * Resets the decoder to the start state. Next call of {@link #paintImage(java.awt.Graphics2D, ElementLayout, int, int)} must include
     * the first image.
     */
    public abstract void reset();


    /**
     * Paints the image into a new transparent image of the given size.
     *
     * @param width the width of the image
     * @param height the height of the image
     * @return the painted image
     */
    @Override
    Image decodeImage( int width, int height )
    {
        // The ARGB type keeps every pixel that paintImage leaves untouched transparent.
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        ElementLayout layout = new EmptyElement();
        // The layout size is the pixel size times 15, so a 100 x 50 image gives a 1500 x 750
        // layout.
        layout.setWidth( width * 15 );
        layout.setHeight( height * 15 );
        // Border width 6 selects the uniform fit in computeScale, so with the sizes above both
        // scales come out as 15 and the image keeps its aspect ratio.
        layout.setBorderWidth( 6 );
        paintImage( img.createGraphics(), layout, width, height );
        return img;
    }


    /**
     * Compute the scale, depending on stretching style and size of the layout.
     *
     * @param layout the layout of the element
     * @param width the max width
     * @param height the max height
     * @return scale values
     */
    public Point2D.Double computeScale( ElementLayout layout, int width, int height )
    {
        int lwidth = layout.getWidth();
        int lheight = layout.getHeight();
        double scaleX = 1;
        double scaleY = 1;
        // The border width selects the stretch style. Any value other than 0 to 6 leaves both
        // scales at 1. A zero width or height divides to infinity, or to NaN when the layout size
        // is zero too.
        switch( layout.getBorderWidth() )
        {
            case 0:
                scaleX = (double)lwidth / width;
                scaleY = (double)lheight / height;
                break;
            case 1:
                scaleX = layout.getScaledWidth();
                scaleY = layout.getScaledHeight();
                break;
            case 2:
                scaleX = (double)lwidth / width;
                scaleY = layout.getScaledHeight();
                break;
            case 3:
                scaleX = layout.getScaledWidth();
                scaleY = (double)lheight / height;
                break;
            case 4:
                scaleX = (double)lwidth / width;
                scaleY = scaleX;
                break;
            case 5:
                // Case 5 takes the height ratio for both axes.
                scaleX = (double)lheight / height;
                scaleY = scaleX;
                break;
            case 6:
                scaleX = (double)lwidth / width;
                scaleY = (double)lheight / height;
                // The smaller ratio wins so the image fits both sides. For a 3000 x 1500 layout
                // and a 100 x 100 image the ratios are 30 and 15, and both become 15.
                if( scaleX < scaleY )
                {
                    scaleY = scaleX;
                }
                else
                {
                    scaleX = scaleY;
                }
                break;
            default:
                // nothing
                break;
        }
        return new Point2D.Double( scaleX, scaleY );
    }


    /**
     * Compute the height depending on conditions and real image size.
     *
     * @param layout the layout of the element
     * @param height the image height
     * @param maxHeight the max element height
     * @return the height to which the height is limited.
     */
    public int computeHeight( ElementLayout layout, int height, int maxHeight )
    {
        int lheight = layout.getHeight();
        // With suppress-if-duplicate or a true summary formula, the limit is maxHeight instead of
        // the layout height.
        if( layout.isSuppressIfDuplicate() || FormulaValueHelper.getFormBoolean( layout.getSummaryFormula(), false, null ) )
        {
            lheight = maxHeight;
        }
        lheight = Math.min( height, lheight );
        // When the element is not visible and the bottom-border formula is false, the height never
        // drops below min(layout height, maxHeight). For image 100, layout 200 and max 500 the
        // result is 200, not 100.
        if( !layout.isVisible() && !FormulaValueHelper.getFormBoolean( layout.getBottomBorder(), false, null ) )
        {
            lheight = Math.max( lheight, Math.min( layout.getHeight(), maxHeight ) );
        }
        return lheight;
    }


    /**
     * Compute the width depending on conditions and real image size.
     *
     * @param layout the layout of the element
     * @param width the image width
     * @param maxWidth the max element width
     * @return the width to which the width is limited.
     */
    public int computeWidth( ElementLayout layout, int width, int maxWidth )
    {
        int lwidth = layout.getWidth();
        // The same rules as computeHeight, applied to the horizontal axis.
        if( layout.isSuppressIfDuplicate() || FormulaValueHelper.getFormBoolean( layout.getSummaryFormula(), false, null ) )
        {
            lwidth = maxWidth;
        }
        lwidth = Math.min( width, lwidth );
        if( !layout.isVisible() && !FormulaValueHelper.getFormBoolean( layout.getBottomBorder(), false, null ) )
        {
            lwidth = Math.max( lwidth, Math.min( layout.getWidth(), maxWidth ) );
        }
        return lwidth;
    }


    /**
     * Compute the offset for the image depending on size, and aligment.
     *
     * @param layout the layout of the element
     * @param width the image width
     * @param height the image height
     * @param maxWidth the max element width
     * @param maxHeight the max element height
     * @return the point for the offset of the image.
     */
    public Point computeOffset( ElementLayout layout, int width, int height, int maxWidth, int maxHeight )
    {
        Point offset = new Point();
        int lwidth = layout.getWidth();
        // The width only grows to the image width, capped at maxWidth, when the image is wider
        // than the layout.
        if( ( layout.isSuppressIfDuplicate() || FormulaValueHelper.getFormBoolean( layout.getSummaryFormula(), false, null ) )
            && width > lwidth )
        {
            lwidth = width <= maxWidth ? width : maxWidth;
        }
        // Alignment 2 centres and 3 right-aligns. If the image is still wider, offset.x goes
        // negative: element 100 and image 160 centred give -30.
        if( !( layout.isVisible() || FormulaValueHelper.getFormBoolean( layout.getBottomBorder(), false, null ) )
            || width > lwidth )
        {
            if( layout.getAlignment() == 2 )
            {
                offset.x = ( lwidth - width ) / 2;
            }
            else if( layout.getAlignment() == 3 )
            {
                offset.x = lwidth - width;
            }
        }
        int lheight = layout.getHeight();
        if( ( layout.isSuppressIfDuplicate() || FormulaValueHelper.getFormBoolean( layout.getSummaryFormula(), false, null ) )
            && height > lheight )
        {
            lheight = height <= maxHeight ? height : maxHeight;
        }
        else if( ( layout.isVisible() || FormulaValueHelper.getFormBoolean( layout.getBottomBorder(), false, null ) )
            && height < lheight )
        {
            return offset;
        }
        // Border style 2 centres vertically and 3 aligns to the bottom.
        if( layout.getBorderStyle() == 2 )
        {
            offset.y = ( lheight - height ) / 2;
        }
        else if( layout.getBorderStyle() == 3 )
        {
            offset.y = lheight - height;
        }
        return offset;
    }


    /**
     * Decodes the image directly with the given size.
     */
    @Override
    public Image getImage2( int maxWidth, int maxHeight )
    {
        // Decodes at exactly the requested size, with no cached or natural-size image in between.
        return decodeImage( maxWidth, maxHeight );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isScalable()
    {
        return true;
    }


    /**
     * Set the configuration file for the paint implementation
     *
     * @param data the data of the configuration file
     */
    public static void setConfiguration( byte[] data )
    {
        // This is static, so the font data applies to every decoder in the process.
        FontRegistry.loadFontData( data );
    }
}
