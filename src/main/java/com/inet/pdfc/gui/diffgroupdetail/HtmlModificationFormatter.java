package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.ModificationFormatter;
import com.inet.pdfc.generator.model.diff.AttributeDifference;

import com.inet.pdfc.model.PagedElement;

import java.util.List;

/**
 * HTML encoded modification message. Overrides the {@link ModificationFormatter#format(com.inet.pdfc.generator.model.Modification)}
 * method and encodes the generated
 * message in HTML so that the message is ready to display on a HTML component.
 */
public class HtmlModificationFormatter extends ModificationFormatter {

    /**
     * Encodes the message in html.
     *
     * @param modification modification to HTML encode
     *
     * @return html-ized message.
     */
    @Override
    public String format( Modification modification ) {
        // Wraps the whole message in light gray. Newlines become <BR> because HTML ignores plain
        // line breaks; the replace runs after wrapping, so every newline from the superclass is
        // converted.
        return ( "<font color=\"#CCCCCC\">" + super.format( modification ) + "</font>" ).replace( "\n", "<BR>" );
    }

    /**
     * HTML encoded version of the corresponding method of the super class.
     * Returns a message about the content of the given elements.
     *
     * @param element elements to return the message for
     * @param orig flag passed to the super class
     * @return message or an empty String
     */
    @Override
    protected String getContent( List<PagedElement> element, boolean orig ) {
        // Only '<' is escaped. Element content is shown in white against the gray message, and
        // empty content stays empty without font tags.
        String encodeTags = super.getContent( element, orig ).replace( "<", "&lt;" );
        return encodeTags.length() > 0 ? "<font color=\"#FFFFFF\">" + encodeTags + "</font>" : encodeTags;
    }

    /**
     * HTML encoded version of the corresponding method of the super class.
     * Returns a message about all modifications in the given list.
     *
     * @param element attribute differences to return the message for
     * @return message or an empty String
     */
    @Override
    protected String getModifications( List<AttributeDifference<?>> element ) {
        // Same escaping and white colouring as getContent, applied to attribute differences.
        String encodeTags = super.getModifications( element ).replace( "<", "&lt;" );
        return encodeTags.length() > 0 ? "<font color=\"#FFFFFF\">" + encodeTags + "</font>" : encodeTags;
    }
}
