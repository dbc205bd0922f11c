// Stand-in for the platform's class com.inet.thread.timer.DefaultTimerTask (the maker's platform is not served by any registry).
package com.inet.thread.timer;

import java.util.TimerTask;

/**
 * A task of the {@link DefaultTimer}.
 */
public abstract class DefaultTimerTask extends TimerTask {
}
