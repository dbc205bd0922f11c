/*
 * Check box look that uses image icons instead of Metal's check mark: checked and unchecked
 * images, plus 40%-opacity copies for the disabled states. createUI returns one shared instance,
 * built when the class loads, to every check box, so the icons are loaded only once. Installing
 * the UI also removes the border and background and sets a hand cursor.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.ui.listener.HandCursorIfEnabledListener;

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
 * CheckBoxUI for the theme
 */
public class PDFCCheckBoxUI extends MetalCheckBoxUI
{

    /**
     * Shared by every check box; it keeps no per-component state.
     */
    private static PDFCCheckBoxUI instance = new PDFCCheckBoxUI();

    // Icons
    private final ImageIcon checkedIcon;

    private final ImageIcon disabledCheckedIcon;

    private final ImageIcon uncheckedIcon;

    private final ImageIcon disabledUncheckedIcon;

    private PDFCCheckBoxUI()
    {
        this.checkedIcon = UIUtils.getUIIcon( "checkbox/checked_16.png" );
        this.disabledCheckedIcon = createDisabledIcon( this.checkedIcon );
        this.uncheckedIcon = UIUtils.getUIIcon( "checkbox/unchecked_16.png" );
        this.disabledUncheckedIcon = createDisabledIcon( this.uncheckedIcon );
    }

    /**
     * Creates a disabled icon based on another icon
     * 
     * @return an instance of an {@link ImageIcon}, displayed when the component is disabled
     */
    public static ImageIcon createDisabledIcon( final ImageIcon checked )
    {
        // Create a translucent BufferedImage
        final BufferedImage disabledImage = new BufferedImage( checked.getIconWidth(), checked.getIconHeight(),
                                                               BufferedImage.TYPE_INT_ARGB );

        final Graphics2D g = (Graphics2D)disabledImage.getGraphics();
        // Drawing with SRC_OVER at alpha 0.4 onto a fully transparent image keeps each pixel's
        // color and scales its alpha to 40% of the original.
        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.4f ) );

        // Draw the icon partly transparent
        g.drawImage( checked.getImage(), 0, 0, null );

        return new ImageIcon( disabledImage );
    }

    @Override
    public void installDefaults( AbstractButton b )
    {
        super.installDefaults( b );
        b.setOpaque( false );
        b.setBorder( null );
        // Setting all four icons covers every combination of enabled, disabled, selected and
        // unselected.
        b.setIcon( this.uncheckedIcon );
        b.setSelectedIcon( this.checkedIcon );
        b.setDisabledIcon( this.disabledUncheckedIcon );
        b.setDisabledSelectedIcon( this.disabledCheckedIcon );
        b.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        b.addPropertyChangeListener( new HandCursorIfEnabledListener() );
    }

    /**
     * Don't paint the focus
     * 
     * @see javax.swing.plaf.basic.BasicRadioButtonUI#paintFocus(java.awt.Graphics, Rectangle, java.awt.Dimension)
     */
    @Override
    protected void paintFocus( Graphics g, Rectangle t, Dimension d )
    {
        // Don't draw focus rect
    }

    /**
     * Returns the shared instance, whatever c is.
     */
    public static ComponentUI createUI( JComponent c )
    {
        return instance;
    }

}
