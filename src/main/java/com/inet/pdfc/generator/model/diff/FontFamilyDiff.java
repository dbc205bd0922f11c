package com.inet.pdfc.generator.model.diff;

/**
 * Two AnnotatedText objects have differing font (families)
 */
public class FontFamilyDiff extends AttributeDifference<String>
{
    /**
     * @param oldFamilyName
     * @param newFamilyName
     */
    public FontFamilyDiff( String oldFamilyName, String newFamilyName )
    {
        // Shares TYPE.FONT_FAMILY with ActualFontNameDiff; equals separates them by class.
        super( TYPE.FONT_FAMILY, oldFamilyName, newFamilyName, "PostDiff.fontFamily" );
    }
}
