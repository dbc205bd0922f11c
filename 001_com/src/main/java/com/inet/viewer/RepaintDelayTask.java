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
                    owner.outer.repaint();
                }
            });
            try { Thread.sleep(150); } catch (InterruptedException e) {}
        } catch (Exception e) {
        } finally {
            // The finally block resets the selection even when the repaint or the 150 ms pause
            // fails, so selecting never stays true.
            owner.outer.selecting = false;
            owner.outer.selectionRect = new Rectangle();
            owner.outer.repaint();
        }
    }
}
