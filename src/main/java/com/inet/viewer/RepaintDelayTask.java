/*
 * Repaints the owner's scroll pane through Log2.invokeAndWait, pauses 150 ms so the highlight
 * stays visible, then clears it.
 */
package com.inet.viewer;

import java.awt.Rectangle;

/**
 * Repaints the owner, waits a short time and then clears the selection rectangle.
 */
class RepaintDelayTask implements Runnable {

    final SelectionMouseAdapter owner;

    RepaintDelayTask(SelectionMouseAdapter owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            Log2.invokeAndWait(new Runnable() {
                public void run() {
                    owner.scrollPane.repaint();
                }
            });
            try { Thread.sleep(150); } catch (InterruptedException e) {}
        } catch (Exception e) {
        } finally {
            // The finally block clears the highlight flag and selection rectangle even when the
            // repaint call or the pause fails.
            owner.scrollPane.selectionHighlighted = false;
            owner.scrollPane.selectionRect = new Rectangle();
            owner.scrollPane.repaint();
        }
    }
}
