package com.inet.pdfc.generator.model.diff;

import java.awt.Paint;

/**
 * The fillcolor of geometric shape differs
 *
 */
public class ShapeFillDiff extends AbstractColorDiff
{

    /**
     * @param oldValue
     * @param newValue
     */
    public ShapeFillDiff( Paint oldValue, Paint newValue )
    {
        // AbstractColorDiff handles describing the paints; this only fixes the type and the key.
        super( AttributeDifference.TYPE.SHAPEFILL, oldValue, newValue, "PostDiff.fillColor" );
    }

}
