/*
 * Gives scroll bars a slim, see-through look: no track, no overlay, and a flat thumb in the
 * darkGrey color. installUI turns off opacity after the base setup, so the content behind shows
 * through. getPreferredSize keeps the base length but fixes the thickness at 10 pixels across the
 * scroll direction.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;

/**
 * Transparent scrollbar UI that paints only a flat thumb without any shadow.
 */
public class PDFCNoShadowScrollbarUI extends AbstractPDFCScrollbarUI implements Palette {

    private static final int PREFERRED_THICKNESS = 10;

    public static ComponentUI createUI(final JComponent pComponent) {
        // A new instance for each scroll bar.
        return (new PDFCNoShadowScrollbarUI());
    }

    @Override
    protected void paintTrack(final Graphics pGraphicsContext, final JComponent pComponent, final Rectangle pTrackBounds) {
        // don't paint a track
    }

    @Override
    protected void paintThumb(final Graphics pGraphicsContext, final JComponent pComponent, final Rectangle pThumbBounds) {
        JScrollBar scrollbar = (JScrollBar) pComponent;
        // inset the thumb by 3 pixels across the scroll direction
        int dy = 0;
        int dx = 0;
        if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
            dy = 3;
        } else {
            dx = 3;
        }
        pGraphicsContext.setColor(darkGrey);
        // The thumb is inset 3 pixels on both sides across the scroll direction; e.g. a vertical
        // thumb 10 pixels wide is painted 4 pixels wide, starting at x plus 3.
        pGraphicsContext.fillRect(pThumbBounds.x + dx, pThumbBounds.y + dy, pThumbBounds.width - 2 * dx, pThumbBounds.height - 2 * dy);
        
        // don't paint a shadow
    }

    @Override
    protected void paintOverlay(final Graphics2D pGraphicsContext) {
        // don't paint an additional shadow here
    }
    
    @Override
    public void installUI(JComponent jcomponent) {
        super.installUI(jcomponent);
        // Set after super.installUI so that this value is the one that stays.
        jcomponent.setOpaque(false);
    }

    @Override
    public Dimension getPreferredSize(final JComponent pComponent) {
        // Only the size across the bar is replaced; the length along the scroll direction comes
        // from the base UI.
        Dimension pd = super.getPreferredSize(pComponent);
        if ((((JScrollBar) pComponent).getOrientation() == JScrollBar.HORIZONTAL)) {
            pd.height = PREFERRED_THICKNESS;
        } else {
            pd.width = PREFERRED_THICKNESS;
        }
        return (pd);
    }

}
