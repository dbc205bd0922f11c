/*
 * Compares line thickness as strings formatted for the default locale, so thicknesses that format
 * to the same text, such as 1.0 and 1.0001, count as equal.
 */
package com.inet.pdfc.generator.model.diff;

import java.text.NumberFormat;

/**
 * difference in line thickness
 */
public class LineThicknessDiff extends AttributeDifference<String>
{
    /**
     * @param thickness1
     * @param thickness2
     */
    public LineThicknessDiff( float thickness1, float thickness2 )
    {
        super( TYPE.LINE_THICKNESS, NumberFormat.getNumberInstance().format( thickness1 ),
               NumberFormat.getNumberInstance().format( thickness2 ), "PostDiff.lineWidth" );
    }
}
