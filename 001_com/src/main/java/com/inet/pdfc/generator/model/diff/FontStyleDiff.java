/*
 * Reports a font style change, converting the AWT style ints into English words before they are
 * stored and compared.
 */
package com.inet.pdfc.generator.model.diff;

import java.awt.Font;

public class FontStyleDiff extends AttributeDifference<String>
{

    /**
     * @param oldValue old style
     * @param newValue new style
     */
    public FontStyleDiff( int oldValue, int newValue )
    {
        super( getStyleValue( oldValue ), getStyleValue( newValue ) );
    }

    /**
     * PLAIN, BOLD and ITALIC are matched exactly; any other value, including BOLD|ITALIC (3),
     * falls through to "bold, italic". These words are stored as they are, not localized.
     */
    private static String getStyleValue( int style )
    {

        switch( style )
        {
            case Font.PLAIN:
                return "plain";
            case Font.BOLD:
                return "bold";
            case Font.ITALIC:
                return "italic";
            default:
                return "bold, italic";
        }
    }

    @Override
    protected String getMessageKey()
    {
        return "PostDiff.fontStyle";
    }
}
