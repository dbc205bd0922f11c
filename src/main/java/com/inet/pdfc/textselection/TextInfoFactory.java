/*
 * Turns the word and text elements of a page into TextInfo objects with per-character widths, and
 * builds new infos by joining two infos or by appending characters. getTextInfos reads each
 * element's label, normed bounds and raw widths, and fitWidths stretches those widths so they add
 * up to the bounds width. Both merge methods compute a new width array and text, then hand them to
 * copy, which keeps the position, rotation, scale, page, side and element id of the first info.
 * Nothing is shared between calls; every result is a new object.
 */
package com.inet.pdfc.textselection;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.generator.model.text.WordElement;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.util.LocationUtils;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the {@link TextInfo}s of the text elements of a page.
 */
@InternalApi
public class TextInfoFactory
{
    /**
     * Creates a text info for each text element.
     * @param elements the elements of the page
     * @param pageIndex the index of the page
     * @param left true for a page of the first document
     * @return the text infos in the order of the elements
     */
    public static List<TextInfo> getTextInfos( List<DrawableElement> elements, int pageIndex, boolean left )
    {
        List<TextInfo> infos = new ArrayList<>();
        for( DrawableElement element : elements )
        {
            double[] widths;
            // Only TextWord and Text elements carry character widths; every other type is skipped
            // without producing an info.
            if( element.getType() == ElementType.TextWord )
            {
                widths = ( (WordElement)element ).getCharWidths();
            }
            else if( element.getType() == ElementType.Text )
            {
                widths = ( (TextElement)element ).getCharacterWidths();
            }
            else
            {
                continue;
            }
            String text = element.getLabel();
            Rectangle2D bounds = LocationUtils.getNormedBounds( element.getBounds() );
            // An element with no label or no normed bounds gives no info, so the returned list can
            // be shorter than the input and its indexes need not match the elements.
            if( text == null || text.isEmpty() || bounds == null )
            {
                continue;
            }
            TextInfoImpl info = new TextInfoImpl( text, left, pageIndex, element.getElementID() );
            info.setX( bounds.getX() );
            info.setY( bounds.getY() );
            info.setHeight( (float)bounds.getHeight() );
            info.setRotation( (float)element.getRotation() );
            // The number of widths follows the label length in chars, so each entry of the result
            // belongs to one UTF-16 char of the text.
            info.setCharWidth( fitWidths( widths, text.length(), bounds.getWidth() ) );
            infos.add( info );
        }
        return infos;
    }

    /**
     * Scales the character widths so that they fill the width; without fitting widths all characters get the same
     * width.
     */
    private static float[] fitWidths( double[] widths, int count, double width )
    {
        float[] result = new float[count];
        double sum = 0;
        // The raw widths are used only when there is exactly one per char; a null or mismatched
        // array leaves sum at zero.
        if( widths != null && widths.length == count )
        {
            for( double w : widths )
            {
                sum += Math.abs( w );
            }
        }
        for( int i = 0; i < count; i++ )
        {
            // A sum above zero means widths is non-null and has length count, so the index is in
            // range. Example: raw widths {1, 3} in a bounds width of 8 give 2 and 6; with no
            // usable widths, three chars in width 9 get 3 each. Negative raw widths count by their
            // absolute value.
            result[i] = (float)( sum > 0 ? Math.abs( widths[i] ) * width / sum : width / count );
        }
        return result;
    }

    /**
     * Joins two texts of one line into one.
     * @param first the text in front
     * @param second the text that follows
     * @param withSpace true to put a space for the gap between them, false to add the gap to the last character
     * @return the joined text
     */
    public static TextInfoImpl mergeTextInfos( TextInfoImpl first, TextInfoImpl second, boolean withSpace )
    {
        float[] w1 = first.getCharWidth();
        float[] w2 = second.getCharWidth();
        // The first text ends at its x plus all its widths. Example: x 10 with widths {2, 3} ends
        // at 15; a second text at x 18 leaves a gap of 3, and an overlap gives a gap of 0 instead
        // of a negative width.
        float end = (float)first.getX();
        for( float w : w1 )
        {
            end += w;
        }
        float gap = Math.max( 0, (float)second.getX() - end );
        float[] widths = new float[w1.length + w2.length + ( withSpace ? 1 : 0 )];
        System.arraycopy( w1, 0, widths, 0, w1.length );
        // With a space, the gap becomes the width of the inserted space, giving {2, 3, 3, ...};
        // without one, the last char widens to {2, 6, ...}. If the first info has no chars and no
        // space is added, the gap is dropped.
        if( withSpace )
        {
            widths[w1.length] = gap;
        }
        else if( w1.length > 0 )
        {
            widths[w1.length - 1] += gap;
        }
        // The second widths fill the tail of the array, so the space slot, if there is one, sits
        // directly before them.
        System.arraycopy( w2, 0, widths, widths.length - w2.length, w2.length );
        String text = first.getText() + ( withSpace ? " " : "" ) + second.getText();
        // The result keeps the first info's position and rotation; the second info's y and
        // rotation are not used, and only its height counts, through the maximum.
        return copy( first, text, widths, (float)Math.max( first.getHeight(), second.getHeight() ) );
    }

    /**
     * Appends a text to a text info, e.g. a space.
     * @param info the text info
     * @param charWidth the width of each appended character
     * @param suffix the text to append
     * @return the new text info
     */
    public static TextInfoImpl mergeTextInfos( TextInfoImpl info, double charWidth, String suffix )
    {
        float[] w1 = info.getCharWidth();
        float[] widths = new float[w1.length + suffix.length()];
        System.arraycopy( w1, 0, widths, 0, w1.length );
        // Every appended char gets the same width; for example, a suffix of two spaces with
        // charWidth 4 adds {4, 4}.
        for( int i = w1.length; i < widths.length; i++ )
        {
            widths[i] = (float)charWidth;
        }
        return copy( info, info.getText() + suffix, widths, (float)info.getHeight() );
    }

    /**
     * Creates a text info at the position of the other with a new text.
     */
    private static TextInfoImpl copy( TextInfoImpl source, String text, float[] widths, float height )
    {
        // Unlike getTextInfos, this also carries over the scale, so merged infos keep the view
        // scale of their source.
        TextInfoImpl info = new TextInfoImpl( text, source.isLeft(), source.getPageIndex(), source.getElementID() );
        info.setX( source.getX() );
        info.setY( source.getY() );
        info.setHeight( height );
        info.setRotation( (float)source.getRotation() );
        info.setScale( source.getScale() );
        info.setCharWidth( widths );
        return info;
    }
}
