package com.inet.pdfc.generator.model.diff;

public class CheckedDiff extends AttributeDifference<Boolean>
{

    public CheckedDiff( Boolean valueOld, Boolean valueNew )
    {
        super( valueOld, valueNew );
    }

    /**
     * A null old state is treated as unchecked, which yields the 'checked' key.
     */
    protected String getMessageKey()
    {
        Boolean valOld = getOldValue();
        // if the old state is checked the message key should be 'unchecked'
        return Boolean.TRUE.equals( valOld ) ? "PostDiff.CheckBoxUnchecked" : "PostDiff.CheckBoxChecked";
    }
}
