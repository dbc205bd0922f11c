/*
 * Status line that implements LogHandler by writing each message into one label: errors in red,
 * info and warnings in black, debug messages dropped, and reset blanks it. Each call replaces the
 * previous message.
 */
package com.inet.lib.g.components;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import com.inet.lib.core.LogHandler;

/**
 * A status line of a dialog that shows the last message logged to it; errors are shown in red.
 */
public class StatusLinePanel extends JPanel implements LogHandler {

    private final JLabel label = new JLabel( " " );

    /**
     * Creates an empty status line.
     */
    public StatusLinePanel() {
        super( new BorderLayout() );
        add( label, BorderLayout.CENTER );
    }

    private void show( String message, Color color ) {
        label.setForeground( color );
        // Null or empty text becomes a single space, so the label keeps the height of one line
        // instead of collapsing.
        label.setText( message == null || message.length() == 0 ? " " : message );
    }

    @Override
    public void info( String message ) {
        show( message, Color.BLACK );
    }

    @Override
    public void error( String message ) {
        show( message, Color.RED );
    }

    @Override
    public void warn( String message ) {
        show( message, Color.BLACK );
    }

    @Override
    public void debug( String message ) {
        // debug messages are not shown
    }

    @Override
    public void reset() {
        show( null, Color.BLACK );
    }
}
