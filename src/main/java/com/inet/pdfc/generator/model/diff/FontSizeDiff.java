package com.inet.pdfc.generator.model.diff;

/**
 * Two AnnotatedText objects have differing font sizes
 */
public class FontSizeDiff extends AttributeDifference<Double>
{

    /**
     * @param oldSize
     * @param newSize
     */
    public FontSizeDiff( double oldSize, double newSize )
    {
        // The sizes are boxed to Double, so the default descriptor reads like "12.0".
        super( TYPE.FONT_SIZE, oldSize, newSize, "PostDiff.fontSize" );
    }
}
