/*
 * Paints a soft drop shadow below a shape by filling it with steelGrey, blurring it with a
 * separable Gaussian, and drawing the result offset by one pixel downwards. Rectangles at least 12
 * pixels wide and high are drawn from nine slices of one shadow rendered once at class load, so no
 * blur runs per paint. Other shapes get a full blurred image per instance, cached in shadowImage
 * and reused while the clip size stays the same. The blur ops and slices are static and shared by
 * all instances, and the static block needs both blur ops to be initialized first.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * An optimized gauss shadow that uses a 9 patch for painting if an rectangle is used as paint shape.
 */
public class GaussShadow implements Palette
{
    /**
     * Blur radius 6 gives a 13-tap kernel with sigma 2. Running this horizontal pass and then the
     * vertical one yields a 2D Gaussian blur, and neither pass reaches more than 6 pixels beyond
     * the filled shape.
     */
    private static ConvolveOp horizontalBlur = createBlurOp( 6, true );

    private static ConvolveOp verticalBlur = createBlurOp( 6, false );

    /**
     * Nine slices of the prerendered rectangle shadow, indexed as [row][column], where 0 is the
     * top or left edge, 1 the stretchable middle and 2 the bottom or right edge.
     */
    private static BufferedImage[][] shadowParts;

    /**
     * Cached blurred image for the non-rectangle path, rendered with 12 pixels of padding on every
     * side.
     */
    private BufferedImage shadowImage;

    /**
     * Clip size that shadowImage was rendered for, compared on each paint to decide whether the
     * cache can be reused.
     */
    private Dimension shadowSize = new Dimension();

    /**
     * compute the shadow parts
     */
    static
    {
        // The 18x18 rectangle lands at 12..30 in a 42x42 image. The grid cuts columns and rows at
        // 6..18, 18..24 and 24..36. That gives 12-pixel edge slices reaching 6 pixels past each
        // edge, which covers the full blur radius, and a 6-pixel middle slice.
        Rectangle rect = new Rectangle( 0, 0, 18, 18 );
        int[] grid = new int[]{6, 18, 24, 36};
        BufferedImage shadowImage = createShadowImage( rect );
        shadowParts = new BufferedImage[3][];
        for( int y = 0; y < 3; y++ )
        {
            shadowParts[y] = new BufferedImage[3];
            for( int x = 0; x < 3; x++ )
            {
                int rx = grid[x];
                int ry = grid[y];
                int width = grid[x + 1] - grid[x];
                int height = grid[y + 1] - grid[y];
                shadowParts[y][x] = shadowImage.getSubimage( rx, ry, width, height );
            }
        }
    }

