/*
 * Paints popup menus as a rounded rectangle filled with a vertical gradient and outlined in black.
 * installDefaults turns off opacity and border painting so that update alone draws the frame, and
 * the 4-pixel empty border keeps the items clear of the rounded corners.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Popup menu UI with a rounded gradient background.
 */
public class PDFCPopupMenuUI extends BasicPopupMenuUI {
    /**
     * {@inheritDoc}
     */
    @Override
    public void installDefaults() {
        super.installDefaults();
        popupMenu.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Not opaque, so the pixels outside the rounded corners are left unpainted and show what
        // lies behind.
        popupMenu.setOpaque(false);
        popupMenu.setBorderPainted(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update( Graphics g, JComponent c )
    {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON);
        
        ((Graphics2D)g).setPaint(new GradientPaint(0, 0, GuiConstants.POPUP_GRADIENT_TOP, 0, c.getHeight(), GuiConstants.POPUP_GRADIENT_BOTTOM));
        // The gradient runs from the top color at y 0 to the bottom color at the component height,
        // and arcs of 9 round the corners.
        g.fillRoundRect( 0, 0, c.getWidth(), c.getHeight(), 9, 9 );

        g.setColor( Color.black );
        // Width and height minus 1 keep the one-pixel outline inside the component bounds.
        g.drawRoundRect( 0, 0, c.getWidth() - 1, c.getHeight() - 1, 9, 9 );
    }
    
    /**
     * A fresh instance for each popup menu.
     */
    public static ComponentUI createUI(JComponent jcomponent) {
       return new PDFCPopupMenuUI();
    }
        
}
