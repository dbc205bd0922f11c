package com.inet.pdfc.generator.model.diff;

import java.awt.Paint;

/**
 * Fill colour change; the message gets both paint descriptions.
 */
public class ShapeFillDiff extends AbstractColorDiff
{

    /**
     * @param oldValue old color
     * @param newValue new color
     */
    public ShapeFillDiff( Paint oldValue, Paint newValue )
    {
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.fillColor";
    }
}
