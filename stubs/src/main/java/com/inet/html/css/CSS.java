// Stand-in for the HTML engine of the maker's platform (no registry serves it): the CSS attributes of Swing and setters of their values.
package com.inet.html.css;

import java.awt.Color;

import javax.swing.text.MutableAttributeSet;

/**
 * The CSS attributes; the same keys as Swing's {@link javax.swing.text.html.CSS}. The setters put the value as CSS
 * text, the form in which {@link com.inet.html.InetHtmlDocument} reads its default font.
 */
public class CSS extends javax.swing.text.html.CSS {

    /**
     * @param attributes the target
     * @param family the font family
     */
    public static void setFontFamily( MutableAttributeSet attributes, String family ) {
        attributes.addAttribute( Attribute.FONT_FAMILY, '"' + family + '"' );
    }

    /**
     * @param attributes the target
     * @param bold true for bold
     */
    public static void setFontWeight( MutableAttributeSet attributes, boolean bold ) {
        attributes.addAttribute( Attribute.FONT_WEIGHT, bold ? "bold" : "normal" );
    }

    /**
     * @param attributes the target
     * @param italic true for italic
     */
    public static void setFontStyle( MutableAttributeSet attributes, boolean italic ) {
        attributes.addAttribute( Attribute.FONT_STYLE, italic ? "italic" : "normal" );
    }

    /**
     * @param attributes the target
     * @param decoration the sum of 1 for underline, 2 for overline and 4 for line-through
     */
    public static void setTextDecoration( MutableAttributeSet attributes, int decoration ) {
        StringBuilder value = new StringBuilder();
        if( ( decoration & 1 ) != 0 ) {
            value.append( "underline " );
        }
        if( ( decoration & 2 ) != 0 ) {
            value.append( "overline " );
        }
        if( ( decoration & 4 ) != 0 ) {
            value.append( "line-through " );
        }
        attributes.addAttribute( Attribute.TEXT_DECORATION, value.length() == 0 ? "none" : value.toString().trim() );
    }

    /**
     * @param attributes the target
     * @param color the text color
     */
    public static void setTextColor( MutableAttributeSet attributes, Color color ) {
        attributes.addAttribute( Attribute.COLOR, String.format( "#%06x", color.getRGB() & 0xffffff ) );
    }
}
