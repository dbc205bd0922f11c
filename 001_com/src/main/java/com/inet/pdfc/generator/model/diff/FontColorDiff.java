package com.inet.pdfc.generator.model.diff;

import java.awt.Paint;

/**
 * Font colour change; the message gets both paint descriptions.
 */
public class FontColorDiff extends AbstractColorDiff
{

    /**
     * @param oldValue old color
     * @param newValue new color
     */
    public FontColorDiff( Paint oldValue, Paint newValue )
    {
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.fontColor";
    }
}
