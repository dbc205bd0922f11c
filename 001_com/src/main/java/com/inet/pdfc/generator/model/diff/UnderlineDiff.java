package com.inet.pdfc.generator.model.diff;

public class UnderlineDiff extends AttributeDifference<Boolean>
{

    private final boolean removed;

    /**
     * @param oldValue true if the old text was underlined, i.e. the underline was removed.
     * @param newValue true if the new text is underlined.
     */
    public UnderlineDiff( boolean oldValue, boolean newValue )
    {
        super( oldValue, newValue );
        // The key depends only on the old state: underlined before means the underline was
        // removed.
        this.removed = oldValue;
    }

    @Override
    protected String getMessageKey()
    {
        return removed ? "PostDiff.UnderlineRemoved" : "PostDiff.UnderlineNew";
    }
}
