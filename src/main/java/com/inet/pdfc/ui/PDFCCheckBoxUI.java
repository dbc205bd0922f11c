/*
 * Check box UI that replaces the look with two fixed 16-pixel images plus 40% alpha copies for the
 * disabled states. A single shared instance serves every check box; its icons are loaded once when
 * that instance is created at class initialization. Installing it also turns off opacity, removes
 * the border, sets a hand cursor and adds a ComponentPropertyListener.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.ui.listener.ComponentPropertyListener;

import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalCheckBoxUI;

/**
 * 
 *  A check box UI with custom icons
 */
public class PDFCCheckBoxUI extends MetalCheckBoxUI
{
    /**
     * Created at class initialization and returned by every createUI call, so all check boxes
     * share the same icons.
     */
    private static PDFCCheckBoxUI instance = new PDFCCheckBoxUI();

    private final ImageIcon checkedIcon = UIUtils.getUIIcon( "checkbox/checked_16.png" );

    /**
     * Relies on field order: checkedIcon is declared above and therefore already loaded when this
     * initializer runs.
     */
    private final ImageIcon disabledCheckedIcon = createDisabledIcon( checkedIcon );

    private final ImageIcon uncheckedIcon = UIUtils.getUIIcon( "checkbox/unchecked_16.png" );

    private final ImageIcon disabledUncheckedIcon = createDisabledIcon( uncheckedIcon );

    /**
     * Create the shared UI instance
     */
    private PDFCCheckBoxUI()
    {

    }

    /**
     * create a disabled icon
     * 
     * @param icon the enabled icon
     * @return a icon with alpha composite
     */
    public static ImageIcon createDisabledIcon( ImageIcon icon )
    {
        // Copies the icon into an ARGB image of the same size, painting it with SRC_OVER at alpha
        // 0.4, so every pixel keeps 40% of its original opacity.
        BufferedImage image = new BufferedImage( icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB );
        Graphics2D graphics2d = (Graphics2D)image.getGraphics();
        graphics2d.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.4f ) );
        icon.paintIcon( null, graphics2d, 0, 0 );
        return new ImageIcon( image );
    }

    @Override
    public void installDefaults( AbstractButton b )
    {
        super.installDefaults( b );
        b.setOpaque( false );
        b.setBorder( null );
        b.setIcon( uncheckedIcon );
        b.setSelectedIcon( checkedIcon );
        b.setDisabledIcon( disabledUncheckedIcon );
        b.setDisabledSelectedIcon( disabledCheckedIcon );
        b.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        b.addPropertyChangeListener( new ComponentPropertyListener() );
    }

    /**
     * No focus rectangle is painted.
     */
    @Override
    protected void paintFocus( Graphics g, Rectangle t, Dimension d )
    {
        // do nothing
    }

    /**
     * Create a new UI
     * 
     * @param c the component; can be <code>null</code>
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return instance;
    }
}
