/*
 * Flattens a Paragraph's parts into one translatable string and writes a translated string back
 * into the same parts. getPlainText joins the text runs and writes each other part as a numbered
 * placeholder "{n}"; when the text runs differ in font it wraps each run as "<fN>...</fN>" and
 * records the distinct fonts in fontRuns. restoreText parses the translation, reuses or inserts
 * text runs with the matching font, moves field parts to their new places and deletes parts left
 * over. restoreText relies on the state getPlainText leaves on the same instance, because it picks
 * its format from whether fontRuns was set.
 */
package com.inet.report.translate;

import com.inet.report.ElementCopy;
import com.inet.report.FontConstants;
import com.inet.report.Paragraph;
import com.inet.report.ReportElement;
import com.inet.report.ReportHelper;
import com.inet.report.TextContent;
import com.inet.report.biff.PropertyCopier;
import com.inet.report.font2.FontAttributes;

import java.util.ArrayList;

/**
 * Helper class to extract the plain text from a TextList and replace it back in the correct TextContent and Fields.
 * 
 */
public class RichText
{

    private final Paragraph elements;

    /**
     * One representative TextContent per distinct font, indexed by the N of the "<fN>" tags; stays
     * null when all runs share a font, which restoreText reads as the plain format.
     */
    private ArrayList<TextContent> fontRuns;

    /**
     * The ElementCopy parts in paragraph order, indexed by the n of "{n}"; filled on the first
     * placeholder met in restoreText.
     */
    private ArrayList<ElementCopy> docElements;

    /**
     * Helper class to extract the plain text from a TextList and replace it back in the correct TextContent and Field.
     * 
     * @param elements TextList with the rich formatted text.
     */
    RichText( Paragraph elements )
    {
        this.elements = elements;
    }

    /**
     * Get all Strings from the TextContent inside the list without the fields and without any formatting tags.
     * 
     * @return Text without any formatting.
     */
    String getPlainText()
    {
        int count = elements.getPartCount();
        TextContent text = null;
        for( int i = 0; i < count; i++ )
        {
            // This first pass only compares the fonts of the text runs with the first run; one
            // differing font switches to the tagged format.
            FontConstants element = (FontConstants)elements.getPart( i );
            if( element instanceof TextContent )
            {
                if( text == null )
                {
                    text = (TextContent)element;
                }
                else if( !FontAttributes.isSameFont( text, element ) )
                {
                    // use the HTML like format if fonts are different
                    return encodeTags( elements );
                }
            }
        }
        // return the simple text because all fonts are the same
        StringBuilder sb = new StringBuilder();
        int field = 0;
        for( int i = 0; i < count; i++ )
        {
            ReportElement element = elements.getPart( i );
            if( element instanceof TextContent )
            {
                sb.append( ((TextContent)element).getText() );
            }
            else
            {
                // Every non-text part gets the next number, so [Text "Total: ", field, Text "
                // items"] becomes "Total: {0} items".
                sb.append( '{' ).append( field++ ).append( '}' );
            }
        }
        return sb.toString();
    }

    private String encodeTags( Paragraph elements )
    {
        int count = elements.getPartCount();
        StringBuilder sb = new StringBuilder();
        int field = 0;
        fontRuns = new ArrayList<TextContent>();
        for( int i = 0; i < count; i++ )
        {
            ReportElement element = elements.getPart( i );
            if( element instanceof TextContent )
            {
                TextContent text = (TextContent)element;
                int index = fontIndexOf( text );
                // With runs [Text "Hello " in font A, field, Text "world" in font B] the result is
                // "<f0>Hello </f0>{0}<f1>world</f1>", and a later run in font A would again be
                // tagged f0.
                sb.append( "<f" ).append( index ).append( '>' );
                sb.append( text.getText() );
                sb.append( "</f" ).append( index ).append( '>' );
            }
            else
            {
                sb.append( '{' ).append( field++ ).append( '}' );
            }
        }
        return sb.toString();
    }

    private int fontIndexOf( TextContent text )
    {
        // Searches backwards for an earlier run with the same font; only a font not yet seen is
        // appended and gets a new index.
        for( int i = fontRuns.size() - 1; i >= 0; i-- )
        {
            if( FontAttributes.isSameFont( fontRuns.get( i ), text ) )
            {
                return i;
            }
        }
        fontRuns.add( text );
        return fontRuns.size() - 1;
    }

