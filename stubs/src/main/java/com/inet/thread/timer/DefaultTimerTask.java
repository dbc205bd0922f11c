// Stand-in for the platform's class com.inet.thread.timer.DefaultTimerTask (the maker's platform is not served by any registry).
package com.inet.thread.timer;

import com.inet.logging.LogManager;

import java.util.TimerTask;

/**
 * A task of the {@link DefaultTimer}; a failure of the task is logged and does not stop the timer.
 */
public abstract class DefaultTimerTask extends TimerTask {

    @Override
    public final void run() {
        try {
            runImpl();
        } catch( Throwable th ) {
            LogManager.getApplicationLogger().error( th );
        }
    }

    /**
     * The work of the task.
     *
     * @throws Throwable if the work fails
     */
    protected abstract void runImpl() throws Throwable;
}
