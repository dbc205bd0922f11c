/*
 * Finds the first element of a loaded help page whose id or name equals the anchor, and gives the
 * area to scroll to. Instances are only made by the factory method, which gives null for a missing
 * anchor. rectOf turns a document offset into a scroll area; HelpContentHtmlHighlightingTags uses
 * it as well.
 */
package com.inet.help.swing;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Scrolls to the element with a given name or id.
 */
public class ScrollToAnchorAction implements ScrollToAction {

    private final String anchor;

    private ScrollToAnchorAction( String anchor ) {
        this.anchor = anchor;
    }

    /**
     * @param anchor the name or id of the element, may be null
     * @return the action, null if there is no anchor
     */
    public static ScrollToAnchorAction of( String anchor ) {
        // Null or empty gives no action at all, so callers must check for null.
        return anchor == null || anchor.isEmpty() ? null : new ScrollToAnchorAction( anchor );
    }

    @Override
    public Rectangle getRectToScrollTo( HTMLDocument document, JTextPane editor, HelpPagePanel panel ) {
        ElementIterator it = new ElementIterator( document );
        // Elements are checked in document order, so the first matching element wins.
        for( Element element = it.first(); element != null; element = it.next() ) {
            if( matches( element.getAttributes() ) ) {
                return rectOf( editor, element.getStartOffset() );
            }
        }
        return null;
    }

    /**
     * @param attributes the attributes of an element or of its anchor tag
     * @return true if they name the anchor
     */
    private boolean matches( AttributeSet attributes ) {
        // The id is checked first and the name second; either match is enough.
        if( anchor.equals( attributes.getAttribute( HTML.Attribute.ID ) ) || anchor.equals( attributes.getAttribute( HTML.Attribute.NAME ) ) ) {
            return true;
        }
        // In a Swing HTMLDocument a link anchor inside text is kept as an attribute of the text
        // element under HTML.Tag.A, so its attributes are checked in turn.
        Object a = attributes.getAttribute( HTML.Tag.A );
        return a instanceof AttributeSet && matches( (AttributeSet)a );
    }

    /**
     * @param editor the editor
     * @param offset a document offset
     * @return the area of the offset up to the visible height, null if unknown
     */
    static Rectangle rectOf( JTextPane editor, int offset ) {
        try {
            Rectangle2D r = editor.modelToView2D( offset );
            if( r == null ) {
                return null;
            }
            Rectangle rect = r.getBounds();
            // Making the area at least as tall as the visible part makes scrolling it into view
            // bring the offset to the top of the view rather than just to its edge.
            rect.height = Math.max( rect.height, editor.getVisibleRect().height );
            return rect;
        } catch( BadLocationException e ) {
            // An offset outside the document gives null, so the scroll position is kept.
            return null;
        }
    }
}
