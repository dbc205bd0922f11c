/*
 * Styles Swing menu items with a fixed background, black text, a light gray selection and a narrow
 * empty border, and repaints the whole window when the mouse leaves an item. installDefaults and
 * installListeners both call the basic versions first, so the values and listener added here come
 * on top of the standard setup. createUI hands each menu item its own instance.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.GuiConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuItemUI;

/**
 * Menu item UI with a flat background and a light gray selection.
 */
public class PDFCMenuItemUI extends BasicMenuItemUI {

    @Override
    protected void installDefaults() {
        super.installDefaults();
        menuItem.setBackground(GuiConstants.MENU_ITEM_BACKGROUND);
        menuItem.setForeground(Color.black);
        selectionForeground = Color.black;
        selectionBackground = Color.LIGHT_GRAY;
        menuItem.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
        // Accelerator text uses the same black as the selection, so it stays readable on both the
        // normal and the gray selected background.
        acceleratorForeground = selectionForeground;
        acceleratorSelectionForeground = selectionForeground;
    }

    @Override
    protected void installListeners() {
        super.installListeners();
        menuItem.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                Component comp = (Component) e.getSource();
                // The window is found by climbing from the menu item that fired the event, not
                // from the popup or menu bar.
                Window root = SwingUtilities.getWindowAncestor(comp);
                // repaint the whole window to remove the hover state
                root.repaint();
            }

        });
    }

    /**
     * A new instance for each component, since each instance keeps the menuItem it was installed
     * on.
     */
    public static ComponentUI createUI(JComponent jcomponent) {
        return new PDFCMenuItemUI();
    }
}
