// Stand-in for the platform's class com.inet.thread.ThreadUtils (the maker's platform is not served by any registry).
package com.inet.thread;

/**
 * Helpers for threads.
 */
public class ThreadUtils {

    /**
     * @throws InterruptedException if the current thread was interrupted; the interruption is cleared
     */
    public static void checkInterruption() throws InterruptedException {
        if( Thread.interrupted() ) {
            throw new InterruptedException();
        }
    }
}
