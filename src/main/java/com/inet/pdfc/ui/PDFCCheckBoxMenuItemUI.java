/*
 * Menu item UI for check box items that draws on a transparent background with black text and a
 * light grey selection. On mouse exit it repaints the whole window that contains the item. Each
 * call to createUI returns a new instance.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * 
 *  A custom UI for menu items
 */
public class PDFCCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI
{

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installDefaults()
    {
        super.installDefaults();
        menuItem.setBackground( Palette.transparent );
        menuItem.setForeground( Color.black );
        // Accelerator colours are taken from the selection foreground, so accelerator text stays
        // black in every state.
        selectionForeground = Color.black;
        selectionBackground = Color.LIGHT_GRAY;
        menuItem.setBorder( BorderFactory.createEmptyBorder( 1, 5, 1, 1 ) );
        acceleratorForeground = selectionForeground;
        acceleratorSelectionForeground = selectionForeground;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installListeners()
    {
        super.installListeners();
        menuItem.addMouseListener( new MouseAdapter()
        {

            @Override
            public void mouseExited( MouseEvent e )
            {
                Window frame = SwingUtilities.getWindowAncestor( (Component)e.getSource() );
                // Repaints the whole containing window, not only the item, so the transparent item
                // is redrawn together with what lies behind it.
                frame.repaint();
            }
        } );
    }

    /**
     * Create a new UI
     * 
     * @param c the component; can be <code>null</code>
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return new PDFCCheckBoxMenuItemUI();
    }

}
