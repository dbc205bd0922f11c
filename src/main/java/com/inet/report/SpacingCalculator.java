package com.inet.report;

/**
 * Special computations for spacings between different style of lines
 */
public class SpacingCalculator
{

    public static final int SPACING = 20;

    /**
     * Compute the spacing between lines and box borders
     */
    public static int computeSpacing( int lineStyle, boolean boxStyle )
    {
        int result = 0;

        if( lineStyle != LineStyles.LINE_STYLE_NONE )
        {
            result += 35;
        }

        if( lineStyle == LineStyles.LINE_STYLE_NONE && boxStyle )
        {
            result += 15;
        }

        if( result > 0 )
        {
            result += SPACING / 2;
        }

        if( lineStyle == LineStyles.LINE_STYLE_DOUBLE )
        {
            result += 2 * SPACING;
        }

        if( boxStyle )
        {
            result += 75;
        }

        return result;
    }

}
