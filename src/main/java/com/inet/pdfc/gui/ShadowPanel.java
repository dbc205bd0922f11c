package com.inet.pdfc.gui;

import com.inet.pdfc.ui.GaussShadow;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Like JPanel, but adds a shadow around the content.
 */
public class ShadowPanel extends JPanel implements GuiConstants {

    private GaussShadow shadow = new GaussShadow();

    /**
     * The bounds are handed to GaussShadow together with the panel's own bounds.
     */
    private Rectangle shadowBounds = new Rectangle( -6, -6, 6, 6 );

    /**
     * Creates a new instance of this class.
     */
    public ShadowPanel() {
        setBackground( lightText );
    }

    /** {@inheritDoc} */
    @Override
    public void paint( Graphics g ) {
        // The shadow is painted after the content and children, on top of them.
        super.paint( g );
        paintShadow( (Graphics2D)g );
    }

    /**
     * Paints the shadow.
     * 
     * @param g the graphics to use
     */
    private void paintShadow( Graphics2D g ) {
        shadow.paintShadow( shadowBounds, getBounds(), g, false );
    }

}
