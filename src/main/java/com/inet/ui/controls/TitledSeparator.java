package com.inet.ui.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Very basic and unformatted component to draw a label and a line to group other components.<br> 
 * Unlike TitledBorder the height of the separator is as small as necessary.
 * 
 */
@SuppressWarnings("serial")
public final class TitledSeparator extends JComponent {

    private Color titleColor = UIManager.getColor( "TitledBorder.titleColor" );

    private String text;

    /**
     * the constructor.
     */
    public TitledSeparator() {
        this( null );
    }

    /**
     * the constructor.
     * 
     * @param title the title 
     */
    public TitledSeparator( String title ) {
        super();
        text = title;
        setFont( UIManager.getFont( "TitledBorder.font" ) );
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.JComponent#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        // The preferred size equals the minimum size, so layouts give the separator no more height
        // than its text needs.
        return getMinimumSize();
    }

    /**
     * {@inheritDoc}
     * 
     * @see javax.swing.JComponent#getMinimumSize()
     */
    @Override
    public Dimension getMinimumSize() {
        if( text != null ) {
            FontMetrics fm = getFontMetrics( getFont() );
            return new Dimension( fm.stringWidth( text ), fm.getHeight() );
        }
        // Without a title the separator is 2 pixels high, just enough for the two 1-pixel lines.
        return new Dimension( 0, 2 );
    }

    /**
     * Paint the component.
     *
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // draw the label
        int y = 0;
        int x = 0;
        if( text != null ) {
            FontMetrics fm = g.getFontMetrics();
            g.setColor( titleColor );
            g.drawString( text, x, fm.getAscent() );
            // The line starts 5 pixels after the end of the title text.
            x = (int)fm.getStringBounds( text, g ).getWidth() + 5;
            // This centres the line on the text height. For example, a font height of 16 gives y =
            // 9.
            y = fm.getHeight() / 2 + 1;
        }

        // and the line
        g.setColor( SystemColor.controlLtHighlight );
        // The light line lies one pixel below the dark line, which gives an etched look. Without a
        // title the lines sit at y 0 and 1.
        g.drawLine( x, y + 1, getSize().width, y + 1 );
        g.setColor( SystemColor.controlShadow );
        g.drawLine( x, y, getSize().width, y );
    }
}
