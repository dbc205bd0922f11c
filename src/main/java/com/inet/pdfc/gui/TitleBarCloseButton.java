/*
 * Draws a borderless, non-focusable 21x21 button whose background is only a translucent tint:
 * lighter while the mouse hovers or the model reports rollover, darker when disabled, with the
 * icon centred. A mouse listener tracks hovering in its own flag and repaints the owning dialog,
 * when one was given, so the surrounding title area is redrawn too.
 */
package com.inet.pdfc.gui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A special button with hovering
 */
public class TitleBarCloseButton extends JButton {

    /**
     * True between mouseEntered and mouseExited; paint uses it for the light tint.
     */
    private boolean hovered = false;

    /**
     * When set, hover changes repaint the whole dialog instead of only the button.
     */
    private Dialog owner = null;

    /**
     * Create the button with it's owning dialog
     * 
     * @param dialog the dialog which has this button
     */
    public TitleBarCloseButton( Dialog dialog ) {
        this();
        this.owner = dialog;
    }

    /**
     * Create the button
     */
    public TitleBarCloseButton() {
        super();
        setPreferredSize( new Dimension( 21, 21 ) );
        setOpaque( false );
        // Not focusable, so pressing it leaves keyboard focus where it was.
        setFocusable( false );
        addMouseListener( new MouseAdapter() {

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseEntered( MouseEvent e ) {
                // The flag check skips repaints for repeated enter events.
                if( !hovered ) {
                    hovered = true;
                    if( owner != null ) {
                        owner.repaint();
                    } else {
                        repaint();
                    }
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseExited( MouseEvent e ) {
                if( hovered ) {
                    hovered = false;
                    if( owner != null ) {
                        owner.repaint();
                    } else {
                        repaint();
                    }
                }
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g ) {
        Rectangle b = new Rectangle( getSize() );
        // Hover and rollover each add the same 30-alpha white, so an enabled button that is both
        // hovered and in rollover gets the tint twice.
        if( hovered ) {
            g.setColor( new Color( 255, 255, 255, 30 ) );
            g.fillRect( b.x, b.y, b.width, b.height );
        }
        // Fully transparent by default, so an enabled button without rollover gets no second tint.
        g.setColor( new Color( 0, 0, 0, 0 ) );
        if( isEnabled() && getModel().isRollover() ) {
            g.setColor( new Color( 255, 255, 255, 30 ) );
        } else if( !isEnabled() ) {
            // A disabled button gets a dark tint instead.
            g.setColor( new Color( 0, 0, 0, 30 ) );
        }
        g.fillRect( b.x, b.y, b.width, b.height );

        Icon icon = getIcon();
        if( icon != null ) {
            // Centres the icon: a 13-pixel icon in the 21-pixel button gets offset (21-13)/2 = 4;
            // integer division drops any odd pixel.
            icon.paintIcon( this, g, ( b.width - icon.getIconWidth() ) / 2, ( b.height - icon.getIconHeight() ) / 2 );
        }
    }

    /**
     * {@inheritDoc} no paint the border for this buttons
     */
    @Override
    protected void paintBorder( Graphics g ) {
        //Do not do paint in this case
    }
}
