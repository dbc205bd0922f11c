package com.inet.pdfc.generator.model.diff;

import java.awt.Paint;

/**
 * Line colour change; the message gets both paint descriptions.
 */
public class LineColorDiff extends AbstractColorDiff
{

    /**
     * @param paintOld old color
     * @param paintNew new color
     */
    public LineColorDiff( Paint paintOld, Paint paintNew )
    {
        super( paintOld, paintNew );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.lineColor";
    }
}
