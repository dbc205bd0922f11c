/*
 * Stand-in for the platform's com.inet.graphics.BasicStrokeStyle: the line styles a BasicStroke can express,
 * with the conversions its callers use. Written from its callers.
 */
package com.inet.graphics;

import java.awt.BasicStroke;

/**
 * The line styles of a stroke and their conversion from and to {@link BasicStroke}. Dash lengths are multiples of the
 * line width.
 */
public enum BasicStrokeStyle {
    LINE_STYLE_NONE( 0, null ), LINE_STYLE_SINGLE( 1, null ), LINE_STYLE_DASHED( 3, new float[] { 4, 2 } ),
    LINE_STYLE_DOTTED( 4, new float[] { 1, 1 } ), LINE_STYLE_DOTTED_SQUARE( 5, new float[] { 3, 1 } ),
    LINE_STYLE_DASHEDPOINT( 6, new float[] { 4, 2, 1, 2 } ), LINE_STYLE_LONGDASHED( 7, new float[] { 6, 2 } ),
    LINE_STYLE_LONGDASHEDPOINT( 8, new float[] { 6, 2, 1, 2 } ),
    LINE_STYLE_LONGDASHEDPOINTPOINT( 9, new float[] { 6, 2, 1, 2, 1, 2 } );

    private final int   code;

    private final float[] dashes;

    private BasicStrokeStyle( int code, float[] dashes ) {
        this.code = code;
        this.dashes = dashes;
    }

    /**
     * The style of a stroke, as the number its callers compare. The limits lie between the dash lengths that
     * {@link #getBasicStrokeFromStyle(BasicStrokeStyle, float)} produces, so those strokes map back to their style.
     * @param bs the stroke, may be null
     * @return the style's number; LINE_STYLE_NONE's for null
     */
    public static int getLineStyleFromStroke( BasicStroke bs ) {
        if( bs == null ) {
            return LINE_STYLE_NONE.code;
        }
        float[] dashArray = bs.getDashArray();
        float width = bs.getLineWidth();
        if( dashArray != null && dashArray.length > 1 ) {
            if( dashArray.length == 2 ) {
                if( dashArray[0] <= width * 1.2f ) {
                    return LINE_STYLE_DOTTED.code;
                }
                if( dashArray[0] <= width * 3.501f ) {
                    return LINE_STYLE_DOTTED_SQUARE.code;
                }
                return dashArray[0] <= width * 5.501f ? LINE_STYLE_DASHED.code : LINE_STYLE_LONGDASHED.code;
            }
            if( dashArray.length == 4 ) {
                return dashArray[0] <= width * 5.501f ? LINE_STYLE_DASHEDPOINT.code : LINE_STYLE_LONGDASHEDPOINT.code;
            }
            if( dashArray.length >= 6 ) {
                return LINE_STYLE_LONGDASHEDPOINTPOINT.code;
            }
        }
        return LINE_STYLE_SINGLE.code;
    }

    /**
     * The stroke of a style.
     * @param style the style
     * @param width the line width
     * @return the stroke, null for LINE_STYLE_NONE
     */
    public static BasicStroke getBasicStrokeFromStyle( BasicStrokeStyle style, float width ) {
        if( style == LINE_STYLE_NONE ) {
            return null;
        }
        if( style.dashes == null ) {
            return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER );
        }
        float[] dash = new float[style.dashes.length];
        for( int i = 0; i < dash.length; i++ ) {
            dash[i] = style.dashes[i] * width;
        }
        return new BasicStroke( width, BasicStroke.CAP_BUTT, style == LINE_STYLE_DOTTED ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER, 1.0f, dash, 0.0f );
    }
}
