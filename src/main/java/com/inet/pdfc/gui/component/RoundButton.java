/*
 * Paints a button as a translucent rounded rectangle with its icon centered, and draws no border.
 */
package com.inet.pdfc.gui.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Small button with a translucent rounded background and a centered icon.
 */
public class RoundButton extends JButton {

    /**
     * Constructor
     */
    public RoundButton() {
        super();
        setPreferredSize( new Dimension( 20, 20 ) );
        // Not opaque, so the parent shows through the translucent fill.
        setOpaque( false );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintComponent( Graphics g ) {

        Rectangle rect = new Rectangle( getSize() );

        g.setColor( new Color( 0, 0, 0, 50 ) );

        // The fill is dark by default, a light white tint while the button is enabled and hovered,
        // and a fainter dark tint when it is disabled.
        if( isEnabled() && getModel().isRollover() ) {
            g.setColor( new Color( 255, 255, 255, 30 ) );
        } else if( !isEnabled() ) {
            g.setColor( new Color( 0, 0, 0, 30 ) );
        }

        g.fillRoundRect( rect.x, rect.y, rect.width, rect.height, 7, 7 );
        Icon icon = getIcon();
        if( icon != null ) {
            // Centers the icon; a 16-pixel icon in the 20 by 20 preferred size is drawn at 2,2.
            icon.paintIcon( this, g, (rect.width - icon.getIconWidth()) / 2,
                            (rect.height - icon.getIconHeight()) / 2 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void paintBorder( Graphics g ) {
    }

}
