// Stand-in for the platform's class com.inet.thread.timer.DefaultTimer (the maker's platform is not served by any registry).
package com.inet.thread.timer;

import java.util.Timer;

/**
 * The shared timer of the host; its thread does not keep the process alive.
 */
public class DefaultTimer extends Timer {

    private static final DefaultTimer INSTANCE = new DefaultTimer();

    private DefaultTimer() {
        super( "DefaultTimer", true );
    }

    /**
     * @return the timer
     */
    public static DefaultTimer getInstance() {
        return INSTANCE;
    }
}
