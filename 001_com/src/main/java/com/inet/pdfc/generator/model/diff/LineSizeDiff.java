package com.inet.pdfc.generator.model.diff;

public class LineSizeDiff extends AttributeDifference<Double>
{

    private boolean isWidth;

    /**
     * @param oldValue the valueOld
     * @param newValue the valueNew
     * @param isWidth true if the difference is corresponding to the width, otherwise it is the height
     */
    public LineSizeDiff( double oldValue, double newValue, boolean isWidth )
    {
        super( oldValue, newValue );
        this.isWidth = isWidth;
    }

    @Override
    protected String getMessageKey()
    {
        // Key is module.lines.diff.width or module.lines.diff.height; equals compares only the
        // values, not isWidth.
        return "module.lines.diff." + ( isWidth ? "width" : "height" );
    }
}
