package com.inet.pdfc.generator.model.diff;

public class UnderlineLengthDiff extends AttributeDifference<Double>
{

    /**
     * @param oldValue old length
     * @param newValue new length
     */
    public UnderlineLengthDiff( double oldValue, double newValue )
    {
        // Lengths are boxed as Double; equality uses Double.equals on each.
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.lines.diff.underlineLength";
    }
}
