/*
 * Styles menu items with a transparent background, black text, light gray selection and a small
 * left padding. It repaints the whole enclosing window whenever the mouse leaves an item. createUI
 * returns a new instance on every call.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Design for the menu item
 */
public class PDFCMenuItemUI extends BasicMenuItemUI
{


    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        menuItem.setBackground( Palette.transparent );
        menuItem.setForeground( Color.black );
        // The accelerator colors below copy this selection color, so accelerator text stays black
        // whether or not the item is selected.
        selectionForeground = Color.black;
        selectionBackground = Color.LIGHT_GRAY;
        menuItem.setBorder( BorderFactory.createEmptyBorder( 1, 5, 1, 1 ) );
        acceleratorForeground = selectionForeground;
        acceleratorSelectionForeground = selectionForeground;
    }


    @Override
    protected void installListeners()
    {
        super.installListeners();
        // Added after the superclass listeners, so the default mouse handling stays in place.
        menuItem.addMouseListener( new MouseAdapter()
        {

            @Override
            public void mouseExited(final MouseEvent e)
            {
                // repaint the whole window to remove the hover highlighting
                SwingUtilities.getWindowAncestor( (Component)e.getSource() ).repaint();
            }
        } );
    }


    /**
     * Create an UI for a component.
     * 
     * @param c the component
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return new PDFCMenuItemUI();
    }
}
