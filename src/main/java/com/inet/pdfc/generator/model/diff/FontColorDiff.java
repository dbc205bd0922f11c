package com.inet.pdfc.generator.model.diff;

import java.awt.Paint;

/**
 * The foncolors differs between two texts
 *
 */
public class FontColorDiff extends AbstractColorDiff
{

    /**
     * @param oldValue
     * @param newValue
     */
    public FontColorDiff( Paint oldValue, Paint newValue )
    {
        // AbstractColorDiff handles describing the paints; this only fixes the type and the key.
        super( AttributeDifference.TYPE.FONT_COLOR, oldValue, newValue, "PostDiff.fontColor" );
    }
}