    /**
     * Restore the text into the TextContent and Fields.
     * 
     * @param text new text from the translation
     */
    void restoreText( String text )
    {
        // Example: for parts [Text "Total: ", field, Text " items"] and the translation "{0} items
        // total", the field is moved to index 0, the run "Total: " (now at index 1) receives "
        // items total", and the old " items" run at index 2 is removed.
        int start = 0;
        int element = 0;
        // fontRuns is only set by encodeTags, so it tells which format getPlainText produced.
        boolean htmlFormat = fontRuns != null;
        int length = text.length();
        // start marks the beginning of pending text not yet written to a part, and element is the
        // index of the next part to fill.
        for( int pos = 0; pos < length; pos++ )
        {
            switch( text.charAt( pos ) )
            {
                case '<':
                {
                    if( htmlFormat)
                    {
                        // find starting or ending tag. like <f999> or </f999>
                        if( pos + 3 < length )
                        {
                            int i = pos + 1;
                            char c = text.charAt( i );
                            boolean end = c == '/';
                            if( end )
                            {
                                c = text.charAt( ++i );
                            }
                            if( c == 'f' )
                            {
                                c = text.charAt( ++i );
                                int index = i;
                                // Scans the digits and stops at the end of the text instead of
                                // reading past it.
                                while( c >= '0' && c <= '9' )
                                {
                                    if( i + 1 >= length )
                                    {
                                        break;
                                    }
                                    c = text.charAt( ++i );
                                }
                                if( c == '>' )
                                {
                                    // index < i means at least one digit was read between "f" and
                                    // ">".
                                    if( index < i )
                                    {
                                        try
                                        {
                                            int idx = Integer.parseInt( text.substring( index, i ) );
                                            if( end)
                                            {
                                                // A closing tag writes the text since the previous
                                                // tag into part element using the font with this
                                                // index; an opening tag only moves start past
                                                // itself.
                                                setRunText( element, text.substring( start, pos ), idx );
                                                element++;
                                            }
                                            start = i + 1;
                                            pos = i;
                                        }
                                        catch( Exception e )
                                        {
                                            // this should no happen except wrong format in the translation
                                            ReportHelper.error( "Wrong format: " + text + "\n" + e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                case '{':
                {
                    // Needs "{", at least one digit and one more character; the character after
                    // the digits is consumed as the closing brace.
                    if( pos + 2 < length )
                    {
                        int c;
                        int i = pos + 1;
                        c = text.charAt( i );
                        while( c >= '0' && c <= '9' )
                        {
                            if( i + 1 >= length )
                            {
                                break;
                            }
                            c = text.charAt( ++i );
                        }
                        String num = text.substring( pos + 1, i );
                        if( num.length() > 0 )
                        {
                            if( start < pos )
                            {
                                // Text before the placeholder first goes into a part of its own,
                                // with font index 0, which the plain format ignores.
                                setRunText( element, text.substring( start, pos ), 0 );
                                element++;
                                start = pos;
                            }
                            try
                            {
                                int fieldIndex = Integer.parseInt( num );
                                // If the number is not a valid field index, bindDocElement throws,
                                // the error is logged, element is not advanced and the placeholder
                                // stays inside the pending text.
                                bindDocElement( element, fieldIndex );
                                element++;
                                start = i + 1;
                                pos = i;
                            }
                            catch( Exception e )
                            {
                                // this should no happen except wrong format in the translation
                                ReportHelper.error( "Wrong format: " + text + "\n" + e);
                                continue;
                            }
                        }
                    }
                }
            }
        }
        // Text after the last tag or placeholder becomes one more run.
        if( start < length )
        {
            setRunText( element++, text.substring( start, length ), 0 );
        }
        // remove all remaining parts that are not used by the translation
        while( element < elements.getPartCount() )
        {
            // Parts from element on were not matched by the translation; removing at the same
            // index shifts the next part down until none remain.
            elements.removePart( element );
        }
    }

    /**
     * Fills part pos with text: the first text part at or after pos with the requested font (any
     * text part in the plain format) gets the text and is moved to pos; if none is left, a new
     * part is inserted at pos and takes its properties from the font run, or in the plain format
     * from the first text part.
     */
    private void setRunText( int pos, String substring, int fontIndex ) throws IndexOutOfBoundsException
    {
        TextContent text = null;
        if( fontRuns != null )
        {
            // An index beyond the recorded fonts throws IndexOutOfBoundsException, which
            // restoreText catches and logs for tag indices.
            text = fontRuns.get( fontIndex );
        }
        int count = elements.getPartCount();
        for( int i = pos; i < count; i++ )
        {
            ReportElement element = elements.getPart( i );
            if( element instanceof TextContent )
            {
                TextContent tl = (TextContent)element;
                if( text == null || FontAttributes.isSameFont( tl, text ) )
                {
                    tl.setText( substring );
                    if( i != pos )
                    {
                        elements.moveParts( i, elements, pos, 1 );
                    }
                    return;
                }
            }
        }
        TextContent newItem = elements.insertText( pos, substring );
        if( text == null)
        {
            // copy first property from list
            for( int i = 0; i < count; i++ )
            {
                ReportElement element = elements.getPart( i );
                if( element instanceof TextContent )
                {
                    text = (TextContent)element;
                    break;
                }
            }
        }
        if( text != null )
        {
            PropertyCopier.copyProperties( text, newItem );
        }
    }

    /**
     * Puts the n-th ElementCopy at part index element: if it sits later it is moved forward, and
     * if it was already placed earlier, as when a translation repeats a placeholder, a new field
     * is added through addField with its properties; an index past the field count throws
     * IndexOutOfBoundsException.
     */
    private void bindDocElement( int element, int fieldIndex ) throws IndexOutOfBoundsException
    {
        if( docElements == null )
        {
            docElements = new ArrayList<ElementCopy>();
            int count = elements.getPartCount();
            for( int i = 0; i < count; i++ )
            {
                ReportElement item = elements.getPart( i );
                if( item instanceof ElementCopy )
                {
                    docElements.add( (ElementCopy)item );
                }
            }
        }
        ElementCopy searchedCopy = docElements.get( fieldIndex );
        int cpos = -1;
        int partCount = elements.getPartCount();
        for( int i = 0; i < partCount; i++ )
        {
            if( elements.getPart( i ) == searchedCopy )
            {
                cpos = i;
                break;
            }
        }
        // If element equals cpos the field is already in place and nothing changes.
        if( element < cpos )
        {
            elements.moveParts( cpos, elements, element, 1 );
        }
        else if( element > cpos )
        {
            // add the existing docElem, when the parts have not that much characters or they have to be added at the end by the translation
            PropertyCopier.copyProperties( searchedCopy, elements.addField( searchedCopy.getSection() ) );
        }
    }
}
