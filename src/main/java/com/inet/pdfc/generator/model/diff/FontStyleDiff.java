/*
 * Turns two integer font style masks into localized style names and stores those names as the
 * compared values, so equality and the message work on text rather than on the integers.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Two AnnotatedText objects have differing font styles (e.g. italic), so this compares font style constants like
 * {@link Font#BOLD} etc.
 */
public class FontStyleDiff extends AttributeDifference<String>
{

    /**
     * @param oldStyle
     * @param newStyle
     */
    public FontStyleDiff( int oldStyle, int newStyle )
    {
        super( TYPE.FONT_STYLE, describeStyle( oldStyle ), describeStyle( newStyle ), "PostDiff.fontStyle" );
    }

    /**
     * A value equal to exactly the plain, bold or italic constant returns that one name; any other
     * value is split into flags below, for example 3 (bold plus italic) gives "bold, italic".
     */
    private static String describeStyle( int styleDescr )
    {
        if( styleDescr == Font.PLAIN )
        {
            return Msg.getMsg("PostDiff.Style.plain");
        }
        if( styleDescr == Font.BOLD )
        {
            return Msg.getMsg("PostDiff.Style.bold");
        }
        if( styleDescr == Font.ITALIC )
        {
            return Msg.getMsg("PostDiff.Style.italic");
        }

        List<String> styleNames = new ArrayList<String>();
        if( (styleDescr & Font.BOLD) > 0 )
            styleNames.add( Msg.getMsg("PostDiff.Style.bold") );
        if( (styleDescr & Font.ITALIC) > 0 )
            styleNames.add( Msg.getMsg("PostDiff.Style.italic") );
        // Bits 4, 8, 0x10 and 0x20 map to the underline, strikethrough, subscript and superscript
        // keys; a value with none of the six bits set, such as 64, joins to an empty string.
        if( (styleDescr & 4) > 0 )
            styleNames.add( Msg.getMsg("PostDiff.Style.underline") );
        if( (styleDescr & 8) > 0 )
            styleNames.add( Msg.getMsg("PostDiff.Style.strikethrough") );
        if( (styleDescr & 0x10) > 0 )
            styleNames.add( Msg.getMsg("PostDiff.Style.subscript") );
        if( (styleDescr & 0x20) > 0 )
            styleNames.add( Msg.getMsg("PostDiff.Style.superscript") );
        return styleNames.stream().collect( Collectors.joining( ", " ) );
    }
}
