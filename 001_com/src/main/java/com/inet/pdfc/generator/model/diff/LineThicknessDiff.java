/*
 * Reports a line width change, storing both widths as strings formatted by the default locale's
 * number format. With its usual three fraction digits, 0.33333f becomes "0.333", so equality
 * compares these rounded strings.
 */
package com.inet.pdfc.generator.model.diff;

import java.text.NumberFormat;

public class LineThicknessDiff extends AttributeDifference<String>
{

    /**
     * @param oldValue old thickness
     * @param newValue new thickness
     */
    public LineThicknessDiff( float oldValue, float newValue )
    {
        super( NumberFormat.getNumberInstance().format( oldValue ), NumberFormat.getNumberInstance().format( newValue ) );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.lineWidth";
    }
}