    /**
     * Paints the shadow of the given shape.
     *
     * @param bounds the shape that casts the shadow
     * @param clipBounds the bounds of the shape
     * @param graphics the graphics to paint on
     * @param cacheInvalid true if a cached shadow image must not be used
     */
    public void paintShadow( Shape bounds, Rectangle clipBounds, Graphics2D graphics, boolean cacheInvalid )
    {
        // Smaller rectangles would make the 12-pixel corner slices overlap, so they take the
        // full-image path instead.
        if( bounds instanceof Rectangle rect && rect.width >= 12 && rect.height >= 12 )
        {
            paintNinePatch( rect, graphics );
            return;
        }

        Rectangle bounds2D = bounds.getBounds();
        // Only the clip size and the flag decide reuse, not the shape itself. A shape that changes
        // while the clip size stays the same is re-rendered only when cacheInvalid is true.
        if( shadowImage == null || !clipBounds.getSize().equals( shadowSize ) || cacheInvalid )
        {
            shadowImage = createShadowImage( bounds );
            shadowSize = clipBounds.getSize();
        }
        // Subtracting 12 undoes the padding from createShadowImage, and the extra 1 on y moves the
        // shadow one pixel down, the same shift paintNinePatch uses.
        int x = bounds2D.x - 12 + 0;
        int y = bounds2D.y - 12 + 1;
        Object old = graphics.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        // Antialiasing is switched off only for this draw and the caller's previous hint is
        // restored afterwards.
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        graphics.drawImage( shadowImage, x, y, null );
        graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, old );
    }

    /**
     * paint an 9 patch shadow
     * 
     * @param r the rectangle
     * @param graphics the graphics
     */
    private void paintNinePatch( Rectangle r, Graphics2D graphics )
    {
        // Works on a copy so the interpolation hint does not leak to the caller; the copy is
        // disposed at the end.
        graphics = (Graphics2D)graphics.create();
        graphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                   RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );

        for( int y = 0; y < 3; y++ )
        {
            for( int x = 0; x < 3; x++ )
            {
                // The center slice is skipped because the shape itself covers it.
                if( x == 1 && y == 1 )
                {
                    continue;
                }
                BufferedImage patch = shadowParts[y][x];
                int dx;
                int dy;
                int dx1;
                int dy1;
                switch( x )
                {
                    case 0 :
                        dx = r.x - 6;
                        dx1 = 12;
                        break;
                    case 2 :
                        dx = r.x + r.width - 6;
                        dx1 = 12;
                        break;
                    default :
                        // The middle slice is stretched over the span between the two 12-pixel
                        // corners. For a width of 40 it starts at r.x + 6 and is 28 wide; at
                        // exactly 12 the span is 0 and the slice is skipped.
                        dx1 = r.width - 12;
                        if( dx1 <= 0 )
                        {
                            continue;
                        }
                        dx = r.x + 6;
                }
                switch( y )
                {
                    case 0 :
                        dy = r.y - 6;
                        dy1 = 12;
                        break;
                    case 2 :
                        dy = r.y + r.height - 6;
                        dy1 = 12;
                        break;
                    default :
                        dy1 = r.height - 12;
                        if( dy1 <= 0 )
                        {
                            continue;
                        }
                        dy = r.y + 6;
                }
                // Each slice is scaled to dx1 x dy1 with nearest-neighbour sampling, one pixel
                // lower to match the full-image path.
                graphics.drawImage( patch, dx + 0, dy + 1, dx1, dy1, null );
            }
        }
        graphics.dispose();
    }

    /**
     * Create a shadow for the given shape.
     * 
     * @param shape the shape; cannot be <code>null</code>
     * @return the created image; never <code>null</code>
     */
    private static BufferedImage createShadowImage( final Shape shape )
    {
        Rectangle r = shape.getBounds();
        // The 12-pixel margin on each side is wider than the blur radius of 6, so the blur never
        // gets clipped at the image border.
        BufferedImage img = new BufferedImage( r.width + 24, r.height + 24, BufferedImage.TYPE_INT_ARGB );
        BufferedImage target = new BufferedImage( r.width + 24, r.height + 24, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = (Graphics2D)img.getGraphics().create();
        g.setColor( steelGrey );
        g.translate( 12 - r.x, 12 - r.y );
        g.fill( shape );
        g.dispose();
        // The horizontal pass writes into target and the vertical pass writes back into img, so
        // both buffers are reused and img holds the final result.
        horizontalBlur.filter( img, target );
        verticalBlur.filter( target, img );
        return img;
    }

    /**
     * creates a gauss blur op
     *
     * @param blurSize the size of blur
     * @param horizontal the orientation
     * @return the convolve op
     */
    private static ConvolveOp createBlurOp( int blurSize, boolean horizontal )
    {
        int size = blurSize * 2 + 1;
        float[] data = new float[size];
        float sigma = blurSize / 3.0f;
        float twoSigmaSquare = 2.0f * sigma * sigma;
        float sigmaRoot = (float)( sigma * Math.sqrt( 2 * Math.PI ) );
        float total = 0.0f;
        for( int i = -blurSize; i <= blurSize; i++ )
        {
            float distance = i * i;
            int index = i + blurSize;
            data[index] = (float)Math.exp( -distance / twoSigmaSquare ) / sigmaRoot;
            total += data[index];
        }
        // Dividing by the sum makes the weights add up to 1, so fully covered pixels keep their
        // opacity after blurring.
        for( int i = 0; i < data.length; i++ )
        {
            data[i] /= total;
        }
        Kernel kernel = horizontal ? new Kernel( size, 1, data ) : new Kernel( 1, size, data );
        // With EDGE_NO_OP the outer 6 pixels are copied unchanged; thanks to the padding they are
        // transparent anyway.
        return new ConvolveOp( kernel, ConvolveOp.EDGE_NO_OP, null );
    }
}
