package com.inet.pdfc.gui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Helper class to debounce button click events
 */
public class ClickDebouncer {

    /**
     * State is static and shared by every caller.
     */
    private static int clickCount = 0;
    private static Timer clickTimer = new Timer(300, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Fires only when exactly one click arrived within the window; the count resets either
            // way.
            if (pendingListener != null && clickCount == 1) {
                pendingListener.actionPerformed(e);
            }
            clickCount = 0;
        }
    });

    static {
        clickTimer.setRepeats(false);
    }

    private static ActionListener pendingListener;

    /**
     * Registers a click event and performs the event if no further click is detected within 300 milliseconds
     *
     * @param delay    not used, the waiting time is fixed
     * @param listener Listener to call if no more click events are received
     * @return true, if the click was blocked
     */
    public static boolean registerClick(long delay, ActionListener listener) {
        clickCount++;
        // A third or later click is neither blocked nor restarts the timer.
        if (clickCount == 2) { // If we get two clicks, drop the pending action
            pendingListener = null;
            return true;
        }
        if (clickCount == 1) { // If we get one click, start the timer
            pendingListener = listener;
            clickTimer.stop();
            clickTimer.start();
        }
        return false;
    }

}
