/*
 * Turns the text attributes of one character run into plain fields that the rest of the package
 * reads directly. The constructor takes the attribute map at the iterator's current position and
 * walks it once. Each recognised key fills its field only when the value has the expected type,
 * and all other keys only log a warning. A field left at its initial false, null or -1 means the
 * run did not carry that attribute.
 */
package com.inet.report;

import java.awt.Font;
import java.awt.Paint;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Iterator;
import java.util.Map;

/**
 * The Font attributes.
 */
public class FontAttributes
{
    /** is underlineable Element */
    boolean underline = false;

    /** set for bold Element */
    boolean bold = false;

    /** is a striked element, means strikeThrough */
    boolean strikeThrough = false;

    /** set for subscripted element */
    boolean subscript = false;

    /** set for superscripted element */
    boolean superscript = false;

    /** font Family Name */
    String fontFamily = null;

    /** font Size */
    int fontSize = -1;

    /** font Size with decimal fraction */
    float fontSizeFloat = -1;

    /** font may be Italic*/
    int fontStyle = -1;

    /** Paint for background */
    Paint background = null;

    /** font Resource */
    Font font = null;

    FontAttributes( AttributedCharacterIterator it )
    {
        //process the attributes
        Map attmap = it.getAttributes();
        // Only the run at the iterator's current index is read, so the caller must position the
        // iterator before constructing.
        Object attvalue;
        Iterator<TextAttribute> itatt = attmap.keySet().iterator();
        // The map's iteration order is not defined, so when an early return happens, which
        // attributes were already applied can vary.
        while( itatt.hasNext() )
        {
            TextAttribute att = itatt.next();
            attvalue = attmap.get( att );
            if( att.equals( TextAttribute.BACKGROUND ) )
            {
                // A value of the wrong type is skipped without a warning, and the field keeps its
                // default.
                if( attvalue instanceof Paint )
                {
                    background = (Paint)attvalue;
                }
            }
            else if( att.equals( TextAttribute.FAMILY ) )
            {
                if( attvalue instanceof String )
                {
                    fontFamily = (String)attvalue;
                }
            }
            else if( att.equals( TextAttribute.FONT ) )
            {
                if( attvalue instanceof Font )
                {
                    font = (Font)attvalue;
                }
            }
            else if( att.equals( TextAttribute.UNDERLINE ) )
            {
                // The value is compared by identity with the constant, so any other underline
                // style leaves the flag false.
                if( attvalue == TextAttribute.UNDERLINE_ON )
                {
                    underline = true;
                }
            }
            else if( att.equals( TextAttribute.SUPERSCRIPT ) )
            {
                // Subscript and superscript come from one key, so a run sets at most one of the
                // two flags.
                if( attvalue == TextAttribute.SUPERSCRIPT_SUB )
                {
                    subscript = true;
                }
                else if( attvalue == TextAttribute.SUPERSCRIPT_SUPER )
                {
                    superscript = true;
                }
            }
            else if( att.equals( TextAttribute.SIZE ) )
            {
                // An Integer size and a Float size go to separate fields; the other field stays at
                // -1.
                if( attvalue instanceof Integer )
                {
                    fontSize = ( (Integer)attvalue ).intValue();
                }
                else if( attvalue instanceof Float )
                {
                    fontSizeFloat = ( (Float)attvalue ).floatValue();
                }
                else
                {
                    // an unsupported size type stops processing of the remaining attributes
                    return;
                }
            }
            else
            {
                // A key that falls through here is logged but still lets the loop continue.
                ReportHelper.warn( " Property " + att + " is not set: only FONT/SIZE/UNDERLINE/SUPERSCRIPT supported" );
            }
        }
    }
}
