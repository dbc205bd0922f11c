/*
 * Paints soft drop shadows by filling a shape in flat gray, blurring it with one horizontal and
 * one vertical Gaussian convolution, and drawing the result behind the shape. Rectangles of at
 * least 12×12 take a fast path. An 18×18 square is blurred once at class load and cut into a 3×3
 * grid of tiles, and the eight outer tiles are stretched around the target rectangle. Other shapes
 * are rendered into a per-instance image that is reused while the size passed as shapeBounds stays
 * the same. Both paths draw the shadow one pixel lower than the shape.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Paints a gaussian blurred shadow beneath a shape.
 */
public class GaussShadow implements GuiConstants
{

    /**
     * Static initializers run in textual order, so both blur operations are built before the
     * static block below calls createShadowImage; declared after it, they would still be null
     * there.
     */
    private static ConvolveOp horizontalBlur = createBlurOp( 6, true );

    private static ConvolveOp verticalBlur = createBlurOp( 6, false );

    /**
     * Tiles indexed [row][column]. Corners are 12×12, edge tiles are 12×6 or 6×12, and the 6×6
     * center is never drawn.
     */
    private static BufferedImage[][] shadowTiles;

    /**
     * A third of this size (6) is how far tiles reach outside the rectangle in paintNineSlice, and
     * two thirds (12) is the drawn size of corner tiles.
     */
    private static final int SHADOW_TILE_SIZE = 18;

    private BufferedImage shadowImage;

    private Dimension shadowSize = new Dimension();

    static
    {
        Rectangle shadowBounds = new Rectangle( 0, 0, SHADOW_TILE_SIZE, SHADOW_TILE_SIZE );

        // The blurred image is 42×42 with the square filled at 12..30, and the blur spreads 6
        // pixels. Cutting at 6, 18, 24 and 36 gives each edge tile 6 pixels outside the square and
        // 6 inside, plus a 6-pixel middle strip that can be stretched.
        int[] tilePositions = { 6, 18, 24, 36 };

        BufferedImage wholeShadow = createShadowImage( shadowBounds );

        shadowTiles = new BufferedImage[3][];
        for( int y = 0; y < shadowTiles.length; y++ )
        {
            shadowTiles[y] = new BufferedImage[3];
            for( int x = 0; x < shadowTiles[y].length; x++ )
            {
                int dx0 = tilePositions[x], dy0 = tilePositions[y];
                int w = tilePositions[x + 1] - dx0, h = tilePositions[y + 1] - dy0;
                shadowTiles[y][x] = wholeShadow.getSubimage( dx0, dy0, w, h );
            }
        }

    }

    /**
     * A Rectangle of at least 12×12 goes to paintNineSlice, which ignores shapeBounds and
     * forceRepaint; for other shapes shapeBounds serves only as the cache key and forceRepaint
     * rebuilds the cache.
     */
    public void paintShadow( Shape shape, Rectangle shapeBounds, Graphics2D g, boolean forceRepaint )
    {
        if( shape instanceof Rectangle )
        {
            Rectangle rect = (Rectangle)shape;
            if( rect.width >= 12 && rect.height >= 12 )
            {
                paintNineSlice( rect, g );
                return;
            }
        }

        Rectangle shapeRect = shape.getBounds();

        // The cache is keyed on the size of shapeBounds, not on the shape, so a different shape of
        // the same size reuses the old image unless forceRepaint is set.
        if( shadowImage == null || !shapeBounds.getSize().equals( shadowSize ) || forceRepaint )
        {
            shadowImage = createShadowImage( shape );

            shadowSize = shapeBounds.getSize();
        }

        // The image has a 12-pixel margin on every side, so it is drawn 12 pixels up and left of
        // the shape; the +1 moves it one pixel down, matching the nine-slice path.
        int shadowOffsetX = -12;
        int shadowOffsetY = -12 + 1;

        int x = shapeRect.x + shadowOffsetX;
        int y = shapeRect.y + shadowOffsetY;

        Object oldAA = g.getRenderingHint( RenderingHints.KEY_ANTIALIASING );

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );

