// Stand-in for the HTML editor component of the maker's platform (no registry serves it): hyperlink callbacks.
package com.inet.editor.handler;

import javax.swing.event.HyperlinkEvent;

/**
 * Handles the hyperlink events of an editor; a method returns true if it has handled the event.
 */
public interface HyperlinkHandler {

    /**
     * @param e the mouse has left a link
     * @return true if handled
     */
    boolean processExited( HyperlinkEvent e );

    /**
     * @param e the mouse has entered a link
     * @return true if handled
     */
    boolean processEntered( HyperlinkEvent e );

    /**
     * @param e a link was clicked
     * @return true if handled
     */
    boolean processActivated( HyperlinkEvent e );
}
