package com.inet.pdfc.gui.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Helper to execute a listener only if a click is not followed by a second one
 */
public class ClickDispatcher {
    private static final int DOUBLE_CLICK_DELAY = 300;

    /**
     * All state is static, so every caller shares one click counter and one pending listener.
     */
    private static int           clickCount    = 0;

    private static Timer timer = new Timer(DOUBLE_CLICK_DELAY, new ActionListener(){

        @Override
        public void actionPerformed( ActionEvent e )
        {
            // The pending listener runs only when no second click arrived within 300 ms; the
            // counter is reset either way.
            if (pendingListener != null && clickCount == 1)
            {
                pendingListener.actionPerformed( e );
            }
            clickCount = 0;
        }});
    private static ActionListener pendingListener;

    static {
        timer.setRepeats(false);
    }

    /**
     * @param when the time of the click, not evaluated
     * @param pendingListener the listener that will be prepared
     *
     * @return true if this click is the second one within the delay
     */
    public static boolean registerClick( long when, ActionListener pendingListener )
    {
        clickCount++;
        if (clickCount == 2)
        {
            // A second click within the delay cancels the pending single-click action.
            ClickDispatcher.pendingListener = null;
            return true;
        }
        if (clickCount == 1)
        {
            ClickDispatcher.pendingListener = pendingListener;
            // The timer is restarted so the delay counts from this click.
            timer.stop();
            timer.start();
        }
        return false;
    }

}
