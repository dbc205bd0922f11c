/*
 * Gives menus the same look as PDFCMenuItemUI: a transparent background, black text and
 * accelerators, light gray selection and a 5-pixel left inset. The whole window is repainted when
 * the mouse leaves the menu. Each createUI call builds a new instance.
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
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * Design for the menu
 */
public class PDFCMenuUI extends BasicMenuUI
{


    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        menuItem.setBackground( Palette.transparent );
        menuItem.setForeground( Color.black );
        // Both accelerator colors below reuse this value, so it must be set before them.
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
        // The superclass listeners are installed first; this one only adds the repaint on exit.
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
        return new PDFCMenuUI();
    }
}
