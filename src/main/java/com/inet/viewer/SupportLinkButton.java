/*
 * Makes a JButton look like a link: underlined blue HTML text, no border, fill or focus mark, and
 * a hand cursor.
 */
package com.inet.viewer;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button that looks like a link.
 */
class SupportLinkButton extends JButton {

    /**
     * @param text the text of the link
     */
    SupportLinkButton( String text ) {
        // The html prefix makes Swing render the label as HTML, so the text goes through
        // Log2.encodeHtml first.
        super( "<html><u>" + Log2.encodeHtml( text ) + "</u></html>" );
        setForeground( Color.BLUE );
        setBorderPainted( false );
        setContentAreaFilled( false );
        setFocusPainted( false );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    }
}