        g.drawImage( shadowImage, x, y, null );

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, oldAA );
    }

    /**
     * For a 100×40 rectangle at (0,0), the top middle tile is drawn at x=6 with width 88, and the
     * left middle tile at y=7 (after the one-pixel shift) with height 28.
     */
    private void paintNineSlice( Rectangle rect, Graphics2D g )
    {

        // Works on a copy so the interpolation hint never reaches the caller's Graphics.
        g = (Graphics2D)g.create();

        g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );

        for( int y = 0; y < 3; y++ )
        {
            for( int x = 0; x < 3; x++ )
            {
                if( x == 1 && y == 1 )
                {
                    continue;
                }

                final BufferedImage tile = shadowTiles[y][x];
                int dx, dy, dw, dh;

                switch( x )
                {
                    case 0:
                        dx = rect.x - SHADOW_TILE_SIZE / 3;
                        dw = SHADOW_TILE_SIZE / 3 * 2;
                        break;
                    case 2:
                        dx = rect.x + rect.width - SHADOW_TILE_SIZE / 3;
                        dw = SHADOW_TILE_SIZE / 3 * 2;
                        break;
                    default:
                        dx = rect.x + SHADOW_TILE_SIZE / 3;
                        dw = rect.width - SHADOW_TILE_SIZE / 3 * 2;
                        // A rectangle exactly 12 wide leaves no room for the middle strip;
                        // continue here skips to the next tile of the enclosing loop.
                        if( dw <= 0 )
                        {
                            continue;
                        }
                        break;
                }

                switch( y )
                {
                    case 0:
                        dy = rect.y - SHADOW_TILE_SIZE / 3;
                        dh = SHADOW_TILE_SIZE / 3 * 2;
                        break;
                    case 2:
                        dy = rect.y + rect.height - SHADOW_TILE_SIZE / 3;
                        dh = SHADOW_TILE_SIZE / 3 * 2;
                        break;
                    default:
                        dy = rect.y + SHADOW_TILE_SIZE / 3;
                        dh = rect.height - SHADOW_TILE_SIZE / 3 * 2;
                        if( dh <= 0 )
                        {
                            continue;
                        }
                        break;
                }

                // shift the shadow one pixel down
                dy += 1;

                g.drawImage( tile, dx, dy, dw, dh, null );
            }
        }

        g.dispose();
    }

    /**
     * Places the shape's top-left corner at (12,12) on a transparent image 24 pixels larger in
     * each dimension, so an 18×18 square yields a 42×42 image.
     */
    private static BufferedImage createShadowImage( Shape shape )
    {
        Rectangle shapeRect = shape.getBounds();

        int shadowWidth = shapeRect.width + 24;
        int shadowHeight = shapeRect.height + 24;
        BufferedImage shadow = new BufferedImage( shadowWidth, shadowHeight, BufferedImage.TYPE_INT_ARGB );
        BufferedImage tempImage = new BufferedImage( shadowWidth, shadowHeight, BufferedImage.TYPE_INT_ARGB );

        Graphics2D g = (Graphics2D)shadow.getGraphics().create();

        g.setColor( gray117 );
        g.translate( 12 - shapeRect.x, 12 - shapeRect.y );
        g.fill( shape );
        g.dispose();

        // ConvolveOp cannot filter an image onto itself, so tempImage holds the horizontal result
        // before the vertical pass writes back into shadow.
        horizontalBlur.filter( shadow, tempImage );

        verticalBlur.filter( tempImage, shadow );

        return shadow;
    }

    /**
     * Builds 2·radius+1 Gaussian weights, laid out as a row when offsetX is true and as a column
     * otherwise. For radius 6 that gives 13 weights with sigma 2, and each end weight is
     * exp(-4.5), about 1% of the center weight.
     */
    private static ConvolveOp createBlurOp( int radius, boolean offsetX )
    {
        int kernelSize = radius * 2 + 1;
        float[] kernelData = new float[kernelSize];

        float sigma = radius / 3.0f;
        float twoSigmaSquare = 2.0f * sigma * sigma;
        float sigmaRoot = (float)( sigma * Math.sqrt( Math.PI * 2 ) );
        float total = 0.0f;

        for( int index = -radius; index <= radius; index++ )
        {
            float distance = index * index;
            kernelData[index + radius] = (float)Math.exp( -distance / twoSigmaSquare ) / sigmaRoot;
            total += kernelData[index + radius];
        }

        // Normalizing makes the weights sum to 1, so fully opaque areas keep their alpha; the
        // sigmaRoot factor cancels out here.
        for( int i = 0; i < kernelData.length; i++ )
        {
            kernelData[i] /= total;
        }

        Kernel kernel;
        if( offsetX )
        {
            kernel = new Kernel( kernelSize, 1, kernelData );
        }
        else
        {
            kernel = new Kernel( 1, kernelSize, kernelData );
        }
        // EDGE_NO_OP copies the outer 6-pixel band unfiltered, and the 12-pixel margin keeps that
        // band beyond the blur's reach from the shape.
        return new ConvolveOp( kernel, ConvolveOp.EDGE_NO_OP, null );
    }

}
