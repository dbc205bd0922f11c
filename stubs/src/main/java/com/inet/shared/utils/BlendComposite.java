// Stand-in for the platform's class com.inet.shared.utils.BlendComposite (the maker's platform is not served by any registry).
package com.inet.shared.utils;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.annotation.Nullable;

/**
 * A composite that blends the source with the destination in one of the separable blend modes of PDF, with a
 * constant alpha and an optional mask whose alpha values, in device space, scale the source.
 */
public class BlendComposite implements Composite {

    /**
     * The blend modes.
     */
    public enum BlendingMode {
        NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, COLOR_DODGE, COLOR_BURN, HARD_LIGHT, SOFT_LIGHT, DIFFERENCE, EXCLUSION;

        /**
         * @return the id of the mode in a stream
         */
        public byte getId() {
            return (byte)ordinal();
        }

        /**
         * @param id the id of a mode in a stream
         * @return the mode
         */
        public static BlendingMode getBlendingMode( byte id ) {
            return values()[id];
        }

        /**
         * Blend one color component.
         * @param b the backdrop component from 0 to 1
         * @param s the source component from 0 to 1
         * @return the blended component
         */
        float blend( float b, float s ) {
            switch( this ) {
                case MULTIPLY:
                    return b * s;
                case SCREEN:
                    return b + s - b * s;
                case OVERLAY:
                    return HARD_LIGHT.blend( s, b );
                case DARKEN:
                    return Math.min( b, s );
                case LIGHTEN:
                    return Math.max( b, s );
                case COLOR_DODGE:
                    return b == 0 ? 0 : s >= 1 ? 1 : Math.min( 1, b / (1 - s) );
                case COLOR_BURN:
                    return b >= 1 ? 1 : s <= 0 ? 0 : 1 - Math.min( 1, (1 - b) / s );
                case HARD_LIGHT:
                    return s <= 0.5f ? b * 2 * s : SCREEN.blend( b, 2 * s - 1 );
                case SOFT_LIGHT:
                    if( s <= 0.5f ) {
                        return b - (1 - 2 * s) * b * (1 - b);
                    }
                    float d = b <= 0.25f ? ((16 * b - 12) * b + 4) * b : (float)Math.sqrt( b );
                    return b + (2 * s - 1) * (d - b);
                case DIFFERENCE:
                    return Math.abs( b - s );
                case EXCLUSION:
                    return b + s - 2 * b * s;
                default:
                    return s;
            }
        }
    }

    private final BlendingMode mode;

    private final float alpha;

    private final BufferedImage mask;

    /**
     * Create a composite.
     * @param mode the blend mode
     * @param alpha the constant alpha from 0 to 1
     * @param mask the mask in device space, or null
     * @throws IllegalArgumentException if the mode is null or the alpha out of range
     */
    public BlendComposite( BlendingMode mode, float alpha, @Nullable BufferedImage mask ) throws IllegalArgumentException {
        if( mode == null || !(alpha >= 0 && alpha <= 1) ) {
            throw new IllegalArgumentException( "mode " + mode + ", alpha " + alpha );
        }
        this.mode = mode;
        this.alpha = alpha;
        this.mask = mask;
    }

    /**
     * @param mode the blend mode
     * @return an opaque composite without mask
     */
    public static BlendComposite getInstance( BlendingMode mode ) {
        return new BlendComposite( mode, 1, null );
    }

    /**
     * @return the blend mode
     */
    public BlendingMode getMode() {
        return mode;
    }

    /**
     * @return the constant alpha
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * @return the mask, or null
     */
    @Nullable
    public BufferedImage getMask() {
        return mask;
    }

    /**
     * @return null; this composite blends with the destination itself and keeps no separate backdrop
     */
    @Nullable
    public BufferedImage getBackdrop() {
        return null;
    }

    @Override
    public CompositeContext createContext( ColorModel srcColorModel, ColorModel dstColorModel, RenderingHints hints ) {
        BufferedImage maskImage = getMask();
        return new CompositeContext() {
            @Override
            public void compose( Raster src, Raster dstIn, WritableRaster dstOut ) {
                int width = Math.min( src.getWidth(), dstIn.getWidth() );
                int height = Math.min( src.getHeight(), dstIn.getHeight() );
                // device position of the destination raster, for the mask
                int deviceX = dstIn.getMinX() - dstIn.getSampleModelTranslateX();
                int deviceY = dstIn.getMinY() - dstIn.getSampleModelTranslateY();
                Object srcPixel = null;
                Object dstPixel = null;
                for( int y = 0; y < height; y++ ) {
                    for( int x = 0; x < width; x++ ) {
                        srcPixel = src.getDataElements( src.getMinX() + x, src.getMinY() + y, srcPixel );
                        dstPixel = dstIn.getDataElements( dstIn.getMinX() + x, dstIn.getMinY() + y, dstPixel );
                        int s = srcColorModel.getRGB( srcPixel );
                        int b = dstColorModel.getRGB( dstPixel );
                        float as = (s >>> 24) / 255f * alpha;
                        if( maskImage != null ) {
                            int mx = deviceX + x;
                            int my = deviceY + y;
                            as *= mx < maskImage.getWidth() && my < maskImage.getHeight() && mx >= 0 && my >= 0 ? (maskImage.getRGB( mx, my ) >>> 24) / 255f : 0;
                        }
                        float ab = (b >>> 24) / 255f;
                        float ao = as + ab * (1 - as);
                        int rgb = 0;
                        if( ao > 0 ) {
                            for( int shift = 0; shift <= 16; shift += 8 ) {
                                float cs = ((s >> shift) & 0xFF) / 255f;
                                float cb = ((b >> shift) & 0xFF) / 255f;
                                float blended = (1 - ab) * cs + ab * mode.blend( cb, cs );
                                float c = (as * blended + (1 - as) * ab * cb) / ao;
                                rgb |= Math.round( Math.max( 0, Math.min( 1, c ) ) * 255 ) << shift;
                            }
                        }
                        rgb |= Math.round( ao * 255 ) << 24;
                        dstPixel = dstColorModel.getDataElements( rgb, dstPixel );
                        dstOut.setDataElements( dstOut.getMinX() + x, dstOut.getMinY() + y, dstPixel );
                    }
                }
            }

            @Override
            public void dispose() {
                // nothing to release
            }
        };
    }
}
