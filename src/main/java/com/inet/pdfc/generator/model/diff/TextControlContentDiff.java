package com.inet.pdfc.generator.model.diff;

/**
 * The value set by a single text input widget control
 */
public class TextControlContentDiff extends AttributeDifference<String>
{

    /**
     * @param value1 value inserted/selected into the first form.
     * @param value2 value inserted/selected into the second form.
     */
    public TextControlContentDiff( String value1, String value2 )
    {
        // value1 is the old content and value2 the new one. Either may be null, which shows as
        // "null" in the descriptors.
        super( TYPE.TEXT_CONTROL, value1, value2, "PostDiff.TextControlContent" );
    }

}
