package com.inet.pdfc.generator.model.diff;

/**
 * Checked/Unchecked diff of checkboxes
 *
 */
public class CheckedDiff extends AttributeDifference<Boolean>
{

    /**
     * @param oldValue
     * @param newValue
     */
    public CheckedDiff( Boolean oldValue, Boolean newValue )
    {
        // oldValue is unboxed to choose the key, so it must not be null. A box checked before is
        // reported as now unchecked, and the other way round.
        super( TYPE.CHECKED, oldValue, newValue, oldValue ? "PostDiff.CheckBoxUnchecked" : "PostDiff.CheckBoxChecked" );
    }

}
