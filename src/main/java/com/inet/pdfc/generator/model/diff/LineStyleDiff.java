/*
 * Reports differing line styles by turning each integer style constant into a fixed, unlocalized
 * name before storing it.
 */
package com.inet.pdfc.generator.model.diff;

/**
 * Lines have different style (e.g. solid vs. dashed)
 */
public class LineStyleDiff extends AttributeDifference<String>
{
    /**
     * @param style1 one line style constant
     * @param style2 another line style constant
     */
    public LineStyleDiff( int style1, int style2 )
    {
        super( TYPE.LINE_STYLE, describeLineStyle( style1 ), describeLineStyle( style2 ), "PostDiff.lineStyle" );
    }

    /**
     * Maps each constant to its name, for example 5 to "dashed" and 3 to "middashed"; any value
     * outside 0, 1 and 3 to 9, such as 2, returns "undefinied", so two different unknown styles
     * compare as equal strings.
     */
    private static String describeLineStyle( final int lineStyle )
    {
        switch( lineStyle )
        {
            case 1:
                return "single";

            case 3:
                return "middashed";

            case 7:
                return  "longdashed";

            case 4:
                return  "dotted";

            case 6:
                return  "middashed-point";

            case 5:
                return  "dashed";

            case 8:
                return  "longdashed-point";

            case 9:
                return  "longdashed-point-point";

            case 0:
                return  "invisible";

            default:
                return  "undefinied";
        }
    }
}
