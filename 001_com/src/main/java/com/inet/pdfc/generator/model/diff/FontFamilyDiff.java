package com.inet.pdfc.generator.model.diff;

/**
 * Font family change; either name may be null, and two nulls count as equal.
 */
public class FontFamilyDiff extends AttributeDifference<String>
{

    /**
     * @param oldValue old family
     * @param newValue new family
     */
    public FontFamilyDiff( String oldValue, String newValue )
    {
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.fontFamily";
    }
}
