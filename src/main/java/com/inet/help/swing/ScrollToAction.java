package com.inet.help.swing;

import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

/**
 * Finds the place of a help page to scroll to once the page is loaded.
 */
public interface ScrollToAction {

    /**
     * @param document the loaded page
     * @param editor the editor that shows the page
     * @param panel the page panel
     * @return the area to scroll to, null to keep the position
     */
    Rectangle getRectToScrollTo( HTMLDocument document, JTextPane editor, HelpPagePanel panel );
}
