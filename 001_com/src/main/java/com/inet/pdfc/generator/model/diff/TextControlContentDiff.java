package com.inet.pdfc.generator.model.diff;

public class TextControlContentDiff extends AttributeDifference<String>
{

    /**
     * @param oldValue old content
     * @param newValue new content
     */
    public TextControlContentDiff( String oldValue, String newValue )
    {
        // Either content may be null; equality treats two nulls as equal.
        super( oldValue, newValue );
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.TextControlContent";
    }
}
