/*
 * Paints a border around a Swing button as two nested one-pixel outlines: a semi-transparent black
 * outer one and a semi-transparent white inner one. paintBorder reads the button model to choose a
 * painting branch, and every branch ends in paintBevel, which builds its colors with withAlpha.
 * getBorderInsets returns the insets passed to the constructor, so the caller controls the layout
 * spacing.
 */
package com.inet.lib.g.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.border.AbstractBorder;

/**
 * Border for button controls.
 *
 */
public class ButtonBorder
    extends AbstractBorder
{

    /**
     * getBorderInsets returns this same instance on every call, so changing its fields changes
     * this border's spacing.
     */
    private final Insets insets;

    public ButtonBorder( Insets insets )
    {
        this.insets = insets;
    }

    /**
     * @see javax.swing.border.Border#getBorderInsets 
     */
    @Override
    public Insets getBorderInsets( Component c )
    {
        return insets;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width,
                             int height )
    {
        // The border may only be installed on AbstractButton subclasses; any other component makes
        // this cast throw ClassCastException.
        AbstractButton b = (AbstractButton) c;
        ButtonModel model = b.getModel();
        if( model.isEnabled() )
        {
            boolean isPressed = model.isPressed() && model.isArmed();
            boolean isDefault = ( b instanceof JButton ) && ( (JButton) b ).isDefaultButton();
            if( isPressed )
            {
                paintBevel( g, x, y, width, height );
            }
            else
            {
                paintBevel( g, x, y, width, height );
            }
        }
        else
        {
            paintDisabled( g, x, y, width, height );
        }
    }

    public static void paintBevel( Graphics g, int x, int y, int w, int h  )
    {
        // paint border around
        g.setColor( withAlpha(Color.BLACK, 100) );
        // drawRect covers width+1 by height+1 pixels, so w-1 and h-1 keep the outline inside the
        // area; with w=80, the outer outline spans x to x+79, and the inner one spans x+1 to x+78.
        g.drawRect( x, y, w-1, h-1 );
        g.setColor( withAlpha(Color.WHITE, 100) );
        g.drawRect( x+1, y+1, w-3, h-3 );
    }

    static Color withAlpha(Color c, int alpha)
    {
        // alpha must lie in 0..255 or the Color constructor throws; 100 gives roughly 39 percent
        // opacity.
        return new Color( c.getRed(), c.getGreen(), c.getBlue(), alpha );
    }

    static void paintPressed( Graphics g, int x, int y, int w, int h )
    {
        paintBevel( g, x, y, w, h );
    }

    static void paintDisabled( Graphics g, int x, int y, int w, int h )
    {
        paintBevel( g, x, y, w, h );
    }

}
