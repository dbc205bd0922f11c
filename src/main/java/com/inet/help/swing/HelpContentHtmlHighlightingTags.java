/*
 * Builds the span tags that wrap the search hits of a help page, and finds the first such span
 * once the page is loaded. The opening tag carries the CSS class and the background color.
 * getRectToScrollTo walks the document elements and compares each element's class with that same
 * CSS class. It passes the start offset of the first match to ScrollToAnchorAction.rectOf.
 */
package com.inet.help.swing;

import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * The tags that mark search hits in a help page; scrolls to the first hit.
 */
public class HelpContentHtmlHighlightingTags implements ScrollToAction {

    private final String cssClass;

    private final String openingTag;

    /**
     * @param color the background color of a hit
     * @param cssClass the class of the marking span
     */
    public HelpContentHtmlHighlightingTags( String color, String cssClass ) {
        this.cssClass = cssClass;
        // Built once, so every hit gets the same class that getRectToScrollTo later searches for.
        this.openingTag = "<span class=\"" + cssClass + "\" style=\"background-color:" + color + "\">";
    }

    /**
     * @return the tag before a hit
     */
    public String getOpeningTag() {
        return openingTag;
    }

    /**
     * @return the tag after a hit
     */
    public String getClosingTag() {
        return "</span>";
    }

    @Override
    public Rectangle getRectToScrollTo( HTMLDocument document, JTextPane editor, HelpPagePanel panel ) {
        ElementIterator it = new ElementIterator( document );
        for( Element element = it.first(); element != null; element = it.next() ) {
            // In a Swing HTMLDocument a span inside text is kept as an attribute of the text
            // element under the key HTML.Tag.SPAN; when there is none, the element's own
            // attributes are checked.
            Object span = element.getAttributes().getAttribute( HTML.Tag.SPAN );
            AttributeSet attributes = span instanceof AttributeSet ? (AttributeSet)span : element.getAttributes();
            if( cssClass.equals( attributes.getAttribute( HTML.Attribute.CLASS ) ) ) {
                // The first hit in document order wins; a null from rectOf is returned as is.
                return ScrollToAnchorAction.rectOf( editor, element.getStartOffset() );
            }
        }
        return null;
    }
}
