/*
 * Implements Scrollable so that an enclosing scroll pane stretches the panel to the viewport width
 * but lets it grow in height. A unit step scrolls 16 pixels and a block step scrolls one visible
 * page.
 */
package com.inet.pdfc.gui.settings;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * The panel holding the rows of a settings list. Inside a scroll pane it takes the width of the viewport, so the rows
 * wrap instead of scrolling sideways, and it scrolls vertically only.
 */
public class ProfileSettingsGrid extends JPanel implements Scrollable {

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction ) {
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction ) {
        // A block step moves by the whole visible extent in the scroll direction. For example, a
        // 400-pixel-high view scrolls 400 pixels vertically.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // Returning false lets the panel be taller than the viewport, so the vertical scrollbar
        // takes over.
        return false;
    }
}
