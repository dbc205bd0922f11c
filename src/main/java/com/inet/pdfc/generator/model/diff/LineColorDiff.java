package com.inet.pdfc.generator.model.diff;

import java.awt.Paint;

/**
 * line color diff
 */
public class LineColorDiff extends AbstractColorDiff
{

    /**
     * Create an instance of this difference
     *
     * @param oldColor the old color
     * @param newColor the new color
     */
    public LineColorDiff( Paint oldColor, Paint newColor )
    {
        // Paint description comes from AbstractColorDiff; only the type and key are set here.
        super( TYPE.LINE_COLOR, oldColor, newColor, "PostDiff.lineColor" );
    }

}
