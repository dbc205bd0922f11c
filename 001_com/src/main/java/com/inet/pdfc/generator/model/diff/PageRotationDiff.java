package com.inet.pdfc.generator.model.diff;

public class PageRotationDiff extends AttributeDifference<Integer>
{

    /**
     * @param oldValue old rotation
     * @param newValue new rotation
     */
    public PageRotationDiff( int oldValue, int newValue )
    {
        // Rotations are boxed, so equality compares the two int values.
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.pageproperties.diff.rotation";
    }
}
