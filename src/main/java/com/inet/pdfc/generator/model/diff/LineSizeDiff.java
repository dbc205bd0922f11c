package com.inet.pdfc.generator.model.diff;

/**
 * difference in the width of two lines
 */
public class LineSizeDiff extends AttributeDifference<Double>
{
    /**
     * @param v1 the size of the line of a
     * @param v2 the size of the line of b
     * @param width <code>true</code> if the line-size is the width, <code>false</code> if it is the height
     */
    public LineSizeDiff( double v1, double v2, boolean width )
    {
        // v1 is the old size and v2 the new one. The flag picks the "width" or "height" key
        // suffix.
        super( TYPE.LINE_SIZE, v1, v2, "module.lines.diff." + (width ? "width" : "height") );
    }

}
