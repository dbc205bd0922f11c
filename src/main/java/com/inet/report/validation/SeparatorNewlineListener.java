package com.inet.report.validation;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

/**
 * A key listener, that inserts a newline into a text area after a `,` or `;` character.
 */
public class SeparatorNewlineListener extends KeyAdapter {

    @Override
    public void keyReleased( KeyEvent e )
    {
        // This runs on key release, after the character was inserted, so the line break follows
        // the separator.
        if( (e.getKeyChar() == ',') || (e.getKeyChar() == ';') ) {
            // Events from other components are ignored.
            if( e.getSource() instanceof JTextArea ) {
                JTextArea area = (JTextArea) e.getSource();
                area.insert( "\n", area.getCaretPosition() );
            }
        }
        super.keyReleased( e );
    }
}
