/*
 * Popup menu that, once shown, clips its window to a rounded rectangle with corner radius 10. This
 * happens only when per-pixel translucency is supported and the window's class is not from the
 * application's own packages.
 */
package com.inet.pdfc.gui.contextmenu;

import com.inet.pdfc.ui.UIUtils;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu with translucent background
 */
public class TranslucentPopupMenu extends JPopupMenu {

    @Override
    public void show(Component invoker, int x, int y) {
        // Must run first, because the popup's window exists and has its size only after showing.
        super.show(invoker, x, y);
        Window window = SwingUtilities.getWindowAncestor(this);
        if (!window.getClass().getName().contains("com.inet.pdfc") && UIUtils.isPerPixelWindowTranslucencySupported()) {
            // give the popup window rounded corners
            Rectangle bounds = getBounds();
            double radius = 10;
            Shape roundedRect = new RoundRectangle2D.Double(0, 0, bounds.width, bounds.height, radius, radius);
            window.setShape(new Area(roundedRect));
        }
    }

}
