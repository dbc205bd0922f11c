package com.inet.pdfc.generator.model.diff;

/**
 * difference in the name of the actually used font by the evaluated platform.
 */
public class ActualFontNameDiff extends AttributeDifference<String>
{
    /**
     * @param oldValue
     * @param newValue
     */
    public ActualFontNameDiff( String oldValue, String newValue )
    {
        // Reported under FONT_FAMILY like FontFamilyDiff, but with its own message key; equals
        // still tells the two apart by class.
        super( TYPE.FONT_FAMILY, oldValue, newValue, "PostDiff.actualFont" );
    }

}
