/*
 * Keeps the shared vertical scroll range in step with the canvas height. markResetPending
 * coalesces any number of requests into one reset queued on the event thread, which reads the
 * right column's viewport and view and sets the extent, the maximum and a clamped value in one
 * call.
 */
package com.inet.pdfc.gui;

import java.awt.Component;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * The vertical range model of the page canvas, shared by both page columns. Its value is the scaled (zoomed) scroll
 * position. When the content height changes, {@link #markResetPending()} takes the range again from the canvas once
 * the pending layout has run.
 */
public class CanvasRangeModel extends DefaultBoundedRangeModel {

    private final ComparePanel canvas;

    private boolean resetPending;

    /**
     * @param canvas the comparison view with the page columns
     */
    public CanvasRangeModel( ComparePanel canvas ) {
        this.canvas = canvas;
    }

    /**
     * Requests to take the range again from the height of the page canvas.
     */
    public void markResetPending() {
        // The flag makes repeated calls before the queued reset runs queue only one reset.
        if( !resetPending ) {
            resetPending = true;
            SwingUtilities.invokeLater( this::reset );
        }
    }

    /**
     * Takes the range from the preferred height of the right page column and keeps the value within it.
     */
    private void reset() {
        resetPending = false;
        JViewport viewport = canvas.getScrollPane( false ).getViewport();
        Component view = viewport.getView();
        // Without a view the range collapses to zero.
        int max = view == null ? 0 : view.getPreferredSize().height;
        int extent = Math.min( viewport.getExtentSize().height, max );
        // The value is clamped to max minus extent; e.g. a value of 900 with max 1000 and extent
        // 300 becomes 700. The adjusting flag is kept.
        setRangeProperties( Math.min( getValue(), max - extent ), extent, 0, max, getValueIsAdjusting() );
    }
}
