package com.inet.pdfc.generator.model.diff;

/**
 * Sizes are boxed as Double and compared with Double.equals.
 */
public class FontSizeDiff extends AttributeDifference<Double>
{

    /**
     * @param oldValue old size
     * @param newValue new size
     */
    public FontSizeDiff( double oldValue, double newValue )
    {
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.fontSize";
    }
}
